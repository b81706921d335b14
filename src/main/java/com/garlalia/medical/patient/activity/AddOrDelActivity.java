/*
 * Manages the user's friend groups: names are read from the JSON array in the current user's
 * userIds and shown in a list whose rows carry a delete button. Adding and deleting go through one
 * send path. The local list changes only after the server reports success; then the friend data is
 * fetched again and RESULT_OK tells the caller to refresh. The two fixed groups are refused before
 * any request is made.
 */
package com.garlalia.medical.patient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bussiness.UserFriendService;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.tellabex.sweetalert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 分组管理: lists the user's groups (from User.userIds), adds a group (addGroup.action) and deletes
 * one (delGroup.action). After a change the friend data is reloaded and RESULT_OK is returned so the
 * address book refreshes.
 */
public class AddOrDelActivity extends BaseActivity {

	/** Groups the app itself files friends into; they cannot be deleted. */
	private static final String[] FIXED_GROUPS = { "我的好友", "我的医生" };

	/**
	 * Group names in display order; the adapter reads this list directly, so every change must be
	 * followed by notifyDataSetChanged.
	 */
	private final List<String> groups = new ArrayList<String>();
	private GroupAdapter adapter;
	private SweetAlertDialog pDialog;

	@Override
	public int getLayoutId() {
		return R.layout.add_or_del;
	}

	@Override
	public void initControl() {
		// One progress dialog is reused for every request; send sets its title each time.
		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		findViewById(R.id.add_or_del_go_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.add_or_del_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
		// Each element of userIds must be an object with a groupName; on malformed JSON or a null
		// user the exception is printed and the list keeps only what was parsed before the
		// failure, possibly nothing.
		try {
			JSONArray jay = new JSONArray(getGarlaliaApplication().getCurrentUser().getUserIds());
			for (int i = 0; i < jay.length(); i++) {
				groups.add(jay.getJSONObject(i).getString("groupName"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter = new GroupAdapter();
		((ListView) findViewById(R.id.add_or_del_list)).setAdapter(adapter);
	}

	private void showAddDialog() {
		final EditText et = new EditText(this);
		et.setSingleLine(true);
		new AlertDialog.Builder(this).setTitle("添加分组").setView(et)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = et.getText().toString().trim();
						// The name is trimmed first, so input of only spaces counts as empty; the
						// duplicate check is exact and case-sensitive, e.g. "Family" passes when
						// "family" exists.
						if (name.length() == 0) {
							Toast.makeText(AddOrDelActivity.this, "分组名称不能为空", Toast.LENGTH_SHORT).show();
						} else if (groups.contains(name)) {
							Toast.makeText(AddOrDelActivity.this, "该分组已存在", Toast.LENGTH_SHORT).show();
						} else {
							send(Dict.TRS_CODE.ADD_GROUP, name, true);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private void confirmDelete(final String name) {
		// The fixed-group check runs before the confirmation dialog, so no delete request is ever
		// sent for them.
		for (String fixed : FIXED_GROUPS) {
			if (fixed.equals(name)) {
				Toast.makeText(this, "默认分组不能删除", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("确定删除分组“" + name + "”吗？")
				.setConfirmText("确定").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						// The listener is detached before dismissing, so this dialog cannot fire
						// the delete a second time.
						sDialog.setConfirmClickListener(null).dismiss();
						send(Dict.TRS_CODE.DEL_GROUP, name, false);
					}
				}).setCancelText("取消").show();
	}

	/**
	 * Posts {groupName} to the action; on success the local list follows, the friend data is
	 * reloaded from the server and RESULT_OK is set.
	 */
	private void send(String action, final String name, final boolean add) {
		pDialog.setTitleText(add ? "添加中..." : "删除中...");
		pDialog.show();
		Map<String, String> map = new HashMap<String, String>();
		map.put("groupName", name);
		NetAccess.post(action, map, new NetAccess.NetCallBack<Map>() {
			@Override
			public void onSuccess(Map result) {
				pDialog.dismiss();
				// The list is updated from the name and flag captured when the request was sent;
				// the server's result map is not read.
				if (add) {
					groups.add(name);
				} else {
					groups.remove(name);
				}
				adapter.notifyDataSetChanged();
				User user = getGarlaliaApplication().getCurrentUser();
				// The refetch uses the cached user object, and RESULT_OK is set on every success,
				// so the caller refreshes even if the user only backs out afterwards.
				new UserFriendService(AddOrDelActivity.this).getAllFriendFromNet(user.getUserId(), user);
				setResult(RESULT_OK);
				Toast.makeText(AddOrDelActivity.this, add ? "添加成功" : "删除成功", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure the local list is left unchanged and the message from the network
				// layer is shown as given.
				pDialog.dismiss();
				showErrorAlertDialog(msg);
			}
		});
	}

	/**
	 * One row per group name; the delete listener is set again on every getView because a recycled
	 * row would otherwise still hold the previous row's name.
	 */
	private class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(AddOrDelActivity.this).inflate(R.layout.add_or_del_item, null);
			}
			final String name = groups.get(position);
			((TextView) convertView.findViewById(R.id.add_or_del_item_name)).setText(name);
			convertView.findViewById(R.id.add_or_del_item_del).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(name);
				}
			});
			return convertView;
		}
	}
}
