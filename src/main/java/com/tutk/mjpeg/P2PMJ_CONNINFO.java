/*
 * Connection details filled by p2pmj_GetConnInfo, with the remote IP kept as NUL-terminated bytes.
 */
package com.tutk.mjpeg;

public class P2PMJ_CONNINFO {
	byte mode = 0 ;
	int nRemotePort = 0 ;
	byte sRemoteIP[] = new byte[16] ;
	
	public String getRemoteIP() {
		int iLen = 0 ;
		
		// Stops at the first zero byte, or after all 16.
		for ( iLen=0; iLen<sRemoteIP.length; iLen++ )
			if ( sRemoteIP[iLen] == 0 )
				break ;

		if ( iLen == 0 )
			return "" ;
		else
			return new String(sRemoteIP, 0, iLen);
	}

	public int getRemotePort() {
		return nRemotePort ;
	}

	public byte getMode() {
		return mode ;
	}

}
