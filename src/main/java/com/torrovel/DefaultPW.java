/*
 * Screen that replaces a camera's default password. It shows the title, camera id and current
 * password from the launch Intent, validates the new-password fields, and writes the new user
 * password to the camera held in MyCameraView.camera. On success, it also stores the password in
 * the plugcam_setting row named by KEY_ID. The caller receives RESULT_OK on success and
 * RESULT_CANCELED + 9 (that is, 9) on failure, back or leaving. As in the settings screen, the
 * static isBackBtn flag lets onStop stop and disconnect the camera and set MyCamera.isCloseApp
 * only when the screen is left other than through its own actions. onStart paints the background
 * from the saved skin.
 */
package com.torrovel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braroza.plugcam.R;
import com.tutk.mjpeg.P2PMJ_DEVPARAMETER;

public class DefaultPW extends Activity{

	public Camera curCamera;
	Handler mHandler = null;

	private EditText edtDefaultPW;
	private EditText edtNewPW;
	private EditText edtRenewPW;
	private Button btnApply;
	ImageView img;
	
	private TextView tvTitle;
	private TextView tvPageTitle;
	private TextView tvCameraId;
	
	
	/**
	 * This flag is static, so it is shared by all instances; it is set before this screen's own
	 * exits so onStop does not release the camera.
	 */
	private static boolean isBackBtn = false;

	
	
	        /**
	         * A reused parameter block: it is filled from the camera, its user password is
	         * replaced, and it is written back.
	         */
	        private P2PMJ_DEVPARAMETER m_objDevPara = new P2PMJ_DEVPARAMETER();
	              
	        
	        
	        @Override
	        protected void onCreate(Bundle savedInstanceState) {
	                
	                super.onCreate(savedInstanceState);
	                setContentView(R.layout.default_pw);
	                // The Handler must exist before changePhotoHight posts to it; posting defers
	                // the resize until the main thread is free after onCreate.
	                mHandler = new Handler();
	                findViews();
	        		changePhotoHight();
	                fillViews();
	        }
	        
	        protected void onStart() {
	    		super.onStart();
	    		updateAppSetting();
	    	}
	        
	        private void findViews(){
	        	tvPageTitle = (TextView) findViewById(R.id.default_pw_title);
	        	tvTitle = (TextView) findViewById(R.id.title);
	        	tvCameraId = (TextView) findViewById(R.id.camera_id);
	        	edtDefaultPW = (EditText) findViewById(R.id.default_pw);
	    		edtNewPW = (EditText) findViewById(R.id.new_pw);
	    		edtRenewPW = (EditText) findViewById(R.id.renew_pw);
	    		btnApply = (Button) findViewById(R.id.default_pw_connect);
	    		img = (ImageView)  findViewById(R.id.img);
	        }
			
			private void changePhotoHight(){
				mHandler.post(new Runnable(){

				public void run() {
					DisplayMetrics metrics = new DisplayMetrics();
			        getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Here is to change the height
			        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
			        metrics.widthPixels /4, metrics.widthPixels /4, 0);
			            // The image is square, a quarter of the screen width on each side; on a
			            // 1080 px wide display that is 270 by 270, centred, with margins in raw
			            // pixels.
			            lp2.setMargins(20, 5, 0, 5);
			            lp2.gravity = Gravity.CENTER;
			        img.setLayoutParams(lp2);
				}});
			}
	        
	        
	        private void fillViews(){
	        	Intent intent = getIntent();
	            Bundle bundle = intent.getExtras();
	            // Each extra is optional; a missing key leaves the layout's own text in place.
	            if(bundle != null && bundle.containsKey("KEY_TITLE")){
	            	
	            	tvPageTitle.setText(bundle.getString("KEY_TITLE"));	  
	            	tvTitle.setText(bundle.getString("KEY_TITLE"));	
	            }
	           
	           if(bundle != null && bundle.containsKey("KEY_CAMERA_ID")){
	            	tvCameraId.setText(bundle.getString("KEY_CAMERA_ID"));
	            }
	           
	           if(bundle != null && bundle.containsKey("KEY_PASS_CODE")){
		            try {
		            	edtDefaultPW.setText(bundle.getString("KEY_PASS_CODE"));
		            } catch (Exception e) {
		            }
		        }
	        }
	        
	        /**
	         * Checks run in this order: empty default, empty new, empty repeat, mismatch, new
	         * equal to default, then length: a new password of 16 or more characters is refused.
	         */
	        public void applyOnClick(View defaultPWView){
	      
	    		if (edtDefaultPW.length() <= 0) {

	    			ActivityUtil.openToast(this, Html.fromHtml("<big><b>" + getText(R.string.tips_passwordempty) + "<b><big>"));
	    		
	    			 
	    		} else if (edtNewPW.length() <= 0) {
	    			ActivityUtil.openToast(this, Html.fromHtml("<big><b>" + getText(R.string.tips_newpasswordempty) + "<b><big>"));
	    		 
	    		} else if (edtRenewPW.length() <= 0) {
	    			ActivityUtil.openToast(this, Html.fromHtml("<big><b>" + getText(R.string.tips_renewpasswordempty) + "<b><big>"));
	    		  
	    		} else if (!edtNewPW.getText().toString().equals(edtRenewPW.getText().toString())) {
	    			ActivityUtil.openToast(this, Html.fromHtml("<big><b>" + getText(R.string.tips_passwordnotmatch) + "<b><big>"));
	    		  
	    		
	    		} else if (edtDefaultPW.getText().toString().equals(edtNewPW.getText().toString())) {
	    			 
	    			ActivityUtil.openToast(this, Html.fromHtml("<big><b>" + getText(R.string.tips_passwordiswrong) + "<b><big>"));
	    
	                            

	    		} else if (edtNewPW.getText().toString().equals(edtRenewPW.getText().toString()) && edtNewPW.length() < 16 && edtRenewPW.length() > 0) 
	    		    	   
	               {
                     // The flag is set before finishing so onStop skips the teardown path, and the
                     // button is disabled so a second tap cannot start another change while this
                     // runs.
                     isBackBtn = true;
                     btnApply.setEnabled(false);
                     
                     /*
        			  * Userpwd Needs to be changed 
        			  * change the database value with the new pwd
        			  *
        			  */
      
                    Intent intent = getIntent();
                    Bundle bundle = intent.getExtras();


                    curCamera = MyCameraView.camera;
                    
                	// Running video is stopped before the camera parameters are read.
                	if (curCamera.m_bStarted)
                	{			                     
                        curCamera.stopVideo();
                	}

                    
                    // A nonzero first read triggers authorize, and the parameters are read again
                    // only if authorize returns 0. If either step fails, m_objDevPara keeps its
                    // earlier contents and the write below still goes ahead.
                    int nGetRet = curCamera.getDevParameter( m_objDevPara );
                    if( nGetRet != 0)
                    {
                            int ret = curCamera.authorize( this );
                            if ( ret == 0)
                            {

                                    curCamera.getDevParameter( m_objDevPara );

                            }
                    }
                     
                    m_objDevPara.setUserPwd(edtNewPW.getText().toString());
                    int nRet = curCamera.setDevParameter( m_objDevPara );     
               
                    // A return of 0 from setDevParameter means the camera accepted the new
                    // password; only then is it saved locally under view_pwd and the camera
                    // disconnected.
                    if(nRet == 0)
                    {
                    	
                    	// save DB and back
                    	ContentValues contentValue = new ContentValues();

            			contentValue.put("view_pwd", edtNewPW.getText().toString());
            			// Without KEY_ID the camera password is still changed, but no local row is
            			// updated.
            			if (bundle != null && bundle.containsKey("KEY_ID")) {
            				// get camera id for update(request)
            				try {
            					DatabaseHelper.update(this, "plugcam_setting", contentValue, bundle.getInt("KEY_ID"));
            				} catch (Exception e) {

            				}
                    	} 
            			
                        curCamera.disconnect();
                       
                        setResult(RESULT_OK);
						finish();
                    }
                    else
                    {
                    	ActivityUtil.openToast(this, Html.fromHtml("<big><b>" + getText(R.string.tips_failed_change_password) + "<b><big>"));
                    	// A failure reports 9, the same code used for back and for leaving the
                    	// screen, so the caller sees no difference between them.
                    	setResult(RESULT_CANCELED + 9);
                    	finish();
                    }
               }
	    		else {
	    			// Given the earlier checks, this is reached only when the new password has 16
	    			// or more characters.
	    			ActivityUtil.openToast(this, Html.fromHtml("<big><b>" + getText(R.string.tips_passwordtoolong) + "<b><big>"));
	    		}
	    		
	    
	    }
                
	               

	        public void btnBackOnClick(View DefaultPWView) {
	    		isBackBtn = true;
	    		setResult(RESULT_CANCELED + 9);
	    		finish();
	    	}
	        
	        /**
	         * Column 3 of the first app_setting row holds a drawable id used as the background;
	         * the cursor is closed inside the try once it has been read.
	         */
	        private void updateAppSetting() {
	    		// load saved App Setting, acctually it should be only one item.
	    		DatabaseHelper2 helper = new DatabaseHelper2(this);
	    		try {

	    			Cursor cursor = helper.loadAllName();
	    			if (cursor != null) {
	    				cursor.moveToFirst();
	    				int color = cursor.getInt(3);
	    				
	    				// Show selected color at background
	    				LinearLayout background = (LinearLayout) findViewById(R.id.linearLayout_default_pw);
	    				background.setBackgroundResource(color);
	    				cursor.close();
	    				}
	    			} catch (Exception e) {
	    		
	    		}
	    		helper.close();
	    		}
	        
	        protected void onStop(){
				super.onStop();
				// Leaving other than through this screen's own actions releases the shared camera
				// and flags the app to close, reporting 9.
				if(!isBackBtn){
					if(MyCameraView.camera != null){
						curCamera = MyCameraView.camera;
						curCamera.stopVideo();
						curCamera.disconnect();
					}
					setResult(RESULT_CANCELED + 9);
					MyCamera.isCloseApp = true;
					finish();
		        }
				isBackBtn = false;
			}
	        
	        /**
	         * The back key is consumed and reports 9; other keys go to the default handling.
	         */
	        public boolean onKeyDown(int keyCode, KeyEvent event)
			{
					boolean ret = true;
					if ( keyCode == KeyEvent.KEYCODE_BACK)
					{
						isBackBtn = true;
						setResult(RESULT_CANCELED + 9);
						finish();
					}
					else
					{
						ret = super.onKeyDown(keyCode, event);
					}
					
					return ret;
			}

	


}
