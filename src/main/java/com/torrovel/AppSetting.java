/*
 * Settings screen that shows the saved passcode-lock state and background skin, lets the user pick
 * one of six skins, and hands navigation choices back to its caller as result codes. onStart
 * reloads the saved app_setting row through updateAppSetting, which fills id, lock and colorIndex;
 * bgSkinOnClick then uses colorIndex to mark the current skin and id to address its database
 * update. The static isBackBtn flag is set before the screen's own exits and child launches, so
 * onStop can tell those apart from the screen being hidden some other way. In that other case,
 * onStop stops and disconnects the shared camera, sets MyCamera.isCloseApp and finishes. The
 * Camera, Library and About buttons act only while MyCamera.isPageChanged is true; onStart clears
 * that flag and onStop sets it.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braroza.plugcam.R;

public class AppSetting extends Activity {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * which child screen answered.
	 */
	public static final int RESULT_REQ_CODE_ABOUT = 1;
	public static final int RESULT_REQ_CODE_PASSCODE = 2;

	/* member variables */
	// Camera
	private Camera curCamera;

	// skin seleced
	private int colorIndex = 0;
	// row id of the app setting
	private int id;
	// passcode lock
	private int lock;
	// back button event
	private static boolean isBackBtn = false;

	/* components on GUI */
	private TextView tvPassLock;
	private Button btnPassLock;
	private Button btnBgColor;
	private Button btnBack;
	private ImageButton btnCamera;
	private ImageButton btnLibrary;
	private ImageButton btnAbout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout must be set before findViews, because findViewById searches only the inflated
		// content.
		setContentView(R.layout.appsetting);
		findViews();
		setListensers();
	}

	private void setListensers() {
		// Listeners for Buttons
		btnBack.setOnClickListener(btnBackListener);
		btnCamera.setOnClickListener(btnCameraListener);
		btnLibrary.setOnClickListener(btnLibraryListener);
		btnAbout.setOnClickListener(btnAboutListener);
	}

	private void findViews() {
		tvPassLock = (TextView) findViewById(R.id.textView2);
		btnBack = (Button) findViewById(R.id.appsetting_back);
		btnCamera = (ImageButton) findViewById(R.id.appsetting_camera);
		btnLibrary = (ImageButton) findViewById(R.id.appsetting_library);
		btnAbout = (ImageButton) findViewById(R.id.appsetting_about);
	}

	/**
	 * isBackBtn is set first so the onStop caused by the child covering this screen does not tear
	 * down the camera.
	 */
	public void passLockOnClick(View v) {
		isBackBtn = true;
		Intent intent = new Intent(this, PassLockSetting.class);
		startActivityForResult(intent, RESULT_REQ_CODE_PASSCODE);
	}

	public void bgSkinOnClick(View v) {
		// The dialog is created before the button listeners so each listener can dismiss it after
		// a choice.
		final AlertDialog builder = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.skin, (ViewGroup) findViewById(R.id.skin_layout));
		final Button[] skinButtons = { (Button) layout.findViewById(R.id.skin_button1),
				(Button) layout.findViewById(R.id.skin_button2), (Button) layout.findViewById(R.id.skin_button3),
				(Button) layout.findViewById(R.id.skin_button4), (Button) layout.findViewById(R.id.skin_button5),
				(Button) layout.findViewById(R.id.skin_button6) };

		// The bound of 6 matches the six skin buttons and the six AppSkin drawables; colorIndex
		// here is the value loaded in onStart or the last pick, so exactly one button shows the
		// "V" mark.
		for (int i = 0; i < 6; i++) {

			skinButtons[i].setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The clicked button's id picks both the drawable and the index; the final
					// else covers skin_button6, so any unmatched id falls to the sixth skin.
					int id = v.getId();
					int color = AppSkin.skin1;
					if (id == R.id.skin_button1) {
						color = AppSkin.skin1;
						colorIndex = 0;
					} else if (id == R.id.skin_button2) {
						color = AppSkin.skin2;
						colorIndex = 1;
					} else if (id == R.id.skin_button3) {
						color = AppSkin.skin3;
						colorIndex = 2;
					} else if (id == R.id.skin_button4) {
						color = AppSkin.skin4;
						colorIndex = 3;
					} else if (id == R.id.skin_button5) {
						color = AppSkin.skin5;
						colorIndex = 4;
					} else {
						color = AppSkin.skin6;
						colorIndex = 5;
					}

					// Show selected color at background
					LinearLayout background = (LinearLayout) findViewById(R.id.appsetting_layout);
					// The stored colour value is a drawable resource id, so it is applied directly
					// as the background resource.
					background.setBackgroundResource(color);

					// Write selected color at database
					ContentValues contentValue = new ContentValues();
					contentValue.put("color", color);
					try {
						// The row is addressed by the id read in updateAppSetting; an exception
						// here is caught and ignored, and the dialog still closes.
						DatabaseHelper2.update(AppSetting.this, "app_setting", contentValue, AppSetting.this.id);
					} catch (Exception e) {

					}
					builder.dismiss();
				}

			});
			/*
			 * Write V at selected color button
			 */
			if (i == colorIndex)
				skinButtons[i].setText("V");
			else
				skinButtons[i].setText("");
		}

		Button back = (Button) layout.findViewById(R.id.skin_back);

		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				builder.dismiss();
			}

		});

		builder.setView(layout);
		// Being cancelable lets the back key close the dialog without changing the skin.
		builder.setCancelable(true);
		builder.show();

	}

	/**
	 * Reads the first row from loadAllName, where column 0 is the row id, column 1 the lock flag
	 * and column 3 the skin drawable id. The drawable is mapped back to colorIndex, and any value
	 * not equal to skin1 through skin5 maps to index 5.
	 */
	private void updateAppSetting() {
		// load saved App Setting, acctually it should be only one item.
		DatabaseHelper2 helper = new DatabaseHelper2(this);
		Cursor cursor = null;
		try {

			cursor = helper.loadAllName();
			if (cursor != null) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
				lock = cursor.getInt(1);
				int color = cursor.getInt(3);

				// Show selected color at background
				if (color == AppSkin.skin1)
					colorIndex = 0;
				else if (color == AppSkin.skin2)
					colorIndex = 1;
				else if (color == AppSkin.skin3)
					colorIndex = 2;
				else if (color == AppSkin.skin4)
					colorIndex = 3;
				else if (color == AppSkin.skin5)
					colorIndex = 4;
				else
					colorIndex = 5;

				LinearLayout background = (LinearLayout) findViewById(R.id.appsetting_layout);
				background.setBackgroundResource(color);
				// A lock value of 0 shows the off text in black; any other value shows the on text
				// in the view's existing colour.
				if (lock == 0) {
					tvPassLock.setText(getText(R.string.settings_radiobtn_off).toString());
					tvPassLock.setTextColor(Color.BLACK);
				} else {
					tvPassLock.setText(getText(R.string.settings_radiobtn_on).toString());
				}
			}
		} catch (Exception e) {

		}
		// The cursor is closed after the try block, so it is released even when reading a column
		// throws.
		if (cursor != null)
			cursor.close();
		helper.close();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on every start lets the lock text reflect a change made in the passcode
		// screen.
		updateAppSetting();
		// Update isPageChanged
		MyCamera.isPageChanged = false;
	}

	/* Listeners for Buttons */
	private View.OnClickListener btnBackListener = new View.OnClickListener() {
		public void onClick(View v) {
			isBackBtn = true;
			// No result is set, so the caller receives the default RESULT_CANCELED.
			finish();
		}
	};
	private View.OnClickListener btnAboutListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Camera connection change to About
			if (MyCamera.isPageChanged) {
				isBackBtn = true;
				Intent intent = new Intent(AppSetting.this, DlgAbout.class);
				startActivityForResult(intent, RESULT_REQ_CODE_ABOUT);
			}
		}
	};
	private View.OnClickListener btnCameraListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Camera connection change to MyCamera
			if (MyCamera.isPageChanged) {
				isBackBtn = true;
				// The camera route returns RESULT_OK and the library route returns 999, and the
				// caller tells them apart by those codes.
				setResult(RESULT_OK);
				finish();
			}
		}
	};
	private View.OnClickListener btnLibraryListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Go to the library
			if (MyCamera.isPageChanged) {
				isBackBtn = true;
				setResult(999);
				finish();
			}
		}
	};

	/**
	 * From About, a RESULT_OK or 999 is passed up unchanged and this screen finishes, so a choice
	 * made there reaches this screen's caller. From the passcode screen, only RESULT_OK is passed
	 * up. Any other code leaves this screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ju", "AppSetting: onActivityResult(),requestCode=" + requestCode + ",resultCode=" + resultCode);
		if (requestCode == RESULT_REQ_CODE_ABOUT) {
			if (resultCode == RESULT_OK) {
				isBackBtn = true;
				setResult(RESULT_OK);
				finish();
			} else if (resultCode == 999) {
				isBackBtn = true;
				setResult(999);
				finish();
			}
		} else if (requestCode == RESULT_REQ_CODE_PASSCODE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	protected void onStop() {
		super.onStop();
		// A stop without isBackBtn set means the screen was hidden by something other than its own
		// navigation, so the camera is released and the app is flagged to close.
		if (!isBackBtn) {
			if (MyCameraView.camera != null) {
				curCamera = MyCameraView.camera;
				curCamera.stopVideo();
				curCamera.disconnect();
			}
			setResult(RESULT_OK);
			MyCamera.isCloseApp = true;
			finish();

		}
		// The flag is static and shared, so it is reset here so that the next stop is judged
		// afresh.
		isBackBtn = false;

		MyCamera.isPageChanged = true;
	}

	/**
	 * The back key is consumed here (it returns true); all other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBackBtn = true;
			finish();
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

}
