/*
 * Gives every subclass a DbUtils handle on the one local database, mobilemedical.db, opened from
 * the given Context.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

public class BaseDao {
	public DbUtils dbUtils = null;
	private final String DB_NAME = "mobilemedical.db";

	public BaseDao(Context ctx) {
		dbUtils = DbUtils.create(ctx, DB_NAME);
	}

}
