/*
 * Starts the app the way a launcher would, then follows each screen it starts, building one
 * activity after another until one starts nothing more. Only the last activity reached is
 * inspected: the texts of its visible views are printed depth-first, and its decor view is drawn
 * into a PNG.
 */
package com.torrovel;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


/**
 * The start: plays the host's part (Robolectric), launches the manifest's launcher activity as
 * Android does, follows the screens it opens, prints the texts shown and writes target/screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// get(0) throws if the manifest declares no launcher activity for this package; if it
		// declares several, the first match is used.
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
		intent.setClassName(context, launcher.activityInfo.name);
		Activity activity = null;
		// The loop ends when getNextStartedActivity gives null; an intent with no component, such
		// as an implicit one, also ends it. After the loop, activity holds the last screen built.
		while (intent != null && intent.getComponent() != null) {
			System.out.println("== " + intent.getComponent().getClassName());
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Running the main looper for up to 2 s of posted and delayed work lets a screen that
			// starts the next one from a handler be followed too.
			ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
			intent = shadowOf(activity).getNextStartedActivity();
		}
		printTexts(activity.getWindow().getDecorView());
		View root = activity.getWindow().getDecorView();
		// The bitmap size is the decor view's size after setup() laid it out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			// The quality value has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE hides its whole subtree, so nothing below it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped; subclasses such as EditText and Button also match, so their
		// texts print too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
