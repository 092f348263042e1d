/*
 * Creates and opens apseen.db, whose accesspoints table holds an autoincrement id and non-null
 * BSSID and SSID text. onCreate builds the table on first open. onUpgrade does nothing, so raising
 * DATABASE_VERSION would not change an existing schema.
 */
package de.welrivan.inform.trust.aus.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApSQLiteHelper extends SQLiteOpenHelper {

	static final String TABLE_APS = "accesspoints";

	static final String COLUMN_ID = "_id";

	static final String COLUMN_BSSID = "bssid";

	static final String COLUMN_SSID = "ssid";

	static final String DATABASE_CREATE_AP = "create table " + TABLE_APS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_BSSID + " text not null, " + COLUMN_SSID
			+ " text not null);";

	private static final String DATABASE_NAME = "apseen.db";

	private static final int DATABASE_VERSION = 1;

	/**
	 * Ignores its name, factory and version arguments and opens the same fixed database as the
	 * one-argument constructor.
	 */
	public ApSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public ApSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_AP);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
