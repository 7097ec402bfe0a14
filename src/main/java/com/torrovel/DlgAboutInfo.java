/*
 * Shows a second about screen whose toolbar finishes it with a result code for the caller: -1 for
 * camera, 999 for library, 9999 for settings, and none for the about button or back. A static
 * isBackBtn flag marks its own finishes. Any other stop stops and disconnects the shared camera,
 * sets isCloseApp and returns -1.
 */
package com.torrovel;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.braroza.plugcam.R;

public class DlgAboutInfo extends Activity {
	/**
	 * 基本逻辑：
	 * 1，程序不存，返回-1；
	 * 2，点击setting按钮	，返回9999；
	 * 3，点击library按钮	，返回999；
	 * 4，onstop里，无返回，退返-1。
	 */
	private Button btnBack;
	private ImageButton btnCamera;
	private ImageButton btnLibrary;
	private ImageButton btnSetting;
	private ImageButton btnAbout;
	/**
	 * Shared by every instance of this class; set before each self-initiated finish and cleared in
	 * onStop.
	 */
	private static boolean isBackBtn = false;
	private Camera curCamera;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.aboutinfo);
		findViews();
		setListensers();
	}
	
	private void setListensers(){
		btnBack.setOnClickListener(btnBackListener);
		btnCamera.setOnClickListener(btnToolbarListener);
		btnLibrary.setOnClickListener(btnToolbarListener);
		btnSetting.setOnClickListener(btnToolbarListener);
		btnAbout.setOnClickListener(btnToolbarListener);
	}
	
	private void findViews(){
		btnBack = (Button) findViewById(R.id.aboutinfo_back);
		btnCamera = (ImageButton) findViewById(R.id.aboutinfo_camera);
		btnLibrary = (ImageButton) findViewById(R.id.aboutinfo_library);
		btnSetting = (ImageButton) findViewById(R.id.aboutinfo_setting);
		btnAbout = (ImageButton) findViewById(R.id.aboutinfo_about);
	}

	private OnClickListener btnBackListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			finish();
		}
	}; 
	
	/**
	 * One listener serves all four toolbar buttons and tells them apart by view id.
	 */
	private OnClickListener btnToolbarListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			switch (v.getId()) {
			case R.id.aboutinfo_camera:
				setResult(-1);
				break;
			case R.id.aboutinfo_library:
				setResult(999);
				break;
			case R.id.aboutinfo_setting:
				setResult(9999);
				break;
			// No result is set, so the caller receives the default RESULT_CANCELED (0), which
			// DlgAbout ignores and stays open.
			case R.id.aboutinfo_about:
				break;
			}
			finish();
		}
	}; 
	
	
	@Override
	protected void onStart() {
		super.onStart();
		MyCamera.isPageChanged = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Reached only when neither a button nor the back key finished this screen, so the caller
		// is told -1.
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
		MyCamera.isPageChanged = true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
