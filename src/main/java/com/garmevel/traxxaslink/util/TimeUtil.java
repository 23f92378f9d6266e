package com.garmevel.traxxaslink.util;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtil {
	// Offset in milliseconds between the Unix epoch and the iOS reference date (2001-01-01)
	public static final long kiOSUnixEpochDelta = 978307200L * 1000;

	/*
	* @brief Gets the approximate timer tick time in seconds
	* @return double representing elapsed monotonic time since the system was booted, including deep sleep.
	*/
	public static double elapsedTimeSeconds() {
		return SystemClock.elapsedRealtimeNanos() / 1_000_000_000d;
	}

	/*
	* @brief Gets the current unix epoch in milliseconds.
	* @return long representing unix epoch time in milliseconds
	*/
	public static long unixEpochTimeMilliseconds() {
		return System.currentTimeMillis();
	}

	public static long getCurrentTimestampUTC() {
		long nowMilliSeconds;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		nowMilliSeconds = c.getTimeInMillis();			// Milliseconds elapsed since January 1, 1970 GMT.

		return nowMilliSeconds;
	}
}
