/*
 * Stores seen access points, each a BSSID with a network name, in the SQLite table that
 * ApSQLiteHelper defines. Call open() before exists or addApEntry, since both use the db field
 * that open sets, and call close() when done.
 */
package de.welrivan.inform.trust.aus.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class ApDataSource {
	private SQLiteDatabase db;
	private ApSQLiteHelper dbHelper;
	private String[] allColumns = { ApSQLiteHelper.COLUMN_ID,ApSQLiteHelper.COLUMN_BSSID,ApSQLiteHelper.COLUMN_SSID };
	public ApDataSource(Context context) {
		dbHelper = new ApSQLiteHelper(context);
	}
	
	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}
	
	public void open(boolean readonly) throws SQLException {
		if(readonly) db = dbHelper.getReadableDatabase();
		else db = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * True when at least one row has exactly this BSSID; the value goes in as a bound argument, so
	 * it needs no quoting.
	 */
	public boolean exists (String bssid) {
		Cursor cursor = db.query(ApSQLiteHelper.TABLE_APS,
				new String[]{ApSQLiteHelper.COLUMN_BSSID}, ApSQLiteHelper.COLUMN_BSSID 
				+ " = ?", new String[]{bssid},
		        null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count==0?false:true;
	}
	
	public ApEntry addApEntry(ApEntry ae) {
		ContentValues values = new ContentValues();
	    values.put(ApSQLiteHelper.COLUMN_BSSID, ae.getBssid());
	    values.put(ApSQLiteHelper.COLUMN_SSID, ae.getName());
	    long insertId = db.insert(ApSQLiteHelper.TABLE_APS, null,
	        values);
	    // The new row is read back by the id that insert returned, so the entry handed back
	    // carries the database-assigned id.
	    Cursor cursor = db.query(ApSQLiteHelper.TABLE_APS,
	        allColumns, ApSQLiteHelper.COLUMN_ID + " = " + insertId, null,
	        null, null, null);
	    cursor.moveToFirst();
	    ApEntry newAp = cursor2AppEntry(cursor);
	    cursor.close();
	    return newAp;
	}
	
	/**
	 * Columns are read by position, so indices 0, 1 and 2 must follow the order of allColumns: id,
	 * BSSID, name.
	 */
	private ApEntry cursor2AppEntry(Cursor c) {
		ApEntry ae = new ApEntry();
		ae.setId(c.getLong(0));
		ae.setBssid(c.getString(1));
		ae.setName(c.getString(2));
		return ae;
	}
}
