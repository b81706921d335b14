/*
 * Stores UserRecords rows in the local database without creating the table first. getUserRecords
 * passes DbException on to the caller. The saves and the delete-all print any error and report it
 * only as false.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;

import com.garlalia.medical.patient.bean.UserRecords;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class UserRecordsDao extends BaseDao {

	public UserRecordsDao(Context context) {
		super(context);
	}

	public List<UserRecords> getUserRecords() throws DbException {
		return dbUtils.findAll(UserRecords.class);
	}

	public boolean saveUserRecords(List<UserRecords> recordsList) {
		try {
			// The whole list is saved through one DbUtils call; false means that call threw.
			dbUtils.saveAll(recordsList);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean saveUserRecords(UserRecords records) {
		try {
			dbUtils.save(records);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean delUserRecords() {
		try {
			// This deletes all UserRecords rows in the table.
			dbUtils.deleteAll(UserRecords.class);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
}
