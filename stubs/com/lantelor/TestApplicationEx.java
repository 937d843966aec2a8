package com.lantelor;

import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Device stand-in: Robolectric creates this application, found by its name, in place of
 * ApplicationEx. It makes the device an Android 4.1 phone (SDK 16) whose external storage is
 * mounted on a folder (-Dsdcard=DIR, else a new temporary folder) and whose screen brightness is
 * automatic, then starts the app as is.
 */
public class TestApplicationEx extends ApplicationEx {
	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			String dir = System.getProperty("sdcard");
			File sdcard = dir != null ? new File(dir) : Files.createTempDirectory("sdcard").toFile();
			sdcard.mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(sdcard.getAbsoluteFile().toPath());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 1);
		super.onCreate();
	}
}
