/*
 * Creates and opens featuregroups.db with one featuregroups table, holding an autoincrement id and
 * non-null name, value and date text. LogDataSource reads this schema by column position.
 * onUpgrade is empty, so a higher DATABASE_VERSION leaves existing tables as they are.
 */
package de.welrivan.inform.trust.aus.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogSQLiteHelper extends SQLiteOpenHelper {
	
	public static final String COLUMN_ID = "_id";
	
	public static final String COLUMN_NAME = "name";
	
	public static final String COLUMN_VALUE = "value";
	
	public static final String COLUMN_DATE = "date";
	
	static final String TABLE_FEATUREGROUP = "featuregroups";
	
	private static final String DATABASE_NAME = "featuregroups.db";
	
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Because every column is not null, an insert whose name, value or date is null fails for that
	 * row.
	 */
	static final String DATABASE_CREATE_FEATUREGROUP = "create table "
			+ TABLE_FEATUREGROUP + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " 
			+ COLUMN_NAME + " text not null, "
			+ COLUMN_VALUE + " text not null, "
			+ COLUMN_DATE + " text not null);";

	/**
	 * Ignores its name, factory and version arguments and opens the same fixed database as the
	 * one-argument constructor.
	 */
	public LogSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public LogSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_FEATUREGROUP);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
