/*
 * Holds the audio tracks reported by a SuperVideoView in order, so that a menu position and a
 * player stream number can be mapped to each other. init must run first to refill the list.
 * getItems yields labels in the same order that getIndex and getStream use.
 */
package com.lantelor.model;

import com.lantelor.SuperVideoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioList {
	private List audioInfoList = new ArrayList(); // <AudioInfo>
	
	private void add(List tmp) {
		audioInfoList.addAll(tmp);
	}
	
	/**
	 * Returns the position of the first entry with that stream number, or -1 if none matches.
	 */
	public int getIndex(int stream) {
		int index = 0;
		for(Iterator it=audioInfoList.iterator();it.hasNext();) {
			AudioInfo ai = (AudioInfo)it.next();
			if(ai.streamIndex == stream) {
				return index;
			}
			
			index++;
		}
		
		return -1;
	}

	public String[] getItems() {
		String[] arrays = new String[audioInfoList.size()];
		int index = 0;
		for(Iterator it=audioInfoList.iterator();it.hasNext();) {
			AudioInfo ai = (AudioInfo)it.next();
			arrays[index] = ai.name;
			index++;
		}
		return arrays;
	}
	
	public int getStream(int index) {
		if(index < 0 || index >= audioInfoList.size()) {
			return -1;
		}else{
			AudioInfo ainfo = (AudioInfo)audioInfoList.get(index);
			return ainfo.streamIndex;
		}
	}

	public void init(SuperVideoView videoView) {
		audioInfoList.clear();
		
		List tmp = videoView.getAudioInfo();
		for(Iterator it=tmp.iterator();it.hasNext();) {
			AudioInfo audioInfo = (AudioInfo)it.next();
			audioInfo.init();
			audioInfoList.add(audioInfo);
		}
	}

	public boolean isShow() {
		// True only with at least two tracks, when there is a choice to make.
		return audioInfoList.size() > 1;
	}
	
	
}
