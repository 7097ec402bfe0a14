/*
 * Shows an about screen whose toolbar tells the caller, through the result code, which page to
 * open next: 999 for library, 9999 for settings, -1 (RESULT_OK) for camera or when the app is
 * being left. The static isBackBtn flag is raised before every finish or launch this activity
 * starts itself. This lets onStop tell its own navigation apart from any other stop. An unflagged
 * stop stops and disconnects the shared camera and marks the app for closing.
 */
package com.torrovel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braroza.plugcam.R;

public class DlgAbout extends Activity {
	/**
	 * 基本逻辑：
	 * 1，程序不存，返回-1；
	 * 2，点击setting按钮	，返回9999；
	 * 3，点击library按钮	，返回999；
	 * 4，onstop里，无返回，退返-1。
	 */
	public static final int RESULT_REQ_CODE_ABOUTINFO = 1;
	
	private Button btnBack;
	private ImageButton btnCamera;
	private ImageButton btnLibrary;
	private ImageButton btnSetting;
	private Button btnInfo;
	private TextView tv_aboutversion;
	private Button btnVersion;
	/**
	 * Static, so shared by every instance of this class; onStop always resets it to false.
	 */
	private static boolean isBackBtn = false;
	private Camera curCamera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.about);
		findViews();
		setListensers();
	}
	
	private void setListensers(){
		btnBack.setOnClickListener(btnBackListener);
		btnCamera.setOnClickListener(btnCameraListener);
		btnLibrary.setOnClickListener(btnLibraryListener);
		btnSetting.setOnClickListener(btnSettingListener);
	}
	
	private void findViews(){
		btnBack = (Button) findViewById(R.id.about_back);
		btnCamera = (ImageButton) findViewById(R.id.about_camera);
		btnLibrary = (ImageButton) findViewById(R.id.about_library);
		btnSetting = (ImageButton) findViewById(R.id.about_setting);
		tv_aboutversion = (TextView) findViewById(R.id.tv_about_version);
		tv_aboutversion.setText("1.0.1 ");
	}

	private OnClickListener btnBackListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			finish();
		}
	}; 
	
	private OnClickListener btnCameraListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks are ignored while MyCamera.isPageChanged is false; onStart clears it and
			// onStop sets it, so a click only acts after that flag has been set true again.
			if(!MyCamera.isPageChanged) {
				return;
			}
			isBackBtn = true;
			setResult(-1);
			finish();
		}
	}; 
	
	private OnClickListener btnLibraryListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!MyCamera.isPageChanged) {
				return;
			}
			isBackBtn = true;
			setResult(999);
			finish();
		}
	}; 
	
	private OnClickListener btnSettingListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!MyCamera.isPageChanged) {
				return;
			}
			isBackBtn = true;
			setResult(9999);
			finish();
		}
	}; 
	
	/**
	 * Raising the flag first keeps this activity's onStop, which runs once the info screen covers
	 * it, from treating the switch as leaving the app.
	 */
	public void aboutInfoOnClick(View v){
		isBackBtn = true;
		Intent it = new Intent(this,DlgAboutInfo.class);
        startActivityForResult(it,RESULT_REQ_CODE_ABOUTINFO);
	}
	
	/**
	 * Uses column 3 of the first DatabaseHelper2 row as the background resource. Any exception,
	 * such as an empty cursor, leaves the background unchanged. The cursor and helper are closed
	 * either way.
	 */
	private void updateAppSetting(){
		//更查背景
		int skinfo = 0;
		DatabaseHelper2 dbHelper = new DatabaseHelper2(this);
		Cursor cursor = null;
		try{
			cursor = dbHelper.loadAllName();
			if (null != cursor) {
				cursor.moveToFirst();
				skinfo = cursor.getInt(3);
				LinearLayout linearlayout_about = (LinearLayout)findViewById(R.id.about_layout);
				linearlayout_about.setBackgroundResource(skinfo);
			}
		}catch (Exception e) {
		}
		if (cursor != null)
			cursor.close();
		dbHelper.close();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		updateAppSetting();
		MyCamera.isPageChanged = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ju", "DlgAbout: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
		// Only the three navigation codes are passed up. Any other result leaves this screen open,
		// such as RESULT_CANCELED (0) when the info screen closes by its back button.
		if(requestCode == RESULT_REQ_CODE_ABOUTINFO){
			if(resultCode == -1){
				isBackBtn = true;
				setResult(-1);
				finish();
			}
			else if(resultCode == 999){
				isBackBtn = true;
				setResult(999);
				finish();
			}
			else if(resultCode == 9999){
				isBackBtn = true;
				setResult(9999);
				finish();
			}
		}	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An unflagged stop means no button or back key of this screen finished it, so the
		// camera's video is stopped, it is disconnected, and the caller gets -1 with isCloseApp
		// set.
		if(!isBackBtn){
			if(MyCameraView.camera != null){
				curCamera = MyCameraView.camera;
				curCamera.stopVideo();
				curCamera.disconnect();
			}
			setResult(-1);
			MyCamera.isCloseApp = true;
			finish();			
		}
		isBackBtn = false;
		// Set on every stop, whether flagged or not.
		MyCamera.isPageChanged = true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: the flag is raised and the activity finishes with no explicit result.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isBackBtn = true;
			finish();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
