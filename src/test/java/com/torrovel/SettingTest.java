/*
 * Tests the camera Setting screen as reached from the live view, with a real Camera connection.
 * setUp stores Porch, which every test uses, and Garage, which the duplicate-name test needs. It
 * also sends System.out into a buffer, because the checks on what was sent to the camera read that
 * printed output; tearDown restores the stream and echoes the buffer. open() gets the Intent from
 * MyCameraView's button and builds Setting with a proxy surface that draws into a 160x120 bitmap.
 * It then waits until connected() sees parameters read, video present and no dialog showing.
 * MyCameraView.camera is static, so stopLiveCamera runs before and after each test to drop any
 * connection and port it still holds.
 */
package com.torrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.braroza.plugcam.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.TextView;

/** The camera settings screen (Setting) against the P2P stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Collects everything printed during a test, including the connection code's output that the
	 * assertions search.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;
	/**
	 * Row id of Porch, the camera each test opens.
	 */
	private int porch;
	private MyCameraView live;
	private ActivityController<Setting> setting;
	/**
	 * The Intent that started Setting, kept so Setting's result can be handed back to the live
	 * view.
	 */
	private Intent toSetting;
	private Bitmap preview;

	@Before
	public void setUp() {
		stopLiveCamera();
		Camera.deinitialize(); // the stand-in forgets earlier changes
		// Both flags start false so values left by other test classes do not carry over.
		MyCamera.isCloseApp = false;
		MyCamera.isPageChanged = false;
		ShadowToast.reset();
		porch = addCamera("Porch", "LANCAM01Q7W3E5R9", "lanpass1");
		addCamera("Garage", "RLYCAM03A1S2D3F4", "rlypass3");
		stdout = System.out;
		// Autoflush is on, so each println lands in the buffer at once while the polling reads it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		// Echoes the captured output so it still shows in the test log.
		System.out.print(out);
		stopLiveCamera();
	}

	/** Frees the stand-in's connection and the local video port the shared camera holds. */
	private static void stopLiveCamera() {
		if (MyCameraView.camera != null) {
			MyCameraView.camera.stopVideo();
			MyCameraView.camera.disconnect();
		}
	}

	@Test
	public void saveSendsChangesStoresThemAndLiveViewTakesNewName() {
		Setting s = open(true);
		assertEquals("Porch", text(s, R.id.tv_device_name));
		assertEquals("LANCAM01Q7W3E5R9", text(s, R.id.device_id));
		assertEquals("XXXXXXXX", text(s, R.id.tv_change_password));
		assertEquals("High", text(s, R.id.tv_video_resolution)); // 640x480 frame
		assertEquals("Fine", text(s, R.id.tv_video_quality));
		assertEquals("60Hz", text(s, R.id.tv_video_frequency));
		assertEquals("Indoor", text(s, R.id.tv_view_mode));
		assertEquals("On", text(s, R.id.tv_enhance_night));
		// The alpha byte is masked off. The wait ends once the preview pixel differs from the
		// empty grey 0x3C3C3C, which means a frame was drawn.
		StartTest.waitFor(() -> (preview.getPixel(80, 60) & 0xFFFFFF) != 0x3C3C3C); // the preview shows the camera's frame

		rename(s, "Gate");
		assertEquals("Gate", text(s, R.id.setting_title));
		// Item 1 in each list gives Medium resolution and Better quality; night mode moves from
		// Auto to Enable.
		choose(s, R.id.btn_video_resolution, 1);
		choose(s, R.id.btn_video_quality, 1);
		assertEquals("Medium", text(s, R.id.tv_video_resolution));
		assertEquals("Better", text(s, R.id.tv_video_quality));
		assertEquals("Auto", text(s, R.id.tv_night_mode));
		choose(s, R.id.btn_night_mode, 1);

		s.findViewById(R.id.setting_save).performClick();
		// First waits for the send to start, then advances the looper clock by eight seconds so
		// delayed main-thread steps of the save run before the output is read.
		StartTest.waitFor(() -> out.toString().contains("SetDevParameter"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		String sent = out.toString();
		assertTrue(sent, sent.contains("url=\"GET /cmmd=1801\" -> 0"));
		assertTrue(sent, sent.contains("url=\"GET /cmmd=1389\" -> 0"));
		// The parameter command carries the stored password together with the chosen resolution
		// and compression.
		assertTrue(sent, sent.contains("password=\"lanpass1\" resolution=320 compression=0x89"));
		Cursor c = new DatabaseHelper(ctx).query(porch);
		c.moveToFirst();
		assertEquals("Gate", c.getString(1));
		// Columns 15 and 16 now hold 1, the index chosen for resolution and quality.
		assertEquals(1, c.getInt(15));
		assertEquals(1, c.getInt(16));
		assertEquals(1, c.getInt(19)); // ir_mode: Enable
		// After saving, the screen connects again and reads the parameters back from the camera.
		connected(s);
		assertEquals("Medium", text(s, R.id.tv_video_resolution)); // read back from the camera

		s.findViewById(R.id.setting_back).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The live view takes the new name from the returned result.
		shadowOf(live).receiveResult(toSetting, Activity.RESULT_OK, null);
		assertEquals("Gate", text(live, R.id.cameraview_title));
		// The shared camera is released so the second open makes a fresh connection and reads the
		// stored night mode.
		stopLiveCamera();
		assertEquals("Enable", text(open(false), R.id.tv_night_mode)); // opened again
	}

	@Test
	public void renameRefusesANameAnotherCameraHas() {
		Setting s = open(false);
		// "garage" matches Garage only when case is ignored, so the name check does ignore case.
		rename(s, "garage");
		assertEquals("Camera name garage already exists.", message());
		assertEquals("Porch", text(s, R.id.tv_device_name));
		rename(s, "Shed");
		assertEquals("Shed", text(s, R.id.tv_device_name));
	}

	@Test
	public void changePasswordRefusesEmptyMismatchAndWrongCurrent() {
		Setting s = open(false);
		// The checks run in this order: current empty, new empty, repeat empty, new and repeat
		// differing, and a wrong current password.
		assertEquals("Please enter the current password.", password(s, "", "newpass9", "newpass9"));
		assertEquals("Please enter a new password.", password(s, "lanpass1", "", "newpass9"));
		assertEquals("Please enter the new password again.", password(s, "lanpass1", "newpass9", ""));
		assertEquals("The new passwords do not match.", password(s, "lanpass1", "newpass9", "newpass8"));
		assertEquals("The password is not accepted.", password(s, "wrongpw1", "newpass9", "newpass9"));
		// The mask shows one X per character: eight for "lanpass1", then four for "new5".
		assertEquals("XXXXXXXX", text(s, R.id.tv_change_password));
		password(s, "lanpass1", "new5", "new5");
		assertEquals("XXXX", text(s, R.id.tv_change_password));
	}

	@Test
	public void leavingWithUnsavedChangesAsksWhetherToSave() {
		Setting s = open(false);
		choose(s, R.id.btn_view_mode, 1);
		s.findViewById(R.id.setting_back).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Settings have changed. Save them before leaving?", message());
		assertFalse(s.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(s.isFinishing());
		// Leaving without saving does not return RESULT_OK, so the live view does not reload.
		assertNotEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertFalse(out.toString(), out.toString().contains("SendCmmd")); // nothing was saved
	}

	@Test
	public void companyInfoAndItsSettingsButtonKeepTheScreenAndConnection() {
		Setting s = open(false);
		s.findViewById(R.id.btn_company_info).performClick();
		// DlgAbout is started for a result, which is how its settings button reaches Setting.
		Intent about = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(DlgAbout.class.getName(), about.getComponent().getClassName());
		setting.pause().stop(); // DlgAbout covers the screen
		assertFalse(s.isFinishing());
		setting.restart();
		shadowOf(s).receiveResult(about, 9999, null); // its settings button opens AppSetting
		setting.resume().pause().stop();
		assertFalse(s.isFinishing());
		// A connection id of zero or more shows that the connection is still open.
		assertTrue(s.curCamera.m_nConnID >= 0);
	}

	@Test
	public void applyAfterLibraryDisconnectReconnectsOffTheUiThread() {
		Setting s = open(false);
		// Robolectric runs the test on the main thread, so lines printed from this thread are
		// marked "UI: ".
		Thread ui = Thread.currentThread();
		System.setOut(new PrintStream(out, true) {
			@Override
			public void println(String x) {
				super.println(Thread.currentThread() == ui ? "UI: " + x : x);
			}
		});
		choose(s, R.id.btn_view_mode, 1);
		s.findViewById(R.id.setting_library).performClick(); // disconnects, then offers to save
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.waitFor(() -> out.toString().contains("SetDevParameter"));
		assertTrue(out.toString(), out.toString().contains("Authentication is OK."));
		// The marked form of the authentication line must not appear, so the reconnect ran on
		// another thread.
		assertFalse(out.toString(), out.toString().contains("UI:   Authentication"));
	}

	/**
	 * The live view's settings button opens Setting, with the live view playing (Setting then takes
	 * over its connection) or only created (Setting connects itself). The host's surface is played
	 * for Setting's preview.
	 */
	private Setting open(boolean playing) {
		ActivityController<MyCameraView> liveView = Robolectric.buildActivity(MyCameraView.class, new Intent(ctx, MyCameraView.class).putExtra("id", porch));
		// When playing, the live view is fully set up and the test waits until its camera has
		// started. Otherwise it is only created, and Setting makes its own connection.
		live = playing ? liveView.setup().get() : liveView.create().get();
		if (playing)
			StartTest.waitFor(() -> MyCameraView.camera.m_bStarted);
		// In MyCameraView, the button with id cameraview_back is the one that starts Setting.
		live.findViewById(R.id.cameraview_back).performClick();
		toSetting = shadowOf(live).getNextStartedActivity();
		setting = Robolectric.buildActivity(Setting.class, toSetting).create();
		// Setting's preview view is found by the id android.R.attr.label.
		CamMonitorView view = setting.get().findViewById(android.R.attr.label);
		preview = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(preview);
		// The proxy returns the bitmap's canvas for lockCanvas and null for every other method.
		// That suits methods returning void or objects, but one returning a primitive would throw
		// when the null is unboxed.
		view.surHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(p, m, a) -> m.getName().equals("lockCanvas") ? canvas : null);
		view.surfaceCreated(view.surHolder);
		view.surfaceChanged(view.surHolder, 0, 160, 120);
		// Setting is started only after the surface is in place, so its preview has somewhere to
		// draw once connected.
		Setting s = setting.start().resume().visible().get();
		connected(s);
		return s;
	}

	private void connected(Setting s) {
		// Connected means the device parameters are read, video is present and the latest dialog
		// is closed.
		StartTest.waitFor(() -> s.curCamera.isGetDevPara && s.camView.hasVideo() && !ShadowDialog.getLatestDialog().isShowing());
	}

	private void rename(Setting s, String name) {
		s.findViewById(R.id.btn_device_name).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.devicename_dialog_editText)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's button posted before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	private String password(Setting s, String old, String pw, String again) {
		s.findViewById(R.id.btn_change_password).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.password_dialog_oldpassedit)).setText(old);
		((EditText) d.findViewById(R.id.password_dialog_newpassedit)).setText(pw);
		((EditText) d.findViewById(R.id.password_dialog_renewpassedit)).setText(again);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// String.valueOf returns "null" when no toast was shown, instead of throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private void choose(Setting s, int button, int item) {
		s.findViewById(button).performClick();
		// Picks an entry from the dialog's list by position.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Every option column is stored as 0 and video_quality as 2, giving the known starting values
	 * the first test reads on screen.
	 */
	private int addCamera(String name, String id16, String pw) {
		ContentValues v = new ContentValues();
		v.put("chan_name", name);
		v.put("dev_id", id16.substring(0, 8));
		v.put("dev_pwd", id16.substring(8));
		v.put("view_acc", "");
		v.put("view_pwd", pw);
		for (String col : new String[] {"video_frequency", "arrange_image", "view_mode", "show_time_date", "ir_mode", "enhance_night", "video_resolution"})
			v.put(col, 0);
		v.put("video_quality", 2);
		return (int) DatabaseHelper.insert(ctx, "plugcam_setting", v);
	}
}
