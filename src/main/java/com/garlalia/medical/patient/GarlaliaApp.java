package com.garlalia.medical.patient;

import android.app.Application;

import com.garlalia.medical.patient.bean.GlobalStatus;
import com.garlalia.medical.patient.bean.Rule;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.dao.RuleDao;
import com.garlalia.medical.patient.dao.UserDao;
import com.lidroid.xutils.exception.DbException;
import com.tellabex.utils.CachedThreadPoolHelper;

/**
 * 应用程序类：保存当前登录用户、全局状态和设置项。
 */
public class GarlaliaApp extends Application {

	private static GarlaliaApp instance;

	/** 当前登录用户，第一次读取时从数据库加载 */
	private User user;

	private final GlobalStatus globalStatus = new GlobalStatus();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static GarlaliaApp getInstance() {
		return instance;
	}

	public GlobalStatus getGlobalStatus() {
		return globalStatus;
	}

	/**
	 * The logged-in user, or null when nobody is logged in. The same instance is returned until
	 * setUser, so callers may change it in place.
	 */
	public User getCurrentUser() {
		if (user == null) {
			try {
				user = new UserDao(this).getUserInfo();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return user;
	}

	/**
	 * Makes u the logged-in user and keeps it as the only stored user; null logs out.
	 */
	public void setUser(User u) {
		user = u;
		UserDao userDao = new UserDao(this);
		try {
			userDao.deleteUserInfo();
			if (u != null) {
				userDao.saveUserInfo(u);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/** The stored value of a setting; a setting never stored reads "true". */
	public String getRule(String name) {
		return new RuleDao(this).get(name).getValue();
	}

	public void setRule(Rule rule) {
		try {
			new RuleDao(this).set(rule);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public CachedThreadPoolHelper getCachedThreadPoolHelper() {
		return CachedThreadPoolHelper.getInstance();
	}
}
