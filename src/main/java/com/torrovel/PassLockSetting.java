/*
 * Runs the passcode screen, which either sets a new passcode or removes the existing lock,
 * depending on the lock flag read from the first row of the settings table. onStart loads that row
 * and then picks the starting step. Keystrokes go into one hidden EditText, and the four visible
 * boxes only show a "0" for each character typed. When four characters are in, MyTextWatcher
 * stores the code and asks for it again (step 1), or compares it with the stored code and writes
 * the new lock state back to the same row (step 2). The static isBackBtn flag tells onStop whether
 * the screen closed on purpose or was left some other way.
 */
package com.torrovel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.braroza.plugcam.R;

public class PassLockSetting extends Activity{

	/**
	 * Sets both the number of mask boxes and the length at which the input is checked.
	 */
	private final int PASS_CODE_LEN = 4;
	/**
	 * Display-only boxes; the real text lives in passhide, and the watcher rewrites these boxes
	 * after every change.
	 */
	private EditText pass[] = new EditText[PASS_CODE_LEN];
	//Application state
	private String passcode;
	/**
	 * 1 means a new code is being entered; 2 means it is being confirmed (lock 0) or the stored
	 * code must be typed to unlock (lock 1).
	 */
	private int step;

	private Button btnback;
	private Button btnSet;
	EditText passhide = null;
	/**
	 * Value of column 1 of the settings row, where 1 means locked; id holds that row's key, which
	 * both database updates use.
	 */
	private int lock;
	private int id;
	/**
	 * Static, so it outlives this instance; it is set true just before each deliberate exit so
	 * that onStop does not shut down the camera.
	 */
	private static boolean isBackBtn = false;
	private Camera curCamera;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		this.setContentView(R.layout.passcodelock);
		findViews();
		setListensers();

	}


	private void setListensers() {
		btnback.setOnClickListener(btnBackListener);
		btnSet.setOnClickListener(btnSetListener);
		for (int i=0; i<PASS_CODE_LEN; i++) {
			// Returning false lets the box still process the touch after the keyboard has been
			// forced up for the hidden field.
			pass[i].setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// activate softKeyboard
					passhide.requestFocus();
					InputMethodManager idm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					idm.showSoftInput(passhide.findFocus(), InputMethodManager.SHOW_FORCED);
					return false;
				}
			});

		}

		// Attached after findViews, because the watcher's constructor calls requestFocus on
		// passhide.
		passhide.addTextChangedListener(new MyTextWatcher());
	}
	private void findViews() {
		btnSet = (Button) findViewById(R.id.passlock_button1);
		btnback = (Button) findViewById(R.id.passcodelock_back);
		pass[0] = (EditText) findViewById(R.id.passlock_editText1);
		pass[1] = (EditText) findViewById(R.id.passlock_editText2);
		pass[2] = (EditText) findViewById(R.id.passlock_editText3);
		pass[3] = (EditText) findViewById(R.id.passlock_editText4);

		this.passhide = (EditText) findViewById(R.id.passlock_editTextHide);		
		this.passhide.requestFocus();


	}

	private void updateViews() {
		// Lock 1 starts directly at step 2 with the unlock label; any other value, including the
		// default 0 left after a failed load, starts the set-and-confirm flow at step 1.
		if(lock==1){
			this.btnSet.setText(Html.fromHtml("<big><b>"+this.getText(R.string.passcode_btn_unlock)+"<b><big>"));
			step = 2;}
		else {
			this.btnSet.setText(Html.fromHtml("<big><b>"+this.getText(R.string.passcode_btn_set)+"<b><big>"));	
			step = 1;
		}
	}

	/**
	 * update app setting, 
	 * if exception occurs, use default setting
	 */
	private void updateAppSetting() {
		// Reads only the first cursor row: column 0 is the row id, 1 the lock flag, 2 the stored
		// code, and 3 a drawable resource id for the background.
		DatabaseHelper2 helper = new DatabaseHelper2(this);
		Cursor cursor = null;

		try{
			cursor = helper.loadAllName();

			if (cursor != null) {
				// Any exception while reading, for example when no row exists, is swallowed and
				// leaves id, lock and passcode unchanged (0/0/null on a first start).
				cursor.moveToFirst();

				id=cursor.getInt(0);
				lock=cursor.getInt(1);
				passcode=cursor.getString(2);

				int databaseValue = cursor.getInt(3);
				LinearLayout mainBG=(LinearLayout) findViewById(R.id.passlock_layout);
				mainBG.setBackgroundResource(databaseValue);



			}
		} catch(Exception e){
			//using default settings, do nothing
		}

		// Placed after the try/catch so that the cursor and helper are closed on the success path
		// and on the exception path.
		if (cursor != null)
			cursor.close();
		helper.close();
	}
	@Override
	protected void onStart ()
	{
		super.onStart();

		// The settings must load first, because updateViews branches on lock; this runs on every
		// start, so returning to the screen resets step.
		updateAppSetting();
		updateViews();
	}
	private Button.OnClickListener btnSetListener = new Button.OnClickListener() {
		public void onClick(View v) {
			passhide.requestFocus();
			InputMethodManager idm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			idm.showSoftInput(passhide.findFocus(), InputMethodManager.SHOW_FORCED);

		}
	};
	private Button.OnClickListener btnBackListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Marks the exit as deliberate before finishing, so onStop skips the camera shutdown.
			isBackBtn = true;
			if(passhide!=null){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passhide.getWindowToken(), 0);
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			finish();
		}
	};
	@Override
	protected void onStop ()
	{
		super.onStop();
			// A stop that was not flagged as a deliberate exit stops the video, disconnects the
			// current camera if there is one, marks the app as closing and finishes with
			// RESULT_OK.
			if(!isBackBtn){
			if(MyCameraView.camera != null)	{
				curCamera =MyCameraView.camera;
				curCamera.stopVideo();
				curCamera.disconnect();   		
			}
			MyCamera.isCloseApp = true;
			if(passhide!=null){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passhide.getWindowToken(), 0);
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setResult(Activity.RESULT_OK);
			finish();
		}
		// Cleared here so the next stop is judged on its own.
		isBackBtn=false;
		
		MyCamera.isPageChanged = true;

	}

	/**
	 *  keyboard or buttons for control
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch(keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// The back key is consumed and treated like the back button, except that the keyboard
			// is not hidden explicitly.
			isBackBtn = true;
			finish();
			return true;


		default:
			return super.onKeyDown(keyCode, event);

		}
	}	


	/**
	 * the class handle the action when pass text edit is changed
	 *
	 */
	public class MyTextWatcher implements TextWatcher {

		public MyTextWatcher() {

			passhide.requestFocus();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		public void afterTextChanged(Editable s) {

			// Masks the input; for example, "12" puts "0" into boxes 0 and 1 and leaves boxes 2
			// and 3 empty. Longer text leaves the boxes as they are and is not checked below.
			if (s.toString().length() <= PASS_CODE_LEN) {
				for(int i=0; i<PASS_CODE_LEN; i++) {
					pass[i].setText("");
				}

				for (int i=0; i<s.toString().length(); i++) {
					pass[i].setText("0");
				}
			}

			// full passcode entered, process this input
			if (s.toString().length() == PASS_CODE_LEN) {

				// The first entry is only remembered; the hidden field is cleared so the same four
				// boxes can take the confirmation.
				if (step == 1) {

					if (passhide.getText().toString().length() > 0) {
						passcode = passhide.getText().toString();
						step = 2;

						btnSet.setText(Html.fromHtml("<big><b>"+PassLockSetting.this.getText(R.string.passcode_btn_confirm)+"<b><big>"));

						for (int i=0; i<PASS_CODE_LEN; i++) {
							pass[i].setText("");
						}
						passhide.setText("");
						passhide.requestFocus();
					}else{
						ActivityUtil.showAlert(PassLockSetting.this, "", "Passcode is empty", "OK");
					}
				} else {
					// not locked yet: confirm the new passcode
					if (lock == 0) {
						// not match with the former input, retype the password
						if (!passhide.getText().toString().equals(passcode)) {
							for (int i=0; i<PASS_CODE_LEN; i++) {
								pass[i].setText("");
							}
							passhide.setText("");
							passhide.requestFocus();
							
							ActivityUtil.showAlert(PassLockSetting.this, "", Html.fromHtml("<big><b>"+PassLockSetting.this.getText(R.string.tips_do_not_match)+"<b><big>"), Html.fromHtml("<big><b>"+PassLockSetting.this.getText(R.string.btn_ok)+"<b><big>"));											
						} 
						// password match with the former input 
						else {							
							// This exit is deliberate, and the app is not marked as closing.
							isBackBtn=true;
							MyCamera.isCloseApp=false;

							// The lock flag and the code are written together to the row loaded in
							// onStart; a failed write is ignored and the screen still closes.
							ContentValues contentValue = new ContentValues();
							contentValue.put("passcode_lock", 1);
							contentValue.put("passcode", passcode);

							try {
								DatabaseHelper2.update(PassLockSetting.this, "app_setting", contentValue, id);
							} catch (Exception e){}

							// Set only when a new lock is saved.
							MyCamera.checkLock = true;
							finish();
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						}
					} else {
						// input pass code to unlock the app
						if (!passhide.getText().toString().equals(passcode)) {
							for (int i=0; i<PASS_CODE_LEN; i++) {
								pass[i].setText("");
							}
							passhide.setText("");
							passhide.requestFocus();
							
							ActivityUtil.showAlert(PassLockSetting.this, "", Html.fromHtml("<big><b>"+PassLockSetting.this.getText(R.string.tips_wrong_passcode)+"<b><big>"), Html.fromHtml("<big><b>"+PassLockSetting.this.getText(R.string.btn_ok)+"<b><big>"));											
						} else {	
							
							// A correct entry clears only the lock flag; the stored code column is
							// not written.
							isBackBtn = true;

							ContentValues contentValue = new ContentValues();
							contentValue.put("passcode_lock", 0);

							try {
								DatabaseHelper2.update(PassLockSetting.this, "app_setting", contentValue, id);
							} catch (Exception e){}


							finish();
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						}	
					}
				}
			}
		}
	}

}
