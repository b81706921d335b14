/*
 * Lets a doctor pick a patient from the locally stored friends: loadPatients keeps those of
 * userType "0" and groups them by first letter, the expandable list shows every group open, and
 * the side AssortView jumps to a letter's group. Tapping a patient returns its userId with
 * RESULT_OK. letters and patients are parallel lists filled once, so group index i means the same
 * letter in the adapter, the jump lookup and the click handler.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.adapter.AssortPinyinList;
import com.garlalia.medical.patient.adapter.AssortView;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 病历筛选器：从医生的好友中选一位患者（按姓名首字母分组），以"userId"返回RESULT_OK
 */
public class PatientAssortActivity extends BaseActivity {
	private ExpandableListView patient_assort_list;
	private AssortView patient_assort_assort;
	private TextView patient_assort_letter;

	/** 分组字母，与patients一一对应 */
	private final List<String> letters = new ArrayList<String>();
	/**
	 * Patients of each group, at the same index as their letter in letters.
	 */
	private final List<List<UserFriend>> patients = new ArrayList<List<UserFriend>>();

	@Override
	public int getLayoutId() {
		return R.layout.patient_assort;
	}

	@Override
	public void initControl() {
		findViewById(R.id.patient_assort_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		patient_assort_list = (ExpandableListView) findViewById(R.id.patient_assort_list);
		patient_assort_assort = (AssortView) findViewById(R.id.patient_assort_assort);
		patient_assort_letter = (TextView) findViewById(R.id.patient_assort_letter);

		// Must run before the adapter is set and before the expandGroup loop, both of which read
		// the filled lists.
		loadPatients();
		// An empty letters list means no patients or a failed read: the placeholder is shown and
		// the list stays empty.
		if (letters.isEmpty()) {
			findViewById(R.id.patient_assort_no).setVisibility(View.VISIBLE);
		}
		patient_assort_list.setAdapter(new PatientAdapter());
		// Groups are expanded one by one only after the adapter is set, since before that the list
		// has no groups.
		for (int i = 0; i < letters.size(); i++) {
			patient_assort_list.expandGroup(i);
		}
		// 分组始终展开
		patient_assort_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the header click, which is what blocks the default
				// collapse.
				return true;
			}
		});
		patient_assort_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				UserFriend uf = patients.get(groupPosition).get(childPosition);
				setResult(RESULT_OK, new Intent().putExtra("userId", uf.getUserId()));
				finish();
				return true;
			}
		});
		patient_assort_assort.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
			@Override
			public void onTouchAssortListener(String letter) {
				// A letter with no patients gives -1 and leaves the list where it is, but the
				// bubble still shows the touched letter.
				int index = letters.indexOf(letter);
				if (index != -1) {
					patient_assort_list.setSelectedGroup(index);
				}
				patient_assort_letter.setText(letter);
				patient_assort_letter.setVisibility(View.VISIBLE);
			}

			@Override
			public void onTouchAssortUP() {
				patient_assort_letter.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 读本地好友表，只留患者（userType "0"），按首字母分组，"#"组放最后
	 */
	private void loadPatients() {
		List<UserFriend> friends = null;
		try {
			friends = new UserFriendDao(this).getAllFriend();
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (friends == null) {
			return;
		}
		// TreeMap orders keys as Strings, so A to Z come out sorted; "#" sorts before every
		// letter, which is why it is taken out and appended last.
		TreeMap<String, List<UserFriend>> groups = new TreeMap<String, List<UserFriend>>();
		for (UserFriend uf : friends) {
			if (!"0".equals(uf.getUserType())) {
				continue;
			}
			// A name starting with, for example, a digit or an unmapped character lands in "#".
			String letter = AssortPinyinList.getFirstLetter(uf.getRealName());
			List<UserFriend> group = groups.get(letter);
			if (group == null) {
				group = new ArrayList<UserFriend>();
				groups.put(letter, group);
			}
			group.add(uf);
		}
		// Removing "#" before copying keys and values keeps both lists aligned when it is added
		// back at the end.
		List<UserFriend> others = groups.remove("#");
		letters.addAll(groups.keySet());
		patients.addAll(groups.values());
		if (others != null) {
			letters.add("#");
			patients.add(others);
		}
	}

	private class PatientAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return letters.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return patients.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return letters.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return patients.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Group headers are plain TextViews built in code; the padding is 4 dp scaled by the
			// display density, e.g. 8 px on a density-2 screen, with triple padding on the left.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = new TextView(PatientAssortActivity.this);
				int pad = (int) (4 * getResources().getDisplayMetrics().density);
				tv.setPadding(pad * 3, pad, pad, pad);
				tv.setBackgroundColor(0xFFEEEEEE);
				tv.setTextColor(0xFF757575);
			}
			tv.setText(letters.get(groupPosition));
			return tv;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PatientAssortActivity.this).inflate(R.layout.patient_assort_item, null);
			}
			UserFriend uf = patients.get(groupPosition).get(childPosition);
			ImageView head = (ImageView) convertView.findViewById(R.id.patient_assort_item_head);
			// Without a head image URL, a placeholder is set from the name instead.
			if (SysUtils.IsNotBlank(uf.getHead())) {
				BitmapHelper.setAsyncBitmap(PatientAssortActivity.this, head, uf.getHead());
			} else {
				SysUtils.setImageByLastName(uf.getRealName(), head);
			}
			((TextView) convertView.findViewById(R.id.patient_assort_item_name)).setText(uf.getRealName());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
