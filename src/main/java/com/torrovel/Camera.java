/*
 * Wraps a native P2P MJPEG library for one camera: it looks up the device's server addresses,
 * decides whether the device is online, connects and authorizes, reads and writes device
 * parameters, and streams video. Status checks first look in a LAN search cache shared by all
 * instances and refreshed at most every two minutes, then fall back to a remote status query; the
 * result goes to every registered listener. Calls are expected in order: initialize,
 * getLocalServer to fill the four server fields, connect, authorize, then startVideo, with
 * stopVideo and disconnect to tear down. For video the library pushes framed packets to a loopback
 * TCP port, where the inner reader thread rebuilds each frame, copies JPEG bytes into the view's
 * buffer and posts handler messages.
 */
package com.torrovel;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.braroza.plugcam.R;
import com.tutk.mjpeg.LOCAL_PROTO_HEAD;
import com.tutk.mjpeg.P2PMJAPIs;
import com.tutk.mjpeg.P2PMJ_CONNINFO;
import com.tutk.mjpeg.P2PMJ_DEVICEINFO;
import com.tutk.mjpeg.P2PMJ_DEVPARAMETER;
import com.tutk.mjpeg.P2PMJ_DEV_STATUS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Camera{
	/**
	 * -99 means not initialized; initialize() keeps any non-negative library result and
	 * deinitialize() puts -99 back.
	 */
	public static int isInitialized = -99;
	/**
	 * Static locks, so native query, status, download and LAN search calls are serialized across
	 * every Camera instance.
	 */
	private static Object m_synchForp2pmj_QueryDevice = new Object();
	private static Object m_synchp2pmj_GetDeviceStatus = new Object();
	private static Object m_synchDownloadFile = new Object();
	private static Object m_synchForSearchInLAN = new Object();

	/**
	 * Time of the last LAN search, shared by all instances; 0 makes the first getDeviceStatus call
	 * search at once.
	 */
	private static volatile long m_tickSearchAtLastInLAN = 0;


	/**
	 * Address resolved during the last LAN refresh; getDeviceStatus treats 0 as no internet
	 * access.
	 */
	public static long ms_nTestInternetIP = 0;
	/**
	 * LAN search result shared by all instances, replaced at most once per
	 * TIME_SPAN_TWICE_SEARCH_ms.
	 */
	public static P2PMJ_DEVICEINFO[] m_objDevInLAN = null;


	/**
	 * Message codes posted to m_Handler; their meaning is up to the handler that receives them.
	 */
	private final int REFRESH_DISPLAY = 4;
	private final int REFRESH_DISPLAY_FINISH = 5;
	private final int SOCKET_TIMOUT_EXCEPTION = 6;
	private final int INDEX_OUT_OF_BOUNDS_EXCEPTION = 7;
	private final int IO_EXCEPTION = 8;
	private final int SESSION_TIMEOUT = 10;
	private final int LOST_CONNECT = 11;
	private final int SHOW_LIMIT =12;
	private final int SHOW_CONNECT_FAIL = 13;

	int _id = 0;
	String chan_name = "";
	String dev_id = "";
	String dev_pwd = "";
	String view_acc = "";
	String view_pwd = "";
	/**
	 * Filled by getLocalServer; connect and relay return -99 unless all four are non-empty.
	 */
	String local_p2pserv = "";
	String local_relayserv = "";
	String local_p2pserv2 = "";
	String local_relayserv2 = "";
	String reserv0 = "";
	String reserv1 = "";
	int reserv2 = 0;
	int reserv3 = 0;
	int arrange = 0;
	int mode = 0;
	int quality = 0;
	int resolution = 0;
	boolean dateOnOff = false;
	
	String strBase64;

	String src = null;

	/**
	 * Native connection handle; -1 means not connected, and most methods return -99 while it is
	 * negative.
	 */
	int m_nConnID = -1;
	private int m_nOnlineNum = 0;
	/**
	 * Incremented by the reader thread through AddFrameCount and reset by calculateFPS, both under
	 * this object's lock.
	 */
	private int m_nFrmNum = 0;
	/**
	 * Consecutive zero-FPS intervals; LostConnect reports a lost connection when it reaches 4.
	 */
	private int fps_equal_to_zero_times=0;
	private ThreadCommTcp m_threadTcp = null;
	boolean m_bStarted = false;
	String resoText = "";
	String status;
	LOCAL_PROTO_HEAD objLocalHead = new LOCAL_PROTO_HEAD();
	byte[] bufRecv;
	byte[] jpgData;
	boolean isGetDevPara = false;
	boolean isAuth = false;
	boolean isConnPass = false;
	boolean isFirstTimes = true;
	/**
	 * Online viewer count plus one, taken from the first viewer-count event after a connect;
	 * doLocalData uses it with beWrongTimes to decide when to end the session.
	 */
	private int inTwoConnetPass = 0;
	public int overConnectPeopleTimes = 0;
	/**
	 * Counts the viewer-limit events tolerated so far; a successful connect or relay resets it to
	 * 0.
	 */
	private int beWrongTimes = 0;
	int online_status = SESSION_INFO_SEARCH_OFFLINE;
	P2PMJ_DEVPARAMETER m_DevPara;
	Handler m_Handler;
	String m_sMode;
	String connect_msg;
	long tutk_time;
	long connect_time;

	public void setHandler(Handler handler) {
		m_Handler = handler;
	}

	public void setMonitorView(CamMonitorView videoView2) {
		if(m_threadTcp != null)
			m_threadTcp.videoView = videoView2;
	}

	/**
	 * Allocates the receive buffers and the synchronized listener list that getDeviceStatus and
	 * the register methods rely on.
	 */
	public Camera() {
		bufRecv = new byte[MAXSIZE_RECV_ONE_TIME];
		jpgData = new byte[MAXSIZE_RECVBUF];
		m_threadSearchDev = null;
		m_threadDownloadFile = null;
		m_P2PMJListeners = Collections.synchronizedList(new Vector<IRegisterP2PMJListener>());
		tutk_time = 0;
		connect_time = 0;
	}

	/**
	 * A negative library result is not kept, so a later call tries the native initialization
	 * again.
	 */
	public static int initialize() {
		if(isInitialized >= 0)
			return isInitialized;

		isInitialized = P2PMJAPIs.p2pmj_Initialize("p2p-server.example", null, 64);
		System.out.println("p2pmj_Initialize(..)="+isInitialized);
		return isInitialized;
	}

	/**
	 * The flag is reset before the native call so the next initialize() goes to the library again.
	 */
	public static void deinitialize() {
		isInitialized = -99;
		P2PMJAPIs.p2pmj_DeInitialize();
	}

	/**
	 * Returns -99 when id or password is empty; otherwise returns the native result. On success it
	 * fills the four server fields from NUL-terminated 48-byte buffers, and on failure it leaves
	 * them unchanged.
	 */
	public int getLocalServer() {
		String strDevId = dev_id;
		String strDevPw = dev_pwd;

		if(strDevId.length() == 0 || strDevPw.length() == 0)
			return -99;

		// Only the id is uppercased; the password is appended exactly as stored.
		strDevId = strDevId.toUpperCase();
		byte[] out_sP2PServ1 = new byte[48];
		byte[] out_sP2PServ2 = new byte[48];
		byte[] out_sRelayServ1 = new byte[48];
		byte[] out_sRelayServ2 = new byte[48];

		int nRet = P2PMJAPIs.p2pmj_QueryDevice(strDevId+strDevPw,
				out_sP2PServ1, out_sP2PServ1.length,
				out_sP2PServ2, out_sP2PServ2.length,
				out_sRelayServ1, out_sRelayServ1.length,
				out_sRelayServ2, out_sRelayServ2.length,
				5000);
		System.out.println("p2pmj_QueryDevice(..)="+nRet);
		if(nRet >= 0) {
			local_p2pserv = bytArray2Str(out_sP2PServ1);
			local_relayserv = bytArray2Str(out_sRelayServ1);
			local_p2pserv2 = bytArray2Str(out_sP2PServ2);
			local_relayserv2 = bytArray2Str(out_sRelayServ2);

			System.out.println("  LocalP2PServ1  ="+local_p2pserv);
			System.out.println("  LocalP2PServ2  ="+bytArray2Str(out_sP2PServ2));
			System.out.println("  LocalRelayServ1="+local_relayserv);
			System.out.println("  LocalRelayServ2="+bytArray2Str(out_sRelayServ2));
		}
		return nRet;
	}

	/**
	 * Decides whether the device is online and reports SESSION_INFO_SEARCH_ONLINE or
	 * SESSION_INFO_SEARCH_OFFLINE to every listener, keyed by id plus password. A LAN match skips
	 * the remote query.
	 */
	public void getDeviceStatus() {
		String strDevId = dev_id;
		String strDevPw = dev_pwd;
		boolean isLAN = false;
		int resultCode = SESSION_INFO_SEARCH_OFFLINE;

		if(strDevId.length() == 0 || strDevPw.length() == 0)
			resultCode = SESSION_INFO_SEARCH_OFFLINE;

		// Inside the lock only one caller finds a stale timestamp and runs the 2500 ms search;
		// callers that waited then see the new timestamp and skip it.
		synchronized (m_synchForSearchInLAN) {
			long tickSearchInLAN = System.currentTimeMillis();
			long nDiff = tickSearchInLAN - m_tickSearchAtLastInLAN;
			System.out.println("ThreadSearchDev.run(), nDiff="+nDiff);
			if(nDiff > TIME_SPAN_TWICE_SEARCH_ms) {		//	2 分钟以上, search in LAN.
				ms_nTestInternetIP = P2PMJAPIs.p2pmj_GetIPFrom("www.google.com");
				System.out.println("www.google.com: " + ms_nTestInternetIP);
				m_tickSearchAtLastInLAN = tickSearchInLAN;
				// Readers outside the lock see null, not the old list, while the search runs.
				m_objDevInLAN = null;
				m_objDevInLAN = searchLAN(2500);
				System.out.println("ThreadSearchDev.run(),.(.)>TIME_SPAN_TWICE_SEARCH_ms");
			}
		}

		//	首先看 device 是否在 LAN, 如果在, 跳出.
		P2PMJ_DEVICEINFO[] objDevInLAN = m_objDevInLAN;
		if(objDevInLAN != null) {
			for(P2PMJ_DEVICEINFO devInLan : objDevInLAN) {
				// A LAN match needs both id and password to be equal; an id match with another
				// password is only logged, and the search goes on.
				if(strDevId.equals(devInLan.getDevId())) {
					if(strDevPw.equals(devInLan.getDevPw())) {
						resultCode = SESSION_INFO_SEARCH_ONLINE;
						isLAN = true;
						break;
					}
					else
						System.out.println("ThreadSearchDev, "+strDevId+","+strDevPw+": Device in LAN");
				}
			}
		}

		// This runs after the LAN check, so a zero address leaves the result offline even when the
		// device was found in the LAN, because the remote branch below is then skipped.
		if(ms_nTestInternetIP == 0) {
			resultCode = SESSION_INFO_SEARCH_OFFLINE;
		}
		// Up to two status queries of 3000 ms each, serialized across instances; the first
		// non-negative result stops the retries.
		if(isLAN == false) {
			int nRet = 0;
			P2PMJ_DEV_STATUS pDevStatus = new P2PMJ_DEV_STATUS();
			// 看一下 device 是否 online
			for(int ii=0; ii<2; ii++) {
				synchronized (m_synchp2pmj_GetDeviceStatus) {
					nRet = P2PMJAPIs.p2pmj_GetDeviceStatus(strDevId, strDevPw, local_p2pserv, local_p2pserv2, 3000, pDevStatus);
				}
				if(nRet >= 0)
					break;
			}
			if(nRet >= 0) {
				resultCode = SESSION_INFO_SEARCH_ONLINE;
				// Login time is checked only when the returned id equals dev_id: -8, or 300 and
				// above, counts as offline. For example, 299 stays online and 300 becomes offline.
				if(strDevId.equals(pDevStatus.getDevID())) {
					if(pDevStatus.getLoginTime() == -8) {	 //	 -8: 視為 offline
						resultCode = SESSION_INFO_SEARCH_OFFLINE;
					}
					else if(pDevStatus.getLoginTime() >= 5*60) {	 // 	5 分鐘以上沒登入
						resultCode = SESSION_INFO_SEARCH_OFFLINE;
					}
				}
			}
			else {
				resultCode = SESSION_INFO_SEARCH_OFFLINE;
			}

		}
		// Iterating under the list's own lock keeps register and unregister from changing it
		// during the loop; listeners run on the calling thread.
		synchronized (m_P2PMJListeners) {
			for(int i = 0; i < m_P2PMJListeners.size(); i++) {
				IRegisterP2PMJListener listener = m_P2PMJListeners.get(i);
				listener.refreshSessionInfo(strDevId+strDevPw, resultCode, null);
			}
		}
	}

	/**
	 * nNum is a one-element array so the native call can write back the device count; the
	 * library-side list is freed straight after the call.
	 */
	public static P2PMJ_DEVICEINFO[] searchLAN(long timeout_ms) {
		final int[] nNum = {0};
		P2PMJ_DEVICEINFO[] arrSearch = P2PMJAPIs.p2pmj_GetAllDevicesInLAN(nNum, timeout_ms);
		P2PMJAPIs.p2pmj_FreeAllDevicesInLAN();
		System.out.println("  p2pmj_GetAllDevicesInLAN(.)="+nNum[0]);
		return arrSearch;
	}
	
	static int connect_times=0;
	static int success_times=0;
	static int fail_times=0;
	
	/**
	 * Needs all four server addresses. It makes up to two attempts and closes any earlier handle
	 * before each one. The last timeout grows from 3000 to 6000 ms. On success it records the mode
	 * as LAN, P2P or, for any other mode, RLY, and it returns the handle, which is negative on
	 * failure.
	 */
	public int connect() {
		if(local_p2pserv == null || local_relayserv == null || local_p2pserv.length() <= 0 || local_relayserv.length() <= 0)
			return -99;

		if(local_p2pserv2 == null || local_relayserv2 == null || local_p2pserv2.length() <= 0 || local_relayserv2.length() <= 0)
			return -99;
		
		String strDevId = dev_id;
		String strDevPw = dev_pwd;
		

		for(int ii=1; ii<=2; ii++) {
			if(m_nConnID >= 0)
				P2PMJAPIs.p2pmj_DisconnectDevice(m_nConnID);
			
			// Timing and connect_msg are only recorded when AppConst.IS_CONNECT_TEST is set.
			if(AppConst.IS_CONNECT_TEST)
				connect_time=System.currentTimeMillis();
			
			m_nConnID = P2PMJAPIs.p2pmj_ConnectDevice(strDevId+strDevPw,
					local_p2pserv, local_relayserv, local_p2pserv2, local_relayserv2, 3000, 3000*ii);
			
			if(AppConst.IS_CONNECT_TEST) {
				connect_time=System.currentTimeMillis()-connect_time;
				tutk_time+=connect_time;
				Log.d("camera", "p2pmj connect ready in"+(connect_time/1000)+" sec");
				System.out.println("p2pmj_ConnectDevice(" + ii + ")=" + m_nConnID);
				// The first attempt starts connect_msg afresh and the second appends to it.
				if(ii == 1)
					connect_msg=String.format("Connect(%d)status= %d, time:%.2f sec, ", ii, m_nConnID, (float)connect_time/1000);
				else
					connect_msg+=String.format("Connect(%d)status= %d, time:%.2f sec, ", ii, m_nConnID, (float)connect_time/1000);
			}
			
			if(m_nConnID >= 0) {
				// A new connection clears the viewer-limit counter used by doLocalData.
				beWrongTimes = 0;
				P2PMJ_CONNINFO objConnInfo = new P2PMJ_CONNINFO();
				P2PMJAPIs.p2pmj_GetConnInfo(m_nConnID, objConnInfo);
				if(objConnInfo.getMode() == P2PMJAPIs.M_LAN) {
					m_sMode = "LAN";
					if(AppConst.IS_CONNECT_TEST) {
						String str = String.format("mode= %s", m_sMode);
						System.out.println(str);
						connect_msg+=str;
					}
				}
				else if(objConnInfo.getMode() == P2PMJAPIs.M_P2P) {
					m_sMode = "P2P";
					if(AppConst.IS_CONNECT_TEST) {
						String str = String.format("mode= %s", m_sMode);
						System.out.println(str);
						connect_msg+=str;
					}
				}
				else {
					m_sMode = "RLY";
					if(AppConst.IS_CONNECT_TEST) {
						String str = String.format("mode= %s", m_sMode);
						System.out.println(str);
						connect_msg+=str;
					}
				}
				break;
			}
		}
		return m_nConnID;
	}

	/**
	 * Returns 1 when it closed a connection and 0 when none was open. It also resets the
	 * authorization, parameter and viewer-limit state, so the next session starts fresh.
	 */
	public int disconnect() {
		int nRet = 0;
		if(m_nConnID >= 0) {
			P2PMJAPIs.p2pmj_DisconnectDevice(m_nConnID);
			m_nConnID = -1;
			isAuth = false;
			isGetDevPara = false;
			isFirstTimes = true;
			inTwoConnetPass = 0;
			m_nOnlineNum = 0;
			nRet = 1;
		}
		return nRet;
	}


	/**
	 * Connects through the relay servers only, passing null for both P2P servers, in a single 3000
	 * ms attempt. It then authorizes with the key table from the raw resource. It returns -99 when
	 * there is no connection, no context or no table; otherwise it returns the authorize result,
	 * where 0 means authorized.
	 */
	public int relay(Context c) {
		if(local_p2pserv == null || local_relayserv == null || local_p2pserv.length() <= 0 || local_relayserv.length() <= 0)
			return -99;

		if(local_p2pserv2 == null || local_relayserv2 == null || local_p2pserv2.length() <= 0 || local_relayserv2.length() <= 0)
			return -99;

		String strDevId = dev_id;
		String strDevPw = dev_pwd;

		if(m_nConnID >= 0)
			P2PMJAPIs.p2pmj_DisconnectDevice(m_nConnID);
		m_nConnID = P2PMJAPIs.p2pmj_ConnectDevice(strDevId+strDevPw,
				null, local_relayserv, null, local_relayserv2, 3000, 3000);
		if(m_nConnID >= 0) {
			beWrongTimes = 0;
			P2PMJ_CONNINFO objConnInfo = new P2PMJ_CONNINFO();
			P2PMJAPIs.p2pmj_GetConnInfo(m_nConnID, objConnInfo);
			if(objConnInfo.getMode() == P2PMJAPIs.M_LAN) {
				m_sMode = "LAN";
				if(AppConst.IS_CONNECT_TEST) {
					String str = String.format("mode= %s", m_sMode);
					System.out.println(str);
					connect_msg+=str;
				}
			}
			else if(objConnInfo.getMode() == P2PMJAPIs.M_P2P) {
				m_sMode = "P2P";
				if(AppConst.IS_CONNECT_TEST) {
					String str = String.format("mode= %s", m_sMode);
					System.out.println(str);
					connect_msg+=str;
				}
			}
			else {
				m_sMode = "RLY";
				if(AppConst.IS_CONNECT_TEST) {
					String str = String.format("mode= %s", m_sMode);
					System.out.println(str);
					connect_msg+=str;
				}
			}
		}
		int nRet;
		if(m_nConnID < 0 || c == null)
			nRet = -99;
		else {
			String sUserPw = view_pwd;
			byte[] bytRnSData = getDataFrom(c, R.raw.rns_cgv);
			if(bytRnSData == null)
				nRet = -99;
			else {
				int timeout = 3000;
				nRet = P2PMJAPIs.p2pmj_Authorize(m_nConnID, bytRnSData, sUserPw, timeout);
				String str;

				if(nRet == 0) {
					isAuth = true;
					str = "  Authentication is OK.";
				}
				else {
					str = String.format("  Failed to Authorize.(%d)", nRet);
				}
				System.out.println(str);
			}
		}

		return nRet;
	}

	/**
	 * Reads the key table from a fixed file path and makes up to five attempts with timeouts of
	 * 1000, 2000, 3000, 4000 and 5000 ms. It returns -99 when not connected.
	 */
	public int authorize() {
		if(m_nConnID >= 0) {
			String sRnSTableFile = "/sdcard/rns_cgv.bin";
			String sUserPw = view_pwd;
			byte[] bytRnSData = getDataFrom(sRnSTableFile);
			int nRet = -1;
			int timeout = 1000;
			for(int ii=1; ii<=5; ii++) {
				nRet = P2PMJAPIs.p2pmj_Authorize(m_nConnID, bytRnSData, sUserPw, timeout*ii);
				if(nRet == 0)
					break;
			}
			String str;
			if(nRet == 0) {
				isAuth = true;
				str = "  Authentication is OK.";
			}
			else {
				str = String.format("  Failed to Authorize.(%d)", nRet);
			}
			System.out.println(str);
			return nRet;
		}
		else
			return -99;
	}

	/**
	 * Returns -99 when not connected, when there is no context or when the resource cannot be
	 * read. Otherwise it makes two attempts, at 7000 and then 14000 ms, and returns the last
	 * result; 0 sets isAuth.
	 */
	public int authorize(Context c) {
		if(m_nConnID < 0 || c == null)
			return -99;

		String sUserPw = view_pwd;
		byte[] bytRnSData = getDataFrom(c, R.raw.rns_cgv);
		if(bytRnSData == null)
			return -99;
		
		int nRet = -1;
		int timeout = 7000;
		for(int ii=1; ii<=2; ii++) {
			if(AppConst.IS_CONNECT_TEST)
				connect_time=System.currentTimeMillis();
			
			nRet = P2PMJAPIs.p2pmj_Authorize(m_nConnID, bytRnSData, sUserPw, timeout*ii);

			if(AppConst.IS_CONNECT_TEST) {
				connect_time=System.currentTimeMillis()-connect_time;
				tutk_time+=connect_time;
				
				connect_msg+=String.format("<br/>Authorize(%d)status= %d, time:%.2f sec, ", ii, nRet, (float)connect_time/1000);
				System.out.println("p2pmj_Authorize(" + ii + ")=" + nRet);
			}
			
			if(nRet == 0)
				break;
		}
		
		String str;
		if(nRet == 0) {
			isAuth = true;
			str = "  Authentication is OK.";
		}
		else {
			str = String.format("  Failed to Authorize.(%d)", nRet);
		}
		System.out.println(str);
		return nRet;
	}

	/**
	 * Reads at most 192 bytes into a zero-filled buffer with a single read, so a shorter resource
	 * leaves trailing zeros. Returns null on a null context or an I/O error.
	 */
	public static byte[] getDataFrom(Context c, int resId) {
		if(c == null)
			return null;

		boolean bHasErr = false;
		Log.i("ju", "Camera::getDataFrom(..); context="+c);
		byte[] binData = new byte[192];
		Arrays.fill(binData, (byte)0);
		try {
			final InputStream fis = c.getResources().openRawResource(resId);
			final BufferedInputStream bis = new BufferedInputStream(fis);
			bis.read(binData);
			if (bis != null) {
				bis.close();
			}
			if (fis != null) {
				fis.close();
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			bHasErr = true;
		} catch (final IOException e) {
			e.printStackTrace();
			bHasErr = true;
		}

		if(bHasErr)
			return null;

		return binData;
	}
	
	/**
	 * Stops at the first zero byte, or uses the whole array when there is none, with the platform
	 * default charset; {'a','b',0,'c'} gives "ab".
	 */
	public static String bytArray2Str(byte[] byts) {
		int iLen = 0;
		for(iLen=0; iLen<byts.length; iLen++) {
			if(byts[iLen] == 0)
				break;
		}
		String str;
		if(iLen == 0)
			str = "";
		else
			str = new String(byts, 0, iLen);
		return str;
	}

	/**
	 * Same 192-byte, zero-filled read as the resource version; returns null when the path is null,
	 * the file does not exist or reading fails.
	 */
	public static byte[] getDataFrom(String sFile) {
		if(sFile == null)
			return null;

		final File tmpFile = new File(sFile);
		if(tmpFile.exists() == false)
			return null;

		boolean bHasErr = false;
		byte[] binData = new byte[192];
		Arrays.fill(binData, (byte)0);
		try {
			final FileInputStream fis = new FileInputStream(sFile);
			final BufferedInputStream bis = new BufferedInputStream(fis);
			bis.read(binData);
			if (bis != null) {
				bis.close();
			}
			if (fis != null) {
				fis.close();
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			bHasErr = true;
		} catch (final IOException e) {
			e.printStackTrace();
			bHasErr = true;
		}

		if(bHasErr)
			return null;

		return binData;
	}


	/**
	 * Up to three attempts with timeouts of 1000, 2000 and 3000 ms. On 0 it parses into the
	 * caller's object, keeps that object as m_DevPara and sets isGetDevPara.
	 */
	public int getDevParameter(P2PMJ_DEVPARAMETER m_objDevPara) {
		if(m_objDevPara == null || m_nConnID < 0)
			return -99;

		byte[] arrPara = new byte[P2PMJ_DEVPARAMETER.STSIZE];
		int timeout = 1000;
		int nRet = -1;
		for(int ii=1; ii<=3; ii++) {
			nRet = P2PMJAPIs.p2pmj_GetDevParameter(m_nConnID, arrPara, arrPara.length, timeout*ii);
			if(nRet == 0)
				break;
		}
		if(nRet == 0) {
			m_objDevPara.parseData(arrPara);
			m_DevPara = m_objDevPara;
			isGetDevPara = true;
		}
		return nRet;
	}
	
	/**
	 * Same as above with a caller-chosen base timeout; 500 gives attempts of 500, 1000 and 1500
	 * ms.
	 */
	public int getDevParameter(P2PMJ_DEVPARAMETER m_objDevPara, int timeout) {
		if(m_objDevPara == null || m_nConnID < 0)
			return -99;

		byte[] arrPara = new byte[P2PMJ_DEVPARAMETER.STSIZE];
		int nRet = -1;
		for(int ii=1; ii<=3; ii++) {
			nRet = P2PMJAPIs.p2pmj_GetDevParameter(m_nConnID, arrPara, arrPara.length, timeout*ii);
			if(nRet == 0)
				break;
		}
		if(nRet == 0) {
			m_objDevPara.parseData(arrPara);
			m_DevPara = m_objDevPara;
			isGetDevPara = true;
		}
		return nRet;
	}

	/**
	 * Refuses parameters whose 6-byte MAC is all zero. On success it updates m_DevPara, which
	 * relies on an earlier successful getDevParameter having set it.
	 */
	public int setDevParameter(P2PMJ_DEVPARAMETER m_objDevPara) {
		if(m_objDevPara == null || m_nConnID < 0)
			return -99;

		int nRet;
		byte[] bytTmp = new byte[6];
		Arrays.fill(bytTmp, (byte)0);
		if(Arrays.equals(m_objDevPara.getMACbytes(), bytTmp)) {
			nRet = -99;
			System.out.println("Please set correct parameters for this device.");
		}
		else {
			byte[] devPara = m_objDevPara.getBytes();
			nRet = P2PMJAPIs.p2pmj_SetDevParameter(m_nConnID, devPara, devPara.length);
			if(nRet == 0)
				m_DevPara.parseData(devPara);
			System.out.println("p2pmj_SetDevParameter(.)="+nRet);
		}


		return nRet;
	}

	/**
	 * Streams over a fixed loopback port, 12345. The reader thread is started before the native
	 * start so its accept is already waiting; if the native start fails, the listener is closed
	 * and the thread dropped.
	 */
	public int startVideo(CamMonitorView videoView) {
		if(m_nConnID < 0)
			return -99;

		// An existing stream is stopped first so its listener releases the port before a new one
		// binds.
		if(m_threadTcp != null)
			stopVideo();

		final int nLocalTcpPort = 12345;
		m_threadTcp = new ThreadCommTcp(videoView);
		int nRet = -99;
		if(m_threadTcp.createLocalTcp(nLocalTcpPort)) {
			m_threadTcp.start();
			nRet = P2PMJAPIs.p2pmj_StartVideo(m_nConnID, nLocalTcpPort, 0);
			System.out.println("p2pmj_StartVideo(...)="+nRet);
			if(nRet < 0) {
				m_threadTcp.stopLocalTcp();
				m_threadTcp = null;
			}
			else {
				m_bStarted = true;
				videoView._hasVideo = true;
			}
		}
		else {
			System.out.println("createLocalTcp fail!");
		}

		return nRet;
	}

	/**
	 * Stops the native stream first, then closes the local sockets and waits for the reader
	 * thread.
	 */
	public void stopVideo() {
		if(m_nConnID < 0)
			return;

		P2PMJAPIs.p2pmj_StopVideo(m_nConnID);
		Log.i("ju", "p2pmj_StopVideo(.)");
		if(m_threadTcp != null) {
			m_threadTcp.stopLocalTcp();
			m_threadTcp = null;
		}
		m_bStarted = false;
	}

	/**
	 * Returns -99 when not connected or when the command is null or empty; otherwise returns the
	 * native send result.
	 */
	public int sendCmd(String cmd) {
		if(m_nConnID < 0)
			return -99;

		int nRet;
		if(cmd == null || cmd.length() <= 0) {
			nRet = -99;
			System.out.println("setDevParameter 'cmmd' is empty.");
		}
		else
			nRet = P2PMJAPIs.p2pmj_SendCmmd(m_nConnID, cmd);

		return nRet;
	}

	/**
	 * Synchronized because the reader thread increments while calculateFPS reads and resets under
	 * the same lock.
	 */
	public synchronized void AddFrameCount() {
		m_nFrmNum++;
	}

	/**
	 * Fires only at exactly 4 zero-FPS intervals and resets the count, so the message is sent once
	 * per run of four.
	 */
	public void LostConnect() {
		if(fps_equal_to_zero_times == 4) {
			m_Handler.sendEmptyMessage(LOST_CONNECT);
			fps_equal_to_zero_times = 0;			
			Log.i("yen", "LostConnect stopVideo");
		}
	}
	
	/**
	 * FormatFPS reads nFPS as hundredths, so 30 frames with nElapseTime 2 gives 1500, shown as
	 * "15.00". A non-positive time or a stopped stream clears the status.
	 */
	public void calculateFPS(int nElapseTime) {
		int nFPS;
		if(nElapseTime <= 0 || m_bStarted == false)
			setStatus("");
		else {
			synchronized (this) {
				nFPS = m_nFrmNum * 100 / nElapseTime;
				m_nFrmNum = 0;
			}
			String strText;
			// Without resolution text the label shows N followed by the online viewer count.
			if(resoText.length() <= 0)
				strText = String.format("N%d @ %s FPS", m_nOnlineNum, FormatFPS(nFPS));
			else
				strText = String.format("%s @ %s FPS", resoText, FormatFPS(nFPS));
			setStatus(strText);
			// A "0.00" string means nFPS was 0, which extends the zero-FPS run that LostConnect
			// watches.
			if(FormatFPS(nFPS).equals("0.00"))
				fps_equal_to_zero_times++;
			else
				fps_equal_to_zero_times = 0;
		}
	}

	/**
	 * Puts a decimal point before the last two digits: 1234 gives "12.34", 56 gives "0.56" and 7
	 * gives "0.07".
	 */
	protected String FormatFPS(int nFPS) {
		StringBuffer sb = new StringBuffer(Long.toString(nFPS));
		int len = sb.length();
		if(len > 2)
			sb.insert(len-2, '.');
		else if(len == 2)
			sb.insert(0, "0.");
		else
			sb.insert(0, "0.0");

		return sb.toString();
	}

	public void setStatus(String strText) {
		status = strText;
	}

	/**
	 * Stops only the local reader and sockets; unlike stopVideo it makes no native stop call and
	 * leaves m_bStarted as it is.
	 */
	public void lanTcpStop() {
		if(m_threadTcp != null) {
			m_threadTcp.stopLocalTcp();
			m_threadTcp = null;
		}
	}

	// inner class
	class ThreadCommTcp extends Thread {
		/**
		 * True until createLocalTcp binds; stopLocalTcp sets it again to end the receive loop.
		 */
		boolean mbStoped = true;
		protected ServerSocket sktListen = null;

		Socket sktClient = null;
		CamMonitorView videoView = null;

		/**
		 * Separate from the outer fields of the same names: iCount is the number of bytes held in
		 * jpgData, and nJpgDataSize is the payload length still expected, 0 while waiting for a
		 * header.
		 */
		LOCAL_PROTO_HEAD objLocalHead = new LOCAL_PROTO_HEAD();
		byte[] bufRecv = new byte[MAXSIZE_RECV_ONE_TIME];
		byte[] jpgData = new byte[MAXSIZE_RECVBUF];
		long nJpgDataSize = 0;
		int iCount = 0;

		public ThreadCommTcp(CamMonitorView videoView2) {
			super();
			videoView = videoView2;
		}

		/**
		 * Waits up to SOCKET_TIMEOUT_ACCEPT for the library to connect; a timeout posts
		 * REFRESH_DISPLAY_FINISH and ends the thread, and so does any I/O error, posting
		 * IO_EXCEPTION.
		 */
		@Override
		public void run() {
			try{
				sktClient = sktListen.accept();
				// The receive buffer is sized to the largest frame the reassembly buffer holds.
				sktClient.setReceiveBufferSize(MAXSIZE_RECVBUF);
				Log.i("ju", "sktClient.getReceiveBufferSize()="+sktClient.getReceiveBufferSize());
				recvLoop:
				while(mbStoped == false) {
					try {
						InputStream is = sktClient.getInputStream();
						// Each read of up to 2048 bytes is appended after iCount. If it would
						// overflow jpgData, the copy throws IndexOutOfBoundsException, and the
						// handler below discards the buffered bytes.
						int nRecvSize = is.read(bufRecv, 0, MAXSIZE_RECV_ONE_TIME);
						// A read of 0 or less, including -1 at end of stream, leaves the loop and
						// ends the thread.
						if(nRecvSize > 0) {
							System.arraycopy(bufRecv, 0, jpgData, iCount, nRecvSize);
							iCount += nRecvSize;

							// Consumes as many complete headers and payloads as are buffered
							// before reading again.
							while(iCount >= LOCAL_PROTO_HEAD.LEN_LOCAL_PROTO_HEAD) {
								if(mbStoped)
									break recvLoop;

								// A header is taken only when no payload is pending and the bytes
								// match the version, an event or video type, zeros in bytes 2 to 7
								// and a zero int at offset 8.
								if(nJpgDataSize==0 && jpgData[0]==LOCAL_PROTO_HEAD.L_PROTO_VER &&
										(jpgData[1]==LOCAL_PROTO_HEAD.L_PROTO_TYPE_EVENT||jpgData[1]==LOCAL_PROTO_HEAD.L_PROTO_TYPE_VDATA) && 
										jpgData[2]==0 && jpgData[3]==0 && jpgData[4]==0 && jpgData[5]==0 && 
										jpgData[6]==0 && jpgData[7]==0 && LOCAL_PROTO_HEAD.byt2Int(jpgData, 8)==0) {

									objLocalHead.parseData(jpgData);
									nJpgDataSize = objLocalHead.getDataLen();
									// Strips the header by shifting the rest to the front, so the
									// payload always starts at index 0.
									iCount -= LOCAL_PROTO_HEAD.LEN_LOCAL_PROTO_HEAD;
									System.arraycopy(jpgData, LOCAL_PROTO_HEAD.LEN_LOCAL_PROTO_HEAD, jpgData, 0, iCount);
									// A length outside 0 to MAXSIZE_RECVBUF goes through the same
									// reset as a buffer overflow.
									if(nJpgDataSize < 0 || nJpgDataSize > MAXSIZE_RECVBUF)
										throw new IndexOutOfBoundsException("frame length " + nJpgDataSize);

								}
								// With no payload pending and no header at the front, the first
								// byte is dropped and the next one is tried.
								else if(nJpgDataSize == 0) {
									iCount--;
									System.arraycopy(jpgData, 1, jpgData, 0, iCount);
									continue;
								}

								// A zero-length payload is delivered with null data; nJpgDataSize
								// stays 0, so the next bytes are parsed as a new header.
								if(nJpgDataSize == 0)
									doLocalData(objLocalHead, null);

								else if(iCount >= nJpgDataSize) {
									// Example: with iCount 5000 and a 4000-byte payload, the frame
									// is handled from jpgData[0..4000) and the remaining 1000
									// bytes are moved to the front.
									doLocalData(objLocalHead, jpgData);

									iCount -= nJpgDataSize;
									System.arraycopy(jpgData, (int)nJpgDataSize, jpgData, 0, iCount);
									nJpgDataSize = 0;
								}

								else
									break;
							}
						}

						else if(nRecvSize <= 0)
							break;
					}
					catch (IndexOutOfBoundsException ioe) {
						// Drops all buffered bytes and the pending length so parsing restarts at
						// the next header; the thread keeps running.
						iCount = 0;
						nJpgDataSize = 0;
						Log.i("ju", " CommTcp.run] IndexOutOfBoundsException,="+ioe.getMessage());
						if(m_Handler != null)
							m_Handler.sendEmptyMessage(INDEX_OUT_OF_BOUNDS_EXCEPTION);
					}
				}
			}
			catch(SocketTimeoutException sote) {
				Log.i("ju", " CommTcp.run] SocketTimeoutException,="+sote.getMessage());
				if(m_Handler != null)
					m_Handler.sendEmptyMessage(REFRESH_DISPLAY_FINISH);
			}
			catch (IOException e) {
				Log.i("ju", " CommTcp.run] IOException,="+e.getMessage());
				if(m_Handler != null)
					m_Handler.sendEmptyMessage(IO_EXCEPTION);
			}

			Log.i("ju", " CommTcp.run] thread exit");
			// Reached on every exit, after either catch, so the view stops reporting video
			// whenever the reader ends.
			videoView._hasVideo = false;

		}

		/**
		 * Dispatches on protocol type and user data ID; only ID 0 of each type is handled, and
		 * others are ignored.
		 */
		private void doLocalData(LOCAL_PROTO_HEAD objLocalHead, byte[] data) {
			int protoType = objLocalHead.getProtoType();
			int dataID = objLocalHead.getUserDataID();

			if(protoType == LOCAL_PROTO_HEAD.L_PROTO_TYPE_EVENT) {	// do Message
				switch (dataID) {
				case 0 : 	// device info
					if(data == null)
						break;
					if(data[0] == LOCAL_PROTO_HEAD.L_PROTO_ENT_ONLINENUM) {
						// The second byte is the online viewer count, read as unsigned 0 to 255.
						m_nOnlineNum = data[1] & 0xFF;
						// isFirstTimes is true after each disconnect, so the count is captured
						// afresh, plus one, and at later events whenever the branches below ask
						// for it.
						if(isFirstTimes) {
							inTwoConnetPass = m_nOnlineNum+1;
							isFirstTimes = false;
						}
						// Trace with a count of 3: inTwoConnetPass is 4, beWrongTimes goes 1, 2, 3
						// with a recapture each time, and on the fourth such event it reaches 4,
						// so video stops, the connection closes and SHOW_LIMIT is posted.
						if(inTwoConnetPass == 4) {
							if(beWrongTimes <= 4) {
								beWrongTimes++;
								inTwoConnetPass--;
								if(beWrongTimes == 4)
									isFirstTimes = false;
								else {
									isFirstTimes = true;
									break;
								}
							}
							videoView.stopVideo();
							m_bStarted = false;
							disconnect();
							m_Handler.sendEmptyMessage(SHOW_LIMIT);
						} else if(inTwoConnetPass >= 3) {
							if(beWrongTimes <= 6) {
								beWrongTimes++;
								inTwoConnetPass--;
								if(beWrongTimes == 6)
									isFirstTimes = false;
								else
									isFirstTimes = true;
							} else {
								videoView.stopVideo();
								m_bStarted = false;
								disconnect();
								m_Handler.sendEmptyMessage(SHOW_LIMIT);
								beWrongTimes = 0;
							}
						}
					}
					else if(data[0] == LOCAL_PROTO_HEAD.L_PROTO_ENT_SESSION_TIMEOUT) {
						// A session timeout stops the view and posts SESSION_TIMEOUT but leaves
						// the connection open.
						videoView.stopVideo();
						m_bStarted = false;
						m_Handler.sendEmptyMessage(SESSION_TIMEOUT);
					}
					else if(data[0] == LOCAL_PROTO_HEAD.L_PROTO_ENT_ABNORMAL_DISCONN) {
						// The test flag swaps SHOW_CONNECT_FAIL for a different message code; both
						// stop the view without disconnecting.
						videoView.stopVideo();
						m_bStarted = false;
						if(AppConst.IS_SESSION_TIMEOUT_TEST)
							m_Handler.sendEmptyMessage(996);
						else
							m_Handler.sendEmptyMessage(SHOW_CONNECT_FAIL);
					} break;
				default :
					break;
				}

			} else if(protoType == LOCAL_PROTO_HEAD.L_PROTO_TYPE_VDATA) {	// do picture
				switch (dataID) {
				case 0 :	// JPG picture
					// A frame is copied only when the view is not decoding and the frame fits its
					// buffer; otherwise it is dropped, but AddFrameCount still counts it for FPS.
					if(videoView.decoding == false && nJpgDataSize <= videoView._imgBuff.length) {
						videoView._imgLen = (int) nJpgDataSize;

						System.arraycopy(jpgData, 0, videoView._imgBuff, 0, (int)nJpgDataSize);
						if(m_Handler != null)
							m_Handler.sendEmptyMessage(REFRESH_DISPLAY);
					}

					AddFrameCount();

					break;

				default :
					break;
				}
			}
		}

		/**
		 * Binds to loopback only and sets the accept timeout; mbStoped is cleared only when both
		 * succeed, and false means the port could not be used.
		 */
		boolean createLocalTcp(int nPort) {
			try {
				sktListen = new ServerSocket();
				sktListen.bind(new InetSocketAddress("127.0.0.1", nPort));
				sktListen.setSoTimeout(SOCKET_TIMEOUT_ACCEPT);
				mbStoped = false;
			}
			catch (SocketException se) {
				Log.i("ju", " createLocalTcp(.)] SocketException,1,="+se.getMessage());
				return false;
			}
			catch (IOException e2) {
				Log.i("ju", " createLocalTcp(.)] IOException,2,="+e2.getMessage());
				return false;
			}

			return true;
		}

		/**
		 * From another thread it shuts down output, then input after 10 ms, so a blocked read
		 * returns. It then joins, which can last up to the accept timeout if no client connected
		 * yet. From the reader thread itself it skips the join and only closes the sockets.
		 */
		void stopLocalTcp() {
			mbStoped = true;
			if(this.isAlive() && this != Thread.currentThread()) {
				try {
					if(sktClient != null) {
						sktClient.shutdownOutput();
						Thread.sleep(10);
						sktClient.shutdownInput();
					}
					try {
						this.join();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} catch (InterruptedException e1) {

					e1.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(sktClient != null) {
				try {
					sktClient.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
				sktClient = null;
			}

			if(sktListen != null) {
				try {
					sktListen.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
				sktListen = null;
			}
		}
	}

	public int getOnlineNum() {
		return m_nOnlineNum;
	}

	public int getConnetPass() {
		return inTwoConnetPass;
	}

	/**
	 * 2048 bytes per read, a 100 KiB reassembly buffer and a 1000 ms accept timeout.
	 */
	static final int MAXSIZE_RECV_ONE_TIME = 1 * 2048;
	static final int MAXSIZE_RECVBUF = 100 * 1024;
	static final int SOCKET_TIMEOUT_ACCEPT = 1000;
	/***
	 * converts 1, 2 or 4 big-endian bytes to an int; other lengths give 0
	 * */
	static final int byteArrayToInt(byte[] byt) {
		int nLen = byt.length;
		int answer = 0;

		// The 0xff mask keeps bytes unsigned: {0xFF} gives 255 and {0x01, 0x02} gives 258.
		if(nLen == 1) {
			answer = byt[0] & 0xff;
		}
		else if(nLen == 2) {

			answer = (byt[0] & 0xff) << 8;
			answer = answer | ((byt[1] & 0xff));
		}
		else if(nLen == 4) {

			answer =  (byt[0] & 0xff) << 24;
			answer = answer | ((byt[1] & 0xff) << 16);
			answer = answer | ((byt[2] & 0xff) << 8);
			answer = answer | ((byt[3] & 0xff));
		}

		return answer;
	}

	/**
	 * Result codes passed to IRegisterP2PMJListener.refreshSessionInfo by getDeviceStatus.
	 */
	public static final int SESSION_INFO_SEARCH_ONLINE = 1001;
	public static final int SESSION_INFO_SEARCH_OFFLINE = 1002;
	/**
	 * 120000 ms between LAN searches.
	 */
	public static final int TIME_SPAN_TWICE_SEARCH_ms = 2 * 60 * 1000;

	private List<IRegisterP2PMJListener> m_P2PMJListeners;
	private ThreadSearchDev m_threadSearchDev;
	private ThreadDownloadFile m_threadDownloadFile;
	public  static  Downloader downloadfile;

	/**
	 * Duplicates are ignored, so each listener is told at most once per status report.
	 */
	public void registerIOTCListener(IRegisterP2PMJListener listener) {
		synchronized (m_P2PMJListeners) {
			if (!m_P2PMJListeners.contains(listener))
				m_P2PMJListeners.add(listener);
		}
	}

	public void unregisterIOTCListener(IRegisterP2PMJListener listener) {
		synchronized (m_P2PMJListeners) {
			if (m_P2PMJListeners.contains(listener))
				m_P2PMJListeners.remove(listener);
		}
	}

	/**
	 * At most one search thread per camera; the thread clears the field when it ends, so a later
	 * call can start another.
	 */
	public void startSearch() {
		if (m_threadSearchDev == null) {
			m_threadSearchDev = new ThreadSearchDev();
			m_threadSearchDev.start();
		}
	}

	/**
	 * Blocks until a running search has finished its status report, then clears the field.
	 */
	public void stopSearch() {
		ThreadSearchDev threadSearchDev = m_threadSearchDev;
		if(threadSearchDev != null)
			threadSearchDev.stopThread();
		if (threadSearchDev != null && threadSearchDev.isAlive())
		{
			try {
				threadSearchDev.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_threadSearchDev = null;
		}
	}

	/**
	 * Empty arguments are ignored, and so is any call made while a download thread for this camera
	 * is still running.
	 */
	public void startDownloadFile(String dir, String file) {
		if(dir.length() == 0 || file.length() == 0)
			return;


		if (m_threadDownloadFile == null) {
			m_threadDownloadFile = new ThreadDownloadFile();
			m_threadDownloadFile.dir = dir;
			m_threadDownloadFile.file = file;
			m_threadDownloadFile.start();
		}

	}

	/**
	 * Runs once per start: it queries the server addresses only when all four are empty,
	 * serialized across instances, then reports device status.
	 */
	private class ThreadSearchDev extends Thread {
		private volatile boolean m_bIsRunning = false;

		public void stopThread() {
			m_bIsRunning = false;
		}

		@Override
		public void run() {
			m_bIsRunning = true;
			if(local_p2pserv.length() == 0 && local_relayserv.length() == 0
					&& local_p2pserv2.length() == 0 && local_relayserv2.length() == 0) {
				System.out.println("ThreadSearchDev, will call p2pmj_QueryDevice(..)");
				synchronized (m_synchForp2pmj_QueryDevice) {
					getLocalServer();
				}
			}

			getDeviceStatus();
			m_threadSearchDev = null;
		}
	}
	
	/**
	 * The static lock serializes downloads across all cameras; the static downloadfile points to
	 * the active Downloader only while one runs and is null otherwise.
	 */
	private class ThreadDownloadFile extends Thread {
		String dir = "";
		String file ="";

		@Override
		public void run() {
			
			synchronized (m_synchDownloadFile) {
				downloadfile = new Downloader();
				downloadfile.DownloadFromUrl(dir, file);
				downloadfile = null;
			}
			m_threadDownloadFile = null;
		}
	}
}
