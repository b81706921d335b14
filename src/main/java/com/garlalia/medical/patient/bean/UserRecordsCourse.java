package com.garlalia.medical.patient.bean;

import java.util.Map;

/**
 * One visit (就诊记录) of a medical record: a row of getUserRecordsById.action. photo is the text
 * "[url1,url2]".
 */
public class UserRecordsCourse {

	private String createDate;
	/** 检查报告 */
	private String report;
	/** 诊断 */
	private String diagnosis;
	/** 医嘱 */
	private String suggestion;
	private String photo;

	/** From a reply row as Gson gives it (values are Strings, Doubles or Lists). */
	public UserRecordsCourse(Map row) {
		this.createDate = UserHealthRecords.text(row.get("createDate"));
		this.report = UserHealthRecords.text(row.get("report"));
		this.diagnosis = UserHealthRecords.text(row.get("diagnosis"));
		this.suggestion = UserHealthRecords.text(row.get("suggestion"));
		this.photo = UserHealthRecords.photoText(row.get("photo"));
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getReport() {
		return report;
	}

	public String getDiagnosis() {
		return diagnosis;
	}

	public String getSuggestion() {
		return suggestion;
	}

	public String getPhoto() {
		return photo;
	}
}
