package com.lantelor.subtitle;

/**
 * A subtitle the player can open: a stream of the media (embed) or a file beside it.
 */
public class SubtitleInfo {
	public int streamIndex;
	public String name;
	public String uri;
	public boolean embed;
	// filled in by the native player for a stream of the media
	public String language;
	public String title;

	public void initEmbed() {
		embed = true;
		uri = "stream:" + streamIndex;
		if (title != null && title.length() > 0) {
			name = title;
		} else if (language != null && language.length() > 0) {
			name = language;
		} else {
			name = "#" + streamIndex;
		}
	}
}
