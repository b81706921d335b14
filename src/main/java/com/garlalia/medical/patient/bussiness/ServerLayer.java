/*
 * Validates a mobile number and requests a verification code for it, then runs a 60-second
 * countdown on the button that triggered the request. A single lazily created instance holds the
 * countdown Handler, Runnable and counter, so only one countdown runs at a time. The text and
 * background of the view change with each tick.
 */
package com.garlalia.medical.patient.bussiness;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.net.NetAccess;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ServerLayer {

	private static ServerLayer instance;

	private final static int COUNT_DOWN_NUMBER = 60;

	private Handler countDownHandler;
	private Runnable countDownRunnable;
	private int countDown;

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized ServerLayer getInstance() {
		if (instance == null) {
			instance = new ServerLayer();
		}
		return instance;
	}

	private Context getContext() {
		return GarlaliaApp.getInstance();
	}

	/**
	 * Accepts 11 digits starting 13, 14, 15 or 18; "13812345678" passes, while "12812345678" only
	 * shows a toast and sends nothing.
	 */
	public void getIdentifyCode(String mobile,final TextView view){
		if (!mobile
				.matches("^(13|15|18|14)\\d{9}$")) // 检验手机号码
		{
			Toast.makeText(getContext(),
					R.string.please_input_correct_phone,
					Toast.LENGTH_SHORT).show();
		}else{
			// step1 disable the view
			view.setEnabled(false);
			
			// step2 send the request
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("mobile", mobile);
			NetAccess.skey="YOUR_SKEY_HERE";
			NetAccess.post("getVerificationCode.action",params, new NetAccess.DoNothingRequestCallBack());
			
			// A countdown still running for an earlier view stops, so this one counts alone.
			if (countDownHandler != null)
				countDownHandler.removeCallbacks(countDownRunnable);
			countDown = COUNT_DOWN_NUMBER;
			// new Handler() binds to the calling thread's Looper, so this method must run on a
			// thread that has one, such as the UI thread.
			countDownHandler = new Handler();
			countDownRunnable =  new Runnable() {
				public void run() {
					countDown--;
					// Ticks every second: the first tick shows 59, and on the 60th tick countDown
					// reaches 0, re-enabling the view, restoring its text and orange background,
					// and resetting the counter.
					if(countDown>0){
						// step3 change the text of view
						view.setText(countDown+getContext().getResources().getString(R.string.register_get_identify_code_later));
						// step4 change the statue of view
						view.setEnabled(false);
						view.setBackground(getContext().getResources().getDrawable(com.tellabex.R.drawable.gray_button_background));
						countDownHandler.postDelayed(this, 1000);
					}else{
						// step3 change the text of view
						view.setText(getContext().getResources().getString(R.string.register_get_identify_code));
						// step4 change the statue of view
						view.setEnabled(true);
						view.setBackground(getContext().getResources().getDrawable(R.drawable.orange));
						countDown = COUNT_DOWN_NUMBER; 
					}
				}
			};
			countDownHandler.postDelayed(countDownRunnable, 1000);
		}
	}
 
	
}
