/*
 * Shows the current user's friends whose userType is "1", grouped in an expandable list, each with
 * a privacy permission taken from the server. initControl first asks "getUserDataAccess.action"
 * for the stored permissions and fills permap. Only then does init parse the user's cached group
 * JSON, merge those permissions into each friend, and build the adapter. init runs after both
 * success and failure, so the list always appears, just without server permissions on failure.
 * Toggling a row's checkbox posts the new value back at once, without waiting for or reading the
 * reply.
 */
package com.garlalia.medical.patient.activity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.adapter.AssortView;
import com.garlalia.medical.patient.adapter.PermissionsAdapter;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPermissionActivity extends BaseActivity {

	private ExpandableListView eListView;
	private PermissionsAdapter adapter;

	/**
	 * Friend JSON objects kept for the adapter; index i matches the name at the same index in
	 * names.
	 */
	private List<JSONObject> member;

	private List<String> names;
	private AssortView assortView;
	JSONArray members;
	private LinearLayout privacy_permission_no;
	private LinearLayout privacy_permission_text_all;
	private LinearLayout privacy_permission_all;
	private CheckBox stealth_permissions_list_btn;
	
	/**
	 * Maps a friend's userId string to the permission string from the server; filled once in
	 * initControl and read only by init.
	 */
	private final Map permap = new HashMap();

	@Override
	public int getLayoutId() {
		return R.layout.privacy_permission;
	}

	@Override
	public void initControl() {
		privacy_permission_all = (LinearLayout) findViewById(R.id.privacy_permission_all);
		privacy_permission_no = (LinearLayout) findViewById(R.id.privacy_permission_no);
		privacy_permission_text_all = (LinearLayout) findViewById(R.id.privacy_permission_text_all);
		// The "no members" panel stays hidden unless init finds no groups at all.
		privacy_permission_no.setVisibility(View.GONE);
		eListView = (ExpandableListView) findViewById(R.id.privacy_permission_elist);
		// 加载布局
		View headView = LayoutInflater.from(this).inflate(
				R.layout.privacy_permission_head, null);
		eListView.addHeaderView(headView);
		assortView = (AssortView) findViewById(R.id.privacy_permission_assort);
		Map<String, String> map = new HashMap<String, String>();
		NetAccess.post("getUserDataAccess.action", map, new NetAccess.NetCallBack<Map>() {
			@Override
			public void onSuccess(Map map) {
				// "friendId" arrives as a Double, so it is cut to int and then turned into text:
				// 12.0 becomes "12". That matches the string userId used as the key in init.
				ArrayList<HashMap> perlist = (ArrayList) map.get("List");
				for (HashMap m : perlist) {
					permap.put(Integer.toString(((Double)m.get("friendId")).intValue()), m.get("permission").toString());
				}
				// init is called from the callback, not right after post, so permap is filled
				// before any friend reads it.
				PrivacyPermissionActivity.this.init();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				PrivacyPermissionActivity.this.init();
			}
		});
	}

	public void init() {
		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		User user = mGarlaliaApp.getCurrentUser();
		try {
			// The array is parsed fresh from the user's stored string, so the permission fields
			// put on friends below change only these local copies.
			JSONArray jay = new JSONArray(user.getUserIds());
			names = new ArrayList<String>();// 成员姓名列表
			member = new ArrayList<JSONObject>();// 子项列表
			if (jay != null) {
				// 循环大群组
				for (int i = 0; i < jay.length(); i++) {
					JSONObject gJson = new JSONObject();
					// A group that fails to parse is skipped. Friends already added from earlier
					// groups stay in the lists.
					try {
						gJson = jay.getJSONObject(i);
						String groupName = gJson.getString("groupName");
						members = gJson.getJSONArray("members");
						// 循环群组成员
						for (int j = 0; j < members.length(); j++) {
							JSONObject friend = members.getJSONObject(j);
							if (friend.getString("userType").equals("1")) {
								
								// A server value replaces whatever "permission" the cached friend
								// JSON had. Friends missing from permap keep their own value.
								if (permap.get(friend.getString("userId"))!=null) {
									friend.put("permission",permap.get(friend.getString("userId")));
								}
								
								names.add(friend.getString("realName"));

								member.add(friend);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// The empty panel is shown only when there are zero groups. Groups that contain no
				// userType "1" members still leave the normal panels visible.
				if (jay.length() == 0) {
					privacy_permission_text_all.setVisibility(View.GONE);
					privacy_permission_all.setVisibility(View.GONE);
					privacy_permission_no.setVisibility(View.VISIBLE);

				}

			}
			adapter = new PermissionsAdapter(this, names, member);
			// 设置adapter的list
			eListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// 设置ExpandableListView默认展开
			int length = adapter.getGroupCount();
			// Every group is expanded so all friends are visible without tapping a header.
			for (int i = 0; i < length; i++) {
				eListView.expandGroup(i);
			}
			assortView
					.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {

						View layoutView = LayoutInflater.from(
								PrivacyPermissionActivity.this).inflate(
								R.layout.alert_dialog_menu_layout, null);
						TextView text = (TextView) layoutView
								.findViewById(R.id.content);
						PopupWindow popupWindow;

						@Override
						public void onTouchAssortListener(String str) {
							// The touched letter is looked up in the adapter's index. A letter
							// with no group gives -1, and then the selection is left as it is.
							int index = adapter.getAssort().getHashList()
									.indexOfKey(str);
							if (index != -1) {
								eListView.setSelectedGroup(index);
							}
							// The popup is created and centred on the first touch only. Later
							// touches just change its text until onTouchAssortUP dismisses it and
							// sets it to null.
							if (popupWindow != null) {
								text.setText(str);
							} else {
								popupWindow = new PopupWindow(layoutView, 150,
										150, false);
								// 显示在Activity的根视图中心
								popupWindow.showAtLocation(
										PrivacyPermissionActivity.this
												.getWindow().getDecorView(),
										Gravity.CENTER, 0, 0);
							}
							text.setText(str);
						}

						@Override
						public void onTouchAssortUP() {
							if (popupWindow != null)
								popupWindow.dismiss();
							popupWindow = null;
						}
					});

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * 点击返回按钮
	 * 
	 * @param view
	 */
	public void go_stralth(View view) {
		this.finish();
	}

	/**
	 * 隐私权限控制是否打开
	 * 
	 * @param view
	 */
	public void stealth_permissions_list_change(View view) {
		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		User user = mGarlaliaApp.getCurrentUser();
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", user.getUserId());
		
		// friendId comes from the view's tag, so the tag must be set.
		map.put("friendId", view.getTag().toString().trim());
		map.put("permission", ((CheckBox) view).isChecked() ? "1" : "0");
		NetAccess.post("saveUserDataAccess.action", map,
				new NetAccess.DoNothingRequestCallBack());
	}
}
