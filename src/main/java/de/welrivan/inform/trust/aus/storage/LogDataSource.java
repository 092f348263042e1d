/*
 * Keeps a log of feature groups in featuregroups.db, one row per group holding its id as name, its
 * value and its date, all as text. Writers open and close the database themselves.
 * getCursorForFeatureGroups and getAllFeatureGroups open it read-only and leave it open, so the
 * caller closes it.
 */
package de.welrivan.inform.trust.aus.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;

import java.util.ArrayList;
import java.util.List;

public class LogDataSource {
	private SQLiteDatabase db;
	private LogSQLiteHelper dbHelper;
	private final int DEFAULT_LIMIT = 100;
	private String[] allColumns = { LogSQLiteHelper.COLUMN_ID, LogSQLiteHelper.COLUMN_NAME,
			LogSQLiteHelper.COLUMN_VALUE,LogSQLiteHelper.COLUMN_DATE };

	public LogDataSource(Context context) {
		dbHelper = new LogSQLiteHelper(context);
	}

	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}

	public void open(boolean readonly) throws SQLException {
		if (readonly)
			db = dbHelper.getReadableDatabase();
		else
			db = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * A limit below 1 means no limit. The LIMIT clause rides on the orderBy string, so a limit of
	 * 20 gives "date DESC LIMIT 20". The caller owns the cursor and must close it, then call
	 * close().
	 */
	public Cursor getCursorForFeatureGroups(int limit) {
		String l = "";

		if (limit < 1)
			l = "";
		else
			l = " LIMIT " + limit;
		this.open(true);
		Cursor c = db.query(LogSQLiteHelper.TABLE_FEATUREGROUP, allColumns, null, null,
				null, null, LogSQLiteHelper.COLUMN_DATE + " DESC" + l);
		
		return c;
	}

	public void clearLog() {
		open();
		// The where clause "1" matches every row.
		db.delete(LogSQLiteHelper.TABLE_FEATUREGROUP, "1", null);
		this.close();
	}
	
	public List<FeatureGroup> getAllFeatureGroups() {
		List<FeatureGroup> featureGroups = new ArrayList<FeatureGroup>();

		open(true);
		Cursor cursor = db.query(LogSQLiteHelper.TABLE_FEATUREGROUP,allColumns, null, null,
		        null, null, LogSQLiteHelper.COLUMN_DATE +" DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeatureGroup fg = cursor2FeatureGroup(cursor);
		    featureGroups.add(fg);
		    cursor.moveToNext();
		}
		cursor.close();
		return featureGroups;
	}
	
	public void addLogEntries(List<FeatureGroup> fg) {
		if(fg!=null && ! fg.isEmpty())
		{
			open();
			// One open and close surround all the inserts, and groups reach the table in list
			// order.
			for(FeatureGroup f: fg)
			{
				ContentValues values = new ContentValues();
				values.put(LogSQLiteHelper.COLUMN_NAME, f.getId());
				values.put(LogSQLiteHelper.COLUMN_VALUE, f.getValue());
				values.put(LogSQLiteHelper.COLUMN_DATE, f.getDate());
				db.insert(LogSQLiteHelper.TABLE_FEATUREGROUP, null, values);
			}
			close();

		}
	}
	
	public FeatureGroup addLogEntry(FeatureGroup fg) {
		open();
		ContentValues values = new ContentValues();
	    values.put(LogSQLiteHelper.COLUMN_NAME, fg.getId());
	    values.put(LogSQLiteHelper.COLUMN_VALUE, fg.getValue());
	    values.put(LogSQLiteHelper.COLUMN_DATE, fg.getDate());
	    long insertId = db.insert(LogSQLiteHelper.TABLE_FEATUREGROUP, null,
	        values);
	    Cursor cursor = db.query(LogSQLiteHelper.TABLE_FEATUREGROUP,
	        allColumns, LogSQLiteHelper.COLUMN_ID + " = " + insertId, null,
	        null, null, null);
	    // A failed insert finds no row and gives null.
	    FeatureGroup newFg = cursor.moveToFirst() ? cursor2FeatureGroup(cursor) : null;
	    cursor.close();
	    close();
	    return newFg;
	}
	/**
	 * Indices follow allColumns: 1 is the name, which becomes the group id, 2 the value and 3 the
	 * date; the row id is not kept.
	 */
	private FeatureGroup cursor2FeatureGroup(Cursor c) {
		FeatureGroup fg = new FeatureGroup(c.getString(1));
		fg.setValue(c.getString(2));
		fg.setDate(c.getString(3));
		return fg;
		
	}
}
