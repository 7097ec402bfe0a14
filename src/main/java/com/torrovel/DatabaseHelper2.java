/*
 * Keeps the app-wide settings in a single-row SQLite table that is created with defaults.
 * loadAllName returns every row for readers that use the first one. The static update opens its
 * own helper, changes one row by id and closes the helper again.
 */
package com.torrovel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app settings, table app_setting: 0 id, 1 passcode_lock, 2 passcode, 3 color (the drawable
 * id of the chosen skin). Readers use the first row, so the table is created holding one row:
 * lock off, passcode "0000", skin1.
 */
public class DatabaseHelper2 extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "app_setting.db";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE = "app_setting";

	/**
	 * The projection order fixes the indexes 0 to 3 that readers use.
	 */
	private static final String[] COLUMNS = { "id", "passcode_lock", "passcode", "color" };

	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "passcode_lock INTEGER, "
			+ "passcode TEXT, "
			+ "color INTEGER)";

	public DatabaseHelper2(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		ContentValues first = new ContentValues();
		first.put("passcode_lock", 0);
		first.put("passcode", "0000");
		first.put("color", AppSkin.skin1);
		// On a new table this row gets id 1, so update(context, TABLE, values, 1) is the call that
		// changes the settings.
		db.insert(TABLE, null, first);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade resets the lock, the passcode and the skin to the defaults above.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * All rows ordered by id. The rows are read before returning, so the cursor can still be
	 * walked after close().
	 */
	public Cursor loadAllName() {
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "id");
		// The returned count is ignored; the call is made only for its side effect of filling the
		// cursor.
		c.getCount();
		return c;
	}

	/**
	 * Changes the row with this id and returns the number of rows changed.
	 */
	public static int update(Context context, String table, ContentValues values, int id) {
		DatabaseHelper2 helper = new DatabaseHelper2(context);
		try {
			// Returns 0 when no row has this id, leaving the settings as they were.
			return helper.getWritableDatabase().update(table, values, "id=?",
					new String[] { String.valueOf(id) });
		} finally {
			helper.close();
		}
	}
}
