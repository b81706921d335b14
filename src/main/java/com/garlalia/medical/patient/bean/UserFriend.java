/*
 * Holds one friend entry as a Serializable bean that xUtils maps column by column to the
 * user_friend table, with userId as the primary key. Every field is a String, so codes such as
 * userType and onlineStatus must be compared with equals on their text values, not as numbers.
 * province, city and district have getters only, so they are filled just by code that writes
 * fields directly, such as the JSON parser or the table mapper.
 */
package com.garlalia.medical.patient.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * A friend (a member of a friend group), parsed by Gson from the members of getAllUserFriend.action
 * and stored in user_friend, keyed by the friend's userId (UserFriendDao.findById, UserChatDao join).
 */
@Table(name = "user_friend")
public class UserFriend implements Serializable {
	/**
	 * Fixed so that the serialized form of an instance stays readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** 好友的用户id，表的主键 */
	@Id
	@Column(column = "userId")
	private String userId;
	@Column(column = "realName")
	private String realName;
	/** 头像地址 */
	@Column(column = "head")
	private String head;
	/** "0" 用户, "1" 医生 */
	@Column(column = "userType")
	private String userType;
	@Column(column = "mobile")
	private String mobile;
	@Column(column = "province")
	private String province;
	@Column(column = "city")
	private String city;
	@Column(column = "district")
	private String district;
	/** 好友申请的附言 */
	@Column(column = "allow")
	private String allow;
	/** 好友申请的状态: "0" 待处理, "1" 已添加, "2" 已忽略 */
	@Column(column = "onlineStatus")
	private String onlineStatus;

	/**
	 * The no-argument constructor lets reflective creators such as the table mapper build an empty
	 * instance before filling its columns.
	 */
	public UserFriend() {
		super();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAllow() {
		return allow;
	}

	public void setAllow(String allow) {
		this.allow = allow;
	}

	public String getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(String onlineStatus) {
		this.onlineStatus = onlineStatus;
	}
}
