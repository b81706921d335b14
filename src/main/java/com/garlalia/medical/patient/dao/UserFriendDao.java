/*
 * Keeps UserFriend rows in the local database; this constructor, unlike some here, creates no
 * table. getAllFriend passes DbException on to the caller, while the saves and the delete-all
 * return true on success and false after printing the error.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;

import com.garlalia.medical.patient.bean.UserFriend;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class UserFriendDao extends BaseDao {

	public UserFriendDao(Context context) {
		super(context);
	}

	public List<UserFriend> getAllFriend() throws DbException {
		return dbUtils.findAll(UserFriend.class);
	}

	public boolean saveUserFriend(List<UserFriend> ufList) {
		try {
			dbUtils.saveAll(ufList);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean saveUserFriend(UserFriend uf) {
		try {
			dbUtils.save(uf);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean delUserFriend() {
		try {
			// This clears every friend row at once.
			dbUtils.deleteAll(UserFriend.class);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public UserFriend getUserFriendById(String userId) {
		UserFriend uf = null;
		try {
			// A primary-key lookup; the result stays null when no row matches or the read fails.
			uf = dbUtils.findById(UserFriend.class, userId);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return uf;
	}
}
