/*
 * Password-recovery screen. The user enters a mobile number, requests a verification code through
 * ServerLayer, then submits the number and the code to getBackPassword.action. One shared click
 * listener routes the back, code and submit clicks. The result is reported only as a toast, and
 * the screen stays open on success and on failure alike.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;

import java.util.HashMap;
import java.util.Map;

public class FindPasswordActivity extends BaseActivity {

	private ImageView find_password_goback;
	private Button find_password_submit;
	private Button find_password_code;
	private TextView find_password_mobile;
	private TextView find_code_text;
	
	/**
	 * Dispatches on the clicked view's id, and views not listed are ignored.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.find_password_goback:
				finish();
				break;
			case R.id.find_password_code:
				getIdentifyCode();
				break;
			case R.id.find_password_submit:
				findPassword();
				break;
			}
			
		}
	};
	
	@Override
	public int getLayoutId() {
		return R.layout.find_password;
	}

	@Override
	public void initControl() {
		
		find_password_goback = (ImageView) this.findViewById(R.id.find_password_goback);
		find_password_goback.setOnClickListener(mOnClickListener);
		
		find_password_submit = (Button) this.findViewById(R.id.find_password_submit);
		find_password_submit.setOnClickListener(mOnClickListener);
		
		find_password_code = (Button) findViewById(R.id.find_password_code);
		find_password_code.setOnClickListener(mOnClickListener);
		
		find_password_mobile = (TextView) this.findViewById(R.id.find_password_mobile);
		find_code_text = (TextView) this.findViewById(R.id.find_code_text);
		
	}
	
	
	protected void getIdentifyCode() {
		// Passes the untrimmed mobile text along with the code button itself, and nothing is
		// validated here first.
		ServerLayer.getInstance().getIdentifyCode(find_password_mobile.getText().toString(), find_password_code);
	}
	
	/**
	 * 找回密码
	 */
	public void findPassword(){
		
		Map<String, String> map = new HashMap<String, String>();
        
		// Both values are trimmed but not checked for emptiness, so blank fields are posted as
		// empty strings.
		map.put("mobile", find_password_mobile.getText().toString().trim());
		map.put("vCode", find_code_text.getText().toString().trim());
		
		// NetAccess.skey is static, so this assignment remains in effect after this screen closes.
		NetAccess.skey="YOUR_SKEY";
		// A new anonymous callback is built on every submit. Neither branch reads the reply or
		// clears the fields.
		NetAccess.post("getBackPassword.action", map, new NetAccess.NetCallBack<Map>(){
			
			@Override
			public void onSuccess(Map map) {
	            
				Toast.makeText(FindPasswordActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(FindPasswordActivity.this, "保存失败！", Toast.LENGTH_LONG).show();
			}
			
		}
		
		);
	}
}
