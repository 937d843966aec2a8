/*
 * Sets up the property, library and video managers once when the process starts, before any
 * activity uses them.
 */
package com.lantelor;

import android.app.Application;

import com.lantelor.util.LibUtil;
import com.lantelor.util.PropertyManager;
import com.lantelor.util.VideoManager;

public class ApplicationEx extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		PropertyManager.init(this);
        LibUtil.init(this);
        VideoManager.init(this);
	}
}
