/*
 * Stores UserHealthRecords rows in the local database, and the constructor creates no table first.
 * Reading all rows passes DbException on to the caller, while the single and list saves and the
 * delete-all return true on success and false after printing the error.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;

import com.garlalia.medical.patient.bean.UserHealthRecords;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class UserHealthRecordsDao extends BaseDao {
	public UserHealthRecordsDao(Context ctx) {
		super(ctx);
	}

	public List<UserHealthRecords> getUserHealthRecords() throws DbException {
		return dbUtils.findAll(UserHealthRecords.class);
	}

	public boolean saveUserHealthRecords(List<UserHealthRecords> healthRecordsList) {
		try {
			dbUtils.saveAll(healthRecordsList);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean saveUserHealthRecords(UserHealthRecords healthRecords) {
		try {
			dbUtils.save(healthRecords);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean delUserHealthRecords() {
		try {
			// This removes every health record row in the table.
			dbUtils.deleteAll(UserHealthRecords.class);
			return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}

}
