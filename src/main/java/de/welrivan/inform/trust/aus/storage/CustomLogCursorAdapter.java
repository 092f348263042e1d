package de.welrivan.inform.trust.aus.storage;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Binds the log's date, name and value columns into the rows of the log list.
 */
public class CustomLogCursorAdapter extends SimpleCursorAdapter {

	public CustomLogCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}
}
