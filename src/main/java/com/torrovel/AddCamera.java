/*
 * Android screen for registering a camera. It reads a 16-character device ID, a viewing password
 * and an optional channel name, and checks them against the rows returned by
 * DatabaseHelper.loadAllName. If they pass, it inserts a new plugcam_setting row with default
 * viewing options. The connect button runs the checks on the UI thread, then starts a thread whose
 * run() only posts CHECK_CONNECT_OK back to the handler. The handler does the insert and finishes
 * the activity with RESULT_OK. The bottom buttons and child activities report back through
 * setResult with RESULT_OK or EXIT_APP, and the static isBackBtn flag tells onStop whether leaving
 * came from an in-app action.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braroza.plugcam.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AddCamera extends Activity implements Runnable {
    /**
     * Request codes matched in onActivityResult to tell which child activity returned.
     */
    public static final int RESULT_REQ_CODE_SETTING = 1; 
    public static final int RESULT_REQ_CODE_APPSETTING = 2; 
    public static final int RESULT_REQ_CODE_ABOUT = 3; 
    
    
    /**
     * Static, so every instance shares it. It is set true before each in-app navigation so the
     * following onStop does not treat the screen going away as the app closing, and it is cleared
     * at the end of every onStop.
     */
    private static boolean isBackBtn = false;
    /**
     * Row count from loadAllName taken in onCreate, first row included. It is used for the camera
     * limit and to number generated channel names.
     */
    private int camNum = 0;
    private String statusStr = "";
    /**
     * Message codes for the handler. EXIT_APP (999) is also a result code, passed to setResult and
     * compared in onActivityResult.
     */
    private final int SHOW_ALERT = 1;
    private final int CHECK_CONNECT_OK = 2;
    private final int EXIT_APP = 999;

    private Button btnConnect, btnCancel;
    private EditText edtChanName, edtDevId, edtDevPwd;
    private ProgressDialog pd;
    private ImageButton btnAbout, btnCamera, btnLibrary, btnSetting;
    
    /**
     * Column 0 of the last row read after the insert in CHECK_CONNECT_OK; downloadCompanyFile uses
     * it as the row to update.
     */
    private int id;
    /**
     * Its local_p2pserv and local_relayserv are copied into the new row, and m_nConnID >= 0 is
     * taken to mean an open connection.
     */
    private Camera camera = new Camera();
    Thread downloadCompanyFileThread = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addcamera);

        // Views must be found before fillViews writes the intent extras into them and setListeners
        // attaches the handlers.
        findViews();
        fillViews();
        setListeners();
        
        // get total camera numbers in this App
        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        // A failing query leaves camNum at 0.
        try {
	        Cursor c = mDbHelper.loadAllName();
	        camNum = c.getCount();
        } catch (Exception e) {
        }
	    mDbHelper.close();
        
    }

    private void findViews() {
        btnConnect = (Button) findViewById(R.id.addcamera_connect);
        btnCancel = (Button) findViewById(R.id.addcamera_back);
        edtChanName = (EditText) findViewById(R.id.addcamera_editName);
        edtDevId = (EditText) findViewById(R.id.addcamera_editId);
        edtDevPwd = (EditText) findViewById(R.id.addcamera_editPass);
        btnAbout = (ImageButton) findViewById(R.id.addcamera_about);
        btnCamera = (ImageButton) findViewById(R.id.addcamera_camera);
        btnLibrary = (ImageButton) findViewById(R.id.addcamera_library);
        btnSetting = (ImageButton) findViewById(R.id.addcamera_setting);
    }

    /**
     * Prefills the form from intent extras. KEY_CAMERA_ID overrides id when both are present
     * because it is applied second, and the password is read from KEY_PASS_CODE only when
     * KEY_CAMERA_ID is present.
     */
    private void fillViews() {
    	Intent it = this.getIntent();    	
    	
    	Bundle bg = it.getExtras();
    	if(bg!=null && bg.containsKey("id")){
    		try {
	    		String id = bg.getString("id");
	    		edtDevId.setText(id);
    		} catch (Exception e) {}
    	}
    	if(bg!=null && bg.containsKey("KEY_CAMERA_ID")){
    		try {
	    		String id = bg.getString("KEY_CAMERA_ID");
	    		edtDevId.setText(id);
    		} catch (Exception e) {}
    	}
    	
    	if(bg!=null && bg.containsKey("KEY_CAMERA_ID")){
    		try {
	    		String pwd = bg.getString("KEY_PASS_CODE");
	    		edtDevPwd.setText(pwd);
    		} catch (Exception e) {}
    	}
    }

    private void setListeners() {
        btnCancel.setOnClickListener(btnBackListener);
        btnConnect.setOnClickListener(btnConnectListener);
        btnAbout.setOnClickListener(btnAboutListener);
        btnCamera.setOnClickListener(btnCameraListener);
        btnLibrary.setOnClickListener(btnLibraryListener);
        btnSetting.setOnClickListener(btnSettingListener);
    }

    private OnClickListener btnBackListener = new OnClickListener() {
        public void onClick(View v) {
        	isBackBtn = true;
            finish();
        }
    };

    /**
     * Validates in this order: camera limit, empty ID, ID length, duplicate ID, empty password,
     * channel name. Each failure shows an OK-only dialog and returns before anything is stored.
     */
    private OnClickListener btnConnectListener = new OnClickListener() {
        public void onClick(View v) {
        	isBackBtn = true;
        	
        	// The test is strictly greater, so with MAX_NUM_CAMERA at 256 an add is still allowed
        	// when camNum is exactly 256.
        	if (camNum>AppConst.MAX_NUM_CAMERA) {
        		new AlertDialog.Builder(AddCamera.this).setMessage(
                        Html.fromHtml("<big><b>"+getText(R.string.tips_toomanycameras)+"<b><big>"))
                        .setNegativeButton(
                        		Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                    	return;
                                    }
                                }).show();
        		return;
        	}
        	
        	// *****************************************
            // check devce ID length must be 16 digits
            // *****************************************
            if(edtDevId.getText().toString().trim().toUpperCase().length() == 0) {
                new AlertDialog.Builder(AddCamera.this).setMessage(Html.fromHtml("<big><b>"+getText(R.string.manual_id_empty)+"<b><big>"))
                .setNegativeButton(
                		Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                            	return;
                            }
                        }).show();
                return;
            }
            // Length is counted after trim. The ID is later split into an 8-character dev_id and
            // the remaining 8 characters as dev_pwd, so 16 fills both exactly.
            if(edtDevId.getText().toString().trim().toUpperCase().length() != 16) {
                new AlertDialog.Builder(AddCamera.this).setMessage(Html.fromHtml("<big><b>"+getText(R.string.manual_16_characters)+"<b><big>"))
                .setNegativeButton(
                		Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                            	return;
                            }
                        }).show();
                return;
            }
            
            // *****************************************
            // check devce ID exist or not
            // *****************************************
            if (checkDevId(edtDevId.getText().toString().trim().toUpperCase())==false){
            	// Shown both when checkDevId finds the ID and when its lookup threw, since it
            	// returns false in either case.
            	new AlertDialog.Builder(AddCamera.this).setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_idalreadyexist)+"<b><big>"))
            	.setNegativeButton(
            			Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"),
            			new DialogInterface.OnClickListener() {
            				public void onClick(
            						DialogInterface dialog,
            						int which) {
            					return;
            				}
            			}).show();
            	return;
            }
            
            
            // *****************************************
            // check devce Password is empty or not
            // *****************************************
            if(edtDevPwd.getText().toString().length() <= 0) {
                new AlertDialog.Builder(AddCamera.this).setMessage(Html.fromHtml("<big><b>"+getText(R.string.manual_password_empty)+"<b><big>"))
                .setNegativeButton(
                		Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                            	return;
                            }
                        }).show();
                return;
            }
            
            
            // **********************************************************************
            // 檢查輸入的CHANNEL名沒有重複
            // **********************************************************************
            try {
	        	// The cursor is parked on the second row, as in checkDevId, which also skips the
	        	// first row. The loops below read camNum-1 rows from there, with column 1 being
	        	// the channel name.
	        	String sChanName = edtChanName.getText().toString().trim();
			    DatabaseHelper dbHelper = new DatabaseHelper(AddCamera.this);
			    
			    Cursor d = dbHelper.loadAllName();
			    d.moveToFirst();
		        d.moveToNext();  // skip first record

		        //if input changname is empty, we must create a unique changname string
		        boolean not_change = true;
		        boolean confirm_change = true;
		        int k = 1;
		        // An empty name is replaced by the cameras menu label plus camNum; for camNum 3
		        // that is "label 3".
		        if(sChanName.length() == 0) {
		        	sChanName = getText(R.string.menu_btn_cameras).toString() + " " + camNum;
		        	
		        	// Each pass compares the candidate, ignoring case, with every row. A match
		        	// switches it to label plus camNum+k and forces another full pass, with k
		        	// rising by one per pass. With camNum 3, if "label 3" is taken it becomes
		        	// "label 4", and if a later pass finds "label 4" taken it becomes "label 5".
		        	// The loop ends after a pass with no match, and the name is written back to
		        	// the field so CHECK_CONNECT_OK stores it.
		        	while(confirm_change == true) {
				        for(int i=1; i<camNum; i++){
				            if(sChanName.toLowerCase().equals(d.getString(1).toLowerCase()))
				            {
				            	sChanName = getText(R.string.menu_btn_cameras).toString() + " " + (camNum+k);
				            	not_change = false;		            	
				            }
				            d.moveToNext();
				        }
				        if(not_change == false) {
					    	confirm_change = true;
					        not_change = true;
				            d.moveToFirst();
				            d.moveToNext();
				            k++;
				        }
				        else {
				        	confirm_change = false;
				        }
		        	}
		        	edtChanName.setText(sChanName);
		        }
		        else {	        
			        // A typed name that matches an existing one, ignoring case, aborts the add
			        // after the cursor and helper are closed.
			        for(int i=1; i<camNum; i++){
			            if(sChanName.toLowerCase().equals(d.getString(1).toLowerCase()))
			            {
			                new AlertDialog.Builder(AddCamera.this).setMessage(Html.fromHtml("<big><b>"+getText(R.string.chan_name)+" "+sChanName+" "+getText(R.string.already_exists)+"<b><big>"))
			                .setNegativeButton(
			                		Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"),
			                        new DialogInterface.OnClickListener() {
			                            public void onClick(
			                                    DialogInterface dialog,
			                                    int which) {
			                            	return;
			                            }
			                        }).show();
			                
			                d.close();
			                dbHelper.close();
			            	return;
			            }
			            d.moveToNext();
			        }
		        }		        
		        d.close();
		        dbHelper.close();
            } catch (Exception e) {
                // An exception here only shows a toast; execution continues to startConnectThread,
                // so the camera is still added.
                String errorMessage = "Exception: " + e.getMessage();
                Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                toast.show();
            }            
       
            startConnectThread();
        }
    };
    
    private OnClickListener btnAboutListener = new OnClickListener() {
        public void onClick(View v) {
        	isBackBtn = true;
        	
        	// Drops an open connection before the about screen is shown.
        	if(camera.m_nConnID >= 0){
        		camera.disconnect();
	        }
	        
	        Intent i = new Intent(AddCamera.this, DlgAbout.class);
	        startActivityForResult(i, RESULT_REQ_CODE_ABOUT);
        }
    };
    
    /**
     * Returns RESULT_OK to the caller and closes this screen.
     */
    private OnClickListener btnCameraListener = new OnClickListener() {
        public void onClick(View v) {
        	isBackBtn = true;
        	setResult(RESULT_OK);
        	finish();
        }
    };
  
    /**
     * Returns EXIT_APP (999) to the caller and closes this screen.
     */
    private OnClickListener btnLibraryListener = new OnClickListener() {
        public void onClick(View v) {
        	isBackBtn = true;
        	setResult(EXIT_APP);
        	finish();
        }
    };
    private OnClickListener btnSettingListener = new OnClickListener() {
        public void onClick(View v) {
        	isBackBtn = true;
	        Intent i = new Intent(AddCamera.this, AppSetting.class);
	        startActivityForResult(i, RESULT_REQ_CODE_APPSETTING);
        }
    }; 
    
    /**
     * Passes a child's RESULT_OK or EXIT_APP on to this activity's caller and closes this screen;
     * any other result code leaves it open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ju", "AddCamera: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
		if(requestCode == RESULT_REQ_CODE_SETTING) {	
			// Result code 9 from the settings request is treated the same as RESULT_OK.
			if(resultCode == RESULT_OK || resultCode == 9){
				setResult(RESULT_OK);
	        	finish();
			}
			else if(resultCode == EXIT_APP){
				setResult(EXIT_APP);
	        	finish();
			}
		}
		else if(requestCode == RESULT_REQ_CODE_APPSETTING) {				
			if(resultCode == RESULT_OK) {
				setResult(RESULT_OK);
	        	finish();
			}
			else if (resultCode == EXIT_APP) {
				setResult(EXIT_APP);
	        	finish();
			}
        }
		else if(requestCode == RESULT_REQ_CODE_ABOUT) {				
			if(resultCode == RESULT_OK) {
				isBackBtn = true;
				setResult(RESULT_OK);
	        	finish();
			}
			else if (resultCode == EXIT_APP) {
				isBackBtn = true;
				setResult(EXIT_APP);
	        	finish();
			}
			else if (resultCode == 9999) {
				isBackBtn = true;
	        	Intent i = new Intent(AddCamera.this, AppSetting.class);
		        startActivityForResult(i, RESULT_REQ_CODE_APPSETTING);
			}
        }
	}
    
    /**
     * Runs on the thread from startConnectThread and does no connecting itself. It only posts
     * CHECK_CONNECT_OK, so the database insert and finish() happen on the handler's thread.
     */
    @Override
    public void run(){
        Message m = new Message();
        m.what = CHECK_CONNECT_OK;
        handler.sendMessage(m);
    }

    private void startConnectThread(){
        Thread t = new Thread(this);
        t.start();
    }
    
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity, which is the main thread in normal use; views and finish() can therefore be
     * used here.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EXIT_APP:
                    finish();
                	break;
                case SHOW_ALERT:
                    pd.dismiss();
                    ActivityUtil.showAlert(AddCamera.this, "", statusStr,
                        Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"));
                    break;
                case CHECK_CONNECT_OK:
                	try {
		    	        ContentValues initialValues = new ContentValues();
			            String sChanName = edtChanName.getText().toString().trim();
			            initialValues.put("chan_name", sChanName);
			            // Example: ID ABCD1234EFGH5678 stores ABCD1234 as dev_id and EFGH5678 as
			            // dev_pwd, and checkDevId joins these two columns to detect duplicates.
			            // The typed password goes to view_pwd.
			            initialValues.put("dev_id", edtDevId.getText().toString().trim().toUpperCase().substring(0, 8));
			            initialValues.put("dev_pwd", edtDevId.getText().toString().trim().toUpperCase().substring(8));
			            initialValues.put("view_pwd", edtDevPwd.getText().toString().trim());
			            
			            initialValues.put("local_p2pserv", camera.local_p2pserv);
			            initialValues.put("local_relayserv", camera.local_relayserv);
			            	
			            // Default viewing options for a newly added camera.
			            initialValues.put("video_frequency", 1);
			            initialValues.put("arrange_image", 0);
			            initialValues.put("view_mode", 0);
			            initialValues.put("video_resolution", 0);
			            initialValues.put("video_quality", 1);
			            initialValues.put("show_time_date", 1);
			            initialValues.put("ir_mode", 0);
			            initialValues.put("enhance_night", 0);
			            	
			            DatabaseHelper.insert(AddCamera.this, "plugcam_setting", initialValues);
			            // get ID of this record
			            DatabaseHelper mDbHelper = new DatabaseHelper(AddCamera.this);
			            // The new row is taken to be the last one returned, and its column 0
			            // becomes id.
			            Cursor d = mDbHelper.loadAllName();
			            d.moveToLast();
			            id = d.getInt(0);
			            d.close();
			            mDbHelper.close();
			            
			            // RESULT_OK tells the caller a camera was added. On an exception only a
			            // toast appears and the activity stays open.
			            setResult(RESULT_OK);
			            finish();
                	} catch (Exception e) {
		                String errorMessage = "Exception: " + e.getMessage();
		                Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
		                toast.show();
		            }
                    break;
            }
        }
    };
    
    /**
     * Returns true when no stored camera matches devId, and false when one does or the query
     * throws. With one row or none, the scan is skipped and the result stays true. Otherwise the
     * first row is skipped, and each later row's columns 2 and 3 are concatenated and compared
     * case-sensitively with the upper-cased input.
     */
    private boolean checkDevId(String devId){
    	boolean result = true;
    	DatabaseHelper mDbHelper = new DatabaseHelper(this);
    	Cursor c = null;
    	
    	try {	
	        c = mDbHelper.loadAllName();
	        if (c.getCount() > 1){
		        c.moveToFirst();
		        c.moveToNext();
		        
		        while(!c.isAfterLast()){
		        	String tmpDevId = c.getString(2) + c.getString(3);
		        	if (devId.equals(tmpDevId)){
		        		result = false;
		        		break;
		        	}
		        	
		        	c.moveToNext();
		        }
	        }
        } catch (Exception e) {
        	result = false;
        }
    	if (c != null)
    		c.close();
    	mDbHelper.close();
    	
    	return result; 
    }
    
    /**
     * Takes the first row of DatabaseHelper2 and uses its column 3 as a drawable resource ID for
     * the root layout's background; any failure leaves the current background.
     */
    private void updateAppSetting(){    	
        DatabaseHelper2 mDbHelper = new DatabaseHelper2(this);
        
        try {	
	        Cursor c = mDbHelper.loadAllName();
	        if (c != null){
		        c.moveToFirst();
		    	int colorId = c.getInt(3);
		    	
		    	LinearLayout l = (LinearLayout) findViewById(R.id.linearLayout_addcamera);
		    	l.setBackgroundResource(colorId);
	        }
        } catch (Exception e) {
        }
        
    	mDbHelper.close();
    }
    
    /**
     * Runs on every return to the screen, so a background changed in app settings is applied after
     * coming back.
     */
    @Override
    protected void onStart(){
    	super.onStart();
    	updateAppSetting();
    	
    	// record this page been changed before
    	MyCamera.isPageChanged = false; 
    }
    
    /**
     * Waits for table.txt under external storage, then looks for the current camera's dev_id in
     * it. On a match it saves the second token as src on row id and downloads <token>.txt and
     * <token>.jpg, each with a new Camera. The wait is a tight loop of at most 10000 existence
     * checks with no pause, and giving up clears downloadCompanyFileThread.
     */
    private void downloadCompanyFile(){
    	try {
    		File myFile = new File(Environment.getExternalStorageDirectory() + "/TORROVEL/com/table.txt");

    		int pollCount = 0;
    		while (myFile.exists() == false){
    			System.out.println("chuck not yet download + "+pollCount);
    			pollCount++;
    			if (pollCount>=10000){
    				downloadCompanyFileThread = null;
    				return;
    			}
    		}
    		
    		FileInputStream fIn = new FileInputStream(myFile);
    		BufferedReader myReader = new BufferedReader(
    				new InputStreamReader(fIn));
    		String aDataRow = "";
    		
			List<String[]> rowList = new ArrayList<String[]>();
			while ((aDataRow = myReader.readLine()) != null) {
				// readLine already strips the line end, so splitting on newline yields a
				// one-element array holding the whole line.
				String[] row = aDataRow.split("\n");
				rowList.add(row);
			}
			myReader.close();
			// Starts at 1, so the file's first line is never matched. Each later line is split on
			// single spaces, with token 0 compared to dev_id and token 1 used as the file name.
			for (int i=1; i<rowList.size(); i++){
				// check current camera exists in company camera or not
				String[] syntax = rowList.get(i)[0].split(" ");
				if (camera.dev_id.equals(syntax[0])){
					ContentValues contentValue = new ContentValues();
			    	contentValue.put("src", syntax[1]);
			    	try {
			    		// A failed update is ignored, and the downloads still run.
			    		DatabaseHelper.update(this,"plugcam_setting",contentValue, id);
			    	} catch (Exception e) {
			    	}
			    	
					// download sub camera setting file from server
					camera = new Camera();
					camera.startDownloadFile(syntax[1], syntax[1]+".txt");
					
					camera = null;
					camera = new Camera();
					camera.startDownloadFile(syntax[1], syntax[1]+".jpg");
					
					camera = null;
					break;
				}
			}
			
			// Cleared only on the normal path; an exception shows a toast with its message
			// instead.
			downloadCompanyFileThread = null;
    	}catch(Exception e) {
    		ActivityUtil.openToast(this, e.getMessage());
    	}
    }
	
	/**
	 * Consumes every back-key event, down and up alike, by posting EXIT_APP, whose handler case
	 * calls finish(). isBackBtn is set first so onStop does not flag the app as closing. Other
	 * keys get default handling.
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean re = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	isBackBtn = true;
        	Message m = new Message();
            m.what = EXIT_APP;
            handler.sendMessage(m);
        } else {
        	re = super.dispatchKeyEvent(event);
        }
        return re;
    }
    
    /**
     * Leaving without an in-app action, such as pressing the home key, sets MyCamera.isCloseApp
     * and finishes this screen with RESULT_OK. MyCamera.isPageChanged is set true here and false
     * again in onStart.
     */
    @Override
	protected void onStop() {
		super.onStop();
		if(isBackBtn == false) {
			MyCamera.isCloseApp = true;
			
			setResult(RESULT_OK);
	    	finish();
		}
		
		isBackBtn = false; // clear variable

		// record this page been changed
    	MyCamera.isPageChanged = true;
	}
}
