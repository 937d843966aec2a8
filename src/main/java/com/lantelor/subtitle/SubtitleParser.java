package com.lantelor.subtitle;
import java.io.File;
import java.io.IOException;
import java.util.List;
public class SubtitleParser {
	// TEMPORARY SKELETON
	public static List getSubtitleFile(File videoFile) { throw new UnsupportedOperationException(); }
	public static Subtitle parseSubtitle(File file, double frameRate) throws IOException { throw new UnsupportedOperationException(); }
}
