/*
 * Feeds a Gallery with the JPEG photos of one directory as an endless, wrap-around strip. The
 * constructor scans the directory once through setPhotoPath, filling parallel path and name arrays
 * in oldest-first order. getCount reports Integer.MAX_VALUE, and getView, getFileName and
 * getFilePath map any position back to a photo with position modulo the photo count. Each cell
 * decodes a downsampled bitmap from disk, sized against a cell height of three quarters of
 * imageWidth.
 */
package com.torrovel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.braroza.plugcam.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class GalleryAdapter extends BaseAdapter{
	private Context mContext;
	
	private String photoPath;
	private int imageWidth;
	private String[] photoArray;
	private String[] photoNameArray;
	
	public static final int RESULT_REQ_CODE_PHOTO = 0;
	
	public GalleryAdapter(Context c, String photoPath, int imageWidth){
		this.mContext = c;
		this.photoPath = photoPath;
		setPhotoPath();
		this.imageWidth = imageWidth;
		
	}

	/**
	 * A null path leaves photoArray null and gives 0. Otherwise the count is effectively unbounded
	 * so the strip keeps scrolling, and getImageCount gives the real number.
	 */
	public int getCount() {
		return photoArray != null ? Integer.MAX_VALUE : 0; 

	}
	
	public int getImageCount(){
		return photoArray != null ?  photoArray.length : 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MyImageView imageView;
		if (convertView == null) {
			
			// The cell height is computed as (imageWidth/4)*3 with integer division first, e.g.
			// 402 gives 100*3 = 300.
			imageView = new MyImageView(mContext, imageWidth, (imageWidth/4) * 3);
			imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, (imageWidth/4) * 3));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(1, 1, 1, 1);
			imageView.setBackgroundColor(Color.BLACK);
		} else {
			imageView = (MyImageView)convertView;
		}
		
		//配置imageView
		try{
			if (photoArray != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options(); 
				// A bounds-only decode fills outHeight without allocating pixels, so the sample
				// size can be chosen before the real decode.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photoArray[position % photoArray.length], opts);
				// Computed as imageWidth*3/4, this can differ by one from the cell height, e.g.
				// 402 gives 301 here against 300.
				final int NEW_SIZE = imageWidth * 3 / 4;
				int scale = 1;
	
				int srcHeight = opts.outHeight;
				// Halves only while the next halving still stays above NEW_SIZE, so the decoded
				// height stays above the target. E.g. height 2448 with NEW_SIZE 300 runs 1224,
				// 612, 306 and stops with scale 8.
				while ((srcHeight/2) > NEW_SIZE) {
					srcHeight /= 2;
					scale *= 2;
				}
				// A fresh Options clears inJustDecodeBounds so the second decode returns pixels,
				// with inSampleSize as the only setting.
				opts = new BitmapFactory.Options();
				opts.inSampleSize = scale;
				Bitmap bm = BitmapFactory.decodeFile(photoArray[position % photoArray.length], opts);
				if (bm != null) {
					// On a successful decode, a new MyImageView sized to the bitmap replaces the
					// fresh or recycled cell. It gets the same layout params but MATRIX scaling,
					// then zoomTo with its scale rate, PhotoGallery's screen centre and 200f. If
					// bm is null, the plain black cell from above is returned without an image.
					imageView = new MyImageView(mContext,bm.getWidth(), bm.getHeight());
					imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, (imageWidth/4) * 3));
					imageView.setScaleType(ImageView.ScaleType.MATRIX);
					imageView.setPadding(1, 1, 1, 1);
					imageView.setBackgroundColor(Color.BLACK);
					
					imageView.setImageBitmap(bm);
					imageView.zoomTo(imageView.getScaleRate(), PhotoGallery.screenWidth / 2,
							PhotoGallery.screenHeight / 2, 200f);
				}
			}
		}catch(Exception ex){
			// Any failure while decoding is only logged, and the cell chosen above is still
			// returned.
			ex.printStackTrace();
		}
		
		
		return imageView;
	}
	
	/**
	 * Lists files whose name contains ".jpg" or ".JPG" and sorts them oldest first, then fills the path and
	 * name arrays in that order. A null path leaves both arrays null, so the count is 0. A missing
	 * directory or an empty result shows the no-picture toast.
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
				// listFiles returns null if the path is not a readable directory; the empty
				// replacement lets the sort and counting run.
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
				int k = 0;
				// k walks the sorted list in step with j, so names and paths land in the same
				// index in oldest-first order.
				for(int j = 0; j < photoArray.length; j++){
					if (photoFileList[k].getPath().contains(".jpg") || photoFileList[k].getPath().contains(".JPG")) {
						photoArray[j] = photoFileList[k].getAbsolutePath();	
						photoNameArray[j] = photoFileList[k].getName();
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
	 * Needs a non-empty array: the index wraps modulo the photo count, e.g. 7 with 5 photos gives
	 * entry 2.
	 */
	public String getFileName(int index){
		return photoNameArray[index % photoNameArray.length];
	}
	
	/**
	 * Same wrap-around as getFileName; the path returned is the absolute path stored by
	 * setPhotoPath.
	 */
	public String getFilePath(int index){
		return photoArray[index % photoArray.length];
	}
}
