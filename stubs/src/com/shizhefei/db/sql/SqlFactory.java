// Stands in for the DBExecutor ORM's (com.shizhefei.db, never published) SqlFactory: starts SELECT and DELETE statements.
package com.shizhefei.db.sql;

public class SqlFactory {
	private SqlFactory() {
	}

	public static Sql find(Class<?> type) {
		return find(type, "*");
	}

	/** columns is put in the SELECT as it is, e.g. "count(*) as num". */
	public static Sql find(Class<?> type, String columns) {
		return new Sql(type, "SELECT " + columns + " FROM " + Sql.tableName(type));
	}

	public static Sql delete(Class<?> type) {
		return new Sql(type, "DELETE FROM " + Sql.tableName(type));
	}
}
