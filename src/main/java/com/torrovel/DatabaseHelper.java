/*
 * Keeps the stored cameras in one SQLite table that is created with a placeholder first row. The
 * instance readers loadAllName and query return cursors whose columns follow COLUMNS, so callers
 * read fields by index. The static insert, update and delete each open a helper of their own,
 * write through it and close it in a finally block, so no connection outlives one call.
 */
package com.torrovel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored cameras, table plugcam_setting. Readers take the columns by index, in the order of
 * COLUMNS. The table is created holding one placeholder row that is not a camera: every reader
 * skips the first row and counts the cameras as rows - 1.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "plugcam_setting.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE = "plugcam_setting";

	// Column order is fixed: index 0 is _id, 1 chan_name, ... 22 local_relayserv2.
	private static final String[] COLUMNS = {
		"_id", "chan_name", "dev_id", "dev_pwd", "view_acc", "view_pwd",
		"local_p2pserv", "local_relayserv", "reserv0", "reserv1", "reserv2", "reserv3",
		"video_frequency", "arrange_image", "view_mode", "video_resolution", "video_quality",
		"show_time_date", "src", "ir_mode", "enhance_night", "local_p2pserv2", "local_relayserv2"
	};

	/**
	 * Any column added here must also go into COLUMNS, because readers only see the columns that
	 * array projects.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "chan_name TEXT, "
			+ "dev_id TEXT, "
			+ "dev_pwd TEXT, "
			+ "view_acc TEXT, "
			+ "view_pwd TEXT, "
			+ "local_p2pserv TEXT, "
			+ "local_relayserv TEXT, "
			+ "reserv0 TEXT, "
			+ "reserv1 TEXT, "
			+ "reserv2 INTEGER, "
			+ "reserv3 INTEGER, "
			+ "video_frequency INTEGER, "
			+ "arrange_image INTEGER, "
			+ "view_mode INTEGER, "
			+ "video_resolution INTEGER, "
			+ "video_quality INTEGER, "
			+ "show_time_date INTEGER, "
			+ "src TEXT, "
			+ "ir_mode INTEGER, "
			+ "enhance_night INTEGER, "
			+ "local_p2pserv2 TEXT, "
			+ "local_relayserv2 TEXT)";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		// the first row, which no reader shows as a camera
		ContentValues first = new ContentValues();
		// Putting one value matters: insert with empty ContentValues and a null nullColumnHack
		// adds no row. On a new table this row gets _id 1, so the first camera gets _id 2.
		first.put("chan_name", "");
		db.insert(TABLE, null, first);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored camera is lost here, and onCreate puts back only the placeholder row.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * All rows, first row included, ordered by _id. The rows are read before returning, so the
	 * cursor can still be walked after close().
	 */
	public Cursor loadAllName() {
		// Ordering by _id puts the placeholder first, because it was the first row inserted and
		// AUTOINCREMENT only hands out increasing ids.
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "_id");
		// The returned count is ignored; the call is made only for its side effect of filling the
		// cursor.
		c.getCount();
		return c;
	}

	/**
	 * The row with this _id (no row when there is none), read before returning.
	 */
	public Cursor query(int id) {
		// The id travels as a bound argument. When no row matches, the cursor has a count of 0.
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		c.getCount();
		return c;
	}

	/**
	 * Adds a row and returns its _id, or -1 on failure.
	 */
	public static long insert(Context context, String table, ContentValues values) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			// The table argument is used as given. The result is the new row's _id, for example 2
			// for the first camera on a fresh table.
			return helper.getWritableDatabase().insert(table, null, values);
		} finally {
			helper.close();
		}
	}

	/**
	 * Changes the row with this _id and returns the number of rows changed.
	 */
	public static int update(Context context, String table, ContentValues values, int id) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			// Returns 0 when no row has this _id, and then nothing changes.
			return helper.getWritableDatabase().update(table, values, "_id=?",
					new String[] { String.valueOf(id) });
		} finally {
			helper.close();
		}
	}

	/**
	 * Removes the camera with this _id and returns the number of rows removed.
	 */
	public static int delete(Context context, int id) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			// Returns 0 when no row has this _id. The finally block closes the helper even when
			// the delete throws.
			return helper.getWritableDatabase().delete(TABLE, "_id=?",
					new String[] { String.valueOf(id) });
		} finally {
			helper.close();
		}
	}
}
