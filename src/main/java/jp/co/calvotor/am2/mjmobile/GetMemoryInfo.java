/*
 * Reads system memory figures from ActivityManager for the activity passed in. Each getter builds
 * a new MemoryInfo, so values from two getters may come from different moments.
 */
package jp.co.calvotor.am2.mjmobile;

import android.app.Activity;
import android.app.ActivityManager;

//-----------------------------------------------------------------------------------------------
/**
 * Androidのメモリ状態を取得するクラス
 */
public class GetMemoryInfo
{
	private final String			TAG 			= "MemoryInfo";
	private final boolean			LOG_DEBUG 		= false;
	
	private final ActivityManager	activityManager;
	
	public GetMemoryInfo( Activity radParentActivity )
	{
		this.activityManager = (ActivityManager)radParentActivity.getSystemService( Activity.ACTIVITY_SERVICE );
	}

	public long GetTotalMemoryAndroid()
	{
		return GetMemoryInfoAndroid().totalMem;
	}
	
	public long GetFreeMemoryAndroid()
	{
		return GetMemoryInfoAndroid().availMem;
	}
	
	public boolean IsLowMemoryAndroid()
	{
		return GetMemoryInfoAndroid().lowMemory;
	}
	
	public long GetLowMemoryThresholdAndroid()
	{
		return GetMemoryInfoAndroid().threshold;
	}
	
	public ActivityManager.MemoryInfo GetMemoryInfoAndroid()
	{
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// Fills a fresh MemoryInfo on each call, with no caching between calls.
		this.activityManager.getMemoryInfo( memoryInfo );

		return memoryInfo;
		
	}

}
