/*
 * Loads the native codec and player libraries that fit the device's CPU and platform level, and
 * records in PropertyManager whether playback is supported. PropertyManager.init must run first,
 * since the CPU values come from it.
 */
package com.lantelor.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class LibUtil {
	public static boolean needDownloadLib = false;
	
	public static void init(Context ctx) {
		loadLib(ctx);
	}

	public static void loadLib(Context ctx) {
		int version = PropertyManager.mgr().getCpuVersion();
		boolean neon = PropertyManager.mgr().getCpuNeon();
		
		// Version 7 with NEON loads the packaged library. Other versions need a per-architecture
		// file in app storage, and version 0 marks the device unsupported.
		if (version == 7 && neon) {
			System.loadLibrary("ffmpeg");
		} else {
			if(version == 0) {
				PropertyManager.mgr().setSupport(false);
				return;
			}
			
			File file = FileUtil.getFFMPEGFile(ctx, version);
			if (!file.exists()) {
				needDownloadLib = true;
			}else{
				needDownloadLib = false;
				System.load(file.getAbsolutePath());
			}
		}

		String lib_name = null;
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO){
			lib_name = "superplayer8";
		}else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
			lib_name = "superplayer9";
		}else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			lib_name = "superplayer14";
		}else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			lib_name = "superplayer15";
		}else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			lib_name = "superplayer16";
		}
		
		if(lib_name == null) {
			PropertyManager.mgr().setSupport(false);
		}else{
			PropertyManager.mgr().setSupport(true);
			// While the codec file is still missing, support is recorded but the player library is
			// not loaded.
			if(!needDownloadLib) {
				System.loadLibrary(lib_name);
			}
		}
	}
}
