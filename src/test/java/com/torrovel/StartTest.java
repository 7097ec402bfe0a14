/*
 * Robolectric tests of the start screen MyCamera, its camera list with online icons, and the LAN
 * search screen that leads to AddCamera. Before each test, MyCamera's static flags are set to
 * fixed values, and rows can be put into plugcam_setting with addCamera before an activity is
 * built. Activities a screen starts are read from its shadow, and waitFor polls a condition that
 * background threads make true while it drains the main looper.
 */
package com.torrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braroza.plugcam.R;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, the camera list's online dots and the LAN search pick. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * These flags are static, so fixing them here keeps a value left by an earlier test from
	 * changing how MyCamera starts.
	 */
	@Before
	public void reset() {
		MyCamera.checkLock = false;
		MyCamera.isCloseApp = true;
		MyCamera.isPageChanged = true;
		MyCamera.noCamera = false;
	}

	/**
	 * id16 needs at least 8 characters, or substring throws: "LANCAM01Q7W3E5R9" gives dev_id
	 * "LANCAM01" and dev_pwd "Q7W3E5R9".
	 */
	static void addCamera(String name, String id16) {
		ContentValues v = new ContentValues();
		v.put("chan_name", name);
		v.put("dev_id", id16.substring(0, 8));
		v.put("dev_pwd", id16.substring(8));
		v.put("view_pwd", "pw");
		v.put("local_p2pserv", "");
		v.put("local_relayserv", "");
		DatabaseHelper.insert(RuntimeEnvironment.getApplication(), "plugcam_setting", v);
	}

	/**
	 * The condition is checked before each 20 ms sleep, so one that is already true returns at
	 * once. The loop runs at most 500 rounds, about 10 s plus looper time, and the last assert
	 * fails the test on timeout.
	 */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Work that background threads post to the main thread runs only when the test drains
			// the looper here.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition met within 10 s", done.getAsBoolean());
	}


	/**
	 * Builds a fresh row view for that position and returns the resource id its status icon was
	 * created from, so it can be compared with android.R.drawable ids.
	 */
	private static int dot(ListView list, int row) {
		View v = list.getAdapter().getView(row, null, list);
		return shadowOf(((ImageView) v.findViewById(R.id.imageView_onlineStatus)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void emptyDatabaseOpensInitialAndBackClosesApp() {
		MyCamera main = Robolectric.buildActivity(MyCamera.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Initial.class.getName(), next.getComponent().getClassName());
		// A cancelled result from Initial, as when the user backs out, is expected to make
		// MyCamera finish.
		shadowOf(main).receiveResult(next, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void listShowsCamerasWithOnlineDotFromStatusSearch() throws Exception {
		addCamera("Hall", "LANCAM01Q7W3E5R9");
		addCamera("Yard", "P2PCAM02T4Y6U8I0");
		addCamera("Gone", "OFFCAM04G5H6J7K8");
		MyCamera main = Robolectric.buildActivity(MyCamera.class).setup().get();
		// With cameras already stored, MyCamera is expected not to open Initial.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		ListView list = main.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Hall", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("LANCAM01Q7W3E5R9", ((TextView) row.findViewById(R.id.camera_id)).getText().toString());
		int online = android.R.drawable.presence_online;
		// until the status searches (one thread per camera) are over
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("ThreadSearchDev")));
		// One more drain after the search threads end runs the icon updates they posted last.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(online, dot(list, 0));
		assertEquals(online, dot(list, 1));
		// The first two rows are expected to show as online and the third as offline.
		assertEquals(android.R.drawable.presence_invisible, dot(list, 2));
	}

	@Test
	public void searchListsLanCamerasAndPickOpensAddCameraWithId() throws Exception {
		SearchCamera search = Robolectric.buildActivity(SearchCamera.class).setup().get();
		ListView list = search.findViewById(R.id.list);
		// Search results come in from another thread, so the test waits until the list holds
		// exactly two entries.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("LANCAM01", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
		assertEquals("DEFCAM05", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
		// The row shows only "LANCAM01", yet the id field in AddCamera is expected to hold the
		// full "LANCAM01Q7W3E5R9". This shows that the pick carries more than the title.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(AddCamera.class.getName(), next.getComponent().getClassName());
		AddCamera add = Robolectric.buildActivity(AddCamera.class, next).setup().get();
		assertEquals("LANCAM01Q7W3E5R9", ((EditText) add.findViewById(R.id.addcamera_editId)).getText().toString());
	}
}
