/*
 * Finds subtitle files beside a video and parses one, chosen by extension, into a FileSubtitle:
 * ASS/SSA, SAMI (.smi), MicroDVD (.sub), and SubRip for anything else. Each format becomes Line
 * objects with begin and end in microseconds, handed to addLine, which keeps them in begin order;
 * only MicroDVD needs the frame rate.
 */
package com.lantelor.subtitle;

import com.lantelor.subtitle.Subtitle.Line;
import com.lantelor.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the subtitle files of a video and reads SubRip, SSA/ASS, SAMI and MicroDVD files.
 * Times are microseconds.
 */
public class SubtitleParser {
	private static final String[] EXTS = { ".srt", ".ass", ".ssa", ".smi", ".sub" };
	private static final Pattern SAMI_START = Pattern.compile("(?i)start\\s*=\\s*\"?(\\d+)");
	private static final Pattern MICRODVD = Pattern.compile("\\{(\\d+)\\}\\{(\\d+)\\}(.*)");

	/** The subtitle files beside the video whose name starts with its name, sorted by name. */
	public static List getSubtitleFile(File videoFile) {
		List list = new ArrayList();
		String base = videoFile.getName();
		// Only a dot past the first character starts an extension, so "movie.mkv" gives "movie",
		// which also matches "movie.en.srt".
		if (base.lastIndexOf('.') > 0) {
			base = base.substring(0, base.lastIndexOf('.'));
		}
		// Null when the folder cannot be read, and then the list stays empty.
		File[] files = videoFile.getParentFile().listFiles();
		if (files == null) {
			return list;
		}
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			for (int j = 0; j < EXTS.length; j++) {
				if (name.startsWith(base) && name.toLowerCase().endsWith(EXTS[j])) {
					SubtitleInfo si = new SubtitleInfo();
					// -1 marks a file, not a stream of the media.
					si.streamIndex = -1;
					si.name = name;
					si.uri = files[i].getPath();
					list.add(si);
				}
			}
		}
		return list;
	}

	public static Subtitle parseSubtitle(File file, double frameRate) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), FileUtil.detectEncode(file)));
		StringBuilder sb = new StringBuilder();
		for (String s = reader.readLine(); s != null; s = reader.readLine()) {
			sb.append(s).append('\n');
		}
		reader.close();
		String text = sb.toString();
		String[] lines = text.split("\n");
		String name = file.getName().toLowerCase();
		Subtitle sub = new FileSubtitle();
		if (name.endsWith(".ass") || name.endsWith(".ssa")) {
			int textIndex = AssParser.getTextIndex(text);
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith("Dialogue:")) {
					// The limit textIndex + 1 keeps any commas of the text inside the last field;
					// fields 1 and 2 are read as start and end.
					String[] f = lines[i].substring(9).split(",", textIndex + 1);
					sub.addLine(new Line(AssParser.assToText(f[textIndex]), time(f[1]), time(f[2]), null));
				}
			}
		} else if (name.endsWith(".smi")) {
			// Each piece after the first starts at a SYNC tag; piece 0 is the header and is
			// skipped.
			String[] blocks = text.split("(?i)<sync");
			Line last = null;
			for (int i = 1; i < blocks.length; i++) {
				Matcher m = SAMI_START.matcher(blocks[i]);
				m.find();
				long begin = Long.parseLong(m.group(1)) * 1000;
				String s = blocks[i].substring(blocks[i].indexOf('>') + 1)
						.replaceAll("(?is)</body>.*", "").replaceAll("(?i)</?p[^>]*>", "")
						.replace('\n', ' ').trim();
				// A line ends where the next SYNC begins, so it is added only then; an empty or
				// &nbsp; block just closes the previous one.
				if (last != null) {
					last.end = begin;
					sub.addLine(last);
					last = null;
				}
				if (s.length() > 0 && !s.equalsIgnoreCase("&nbsp;")) {
					last = new Line(s, begin, Long.MAX_VALUE, null);
					last.isHtml = true;
				}
			}
			if (last != null) {
				sub.addLine(last);
			}
		} else if (name.endsWith(".sub")) {
			for (int i = 0; i < lines.length; i++) {
				Matcher m = MICRODVD.matcher(lines[i]);
				if (m.matches()) {
					// At 25 fps frame 250 gives 250 * 1000000 / 25 = 10,000,000 microseconds; a |
					// breaks the text into lines.
					sub.addLine(new Line(m.group(3).replace('|', '\n'),
							(long) (Long.parseLong(m.group(1)) * 1000000 / frameRate),
							(long) (Long.parseLong(m.group(2)) * 1000000 / frameRate), null));
				}
			}
		} else {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].contains("-->")) {
					String[] t = lines[i].split("-->");
					long begin = time(t[0]);
					// Only the first word after --> is the end time; anything after it on the line
					// is dropped.
					long end = time(t[1].trim().split(" ")[0]);
					StringBuilder s = new StringBuilder();
					while (i + 1 < lines.length && lines[i + 1].trim().length() > 0) {
						s.append(s.length() > 0 ? "\n" : "").append(lines[++i]);
					}
					sub.addLine(new Line(s.toString(), begin, end, null));
				}
			}
		}
		return sub;
	}

	/** h:mm:ss,fff or h:mm:ss.cc in microseconds. */
	private static long time(String s) {
		// The fraction is padded to six digits: "500" reads 500000 and "25" reads 250000, so
		// 00:01:02,500 is 62,500,000 microseconds.
		String[] t = s.trim().split("[:,.]");
		return (Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2])) * 1000000
				+ Long.parseLong((t[3] + "00000").substring(0, 6));
	}
}
