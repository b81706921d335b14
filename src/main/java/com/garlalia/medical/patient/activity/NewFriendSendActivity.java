/*
 * Sends a friend request to the user whose id arrives in the "id" extra, with an editable note
 * prefilled from the current user's real name. One click listener serves both the back image and
 * the send button, dispatching on view id.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.net.NetAccess.NetCallBack;
import com.lidroid.xutils.exception.HttpException;

import java.util.HashMap;
import java.util.Map;

/**
 * 发送好友请求
 */
public class NewFriendSendActivity extends BaseActivity {

	private Button add_friend_send;
	private EditText add_friend_message;
	private ImageView gotoback_search;

	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.gotoback_search:
				gotobacksearch();
				break;

			case R.id.add_friend_send:
				addfriendsend();
				break;
			}
		}

		private void gotobacksearch() {
			finish();
		}

		private void addfriendsend() {
			// The target id and userType come from the launching intent. Bundle.getInt returns 0
			// when "userType" is absent, so permission becomes "0" in that case.
			String id = getIntent().getExtras().getString("id");

			String groupName = "我的好友";
			Map<String, String> map = new HashMap<String, String>();

			map.put("groupName", groupName);
			map.put("note", add_friend_message.getText().toString().trim());
			map.put("friendId", id);
			map.put("permission", String.valueOf(getIntent().getExtras().getInt("userType")));

			// On success the screen closes. On failure it stays open with the typed note, so
			// sending can be tried again.
			NetAccess.post("addFriendByFriendId.action", map, new NetCallBack<Map<String, String>>() {

				@Override
				public void onSuccess(Map<String, String> data) {
					Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
					finish();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.add_friend;
	}

	@Override
	public void initControl() {
		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		User user = mGarlaliaApp.getCurrentUser();
		add_friend_send = (Button) findViewById(R.id.add_friend_send);
		add_friend_send.setOnClickListener(mOnClickListener);
		add_friend_message = (EditText) findViewById(R.id.add_friend_message);
		// Default note, e.g. real name "X" gives "我是X请加我。"; the user can edit it before sending.
		add_friend_message.setText("我是" + user.getRealName() + "请加我。");
		gotoback_search = (ImageView) findViewById(R.id.gotoback_search);
		gotoback_search.setOnClickListener(mOnClickListener);
	}
}
