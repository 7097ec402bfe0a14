/*
 * Full-screen Android screen that offers three ways to add a camera: a ZXing barcode scan
 * (CaptureActivity), a SearchCamera screen or an AddCamera screen. Each one starts as a child
 * activity with request code 0, and onActivityResult turns the child's outcome into this screen's
 * result before finishing. The static isBackBtn flag is set before every deliberate exit or
 * launch. onStop reads it and then clears it. A stop without the flag sets MyCamera.isCloseApp,
 * unless MyCamera.noCamera is set, and finishes this screen.
 */
package com.torrovel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.braroza.plugcam.R;
import com.google.zxing.client.android.CaptureActivity;

import java.util.Locale;

public class SignIn extends Activity implements Runnable{

	ImageButton imgBtnQR, imgBtnManual, imgBtnSearch; 
	LinearLayout linearLayout;
	Handler mHandler = null;
	private ProgressDialog pd;
	private Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		pd.dismiss();
    	}
    };
	
	public static final int RESULT_REQ_CODE_ADD = 0;
	/**
	 * Static, so it holds across instances. It is true only between a deliberate navigation and
	 * the next onStop.
	 */
	private static boolean isBackBtn=false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.signin);
        mHandler = new Handler();
        
        Resources res = getResources(); //resource handle
        Configuration conf = res.getConfiguration();
        
        // Only the language code is compared, so every French locale (fr_FR, fr_CA and so on)
        // picks the _fr button ids.
        if( conf.locale.getLanguage().equals(Locale.FRANCE.getLanguage()) )
        {
        	imgBtnSearch = (ImageButton) findViewById(R.id.ImageButton01_fr);
            imgBtnManual = (ImageButton) findViewById(R.id.ImageButton02_fr);
        }
        else
        {
        	imgBtnSearch = (ImageButton) findViewById(R.id.ImageButton01);
            imgBtnManual = (ImageButton) findViewById(R.id.ImageButton02);
        }
        imgBtnSearch.setVisibility(View.VISIBLE);
        imgBtnManual.setVisibility(View.VISIBLE);
        
        imgBtnQR = (ImageButton) findViewById(R.id.imageButton1);
        
	  	// Must run after the buttons are looked up, because the posted runnable reads those
	  	// fields.
	  	changePhotoHight();
	  	
	  	Camera.initialize();
    }
    
    private void changePhotoHight(){
  	  
		// The post makes the layout change run on the main looper after onCreate returns.
		mHandler.post(new Runnable() {
			public void run() {
				
				DisplayMetrics dm = new DisplayMetrics();
  	  			getWindowManager().getDefaultDisplay().getMetrics(dm);
				
  	  			//set width and height for the button
  	  			LinearLayout.LayoutParams lp2 =  new LinearLayout.LayoutParams(dm.widthPixels/4,
					    dm.widthPixels/4, 0);
  		  		// Buttons are square, a quarter of the screen width. On a 1080 px wide display
  		  		// that is 270x270. The margins are raw pixels and are not scaled for density.
  		  		lp2.setMargins(115, 15, 115, 0); //margin
  		  		lp2.gravity=Gravity.CENTER;
  	  			imgBtnQR.setLayoutParams(lp2);
  	  			imgBtnSearch.setLayoutParams(lp2); 
  	  			imgBtnManual.setLayoutParams(lp2);
			}
		});
	}
  /*
   * go to last page
   */
	public void btnBackOnClick(View v){
		isBackBtn = true;
		finish();
	}
	
	public void imgbtnLocalSearchOnClick(View v){
		//go to search page
		try {
			isBackBtn = true;
			Intent intent = new Intent();
    		intent.setClass(this, SearchCamera.class);
            startActivityForResult(intent, RESULT_REQ_CODE_ADD);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void imgbtnQRCodeOnClick (View v){
		try {
			isBackBtn = true;
			Intent intent = new Intent();
    		intent.setClass(this, CaptureActivity.class);
            startActivityForResult(intent, RESULT_REQ_CODE_ADD);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			ActivityUtil.showAlert(this, "",
					"Come On!!"+ e.toString(),
					Html.fromHtml("<big><b>"
							+ getText(R.string.btn_ok)+"<b><big>"));
		}
	}
	
	public void imgbtnManualOnClick(View v){
		try {
			isBackBtn = true;
			Intent intent = new Intent();
    		intent.setClass(this, AddCamera.class);
            startActivityForResult(intent, RESULT_REQ_CODE_ADD);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ju", "SignIn: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
		// RESULT_OK from the child is passed on and this screen closes. A child result of 999 is
		// reported as 9. Any other code, such as a cancel, leaves this screen open.
		if (requestCode == RESULT_REQ_CODE_ADD) {// add camera result
			if (resultCode == Activity.RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else if (resultCode == 999) {

				setResult(9);
				finish();
			}
		} 

	}
	@Override
	protected void onStart() {

		super.onStart();
	}
	
	@Override
	public void run() {
		handler.sendEmptyMessage(0);	
	}
	 
	protected void onStop() {
		super.onStop();

		
		// A stop with no flag set means the user left by some route other than this screen's own
		// buttons or back key.
		if(isBackBtn == false)
		{
			if(!MyCamera.noCamera)
				MyCamera.isCloseApp = true;
			finish();
		}
		// Cleared so that the next stop is judged on its own.
		isBackBtn = false;
		MyCamera.isPageChanged = true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		
		// The back key sets the flag first, so the onStop that follows does not treat leaving this
		// screen as closing the app. The key is consumed (returns true).
		if( keyCode == KeyEvent.KEYCODE_BACK )
			{isBackBtn = true; finish();}
		else
			bRet=super.onKeyDown(keyCode, event);
		
		return bRet;
	}
	
}
