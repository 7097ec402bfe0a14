/*
 * Shows and edits the settings of one stored camera row, and pushes the changes to the live
 * device. onCreate and onStart fill the views from the row named by the intent's "id" extra, then
 * startConnectThread runs run() on a worker thread to connect, authorize and read the device
 * parameters. Background threads report only through `handler`, which updates views, shows dialogs
 * and writes the row on the UI thread. Each choice is kept as its localized label in a TextView
 * and turned back into an index by text matching, with getSettingString as the inverse. Saving
 * goes applySetting, then SHOW_UPDATE_DLG, then timerDelayRemoveDialog, which writes the row or
 * resends old_cmd_setting and then reconnects.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braroza.plugcam.R;
import com.tutk.mjpeg.P2PMJAPIs;
import com.tutk.mjpeg.P2PMJ_CONNINFO;
import com.tutk.mjpeg.P2PMJ_DEVPARAMETER;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class Setting extends Activity implements Runnable {
	
	// result code
    public static final int RESULT_REQ_CODE_SETTING 	= 1;
    /**
     * Request code for DlgAbout. Besides -1 and 999, its 9999 result makes onActivityResult open
     * AppSetting.
     */
    public static final int RESULT_REQ_CODE_ABOUT 		= 2;
	
	/**
	 * Static, so it is shared by every instance. It is set true before any navigation this page
	 * starts itself, so that onStop skips its disconnect-and-finish teardown. onStop clears it
	 * again at the end of each call.
	 */
	private static boolean isBackBtn = false;
	/**
	 * Autorun-mode flag. Once true, run no longer queues AUTORUN_1 after the video starts.
	 */
	static boolean autoStep1 = false;
	/**
	 * Counter that only feeds the autorun log line in onCreate.
	 */
	static long times = 0;
	
	/**
	 * The viewer password being edited. It is loaded from row column 5, masked by
	 * setPasswordSetting, compared by detectSettingsChanged, and sent with the device parameters
	 * on apply.
	 */
	private String password ="";
	/**
	 * True only when the intent carried an "id" extra. timerDelayRemoveDialog then updates that
	 * row instead of inserting a new one.
	 */
	private boolean isModify = false;
	/**
	 * Set after a successful apply. SHOW_BACK_TIPS reads it once and clears it, so the caller
	 * learns that something was saved.
	 */
	private boolean isSaved = false;
	/**
	 * Row id from the intent, used as the update key on apply.
	 */
	private int id;
	/**
	 * Number of rows in the camera table. It bounds the duplicate-name loop and numbers the
	 * default name in applySetting, and it stays 0 if the query throws.
	 */
	private int camNum = 0;
	/**
	 * Device parameters last read from the camera. When curCamera.isGetDevPara is true, this
	 * object, not the row, is the reference that detectSettingsChanged compares the views against.
	 */
	private P2PMJ_DEVPARAMETER m_objDevPara = new P2PMJ_DEVPARAMETER();
	/**
	 * Text for SHOW_ALERT and SHOW_TIPS. Worker threads assign it before sending the message that
	 * displays it.
	 */
	private String statusStr = "";
	
	/**
	 * Message codes for handler. The codes used only in autorun mode are AppConst.AUTORUN to
	 * AUTORUN_3.
	 */
	private final int SHOW_ALERT = 1;
	/**
	 * Message code 0 is left out: run sends an empty 0 that matches no case, so its only effect is
	 * the progress-dialog dismissal at the top of handleMessage.
	 */
	private final int SHOW_BACK_TIPS = 2;
	private final int UPDATE_DEV_SETTING = 3;
	private final int REFRESH_DISPLAY = 4;
	private final int REFRESH_DISPLAY_FINISH = 5;
	private final int APPLY_SETTING = 16;
	private final int LOST_CONNECT = 11;
	private final int SHOW_LIMIT = 12;
	private final int SHOW_UPDATE_DLG = 13;
	private final int SHOW_CHANGE_PASS_DLG = 9;
	private final int SHOW_REBOOT_DLG = 14;
	private final int SHOW_TIPS = 15;
	private final int SESSION_TIMEOUT = 10;
	/**
	 * Handler for delayed UI work. SHOW_TIPS and timerDelayRemoveDialog each replace it, and
	 * onStop removes `run` from the latest one.
	 */
	private Handler handler2;
	/**
	 * The delayed apply-result task posted by timerDelayRemoveDialog.
	 */
	private Runnable run;
	protected CamMonitorView camView;
	/**
	 * Shared camera object taken from MyCameraView.camera in showSettings. This page reconnects
	 * and disconnects it.
	 */
	public Camera curCamera;
	/**
	 * Result of Camera.initialize. run only attempts a connection when it is above 0, and onCreate
	 * shows a disconnect alert when it is below 0.
	 */
	private int camera_initial_result;

	/**
	 * Non-null while a frame is being drawn. REFRESH_DISPLAY does nothing while it is set, so
	 * frames that arrive mid-draw are skipped rather than queued.
	 */
	private Thread drawFrameThread = null;

	private Button btn_videofrequency;
	private Button btn_arrangeimage;
	private Button btn_viewmode;
	private Button btn_videoresolution;
	private Button btn_videoquality;
	private Button btn_timedate;
	private Button btn_company_info;
	private Button btn_changepassword;
	
	private Button btn_devicename;
	private Button btn_reboot;
	
	private Button btn_enhance_night;
	
	
	private TextView tv_videofrequency;
	private TextView tv_arrangeimage;
	private TextView tv_nightmode;
	private TextView tv_viewmode;
	private TextView tv_videoresolution;
	private TextView tv_videoquality;
	private TextView tv_timedate;
	private TextView tv_company_info;
	private TextView tv_changepassword;
	
	private TextView tv_devicename;
	
	private TextView tv_enhance_night;
	
	private Button button_save;
	private ImageButton button_setting;
	private ImageButton button_camera;
	private ImageButton button_about;
	private ImageButton button_library;
	private Button button_back;
	private TextView title;
	private TextView label_deviceid;
    /**
     * Channel name as loaded from the row. After a save it names the folder that receives the
     * empty marker file.
     */
    private String strChanNameOld;
	

	
	
	/**
	 * True between a confirmed reboot and the end of that apply. applySetting then skips building
	 * the row and sending commands, and every exit path resets it.
	 */
	private boolean isReboot = false;
	/**
	 * Row values built by applySetting. The UI-thread step adds video_frequency,
	 * timerDelayRemoveDialog writes them, and a failed parameter read sets this to null.
	 */
	private ContentValues contentValue_main = null;
	/**
	 * Device commands matching the state last read by UPDATE_DEV_SETTING, in the order view mode,
	 * resolution, quality, enhance night. timerDelayRemoveDialog resends them when setDevParameter
	 * fails.
	 */
	private String[] old_cmd_setting = new String[4];
	/**
	 * Progress dialog. startConnectThread and applySetting replace it, and handleMessage dismisses
	 * it, so it must be assigned before the first message is handled; onStart does that.
	 */
	private ProgressDialog pd;
	
	private View.OnClickListener save = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			disableAllKey();
			// The buttons are disabled until an alert or the apply-result dialog calls enableAllKey.
			Setting.this.setResult(RESULT_OK);
			handler.sendEmptyMessage(APPLY_SETTING);
		}
		
	};
	
    /**
     * With no pending changes this opens DlgAbout. Otherwise it asks first: Yes applies the
     * changes and stays on this page, No discards them and opens DlgAbout.
     */
    private View.OnClickListener btnAboutListener = new View.OnClickListener() {	      

		@Override
		public void onClick(View v) {
			// Set first so that onStop, which runs when DlgAbout covers this page, does not
			// disconnect and finish.
			isBackBtn = true;
			if (!detectSettingsChanged()) {
				Intent intent = new Intent(Setting.this, DlgAbout.class);				
				startActivityForResult(intent,RESULT_REQ_CODE_ABOUT);
			}
			else {
				new AlertDialog.Builder(Setting.this)
				.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_leavesetting)+"<b><big>"))
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_yes)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
						handler.sendEmptyMessage(APPLY_SETTING);
	                }
	            })
				.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_no)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
						Intent intent = new Intent(Setting.this, DlgAbout.class);				
						startActivityForResult(intent,RESULT_REQ_CODE_ABOUT); 	    				
	                }
	            })
	            .show();  					
			}
		}		
	};  

    /**
     * Same flow as the about button, but the target is AppSetting with RESULT_REQ_CODE_SETTING.
     */
    private View.OnClickListener btnSettingListener = new View.OnClickListener() {	      
  		@Override
  		public void onClick(View v) {
  			isBackBtn = true;
  			if (!detectSettingsChanged()) {
  				Intent intent = new Intent(Setting.this, AppSetting.class);				
  				startActivityForResult(intent,RESULT_REQ_CODE_SETTING);
  			}
  			else {
				new AlertDialog.Builder(Setting.this)
				.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_leavesetting)+"<b><big>"))
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_yes)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
						handler.sendEmptyMessage(APPLY_SETTING);
	                }
	            })
				.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_no)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
						Intent intent = new Intent(Setting.this, AppSetting.class);				
						startActivityForResult(intent,RESULT_REQ_CODE_SETTING);
	                }
	            })
	            .show();  		
  			}
  		}		
  	};
    
    /**
     * Returns to the camera view with result 9. With unsaved changes, Yes applies them and stays
     * here until the user leaves again, while No finishes at once.
     */
    private View.OnClickListener btnCameraListener = new View.OnClickListener() {	      
    	

		@Override
		public void onClick(View v) {
			isBackBtn = true;
			if (!detectSettingsChanged()) {
				setResult(9);
				finish();
			}
			else {
				new AlertDialog.Builder(Setting.this)
				.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_leavesetting)+"<b><big>"))
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_yes)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
	    				setResult(9);
						handler.sendEmptyMessage(APPLY_SETTING);
	                }
	            })
				.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_no)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
	    				setResult(9);
	    				finish(); 	    				
	                }
	            })
	            .show(); 			
			}			
		}		
	};
    
    /**
     * Stops video and disconnects before checking for changes, so the Yes path reaches
     * applySetting with the link already down. applySetting's worker reconnects only if its
     * parameter read fails.
     */
    private View.OnClickListener btnLibraryListener = new View.OnClickListener() {


		@Override
		public void onClick(View v) {
			isBackBtn = true;
			if ( camView.hasVideo() ) camView.stopVideo();
	        curCamera.disconnect();	
	        
			if (!detectSettingsChanged()) {
				// 999 is the code that the caller and onActivityResult treat as going to the
				// library.
				setResult(999);
				finish();
			}
			else {
				new AlertDialog.Builder(Setting.this)
				.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_leavesetting)+"<b><big>"))
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_yes)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
	    				setResult(999);
						handler.sendEmptyMessage(APPLY_SETTING);
	                }
	            })
				.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_no)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
	    				setResult(999);
	    				finish(); 	    				
	                }
	            })
	            .show(); 			
			}			
		}		
	};      
    
    /**
     * Shared by the back button, a click on camView and the hardware back key. All three route
     * through SHOW_BACK_TIPS so the change check runs on the handler.
     */
    private View.OnClickListener btnBackListener = new View.OnClickListener() {


		@Override
		public void onClick(View v) {
			isBackBtn = true;

			Message m = new Message();
			m.what = SHOW_BACK_TIPS;
			handler.sendMessage(m);			
		}		
	};

	
	
	/**
	 * Created on the UI thread, so every case runs there. Worker threads in run, applySetting and
	 * the frame drawer talk to the UI only by sending messages here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			//dismiss connectting dialog
	        if ((msg.what != REFRESH_DISPLAY) && (msg.what != REFRESH_DISPLAY_FINISH) && (msg.what != SHOW_UPDATE_DLG)){
	        	if ( pd.isShowing() ) pd.dismiss();
	        }
	        
			switch(msg.what) {
			case SHOW_ALERT:
				// In autorun mode the alert is replaced by the AUTORUN step, which presses back
				// after 3 seconds.
				if (AppConst.IS_AUTORUN_MODE) {
					autoStep1 = true;
					handler.sendEmptyMessage(AppConst.AUTORUN);
					break;
				}
				ActivityUtil.showAlert(Setting.this, "", Html.fromHtml("<big><b>"+statusStr+"<b><big>"), Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"));
				enableAllKey();
				break;
			case SHOW_BACK_TIPS:
				// With nothing changed this finishes at once. With changes, Yes sets RESULT_OK and
				// applies without finishing, so the page stays open, and No finishes with whatever
				// result was last set.
				if (!detectSettingsChanged()) {
					// isSaved is set only after a successful apply. The caller gets -1 once after a
					// save and 99 when nothing was saved.
					if (isSaved){
						setResult(RESULT_OK);
						isSaved = false;
					}
					else
						setResult(99);
					
					finish();	
				}
				else {
					new AlertDialog.Builder(Setting.this)
					.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_leavesetting)+"<b><big>"))
					.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_yes)+"<b><big>"), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		    				dialog.dismiss();
		    				setResult(RESULT_OK);
		    				applySetting();
		                }
		            })
					.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_no)+"<b><big>"), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		    				dialog.dismiss();
		    				finish(); 	    				
		                }
		            })
		            .show();  					
				}	
			break;
			case REFRESH_DISPLAY:
				// A reader thread gets the connection info and draws the frame, passing the
				// connection mode to newFrame. REFRESH_DISPLAY_FINISH then clears the guard on
				// this thread.
				if (drawFrameThread == null) { 
					drawFrameThread = new Thread() {	
						@Override
						public void run() {
							P2PMJ_CONNINFO objConnInfo = new P2PMJ_CONNINFO();
							P2PMJAPIs.p2pmj_GetConnInfo(curCamera.m_nConnID, objConnInfo);
							camView.drawPic();
							camView.newFrame(objConnInfo.getMode());
							
						    sendEmptyMessage(REFRESH_DISPLAY_FINISH);
						}
					};
					drawFrameThread.start();
				}		        
				break;
			case REFRESH_DISPLAY_FINISH:
				drawFrameThread = null;
				break;
			// Runs after a successful parameter read. It maps the device strings to indices, shows
			// them, saves them to the camera's row by curCamera._id, and records the matching
			// commands for rollback.
			case UPDATE_DEV_SETTING:
				enableAllKey();
		        
		        if (curCamera.isGetDevPara) {	        	
		        	int index=0;
		        	String cmd="";
					ContentValues contentValue = new ContentValues();
		        	
		        	// Any frequency other than "50Hz" counts as index 1, and any environment other
		        	// than "Indoor" counts as outdoor.
		        	index = ((m_objDevPara.getFreq().equals("50Hz"))?0:1);
		        	tv_videofrequency.setText(getSettingString("video frequency",index));
		        	contentValue.put("video_frequency", index);

		        	index = ((m_objDevPara.getEnv().equals("Indoor"))?0:1);
		        	tv_viewmode.setText(getSettingString("view mode",index));
		        	contentValue.put("view_mode", index);

		        	// The view-mode command is built by appending the index, e.g. outdoor gives
		        	// "GET /cmmd=1E01". This is the same string applySetting sends for that
		        	// choice.
		        	cmd = "GET /cmmd=1E0"+index;
		            old_cmd_setting[0] = cmd;
		        	
		        	// "640*480" maps to index 0 and "320*240" to index 1, and any other string to
		        	// index 2. These are the same index-to-command pairs that applySetting uses.
		        	if(m_objDevPara.getReso().equals("640*480")){   
						index = 0;
						cmd = "GET /cmmd=1802";
		        	}
		        	else if(m_objDevPara.getReso().equals("320*240")){
						index = 1;	        		
						cmd = "GET /cmmd=1801";
		        	}
		        	else{
						index = 2;
						cmd = "GET /cmmd=1800";	        		
		        	}

		        	tv_videoresolution.setText(getSettingString("video resolution",index));
		        	contentValue.put("video_resolution", index);	        	
		            old_cmd_setting[1] = cmd;
		        	
		        	// "Middle", "Low" and "Lowest" map to 0, 1 and 2. An unknown value falls back
		        	// to 0 and its command, matching getSettingString's fallback to the best
		        	// label.
		        	if( m_objDevPara.getQuality().equals("Middle") ){ 
		        		index = 0;
		        		cmd = "GET /cmmd=1359";
		        	}
		        	else if(m_objDevPara.getQuality().equals("Low")){
	        			index = 1;
		        		cmd = "GET /cmmd=1389";
		        	}
		        	else if(m_objDevPara.getQuality().equals("Lowest")){
		        		index = 2;
		        		cmd = "GET /cmmd=13E0";
		        	}
		        	else{
		        		index = 0;
		        		cmd = "GET /cmmd=1359";
		        	}
					tv_videoquality.setText(getSettingString("video quality",index));
					contentValue.put("video_quality", index);
		            old_cmd_setting[2] = cmd;
					
					// Enabled maps to index 0 (the on label) and disabled to 1, the same order
					// getSettingString uses for "enhance night".
					if( m_objDevPara.isEnhanceNight() ){
						index = 0;
						cmd = "GET /cmmd=1D01";
					} else{
						index = 1;
						cmd = "GET /cmmd=1D00";
					}
					tv_enhance_night.setText(getSettingString("enhance night",index));
					contentValue.put("enhance_night", index);
					old_cmd_setting[3] = cmd;
		            
		        	// A failed row write is ignored; the views already show the device values.
		        	try{
		        		DatabaseHelper.update(Setting.this, "plugcam_setting", contentValue, curCamera._id);
		        	}catch(Exception e){  
		        		
		        	}		        	
		        }				
				break;
				
			// Shown after an authorization failure. The dialog cannot be dismissed by back. Cancel
			// leaves the page with isBackBtn set, so onStop skips its disconnect.
			case SHOW_CHANGE_PASS_DLG:
				enableAllKey();
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.changepass_dialog, (ViewGroup)findViewById(R.id.changepass_dialog));
				new AlertDialog.Builder(Setting.this)
				.setView(layout)
				.setCancelable(false)
				.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_cancel)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	isBackBtn = true;
	                	dialog.cancel();
	                	finish();
	                }
	            })
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// Blank or whitespace-only input just closes the dialog with the password
	                	// unchanged. Either way, OK starts a new connection attempt with whatever
	                	// password is current.
	                	if (((EditText)layout.findViewById(R.id.changepass_passedit)).getText().toString().trim().length() <= 0) {
	                		dialog.dismiss();
	                	}
	                	else {
	                		// The blank check trims, but the stored password keeps any surrounding
	                		// spaces, so " ab " is saved as typed.
	                		password = ((EditText)layout.findViewById(R.id.changepass_passedit)).getText().toString();
	                		dialog.dismiss();
	                		setPasswordSetting();
	                		// The new password is written to the camera object and its row at
	                		// once, before the reconnect that will try it.
	                		curCamera.view_pwd = password;
	                		ContentValues contentValue = new ContentValues();
	                		contentValue.put("view_pwd", curCamera.view_pwd);
	                		try{
	                			DatabaseHelper.update(Setting.this, "plugcam_setting", contentValue, curCamera._id);
	                		}catch(Exception e1){
	                		}
	                	}
	                	startConnectThread();
	                }
	            })
	            .show();
				break;
						
			case APPLY_SETTING:
				
				applySetting();

				break;
			// A lost connection is shown through SHOW_TIPS, which also schedules a reconnect.
			case LOST_CONNECT:
				
				statusStr = getText(R.string.tips_connectiondisconnect).toString();				
				sendEmptyMessage(SHOW_TIPS);				

				break;				
				
			// Viewer-limit reached: OK re-enables the keys and leaves with result 9.
			case SHOW_LIMIT:	
				
				statusStr = getText(R.string.tips_exceedmultviewerlimitation).toString();	
				new AlertDialog.Builder(Setting.this)
				.setMessage(Html.fromHtml("<big><b>"+statusStr+"<b><big>"))
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	enableAllKey();
	                	setResult(9);
	                	finish();
	                }
	            })
	            .show();
				
				break;				
				
			case SHOW_UPDATE_DLG:
				    			     				                
					// Runs on the UI thread. Its return code decides, 7 seconds later, whether the
					// row is written or the old commands are resent.
					int nRet = curCamera.setDevParameter(m_objDevPara);
					setDevParameterDelayThread(nRet);
				    
				break;	
				
			// Yes marks a reboot and runs applySetting, which then sends parameters without the
			// row and command changes. No does nothing.
			case SHOW_REBOOT_DLG:

			    new AlertDialog.Builder(Setting.this)
				.setMessage(Html.fromHtml("<b>"+getText(R.string.tips_reboot_camera_question)+"<b>"))
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_yes)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
	    				setResult(RESULT_OK);
	    				isReboot = true;
	    				applySetting();
	                }
	            })
				.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_no)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {

	                }
	            })
	            .show();	        			
				
				break;			

			case SHOW_TIPS:
				// The tip closes itself after 3 seconds and then starts a new run thread. The keys
				// are re-enabled at once, without waiting for that reconnect.
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Setting.this);
				dlgBuilder.setMessage(statusStr);	
		    	final AlertDialog dlg = dlgBuilder.create();
		    	dlg.show();	    	
		    				

		    	// Delay close dialog
		    	handler2 = new Handler();
		    	Runnable run2 = new Runnable() {

					@Override
					public void run() {
		    				    	  			    				    		
			    		dlg.dismiss();
		    			
		    			Thread thread = new Thread(Setting.this);
		    			thread.start();
					}
				};
					
				handler2.postDelayed(run2, 3000);					
				
				enableAllKey();
				break;	

			case SESSION_TIMEOUT: 			
				// Re-authorizes after a session timeout. A failed authorization shows the password
				// dialog. Any other error is reported as a lost connection.
				int ret = curCamera.authorize(Setting.this);
				if (ret == 0) {
					
					if ( curCamera.getDevParameter(m_objDevPara) == 0) {
						Message m = new Message();
						m.what = UPDATE_DEV_SETTING;
						handler.sendMessage(m);			
					}
					
					// Video is restarted even when the parameter read failed. Only a video start
					// error becomes LOST_CONNECT.
					ret = camView.startVideo();
					if (ret != 0) {
						
						statusStr = P2PMJAPIs.getErrorString(ret);	
						Message m = new Message();
						m.what = LOST_CONNECT;
						handler.sendMessage(m);				
					}														
				} 
				else if (ret == P2PMJAPIs.P2PMJ_ER_FAIL_AUTH) {
					sendEmptyMessage(SHOW_CHANGE_PASS_DLG);							
				}
				else {
					sendEmptyMessage(LOST_CONNECT);					
				}
							
				break;
			// handler3 is replaced at each autorun step; only the posted runnables keep each step
			// alive.
			case AppConst.AUTORUN:
				handler3 = new Handler();
				Runnable run3 = new Runnable() {
					@Override
					public void run() {
						// Autorun ends a cycle by pressing back through the same listener a user
						// would use.
						btnBackListener.onClick(button_back);
					}
				};
				handler3.postDelayed(run3, 3000);
				
				break;
				
			case AppConst.AUTORUN_1:
				handler3 = new Handler();
				Runnable run4 = new Runnable() {
					@Override
					public void run() {
						// Opens the video-quality dialog so the next step can pick from it through
						// the stored listener.
						videoQualityOnClick(btn_videoquality);
						handler.sendEmptyMessage(AppConst.AUTORUN_2);
					}
				};
				handler3.postDelayed(run4, 3000);
				
				break;
				
			case AppConst.AUTORUN_2:
				handler3 = new Handler();
				Runnable run5 = new Runnable() {
					@Override
					public void run() {
						// Alternates quality between best and better by calling the dialog's own
						// choice listener with item 1 or 0. Any other label disconnects and ends
						// the chain.
						String setting = tv_videoquality.getText().toString();
						if (setting.equals(getText(R.string.settings_radiobtn_best)))
							autoDialog_choice.onClick(autoDialog_VQ, 1);
						else if (setting.equals(getText(R.string.settings_radiobtn_better)))
							autoDialog_choice.onClick(autoDialog_VQ, 0);
						else {
							curCamera.disconnect();
							return;
						}
						
						handler.sendEmptyMessage(AppConst.AUTORUN_3);
					}
				};
				handler3.postDelayed(run5, 3000);
				
				break;
				
			case AppConst.AUTORUN_3:
				handler3 = new Handler();
				Runnable run6 = new Runnable() {
					@Override
					public void run() {
						// Presses save one second after the quality change, which applies it and
						// sets RESULT_OK.
						save.onClick(button_save);
					}
				};
				handler3.postDelayed(run6, 1000);
				
				break;
			}
			
			
		}	
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: views must be bound before showSettings fills them, and showSettings
		// binds curCamera before the listeners can use it.
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on while this page is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		
		setContentView(R.layout.setting);
		
		findViews();
		
		camera_initial_result = Camera.initialize();
		// Only a negative result alerts here. A result of 0 shows no alert, but run still skips
		// connecting, because it requires a value above 0.
		if ( camera_initial_result < 0 ) {
			ActivityUtil.showAlert(this, "", Html.fromHtml("<big><b>"+getText(R.string.tips_connectiondisconnect)+"<b><big>"), Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"));
		}
		
		showSettings();
		
		setListensers();
		
		
		DatabaseHelper helper = new DatabaseHelper(this);
		try {
			// The row count also bounds the duplicate-name scan and numbers the default camera
			// name.
			Cursor cursor = helper.loadAllName();        	        	
			camNum = cursor.getCount();
			cursor.close();
		} catch ( Exception e ) {}
		helper.close();	
		
		// Autorun starts its quality-toggle chain right after creation.
		if (AppConst.IS_AUTORUN_MODE) {
			autoStep1 = false;
			Log.w("AutoRun", "==============setDev==================");
			Log.v("AutoRun", "setDevParameter(setting)     " + times++);
			Log.w("AutoRun", "==============setDev=================");
			handler.sendEmptyMessage(AppConst.AUTORUN_1);
		}
	}
	
	ImageView logImageView;
	
	/**
	 * Binds every view by id and shrinks the setting button text for locales other than Chinese
	 * and English.
	 */
	private void findViews() {
		logImageView = (ImageView)this.findViewById(R.id.imageView_log);
		
		title = (TextView)findViewById(R.id.setting_title);
		label_deviceid = (TextView)this.findViewById(R.id.device_id);
		
		button_save = (Button)this.findViewById(R.id.setting_save);

		button_camera = (ImageButton)this.findViewById(R.id.setting_camera);
		button_about = (ImageButton)this.findViewById(R.id.setting_about);
		button_setting = (ImageButton)this.findViewById(R.id.setting_setting);
		button_library = (ImageButton)this.findViewById(R.id.setting_library);
		camView = (CamMonitorView)this.findViewById(android.R.attr.label);
		
		button_back = (Button)this.findViewById(R.id.setting_back);
		
		tv_devicename = (TextView)this.findViewById(R.id.tv_device_name);
		btn_devicename = (Button)this.findViewById(R.id.btn_device_name);
		
		btn_changepassword = (Button)this.findViewById(R.id.btn_change_password);
		btn_viewmode = (Button)this.findViewById(R.id.btn_view_mode);
		btn_videoresolution = (Button)this.findViewById(R.id.btn_video_resolution);
		btn_videoquality = (Button)this.findViewById(R.id.btn_video_quality);
		btn_videofrequency = (Button)this.findViewById(R.id.btn_video_frequency);	
		btn_arrangeimage = (Button)this.findViewById(R.id.btn_arrange_image);
		btn_timedate = (Button)this.findViewById(R.id.btn_time_date);		

		btn_reboot = (Button)this.findViewById(R.id.btn_reboot);
		
		btn_enhance_night = (Button)this.findViewById(R.id.btn_enhance_night);
		
	    Resources res = getResources();
	    Configuration conf = res.getConfiguration(); 
	    // The three Chinese locales all report language "zh", so in effect every language except
	    // Chinese and English gets 16dip button text.
	    if (!conf.locale.getLanguage ().equals(Locale.CHINESE.getLanguage ()) && !conf.locale.getLanguage ().equals(Locale.TRADITIONAL_CHINESE.getLanguage ())
	    		&& !conf.locale.getLanguage ().equals(Locale.TAIWAN.getLanguage ()) && !conf.locale.getLanguage ().equals(Locale.ENGLISH.getLanguage ())) {		
	    	btn_devicename.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
	    	btn_changepassword.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
	    	btn_viewmode.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
	    	btn_videoresolution.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
	    	btn_videoquality.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
	    	btn_videofrequency.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);	
	    	btn_arrangeimage.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
	    	btn_timedate.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);	 
	    	btn_reboot.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);	 	    	
	    	btn_enhance_night.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);	 	    	
	    }
	    	
		tv_nightmode = (TextView)this.findViewById(R.id.tv_night_mode);
		tv_viewmode = (TextView)this.findViewById(R.id.tv_view_mode);
		tv_videoresolution = (TextView)this.findViewById(R.id.tv_video_resolution);
		tv_videoquality = (TextView)this.findViewById(R.id.tv_video_quality);
		tv_videofrequency = (TextView)this.findViewById(R.id.tv_video_frequency);
		tv_arrangeimage = (TextView)this.findViewById(R.id.tv_arrange_image);
		tv_timedate = (TextView)this.findViewById(R.id.tv_time_date);
		tv_changepassword = (TextView)this.findViewById(R.id.tv_change_password);
		
		
		
		tv_enhance_night = (TextView)this.findViewById(R.id.tv_enhance_night);
	}
	
	/**
	 * A click on the video view acts like the back button.
	 */
	private void setListensers() {
		button_save.setOnClickListener(save);
		button_about.setOnClickListener(btnAboutListener);  
		button_camera.setOnClickListener(btnCameraListener);  
		button_setting.setOnClickListener(btnSettingListener);  
		button_back.setOnClickListener(btnBackListener);  
		button_library.setOnClickListener(btnLibraryListener);  
			
		camView.setOnClickListener(btnBackListener);  		
	}
	
    /**
     * Binds the shared camera to this page's view and handler, then refills every setting view
     * from the row. It runs from onCreate, onStart and after each apply.
     */
    private void showSettings() {
    	Intent intent = getIntent();
    	Bundle bundle = intent.getExtras(); 

    	curCamera = MyCameraView.camera;
		camView.setCamera(curCamera);
		curCamera.setHandler(handler);
		curCamera.setMonitorView(camView);
    	
 	    // Reads the row by fixed column positions: 1 name, 2 and 3 device id text, 5 password, 12
 	    // frequency, 13 arrangement, 14 view mode, 15 resolution, 16 quality, 17 time/date, 19 IR
 	    // mode, 20 enhance night. Any exception leaves the views as they were.
 	    if (bundle != null && bundle.containsKey("id")) {

		 	DatabaseHelper helper = new DatabaseHelper(this);
		 	try {
		 		isModify = true;
				id = bundle.getInt("id");
		 		Cursor cursor = helper.query(id);				
				cursor.moveToFirst();  
				
				cursor.getInt(0);	// id
				strChanNameOld = cursor.getString(1);
				title.setText(strChanNameOld);
				tv_devicename.setText(strChanNameOld);
				// applySetting splits this label after its eighth character into dev_id and
				// dev_pwd, so the row must supply at least 8 characters here.
				label_deviceid.setText(cursor.getString(2)+cursor.getString(3));
				
				password = cursor.getString(5);
				setPasswordSetting();
				
				int vf = cursor.getInt(12);	// video_frequency
				tv_videofrequency.setText(getSettingString("video frequency", vf));

				int di = cursor.getInt(13);	// arrange_image
				tv_arrangeimage.setText(getSettingString("arrange image", di));

				int vm = cursor.getInt(14);	// view_mode
				tv_viewmode.setText(getSettingString("view mode", vm));

				int vr = cursor.getInt(15);	// video_resolution
				tv_videoresolution.setText(getSettingString("video resolution", vr));

				int vqu = cursor.getInt(16);	// video_quality
				tv_videoquality.setText(getSettingString("video quality", vqu));

				int stm = cursor.getInt(17);	// show_time_date
				tv_timedate.setText(getSettingString("show time date", stm));					

				int infrared = cursor.getInt(19);	// ir mode
				tv_nightmode.setText(getSettingString("ir mode", infrared));	
				
				
				int enhanceNight = cursor.getInt(20);	// enhance_night
				tv_enhance_night.setText(getSettingString("enhance night", enhanceNight));		
				cursor.close();
		 	}
		 	catch ( Exception e) {}
			helper.close();	    	
	    }
	    else {
	    	// Defaults without an id: 60Hz (index 1) and fine quality (index 2); all other
	    	// settings start at index 0.
	    	isModify = false;
			tv_devicename.setText("no name");
			tv_videofrequency.setText(getSettingString("video frequency", 1));
			tv_arrangeimage.setText(getSettingString("arrange image", 0));
			tv_nightmode.setText(getSettingString("ir mode", 0));
			tv_viewmode.setText(getSettingString("view mode", 0));
			tv_videoresolution.setText(getSettingString("video resolution", 0));
			tv_videoquality.setText(getSettingString("video quality", 2));
			tv_timedate.setText(getSettingString("show time date", 0));
			tv_enhance_night.setText(getSettingString("enhance night", 0));
			setPasswordSetting();
	    }
		

    }
	
	/**
	 * Edits the name only in the views; the row changes on the next apply. Duplicates are checked
	 * case-insensitively against the stored names, and a duplicate keeps the old name.
	 */
	public void deviceNameOnClick(View v) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.devicename_dialog, (ViewGroup)findViewById(R.id.devicename_dialog));
		((EditText)layout.findViewById(R.id.devicename_dialog_editText)).setText(tv_devicename.getText().toString());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
				.setCancelable(false)
				.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_back)+"<b><big>"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_save)+"<b><big>"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						try {
							String sChanName = ((EditText)layout.findViewById(R.id.devicename_dialog_editText)).getText().toString();														
							DatabaseHelper helper = new DatabaseHelper(Setting.this);
					        Cursor cursor = helper.loadAllName();
					        
							// The scan starts at the second row and checks camNum - 1 rows. For
							// example, with camNum 3 it compares against rows 2 and 3 and never
							// the first.
							cursor.moveToFirst();
							cursor.moveToNext();
							for ( int i = 1; i < camNum; i++ ) { 
								
					        	if ( sChanName.toLowerCase().equals( cursor.getString(1).toLowerCase() ) ) {

									new AlertDialog.Builder(Setting.this)
									.setMessage(Html.fromHtml("<big><b>"+getText(R.string.chan_name) + " " + sChanName + " " + getText(R.string.already_exists)+"<b><big>"))
									.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"), new DialogInterface.OnClickListener() {
							                public void onClick(DialogInterface dialog, int which) {
							        				
							                }
							     })
					             .show();   
									cursor.close();
									helper.close();
					        			return;
					        	}
					        	
					        	cursor.moveToNext();	        	
					        }								
							cursor.close();
							helper.close();


						} catch (Exception e) {
							String str = "Exception: " + e.getMessage();
							Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
						}			


						
						new AlertDialog.Builder(Setting.this)
						.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_apply)+"<b><big>"))
						.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
					
							}
						})	
				
						.show();	
				 	
						EditText field_name = (EditText)layout.findViewById(R.id.devicename_dialog_editText);
						tv_devicename.setText(field_name.getText().toString());
						title.setText(field_name.getText().toString());
					}
				}).show();		
				
		return;
	}
	
	/**
	 * Updates only the label. The frequency reaches the device through m_objDevPara.setFreq during
	 * apply.
	 */
	public void videoFrequencyOnClick(View v) {
		final CharSequence[] items = {getText(R.string.settings_radiobtn_50Hz),getText(R.string.settings_radiobtn_60Hz)};
		String setting = tv_videofrequency.getText().toString();
		int index = 0; //default 50Hz
		if (setting.equals(getText(R.string.settings_radiobtn_50Hz))) {			
			index = 0;
		}
		else {
			index = 1;
		}
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Setting.this);
		dlgBuilder.setTitle(getText(R.string.settings_btn_video_frequency))
		.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		        tv_videofrequency.setText(items[item].toString());
		        dialog.dismiss();
		        
		    	
		    }
		})
		.setCancelable(false)
		.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_cancel)+"<b><big>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.show();		
		
		return;
	}
	
	/**
	 * Unlike most settings, arrangement takes effect at once: it is stored on curCamera and
	 * written to the row without waiting for save. detectSettingsChanged does not compare it.
	 */
	public void arrangeImageOnClick(View v) {
		final CharSequence[] items = {getText(R.string.settings_radiobtn_normal),
										getText(R.string.settings_radiobtn_flip_vertical),
										getText(R.string.settings_radiobtn_flip_horizontal),
										getText(R.string.settings_radiobtn_rotate_left),
										getText(R.string.settings_radiobtn_rotate_right)};
		String setting = tv_arrangeimage.getText().toString();
		int index = 0;
		if (setting.equals(getText(R.string.settings_radiobtn_normal))) {			
			index = 0;
		} 
		else if (setting.equals(getText(R.string.settings_radiobtn_flip_vertical))) {			
			index = 1;
		} 
		else if (setting.equals(getText(R.string.settings_radiobtn_flip_horizontal))) {			
			index = 2;
		}
		else if (setting.equals(getText(R.string.settings_radiobtn_rotate_left))) {			
			index = 3;
		}
		else {
			index = 4;
		}
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Setting.this);
		dlgBuilder.setTitle(getText(R.string.settings_btn_arrange_image))
		.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		        tv_arrangeimage.setText(items[item].toString());
		        dialog.dismiss();
		        curCamera.arrange = item;
		        
				ContentValues contentValue = new ContentValues();
				contentValue.put("arrange_image", item);
		        try{
		        	DatabaseHelper.update(Setting.this, "plugcam_setting", contentValue, curCamera._id);
		        }catch(Exception e){  	
		        }		    		        		        
		    }
		})
		.setCancelable(false)
		.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_cancel)+"<b><big>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.show();		
		
		return;
	}
	
	public void nightModeOnClick(View v) {
		// Night mode uses fixed English strings that must match getSettingString("ir mode").
		// Like arrange image, the choice is written to the row at once, independently of save.
		final CharSequence[] items = {"Auto", "Enable", "Disable"};
		String setting = tv_nightmode.getText().toString();
		int index = 0; 
		if (setting.equals("Auto")) {			
			index = 0;
		} 
		else if (setting.equals("Enable")) {			
			index = 1;
		} 
		else {			
			index = 2;
		}
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Setting.this);
		dlgBuilder.setTitle("Night Mode")
		.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		        tv_nightmode.setText(items[item].toString());
		        dialog.dismiss();
				ContentValues contentValue = new ContentValues();
				contentValue.put("ir_mode", item);
		        try{
		        	DatabaseHelper.update(Setting.this, "plugcam_setting", contentValue, curCamera._id);
		        }catch(Exception e){
		        }
		    }
		})
		.setCancelable(false)
		.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_cancel)+"<b><big>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.show();	
		
		return;
	}
	
	//indoor/outdoor
	public void viewModeOnClick(View v) {
		final CharSequence[] items = {getText(R.string.settings_radiobtn_indoor), getText(R.string.settings_radiobtn_outdoor)};
		
		String setting = tv_viewmode.getText().toString();
		int index = 0; 
		if (setting.equals(getText(R.string.settings_radiobtn_indoor))) {			
			index = 0;
		} 
		else {			
			index = 1;
		} 
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Setting.this);
		dlgBuilder.setTitle(Html.fromHtml("<big><b>"+getText(R.string.settings_btn_view_mode)+"<b><big>"))
		.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		        tv_viewmode.setText(items[item].toString());	
		        dialog.dismiss();

		    }
		})
		.setCancelable(false)
		.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_cancel)+"<b><big>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.show();	
		
		return;
	}
	
	/**
	 * High, medium and low are indices 0, 1 and 2, and applySetting pairs each with its resolution
	 * command.
	 */
	public void videoResolutionOnClick(View v) {
		final CharSequence[] items = {getText(R.string.settings_radiobtn_high),getText(R.string.settings_radiobtn_medium),getText(R.string.settings_radiobtn_low)};
		String setting = tv_videoresolution.getText().toString();
		int index = 0; 
		if (setting.equals(getText(R.string.settings_radiobtn_high))) {			
			index = 0;
		} 
		else if (setting.equals(getText(R.string.settings_radiobtn_medium))) {			
			index = 1;
		} 
		else {			
			index = 2;
		}  
		 
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Setting.this);
		dlgBuilder.setTitle(getText(R.string.settings_btn_video_resolution))
		.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		        tv_videoresolution.setText(items[item].toString());	
		        dialog.dismiss();

		    }
		})
		.setCancelable(false)
		.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_cancel)+"<b><big>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.show();	
		
		return;
	}
	
	/**
	 * Kept in fields so autorun can reach them. autoDialog_choice is the quality list's listener,
	 * autoDialog_VQ is the shown quality dialog, and autoDialog holds the apply-result dialog that
	 * run checks in autorun mode.
	 */
	AlertDialog.Builder autoDialog_videoQ;
	DialogInterface.OnClickListener autoDialog_choice;
	AlertDialog autoDialog, autoDialog_VQ;
	
	/**
	 * Only the label changes. applySetting maps best, better and fine to indices 0 to 2 and their
	 * quality commands.
	 */
	public void videoQualityOnClick(View v) {
		final CharSequence[] items = {getText(R.string.settings_radiobtn_best),getText(R.string.settings_radiobtn_better),getText(R.string.settings_radiobtn_fine)};
		String setting = tv_videoquality.getText().toString();
		int index = 0; 
		if (setting.equals(getText(R.string.settings_radiobtn_best))) {			
			index = 0;
		} 
		else if (setting.equals(getText(R.string.settings_radiobtn_better))) {			
			index = 1;
		} 
		else {			
			index = 2;
		}  
		
		autoDialog_videoQ = new AlertDialog.Builder(Setting.this);
		autoDialog_choice = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		        tv_videoquality.setText(items[item].toString());	
		        dialog.dismiss();
		    }
		};
		autoDialog_VQ = autoDialog_videoQ
				.setTitle(getText(R.string.settings_btn_video_quality))
				.setSingleChoiceItems(items, index, autoDialog_choice)
				
				.setCancelable(false)
				.setNegativeButton(
						Html.fromHtml("<big><b>"
								+ getText(R.string.btn_cancel)
								+ "<b><big>"),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						}).show();
		
		return;
	}	
	
	/**
	 * Takes effect at once: on sets curCamera.dateOnOff true, and the index is written to the row
	 * without waiting for save.
	 */
	public void showTimeDateOnClick(View v) {
		final CharSequence[] items = {getText(R.string.settings_radiobtn_on),getText(R.string.settings_radiobtn_off)};
		String setting = tv_timedate.getText().toString();
		int index = 0; 
		if (setting.equals(getText(R.string.settings_radiobtn_on))) {			
			index = 0;
		} 
		else {			
			index = 1;
		}
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Setting.this);
		dlgBuilder.setTitle(getText(R.string.settings_btn_time_date).toString())
		.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		        tv_timedate.setText(items[item].toString());
		        if (item == 0)
		        	curCamera.dateOnOff = true;
		        else
		        	curCamera.dateOnOff = false;
		        dialog.dismiss();
		        
				ContentValues contentValue = new ContentValues();
				contentValue.put("show_time_date", item);
		        try{
		        	DatabaseHelper.update(Setting.this, "plugcam_setting", contentValue, curCamera._id);
		        }catch(Exception e){  	
		        }		        		        
		    }
		})
		.setCancelable(false)
		.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_cancel)+"<b><big>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.show();		
		
		return;
	}	
	
	/**
	 * Only the label changes. applySetting sends the on or off command on save.
	 */
	public void enhanceNightOnClick(View v) {
		final CharSequence[] items = {getText(R.string.settings_radiobtn_on),getText(R.string.settings_radiobtn_off)};
		String setting = tv_enhance_night.getText().toString();
		int index = 0; 
		if (setting.equals(getText(R.string.settings_radiobtn_on))) {			
			index = 0;
		} 
		else {			
			index = 1;
		}
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Setting.this);
		dlgBuilder.setTitle(getText(R.string.settings_btn_enhance_night))
		.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
		        tv_enhance_night.setText(items[item].toString());
		        dialog.dismiss();
		    }
		})
		.setCancelable(false)
		.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_cancel)+"<b><big>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.show();		
		
		return;
	}		
	
	
	/**
	 * Opens the about screen without checking for unsaved changes.
	 */
	public void companyInfoOnClick(View v) {
		isBackBtn = true;
		Intent intent = new Intent(this, DlgAbout.class);				
		startActivityForResult(intent,RESULT_REQ_CODE_ABOUT); 			
	}		
	
	
	/**
	 * Change password
	 * 
	 * @param v
	 */
	public void changePasswordOnClick(View v) {		
		
	    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(R.layout.password_dialog, (ViewGroup)findViewById(R.id.password_dialog));
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout)
	    		.setCancelable(false)
	           .setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_back)+"<b><big>"), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           })
	           .setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_save)+"<b><big>"), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {	            	   
	        		   EditText old_password = (EditText)layout.findViewById(R.id.password_dialog_oldpassedit);
	        		   EditText new_password = (EditText)layout.findViewById(R.id.password_dialog_newpassedit);
	        		   EditText renew_password = (EditText)layout.findViewById(R.id.password_dialog_renewpassedit);

					   if ( old_password.length() <= 0 ) {
						   ActivityUtil.openToast(Setting.this, Html.fromHtml("<big><b>"+getText(R.string.tips_passwordempty)+"<b><big>"));
					   }
					   else if (new_password.length() <= 0) {
						   ActivityUtil.openToast(Setting.this, Html.fromHtml("<big><b>"+getText(R.string.tips_newpasswordempty)+"<b><big>"));						
					   }	        		   
					   else if (renew_password.length() <= 0) {
						   ActivityUtil.openToast(Setting.this, Html.fromHtml("<big><b>"+getText(R.string.tips_renewpasswordempty)+"<b><big>"));	
					   }	        		   
					   else if ( !new_password.getText().toString().equals(renew_password.getText().toString()) ) {
						   ActivityUtil.openToast(Setting.this, Html.fromHtml("<big><b>"+getText(R.string.tips_passwordnotmatch)+"<b><big>"));
					   }
					   else if ( !old_password.getText().toString().equals(password) ) {
						   ActivityUtil.openToast(Setting.this, Html.fromHtml("<big><b>"+getText(R.string.tips_passwordiswrong)+"<b><big>"));
					   }
					   else if ( (new_password.getText().toString().equals(renew_password.getText().toString())) && (new_password.length() <= 16) && (renew_password.length() > 0) ) {

						   	// A 17-character entry reaches the too-long toast instead. On success
						   	// only the in-memory password and its mask change; it reaches the
						   	// device and the row on apply.
						   	password = renew_password.getText().toString();
							
							dialog.dismiss();
							setPasswordSetting();
							
							new AlertDialog.Builder(Setting.this)
							.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_apply)+"<b><big>"))
							.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
						
								}
							})	
					
							.show();	
												
					   }
					   else {
						   ActivityUtil.openToast(Setting.this, Html.fromHtml("<big><b>"+getText(R.string.tips_passwordtoolong)+"<b><big>"));
					   }
	               }
	           })
	           .show();
	    
	}  

	public void rebootCameraOnClick(View v) {
		Message m = new Message();
		m.what = SHOW_REBOOT_DLG;
		handler.sendMessage(m);			
	} 		
	
	/**
	 * Maps a stored index back to its display label, the inverse of the text matching in the click
	 * handlers and applySetting. Example: "arrange image" with 7 falls through to rotate right,
	 * and "video quality" with 3 gives best. An unknown key uses the on/off pair.
	 */
	private String getSettingString(String key, int index) {
		if (key.equals("video frequency"))
			return (index==0)?getText(R.string.settings_radiobtn_50Hz).toString():getText(R.string.settings_radiobtn_60Hz).toString();
		else if (key.equals("enhance night"))
			return (index==0)?getText(R.string.settings_radiobtn_on).toString():getText(R.string.settings_radiobtn_off).toString();
		else if (key.equals("arrange image"))
			return (index==0)?getText(R.string.settings_radiobtn_normal).toString():(index==1)?getText(R.string.settings_radiobtn_flip_vertical).toString()
					:(index==2)?getText(R.string.settings_radiobtn_flip_horizontal).toString()
							:(index==3)?getText(R.string.settings_radiobtn_rotate_left).toString()
									:getText(R.string.settings_radiobtn_rotate_right).toString();
		else if (key.equals("ir mode"))
			return (index==0)?"Auto":(index==1)?"Enable":"Disable";
		else if (key.equals("view mode"))
			return (index==0)?getText(R.string.settings_radiobtn_indoor).toString():getText(R.string.settings_radiobtn_outdoor).toString();
		else if (key.equals("video resolution"))
			return (index==0)?getText(R.string.settings_radiobtn_high).toString():(index==1)?getText(R.string.settings_radiobtn_medium).toString()
					:getText(R.string.settings_radiobtn_low).toString();
		else if (key.equals("video quality"))
			return (index==0)?getText(R.string.settings_radiobtn_best).toString():(index==1)?getText(R.string.settings_radiobtn_better).toString()
					:(index==2)?getText(R.string.settings_radiobtn_fine).toString():getText(R.string.settings_radiobtn_best).toString();
		else
			return (index==0)?getText(R.string.settings_radiobtn_on).toString():getText(R.string.settings_radiobtn_off).toString();
	}
	
	public void onTimerUpdate() {
		
	}	
	
	/**
	 * Back goes through the same SHOW_BACK_TIPS path as the on-screen back button. Other keys get
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;	
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isBackBtn = true;
			Message m = new Message();
			m.what = SHOW_BACK_TIPS;
			handler.sendMessage(m);							
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}
		
		return bRet;
	}
	
	/**
	 * Shows one X per character, capped at ten: "abc" becomes "XXX", and any password of 10 or
	 * more characters shows "XXXXXXXXXX".
	 */
	private void setPasswordSetting() {
		if (password == null)
			tv_changepassword.setText("");
		else {
			String result = "";
			if (password.length() < 10) {
				for (int i = 0; i < password.length(); i++) {
					result += "X";
				}
			}
			else {
				result += "XXXXXXXXXX";
			}
			
			tv_changepassword.setText(result);
		}
	}

	/**
	 * Each start reloads the row, sets the background and opens a new progress dialog with a
	 * connect thread. onStop sets isPageChanged back to true.
	 */
	protected void onStart() {
		super.onStart();
		
		showSettings();
		updateAppSetting();	

		startConnectThread();
		
		MyCamera.isPageChanged = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on a worker thread. With no network it alerts. If already connected and started, it
	 * reuses or reads the parameters. Otherwise it connects, authorizes (falling back to relay),
	 * starts video, and then reports.
	 */
	@Override
	public void run() {
		if (!ActivityUtil.checkNetworkAvailble(this)) {
			curCamera.isGetDevPara = false;
			statusStr = getText(R.string.tips_nonetwork).toString();
			Message m = new Message();
			m.what = SHOW_ALERT;
			handler.sendMessage(m);			
		}
		else if ((curCamera.m_nConnID >= 0) && (curCamera.m_bStarted)) {
			
			// The link is already up, so the video view is handed over with passVideo instead of
			// being restarted.
			camView.passVideo();
			
			if (curCamera.isGetDevPara) {
				// This makes m_objDevPara the same object as curCamera.m_DevPara, so the later
				// setFreq and setUserPwd calls change the camera's copy as well.
				m_objDevPara = curCamera.m_DevPara;
				Message m = new Message();
				m.what = UPDATE_DEV_SETTING;
				handler.sendMessage(m);				
			}
			else {
				if (curCamera.getDevParameter(m_objDevPara) == 0) {
					Message m = new Message();
					m.what = UPDATE_DEV_SETTING;
					handler.sendMessage(m);				
				}
				else
					curCamera.isGetDevPara = false;
			}
		}
		else {
			// The flags are cleared first so that only this attempt's authorize and parameter read
			// can set them again.
			curCamera.isAuth = false;
			curCamera.isGetDevPara = false;
			int ret;
			if (camera_initial_result > 0) {
				// Server addresses are fetched once per camera. When the lookup fails, fixed
				// fallback addresses are used.
				if ( (curCamera.local_p2pserv == null) || (curCamera.local_p2pserv.length()<=0) ) {
					ret = curCamera.getLocalServer();
					if(ret < 0){
						curCamera.local_p2pserv = "p2p1.camera.example";
						curCamera.local_p2pserv2 = "p2p2.camera.example";
						curCamera.local_relayserv = "relay1.camera.example";
						curCamera.local_relayserv2 = "relay2.camera.example";
					}
				}
				
				if (curCamera.m_nConnID < 0) {
					ret = curCamera.connect();
					// On a connect error the alert text ends up as the timeout message for every
					// error code. The connection-limit case also restarts the library before the
					// alert.
					if (ret < 0) {
				    	if (ret == P2PMJAPIs.P2PMJ_ER_TIMEOUT)
				    		statusStr = getText(R.string.tips_timeout).toString();
				    	else if (ret == P2PMJAPIs.P2PMJ_ER_REACH_CONN_NUM) {
				    		// At the connection limit the library is shut down and started again before the alert is
				    		// shown.
				    		Camera.deinitialize();
				    		Camera.initialize();
				    	}
				    	else
				    		statusStr = P2PMJAPIs.getErrorString(ret);
				    	
				    	statusStr = getText(R.string.tips_timeout).toString();
			    		Message m = new Message();
			    		m.what = SHOW_ALERT;
			    		handler.sendMessage(m);
			    		return;	
					}
				}
				
				if (curCamera.m_nConnID >= 0) {
					ret = curCamera.authorize(Setting.this);
					if (ret == 0) {
						curCamera.getDevParameter(m_objDevPara);
					}
					else {
						Message m = new Message();
						// A failed authorization goes straight to the password dialog without trying relay.
						if (ret == P2PMJAPIs.P2PMJ_ER_FAIL_AUTH) {
							m.what = SHOW_CHANGE_PASS_DLG;
							handler.sendMessage(m);
							return;
						}
						
						// Relay is tried only for non-authorization failures; a relay
						// authorization failure also opens the password dialog.
						ret = curCamera.relay(Setting.this);
						if (ret == 0) {
							curCamera.getDevParameter(m_objDevPara);	
						}
						else if (ret == P2PMJAPIs.P2PMJ_ER_FAIL_AUTH) {
							m.what = SHOW_CHANGE_PASS_DLG;
							handler.sendMessage(m);
							return;
						}
						else {
							statusStr = getText(R.string.tips_timeout).toString();
				    		m.what = SHOW_ALERT;
				    		handler.sendMessage(m);
				    		return;								
						}
					}
				}
			}
			
			// Video starts only on an authorized link. A start error shows the timeout alert and
			// skips the parameter report.
			if ( (curCamera.m_nConnID >= 0) && curCamera.isAuth) {
				ret = camView.startVideo();
				if (ret != 0) {
					statusStr = getText(R.string.tips_timeout).toString();
		    		Message m = new Message();
		    		m.what = SHOW_ALERT;
		    		handler.sendMessage(m);
		    		return;	
				}
			}			
			
			if (curCamera.isGetDevPara) {		
				Message m = new Message();
				m.what = UPDATE_DEV_SETTING;
				handler.sendMessage(m);	
			}
			else {
				// Message 0 matches no case, so its only effect is closing the connecting dialog.
				handler.sendEmptyMessage(0);
			}
			if (AppConst.IS_AUTORUN_MODE) {
				// In autorun mode an open apply-result dialog is backed out and the cycle ends via
				// AUTORUN. Otherwise, once video runs, the quality chain starts again.
				if (autoDialog.isShowing()) {
					autoDialog.onBackPressed();
					autoStep1 = true;
					handler.sendEmptyMessage(AppConst.AUTORUN);
				}
				if (camView.hasVideo() && !autoStep1)
					handler.sendEmptyMessage(AppConst.AUTORUN_1);
			}
		}			
	}
	
	private void startConnectThread() {
        // Each call makes a new indeterminate progress dialog. The handler closes it on the first
        // message that run sends.
        pd = ProgressDialog.show(this, "", Html.fromHtml("<big><b>" +getText(R.string.tips_connecting_camera)+ "<b><big>"),true);
    	Thread thread = new Thread(Setting.this);
    	thread.start();	
	}

	private void setDevParameterDelayThread(int nRet) {
		
		// The apply result is acted on 7000 ms later, and the progress dialog stays up until then.
		timerDelayRemoveDialog(7000, pd, nRet);
	}

	/**
	 * Column 3 of the first app-settings row holds a drawable resource id, used as this page's
	 * background. A missing row or cursor leaves the background unchanged.
	 */
	private void updateAppSetting() {
		DatabaseHelper2 helper = new DatabaseHelper2(this);
		try {
	        Cursor cursor = helper.loadAllName();  
	        if (cursor != null) {
	        	cursor.moveToFirst();
	        	int col = cursor.getInt(3);	// background
	        	LinearLayout background = (LinearLayout)findViewById(R.id.linearLayout_setting);
	        	background.setBackgroundResource(col);
	        	cursor.close();
	        } 
		} catch ( Exception e) {}
		helper.close();	
	}


	/**
	 * Leaves this page when a child returns -1 (as 9) or 999. Any other result keeps this page
	 * open.
	 */
	@Override
	 protected void onActivityResult(int requestCode, int resultCode , Intent data)  
	 { 
		// Child results are passed on. -1 becomes 9, 999 is forwarded, and
		// 9999 from the about screen opens the app settings.
		Log.i("SettingLog", "MyCamera: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
		
	       switch(requestCode)  
	       { 
		   case RESULT_REQ_CODE_SETTING:
			   if (resultCode == -1){ 
				   setResult(9);
				   finish(); 
			   }
			   else if (resultCode == 999) { 
				   setResult(999);
				   finish(); 				   
			   }
			   
			   break;
		   case RESULT_REQ_CODE_ABOUT:
			   if (resultCode == -1){ 
				   setResult(9);
				   finish(); 
			   }
			   else if ( resultCode == 999 ) {
				   setResult(999);
				   finish(); 
			   }
			   else if ( resultCode == 9999) {
					isBackBtn = true;
					Intent intent = new Intent(Setting.this, AppSetting.class);				
					startActivityForResult(intent,RESULT_REQ_CODE_SETTING);		   
			   }
		   }  
	    }
	
	/**
	 * Runs on the UI thread, except the parameter read and any reconnect, which run on a new
	 * thread. Outside reboot it sends view mode, resolution, quality and enhance
	 * night commands at once. It then collects the row values and hands frequency and password to
	 * setDevParameter. The row is only written after a successful result, in
	 * timerDelayRemoveDialog.
	 */
	private void applySetting() {
		String status;
		if (isReboot)
			status = getText(R.string.tips_rebooting_camera).toString();
		else
			status = getText(R.string.tips_updatesetting).toString();
		
		// This dialog replaces pd. SHOW_UPDATE_DLG does not close it, so it spans the whole
		// 7-second wait.
		pd = ProgressDialog.show(Setting.this, "", Html.fromHtml("<big><b>" +status+ "<b><big>"),true);
		
		// Video is stopped for the apply, and startConnectThread restarts it after the result.
		if ( camView.hasVideo() ) camView.stopVideo();
		
		try {
	        int vr;
	        int vm;
	        String cmd;
			if (!isReboot) {
				String setting;
				int index;
				contentValue_main = new ContentValues();
				String sChanName = tv_devicename.getText().toString().trim();
				// An empty name becomes the cameras label plus camNum, e.g. "<label> 3" when three
				// rows exist.
				if (sChanName.length() == 0) {
					sChanName = getText(R.string.menu_btn_cameras).toString() + " " + camNum;
				}
				contentValue_main.put("chan_name", sChanName);				
		        // Splits the device-id label at character 8. A shorter label throws here, and the
		        // outer catch then shows a toast and re-enables the keys.
		        contentValue_main.put("dev_id", label_deviceid.getText().toString().substring(0, 8));
		        contentValue_main.put("dev_pwd", label_deviceid.getText().toString().substring(8));
				contentValue_main.put("view_acc", "");
				contentValue_main.put("view_pwd", password);
				
				setting = tv_arrangeimage.getText().toString();
				if (setting.equals(getText(R.string.settings_radiobtn_normal).toString())) {			
					index = 0;
				} 
				else if (setting.equals(getText(R.string.settings_radiobtn_flip_vertical).toString())) {			
					index = 1;
				} 
				else if (setting.equals(getText(R.string.settings_radiobtn_flip_horizontal).toString())) {			
					index = 2;
				} 
				else if (setting.equals(getText(R.string.settings_radiobtn_rotate_left).toString())) {			
					index = 3;
				} 
				else {			
					index = 4;
				}
				contentValue_main.put("arrange_image", index);
				
				// These commands are sent at once, before the device result is known. If
				// setDevParameter later fails, old_cmd_setting is resent to restore the previous
				// state.
				setting = tv_viewmode.getText().toString();
				if (setting.equals(getText(R.string.settings_radiobtn_indoor).toString())) {			
					vm = 0;
					cmd = "GET /cmmd=1E00";
				} 
				else {			
					vm = 1;
					cmd = "GET /cmmd=1E01";
				} 
				contentValue_main.put("view_mode", vm);			
				curCamera.sendCmd(cmd);
				
				

				setting = tv_videoresolution.getText().toString();
				if (setting.equals(getText(R.string.settings_radiobtn_high).toString())) {			
					vr = 0;
					cmd = "GET /cmmd=1802";
				} 
				else if (setting.equals(getText(R.string.settings_radiobtn_medium).toString())) {			
					vr = 1;
					cmd = "GET /cmmd=1801";
				} 
				else {			
					vr = 2;
					cmd = "GET /cmmd=1800";
				}
				contentValue_main.put("video_resolution", vr);	
				curCamera.sendCmd(cmd);
				
				setting = tv_videoquality.getText().toString();
				if (setting.equals(getText(R.string.settings_radiobtn_best).toString())) {			
					index = 0;
					cmd = "GET /cmmd=1359";
				} 
				else if (setting.equals(getText(R.string.settings_radiobtn_better).toString())) {			
					index = 1;
					cmd = "GET /cmmd=1389";
				} 
				else if (setting.equals(getText(R.string.settings_radiobtn_fine).toString())) {			
					index = 2;
					cmd = "GET /cmmd=13E0";
				} 
				else {			
					index = 0;
					cmd = "GET /cmmd=1359";
				}
				contentValue_main.put("video_quality", index);	
				curCamera.sendCmd(cmd);
				
				// Time/date only goes into the row; no device command is sent for it.
				setting = tv_timedate.getText().toString();
				if (setting.equals(getText(R.string.settings_radiobtn_on).toString())) {		
					index = 0;
				}
				else {			
					index = 1;
				}
				contentValue_main.put("show_time_date", index);
				
				
				setting = tv_enhance_night.getText().toString();
				if (setting.equals(getText(R.string.settings_radiobtn_on).toString())) {		
					index = 0;
					cmd = "GET /cmmd=1D01";
				}
				else {			
					index = 1;
					cmd = "GET /cmmd=1D00";
				}
				contentValue_main.put("enhance_night", index);	
				curCamera.sendCmd(cmd);
				
			}				
	        
	        

			// Parameters cannot be read, so the code reconnects and re-authorizes. Each failure
			// path clears isReboot and returns with an alert or the password dialog. This device
			// work runs on a new thread, which posts the rest back to handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
			// A successful parameter read skips all reconnect work. After a reconnect the
			// parameters are read again, and the read's outcome shows in curCamera.isGetDevPara,
			// which the UI step checks.
			if (curCamera.getDevParameter(m_objDevPara) != 0) {
		    	if (!ActivityUtil.checkNetworkAvailble(Setting.this)) {
		    		curCamera.isGetDevPara = false;
		    		statusStr = getText(R.string.tips_nonetwork).toString();
		    		Message m = new Message();
		    		m.what = SHOW_ALERT;
		    		handler.sendMessage(m);	 	
		    		isReboot = false;
		    		
			    	return;
				}
		    	
		    	if (curCamera.m_nConnID < 0) {
		    		int ret = curCamera.connect();
					if (ret < 0) {
				    	if (ret == P2PMJAPIs.P2PMJ_ER_TIMEOUT)
				    		statusStr = getText(R.string.tips_timeout).toString();
				    	else if (ret == P2PMJAPIs.P2PMJ_ER_REACH_CONN_NUM) {
				    		Camera.deinitialize();
				    		Camera.initialize();
				    	}
				    	else
				    		statusStr = P2PMJAPIs.getErrorString(ret);
				    	
				    	statusStr = getText(R.string.tips_timeout).toString();
			    		Message m = new Message();
			    		m.what = SHOW_ALERT;
			    		handler.sendMessage(m);	
			    		isReboot = false;
			    		
			    		return;	
					}
		    	}		    	
		    	
		    	if (!curCamera.isAuth) {
		    		int ret = curCamera.authorize(Setting.this);
				    if (ret != 0) {
			    		Message m = new Message();
				    	if (ret == P2PMJAPIs.P2PMJ_ER_FAIL_AUTH) {
				    		m.what = SHOW_CHANGE_PASS_DLG;
				    	}
				    	else {
				    		statusStr = getText(R.string.tips_timeout).toString();
				    		m.what = SHOW_ALERT;
				    	}
				    	handler.sendMessage(m);
			    		isReboot = false;
				    	return;	
				    }	
				    curCamera.getDevParameter(m_objDevPara);
		    	}
		    }
		    // The rest runs back on the UI thread, because it reads the setting views and shows
		    // dialogs.
		    handler.post(new Runnable() {
		    	@Override
		    	public void run() {
		    int vf;
		    // All three conditions are needed before sending parameters. Frequency and password
		    // reach the device only here, through m_objDevPara, not as commands.
		    if ( (curCamera.m_nConnID >= 0) && curCamera.isAuth && curCamera.isGetDevPara) {
	        	if (!isReboot) {
		        	String setting = tv_videofrequency.getText().toString();
		        	if (setting.equals(getText(R.string.settings_radiobtn_50Hz).toString())) {			
		        		vf = 0;
					} 
					else {			
						vf = 1;
					} 
		        	contentValue_main.put("video_frequency", vf);
	    			
		        	m_objDevPara.setFreq(vf);
		        	m_objDevPara.setUserPwd(password);
	        	}
	        	

            	// The parameter write is handed to SHOW_UPDATE_DLG. That case runs on the
            	// handler's thread and keeps the progress dialog open.
            	new Thread(new Runnable() {

    				@Override
    				public void run() {
    					Message m = new Message();
			            m.what = SHOW_UPDATE_DLG;
			            handler.sendMessage(m);					
    				}
            		
            	}).start();

		    }
            else {
            	// Without a usable link nothing is written and the row values are dropped. The
            	// keys stay disabled until the failure dialog's OK.
            	contentValue_main = null;
            	isReboot = false;
            	pd.dismiss();
			    new AlertDialog.Builder(Setting.this)
				.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_applyfail)+"<b><big>"))
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	enableAllKey();
	                }
	            })
	            .show();	     	
        	    
            }							 
		    	}
		    });
				}
			}).start();
		} catch (Exception e) {
			// Reached by exceptions thrown before the worker starts, e.g. a short device-id label.
			String str = "Exception: " + e.getMessage();
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
			pd.dismiss();
			enableAllKey();
		}		
	}
	
	/**
	 * After `time` ms, on the UI thread: a nonzero nRet resends the old commands and reports
	 * failure; zero writes the row (unless rebooting), drops marker files and keeps the password.
	 * Both paths then reload the views and reconnect.
	 */
	public void timerDelayRemoveDialog(long time, final ProgressDialog d, final int nRet) {
		handler2 = new Handler();
		run = new Runnable() { 
			public void run() {

				d.dismiss();
				String status;
				if (nRet != 0) {
					
					// Resends all four recorded commands in order. Entries stay null if
					// UPDATE_DEV_SETTING never ran.
					for(int i=0;i<old_cmd_setting.length;i++){
						curCamera.sendCmd(old_cmd_setting[i]);
					}
					status = getText(R.string.tips_applyfail).toString();
				}
				else {
					
					
					try {
						// A reboot apply never touches the row. Otherwise an existing id updates
						// and a new camera inserts.
						if (!isReboot) {
							if (isModify) {
								DatabaseHelper.update(Setting.this, "plugcam_setting", contentValue_main, id);
							}
							else {
						        DatabaseHelper.insert(Setting.this, "plugcam_setting", contentValue_main);
							}
						}
			        } catch (Exception e) {
						String str = "Exception: " + e.getMessage();
						Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
					}					
					
					status = getText(R.string.tips_applysuccess).toString();
					
					try {
						// The marker goes in the folder named after the old name, empty, and in
						// the folder for the current name, holding dev_id, the label's first eight
						// characters (the rest, dev_pwd, stays out of shared storage). Folders that
						// do not exist are skipped, and file errors only show a toast.
						File myPath = new File(Environment.getExternalStorageDirectory() + "/TORROVEL/"+(strChanNameOld == null ? "" : changeSlash(strChanNameOld)));
						// The old-name marker is written only when a name was loaded and its
						// folder already exists.
						if (strChanNameOld != null && myPath.exists()) { 
							File myFile = new File(myPath.getPath() + "/tmp.txt");
							myFile.createNewFile();
							FileOutputStream fOut = new FileOutputStream(myFile);
							OutputStreamWriter myOutWriter = 
																			new OutputStreamWriter(fOut);
							myOutWriter.append("");
							myOutWriter.close();
							fOut.close();			
						}
						
						// Slashes in the current name are replaced first so the name stays a
						// single folder under TORROVEL.
						File myPath2 = new File(Environment.getExternalStorageDirectory() + "/TORROVEL/"+changeSlash(tv_devicename.getText().toString()));
						if (myPath2.exists()) { 
							File myFile = new File(myPath2.getPath() + "/tmp.txt");
							myFile.createNewFile();
							FileOutputStream fOut = new FileOutputStream(myFile);
							OutputStreamWriter myOutWriter = 
																			new OutputStreamWriter(fOut);
							myOutWriter.append(label_deviceid.getText().toString().substring(0, 8));
							myOutWriter.close();
							fOut.close();			
						}						
					} catch ( Exception ex ) {
						ActivityUtil.openToast(Setting.this, ex.getMessage());
					}						    			

	            	
					// After a successful non-reboot apply, the camera object takes the new
					// password so later connections use it.
					if (!isReboot) {
						curCamera.view_pwd = password;        	        
					}
	            	
					isSaved = true;
				}
				
				// A reboot shows no result dialog and re-enables the keys at once. Otherwise the
				// keys wait for the dialog's OK, and the dialog is kept in autoDialog for autorun.
				if (isReboot) {
					isReboot = false;
					enableAllKey();					
				} else {
				    autoDialog = new AlertDialog.Builder(Setting.this)
					.setMessage(Html.fromHtml("<big><b>"+status+"<b><big>"))
					
					.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	enableAllKey();			                				                				                		
		                }
		            })
		            .show();	
				}
				
	            // Reloads the views from the row just written; without an "id" extra this refills
	            // the defaults. Then it reconnects.
	            showSettings();
	            startConnectThread();
			}
		};
		handler2.postDelayed(run, time);	
	}	
	
	/**
	 * Replaced at each autorun step to post that step's delayed action.
	 */
	private Handler handler3;
	
	/**
	 * Makes a name usable as one folder: "a/b\c" becomes "a(s)b(bs)c". The second pattern is a
	 * regex matching one backslash.
	 */
	private String changeSlash(String title){
		if(title.lastIndexOf('/')!=-1)
		title = title.replaceAll("/", "(s)");  
		if(title.lastIndexOf('\\')!=-1)
		title = title.replaceAll("\\\\", "(bs)");  
		return title;
	}
	
	/**
	 * Compares name, password, frequency, view mode, resolution, quality and enhance night in that
	 * order, stopping at the first difference. Device values are the reference when available, the
	 * row otherwise. Any exception, including a missing extras bundle, returns false.
	 */
	private boolean detectSettingsChanged() {

		boolean isSettingsChanged = false;
		
		DatabaseHelper helper = new DatabaseHelper(this);
		try {
			Intent intent = getIntent();
			int id = intent.getExtras().getInt("id");
	 		Cursor cursor = helper.query(id);     		
			cursor.moveToFirst();  
			
			// With device parameters available, the hardware settings are compared with the
			// device, not the row, so a row that differs from the device is not reported as a
			// change.
			if (curCamera.isGetDevPara) {
				if (!tv_devicename.getText().toString().equals(cursor.getString(1))) {
					isSettingsChanged = true;
				}
				else if (!password.equals(cursor.getString(5))) {
					isSettingsChanged = true;
				}
		        else {
		        	int index;
		        	index = ((m_objDevPara.getFreq().equals("50Hz"))?0:1);
					if (!getSettingString("video frequency", index).equals(tv_videofrequency.getText().toString())) {
						isSettingsChanged = true;
					}
					else {
						index = ((m_objDevPara.getEnv().equals("Indoor"))?0:1);
						if (!getSettingString("view mode", index).equals(tv_viewmode.getText().toString())) {
							isSettingsChanged = true;
						}
						else {
							if(m_objDevPara.getReso().equals("640*480")){   
								index = 0;
				        	}
				        	else if(m_objDevPara.getReso().equals("320*240")){
								index = 1;	        		
				        	}
				        	else{
								index = 2;	        		
				        	}

							if (!getSettingString("video resolution", index).equals(tv_videoresolution.getText().toString())) {
								isSettingsChanged = true;
							}
							else {
								if( m_objDevPara.getQuality().equals("Middle") ){ 
					        		index = 0;
					        	}
					        	else if(m_objDevPara.getQuality().equals("Low")){
					        		index = 1;
					        	}
					        	else if(m_objDevPara.getQuality().equals("Lowest")){
					        		index = 2;
					        	}
					        	else{
					        		index = 0;
					        	}
								if (!getSettingString("video quality", index).equals(tv_videoquality.getText().toString())) {
									isSettingsChanged = true;
								}
								else{
									
									index = ((m_objDevPara.isEnhanceNight())?0:1);
									if (!getSettingString("enhance night", index).equals(tv_enhance_night.getText().toString())) {
										isSettingsChanged = true;
									}
									
								}
							}
						}
					}  
		        }

		        
			}
			else {
				// Without device parameters every compared value comes from the row, using the
				// same column positions as showSettings.
				if (!tv_devicename.getText().toString().equals(cursor.getString(1))) {
					isSettingsChanged = true;
				}
				else if (!password.equals(cursor.getString(5))) {
					isSettingsChanged = true;
				}			
		        else {
		        	
		        	int index = cursor.getInt(12);	// video_frequency	
		        	String temp = getSettingString("video frequency", index);
					if (!tv_videofrequency.getText().toString().equals(temp)) {
						isSettingsChanged = true;
					}
					else {
						index = cursor.getInt(14);	// view_mode	
						temp = getSettingString("view mode", index);
						if (!tv_viewmode.getText().toString().equals(temp)) {
							isSettingsChanged = true;
						}				
						else {
							index = cursor.getInt(15);	// resolution
							temp = getSettingString("video resolution", index);
							if (!tv_videoresolution.getText().toString().equals(temp)) {
								isSettingsChanged = true;
							}
							else 
							{
			
								
								index = cursor.getInt(16);	// video quality
		
								temp = getSettingString("video quality", index);
								if (!tv_videoquality.getText().toString().equals(temp)) {
									isSettingsChanged = true;
								}
								else{
									index = cursor.getInt(20);	//enhance night
									temp = getSettingString("enhance night", index);
									if (!tv_enhance_night.getText().toString().equals(temp)) {
										isSettingsChanged = true;
									}
									
								}
							}
						}
					}
		        }         
			}
			cursor.close();
		}
		catch ( Exception e) {}
		helper.close();	
		
		return isSettingsChanged;
	}
	
	/**
	 * Re-enables every navigation and setting button that disableAllKey turned off, and the same
	 * set of buttons.
	 */
	private void enableAllKey() {
    	button_save.setEnabled(true);	    	

    	button_camera.setEnabled(true);
    	button_about.setEnabled(true);
    	button_setting.setEnabled(true);
    	button_library.setEnabled(true);
    	button_back.setEnabled(true);
    	
        btn_devicename.setEnabled(true);
        btn_changepassword.setEnabled(true);
        btn_viewmode.setEnabled(true);
        btn_videoresolution.setEnabled(true); 
        btn_videoquality.setEnabled(true); 
        btn_videofrequency.setEnabled(true);  
        btn_arrangeimage.setEnabled(true);
        btn_timedate.setEnabled(true);  
        btn_reboot.setEnabled(true);  
        
        btn_enhance_night.setEnabled(true);		
	}
	
	/**
	 * Called by save so that no further edits or navigation happen while an apply is in flight.
	 */
	private void disableAllKey() {
    	button_save.setEnabled(false);

    	button_camera.setEnabled(false);
    	button_about.setEnabled(false);
    	button_setting.setEnabled(false);
    	button_library.setEnabled(false);
    	button_back.setEnabled(false);
    	
        btn_devicename.setEnabled(false);
        btn_changepassword.setEnabled(false);
        btn_viewmode.setEnabled(false);
        btn_videoresolution.setEnabled(false); 
        btn_videoquality.setEnabled(false); 
        btn_videofrequency.setEnabled(false);  
        btn_arrangeimage.setEnabled(false);
        btn_timedate.setEnabled(false);  
        btn_reboot.setEnabled(false);  
        
        btn_enhance_night.setEnabled(false);		
	}	

	/**
	 * Leaving by any route not started here (home, another app) cancels the pending apply result,
	 * stops video, disconnects, marks the app as closing and finishes with 9. Routes started here
	 * set isBackBtn to skip this.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (!isBackBtn) {	
			if (handler2 != null)
				handler2.removeCallbacks(run);
			if (camView.hasVideo())
				camView.stopVideo();
			
			curCamera.disconnect();		
			
			MyCamera.isCloseApp = true;
			
			if ((pd != null) && (pd.isShowing())) pd.dismiss();

			setResult(9);
			finish();	
		}
		
		isBackBtn = false;
		MyCamera.isPageChanged = true;
	}
	
}
