/*
 * Lists stored cameras as selectable tiles, deletes the selected ones from the database, and hosts
 * a toolbar leading to settings, about and library. Rows come from DatabaseHelper with the first
 * row skipped, so row n+1 fills slot n, and each filled slot gets a 200x150 tile showing the
 * camera's icon and a selection mark. Selection lives in each slot ImageView's Boolean tag.
 * Tapping a tile flips it and redraws, and Delete matches the tags against a fresh cursor walked
 * in the same order. The caller gets -1 to go back and 9 for library. A static isBackBtn flag
 * marks self-initiated navigation, so onStop treats any other stop as leaving the app.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braroza.plugcam.R;

import java.io.File;

public class EditMyCamera extends Activity {

	public static final int RESULT_REQ_CODE_SETTING = 1;
	public static final int RESULT_REQ_CODE_ABOUT = 2;
	
	private ImageButton btnSetting;
	private ImageButton btnCamera;
	private ImageButton btnLibrary;
	private ImageButton btnAbout;
	private Button btnCancel;
	private Button btnDelete;
	/**
	 * Slot i holds the camera from cursor row i+1; entries at or beyond the loaded count are never
	 * read, since those slots are hidden.
	 */
	private Camera [] cameraArray = new Camera[AppConst.MAX_NUM_CAMERA];
	private ImageView [] image_camera = new ImageView [AppConst.MAX_NUM_CAMERA];
	private TextView [] text_camera = new TextView [AppConst.MAX_NUM_CAMERA];
	/**
	 * Static and shared by every instance; raised before each self-initiated finish or launch,
	 * cleared in onStop.
	 */
	private static boolean isBackBtn = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The layout must be set before findViews, and findViews must run before updateView, which
		// writes into the found views.
		setContentView(R.layout.editmycamera);
		findViews();
		updateView();
		setListensers();
	}
	
	private void setListensers(){
		btnCancel.setOnClickListener(btnCancelListener);
		btnDelete.setOnClickListener(btnDeleteListener);
		for(int i = 0 ; i < AppConst.MAX_NUM_CAMERA ; i++)	
			if(image_camera[i] != null) // only the first slots have views in the layout
				image_camera[i].setOnClickListener(btnCamSelectListener);
		btnAbout.setOnClickListener(btnAboutListener);
		btnCamera.setOnClickListener(btnCancelListener);
		btnSetting.setOnClickListener(btnSettingListener);
		btnLibrary.setOnClickListener(btnLibraryListener);
	}
	
	private void findViews(){
		image_camera[0]=(ImageView)findViewById(R.id.editmycamera_imageButton1);
		text_camera[0]=(TextView)findViewById(R.id.editmycamera_textView1);
		image_camera[1]=(ImageView)findViewById(R.id.editmycamera_imageButton2);
		text_camera[1]=(TextView)findViewById(R.id.editmycamera_textView2);
		image_camera[2]=(ImageView)findViewById(R.id.editmycamera_imageButton3);
		text_camera[2]=(TextView)findViewById(R.id.editmycamera_textView3);
		image_camera[3]=(ImageView)findViewById(R.id.editmycamera_imageButton4);
		text_camera[3]=(TextView)findViewById(R.id.editmycamera_textView4);
		image_camera[4]=(ImageView)findViewById(R.id.editmycamera_imageButton5);
		text_camera[4]=(TextView)findViewById(R.id.editmycamera_textView5);
		image_camera[5]=(ImageView)findViewById(R.id.editmycamera_imageButton6);
		text_camera[5]=(TextView)findViewById(R.id.editmycamera_textView6);
		image_camera[6]=(ImageView)findViewById(R.id.editmycamera_imageButton7);
		text_camera[6]=(TextView)findViewById(R.id.editmycamera_textView7);
		// Every found slot starts unselected; the tag must be a Boolean because the tap listener
		// and updateView cast it.
		for(int i = 0; i < AppConst.MAX_NUM_CAMERA; i++){
			if(image_camera[i] != null)
				image_camera[i].setTag(new Boolean(false));
		}
		btnCancel = (Button)findViewById(R.id.editmycamera_back);
		btnDelete = (Button)findViewById(R.id.editmycamera_delete);
		btnAbout = (ImageButton)findViewById(R.id.editmycamera_about);
		btnCamera = (ImageButton)findViewById(R.id.editmycamera_camera);
		btnLibrary = (ImageButton)findViewById(R.id.editmycamera_library);
		btnSetting = (ImageButton)findViewById(R.id.editmycamera_setting);
	}
	
	/**
	 * Loads cameras into cameraArray, then shows the first i slots as composed tiles and hides the
	 * rest. An exception while loading ends the loop, with i left at the count read so far. Also
	 * runs after every tap and after a delete.
	 */
	private void updateView(){
		int i = 0;
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		Cursor cursor = null;
		try{
			cursor = dbHelper.loadAllName();
			// With one row or none nothing is loaded, i stays 0 and every slot is hidden.
			if(cursor.getCount() > 1 ) {
				cursor.moveToFirst();
				cursor.moveToNext(); // skip the first record
				for(; !cursor.isAfterLast() ; ){
					// Stops at MAX_NUM_CAMERA slots even if the table has more rows.
					if(i >= cameraArray.length)
						break;
					cameraArray[i] = new Camera();
					cameraArray[i]._id = cursor.getInt(0);
					cameraArray[i].chan_name = cursor.getString(1);
					cameraArray[i].dev_id = cursor.getString(2);
					cameraArray[i].dev_pwd = cursor.getString(3);
					cameraArray[i].view_acc = cursor.getString(4);
					cameraArray[i].view_pwd = cursor.getString(5);
					cameraArray[i].local_p2pserv = cursor.getString(6);
					cameraArray[i].local_relayserv = cursor.getString(7);
					cameraArray[i].reserv0 = cursor.getString(8);
					cameraArray[i].reserv1 = cursor.getString(9);
					cameraArray[i].reserv2 = cursor.getInt(10);
					cameraArray[i].reserv3 = cursor.getInt(11);
					//自定义摄像机图标
					String path = cursor.getString(18);//src
					if(path != null){
						cameraArray[i].src = path;
						File file = new File(path);
						if(file.exists()){
						    BitmapFactory.Options opts = new BitmapFactory.Options();
						    // With inJustDecodeBounds only the image size is read into opts; no
						    // pixels are allocated.
						    opts.inJustDecodeBounds = true;
						    BitmapFactory.decodeFile(path, opts);

						    final int screenWidth = ((WindowManager)this.getSystemService(
						    		com.torrovel.EditMyCamera.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
						    int inSampleSize = 1;
					        int height = opts.outHeight;
					        // Halves until half the height no longer exceeds three eighths of the
					        // screen width. E.g. width 480 gives limit 180; height 1200 yields
					        // sample size 2, then 4, and stops at height 300, so the file decodes
					        // at quarter scale.
					        while ((height / 2) > (screenWidth*3/8)) {
					        	inSampleSize *= 2;
					        	height /= 2;
					        }
					        BitmapFactory.Options opts1 = new BitmapFactory.Options();
					        opts1.inSampleSize = inSampleSize;
						    Bitmap camera_icon = BitmapFactory.decodeFile(path,opts1);
							image_camera[i].setImageBitmap(camera_icon);
						}	
						else
							image_camera[i].setImageResource(R.drawable.camera_icon);
					}
					else 
						image_camera[i].setImageResource(R.drawable.camera_icon);
					cursor.moveToNext();
					i++;
				}
			}
		}catch(Exception e){
		}		
		for(int j = 0; j < AppConst.MAX_NUM_CAMERA; j++){
			if(image_camera[j] == null || text_camera[j] == null)
				continue;
			if(j < i){
				text_camera[j].setText(cameraArray[j].chan_name);
				image_camera[j].setVisibility(View.VISIBLE);
				text_camera[j].setVisibility(View.VISIBLE);
				image_camera[j].setEnabled(true);
				text_camera[j].setEnabled(true);
				Bitmap icon;
				if(cameraArray[j].src != null){ //自定义摄像机图标
					File file = new File(cameraArray[j].src);
					if(file.exists()){
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// A fixed sample size is used here whatever the image size; a null decode
						// falls back to the bundled icon.
						opts.inSampleSize=5; //降低图片从内存中进行读取时的分辨率
						icon = BitmapFactory.decodeFile(cameraArray[j].src,opts);
						if(icon == null) //not a picture
							icon = BitmapFactory.decodeResource(getResources(), R.drawable.camera_icon);
					}
					else
						icon = BitmapFactory.decodeResource(getResources(), R.drawable.camera_icon);
				}
				else
					icon = BitmapFactory.decodeResource(getResources(), R.drawable.camera_icon);
				// Each tile is 200x150 with a black rectangle inset 5 pixels, leaving a
				// transparent border; the icon fits inside at most 190x140.
				Bitmap newb = Bitmap.createBitmap(200, 150, Config.ARGB_8888 );
				Canvas canvasTemp = new Canvas(newb);
				canvasTemp.drawColor(Color.TRANSPARENT);
				Paint p = new Paint();
				p.setColor(Color.BLACK);
				p.setStyle(Paint.Style.FILL);
				RectF r = new RectF(5,5,195,145); 
				canvasTemp.drawRect(r,p);
				//画图标
				float w = icon.getWidth()*140/icon.getHeight();
				// Too wide, so the icon is scaled to width 190 instead: 800x300 gives h 71 and a
				// vertical span from 39.5 to 110.5.
				if(w > 200){
				    float h = icon.getHeight()*190/icon.getWidth();
				    RectF dstR = new RectF(5, (150-h)/2, 195, (150-h)/2+h);
					canvasTemp.drawBitmap(icon, null, dstR, p);
				}
				else{
					RectF dstR = new RectF((200-w)/2,5,(200-w)/2+w, 145);
					canvasTemp.drawBitmap(icon, null, dstR, p);
				}			
				//画错号
				if((Boolean)image_camera[j].getTag()){
					p.setColor(Color.RED);
					canvasTemp.drawCircle(20, 20, 20, p);
					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.STROKE);
					canvasTemp.drawLine(15, 15, 20, 25, p);
					canvasTemp.drawLine(20, 25, 25, 15, p);
					canvasTemp.drawLine(14, 15, 19, 25, p);
					canvasTemp.drawLine(19, 25, 24, 15, p);
					canvasTemp.drawLine(16, 15, 21, 25, p);
					canvasTemp.drawLine(21, 25, 26, 15, p);
					
				}else{
					p.setColor(Color.BLACK);
					canvasTemp.drawCircle(20, 20, 20, p);
					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.STROKE);
					canvasTemp.drawLine(15, 15, 25, 25, p);
					canvasTemp.drawLine(25, 15, 15, 25, p);
					canvasTemp.drawLine(14, 15, 24, 25, p);
					canvasTemp.drawLine(24, 15, 14, 25, p);
					canvasTemp.drawLine(16, 15, 26, 25, p);
					canvasTemp.drawLine(26, 15, 16, 25, p);
				}
				// The paint is white and in stroke mode after either branch, so these circles ring
				// the disc in white.
				canvasTemp.drawCircle(20, 20, 20, p);
				canvasTemp.drawCircle(20, 20, 19, p);
				image_camera[j].setImageBitmap(newb);
			}
			else{
				// Hidden slots are also disabled so they take no taps.
				image_camera[j].setVisibility(View.GONE);
				text_camera[j].setVisibility(View.GONE);
				image_camera[j].setEnabled(false);
				text_camera[j].setEnabled(false);
			}

		}	
		if(cursor != null)
			cursor.close();
		dbHelper.close();
	}

	private void clearAllSelected(){
		// Clears the first seven slots, the count findViews fills.
		for(int i = 0; i < 7; i++){
			image_camera[i].setTag(new Boolean(false));
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Back finishes with -1 here on both the down and the up event; super still dispatches it,
		// so onKeyDown then raises isBackBtn on the down event.
		if(KeyEvent.KEYCODE_BACK == event.getKeyCode())
		{
			setResult(-1);
			finish();
		}
	    return super.dispatchKeyEvent(event);
	}

	
	private OnClickListener btnCancelListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			setResult(-1);
			finish();
		}
	}; 
	
	private OnClickListener btnDeleteListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Counts selected slots by walking the cursor in updateView's row-to-slot order,
			// stopping when rows run out; with nothing selected the method returns without a
			// dialog.
			int count = 0;
			DatabaseHelper dbHelper = new DatabaseHelper(EditMyCamera.this);
			try{
				Cursor cursor = dbHelper.loadAllName();
				if(cursor == null){
					return;
				}
				cursor.moveToFirst();
				cursor.moveToNext(); // skip the first record
				for(int i = 0; i < AppConst.MAX_NUM_CAMERA; i++){
					if(cursor.isAfterLast())
						break;
					if(image_camera[i] != null && (Boolean)image_camera[i].getTag()){
						count++;
						cursor.getString(1);
					}
					cursor.moveToNext();
				}
				cursor.close();
				if(count == 0) //Touch Delete button, but no selected any camera.
					return;
				// The rows are re-read in the Yes handler, so deletion uses the database state at
				// the moment of confirmation.
				new AlertDialog.Builder(com.torrovel.EditMyCamera.this)
		    	.setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_delete).toString()+"<big><b>"))
				.setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_yes)+"<b><big>"), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {							
								DatabaseHelper dbHelper = new DatabaseHelper(EditMyCamera.this);
								try{
									Cursor cursor = dbHelper.loadAllName();
									if(cursor != null){
										cursor.moveToFirst();
										cursor.moveToNext(); // skip the first record
										for(int i = 0; i < 7; i++){
											if(cursor.isAfterLast())
												break;
											// Slot i maps to cursor row i+1, so the tag selects
											// which row id to delete; this relies on the row order
											// matching the order used to build the tiles.
											if((Boolean)image_camera[i].getTag()){
												int id = cursor.getInt(0);
												DatabaseHelper.delete(com.torrovel.EditMyCamera.this, id);
											}
											cursor.moveToNext();
										}
										cursor.close();
										dbHelper.close();
										// Selections are cleared before the redraw because
										// surviving cameras shift into lower slots and would
										// otherwise inherit marks.
										clearAllSelected();
										updateView();
										ActivityUtil.openToast(com.torrovel.EditMyCamera.this,getText(R.string.tips_del3).toString());
									}
								}catch (Exception e) {
									dbHelper.close();
									ActivityUtil.openToast(com.torrovel.EditMyCamera.this,e.getMessage());
								}
							}
						}) 
				.setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_no)+"<b><big>"), 
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {							
							}
						})
				.show();
			}catch (Exception e) {
				ActivityUtil.showAlert(com.torrovel.EditMyCamera.this, "Exception", "btnDeleteListener:"+e.getMessage(), getText(R.string.btn_ok));
			}finally{
				// This helper is closed whether the dialog is shown or the method returns early;
				// the Yes handler opens its own.
				dbHelper.close();
			}
		}
	}; 
	
	private OnClickListener btnCamSelectListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Flips the tapped tile's tag; the full redraw then updates its mark.
			if((Boolean)v.getTag()){
				v.setTag(new Boolean(false));
			}else{
				v.setTag(new Boolean(true));
			}
			updateView();
		}
		
	}; 
	
	//set a listener for about button
	private OnClickListener btnAboutListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			Intent it = new Intent(com.torrovel.EditMyCamera.this,DlgAbout.class);
			startActivityForResult(it,RESULT_REQ_CODE_ABOUT);
		}
	}; 
	
	private OnClickListener btnLibraryListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			// Library returns 9, the same code onActivityResult sends when a child screen reports
			// library (999).
			setResult(9);
			finish();
		}
	}; 
	
	private OnClickListener btnSettingListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isBackBtn = true;
			Intent it = new Intent(com.torrovel.EditMyCamera.this,AppSetting.class);
	        startActivityForResult(it,RESULT_REQ_CODE_SETTING);
		}
	}; 
	
	private void updateAppSetting(){
		//更查背景
		int skinfo = 0;
		DatabaseHelper2 dbHelper = new DatabaseHelper2(this);
		try{
			Cursor cursor = dbHelper.loadAllName();
			if (null != cursor) {
				cursor.moveToFirst();
				// Column 3 of the first row is used as a drawable resource id for the background;
				// any exception keeps the current one.
				skinfo = cursor.getInt(3);
				LinearLayout linearlayout_editmycamera = (LinearLayout)findViewById(R.id.linearLayout_editmycamera);
				linearlayout_editmycamera.setBackgroundResource(skinfo);
			}					
		}catch (Exception e) {
		}
		dbHelper.close();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		updateAppSetting();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ju", "EditMyCamera: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
		// From settings, -1 finishes without setting a result here, and 999 is translated to 9 for
		// the caller.
		if(requestCode == RESULT_REQ_CODE_SETTING){
			if(resultCode == -1){
				finish();
			}
			else if(resultCode == 999){
				setResult(9);
				finish();
			}
		}
		else if(requestCode == RESULT_REQ_CODE_ABOUT){
			if(resultCode == -1){
				isBackBtn = true;
				finish();
			}
			else if(resultCode == 999){
				isBackBtn = true;
				setResult(9);
				finish();
			}
			else if(resultCode == 9999){
				isBackBtn = true;
				Intent it = new Intent(com.torrovel.EditMyCamera.this,AppSetting.class);
		        startActivityForResult(it,RESULT_REQ_CODE_SETTING);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Any stop not flagged by this screen's own navigation sets isCloseApp and finishes with
		// -1; unlike the about screens, it leaves the camera alone.
		if(!isBackBtn){
			MyCamera.isCloseApp = true;
			setResult(-1);
			finish();
		}
		isBackBtn = false;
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
