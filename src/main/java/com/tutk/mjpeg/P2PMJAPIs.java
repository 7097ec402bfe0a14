package com.tutk.mjpeg;

/**
 * Static JNI bindings to the native library P2PMJ.
 */
public class P2PMJAPIs {
	/**
	 * Codes are zero or negative. getErrorString maps each one to display text.
	 */
	public static final int	P2PMJ_NO_ERROR					= 0;		// No error
	public static final int P2PMJ_ER_INVALID_PARAMETER		= -1;	// Invalid parameter
	public static final int P2PMJ_ER_NOT_INITIALIZED		= -2;	// Not initialized
	public static final int P2PMJ_ER_FAIL_RESOLVE_HOSTNAME	= -3;	// Fail to resolve hostname
	public static final int P2PMJ_ER_CHARS_TOO_LONG			= -4;	// Characters too long
	public static final int P2PMJ_ER_CHARS_TOO_SHORT		= -5;	// Characters too short
	public static final int P2PMJ_ER_REACH_CONN_NUM			= -6;	// Reach connection number
	public static final int P2PMJ_ER_INVALID_CONN_ID		= -7;	// Invalid connection ID
	public static final int P2PMJ_ER_WRONG_DEVIDorDEVPWD	= -8;	// Wrong device ID or device password
	public static final int P2PMJ_ER_FAIL_CREATE_SOCKET		= -9;	// Fail to create socket
	public static final int P2PMJ_ER_FAIL_CREATE_THREAD		= -10;	// Fail to create thread
	public static final int	P2PMJ_ER_FAIL_SEND_DATA			= -11;	// Fail to send data
	public static final int	P2PMJ_ER_FAIL_RECV_DATA			= -12;	// Fail to receive data
	public static final int P2PMJ_ER_NO_MEMORY				= -13;	// No memory
	public static final int	P2PMJ_ER_TIMEOUT				= -14;	// Timeout
	public static final int P2PMJ_ER_STARTED_VIDEO			= -15;	// Video has been started
	public static final int	P2PMJ_ER_FAIL_READ_RNSTABLE		= -16;	// Fail to read RNSTable
	public static final int P2PMJ_ER_NEED_AUTH				= -17;	// Need authorize
	public static final int P2PMJ_ER_FAIL_AUTH				= -18;	// Fail to authorize
	public static final int P2PMJ_ER_FAIL_LOCAL_CONN		= -19;	// Fail to local connect
	public static final int P2PMJ_ER_FAIL_OPEN_FILE			= -20;	// Fail to open file
	public static final int P2PMJ_ER_ILLEGAL_FILE			= -21;	// Illegal file
	public static final int P2PMJ_ER_FAIL_UPGRADE			= -22;	// Fail to upgrade
	
	/**
	 * This is not one of the native codes, so getErrorString returns "Unknown Error" for it.
	 */
	public static final int API_ER_ANDROID_NULL				= -1000;
	
	/* 注意：数值需与P2PMJ_Core.h中的枚举项一一对应 */
	public static final int	M_UNKWN				= 0;	// Unknown
	public static final int	M_LAN				= 1;	// Local area network
	public static final int	M_P2P				= 2;	// Peer to peer
	public static final int	M_RLY				= 3;	// Relay
	
	/**
	 * Holds the native API version. It stays 0 if the library fails to load.
	 */
	public static long ms_verP2PMJAPIs				= 0;
	
	static
	{
		// A load failure is only printed, and the class still initialises. Any later native call
		// will then throw UnsatisfiedLinkError.
		try
		{
			System.loadLibrary("P2PMJ");
			
			// This must come after loadLibrary, since it is itself a native call.
			ms_verP2PMJAPIs = p2pmj_GetApiVer();
		}
		catch (UnsatisfiedLinkError ule)
		{
			System.out.println("loadLibrary(P2PMJ)," + ule.getMessage());
		}
	}
	
	/**
	 * Any code not listed below, including positive values, gives "Unknown Error".
	 */
	public static String getErrorString(int errno)
	{
		String	str = "Unknown Error";
		
		switch( errno )
		{
			case P2PMJ_NO_ERROR:					{str="No Error"; break;}
			case P2PMJ_ER_INVALID_PARAMETER:		{str="Invalid Parameter"; break;}
			case P2PMJ_ER_NOT_INITIALIZED:			{str="Not Initialized"; break;}
			case P2PMJ_ER_FAIL_RESOLVE_HOSTNAME:	{str="Fail to Resolve Hostname"; break;}
			case P2PMJ_ER_CHARS_TOO_LONG:			{str="Characters Too Long"; break;}
			case P2PMJ_ER_CHARS_TOO_SHORT:			{str="Characters Too Short"; break;}
			case P2PMJ_ER_REACH_CONN_NUM:			{str="Reach Connection Number"; break;}
			case P2PMJ_ER_INVALID_CONN_ID:			{str="Invalid Connection ID"; break;}
			// This text is shown to users. For -8 it mentions only the ID, although the constant
			// also covers a wrong password.
			case P2PMJ_ER_WRONG_DEVIDorDEVPWD:		{str="Camera ID can not be found."; break;}
			case P2PMJ_ER_FAIL_CREATE_SOCKET:		{str="Fail to Create Socket"; break;}
			case P2PMJ_ER_FAIL_CREATE_THREAD:		{str="Fail to Create Thread"; break;}
			case P2PMJ_ER_FAIL_SEND_DATA:			{str="Fail to Send Data"; break;}
			case P2PMJ_ER_FAIL_RECV_DATA:			{str="Fail to Receive Data"; break;}
			case P2PMJ_ER_NO_MEMORY:				{str="No Memory"; break;}
			// The timeout text asks the user to retry.
			case P2PMJ_ER_TIMEOUT:					{str="Connecting to Camera Timeout. Please Retry."; break;}
			case P2PMJ_ER_STARTED_VIDEO:			{str="Video Has Been Started"; break;}
			case P2PMJ_ER_FAIL_READ_RNSTABLE:		{str="Fail to Read RNSTable"; break;}
			case P2PMJ_ER_NEED_AUTH:				{str="Need Authorize"; break;}
			case P2PMJ_ER_FAIL_AUTH:				{str="Fail to Authorize"; break;}
			case P2PMJ_ER_FAIL_LOCAL_CONN:			{str="Fail to Local Connect"; break;}
			case P2PMJ_ER_FAIL_OPEN_FILE:			{str="Fail to Open File"; break;}
			case P2PMJ_ER_ILLEGAL_FILE:				{str="Illegal File"; break;}
			case P2PMJ_ER_FAIL_UPGRADE:				{str="Fail to Upgrade"; break;}
		}
		
		return str;
	}
	
	/**
	 * 初始化
	 * @param strIP		UDT中转服务器IP地址
	 * @param strKey	认证密匙
	 * @param nUdpPort	认证服务器端口号
	 * @return
	 */
	static public native int p2pmj_Initialize(String strIP, String strKey, int nUdpPort);
	/**
	 * 去初始化
	 */
	static public native void p2pmj_DeInitialize();
	
	/**
	 * 系统组件包版本号
	 * @return
	 */
	static public native long p2pmj_GetApiVer();
	
	/**
	 * 摄像机搜索
	 * @param strBroadcastIP	广播地址
	 * @param ni_szDevId		[i]指定摄像机ID
	 * @param nb_szDevPw		[i]摄像机管理员密码字节数
	 * @param nb_szUserPw		[i]摄像机用户密码字节数
	 * @param no_szPktBuf		[o]网络包缓存
	 * @param nbPktBuf			[i]网络包缓存的字节数
	 * @param timeout_ms		[i]搜索摄像机等待时间（毫秒）
	 * @return
	 */
	static public native int p2pmj_QueryDevice(String strBroadcastIP, byte[] ni_szDevId, int nb_szDevId
							, byte[] ni_szDevPw, int nb_szDevPw, byte[] ni_szUserPw, int nb_szUserPw
							, byte[] no_szPktBuf, int nbPktBuf, long timeout_ms);
	
	/**
	 * 获取指定的IP的long值(INET_ADDR())
	 * @param strIP							网址
	 */
	static public native long p2pmj_GetIPFrom(String strIP);

	/**
	 * 摄像机连接
	 * @param strDevId			摄像机ID
	 * @param strDevPw			摄像机管理员密码
	 * @param strUserPw			摄像机用户密码
	 * @param strHostIP			摄像机IP
	 * @param strUUID			摄像机UUID
	 * @param nHostUdpPort		摄像机端口号
	 * @param nLinkType			1:MJAPI 0:P2PAPI
	 * @return
	 */
	static public native int p2pmj_ConnectDevice(String strDevId
				, String strDevPw, String strUserPw, String strHostIP, String strUUID, int nHostUdpPort, int nLinkType);
	
	/**
	 * 摄像机状态
	 * @param strDevId			摄像机ID
	 * @param strDevPw			摄像机管理员密码
	 * @param strUserPw			摄像机用户密码
	 * @param strHostIP			摄像机IP
	 * @param nHostUdpPort		摄像机端口号
	 * @return
	 */
	static public native int p2pmj_GetDeviceStatus(String strDevId
			, String strDevPw, String strUserPw, String strHostIP, int nHostUdpPort, P2PMJ_DEV_STATUS devStatus);
	
	/**
	 * 摄像机注销
	 * @param nConnId			摄像机连接ID
	 */
	static public native void p2pmj_DisconnectDevice(int nConnId);
	
	/**
	 * 摄像机认证
	 * @param nConnId			摄像机连接ID
	 * @param no_szAuth			摄像机认证缓存
	 * @param strPw				[i]摄像机密码
	 * @param nType				[i]是否有SSID，即有线或WiFi连接，MJAPI增加标志(0:P2PAPI 1:MJAPI)
	 * @return
	 */
	static public native int p2pmj_Authorize(int nConnId, byte no_szAuth[], String strPw, int nType);
	
	/**
	 * 摄像机视频流开启
	 * @param nConnId			摄像机连接ID
	 * @param nFrameRate		帧率
	 * @param timeout_ms		超时时间
	 * @return
	 */
	static public native int p2pmj_StartVideo(int nConnId, int nFrameRate, long timeout_ms);
	
	/**
	 * 摄像机视频流停止
	 * @param nConnId			摄像机连接ID
	 */
	static public native void p2pmj_StopVideo(int nConnId);
	
	/**
	 * 摄像机连接信息读取
	 * @param nConnId			摄像机连接ID
	 * @param no_ConnInfo		连接信息(P2PMJ_CONNINFO.mode 和 P2PMJ_CONNINFO.sRemoteIP)
	 * @return
	 */
	static public native int p2pmj_GetConnInfo(int nConnId, P2PMJ_CONNINFO no_ConnInfo);
	
	/**
	 * 局域网内设备检索
	 * @param no_nDevNum		[o]局域网内设备数量
	 * @param timeout_ms		[i]指定超时时间
	 * @return
	 */
	static public native P2PMJ_DEVICEINFO[] p2pmj_GetAllDevicesInLAN(int[] no_nDevNum, long timeout_ms);
	
	/**
	 * 局域网内设备检索释放
	 */
	static public native void p2pmj_FreeAllDevicesInLAN();
	
	/**
	 * 平台固件升级
	 * @param no_strFilePath	固件全路径文件名
	 * @param info				[i]局域网内摄像机设备信息结构
	 * @return
	 */
	static public native int p2pmj_Upgrade(String no_strFilePath, P2PMJ_DEVICEINFO info);
	
	/**
	 * 发送指令
	 * @param nConnId, 连接ID
	 * @param strURL,  向摄像机发送的指令
	 * @return
	 */
	static public native int p2pmj_SendCmmd(int nConnId, String strURL);

	/**
	 * 获取设备参数
	 * @param nConnId, 摄像机的一个连接ID
	 * @param buff_, 输入/输出信息
	 * @param uIOFlag, 设备的输入/输出标志    0: 读取， 1: 写入
	 * @param structSize, 输入/输出的大小
	 * @return
	 */
	static public native int p2pmj_GetDevParameter (int nConnId, byte[] buff_, int uIOFlag, int structSize);
	
	/**
	 * 设置设备参数
	 * @param nConnId, 摄像机的一个连接ID
	 * @param buff_, 输入/输出信息
	 * @param uIOFlag, 设备的输入/输出标志    0: 读取， 1: 写入
	 * @return
	 */
	static public native int p2pmj_SetDevParameter (int nConnId, byte[] buff_, int uIOFlag);
	
}
