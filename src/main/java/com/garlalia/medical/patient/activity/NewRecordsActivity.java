/*
 * Reuses the health-record form to write a diagnosis for the patient in the USER_RECORD extra:
 * initControl relabels the form, and save sends the text and uploaded photo URLs with the record's
 * ids to a different action. Validation, uploading and the result come from the parent.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.widget.Toast;

import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.SysUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 新建病历：为"USER_RECORD"的患者写一条就诊记录（诊断加照片），
 * 与添加健康记录同一个表单，保存到saveUserRecordsCourse.action，成功后返回RESULT_OK
 */
public class NewRecordsActivity extends HealthRecordsActivity {
	private UserRecords userRecord;

	@Override
	public void initControl() {
		// The parent runs first so the fields exist before they are relabelled; without
		// USER_RECORD the screen closes before any relabelling.
		super.initControl();
		userRecord = (UserRecords) getIntent().getSerializableExtra("USER_RECORD");
		if (userRecord == null) {
			Toast.makeText(this, "用户信息获取失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		health_records_title.setText("新建病历");
		health_records_name.setText("患者：" + userRecord.getUserName());
		health_records_name.setVisibility(View.VISIBLE);
		health_records_content.setHint("诊断结果");
	}

	/**
	 * saveUserRecordsCourse.action {recordsId, userId, doctorId, diagnosis, photo:[网址]}
	 */
	@Override
	protected void save(String text, JSONArray photo) {
		Map param = new HashMap();
		param.put("recordsId", userRecord.getRecordsId());
		param.put("userId", SysUtils.subStr(userRecord.getUserId()));
		param.put("doctorId", SysUtils.subStr(userRecord.getDoctorId()));
		param.put("diagnosis", text);
		param.put("photo", photo);
		NetAccess.post("saveUserRecordsCourse.action", param, saveCallBack);
	}
}
