/*
 * Stores access point entries, each a BSSID and a name, in the accesspoints table through
 * ApSQLiteHelper. open or open(boolean) must be called first, because exists and addApEntry use
 * the database handle it stores. close closes the helper's database.
 */
package de.welrivan.inform.trust.aus.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.welrivan.inform.trust.aus.storage.ApEntry;

public class ApDataSource {

	private SQLiteDatabase db;

	private ApSQLiteHelper dbHelper;

	private String[] allColumns = { ApSQLiteHelper.COLUMN_ID, ApSQLiteHelper.COLUMN_BSSID,
			ApSQLiteHelper.COLUMN_SSID };

	public ApDataSource(Context context) {
		this.dbHelper = new ApSQLiteHelper(context);
	}

	public void open() throws SQLException {
		this.db = dbHelper.getWritableDatabase();
	}
	
	public void open(boolean readonly) throws SQLException {
		if (readonly) {
			this.db = dbHelper.getReadableDatabase();
		} else {
			this.db = dbHelper.getWritableDatabase();
		}
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * True when at least one row has this BSSID; the schema allows duplicates, so the count can
	 * exceed one. A null bssid becomes the string "null" through String.valueOf.
	 */
	public boolean exists(String bssid) {
		Cursor cursor = db.query(ApSQLiteHelper.TABLE_APS, new String[] { ApSQLiteHelper.COLUMN_BSSID },
				ApSQLiteHelper.COLUMN_BSSID + " = ?", new String[] { String.valueOf(bssid) }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return (count == 0 ? false : true);
	}

	public ApEntry addApEntry(ApEntry ae) {
		ContentValues values = new ContentValues();
		values.put(ApSQLiteHelper.COLUMN_BSSID, ae.getBssid());
		values.put(ApSQLiteHelper.COLUMN_SSID, ae.getName());

		// The row is read back by its generated id, so the returned entry carries that id along
		// with the stored values.
		long insertId = db.insert(ApSQLiteHelper.TABLE_APS, null, values);

		Cursor cursor = db.query(ApSQLiteHelper.TABLE_APS, allColumns, ApSQLiteHelper.COLUMN_ID + " = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();

		ApEntry newAp = cursor2AppEntry(cursor);
		cursor.close();

		return newAp;
	}

	/**
	 * Reads columns by position, so it relies on allColumns listing id, BSSID and SSID in that
	 * order.
	 */
	private ApEntry cursor2AppEntry(Cursor c) {
		ApEntry ae = new ApEntry();
		ae.setId(c.getLong(0));
		ae.setBssid(c.getString(1));
		ae.setName(c.getString(2));
		return ae;
	}
}
