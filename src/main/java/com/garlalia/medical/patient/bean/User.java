/*
 * Holds the logged-in user's profile, both as a Gson target and as the xUtils row of user_info.
 * Each field maps to the column of the same name. The class only stores values: no field is
 * derived or checked, and userIds stays raw JSON text for callers to parse.
 */
package com.garlalia.medical.patient.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * The logged-in user: built by Gson from the login reply and kept as the only row of user_info
 * (UserDao, GarlaliaApp.setUser). userId is the key, so UserDao.updateUserInfo can find the row.
 */
@Table(name = "user_info")
public class User {

	/** 用户id，表的主键 */
	@Id
	@Column(column = "userId")
	private String userId;
	@Column(column = "mobile")
	private String mobile;
	@Column(column = "pwd")
	private String pwd;
	@Column(column = "realName")
	private String realName;
	@Column(column = "nickName")
	private String nickName;
	/** 头像地址 */
	@Column(column = "head")
	private String head;
	/** "0" 用户, "1" 医生 */
	@Column(column = "userType")
	private String userType;
	/** "1" 男, "2" 女 */
	@Column(column = "sex")
	private String sex;
	@Column(column = "birthday")
	private String birthday;
	@Column(column = "province")
	private String province;
	@Column(column = "city")
	private String city;
	@Column(column = "district")
	private String district;
	/** 医生职称 */
	@Column(column = "title")
	private String title;
	@Column(column = "academicDegree")
	private String academicDegree;
	/** 医生审核状态 */
	@Column(column = "docStatus")
	private String docStatus;
	/** 好友分组的JSON数组文本 [{groupName, members:[...]}] */
	@Column(column = "userIds")
	private String userIds;
	@Column(column = "openId")
	private String openId;

	/**
	 * Leaves every field null until Gson or the table loader fills it.
	 */
	public User() {
		super();
	}

	/**
	 * userId, mobile, userType and openId have getters but no setters, so after loading this class
	 * offers no way to change them.
	 */
	public String getUserId() {
		return userId;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	/**
	 * Returns the code as text; compare it with "1" to detect a doctor.
	 */
	public String getUserType() {
		return userType;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAcademicDegree() {
		return academicDegree;
	}

	public void setAcademicDegree(String academicDegree) {
		this.academicDegree = academicDegree;
	}

	public String getDocStatus() {
		return docStatus;
	}

	public void setDocStatus(String docStatus) {
		this.docStatus = docStatus;
	}

	/**
	 * Raw JSON array text of the friend groups; parse it before use and store it back as text with
	 * setUserIds.
	 */
	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public String getOpenId() {
		return openId;
	}
}
