/*
 * Shows a camera's JPEG video stream on an Android SurfaceView and saves the last shown frame to a
 * file. The surface callbacks record whether the surface exists and, on each size change, work out
 * the video rectangle, with a 4:3 letterbox or pillarbox when the aspect flag is on. Each drawPic
 * call decodes one frame, either from the shared _imgBuff or from its arguments. It then applies
 * the camera's orientation settings, can burn in a timestamp, draws the frame with black bars
 * under the view's lock, and keeps the bytes and the last transformed bitmaps for saveImage.
 * Touches switch full-screen mode through the hosting activity, and newFrame paces relay sessions.
 */
package com.torrovel;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.braroza.plugcam.R;
import com.tutk.mjpeg.P2PMJAPIs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The camera given to setCamera supplies the orientation and overlay flags (m_DevPara, arrange,
 * dateOnOff), and this view writes resolution text back into it.
 */
public class CamMonitorView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Hosting context; onTouchEvent casts it to MyCameraView and updateResoText reads string
	 * resources through it.
	 */
	Context mainActivity = null;
	private Camera camera;
	SurfaceHolder surHolder = null;
	Canvas videoCanvas = null;
	private final Paint paint = new Paint();
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; both drawPic overloads do nothing
	 * while it is false.
	 */
	boolean bSurCreated = false;
	boolean bAspectRatio = true;
	/**
	 * Last surface size; starting at 1x1 makes the first real surfaceChanged call recompute
	 * rectVideo.
	 */
	int vWidth = 1, vHeight = 1;
	/**
	 * Width in pixels of the last decoded frame, before any rotation; read by updateResoText and
	 * newFrame.
	 */
	int imgWidthReal = 0;
	String resoText = "";
	/**
	 * Set by a successful startVideo or by passVideo, cleared by a failed startVideo or stopVideo;
	 * while false, drawPic paints a grey placeholder instead of decoding.
	 */
	boolean _hasVideo = false;
	int nConnType = 0;
	/**
	 * Target area for frames that are not turned a quarter, in surface coordinates; written by
	 * surfaceChanged and read by drawPic while holding the view's monitor.
	 */
	Rect rectVideo = new Rect( 0, 0, 1, 1 );
	boolean bFullScreen = false;
	/**
	 * Set by surfaceChanged when the 4:3 box is pillarboxed (bars at the sides) rather than
	 * letterboxed (bars above and below).
	 */
	boolean bWideScreen = false;
	/**
	 * True while drawPic() copies and decodes a frame.
	 */
	boolean decoding = false;
	
	/**
	 * 102400 bytes; _imgLen must stay within this, or the copy in drawPic throws and that frame is
	 * dropped by the catch-all.
	 */
	final static int MAX_FRAMEBUF = 100*1024;
	/**
	 * Holds the frame drawPic() decodes; only the first _imgLen bytes are used.
	 */
	byte[] _imgBuff = new byte[MAX_FRAMEBUF];
	int _imgLen = 0;
	
	final static int MAX_FRAMEBUF_READONCE = 2*1024;

	/**
	 * Bytes of the last frame that made it through drawing; saveImage writes these directly for
	 * arrange 0 without the date overlay.
	 */
	byte[] _imgBuffDisp = new byte[MAX_FRAMEBUF];
	int _imgLenDisp = 0;

	/**
	 * Last timestamped frame and last transformed frame, kept so that saveImage can re-encode one
	 * of them as JPEG.
	 */
	Bitmap bmpWithDate = null;
	Bitmap dstbmp = null;
	
	/**
	 * Layout constructor; keeps the context and registers this view as its own surface callback,
	 * so drawing waits for surfaceCreated.
	 */
	public CamMonitorView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		
		mainActivity = context;
		
		Log.i( "ju", "CamMonitorView::CamMonitorView(.); context="+context );
		
		surHolder = getHolder();
		surHolder.addCallback( this );
	}
	
	/**
	 * Must precede connCam, disConnCam, stopVideo and any drawing with video, which all
	 * dereference camera directly.
	 */
	public void setCamera( Camera cam )
	{
		camera = cam;
	}
	
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		Log.i( "ju", "CamMonitorView::surfaceChanged(.):New, width="+width+",height="+height );
		// The rectangle is recomputed only when the size changes, so toggling bFullScreen alone
		// leaves it as it was until a different size arrives.
		if( vWidth!=width || vHeight!=height )
		{
			vWidth = width;
			vHeight = height;
			
			// Takes the same monitor as the drawing block in drawPic, so drawing does not see a
			// half-updated rectangle.
			synchronized( this )
			{
				rectVideo.set( 0, 0, width, height );
				if( bAspectRatio )
				{
					if( bFullScreen )
					{
						// Full screen: the height becomes 4/3 of the width, centred vertically; a
						// surface 1080 wide and 1920 tall gives height 1440 and offset 240, so
						// rows 240 to 1680.
						rectVideo.bottom = width*4/3;
						rectVideo.offset( 0, (height-rectVideo.bottom)/2 );
					}
					else
					{
						
						// Normal: a 4:3 box across the full width, e.g. 1080x1920 gives height 810
						// and offset 555, so rows 555 to 1365; if that is taller than the surface,
						// the width is narrowed instead.
						rectVideo.bottom = width*3/4;
						if( rectVideo.bottom <= height )
						{
							rectVideo.offset( 0, (height-rectVideo.bottom)/2 );
							bWideScreen = false;
						}
						else
						{
							// Example 1920x1080: 1920*3/4 = 1440 exceeds 1080, so the width
							// becomes 1080*4/3 = 1440, centred with offset 240, columns 240 to
							// 1680.
							rectVideo.right = height*4/3;
							rectVideo.offset( (width-rectVideo.right)/2, 0 );
							bWideScreen = true;
						}
					}
				}
			}
			// Stores the height for getVideoSavedHeight; onTouchEvent also fills it if it is still
			// 0.
			rectButtomBuff = rectVideo.bottom;
		}
		// Repaints at once with the new layout from whatever _imgBuff holds.
		drawPic();
		
		updateResoText();
	}
	
	/**
	 * Bottom edge of rectVideo, which includes the vertical offset: 1365 rather than 810 in the
	 * portrait example above.
	 */
	public int getVideoHeight()
	{
		return rectVideo.bottom;
	}
	int rectButtomBuff = 0;
	
	public int getVideoSavedHeight()
	{
		return rectButtomBuff;
	}
	
	/**
	 * Right edge of rectVideo, so a pillarboxed box reports offset plus width, e.g. 1680 rather
	 * than 1440.
	 */
	public int getVideoWidth()
	{
		return rectVideo.right;
	}
	
	public void surfaceCreated( SurfaceHolder holder )
	{
		Log.i( "ju", "CamMonitorView::surfaceCreated(.)" );
		bSurCreated = true;
	}
	
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		Log.i( "ju", "CamMonitorView::surfaceDestroyed(.)" );
		bSurCreated = false;
	}
	
	/**
	 * Returns the camera's connect result unchanged.
	 */
	public int connCam()
	{
		return camera.connect();
	}
	
	public void disConnCam()
	{
		camera.disconnect();
	}
	
	/**
	 * Returns -99 when no camera is set, otherwise the camera's own result; a negative result
	 * keeps the grey placeholder on screen.
	 */
	public int startVideo()
	{
		int nRet;
		if( camera==null )
			nRet = -99;
		else
		{
			nRet = camera.startVideo( this );
			if( nRet < 0 )
			{
				_hasVideo = false;
			}
			else
			{
				_hasVideo = true;
				
			}
		}
		return nRet;
	}
	
	/**
	 * Clears _hasVideo, so later draws show the placeholder.
	 */
	public void stopVideo()
	{
		Log.i( "ju", " createLocalTcp(.)] cam stopvideo" );
		camera.stopVideo();
		_hasVideo = false;
	}


	/**
	 * Draws the frame held in _imgBuff. Decoding happens outside the lock; then the canvas is
	 * locked, the frame is transformed and drawn, and the canvas is posted in a finally. Only a
	 * pass that completes the canvas block copies its bytes to _imgBuffDisp for saveImage.
	 */
	protected void drawPic()
	{
		try
		{
	        // A NullPointerException, for example from an unset camera or a null canvas, is
	        // swallowed without a log; any other exception is printed.
	        try {
	          	decoding = true;
	          	
	          	// Works on a fresh copy, so what is decoded and later kept in _imgBuffDisp does
	          	// not change if _imgBuff is rewritten after this point.
	          	byte[] img = new byte[MAX_FRAMEBUF];
	          	System.arraycopy( _imgBuff, 0, img, 0, _imgLen );
	          	int imgLen = _imgLen;

		    	if ( bSurCreated == true  )
		    	{
					Bitmap bitmap = null;
		    		if( _hasVideo )
		    		{
		    			// A buffer that does not decode returns here before the canvas is locked,
		    			// so the previous picture stays on screen and _imgBuffDisp is unchanged.
		    			bitmap = BitmapFactory.decodeByteArray( img, 0, imgLen );
						if( bitmap==null )
						{
							decoding = false;
							return;
						}
		    		}
		    		
		    		decoding = false;
		    		
					synchronized( this )
					{
						// lockCanvas returns null while the surface is not ready; the first draw
						// call then throws a NullPointerException, and the finally skips the
						// unlock.
						videoCanvas = surHolder.lockCanvas( null );
						try
						{
					
						if( _hasVideo )
						{
							imgWidthReal = bitmap.getWidth();
							
							 // Labels the frame by width band: 352 wide gives 320x240 and 176
							 // gives 160x120; updateResoText can overwrite this with its own text.
							 if( imgWidthReal >= 640 )
							 {
								camera.resoText = "640x480";
							}
							else if( imgWidthReal >= 320 )
							{
								camera.resoText = "320x240";
							}
							else
							{
								camera.resoText = "160x120";
							}

							// horizontal mirror
							if( camera.m_DevPara.isMirror() )
					    	{
								// The matrix scales x by -1 and createBitmap shifts the result
								// back to the origin, giving a left-right mirror of the same size.
								Matrix m  = new Matrix();
								m.setValues( new float[]{ -1,0,0, 0,1,0, 0,0,1 } );
								bitmap = Bitmap.createBitmap( bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), m, true );
					    	}

							// rotate 180 degrees, then mirror horizontally
							if( camera.m_DevPara.isFlip() )
					    	{
								Matrix mirror, mlast;
								mlast = new Matrix();
								// A 180-degree turn followed by a left-right mirror nets out to an
								// upside-down picture; after the mirror step above, the two
								// together amount to a plain 180-degree turn.
								mlast.postRotate( 180 );
								bitmap = Bitmap.createBitmap( bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), mlast, true );
								
								mirror = new Matrix();
								mirror.setValues( new float[]{ -1,0,0, 0,1,0, 0,0,1 } );
								bitmap = Bitmap.createBitmap( bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), mirror, true );
					    	}

							// arrange 3 and 4 turn the frame a quarter (270 or 90 degrees) and lay
							// it out in a box built here from the view size rather than rectVideo.
							if( camera.arrange==3 || camera.arrange==4 )
							{
								Matrix matrix = new Matrix();
								if( camera.arrange==3 )
									matrix.postRotate( 270 );
								else
									matrix.postRotate( 90 );
								dstbmp = Bitmap.createBitmap( bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), matrix, true );
								Rect rect = new Rect( 0, 0, 1, 1 );
								rect.set(0, 0, vWidth, vHeight);
								if( bFullScreen )
								{
									if( bAspectRatio )
									{
										// Full screen: a 4:3 band across the width, e.g. 1080x1920
										// gives height 810 at offset 555, with bars above and
										// below; the bitmap is turned a further 90 degrees before
										// drawing.
										rect.bottom = vWidth*3/4;
										rect.offset( 0, (vHeight-rect.bottom)/2 );
									}

									paint.setARGB( 0xff, 0, 0, 0 );
									videoCanvas.drawRect( new Rect(0,0,vWidth,rect.top), paint );
									videoCanvas.drawRect( new Rect(0,rect.bottom,vWidth,vHeight), paint );
								}
								else
								{
									if( bAspectRatio )
									{
										// Otherwise the box is 3/4 of the height wide and centred,
										// e.g. 1080x810 gives width 607 at offset 236, with bars
										// left and right.
										rect.right = vHeight*3/4;
										rect.offset( (vWidth-rect.right)/2, 0 );
									}

									paint.setARGB( 0xff, 0, 0, 0 );
									videoCanvas.drawRect( new Rect(0,0,rect.left,vHeight), paint );
									videoCanvas.drawRect( new Rect(rect.right,0,vWidth,vHeight), paint );
								}
								if( camera.dateOnOff )
								{
									// The stamp goes on the already turned frame, so the text sits
									// at its bottom right before any full-screen turn.
									bmpWithDate = getImageWithDate( dstbmp );
									if( !bFullScreen )
										videoCanvas.drawBitmap( bmpWithDate, null, rect, paint );
									else
									{
										Matrix mRotate = new Matrix();
										mRotate.postRotate( 90 );
										dstbmp = Bitmap.createBitmap( bmpWithDate, 0, 0, bmpWithDate.getWidth(), bmpWithDate.getHeight(), mRotate, true );
										videoCanvas.drawBitmap( dstbmp, null, rect, paint );
									}
								}
								else
								{
									if( bFullScreen )
									{
										Matrix mRotate = new Matrix();
										mRotate.postRotate( 90 );
										Bitmap b2  = Bitmap.createBitmap( dstbmp, 0, 0, dstbmp.getWidth(), dstbmp.getHeight(), mRotate, true );
										videoCanvas.drawBitmap( b2, null, rect, paint );
									}
									else
										videoCanvas.drawBitmap( dstbmp, null, rect, paint );
								}
							}
							else
							{
								// Black bars fill the area outside rectVideo: above and below it
								// normally, left and right when bWideScreen is set.
								paint.setARGB( 0xff, 0, 0, 0 );
								if( !bWideScreen )
								{
									videoCanvas.drawRect( new Rect(0,0,rectVideo.right,rectVideo.top), paint );
									videoCanvas.drawRect( new Rect(rectVideo.left,rectVideo.bottom,vWidth,vHeight), paint );
								}
								else
								{
									videoCanvas.drawRect( new Rect(0,0,rectVideo.left,vHeight), paint );
									videoCanvas.drawRect( new Rect(rectVideo.right,0,vWidth,vHeight), paint );
								}

								// arrange 0 draws the frame as it is, 1 turns it 180 degrees and 2
								// mirrors it left-right; any other value here draws only the bars.
								// In full screen each result is turned a further 90 degrees.
								if( camera.arrange==0 )
								{
									if( camera.dateOnOff )
									{
										bmpWithDate = getImageWithDate( bitmap );
										if( !bFullScreen )
											videoCanvas.drawBitmap( bmpWithDate, null, rectVideo, paint );
										else
										{
											Matrix matrix = new Matrix();
											matrix.postRotate( 90 );
											dstbmp = Bitmap.createBitmap( bmpWithDate, 0, 0, bmpWithDate.getWidth(), bitmap.getHeight(), matrix, true );
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										}
									}
									else
									{
										if( !bFullScreen )
											videoCanvas.drawBitmap( bitmap, null, rectVideo, paint );
										else
										{
											Matrix matrix = new Matrix();
											matrix.postRotate( 90 );
											dstbmp = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										}
									}
								}
								else if( camera.arrange==1 )
								{
									Matrix matrix = new Matrix();
									matrix.postRotate( 180 );
									dstbmp = Bitmap.createBitmap( bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), matrix, true );
									if( camera.dateOnOff )
									{
										bmpWithDate = getImageWithDate( dstbmp );
										if( !bFullScreen )
											videoCanvas.drawBitmap( bmpWithDate, null, rectVideo, paint );
										else
										{
											Matrix m  = new Matrix();
											m.postRotate( 90 );
											dstbmp = Bitmap.createBitmap( bmpWithDate, 0, 0, bmpWithDate.getWidth(), bitmap.getHeight(), m, true );
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										}
									}
									else
									{
										if( !bFullScreen )
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										else
										{
											Matrix m  = new Matrix();
											m.postRotate( 90 );
											Bitmap b2 = Bitmap.createBitmap( dstbmp, 0, 0, dstbmp.getWidth(), dstbmp.getHeight(), m, true );
											videoCanvas.drawBitmap( b2, null, rectVideo, paint );
										}
									}
								}
								else if( camera.arrange==2 )
								{
									Matrix m  = new Matrix();
									m.setValues( new float[]{ -1, 0, 0, 0, 1, 0, 0, 0, 1 } );
									
									dstbmp = Bitmap.createBitmap( bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), m, true );

									if( camera.dateOnOff )
									{
										bmpWithDate = getImageWithDate( dstbmp );
										if( !bFullScreen )
											videoCanvas.drawBitmap( bmpWithDate, null, rectVideo, paint );
										else
										{
											Matrix mRotate = new Matrix();
											mRotate.postRotate( 90 );
											dstbmp = Bitmap.createBitmap( bmpWithDate, 0, 0, bmpWithDate.getWidth(), bitmap.getHeight(), mRotate, true );
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										}
									}
									else
									{
										if( !bFullScreen )
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										else
										{
											Matrix m2  = new Matrix();
											m2.postRotate( 90 );
											Bitmap b2 = Bitmap.createBitmap( dstbmp, 0, 0, dstbmp.getWidth(), dstbmp.getHeight(), m2, true );
											videoCanvas.drawBitmap( b2, null, rectVideo, paint );
										}
									}
								}
							}
						}
						else
						{
							// No video: a dark grey fill over rectVideo as placeholder.
							paint.setARGB( 0xff, 60, 60, 60 );
							videoCanvas.drawRect( rectVideo, paint );
						}
						
						}
						finally
						{
							// Posts the canvas even when drawing threw, so the surface is not left
							// locked.
							if( videoCanvas != null )
							{
								surHolder.unlockCanvasAndPost( videoCanvas );
								videoCanvas = null;
							}
						}
					}
					
					// Reached only when the canvas block finished without an exception, including
					// the placeholder pass.
					System.arraycopy( img, 0, _imgBuffDisp, 0, imgLen );
					_imgLenDisp = imgLen;
		    	}
	        } catch( NullPointerException e ) {
	        }
        }
        catch( Exception e ) 
        {
        		e.printStackTrace();
        }
        
	}

	/**
	 * Same drawing as drawPic(), but from the given bytes, without the mirror and flip steps and
	 * without setting decoding beforehand; here any arrange other than 0, 1, 3 or 4 is drawn
	 * mirrored.
	 */
	protected void drawPic( byte[] img, int imgLen )
	{
		try
		{
	        try {

		    	if ( bSurCreated == true  )
		    	{
					Bitmap bitmap = null;
		    		if( _hasVideo )
		    		{
		    			bitmap = BitmapFactory.decodeByteArray( img, 0, imgLen );
						if( bitmap==null )
						{
							decoding = false;
							return;
						}
		    		}
		    		
					synchronized( this )
					{
						videoCanvas = surHolder.lockCanvas( null );
						try
						{
					
						if( _hasVideo )
						{
							imgWidthReal = bitmap.getWidth();
							
							 if( imgWidthReal >= 640 )
							 {
								camera.resoText = "640x480";
							}
							else if( imgWidthReal >= 320 )
							{
								camera.resoText = "320x240";
							}
							else
							{
								camera.resoText = "160x120";
							}
							
							if( camera.arrange==3 || camera.arrange==4 )
							{
								Matrix matrix = new Matrix();
								if( camera.arrange==3 )
									matrix.postRotate( 270 );
								else
									matrix.postRotate( 90 );
								dstbmp = Bitmap.createBitmap( bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), matrix, true );
								Rect rect = new Rect( 0, 0, 1, 1 );
								rect.set(0, 0, vWidth, vHeight);
								if( bFullScreen )
								{
									if( bAspectRatio )
									{
										rect.bottom = vWidth*3/4;
										rect.offset( 0, (vHeight-rect.bottom)/2 );
									}

									paint.setARGB( 0xff, 0, 0, 0 );
									videoCanvas.drawRect( new Rect(0,0,vWidth,rect.top), paint );
									videoCanvas.drawRect( new Rect(0,rect.bottom,vWidth,vHeight), paint );
								}
								else
								{
									if( bAspectRatio )
									{
										rect.right = vHeight*3/4;
										rect.offset( (vWidth-rect.right)/2, 0 );
									}

									paint.setARGB( 0xff, 0, 0, 0 );
									videoCanvas.drawRect( new Rect(0,0,rect.left,vHeight), paint );
									videoCanvas.drawRect( new Rect(rect.right,0,vWidth,vHeight), paint );
								}
								if( camera.dateOnOff )
								{
									bmpWithDate = getImageWithDate( dstbmp );
									if( !bFullScreen )
										videoCanvas.drawBitmap( bmpWithDate, null, rect, paint );
									else
									{
										Matrix m  = new Matrix();
										m.postRotate( 90 );
										dstbmp = Bitmap.createBitmap( bmpWithDate, 0, 0, bmpWithDate.getWidth(), bmpWithDate.getHeight(), m, true );
										videoCanvas.drawBitmap( dstbmp, null, rect, paint );
									}
								}
								else
								{
									if( bFullScreen )
									{
										Matrix m  = new Matrix();
										m.postRotate( 90 );
										Bitmap b2  = Bitmap.createBitmap( dstbmp, 0, 0, dstbmp.getWidth(), dstbmp.getHeight(), m, true );
										videoCanvas.drawBitmap( b2, null, rect, paint );
									}
									else
										videoCanvas.drawBitmap( dstbmp, null, rect, paint );
								}
							}
							else
							{
								paint.setARGB( 0xff, 0, 0, 0 );
								if( !bWideScreen )
								{
									videoCanvas.drawRect( new Rect(0,0,rectVideo.right,rectVideo.top), paint );
									videoCanvas.drawRect( new Rect(rectVideo.left,rectVideo.bottom,vWidth,vHeight), paint );
								}
								else
								{
									videoCanvas.drawRect( new Rect(0,0,rectVideo.left,vHeight), paint );
									videoCanvas.drawRect( new Rect(rectVideo.right,0,vWidth,vHeight), paint );
								}

								if( camera.arrange==0 )
								{
									if( camera.dateOnOff )
									{
										bmpWithDate = getImageWithDate( bitmap );
										if( !bFullScreen )
											videoCanvas.drawBitmap( bmpWithDate, null, rectVideo, paint );
										else
										{
											Matrix matrix = new Matrix();
											matrix.postRotate( 90 );
											dstbmp = Bitmap.createBitmap( bmpWithDate, 0, 0, bmpWithDate.getWidth(), bitmap.getHeight(), matrix, true );
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										}
									}
									else
									{
										if( !bFullScreen )
											videoCanvas.drawBitmap( bitmap, null, rectVideo, paint );
										else
										{
											Matrix matrix = new Matrix();
											matrix.postRotate( 90 );
											dstbmp = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										}
									}
								}
								else if( camera.arrange==1 )
								{
									Matrix matrix = new Matrix();
									matrix.postRotate( 180 );
									dstbmp = Bitmap.createBitmap( bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), matrix, true );
									if( camera.dateOnOff )
									{
										bmpWithDate = getImageWithDate( dstbmp );
										if( !bFullScreen )
											videoCanvas.drawBitmap( bmpWithDate, null, rectVideo, paint );
										else
										{
											Matrix m  = new Matrix();
											m.postRotate( 90 );
											dstbmp = Bitmap.createBitmap( bmpWithDate, 0, 0, bmpWithDate.getWidth(), bitmap.getHeight(), m, true );
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										}
									}
									else
									{
										if( !bFullScreen )
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										else
										{
											Matrix m  = new Matrix();
											m.postRotate( 90 );
											Bitmap b2 = Bitmap.createBitmap( dstbmp, 0, 0, dstbmp.getWidth(), dstbmp.getHeight(), m, true );
											videoCanvas.drawBitmap( b2, null, rectVideo, paint );
										}
									}
								}
								else
								{
									Matrix m  = new Matrix();
									m.setValues( new float[]{ -1, 0, 0, 0, 1, 0, 0, 0, 1 } );
									
									dstbmp = Bitmap.createBitmap( bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), m, true );

									if( camera.dateOnOff )
									{
										bmpWithDate = getImageWithDate( dstbmp );
										if( !bFullScreen )
											videoCanvas.drawBitmap( bmpWithDate, null, rectVideo, paint );
										else
										{
											Matrix m2  = new Matrix();
											m2.postRotate( 90 );
											dstbmp = Bitmap.createBitmap( bmpWithDate, 0, 0, bmpWithDate.getWidth(), bitmap.getHeight(), m2, true );
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										}
									}
									else
									{
										if( !bFullScreen )
											videoCanvas.drawBitmap( dstbmp, null, rectVideo, paint );
										else
										{
											Matrix m2  = new Matrix();
											m2.postRotate( 90 );
											Bitmap b2 = Bitmap.createBitmap( dstbmp, 0, 0, dstbmp.getWidth(), dstbmp.getHeight(), m2, true );
											videoCanvas.drawBitmap( b2, null, rectVideo, paint );
										}
									}
								}
							}
						}
						else
						{
							paint.setARGB( 0xff, 60, 60, 60 );
							videoCanvas.drawRect( rectVideo, paint );
						}
						
						}
						finally
						{
							if( videoCanvas != null )
							{
								surHolder.unlockCanvasAndPost( videoCanvas );
								videoCanvas = null;
							}
						}
					}
					
					// imgLen must be at most MAX_FRAMEBUF; otherwise arraycopy throws before
					// copying, and _imgBuffDisp and _imgLenDisp keep the earlier frame.
					System.arraycopy( img, 0, _imgBuffDisp, 0, imgLen );
					_imgLenDisp = imgLen;
		    	}
	        } catch( NullPointerException e ) {
	        }
        }
        catch( Exception e ) 
        {
        		e.printStackTrace();
        }
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size as bmp, with the current local time drawn
	 * white on black at the bottom right; bmp itself is only read.
	 */
	private Bitmap getImageWithDate( Bitmap bmp )
	{
		int w = bmp.getWidth();
		Rect dest = new Rect(0, 0, w, bmp.getHeight());

		int h_n = bmp.getHeight();
		Bitmap newb = Bitmap.createBitmap(w, h_n, Bitmap.Config.ARGB_8888 );
		Canvas  canvasTemp = new Canvas( newb );
		canvasTemp.drawColor( Color.TRANSPARENT );
		Paint p = new Paint();
		p.setColor( Color.BLACK );
		p.setStyle( Paint.Style.FILL );
		p.setTextAlign( Paint.Align.RIGHT );

		// Text size follows the frame width: 36 from 640 up, 18 from 320 up, 9 below; a 352-wide
		// frame gets 18.
		p.setTextSize( w>=640 ? 36 : w>=320 ? 18 : 9);

		canvasTemp.drawBitmap( bmp, null, dest, p );
		
		Calendar  c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1.
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSec = c.get(Calendar.SECOND);

		// Builds yyyy/MM/dd HH:mm:ss, padding each field below 10 with a leading zero, e.g. minute
		// 7 becomes 07.
		StringBuffer  sb = new StringBuffer();
		sb.append(mYear+"/");
		if( mMonth<10 )
			sb.append('0');
		sb.append(mMonth+"/");
		if( mDay<10 )
			sb.append('0');
		sb.append(mDay+" ");
		if( mHour<10 )
			sb.append('0');
		sb.append(mHour+":");
		if( mMinute<10 )
			sb.append('0');
		sb.append(mMinute+":");
		if( mSec<10 )
			sb.append('0');
		sb.append(mSec);

		// black outline around the timestamp
		p.setColor( Color.BLACK );
		// Text is right-aligned at (w-5, h-5); eight black copies shifted one and two pixels up,
		// down, left and right form the outline under the white text drawn last.
		canvasTemp.drawText( sb.toString(), w - 4, h_n - 5, p);
		canvasTemp.drawText( sb.toString(), w - 5, h_n - 6, p);
		canvasTemp.drawText( sb.toString(), w - 5, h_n - 4, p);
		canvasTemp.drawText( sb.toString(), w - 6, h_n - 5, p);
		canvasTemp.drawText( sb.toString(), w - 3, h_n - 5, p);
		canvasTemp.drawText( sb.toString(), w - 5, h_n - 7, p);
		canvasTemp.drawText( sb.toString(), w - 5, h_n - 3, p);
		canvasTemp.drawText( sb.toString(), w - 7, h_n - 5, p);

		p.setColor( Color.WHITE );
		canvasTemp.drawText( sb.toString(), w - 5, h_n - 5, p);
		
		return newb;
	}

	/**
	 * Does nothing without video. Only the exact widths 640, 320 and 160 get a resource text; any
	 * other width, e.g. 352, yields an empty string, which is still copied into camera.resoText.
	 */
	public void updateResoText()
	{
		if( _hasVideo )
		{
			StringBuffer sb = new StringBuffer( "" );
			if( imgWidthReal==640 )
				sb.append( mainActivity.getText( R.string.tips_reso3 ) );
			else if( imgWidthReal==320 )
				sb.append( mainActivity.getText( R.string.tips_reso2 ) );
			else if( imgWidthReal==160 )
				sb.append( mainActivity.getText( R.string.tips_reso1 ) );
			else
				resoText = "";
			resoText = sb.toString();
			
			if( camera!=null )
				camera.resoText = resoText;
		}
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Fills the saved height on first touch if surfaceChanged has not stored it yet.
		if( rectButtomBuff == 0 )
			rectButtomBuff = rectVideo.bottom;
		
		if( _hasVideo )
		{
			int nAction = event.getAction();
	        // Only ACTION_DOWN is handled, and only when the context is a MyCameraView; with video
	        // each press flips full screen and passes the new mode to both switchFullScreen and
	        // switchCamView.
	        switch( nAction )
	        {
	        case MotionEvent.ACTION_DOWN :
	        	if( mainActivity instanceof MyCameraView )
	        	{

	        		bFullScreen = !bFullScreen;
	        		((MyCameraView)mainActivity).switchFullScreen( bFullScreen );

	        		((MyCameraView)mainActivity).switchCamView( bFullScreen );
	        	}
	                break;
	        }
		}
		else
		{
			// Without video a press always leaves full screen, and switchCamView is not called.
			int nAction = event.getAction();
	        switch( nAction )
	        {
	        case MotionEvent.ACTION_DOWN :
	        	if( mainActivity instanceof MyCameraView )
	        	{

	        		bFullScreen = false;
	        		((MyCameraView)mainActivity).switchFullScreen( bFullScreen );
	        	}
	                break;
	        }
		}
		
		return super.onTouchEvent( event );
	}
	
	/**
	 * For a relay session this blocks the calling thread, pacing frames by resolution: 2000 ms at
	 * 640, 1000 ms at 320, 500 ms at 160, and 1000 ms otherwise.
	 */
	public void newFrame( int sessType )
	{
		// Other session types return at once; an interrupted sleep is printed and the method
		// returns early.
		if( sessType==P2PMJAPIs.M_RLY )
		{
			try
			{
				if( imgWidthReal==640 )
					Thread.sleep( 2000 );
				else if( imgWidthReal==320 )
					Thread.sleep( 1000 );
				else if( imgWidthReal==160 )
					Thread.sleep( 500 );
				else
					Thread.sleep( 1000 );
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
			}
		}
	}
	
	public boolean hasVideo() { return _hasVideo; }
	/**
	 * Marks video as present without going through startVideo, so later draws decode frames.
	 */
	public void passVideo(){ _hasVideo = true; }

	public int getConnType() { return nConnType; }
	
	/**
	 * Writes the camera's local_p2pserv and local_relayserv into the plugcam_setting row with the
	 * camera's _id; failures are logged with their message and not rethrown.
	 */
	public void saveOneCam( Camera cam )
	{
		try
		{
			ContentValues contentValue = new ContentValues();
			contentValue.put( "local_p2pserv", cam.local_p2pserv );
			contentValue.put( "local_relayserv", cam.local_relayserv );

			DatabaseHelper.update( mainActivity, "plugcam_setting", contentValue, cam._id );
			
			Log.i( "ju", "saveOneCam(.): cam.chan_name="+cam.chan_name );
		}
		catch( Exception e )
		{
			String str = "saveOneCam(): Exception: cause is "+e.getMessage();
			Log.i( "ju", str );
		}
	}
	
	/**
	 * Writes the last shown frame to savePath/fileName and returns true on success; it returns
	 * false and writes nothing if no frame has been drawn yet or either string is null or empty.
	 */
	public boolean saveImage( String savePath, String fileName )
	{
		boolean bOK = false;
		if( _imgLenDisp > 0 )
		{
			if( savePath!=null && savePath.length()>0 )
			{
				if( fileName!=null && fileName.length()>0 )
				{
					StringBuffer sbSaveFile = new StringBuffer( savePath );
					sbSaveFile.append( '/' );
					sbSaveFile.append( fileName );
					
					Log.i( "ju", "saveImage("+sbSaveFile.toString()+")" );

					// The timestamped bitmap from the last draw is re-encoded as JPEG at quality
					// 100; if none has been drawn, the null bitmap throws and the method returns
					// false.
					if( camera.dateOnOff )
					{
						
						File myDrawFile = new File( sbSaveFile.toString() );
						FileOutputStream fos = null;
						try
						{
							BufferedOutputStream bos = new BufferedOutputStream( fos = new FileOutputStream(myDrawFile) );
							bmpWithDate.compress( Bitmap.CompressFormat.JPEG, 100, bos);    
							bos.flush();    
							bos.close();  
							bOK = true;
						}
						catch( Exception e )
						{
							e.printStackTrace();
							Log.d( null, "Save file error!");
							bOK = false;
							return bOK;
						}
						finally
						{
							try
							{
								if( fos!=null )
									fos.close();
							}
							catch( IOException e )
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						// dateOnOff is false on this branch, so the choice rests on arrange: 0
						// writes the stored bytes, any other value re-encodes dstbmp.
						if( camera.arrange==0 || camera.dateOnOff )
						{
							// unrotated frame: write the raw JPEG bytes as received
							bOK = true;
							FileOutputStream fos = null;
							try
							{
								fos = new FileOutputStream( sbSaveFile.toString() );
								fos.write( _imgBuffDisp, 0, _imgLenDisp );
								fos.flush();
							}
							catch( FileNotFoundException e )
							{
								e.printStackTrace();
								Log.i( "ju", "saveImage(.): FileNotFoundException="+e.getMessage() );
								bOK = false;
							}
							catch( SecurityException e )
							{
								e.printStackTrace();
								Log.i( "ju", "saveImage(.): SecurityException="+e.getMessage() );
								bOK = false;
							}
							catch( IOException e )
							{
								e.printStackTrace();
								Log.i( "ju", "saveImage(.): IOException="+e.getMessage() );
								bOK = false;
							}
							finally
							{
								if( fos!=null )
								{
									try
									{
										fos.close();
									}
									catch( IOException e )
									{
										e.printStackTrace();
									}
								}
							}
						
						}
						else
						{
							// dstbmp holds what the last draw left there: the turned or mirrored
							// frame, or on some full-screen paths that frame turned a further 90
							// degrees.
							File myDrawFile = new File( sbSaveFile.toString() );
							FileOutputStream fos = null;
							try
							{
								BufferedOutputStream bos = new BufferedOutputStream( fos = new FileOutputStream(myDrawFile) );
								dstbmp.compress( Bitmap.CompressFormat.JPEG, 100, bos);
								bos.flush();
								bos.close();
								bOK = true;
							}
							catch( Exception e )
							{
								e.printStackTrace();
								Log.d( null, "Save file error!");
								bOK = false;
							}
							finally
							{
								try
								{
									if( fos!=null )
										fos.close();
								}
								catch( IOException e )
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		return bOK;
	}
}
