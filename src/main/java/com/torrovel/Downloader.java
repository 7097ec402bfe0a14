/*
 * Downloads one file over plain HTTP from the host in AppConst.AC_STR_MASTER1 into external
 * storage, replacing any earlier copy. It reports success only when the answer is 200 and the body
 * was copied to the end. The writing flag marks the point after which a failure leaves a file
 * behind that must be deleted.
 */
package com.torrovel;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one file of a camera vendor's folder on the master server into the folder that also
 * holds table.txt: http://<master>/<dir>/<file> is saved as TORROVEL/com/<file>.
 */
public class Downloader {
	private static final String TAG = "Downloader";
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Returns true once the whole file is saved. On any failure a partly written file is removed.
	 */
	public boolean DownloadFromUrl(String dir, String file) {
		// The target is built before the try so the catch block can delete it.
		File target = new File(Environment.getExternalStorageDirectory() + "/TORROVEL/com/" + file);
		HttpURLConnection conn = null;
		boolean writing = false;
		try {
			URL url = new URL("http://" + AppConst.AC_STR_MASTER1 + "/" + dir + "/" + file);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// Any status but 200, redirects included, counts as failure. Nothing is written, so an
			// earlier copy stays as it was.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "download " + url + ": HTTP " + conn.getResponseCode());
				return false;
			}

			// Creates the folder when it is missing. The mkdirs result is ignored, so a failure
			// here shows up when FileOutputStream opens the file.
			target.getParentFile().mkdirs();
			// Set before the stream is opened, so any failure from here on, including the open
			// itself, removes the target.
			writing = true;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[4096];
				int n;
				// Copies in 4096-byte chunks until read returns -1 at the end of the body.
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			Log.w(TAG, "download " + dir + "/" + file + " failed: " + e);
			if (writing)
				target.delete();
			return false;
		} finally {
			// Disconnect runs on every path, including the early non-200 return.
			if (conn != null)
				conn.disconnect();
		}
	}
}
