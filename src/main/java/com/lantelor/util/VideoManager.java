package com.lantelor.util;

import android.content.Context;
import android.os.Environment;

import com.lantelor.model.Video;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The video library: the videos on the external storage and the folders holding them, saved in
 * a file of the app, one Video line each. The scan runs on its own thread while the UI reads.
 */
public class VideoManager {
	private static VideoManager mgr;
	private static List SUFFIXES = Arrays.asList(new String[] { "3gp", "asf", "avi", "divx", "f4v", "flv",
			"m2ts", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg", "rm", "rmvb", "ts", "vob", "webm", "wmv" });

	private File listFile;
	private File thumbnailDir;
	private List videos = new ArrayList();
	private boolean scanning;

	public static void init(Context ctx) {
		mgr = new VideoManager();
		mgr.listFile = new File(ctx.getFilesDir(), "videos.txt");
		mgr.thumbnailDir = new File(ctx.getFilesDir(), "thumbnail");
		mgr.thumbnailDir.mkdirs();
		mgr.read();
	}

	public static VideoManager mgr() {
		return mgr;
	}

	/** The entry with v's uri, or null. */
	public synchronized Video findCurrent(Video v) {
		if (v == null) {
			return null;
		}
		int i = videos.indexOf(v);
		return i < 0 ? null : (Video) videos.get(i);
	}

	/** The folder entry holding dir, null at the top. */
	public Video findParent(Video dir) {
		if (dir == null) {
			return null;
		}
		Video parent = new Video();
		parent.uri = dir.parent;
		return findCurrent(parent);
	}

	public synchronized boolean isScanning() {
		return scanning;
	}

	/** The entries in folder (null: the storage root), folders first, then by name; only videos with videoOnly. */
	public synchronized List list(String folder, boolean videoOnly) {
		if (folder == null) {
			folder = Environment.getExternalStorageDirectory().getPath();
		}
		List result = new ArrayList();
		for (Iterator it = videos.iterator(); it.hasNext();) {
			Video v = (Video) it.next();
			if (folder.equals(v.parent) && (v.isVideo || !videoOnly)) {
				result.add(v);
			}
		}
		return result;
	}

	/** The videos in folder: the player's playlist. */
	public List load(String folder) {
		return list(folder, true);
	}

	public synchronized void resetTxt() {
		for (Iterator it = videos.iterator(); it.hasNext();) {
			((Video) it.next()).clearTxt();
		}
	}

	public void saveVideo(Video v) {
		Video cur = findCurrent(v);
		if (cur != null) {
			cur.pos = v.pos;
			cur.duration = v.duration;
			save();
		}
	}

	/** Walks the external storage for videos; false when it is not mounted. */
	public boolean scan() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return false;
		}
		List found = new ArrayList();
		walk(Environment.getExternalStorageDirectory(), 0, found);
		Collections.sort(found, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				Video v1 = (Video) o1;
				Video v2 = (Video) o2;
				if (v1.isVideo != v2.isVideo) {
					return v1.isVideo ? 1 : -1;
				}
				return v1.name.compareToIgnoreCase(v2.name);
			}
		});
		synchronized (this) {
			videos = found;
		}
		save();
		return true;
	}

	public synchronized void setScanning(boolean scanning) {
		this.scanning = scanning;
	}

	/** Media info and a PPM thumbnail for each video that has none yet. */
	public void thumbnail() {
		List all;
		synchronized (this) {
			all = new ArrayList(videos);
		}
		for (Iterator it = all.iterator(); it.hasNext();) {
			Video v = (Video) it.next();
			if (v.isVideo && v.thumbnail == null) {
				String ppm = new File(thumbnailDir, FileUtil.thumbnailFileName(v.uri)).getPath();
				long[] info = mediaInfo(v.uri, ppm);
				if (info != null) {
					v.duration = info[0];
					v.width = (int) info[1];
					v.height = (int) info[2];
					v.thumbnail = ppm;
				}
			}
		}
		save();
	}

	/** Adds the videos below dir and the folders holding them to found; true when there are any. */
	private boolean walk(File dir, int level, List found) {
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		boolean any = false;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			boolean isVideo = !f.isDirectory();
			if (isVideo ? FileUtil.isFileSupport(f.getName(), SUFFIXES) : !f.isHidden() && walk(f, level + 1, found)) {
				Video v = new Video();
				v.uri = f.getPath();
				Video old = findCurrent(v);
				if (old != null) {
					v = old;
				} else {
					v.name = f.getName();
					v.parent = f.getParent();
					v.isVideo = isVideo;
					v.level = level;
					v.fileSize = isVideo ? f.length() : 0;
				}
				found.add(v);
				any = true;
			}
		}
		return any;
	}

	private void read() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(listFile), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				Video v = new Video(line);
				if (v.valid) {
					if ("null".equals(v.thumbnail)) {
						v.thumbnail = null;
					}
					videos.add(v);
				}
			}
			in.close();
		} catch (IOException e) {
			// nothing saved yet
		}
	}

	private synchronized void save() {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(listFile), "UTF-8");
			for (Iterator it = videos.iterator(); it.hasNext();) {
				out.write(it.next() + "\n");
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The engine: writes a PPM thumbnail of uri at ppmPath; {duration (microseconds), width, height}, null when unreadable. */
	private native long[] mediaInfo(String uri, String ppmPath);
}
