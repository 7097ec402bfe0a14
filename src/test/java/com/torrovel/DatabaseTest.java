/*
 * Checks the two SQLite helpers directly: DatabaseHelper for cameras in plugcam_setting and
 * DatabaseHelper2 for the app_setting row. A single test runs in one pass. It reads the starting
 * rows, changes the setting row by its id, inserts two cameras, renames one and deletes the other,
 * then reads back through loadAllName and query(id). Column indexes and counts are asserted
 * because the other tests read cursors by position, so reordering or adding a column would break
 * them.
 */
package com.torrovel;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database rules the screens rest on: the first rows, columns by index, update and delete by id. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	@Test
	public void helpersStartWithTheirFirstRowAndChangeRowsById() {
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper cameras = new DatabaseHelper(context);
		Cursor c = cameras.loadAllName();
		cameras.close();
		// The camera table starts with a row of its own, which is why the other tests count it
		// with the cameras.
		assertEquals("only the first row, no camera", 1, c.getCount());
		// 23 columns, so index 22 is the last one.
		assertEquals(23, c.getColumnCount());
		assertEquals("local_relayserv2", c.getColumnName(22));

		DatabaseHelper2 settings = new DatabaseHelper2(context);
		Cursor s = settings.loadAllName();
		settings.close();
		s.moveToFirst();
		assertEquals(1, s.getCount());
		// Defaults: lock off (0), passcode "0000" and skin1.
		assertEquals(0, s.getInt(1));
		assertEquals("0000", s.getString(2));
		assertEquals(AppSkin.skin1, s.getInt(3));

		ContentValues lock = new ContentValues();
		lock.put("passcode_lock", 1);
		lock.put("passcode", "1234");
		// update matches by the id read from column 0 and returns the number of rows it changed,
		// here 1.
		assertEquals(1, DatabaseHelper2.update(context, "app_setting", lock, s.getInt(0)));
		s = new DatabaseHelper2(context).loadAllName();
		s.moveToFirst();
		assertEquals(1, s.getInt(1));
		assertEquals("1234", s.getString(2));

		// insert returns the new row id as a long, cast to int for update, delete and query.
		int first = (int) DatabaseHelper.insert(context, "plugcam_setting", camera("Door"));
		int second = (int) DatabaseHelper.insert(context, "plugcam_setting", camera("Shed"));
		ContentValues rename = new ContentValues();
		rename.put("chan_name", "Barn");
		assertEquals(1, DatabaseHelper.update(context, "plugcam_setting", rename, second));
		assertEquals(1, DatabaseHelper.delete(context, first));

		c = new DatabaseHelper(context).loadAllName();
		// The starting row plus Shed, now named Barn; Door is gone.
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals(second, c.getInt(0));
		assertEquals("Barn", c.getString(1));
		// query on a deleted id gives an empty cursor rather than failing.
		assertEquals(0, new DatabaseHelper(context).query(first).getCount());
		Cursor q = new DatabaseHelper(context).query(second);
		q.moveToFirst();
		assertEquals("Barn", q.getString(1));
	}

	private static ContentValues camera(String name) {
		ContentValues v = new ContentValues();
		v.put("chan_name", name);
		v.put("dev_id", "LANCAM01");
		v.put("dev_pwd", "Q7W3E5R9");
		return v;
	}
}
