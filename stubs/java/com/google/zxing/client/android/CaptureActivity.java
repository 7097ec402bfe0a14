/*
 * Stand-in for the scanner screen of the ZXing barcode app, which is not available as a library.
 * The phone camera is replaced by a picture file: the QR code is read from the image named by the
 * system property "capture.image". Its text goes to AddCamera as KEY_CAMERA_ID, and AddCamera's
 * result is passed back to the caller. No picture, or no code in it: RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torrovel.AddCamera;

import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
	public static final String PROPERTY_IMAGE = "capture.image";
	private static final String TAG = "CaptureActivity";
	private static final int REQ_ADD_CAMERA = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			return; // AddCamera was started already

		String text = decode(System.getProperty(PROPERTY_IMAGE));
		if (text == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		Intent intent = new Intent(this, AddCamera.class);
		intent.putExtra("KEY_CAMERA_ID", text);
		startActivityForResult(intent, REQ_ADD_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_ADD_CAMERA) {
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * The text of the QR code in the picture at path, or null when there is no picture or no code.
	 */
	private static String decode(String path) {
		if (path == null || path.length() == 0)
			return null;
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			Log.w(TAG, "no picture at " + path);
			return null;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();

		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			// This stub looks only for QR codes, unlike the ZXing scanner app, which by default
			// also reads other formats such as 1D product barcodes and Data Matrix.
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			return result.getText();
		} catch (Exception e) {
			Log.w(TAG, "no QR code in " + path + ": " + e);
			return null;
		}
	}
}
