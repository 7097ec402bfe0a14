/*
 * Shows a start screen whose button opens SignIn for a result; an OK result from SignIn is passed
 * back to this activity's caller before it finishes. Each time the activity starts, it reads the
 * lock flag and passcode from DatabaseHelper2. When MyCamera.noCamera is set and the lock flag is
 * 1, it covers the screen with a non-cancelable four-digit passcode dialog. Digits go into a
 * hidden EditText, and MyTextWatcher mirrors them onto four visible boxes and checks them against
 * the stored passcode. The static isBackBtn flag tells onStop whether the activity is being left
 * for SignIn, in which case the lock state is kept.
 */
package com.torrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braroza.plugcam.R;

public class Initial extends Activity 
{
	public static final int RESULT_REQ_CODE_ADD = 0;
	public static final int RESULT_REQ_CODE_SEARCH = 1;
	private Button  btnAdd;
	private TextView version;
	/**
	 * Static, so its value is shared by every instance of this activity; set just before SignIn is
	 * launched and reset at the end of each onStop.
	 */
	private static boolean isBackBtn = false;
	
	/**
	 * Lock flag read from column 1 of the settings row; only the value 1 turns the lock on.
	 */
	private int passcode_lock;
	private String passcode;
	AlertDialog builder;
	/**
	 * The four visible digit boxes, which act only as an input mask; the typed text itself lives
	 * in passhide.
	 */
	EditText[] pass = new EditText[4];
	EditText passhide = null;
	
	/** Called when the activity is first created. */
	@Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.initial);
			findViews();
			setListensers();	
	    }

	private void setListensers() 
	{	
		btnAdd.setOnClickListener(btnAddListener);
	}

	private void findViews() 
	{
		btnAdd = (Button) findViewById(R.id.initial_add);
		version = (TextView) findViewById(R.id.initial_version);
		version.setText("v1.0.1");
	}
	
	private OnClickListener btnAddListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			isBackBtn = true;
			Intent requestIntent = new Intent(Initial.this, SignIn.class);
			// Uses RESULT_REQ_CODE_SEARCH (1), which is the only request code that
			// onActivityResult acts on.
			startActivityForResult(requestIntent, RESULT_REQ_CODE_SEARCH);
		}
	};
	
	@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	       Log.i("ju","Initial: onActivityResult(),requestCode=" + requestCode 
                       + ",resultCode=" + resultCode);
	        switch(requestCode)
	        {
	            case RESULT_REQ_CODE_SEARCH:
	                if(resultCode == Activity.RESULT_OK)
	                {
						// Passes SignIn's success on to whoever started this activity, then closes
						// this screen.
						setResult(RESULT_OK);
						this.finish();
	                }
	        }
	    }
	
	@Override
	    public boolean dispatchKeyEvent(KeyEvent event) 
	    {
	         if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
	         {
	        	 // Sets the result before the default back handling runs in super, so the caller
	        	 // sees RESULT_CANCELED.
	        	 setResult(RESULT_CANCELED);
	         }
	         return super.dispatchKeyEvent(event);
	    }
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		updateAppSetting();
		// The passcode dialog is built again on every onStart, so it returns each time the
		// activity comes back to the foreground while locked.
		if (MyCamera.noCamera == true && passcode_lock == 1)
		{
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.lock, (ViewGroup) findViewById(R.id.lock_layout));

			passhide = (EditText) layout.findViewById(R.id.lock_editTextHide);
		
			pass[0] = (EditText) layout.findViewById(R.id.lock_editText1);
			pass[1] = (EditText) layout.findViewById(R.id.lock_editText2);
			pass[2] = (EditText) layout.findViewById(R.id.lock_editText3);
			pass[3] = (EditText) layout.findViewById(R.id.lock_editText4);
			for (int i=0; i<4; i++)
			{	
					// The visible boxes never keep focus; touching one moves focus to the hidden
					// field and forces the soft keyboard open for it.
					pass[i].setOnTouchListener(new OnTouchListener() 
					{
						public boolean onTouch(View view, MotionEvent motionEvent) 
						{
							//利用EditText來開啟隱藏的editText
							passhide.requestFocus();
							// 開啟鍵盤
							InputMethodManager imm = (InputMethodManager)
							getSystemService(Context.INPUT_METHOD_SERVICE);
							View editText = passhide.findFocus();
							imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
							
							// Returning false leaves the touch unconsumed, so the box's normal
							// touch handling still runs.
							return false;
						}
						
					});
			}
			builder = new AlertDialog.Builder(Initial.this).create();
			builder.setView(layout);
			builder.setCancelable(false);
			builder.show();
			
			builder.setOnKeyListener(new OnKeyListener()
			{

				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
				{
					boolean flag=false;			
					//返回鍵關閉畫面，選單鍵不做處理但攔截
					switch(keyCode)
					{
						case KeyEvent.KEYCODE_MENU:
							flag=true;
						break;
						  
						// The dialog cannot be cancelled, so Back closes the whole activity
						// instead; MENU is consumed and does nothing.
						case KeyEvent.KEYCODE_BACK:
							Initial.this.finish();
							flag=true;
						break;
					}		
						return flag;
			}}
			);
			passhide.addTextChangedListener(new MyTextWatcher(builder));
		}
	}
	
	private void updateAppSetting() 
	{
		DatabaseHelper2 dbHelper = new DatabaseHelper2(Initial.this);	
		Cursor myCursor = null;
		try 
		{
			myCursor = dbHelper.loadAllName();
			if (myCursor != null) 
			{
				myCursor.moveToFirst();
				// Takes only the first row: column 1 is the lock flag and column 2 is the
				// passcode. If an exception is thrown, both fields keep their earlier values.
				passcode_lock = myCursor.getInt(1);
				passcode = myCursor.getString(2);
			} 
		} 
		catch (Exception e) {}
		if (myCursor != null)
			myCursor.close();
		dbHelper.close();

	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// Skipped when leaving for SignIn, so the pending result and the dialog stay in place.
		if(isBackBtn == false)
		{
			if(passcode_lock == 1)
			{
				getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				if (passhide != null)
				{
					InputMethodManager imm = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passhide.getWindowToken(), 0);
					if (passhide.length()>0)
					passhide.setText(""); 
				}
				
			}
			setResult(RESULT_CANCELED);
			if(passcode_lock == 1 && builder != null)
			{
				builder.dismiss();
			}	
		}
		isBackBtn = false;
	}
	
	public class MyTextWatcher implements TextWatcher 
	{
		AlertDialog mydialog;
		public MyTextWatcher(AlertDialog d) 
		{
			passhide.requestFocus();
			this.mydialog = d;
		}

		public void afterTextChanged(Editable s) 
		{
			// For the text "12", boxes 0–2 are blanked first, then boxes 0 and 1 are set to "0".
			if (s.toString().length() <= 4) 
			{
				//依輸入的位數顯示密碼指示
				for (int i = 0; i < 3; i++) 
				{
						pass[i].setText("");
				}
				for (int i = 0; i < s.toString().length(); i++) 
				{		
						pass[i].setText("0");
				}
			}
			//如果密碼位數到4，取得hideEditText的內容並且判斷是否與設定的密碼相符
			if (s.toString().length() == 4) 
			{
				// A passcode of "1234" against the typed "1235" fails here; "1234" passes.
				if (!passhide.getText().toString().equals(passcode))		
				{
					//關閉passwordDialog然後再重新顯示
					if (mydialog != null) 
					{
						mydialog.dismiss();
						// Dismissing and then showing the dialog again keeps the lock screen up
						// after a wrong entry.
						mydialog.show();
					}
					ActivityUtil.openToast(Initial.this, Html.fromHtml("<big><b>"+getText(R.string.tips_wrong_passcode)+"<b><big>"));
					//密碼輸入錯誤，清除所有密碼指示
					for (int i = 0; i < 4; i++) 
					{
						pass[i].setText("");	
					}
					// Clearing the hidden field runs this watcher again with empty text, ready for
					// a new attempt.
					passhide.setText("");
				}
				else 
				{
					
					// Sets MyCamera.checkLock to true once the passcode matches.
					MyCamera.checkLock=true;
					if (mydialog != null) 
					{
						mydialog.dismiss();
					}
					
					Initial.this.getWindow().setSoftInputMode(
							LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}	
}
