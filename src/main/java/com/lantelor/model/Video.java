/*
 * Describes one media file entry with its playback position, size and stream overrides, and turns
 * it into and back from a single-line record. toString joins twelve fields with "||" in a fixed
 * order, and the String constructor splits them back in that same order. valid is set only when
 * all twelve parse. The force fields and cached texts are not part of the record. Equality and
 * hashing rest on uri alone.
 */
package com.lantelor.model;

import com.lantelor.util.FileUtil;
import com.lantelor.util.TimeUtil;

import java.io.File;

public class Video {
	public String id;
	public String name;
	public String uri;
	public String parent;
	public boolean isVideo;
	public int level;
	
	public long pos;
	public long duration;
	public long fileSize;
	public int width;
	public int height;
	public String thumbnail;
	
	public boolean valid;
	
	public int forceAudioStream = -1;
	public int forceSubtitleIndex = -1;
	public boolean forceUseSW = false;
	
	private String durationTxt;
	private String fileSizeTxt;
	
	public Video() {}
	
	public Video(String obj) {
		if(obj == null) return;
		
		try {
			// The -1 limit keeps trailing empty fields, so a record ending in an empty thumbnail
			// still yields 12 parts.
			String[] ret = obj.split("\\|\\|", -1);
			if(ret.length != 12) {
				return;
			}
			
			int i = 0;
			id = ret[i++];
			name = ret[i++];
			uri = ret[i++];
			parent = ret[i++];
			isVideo = Boolean.parseBoolean(ret[i++]);
			level = Integer.parseInt(ret[i++]);
			pos = Long.parseLong(ret[i++]);
			duration = Long.parseLong(ret[i++]);
			fileSize = Long.parseLong(ret[i++]);
			width = Integer.parseInt(ret[i++]);
			height = Integer.parseInt(ret[i++]);
			thumbnail = ret[i++];
			
			// Reached only when every field parsed; a parse failure leaves valid false, with the
			// fields read so far already set.
			valid = true;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearTxt() {
		durationTxt = null;
		fileSizeTxt = null;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof Video && uri != null) {
			Video ov = (Video)o;
			return uri.equals(ov.uri);
		}
		return false;
	}
	
	public String getDurationTxt() {
		if(durationTxt == null && duration > 0){
			// duration is divided by 1,000,000 before formatting, so 90,000,000 becomes 90; the
			// text stays cached until clearTxt.
			durationTxt = TimeUtil.formatTime(duration / 1000000);
		}
		return durationTxt;
	}
	
	public String getFileSizeTxt() {
		// Sizes of zero or below give null, and so does a duration of zero or below in
		// getDurationTxt.
		if(fileSizeTxt == null && fileSize > 0){
			fileSizeTxt = FileUtil.formatFileSize(fileSize);
		}
		return fileSizeTxt;
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	public boolean isExist() {
		File file = new File(uri);
		return file.exists();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(id);
		sb.append("||");
		sb.append(name);
		sb.append("||");
		sb.append(uri);
		sb.append("||");
		sb.append(parent);
		sb.append("||");
		sb.append(isVideo);
		sb.append("||");
		sb.append(level);
		sb.append("||");
		sb.append(pos);
		sb.append("||");
		sb.append(duration);
		sb.append("||");
		sb.append(fileSize);
		sb.append("||");
		sb.append(width);
		sb.append("||");
		sb.append(height);
		sb.append("||");
		sb.append(thumbnail);
		
		return sb.toString();
	}
}
