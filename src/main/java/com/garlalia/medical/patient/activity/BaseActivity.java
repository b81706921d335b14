/*
 * Provides the shared setup for the app's activities. onCreate plays a fade transition, sets the
 * layout when getLayoutId returns a positive id, injects annotated views, calls initControl, and
 * registers the activity with ActivityManager. finish and onDestroy both unregister it. onResume
 * locks the screen to portrait, and onStart/onStop report to TestinAgent.
 */
package com.garlalia.medical.patient.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.lidroid.xutils.ViewUtils;
import com.tellabex.sweetalert.SweetAlertDialog;
import com.testin.agent.TestinAgent;

public abstract class BaseActivity extends FragmentActivity {
	
	@Override
	protected void onStart() {
		super.onStart();
		TestinAgent.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TestinAgent.onStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		// Order matters: setContentView must run before ViewUtils.inject so annotated fields find
		// their views, and injection before initControl so subclasses can use them there. A layout
		// id of zero or less skips setContentView.
		int layoutId = getLayoutId();
		if (layoutId > 0) {
			setContentView(layoutId);
		}
		ViewUtils.inject(this);
		initControl();
		//将Activity添加到容器中
		ActivityManager.addActivity(this); 
	}
	
	/**
	 * 返回应用程序类
	 */
	public GarlaliaApp getGarlaliaApplication() {
		return (GarlaliaApp) getApplication();
	}
	
	
	/**
	 * Shows an error-style dialog that the back key or a tap outside dismisses; showTips does the
	 * same with the default style.
	 */
	public void showErrorAlertDialog(String text){
		SweetAlertDialog sd = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
		sd.setCancelable(true);
		sd.setCanceledOnTouchOutside(true);
		sd.setTitleText(text);
		sd.show();
	}
	
	public void showTips(String text){
		SweetAlertDialog sd = new SweetAlertDialog(this);
		sd.setCancelable(true);
		sd.setCanceledOnTouchOutside(true);
		sd.setTitleText(text);
		sd.show();
	}

	/**
	 * 界面在加载后所调用
	 */
	public abstract void initControl();

	/**
	 * 获得当前视图的编号
	 */
	public abstract int getLayoutId();

	@Override 
	protected void onResume() {
		// Portrait is requested only when another orientation is set, then resume continues
		// normally.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {  
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
		super.onResume(); 
	}
	@Override
	public void finish() {
		// finish() unregisters the activity, and so does onDestroy for one the system destroys
		// without finish().
		super.finish();
		
		//将Activity从容器中删除
		ActivityManager.delActivity(this); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.delActivity(this);
	}
	/**
	 * 是否有wifi网络连接
	 */
	public boolean isWiFiActive() { 
		// Returns true as soon as any network whose type name is "WIFI" is connected; no
		// connectivity service, no network list or no connected WIFI gives false.
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
		if (connectivity != null) {  
			//获取所有网络连接信息
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getTypeName().equals("WIFI")&& info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false; 
	} 
}
