/*
 * Holds a device's status: a 20-byte ID buffer, a NAT type, a login time and a version number,
 * which read-only getters return; the constructor zeroes all of them.
 */
package com.tutk.mjpeg;

public class P2PMJ_DEV_STATUS
{
	byte[] 	sDevID;
	int 	NAT_type;
	long 	LoginTime;
	int 	FVersion;
	
	public P2PMJ_DEV_STATUS()
	{
		sDevID = new byte[20];
		NAT_type = 0;
		LoginTime = 0l;
		FVersion = 0;
	}
	
	public String  getDevID()
	{
		String str;
		int iLen = 0 ;
		
		// Stops at the first zero byte or after 20 bytes, so an ID that fills the buffer needs no
		// terminator.
		for (iLen = 0 ; iLen<sDevID.length && sDevID[iLen] != 0 ;  iLen++) ;
		
		if (iLen == 0)
			str = "";
		else
			str = new String( sDevID, 0,iLen);		
		
		return str;
	}
	
	public int  getNATtype()
	{
		return NAT_type;
	}
	
	public long  getLoginTime()
	{
		return LoginTime;
	}
	
	public int  getFVersion()
	{
		return FVersion;
	}
}
