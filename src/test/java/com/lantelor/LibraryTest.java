/*
 * Robolectric tests of the library screen: the first scan and folder browsing, refresh and the
 * skipped scan on a second start, unmounted storage, a deleted video, entries kept across a new
 * VideoManager, a truncated thumbnail, the rating notice and the settings screen. The helpers
 * start MainActivity, wait for a scan by watching the last scan time, and read the rows on screen.
 */
package com.lantelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelor.model.Video;
import com.lantelor.util.FileUtil;
import com.lantelor.util.PropertyManager;
import com.lantelor.util.VideoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	static void clips() throws Exception {
		Kit.clip("Movies/b.mp4", 2);
		Kit.clip("Movies/a.mkv", 1);
		Kit.clip("Camera/trip/c.mp4", 1);
		// walk skips hidden folders, so this clip must never be listed.
		Kit.clip(".hidden/h.mp4", 1);
	}

	/** Starts the library; with scans, waits for the scan the start runs. */
	static MainActivity start(boolean scans) throws Exception {
		// Taken before the start, so scanned can wait for the new time the start's own scan
		// writes.
		long last = PropertyManager.mgr().getLastScanTime();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (scans) scanned(last);
		Kit.pass(0.3);
		return a;
	}

	static void scanned(long last) throws Exception {
		for (int i = 0; i < 300 && PropertyManager.mgr().getLastScanTime() == last; i++) Kit.pass(0.1);
	}

	static ListView list(MainActivity a) {
		return (ListView) a.findViewById(R.id.videoList);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String names(MainActivity a) {
		String s = "";
		for (int i = 0; i < list(a).getChildCount(); i++) s += text(list(a).getChildAt(i), R.id.item_name) + ",";
		return s;
	}

	static void tap(MainActivity a, int i) throws Exception {
		// The id is the position, as the adapter's getItemId returns.
		list(a).performItemClick(list(a).getChildAt(i), i, i);
		Kit.pass(0.3);
	}

	static void toast(int id) {
		assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstStartScansAndBrowses() throws Exception {
		clips();
		MainActivity a = start(true);
		// Folders come before videos, then by name; .hidden is missing and Camera holds only the
		// folder trip.
		assertEquals("Camera,Movies,", names(a));
		assertEquals(R.drawable.ic_folder, shadowOf(((ImageView) list(a).getChildAt(0).findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
		tap(a, 0);
		assertEquals("trip,", names(a));
		tap(a, 0);
		assertEquals("c.mp4,", names(a));
		// Home and back each go up one folder.
		shadowOf(a).clickMenuItem(android.R.id.home);
		Kit.pass(0.3);
		assertEquals("trip,", names(a));
		a.onBackPressed();
		Kit.pass(0.3);
		assertEquals("Camera,Movies,", names(a));
		tap(a, 1);
		// In Movies a.mkv sorts before b.mp4 by name.
		assertEquals("a.mkv,b.mp4,", names(a));
		View row = list(a).getChildAt(1);
		assertEquals("00:00:02", text(row, R.id.item_duration));
		assertEquals(FileUtil.formatFileSize(new File(Kit.sdcard(), "Movies/b.mp4").length()), text(row, R.id.item_size));
		// The thumbnail is read at the clip's size, 160 pixels wide.
		assertEquals(160, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.item_icon)).getDrawable()).getBitmap().getWidth());
		a.onBackPressed();
		Kit.pass(0.3);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void refreshFindsNewClipAndStartSkipsScanWithinADay() throws Exception {
		Kit.clip("Movies/b.mp4", 1);
		start(true);
		Kit.clip("Movies/c.mp4", 1);
		// This start skips the scan, the last one being within a day, so Movies still shows only
		// b.mp4.
		MainActivity a = start(false);
		tap(a, 0);
		assertEquals("b.mp4,", names(a));
		long last = PropertyManager.mgr().getLastScanTime();
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		scanned(last);
		Kit.pass(0.3);
		assertEquals("b.mp4,c.mp4,", names(a));
	}

	@Test
	public void storageNotMounted() throws Exception {
		// scan gives false in this state; the test expects the not-mounted toast within a second.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		start(false);
		Kit.pass(1);
		toast(R.string.sdcard_notmounted);
	}

	@Test
	public void tapOnDeletedAndExistingVideo() throws Exception {
		Kit.clip("Movies/a.mp4", 1);
		File b = Kit.clip("Movies/b.mp4", 1);
		MainActivity a = start(true);
		tap(a, 0);
		// The entry stays in the library though its file is gone.
		new File(Kit.sdcard(), "Movies/a.mp4").delete();
		tap(a, 0);
		toast(R.string.video_not_exist);
		assertNull(shadowOf(a).getNextStartedActivity());
		tap(a, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b.getPath(), i.getStringExtra("i_video_uri"));
	}

	@Test
	public void entriesPositionsAndThumbnailsSurviveRestart() throws Exception {
		File f = Kit.clip("Movies/b.mp4", 2);
		start(true);
		Video v = new Video();
		v.uri = f.getPath();
		v.pos = 1500000;
		v.duration = VideoManager.mgr().findCurrent(v).duration;
		// saveVideo copies pos and duration into the library entry and writes the list file; v
		// then becomes that entry.
		VideoManager.mgr().saveVideo(v);
		v = VideoManager.mgr().findCurrent(v);
		// A new VideoManager reads the list file back, as at an app restart.
		VideoManager.init(RuntimeEnvironment.getApplication());
		MainActivity a = start(false);
		assertEquals("Movies,", names(a));
		// Each entry is saved as its toString line, so equal strings mean every field came back.
		assertEquals(v.toString(), VideoManager.mgr().findCurrent(v).toString());
		long last = PropertyManager.mgr().getLastScanTime();
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		// walk reuses an entry found by uri, so the rescan keeps the position and the thumbnail.
		scanned(last);
		Video w = VideoManager.mgr().findCurrent(v);
		assertEquals(v.toString(), w.toString());
		assertEquals(1500000, w.pos);
		assertTrue(new File(w.thumbnail).exists());
	}

	@Test
	public void truncatedThumbnailFailsInsteadOfHanging() throws Exception {
		File f = new File(Kit.sdcard(), "t.ppm");
		// A PPM header with no pixel data after it.
		Files.write(f.toPath(), "P6\n160 120\n".getBytes());
		Future<Bitmap> read = Executors.newSingleThreadExecutor().submit(() -> FileUtil.readBitmapFromPPM(f.getPath()));
		try {
			// Reading on another thread with a 5 s limit turns a hang into a TimeoutException
			// instead of a stuck test; fail throws an AssertionError, not an ExecutionException,
			// so it is not caught.
			read.get(5, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof EOFException);
		}
	}

	@Test
	public void rate() throws Exception {
		MainActivity a = start(true);
		View notice = a.findViewById(R.id.rateNotice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		// With checkActivities on, starting an intent no activity handles throws, so the market
		// link fails and the app shows no_market without marking itself rated.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.btnRate).performClick();
		toast(R.string.no_market);
		assertFalse(PropertyManager.mgr().getRated());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		a.findViewById(R.id.btnRate).performClick();
		assertEquals("market://details?id=com.lantelor", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(PropertyManager.mgr().getRated());
		assertEquals(View.GONE, notice.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
		// With this device model the notice stays hidden and the button opens a web store page
		// instead.
		ShadowBuild.setModel("Kindle Fire");
		MainActivity b = start(false);
		assertEquals(View.GONE, b.findViewById(R.id.rateNotice).getVisibility());
		b.findViewById(R.id.btnRate).performClick();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.lantelor", shadowOf(b).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsChangeWhatThePlayerReads() throws Exception {
		MainActivity a = start(true);
		shadowOf(a).clickMenuItem(R.id.menu_setting);
		Intent i = shadowOf(a).getNextStartedActivity();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, i).setup().get();
		ListView l = s.getListView();
		// Rows 1 and 2 turn the loop and subtitle settings off; row 0 opens the orientation list.
		l.performItemClick(null, 1, 1);
		l.performItemClick(null, 2, 2);
		l.performItemClick(null, 0, 0);
		Kit.pass(0.1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Kit.pass(0.1);
		// Item 1 of that list is stored as orientation 7.
		assertFalse(PropertyManager.mgr().isLoop());
		assertFalse(PropertyManager.mgr().showSubtitle());
		assertEquals(7, PropertyManager.mgr().getOrientation());
	}
}
