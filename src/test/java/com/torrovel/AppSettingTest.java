/*
 * Drives the app-setting screens through Robolectric and checks both what they show and the single
 * app_setting row they write. Each test builds activities with Robolectric.buildActivity, acts on
 * their views or on the latest AlertDialog, and reads the stored row back through setting(). The
 * MyCamera flags are static, so reset() puts them back before every test; otherwise a value set in
 * one test would carry into the next. Tests that wait on posted work, such as the lock prompt
 * shown at start, run the main looper with idle() before asserting.
 */
package com.torrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braroza.plugcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** App settings (skins, passcode), the lock at start, About and EditMyCamera. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingTest {
	/**
	 * Application context, used for the database helpers and for looking up the expected strings.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() throws Exception {
		// isBackBtn is private, so it is reached by reflection; set(null, ...) works because the
		// field is static.
		java.lang.reflect.Field back = MyCamera.class.getDeclaredField("isBackBtn");
		back.setAccessible(true);
		back.set(null, false);
		MyCamera.checkLock = false;
		MyCamera.isCloseApp = true;
		MyCamera.isPageChanged = true;
		MyCamera.noCamera = false;
	}

	/**
	 * Returns columns 1 to 3 of the first app_setting row as strings: index 0 is the lock flag, 1
	 * the passcode and 2 the skin, as lockWith and the assertions use them. The table must hold at
	 * least one row, or reading from the empty cursor throws.
	 */
	private String[] setting() {
		DatabaseHelper2 h = new DatabaseHelper2(app);
		Cursor c = h.loadAllName();
		c.moveToFirst();
		String[] row = { c.getString(1), c.getString(2), c.getString(3) };
		c.close();
		h.close();
		return row;
	}

	/**
	 * Turns the lock on with the given code by updating the row with id 1, which is the single
	 * starting row.
	 */
	private void lockWith(String code) {
		ContentValues v = new ContentValues();
		v.put("passcode_lock", 1);
		v.put("passcode", code);
		DatabaseHelper2.update(app, "app_setting", v, 1);
	}

	/**
	 * Gives the resource id the view's background drawable was created from, so a skin can be
	 * compared with R.drawable ids. The background must have been set from a resource for this to
	 * give a meaningful id.
	 */
	private static int background(android.app.Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Runs every task already queued on the main looper without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void skinChosenIsStoredAndApplied() {
		AppSetting setting = Robolectric.buildActivity(AppSetting.class).setup().get();
		setting.findViewById(R.id.button2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] buttons = { R.id.skin_button1, R.id.skin_button2, R.id.skin_button3, R.id.skin_button4,
				R.id.skin_button5, R.id.skin_button6 };
		// Only the first button is marked "V", because a new install starts on skin1 and the
		// dialog marks the current skin.
		for (int i = 0; i < 6; i++)
			assertEquals(i == 0 ? "V" : "", ((TextView) dialog.findViewById(buttons[i])).getText().toString());
		// One click on a skin closes the dialog, stores the skin and repaints the settings screen.
		dialog.findViewById(R.id.skin_button3).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(String.valueOf(AppSkin.skin3), setting()[2]);
		assertEquals(R.drawable.skin3, background(setting, R.id.appsetting_layout));
		// A freshly built MyCamera reads the stored skin, so the choice reaches other screens too.
		MyCamera main = Robolectric.buildActivity(MyCamera.class).setup().get();
		assertEquals(R.drawable.skin3, background(main, R.id.linearLayout_mycamera));
	}

	/**
	 * Setting the hidden field's text is all the input needed: each test checks the outcome right
	 * after, with no button click.
	 */
	private static void type(PassLockSetting p, String code) {
		((EditText) p.findViewById(R.id.passlock_editTextHide)).setText(code);
	}

	@Test
	public void passcodeSetTwiceAndTurnedOffWithCurrentCode() {
		// With the lock off, the first code is held and the next must match it. Trace: 1234 is
		// held; 4321 gives tips_do_not_match and stores nothing; 1234 again matches the held code,
		// so the row becomes lock 1, code 1234, and the screen finishes.
		PassLockSetting p = Robolectric.buildActivity(PassLockSetting.class).setup().get();
		type(p, "1234");
		type(p, "4321");
		assertEquals(app.getString(R.string.tips_do_not_match),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("0", setting()[0]);
		assertFalse(p.isFinishing());
		type(p, "1234");
		assertTrue(p.isFinishing());
		assertEquals("1", setting()[0]);
		assertEquals("1234", setting()[1]);

		// With the lock on, the screen asks for the current code instead: a wrong one shows
		// tips_wrong_passcode and keeps the lock, and the right one turns it off.
		p = Robolectric.buildActivity(PassLockSetting.class).setup().get();
		type(p, "1111");
		assertEquals(app.getString(R.string.tips_wrong_passcode),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("1", setting()[0]);
		type(p, "1234");
		assertTrue(p.isFinishing());
		assertEquals("0", setting()[0]);
	}

	/**
	 * A wrong code shows a toast, empties the entry fields and keeps the prompt open. The right
	 * code closes it and sets MyCamera.checkLock, which is what marks the session as unlocked.
	 */
	private void wrongThenRight(AlertDialog lock) {
		assertTrue(lock.isShowing());
		enter(lock, "9999");
		assertEquals(app.getString(R.string.tips_wrong_passcode), ShadowToast.getTextOfLatestToast());
		assertTrue(lock.isShowing());
		for (int id : new int[] { R.id.lock_editText1, R.id.lock_editText4, R.id.lock_editTextHide })
			assertEquals("", ((EditText) lock.findViewById(id)).getText().toString());
		enter(lock, "1234");
		assertFalse(lock.isShowing());
		assertTrue(MyCamera.checkLock);
	}

	/**
	 * The prompt handles the text after a posted step, so the looper must run before anything is
	 * checked.
	 */
	private static void enter(AlertDialog lock, String code) {
		((EditText) lock.findViewById(R.id.lock_editTextHide)).setText(code);
		idle();
	}

	@Test
	public void lockPromptRefusesWrongCodeThenUnlocks() {
		// A camera is added so that MyCamera stays on its own screen and asks there, not through
		// Initial as in the second half of the test.
		lockWith("1234");
		StartTest.addCamera("Hall", "LANCAM01Q7W3E5R9");
		ActivityController<MyCamera> c = Robolectric.buildActivity(MyCamera.class).setup();
		// The lock prompt is shown through posted work, so the looper must run before the dialog
		// exists.
		idle();
		AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
		wrongThenRight(lock);
		// The app goes to the background and comes back: asked again.
		c.pause().stop().restart().start().resume();
		idle();
		// A new dialog instance must be showing; the one dismissed above must not be reused.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != lock && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// No camera: MyCamera has opened Initial, which asks.
		MyCamera.noCamera = true;
		// Cleared because the unlock above set it, and Initial is expected to ask again.
		MyCamera.checkLock = false;
		Robolectric.buildActivity(Initial.class).setup();
		wrongThenRight(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aboutOpensInfoAndPassesItsToolbarCode() {
		// The controller is kept so the test can pause, stop and restart DlgAbout while
		// DlgAboutInfo covers it.
		ActivityController<DlgAbout> c = Robolectric.buildActivity(DlgAbout.class).setup();
		DlgAbout about = c.get();
		assertEquals("1.0.1", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString().trim());
		about.findViewById(R.id.btn_about_info).performClick();
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(DlgAboutInfo.class.getName(), next.getComponent().getClassName());
		DlgAboutInfo info = Robolectric.buildActivity(DlgAboutInfo.class, next).setup().get();
		// Covering DlgAbout with DlgAboutInfo pauses and stops it, and it must not finish because
		// of that.
		c.pause().stop();
		assertFalse(about.isFinishing());
		info.findViewById(R.id.aboutinfo_library).performClick();
		assertTrue(info.isFinishing());
		// The library button finishes DlgAboutInfo with result code 999.
		assertEquals(999, shadowOf(info).getResultCode());
		// Cleared first, so the check at the end shows that the later stop did not set it.
		MyCamera.isCloseApp = false;
		// DlgAbout finishes on receiving that result and hands the same code back to whatever
		// started it.
		shadowOf(about).receiveResult(next, 999, null);
		assertTrue(about.isFinishing());
		assertEquals(999, shadowOf(about).getResultCode());
		// Finishing to open the library is navigation: its stop does not close the app.
		c.restart().start().pause().stop();
		assertFalse(MyCamera.isCloseApp);
	}

	@Test
	public void editMyCameraDeletesSelectedAfterQuestion() throws Exception {
		// The table starts with one row of its own, so these become ids 2, 3 and 4, and "Two" is
		// row 3.
		StartTest.addCamera("One", "LANCAM01Q7W3E5R9");
		StartTest.addCamera("Two", "P2PCAM02T4Y6U8I0");
		StartTest.addCamera("Three", "RLYCAM03A1S2D3F4");
		// Two's icon file is no picture: shown with the default icon.
		java.io.File icon = java.io.File.createTempFile("icon", ".jpg");
		java.nio.file.Files.write(icon.toPath(), "no picture".getBytes());
		ContentValues v = new ContentValues();
		v.put("src", icon.getPath());
		DatabaseHelper.update(app, "plugcam_setting", v, 3);
		EditMyCamera edit = Robolectric.buildActivity(EditMyCamera.class).setup().get();
		TextView name1 = edit.findViewById(R.id.editmycamera_textView1);
		TextView name2 = edit.findViewById(R.id.editmycamera_textView2);
		assertEquals("Two", name2.getText().toString());
		// Only three cameras exist, so the fourth slot is hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.editmycamera_imageButton4).getVisibility());
		View slot1 = edit.findViewById(R.id.editmycamera_imageButton1);
		View slot2 = edit.findViewById(R.id.editmycamera_imageButton2);
		// Each click toggles a slot: slot 1 on, slot 2 on then off, slot 3 on, so One and Three
		// are selected.
		slot1.performClick();
		slot2.performClick();
		slot2.performClick();
		edit.findViewById(R.id.editmycamera_imageButton3).performClick();
		edit.findViewById(R.id.editmycamera_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tips_delete), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		DatabaseHelper h = new DatabaseHelper(app);
		Cursor c = h.loadAllName();
		// Two rows remain: the starting row and Two.
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("Two", c.getString(1));
		c.close();
		h.close();
		// After the delete the list is rebuilt, so Two moves to the first slot and the second slot
		// is hidden.
		assertEquals("Two", name1.getText().toString());
		assertEquals(View.GONE, slot2.getVisibility());
		assertEquals(app.getString(R.string.tips_del3), ShadowToast.getTextOfLatestToast());
	}
}
