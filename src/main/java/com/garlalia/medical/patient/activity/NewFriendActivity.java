/*
 * Lists pending friend requests decoded from the "JSList" extra and lets them be accepted.
 * onlineStatus serves as the row state: "0" on load and "1" once accepted. agreedToAddFriend
 * stores the friend id in uptId and posts the request. mRequestCallBack then shows success, marks
 * the matching row, and fetches getAllUserFriend.action. getFriendCallBack stores the friend
 * groups on the current user and replaces the local friend table. finish() and onDestroy() set
 * RESULT_OK before passing the result to setResult.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.adapter.NewFriendAdapter;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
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

public class NewFriendActivity extends BaseActivity {
	
	@ViewInject(R.id.update_info_page_go)private ImageView update_info_page_go;
	@ViewInject(R.id.list_view)private ListView list_view;
	
	private NewFriendAdapter adapter;
	private ArrayList<UserFriend> list = new ArrayList<UserFriend>();
	private User user;
	
	private SweetAlertDialog pDialog=null;
	private int result = 0;

	@Override
	public int getLayoutId() {
		return R.layout.new_friend;
	}

	@Override
	public void initControl() {
		pDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
		
		user = getGarlaliaApplication().getCurrentUser();
		
		// 得到传过来的好友列表集合
		Bundle extras = getIntent().getExtras();
			
		// getString throws on a missing key. The first bad entry then ends the loop, and only the
		// entries parsed before it stay in the list.
		try {
			String jsonstr = extras.getString("JSList");
			JSONArray jay = new JSONArray(jsonstr);
			for (int i = 0; i < jay.length(); i++) {
				JSONObject obj = jay.getJSONObject(i);
				UserFriend uf = new UserFriend();

				uf.setUserId(obj.getString("friendId"));
				uf.setRealName(obj.getString("realName"));
				uf.setHead(obj.getString("head"));
				// The request's "note" field is kept through setAllow.
				uf.setAllow(obj.getString("note"));
				uf.setUserType(obj.getString("userType"));
				uf.setMobile(obj.getString("mobile"));
				uf.setOnlineStatus("0");

				list.add(uf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		update_info_page_go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		adapter = new NewFriendAdapter(NewFriendActivity.this, list, user);
		list_view.setAdapter(adapter);
	}
	
	private NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {
		
		@Override
		public void onSuccess(Map map) {
			pDialog.dismiss();
			SweetAlertDialog sad = new SweetAlertDialog(NewFriendActivity.this,SweetAlertDialog.SUCCESS_TYPE)
						.setTitleText("添加成功")
						.setConfirmText("返回").setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.dismiss();
									}
								});
			sad.show();
			// uptId was set by agreedToAddFriend before the post. Every row with that user id is
			// marked "1".
			if(SysUtils.IsNotBlank(uptId)){
				for(UserFriend uf:list){
					if(uf.getUserId().equals(uptId)){
						uf.setOnlineStatus("1");
					}
				}
				adapter.notifyDataSetChanged();
			}
			try {
				// After accepting, the full friend list is fetched again for the current user so
				// the local store includes the new friend.
				Map<String, String> map1 = new HashMap<String, String>();
				map1.put("userId", user.getUserId());
				NetAccess.post("getAllUserFriend.action", map1,getFriendCallBack);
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
	
	private String uptId;
	
	/**
	 * The map must contain "friendId", and the whole map is posted as the request parameters.
	 */
	public void agreedToAddFriend(Map map){
		if (Tool.isNetworkAvailable(this)) {
			pDialog.setTitleText("添加中... ...");
			pDialog.show();
			pDialog.setCancelable(false);
			uptId=map.get("friendId").toString(); 
			NetAccess.post("agreedToAddFriend.action", map,mRequestCallBack);
		} else {
			pDialog.dismiss();
			this.showTips("网络不给力");
		}
	}
		
	private NetAccess.NetCallBack<String> getFriendCallBack = new NetAccess.NetCallBack<String>() {
		@Override
		public void onSuccess(String response) {
			
			Gson gson = new Gson();
			try {
				User user = getGarlaliaApplication().getCurrentUser();
				// The response is read as a JSON array of groups, each holding a "members" array.
				// The raw array text is also saved on the user and persisted.
				JSONArray friendArry = new JSONArray(response);
				user.setUserIds(friendArry.toString());
				getGarlaliaApplication().setUser(user);
				UserDao userDao=new UserDao(NewFriendActivity.this);
				try {
					userDao.updateUserInfo(user);
				} catch (Exception e) {
					e.printStackTrace();
				}
				List<UserFriend> list = new ArrayList<>();
				// The local friend table is replaced only when the array is not empty, so an empty
				// response leaves it unchanged.
				if (friendArry != null && friendArry.length()>0) {
					for (int i = 0; i < friendArry.length(); i++) {
						try{
							// A group without a "members" array is skipped silently, and the other
							// groups still load.
							JSONArray members = friendArry.getJSONObject(i).getJSONArray("members");
							for (int j = 0; j < members.length(); j++) {
								UserFriend uf = gson.fromJson(members.getJSONObject(j).toString(),UserFriend.class);
								list.add(uf);
							}
						}catch (Exception e){}
					}
					
					UserFriendDao userFriendDao = new UserFriendDao(NewFriendActivity.this);
					// Deleting before saving replaces the stored friends instead of merging with
					// them.
					userFriendDao.delUserFriend();
					userFriendDao.saveUserFriend(list);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
        public void onFailure(HttpException error, String msg) {}
	};
	
	@Override
	public void finish() {
		// result is forced to RESULT_OK here and in onDestroy, so the caller receives OK however
		// the screen closes.
		result = RESULT_OK;
		pDialog.dismiss();
		setResult(result);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		result = RESULT_OK;
		pDialog.dismiss();
		setResult(result);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned "UserFriend" carries an updated onlineStatus, which is copied onto every
		// row with the same user id.
		if (1001 == requestCode && RESULT_OK == resultCode) {
			UserFriend uf = (UserFriend) data.getExtras()
					.getSerializable("UserFriend");
			for (UserFriend tmpuf : list) {
				if (tmpuf.getUserId().equals(uf.getUserId())) {
					tmpuf.setOnlineStatus(uf.getOnlineStatus());
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
}
