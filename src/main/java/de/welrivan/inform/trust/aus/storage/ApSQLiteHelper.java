/*
 * Defines the access-point table and opens the apseen.db file that holds it, at schema version 1.
 */
package de.welrivan.inform.trust.aus.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApSQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "apseen.db";

	static final String TABLE_APS = "accesspoints";
	
	static final String COLUMN_ID = "_id";
	static final String COLUMN_BSSID = "bssid";
	static final String COLUMN_SSID = "ssid";
	
	static final String DATABASE_CREATE_AP = "create table " 
		      + TABLE_APS + "(" 
		      + COLUMN_ID + " integer primary key autoincrement, " 
		      + COLUMN_BSSID + " text not null, "
		      + COLUMN_SSID + " text not null"
		      + ");"; 

	/**
	 * Name, factory and version are ignored; this opens the same file and version as the
	 * one-argument constructor.
	 */
	public ApSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, DATABASE_NAME, null, 1);
	}
	
	public ApSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}
	
	/**
	 * Runs once, when the file is first created by a get...Database call; BSSID and name must both
	 * be non-null text.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_AP);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
