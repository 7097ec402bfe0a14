package com.torrovel;

/**
 * Build-wide constants and debug switches. The non-final booleans are the only values that can
 * change at runtime.
 */
public class AppConst {
	public static final int AC_MAXSIZE_CONN_DEV = 64;
	public static final String AC_STR_MASTER1 = "ip1.master.example";	

	// program
	public static final String THIS_APP_VER = "1.0.1";

	// For debugging,if the value is TRUE, will record process information   
	public static final boolean IS_DEBUG_MSG = false;
	public static final boolean FUNCTION_COMPANY_INFO = false;
	
	// Maximum of camera
	public static final int MAX_NUM_CAMERA = 256;
	
	// For debug
	public static final boolean DEBUG_MSG_SWITCH_PAGES = false ;
	
	// For quality test when packet loss
	public static final boolean DEBUG_MSG_QUALITY = false ; 
	
	// For get dev parameter stuff
	public static final boolean DEBUG_MSG_GET_DEV_PARAMETER = false ; // 是否阻塞全部PARAMETER push timer
	public static final boolean DEBUG_MSG_DEV_STATUS = false; // 是否印出DEV STATUS
	
	// for 縮短session timeout
	public static boolean IS_SESSION_TIMEOUT_TEST = false;
	
	// for testing the function of retrying to connect camera
	// if using the variable should be setting to TRUE
	public static boolean IS_CONNECT_TEST = false;
	
	// for testing the function of retrying to connect camera > 4 times
	// if using the variable should be setting to TRUE
	public static boolean connectTest_pass = false ;
	
	// for testing the function of packet loss in the connection
	// if using the variable should be setting to TRUE	
	public static final boolean IS_QUALITY_TEST = false;
	
	// Parameters for the autorun function 
	public static boolean IS_AUTORUN_MODE = false ; 
	/**
	 * As written, this evaluates to 0 ms.
	 */
	public static final long TIME_COUNTDOWN = 5*60*1000 * 0; // 設定auto-run 的秒數
	/**
	 * Consecutive codes 200–203 for the auto-run device switch.
	 */
	public static final int AUTORUN = 200 ; // auto-run device switch
	public static final int AUTORUN_1 = 201 ; // auto-run device switch
	public static final int AUTORUN_2 = 202 ; // auto-run device switch
	public static final int AUTORUN_3 = 203 ; // auto-run device switch
}
