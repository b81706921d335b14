/*
 * Shows a profile built from a serialized UserRecords passed as "USER_RECORD". The matching
 * locally stored UserFriend supplies the avatar URL and mobile number.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 个人资料界面
 */
public class PersonalDataActivity extends BaseActivity {
	@ViewInject(R.id.personal_data_head)
	private ImageView personal_data_head;

	@ViewInject(R.id.personal_data_sex)
	private ImageView personal_data_sex;

	@ViewInject(R.id.personal_data_age)
	private TextView personal_data_age;

	@ViewInject(R.id.personal_data_name)
	private TextView personal_data_name;

	@ViewInject(R.id.personal_data_mobile)
	private TextView personal_data_mobile;

	@ViewInject(R.id.personal_data_go_list)
	private ImageView personal_data_go_list;

	private LayoutInflater mLayoutInflater;

	private UserRecords userRecord = null;

	private UserFriend userFriend = null;

	@Override
	public int getLayoutId() {
		return R.layout.personal_data;
	}

	@Override
	public void initControl() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bound = intent.getExtras();
			if (bound != null) {
				userRecord = (UserRecords) bound.getSerializable("USER_RECORD");
			}
		}
		// Without a record the screen shows a toast and finishes. The else branch keeps the rest
		// of the setup from running, since finish does not return early.
		if (userRecord == null) {
			Toast.makeText(this, "用户信息获取失败", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			personal_data_go_list.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mLayoutInflater = LayoutInflater.from(this);

			UserFriendDao userFriendDao = new UserFriendDao(this);
			// Looks up the friend in the local table by the record's userId after SysUtils.subStr.
			// A null result is handled below with the name placeholder and an empty mobile.
			userFriend = userFriendDao.getUserFriendById(SysUtils.subStr(userRecord.getUserId()));

			SysUtils.setImageByLastName(userRecord.getUserName(), personal_data_head);
			personal_data_head.setTag(userRecord.getUserName());
			// The remote head loads asynchronously only when the friend is known and its head is
			// not blank; otherwise the name placeholder stays.
			if (userFriend != null && SysUtils.IsNotBlank(userFriend.getHead())) {
				BitmapHelper.setAsyncBitmap(this, personal_data_head, userFriend.getHead());
			} else {
				SysUtils.setImageByLastName(userRecord.getUserName(), personal_data_head);
			}

			// Sex "1" and "2" pick the male and female icon; any other value leaves the view's
			// background unchanged.
			if (userRecord.getSex().equals("1")) {
				personal_data_sex.setBackgroundResource(R.drawable.sex_men);
			} else if (userRecord.getSex().equals("2")) {
				personal_data_sex.setBackgroundResource(R.drawable.sex_women);
			}

			personal_data_name.setText(userRecord.getUserName());
			// e.g. age 35 is shown as "35 岁".
			personal_data_age.setText(String.format("%s 岁", userRecord.getAge()));

			String telNumber = userFriend != null ? userFriend.getMobile() : "";
			personal_data_mobile.setText(telNumber);
		}
	}
}
