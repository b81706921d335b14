/*
 * A serializable row of table user_records, keyed by recordsId, that links a user with a doctor
 * along with their names, heads, sex, age and creation date, all stored as strings. Two
 * identifiers drop everything from their first "." onward, but at different times: recordsId when
 * it is read and userId when it is written. For example, "12.0" becomes "12".
 */
package com.garlalia.medical.patient.bean;

import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * @Description user records Bean
 * 
 */
@Table(name = "user_records")
public class UserRecords implements Serializable {
	/**
	 * Fixed version for Java serialization of this bean.
	 */
	private static final long serialVersionUID = 1L;

	@Column(column = "recordsId")
	@Id
	private String recordsId;
	@Column(column = "userId")
	private String userId;
	@Column(column = "doctorId")
	private String doctorId;
	@Column(column = "userName")
	private String userName;
	@Column(column = "head")
	private String head;
	@Column(column = "doctorName")
	private String doctorName;
	@Column(column = "doctorHead")
	private String doctorHead;
	@Column(column = "createDate")
	private String createDate;
	@Column(column = "sex")
	private String sex;
	@Column(column = "age")
	private String age;

	public UserRecords() {
		super();
	}

	/**
	 * Only the returned value is cut at the first "."; the stored field keeps the full text, so
	 * the database column may hold "12.0" while callers see "12".
	 */
	public String getRecordsId() {
		if(SysUtils.IsNotBlank(recordsId)&&recordsId.contains(".")){
			return  recordsId.substring(0, recordsId.indexOf("."));
		}
		return recordsId;
	}

	public void setRecordsId(String recordsId) {
		this.recordsId = recordsId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		// The cut happens on write, so the field itself holds the shortened value; null or blank
		// input is stored as given.
		if(SysUtils.IsNotBlank(userId)&&userId.contains(".")){
			this.userId= userId.substring(0, userId.indexOf("."));
		}else{
			this.userId = userId;
		}
	}

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getDoctorHead() {
		return doctorHead;
	}

	public void setDoctorHead(String doctorHead) {
		this.doctorHead = doctorHead;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

}
