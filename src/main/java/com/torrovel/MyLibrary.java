/*
 * Lists each folder under TORROVEL on external storage as one row, showing the folder name with
 * path characters restored, a photo count, a scaled thumbnail and the text of the folder's
 * tmp.txt. onCreate checks that storage is mounted, creates the folder and calls updateView.
 * updateView rebuilds the static dlist and isSelected and installs a fresh MyAdapter with
 * MyViewBinder. In edit mode a row tap toggles that row's checkbox, and the delete button removes
 * the checked folders after a confirmation dialog; outside edit mode a row tap opens PhotoView for
 * that folder. isBackBtn is set before each in-app navigation, and onStop reads it: when it is
 * still false, onStop marks MyCamera.isCloseApp, sets RESULT_OK and finishes.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.braroza.plugcam.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Album list screen: each subfolder of TORROVEL on external storage is one album row, with an edit
 * mode for picking albums to delete.
 */
public class MyLibrary extends Activity{
	private Camera[] cameraArray = new Camera[AppConst.MAX_NUM_CAMERA];

	private ImageView[] image_camera = new ImageView[AppConst.MAX_NUM_CAMERA];
	private Button[] btnMyCamera = new Button[AppConst.MAX_NUM_CAMERA];
	private Button[] btnMyCamera_1 = new Button[AppConst.MAX_NUM_CAMERA];
	/**
	 * Flipped per button index by btnCamSelectListener in edit mode; its length is fixed at 7
	 * rather than AppConst.MAX_NUM_CAMERA.
	 */
	private boolean[] camSelected = new boolean[7];
	private LinearLayout[] linearLayout = new LinearLayout[AppConst.MAX_NUM_CAMERA];
	/**
	 * Stays null when storage is not mounted. If createDir fails it is left as the storage root
	 * with a trailing "/". On success it ends in "TORROVEL" with no trailing slash, so callers
	 * append "/".
	 */
	protected String PHOTOPATH = null;
	private boolean hasSDCard = false;;
	private boolean editMode = false;
	/**
	 * Reset to false by every updateView. It is set true by any row tap in edit mode, including
	 * one that unchecks, and by getView drawing a checked row. The delete button does nothing
	 * while it is false.
	 */
	private boolean hasAnyCamSelected = false;
	private ListView list;
	String[] data = {"China","UK","USA","Japan","German","Canada","ET","Narotu"};
	/**
	 * Static, so the value is shared by every instance of this screen; onStop clears it after each
	 * check.
	 */
	private static boolean isBackBtn = false;
	private Button btnBack;
	private ImageButton btnCamera;
	private ImageButton btnAbout;
	private ImageButton btnSetting;
	private Button btnEdit;
	private Button btnCancel;
	private Button btnDelete;
	private LinearLayout dialogBG;
	private CheckBox chkDel;
	/**
	 * Keyed by row position 0 to n-1 and refilled with false on every updateView, so any refresh
	 * clears all ticks.
	 */
	public static Map<Integer, Boolean> isSelected;
	/**
	 * Each map holds album_path, id, img and dev_id, plus title and title_list when the folder
	 * still existed when it was listed. Row order is the order listFiles returns, which is not
	 * sorted.
	 */
	public static ArrayList<HashMap<String, Object>> dlist;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int RESULT_REQ_CODE_PHOTO = 0;
	public static final int RESULT_REQ_CODE_SETTING = 1;
	public static final int RESULT_REQ_CODE_ABOUT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mylibrary);

		findViews();

		// When storage is not mounted, PHOTOPATH stays null, but updateView still runs and simply
		// finds no folders.
		if (isSdcarValid() == false) {
			
			ActivityUtil.openToast(MyLibrary.this, getText(R.string.tips_save1).toString());
		} else {
			PHOTOPATH = Environment.getExternalStorageDirectory() + "/";
		    String savePath = PHOTOPATH + "TORROVEL" + "";
		    // createDir also returns true when the folder already exists, so a second launch keeps
		    // the same path.
		    boolean isSuccess = createDir(savePath);
		      
		    if (isSuccess) {
		    	PHOTOPATH = PHOTOPATH + "TORROVEL";
		    	  hasSDCard = true;
		    } 
		}
		// Must follow findViews, because updateView writes to list and dialogBG and calls
		// editModeVisibile on the buttons.
		updateView();

		setListensers();
		
	}
	
	private void setListensers() {
		btnBack.setOnClickListener(btnBackListener);
		// The camera button shares the back listener, so it also just finishes this screen.
		btnCamera.setOnClickListener(btnBackListener);
		btnAbout.setOnClickListener(btnAboutListener);
		btnEdit.setOnClickListener(btnEditListener);
		btnCancel.setOnClickListener(btnCancelListener);
		btnDelete.setOnClickListener(btnDeleteListener);
		btnSetting.setOnClickListener(btnSettingListener);
	}

	private View.OnClickListener btnAboutListener = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Acts only while MyCamera.isPageChanged is true; this class sets it false in onStart
			// and true in onStop.
			if(MyCamera.isPageChanged == true){
				isBackBtn = true;
				Intent intent = new Intent(MyLibrary.this, DlgAbout.class);
				startActivityForResult(intent, RESULT_REQ_CODE_ABOUT);
			}
			
		}
	};

	private View.OnClickListener btnBackListener = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(MyCamera.isPageChanged == true){
				isBackBtn = true;
				MyLibrary.this.finish();
			}
		}
	};
	
	private View.OnClickListener btnEditListener = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Flips edit mode. dialogBG is made visible either way, and editModeVisibile, reached
			// through updateView, then sets its weight.
			if(editMode == false){
				editMode = true;
			}else{
				editMode = false;
			}
			dialogBG.setVisibility(View.VISIBLE);
			// The refresh also clears every selection, so entering or leaving edit mode starts
			// with nothing ticked.
			updateView();
		}
	};
	private View.OnClickListener btnCancelListener = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
	
			editMode = false;
			dialogBG.setVisibility(View.GONE);
			updateView();
		}
	};

	private View.OnClickListener btnDeleteListener = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
                    // The flag only shows that a row was tapped; the count below checks whether
                    // any row is still ticked after toggling.
                    if(hasAnyCamSelected == true){
                    	int j=0;
                    	for(int i=0;i<dlist.size();i++){
                    		 // Every key from 0 to dlist.size()-1 exists after updateView, so the
                    		 // unboxing here finds a value.
                    		 if(isSelected.get(i)){  
                    			 j++; 
                    		 }
                    	}
                    	if(j != 0){
                    	 // Folders are deleted only after the user confirms; choosing no leaves
                    	 // edit mode and the ticks as they are.
                    	 new AlertDialog.Builder(MyLibrary.this).setMessage(Html.fromHtml("<big><b>"+getText(R.string.tips_delete).toString()+"<big><b>")).setPositiveButton(Html.fromHtml("<big><b>"+getText(R.string.btn_yes)+"<b><big>"), new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                               	 	boolean isModify = false;
                                	// Position i in dlist and isSelected is the folder that row
                                	// was listed from at the last refresh.
                               		for(int i=0;i<dlist.size();i++){
                               			File albumDir = new File((String) dlist.get(i).get("album_path"));
                                	
                               			// File.delete removes only files and empty folders, so a
                               			// non-empty subfolder stays, and the album folder delete
                               			// then returns false as well.
                               			if (isSelected.get(i) && albumDir.exists()){
			                           			File[] files = albumDir.listFiles();
		                           				if(files != null ){	
		                           					for(int j=0; j<files.length; j++){
		                           	    				if(files[j].delete()){	            					
		                           	    					isModify = true;    					
		                           	    				}
		                           	    			}
	                           	    			}	
		                               		if (albumDir.delete()){
		                        				isModify = true;
		                               		}  
                               			}
                               		}                          		
                            		// The list is rebuilt only when at least one delete succeeded;
                            		// the rebuild also clears the ticks and hasAnyCamSelected.
                            		if (isModify == true){
                                   		updateView();
                                   	}                 	
                            }
                     }).setNegativeButton(Html.fromHtml("<big><b>"+getText(R.string.btn_no)+"<b><big>"), new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                             }
                     }).show();
                    }
                  }
		}
    };
	
	/**
	 * In edit mode, finds which btnMyCamera_1 entry was clicked and flips its camSelected flag.
	 * Otherwise it reads a row from DatabaseHelper, using the view's Integer tag as the key, and
	 * opens PhotoView with column 1 appended to PHOTOPATH. A failing query is swallowed, and
	 * PhotoView still starts with whatever extras were already put.
	 */
	private View.OnClickListener btnCamSelectListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(MyCamera.isPageChanged == true){
				isBackBtn = true;
				if(editMode){
					for(int i=0;i<AppConst.MAX_NUM_CAMERA;i++){
						if(btnMyCamera_1[i].equals(v)){
							if(camSelected[i]){
								camSelected[i] = false;
							}else{
								camSelected[i] = true;
							}
							updateView();
							break;
						}
					}
				}else{
					Intent intent = new Intent(MyLibrary.this, PhotoView.class);
			    	DatabaseHelper helper = new DatabaseHelper(MyLibrary.this);
			    	try {       		
			    		Cursor c = helper.query((Integer)v.getTag());
			    		c.moveToFirst();
			    		
			    		intent.putExtra("path", PHOTOPATH + "/" + c.getString(1));
			    		intent.putExtra("name", c.getString(1));
			    		intent.putExtra("id", c.getInt(0));
					} catch (Exception e) {
					}
			    	helper.close();
					startActivityForResult(intent, RESULT_REQ_CODE_PHOTO);
				}
			}
		}
	};
	

	private View.OnClickListener btnSettingListener = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(MyCamera.isPageChanged == true){
				isBackBtn = true;
				Intent intent = new Intent(MyLibrary.this, AppSetting.class);
				startActivityForResult(intent, RESULT_REQ_CODE_SETTING);
			}
		}
	};
	
	/**
	 * Rebuilds dlist, isSelected and the adapter from the folders on disk, and resets
	 * hasAnyCamSelected. A folder that cannot be listed (listing null) counts as empty.
	 */
	private void updateView(){
		
		hasAnyCamSelected = false;
    	DatabaseHelper helper = new DatabaseHelper(this);
    	
    	dlist = new ArrayList<HashMap<String, Object>>();

    	try {
    		// Builds the path itself instead of using PHOTOPATH, so listing is tried even when
    		// onCreate left PHOTOPATH null.
    		String sdPath = Environment.getExternalStorageDirectory() + "/TORROVEL";
          	File sd = new File(sdPath);
          	FileFilter filterDirectoriesOnly = new FileFilter() {
          		public boolean accept(File file) {
          			return file.isDirectory();
          		}
          	};
          	File[] sdDirectories = sd.listFiles(filterDirectoriesOnly);
          	// listFiles returns null when the folder is missing or unreadable; an empty array then
          	// yields an empty list.
          	if (sdDirectories == null)
          		sdDirectories = new File[0];
    		for(int m=0;m < sdDirectories.length;m++){
    			HashMap<String, Object> data = new HashMap<String, Object>();
    			// Folder names encode "/" as "(s)" and "\" as "(bs)"
    			String title = sdDirectories[m].getName();
    			if (title.lastIndexOf("(s)") != -1){
	            		// Example: the folder name "a(s)b(bs)c" becomes the title "a/b\c". The
	            		// replacement "\\\\" is needed because a backslash is special in
	            		// replaceAll replacements.
	            		title = title.replaceAll("\\(s\\)", "/");
	               	}   
	               	if (title.lastIndexOf("(bs)") != -1){  
	            		title = title.replaceAll("\\(bs\\)", "\\\\");
	               	}    
              	data.put("album_path", sdDirectories[m].getPath());
              	// The id is the index in this listing, so it shifts when folders are added or
              	// removed between refreshes.
              	data.put("id", m);
              	File dir = new File(sdDirectories[m].getPath());
              	String path = null;
              	// A folder removed after listing skips the title and the count and falls through
              	// to the default icon.
              	if (dir.exists()){
                	FilenameFilter mediafilefilter = new FilenameFilter(){            
						private String filter = ".jpg"; 
						@Override
						public boolean accept(File dir, String name) {
							// Matches ".jpg" or ".JPG" anywhere in the name, not only as the
							// suffix, so "a.jpg.bak" counts.
							return name.indexOf(filter) != -1 || name.indexOf(".JPG") != -1;
				        }
				                       
	            	};
                    	String[] s = dir.list(mediafilefilter);  
                    	if (s == null)
                    		s = new String[0];
                    	data.put("title", title);
                    	// Example: a folder "trip" holding three matching files gets "trip(3)".
                    	data.put("title_list", title+"("+s.length+")");
                    	// The last photo in sorted order is used as the album thumbnail
                    	if ( s.length > 0 ){
                        	// The sort is plain String order, so "IMG_2.jpg" sorts after
                        	// "IMG_10.jpg".
                        	Arrays.sort(s);   
                    	    path = dir.getPath()+"/"+s[s.length-1];
       			    
                    	}
              	}
	        if(path != null){
           		File fnm = new File(path);
	           	if(fnm.exists()){
	           		BitmapFactory.Options opts = new BitmapFactory.Options();
					// A bounds-only decode fills outHeight without allocating the pixels.
					opts.inJustDecodeBounds = true;

					BitmapFactory.decodeFile(path, opts);
					int scale = 1;

					WindowManager  manager = (WindowManager) getSystemService(WINDOW_SERVICE);

					// Target thumbnail size: 3/8 of the display width

					final int NEW_SIZE = manager.getDefaultDisplay().getWidth() * 3 / 8;

					int t;
					t = opts.outHeight;
					// Halves the height until one more halving would fall to NEW_SIZE or below.
					// Example: display width 800 gives NEW_SIZE 300; outHeight 2448 goes to 1224
					// (scale 2), 612 (scale 4) and 306 (scale 8), then stops, since 153 is not
					// above 300. Only the height is considered.
					while (t / 2 > NEW_SIZE)
					{
					    t /= 2;
					    scale *= 2;
					}
	
					// A fresh Options object turns inJustDecodeBounds back off, so this decode
					// returns pixels.
					opts = new BitmapFactory.Options();
					opts.inSampleSize = scale;

					Bitmap bm = BitmapFactory.decodeFile(path, opts);
					data.put("img", bm);
	           	}else{
	           		// The drawable id is an Integer rather than a Bitmap, so MyViewBinder declines
	           		// it and SimpleAdapter sets it as an image resource.
	           		data.put("img", R.drawable.camera_icon3);
	           	}
	       	}else{
	       		data.put("img", R.drawable.camera_icon3);
	       	}
               // Each line of tmp.txt is kept with a "\n" after it, including the last. With no
               // tmp.txt, dev_id is the empty string. On a read error a toast shows the message
               // and the row is still added, without dev_id.
               try {
            	   // open a file for reading
            	   File myFile = new File(dir.getPath()+"/tmp.txt");
            	   if(myFile.exists()){
            		   FileInputStream fIn = new FileInputStream(myFile);
          		        // read the contents of the file
            		   BufferedReader myReader = new BufferedReader(
            	        		new InputStreamReader(fIn));
            		   String aDataRow = "";
            		   String aBuffer = "";
            		   while ((aDataRow = myReader.readLine()) != null) {
            			   aBuffer += aDataRow + "\n";
            		   }
            		   data.put("dev_id", aBuffer);
            		   myReader.close();
            	   }else{
            		   data.put("dev_id", "");
            	   }
            	}
            	catch (Exception e) {
            	   ActivityUtil.openToast(this, e.getMessage());
            	}             
         
                dlist.add(data);
    		}
    		// Built after all rows exist, with one false entry per row.
    		isSelected = new HashMap<Integer, Boolean>();  
          
          	for(int j=0;j<dlist.size();j++){  
            	isSelected.put(j, false);  
          	}
      
            // No row map has a "checkbox" key; the checkbox state comes from isSelected in
            // MyAdapter.getView.
            MyAdapter adapter = new MyAdapter(this,dlist,
							R.layout.list_item, new String[]{"checkbox","title_list","dev_id","img"},
							new int[]{R.id.checkDeleteBox,R.id.title,R.id.camera_id,R.id.img});  
            adapter.setViewBinder(new MyViewBinder());
            list.setAdapter(adapter);  
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list.setOnItemClickListener(new ListView.OnItemClickListener(){
            	@Override
            	public void onItemClick(AdapterView<?> arg0, View v,int pos, long arg3) {
            		// In edit mode the tap toggles the row's cached checkbox and stores the new
            		// state by position. That position matches the indexes used by the delete
            		// loop.
            		if(editMode){
            			hasAnyCamSelected = true;
            			MyAdapter.ViewHolder vHollder = (MyAdapter.ViewHolder) v.getTag();  
            			vHollder.cBox.toggle();  
                        isSelected.put(pos, vHollder.cBox.isChecked());  
            		}else{
            			isBackBtn = true;
            			Intent intent = new Intent(MyLibrary.this, PhotoView.class);
            			try {
                   		   // getItem returns the dlist map at pos; if a cast fails, PhotoView is
                   		   // started without extras.
                   		   HashMap<String, Object> albumListData = (HashMap<String, Object>)adapter.getItem(pos);
                   		   intent.putExtra("path", (String)albumListData.get("album_path"));
                   		   intent.putExtra("name", (String)albumListData.get("title"));
                   		   intent.putExtra("id", (Integer)albumListData.get("id"));
            			} catch (Exception e) {
            			}
            			    	
            			startActivityForResult(intent, RESULT_REQ_CODE_PHOTO);
            		}
            	}
            });
            	
    		}catch (Exception e) {
    			// Any failure while building the list is only logged; editModeVisibile below still
    			// runs.
    			Log.i("ju", "yayaya22");
    			}	
    		
    	helper.close();
    	editModeVisibile();
	}
	
	/**
	 * Weight 1 with height 0 lets dialogBG take a share of the free height, while weight 0
	 * collapses it. Visibility is set separately by the edit and cancel listeners.
	 */
	private void editModeVisibile() {
		if(editMode){
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f);
			dialogBG.setLayoutParams(param);
			
			btnDelete.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			btnDelete.setEnabled(true);
			btnCancel.setEnabled(true);
		}else{
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0, 0.0f);
			dialogBG.setLayoutParams(param);
			
			btnDelete.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			btnDelete.setEnabled(false);
			btnCancel.setEnabled(false);
		}
	}

	private void findViews() {
		dialogBG = (LinearLayout) findViewById(R.id.library_linearLayout2_8);
		list = (ListView) findViewById(R.id.list);
		btnBack = (Button) findViewById(R.id.library_back);
		btnCamera = (ImageButton) findViewById(R.id.library_camera);
		btnAbout = (ImageButton) findViewById(R.id.library_about);
		btnSetting = (ImageButton) findViewById(R.id.library_setting);
		btnEdit = (Button) findViewById(R.id.library_edit);
		btnCancel = (Button) findViewById(R.id.library_cancel);
		btnDelete = (Button) findViewById(R.id.library_delete);
	}
	
	/**
	 * Returns true when the folder exists or mkdir returns without throwing; only a
	 * SecurityException gives false. mkdir creates just the last path level.
	 */
	protected boolean createDir(String str_path) {
		
	    File dir = new File(str_path);
	    
	    if (!dir.exists()){
	        try {
	        	dir.mkdir();
	        } 
	        catch (SecurityException se) {
	        	System.out.println(se.getMessage()); 
	        	return false;
	        }
	    }
	    
	    return true;
	}
	
	public boolean isSdcarValid() {
		String sdStatus = Environment.getExternalStorageState();
		
		// Only a read-write mount counts; a read-only mount or absent storage returns false.
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * RESULT_OK from any child screen also finishes this one, passing the exit further back. Code
	 * 9 from PhotoView rebuilds the list, and code 9999 from the about screen opens settings.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		Log.i("ju", "MyLibrary: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
		switch(requestCode) {
			case RESULT_REQ_CODE_PHOTO:
				if(resultCode == RESULT_OK){
					finish();
				}else if(resultCode == 9){
					updateView();
				}				
				break;
			case RESULT_REQ_CODE_SETTING:
				if(resultCode == RESULT_OK){
					finish();
				}
				break;
			case RESULT_REQ_CODE_ABOUT:
				if(resultCode == RESULT_OK){
					finish();
				}else if(resultCode == 9999){
					isBackBtn = true;
	    			Intent intent = new Intent(MyLibrary.this, AppSetting.class);
	    			startActivityForResult(intent, RESULT_REQ_CODE_SETTING);
				}
				break;
			}
	}
	/**
	 * Uses column 3 of the first row from loadAllName as a drawable id for the screen background.
	 * An empty cursor makes getInt throw, and the catch then leaves the background unchanged.
	 */
	private void updateAppSetting(){
    	DatabaseHelper2 helper = new DatabaseHelper2(this);    	
    	try {
    		Cursor cursor = helper.loadAllName();
    		if(cursor != null){
    			cursor.moveToFirst();
    			int bgId = cursor.getInt(3);
    			LinearLayout background = (LinearLayout) findViewById(R.id.linearLayout_mylibrary);
    			background.setBackgroundResource(bgId);
    			cursor.close();
    		}
		} catch (Exception e) {
		}
    	helper.close();
	}
	
	/**
	 * Runs on every return to this screen, so a background chosen in settings shows up without a
	 * restart.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		
		updateAppSetting();
		MyCamera.isPageChanged = false;
		
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		
		// Still false means the screen stopped without in-app navigation, so the app-close flag is
		// raised and this screen ends with RESULT_OK.
		if(isBackBtn == false){
			MyCamera.isCloseApp = true;
			setResult(RESULT_OK);
			finish();
		}
		isBackBtn = false;
		// Leaves edit mode and hides its buttons. isSelected is kept until the next updateView.
		editMode = false;
		editModeVisibile();
		MyCamera.isPageChanged = true;
	}
	
	/**
	 * The back key sets isBackBtn before finishing, so the following onStop does not raise the
	 * app-close flag. Returning true consumes the key; other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				isBackBtn = true;
				finish();
			}else{
				return super.onKeyDown(keyCode, event);
			}
			return true;
	}
	
	/**
	 * Lets SimpleAdapter inflate and bind each row, then sets the row's checkbox from editMode and
	 * isSelected.
	 */
	public class MyAdapter extends SimpleAdapter{  
        private LayoutInflater mInflater;  
        public MyAdapter(Context context,List<? extends Map<String, ?>> data,  
                         int resource, String[] from, int[] to) {  
            super(context, data, resource, from, to);  
            mInflater = LayoutInflater.from(context);           //構造方法，mInflater = LayoutInflater.from(context);  
        }  
        public View getView(int position, View convertView, ViewGroup parent) {   
        	ViewHolder holder;  
        	View view;
            if (convertView == null) {  
                holder = new ViewHolder(); 
                view = super.getView(position, convertView, parent);
                holder.cBox = (CheckBox) view.findViewById(R.id.checkDeleteBox);  
                view.setTag(holder);    //將ViewHolder存儲在View中   
            }else{  
            	view = super.getView(position, convertView, parent);
                holder = (ViewHolder) view.getTag();  //重獲取Holder
            }
            // Drawing a ticked row also sets hasAnyCamSelected, so ticks visible on screen enable
            // the delete button.
            if (editMode) {
            	holder.cBox.setVisibility(View.VISIBLE);
            	holder.cBox.setChecked(isSelected.get(position));  
                if (isSelected.get(position)){
                	hasAnyCamSelected = true;
                }
            }
            else{
            	holder.cBox.setVisibility(View.GONE);
            } 
            return view;  
            
        }  
        public final class ViewHolder{  
            public CheckBox cBox; 
        } 
	 }
	 /**
	  * Binds only a Bitmap into an ImageView. Returning false for anything else leaves
	  * SimpleAdapter's default binding, such as text or an Integer resource id.
	  */
	 public class MyViewBinder implements SimpleAdapter.ViewBinder {

     @Override
     public boolean setViewValue(View view, Object data,
             String textRepresentation) {

         boolean bind = false;

         if (view instanceof ImageView & data instanceof Bitmap) {
             ImageView iv = (ImageView) view;
             Bitmap bm = (Bitmap) data;
             iv.setImageBitmap(bm);
             bind = true;
         }

         return bind;
     }

	 }
}
