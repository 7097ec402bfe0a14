/*
 * Scans the local network for cameras through P2PMJAPIs on a worker thread and lists the device
 * IDs found; tapping one opens AddCamera. The activity is its own Runnable: startSearchThread
 * shows a spinner dialog and starts a thread whose run calls searchCamera, which fills numOfCam
 * and m_objArrDevInfo, and then sends an empty message. The handler, on the UI thread, dismisses
 * the dialog, re-enables rescan and rebuilds the list from those two fields. Result codes follow
 * the app's scheme (-1 camera, 999 library), and the static isBackBtn lets onStop tell deliberate
 * navigation from other ways of leaving.
 */
package com.torrovel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.braroza.plugcam.R;
import com.tutk.mjpeg.P2PMJAPIs;
import com.tutk.mjpeg.P2PMJ_DEVICEINFO;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchCamera extends Activity implements Runnable {
	
	/**
	 * Request codes that let onActivityResult tell which child screen returned.
	 */
	public static final int RESULT_REQ_CODE_ADD = 0;
	public static final int RESULT_REQ_CODE_SETTING = 1;
	public static final int RESULT_REQ_CODE_ABOUT = 2;
	public static final int RESULT_REQ_CODE_LIBRARY = 3;
	
	private static boolean isBackBtn = false;
    
	/**
	 * Count of valid entries in m_objArrDevInfo; written by the worker thread and read on the UI
	 * thread after the handler message.
	 */
	private int numOfCam = 0;
	private P2PMJ_DEVICEINFO[] m_objArrDevInfo = null;
	private Button btnBack,btnRescan;
	private ImageButton btnAbout,btnCamera,btnLibrary,btnSetting;
	private TextView text_searchResult;
	private ProgressDialog pd;
	private ListView list;
    
    /**
     * Handler which facilitates the passing of messages in a thread 
     */
    private final Handler handler = new Handler() {
        // Any message triggers the same steps; the message content is ignored.
        public void handleMessage(Message msg) {
        	btnRescan.setEnabled(true);
        	pd.dismiss();
        	updateViews();	
        }
    };

  	private View.OnClickListener btnRescanListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Stays disabled until the handler runs at the end of the scan, so only one scan is
			// started from this button at a time.
			btnRescan.setEnabled(false);
			text_searchResult.setVisibility(View.VISIBLE);
    	    startSearchThread();
  }};
  
  private View.OnClickListener btnBackListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			SearchCamera.this.finish();
  }};
  private View.OnClickListener btnCameraListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			SearchCamera.this.setResult(-1);  
 		    SearchCamera.this.finish();
  }};
  private View.OnClickListener btnAboutListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			Intent intent = new Intent(SearchCamera.this, DlgAbout.class);
			SearchCamera.this.startActivityForResult(intent,RESULT_REQ_CODE_ABOUT);
  }};  	
  private View.OnClickListener btnLibraryListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			// 999 asks the calling screen to open the library.
			SearchCamera.this.setResult(999);
			SearchCamera.this.finish();
  }};  
  private View.OnClickListener btnSettingListener = new View.OnClickListener(){
  		@Override
	  	public void onClick(View v) {
  			isBackBtn = true;
  		    Intent intent = new Intent(SearchCamera.this, AppSetting.class);
  			SearchCamera.this.startActivityForResult(intent,RESULT_REQ_CODE_SETTING);
    }};
     
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.search);
	    findViews();
	    setListener();
	    updateViews();
		Camera.initialize();
	    
	  updateAppSetting();     
	  // The first scan starts at creation; findViews has already disabled rescan until it ends.
	  startSearchThread();

	}
	
	/**
	 * Build the list rows of the found devices.
	 */
	  private ArrayList<HashMap<String,Object>> getData() { 
	        ArrayList<HashMap<String,Object>> dlist = new ArrayList<HashMap<String,Object>>();
	        // Iterates numOfCam rather than the array length, so a failed scan with numOfCam 0
	        // yields an empty list.
	        for (int i=0;i<numOfCam;i++){
	        	HashMap<String,Object> map = new HashMap<String,Object>(); 
	            map.put("title", m_objArrDevInfo[i].getDevId());
	            // The "id" value joins device ID and password, e.g. ID "ABC" and password "123"
	            // give "ABC123"; only "title" and "img" are shown in the row.
	            map.put("id", m_objArrDevInfo[i].getDevId()+m_objArrDevInfo[i].getDevPw());
	    	    map.put("img", R.drawable.camera_icon);
		        dlist.add(map);
	        }
	        return dlist;
	  }

	private void updateViews() {
		 final SimpleAdapter adapter=new SimpleAdapter(this,
   	    		 getData(),
   	             R.layout.list_item_search,
   	             new String[]{"title","img"},
   	             new int[]{R.id.title,R.id.img});
		    list.setAdapter(adapter);
		    
			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					isBackBtn = true;
					// The "id" value is the String built in getData, so reading it through this
					// map type returns that string for AddCamera.
					HashMap<String, String> temp = (HashMap<String, String>)adapter.getItem(arg2);
					Intent intent = new Intent(SearchCamera.this, AddCamera.class);
					intent.putExtra("id", temp.get("id"));
				    SearchCamera.this.startActivityForResult(intent, RESULT_REQ_CODE_ADD);
                }});

	    
		// With no devices the result text is shown with the not-found message, replacing the
		// searching message.
		if (numOfCam <= 0) {		
		  text_searchResult.setVisibility(View.VISIBLE);
		  text_searchResult.setText(Html.fromHtml("<big><i><b>" + getText(R.string.search_camera_not_found)
				+ "<b><i><big>"));
		} else {
			text_searchResult.setVisibility(View.GONE);
		}
	}
	
  protected void onListItemClick(ListView l, View v, int position, long id) {
	    Intent intent = new Intent(this, AddCamera.class);
	    intent.putExtra("id", ((String) v.getTag()).toString());
	    startActivityForResult(intent,RESULT_REQ_CODE_ADD);
  }
    
  
	private void setListener() {
		btnRescan.setOnClickListener(btnRescanListener);
		btnBack.setOnClickListener(btnBackListener);
		btnAbout.setOnClickListener(btnAboutListener);
		btnCamera.setOnClickListener(btnCameraListener);
		btnLibrary.setOnClickListener(btnLibraryListener);
		btnSetting.setOnClickListener(btnSettingListener);
	}
	
    private void searchCamera() {
  	  
    	// Reset first so a scan that finds nothing leaves an empty list instead of the previous
    	// results.
    	numOfCam = 0;
    	
    	// One-element array used as an out-parameter that receives the device count.
    	int[] nNum=new int[1];	
    	m_objArrDevInfo = P2PMJAPIs.p2pmj_GetAllDevicesInLAN(nNum, 1500); //搜索局域网的设备
    	
    	System.out.println("p2pmj_GetAllDevicesInLAN(.)="+nNum[0]);
    	for(int i = 0; i < nNum[0]; i++)
    	{
    		System.out.println("  --firmVer="+m_objArrDevInfo[i].getFirmVer());
    		System.out.println("  --strDevId="+m_objArrDevInfo[i].getDevId());
    		System.out.println("  --strDevMAC="+m_objArrDevInfo[i].getMAC());
    	}
      	
    	// numOfCam changes only for a positive count and stays 0 otherwise.
    	if (nNum[0] > 0){
    		numOfCam = nNum[0];
    	}
    }
    
  private void findViews() {
	list = (ListView) findViewById(R.id.list);  
	text_searchResult = (TextView)findViewById(R.id.search_result);
	btnRescan = (Button)findViewById(R.id.search_rescan);
	// Disabled until the first scan ends; the handler re-enables it.
	btnRescan.setEnabled(false);
  	btnBack = (Button)findViewById(R.id.search_back);
	btnAbout = (ImageButton)findViewById(R.id.search_about);
	btnCamera = (ImageButton)findViewById(R.id.search_camera);
	btnLibrary = (ImageButton)findViewById(R.id.search_library);
	btnSetting = (ImageButton)findViewById(R.id.search_setting);
  }
  
  private void startSearchThread() {
	text_searchResult.setText(Html.fromHtml("<big><i><b>" + getText(R.string.search_searching) + "<b><i><big>"));
  	// A new dialog is created per scan; its cancel button only closes the dialog, the thread keeps
  	// running and the handler still refreshes the list.
  	pd = new ProgressDialog(this); 
    pd.setIcon(R.drawable.camera_icon);
    pd.setTitle(Html.fromHtml("<i><b>" + getText(R.string.tips_pls_wait) + "<b><i>"));  
    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
    pd.setMessage(Html.fromHtml("<big><i><b>" + getText(R.string.tips_Searching_camera) + "<b><i><big>"));
    pd.setButton(Html.fromHtml("<big><b>"+getText(R.string.btn_cancel)+"<b><big>"),new DialogInterface.OnClickListener() {  
      public void onClick(DialogInterface dialog, int whichButton) {  
        pd.cancel(); 
      }  
    });  
    pd.show();
    // Each scan runs on its own new thread executing run().
    Thread thread = new Thread(this); 
	thread.start();
	
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	Log.i("ju","SearchCamera: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
    if (requestCode == RESULT_REQ_CODE_ADD){
    	if (resultCode == -1){ //camera
 		    SearchCamera.this.setResult(-1);
 		    finish();
        }else	if (resultCode == 999){ //library
	      SearchCamera.this.setResult(9);
	      SearchCamera.this.finish();
        }
  	}else if (requestCode == RESULT_REQ_CODE_SETTING){
  		if (resultCode == -1){ //camera
		    SearchCamera.this.setResult(-1);
		    finish();
      }else	if (resultCode == 999){ //library
	      // Unlike the other branches, a library request from settings is passed up unchanged as
	      // 999.
	      SearchCamera.this.setResult(999);
	      SearchCamera.this.finish();
      }
  	}else if (requestCode == RESULT_REQ_CODE_ABOUT){
  		if (resultCode == -1){ //camera
		    // Finishes without setting a result, unlike the camera branch for the other request
		    // codes.
		    isBackBtn = true;
		    SearchCamera.this.finish();
      }else	if (resultCode == 999){ //library
	      isBackBtn = true;
	      SearchCamera.this.setResult(999);
	      SearchCamera.this.finish();
      }else	if (resultCode == 9999){ //setting
	      // The about screen can ask for settings, which are then opened from here as a settings
	      // request.
	      isBackBtn = true;
	      Intent intent = new Intent(SearchCamera.this, AppSetting.class);
	      SearchCamera.this.startActivityForResult(intent, RESULT_REQ_CODE_SETTING);
      }
  	}
  }

  class ClickEvent implements android.view.View.OnClickListener{
      @Override
	  public void onClick(View arg0){
    	Log.i("ju","SearchCamera2: onActivityResult(),requestCode=");
      } 
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Runs on the worker thread; the empty message hands control back to the UI thread once the scan
   * returns.
   */
  public void run() {
	searchCamera();
	handler.sendEmptyMessage(0);
  }
  
  /**
   * Reads the background resource id from column 3 of the first row of loadAllName; exceptions are
   * swallowed, and the cursor and helper are closed after the try.
   */
  private void updateAppSetting(){
		DatabaseHelper2 dbManager = new DatabaseHelper2(SearchCamera.this);	  	
		Cursor cursor = null;
		try{
			cursor = dbManager.loadAllName();
			if(cursor != null ){	
				cursor.moveToFirst();
				int bgId = cursor.getInt(3);
				LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayout_search);
				linearLayout.setBackgroundResource(bgId);
			}
  	}catch(Exception e){
  		
  	}
  	if(cursor != null)
  		cursor.close();
  	dbManager.close();
  	
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    if(!isBackBtn){//如果是home键，camera也要结束
    	  MyCamera.isCloseApp = true;
 		  // Leaving without deliberate navigation closes the progress dialog and finishes with -1
 		  // so the calling screen can act on it.
 		  pd.cancel();
 		  if (pd != null && pd.isShowing()) {
            pd.dismiss();
          } 
          setResult(-1); 
 		  finish();
    }
    // Reset so the next stop is judged only by navigation after this point.
    isBackBtn = false;
    MyCamera.isPageChanged = true;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean bRet=true;
  	if(keyCode == KeyEvent.KEYCODE_BACK){
  		// Back finishes without setting a result.
  		isBackBtn =true;
  		finish();
  	}else
  	{
  		bRet=super.onKeyDown(keyCode,event);
  	}
    // True marks the back key as consumed; other keys return the framework's answer.
    return bRet;
  }  
}
