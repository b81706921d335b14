/*
 * Shows an incoming friend request, passed in as a serialized UserFriend, and lets the current
 * user accept or ignore it through agreedToAddFriend.action. Both buttons go through btnClick,
 * which builds one parameter map and picks the callback. Accepting then chains a
 * getAllUserFriend.action request, whose callback rewrites the cached user and the local friend
 * table. Tapping the avatar looks the requester up by mobile and opens a doctor or user info
 * screen. The shared progress dialog pDialog is shown before each request and dismissed in the
 * callbacks, and finish hands the UserFriend, possibly updated, back to the caller.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.net.NetAccess.NetCallBack;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tellabex.sweetalert.SweetAlertDialog;
import com.tellabex.utils.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFriendAgreedActivity extends BaseActivity {

	/**
	 * The request being answered, read from the "UserFriend" extra; the callbacks write its
	 * onlineStatus and finish returns it to the caller.
	 */
	private UserFriend uf;

	@ViewInject(R.id.add_friendacp_face)
	private ImageView add_friendacp_face;

	@ViewInject(R.id.add_friendap_name)
	private TextView add_friendap_name;

	@ViewInject(R.id.add_friendap_note)
	private TextView add_friendap_note;

	@ViewInject(R.id.add_friendap_no)
	private Button add_friendap_no;

	@ViewInject(R.id.add_friendap_yes)
	private Button add_friendap_yes;
	private User user;

	private SweetAlertDialog pDialog = null;

	private int result = 0;

	@Override
	public int getLayoutId() {
		return R.layout.add_friend_accept;
	}

	@Override
	public void initControl() {
		Bundle bundle = getIntent().getExtras();

		uf = (UserFriend) bundle.getSerializable("UserFriend");

		user = getGarlaliaApplication().getCurrentUser();

		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

		// The name-based placeholder is drawn first and the name is stored as the view's tag, so
		// the avatar has an image while any remote head loads asynchronously.
		if (uf != null) {
			String headhttp = uf.getHead();
			add_friendacp_face.setTag(uf.getRealName());
			SysUtils.setImageByLastName(uf.getRealName(), add_friendacp_face);
			if (!SysUtils.isEmpty(headhttp)) {
				SysUtils.setImageByLastName(uf.getRealName(), add_friendacp_face);
				BitmapHelper.setAsyncBitmap(this, add_friendacp_face, headhttp);
			}
			add_friendap_name.setText(uf.getRealName());
			add_friendap_note.setText(uf.getAllow());
		}

		if (uf != null) {

			// The avatar listener uses the raw-string variant of the mobile lookup;
			// mobileRequestCallBack then reads the "body" object itself.
			add_friendacp_face.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Tool.isNetworkAvailable(NewFriendAgreedActivity.this)) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("mobile", uf.getMobile().trim());
						NetAccess.postForRawResult("findUserInfoByMobile.action", map, mobileRequestCallBack, true);
					} else {
						pDialog.dismiss();
						showTips("网络不给力");
					}
				}
			});

		}
	}

	/**
	 * Runs on every exit, including gotoback. The result is always RESULT_OK with uf attached, so
	 * the caller reads the outcome from onlineStatus: "1" accepted, "2" ignored, unchanged if
	 * neither request succeeded.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();

		intent.putExtra("UserFriend", uf);
		result = RESULT_OK;
		pDialog.dismiss();
		setResult(result, intent);

		super.finish();
	}

	/**
	 * Alternative avatar handler that uses the Map-parsing post and findByMobileCallBack; any
	 * other view id does nothing.
	 */
	public void toInfoPage(View view) {
		Map<String, String> map = null;

		switch (view.getId()) {
		/*
		 * 打开对方资料
		 */
		case R.id.add_friendacp_face:
			if (uf != null) {
				pDialog.setTitleText("正在查询  " + uf.getRealName() + "  的详细资料中…………");
				pDialog.show();
				pDialog.setCancelable(false);
				map = new HashMap<String, String>();

				map.put("mobile", uf.getMobile().trim());

				NetAccess.post("findUserInfoByMobile.action", map, findByMobileCallBack);

			}
			break;

		default:
			break;
		}
	}

	public void btnClick(View view) {

		// Both buttons are disabled first, so the request can't be sent twice from this screen.
		setBtn();

		String groupName = "我的好友";

		String permission = "0";// 0 = patient, 1 = doctor

		// A requester whose trimmed userType is "1" is filed as a doctor: e.g. " 1 " gives
		// groupName "我的医生" and permission "1". A null, blank or other value keeps the friends
		// group and "0".
		if (SysUtils.IsNotBlank(uf.getUserType()) && uf.getUserType().trim().equals("1")) {
			groupName = "我的医生";
			permission = "1";
		}
		Map<String, String> map = new HashMap<String, String>();

		map.put("userId", user.getUserId());

		map.put("friendId", uf.getUserId());

		map.put("groupName", groupName);

		map.put("permission", permission);

		switch (view.getId()) {
		/*
		 * 忽略他的好友请求
		 */
		case R.id.add_friendap_no:
			// Ignoring differs from accepting only by this "action" = "1" entry; the accept branch
			// sends the same map without it.
			map.put("action", "1");
			
			if (Tool.isNetworkAvailable(this)) {
				pDialog.setTitleText("添加中... ...");
				pDialog.show();
				pDialog.setCancelable(false);
				NetAccess.post("agreedToAddFriend.action", map, noRequestCallBack);
			} else {
				pDialog.dismiss();
				showTips("网络不给力");
			}
			break;

		case R.id.add_friendap_yes:/* 加为好友 */

			if (Tool.isNetworkAvailable(this)) {
				pDialog.setTitleText("添加中... ...");
				pDialog.show();
				pDialog.setCancelable(false);
				NetAccess.post("agreedToAddFriend.action", map, mRequestCallBack);
			} else {
				pDialog.dismiss();
				showTips("网络不给力");
			}

			break;

		default:
			break;
		}
	}

	public void setBtn() {
		add_friendap_yes.setEnabled(false);
		add_friendap_no.setEnabled(false);
	}

	public void gotoback(View view) {
		finish();
	}

	/**
	 * Ignore succeeded: onlineStatus "2" lets finish report the request as ignored.
	 */
	private NetCallBack<Map> noRequestCallBack = new NetCallBack<Map>() {
		@Override
		public void onSuccess(Map map) {
			pDialog.dismiss();
			uf.setOnlineStatus("2");
			Toast.makeText(NewFriendAgreedActivity.this, "已忽略", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			pDialog.dismiss();
			showErrorAlertDialog(msg);
		}
	};

	/**
	 * Accept succeeded: uf is marked "1", then the whole friend list is reloaded so the local
	 * cache includes the new friend. The dialog is already dismissed, so the follow-up request
	 * runs without a progress indicator.
	 */
	private NetCallBack<Map> mRequestCallBack = new NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			pDialog.dismiss();
			Toast.makeText(NewFriendAgreedActivity.this, "添加成功！", Toast.LENGTH_LONG).show();
			uf.setOnlineStatus("1");
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("userId", user.getUserId());
				NetAccess.post("getAllUserFriend.action", param, getFriendCallBack);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			pDialog.dismiss();
			showErrorAlertDialog(msg);
		}
	};

	/**
	 * Expects a JSON array of groups, each with a "members" array. The whole array string is saved
	 * on the current user, both in memory and via UserDao. Members are then flattened in order,
	 * e.g. [{members:[a,b]},{members:[c]}] yields three friends, and a group whose members can't
	 * be read is skipped. The friend table is cleared and refilled only for a non-empty array.
	 */
	private NetCallBack<String> getFriendCallBack = new NetCallBack<String>() {

		@Override
		public void onSuccess(String json) {
			Gson gson = new Gson();

			try {
				User user = getGarlaliaApplication().getCurrentUser();

				JSONArray friendArry = new JSONArray(json);

				user.setUserIds(friendArry.toString());

				getGarlaliaApplication().setUser(user);
				UserDao userDao = new UserDao(NewFriendAgreedActivity.this);
				try {
					userDao.updateUserInfo(user);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				List<UserFriend> list = new ArrayList<UserFriend>();
				if (friendArry != null && friendArry.length() > 0) {

					for (int i = 0; i < friendArry.length(); i++) {
						try {
							JSONArray members = friendArry.getJSONObject(i).getJSONArray("members");
							for (int j = 0; j < members.length(); j++) {
								UserFriend uf = gson.fromJson(members.getJSONObject(j).toString(), UserFriend.class);

								list.add(uf);
							}
						} catch (Exception e) {
							continue;
						}
					}

					UserFriendDao userFriendDao = new UserFriendDao(NewFriendAgreedActivity.this);
					userFriendDao.delUserFriend();
					userFriendDao.saveUserFriend(list);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

	/**
	 * userType is fixed at "0" here, so this callback opens UserInfoActivity with the parsed map
	 * as JSON, and the doctor branch does not run.
	 */
	private NetCallBack<Map> findByMobileCallBack = new NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			pDialog.dismiss();

			String userType = "0";

			Intent intent = null;
			if (userType.equals("1")) {
				intent = new Intent(NewFriendAgreedActivity.this, DoctorInfoActivity.class);
				intent.putExtra("JSON", new JSONObject(map).toString());
				// A negative request code makes startActivityForResult behave like startActivity,
				// so no result comes back to this screen.
				startActivityForResult(intent, -1);
			} else if (userType.equals("0")) {
				intent = new Intent(NewFriendAgreedActivity.this, UserInfoActivity.class);
				intent.putExtra("JSON", new JSONObject(map).toString());
				startActivityForResult(intent, -1);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			pDialog.dismiss();
		}
	};

	/**
	 * Opens DoctorInfoActivity when body's userType is "1" and UserInfoActivity otherwise. When
	 * the looked-up mobile equals the current user's, a "title" of "我的资料" is added to body, and
	 * the full response is forwarded with that body replaced.
	 */
	private final NetCallBack<String> mobileRequestCallBack = new NetCallBack<String>() {

		@Override
		public void onSuccess(String response) {
			pDialog.dismiss();
			JSONObject InfoResult;
			try {
				InfoResult = new JSONObject(response).getJSONObject("body");
				GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
				User user = mGarlaliaApp.getCurrentUser();
				String userType = null;
				if (InfoResult.get("userType") != null) {

					userType = InfoResult.get("userType").toString().trim();
				}
				String mobile = InfoResult.get("mobile").toString().trim();

				if (user.getMobile().trim().equals(mobile)) {

					InfoResult.put("title", "我的资料");

				}
				Intent intent = null;
				if (userType.equals("1")) {
					intent = new Intent(NewFriendAgreedActivity.this, DoctorInfoActivity.class);
					intent.putExtra("JSON", new JSONObject(response).put("body", InfoResult).toString());
					startActivityForResult(intent, -1);

				} else {

					intent = new Intent(NewFriendAgreedActivity.this, UserInfoActivity.class);
					intent.putExtra("JSON", new JSONObject(response).put("body", InfoResult).toString());
					startActivityForResult(intent, -1);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};
}
