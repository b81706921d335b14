/*
 * Lists incoming friend requests for NewFriendActivity, one row per UserFriend with avatar, name
 * and note. Each bind uses onlineStatus to choose between the accept button and a result label. It
 * also wires two actions. Accept builds the request parameters and calls the owning activity's
 * agreedToAddFriend. Tapping the row opens the request detail screen and waits for its result.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.NewFriendActivity;
import com.garlalia.medical.patient.activity.NewFriendAgreedActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新的朋友列表: one row per friend request. onlineStatus holds the request state: "0" pending
 * (shows the accept button), "1" added, "2" ignored. Accept goes through
 * NewFriendActivity.agreedToAddFriend; tapping the row opens NewFriendAgreedActivity (request 1001).
 */
public class NewFriendAdapter extends BaseAdapter {

	private final NewFriendActivity activity;
	private final List<UserFriend> list;
	private final User user;
	private final LayoutInflater inflater;

	/**
	 * user is the logged-in user whose id goes into every accept request; list must be non-null
	 * because getCount reads its size.
	 */
	public NewFriendAdapter(NewFriendActivity activity, List<UserFriend> list, User user) {
		this.activity = activity;
		this.list = list;
		this.user = user;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.new_friend_item, null);
			holder = new ViewHolder();
			holder.face = (ImageView) convertView.findViewById(R.id.new_friend_item_face);
			holder.name = (TextView) convertView.findViewById(R.id.new_friend_item_name);
			holder.note = (TextView) convertView.findViewById(R.id.new_friend_item_note);
			holder.accept = (Button) convertView.findViewById(R.id.new_friend_item_accept);
			holder.status = (TextView) convertView.findViewById(R.id.new_friend_item_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final UserFriend uf = list.get(position);
		holder.name.setText(uf.getRealName());
		holder.note.setText(uf.getAllow());
		holder.face.setTag(uf.getRealName());
		// The name-based placeholder is set first; when a head address exists, the async load is
		// started over it.
		SysUtils.setImageByLastName(uf.getRealName(), holder.face);
		if (!SysUtils.isEmpty(uf.getHead())) {
			BitmapHelper.setAsyncBitmap(activity, holder.face, uf.getHead());
		}

		// 待处理的请求显示“接受”按钮，已处理的显示结果
		if ("1".equals(uf.getOnlineStatus()) || "2".equals(uf.getOnlineStatus())) {
			holder.accept.setVisibility(View.GONE);
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText("1".equals(uf.getOnlineStatus()) ? "已添加" : "已忽略");
		} else {
			holder.accept.setVisibility(View.VISIBLE);
			holder.status.setVisibility(View.GONE);
		}

		holder.accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same request as NewFriendAgreedActivity's accept: a doctor goes to "我的医生".
				boolean doctor = uf.getUserType() != null && uf.getUserType().trim().equals("1");
				// Example: a userType of " 1 " trims to "1", so the friend goes into 我的医生 with
				// permission "1"; any other type, or null, gives 我的好友 with "0".
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", user.getUserId());
				map.put("friendId", uf.getUserId());
				map.put("groupName", doctor ? "我的医生" : "我的好友");
				map.put("permission", doctor ? "1" : "0");
				// The activity sends the request and handles its outcome; this row is not changed
				// here.
				activity.agreedToAddFriend(map);
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, NewFriendAgreedActivity.class);
				intent.putExtra("UserFriend", uf);
				// Request code 1001 lets the activity recognise this screen's result in
				// onActivityResult.
				activity.startActivityForResult(intent, 1001);
			}
		});
		return convertView;
	}

	/**
	 * Row child views, cached in the row's tag to avoid repeated lookups.
	 */
	static class ViewHolder {
		ImageView face;
		TextView name;
		TextView note;
		Button accept;
		TextView status;
	}
}
