/*
 * Robolectric tests of the photo albums under TORROVEL in external storage: the album list, the
 * album grid and the full-screen gallery. They cover listing, thumbnails, selection, deletion,
 * sharing and pinch zoom. setUp swaps Libcore.os for a forwarding wrapper so a read-only open of a
 * missing file fails with ENOENT as on a device, and tearDown restores it. album writes JPEG
 * fixtures with set widths and modification times, so a test can tell which photo a view shows
 * from its bitmap width.
 */
package com.torrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braroza.plugcam.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Albums (MyLibrary), album grid (PhotoView) and gallery (PhotoGallery). */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	/**
	 * The TORROVEL folder that holds one subfolder per album.
	 */
	private File root;
	private Os os;

	@Before
	public void setUp() {
		// Host's part: Robolectric's open() takes the file mode for the flags and so creates any
		// missing file it is asked to read (BitmapFactory.decodeFile of a deleted photo); a device
		// answers ENOENT.
		os = Libcore.os;
		Libcore.os = new ForwardingOs(os) {
			@Override
			public FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
				// Only read-only opens of missing paths are refused; writes still create their
				// files.
				if ((flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY && !new File(path).exists())
					throw new ErrnoException("open", OsConstants.ENOENT);
				return super.open(path, flags, mode);
			}
		};
		// Reports storage as mounted so the screens look at the album folders at all.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = new File(Environment.getExternalStorageDirectory(), "TORROVEL");
		MyCamera.isPageChanged = true;
		// MyCamera's static flags are set here so a test never inherits an earlier test's values.
		MyCamera.isCloseApp = false;
	}

	@After
	public void tearDown() {
		Libcore.os = os;
	}

	/** Writes TORROVEL/name with the photos oldest first (photo i is (i+1)*10 px wide) and tmp.txt just before the newest, as snapshots do. */
	private File[] album(String name, String... photos) throws Exception {
		File dir = new File(root, name);
		dir.mkdirs();
		// A fixed base time; photo i is stamped t + i × 10 000 ms.
		long t = 1_600_000_000_000L;
		File[] files = new File[photos.length];
		for (int i = 0; i < photos.length; i++) {
			// Photo widths are 10, 20, 30 px… in argument order.
			Bitmap bm = Bitmap.createBitmap((i + 1) * 10, 30, Bitmap.Config.ARGB_8888);
			files[i] = new File(dir, photos[i]);
			try (FileOutputStream out = new FileOutputStream(files[i])) {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			files[i].setLastModified(t + i * 10_000);
		}
		File tmp = new File(dir, "tmp.txt");
		try (FileWriter w = new FileWriter(tmp)) {
			w.write("LANCAM01Q7W3E5R9");
		}
		// For example, with three photos tmp.txt gets t + 15 000, between the second photo (t + 10
		// 000) and the third (t + 20 000).
		tmp.setLastModified(t + photos.length * 10_000 - 15_000);
		return files;
	}

	private static void answerYes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the deletion triggered by the button finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, String title) {
		// Only laid-out children are searched; the result is null when no visible row has the
		// title.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (((TextView) v.findViewById(R.id.title)).getText().toString().equals(title))
				return v;
		}
		return null;
	}

	@Test
	public void albumRowsAndDelete() throws Exception {
		// The folder name uses (s) and (bs), and the row title is expected to show them as / and \
		// followed by the photo count.
		album("Gate(s)A(bs)B", "M2.jpg", "M9.jpg", "M1.jpg");
		album("Door", "M1.jpg");
		MyLibrary lib = Robolectric.buildActivity(MyLibrary.class).setup().get();
		ListView list = lib.findViewById(R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getChildCount());
		View gate = row(list, "Gate/A\\B(3)");
		assertNotNull(gate);
		// The row's camera line is expected to be tmp.txt's content plus a newline.
		assertEquals("LANCAM01Q7W3E5R9\n", ((TextView) gate.findViewById(R.id.camera_id)).getText().toString());
		// thumbnail of the name that sorts last: M9.jpg, the 20 px wide one
		ImageView img = gate.findViewById(R.id.img);
		assertEquals(20, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		assertNotNull(row(list, "Door(1)"));

		lib.findViewById(R.id.library_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		gate = row(list, "Gate/A\\B(3)");
		// In edit mode the click ticks the row instead of opening the album.
		list.performItemClick(gate, list.indexOfChild(gate), 0);
		lib.findViewById(R.id.library_delete).performClick();
		answerYes();
		// The whole folder goes, while the other album stays intact.
		assertFalse(new File(root, "Gate(s)A(bs)B").exists());
		assertTrue(new File(root, "Door/M1.jpg").exists());
		assertEquals(1, list.getAdapter().getCount());
		assertNotNull(row(list, "Door(1)"));
	}

	@Test
	public void albumDeleteAfterAnotherFolderWentAway() throws Exception {
		album("Gate", "M1.jpg");
		album("Door", "M1.jpg");
		MyLibrary lib = Robolectric.buildActivity(MyLibrary.class).setup().get();
		ListView list = lib.findViewById(R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		lib.findViewById(R.id.library_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Row order is not assumed: the first row's name is read, and the other name is worked out
		// from it.
		String first = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString().replace("(1)", "");
		String second = first.equals("Gate") ? "Door" : "Gate";
		list.performItemClick(list.getChildAt(1), 1, 0);
		lib.findViewById(R.id.library_delete).performClick();
		// the first row's folder is moved away before the answer
		assertTrue(new File(root, first).renameTo(new File(root.getParentFile(), first)));
		answerYes();
		// The checked album is still deleted although the other row's folder has vanished, and the
		// moved folder is left alone.
		assertFalse(new File(root, second).exists());
		assertTrue(new File(root.getParentFile(), first + "/M1.jpg").exists());
	}

	@Test
	public void gridOfAlbumWithoutFolderEntersEditMode() throws Exception {
		// The Hall folder is never created.
		Intent intent = new Intent().putExtra("path", new File(root, "Hall").getPath()).putExtra("name", "Hall");
		PhotoView pv = Robolectric.buildActivity(PhotoView.class, intent).setup().get();
		GridView grid = pv.findViewById(R.id.gridview);
		StartTest.waitFor(() -> grid.getAdapter() != null);
		pv.findViewById(R.id.photo_edit).performClick();
		assertEquals(View.VISIBLE, pv.findViewById(R.id.photo_delete).getVisibility());
		pv.findViewById(R.id.photo_delete).performClick();
		// Delete with nothing selected leaves an empty grid without any dialog to answer.
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void gridSelectDeleteAndOpen() throws Exception {
		// Names run against times, so the later check that grid position 1 removes photos[1] holds
		// only for an order by modification time, where photos[1] is in the middle.
		File[] photos = album("Gate", "M3.jpg", "M1.jpg", "M2.jpg");
		Intent intent = new Intent().putExtra("path", photos[0].getParent()).putExtra("name", "Gate");
		PhotoView pv = Robolectric.buildActivity(PhotoView.class, intent).setup().get();
		GridView grid = pv.findViewById(R.id.gridview);
		StartTest.waitFor(() -> grid.getChildCount() == 3);

		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent open = shadowOf(pv).getNextStartedActivity();
		assertEquals(PhotoGallery.class.getName(), open.getComponent().getClassName());
		// Outside edit mode a tap opens the gallery at the tapped position, with the album folder
		// as path.
		assertEquals(1, open.getIntExtra("position", -1));
		assertEquals(photos[0].getParent(), open.getStringExtra("path"));

		pv.findViewById(R.id.photo_edit).performClick();
		// Waits until edit mode has made the cells clickable.
		StartTest.waitFor(() -> grid.getChildAt(1).isClickable());
		grid.getChildAt(1).performClick();
		// a rebind keeps the selected marker (red circle)
		Drawable marked = ((ImageView) grid.getChildAt(1)).getDrawable();
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		// Waits for the rebound drawable, then reads a pixel of it that should lie in the red
		// marker.
		StartTest.waitFor(() -> ((ImageView) grid.getChildAt(1)).getDrawable() != marked);
		assertEquals(Color.RED, ((BitmapDrawable) ((ImageView) grid.getChildAt(1)).getDrawable()).getBitmap().getPixel(15, 3));
		pv.findViewById(R.id.photo_delete).performClick();
		answerYes();
		// The grid reloads asynchronously after the deletion.
		StartTest.waitFor(() -> grid.getAdapter().getCount() == 2);
		assertTrue(photos[0].exists());
		assertFalse(photos[1].exists());
		assertTrue(photos[2].exists());
	}

	private static MotionEvent touch(int action, float... xs) {
		int n = xs.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		long now = SystemClock.uptimeMillis();
		// Builds one event with a pointer per x value, ids 0 upward, all at y 100.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void galleryShareAndZoom() throws Exception {
		File[] photos = album("Gate", "M3.jpg", "M1.jpg", "M2.jpg");
		Intent intent = new Intent().putExtra("path", photos[0].getParent()).putExtra("position", 2);
		ActivityController<PhotoGallery> c = Robolectric.buildActivity(PhotoGallery.class, intent).setup();
		PhotoGallery gal = c.get();
		MyGallery gallery = gal.findViewById(R.id.gallery);
		shadowOf(Looper.getMainLooper()).idle();
		// Compared modulo 3, the photo count, so an adapter that repeats its three items still
		// passes.
		assertEquals(2, gallery.getSelectedItemPosition() % 3);

		gal.findViewById(R.id.gallery_share).performClick();
		Intent chooser = shadowOf(gal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The shared stream is photos[2], the photo at the position the gallery was opened with.
		assertEquals(Uri.fromFile(photos[2]), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// the mail app covers the gallery, then the user comes back
		c.pause().stop();
		// Leaving for the mail app must neither finish the gallery nor set isCloseApp.
		assertFalse(gal.isFinishing() || MyCamera.isCloseApp);
		c.restart().resume();

		MyImageView selected = (MyImageView) gallery.getSelectedView();
		// 300 ms lets the 200 ms refit from onSizeChanged run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		int width = selected.getWidth();
		float scale = selected.getScale();
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		// A second finger goes down at x 150, 50 px from the first; the move spreads them to 60
		// and 250, 190 px apart, which reads as a zoom in.
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150));
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 250));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The pinch widens the selected view, and its onSizeChanged refit raises the scale.
		assertTrue(selected.getWidth() > width);
		assertTrue(selected.getScale() > scale);
	}

	@Test
	public void galleryOfPlainFileCloses() throws Exception {
		File[] photos = album("Gate", "M1.jpg");
		// The path names a file rather than a folder, and the gallery is expected to close.
		PhotoGallery gal = Robolectric.buildActivity(PhotoGallery.class, new Intent().putExtra("path", photos[0].getPath())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gal.isFinishing());
	}

	@Test
	public void galleryDeleteUntilEmpty() throws Exception {
		File[] photos = album("Gate", "M3.jpg", "M1.jpg", "M2.jpg");
		// Opened at position 1, so the first delete removes photos[1].
		Intent intent = new Intent().putExtra("path", photos[0].getParent()).putExtra("position", 1);
		PhotoGallery gal = Robolectric.buildActivity(PhotoGallery.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		gal.findViewById(R.id.gallery_edit).performClick();
		gal.findViewById(R.id.gallery_delete).performClick();
		answerYes();
		assertTrue(photos[0].exists());
		assertFalse(photos[1].exists());
		assertTrue(photos[2].exists());
		assertFalse(gal.isFinishing());
		// Two more deletes clear the remaining photos.
		for (int i = 0; i < 2; i++) {
			gal.findViewById(R.id.gallery_delete).performClick();
			answerYes();
		}
		assertFalse(photos[0].exists() || photos[2].exists());
		assertTrue(gal.isFinishing());
		// Emptying the album closes the gallery with result code 9.
		assertEquals(9, shadowOf(gal).getResultCode());
		// tmp.txt is not a photo and survives the emptying of the album.
		assertTrue(new File(photos[0].getParent(), "tmp.txt").exists());
	}
}
