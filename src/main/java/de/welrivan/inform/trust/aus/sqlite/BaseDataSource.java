/*
 * Keeps one row of bookkeeping in base.db: a feature count stored as text, plus first-launch,
 * last-update and last-upload values. Each public reader and writer opens the database itself and
 * closes it before returning, so callers need not call open first. incCounter combines getBase and
 * update. update writes to every row of the table, and BaseSQLiteHelper seeds that table with a
 * single row.
 */
package de.welrivan.inform.trust.aus.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.welrivan.inform.trust.aus.util.DateUtil;

public class BaseDataSource {
	
	private SQLiteDatabase db;
	
	private BaseSQLiteHelper dbHelper;

	private String[] allColumns = {
			BaseSQLiteHelper.COLUMN_ID,
			BaseSQLiteHelper.COLUMN_FEATURE_COUNT,
			BaseSQLiteHelper.COLUMN_FIRST_LAUNCH,
			BaseSQLiteHelper.COLUMN_LAST_UPDATE,
			BaseSQLiteHelper.COLUMN_LAST_UPLOAD };
	
	public BaseDataSource(Context context) {
		dbHelper = new BaseSQLiteHelper(context);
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
	 * Returns count, last update, first launch and last upload at indexes 0 to 3, taken from the
	 * first row. With no row, all four are null.
	 */
	public String[] getBase() {
		String[] base = new String[4];
		this.open(true);
		Cursor cursor = db.query(BaseSQLiteHelper.TABLE_BASE, allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			base[0] = cursor.getString(cursor.getColumnIndex(BaseSQLiteHelper.COLUMN_FEATURE_COUNT));
			base[1] = cursor.getString(cursor.getColumnIndex(BaseSQLiteHelper.COLUMN_LAST_UPDATE));
			base[2] = cursor.getString(cursor.getColumnIndex(BaseSQLiteHelper.COLUMN_FIRST_LAUNCH));
			base[3] = cursor.getString(cursor.getColumnIndex(BaseSQLiteHelper.COLUMN_LAST_UPLOAD));
		}
		cursor.close();
		this.close();
		return base;
	}
	
	/**
	 * Returns 0 when the table is empty or when getInt throws; in that second case the cursor is
	 * not closed before returning.
	 */
	public int getCount() {
		this.open(true);
		Cursor cursor = db.query(BaseSQLiteHelper.TABLE_BASE, 
				new String[] { BaseSQLiteHelper.COLUMN_FEATURE_COUNT },
				null, null, null, null, null);
		cursor.moveToFirst();
		int result = 0;
		if(!cursor.isAfterLast()) {
			try {
				result = cursor.getInt(0);
			} catch (Exception e) {
				this.close();
				return 0;
			}
		}
		cursor.close();
		this.close();
		return result;
	}
	
	/**
	 * Only the last-upload column changes, because the null arguments leave their columns
	 * untouched.
	 */
	public void setLastUpload(String lastUpload) {
		this.update(null, null, null, lastUpload);
	}

	/**
	 * A stored count of "7" becomes "8". First launch and last upload are written back unchanged,
	 * and last update is set to now. A count that Integer.parseInt cannot read, or a missing row,
	 * throws NumberFormatException.
	 */
	public void incCounter() {
		String base[] = this.getBase();
		int counter = Integer.parseInt(base[0]);
		this.update(String.valueOf(counter + 1), base[2], DateUtil.getCurrentTimestampFormatted(), base[3]);
	}
	
	/**
	 * Unlike incCounter(), an unreadable count is treated as 0: with "x" stored and c = 3, the new
	 * count is "3".
	 */
	public void incCounter(int c) {
		String base[] = this.getBase();
		int counter = 0;
		try {
			counter = Integer.parseInt(base[0]);
		} catch(Exception e) { }
		this.update(String.valueOf(counter + c), base[2], DateUtil.getCurrentTimestampFormatted(), base[3]);
	}
	
	/**
	 * A null argument leaves its column unchanged. For last_update, only null versus non-null
	 * matters: any non-null value stores the current formatted timestamp, not the value given. The
	 * null where clause applies the change to every row.
	 */
	public void update(String count, String first_launch, String last_update, String last_upload) {
		this.open();
		ContentValues values = new ContentValues();
		if(last_update != null) {
			values.put(BaseSQLiteHelper.COLUMN_LAST_UPDATE, DateUtil.getCurrentTimestampFormatted());
		}
		if(count != null) {
			values.put(BaseSQLiteHelper.COLUMN_FEATURE_COUNT, count);
		}
		if(first_launch != null) {
			values.put(BaseSQLiteHelper.COLUMN_FIRST_LAUNCH, first_launch);
		}
		if(last_upload != null) {
			values.put(BaseSQLiteHelper.COLUMN_LAST_UPLOAD, last_upload);
		}
        db.update(BaseSQLiteHelper.TABLE_BASE, values, null, null);
        this.close();
	}
}
