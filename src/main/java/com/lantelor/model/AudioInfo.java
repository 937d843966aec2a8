package com.lantelor.model;

/**
 * An audio stream of the media, filled in by the native player.
 */
public class AudioInfo {
	public int streamIndex;
	public String language;
	public String name;

	public void init() {
		name = "#" + streamIndex;
		if (language != null && language.length() > 0) {
			name += " " + language;
		}
	}
}
