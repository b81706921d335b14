/*
 * Feeds an expandable list of doctor friends grouped by letter, using AssortPinyinList to group
 * and order them. The constructor adds each name with its member JSON and sorts once. All group
 * and child lookups then go through the same hash list by index. Toggling a row's check box writes
 * "permission" back into that member's JSON, which callers reach through getAssort.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 隐私权限列表：医生好友按姓名首字母分组，每行一个勾选框（"permission" 为 "1" 时勾选）。
 * 勾选框在布局里以 android:onClick="stealth_permissions_list_change" 交给 Activity，
 * 并以好友的 userId 作为 tag。
 */
public class PermissionsAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater inflater;
	private final AssortPinyinList assort = new AssortPinyinList();

	/** names 与 members 一一对应（同一下标是同一个好友） */
	public PermissionsAdapter(Context context, List<String> names, List<JSONObject> members) {
		this.inflater = LayoutInflater.from(context);
		// members must be at least as long as names; extra members are ignored and a shorter list
		// throws.
		for (int i = 0; i < names.size(); i++) {
			assort.add(names.get(i), members.get(i));
		}
		// Sorted once, after all adds; the group and child indexes used below depend on this
		// order.
		assort.sort();
	}

	/**
	 * Exposes the grouped members, including permission values changed by the check boxes.
	 */
	public AssortPinyinList getAssort() {
		return assort;
	}

	@Override
	public int getGroupCount() {
		return assort.getHashList().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return assort.getHashList().getValueListIndex(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return assort.getHashList().getKey(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return assort.getHashList().getValueIndex(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only positions and repeat across groups, which matches hasStableIds returning
		// false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.privacy_permission_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.privacy_permission_group_letter)).setText(assort.getHashList().getKey(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.privacy_permission_item, parent, false);
		}
		final JSONObject member = assort.getHashList().getValueIndex(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.privacy_permission_item_name)).setText(member.optString("realName"));
		CheckBox box = (CheckBox) convertView.findViewById(R.id.stealth_permissions_list_btn);
		// The tag carries the member's userId for the activity handler named in the layout.
		box.setTag(member.optString("userId"));
		// 复用的行先去掉旧的监听，再按成员的权限设置勾选
		box.setOnCheckedChangeListener(null);
		box.setChecked("1".equals(member.optString("permission")));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					// Changes only the member's JSON; nothing here sends or stores it.
					member.put("permission", isChecked ? "1" : "0");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
