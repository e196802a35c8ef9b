/*
 * Returns true when called within 360 ms after the last false result. Only false results reset the
 * stored time, so calls at 0, 200 and 500 ms return false, true and false.
 */
package com.belnenex.util;

public class RecentCallGate 
{
	private static long lastCallTime;
	public static boolean isRecentCall() 
	{
		boolean recentCall;
		long currentTime = System.currentTimeMillis() ;
		long delta = currentTime - lastCallTime ;
		if(  delta >0 && delta <360 ) 
		{
			recentCall = true ;
			
		} else {
			recentCall = false ;
			lastCallTime = currentTime ;
		}
		return recentCall ;
	}
}
