package com.torrovel;

import android.graphics.Bitmap;

/**
 * Callbacks from the native library carrying frames, session info and video info, each keyed by
 * camera name.
 */
public interface IRegisterP2PMJListener {
	/*
	 * Native Lib回调更新视频帧
	 */
	public void refreshFrame(String camName, int ch, Bitmap bmp);
	
	/*
	 * Native Lib回调更新Session信息
	 */
	public void refreshSessionInfo(String camName, int resultCode, String strSessionInfo);
	/**
	 * 
	 * @param camName -camera name
	 * @param openChannel -cameraLocalServer
	 */
	public void updateCameraLocalServ(String camName, int openChannel);
	
	/*
	 * Native Lib回调更新视频信息
	 */
	public void refreshVideoInfo(String camName, int ch, String strVideoInfo);
}
