/*
 * Shows the photos in the folder passed as the "path" extra in a swipeable MyGallery, which a
 * GalleryAdapter rebuilds whenever the list changes. Edit mode shows delete and cancel controls; a
 * confirmed delete removes the focused file and rebuilds the adapter, keeping the focus inside the
 * new range. Results tell the caller what to do next: 9 for back after a deletion, -1 for the
 * camera, and 99 or 999 for the library, where 999 means photos were deleted; results from the
 * settings and about screens are passed on the same way. Two-finger spreading resizes the selected
 * photo. The static isBackBtn flag tells onStop whether leaving was deliberate; otherwise the
 * screen closes and the app is marked as closing.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braroza.plugcam.R;

import java.io.File;

public class PhotoGallery extends Activity implements OnTouchListener {
    /**
     * Request codes for startActivityForResult; onActivityResult handles only the setting and
     * about codes.
     */
    public static final int   RESULT_REQ_CODE_PHOTO		  = 0;
    public static final int   RESULT_REQ_CODE_SETTING     = 1;
    public static final int   RESULT_REQ_CODE_ABOUT       = 2;
	
	protected String PHOTOPATH = null;
	protected String camName = null;
	protected int id;

	/**
	 * Index of the focused photo in the adapter's list, first taken from the "position" extra and
	 * used by delete and share.
	 */
	private int focusIndex = 0;

	private boolean isEditMode = false;
	//whether pictures in array(adapter) has been modified or not
	private boolean isModify = false;

	/**
	 * Pinch state: the finger distance at the last applied step, whether a pinch is active, and
	 * the scale factor applied so far to the selected view.
	 */
	float beforeLenght = 0.0f;
	float afterLenght = 0.0f;
	boolean isScale = false;
	float currentScale = 1.0f;

	private Button btnBack, btnCancel, btnDelete, btnShare, btnEdit;
	private TextView title;
	private ImageButton btnCamera, btnLibrary, btnSetting, btnAbout;
	private LinearLayout dialogBG;
	private MyGallery gallery;
	/**
	 * Set true before any intentional exit or child screen, so the following onStop does not treat
	 * the stop as the app being left.
	 */
	private static boolean isBackBtn = false;
	

	/**
	 * Base size of a photo view: display width minus 20, with a height of three quarters of that;
	 * for example, 480 gives 460 by 345.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Opening the about screen is a deliberate stop; its result arrives in onActivityResult.
	 */
	private OnClickListener btnAboutListener = new OnClickListener() {
		public void onClick(View v) {
			isBackBtn = true;
			Intent i = new Intent ();
			i.setClass(PhotoGallery.this, DlgAbout.class);
			startActivityForResult(i, RESULT_REQ_CODE_ABOUT);			
		}
	};
	
	/**
	 * Result 9 is set only when something was deleted; otherwise no result is set before
	 * finishing.
	 */
	private OnClickListener btnBackListener = new OnClickListener() {
		public void onClick(View v) {
			isBackBtn = true;
			if(isModify){
		    	setResult(9);
		    }
			finish();			
		}
	};

	private OnClickListener btnCameraListener = new OnClickListener() {
		public void onClick(View v) {
			isBackBtn = true;
			setResult(-1);
			finish();
		}
	};
	/**
	 * 999 tells the caller to open the library with the deleted files taken into account;
	 * otherwise it gets 99.
	 */
	private OnClickListener btnLibraryListener = new OnClickListener() {
		public void onClick(View v) {
			isBackBtn = true;
			if(isModify){
			setResult(999);}
			else{
			setResult(99);	
			}
			finish();
		}
	};

	/**
	 * Toggles edit mode, and updateView then shows or hides the delete and cancel buttons.
	 */
	private OnClickListener btnEditListener = new OnClickListener() {
		public void onClick(View v) {
			if (!isEditMode) {
				isEditMode = true;
			} else {
				isEditMode = false;
			}
			updateView();
		}
	};
	private OnClickListener btnCancelListener = new OnClickListener() {
		public void onClick(View v) {
			isEditMode = false;
			updateView();
		}
	};

	/**
	 * Works only in edit mode, and asks for confirmation before deleting the file at focusIndex.
	 */
	private OnClickListener btnDeleteListener = new OnClickListener() {
		public void onClick(View v) {
			if (isEditMode) {
				// show alert
				new AlertDialog.Builder(PhotoGallery.this)
				.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_delete).toString()+"<big><b>"))
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_yes)+"<b><big>"),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// delete it
						File file = new File (((GalleryAdapter)gallery.getAdapter()).getFilePath(focusIndex));

						// On success the adapter is rebuilt from disk, which also pulls focusIndex
						// back inside the new range.
						if (file.delete()) {
							isModify=true;
							ActivityUtil.openToast(PhotoGallery.this, Html.fromHtml("<big><b>"+getText(R.string.tips_del3)+"<b><big>"));
							// refresh the List
							updateAdapter();
						} else {
							ActivityUtil.openToast(PhotoGallery.this, Html.fromHtml("<big><b>"+getText(R.string.tips_del2)+"<b><big>"));
						}
					}
				})
				.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_no)+"<b><big>"),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// don't delete it
					}
				}).show();
			}
		}
	};
	private OnClickListener btnShareListener = new OnClickListener() {

		public void onClick(View arg0) {
			// The focused photo, as the adapter lists it.
			File f = new File(((GalleryAdapter)gallery.getAdapter()).getFilePath(focusIndex));
			// The chooser stops this activity, so the flag is set first to keep onStop from
			// closing the app.
			if (f.exists()) {
				isBackBtn = true;
				sendEmail(PhotoGallery.this, null, "The Photo Snapshotted by TORROVEL", null, f.getAbsolutePath());
			}
		}
	};

	
	private OnClickListener btnSettingListener = new OnClickListener() {
		public void onClick(View v) {
			isBackBtn = true;
			Intent i = new Intent ();
			i.setClass(PhotoGallery.this, AppSetting.class);
            startActivityForResult(i, RESULT_REQ_CODE_SETTING);
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.gallery);
		// Stored in static fields, which the pinch handler reads as the unscaled size.
		screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth()-20;
		screenHeight = screenWidth*3/4;
		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		// Each extra is optional; without "path" PHOTOPATH stays null and is passed to the adapter
		// as it is.
		if (extras != null && extras.containsKey("path")) {
			PHOTOPATH = extras.getString("path");
		}
		if (extras != null && extras.containsKey("name")) {
			camName = extras.getString("name");
		}
		if (extras != null && extras.containsKey("id")) {
			id = extras.getInt("id");
		}
		if (extras != null && extras.containsKey("position")) {
			focusIndex = extras.getInt("position");
		}
		

		findViews();
		setListensers();
		
	}
	

	private void setListensers() {
		btnBack.setOnClickListener(btnBackListener);
		btnCamera.setOnClickListener(btnCameraListener);
		btnLibrary.setOnClickListener(btnLibraryListener);
		btnAbout.setOnClickListener(btnAboutListener);
		btnEdit.setOnClickListener(btnEditListener);
		btnDelete.setOnClickListener(btnDeleteListener);
		btnCancel.setOnClickListener(btnCancelListener);
		btnShare.setOnClickListener(btnShareListener);
		btnSetting.setOnClickListener(btnSettingListener);
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// With no photos left, for example after the last delete, the screen leaves edit
				// mode and closes with result 9 if anything was deleted; checking first also keeps
				// the modulo below from dividing by zero.
				if(((GalleryAdapter) (gallery.getAdapter())).getImageCount()==0){
					isEditMode = false;
					updateView();
					if(isModify){
				    	setResult(9);
				    }
					finish();
					isBackBtn = true;
				}else{
				// Turns the large gallery position back into a photo index; with 4 photos,
				// position 40003 gives 3.
				focusIndex = position % ((GalleryAdapter) (gallery.getAdapter())).getImageCount();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(PhotoGallery.this, Html.fromHtml("<big><b>"+getText(R.string.tips_delete).toString()+"<big><b>"), Toast.LENGTH_SHORT).show();
			}
		});

	}


	private void findViews() {



		btnBack = (Button) findViewById(R.id.gallery_back);
		btnCamera = (ImageButton) findViewById(R.id.gallery_camera);
		btnLibrary = (ImageButton) findViewById(R.id.gallery_library);
		btnSetting = (ImageButton) findViewById(R.id.gallery_setting);
		btnAbout = (ImageButton) findViewById(R.id.gallery_about);
		btnEdit = (Button) findViewById(R.id.gallery_edit);
		btnDelete = (Button) findViewById(R.id.gallery_delete);
		btnCancel = (Button) findViewById(R.id.gallery_cancel);
		btnShare = (Button) findViewById(R.id.gallery_share);
		title = (TextView) findViewById(R.id.gallery_title);
		dialogBG = (LinearLayout) findViewById(R.id.gallery_linearLayout3);
		
		// Without a name the title becomes the cameras label, a space and the id; for example, id
		// 2 gives "<label> 2".
		if (camName != null && camName.length() > 0) {
			title.setText(camName);
		} else {
			title.setText(new StringBuilder(this.getText(R.string.menu_btn_cameras).toString()).append(" ").append(id).toString());
		}



		gallery = (MyGallery) findViewById(R.id.gallery);
		// This activity's onTouch sees gallery touches first, for the pinch zoom.
		gallery.setOnTouchListener(this);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);



		//initialize adapter
		updateAdapter();
	}

private void updateView(){
	// Weight 1 with height 0 lets the dialog area take a share of the free space; weight 0
	// collapses it to zero height.
	if (isEditMode) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
										android.view.ViewGroup.LayoutParams.FILL_PARENT, 0, 1); 
		dialogBG.setLayoutParams(param);
		btnDelete.setEnabled(true);
		btnDelete.setVisibility(Button.VISIBLE);
		btnCancel.setEnabled(true);
		btnCancel.setVisibility(Button.VISIBLE);
	} else {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
										android.view.ViewGroup.LayoutParams.FILL_PARENT, 0, 0); 
		dialogBG.setLayoutParams(param);
		btnDelete.setEnabled(false);
		btnDelete.setVisibility(Button.GONE);
		btnCancel.setEnabled(false);
		btnCancel.setVisibility(Button.GONE);
	}
}

/**
 * Rebuilds the adapter, clamps focusIndex and reselects. The local screenWidth here is the raw
 * display width and hides the static field.
 */
private void updateAdapter(){
	Display display=((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	int screenWidth=display.getWidth();
	gallery.setAdapter(new GalleryAdapter(this, PHOTOPATH,screenWidth-20));
	// Clamps to the last photo only when some remain; for example, with focus 4 and 4 photos left
	// after a delete, focus becomes 3 and the selection is 4*10000+3 = 40003.
	if(focusIndex>=((GalleryAdapter) (gallery.getAdapter())).getImageCount()&&((GalleryAdapter) (gallery.getAdapter())).getImageCount()>0){				
	focusIndex=((GalleryAdapter) (gallery.getAdapter())).getImageCount()-1;
	}
	
	// start far into the list so the gallery can scroll both ways
	gallery.setSelection(((GalleryAdapter) (gallery.getAdapter())).getImageCount() * 10000+focusIndex);	
}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Runs before onKeyDown for both the press and the release, so result 9 is set before the
	    // back handling finishes the screen.
	    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
	        if(isModify){
	        	setResult(9);
		    	finish();}
	    }
	    return super.dispatchKeyEvent(event);
	}


	private static void sendEmail(Context ctx, String[] to, String subject,
			String body, String file) {
		// Only the non-null arguments become extras; a file is attached as a file Uri with type
		// image/png, and the user picks the target app from a chooser.
		Intent mailer = new Intent(android.content.Intent.ACTION_SEND);

		if (to != null)
			mailer.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		if (subject != null)
			mailer.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		if (body != null)
			mailer.putExtra(android.content.Intent.EXTRA_TEXT, body);
		if (file != null) {
			mailer.putExtra(android.content.Intent.EXTRA_STREAM, Uri
					.fromFile(new File(file)));
			mailer.setType("image/png");
		}
		ctx.startActivity(Intent.createChooser(mailer, "Share Photo"));

	}

	/**
	 * Returns true only for move events during a pinch, so the gallery does not scroll while
	 * resizing; every other event passes through to the gallery.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("", "touched---------------");

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts a pinch only if the two fingers are more than 5 pixels apart.
			beforeLenght = spacing(event);
			if (beforeLenght > 5f) {
				isScale=true;
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if(isScale){
				float gapLenght = 0;
				// Steps of 5 pixels or less, or fingers closer than 5 pixels, are ignored. For
				// example, spreading from 100 to 169 gives a gap of 69 and a rate of 69/345 = 0.2,
				// which moves the scale from 1.0 to 1.2.
				afterLenght = spacing(event);

				if (afterLenght < 5){
					break;        				}
				gapLenght = afterLenght-beforeLenght;
				if (gapLenght == 0) {
					break;        				}
				if(Math.abs(gapLenght)>5){
					float scaleRate=gapLenght/screenHeight;        		
								
					Animation myAnimation_Scale = new ScaleAnimation(currentScale, currentScale+scaleRate, currentScale, currentScale+scaleRate, 
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					myAnimation_Scale.setDuration(100);
					myAnimation_Scale.setFillAfter(true);        		
					myAnimation_Scale.setFillEnabled(true);
					currentScale+=scaleRate;
					// Resizes the selected view to base size times scale; with 1.2 that is 552 by
					// 414. beforeLenght then moves up, so each step is measured from the last
					// applied one.
					gallery.getSelectedView().setLayoutParams(new Gallery.LayoutParams((int)(screenWidth*currentScale), (int)(screenHeight*currentScale)));
					
        		beforeLenght = afterLenght;
				}
				return true;
			}
			break;


		case MotionEvent.ACTION_UP:

			break;
		case MotionEvent.ACTION_POINTER_UP:

			// Lifting either finger ends the pinch, and the next second finger measures a fresh
			// distance.
			isScale = false;
			break;
		}
		return false;
	}

	/**
	 * Straight-line distance between pointer 0 and pointer 1; this needs two pointers, which is
	 * the case only in the pointer-down and pinch move paths.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ju", "PhotoGallery: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
		// Children returning -1 (camera) or 999 (library) make this screen close with the matching
		// code, 999 being reduced to 99 when nothing was deleted here.
		if(requestCode==RESULT_REQ_CODE_SETTING){
			if(resultCode==-1){
				setResult(-1);
				finish();
			}else if(resultCode==999){
				if(isModify){
					setResult(999);
				}else{
				setResult(99);	
				}
				finish();
			}
		}else if(requestCode==RESULT_REQ_CODE_ABOUT){
			if(resultCode==-1){
				setResult(-1);
				finish();
			}else if(resultCode==999){
				if(isModify){
				setResult(999);}
				else{
				setResult(99);	
				}
				finish();
			}else if(resultCode==9999){
				
			// 9999 from the about screen opens settings next, with the flag set so this screen
			// survives the stop.
			isBackBtn = true;
			Intent i = new Intent ();
			i.setClass(PhotoGallery.this, AppSetting.class);
            startActivityForResult(i, RESULT_REQ_CODE_SETTING);
			}
		}
	}
	
	
	@Override
	protected void onStop ()
	{
		super.onStop();
		// Any stop without the flag, such as switching to another app, marks the app as closing
		// and finishes with -1.
		if(isBackBtn){
			
		}else{
			MyCamera.isCloseApp = true;
			setResult(-1);
			finish();
		}
		isBackBtn=false;
		
		// Set on every stop, deliberate or not.
		MyCamera.isPageChanged = true;
	}
	
	/**
	 *  keyboard or buttons for control
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch(keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Like the back button, but sets no result; when something was deleted,
			// dispatchKeyEvent has already set 9.
			isBackBtn = true;
			finish();
			return true;


		default:
			return super.onKeyDown(keyCode, event);

		}
	}	
	
}
