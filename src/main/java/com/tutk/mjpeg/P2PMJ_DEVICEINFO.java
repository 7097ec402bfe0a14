/*
 * Device record returned by p2pmj_GetAllDevicesInLAN. Its fields are byte arrays, which the
 * getters turn into strings by cutting at the first zero byte.
 */
package com.tutk.mjpeg;

public class P2PMJ_DEVICEINFO {
	byte[] strDevId = null;
	byte[] strDevPw = null;
	byte[] strUserPw = null;
	byte[] ipInLAN = null;
	byte[] mac = null;
	byte[] firmVer = null;
	int udpPort = 0;
	int httpPort = 0;
	
	public void reset() {		
		strDevId = null;
		strDevPw = null;
		strUserPw = null;
		ipInLAN = null;
		mac = null;
		firmVer = null;
		udpPort = 0;
		httpPort = 0;
	}
	
	/**
	 * A leading zero gives "". Otherwise the bytes before the first zero are decoded with the
	 * platform charset.
	 */
	private String getStrFrom(byte[] src) {
		int iLen = 0;
		
		for (iLen = 0; iLen < src.length; iLen++)
			if (src[iLen] == 0)
				break;
		
		if (iLen == 0)
			return "";
		else
			return new String(src, 0, iLen);		
	}
	
	/**
	 * A null field gives "", so callers never see null.
	 */
	public String getDevId() {
		if (strDevId != null)
			return getStrFrom(strDevId);
		else 
			return "";
	}
	
	public String getDevPw() {
		if (strDevPw != null)
			return getStrFrom(strDevPw);
		else 
			return ""; 
	}
	
	public String getUserPw() {
		if (strUserPw != null)
			return getStrFrom(strUserPw);
		else 
			return "";		
	}
	
	public String getIPinLAN() {
		if (ipInLAN != null)
			return getStrFrom(ipInLAN);
		else 
			return ""; 
		
	}
	
	public String getMAC() {
		if (mac != null)
			return getStrFrom(mac);
		else 
			return ""; 
	}
	
	/**
	 * Only the first byte is used, read as unsigned. 0xFF gives 255, and a null array gives 0.
	 */
	public int getFirmVer() {
		if (firmVer != null)
			return firmVer[0] & 0xff;
		else 
			return 0; 
	
	}
}
