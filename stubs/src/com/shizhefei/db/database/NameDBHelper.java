// Stands in for the DBExecutor ORM's (com.shizhefei.db, never published) NameDBHelper: a named
// SQLiteOpenHelper whose tables are made by DBExecutor on first use.
package com.shizhefei.db.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NameDBHelper extends SQLiteOpenHelper {
	private final Context context;
	private final String name;

	public NameDBHelper(Context context, String name, int version) {
		super(context, name, null, version);
		this.context = context;
		this.name = name;
	}

	/** The database file's path. */
	public String getDatabasePath() {
		return context.getDatabasePath(name).getPath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Nothing: DBExecutor creates each table when it is first used.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing here; subclasses alter their tables.
	}
}
