// Stands in for the DBExecutor ORM's (com.shizhefei.db, never published) DBExecutor: stores plain objects
// in SQLite, one table per class (its full name with '.' turned into '_'), made on first use from its fields.
package com.shizhefei.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.util.Log;

import com.shizhefei.db.annotations.Id;
import com.shizhefei.db.sql.Sql;
import com.shizhefei.db.table.DbModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DBExecutor {
	private static final String TAG = "DBExecutor";
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
	private final SQLiteOpenHelper helper;
	/** The columns of each table this executor has made sure of. */
	private final Map<Class<?>, Set<String>> tables = new ConcurrentHashMap<>();

	private DBExecutor(SQLiteOpenHelper helper) { this.helper = helper; }

	public static DBExecutor getInstance(SQLiteOpenHelper helper) { return new DBExecutor(helper); }

	public boolean insert(Object entity) { return insertGetId(entity) != -1; }

	public boolean insertAll(List<?> entities) {
		if (entities == null || entities.isEmpty()) return true;
		SQLiteDatabase d = db();
		boolean ok = true;
		d.beginTransaction();
		try {
			for (Object e : entities) ok &= insertGetId(e) != -1;
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
		return ok;
	}

	/** Inserts the entity and returns its row id (-1 on failure); a number @Id is set to it. */
	public long insertGetId(Object entity) { return write(entity, SQLiteDatabase.CONFLICT_NONE); }

	/** Replaces the row with the entity's id, or inserts it. */
	public boolean updateOrInsertById(Object entity) { return write(entity, SQLiteDatabase.CONFLICT_REPLACE) != -1; }

	/** Updates the row whose @Id equals the entity's; true when a row changed. */
	public boolean updateById(Object entity) {
		Class<?> c = entity.getClass();
		SQLiteDatabase d = db(c);
		ContentValues cv = values(entity, ensureTable(d, c), false);
		return d.update(table(c), cv, idWhere(c), new String[]{String.valueOf(get(requireId(c), entity))}) > 0;
	}

	public boolean deleteById(Class<?> type, Object id) {
		return db(type).delete(table(type), idWhere(type), new String[]{String.valueOf(id)}) > 0;
	}

	public boolean deleteAll(Class<?> type) {
		db(type).delete(table(type), null, null);
		return true;
	}

	public <T> List<T> findAll(Class<T> type) {
		return rows(db(type), type, "SELECT * FROM " + q(table(type)), new Object[0], -1);
	}

	public <T> T findById(Class<T> type, Object id) {
		List<T> l = rows(db(type), type, "SELECT * FROM " + q(table(type)) + " WHERE " + idWhere(type), new Object[]{id}, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Runs a statement (e.g. SqlFactory.delete(...)); false when SQLite refused it. */
	public boolean execute(Sql sql) {
		try {
			db(sql.getType()).execSQL(sql.getSql(), sql.getArgs());
			return true;
		} catch (SQLException e) {
			Log.e(TAG, "execute failed: " + sql, e);
			return false;
		}
	}

	public <T> List<T> executeQuery(Sql sql) {
		return rows(db(sql.getType()), sql.getType(), sql.getSql(), sql.getArgs(), -1);
	}

	public <T> T executeQueryGetFirstEntry(Sql sql) {
		List<T> l = rows(db(sql.getType()), sql.getType(), sql.getSql(), sql.getArgs(), 1);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The first row's columns by name (e.g. "num" of "count(*) as num"), or null when none. */
	public DbModel executeQueryGetFirstDBModel(Sql sql) {
		try (Cursor cur = cursor(db(sql.getType()), sql.getSql(), sql.getArgs())) {
			if (!cur.moveToFirst()) return null;
			Map<String, Object> m = new LinkedHashMap<>();
			for (int i = 0; i < cur.getColumnCount(); i++) {
				int t = cur.getType(i);
				m.put(cur.getColumnName(i), t == Cursor.FIELD_TYPE_INTEGER ? (Object) cur.getLong(i)
						: t == Cursor.FIELD_TYPE_FLOAT ? (Object) cur.getDouble(i)
						: t == Cursor.FIELD_TYPE_STRING ? cur.getString(i)
						: t == Cursor.FIELD_TYPE_BLOB ? cur.getBlob(i) : null);
			}
			return new DbModel(m);
		}
	}

	// ---- internals ----

	private SQLiteDatabase db() { return helper.getWritableDatabase(); }

	/** The database, with the class's table made sure of. */
	private SQLiteDatabase db(Class<?> type) {
		SQLiteDatabase d = db();
		ensureTable(d, type);
		return d;
	}

	private static String table(Class<?> c) { return Sql.tableName(c); }

	private static String q(String name) { return "\"" + name + "\""; }

	private static String idWhere(Class<?> c) { return q(requireId(c).getName()) + "=?"; }

	private long write(Object entity, int conflict) {
		Class<?> c = entity.getClass();
		SQLiteDatabase d = db();
		long row = d.insertWithOnConflict(table(c), null, values(entity, ensureTable(d, c), true), conflict);
		Field id = idField(c);
		if (row != -1 && id != null && isWholeNumber(id.getType())) {
			set(id, entity, id.getType() == int.class || id.getType() == Integer.class ? (Object) (int) row : (Object) row);
		}
		return row;
	}

	/** The entity's values for the table's existing columns; a 0 or null @Id is left out. */
	private static ContentValues values(Object entity, Set<String> columns, boolean withId) {
		ContentValues cv = new ContentValues();
		for (Field f : fields(entity.getClass())) {
			String n = f.getName();
			Object v = get(f, entity);
			if (!columns.contains(n)) continue;
			if (f.isAnnotationPresent(Id.class)
					&& (!withId || v == null || (v instanceof Number && ((Number) v).longValue() == 0))) continue;
			if (v == null) cv.putNull(n);
			else if (v instanceof Boolean) cv.put(n, (Boolean) v ? 1 : 0);
			else if (v instanceof Double || v instanceof Float) cv.put(n, ((Number) v).doubleValue());
			else if (v instanceof Number) cv.put(n, ((Number) v).longValue());
			else cv.put(n, v.toString());
		}
		return cv;
	}

	/** Creates the class's table if needed, adds missing columns, and returns the table's columns. */
	private Set<String> ensureTable(SQLiteDatabase d, Class<?> c) {
		Set<String> cols = tables.get(c);
		if (cols != null) return cols;
		synchronized (this) {
			if ((cols = tables.get(c)) != null) return cols;
			String t = q(table(c));
			StringBuilder s = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t).append(" (");
			for (Field f : fields(c)) {
				s.append(s.charAt(s.length() - 1) == '(' ? "" : ", ").append(q(f.getName())).append(' ').append(sqlType(f.getType()));
				if (f.isAnnotationPresent(Id.class)) s.append(isWholeNumber(f.getType()) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			}
			d.execSQL(s.append(")").toString());
			cols = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			try (Cursor cur = d.rawQuery("PRAGMA table_info(" + t + ")", null)) {
				while (cur.moveToNext()) cols.add(cur.getString(cur.getColumnIndexOrThrow("name")));
			}
			for (Field f : fields(c)) {
				if (cols.contains(f.getName())) continue;
				try { // a table from an older version: add the field's column
					d.execSQL("ALTER TABLE " + t + " ADD COLUMN " + q(f.getName()) + " " + sqlType(f.getType()));
					cols.add(f.getName());
				} catch (SQLException e) {
					Log.w(TAG, "cannot add column " + f.getName() + " to " + t, e);
				}
			}
			tables.put(c, cols = Collections.unmodifiableSet(cols));
			return cols;
		}
	}

	private static boolean isWholeNumber(Class<?> t) {
		return t == int.class || t == long.class || t == Integer.class || t == Long.class;
	}

	private static String sqlType(Class<?> t) {
		if (isWholeNumber(t) || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) return "INTEGER";
		if (t == double.class || t == float.class || t == Double.class || t == Float.class) return "REAL";
		return "TEXT";
	}

	/** Runs a query with its arguments bound by type (a null binds NULL). */
	private static Cursor cursor(SQLiteDatabase d, String sql, Object[] args) {
		return d.rawQueryWithFactory((db, driver, editTable, query) -> {
			bind(query, args);
			return new SQLiteCursor(driver, editTable, query);
		}, sql, null, null);
	}

	private static void bind(SQLiteProgram p, Object[] args) {
		for (int i = 1; i <= args.length; i++) {
			Object v = args[i - 1];
			if (v == null) p.bindNull(i);
			else if (v instanceof Boolean) p.bindLong(i, (Boolean) v ? 1 : 0);
			else if (v instanceof Double || v instanceof Float) p.bindDouble(i, ((Number) v).doubleValue());
			else if (v instanceof Number) p.bindLong(i, ((Number) v).longValue());
			else p.bindString(i, v.toString());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> rows(SQLiteDatabase d, Class<?> c, String sql, Object[] args, int max) {
		List<T> out = new ArrayList<>();
		try (Cursor cur = cursor(d, sql, args)) {
			while ((max < 0 || out.size() < max) && cur.moveToNext()) out.add((T) read(cur, c));
		}
		return out;
	}

	/** Makes an object of the row, filling each field whose column is present and not null. */
	private static Object read(Cursor cur, Class<?> c) {
		Object o = newInstance(c);
		for (Field f : fields(c)) {
			int i = cur.getColumnIndex(f.getName());
			if (i < 0 || cur.isNull(i)) continue;
			Class<?> t = f.getType();
			if (t == int.class || t == Integer.class) set(f, o, cur.getInt(i));
			else if (t == long.class || t == Long.class) set(f, o, cur.getLong(i));
			else if (t == short.class || t == Short.class) set(f, o, cur.getShort(i));
			else if (t == boolean.class || t == Boolean.class) set(f, o, cur.getInt(i) != 0);
			else if (t == double.class || t == Double.class) set(f, o, cur.getDouble(i));
			else if (t == float.class || t == Float.class) set(f, o, cur.getFloat(i));
			else if (t == String.class) set(f, o, cur.getString(i));
		}
		return o;
	}

	/** Uses a no-argument constructor when there is one, else makes the object without a constructor. */
	private static Object newInstance(Class<?> c) {
		try {
			Constructor<?> k;
			try {
				k = c.getDeclaredConstructor();
			} catch (NoSuchMethodException e) {
				Class<?> u = Class.forName("sun.misc.Unsafe");
				Field f = u.getDeclaredField("theUnsafe");
				f.setAccessible(true);
				return u.getMethod("allocateInstance", Class.class).invoke(f.get(null), c);
			}
			k.setAccessible(true);
			return k.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + c.getName(), e);
		}
	}

	/** The stored fields: non-static, non-transient, superclass ones first. */
	private static List<Field> fields(Class<?> c) {
		return FIELDS.computeIfAbsent(c, k -> {
			List<Field> l = new ArrayList<>();
			for (Class<?> x = k; x != null && x != Object.class; x = x.getSuperclass()) {
				List<Field> own = new ArrayList<>();
				for (Field f : x.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
					f.setAccessible(true);
					own.add(f);
				}
				l.addAll(0, own);
			}
			return Collections.unmodifiableList(l);
		});
	}

	private static Field idField(Class<?> c) {
		for (Field f : fields(c)) if (f.isAnnotationPresent(Id.class)) return f;
		return null;
	}

	private static Field requireId(Class<?> c) {
		Field f = idField(c);
		if (f != null) return f;
		throw new IllegalArgumentException(c.getName() + " has no @Id field");
	}

	private static Object get(Field f, Object o) {
		try { return f.get(o); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
	}

	private static void set(Field f, Object o, Object v) {
		try { f.set(o, v); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
	}
}
