// Stands in for the DBExecutor ORM's (com.shizhefei.db, never published) Sql: a statement on one entity's
// table, built in any call order; values are always bound as parameters.
package com.shizhefei.db.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sql {
	private final Class<?> type;
	private final String head;
	private final StringBuilder where = new StringBuilder();
	private final List<Object> args = new ArrayList<>();
	private String orderBy;
	private int limit = -1;
	private int offset = -1;

	Sql(Class<?> type, String head) { this.type = type; this.head = head; }

	/** The table of a class: its full name with '.' turned into '_'. */
	public static String tableName(Class<?> type) { return type.getName().replace('.', '_'); }

	public Sql where(String column, String op, Object value) { return and(column, op, value); }

	public Sql and(String column, String op, Object value) {
		args.add(value);
		return cond(column + " " + op + " ?");
	}

	/** A clause with '?' placeholders, one argument each. */
	public Sql where(String clause, Object[] values) {
		if (values != null) args.addAll(Arrays.asList(values));
		return cond("(" + clause + ")");
	}

	private Sql cond(String c) {
		where.append(where.length() == 0 ? " WHERE " : " AND ").append(c);
		return this;
	}

	public Sql orderBy(String column, boolean asc) {
		orderBy = (orderBy == null ? "" : orderBy + ", ") + column + (asc ? " ASC" : " DESC");
		return this;
	}

	public Sql limit(int n) { limit = n; return this; }

	public Sql offset(int n) { offset = n; return this; }

	public Class<?> getType() { return type; }

	/** The SQL text with '?' placeholders. */
	public String getSql() {
		StringBuilder s = new StringBuilder(head).append(where);
		if (orderBy != null) s.append(" ORDER BY ").append(orderBy);
		if (limit >= 0 || offset >= 0) s.append(" LIMIT ").append(limit >= 0 ? limit : -1);
		if (offset >= 0) s.append(" OFFSET ").append(offset);
		return s.toString();
	}

	public Object[] getArgs() { return args.toArray(); }

	@Override
	public String toString() { return getSql() + " " + args; }
}
