// Stand-in for xUtils' WhereBuilder: a WHERE clause of "column op ?" terms joined by AND.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().term(null, column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		return term("AND", column, op, value);
	}

	private WhereBuilder term(String join, String column, String op, Object value) {
		if (join != null && sql.length() > 0) {
			sql.append(' ').append(join).append(' ');
		}
		sql.append('"').append(column).append('"');
		if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
			sql.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
		} else {
			// Each term binds one ? argument, so IN or BETWEEN lists are not expanded. xUtils
			// writes such values into the clause text.
			sql.append(' ').append(op).append(" ?");
			args.add(value);
		}
		return this;
	}

	/** The clause text, without the WHERE keyword. */
	public String getSql() {
		return sql.toString();
	}

	public Object[] getArgs() {
		return args.toArray();
	}
}
