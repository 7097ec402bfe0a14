/*
 * Main camera list screen: each time it starts it reads the app settings (skin and passcode lock),
 * then rebuilds the list from the camera table. It skips the table's first row and fills
 * cameraArray and the static dlist with each camera's name, id and newest album photo, then starts
 * an online search for each camera. Search results arrive through refreshSessionInfo, are posted
 * to handler, stored in cameraArray[i].online_status and drawn by MyAdapter as status icons. Edit
 * mode adds checkboxes whose state lives in isSelected by list position, and deletion maps those
 * positions back to table rows by walking the same cursor order. A four-digit passcode dialog,
 * driven by handler messages and MyTextWatcher, guards the screen when the lock setting is on;
 * onStop, isBackBtn and isCloseApp decide whether it shows again.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.braroza.plugcam.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCamera extends Activity implements IRegisterP2PMJListener
{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to decide
	 * what happens when the child screen returns.
	 */
	public static final int RESULT_REQ_CODE_ADD = 0;
	public static final int RESULT_REQ_CODE_SEARCH = 1;
	public static final int RESULT_REQ_CODE_DELETE = 2;
	public static final int RESULT_REQ_CODE_VIEW = 3;
	public static final int RESULT_REQ_CODE_INITIAL=4;
	public static final int RESULT_REQ_CODE_SETTING=5;
	public static final int RESULT_REQ_CODE_ABOUT=6;
	public static final int RESULT_REQ_CODE_ALBUM=7;
	
	private Button btnAdd = null;
	private Button btnEdit = null;
	private ImageButton btnAbout = null;
	private ImageButton btnLibrary = null;
	private ImageButton btnSetting = null;
	private Button btnCancel = null;
	private Button btnDelete = null;

	private ListView list;
	private LinearLayout dialogBG;
	/**
	 * Reused across refreshes: updateView only allocates a slot the first time it is needed, so a
	 * slot keeps its Camera object and online_status between rebuilds.
	 */
	private Camera[] cameraArray = new Camera[AppConst.MAX_NUM_CAMERA];
	/**
	 * Handler message codes; EXIT_APP is also compared against child result codes in
	 * onActivityResult.
	 */
	private final int EXIT_APP=999;
	private final int SHOW_PASSCODE=0;
	private final int USER_PASS=1;
	
	private MyAdapter adapter;
	
	/**
	 * One map per shown camera, in the same order as the table rows after the skipped first row;
	 * MyAdapter reads it and the delete dialog uses its size to bound its cursor walk.
	 */
	public static ArrayList<HashMap<String,Object>> dlist;
	/**
	 * Checkbox state keyed by list position; updateView resets every entry to false on each
	 * rebuild, so leaving edit mode loses the selection.
	 */
	public static Map<Integer,Boolean> isSelected;
	public static boolean checkLock=false;//true:已輸入正確密碼   flase:尚未輸入正確密碼
	public static boolean isPageChanged=true;//true:按下按鈕前顯示MyCamera.java、按下按鈕後顯示其他java   false: MyCamera.java
	public static boolean noCamera = false; //刪除所有camera或第一次使用app 
	public static boolean isCloseApp=true;//true:離開當前java(按下按鈕到其他java、按home鍵、按back鍵)  false:繼承當前java
	
	/**
	 * Passcode and lock flag are loaded from the settings table by updateAppSetting; the lock
	 * dialog is only shown when passcode_lock is 1.
	 */
	private String passcode;
	private int passcode_lock;
	private static boolean isBackBtn=false;//true:按下任一按鈕前顯示的java  flase:按下back鍵後顯示MyCamera.java
	/**
	 * Total row count of the camera table including the skipped first row, which is why the loops
	 * in handler and onStop run to count - 1.
	 */
	private int count=0;
	/**
	 * The four visible boxes only display a mask; the typed digits go into passhide, which is
	 * compared with passcode.
	 */
	EditText[] pass = new EditText[4];
	EditText passhide=null;
	public AlertDialog builder;
	
	private boolean editMode = false;
	/**
	 * Set when a row is tapped in edit mode or when getView draws a checked box; the delete button
	 * does nothing while it is false.
	 */
	private boolean hasAnyCamSelected = false;
	private int time =0;
	/**
	 * Time of the last return from MyCameraView, or 0 before the first one; used with
	 * prev_onClickID to compute the "time" extra.
	 */
	private long startTime = 0;
	private int prev_onClickID=0;

	/**
	 * Camera.deinitialize runs before initialize so a recreated activity starts the camera layer
	 * from a fresh state.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.mycamera);
		
		Camera.deinitialize();
		Camera.initialize();
		
		findViews();
		setListeners();
		startTime=0;
	}
	
	private void findViews()
	{ 
		dialogBG = (LinearLayout) this.findViewById(R.id.mycamera_linearLayout2_8);
	
		list = (ListView) this.findViewById(R.id.list);

		// 下方button：add, edit
		btnAdd = (Button) this.findViewById(R.id.camera_add);
		btnEdit = (Button) this.findViewById(R.id.camera_edit);
		
		// 上方button：about, library, setting
		btnAbout = (ImageButton) this.findViewById(R.id.camera_about);
		btnLibrary = (ImageButton) this.findViewById(R.id.camera_library);
		btnSetting = (ImageButton) this.findViewById(R.id.camera_setting);
		
		// Edit Mode 之button: cancel, delete
		btnCancel = (Button) this.findViewById(R.id.mycamera_cancel);
		btnDelete = (Button) this.findViewById(R.id.mycamera_delete);
	}

	/**
	 * Rebuilds the whole list from the database: it resets selections, refreshes cameraArray,
	 * restarts the online search for every camera and installs a new adapter, or opens Initial
	 * when there is no camera row.
	 */
	private void updateView()
	{
		int i;
		hasAnyCamSelected = false;
		
		DatabaseHelper helper = new DatabaseHelper(this);
		dlist = new ArrayList<HashMap<String, Object>>();//重設dlist
		Cursor cursor = null;

		try
		{
			
			cursor = helper.loadAllName();
			// The count includes the first row, which is skipped below, so "count > 1" means at
			// least one real camera.
			count = cursor.getCount();//get row number

			if (count>1)
			{
				// moveToNext right after moveToFirst skips the table's first row; the delete
				// listener skips it the same way, so positions stay aligned.
				cursor.moveToFirst();
				cursor.moveToNext();
				
				// Stops at whichever comes first, the end of the cursor or the capacity of
				// cameraArray (AppConst.MAX_NUM_CAMERA).
				for (i = 0; !cursor.isAfterLast() && i < cameraArray.length; i++)
				{
					if (cameraArray[i] == null)
						cameraArray[i] = new Camera();
					
					cameraArray[i]._id = cursor.getInt(0);
					cameraArray[i].chan_name = cursor.getString(1);
					cameraArray[i].dev_id = cursor.getString(2);
					cameraArray[i].dev_pwd = cursor.getString(3);
					cameraArray[i].view_acc = cursor.getString(4);
					cameraArray[i].view_pwd = cursor.getString(5);
					cameraArray[i].local_p2pserv = cursor.getString(6);
					cameraArray[i].local_relayserv =cursor.getString(7);
					cameraArray[i].reserv0 = cursor.getString(8);
					cameraArray[i].reserv1 = cursor.getString(9);
					cameraArray[i].reserv2 = cursor.getInt(10);
					cameraArray[i].reserv3 = cursor.getInt(11);

					
				
					
					
					String path=null;
					// 將出現在手機上的camera資料與相片丟給dlist
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", cameraArray[i].chan_name);
					map.put("cursor_id",cameraArray[i]._id);
					// The device id and password are concatenated into one key; handler matches
					// search results against this same concatenation.
					map.put("dev_id", cameraArray[i].dev_id+cameraArray[i].dev_pwd);
					
					// 透過thread連camera，看它是否為online   equipment
					cameraArray[i].unregisterIOTCListener(this);
					cameraArray[i].registerIOTCListener(this);
					cameraArray[i].startSearch();
					
					// save album name audio and photo
					String str_tmp = cameraArray[i].chan_name;
					// Slashes and backslashes are replaced so the name forms one folder name, e.g.
					// "a/b\c" becomes "a(s)b(bs)c".
					if (str_tmp.lastIndexOf('/') != -1)
						str_tmp = str_tmp.replaceAll("/", "(s)");
					if (str_tmp.lastIndexOf('\\') != -1)
						str_tmp = str_tmp.replaceAll("\\\\", "(bs)");

					final String PHOTOPATH = Environment.getExternalStorageDirectory() + "/TORROVEL/" + str_tmp;
					File dir = new File(PHOTOPATH);
					if (dir.exists())
					{
						// Accepts any name that contains ".jpg" anywhere, not only as a suffix.
						FilenameFilter mediafilefilter=new FilenameFilter()
						{
							private String filter=".jpg";
							@Override
							public boolean accept(File dir, String filename)
							{
								return (filename.indexOf(filter) != -1);
							}
							
						};
						String[] files = dir.list(mediafilefilter);
						if (files.length > 0) 
						{ 
							// Sorts names lexicographically and takes the last one as the
							// thumbnail; this gives the newest photo only if file names sort by
							// time.
							Arrays.sort(files);
							path=PHOTOPATH+"/"+files[files.length-1];
						}					
					}
					
					// 取得jpg檔案
					if(path!=null)
					{//set camera picture 
						cameraArray[i].src=path;
						if(new File(path).exists())
						{
							BitmapFactory.Options options = new BitmapFactory.Options();
							// With inJustDecodeBounds only the image size is read into options, no
							// bitmap is allocated.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(path, options);//return null
							
							int scale=1;
						    // Target is 3/8 of the screen width; the sample size doubles while
						    // half the current height still exceeds it. With width 800 (target
						    // 300) and height 2400: 1200 > 300 gives 2, 600 > 300 gives 4, 300 is
						    // not > 300, so inSampleSize is 4.
						    final int NEW_SIZE=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth()*3/8;
						    int SIZE=options.outHeight;
						    while(true)
						    {
						    	if(SIZE/2>NEW_SIZE)
						    	{
						    		scale*=2;
						    		SIZE/=2;
						    	}
						    	else
						    	{
						    		break;
						    	}
						    }
						    
						    options = new BitmapFactory.Options();
							options.inSampleSize=scale;
							Bitmap bmp = BitmapFactory.decodeFile(path, options);
							
							// The map holds either a Bitmap or a drawable resource id under "img";
							// MyViewBinder handles the Bitmap case and SimpleAdapter binds the
							// resource id itself.
							map.put("img", bmp);
							
						}
						else//default picture
							map.put("img", R.drawable.camera_icon3);
					}
					else
						map.put("img", R.drawable.camera_icon3);
					
					dlist.add(map);
					cursor.moveToNext();
				}

				// Every visible position gets an entry, so the isSelected.get(i) calls in getView
				// and the delete listener always find a value.
				isSelected = new HashMap<Integer, Boolean>();
				for (i = 0; i < dlist.size(); i++)
				{
					isSelected.put(i, false);
				}
				adapter = new MyAdapter(this, dlist, R.layout.list_item, new String[]
				{ "checkbox", "title", "dev_id", "img" }, new int[]
				{ R.id.checkDeleteBox, R.id.title, R.id.camera_id, R.id.img });
				adapter.setViewBinder(new MyViewBinder());
				list.setAdapter(adapter);
				list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
					{
						// In edit mode a tap only toggles the row's checkbox through the
						// ViewHolder stored as the row's tag, and records the new state by
						// position.
						if (editMode)
						{		
							hasAnyCamSelected = true;
							MyAdapter.ViewHolder vHollder = (MyAdapter.ViewHolder) arg1.getTag();
							vHollder.cBox.toggle();
							MyCamera.isSelected.put(arg2, vHollder.cBox.isChecked());
						}
						else
						{
							// 點進入MyCameraView.java
							isBackBtn = true;
							
							@SuppressWarnings({ "static-access", "unchecked" })
							HashMap<String, Integer> o = (HashMap<String, Integer>) adapter.getItem(arg2);
							int id = 0;
							try
							{
								id = o.get("cursor_id").intValue();
							}
							catch (NumberFormatException nfe)
							{
								System.out.println("Could not parse " + nfe);
							}
							
							Intent intent = new Intent(MyCamera.this, MyCameraView.class);
							intent.putExtra("id", id);

							// "time" is 0 unless the same camera is reopened after a return; then
							// it is the negated elapsed milliseconds divided by 1000, and only a
							// non-negative result is sent. For example, 2500 ms elapsed gives -2,
							// so 0 is sent.
							if(startTime!=0)
							{
								if(prev_onClickID!=id)
								{
									intent.putExtra("time", 0);
								}
								else
								{
									time =(int)(0-(System.currentTimeMillis()-startTime))/1000;
									if (time>=0)
									{
										intent.putExtra("time", time);  
									} 
									else 
									{
										intent.putExtra("time", 0);
									}
								}
							}
							else
							{
								intent.putExtra("time", 0);
							}
							prev_onClickID=id;
							MyCamera.this.startActivityForResult(intent, RESULT_REQ_CODE_VIEW);
							
							// The top and bottom buttons stay disabled until onActivityResult
							// handles RESULT_REQ_CODE_VIEW and re-enables them.
							disableAllKey();
						}
					}
					
				});
				
				noCamera = false;
				
				
			}
			else
			{
				//沒有camera時，跳轉至Initial.java,先刷新至dlist再判斷顯示範圍(top,buttom)
				noCamera=true;
				if(noCamera)
				{
					isBackBtn=true;
					Intent intent = new Intent(MyCamera.this, Initial.class);
					startActivityForResult(intent,RESULT_REQ_CODE_INITIAL);
					editMode=false;
					
				}

			}
			
		}
		catch (Exception e1)
		{
			// Any failure while reading or building the list is treated as having no cameras, but
			// nothing is launched in that case.
			noCamera=true;
		}
		
		if (cursor != null)
			cursor.close();
		helper.close();
		// Runs on every path so the edit-mode buttons always match editMode after a rebuild.
		editModeVisibile();
		
	}
	
	/**
	 * Weight 1 gives the bottom area space and shows Cancel and Delete; weight 0 collapses it and
	 * also disables both buttons.
	 */
	private void editModeVisibile()
	{
		if (editMode)
		{
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1f);
			dialogBG.setLayoutParams(param);
			
			btnDelete.setVisibility(Button.VISIBLE);
			btnCancel.setVisibility(Button.VISIBLE);
			btnDelete.setEnabled(true);
			btnCancel.setEnabled(true);
		}
		else
		{
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0f);
			dialogBG.setLayoutParams(param);
			
			btnDelete.setVisibility(Button.GONE);
			btnCancel.setVisibility(Button.GONE);
			btnDelete.setEnabled(false);
			btnCancel.setEnabled(false);
		}
	}
	
	private void setListeners()
	{
		btnAdd.setOnClickListener(btnAddListener);
		btnEdit.setOnClickListener(btnEditListener);
		btnAbout.setOnClickListener(btnAboutListener);
		btnLibrary.setOnClickListener(btnLibraryListener);
		btnSetting.setOnClickListener(btnSettingListener);
		btnCancel.setOnClickListener(btnCancelListener);
		btnDelete.setOnClickListener(btnDeleteListener);
	}
	
	public void updateCameraLocalServ(String requestDevice, int resultCode)
	{
	}
	
	/**
	 * Listener callback: the result code becomes the message's what and the device key goes in the
	 * bundle, so handler processes it on the thread it was created on, the one that built the
	 * activity.
	 */
	public void refreshSessionInfo(String requestDevice, final int resultCode, String szCamCurrFrmInfo)
	{
		
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", requestDevice);
		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);
	
	}
	
	public void refreshFrame(String requestDevice, final int sessionChannel, Bitmap bmp)
	{
	}
	
	public void refreshVideoInfo(String requestDevice, int val0, String val1)
	{
	}
	
	/**
	 * Handles both the passcode dialog messages and camera search results; only the cases that
	 * reach the end with bUpdateDataSet true redraw the list.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			String requestDevice = "";
			boolean bUpdateDataSet = true;
			if (msg.what == Camera.SESSION_INFO_SEARCH_ONLINE || msg.what == Camera.SESSION_INFO_SEARCH_OFFLINE)
			{
				requestDevice = msg.getData().getString("requestDevice");
			}
			
			switch (msg.what)
			{
				
				case SHOW_PASSCODE:
					// The dialog is built only while the correct passcode has not yet been entered
					// since the last reset in updateAppSetting.
					if(!checkLock)
					{
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		                View layout = inflater.inflate(R.layout.lock, (ViewGroup) findViewById(R.id.lock_layout));
		                passhide=(EditText)layout.findViewById(R.id.lock_editTextHide);
		                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		                // The keyboard is forced open because input goes into the hidden field
		                // rather than the visible boxes.
		                imm.showSoftInput(passhide.findFocus(),imm.SHOW_FORCED);
		                pass[0]=(EditText)layout.findViewById(R.id.lock_editText1);
		                pass[1]=(EditText)layout.findViewById(R.id.lock_editText2);
		                pass[2]=(EditText)layout.findViewById(R.id.lock_editText3);
		                pass[3]=(EditText)layout.findViewById(R.id.lock_editText4);
		                for(int i=0;i<4;i++)
		                {
		                	// Touching any visible box moves focus back to the hidden field and
		                	// reopens the keyboard; returning false lets the touch continue
		                	// normally.
		                	pass[i].setOnTouchListener(new View.OnTouchListener()
		                	{ 
		                		public boolean onTouch(View view, MotionEvent motionEvent) 
		                		{ 
		                			passhide.requestFocus();
		                			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		                			imm.showSoftInput(passhide.findFocus(),imm.SHOW_FORCED);
		                			return false; 
		                		} 
		                	});
		                }

	        			builder = new AlertDialog.Builder(MyCamera.this).create();
	        			builder.setView(layout);
	        			// Not cancelable, so the only ways out are the correct passcode or Back,
	        			// which the key listener turns into finishing the activity.
	        			builder.setCancelable(false);
	        			builder.show();
	        			
	        			builder.setOnKeyListener(new DialogInterface.OnKeyListener()
	        			{
	        				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								boolean result = false;
								
								switch (keyCode)
								{
									// Menu is consumed so it cannot act behind the dialog; Back is
									// consumed and closes this activity.
									case KeyEvent.KEYCODE_MENU:
										result = true;
										break;
									case KeyEvent.KEYCODE_BACK:
										result = true;
										if(passcode_lock==1)
										{
											if(builder!=null)
												builder.dismiss();
										}
										finish();
										
										break;
								}
								
								return result;
							}   
		                	
	        			}); 
	        			
	        			
	        			passhide.addTextChangedListener(new MyTextWatcher(builder));	
					}
	        			break;
					
				case USER_PASS:
						
					// Triggered by MyTextWatcher once four characters are typed; the hidden
					// field's text is compared with the stored passcode.
					if(passhide.getText().toString().equals(passcode))//correct   
					{
						checkLock=true;
						if(builder!=null)
							builder.dismiss();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
					else//wrong
					{	
						// Dismissing and showing again keeps the dialog open; the boxes and hidden
						// text are then cleared for a new attempt.
						if(builder!=null)
						{
							builder.dismiss();
        					builder.show();
						}
						ActivityUtil.openToast(MyCamera.this, Html.fromHtml("<big><b>"+getText(R.string.tips_wrong_passcode)+"<b><big>"));

                		for(int i=0;i<4;i++)
                			pass[i].setText("");
                		passhide.setText("");
					}
					break;
				
					
				case EXIT_APP:
					finish();
					break;
					
				case Camera.SESSION_INFO_SEARCH_ONLINE:
					
					// Runs to count - 1 because count includes the skipped first row; the
					// comparison ignores case, as the reported device key may differ in case.
					for (int i = 0; i < count - 1; i++)
					{
						if (requestDevice.equalsIgnoreCase(cameraArray[i].dev_id + cameraArray[i].dev_pwd))
						{
							cameraArray[i].online_status = Camera.SESSION_INFO_SEARCH_ONLINE;
						}
					}
					break;
				

				case Camera.SESSION_INFO_SEARCH_OFFLINE:

					for (int i = 0; i < count - 1; i++)
					{
						if (requestDevice.equalsIgnoreCase(cameraArray[i].dev_id + cameraArray[i].dev_pwd))
						{
							cameraArray[i].online_status = Camera.SESSION_INFO_SEARCH_OFFLINE;
						}
					}
									
					break;
				default:
					// Unknown codes neither change state nor redraw the list.
					bUpdateDataSet = false;
					break;
			}
			
			if (bUpdateDataSet)
			{
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			
			
		}
	};

	private View.OnClickListener btnAddListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			isBackBtn=true;
			Intent intent = new Intent(MyCamera.this, SignIn.class);
			startActivityForResult(intent, RESULT_REQ_CODE_SEARCH);
		}
	};
	
	
	private View.OnClickListener btnEditListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Toggling rebuilds the list, which also clears all selections and restarts the online
			// search.
			if (!editMode)
				editMode = true;
			else
				editMode = false;
			
			updateView();
		}
	};
	
	private View.OnClickListener btnCancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			editMode = false;
			
			updateView();
		}
	};
	
	private View.OnClickListener btnDeleteListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int cntSelected = 0;
			
			// hasAnyCamSelected only shows that a row was tapped or drawn checked; the count below
			// decides whether anything is still selected.
			if (hasAnyCamSelected)
			{
				DatabaseHelper helper = new DatabaseHelper(MyCamera.this);

				try
				{
					Cursor cursor = helper.loadAllName();
					if(cursor==null)
						return;
					
					// Skips the first row exactly as updateView did, so list position i lines up
					// with the same cursor row.
					cursor.moveToFirst();
					cursor.moveToNext();
					
	
					for (int i = 0; i < dlist.size() && !cursor.isAfterLast(); i++)
					{
						if (isSelected.get(i))
							cntSelected++;
						
						cursor.moveToNext();
					}
					cursor.close();
					if (cntSelected == 0)
						return;
					
					new AlertDialog.Builder(MyCamera.this)
							.setMessage(Html.fromHtml("<big><b>" + getText(R.string.tips_delete).toString() + "<big><b>"))
							.setPositiveButton(Html.fromHtml("<big><b>" + getText(R.string.btn_yes) + "<b><big>"), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									DatabaseHelper helper = new DatabaseHelper(MyCamera.this);
									try
									{
										boolean isModify = false;
										Cursor cursor = helper.loadAllName();
										
										if(cursor!=null)
										{
											cursor.moveToFirst();
											cursor.moveToNext();
											
											// Deletes by the row id read at the same position,
											// which is correct only while the table order still
											// matches the dlist order from the last rebuild.
											for (int i = 0; i < dlist.size() && !cursor.isAfterLast(); i++)
											{
												if (isSelected.get(i))
												{
													int id = cursor.getInt(0);
													DatabaseHelper.delete(MyCamera.this, id);
													
													isModify = true;
												}
												
												cursor.moveToNext();
											}
											cursor.close();
											helper.close();
		
											if (isModify)
											{
												// Rebuilding also resets isSelected and
												// hasAnyCamSelected for the new list.
												updateView();
											}
											
											ActivityUtil.openToast(MyCamera.this, getText(R.string.tips_del3).toString());
										}
									}
									catch (Exception e)
									{
		
										helper.close();
										ActivityUtil.openToast(MyCamera.this, e.getMessage());
									}
									
									
								}
							})
							.setNegativeButton(Html.fromHtml("<big><b>" + getText(R.string.btn_no) + "<b><big>"), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
							
								}
							}).show();
					
				}
				catch (Exception e)
				{
					// Errors from the counting pass are shown in an alert; the outer helper is
					// closed in finally even though the dialog opens its own helper later.
					String errStack = "btnDeleteListener:"+e.getMessage();
					ActivityUtil.showAlert(MyCamera.this, "Exception", errStack, Html.fromHtml("<big><b>"+getText(R.string.btn_ok)+"<b><big>"));
				}
				finally
				{
					helper.close();
				}
			}
			
		}
	};

	private View.OnClickListener btnCamSelectListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(MyCamera.this, MyCameraView.class);
			intent.putExtra("id", ((Integer) v.getTag()).intValue());
			MyCamera.this.startActivityForResult(intent, RESULT_REQ_CODE_VIEW);
		}
	};
	
	// btn: library
	private View.OnClickListener btnLibraryListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// 點進入Library.java
			if(isPageChanged)
			{
				// isBackBtn marks the coming onStop as an in-app navigation, so onStop keeps the
				// searches running and does not arm the passcode lock.
				isBackBtn=true;
				Intent intent = new Intent(MyCamera.this, MyLibrary.class);
				MyCamera.this.startActivityForResult(intent, RESULT_REQ_CODE_ALBUM);
			}
		}
	};
    
	// btn: about
	private View.OnClickListener btnAboutListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(isPageChanged)
			{
				isBackBtn=true;
				Intent intent = new Intent(MyCamera.this,DlgAbout.class);
				MyCamera.this.startActivityForResult(intent,RESULT_REQ_CODE_ABOUT);
			}
		}
	};
	
	// btn: setting
	private View.OnClickListener btnSettingListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(isPageChanged)
			{
				isBackBtn=true;
				Intent intent = new Intent(MyCamera.this, AppSetting.class);
			    MyCamera.this.startActivityForResult(intent, RESULT_REQ_CODE_SETTING);
			}
		}
	};
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("ju", "MyCamera: onActivityResult(),requestCode="+requestCode+",resultCode="+resultCode);
		// Result 9 from the search or delete screens opens MyLibrary without waiting for a result.
		switch (requestCode)
		{
			case RESULT_REQ_CODE_SEARCH:
				if(resultCode==Activity.RESULT_OK)
				{
					updateView();
				}
				else if(resultCode==9)
				{
					// 點進入MyLibrary.java
					isBackBtn=true;
					Intent intent = new Intent(MyCamera.this, MyLibrary.class);
					MyCamera.this.startActivity(intent);
				}
				
				break;
				
			case RESULT_REQ_CODE_DELETE:
				if(resultCode==Activity.RESULT_OK)
				{
					updateView();
				}
				else if(resultCode==9)
				{
					// 點進入MyLibrary.java
					isBackBtn=true;
					Intent intent = new Intent(MyCamera.this, MyLibrary.class);
					MyCamera.this.startActivity(intent);
				}
				
				break;
				
			case RESULT_REQ_CODE_VIEW:
				// Re-enables the buttons disabled when the camera view was opened, then records
				// startTime for the next "time" extra.
				enalbeAllKey();
				if(resultCode==Activity.RESULT_OK)
				{
					isBackBtn=true;
					updateView();
					Intent intent = new Intent(MyCamera.this, MyLibrary.class);
					MyCamera.this.startActivity(intent);
				}
				else if (resultCode == 9)
				{
					updateView();
				}
				startTime=System.currentTimeMillis();

				break;
				
			case RESULT_REQ_CODE_INITIAL:
				
				
				// Cancelling the first-camera setup closes the list screen too, since there is
				// nothing to show.
				if(resultCode==Activity.RESULT_CANCELED)//result is 0(cancel add device in initial page)
				{
					finish();
				}else if(resultCode==Activity.RESULT_OK){//result is -1 (camera added successfully)
					updateView();
				}
				break;
			case RESULT_REQ_CODE_SETTING:
				// EXIT_APP from settings or about opens MyLibrary, and result 9999 from about
				// opens settings.
				if(resultCode==EXIT_APP)
				{
					// 點進入MyLibrary.java
					isBackBtn=true;
					Intent intent = new Intent(MyCamera.this, MyLibrary.class);
					MyCamera.this.startActivity(intent);
					break;
				}
				break;
			case RESULT_REQ_CODE_ABOUT:
				if(resultCode==EXIT_APP)
				{
					// 點進入MyLibrary.java
					isBackBtn=true;
					Intent intent = new Intent(MyCamera.this, MyLibrary.class);
					MyCamera.this.startActivity(intent);
					break;
				}
				else if (resultCode==9999){
					isBackBtn=true;
					Intent intent = new Intent(MyCamera.this, AppSetting.class);
				    MyCamera.this.startActivityForResult(intent, RESULT_REQ_CODE_SETTING);
				}
				break;
			case RESULT_REQ_CODE_ALBUM:
				updateView();
				break;
		}
		
		
	}
	/**
	 * Runs every time the screen becomes visible: settings are applied first, so the lock message
	 * is queued before the list rebuild reaches Initial or the search.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		//如果剛進MyCameara
		if(!isCloseApp)
			isPageChanged=false;
		//Skin
		updateAppSetting();
		
		updateView();
	}
	/**
	 * True only when the external storage state equals MEDIA_MOUNTED.
	 */
	public boolean isSdcarValid(){
		 return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	 }
	/**
	 * Reads the first row of the settings table: id, passcode lock flag, passcode and skin.
	 * Invalid values are written back as defaults before use.
	 */
	private void updateAppSetting()
	{
		
		DatabaseHelper2 helper = new DatabaseHelper2(this);
		Cursor cursor = null;
		
		try
		{
			//預設值只執行一次 
			cursor = helper.loadAllName();
			if(cursor!=null)
			{
				cursor.moveToFirst();
			    int id= cursor.getInt(0);	
			    passcode_lock=cursor.getInt(1);
			    passcode=cursor.getString(2);
			    int skin=cursor.getInt(3);
				// Any value that is not one of the six skins is replaced by skin1 in the table and
				// on screen.
				if(skin != AppSkin.skin1  //如果刪掉MyLibrary的skin會變預設
					&& skin != AppSkin.skin2  //如果刪掉MyLibrary的skin會變預設
					&& skin != AppSkin.skin3  //如果刪掉MyLibrary的skin會變預設
					&& skin != AppSkin.skin4  //如果刪掉MyLibrary的skin會變預設
					&& skin != AppSkin.skin5  //如果刪掉MyLibrary的skin會變預設
					&& skin != AppSkin.skin6)  //如果刪掉MyLibrary的skin會變預設
				{
					ContentValues updateUseSkin = new ContentValues(); 
					updateUseSkin.put("color", AppSkin.skin1);
					DatabaseHelper2.update(MyCamera.this, "app_setting", updateUseSkin, id);
					skin=AppSkin.skin1;
				}
				// A null passcode resets the lock to off, the passcode to "0000" and the skin to
				// skin1, both stored and in memory.
				if(passcode==null)
				{
					ContentValues updateUseSkin = new ContentValues(); 
					updateUseSkin.put("passcode_lock", 0);
					updateUseSkin.put("passcode", "0000");
					updateUseSkin.put("color", AppSkin.skin1);
					DatabaseHelper2.update(MyCamera.this, "app_setting", updateUseSkin, id);
					passcode_lock=0;
					passcode="0000";
					skin=AppSkin.skin1;
				}
				LinearLayout background = (LinearLayout)findViewById(R.id.linearLayout_mycamera);
				background.setBackgroundResource(skin);
				
				// Arms the lock once per return from outside the app: isCloseApp is cleared here
				// and only onStop sets it again. noCamera still holds the value from the previous
				// rebuild at this point.
				if(passcode_lock==1&&isCloseApp)
				{
					checkLock=false;//讓執行緒只做一次
					isCloseApp=false;
					if(!noCamera)
						handler.sendEmptyMessage(SHOW_PASSCODE);
				}
				
			}
			
		}
		catch(Exception ee)
		{
			
		}
		if (cursor != null)
			cursor.close();
		helper.close();
	}
	
	private void enalbeAllKey()
	{
		btnAdd.setEnabled(true);
		btnAbout.setEnabled(true);
		btnSetting.setEnabled(true);
		btnLibrary.setEnabled(true);
		btnEdit.setEnabled(true);
	}
	/**
	 * Blocks the top and bottom buttons while MyCameraView is open; enalbeAllKey undoes this.
	 */
	private void disableAllKey()
	{
		btnAdd.setEnabled(false);
		btnAbout.setEnabled(false);
		btnSetting.setEnabled(false);
		btnLibrary.setEnabled(false);
		btnEdit.setEnabled(false);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// isBackBtn is false when the stop did not come from one of this screen's own navigations
		// (for example Home), so the lock is armed again and the searches are stopped.
		if(!isBackBtn)
		{
			isCloseApp=true;
			
			if(passcode_lock==1)
			{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//鍵盤
				if(passhide!=null)
				{	
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passhide.getWindowToken(), 0);//鍵盤
					// Clearing the hidden field also clears the mask boxes through MyTextWatcher.
					if(passhide.length()>0)
						passhide.setText("");
				}
				
			}
			
			// Stops the same count - 1 cameras that updateView started and detaches this activity
			// as their listener.
			for(int i=0;i<(count-1);i++)
			{
				cameraArray[i].stopSearch();
				cameraArray[i].unregisterIOTCListener(this);
			}
						
		}
		// These resets run on every stop: the next stop counts as leaving the app unless a button
		// sets isBackBtn again, and edit mode is left.
		isBackBtn=false;
		editMode = false;
		editModeVisibile();
		isPageChanged=true;
		if(passcode_lock==1)
		{
			if(builder!=null)
				builder.dismiss();	
		}
			
	}
			 
	 /**
	  * Mirrors the hidden field's length into the visible boxes and asks handler to check the
	  * passcode once four characters are in.
	  */
	 public class MyTextWatcher implements TextWatcher
	 {
		AlertDialog mydialog;
	    public MyTextWatcher(AlertDialog dialog)
	    {
	    	passhide.requestFocus();
	    	mydialog=dialog;
	    	
	    }
		
	    @Override
		public void afterTextChanged(Editable s)
		{
	    	if(s.toString().length()<=4)
	    	{
	    		// Clears boxes 0 to 2, then masks one box per typed character with "0"; for
	    		// example "12" fills boxes 0 and 1.
	    		for(int i=0;i<3;i++)
	    			pass[i].setText("");
	    		for(int i=0;i<s.toString().length();i++)
	    			pass[i].setText("0");
	    	}
	    	
			// Exactly four characters sends USER_PASS; handler then clears the text on a wrong
			// code, which starts the count again.
			if(s.toString().length()==4)
			{
				handler.sendEmptyMessage(USER_PASS);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			
		}
	    
    }
	
	public class MyViewBinder implements SimpleAdapter.ViewBinder 
	{

		/**
		 * Returning false for non-Bitmap data leaves the binding to SimpleAdapter, which handles
		 * the text fields and the drawable resource id.
		 */
		public boolean setViewValue(View view, Object data,
				String textRepresentation) 
		{
			if((view instanceof ImageView) & (data instanceof Bitmap)) 
			{
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;
				iv.setImageBitmap(bm);

				return true;
			}
			return false;
		}
	} 
	
	public class MyAdapter extends SimpleAdapter 
	{ 
		private LayoutInflater mInflater; 
		public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource,String[] from, int[] to)
		{ 
			super(context, data, resource, from, to);   
			mInflater = LayoutInflater.from(context); 
		} 

		/**
		 * The ViewHolder is created with the first inflation and kept as the row's tag, so reused
		 * rows skip the view lookups; the item click listener reads the same tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{   
			View view;  
			ViewHolder holder;  
			
			if (convertView == null)
			{    
				holder = new ViewHolder(); 
				view = super.getView(position, convertView, parent);
				holder.cBox = (CheckBox)view.findViewById(R.id.checkDeleteBox);
				holder.imgDeviceStatus = (ImageView) view.findViewById(R.id.imageView_onlineStatus);  
				
				view.setTag(holder);
			} 
			else 
			{    
				view = super.getView(position, convertView, parent);
				holder = (ViewHolder) view.getTag();   
			}   
		 
			if (editMode)
			{
				holder.cBox.setVisibility(CheckBox.VISIBLE);
				// Checked state is restored from isSelected because reused rows would otherwise
				// keep another position's state.
				holder.cBox.setChecked(isSelected.get(position).booleanValue());
				
				if (isSelected.get(position).booleanValue())
				{
					hasAnyCamSelected = true;
				}
			}
			else
			{
				holder.cBox.setVisibility(CheckBox.GONE);
			}
			
			// Position matches the cameraArray index, because both follow the same cursor order.
			// Only SESSION_INFO_SEARCH_ONLINE shows as online.
			if (cameraArray[position].online_status == Camera.SESSION_INFO_SEARCH_ONLINE)
				holder.imgDeviceStatus.setImageResource(android.R.drawable.presence_online);
			else
				holder.imgDeviceStatus.setImageResource(android.R.drawable.presence_invisible);
			
			return view;
		}
		
		public final class ViewHolder 
		{ 
			public CheckBox cBox;
			public ImageView imgDeviceStatus; 
		}   
	}  

}
