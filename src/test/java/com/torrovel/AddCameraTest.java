/*
 * Robolectric tests that drive the camera screens as a user would. They go from a launcher with no
 * camera through Initial and SignIn to AddCamera, adding a camera by manual entry, LAN search or
 * QR scan, then check the stored row and the list. path records each activity started; follow
 * builds the one the top activity asked for; closeAllAndExpectListed hands each RESULT_OK back
 * down to the launcher. Refusals are read from the latest AlertDialog, and the list test seeds
 * rows and album files to check thumbnails and deletion in edit mode.
 */
package com.torrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braroza.plugcam.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a camera the three ways SignIn offers, AddCamera's refusals, the camera list. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
	/** The screens open from the launcher to the one on top. */
	private final List<Activity> path = new ArrayList<>();

	@Before
	public void reset() {
		// MyCamera's static flags are set here so a test never inherits what an earlier test left
		// in them.
		MyCamera.checkLock = false;
		MyCamera.isPageChanged = true;
		MyCamera.isCloseApp = true;
		MyCamera.noCamera = false;
	}

	@After
	public void clearPicture() {
		// Only the QR test sets this property, pointing CaptureActivity at a PNG; clearing it
		// keeps that picture away from later tests.
		System.clearProperty(CaptureActivity.PROPERTY_IMAGE);
	}

	@Test
	public void manualAddSavesTheIdHalvesAndPassword() {
		SignIn signIn = openSignIn();
		signIn.findViewById(R.id.ImageButton02).performClick();
		AddCamera add = (AddCamera) follow();
		// The name has spaces around it and the id is lower case, to check that both get cleaned
		// before saving.
		connect(add, " Porch ", "lancam01q7w3e5r9", "lanpass1");

		Cursor c = new DatabaseHelper(add).loadAllName();
		// Two rows: the placeholder plus the new camera.
		assertEquals(2, c.getCount());
		c.moveToLast();
		// The name is stored trimmed, and the id is stored upper-cased and split into 8-character
		// halves in dev_id and dev_pwd; the password goes into view_pwd.
		assertEquals("Porch", c.getString(1));
		assertEquals("LANCAM01", c.getString(2));
		assertEquals("Q7W3E5R9", c.getString(3));
		assertEquals("lanpass1", c.getString(5));
		closeAllAndExpectListed("Porch", "LANCAM01Q7W3E5R9");
	}

	@Test
	public void lanSearchPickOpensAddCameraWithTheId() {
		SignIn signIn = openSignIn();
		signIn.findViewById(R.id.ImageButton01).performClick();
		SearchCamera search = (SearchCamera) follow();
		// Scanning finishes asynchronously; the rescan button being enabled again is taken as the
		// end of the scan.
		StartTest.waitFor(() -> search.findViewById(R.id.search_rescan).isEnabled());
		ListView found = search.findViewById(R.id.list);
		int pick = -1;
		// Looks the row up by its title rather than assuming its position in the results.
		for (int i = 0; i < found.getAdapter().getCount(); i++)
			if ("LANCAM01".equals(((Map<?, ?>) found.getAdapter().getItem(i)).get("title")))
				pick = i;
		assertTrue("LAN camera listed", pick >= 0);
		// getView builds the row, since the list may not have a laid-out child at that position.
		found.performItemClick(found.getAdapter().getView(pick, null, found), pick, pick);
		AddCamera add = (AddCamera) follow();
		// The list title held only the first half, yet AddCamera is expected to get the full
		// 16-character id.
		assertEquals("LANCAM01Q7W3E5R9", text(add, R.id.addcamera_editId));
		connect(add, "Hall", null, "lanpass1");
		closeAllAndExpectListed("Hall", "LANCAM01Q7W3E5R9");
	}

	@Test
	public void qrScanOpensAddCameraWithTheScannedId() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
		// Encodes the id into a 240×240 QR PNG in the cache directory.
		MatrixToImageWriter.writeToPath(new QRCodeWriter().encode("RLLEXJ61L0Z0Z1V6", BarcodeFormat.QR_CODE, 240, 240),
				"PNG", png.toPath());
		System.setProperty(CaptureActivity.PROPERTY_IMAGE, png.getPath());
		SignIn signIn = openSignIn();
		signIn.findViewById(R.id.imageButton1).performClick();
		// The first follow opens the scanner; the second opens the AddCamera it starts after
		// decoding.
		follow();
		AddCamera add = (AddCamera) follow();
		assertEquals("RLLEXJ61L0Z0Z1V6", text(add, R.id.addcamera_editId));
		connect(add, "Yard", null, "rlypass3");
		closeAllAndExpectListed("Yard", "RLLEXJ61L0Z0Z1V6");
	}

	@Test
	public void addCameraRefusesEachFaultWithItsOwnMessage() {
		// With two cameras stored, the table holds three rows, counting the placeholder.
		StartTest.addCamera("Front", "LANCAM01Q7W3E5R9");
		StartTest.addCamera("Camera 3", "P2PCAM02T4Y6U8I0");
		AddCamera add = Robolectric.buildActivity(AddCamera.class).setup().get();

		refused(add, "Back", "", "pw", add.getString(R.string.manual_id_empty));
		refused(add, "Back", "RLYCAM03", "pw", add.getString(R.string.manual_16_characters));
		// A lower-case copy of a stored id still counts as taken, since ids are compared after
		// upper-casing.
		refused(add, "Back", "lancam01q7w3e5r9", "pw", add.getString(R.string.tips_idalreadyexist));
		refused(add, "Back", "RLLEXJ61L0Z0Z1V6", "", add.getString(R.string.manual_password_empty));
		// The name check ignores case, so "fRONT" clashes with "Front", and the message quotes the
		// name as typed.
		refused(add, "fRONT", "RLLEXJ61L0Z0Z1V6", "pw", add.getString(R.string.chan_name) + " fRONT "
				+ add.getString(R.string.already_exists));
		// None of the refusals wrote a row: still the placeholder plus two cameras.
		assertEquals(3, new DatabaseHelper(add).loadAllName().getCount());

		// no name: "<cameras label> <rows>", moved on past a taken number
		connect(add, "", "RLLEXJ61L0Z0Z1V6", "pw");
		Cursor c = new DatabaseHelper(add).loadAllName();
		c.moveToLast();
		// With three rows the first try is the label followed by 3, which the second stored camera
		// already has, so the name becomes the label followed by 4.
		assertEquals(add.getString(R.string.menu_btn_cameras) + " 4", c.getString(1));
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
	}

	@Test
	public void listShowsCamerasAndEditModeDeletesTheChecked() throws Exception {
		StartTest.addCamera("Lobby", "LANCAM01Q7W3E5R9");
		StartTest.addCamera("Garage", "OFFCAM04G5H6J7K8");
		// The album folder carries the camera's name. It gets two photos of different widths and a
		// non-photo file.
		File album = new File(Environment.getExternalStorageDirectory(), "TORROVEL/Lobby");
		album.mkdirs();
		jpeg(new File(album, "M20250102_000000.jpg"), 40);
		jpeg(new File(album, "M20241231_235959.jpg"), 20);
		new File(album, "tmp.txt").createNewFile();
		MyCamera list = Robolectric.buildActivity(MyCamera.class).setup().get();
		ListView lv = list.findViewById(R.id.list);

		assertEquals(2, lv.getAdapter().getCount());
		View lobby = row(lv, 0);
		assertEquals("Lobby", text(lobby, R.id.title));
		assertEquals("LANCAM01Q7W3E5R9", text(lobby, R.id.camera_id));
		// The 40 px photo is the one whose file name sorts last, and it is the one expected as the
		// thumbnail.
		assertEquals(40, ((BitmapDrawable) ((ImageView) lobby.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());
		assertEquals("Garage", text(row(lv, 1), R.id.title));
		// Garage has no album folder; its row's image is expected to be the drawable camera_icon3.
		assertEquals(R.drawable.camera_icon3, MyCamera.dlist.get(1).get("img"));
		assertEquals(View.GONE, lobby.findViewById(R.id.checkDeleteBox).getVisibility());

		list.findViewById(R.id.camera_edit).performClick();
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.checkDeleteBox).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.mycamera_delete).getVisibility());
		// In edit mode a row click ticks its checkbox instead of opening the camera.
		lv.performItemClick(row(lv, 0), 0, 0);
		list.findViewById(R.id.mycamera_delete).performClick();
		confirmDelete(list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Garage", text(row(lv, 0), R.id.title));
		assertEquals(list.getString(R.string.tips_del3), ShadowToast.getTextOfLatestToast());
		// Placeholder plus Garage remain.
		assertEquals(2, new DatabaseHelper(list).loadAllName().getCount());

		// Cancel leaves edit mode and hides both the delete button and the checkboxes.
		list.findViewById(R.id.mycamera_cancel).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.mycamera_delete).getVisibility());
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.checkDeleteBox).getVisibility());

		list.findViewById(R.id.camera_edit).performClick();
		lv.performItemClick(row(lv, 0), 0, 0);
		list.findViewById(R.id.mycamera_delete).performClick();
		confirmDelete(list);
		// Deleting the last camera sends the list to Initial.
		assertEquals(Initial.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/** Launcher with no camera → Initial → Add → SignIn. */
	private SignIn openSignIn() {
		// With only the placeholder row stored, MyCamera asks for Initial, which follow then
		// starts.
		path.add(Robolectric.buildActivity(MyCamera.class).setup().get());
		follow().findViewById(R.id.initial_add).performClick();
		return (SignIn) follow();
	}

	/** Starts the screen the top one asked for, as Android would. */
	private Activity follow() {
		// The intent the top screen started; null fails the test.
		Intent intent = shadowOf(path.get(path.size() - 1)).getNextStartedActivity();
		assertNotNull(intent);
		try {
			// The class comes from the intent's component, and the activity is built with that
			// same intent so its extras arrive.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			path.add(Robolectric.buildActivity(type, intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Runs work the new screen posted to the main looper before the caller looks at it.
		idle();
		return path.get(path.size() - 1);
	}

	/** Each screen on the way closes with RESULT_OK into the one below; the launcher lists the camera. */
	private void closeAllAndExpectListed(String name, String id) {
		// Walks from the top screen down to index 1, so the launcher at index 0 receives the last
		// result.
		for (int i = path.size() - 1; i > 0; i--) {
			Activity child = path.get(i);
			assertTrue(child.getClass().getSimpleName() + " closes", child.isFinishing());
			assertEquals(child.getClass().getSimpleName(), Activity.RESULT_OK, shadowOf(child).getResultCode());
			// Delivers the child's result to the screen below, as onActivityResult would on a
			// device, with the child's own intent standing for the request.
			shadowOf(path.get(i - 1)).receiveResult(child.getIntent(), Activity.RESULT_OK, shadowOf(child).getResultIntent());
		}
		ListView lv = path.get(0).findViewById(R.id.list);
		// The launcher should list exactly the one camera added.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(name, text(row(lv, 0), R.id.title));
		assertEquals(id, text(row(lv, 0), R.id.camera_id));
	}

	/** Types the fields given (null leaves one as it is), clicks Connect and waits for the screen to close. */
	private void connect(AddCamera add, String name, String id, String pw) {
		type(add, name, id, pw);
		add.findViewById(R.id.addcamera_connect).performClick();
		// Saving may finish after the click returns, so this waits until the screen is finishing.
		StartTest.waitFor(add::isFinishing);
	}

	private void refused(AddCamera add, String name, String id, String pw, String message) {
		type(add, name, id, pw);
		add.findViewById(R.id.addcamera_connect).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString().trim());
		// The negative button closes the dialog; the screen must stay open for the next try.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(add.isFinishing());
	}

	private static void type(AddCamera add, String name, String id, String pw) {
		int[] fields = { R.id.addcamera_editName, R.id.addcamera_editId, R.id.addcamera_editPass };
		String[] values = { name, id, pw };
		for (int i = 0; i < 3; i++)
			if (values[i] != null)
				((EditText) add.findViewById(fields[i])).setText(values[i]);
	}

	private static void confirmDelete(Activity list) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.tips_delete), shadowOf(dialog).getMessage().toString().trim());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A camera row as AddCamera writes it. */

	private static void jpeg(File file, int width) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a width×10 JPEG; the width tells photos apart once they are decoded.
			Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static View row(ListView lv, int position) {
		idle();
		View child = lv.getChildAt(position);
		// Falls back to building the row from the adapter when the list has no laid-out child at
		// that position.
		return child != null ? child : lv.getAdapter().getView(position, null, lv);
	}

	private static String text(Object parent, int id) {
		// The parent may be an activity or a view, and both offer findViewById.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void idle() {
		// Runs everything queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
