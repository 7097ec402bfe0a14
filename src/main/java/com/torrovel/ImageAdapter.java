/*
 * Backs a grid of JPEG thumbnails from one directory, with an edit mode for picking photos and
 * deleting them. setPhotoPath fills three index-aligned arrays (absolute path, file name and an
 * IMAGE_STATE per photo) in oldest-first order; they start empty, so the count is 0 when no scan
 * happens. getView tags each cell with its position and submits a task to a shared pool, and that
 * task only posts the decode and drawing to the Handler. Outside edit mode a cell shows a plain
 * thumbnail; in edit mode it shows a framed image with a selection badge. setEditMode resets every
 * state, changeImageState toggles one, and deleteImages and getNumOfImageSelected act on the
 * SELECTED entries.
 */
package com.torrovel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.braroza.plugcam.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageAdapter extends BaseAdapter{
	/**
	 * Created in a field initializer, so it posts to the Looper of the thread that builds the
	 * adapter; all decoding and view changes run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Static, so one pool of five threads is shared by every ImageAdapter instance.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	private Context mContext;
	
	private String photoPath;
	private int imageWidth;
	/**
	 * Empty rather than null, so getCount, getNumOfImageSelected and deleteImages give 0 or do
	 * nothing when the path is null or the directory is missing.
	 */
	private String[] photoArray = new String[0];
	private String[] photoNameArray = new String[0];
	
	private boolean editMode;
	/**
	 * Holds one entry per photoArray index; setPhotoPath rebuilds it to the same length.
	 */
	private IMAGE_STATE[] photoState = new IMAGE_STATE[0];
	public static enum IMAGE_STATE {NORMAL, NOT_SELECTED, SELECTED};
	
	public ImageAdapter(Context c, String photoPath, int imageWidth){
		this.mContext = c;
		this.photoPath = photoPath;
		setPhotoPath();
		this.imageWidth = imageWidth;
		this.editMode = false;
		
	}

	public int getCount() {
		return photoArray != null ? photoArray.length : 0; 

	}
	
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Every switch overwrites all states, so leaving and re-entering edit mode clears earlier
	 * selections. Cells show the change only when getView draws them again.
	 */
	public void setEditMode(boolean mode){
		editMode = mode;
		if (editMode){
			for (int i = 0; i < photoState.length; i++) {
				photoState[i] = IMAGE_STATE.NOT_SELECTED;
			}
		} else {
			for (int i = 0; i < photoState.length; i++) {
				photoState[i] = IMAGE_STATE.NORMAL;
			}
		}
	}

	/**
	 * Acts only in edit mode, and the index wraps modulo the count, e.g. 7 with 5 photos toggles
	 * entry 2. An empty array makes the modulo throw ArithmeticException.
	 */
	public void changeImageState(int index) {
		if (editMode){
			if (photoState[index % photoState.length] == IMAGE_STATE.NOT_SELECTED)
				photoState[index % photoState.length] = IMAGE_STATE.SELECTED;
			else 
				photoState[index % photoState.length] = IMAGE_STATE.NOT_SELECTED; 
		}
	}
	

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			// Cell height is three quarters of the width, e.g. 160 wide gives 120 tall.
			imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth * 3 / 4));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(1, 1, 1, 1);
		} else {
			imageView = (ImageView)convertView;
		}
		
		//配置imageView
		imageView.setBackgroundColor(Color.BLACK);

		// 经线程池投递到主线程解码缩略图
		final int pos = position;
		final ImageView view = imageView;
		// Set before the task is submitted, so a later bind of the same recycled cell overwrites
		// it before the earlier task runs.
		view.setTag(new Integer(pos));
		// The pool thread only posts, so decoding itself runs on the handler's thread, in the
		// order the tasks were posted.
		this.executorService.submit(new Runnable()
		  {public void run()
		       {
					try{
					   handler.post(new Runnable() {
						   public void run() {
							   try{
									// A recycled cell shows only its latest position's photo.
									if (photoArray != null && pos < photoArray.length && (Integer) view.getTag() == pos) {
										BitmapFactory.Options opts = new BitmapFactory.Options(); 
										opts.inJustDecodeBounds = true;
										BitmapFactory.decodeFile(photoArray[pos % photoArray.length], opts);
										// The fixed 120 limit halves while the height exceeds it,
										// so the decoded height ends at or below 120. E.g. 1000
										// gives 500, 250, 125, 62, which is scale 16.
										final int NEW_SIZE = 120;
										int scale = 1;
							
										int srcHeight = opts.outHeight;
										while (srcHeight > NEW_SIZE) {
											srcHeight /= 2;
											scale *= 2;
										}
										opts = new BitmapFactory.Options();
										opts.inSampleSize = scale;
										Bitmap bm = BitmapFactory.decodeFile(photoArray[pos], opts);
										// A NORMAL cell shows the thumbnail directly, scaled by
										// FIT_CENTER, and is made non-clickable.
										if(photoState[pos] == IMAGE_STATE.NORMAL){
											view.setBackgroundColor(Color.BLACK);
											if(bm != null)
												view.setImageBitmap(bm);
											view.setClickable(false);
										} else {
											// Edit mode draws onto a bitmap the size of the
											// laid-out view. A zero width or height makes
											// createBitmap throw, and the catch below logs it.
											view.setClickable(true);
											view.setBackgroundColor(Color.TRANSPARENT);

											Bitmap newb = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
											Canvas canvasTemp = new Canvas(newb);
											canvasTemp.drawColor(Color.TRANSPARENT);
											Paint p = new Paint();
											p.setColor(Color.BLACK);
											p.setStyle(Paint.Style.FILL);
											// Leaves a 5-pixel transparent margin around a black
											// inner box.
											canvasTemp.drawRect(5, 5, view.getWidth() - 5, view.getHeight() - 5, p);
											// Fits the image into the inner box (view minus 10
											// each way) at its own aspect ratio, with integer
											// maths before the float. E.g. a 160x120 view and a
											// 160x90 bitmap give w = 110*160/90 = 195, which is
											// over 150. Then h = 150*90/160 = 84, spanning y 18 to
											// 102.
											float w = (view.getHeight() - 10) * bm.getWidth() / bm.getHeight();
											if(w > (view.getWidth() - 10)){
												float h = (view.getWidth() - 10) * bm.getHeight() / bm.getWidth();
												RectF r = new RectF(5,(view.getHeight() - h)/2,view.getWidth() - 5,(view.getHeight() - h)/2 + h);
												canvasTemp.drawBitmap(bm, null, r, p);
											} else {
												RectF r = new RectF((view.getWidth() - w)/2,5,(view.getWidth() - w)/2 + w,view.getHeight() - 5);
												canvasTemp.drawBitmap(bm, null, r, p);
											}
											
											//画个选择图标
											if (photoState[pos] == IMAGE_STATE.SELECTED){
												// SELECTED gets a red disc of radius 15 at (15,15)
												// with a white tick, drawn as three offset line
												// pairs for thickness.
												p.setColor(Color.RED);
												canvasTemp.drawCircle(15, 15, 15, p);
												p.setColor(Color.WHITE);
												p.setStyle(Paint.Style.STROKE);
												canvasTemp.drawLine(10, 10, 15, 20,p);
												canvasTemp.drawLine(15,20,20,10,p);
												canvasTemp.drawLine(9, 10, 14, 20,p);
												canvasTemp.drawLine(14,20,19,10,p);
												canvasTemp.drawLine(11, 10, 16, 20,p);
												canvasTemp.drawLine(16,20,21,10,p);
											} else {
												// The paint is still black fill here, giving a black
												// disc with a white cross, again drawn three times
												// over.
												canvasTemp.drawCircle(15, 15, 15, p);
												p.setColor(Color.WHITE);
												p.setStyle(Paint.Style.STROKE);
												canvasTemp.drawLine(10, 10, 20, 20,p);
												canvasTemp.drawLine(20,10,10,20,p);
												canvasTemp.drawLine(9, 10, 19, 20,p);
												canvasTemp.drawLine(19,10,9,20,p);
												canvasTemp.drawLine(11, 10, 21, 20,p);
												canvasTemp.drawLine(21,10,11,20,p);
											}
											
											view.setImageBitmap(newb);
											// Re-tagged so the click listener reads this cell's
											// position.
											view.setTag(new Integer(pos));
											// A click redraws only this cell, without going
											// through getView. It toggles the state, decodes again
											// with a loop that keeps the height above
											// imageWidth*3/4, and redraws the frame and badge.
											view.setOnClickListener(new View.OnClickListener() {
												public void onClick(View v) {
													// editMode is checked when the click happens; once
													// it is off, the next NORMAL redraw makes the cell
													// non-clickable.
													if (editMode){
														changeImageState((Integer)v.getTag());
														
														BitmapFactory.Options opts = new BitmapFactory.Options(); 
														opts.inJustDecodeBounds = true;
														BitmapFactory.decodeFile(photoArray[(Integer)v.getTag()], opts);
														final int NEW_SIZE = imageWidth * 3 / 4;
														int scale = 1;
											
														int srcHeight = opts.outHeight;
														while ((srcHeight/2) > NEW_SIZE) {
															srcHeight /= 2;
															scale *= 2;
														}
														opts = new BitmapFactory.Options();
														opts.inSampleSize = scale;
														Bitmap bm = BitmapFactory.decodeFile(photoArray[(Integer)v.getTag()], opts);
														Bitmap newb = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
														Canvas canvasTemp = new Canvas(newb);
														canvasTemp.drawColor(Color.TRANSPARENT);
														Paint p = new Paint();
														p.setColor(Color.BLACK);
														p.setStyle(Paint.Style.FILL);
														canvasTemp.drawRect(5, 5, v.getWidth() - 5, v.getHeight() - 5, p);
														float w = (v.getHeight() - 10) * bm.getWidth() / bm.getHeight();
														if(w > (v.getWidth() - 10)){
															float h = (v.getWidth() - 10) * bm.getHeight() / bm.getWidth();
															RectF r = new RectF(5,(v.getHeight() - h)/2,v.getWidth() - 5,(v.getHeight() - h)/2 + h);
															canvasTemp.drawBitmap(bm, null, r, p);
														} else {
															RectF r = new RectF((v.getWidth() - w)/2,5,(v.getWidth() - w)/2 + w,v.getHeight() - 5);
															canvasTemp.drawBitmap(bm, null, r, p);
														}
														
														if (photoState[(Integer) v.getTag()] == IMAGE_STATE.SELECTED){
															p.setColor(Color.RED);
															
															canvasTemp.drawCircle(15, 15, 15, p);
															p.setColor(Color.WHITE);
															p.setStyle(Paint.Style.STROKE);
															canvasTemp.drawLine(10, 10, 15, 20,p);
															canvasTemp.drawLine(15,20,20,10,p);
															canvasTemp.drawLine(9, 10, 14, 20,p);
															canvasTemp.drawLine(14,20,19,10,p);
															canvasTemp.drawLine(11, 10, 16, 20,p);
															canvasTemp.drawLine(16,20,21,10,p);
														} else {
															p.setColor(Color.BLACK);
															
															canvasTemp.drawCircle(15, 15, 15, p);
															p.setColor(Color.WHITE);
															p.setStyle(Paint.Style.STROKE);
															canvasTemp.drawLine(10, 10, 20, 20,p);
															canvasTemp.drawLine(20,10,10,20,p);
															canvasTemp.drawLine(9, 10, 19, 20,p);
															canvasTemp.drawLine(19,10,9,20,p);
															canvasTemp.drawLine(11, 10, 21, 20,p);
															canvasTemp.drawLine(21,10,11,20,p);
														}
														// The paint is left as a white stroke at this point,
														// so this draws an outline ring around the badge.
														canvasTemp.drawCircle(15, 15, 15, p);
														ImageView iv = (ImageView) v;
														iv.setImageBitmap(newb);
													}
													
												}
											});
										}
									}
							   } catch(Exception ex){
								   ex.printStackTrace();
							   }
								
							}
					   }); //end of handler.post
					} catch(Exception ex) {
						// A post that throws is rethrown inside the pool task, where the submit's
						// discarded Future captures it.
						throw new RuntimeException(ex);
					}
					   
	        }
		  }); //end of submit
		
		
		return imageView;
	}

	
	
	/**
	 * Same scan as the gallery version, but it also sizes photoState and marks each found photo
	 * NORMAL.
	 */
	private void setPhotoPath(){
		if (this.photoPath != null) {
			File photoDir = new File(photoPath);
			String tips = mContext.getResources().getString(R.string.tips_no_picture);
			if (photoDir.exists()){
				FilenameFilter mediafilefilter = new FilenameFilter(){
					private String filter = ".jpg";
					public boolean accept(File dir, String filename) {
						return (filename.indexOf(filter) != -1 || filename.indexOf(".JPG") != -1);
					}
				};
				File[] photoFileList = photoDir.listFiles(mediafilefilter);
				if (photoFileList == null)
					photoFileList = new File[0];
				Arrays.sort(photoFileList, new FileLastModifSort());
				//计算图片文件数
				int imageCount = 0;
				for (int i = 0; i < photoFileList.length; i++) {
					if (photoFileList[i].getAbsolutePath().contains(".jpg") || photoFileList[i].getAbsolutePath().contains(".JPG"))
						imageCount++;
				}
				photoArray = new String[imageCount];
				photoNameArray = new String[imageCount];
				photoState = new IMAGE_STATE[imageCount];
				int k = 0;
				for(int j = 0; j < photoArray.length; j++){
					if (photoFileList[k].getPath().contains(".jpg") || photoFileList[k].getPath().contains(".JPG")) {
						photoArray[j] = photoFileList[k].getAbsolutePath();	
						photoNameArray[j] = photoFileList[k].getName();
						photoState[j] = IMAGE_STATE.NORMAL;
					}
					k++;
				}
				
				if (imageCount == 0)
					ActivityUtil.openToast(mContext, Html.fromHtml("<big><b>" + tips + "<big><b>") );
				
				
			} else {
				ActivityUtil.openToast(mContext, Html.fromHtml("<big><b>" + tips + "<big><b>") );	
			}
		}
	}
	
	/**
	 * Checks the upper bound, so a position past the end returns the no-picture text instead of
	 * throwing.
	 */
	public String getFileName(int position){
		String str =  mContext.getResources().getString(R.string.tips_no_picture);
		if (position < photoNameArray.length)
			str =  photoNameArray[position];
		return str; 
	}
	
	/**
	 * Deletes files only in edit mode and only for SELECTED entries, returning true if at least
	 * one delete succeeded. The arrays are not rebuilt here, so removed paths stay listed.
	 */
	public boolean deleteImages(){
		boolean result = false;
		if (editMode){
			for (int i = 0; i < photoArray.length; i++) {
				if (photoState[i] == IMAGE_STATE.SELECTED){
					File file = new File(photoArray[i]);
					if (file.exists()){
						if (file.delete())
							result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Counts SELECTED entries whether or not edit mode is on; outside edit mode every state is
	 * NORMAL, giving 0.
	 */
	public int getNumOfImageSelected(){
		int result = 0;
		for (int i = 0; i < photoState.length; i++) {
			if(photoState[i] == IMAGE_STATE.SELECTED)
				result ++;
		}
		return result;
	}
}
