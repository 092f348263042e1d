/*
 * Creates base.db with one table of text settings and seeds it with a single row whose values are
 * all "0". BaseDataSource then reads and updates that row in place.
 */
package de.welrivan.inform.trust.aus.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseSQLiteHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "base.db";
	static final String TABLE_BASE = "base";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_FEATURE_COUNT = "feature_count";
	public static final String COLUMN_FIRST_LAUNCH = "first_launch";
	public static final String COLUMN_LAST_UPLOAD = "last_upload";
	public static final String COLUMN_LAST_UPDATE = "last_update";
	
	static final String DATABASE_CREATE_BASE = "create table " 
		      + TABLE_BASE + "(" 
		      + COLUMN_ID + " integer primary key autoincrement, " 
		      + COLUMN_FEATURE_COUNT + " text not null, "
		      + COLUMN_FIRST_LAUNCH 	+ " text not null, "
		      + COLUMN_LAST_UPDATE	+ " date not null, "
		      + COLUMN_LAST_UPLOAD + " text not null"
		      + ");";

	/**
	 * Arguments other than the context are ignored; the file is always base.db at version 1.
	 */
	public BaseSQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, null, 1);
	}

	public BaseSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_BASE);
		// The table was created just before, so the query finds no rows and exactly one starting
		// row is inserted. The seeded "0" values satisfy the not-null constraints.
		Cursor c = db.query(TABLE_BASE, new String[]{BaseSQLiteHelper.COLUMN_ID}, null, null, null, null, null);
	    if (c.getCount()==0)
	    {
	    	ContentValues values = new ContentValues();
			values.put(BaseSQLiteHelper.COLUMN_FEATURE_COUNT, "0");
			values.put(BaseSQLiteHelper.COLUMN_FIRST_LAUNCH, "0");
			values.put(BaseSQLiteHelper.COLUMN_LAST_UPLOAD, "0");
			values.put(BaseSQLiteHelper.COLUMN_LAST_UPDATE, "0");
			db.insert(BaseSQLiteHelper.TABLE_BASE, null, values);
	    }
	    c.close();
	}

	/**
	 * Left empty; with the version fixed at 1 there is no schema change to apply.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
