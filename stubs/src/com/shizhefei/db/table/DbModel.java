// Stands in for the DBExecutor ORM's (com.shizhefei.db, never published) DbModel: one result row by column name.
package com.shizhefei.db.table;

import java.util.Map;

public class DbModel {
	private final Map<String, Object> values;

	public DbModel(Map<String, Object> values) { this.values = values; }

	/** The column's value as an int; 0 when it is null or missing. */
	public int getInt(String column) {
		Object v = values.get(column);
		if (v instanceof Number) return ((Number) v).intValue();
		if (v instanceof String) return Integer.parseInt(((String) v).trim());
		return 0;
	}

	@Override
	public String toString() { return values.toString(); }
}
