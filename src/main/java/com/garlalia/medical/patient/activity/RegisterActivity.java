/*
 * Registration form for real name, mobile, verification code and password. Submission is only
 * possible while the agreement checkbox is ticked. register checks the fields in a fixed order,
 * puts them into a JSON object that EDHandle encrypts into a "content" parameter, and posts it to
 * "userRegister.action". On success the reply map is turned into a User, stored on the
 * application, and the mobile and password are returned to the caller as the activity result.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bussiness.ServerLayer;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.EDHandle;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.tellabex.utils.Tool;

import java.util.Map;

import org.json.JSONObject;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	private Button user_agreement;
	/**
	 * 点击事件
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_get_identify_code:
				getIdentifyCode();
				break;
			case R.id.user_agreement:
				useAgreement();
				break;
			case R.id.register_btn:
				register();// 注册
				break;
			}
		}

		private void useAgreement() {
			// Opens the service agreement in BrowserActivity, with the page path built on
			// NetAccess.SERVER.
			startActivity(getBrowserIntent(R.string.service_agreement, "http://" + NetAccess.SERVER + "/app/service_agreement.html"));
			
		}
	};

	/**
	 * 用户提交注册的请求回调，主要提供方法体实现
	 */
	private final NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map map) {
			// The reply map is written back out as JSON text so Gson can bind it to User fields.
			Gson gson = new Gson();
			User u = gson.fromJson(new JSONObject(map).toString(), User.class);
			getGarlaliaApplication().setUser(u);
			
			Toast.makeText(RegisterActivity.this, "注册成功！", Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			// The caller gets the raw field text under "mobile" and "password".
			intent.putExtra("mobile", mobile.getText().toString());
			intent.putExtra("password", pwd.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// Failure shows the server or network message and leaves the form as it is, so the
			// user can retry.
			Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG)
					.show();
		}
	};

	private Button register;// 注册按钮

	/**
	 * 注册方法，包括验证用户的输入内容及提交注册请求
	 */
	public void register() {
		boolean validata = true;
		String error = "";

		CharSequence _name = name.getText();
		CharSequence _mobile = mobile.getText();
		CharSequence _code = code.getText();
		CharSequence _pwd = pwd.getText();

		// Only the first failing check is reported, in the order name, mobile, code, password,
		// length. Checks use trimmed text: "abc12" (5) fails and "abc123" (6) passes.
		if (name.getText().toString().trim().equals("")) {
			error = "请填写真实姓名";
			validata = false;
		} else if (mobile.getText().toString().trim().equals("")) {
			error = "请填写手机号码";
			validata = false;
		} else if (code.getText().toString().trim().equals("")) {
			error = "请输入验证码";
			validata = false;
		} else if (pwd.getText().toString().trim().equals("")) {
			error = "请输入密码";
			validata = false;
		} else if (pwd.getText().toString().trim().length() < 6) {
			error = "密码要大于6位！";
			validata = false;
		}

		if (!validata) {
			showErrorAlertDialog(error);
			return;
		}
		// When no network is available, register returns without sending anything or showing a
		// message.
		if (Tool.isNetworkAvailable(this)) {
			RequestParams params = new RequestParams();
			JSONObject jos = new JSONObject();
			try {
				// Name, password and mobile are sent untrimmed; only the code is trimmed.
				jos.put("realName", _name.toString());
				jos.put("password", _pwd.toString());
				jos.put("identifyingCode", _code.toString().trim());
				jos.put("mobile", _mobile.toString());
				// userType is "1" only under the package name compared here, and "0" otherwise.
				if (getPackageName().equals("com.garlalia.medical.doctor")) {
					jos.put("userType", "1");
				} else {
					jos.put("userType", "0");
				}
				// NetAccess.skey is static, so this assignment stays in force for later requests
				// as well.
				NetAccess.skey = "YOUR_SKEY_16CHAR";
				params.addQueryStringParameter("content",
						EDHandle.encryption(jos));
				NetAccess.post("userRegister.action", params, mRequestCallBack);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private TextView mobile; // 手机号码
	private TextView pwd; // 密码
	private TextView code; // 验证码
	private TextView name; // 真实姓名

	private Button btnGetIdentifyCode;

	/**
	 * 提交获取验证码请求
	 */
	protected void getIdentifyCode() {
		// The entered mobile goes out without validation. The button is passed along with it.
		ServerLayer.getInstance().getIdentifyCode(mobile.getText().toString(),
				btnGetIdentifyCode);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public int getLayoutId() {
		return R.layout.register;
	}

	/**
	 * 初始化控件
	 */
	@Override
	public void initControl() {
		mobile = (TextView) findViewById(R.id.reg_mobile);
		pwd = (TextView) findViewById(R.id.reg_pwd);
		code = (TextView) findViewById(R.id.reg_code);
		name = (TextView) findViewById(R.id.name);
		user_agreement=(Button) findViewById(R.id.user_agreement);
		user_agreement.setOnClickListener(mOnClickListener);
		btnGetIdentifyCode = (Button) findViewById(R.id.register_get_identify_code);
		btnGetIdentifyCode.setOnClickListener(mOnClickListener);
		Tick = (CheckBox) findViewById(R.id.Tick);
		Tick.setOnCheckedChangeListener(this);
		register = (Button) findViewById(R.id.register_btn);
		// Only visibility is forced here. The enabled state afterwards changes only through the
		// Tick listener.
		register.setVisibility(View.VISIBLE);
		register.setOnClickListener(mOnClickListener);
	}

	/**
	 * 注册返回上一页
	 */
	public void goLogin(View view) {
		finish();
	}
	
	/**
	 * 生成打开浏览器页面的Intent
	 */
	private Intent getBrowserIntent(int res_id, String url) {
		Intent intent = new Intent();
		intent.setClass(this, BrowserActivity.class);

		Bundle data = new Bundle();
		// The title comes from the given string resource, and the url goes in unchanged.
		data.putString("title", getResources().getString(res_id));
		data.putString("url", url);
		intent.putExtras(data);

		return intent;
	}

	private CheckBox Tick;

	/**
	 * Keeps the register button's enabled state equal to the checkbox's checked state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking Tick enables the register button, and unchecking it disables the button again.
		if (isChecked) {
			register.setEnabled(true);
		} else
			register.setEnabled(false);
	}

}
