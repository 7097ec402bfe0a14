/*
 * Holds a camera's device settings as fields that mirror a fixed 512-byte record. parseData splits
 * a received record into the fields, and getBytes packs them back in the same order. The getters
 * decode addresses, ports and flag bits from the fields, testing bits of cnfa, cnfb and cnfc
 * against the masks declared here. setFreq and setUserPwd change fields in place. The constructor
 * allocates every array field, so getters can run before any parse and then decode all-zero
 * fields.
 */
package com.tutk.mjpeg;

public class  P2PMJ_DEVPARAMETER
{
	public static final int STSIZE= 512;
	/**
	 * The (byte) casts turn these values into negative ints (0xE0 becomes -32), so the compression
	 * ratios equal the signed byte cmpRatio.
	 */
	public static final int DP_CMPRATIO_0 		=(byte)0xE0; 
	public static final int DP_CMPRATIO_1 		=(byte)0x89;
	public static final int DP_CMPRATIO_2 		=(byte)0x59;
	public static final int DP_CMPRATIO_3 		=(byte)0x39;
	public static final int DP_CMPRATIO_4 		=(byte)0x29;
	public static final int DP_CNFA_ENVI0 		=(byte)0x10;
	public static final int DP_CNFA_ENVI1 		=(byte)0x20;
	public static final int DP_CNFA_LIGHT_NIGHT	=(byte)0x08;
	public static final int DP_CNFA_PIX_640 	=0x80;
	public static final int DP_CNFA_PIX_320 	=(byte)0x40;
	public static final int DP_CNFA_PIX_MASK 	=0xC0;
	public static final int DP_CNFB_DHCP_EN 	=0x80;
	public static final int DP_CNFC_MIRROR 		=(byte)0x40;
	public static final int DP_CNFC_FLIP		=0x80;
	public static final int DP_CNFC_P2P_DIS		=(byte)0x08; // disable P2P
	public static final int DP_CNFC_UPNP_EN		=(byte)0x04; // 1: enable UPnP function
	
	/* For Config Password */
	public static final int CONFIG_FACTS_BASE = 101;	
	public static final int CONFIG_AUTH_BASE = 256;
	
	byte[] 	mac;		 
	byte[] 	localhttpport;
	byte[] 	ip;
	byte[]  gw;
	byte[]  subnet;
	byte[]  dnsip1;
	byte[]  dnsip2;
	byte[]  reserveip;  		
	byte[] 	reserveds;	  
	byte 	dscp;
	byte 	regtimer;
	byte 	cnfd;
	byte[] 	udpport;
	byte 	fpsctl; 		   
	byte 	fpsctl2;  
	byte 	reserve2;
	byte 	cnfc;   				  
	byte 	cmpRatio;			 
	byte 	stroffset;  
	byte 	cnfa;				  
	byte 	cnfb;  
	/**
	 * The last 465 bytes of the record; the 47 bytes of fixed fields before it bring the total to
	 * 512. setUserPwd writes bytes 256–271 of this buffer.
	 */
	byte [] strbuf;
	
	public P2PMJ_DEVPARAMETER(){
		mac = new byte[6];
		localhttpport= new byte[2];
		ip=new byte[4];
		gw=new byte[4];
		subnet=new byte[4];
		dnsip1=new byte[4];
		dnsip2=new byte[4];
		reserveip=new byte[4];
		reserveds=new byte[2];  
		udpport =new byte[2];
		strbuf=new byte[465];
	}

	/* Parse the data sent from Camera */
	public void parseData(byte[] bsts)
	{
		// A record of any other length is ignored without error, and every field keeps its value;
		// a null array throws NullPointerException here.
		if(bsts.length == STSIZE)
		{
			// nPos advances by each field's length: the nine arrays fill bytes 0–33, dscp,
			// regtimer and cnfd 34–36, udpport 37–38, the eight single bytes 39–46, and strbuf
			// 47–511.
			int nPos = 0;
		
			System.arraycopy(bsts,  nPos,  mac, 0, mac.length );		nPos += mac.length;
			System.arraycopy(bsts,  nPos,  localhttpport, 0,  localhttpport.length );    nPos += localhttpport.length;
			System.arraycopy(bsts,  nPos,  ip, 0,  ip.length );			nPos += ip.length;
			System.arraycopy(bsts,  nPos,  gw, 0,  gw.length );	    	nPos += gw.length;
			System.arraycopy(bsts,  nPos,  subnet,0,  subnet.length );   nPos += subnet.length;
			System.arraycopy(bsts,  nPos,  dnsip1,0,  dnsip1.length );  nPos += dnsip1.length;
			System.arraycopy(bsts,  nPos,  dnsip2,0,  dnsip2.length );  nPos += dnsip2.length;
			System.arraycopy(bsts,  nPos,  reserveip,0,  reserveip.length );   nPos += reserveip.length;
			System.arraycopy(bsts,  nPos,  reserveds,0,  reserveds.length);	nPos += reserveds.length;
		
			dscp= bsts[nPos];		nPos ++;
			regtimer= bsts[nPos];   nPos ++;
			cnfd= bsts[nPos];		nPos ++;
		
			System.arraycopy(bsts,  nPos,  udpport,0,  udpport.length );			nPos += udpport.length;
			fpsctl= bsts[nPos];  nPos ++;
			fpsctl2= bsts[nPos];  nPos ++;
			reserve2= bsts[nPos];	 nPos ++;
			cnfc=bsts[nPos];	 nPos ++;
			cmpRatio=bsts[nPos];	 nPos ++;
			stroffset=bsts[nPos];	 nPos ++;
			cnfa=bsts[nPos];	 nPos ++;
			cnfb=bsts[nPos];	 nPos ++;
			System.arraycopy(bsts,  nPos,  strbuf,0,  465 );	 
		}
	}
	
	/* Get stream data */
	public byte[] getBytes()
	{
		// Writes in exactly the order parseData reads, so parseData(getBytes()) restores the same
		// field values; a new field must go at the same offset in both methods.
		byte[] bsts = new byte[STSIZE];
		int nPos = 0;
		
		System.arraycopy( mac, 0, bsts, nPos, mac.length );		nPos += mac.length;
		System.arraycopy( localhttpport, 0, bsts, nPos, localhttpport.length );		nPos += localhttpport.length;
		System.arraycopy( ip, 0, bsts, nPos, ip.length );		nPos += ip.length;
		System.arraycopy( gw, 0, bsts, nPos, gw.length );		nPos += gw.length;
		System.arraycopy( subnet, 0, bsts, nPos, subnet.length );		nPos += subnet.length;
		System.arraycopy( dnsip1, 0, bsts, nPos, dnsip1.length );		nPos += dnsip1.length;
		System.arraycopy( dnsip2, 0, bsts, nPos, dnsip2.length );		nPos += dnsip2.length;
		System.arraycopy( reserveip, 0, bsts, nPos, reserveip.length );		nPos += reserveip.length;
		System.arraycopy( reserveds, 0, bsts, nPos, reserveds.length );		nPos += reserveds.length;
		
		bsts[nPos] = dscp;	  nPos += 1;
		bsts[nPos] = regtimer;nPos += 1;
		bsts[nPos] = cnfd;	  nPos += 1;
		
		System.arraycopy( udpport, 0, bsts, nPos, udpport.length );		nPos += udpport.length;
		bsts[nPos] = fpsctl;	 nPos += 1;
		bsts[nPos] = fpsctl2;	 nPos += 1;
		bsts[nPos] = reserve2;  	 nPos += 1;
		bsts[nPos] = cnfc;	 nPos += 1;
		bsts[nPos] = cmpRatio; nPos += 1;
		bsts[nPos] = stroffset;   nPos += 1;
		bsts[nPos] = cnfa;		 nPos += 1;
		bsts[nPos] = cnfb;		 nPos += 1;
		System.arraycopy( strbuf,  0,  bsts, nPos, 465 );
				
		return bsts;
	}
	
	/* Get MAC address */
	public byte[] getMACbytes()
	{
		// Returns the internal array itself, so a caller's changes to it show up in later getBytes
		// output.
		return this.mac;
	}
	
	/* Get IP address */
	public String getIP()
	{
		// Masking with 0xFF reads each signed byte as 0–255, so (byte)0xC0, which is -64, prints
		// as 192.
		return String.format("%d.%d.%d.%d", ip[0]&0xFF, ip[1]&0xFF, ip[2]&0xFF, ip[3]&0xFF);
	}
	
	/* Get Subnet Mask */
	public String getSubnetMask()
	{
		return String.format("%d.%d.%d.%d", subnet[0]&0xFF, subnet[1]&0xFF, subnet[2]&0xFF, subnet[3]&0xFF);
	}
	
	/* Get Gateway */
	public String getGateway()
	{
		return String.format("%d.%d.%d.%d", gw[0]&0xFF, gw[1]&0xFF, gw[2]&0xFF, gw[3]&0xFF);
	}
	
	/* Get First DNS IP */
	public String getDNS1()
	{
		return String.format("%d.%d.%d.%d", dnsip1[0]&0xFF, dnsip1[1]&0xFF, dnsip1[2]&0xFF, dnsip1[3]&0xFF);
	}
	
	/* Get Second DNS IP */
	public String getDNS2()
	{
		return String.format("%d.%d.%d.%d", dnsip2[0]&0xFF, dnsip2[1]&0xFF, dnsip2[2]&0xFF, dnsip2[3]&0xFF);
	}

	/* Get UDP Port */
	public int getUdpPort()
	{
		// Big-endian: the first byte is the high byte, so {0x1F, 0x90} gives 0x1F90 = 8080.
		return (((udpport[0]& 0xFF)<<8)|(udpport[1]& 0xFF)); 
	}

	/* Get HTTP Config Port */
	public int  getHttpPort()
	{
		return (((localhttpport[0]&0xFF)<<8)|(localhttpport[1]&0xFF));
	}
	
	/* Check if the DHCP is enabled */
	public boolean isEnableDHCP()
	{
		boolean bDHCP = false;
		
		// cnfb is sign-extended to int, but bit 0x80 survives the promotion, so a stored
		// (byte)0x80 (-128 as int 0xFFFFFF80) still tests as set.
		if ((cnfb & DP_CNFB_DHCP_EN) != 0)
			bDHCP = true;
		
		return bDHCP;
	}

	/* Check if the P2P is enabled */
	public boolean isEnableP2P()
	{
		// A set bit means P2P is disabled, so the result starts as true and the bit turns it off.
		boolean bP2P = true;
		
		if ((cnfc & DP_CNFC_P2P_DIS) != 0)
			bP2P =false;
		
		return  bP2P;
	}
	
	/* Check if the UPnP is enabled */
	public boolean isEnableUPnP()
	{
		boolean bUPnP = false;
		
		if ((cnfc & DP_CNFC_UPNP_EN) == DP_CNFC_UPNP_EN)
			bUPnP = true;
		
		return  bUPnP;
	}
	
	/* Get the environment info */
	public String getEnv()
	{
		String sENV;
		if( (cnfa&DP_CNFA_ENVI1)== DP_CNFA_ENVI1 ) 
			sENV="Outdoor";
		else 
			sENV="Indoor";
		
		return sENV;
	}
	
	/* Get the resolution info */
	public String getReso()
	{
		String sRes;
		
		// The 640 bit is tested first, so a byte with both 0x80 and 0x40 set reports 640*480; with
		// neither set the result falls back to 160*120.
		if( (cnfa & DP_CNFA_PIX_640 )== DP_CNFA_PIX_640 )
			sRes="640*480";
		else if( (cnfa&DP_CNFA_PIX_320)== DP_CNFA_PIX_320 )
			sRes="320*240";
		else 
			sRes="160*120";
			  
		return sRes;
	}
	
	/* Get the quality info */
	public String getQuality()
	{
		String sQuality ="";
		
		// The case labels are the signed byte values of the constants, so they match cmpRatio
		// directly; any other ratio, including the initial 0, leaves the empty string.
		switch (cmpRatio)
		{
			case DP_CMPRATIO_0:
				sQuality="Lowest";
				break;
						
			case DP_CMPRATIO_1:
				sQuality="Low";
				break;
						
			case DP_CMPRATIO_2:
				sQuality="Middle";
				break;
						
			case DP_CMPRATIO_3:
				sQuality="Higher";
				break;
						
			case DP_CMPRATIO_4:
				sQuality="Highest";
				break;
					
		}
		
		return sQuality;			
	}
	
	/* Get the frequency info */
	public String getFreq()
	{
		String sFreq;
		
		// Bit 0x10 of cnfa selects 60Hz; setFreq writes the same bit.
		if( (cnfa & DP_CNFA_ENVI0) == DP_CNFA_ENVI0 )
			sFreq="60Hz";
		else 
			sFreq="50Hz";
	    
		return sFreq;
	}
	
	/* Check if the frame is flipped */
	public boolean isFlip()
	{
		boolean bFlip = false;
		
		if( (cnfc & DP_CNFC_FLIP) == DP_CNFC_FLIP )
			bFlip =true;
		
		return bFlip;
	}
	
	/* Check if the frame is mirrored */
	public boolean isMirror()
	{
		boolean bMirror =false;
		
		if( (cnfc & DP_CNFC_MIRROR) == DP_CNFC_MIRROR )
			bMirror =true;

		return bMirror;
	}
	
	/* Check if the Enhance Night is enabled */
	public boolean isEnhanceNight()
	{
		boolean bEnhanceNight = false;
		
		if( (cnfa & DP_CNFA_LIGHT_NIGHT) == DP_CNFA_LIGHT_NIGHT )
			bEnhanceNight = true;

		return bEnhanceNight;
	}
	
	/* 
	 * Set Frequency
	 *	 nFreq: 0: 50Hz 	1: 60Hz
	 */
	public void setFreq(int nFreq)
	{
		// The compound operators narrow the int result back to byte and change only bit 0x10; an
		// nFreq other than 0 or 1 leaves cnfa as it is.
		if( nFreq == 1 )
			cnfa |= DP_CNFA_ENVI0;
		else if( nFreq == 0 )
			cnfa &= ~DP_CNFA_ENVI0;
	}
	
	/* 
	 * Set UserPWD
	 *	 Returns -1 if the value is null or longer than 16 characters.
	 */
	public int setUserPwd(String sUserPwd)
	{
		int nRet = 0;
		
		if( sUserPwd == null || sUserPwd.length() >16 )
			nRet = -1;		
		else
		{
			// String.getBytes() encodes with the platform default charset.
			byte[] bytUserPwd = sUserPwd.getBytes();
			
			// Clears the 16-byte field, then copies into strbuf from offset 256 onward.
			java.util.Arrays.fill( strbuf, CONFIG_AUTH_BASE, CONFIG_AUTH_BASE + 16, (byte) 0 );
			System.arraycopy( bytUserPwd, 0, strbuf, CONFIG_AUTH_BASE, bytUserPwd.length );		
		}
		
		return nRet;
	}
}
