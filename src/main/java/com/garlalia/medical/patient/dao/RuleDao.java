/*
 * Keeps named rule values in a rule table, read and written by ruleName through raw SQL on the
 * DbUtils database. get never returns null, because an unknown name yields a default rule. set
 * inserts a new row or updates an existing one, depending on whether a row with that name is
 * already there.
 */
package com.garlalia.medical.patient.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalia.medical.patient.bean.Rule;
import com.lidroid.xutils.exception.DbException;

public class RuleDao extends BaseDao {

	private static String SELECT_RULE = "SELECT ruleId, ruleName, value FROM rule WHERE ruleName = ?";
	private static String UPDATE_RULE = "UPDATE rule SET value = ? WHERE ruleName = ?";

	public RuleDao(Context ctx) {
		super(ctx);
		try {
			dbUtils.createTableIfNotExist(Rule.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public Rule get(String ruleName) {
		SQLiteDatabase db = dbUtils.getDatabase();
		Cursor cursor = db.rawQuery(SELECT_RULE, new String[] { ruleName });
		try {
			Rule rule = new Rule();
			// A missing row yields a rule with the requested name, value "true" and no ruleId, so
			// an absent rule reads as "true".
			if (!cursor.moveToFirst()) {
				rule.setRuleName(ruleName);
				rule.setValue("true");
			} else {
				rule.setRuleId(cursor.getString(0));
				rule.setRuleName(cursor.getString(1));
				rule.setValue(cursor.getString(2));
			}
			return rule;
		} finally {
			cursor.close();
		}

	}

	public void set(Rule rule) throws DbException {
		// A null rule or name is refused before any query, since the lookup binds the name.
		if (rule == null || rule.getRuleName() == null) {
			throw new IllegalArgumentException();
		}

		SQLiteDatabase db = dbUtils.getDatabase();
		Cursor cursor = db.rawQuery(SELECT_RULE,
				new String[] { rule.getRuleName() });
		try {
			// With no row by that name the whole object is inserted; otherwise only value is
			// updated, and the stored ruleId stays as it is.
			if (!cursor.moveToFirst()) {
				dbUtils.save(rule);
			} else {
				db.execSQL(
						UPDATE_RULE,
						new String[] { rule.getValue(), rule.getRuleName() });
			}
		} finally {
			cursor.close();
		}
	}
}
