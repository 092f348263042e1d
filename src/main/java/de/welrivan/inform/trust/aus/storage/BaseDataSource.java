/*
 * Keeps a small app record in base.db: a feature counter and the first-launch, last-update and
 * last-upload values, all as text in the row that BaseSQLiteHelper seeds. getBase and getCount
 * read it, and update writes it for the counter and upload helpers. Each of these three opens the
 * database itself and closes it before returning, so callers need not call open.
 */
package de.welrivan.inform.trust.aus.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.welrivan.inform.trust.aus.util.DateUtil;

public class BaseDataSource {
	private SQLiteDatabase db;
	private BaseSQLiteHelper dbHelper;
	private String[] allColumns = { BaseSQLiteHelper.COLUMN_ID, BaseSQLiteHelper.COLUMN_FEATURE_COUNT,
			BaseSQLiteHelper.COLUMN_FIRST_LAUNCH,BaseSQLiteHelper.COLUMN_LAST_UPDATE,
			BaseSQLiteHelper.COLUMN_LAST_UPLOAD };

	public BaseDataSource(Context context) {
		dbHelper = new BaseSQLiteHelper(context);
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
	 * The array order is fixed: 0 count, 1 last update, 2 first launch, 3 last upload. Only the
	 * first row is read, and an empty table leaves all four null.
	 */
	public String[] getBase() {
		String[] base=new String[4];
	    open(true);
		Cursor cursor = db.query(BaseSQLiteHelper.TABLE_BASE,allColumns, null, null,
		        null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			    base[0]=cursor.getString(cursor.getColumnIndex(BaseSQLiteHelper.COLUMN_FEATURE_COUNT));
			    base[1]=cursor.getString(cursor.getColumnIndex(BaseSQLiteHelper.COLUMN_LAST_UPDATE));
			    base[2]=cursor.getString(cursor.getColumnIndex(BaseSQLiteHelper.COLUMN_FIRST_LAUNCH));
			    base[3]=cursor.getString(cursor.getColumnIndex(BaseSQLiteHelper.COLUMN_LAST_UPLOAD));
			break;
		}
		cursor.close();
		close();
		
		return base;
	}
	public int getCount() {
		int result =0;
		open(true);
        Cursor c = db.query(BaseSQLiteHelper.TABLE_BASE, 
                new String[] {BaseSQLiteHelper.COLUMN_FEATURE_COUNT}, 
                null, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                result = c.getInt(0);
            } catch (Exception e) {
                result = 0;
                close();
                return result;
            }
            break;
        }
        c.close();
        close();
        return result;
	}
	
	public void setLastUpload(String lastUpload)
	{
		update(null,null,null,lastUpload);
	}
	
	/**
	 * Adds one to the stored count and writes it back with the same first-launch and last-upload
	 * values and a fresh update time; a stored "41" becomes "42".
	 */
	public void incCounter()
	{
		String[] base=getBase();
		int counter = Integer.parseInt(base[0]);
		update(String.valueOf(counter+1),base[2],DateUtil.getCurrentTimestampFormatted(),base[3]);
	}

	public void incCounter(int c)
	{
		String[] base=getBase();
		int counter=0;
		// A count that does not parse as an int is taken as 0, so the stored result is just c.
		try
		{
			 counter = Integer.parseInt(base[0]);

		}
		catch(Exception e)
		{
		}
		update(String.valueOf(counter+c),base[2],DateUtil.getCurrentTimestampFormatted(),base[3]);
	}
	
	public void update(String count, String first_launch, String last_update, String last_upload)
	{
		open();
		ContentValues values = new ContentValues();
		// last_update only acts as a switch: when it is non-null, the column gets the current
		// timestamp, not the value passed in.
		if (last_update!=null)
			values.put(BaseSQLiteHelper.COLUMN_LAST_UPDATE, DateUtil.getCurrentTimestampFormatted());
		if (count!=null)
			values.put(BaseSQLiteHelper.COLUMN_FEATURE_COUNT, count);
		if (first_launch!=null)
			values.put(BaseSQLiteHelper.COLUMN_FIRST_LAUNCH, first_launch);
		if (last_upload!=null)
			values.put(BaseSQLiteHelper.COLUMN_LAST_UPLOAD, last_upload);
		// With no where clause every row is updated; null arguments leave their columns unchanged.
		db.update(BaseSQLiteHelper.TABLE_BASE, values, null, null);
		close();
	}
	
}
