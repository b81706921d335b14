/*
 * Holds shared string and int constants, grouped in nested static classes: keys and result codes
 * for server replies, upload keys, user type codes, external storage folders, channel tags, image
 * picker limits and keys, and server action names. Nothing here has state except
 * ANDROID_DEVICE_CODE, which is not final.
 */
package com.garlalia.medical.patient.net;

import android.os.Environment;

/**
 * 字典类
 *
 */
public class Dict {

	/**
	 * 返回   状态码
	 */
	public final static String RETURN_CODE = "returnCode";
	/**
	 * 返回错误   内容
	 */
	public final static String RETURN_MSG = "returnMsg";
	/**
	 * 返回   内容
	 */
	public final static String RETURN_BODY = "body";
	/**
	 * 成功
	 */
	public final static String SUCESS ="0000";
	/**
	 * 系统错误
	 */
	public final static String SYS_ERROR ="0001";
	/**
	 * 警告-警示信息
	 */
	public final static String WARNING ="9999";
	/**
	 * 请求码
	 */
	public final static String RS_CODE ="rs_code";
	/**
	 * 登录超时
	 */
	public final static String LOGIN_TIME_OUT="1000";
	
	/**
	 * 上传文件路径key
	 */
	public final static String UPLOAD_FILE_PATH ="filePath";
	/**
	 * 上传文件其它路径key
	 */
	public final static String UPLOAD_OTHER_FILE_PATH ="otherPath";
	
	/**
	 * Key string used to mark a voice message being sent.
	 */
	public static class RULE {
	    public final static String SENDING_VOICE ="sending_voice";
	}
	
	/**
	 * Matches type 1 in the list below.
	 */
	public final static String USER_TYPE_DOCTOR = "1";
	/**
	 * 医生端用户类型：1，
	 * 用户端用户类型：2；
	 * 系统用户类型：3；
	 */
	public static String ANDROID_DEVICE_CODE = "3";
	
	public static class DEVICE {
		/**
		 * Key under which a device file path is passed.
		 */
		public static final String FILE_PATH_KEY = "path";
	}
	
	/**
	 * Each path is built once, when the class loads, from the external storage root, and ends with
	 * a slash so a file name can be added directly, e.g. root + "/com.garlalia/chat/" + name. A
	 * root that changes later is not picked up.
	 */
	public static class FILE_PATH {
		/**
		 * 用户头像上传路径
		 */
		public final static String USER_FACE = Environment.getExternalStorageDirectory().toString() + "/com.garlalia/user_face/";
		public final static String USER_CHAT = Environment.getExternalStorageDirectory().toString() + "/com.garlalia/chat/";
		public final static String USER_RECORDS = Environment.getExternalStorageDirectory().toString() + "/com.garlalia/records/";
		public final static String USER_TMP = Environment.getExternalStorageDirectory().toString() + "/com.garlalia/tmp/";
	}
	
	/**
	 * Package names and tags for the two apps; CHANNEL picks one tag at compile time.
	 */
	public static class CHANNEL {
		public static final String PACKAGE_NAME_USER = "com.garlalia.medical.doctor";
		public static final String ANDROID_DOCTOR_TAG = "A1";
		
		public static final String PACKAGE_NAME_PATIENT = "com.garlalia.medical.patient";
		public static final String ANDROID_USER_PATIENT_TAG = "A2";
		
		/**
		 * Resolves to "A1", the tag paired with PACKAGE_NAME_USER.
		 */
		public static final String CHANNEL = ANDROID_DOCTOR_TAG;
	}
	
	/**
	 * Settings and intent extra keys for the image picker: 1 picture by default, up to 9.
	 */
	public static class IMAGE_SELECTOR {
		/**
		 * 默认选择图片最大张数
		 */
		public static final int DEFAULT_SELECT_PICTURE_NUMBER_VALUE = 1;
		/**
		 * 最大选择图片张数
		 */
		public static final int MAX_SELECT_PICTURE_NUMBER_VALUE = 9;
		
		/**
		 * 选择图片最大张数 key
		 */
		public static final String MAX_SELECT_PICTURE_NUMBER_KEY = "MAX_SELECT_PICTURE_NUMBER";
		
		/**
		 * 返回图片路径组 key
		 */
		public static final String IMAGE_PATH_ARRAY_KEY = "images";
		/**
		 * 根据传入值进行选择
		 */
		public static final String EXTRA_IMAGE_LIST = "imagelist";
	}
	
	
	/**
	 * 交易码
	 */
	public static class TRS_CODE {
		/**
		 * 应用升级
		 */
		public static final String GET_APP_VERSION = "getAppVersion.action";
		/**
		 * 根据openid登陆
		 */
		public static final String LOGON_BY_OPENID = "LogonByOpenId.action";
		/**
		 *  用户登陆
		 */
		public static final String USER_LOGON = "userLogon.action";
		/**
		 * 用户注册
		 */
		public static final String USER_REGISTER = "userRegister.action";
		/**
		 * 获取验证码
		 */
		public static final String GET_VERIFICATION_CODE = "getVerificationCode.action";
		/**
		 * 修改密码
		 */
		public static final String UPDATE_PASSWORD = "updatePassword.action";
		/**
		 * 找回密码
		 */
		public static final String GET_BACK_PASSWORD = "getBackPassword.action";
		/**
		 * 获取医生信息通过用户id
		 */
		public static final String GET_DOCTOR_INFO_BY_ID = "getDoctorInfoById.action";
		/**
		 * 保存医生信息通过用户id
		 */
		public static final String SAVA_DOCTOR_INFO = "saveDoctorInfo.action";
		
		/**
		 * 发送消息
		 */
		public static final String SEND_MSG = "sendMsg.action";
		
		
		
		/**
		 * 预约发起排队
		 */
		public static final String BESPOKE_QUEUE = "bespokeQueue.action";
		/**
		 * 查询预约排队
		 */
		public static final String FIND_BESPOKE_QUEUE = "findBespokeQueue.action";
		
		/**
		 * 手机号 推荐 查询
		 */
		public static final String FIND_MOBILE = "findUserInfoByMobile.action";
		/**
		 * 根据 用户 id 获取 相关的 信息
		 */
		public static final String FIND_USER_RECORDS = "findUserRecords.action";
		/**
		 * 	根据 病历 id 查询 病历  详细信息
		 */
		public static final String FIND_USER_HEALTH_RECORDS = "findUserHealthRecords.action";
		
		/**
		 * Ends the current login session on the server.
		 */
		public static final String LOGOUT = "logout.action";
		
		/**
		 * 发送管理信息
		 * 第三方ID（request（联系人id）/1（个人资料修改））
		 */
		public static final String GET_LETTERS = "getLetters.action";
		
		
		
		/**
		 * Friend and group management actions: create and delete groups, add, list, move and
		 * delete friends, and update user info.
		 */
		public static final String ADD_GROUP = "addGroup.action";
		
		public static final String ADD_FRIEND = "addFriendByFriendId.action"; 
		public static final String GET_ALL_USER_FRIEND= "getAllUserFriend.action";
		public static final String UPT_USER_INFO = "uptUserInfo.action";	
		/**
		 * 是否 同意 添加好友
		 */
		public static final String AGREED_TO_ADD_FRIEND = "agreedToAddFriend.action";
		public static final String MOVING_FRIEND_TO_GROUP = "movingFriendToGroup.action";
		public static final String DEL_GROUP = "delGroup.action";
		public static final String DEL_USER_FRIEND_BY_USERId = "delUserFriendByUserId.action";
		/**
		 * 上传文件
		 */
		public static final String UPLOAD_FILE = "uploadFile.action";
		/**
		 * 保存问题与意见反馈
		 */
		public static final String SAVE_FEEDBACK = "saveFeedback.action";
		/**
		 * 保存 患者 信息 记录
		 */
		public static final String SAVE_USER_HEALTH_RECORDS = "saveUserHealthRecords.action";
		/**
		 * 通过 用户 id 获取 该 用户 的信息
		 */
		public static final String GET_USER_RECORDS_BY_ID = "getUserRecordsById.action";
		/**
		 * 保存 推送信息 记录
		 */
		public static final String SAVE_RECORDS_COURSE = "saveUserRecordsCourse.action";
		
		
		/**
		 * Another records-course save action, next to SAVE_RECORDS_COURSE.
		 */
		public static final String SAVE_TORECENT_RECORDS_COURSE = "saveTorecentRecordsCourse.action";
		
		
		
		/**
		 * 保存或更新数据权限
		 */
		public static final String SAVE_USER_DATA_ACCESS = "saveUserDataAccess.action";
		/**
		 * 根据用户id获取数据权限
		 */
		public static final String GET_USER_DATA_ACCESS = "getUserDataAccess.action";
		
	}
	
	
}
