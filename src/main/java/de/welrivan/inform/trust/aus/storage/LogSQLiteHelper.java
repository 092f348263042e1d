/*
 * Creates featuregroups.db, which holds one table of logged feature groups at schema version 1.
 */
package de.welrivan.inform.trust.aus.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogSQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "featuregroups.db";

	static final String TABLE_FEATUREGROUP = "featuregroups";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_DATE = "date";
	
	static final String DATABASE_CREATE_FEATUREGROUP = "create table " 
		      + TABLE_FEATUREGROUP + "(" 
		      + COLUMN_ID + " integer primary key autoincrement, " 
		      + COLUMN_NAME  + " text not null, "
		      + COLUMN_VALUE + " text not null, "
		      + COLUMN_DATE  + " text not null"
		      + ");"; 
	/**
	 * Name, factory and version are ignored, so every instance opens featuregroups.db at version
	 * 1.
	 */
	public LogSQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, null, 1);
	}

	public LogSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	/**
	 * Runs only when the file does not exist yet. Name, value and date are required text, so
	 * inserting a group with a null field fails.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_FEATUREGROUP);
		
	}

	/**
	 * Left empty; the version never changes, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
