/*
 * Decodes a 16-byte local protocol header: byte 1 is the protocol type, bytes 8–11 are the user
 * data ID and bytes 12–15 are the payload length, both little-endian. Byte 0 is not read, so ver
 * keeps its default.
 */
package com.tutk.mjpeg;

public class LOCAL_PROTO_HEAD {

	public static final int LEN_LOCAL_PROTO_HEAD =16 ;
	
	//协议类型
	public static final int L_PROTO_TYPE_EVENT = 1 ; 	//标识：消息包
	public static final int L_PROTO_TYPE_VDATA = 2 ; 	//标识：数据包
	
	//事件类型
	public static final int L_PROTO_ENT_ONLINENUM = 1 ; 	//标识：在线终端数量
	public static final int L_PROTO_ENT_SESSION_TIMEOUT = 2 ; 	//标识：认证超时
	public static final int L_PROTO_ENT_ABNORMAL_DISCONN = 3 ; 	//标识：会创建的异常断开的原因
	
	static public final int L_PROTO_VER = 1 ; 
	byte ver = L_PROTO_VER ;
	byte protoType = 0 ;
	long userDataID = 0 ;
	long dataLen = 0 ;
	
	// little-endian 4-byte integer
	public static int byt2Int(byte[] b, int off ){
		// The bytes 0x10 0x00 0x00 0x00 give 16. The highest byte is shifted into the sign bit.
		return ( b[off] & 0xFF ) | ( ( b[off+1] & 0xFF) << 8 ) | 
		( ( b[off+2] & 0xFF) << 16 ) | ( ( b[off+3] & 0xFF) << 24 ) ;
	}
	
	/**
	 * rcv must hold at least 16 bytes.
	 */
	public void parseData(byte[] rcv) {
		
		protoType = rcv[1] ;
		userDataID = byt2Int(rcv, 8);
		dataLen = byt2Int(rcv, 12) ;

	}


	public byte getProtoType() {
		return protoType ;
	}

	public int getUserDataID() {
		return (int)userDataID ;
	}


	public long getDataLen() {
		return dataLen ;
	}

}
