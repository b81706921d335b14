/*
 * A plain holder for one chat row. It is filled through setters and does no validation or
 * conversion of the values it keeps.
 */
package com.garlalia.medical.patient.bean;

/**
 * One row of the chat screen: a text, a voice clip or a picture, sent or received.
 */
public class ChatMsgEntity {

	/** 消息时间 "yyyy-MM-dd HH:mm:ss"，不需要显示时为空 */
	private String date;
	private String name;
	/** true 收到的消息（左侧）, false 发出的消息（右侧） */
	private boolean msgType = true;
	/** 语音时长，如 5" */
	private String time;
	/** 文字、语音文件名或地址、图片地址 */
	private String text;
	private String locVoicePath;
	private String head;
	/** "0" 发送中, "1" 已发送 */
	private String status;
	private String imgUrl;
	private String locImgUrl;
	/** 选择病历时是否选中: 0/1 */
	private int selected;

	/**
	 * Fields start null except msgType, which starts true so an unset row shows as received, and
	 * selected, which starts at 0.
	 */
	public ChatMsgEntity() {
		super();
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * true places the row on the received (left) side.
	 */
	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLocVoicePath() {
		return locVoicePath;
	}

	public void setLocVoicePath(String locVoicePath) {
		this.locVoicePath = locVoicePath;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getLocImgUrl() {
		return locImgUrl;
	}

	public void setLocImgUrl(String locImgUrl) {
		this.locImgUrl = locImgUrl;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * Stores the value exactly as given; the field comment lists 0 and 1 as its values.
	 */
	public void setSelected(int selected) {
		this.selected = selected;
	}
}
