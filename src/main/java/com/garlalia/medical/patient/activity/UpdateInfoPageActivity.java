/*
 * Edits one profile field of the current user. The launcher passes the field's request key,
 * display title and current value as extras. The text box limits input to 12 characters and shows
 * a live count. subUpdate sends the new value to uptUserInfo.action, and the callback updates the
 * in-memory user for realName or nickName before leaving. A receiver hides the soft keyboard when
 * the home key closes system dialogs.
 */
package com.garlalia.medical.patient.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;

import java.util.HashMap;
import java.util.Map;

public class UpdateInfoPageActivity extends BaseActivity {

	private TextView titleTv, hasnum;
	private EditText update_value;
	/**
	 * paramName is both the server parameter key and the switch used in onSuccess; paramTitle only
	 * builds the title text.
	 */
	private String paramName,paramTitle,paramValue;
	@Override
	public int getLayoutId() {
		return R.layout.update_info_page;
	}
	
	@Override
	public void initControl() {
		// Unregistered in onDestroy, so registration here must happen once per instance.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter( Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		titleTv=(TextView)this.findViewById(R.id.update_title);
		update_value=(EditText)this.findViewById(R.id.update_value);
		update_value.setFocusable(true);
		update_value.setFocusableInTouchMode(true);
		update_value.requestFocus();
		// 获取InputMethodManager,并显示软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard open on the focused field, since the screen exists only to type the
		// new value.
		imm.showSoftInput(update_value, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		hasnum=(TextView)this.findViewById(R.id.hasnum);
		// getExtras must not be null; the activity expects all three strings from its caller.
		Bundle bde=getIntent().getExtras();
		paramName=bde.getString("paramName");
		paramTitle=bde.getString("paramTitle");
		paramValue=bde.getString("paramValue");
		titleTv.setText("修改"+paramTitle);
		update_value.setText(paramValue);
		
		int length= update_value.getText().length();
		hasnum.setText(""+length);
		// Moves the cursor to the end of the prefilled value so typing appends.
		update_value.setSelection(length);
		number();
	}

	public void number() {
		update_value.addTextChangedListener(new TextWatcher() {
				private CharSequence temp;
				private int selectionStart;
				private int selectionEnd;
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					temp = s;
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				@Override
				public void afterTextChanged(Editable editable) {
					int number = editable.length();
					int num=12;
					hasnum.setText(""+number);
					selectionStart = update_value.getSelectionStart();
					selectionEnd = update_value.getSelectionEnd();
					// Past 12 characters, the character just before the cursor is deleted.
					// Example: typing a 13th character at the end with the cursor at 13 removes
					// range 12..13 and leaves 12. setText then re-applies the trimmed text.
					if (temp.length() > num) {
						editable.delete(selectionStart - 1, selectionEnd);
						update_value.setText(editable);
				}
			}
		});
	}

	/**
	 * The spinner is shown and then cancelled in finally once post returns or throws. The body
	 * sends the trimmed text under paramName together with userId.
	 */
	public void subUpdate(View view) {
		new AlertDialog.Builder(this).setTitle("提示信息");
		ProgressDialog mypDialog = new ProgressDialog(this);
		// 实例化
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置进度条风格，风格为圆形，旋转的
		mypDialog.setTitle("请稍候");
		// 设置ProgressDialog 标题
		mypDialog.setMessage("正在更新");
		mypDialog.setIndeterminate(false);
		// 设置ProgressDialog 的进度条是否不明确
		mypDialog.setCancelable(true);
		// 设置ProgressDialog 是否可以按退回按键取消
		mypDialog.show();
		try {
			Map<String, String> map = new HashMap<String, String>();
			GarlaliaApp mGarlaliaApp=(GarlaliaApp) getApplication();
			User user=mGarlaliaApp.getCurrentUser();
			map.put(paramName, update_value.getText().toString().trim());
			map.put("userId",user.getUserId());
			NetAccess.post("uptUserInfo.action", map, mRequestCallBack);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mypDialog.cancel();
		}
	}

	@SuppressWarnings("rawtypes")
	private NetAccess.NetCallBack mRequestCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map map) {
			GarlaliaApp mGarlaliaApp=(GarlaliaApp) getApplication();
			User user=mGarlaliaApp.getCurrentUser();
			// realName returns the new value to the caller with RESULT_OK; nickName passes it to
			// PerfectInfoActivity. Both branches finish this screen. Any other field is saved only
			// on the server, and onBackPressed then closes the screen.
			if(paramName.equals("realName")){
				user.setRealName(update_value.getText().toString().trim());
				
				Intent intent=new Intent();
				intent.putExtra("update", update_value.getText().toString().trim());
				setResult(RESULT_OK, intent);
				finish();
			}else if(paramName.equals("nickName")){
				user.setNickName(update_value.getText().toString().trim());
				Intent intent=new Intent(UpdateInfoPageActivity.this,PerfectInfoActivity.class);
				intent.putExtra("update", update_value.getText().toString().trim());
				startActivityForResult(intent, RESULT_OK);
				finish();
			}
			onBackPressed();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// The server's message is shown in a dialog, and the screen stays open for another
			// try.
			showErrorAlertDialog(msg);
		}
	};
	
	/**
	 * Hides the keyboard before closing so it does not stay on screen over the previous activity.
	 */
	public void update_info_page_go(View view){
		View views = getWindow().peekDecorView();
		if (views != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHomeKeyEventReceiver);
		super.onDestroy();
	}
	
   private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        // The values the system puts in the "reason" extra of ACTION_CLOSE_SYSTEM_DIALOGS for a
        // home press and for the recent-apps list.
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_REASON);
                    // Only a home press hides the keyboard; the recent-apps reason is matched but
                    // does nothing.
                    if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                            //表示按了home键,程序直接进入到后台
                    	View view = getWindow().peekDecorView();
						if (view != null) {
							InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
                    } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                           //表示长按home键,显示最近使用的程序列表
                    }
            }
        }
};
}
