/*
 * Shows a grid of the photos in the folder named by the launching intent's "path" extra, and lets
 * the user select and delete photos in an edit mode or open one in PhotoGallery, settings or
 * about. The grid adapter is built by a task on a thread pool, which posts the work back to the UI
 * thread through the handler. Results to the caller follow one code scheme: -1 means return to the
 * camera and 9 means photos changed or the library was asked for. The static isBackBtn is set
 * before every deliberate navigation so onStop can tell that apart from the screen being left any
 * other way. The camera, about and settings clicks act only while MyCamera.isPageChanged is true;
 * onStart clears it and onStop sets it.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braroza.plugcam.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Grid of the stored photos of a camera.
 */
public class PhotoView extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell which child
	 * screen returned.
	 */
	public static final int RESULT_REQ_CODE_PHOTO = 0;
	public static final int RESULT_REQ_CODE_SETTING = 1;
	public static final int RESULT_REQ_CODE_ABOUT = 2;
	
	/**
	 * Set from the "path" extra; given to each new ImageAdapter and forwarded to PhotoGallery.
	 */
	protected String PHOTOPATH = null; //location of photos.
	protected String camName = null;
	protected int id;
	/**
	 * Static, so it is shared by every PhotoView instance; onStop reads it and then resets it to
	 * false.
	 */
	private static boolean isBackBtn = false;
	
	private LinearLayout dialogBG;
	private Button btnBack,btnDelete,btnCancel,btnEdit;
	private ImageButton btnCamera;
	private ImageButton btnLibrary;
	private ImageButton btnAbout;
	private ImageButton btnSetting;
	private TextView title;
	private GridView gridview;
	
	/**
	 * Becomes true once photos are deleted here or in the gallery; leaving by back then reports
	 * result 9 to the caller.
	 */
	boolean isModify = false;
	boolean editMode = false;
	private View.OnClickListener btnAboutListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Without this flag set, the click does nothing.
			if(MyCamera.isPageChanged){
				isBackBtn = true;
				Intent intent = new Intent(PhotoView.this, DlgAbout.class);
				startActivityForResult(intent,RESULT_REQ_CODE_ABOUT);
			}
	    }};
	private View.OnClickListener btnBackListener = new View.OnClickListener(){
  		@Override
  		public void onClick(View v) {
		    // The library button shares this listener, so both leave with result 9 only when
		    // something was deleted.
		    isBackBtn = true;
			if (isModify){
				setResult(9);  
			}			finish();
    }};
  private View.OnClickListener btnCameraListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(MyCamera.isPageChanged){
				isBackBtn = true;
				// Result -1 asks the calling screen to unwind back to the camera.
				setResult(-1);  
	  		finish();
			}
  }};
  private View.OnClickListener btnEditListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Flips between selection mode and normal mode; updateView applies the change to the
			// adapter and buttons.
			if (!editMode ){
				editMode = true;
			}else{
				editMode = false;
			}
			updateView();
  }};
  private View.OnClickListener btnCancelListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			editMode = false;
			updateView();
  }};
  private View.OnClickListener btnDeleteListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// With zero photos selected no dialog is shown and the click is ignored.
			int num = ((ImageAdapter) gridview.getAdapter()).getNumOfImageSelected();
			if (num != 0){
				new AlertDialog.Builder(PhotoView.this).setMessage(
				Html.fromHtml("<big><b>" + PhotoView.this.getText(R.string.tips_delete).toString() + "<big><b>"))
				.setPositiveButton(Html.fromHtml("<big><b>" + PhotoView.this.getText(R.string.btn_yes) + "<b><big>"), new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton) {
				          // Only a successful delete rebuilds the grid and leaves edit mode; on
				          // failure the selection and edit mode stay as they are.
				          if (((ImageAdapter) gridview.getAdapter()).deleteImages()){
										// The new adapter is attached later on the UI thread,
										// after this handler returns, because updateAdapter queues
										// its work through the executor and handler.
										updateAdapter();
										isModify = true;
				            editMode = false;
				            ((ImageAdapter) gridview.getAdapter()).setEditMode(false);
				            updateView();
					        }
			          }
		        })
		        .setNegativeButton(Html.fromHtml("<big><b>" + PhotoView.this.getText(R.string.btn_no) + "<b><big>"), new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton) {
			          }
		    }).show();
			}
  }};  
	private View.OnClickListener btnSettingListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(MyCamera.isPageChanged){
				isBackBtn = true;
		    Intent intent = new Intent(PhotoView.this, AppSetting.class);
			startActivityForResult(intent,RESULT_REQ_CODE_SETTING);
			}
  }};
  	/**
  	 * Handler which facilitates the passing of messages in a thread 
  	 */
  private Handler handler = new Handler();
  /**
   * Used only by updateAdapter; onDestroy shuts it down.
   */
  private ExecutorService executorService = Executors.newFixedThreadPool(5);
  
  /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		  
		setContentView(R.layout.photoview);
		//obtain bundle
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();		
		// Each extra is optional: a missing "path" or "name" stays null and a missing "id" stays
		// 0.
		if(bundle!=null && bundle.containsKey("path")){
			PHOTOPATH = bundle.getString("path");
		}
		if(bundle!=null && bundle.containsKey("name")){
			camName = bundle.getString("name");
		}
		if(bundle!=null && bundle.containsKey("id")){
			id = bundle.getInt("id");
		}
		// findViews runs after the extras are read because it builds the title from camName and
		// id, and it must run before setListensers, which attaches to the views it fills.
		findViews();		
		setListensers();
	}
	/**
	 * Set the buttons listener
	 * To handle the buttons click actions.
	 */
	private void setListensers() {
		btnBack.setOnClickListener(btnBackListener);
		btnCamera.setOnClickListener(btnCameraListener);
		btnLibrary.setOnClickListener(btnBackListener);
	  btnAbout.setOnClickListener(btnAboutListener);
		btnEdit.setOnClickListener(btnEditListener);
		btnCancel.setOnClickListener(btnCancelListener);
		btnDelete.setOnClickListener(btnDeleteListener);
		btnSetting.setOnClickListener(btnSettingListener);
		
  	gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  		@Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  			// In edit mode taps do not open the gallery.
  			if (!editMode){
  				isBackBtn = true;
		      Intent intent = new Intent(PhotoView.this, PhotoGallery.class);
		      intent.putExtra("path",PHOTOPATH);
		      intent.putExtra("name",camName);
		      intent.putExtra("id",PhotoView.this.id);
		      // The grid index lets the gallery open at the tapped photo.
		      intent.putExtra("position", position);
				  startActivityForResult(intent,RESULT_REQ_CODE_PHOTO);
  			}
      }
  	});
  }
    
  /**
   * Get controls
   */
  private void findViews() {
  	dialogBG = (LinearLayout) findViewById(R.id.photoView_linearLayout);
		btnBack  = (Button)findViewById(R.id.photo_back);
		btnCamera  = (ImageButton)findViewById(R.id.photo_camera);
		btnLibrary  = (ImageButton)findViewById(R.id.photo_library);
		btnAbout = (ImageButton)findViewById(R.id.photo_about);
		btnSetting = (ImageButton)findViewById(R.id.photo_setting);
		btnEdit = (Button)findViewById(R.id.photo_edit);
		title = (TextView)findViewById(R.id.photo_title);
		btnDelete = (Button)findViewById(R.id.photo_delete);
		btnCancel = (Button)findViewById(R.id.photo_cancel);
		// An empty or missing name falls back to the cameras label plus the id, e.g. id 3 gives
		// that label followed by " 3".
		if (camName != null && camName.length() > 0) {
			title.setText(camName);
		} else {
			title.setText(getText(R.string.menu_btn_cameras).toString() + " " + id );			
		}
    gridview = (GridView) findViewById(R.id.gridview);
		updateAdapter();
  }
    
		/**
		 * Handle the results of the started activities.
		 */
  	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  		Log.i("ju","PhotoView: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
    if (requestCode == RESULT_REQ_CODE_PHOTO){
    	// Forwarding -1 makes each screen in the chain finish in turn until the camera is reached.
    	if (resultCode == -1){ //camera
 		    setResult(-1);
 		    finish();
      }else if (resultCode == 9){ //result code 9  MEANS PHOTOS ARE DELETED.
	      isModify = true;
		  	updateAdapter();
      }else	if (resultCode == 999){ //library
	      setResult(9);
	      finish();
      }else	if (resultCode == 99){ //back
	      finish();
      }
  	}else if (requestCode == RESULT_REQ_CODE_SETTING){
  		if (resultCode == -1){ //camera
		    setResult(-1);
		    finish();
      }else	if (resultCode == 999){ //library
	      setResult(9);
	      finish();
      }
  	}else if (requestCode == RESULT_REQ_CODE_ABOUT){
  		if (resultCode == -1){ //camera
		    setResult(-1);
		    finish();
  		}else	if (resultCode == 999){ //library
  			setResult(9);
	      finish();
      }else	if (resultCode == 9999){ //setting
	      isBackBtn = true;
	      Intent intent = new Intent(this, AppSetting.class);
	  	  startActivityForResult(intent, RESULT_REQ_CODE_SETTING);
      }
  	}
	}

  /**
   * Update the adapter of grid
   */
    private void updateAdapter() {
    	/**
    	 * For async running
    	 */
    	class UpdateAdapterRunnable implements Runnable {
  		  /**
  		   * The pool thread only posts a runnable, so the display query and setAdapter happen on
  		   * the UI thread.
  		   */
  		  public void run() {
  		    try {
  			    handler.post(new Runnable() {
  		        public void run() {
      	      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
      		    // Each cell gets a quarter of the screen width minus 10, e.g. 480 gives 110.
      		    int screenWidth = display.getWidth(); 	
      		    gridview.setAdapter(new ImageAdapter(PhotoView.this,PHOTOPATH,screenWidth/4-10));
  	   	    }});
  		    } catch (Exception e) {
  			    throw new RuntimeException(e);
  		    }
  	    }}
  	  executorService.submit(new UpdateAdapterRunnable()); 
  	}
    
    /**
     * Edit mode gives the grid weight 9 instead of 10, making room for the visible delete and
     * cancel bar.
     */
    private void updateView(){
    	if (editMode){
    		((ImageAdapter) gridview.getAdapter()).setEditMode(true);
    		// -1 is MATCH_PARENT width; a height of 0 lets the weight decide the grid's share of
    		// the vertical space.
    		gridview.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 9.0f));
    		btnDelete.setEnabled(true);
    		btnDelete.setVisibility(View.VISIBLE);
    		btnCancel.setEnabled(true);
    		btnCancel.setVisibility(View.VISIBLE);
      	dialogBG.setVisibility(View.VISIBLE);
    	}else{
    		((ImageAdapter) gridview.getAdapter()).setEditMode(false);
    		gridview.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 10.0f));
    		btnDelete.setEnabled(false);
    		btnDelete.setVisibility(View.GONE);
    		btnCancel.setEnabled(false);
    		btnCancel.setVisibility(View.GONE);
      	dialogBG.setVisibility(View.GONE);
    	}	
    }
    
	  /**
	   * Reads a background resource id from column 3 of the first row returned by loadAllName; any
	   * exception is swallowed and the background is left unchanged.
	   */
	  private void updateAppSetting(){
			DatabaseHelper2 dbManager = new DatabaseHelper2(PhotoView.this);	  	
			try{
				Cursor  cursor = dbManager.loadAllName();
				if(cursor != null ){	
					cursor.moveToFirst();
					int bgId = cursor.getInt(3);
					LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayout_photo);
					linearLayout.setBackgroundResource(bgId);
					cursor.close();
				}
	  	}catch(Exception e){
	  		
	  	}
	  	dbManager.close();
	  }
  @Override
  protected void onStart() {
  	super.onStart();
  	// Runs on every start, so a background changed in settings is applied on return.
  	updateAppSetting();
  	MyCamera.isPageChanged = false;
  }
  @Override
  protected void onStop() {
    super.onStop();
    if(!isBackBtn){//如果是home键，camera也要结束
    	// The -1 result is the same code this screen forwards when a child returns -1, so callers
    	// that handle it finish as well.
    	MyCamera.isCloseApp = true; 
    	this.setResult(-1);
      finish();
    }
    // Reset so the next stop is judged only by navigation made after this point.
    isBackBtn = false;
    MyCamera.isPageChanged = true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the pool from taking new adapter tasks once the activity is gone.
    executorService.shutdown();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean bRet=true;
  	if(keyCode == KeyEvent.KEYCODE_BACK){
  		isBackBtn = true;
  		// Hardware back mirrors btnBackListener: result 9 only when photos were deleted.
  		if (isModify){
  			setResult(9);    			
  		}			
  		finish();
  	}else
  	{
  		bRet=super.onKeyDown(keyCode,event);
  	}
    // True marks the back key as consumed; other keys return the framework's answer.
    return bRet;
  }  
}
