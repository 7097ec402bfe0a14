/*
 * Runs the live screen MyCameraView and its CamMonitorView against the Camera class's session
 * code, whose threads work in real time. open() stores a camera row, starts the activity with that
 * id and gives the view a fake surface that draws into a 320x240 bitmap, so frames can be checked
 * pixel by pixel. Robolectric's main looper runs on a paused clock while those threads use the
 * wall clock. idle() therefore advances the looper by the real time that has passed, and waitFor()
 * polls that way until a condition holds or ten seconds run out. Deinitializing Camera around each
 * test and destroying the controller keep one test's session and port from leaking into the next.
 */
package com.torrovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.braroza.plugcam.R;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Live view, snapshot and default password, against the P2P stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private ActivityController<MyCameraView> controller;
	private MyCameraView view;
	/**
	 * Wall-clock time last handed to the main looper by idle(); open() resets it.
	 */
	private long clock;
	/**
	 * Every lockCanvas returns a canvas on this bitmap, so whatever CamMonitorView draws can be
	 * read back with getPixel.
	 */
	private final Bitmap surface = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);

	@Before
	public void setUp() {
		Camera.deinitialize(); // the stand-in forgets password changes and sessions
		// Snapshots are written to external storage, which must be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy(); // frees the local video port
		Camera.deinitialize();
	}

	@Test
	public void liveViewShowsFramesModeStatusViewersThenRefreshAndBack() throws Exception {
		open("Porch", "P2PCAM02T4Y6U8I0", "p2ppass2");
		// Waits for text such as "640x480 @ 12.50 FPS". The second condition rejects a rate of
		// 0.00, which means no frame has been counted yet.
		waitFor(() -> text(R.id.cameraview_result).matches("640x480 @ \\d+\\.\\d\\d FPS")
				&& !text(R.id.cameraview_result).endsWith(" 0.00 FPS"));
		assertEquals(R.drawable.p2p, iconRes());
		assertEquals("X2", text(R.id.cameraview_num)); // the stand-in's other viewer and us
		assertNotEquals(Color.rgb(60, 60, 60), surface.getPixel(160, 120)); // a frame, not the empty fill

		// The centre pixel of a real frame is remembered. The bitmap is then cleared, so only a
		// frame drawn after the refresh can bring the pixel back.
		int frame = surface.getPixel(160, 120);
		view.findViewById(R.id.cameraview_refresh).performClick();
		// The button stays disabled while reconnecting, which is what the next wait relies on.
		assertFalse(view.findViewById(R.id.cameraview_refresh).isEnabled());
		waitFor(() -> view.findViewById(R.id.cameraview_refresh).isEnabled()); // connected again
		surface.eraseColor(Color.TRANSPARENT);
		waitFor(() -> surface.getPixel(160, 120) == frame); // the new session's frames

		// Back ends the session: the connection id goes to -1 and the view holds no video.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(view.isFinishing());
		assertEquals(-1, MyCameraView.camera.m_nConnID);
		assertFalse(view.camView.hasVideo());
	}

	@Test
	public void snapshotWritesShownFrameWithIdSoundAndToast() throws Exception {
		// The snapshot sound is registered with a 200 ms duration so ShadowMediaPlayer can prepare
		// it. The create listener captures the player's shadow so its state can be checked.
		DataSource sound = DataSource.toDataSource("android.resource://" + ctx.getPackageName() + "/" + R.raw.snapshot);
		ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);

		open("Front door", "LANCAM01Q7W3E5R9", "lanpass1");
		waitFor(this::playing);
		assertEquals(R.drawable.lan, iconRes());
		view.findViewById(R.id.cameraview_capture).performClick();

		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		// Snapshots go into a folder named after the camera under TORROVEL.
		File dir = new File(Environment.getExternalStorageDirectory(), "TORROVEL/Front door");
		// File names are "M", eight digits, an underscore, six digits and ".jpg".
		File[] shots = dir.listFiles((d, n) -> n.matches("M\\d{8}_\\d{6}\\.jpg"));
		assertEquals(1, shots.length);
		// The saved file must be byte-for-byte the frame that was shown.
		assertArrayEquals(Files.readAllBytes(new File("stubs/p2pmj/frame.jpg").toPath()), Files.readAllBytes(shots[0].toPath()));
		assertEquals("LANCAM01", new String(Files.readAllBytes(new File(dir, "tmp.txt").toPath()))); // the ID without its password half
		assertTrue(ShadowToast.getTextOfLatestToast().contains("\"" + dir.getPath() + "\""));
	}

	@Test
	public void wrongPasswordAsksForNewOneStoresItAndConnects() throws Exception {
		// "oldpass" is refused by the camera, which must lead to the change-password dialog.
		int id = open("Garage", "RLYCAM03A1S2D3F4", "oldpass");
		// Other dialogs may be latest first, so the wait continues until the latest one holds the
		// password field.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.changepass_passedit) != null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.changepass_passedit)).setText("rlypass3");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// The new password is written to the camera's row before the connection is retried.
		assertEquals("rlypass3", viewPwd(id));
		waitFor(this::playing);
		assertEquals(R.drawable.rly, iconRes());
	}

	@Test
	public void offlineCameraTimesOutAndViewerLimitIsRefused() throws Exception {
		// An offline ID ends with the timeout alert. The controller is destroyed before the second
		// open so that the local video port is free again.
		open("Shed", "OFFCAM04G5H6J7K8", "offpass4");
		waitForAlert(R.string.tips_timeout);
		controller.destroy();

		open("Hall", "MAXCAM06B5N4M3L2", "maxpass6");
		waitForAlert(R.string.tips_exceedmultviewerlimitation);
		// A refused viewer leaves no connection and no video behind.
		assertEquals(-1, MyCameraView.camera.m_nConnID);
		assertFalse(view.camView.hasVideo());
	}

	@Test
	public void defaultPasswordMustBeChangedThenViewingResumes() throws Exception {
		int id = open("Nursery", "DEFCAM05Z9X8C7V6", "W0PN2O98UTZTVYU9");
		// A camera still on its default password starts DefaultPW for a result.
		waitFor(() -> shadowOf(view).peekNextStartedActivityForResult() != null);
		Intent started = shadowOf(view).getNextStartedActivityForResult().intent;
		assertEquals(DefaultPW.class.getName(), started.getComponent().getClassName());
		controller.pause().stop(); // DefaultPW covers the live view
		ActivityController<DefaultPW> dc = Robolectric.buildActivity(DefaultPW.class, started).setup();
		DefaultPW pw = dc.get();
		EditText current = pw.findViewById(R.id.default_pw), fresh = pw.findViewById(R.id.new_pw), again = pw.findViewById(R.id.renew_pw);
		// DefaultPW is filled in with the stored default password.
		assertEquals("W0PN2O98UTZTVYU9", current.getText().toString());

		// The checks run in this order: current empty, new empty, repeat empty, new and repeat
		// differing, and a new password equal to the default, which gives tips_passwordiswrong.
		current.setText("");
		assertRefused(pw, R.string.tips_passwordempty);
		current.setText("W0PN2O98UTZTVYU9");
		assertRefused(pw, R.string.tips_newpasswordempty);
		fresh.setText("nursery7");
		assertRefused(pw, R.string.tips_renewpasswordempty);
		again.setText("nursery8");
		assertRefused(pw, R.string.tips_passwordnotmatch);
		fresh.setText("W0PN2O98UTZTVYU9");
		again.setText("W0PN2O98UTZTVYU9");
		assertRefused(pw, R.string.tips_passwordiswrong);

		fresh.setText("nursery7"); // shorter than the default: no tail of it may stay
		again.setText("nursery7");
		pw.findViewById(R.id.default_pw_connect).performClick();
		assertTrue(pw.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(pw).getResultCode());
		// The accepted password replaces the stored one in column 5.
		assertEquals("nursery7", viewPwd(id));
		dc.pause().stop().destroy();

		// Handing the result to the live view and resuming it makes it connect again with the new
		// password.
		shadowOf(view).receiveResult(started, shadowOf(pw).getResultCode(), null);
		controller.restart().resume();
		waitFor(this::playing); // the stand-in took the new password
		assertEquals("nursery7", MyCameraView.camera.view_pwd);
	}

	@Test
	public void videoFindsTheNextFrameAfterAnOversizedOne() throws Exception {
		// ThreadCommTcp is an inner class, so it needs a Camera instance. Port 0 lets the system
		// pick a free port, which is then read from sktListen.
		CamMonitorView v = new CamMonitorView(ctx, null);
		Camera.ThreadCommTcp tcp = new Camera().new ThreadCommTcp(v);
		assertTrue(tcp.createLocalTcp(0));
		tcp.start();
		byte[] jpeg = Files.readAllBytes(new File("stubs/p2pmj/frame.jpg").toPath());
		try (Socket s = new Socket("127.0.0.1", tcp.sktListen.getLocalPort())) {
			OutputStream out = s.getOutputStream();
			out.write(frameHead(Camera.MAXSIZE_RECVBUF + 1)); // more than the frame buffer holds: dropped
			out.write(new byte[Camera.MAXSIZE_RECVBUF + 1]);
			out.write(frameHead(jpeg.length));
			out.write(jpeg);
			// The length can only reach jpeg.length if the reader skipped the oversized body in
			// full and then parsed the next header. If it lost its place in the stream, the wait
			// times out.
			waitFor(() -> v._imgLen == jpeg.length);
		} finally {
			// Done in finally so the port is freed even when the wait fails.
			tcp.stopLocalTcp();
		}
	}

	@Test
	public void failedDrawStillPostsTheCanvas() throws Exception {
		// True from lockCanvas until unlockCanvasAndPost, so it shows whether a locked canvas was
		// left unposted.
		boolean[] locked = {false};
		CamMonitorView v = new CamMonitorView(ctx, null);
		v.surHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				locked[0] = true;
				return new Canvas(surface);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				locked[0] = false;
			}
		};
		v.surfaceCreated(v.surHolder);
		byte[] jpeg = Files.readAllBytes(new File("stubs/p2pmj/frame.jpg").toPath());
		System.arraycopy(jpeg, 0, v._imgBuff, 0, jpeg.length);
		v._imgLen = jpeg.length;
		v.passVideo(); // video marked present while no camera is set
		v.drawPic();
		// Still false, so drawPic posted the canvas even though drawing failed.
		assertFalse(locked[0]);
	}

	@Test
	public void backClosesWhenTheLibraryGaveNoHandle() throws Exception {
		Camera.isInitialized = 0; // not > 0: no connecting and no progress dialog
		open("Porch", "P2PCAM02T4Y6U8I0", "p2ppass2");
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(view.isFinishing());
	}

	/**
	 * Builds a 16-byte frame header whose last four bytes hold the length, low byte first. For
	 * example, 300 (0x12C) gives 0x2C, 0x01, 0, 0.
	 */
	private static byte[] frameHead(int len) {
		return new byte[] {1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24)};
	}

	/** Stores a camera as AddCamera does and opens it as the camera list does, with a host surface. */
	private int open(String name, String id16, String pwd) {
		// The 16-character ID is split as AddCamera stores it: "P2PCAM02T4Y6U8I0" becomes dev_id
		// "P2PCAM02" and dev_pwd "T4Y6U8I0".
		ContentValues cv = new ContentValues();
		cv.put("chan_name", name);
		cv.put("dev_id", id16.substring(0, 8));
		cv.put("dev_pwd", id16.substring(8));
		cv.put("view_pwd", pwd);
		cv.put("show_time_date", 1);
		int id = (int) DatabaseHelper.insert(ctx, "plugcam_setting", cv);
		// Cleared so that getLatestAlertDialog only sees dialogs from this open.
		ShadowAlertDialog.reset();
		controller = Robolectric.buildActivity(MyCameraView.class,
				new Intent(ctx, MyCameraView.class).putExtra("id", id).putExtra("time", 0));
		view = controller.get();
		controller.setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(surface);
			}
		};
		// camView exists only after setup, so the fake surface is fitted afterwards.
		// surfaceChanged gives the view the bitmap's 320x240 size.
		view.camView.surHolder = holder;
		view.camView.surfaceCreated(holder);
		view.camView.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
		// Starting the clock here means the first idle() advances only by the time spent since the
		// activity was opened.
		clock = System.currentTimeMillis();
		return id;
	}

	/**
	 * Toasts are cleared so the latest one comes from this click. The button staying enabled shows
	 * that no connection attempt was started.
	 */
	private void assertRefused(DefaultPW pw, int message) {
		ShadowToast.reset();
		pw.findViewById(R.id.default_pw_connect).performClick();
		assertEquals(ctx.getString(message), ShadowToast.getTextOfLatestToast().toString().trim());
		assertTrue(pw.findViewById(R.id.default_pw_connect).isEnabled());
	}

	private void waitForAlert(int message) throws InterruptedException {
		String want = ctx.getString(message);
		// String.valueOf keeps a dialog without a message from throwing while polling.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim().equals(want));
	}

	private String viewPwd(int id) {
		DatabaseHelper h = new DatabaseHelper(ctx);
		Cursor c = h.query(id);
		c.moveToFirst();
		// Column 5 is view_pwd, the field open() stores the password in.
		String pwd = c.getString(5);
		c.close();
		h.close();
		return pwd;
	}

	/** A frame has been shown and the timer has shown the mode icon. */
	private boolean playing() {
		// _imgLenDisp above zero means a frame has been drawn, not only received.
		return view.camView._imgLenDisp > 0 && view.findViewById(R.id.cameraview_mode).isShown();
	}

	private int iconRes() {
		return shadowOf(((ImageView) view.findViewById(R.id.cameraview_mode)).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Runs the main looper with its clock following real time, in which the stand-in works. */
	private void idle() {
		long now = System.currentTimeMillis();
		// The looper is advanced by the real milliseconds that have passed. After a 50 ms sleep,
		// for example, posted timers fire about 50 ms later, just as they would on a device.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		clock = now;
	}

	/** Polls while the stand-in's threads work, letting the main looper's clock follow real time. */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Ten-second limit; the assert below fails the test once it has passed.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives the connection threads time to work between polls.
			Thread.sleep(50);
		}
	}
}
