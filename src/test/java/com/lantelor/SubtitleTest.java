/*
 * Tests subtitles from file to screen: SubtitleParser finds the files named after a video and
 * parses SRT, ASS, SAMI and frame-numbered SUB into a Subtitle queried by time, while AssParser
 * finds the Text column and strips tags. In the player, until polls the subtitle view and returns
 * the position in tenths of a second, and choose works the subtitle dialog. The helpers take
 * milliseconds and hand Subtitle microseconds.
 */
package com.lantelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lantelor.subtitle.AssParser;
import com.lantelor.subtitle.Subtitle;
import com.lantelor.subtitle.SubtitleInfo;
import com.lantelor.subtitle.SubtitleParser;
import com.lantelor.util.VideoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
	/**
	 * Two cues: 1.0 to 2.5 s on two lines, then 3.0 to 4.0 s.
	 */
	static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nHello\nWorld\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n";
	/**
	 * The first dialogue has italic tags and a \N break, and its 1.5 to 3.0 s overlaps the
	 * second's 2.0 to 4.0 s.
	 */
	static final String ASS = "[Script Info]\nScriptType: v4.00+\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize\nStyle: Default,Arial,20\n\n"
			+ "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
			+ "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\i1}Hi, there\\Nyou{\\i0}\n"
			+ "Dialogue: 0,0:00:02.00,0:00:04.00,Default,,0,0,0,,Two\n";

	static File write(File f, String text, String charset) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
		return f;
	}

	/** The text on screen at ms, null before the first line. */
	static String at(Subtitle s, long ms) {
		// Subtitle works in microseconds, so 1500 ms asks for 1500000.
		Subtitle.Line l = s.getLine(ms * 1000);
		return l == null ? null : l.getShowLine(ms * 1000);
	}

	@Test
	public void eachFormatParsesToItsTimesAndTexts() throws Exception {
		File dir = new File(Kit.sdcard(), "rules");
		File video = write(new File(dir, "v.mp4"), "", "UTF-8");
		// other.srt does not start with the video's name, so it is not among the four matches.
		write(new File(dir, "other.srt"), SRT, "UTF-8");
		File srt = write(new File(dir, "v.srt"), SRT, "UTF-8");
		File ass = write(new File(dir, "v.en.ass"), ASS, "UTF-8");
		File smi = write(new File(dir, "v.smi"), "<SAMI><BODY>\n<SYNC Start=1000><P Class=KRCC>Hi<br>all\n"
				+ "<SYNC Start=2000><P Class=KRCC>&nbsp;\n<SYNC Start=3000><P Class=KRCC>End\n</BODY></SAMI>\n", "UTF-8");
		File sub = write(new File(dir, "v.sub"), "{25}{50}A|B\n{75}{100}C\n", "UTF-8");
		List list = SubtitleParser.getSubtitleFile(video);
		assertEquals(4, list.size());
		// Matches come back in this order, and v.en.ass still counts with a language part after
		// the base name.
		String[] names = { "v.en.ass", "v.smi", "v.srt", "v.sub" };
		for (int i = 0; i < 4; i++) {
			SubtitleInfo si = (SubtitleInfo) list.get(i);
			assertEquals(names[i], si.name);
			assertEquals(new File(dir, names[i]).getPath(), si.uri);
			assertFalse(si.embed);
		}

		Subtitle s = SubtitleParser.parseSubtitle(srt, 25);
		assertNull(at(s, 500));
		assertEquals("Hello\nWorld", at(s, 1000));
		// At 2.6 s, after the first cue ends at 2.5 s, the text is empty, not null.
		assertEquals("", at(s, 2600));
		assertEquals("Bye", at(s, 3500));
		// Asking for 1.2 s after 3.5 s still finds the first cue, so lookups can go back in time.
		assertEquals("Hello\nWorld", at(s, 1200));
		// reset takes microseconds: 4000000 is 4 s, and 3.9 s still gives Bye afterwards.
		s.reset(4000000L);
		assertEquals("Bye", at(s, 3900));

		s = SubtitleParser.parseSubtitle(ass, 25);
		assertNull(at(s, 1400));
		assertEquals("Hi, there\nyou", at(s, 1500));
		// At 2.5 s both cues are on, joined by a newline.
		assertEquals("Hi, there\nyou\nTwo", at(s, 2500));
		assertEquals("Two", at(s, 3500));

		s = SubtitleParser.parseSubtitle(smi, 25);
		// SAMI text keeps its <br> and the line is marked isHtml; the &nbsp; sync at 2 s blanks
		// the screen.
		assertEquals("Hi<br>all", at(s, 1500));
		assertTrue(s.getLine(1500000L).isHtml);
		assertEquals("", at(s, 2500));
		assertEquals("End", at(s, 3500));

		// At 25 fps, frames 25 to 50 are 1 to 2 s and 75 to 100 are 3 to 4 s; the bar becomes a
		// line break.
		s = SubtitleParser.parseSubtitle(sub, 25);
		assertEquals("A\nB", at(s, 1000));
		assertEquals("", at(s, 2500));
		assertEquals("C", at(s, 3000));
	}

	@Test
	public void nonUtf8FileReadsRight() throws Exception {
		// The file is written in GBK, and the parser must still return the third line unchanged.
		String text = "1\n00:00:01,000 --> 00:00:03,000\n你好，世界。这是一个中文字幕的测试，我们看看编码是否能被正确识别。\n";
		File f = write(new File(Kit.sdcard(), "gbk/v.srt"), text, "GBK");
		assertEquals(text.split("\n")[2], at(SubtitleParser.parseSubtitle(f, 25), 2000));
	}

	@Test
	public void assParserFindsTextAndStripsTags() {
		// ASS lists Text tenth in the Events Format, index 9 from zero; the second string gives 3
		// from the Events Format across CRLF lines, not 1 from the styles, and with no [Events]
		// the result is -1.
		assertEquals(9, AssParser.getTextIndex(ASS));
		assertEquals(3, AssParser.getTextIndex("[V4 Styles]\nFormat: Name, Text\n[Events]\r\nFormat: Marked, Start, End, Text\r\n"));
		assertEquals(-1, AssParser.getTextIndex("[Script Info]\nFormat: Text\n"));
		// Both \n and \N become line breaks, and brace blocks are dropped.
		assertEquals("Bold and\nmore\nend", AssParser.assToText("{\\b1}Bold{\\b0} and\\nmore\\Nend"));
		try {
			// A missing file throws IOException instead of giving an empty Subtitle.
			SubtitleParser.parseSubtitle(new File(Kit.sdcard(), "none.srt"), 25);
			fail();
		} catch (java.io.IOException e) {
		}
	}

	static VideoActivity play(File video) throws Exception {
		// Scans the library before opening, as PlaybackTest.open does for local files.
		VideoManager.mgr().scan();
		VideoManager.mgr().thumbnail();
		VideoActivity a = Robolectric.buildActivity(VideoActivity.class,
				new Intent().putExtra("i_video_uri", video.getPath())).setup().get();
		Kit.pass(1);
		return a;
	}

	static String text(VideoActivity a) {
		return ((TextView) a.findViewById(R.id.video_subtitle)).getText().toString();
	}

	/** Waits until the subtitle view shows text; the position then, in tenths of a second. */
	static long until(VideoActivity a, String text) throws Exception {
		// 100 rounds of 0.1 s allow up to 10 s.
		for (int i = 0; i < 100 && !text.equals(text(a)); i++) {
			Kit.pass(0.1);
		}
		assertEquals(text, text(a));
		// Microseconds over 100000 give tenths: 2300000 becomes 23.
		return a.videoView.videoGetPosition() / 100000;
	}

	/** Opens the subtitle dialog, checks its items and picks one. */
	static void choose(VideoActivity a, int which, String... items) {
		a.findViewById(R.id.btn_subselect).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(items, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(which);
	}

	@Test
	public void fileBesideTheClipShowsByDefaultInTime() throws Exception {
		File v = Kit.clip("srt/a.mp4", 5);
		write(new File(v.getParentFile(), "a.srt"), "1\n00:00:02,000 --> 00:00:04,000\nFirst\n", "UTF-8");
		VideoActivity a = play(v);
		long t = until(a, "First");
		// The cue runs from 2 to 4 s, so the text must appear between 2.0 and 4.0 s and clear at 4
		// s or later.
		assertTrue(t + "", t >= 20 && t < 40);
		assertTrue(until(a, "") >= 40);
	}

	@Test
	public void offUntilChosenThenSwitchesAndClears() throws Exception {
		// With the subtitle preference off, even the file beside the clip stays hidden until
		// chosen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("subtitle", false).commit();
		File ass = write(new File(Kit.sdcard(), "embedded.ass"), ASS.split("Dialogue")[0]
				+ "Dialogue: 0,0:00:03.00,0:00:05.00,Default,,0,0,0,,{\\b1}Embedded{\\b0}, text\n", "UTF-8");
		// The ffmpeg arguments add the ASS file as a subtitle stream, listed as #2 between No
		// subtitle and b.srt.
		File v = Kit.clip("embedded/b.mkv", 8, "-i", ass.getPath(), "-map", "0", "-map", "1", "-map", "2", "-c:s", "ass");
		write(new File(v.getParentFile(), "b.srt"), "1\n00:00:00,000 --> 00:00:08,000\nFile\n", "UTF-8");
		VideoActivity a = play(v);
		Kit.pass(1);
		assertEquals("", text(a));
		choose(a, 1, "No subtitle", "#2", "b.srt");
		long t = until(a, "Embedded, text");
		// The embedded cue runs from 3 to 5 s, and its bold tags are gone from the shown text.
		assertTrue(t + "", t >= 30 && t < 50);
		assertTrue(until(a, "") >= 50);
		choose(a, 2, "No subtitle", "#2", "b.srt");
		until(a, "File");
		// Item 0, No subtitle, clears the view.
		choose(a, 0, "No subtitle", "#2", "b.srt");
		Kit.pass(1);
		assertEquals("", text(a));
	}
}
