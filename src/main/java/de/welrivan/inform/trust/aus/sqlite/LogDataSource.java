/*
 * Stores FeatureGroup records (name, value and date) in featuregroups.db and reads them back in
 * descending date order. That order compares the date column as text. Each method opens the
 * database itself. The writers and clearLog close it again, while getCursorForFeatureGroups leaves
 * it open because the returned cursor still reads from it.
 */
package de.welrivan.inform.trust.aus.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;

import java.util.ArrayList;
import java.util.List;

public class LogDataSource {

	private final int DEFAULT_LIMIT = 100;
	
	private SQLiteDatabase db;
	
	private LogSQLiteHelper dbHelper;

	private String[] allColumns = { 
			LogSQLiteHelper.COLUMN_ID,
			LogSQLiteHelper.COLUMN_NAME,
			LogSQLiteHelper.COLUMN_VALUE,
			LogSQLiteHelper.COLUMN_DATE };

	public LogDataSource(Context context) {
		dbHelper = new LogSQLiteHelper(context);
	}

	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}
	
	public void open(boolean readonly) throws SQLException {
		if(readonly) {
			db = dbHelper.getReadableDatabase();
		} else {
			db = dbHelper.getWritableDatabase();
		}
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * A limit below 1 means no limit. Otherwise it is appended to the order clause, so 5 gives
	 * "date DESC LIMIT 5". The caller must close the returned cursor.
	 */
	public Cursor getCursorForFeatureGroups(int limit) {
		String l = "";
		if(limit < 1) { }
		else {
			l = " LIMIT " + limit;
		}
		this.open(true);
		Cursor c = db.query(LogSQLiteHelper.TABLE_FEATUREGROUP, 
				allColumns, null, null, null, null, LogSQLiteHelper.COLUMN_DATE + " DESC" + l);
		return c;
	}
	
	public void clearLog() {
		this.open();
		// A where clause of "1" is true for every row, so all entries are deleted.
		db.delete(LogSQLiteHelper.TABLE_FEATUREGROUP, "1", null);
		this.close();
	}

	/**
	 * Walks every row in descending date order and converts each through cursor2FeatureGroup; an
	 * empty table gives an empty list.
	 */
	public List<FeatureGroup> getAllFeatureGroups() {
		List<FeatureGroup> featureGroups = new ArrayList<FeatureGroup>();

		this.open(true);
		Cursor cursor = db.query(LogSQLiteHelper.TABLE_FEATUREGROUP, allColumns, null, null, null, null, LogSQLiteHelper.COLUMN_DATE + " DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FeatureGroup fg = cursor2FeatureGroup(cursor);
			featureGroups.add(fg);
			cursor.moveToNext();
		}
		cursor.close();

		return featureGroups;
	}

	/**
	 * A null or empty list returns without opening the database. Otherwise the database is opened
	 * once for all the inserts and closed after the last one.
	 */
	public void addLogEntries(List<FeatureGroup> fg) {
		if (fg == null || fg.isEmpty())
			return;

		this.open();
		ContentValues values;
		for (FeatureGroup f : fg) {
			values = new ContentValues();
			values.put(LogSQLiteHelper.COLUMN_NAME, f.getId());
			values.put(LogSQLiteHelper.COLUMN_VALUE, f.getValue());
			values.put(LogSQLiteHelper.COLUMN_DATE, f.getDate());
			db.insert(LogSQLiteHelper.TABLE_FEATUREGROUP, null, values);
		}
		this.close();
	}
	
	public FeatureGroup addLogEntry(FeatureGroup fg) {
		this.open();
		
		ContentValues values = new ContentValues();
		values.put(LogSQLiteHelper.COLUMN_NAME, fg.getId());
		values.put(LogSQLiteHelper.COLUMN_VALUE, fg.getValue());
		values.put(LogSQLiteHelper.COLUMN_DATE, fg.getDate());

		// The row is read back by its new id. If the insert fails, the id is -1, the cursor is
		// empty and null is returned.
		long insertId = db.insert(LogSQLiteHelper.TABLE_FEATUREGROUP, null, values);

		Cursor cursor = db.query(LogSQLiteHelper.TABLE_FEATUREGROUP, allColumns, LogSQLiteHelper.COLUMN_ID + " = "
				+ insertId, null, null, null, null);
		FeatureGroup newFg = cursor.moveToFirst() ? cursor2FeatureGroup(cursor) : null;
		
		cursor.close();
		this.close();
		
		return newFg;
	}

	/**
	 * Column 0, the row id, is skipped and the name at index 1 becomes the FeatureGroup id, so
	 * allColumns must stay in the order id, name, value, date.
	 */
	private FeatureGroup cursor2FeatureGroup(Cursor c) {
		FeatureGroup fg = new FeatureGroup(c.getString(1));
		fg.setValue(c.getString(2));
		fg.setDate(c.getString(3));
		return fg;
	}
}
