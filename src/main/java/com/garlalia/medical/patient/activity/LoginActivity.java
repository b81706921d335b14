/*
 * Login screen that checks credentials and stores the logged-in user. login() passes loginHandler
 * to CheckUpdateAndInstall.checkVersion, and loginHandler.handleMessage validates the fields and
 * posts encrypted JSON to userLogon.action. loginCallBack handles two response shapes. A "key" map
 * sets NetAccess.skey and re-posts to LogonByOpenId.action with the same callback. A "userId" map
 * becomes the current User. The result field carries the outcome to the caller through finish().
 */
package com.garlalia.medical.patient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.CheckUpdateAndInstall;
import com.garlalia.medical.patient.utils.EDHandle;
import com.garlalia.medical.patient.utils.SysUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.tellabex.sweetalert.SweetAlertDialog;
import com.tellabex.utils.Tool;

import java.util.Map;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity {
	
	private EditText mobile,pwd;
	private Button login_btn,forget_btn,go_register_btn;
	private int result = 0;
	String jpushId;
	private SweetAlertDialog pDialog=null;
	
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_btn:
				login();
				break;
			case R.id.forget_btn:
				forget();
				break;
			case R.id.go_register_btn:
				goRegActivity();
				break;
			}
		}
	};
	
	@Override
	public void finish() {
		// result stays 0 (RESULT_CANCELED) unless a login succeeded.
		pDialog.dismiss();
		setResult(result);
		super.finish();
	}
	
	protected void forget() {
		// Both screens use request code 1001, so credentials returned from either one are handled
		// the same way in onActivityResult.
		startActivityForResult(new Intent(this, FindPasswordActivity.class), 1001);
	}

	protected void goRegActivity() {
		startActivityForResult(new Intent(this, RegisterActivity.class), 1001);
	}
	
	protected void login() {
		if (Tool.isNetworkAvailable(this)) {
			CheckUpdateAndInstall.checkVersion(this, false, loginHandler);
		} else {
			Toast.makeText(this, "目前没有网络，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful find-password or register screen returns a mobile and password, which are
		// filled in and then used to log in immediately.
		if (1001 == requestCode && RESULT_OK == resultCode) {
			String mobileValue = data.getExtras().getString("mobile");
			String passwordValue = data.getExtras().getString("password");
			mobile.setText(mobileValue);
			pwd.setText(passwordValue);
			// 直接登录
			login();
		}
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.logon_page;
	}

	@Override
	public void initControl() {
		// The registration ID is sent with both the password login and the openId login.
		jpushId = JPushInterface.getRegistrationID(this);
		System.out.println(jpushId);
		
		pDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
		
		mobile = (EditText) findViewById(R.id.mobile);
		pwd = (EditText) findViewById(R.id.password);
		login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(mOnClickListener);
		forget_btn = (Button) findViewById(R.id.forget_btn);
		forget_btn.setOnClickListener(mOnClickListener);
		go_register_btn = (Button) findViewById(R.id.go_register_btn);
		go_register_btn.setOnClickListener(mOnClickListener);
		
		// A stored user causes an automatic login with the saved mobile and password.
		User user = getGarlaliaApplication().getCurrentUser();
		if (getGarlaliaApplication().getCurrentUser() != null) {
			mobile.setText(user.getMobile());
			pwd.setText(user.getPwd());
			login();
		}
	}
	
	private final Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean validata = true;
			String error = null;
			Editable _mobile = mobile.getText();
			Editable _pwd = pwd.getText();
			// The mobile is checked first, so when both fields are empty only the mobile error is
			// shown.
			if (TextUtils.isEmpty(_mobile)) {
				error = "请输入手机号";
				validata = false;
			} else if (TextUtils.isEmpty(_pwd)) {
				error = "请输入密码";
				validata = false;
			}

			if (!validata) {
				showErrorAlertDialog(error);
			} else {
				if (Tool.isNetworkAvailable(LoginActivity.this)) {
					pDialog.setTitleText("登录中... ...");
					pDialog.show();;
					pDialog.setCancelable(false);
					
					RequestParams ep = new RequestParams();
					JSONObject jos = new JSONObject();
					try {
						jos.put("mobile", _mobile.toString());
						jos.put("password", _pwd.toString());
						// Password login always sends channel "A1". The openId step sends "A2"
						// only when running under the patient package.
						jos.put("channel", "A1");
						jos.put("jpushId", jpushId);
						
						NetAccess.skey = "SECRET_KEY_PLACEHOLDER";
						// The JSON is encrypted into a single "content" query parameter, and the
						// reply is handled by loginCallBack.
						ep.addQueryStringParameter("content", EDHandle.encryption(jos));
						NetAccess.post("userLogon.action", ep,loginCallBack);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showTips("网络不给力");
				}
			}
		}
	};
	
	private final NetAccess.NetCallBack<Map> loginCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map map) {
			pDialog.dismiss();
			// This branch starts a second request. Passing this makes its reply come back into
			// this onSuccess, and a "userId" map then finishes the login.
			if (map.get("key") != null) {
				NetAccess.skey = map.get("key").toString().trim();
				String openId = map.get("openId").toString().trim();
				RequestParams ep = new RequestParams();
				JSONObject jos = new JSONObject();
				try {
					jos.put("openId", openId);
					jos.put("channel", getPackageName().equals(
							"com.garlalia.medical.patient") ? "A2" : "A1");
					jos.put("jpushId", jpushId);
					ep.addQueryStringParameter("content", EDHandle.encryption(jos));
					NetAccess.post("LogonByOpenId.action", ep,this);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			} else if (map.get("userId") != null) {
				Gson gson = new Gson();
				// Gson builds the User from the whole response map, which is first turned into
				// JSON text.
				User u = gson.fromJson(new JSONObject(map).toString(),
						User.class);
				
				if (map.get("doctorInfo") != null) {
					@SuppressWarnings("unchecked")
					Map<String, String> doc = (Map<String, String>) map
							.get("doctorInfo");
					// docStatus comes from the top-level "status" field, while title and
					// academicDegree come from the nested doctorInfo map. String.valueOf turns a
					// missing value into "null".
					u.setDocStatus(String.valueOf(map.get("status")));
					u.setTitle(String.valueOf(doc.get("title")));
					u.setAcademicDegree(String.valueOf(doc
							.get("academicDegree")));
				}
				// The password comes from the input field, not the response, so the stored user
				// can log in again automatically.
				u.setPwd(pwd.getText().toString().trim());
				UserDao userDao = new UserDao(LoginActivity.this);
				try {
					// Stored user info is deleted before the account-type check, so it is removed
					// even when the login is then rejected.
					userDao.deleteUserInfo();
				} catch (DbException e) {
					e.printStackTrace();
				}
				
				// userType "1" is refused outside the doctor package, and "0" is refused outside
				// the patient package. A blank or other type passes. For example, "1" under the
				// patient package shows the toast and leaves the screen open.
				if (SysUtils.IsNotBlank(u.getUserType())
						&& u.getUserType().equals("1")
						&& !getPackageName().equals("com.garlalia.medical.doctor")) {
					Toast.makeText(LoginActivity.this, "该用户是医生帐号，请到医生端登录！",Toast.LENGTH_SHORT).show();
				} else if (SysUtils.IsNotBlank(u.getUserType())
						&& u.getUserType().equals("0")
						&& !getPackageName().equals("com.garlalia.medical.patient")) {
					Toast.makeText(LoginActivity.this, "该用户是普通帐号，请到用户端登录！",Toast.LENGTH_SHORT).show();
				} else {
					getGarlaliaApplication().setUser(u);
					// Setting result before finish() makes the caller receive RESULT_OK.
					result = RESULT_OK;
					LoginActivity.this.finish();
				}
			}
		}
		@Override
        public void onFailure(HttpException error, String msg) {
			pDialog.dismiss();
			showErrorAlertDialog(msg);
        }
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back sends the app to the background instead of closing the login screen, and
			// returning true consumes the key.
			DeviceLayer.getInstance().putToBackground(this);
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
}
