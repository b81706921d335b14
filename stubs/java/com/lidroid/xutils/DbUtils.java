// Stand-in for xUtils' DbUtils: a small SQLite ORM (one table per annotated class) with the members this app calls.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Columns are the fields marked @Column (named by it) plus the id: the @Id field, or else a field
 * named "id" or "_id", searched through the class and its superclasses. An integer id of 0 or null
 * is assigned by SQLite on save and written back into the object. Reads of a table that does not
 * exist yet give null (lists and single rows) or 0 (counts); saves create the table.
 */
public class DbUtils {
	/** One open database per file, shared by every DbUtils on it. */
	private static final Map<String, SQLiteDatabase> OPEN = new HashMap<String, SQLiteDatabase>();
	private static final Map<Class<?>, Entity> ENTITIES = new ConcurrentHashMap<Class<?>, Entity>();

	private final Context context;
	private final String dbName;
	private SQLiteDatabase db;

	private DbUtils(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;
	}

	/** The file is opened on first use, so a DAO may be built before its activity is attached. */
	public static DbUtils create(Context context, String dbName) {
		// xUtils keeps one DbUtils per database name and opens the database at creation; here
		// every call makes a new object, and only the SQLiteDatabase in OPEN is shared.
		return new DbUtils(context, dbName);
	}

	public synchronized SQLiteDatabase getDatabase() {
		if (db == null || !db.isOpen()) {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			String path = app.getDatabasePath(dbName).getPath();
			synchronized (OPEN) {
				db = OPEN.get(path);
				if (db == null || !db.isOpen()) {
					db = app.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
					OPEN.put(path, db);
				}
			}
		}
		return db;
	}

	public void createTableIfNotExist(Class<?> type) throws DbException {
		Entity e = entity(type);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(e.table)).append(" (");
		for (Map.Entry<String, Field> c : e.columns.entrySet()) {
			if (sql.charAt(sql.length() - 1) != '(') {
				sql.append(", ");
			}
			Field f = c.getValue();
			sql.append(q(c.getKey())).append(' ').append(sqlType(f.getType()));
			if (f == e.id) {
				sql.append(e.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			}
		}
		exec(sql.append(')').toString(), null, false);
	}

	public void save(Object entity) throws DbException {
		createTableIfNotExist(entity.getClass());
		Entity e = entity(entity.getClass());
		List<String> cols = new ArrayList<String>();
		List<Object> vals = new ArrayList<Object>();
		boolean newId = false;
		for (Map.Entry<String, Field> c : e.columns.entrySet()) {
			Object v = get(c.getValue(), entity);
			// xUtils leaves an auto-increment id out of every insert; here a nonzero id is
			// written, so the row keeps it.
			if (c.getValue() == e.id && e.autoId && (v == null || ((Number) v).longValue() == 0)) {
				newId = true;
				continue;
			}
			cols.add(q(c.getKey()));
			vals.add(v);
		}
		String sql = "INSERT INTO " + q(e.table) + (cols.isEmpty() ? " DEFAULT VALUES"
				: " (" + join(cols, "") + ") VALUES (" + join(cols, "?") + ")");
		long rowId = exec(sql, vals.toArray(), true);
		// xUtils' save does not write the new id back (its saveBindingId does); here save does so
		// whenever SQLite assigned the id.
		if (newId) {
			try {
				Class<?> t = e.id.getType();
				e.id.set(entity, t == int.class || t == Integer.class ? (Object) (int) rowId : (Object) rowId);
			} catch (IllegalAccessException ex) {
				throw new DbException(ex);
			}
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		SQLiteDatabase d = getDatabase();
		d.beginTransaction();
		try {
			for (Object o : entities) {
				save(o);
			}
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	/** Updates the given columns (all of them when none are given) of the row with the entity's id. */
	public void update(Object entity, String... columnNames) throws DbException {
		Entity e = idEntity(entity.getClass());
		if (!tableExists(e)) {
			return;
		}
		Collection<String> names = columnNames == null || columnNames.length == 0 ? e.columns.keySet()
				: Arrays.asList(columnNames);
		List<String> sets = new ArrayList<String>();
		List<Object> vals = new ArrayList<Object>();
		for (String name : names) {
			Field f = e.columns.get(name);
			if (f != null && f != e.id) {
				sets.add(q(name) + "=?");
				vals.add(get(f, entity));
			}
		}
		if (sets.isEmpty()) {
			return;
		}
		vals.add(get(e.id, entity));
		exec("UPDATE " + q(e.table) + " SET " + join(sets, "") + " WHERE " + q(e.idColumn) + "=?", vals.toArray(), false);
	}

	public void delete(Object entity) throws DbException {
		Entity e = idEntity(entity.getClass());
		delete(entity.getClass(), WhereBuilder.b(e.idColumn, "=", get(e.id, entity)));
	}

	public void delete(Class<?> type, WhereBuilder where) throws DbException {
		Entity e = entity(type);
		if (tableExists(e)) {
			exec("DELETE FROM " + q(e.table) + where(where), where == null ? null : where.getArgs(), false);
		}
	}

	public void deleteAll(Class<?> type) throws DbException {
		delete(type, null);
	}

	public <T> List<T> findAll(Class<T> type) throws DbException {
		return select(type, null, 0);
	}

	public <T> T findFirst(Class<T> type) throws DbException {
		List<T> list = select(type, null, 1);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public <T> T findById(Class<T> type, Object id) throws DbException {
		List<T> list = select(type, WhereBuilder.b(idEntity(type).idColumn, "=", id), 1);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public long count(Selector selector) throws DbException {
		Entity e = entity(selector.getEntityType());
		if (!tableExists(e)) {
			return 0;
		}
		WhereBuilder w = selector.getWhere();
		Cursor c = query("SELECT COUNT(*) FROM " + q(e.table) + where(w), w == null ? null : w.getArgs());
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	public void execNonQuery(SqlInfo sqlInfo) throws DbException {
		exec(sqlInfo.getSql(), sqlInfo.getBindArgs(), false);
	}

	// ---- internals ----

	private static final class Entity {
		String table;
		Field id;
		String idColumn;
		boolean autoId;
		/** Column name to field, the id first. */
		final Map<String, Field> columns = new LinkedHashMap<String, Field>();
	}

	private static Entity entity(Class<?> type) {
		Entity e = ENTITIES.get(type);
		if (e != null) {
			return e;
		}
		e = new Entity();
		Table t = type.getAnnotation(Table.class);
		e.table = t != null && t.name().length() > 0 ? t.name() : type.getName().replace('.', '_');
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					fields.add(f);
				}
			}
		}
		for (Field f : fields) {
			if (e.id == null && f.isAnnotationPresent(Id.class)) {
				e.id = f;
			}
		}
		for (Field f : fields) {
			if (e.id == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
				e.id = f;
			}
		}
		if (e.id != null) {
			Class<?> it = e.id.getType();
			e.autoId = it == int.class || it == Integer.class || it == long.class || it == Long.class;
			e.idColumn = columnName(e.id);
			e.columns.put(e.idColumn, e.id);
		}
		// Only @Column fields become columns here; xUtils maps every non-static field of a
		// supported type unless it is marked @Transient.
		for (Field f : fields) {
			if (f != e.id && f.isAnnotationPresent(Column.class)) {
				e.columns.put(columnName(f), f);
			}
		}
		for (Field f : e.columns.values()) {
			f.setAccessible(true);
		}
		ENTITIES.put(type, e);
		return e;
	}

	private static Entity idEntity(Class<?> type) throws DbException {
		Entity e = entity(type);
		if (e.id == null) {
			throw new DbException("no id field in " + type.getName());
		}
		return e;
	}

	private static String columnName(Field f) {
		Column c = f.getAnnotation(Column.class);
		return c != null && c.column().length() > 0 ? c.column() : f.getName();
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
				|| t == Boolean.class || t == Date.class) {
			return "INTEGER";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "REAL";
		}
		return "TEXT";
	}

	private static String q(String name) {
		return '"' + name + '"';
	}

	/** Joins names, or with a non-empty mark as many marks, by commas. */
	private static String join(List<String> items, String mark) {
		StringBuilder sb = new StringBuilder();
		for (String s : items) {
			sb.append(sb.length() > 0 ? "," : "").append(mark.isEmpty() ? s : mark);
		}
		return sb.toString();
	}

	private static String where(WhereBuilder w) {
		return w == null || w.getSql().isEmpty() ? "" : " WHERE " + w.getSql();
	}

	private static Object toDb(Object v) {
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		return v;
	}

	private static Object get(Field f, Object entity) throws DbException {
		try {
			return toDb(f.get(entity));
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private boolean tableExists(Entity e) throws DbException {
		Cursor c = query("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new Object[] { e.table });
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	private Cursor query(String sql, Object[] args) throws DbException {
		String[] s = new String[args == null ? 0 : args.length];
		for (int i = 0; i < s.length; i++) {
			s[i] = String.valueOf(toDb(args[i]));
		}
		try {
			return getDatabase().rawQuery(sql, s);
		} catch (RuntimeException ex) {
			throw new DbException(ex);
		}
	}

	/** Runs one statement; for an insert returns the new row id. */
	private long exec(String sql, Object[] args, boolean insert) throws DbException {
		try {
			SQLiteStatement st = getDatabase().compileStatement(sql);
			try {
				for (int i = 0; args != null && i < args.length; i++) {
					DatabaseUtils.bindObjectToProgram(st, i + 1, toDb(args[i]));
				}
				if (insert) {
					return st.executeInsert();
				}
				st.execute();
				return 0;
			} finally {
				st.close();
			}
		} catch (RuntimeException ex) {
			throw new DbException(ex);
		}
	}

	private <T> List<T> select(Class<T> type, WhereBuilder w, int limit) throws DbException {
		Entity e = entity(type);
		if (!tableExists(e)) {
			return null;
		}
		Cursor c = query("SELECT * FROM " + q(e.table) + where(w) + (limit > 0 ? " LIMIT " + limit : ""),
				w == null ? null : w.getArgs());
		try {
			Constructor<T> make = type.getDeclaredConstructor();
			make.setAccessible(true);
			List<T> list = new ArrayList<T>();
			while (c.moveToNext()) {
				T obj = make.newInstance();
				for (Map.Entry<String, Field> col : e.columns.entrySet()) {
					int i = c.getColumnIndex(col.getKey());
					if (i >= 0 && !c.isNull(i)) {
						set(col.getValue(), obj, c, i);
					}
				}
				list.add(obj);
			}
			return list;
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			c.close();
		}
	}

	private static void set(Field f, Object obj, Cursor c, int i) throws IllegalAccessException {
		Class<?> t = f.getType();
		Object v;
		if (t == String.class) {
			v = c.getString(i);
		} else if (t == int.class || t == Integer.class) {
			v = c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			v = c.getLong(i);
		} else if (t == double.class || t == Double.class) {
			v = c.getDouble(i);
		} else if (t == float.class || t == Float.class) {
			v = c.getFloat(i);
		} else if (t == boolean.class || t == Boolean.class) {
			v = c.getInt(i) != 0;
		} else if (t == Date.class) {
			v = new Date(c.getLong(i));
		} else {
			// Fields of other types, such as byte[], short or char, stay at their defaults here,
			// though xUtils has converters for them.
			return;
		}
		f.set(obj, v);
	}
}
