/*
 * Reads and writes the player's settings in the default SharedPreferences through one shared
 * instance. init must run before mgr() or any getter. It opens the preferences, probes the CPU
 * once and stores the result for later launches to reuse, then creates the instance. Each setter
 * commits at once; inVideoView alone lives only in memory.
 */
package com.lantelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

public class PropertyManager {
	private boolean inVideoView;
	private static PropertyManager mgr;
	
	/**
	 * Static and shared by every getter and setter; null until init.
	 */
	private static SharedPreferences prefs;
	private static String KEY_LAST_SCAN = "last_scan";
	private static String KEY_ORIENTATION = "orientation";
	private static String KEY_LOOP = "loop";
	private static String KEY_SUBTITLE = "subtitle";
	private static String KEY_SUBTITLE_SIZE = "subtitle_size";
	private static String KEY_SUBTITLE_COLOR = "subtitle_color";
	private static String KEY_SUBTITLE_POSITION_L = "subtitle_position_l";
	private static String KEY_SUBTITLE_POSITION_P = "subtitle_position_p";
	private static String KEY_BRIGHTNESS = "brightness";
	private static String KEY_RATED = "rated";
	
	private static String KEY_CPU_VERSION = "cpu_version";
	private static String KEY_CPU_NEON = "cpu_neon";
	
	/**
	 * The value is true when playback is supported, and a missing value reads as true.
	 */
	private static String KEY_SUPPORT = "not_support";
	
	public static void init(Context ctx) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		int version = prefs.getInt(KEY_CPU_VERSION, -1);
		// -1 means the CPU was never probed. The result is committed once, with the NEON flag
		// written only when present.
		if (version < 0) {
			version = CpuUtils.getArch();
			Editor editor = prefs.edit();
			editor.putInt(KEY_CPU_VERSION, version);
			if (CpuUtils.hasNeon()) {
				editor.putBoolean(KEY_CPU_NEON, true);
			}
			editor.commit();
		}
		
		mgr = new PropertyManager();
	}

	public float getBrightness() {
		float brightness = prefs.getFloat(KEY_BRIGHTNESS, 0.8f);
		// Values below 0.1 are raised to 0.1, so a stored 0.05 returns 0.1; a missing value gives
		// 0.8.
		if(brightness < 0.1f) {
			brightness = 0.1f;
		}
		return brightness;
	}	
	
	public boolean getCpuNeon() {
		return prefs.getBoolean(KEY_CPU_NEON, false);
	}

	public int getCpuVersion() {
		// Defaults to 0 when unset, which LibUtil treats as unsupported.
		return prefs.getInt(KEY_CPU_VERSION, 0);
	}

	public long getLastScanTime() {
		return prefs.getLong(KEY_LAST_SCAN, 0);
	}
	
	public int getOrientation() {
		// Orientation is stored as a string; a missing or unparsable value falls back to sensor
		// landscape.
		String value = prefs.getString(KEY_ORIENTATION, null);
		int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		if(value != null) {
			try{
				orientation = Integer.parseInt(value);
			}catch(Exception e) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				e.printStackTrace();
			}
		}
		
		// Below Gingerbread, the sensor variants map to fixed landscape or portrait, and any other
		// value becomes full sensor.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			if(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}else if(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}else{
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			}
		}
		
		return orientation;
	}
	
	public boolean getRated() {
		return prefs.getBoolean(KEY_RATED, false);
	}
	
	public int getSubtitleColor() {
		return prefs.getInt(KEY_SUBTITLE_COLOR, Color.WHITE);
	}

	public int getSubtitleFontSize() {
		return prefs.getInt(KEY_SUBTITLE_SIZE, 25);
	}
	
	public int getSubtitlePosition_L() {
		return prefs.getInt(KEY_SUBTITLE_POSITION_L, 20);
	}
	
	public int getSubtitlePosition_P() {
		return prefs.getInt(KEY_SUBTITLE_POSITION_P, 100);
	}
	
	public boolean isInVideoView() {
		return inVideoView;
	}
	
	public boolean isLoop() {
		return prefs.getBoolean(KEY_LOOP, true);
	}
	
	public boolean isSupport() {
		return prefs.getBoolean(KEY_SUPPORT, true);
	}

	public static PropertyManager mgr() {
		// Null until init has run.
		return mgr;
	}
	
	public void setBrightness(float v) {
		Editor editor = prefs.edit();
		editor.putFloat(KEY_BRIGHTNESS, v);
		editor.commit();
	}	
	
	public void setInVideoView(boolean inVideoView) {
		this.inVideoView = inVideoView;
	}
	
	public void setLastScanTime(long value) {
		Editor editor = prefs.edit();
		editor.putLong(KEY_LAST_SCAN, value);
		editor.commit();
	}

	public void setOrientation(int value) {
		Editor editor = prefs.edit();
		// Saved as text to match the string parse in getOrientation.
		editor.putString(KEY_ORIENTATION, String.valueOf(value));
		editor.commit();
	}
	
	public void setRated(boolean rated) {
		Editor editor = prefs.edit();
		editor.putBoolean(KEY_RATED, rated);
		editor.commit();
	}
	
	public void setSupport(boolean value) {
		Editor editor = prefs.edit();
		editor.putBoolean(KEY_SUPPORT, value);
		editor.commit();
	}
	
	public boolean showSubtitle() {
		return prefs.getBoolean(KEY_SUBTITLE, true);
	}
}
