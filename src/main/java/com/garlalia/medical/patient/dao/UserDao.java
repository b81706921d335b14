/*
 * Reads and writes User rows in the local database, with getUserInfo returning only the first row.
 * The read, delete and save calls pass DbException on to the caller, while updateUserInfo prints
 * and swallows it.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;

import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserChat;
import com.lidroid.xutils.exception.DbException;

public class UserDao extends BaseDao {

	public UserDao(Context context) {
		super(context);
		try {
			dbUtils.createTableIfNotExist(UserChat.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public User getUserInfo() throws DbException {
		return dbUtils.findFirst(User.class);
	}

	public void deleteUserInfo() throws DbException {
		// This removes every User row, not just one.
		dbUtils.deleteAll(User.class);
	}

	public void saveUserInfo(User u) throws DbException {
		dbUtils.save(u);
	}

	public void updateUserInfo(User u) {
		try {
			dbUtils.update(u, null);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
