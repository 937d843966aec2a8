package com.lantelor.util;
import android.content.Context;
import com.lantelor.model.Video;
import java.util.List;
public class VideoManager {
	// TEMPORARY SKELETON
	public static void init(Context ctx) {}
	public static VideoManager mgr() { throw new UnsupportedOperationException(); }
	public boolean scan() { throw new UnsupportedOperationException(); }
	public boolean isScanning() { throw new UnsupportedOperationException(); }
	public void setScanning(boolean s) { throw new UnsupportedOperationException(); }
	public void thumbnail() { throw new UnsupportedOperationException(); }
	public void resetTxt() { throw new UnsupportedOperationException(); }
	public Video findCurrent(Video v) { throw new UnsupportedOperationException(); }
	public Video findParent(Video v) { throw new UnsupportedOperationException(); }
	public List load(String folder) { throw new UnsupportedOperationException(); }
	public void saveVideo(Video v) { throw new UnsupportedOperationException(); }
	private native long[] mediaInfo(String uri, String ppmPath);
}
