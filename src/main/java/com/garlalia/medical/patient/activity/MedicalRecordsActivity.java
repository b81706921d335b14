/*
 * Shows the real name of the friend whose id arrives in the "id" extra, looked up through
 * UserFriendDao, with a cancel control that closes the screen. The current user and a UserChatDao
 * are loaded in initControl.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserChatDao;
import com.garlalia.medical.patient.dao.UserFriendDao;

public class MedicalRecordsActivity extends BaseActivity {
	
	private TextView medical_records_chat_username,medical_records_cancel;
	
	private UserFriendDao userFriendDao;
	private UserFriend userFriend;
	private UserChatDao userChatDao;
	String id;
	private User user;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the cancel view is handled, and other ids fall through with no effect.
			switch (view.getId()) {
				case R.id.medical_records_cancel:
					finish();
					break;
			}
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.medical_records;
	}

	@Override
	public void initControl() {
		// The caller must pass an "id" that names a stored friend, because that friend's real name
		// is read at once for the title.
		id = getIntent().getExtras().getString("id");
		userChatDao = new UserChatDao(this);
		userFriendDao = new UserFriendDao(this);
		userFriend = userFriendDao.getUserFriendById(id);
		user = getGarlaliaApplication().getCurrentUser();
		
		medical_records_chat_username = (TextView) findViewById(R.id.medical_records_chat_username);
		medical_records_chat_username.setText(userFriend.getRealName());
		
		medical_records_cancel = (TextView) findViewById(R.id.medical_records_cancel);
		medical_records_cancel.setOnClickListener(mOnClickListener);
	}
}
