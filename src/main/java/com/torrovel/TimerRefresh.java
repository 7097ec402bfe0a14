/*
 * Repeating timer built on a Handler, so callbacks run on the looper of the thread that built the
 * TimerRefresh. run() calls the IUpdate callback and then re-posts itself after mTimeSpan.
 * startTimer posts the first run at once, and stopTimer removes any pending post.
 */
package com.torrovel;

import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

/**************************************************************** 
 * 普通模式定时器 内部使用Handler定时器实现 * 需要使用TimerRefresh时构造即可 *
 ****************************************************************/
public class TimerRefresh implements Runnable {

	public static final int TIMESPAN1 = 1000;
	public static final int TIMESPAN2 = 2000;

	interface IUpdate
	{
		public void onTimerUpdate();
	}
	
	class HandlerRefresh extends Handler {
	}

	IUpdate updateMethod;

	HandlerRefresh handler = new HandlerRefresh();
	int mTimeSpan = TIMESPAN1;
	boolean bStarted = false;
	
	public TimerRefresh(IUpdate interfaceArg) 
	{
		updateMethod = interfaceArg;
	}
	
	@Override
	public void run() 
	{
		// 调用接口方法
		updateMethod.onTimerUpdate();
		
		// 启动定时器
		handler.postDelayed(this, mTimeSpan);
	}

	public void startTimer(int timeSpan_ms) 
	{
		// This guard stops a second start from launching a parallel chain of posts.
		if( !bStarted )
		{
			bStarted = true;
			
			// A negative span falls back to 1000 ms. Zero is accepted and re-posts with no delay.
			if (timeSpan_ms < 0)
				mTimeSpan = TIMESPAN1;
			else
				mTimeSpan = timeSpan_ms;
			
			handler.post(this);
		}
	}

	public void stopTimer() 
	{
		handler.removeCallbacks(this);
		bStarted = false;
	}
	
	public void printDateInfo() 
	{
		int mSec = 0, mMinute = 0, mHour = 0, mDay = 0, mMonth = 0, mYear = 0,mMillsec=0;
		Calendar ca = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so January logs as 0.
		mYear = ca.get(Calendar.YEAR);// 获取年份
		mMonth = ca.get(Calendar.MONTH);// 获取月份
		mDay = ca.get(Calendar.DATE);// 获取日
		mHour = ca.get(Calendar.HOUR_OF_DAY);// 小时
		mMinute = ca.get(Calendar.MINUTE);// 分
		mSec = ca.get(Calendar.SECOND);// 秒
		mMillsec = ca.get(Calendar.MILLISECOND);//毫秒
		
		Log.i("ju", ""+mYear+"-"+mMonth+"-"+mDay+" "+mHour+":"+mMinute+":"+mSec+"."+mMillsec);
	}
}
