/*
 * Creates base.db with a single table for the counter and timestamps that BaseDataSource reads and
 * updates. On first creation it inserts one row with "0" in every column, so BaseDataSource has a
 * row to read and update from first use. onUpgrade is empty, so schema changes under a new
 * DATABASE_VERSION would not reach existing databases.
 */
package de.welrivan.inform.trust.aus.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseSQLiteHelper extends SQLiteOpenHelper {

	public static final String COLUMN_ID = "_id";
	
	public static final String COLUMN_FEATURE_COUNT = "feature_count";
	
	public static final String COLUMN_FIRST_LAUNCH = "first_launch";
	
	public static final String COLUMN_LAST_UPDATE = "last_update";
	
	public static final String COLUMN_LAST_UPLOAD = "last_upload";
	
	static final String TABLE_BASE = "base";
	
	static final String DATABASE_CREATE_BASE = "create table "
			+ TABLE_BASE + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " 
			+ COLUMN_FEATURE_COUNT + " text not null, "
			+ COLUMN_FIRST_LAUNCH + " text not null, "
			+ COLUMN_LAST_UPDATE + " date not null, "
			+ COLUMN_LAST_UPLOAD + " text not null);";
	
	private static final String DATABASE_NAME = "base.db";
	
	private static final int DATABASE_VERSION = 1;

	/**
	 * Ignores its name, factory and version arguments and opens the same fixed database as the
	 * one-argument constructor.
	 */
	public BaseSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public BaseSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_BASE);
		// The table was created just above, so the count here is 0 and the seed row is inserted.
		// Every column is declared not null, which is why all four get a value.
		Cursor c = db.query(BaseSQLiteHelper.TABLE_BASE, 
				new String[] { COLUMN_ID },
				null, null, null, 
				null, null);
		if(c.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_FEATURE_COUNT, "0");
			values.put(COLUMN_FIRST_LAUNCH, "0");
			values.put(COLUMN_LAST_UPLOAD, "0");
			values.put(COLUMN_LAST_UPDATE, "0");
			db.insert(TABLE_BASE, null, values);
		}
		c.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
