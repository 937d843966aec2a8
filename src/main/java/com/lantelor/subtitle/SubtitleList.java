/*
 * Builds the subtitle menu for one video and opens the chosen entry. init puts a "no subtitle"
 * entry at position 0, then the streams reported by the player, then the files
 * SubtitleParser.getSubtitleFile returns for the video file. open first closes any embedded stream
 * opened before. It then returns null for the no-subtitle entry, an EmbedSubtitle fed by the
 * player, or a parsed file, and sets currentIndex to -1 on failure.
 */
package com.lantelor.subtitle;

import android.content.Context;

import com.lantelor.R;
import com.lantelor.SuperVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubtitleList {
	private List subtitleInfoList = new ArrayList(); // <SubtitleInfo>
	private int currentIndex = 0;
	private SuperVideoView videoView;
	private File videoFile;

	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public String[] getItems() {
		String[] arrays = new String[subtitleInfoList.size()];
		int index = 0;
		for(Iterator it=subtitleInfoList.iterator();it.hasNext();) {
			SubtitleInfo ai = (SubtitleInfo)it.next();
			arrays[index] = ai.name;
			index++;
		}
		return arrays;
	}

	public void init(Context ctx, SuperVideoView videoView, File videoFile) {
		this.videoView = videoView;
		this.videoFile = videoFile;
		subtitleInfoList.clear();
		
		SubtitleInfo none = new SubtitleInfo();
		none.streamIndex = -1;
		// label of the "no subtitle" entry
		none.name = ctx.getString(R.string.no_subtitle);
		// The "###" uri marks this entry; open compares against it to return no subtitle.
		none.uri = "###";
		subtitleInfoList.add(none);
		
		List tmp = videoView.getSubtitleInfo();
		for(Iterator it=tmp.iterator();it.hasNext();) {
			SubtitleInfo si = (SubtitleInfo)it.next();
			si.initEmbed();
		}
		subtitleInfoList.addAll(tmp);
		
		tmp = SubtitleParser.getSubtitleFile(videoFile);
		subtitleInfoList.addAll(tmp);
	}

	public boolean isShow() {
		return subtitleInfoList.size() > 1;
	}

	public Subtitle open(int index){
		if(index < 0 || index >= subtitleInfoList.size()) {
			// An out-of-range index falls back to entry 0, the no-subtitle choice.
			index = 0;
		}

		if(currentIndex >= 0 && currentIndex < subtitleInfoList.size()) {
			SubtitleInfo oldSi = (SubtitleInfo)subtitleInfoList.get(currentIndex);
			if(oldSi.embed) {
				videoView.videoCloseSubtitle();
			}
		}
		
		currentIndex = index;
		SubtitleInfo si = (SubtitleInfo)subtitleInfoList.get(index);
		
		Subtitle retSubtitle = null;
		if(si.uri.equals("###")) {
			retSubtitle = null;
		}else if(si.embed) {
			int ret = videoView.videoOpenSubtitle(si.streamIndex);
			if(ret == 0) {
				retSubtitle = new EmbedSubtitle();
			}else{
				videoView.videoCloseSubtitle();
				retSubtitle = null;
				// -1 marks that nothing is open, so the next open skips the close step.
				currentIndex = -1;
			}
		}else{
			try {
				retSubtitle = SubtitleParser.parseSubtitle(new File(si.uri), videoView.getFrameRate());
			} catch (IOException e) {
				e.printStackTrace();
				currentIndex = -1;
				retSubtitle = null;
			}
		}
		
		return retSubtitle;
	}
}
