/*
 * Wraps three small Android calls the screens share: a short toast, an alert whose single button
 * only dismisses it, and a check of the connectivity service's active network.
 */
package com.torrovel;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Small helpers shared by the screens: a short toast, a one-button alert and a network check.
 */
public class ActivityUtil {

	public static void openToast(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a dialog with the message and one button that only closes it. An empty title leaves
	 * the dialog without a title bar.
	 */
	public static void showAlert(Context context, String title, CharSequence message, CharSequence button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null or empty title skips setTitle, so the dialog shows no title bar.
		if (title != null && title.length() > 0)
			builder.setTitle(title);
		builder.setMessage(message);
		// A null listener means the button does nothing beyond closing the dialog.
		builder.setPositiveButton(button, null);
		builder.show();
	}

	/**
	 * True when the system reports an active network that is connected.
	 */
	public static boolean checkNetworkAvailble(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When the connectivity service cannot be obtained, the device counts as offline.
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the call gives null, which also counts as offline.
		return info != null && info.isConnected();
	}
}
