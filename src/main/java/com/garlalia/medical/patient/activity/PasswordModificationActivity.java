/*
 * Changes the signed-in user's password after checking the entered old password against the
 * locally cached one. modifyPassword validates the three fields and posts updatePassword.action.
 * The callback then updates the cached user and opens LoginActivity with the new credentials.
 * mobile and newPwd are kept as fields because the callback needs them after the request returns.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.net.NetAccess.NetCallBack;
import com.lidroid.xutils.exception.HttpException;

import java.util.HashMap;
import java.util.Map;

public class PasswordModificationActivity extends BaseActivity {
	private EditText password_modify_old_password,
			password_modify_new_password, password_modify_confirm_password;
	private TextView password_modify_update;
	private ImageView password_modification_go;
	String mobile, newPwd;

	@Override
	public int getLayoutId() {
		return R.layout.password_modification;
	}

	@Override
	public void initControl() {
		password_modify_old_password = (EditText) findViewById(R.id.password_modify_old_password);
		password_modify_new_password = (EditText) findViewById(R.id.password_modify_new_password);
		password_modify_confirm_password = (EditText) findViewById(R.id.password_modify_confirm_password);
		password_modification_go = (ImageView) findViewById(R.id.password_modification_go);
		password_modification_go.setOnClickListener(mOnClickListener);
		password_modify_update = (TextView) findViewById(R.id.password_modify_update);
		password_modify_update.setOnClickListener(mOnClickListener);

	}

	public void goSetUpActivity() {
		finish();
	}

	public void modifyPassword() {

		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		User user = mGarlaliaApp.getCurrentUser();
		String oldPwd = user.getPwd();
		mobile = user.getMobile();
		// All inputs are trimmed before comparing, so leading or trailing spaces never count as
		// part of a password.
		String old = password_modify_old_password.getText().toString().trim();
		newPwd = password_modify_new_password.getText().toString().trim();
		String con = password_modify_confirm_password.getText().toString()
				.trim();

		// Each check below raises its own toast, so several messages can appear for one tap. For
		// example, a wrong old password plus a mismatched confirmation shows two toasts.
		if (!oldPwd.equals(old)) {

			Toast.makeText(PasswordModificationActivity.this, "您输入的旧密码有误！",
					Toast.LENGTH_LONG).show();
		}
		if (old.equals(newPwd)) {
			Toast.makeText(PasswordModificationActivity.this, "输入旧密码和新密码一样！",
					Toast.LENGTH_LONG).show();

		}
		if (newPwd.equals("")) {
			Toast.makeText(PasswordModificationActivity.this, "请输入新密码！",
					Toast.LENGTH_LONG).show();
		}
		if (!newPwd.equals(con)) {

			Toast.makeText(PasswordModificationActivity.this,
					"输入的新密码和确认密码不一样！", Toast.LENGTH_LONG).show();

		}

		// The request is sent only when all four checks pass: the confirmation matches, the old
		// password matches the cached one, the new one differs from the old, and the new one is
		// non-empty.
		if (newPwd.equals(con) && oldPwd.equals(old) && !old.equals(newPwd) && !newPwd.equals("")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", user.getUserId());
			map.put("password", newPwd);
			NetAccess
					.post("updatePassword.action", map,
							mRequestCallBack);

		}

	}

	private final OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.password_modification_go:
				goSetUpActivity();
				break;

			case R.id.password_modify_update:
				modifyPassword();
				break;

			}

		}

	};

	private NetCallBack<Map> mRequestCallBack = new NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			// Success updates the in-memory password and stores the user again. It then opens
			// LoginActivity with "ne" set to the new password and "mobile"; this screen itself is
			// not finished here.
			Toast.makeText(PasswordModificationActivity.this, "保存成功！",
					Toast.LENGTH_LONG).show();
			getGarlaliaApplication().getCurrentUser().setPwd(newPwd);
			getGarlaliaApplication().setUser(getGarlaliaApplication().getCurrentUser());
			Intent intent = new Intent(PasswordModificationActivity.this,
					LoginActivity.class);
			intent.putExtra("ne", newPwd);
			intent.putExtra("mobile", mobile);
			startActivity(intent);

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// On failure the cached password stays as it was, so the next attempt still validates
			// against the old one.
			Toast.makeText(PasswordModificationActivity.this, "修改失败！",
					Toast.LENGTH_LONG).show();

		}
	};

}
