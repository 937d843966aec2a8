package com.lantelor.util;

public class TimeUtil {
	/**
	 * Formats a number of seconds as HH:MM:SS.
	 */
	public static String formatTime(long seconds) {
		long h = seconds / 3600;
		long m = seconds % 3600 / 60;
		long s = seconds % 60;
		return String.format("%02d:%02d:%02d", h, m, s);
	}
}
