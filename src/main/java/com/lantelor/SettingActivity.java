package com.lantelor;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
public class SettingActivity extends SherlockPreferenceActivity {
	// TEMPORARY SKELETON
}
