/*
 * Downloads the user's friend groups from the server and mirrors them locally. The raw JSON array
 * is saved on the User through UserDao. Each group's "members" entries are parsed with Gson into
 * UserFriend objects, which then replace the whole local friend table. All of this happens in the
 * asynchronous callback.
 */
package com.garlalia.medical.patient.bussiness;

import android.content.Context;

import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFriendService {
	private UserFriendDao userFriendDao;
	Context context;
	public UserFriendService(Context context) {
		userFriendDao = new UserFriendDao(context);
		this.context = context;
	}
	/**
	 * Always returns false right away; the outcome only shows in the callback, and a failed
	 * request changes nothing.
	 */
	public boolean getAllFriendFromNet(String userId,final User user){
		Map<String, String> param = new HashMap<String, String>();
		param.put("userId", userId);
		NetAccess.post("getAllUserFriend.action",param,
				new NetAccess.NetCallBack<String>() {

					@Override
					public void onSuccess(String str) {
						try {
							Gson gson = new Gson();
							JSONArray friendArry = new JSONArray(str);
							 // Stores the whole response array on the user before the members are
							 // parsed; if the update fails, the error is only printed and the
							 // friend sync still goes on.
							 user.setUserIds(friendArry.toString());
							 UserDao dao = new UserDao(context);
							 try {
								dao.updateUserInfo(user);
							} catch (Exception e1) {
								
								e1.printStackTrace();
							}
							List<UserFriend> friendList = new ArrayList<UserFriend>();
							if(friendArry!=null&&friendArry.length()>0){
								for (int i = 0; i < friendArry.length(); i++) {
									// A group without a valid "members" array is skipped silently,
									// and the other groups are still processed.
									try {
										JSONObject tmp = friendArry.getJSONObject(i);
										JSONArray  members=tmp.getJSONArray("members");
										for(int j=0;j<members.length();j++){
											UserFriend userFriend=gson.fromJson(members.getJSONObject(j).toString(),
													UserFriend.class);
											friendList.add(userFriend);
										}
									} catch (Exception e) {
										
									}
								}
								
								// Runs only for a non-empty array, so an empty response keeps the
								// old local friends. Deleting first means the saved list replaces
								// them completely.
								userFriendDao.delUserFriend();
								userFriendDao.saveUserFriend(friendList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						
					}

					
				});
		return false;
	}

}
