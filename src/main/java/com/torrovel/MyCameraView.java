/*
 * Shows a live MJPEG feed from one camera row loaded from the database, and offers snapshot,
 * settings, about, library and refresh buttons around it. onCreate starts the P2P library and
 * fills the shared static camera. onStart gives that camera this activity's handler and view, then
 * starts run() on a worker thread behind a progress dialog. run() resolves the server names,
 * connects, authorizes or falls back to relay, then starts video and a 2000 ms timer. Every
 * outcome reaches the main-thread handler as a message, and onTimerUpdate refreshes the layout and
 * status indicators on each tick. The static isSettingBtn flag tells onStop whether to keep the
 * connection while another screen of the app is open, or to tear it down and finish.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braroza.plugcam.R;
import com.tutk.mjpeg.P2PMJAPIs;
import com.tutk.mjpeg.P2PMJ_CONNINFO;
import com.tutk.mjpeg.P2PMJ_DEVPARAMETER;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class MyCameraView extends Activity implements TimerRefresh.IUpdate, Runnable  {
	private final static String TAG=  MyCameraView.class.getSimpleName();
	
	/**
	 * Set to true just before this activity opens another of its own screens or exits on purpose,
	 * so the onStop that follows skips teardown. onStop puts it back to false every time.
	 */
	private static boolean isSettingBtn = false;
	/**
	 * Set by every onStop. The next run() then first sleeps for the intent's "time" extra in
	 * seconds, and clears the flag only if that sleep is not interrupted.
	 */
	private static boolean isSettingBtnRealTime = false;
	/**
	 * Request codes that onActivityResult uses to tell which child screen answered. Those screens
	 * reply with 9, 99, 999 or 9999 as well as the standard result codes.
	 */
	public static  final int 	RESULT_REQ_CODE_SETTING			= 1;
	public static  final int 	RESULT_REQ_CODE_APPSETTING		= 2;
	public static  final int 	RESULT_REQ_CODE_ABOUT			= 3;
	public static  final int 	RESULT_REQ_CODE_DEFAULT_PW		= 4;
	/**
	 * Static, so it is shared by every instance. showSettings replaces it on each onCreate, and
	 * onStart re-attaches this activity's handler and view to it.
	 */
	public static Camera camera;
	protected String m_sMode;
	/**
	 * Result of Camera.initialize(). A negative value shows the disconnect alert, and only a value
	 * above zero lets onStart begin connecting; zero does neither.
	 */
	private int camera_initial_result;
	
	/**
	 * What codes for the handler. The switch also handles 0 (connection flow finished),
	 * AppConst.AUTORUN and the test codes 992 to 996.
	 */
	private final  int SHOW_ALERT 			= 1;
  	private final  int SET_STATUS 	 		= 2;
  	private final  int SHOW_TIPS 	 		= 3;
  	
  	private final  int REFRESH_DISPLAY 		= 4;
  	private final  int REFRESH_DISPLAY_FINISH 		= 5;
  	
  	private final  int SOCKET_TIMOUT_EXCEPTION 				= 6;
  	private final  int INDEX_OUT_OF_BOUNDS_EXCEPTION 		= 7;
  	private final  int IO_EXCEPTION 						= 8;
  	
  	private final int SHOW_CHANGE_PASS_DLG 	= 9;
  	private final int SESSION_TIMEOUT 		= 10;
  	private final int LOST_CONNECT 			= 11;
  	private final int SHOW_LIMIT            = 12;	
  	private final int SHOW_CONNECT_FAIL 	= 13;	
  	private final int EXIT_APP              = 999;
  	
  	private Button btnBack;
	private ImageButton btnCamera;
	private ImageButton btnSetting;
	private ImageButton btnAbout;
	private ImageButton btnLibrary;
	private Button btnRefresh;
 	private TextView title;
  	private TextView status;
  	private TextView onlineNum;
	
  	/**
  	 * The six user-count images are all set to GONE by findViews.
  	 */
  	private ImageView [] usernum = new ImageView[6];
  	
  	
	protected CamMonitorView 	camView;
	protected String  SDPATH = null;
	
	private LinearLayout linearLayoutBlack;
	private LinearLayout linearLayoutWhite;
	
	private FrameLayout layout1;
	private LinearLayout layout2_2;
	private LinearLayout layout_usernum;
	private HorizontalScrollView scrollView;
	private LinearLayout layout2_2_2;
	private LinearLayout layout4;
	private ImageView btnCapture;
	private ImageView imgMode;
	private ImageView imgPeople;
	
	/**
	 * Created by startConnectThread. The handler dismisses it for any message other than the two
	 * display-refresh codes.
	 */
	private ProgressDialog pd;
	/**
	 * Becomes true once settings return RESULT_OK or a snapshot is saved. While it is true, the
	 * exit paths report result 9 to the caller.
	 */
	private boolean isModify = false;
	/**
	 * Non-null while a frame-drawing thread is running. REFRESH_DISPLAY is ignored during that
	 * time, so at most one draw runs at once and frames that arrive meanwhile are dropped.
	 */
	private Thread drawFrameThread = null;
	Handler mHandler = null;
	
	/**
	 * Lets changePhotoHight run at most once per activity instance.
	 */
	private boolean onetTimes 	= true;
	
	private P2PMJ_DEVPARAMETER m_objDevPara 	= new P2PMJ_DEVPARAMETER();
	/**
	 * Calls onTimerUpdate. It is always started with a 2000 ms period.
	 */
	private TimerRefresh 		m_objTimer 		= new TimerRefresh(this);
		
	  /**
	   * Written by the worker thread or by handler cases, then read by SHOW_ALERT, SET_STATUS and
	   * SHOW_TIPS to build their text.
	   */
	  private String statusStr = "";
	
  	  
    /**
     * Once true, the handler still dismisses the progress dialog but ignores every message after
     * that.
     */
    private boolean killMe = false;
    /**
     * Set by the back key. run() then skips starting video and skips the final message 0.
     */
    private boolean killConnect = false;
  
  @Override
   public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 
		  //UI Setting ==========================================
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,   
				 											   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		 setContentView(R.layout.mycameraview);
		  
		  findViews();
		  DisplayMetrics dm = new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(dm);
		  // The width expression reduces to dm.heightPixels*3/5 whatever the measured width is.
		  // For a display 1280 pixels tall that gives 768, with height 0 and weight 5.
		  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(linearLayoutWhite.getMeasuredWidth()-
				  										(linearLayoutWhite.getMeasuredWidth()- dm.heightPixels*3/5),0, 5 );
		  lp.gravity = Gravity.CENTER;
		  linearLayoutWhite.setLayoutParams(lp);
		  linearLayoutBlack.setBackgroundColor(Color.BLACK);
		  
		  // A main-thread handler. showCamView and changePhotoHight post to it because run() calls
		  // them from the worker thread.
		  mHandler = new Handler();
		  
		  //Camera ==============================================
	      camera_initial_result = 	 Camera.initialize();	
		  	// On failure the alert is shown but the activity stays open; onStart will not connect
		  	// because the result is not above zero.
		  	if(camera_initial_result < 0)
		  		 ActivityUtil.showAlert(this, "", 
					   Html.fromHtml("<big><b>" + getText(R.string.tips_connectiondisconnect) + "<b><big>"), 
					   Html.fromHtml("<big><b>" + getText(R.string.btn_ok) + "<b><big>"));
		   
	      
		  // Must follow findViews, because showSettings writes to title and camView.
		  showSettings();
		  setListensers();
		  // Ends in "/" so the snapshot code can append the album folder name directly.
		  SDPATH = Environment.getExternalStorageDirectory()+"/";
   }

	/**
	 * Posts to the main thread, since run() calls this off the UI thread. It shows the video view
	 * and shrinks the black container to wrap its content with weight 0.
	 */
	private void showCamView(){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				camView.setVisibility(View.VISIBLE);
				linearLayoutBlack.setLayoutParams(new LinearLayout.LayoutParams
					(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0));
			}
		});
	}
 
	/**
	 * Gives the capture button zero height with weight 1, keeps its measured width and adds a 5
	 * pixel bottom margin.
	 */
	private void changePhotoHight(){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(btnCapture.getMeasuredWidth(), 0, 1 );
				lp2.setMargins(0, 0, 0, 5);
				lp2.gravity = Gravity.CENTER;
				btnCapture.setLayoutParams(lp2);
			}
		});
	}
	
  private void showSettings() {
	  // A new Camera is created even when no "id" extra exists. In that case its fields keep their
	  // defaults and camView gets no camera.
	  camera = new Camera();
	  Intent i = getIntent();
	  Bundle b = i.getExtras();
	  if( b != null) {
		  boolean idExist = b.containsKey("id");
		  try {
			  if(idExist ) {
				  DatabaseHelper h = new DatabaseHelper(this);
				  // Columns are read by fixed position: 0 to 11, 13 to 17, 21 and 22. Any
				  // exception is swallowed, which can leave the camera only partly filled.
				  Cursor c = h.query(b.getInt("id"));
				  c.moveToFirst();
				  camera._id = c.getInt(0);
				  camera.chan_name = c.getString(1);
				  title.setText(camera.chan_name);
				  camera.dev_id = c.getString(2);
				  camera.dev_pwd = c.getString(3);
				  camera.view_acc = c.getString(4);
				  camera.view_pwd = c.getString(5);
				  camera.local_p2pserv = c.getString(6);
				  camera.local_relayserv = c.getString(7);
				  camera.reserv0 = c.getString(8);
				  camera.reserv1 = c.getString(9);
				  camera.reserv2 = c.getInt(10);
				  camera.reserv3 = c.getInt(11);
				  camera.arrange   = c.getInt(13);
				  camera.mode      = c.getInt(14);
				  camera.resolution = (c.getInt(15));
				  camera.quality    = (c.getInt(16));
				  camera.local_p2pserv2 =c.getString(21);
				  camera.local_relayserv2 =c.getString(22);
				  // A 0 in column 17 turns the date overlay on; any other value turns it off.
				  if(c.getInt(17) == 0)
					  camera.dateOnOff = true;
				  else 
					  camera.dateOnOff = false;
			      // The view is bound only after the row has been read without error.
			      camView.setCamera(camera);
				  c.close();
				  h.close();
			  } 
		 	} catch (Exception  e) {}
		 }
  }
  
  /**
   * Must run after findViews, because every button reference it uses is assigned there.
   */
  private void setListensers() {
		btnBack.setOnClickListener(btnSettingListener);
		btnCamera.setOnClickListener(btnBackListener);
		btnSetting.setOnClickListener(btnAppSettingListener);
		btnCapture.setOnClickListener(btnSnapListener);
		btnAbout.setOnClickListener(btnAboutListener);
		btnLibrary.setOnClickListener(btnLibraryListener);
		btnRefresh.setOnClickListener(btnRefreshListener);
	}

	private void findViews() {
		title = (TextView) findViewById(R.id.cameraview_title);
		status = (TextView) findViewById(R.id.cameraview_result);
		onlineNum = (TextView) findViewById(R.id.cameraview_num);
		btnBack = (Button)findViewById(R.id.cameraview_back);
		btnCamera = (ImageButton)findViewById(R.id.cameraview_camera);
		btnSetting = (ImageButton)findViewById(R.id.cameraview_setting);
		btnAbout = (ImageButton)findViewById(R.id.cameraview_about);
		btnLibrary = (ImageButton)findViewById(R.id.cameraview_library);
		btnCapture = (ImageView)findViewById(R.id.cameraview_capture);
		btnRefresh = (Button)findViewById(R.id.cameraview_refresh);
		
		camView = (CamMonitorView) findViewById(android.R.attr.theme);
		layout1 = (FrameLayout) findViewById(R.id.cameraview_linearLayout1);
		linearLayoutBlack = (LinearLayout) findViewById(R.id.cameraview_linearLayout2_1_1);
		linearLayoutWhite = (LinearLayout) findViewById(R.id.cameraview_linearLayout2_1);
		layout2_2 = (LinearLayout) findViewById(R.id.cameraview_linearLayout2_2);
		layout_usernum = (LinearLayout) findViewById(R.id.cameraview_linearLayout_usernum);
		scrollView = (HorizontalScrollView) findViewById(R.id.cameraview_scroll_usernum);
		layout2_2_2 = (LinearLayout) findViewById(R.id.cameraview_linearLayout2_2_2);
		layout4 = (LinearLayout) findViewById(R.id.cameraview_linearLayout4);
		usernum[0] = (ImageView) findViewById(R.id.cameraview_imageView1);
		usernum[1] = (ImageView) findViewById(R.id.cameraview_imageView2);
		usernum[2] = (ImageView) findViewById(R.id.cameraview_imageView3);
		usernum[3] = (ImageView) findViewById(R.id.cameraview_imageView4);
		usernum[4] = (ImageView) findViewById(R.id.cameraview_imageView5);
		usernum[5] = (ImageView) findViewById(R.id.cameraview_imageView6);
		// All user-count images start hidden.
		for(int i = 0; i < usernum.length; i++)
			usernum[i].setVisibility(View.GONE);
		
		imgMode = (ImageView) findViewById(R.id.cameraview_mode);
		imgPeople = (ImageView) findViewById(R.id.imageView_people);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("camdbg", "AddCamera: onActivityResult(),requestCode="+requestCode+",resultCode=" +resultCode);
		// When the settings screen returns RESULT_OK, the channel name is reloaded and streaming
		// resumes. 9 is passed up to the caller, 99 resumes without reloading, and 999 finishes
		// with -1.
		if(requestCode == RESULT_REQ_CODE_SETTING) {
			if(resultCode == Activity.RESULT_OK) {
				isModify=true;
		  		// Reuses the "id" extra from the launching intent, the same row whose _id was
		  		// handed to Setting.
		  		Intent i = getIntent(); //get the intent of incoming camera
		  		Bundle b = i.getExtras(); // and used to fetch the camera
		  		if( b != null && b.containsKey("id") ) {
		  			try {
		  				DatabaseHelper h = new DatabaseHelper(this);
		  				Cursor c = h.query(b.getInt("id"));
		  				c.moveToFirst();
		  				camera._id = c.getInt(0);
		  				camera.chan_name   =(c.getString(1));
		  				title.setText(camera.chan_name);
		  				c.close();
		  				h.close();
		  				}catch (Exception  e) {}
		  		}
				// Re-attaches the handler and view so camera callbacks come here again after the
				// settings screen.
				camera.setHandler(handler);
				camera.setMonitorView(camView);
				// passVideo is called only when the view has no video; otherwise the current
				// stream is left alone.
				if (!camView.hasVideo())
					camView.passVideo();
								
				// The timer is started only if bStarted shows it is not already running.
				if (!m_objTimer.bStarted)
					m_objTimer.startTimer(2000);
				
				if(AppConst.IS_AUTORUN_MODE)
					handler.sendEmptyMessage(AppConst.AUTORUN);
				
				if(AppConst.IS_CONNECT_TEST)
					AppConst.connectTest_pass = true;
			}else if(resultCode == 9) {
				// Result 9 is passed up unchanged, so the screen that opened this one gets the
				// same code.
				setResult(9);
				finish();
			}else if(resultCode == 99) {
				if(camera != null){
					camera.setHandler(handler);
					camera.setMonitorView(camView);
					if (!camView.hasVideo())
						camView.passVideo();
						
					if (!m_objTimer.bStarted)
						m_objTimer.startTimer(2000);
					
					if(AppConst.IS_CONNECT_TEST)
						AppConst.connectTest_pass = true;
				}
			}else if(resultCode == 999){
				// -1 is the value of Activity.RESULT_OK.
				setResult(-1);
				finish();
			}
		}else if(requestCode == RESULT_REQ_CODE_APPSETTING) {
			if(resultCode == Activity.RESULT_OK) {
				finish();
			}else if(resultCode == 999){
				setResult(-1);
				finish();
			}
		}else if(requestCode == RESULT_REQ_CODE_ABOUT) {
			if(resultCode == Activity.RESULT_OK) {
				finish();
			}else if(resultCode == 999){
				setResult(-1);
				finish();
			}else if(resultCode == 9999){
				 // Set first, so the onStop caused by opening AppSetting keeps the connection
				 // open.
				 isSettingBtn = true;
		  		  Intent i = new Intent(this,AppSetting.class);
				  startActivityForResult(i, RESULT_REQ_CODE_APPSETTING);
			}
		}else if(requestCode == RESULT_REQ_CODE_DEFAULT_PW) {
			if(resultCode == Activity.RESULT_OK) {
				// Rebuilds camera from its database row by calling showSettings, which creates a
				// new Camera object.
				showSettings();
			}else if(resultCode == 9) {
				setResult(9);
				finish();
			}
		}
		
	}

	/**
	 * Returns true only for MEDIA_MOUNTED; a card mounted read-only gives false.
	 */
	public boolean isSdcarValid() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Month is zero-based in Calendar, hence the +1. For month 3, day 5, 09:07:03 the name is "M"
	 * + year + "0305_090703.jpg". Two snapshots taken in the same second get the same name.
	 */
	public static String getFileNameWithTime() {
		 Calendar c = Calendar.getInstance();
		 
		 int mYear = c.get(Calendar.YEAR); //獲取當前年份
		 int mMonth = c.get(Calendar.MONTH)+1;//獲取當前月份
		 int mDay = c.get(Calendar.DAY_OF_MONTH);//獲取當前月份的日期號碼
		 int mHour = c.get(Calendar.HOUR_OF_DAY);//時
		 int mMinute = c.get(Calendar.MINUTE);//分
		 int mSec = c.get(Calendar.SECOND);
		 StringBuffer sb = new StringBuffer();
		 sb.append('M');
		 sb.append(mYear);
		 if(mMonth < 10)
			 sb.append('0');
		 sb.append(mMonth);
		 if(mDay < 10)
			 sb.append('0');
		 sb.append(mDay);
		 sb.append('_');
		 if(mHour<10)
			 sb.append('0');
		 sb.append(mHour);
		 if(mMinute<10)
			 sb.append('0');
		 sb.append(mMinute);
		 if(mSec<10)
			 sb.append('0');
		 sb.append(mSec);
		 sb.append(".jpg");
		return sb.toString();
	}

	/**
	 * Creates only one directory level. It returns false only when mkdir throws SecurityException;
	 * a path that already exists returns true.
	 */
	protected boolean createDir(String strPath) {
		boolean bResult = true;
		File dir = new File(strPath);
		if(!dir.exists()){
 			try {
 				dir.mkdir();
				}catch (SecurityException se) {
					System.out.println(se.getMessage());
					bResult = false;
				}
		}
		return bResult;
	}
	
  @Override   
  public boolean dispatchKeyEvent(KeyEvent event){   
      // Runs on every back key event, both press and release. The first EXIT_APP sets killMe, so
      // the handler drops any later ones.
      if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){  
      	   killConnect = true;
      	   // Keeps onStop from running a second teardown after EXIT_APP calls finish.
      	   isSettingBtn=true;
      	   Message m = new Message();
      	   
		   m.what = EXIT_APP;
		   handler.sendMessage(m);
      	   return true;  
      } else {   
          return super.dispatchKeyEvent(event);	        	  	      	  	
      }  
	} 


	public void switchCamView(boolean bFullScreen) {
		// In windowed mode the height is kept at 4:3 of the width: 800 wide gives 600. The layout
		// params are changed in place.
		if (!bFullScreen) {
			LayoutParams p1 = linearLayoutBlack.getLayoutParams();
			p1.height = linearLayoutBlack.getWidth() * 3 /4;
		}else{
			LayoutParams p1 = linearLayoutBlack.getLayoutParams();
			p1.height = LayoutParams.WRAP_CONTENT;

			LayoutParams p2 = camView.getLayoutParams();
			p2.height = LayoutParams.WRAP_CONTENT;
		}
	}
	
	public void switchFullScreen(boolean bFullScreen) {
		Log.i("CamView", "switchFullScreen(.)");
		// Full screen hides every control and container; leaving full screen shows them all again.
		if (bFullScreen) {
			btnBack.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
				status.setVisibility(View.GONE);
				onlineNum.setVisibility(View.GONE);
				btnCapture.setVisibility(View.GONE);
				btnCamera.setVisibility(View.GONE);
				btnLibrary.setVisibility(View.GONE);
				btnSetting.setVisibility(View.GONE);
				btnAbout.setVisibility(View.GONE);
				layout1.setVisibility(View.GONE);
				layout_usernum.setVisibility(View.GONE);
				scrollView.setVisibility(View.GONE);
				layout2_2_2.setVisibility(View.GONE);
				layout2_2.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
		}else{
			layout1.setVisibility(View.VISIBLE);
			layout2_2.setVisibility(View.VISIBLE);
			layout_usernum.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.VISIBLE);
			layout2_2_2.setVisibility(View.VISIBLE);
			layout4.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			status.setVisibility(View.VISIBLE);
			onlineNum.setVisibility(View.VISIBLE);
			btnCapture.setVisibility(View.VISIBLE);
			btnCamera.setVisibility(View.VISIBLE);
			btnLibrary.setVisibility(View.VISIBLE);
			btnSetting.setVisibility(View.VISIBLE);
			btnAbout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Applies the skin background before anything else, and again each time the activity
		// returns to the foreground.
		updateAppSetting();
		
		// onStart also runs on return from other screens, so the shared camera is re-pointed at
		// this handler and view each time.
		camera.setHandler(handler);
		camera.setMonitorView(camView);
		// A new connect thread starts on every onStart. run() returns early with message 0 when
		// the camera is already connected and started.
		if(camera_initial_result > 0){
			if(AppConst.IS_CONNECT_TEST)
				connect_time = System.currentTimeMillis();
			startConnectThread();
		}
		MyCamera.isPageChanged = false;
	}
	
	@Override
	protected void onDestroy() {
		// Stops video only if some is present. The disconnect and timer stop always happen.
		if (camView.hasVideo())
			camView.stopVideo();
		camera.disconnect();
		m_objTimer.stopTimer();
		super.onDestroy();
		
	}
	
	@Override
	public void onTimerUpdate() {
		
		// Refreshes the 4:3 height on each tick, because the width is only known once layout has
		// run.
		if (!camView.bFullScreen) {
	      LayoutParams p1 = linearLayoutBlack.getLayoutParams();
		  p1.height = linearLayoutBlack.getWidth() * 3 /4;
		
	    // The first time the two container heights differ by less than 25 pixels, the capture
	    // button is resized once.
	    if(onetTimes && (linearLayoutBlack.getHeight() - linearLayoutWhite.getHeight()) < 25) {
			   onetTimes = !onetTimes;
			   changePhotoHight();
		  }
		}
		
		  // Only connection pass values 1 and 2 count as connected. 0 and anything from 3 up hide
		  // the mode and people indicators and clear the status text.
		  if(camera.getConnetPass() != 0 && camera.getConnetPass() < 3){ 
		    	camera.calculateFPS(2);
		    	camera.LostConnect();
		    	if(camView.hasVideo()){
		    		imgMode.setVisibility(View.VISIBLE);
		    		setStatus(camera.status);
		    		imgPeople.setVisibility(View.VISIBLE);
		    		onlineNum.setVisibility(View.VISIBLE);
		    		// Only counts 1 and 2 have a label. Any other count leaves the previous text
		    		// in place.
		    		if(camera.getOnlineNum()==1)
		    			onlineNum.setText("X1");
		    		else if(camera.getOnlineNum()==2)
		    			onlineNum.setText("X2");
		    	} else {
		    		imgMode.setVisibility(View.GONE);
		    		setStatus("");
		    		imgPeople.setVisibility(View.GONE);
		    		onlineNum.setVisibility(View.GONE);
		    		onlineNum.setText("");
		    	}
	  	} else {
	  		// This branch clears the online count text but does not hide that view.
	  		imgMode.setVisibility(View.GONE);
	  		setStatus("");
	  		imgPeople.setVisibility(View.GONE);
	  		onlineNum.setText("");
	  	}
   }
	
  /**
   * A null argument leaves the previous status text unchanged.
   */
  public void setStatus(String text) {
	  if ( text != null)
	   status.setText(text);
	}
  
  /**
   * Body of the connect thread started by startConnectThread. Each failure sets statusStr, sends
   * SHOW_ALERT and ends the thread. A full success ends with message 0, which dismisses the
   * progress dialog.
   */
  @Override
  public void run(){

	  // Without a network, the thread fails before touching the camera.
	  if(!ActivityUtil.checkNetworkAvailble(this)) {
          // network is unavailable
		  statusStr = getText(R.string.tips_nonetwork).toString();
		  Message m = new Message();
		  m.what = SHOW_ALERT;
		  handler.sendMessage(m);
		  return;
	  }
	  
	  try {
		  // Only the first run after an onStop waits. For example, a "time" extra of 3 sleeps 3000
		  // ms.
		  if(isSettingBtnRealTime){
			  Intent i = getIntent();
			  Bundle b = i.getExtras();
			  if( b != null && b.containsKey("time")) {
				  Thread.sleep(b.getInt("time") * 1000);
			  }
		  }
		  
		isSettingBtnRealTime = false;
	  } catch (InterruptedException e) {
		  			e.printStackTrace();
	  }
	  
	  // Already connected and streaming: only the progress dialog has to be dismissed.
	  if(camera.m_nConnID >= 0 && camera.m_bStarted){
		  handler.sendEmptyMessage(0);
		  return;
	  }
	  
	  if(camera_initial_result > 0){
		  // If any of the four server names is missing, all four are looked up. When that lookup
		  // fails, built-in defaults are used. The result is saved to row camera._id, and a save
		  // failure is only logged.
		  if(camera.local_p2pserv == null || camera.local_p2pserv.length() <= 0 ||
			 camera.local_p2pserv2 == null || camera.local_p2pserv2.length() <= 0 ||	 
			 camera.local_relayserv == null || camera.local_relayserv.length() <= 0||
			 camera.local_relayserv2 == null || camera.local_relayserv2.length() <= 0){
			 
			  int ret = camera.getLocalServer();
			  if(ret < 0){
				  camera.local_p2pserv = "p2p1.camservice.example";
				  camera.local_p2pserv2 = "p2p2.camservice.example";
				  camera.local_relayserv = "relay1.camservice.example";
				  camera.local_relayserv2 = "relay2.camservice.example";
			  }
			  try {
					ContentValues cv = new ContentValues();
					cv.put("local_p2pserv", camera.local_p2pserv);
					cv.put("local_relayserv", camera.local_relayserv);
					cv.put("local_p2pserv2", camera.local_p2pserv2);
					cv.put("local_relayserv2", camera.local_relayserv2);
					DatabaseHelper.update(this, "plugcam_setting", cv, camera._id);
				} catch (Exception e) {
					String msg = "saveOneCam(): Exception: cause is " +  e.getMessage();
					Log.i("camdbg",msg);
				}
		  }
		  
		  // A connection is made only when there is no connection id yet. Any negative result ends
		  // the thread with an alert. The connection-limit case first de-initializes and
		  // re-initializes the library.
		  if(camera.m_nConnID < 0){
			  int ret = camera.connect();
			  if(ret  < 0){
				  if(ret == P2PMJAPIs.P2PMJ_ER_TIMEOUT)
						statusStr = getText(R.string.tips_timeout).toString();
				  else if(ret == P2PMJAPIs.P2PMJ_ER_REACH_CONN_NUM){
					  Camera.deinitialize();
					  Camera.initialize();
				  }else 
					statusStr = P2PMJAPIs.getErrorString(ret);
				  
				  statusStr = getText(R.string.tips_timeout).toString();
				  Message m = new Message();
				  m.what = SHOW_ALERT;
				  handler.sendMessage(m);
				  return;
			  }
		  }
		  
		 if(camera.m_nConnID >= 0){
			 // Authorization is tried on the direct connection first. Result 0 reads the device
			 // parameters; FAIL_AUTH opens the password dialog; any other error falls back to
			 // relay.
			 int ret = camera.authorize(this);
			 if(ret == 0){
				  camera.getDevParameter(m_objDevPara);
				  	String str = camera.dev_id+camera.dev_pwd;
				  	// If the level-3 cipher of dev_id plus dev_pwd equals view_pwd, DefaultPW is
				  	// opened instead of starting video. Its result comes back under
				  	// RESULT_REQ_CODE_DEFAULT_PW.
				  	if(CarserCipher.carserCipherVarientWithLevel(str, 3).equals(camera.view_pwd)) {
					   		// Keeps the connection open while DefaultPW covers this activity.
					   		isSettingBtn=true;
					  		Intent i = new Intent();
				  	    i.setClass(this, DefaultPW.class);
				  	    Bundle b = new Bundle();
				  	    try{
				  	    	b.putString("KEY_TITLE", camera.chan_name);
				  	    	b.putInt("KEY_ID", camera._id);
				  	    	b.putString("KEY_CAMERA_ID", camera.dev_id+camera.dev_pwd);
				  	    	b.putString("KEY_PASS_CODE", camera.view_pwd);
				  	    }catch(ArrayIndexOutOfBoundsException ex) {
				   			Log.w(TAG, ex);
				  	     }
				     	
				  	    i.putExtras(b);
				  	    startActivityForResult(i, RESULT_REQ_CODE_DEFAULT_PW);
				  	    if(pd != null && pd.isShowing())
							pd.dismiss();
						   return;
					}
			  }else{
				  Message m = new Message();
				  if (ret == P2PMJAPIs.P2PMJ_ER_FAIL_AUTH) {
					  m.what = SHOW_CHANGE_PASS_DLG;
					  handler.sendMessage(m);
					  return;
				  }else{
					  // The relay path follows the same rules as the direct path: 0 leads to the
					  // same cipher check, FAIL_AUTH to the password dialog, and anything else to
					  // a timeout alert.
					  int ret2 = camera.relay(this);
					  if(ret2 == 0){
						  camera.getDevParameter(m_objDevPara);
							String str = camera.dev_id+camera.dev_pwd;
						  	if(CarserCipher.carserCipherVarientWithLevel(str, 3).equals(camera.view_pwd)) {
							   		isSettingBtn=true;
							  		Intent i = new Intent();
						  	    i.setClass(this, DefaultPW.class);
						  	    Bundle b = new Bundle();
						  	    try{
						  	    	b.putString("KEY_TITLE", camera.chan_name);
						  	    	b.putInt("KEY_ID", camera._id);
						  	    	b.putString("KEY_CAMERA_ID", camera.dev_id+camera.dev_pwd);
						  	    	b.putString("KEY_PASS_CODE", camera.view_pwd);
						  	    }catch(ArrayIndexOutOfBoundsException ex) {
						   			Log.w(TAG, ex);
						  	     }
						     	
						  	    i.putExtras(b);
						  	    startActivityForResult(i, RESULT_REQ_CODE_DEFAULT_PW);
						  	    if(pd != null && pd.isShowing())
									pd.dismiss();
							   return;
						  }
					  }else{
						  if (ret2 == P2PMJAPIs.P2PMJ_ER_FAIL_AUTH) {
							  m.what = SHOW_CHANGE_PASS_DLG;
							  handler.sendMessage(m);
							  return;
						  }else{
							  statusStr = getText(R.string.tips_timeout).toString();
							  m.what = SHOW_ALERT;
							  handler.sendMessage(m);
							  return;
						  }
					  }
				  }
			  }
		 }
	  }
	  
	  
	  // If the back key was pressed during connecting, video is not started and message 0 is not
	  // sent.
	  if(!killConnect){
		  
		  // Video starts only when there is a connection id and the camera is marked authorized.
		  if (camera.m_nConnID >= 0 && camera.isAuth) {
			 int ret = camView.startVideo();
			 // The view is made visible before the video result is checked, so it is shown even
			 // when startVideo fails.
			 showCamView();
			 if( ret != 0){
				statusStr = getText(R.string.tips_timeout).toString();
				Message m = new Message();
				m.what = SHOW_ALERT;
				handler.sendMessage(m);
				return;
			 }
				
			 // The status timer runs only after video has started successfully.
			 m_objTimer.startTimer(2000);
		  }
		  // Also sent when authorization never happened, for example when initialization was not
		  // above zero. This dismisses the dialog without any video.
		  handler.sendEmptyMessage(0);
	  }
  }
  

  
  /**
   * Created fresh each time SHOW_TIPS or AUTORUN is handled, and used only to post a delayed
   * action.
   */
  private Handler handler2;
  private Handler handler3;

  private void startConnectThread(){
	  // In connect-test mode, an attempt is counted only while the previous one has not yet been
	  // marked as passed.
	  if(AppConst.IS_CONNECT_TEST && !AppConst.connectTest_pass)
		  Camera.connect_times++;
	  
		  // Indeterminate dialog that stays up until the handler gets a message other than a
		  // display refresh.
		  pd = ProgressDialog.show(this, "", 
					Html.fromHtml("<big><b>" + getText(R.string.tips_connecting_camera) + "<b><big>"), true);
	    
		  pd.setOnKeyListener(new OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event){
						// Menu is swallowed. Back aborts the connection the same way
						// dispatchKeyEvent does. Other keys reach the dialog as normal.
						switch(keyCode){
						       case KeyEvent.KEYCODE_MENU:
									return true;
							  case KeyEvent.KEYCODE_BACK:
								    killConnect = true;
									  isSettingBtn=true;
									  Message m = new Message();
									  m.what = EXIT_APP;
									  handler.sendMessage(m);
							  return true;
						}
					  return false;
					}
			  });
	    
	  	// Each call starts a new thread running this activity's run().
	  	Thread thread = new  Thread(this);
	  	thread.start();
  }
  
  /**
   * In connect-test mode, holds the start timestamp until the handler turns it into elapsed
   * milliseconds. For example, start 10000 and dismiss 13500 give 3500, shown as "total Time=
   * 3.5sec".
   */
  long connect_time = 0;

  @Override
  protected void onStop(){
		super.onStop();
		// isSettingBtn is set when another screen of this app is opened
		if(!isSettingBtn) {
			camView.stopVideo();
			camera.disconnect();
			m_objTimer.stopTimer();
			killMe = true;
			MyCamera.isCloseApp = true;
			if(pd != null && pd.isShowing())
				pd.dismiss();
			setResult(9);
			finish();
		} 
		
		// Always runs, so every screen change must set isSettingBtn again before leaving. The next
		// run() will wait for the "time" delay.
		isSettingBtnRealTime = true;
		isSettingBtn = false;
		MyCamera.isPageChanged = true;
	}
	
  /**
   * Created on the main thread. It serializes all UI updates coming from the worker thread, the
   * draw thread and the camera.
   */
  private Handler handler =  new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		// Display-refresh messages arrive per frame, so they are kept from closing the dialog
    		// or re-enabling the keys.
    		if(msg.what != REFRESH_DISPLAY && msg.what != REFRESH_DISPLAY_FINISH){
        		if(pd != null && pd.isShowing()){
            		pd.dismiss();
            		enableAllKey();
            		if(AppConst.IS_CONNECT_TEST)
            			connect_time = System.currentTimeMillis() - connect_time;
            	}
        	}
    		
        	if(killMe){
        		return;
        	}
        	AlertDialog.Builder dlgBuilder;;
    			switch (msg.what) {
    			case 0:
    				// A null mode leaves the icon as it was. "LAN" and "P2P" have their own icons;
    				// every other mode shows the relay icon.
    				if(camera.m_sMode != null){
    					if(camera.m_sMode.equals("LAN"))
    						imgMode.setImageResource(R.drawable.lan);
		                 else if(camera.m_sMode.equals("P2P")) 
		                	 imgMode.setImageResource(R.drawable.p2p);
		                 else 
		                	 imgMode.setImageResource(R.drawable.rly);
    				}
                    
    				// In test mode a success raises success_times and shows the timings. Vendor
    				// time is (connect_time - tutk_time)/1000 seconds.
    				if(AppConst.IS_CONNECT_TEST){
    					if(!AppConst.connectTest_pass){
    						ActivityUtil.showAlert(MyCameraView.this, "", Html.fromHtml("<big><b><font color=\"red\">SUCCESS</font>" +
    								"<br/>total Times:"+Camera.connect_times+"<br/>success Times=>"+(++Camera.success_times)+" fail Times=>"+Camera.fail_times+
    								"<br/><font color=\"#8B8B00\">tutk Time:<br/>"+camera.connect_msg+"</font>"+
    								"<br/><font color=\"teal\">vendor Time= "+((float)(connect_time-camera.tutk_time)/1000)+"sec</font>" +
    								"<br/>total Time= "+(float)(connect_time/1000.0)+"sec<b><big>"), 
   								   Html.fromHtml("<big><b>" + getText(R.string.btn_ok) + "<b><big>"));
    						camera.tutk_time = 0;
    						camera.connect_msg = "";
    					}
    					
    					// Cleared so the next attempt is counted again by startConnectThread.
    					AppConst.connectTest_pass = false;
    				}
                    break;
    			case SHOW_ALERT:
    				
    				// In test mode every alert counts as a failure and raises fail_times.
    				if(AppConst.IS_CONNECT_TEST){
    					
    					ActivityUtil.showAlert(MyCameraView.this, "", Html.fromHtml("<big><b>" + statusStr +
    							"<br/>total Times:"+Camera.connect_times+"<br/>success Times=>"+(Camera.success_times)+" fail Times=>"+(++Camera.fail_times)+
    							"<br/><font color=\"#8B8B00\">tutk Time:<br/>"+camera.connect_msg+"</font>"+
    							"<br/><font color=\"teal\">vendor Time ="+((float)(connect_time-camera.tutk_time)/1000)+"sec</font>" +
    							"<br/>total Time="+(float)(connect_time/1000.0)+"sec<b><big>"), 
    								   Html.fromHtml("<big><b>" + getText(R.string.btn_ok) + "<b><big>"));
    					camera.tutk_time = 0;
						camera.connect_msg = "";
    				}else
    					ActivityUtil.showAlert(MyCameraView.this, "", Html.fromHtml("<big><b>" + statusStr + "<b><big>"), 
    							Html.fromHtml("<big><b>" + getText(R.string.btn_ok) + "<b><big>"));
    				enableAllKey();
    				// After a timeout or a no-network alert, the back button stays disabled even
    				// though enableAllKey has just run.
    				if(statusStr.equals(getText(R.string.tips_timeout).toString()) ||
    				   statusStr.equals(getText(R.string.tips_nonetwork).toString())){
    					btnBack.setEnabled(false);
    				}
                    break;
                case SET_STATUS:
                	setStatus(statusStr);
                	break;
                case SHOW_TIPS:
                    dlgBuilder = new AlertDialog.Builder(MyCameraView.this);
                   	dlgBuilder.setMessage(statusStr);
                       	  //  Create and show the dialog.
                   	AlertDialog dlg = dlgBuilder.create();
                   	dlg.show();
                   	// Normally the tip closes itself after 3000 ms. In session-timeout test mode
                   	// it stays until the user dismisses it.
                   	if(!AppConst.IS_SESSION_TIMEOUT_TEST){
                   		handler2 = new Handler();
                   		
                   		Runnable run2 = new Runnable(){
                   			public void run(){    
                   				if(dlg.isShowing())
	   		                 		dlg.dismiss();
	   		             }    
                   		};
                   		handler2.postDelayed(run2, 3000);
                   	}
                    enableAllKey();
                    break;		
             case REFRESH_DISPLAY:           
            	 // The draw runs off the main thread. It reads the connection mode, draws only
            	 // while the pass value is below 3, then reports FINISH so the next frame can
            	 // start.
            	 if(drawFrameThread == null){
		        	 drawFrameThread = new Thread(){
		        		public void run(){
		        			 P2PMJ_CONNINFO objConnInfo = new P2PMJ_CONNINFO();
		                	   P2PMJAPIs.p2pmj_GetConnInfo(camera.m_nConnID, objConnInfo);
		             		 if(camera.getConnetPass() < 3)
		             			camView.drawPic();
		                   	    camView.newFrame(objConnInfo.getMode());
		                   	    
		                   	    handler.sendEmptyMessage(REFRESH_DISPLAY_FINISH);
			        	}
		        	};
		        	
		        	drawFrameThread.start();
            	 }
            	 break;
             case REFRESH_DISPLAY_FINISH:      
                drawFrameThread = null;  
            	    break;
                case SOCKET_TIMOUT_EXCEPTION:
                	m_objTimer.stopTimer();
                	// Socket timeouts and IO errors stop the timer and become LOST_CONNECT, which
                	// shows the disconnect tip.
                	this.sendEmptyMessage(LOST_CONNECT);
                	break;    
                case INDEX_OUT_OF_BOUNDS_EXCEPTION:
                	statusStr = "Index Out Of Bounds Exception";
                	System.out.println(statusStr);
                	break;      
                case IO_EXCEPTION:
                	m_objTimer.stopTimer();
                	statusStr = "IO Exception";
                	this.sendEmptyMessage(LOST_CONNECT);
                	break;          
                // Asks for a new viewer password and cannot be cancelled with back. Cancel
                // finishes the activity with isSettingBtn set.
                case SHOW_CHANGE_PASS_DLG:
                	   LayoutInflater inflater 	= (LayoutInflater) MyCameraView.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                       final View layout 		= inflater.inflate(R.layout.changepass_dialog,(ViewGroup) findViewById(R.id.changepass_dialog));
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyCameraView.this);
             	       builder.setView(layout)
             	       .setCancelable(false)
             	       .setNegativeButton(Html.fromHtml("<big><b>" + getText(R.string.btn_cancel) + "<b><big>"), new DialogInterface.OnClickListener() {
             	           public void onClick(DialogInterface dialog, int id) {
             	        	  isSettingBtn=true;
             	        	  dialog.cancel();
             	        	  finish();
             	           }
             	       })
             	       .setPositiveButton(Html.fromHtml("<big><b>" + getText(R.string.btn_ok) + "<b><big>"), new DialogInterface.OnClickListener() {
             	           public void onClick(DialogInterface dialog, int id) {
             	                String text1 = ((EditText)layout.findViewById(R.id.changepass_passedit)).getText().toString().trim();
             	                // Empty input closes the dialog without saving. The connect thread
             	                // is restarted either way, so an empty entry simply retries with
             	                // the old password.
             	                if(text1.length() <= 0)
             	                	dialog.dismiss();
             	                else{
             	           		 	// A non-empty entry updates the camera in memory first, then
             	           		 	// the database row. A database failure is ignored.
             	           		 	camera.view_pwd = ((EditText)layout.findViewById(R.id.changepass_passedit)).getText().toString().trim();
									dialog.dismiss();
									ContentValues cv = new ContentValues();            		  
									cv.put("view_pwd", camera.view_pwd);
									try {
										DatabaseHelper.update(MyCameraView.this,  "plugcam_setting", cv, camera._id);
									} catch(Exception e) { }
             	                }
             	                startConnectThread();
             	           }
             	       }).show();
                    
                    break;
               case SESSION_TIMEOUT:    
            	   m_objTimer.stopTimer();
            	   // Authorization is retried on the main thread. Success restarts video and the
            	   // timer; FAIL_AUTH opens the password dialog; anything else shows a timeout
            	   // alert. Test mode reports through 992 to 995 instead.
            	   int ret = camera.authorize(MyCameraView.this);
            	   if (ret == 0) {
	    	   	    	camera.getDevParameter(m_objDevPara);
						  ret = camView.startVideo();
						  if(ret == 0){
							  m_objTimer.startTimer(2000);
							  if(AppConst.IS_SESSION_TIMEOUT_TEST)
						    	 handler.sendEmptyMessage(992);
						  } else {
							  if(AppConst.IS_SESSION_TIMEOUT_TEST)
								  handler.sendEmptyMessage(993);
							  else {
								  statusStr = getText(R.string.tips_timeout).toString();
								  Message m = new Message();
								  m.what = SHOW_ALERT;
								  handler.sendMessage(m);
							  }
						  }
			     } else if (ret == P2PMJAPIs.P2PMJ_ER_FAIL_AUTH){
			    	 if(AppConst.IS_SESSION_TIMEOUT_TEST)
			    		 handler.sendEmptyMessage(994);
			    	 else
			    		 handler.sendEmptyMessage(SHOW_CHANGE_PASS_DLG);
			     } else {
			    	 if(AppConst.IS_SESSION_TIMEOUT_TEST)
			    		 handler.sendEmptyMessage(995);
			    	 else{
			    		 statusStr = getText(R.string.tips_timeout).toString();
						 Message m = new Message();
						 m.what = SHOW_ALERT;
						 handler.sendMessage(m);
			    	 }
			     }
            	
            	  break;
               case LOST_CONNECT:
            	  statusStr = getText(R.string.tips_connectiondisconnect).toString();
            	  this.sendEmptyMessage(SHOW_TIPS);
            	  break;
               case SHOW_LIMIT:
            	   m_objTimer.stopTimer();
            	   statusStr = getText(R.string.tips_exceedmultviewerlimitation).toString();
            	   handler.sendEmptyMessage(SHOW_ALERT);
            	   break;
               case SHOW_CONNECT_FAIL:
            	   m_objTimer.stopTimer();
            	   statusStr = getText(R.string.tips_timeout).toString();
            	   handler.sendEmptyMessage(SHOW_ALERT);
            	   break;
               case EXIT_APP:
            	   // Full teardown. Result 9 is set only when something changed; otherwise the
            	   // default result stays.
            	   camView.stopVideo();
            	   camera.disconnect();
            	   m_objTimer.stopTimer();
            	   killMe = true;
            	   if(isModify)
            		   setResult(9);
            	   finish();
            	   break;
               
               case AppConst.AUTORUN:
           		// Simulates a tap on the settings listener 5000 ms after the connection flow
           		// started autorun.
           		handler3 = new Handler();
           		Runnable run3 = new Runnable(){
           			public void run(){    
           				btnSettingListener.onClick(btnSetting);
           			}
           		};
           		handler3.postDelayed(run3, 5000);
               	break;
               // Test-only results, each shown as a tip through SHOW_TIPS.
               case 992:
            	   statusStr = "SESSION_TIMEOUT Pass Sucess";
            	   handler.sendEmptyMessage(SHOW_TIPS);
            	   break;
               case 993:
            	   statusStr = "SESSION_TIMEOUT StartVideo Failed";
            	   handler.sendEmptyMessage(SHOW_TIPS);
            	   break;
               case 994:
            	   statusStr = "SESSION_TIMEOUT PassWD";
            	   handler.sendEmptyMessage(SHOW_TIPS);
            	   break;
               case 995:
            	   statusStr = "SESSION_TIMEOUT Failed";
            	   handler.sendEmptyMessage(SHOW_TIPS);
            	   break;
               case 996:
            	   statusStr = "ABNORMAL_DISCONN";
            	   handler.sendEmptyMessage(SHOW_TIPS);
            	   break;
    			}
    		}
    };
   
    private void updateAppSetting() {
    	DatabaseHelper2  dh = new DatabaseHelper2(this);
    	try {
    		// Column 3 of the first row is used as a drawable resource id for the background. Any
    		// exception, such as an empty cursor, leaves the background unchanged.
    		Cursor c  = dh.loadAllName();	
    		if(c != null) {
    		     c.moveToFirst();
    		    int skin = c.getInt(3);
    		   LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_cameraview);
    		   ll.setBackgroundResource(skin);
    		   c.close();
    		}
    	} catch (Exception e) {}
    	// Closed whether or not loading succeeded, because it sits outside the try.
    	dh.close();
  }
    
    private OnClickListener btnBackListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set before finish, so onStop does not also run teardown and set result 9.
			isSettingBtn=true;
			
			if(isModify)
				setResult(9);
			finish();
			
		};
	};
	private OnClickListener btnSettingListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isSettingBtn = true;
				Intent i = new Intent(MyCameraView.this, Setting.class);
				// Setting receives this camera's row id as "id", and onActivityResult reloads that
				// same row.
				i.putExtra("id", camera._id);
				startActivityForResult(i, RESULT_REQ_CODE_SETTING);

		}
	};
	
	private OnClickListener btnAppSettingListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			  isSettingBtn = true;
			if(isModify)
				setResult(9);
			Intent i = new Intent(MyCameraView.this,AppSetting.class);
			startActivityForResult(i, RESULT_REQ_CODE_APPSETTING);
		}
	};
	
	private OnClickListener btnSnapListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Needs the external storage to be mounted and writable. Otherwise a toast is shown
			// and nothing is saved.
			if(!MyCameraView.this.isSdcarValid()){
				
				ActivityUtil.openToast(MyCameraView.this,MyCameraView.this.getText(R.string.tips_save1).toString());
			}else{
				String strAlbumDir = SDPATH;
				strAlbumDir += "TORROVEL";
				if(!MyCameraView.this.createDir(strAlbumDir)){
				  ActivityUtil.openToast(MyCameraView.this,MyCameraView.this.getText(R.string.tips_save9).toString());
				  return ;
				}
				// replace path separators in the channel name
				if (camera.chan_name.lastIndexOf('/') != -1) {
					camera.chan_name = camera.chan_name.replaceAll("/", "(s)");
				}
				if (camera.chan_name.lastIndexOf('\\') != -1) {
					camera.chan_name = camera.chan_name.replaceAll("\\\\", "(bs)");
				}
				strAlbumDir += ("/" + camera.chan_name);
				if(!MyCameraView.this.createDir(strAlbumDir)){
				  ActivityUtil.openToast(MyCameraView.this,MyCameraView.this.getText(R.string.tips_save9).toString());
				  return ;
				}else{
							try{
									// Overwrites tmp.txt in the channel folder with dev_id on
									// every snapshot. A failure here only shows a toast, and the
									// snapshot still goes ahead.
									File myFile = new File(strAlbumDir+"/"+"tmp.txt");
									myFile.createNewFile();
									FileOutputStream fOut = new FileOutputStream(myFile);
									OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
									try{
										myOutWriter.append(camera.dev_id);
									}finally{
										myOutWriter.close();
										fOut.close();
									}
							}catch(Exception e){
											ActivityUtil.openToast(MyCameraView.this,e.getMessage());
							}
						
							String fileName = getFileNameWithTime( );
						// save the current frame
						if( camView.saveImage(strAlbumDir, fileName) ){
							if(!isModify)
								isModify = true;
							//play clack sound
							play_sound();
							StringBuffer sb = new StringBuffer(MyCameraView.this.getText(R.string.tips_snap1)); 
							sb.append('"');
							sb.append(strAlbumDir);
							sb.append("\".");
							ActivityUtil.openToast(MyCameraView.this, sb.toString());
						}else{
							ActivityUtil.openToast(MyCameraView.this, MyCameraView.this.getText(R.string.tips_save3).toString());
						}
				
				}
					
			}
		}
	};
	
	private OnClickListener btnAboutListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// isModify decides whether result 9 is set before DlgAbout opens. Its reply is handled
			// under RESULT_REQ_CODE_ABOUT.
			isSettingBtn = true;
			if(isModify)
				setResult(9);
				Intent i = new Intent(MyCameraView.this, DlgAbout.class);
				startActivityForResult(i, RESULT_REQ_CODE_ABOUT);

		}
	};
	
	private OnClickListener btnLibraryListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isSettingBtn = true;
			// Tears everything down and finishes with -1, which is RESULT_OK.
			if (camView.hasVideo())
				camView.stopVideo();
			camera.disconnect();
			m_objTimer.stopTimer();
			killMe = true;
			
			setResult(-1);
			finish();
		}
	};
	
	private OnClickListener btnRefreshListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The keys stay disabled until the handler re-enables them on the next message that is
			// not a display refresh.
			disableAllKey();
			
			if(camView.hasVideo())
				camView.stopVideo();
			
			// Disconnects only when a connection id exists, so run() connects from scratch.
			if( camera.m_nConnID >= 0 )
				camera.disconnect();
    		if(AppConst.IS_CONNECT_TEST)
    			connect_time = System.currentTimeMillis();
			startConnectThread();
		}
	};
	
	/**
	 * Each snapshot creates its own player, which releases itself when playback completes.
	 */
	private void play_sound() {

		MediaPlayer mp = MediaPlayer.create(this, R.raw.snapshot);

		mp.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();

			}

		});

		mp.start();
	}
	
	/**
	 * enableAllKey reverses this for the same seven controls.
	 */
	private void disableAllKey(){
		btnBack.setEnabled(false);
		btnCamera.setEnabled(false);
		btnAbout.setEnabled(false);
		btnSetting.setEnabled(false);
		btnLibrary.setEnabled(false);
		btnRefresh.setEnabled(false);
		btnCapture.setEnabled(false);
	}
	
	private void enableAllKey(){
		btnBack.setEnabled(true);
		btnCamera.setEnabled(true);
		btnAbout.setEnabled(true);
		btnSetting.setEnabled(true);
		btnLibrary.setEnabled(true);
		btnRefresh.setEnabled(true);
		btnCapture.setEnabled(true);
	}
	

}
