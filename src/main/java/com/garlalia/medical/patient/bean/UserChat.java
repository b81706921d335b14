package com.garlalia.medical.patient.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message in user_chat. content holds the message JSON (txt, imageUrl/imagePath or
 * voiceUrl/voicePath/voiceTime, plus icon and realName). friendName, friendHead and friendMobile
 * are not stored: UserChatDao fills them from user_friend.
 */
@Table(name = "user_chat")
public class UserChat extends EntityBase {

	/** 当前登录用户的id */
	@Column(column = "userId")
	private String userId;
	/** 聊天对象的id */
	@Column(column = "friendId")
	private String friendId;
	@Column(column = "content")
	private String content;
	/** "yyyy-MM-dd HH:mm:ss" */
	@Column(column = "chatTime")
	private String chatTime;
	/** "0" 发出, "1" 收到 */
	@Column(column = "ctype")
	private String ctype;
	/** "0" 未读, "1" 已读 */
	@Column(column = "status")
	private String status;
	@Column(column = "nickName")
	private String nickName;
	/** 发送者的姓名 */
	@Column(column = "realName")
	private String realName;

	private transient String friendName;
	private transient String friendHead;
	private transient String friendMobile;

	public UserChat() {
		super();
	}

	/**
	 * Reads a pushed message. A general.ws item nests the message under "content" and names the
	 * sender in "friendId"; an echo.ws item is the message itself, flat. Missing keys stay null.
	 */
	public UserChat(JSONObject item) {
		super();
		JSONObject msg = item.optJSONObject("content");
		if (msg == null) {
			String text = item.optString("content", null);
			if (text != null && text.trim().startsWith("{")) {
				try {
					msg = new JSONObject(text);
				} catch (JSONException e) {
					msg = null;
				}
			}
		}
		if (msg == null) {
			msg = item;
		}
		this.content = msg.toString();
		this.friendId = pick(item, msg, "friendId");
		this.realName = pick(item, msg, "realName");
		this.nickName = pick(item, msg, "nickName");
		this.chatTime = pick(item, msg, "date");
	}

	private static String pick(JSONObject item, JSONObject msg, String key) {
		if (item.has(key) && !item.isNull(key)) {
			return item.optString(key);
		}
		if (msg.has(key) && !msg.isNull(key)) {
			return msg.optString(key);
		}
		return null;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getChatTime() {
		return chatTime;
	}

	public void setChatTime(String chatTime) {
		this.chatTime = chatTime;
	}

	public String getCtype() {
		return ctype;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getFriendHead() {
		return friendHead;
	}

	public void setFriendHead(String friendHead) {
		this.friendHead = friendHead;
	}

	public void setFriendMobile(String friendMobile) {
		this.friendMobile = friendMobile;
	}
}
