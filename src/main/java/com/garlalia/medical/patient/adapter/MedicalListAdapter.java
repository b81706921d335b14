/*
 * Renders patient records from a list shared with the caller into rows, caching each row's child
 * views in a ViewHolder stored as the row's tag. Each bind fills the avatar, name, sex icon, age
 * and date from one UserRecords. It also sets a click listener that starts
 * BrowseMedicalRecordsActivity with that record under the USER_RECORD extra.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.BrowseMedicalRecordsActivity;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;

import java.util.List;

/**
 * 首页病历列表Adapter：每行一位患者的病历（头像、姓名、性别、年龄、日期），点击打开该患者的病历
 */
public class MedicalListAdapter extends BaseAdapter {
	private Context mContext;
	/** 与调用方共用同一个列表，调用方改动后notifyDataSetChanged */
	private List<UserRecords> mList;
	private LayoutInflater mInflater;

	public MedicalListAdapter(Context context, List<UserRecords> list) {
		this.mContext = context;
		this.mList = list;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Expects a non-null list, which the caller changes in place.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so the root's layout_ attributes in the layout file are
			// not applied.
			convertView = mInflater.inflate(R.layout.medical_list_item, null);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView.findViewById(R.id.medical_list_item_head);
			holder.name = (TextView) convertView.findViewById(R.id.medical_list_item_name);
			holder.sex = (ImageView) convertView.findViewById(R.id.medical_list_item_sex);
			holder.age = (TextView) convertView.findViewById(R.id.medical_list_item_age);
			holder.date = (TextView) convertView.findViewById(R.id.medical_list_item_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UserRecords record = mList.get(position);

		holder.name.setText(record.getUserName());
		// A non-blank head address is loaded asynchronously; otherwise SysUtils sets a placeholder
		// based on the user's name.
		if (SysUtils.IsNotBlank(record.getHead())) {
			BitmapHelper.setAsyncBitmap(mContext, holder.head, record.getHead());
		} else {
			SysUtils.setImageByLastName(record.getUserName(), holder.head);
		}
		// "1" is male and "2" is female. Anything else, including null, clears the icon so a
		// recycled row does not show the previous one.
		if ("1".equals(record.getSex())) {
			holder.sex.setImageResource(R.drawable.sex_men);
		} else if ("2".equals(record.getSex())) {
			holder.sex.setImageResource(R.drawable.sex_women);
		} else {
			holder.sex.setImageDrawable(null);
		}
		// An age of "35" shows as "35 岁"; a blank age clears the field.
		holder.age.setText(SysUtils.IsNotBlank(record.getAge()) ? String.format("%s 岁", record.getAge()) : "");
		String date = record.getCreateDate();
		// Keeps only the first 10 characters, so "yyyy-MM-dd HH:mm:ss" shows as its date part;
		// shorter or null values are set unchanged.
		holder.date.setText(date != null && date.length() > 10 ? date.substring(0, 10) : date);

		// 打开该患者的病历（就诊记录 / 健康档案）
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// record is the final value captured in this bind, so each row opens the patient
				// it currently shows.
				Intent intent = new Intent(mContext, BrowseMedicalRecordsActivity.class);
				intent.putExtra("USER_RECORD", record);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Holds a row's child views so rebinding skips findViewById.
	 */
	private static class ViewHolder {
		ImageView head;
		TextView name;
		ImageView sex;
		TextView age;
		TextView date;
	}
}
