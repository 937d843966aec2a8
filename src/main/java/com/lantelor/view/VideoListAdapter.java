package com.lantelor.view;
import android.content.Context;
import android.os.Handler;
import android.widget.BaseAdapter;
public abstract class VideoListAdapter extends BaseAdapter {
	// TEMPORARY SKELETON
	public VideoListAdapter(Context c, String folderUri, Handler h) {}
}
