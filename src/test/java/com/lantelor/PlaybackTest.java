/*
 * Drives VideoActivity under Robolectric on clips made by Kit.clip, checking playback, controls,
 * seeking, resuming, audio tracks, locking, bad files, phone calls, brightness and HTTP streaming.
 * Each test goes through open, which scans the library first for local paths and then waits for
 * the loading mask to leave. The fields c and a hold the controller and activity of the latest
 * open, and close destroys that player after each test. Waits are polls: until and the other
 * helpers let time pass with Kit.pass in 0.1 s steps.
 */
package com.lantelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantelor.model.Video;
import com.lantelor.util.PropertyManager;
import com.lantelor.util.VideoManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Controller of the most recently opened player; each open replaces it, so a test that opens
	 * twice destroys the first player itself.
	 */
	ActivityController<VideoActivity> c;
	VideoActivity a;

	@After
	public void close() {
		// Several tests destroy the player themselves, so this destroys only one still alive.
		if (!c.get().isDestroyed()) c.destroy();
	}

	/** Opens the player on a path or address as the library does, and lets it start. */
	VideoActivity open(String uri) throws Exception {
		// Local paths go through the library scan and thumbnails first; an http address is opened
		// without them.
		if (!uri.startsWith("http")) {
			VideoManager.mgr().scan();
			VideoManager.mgr().thumbnail();
		}
		// setup takes the activity through its start-up life cycle; the uri travels in the
		// i_video_uri extra.
		c = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("i_video_uri", uri)).setup();
		a = c.get();
		// Waits for the loading mask to go, then 0.2 s more so playback has begun.
		until(() -> shown(R.id.video_loading_mask) != View.VISIBLE);
		Kit.pass(0.2);
		return a;
	}

	/** Lets time pass until done (at most 6 seconds) and checks it came. */
	static void until(BooleanSupplier done) throws Exception {
		// 60 rounds of 0.1 s make the 6 second limit; the check after the loop fails the test
		// instead of going on.
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) Kit.pass(0.1);
		assertTrue(done.getAsBoolean());
	}

	boolean plays(String name) {
		// Both must hold, so a paused player on the right file or a playing one on another file
		// counts as false.
		return a.videoView.videoIsPlaying() && playing().equals(name);
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	int shown(int id) {
		return a.findViewById(id).getVisibility();
	}

	static void tap(View v) {
		// A down then an up reach the view's own touch handling, which performClick would bypass.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	String playing() {
		// Only the file name of the current uri is compared, not its folder.
		return new File(a.currentVideo.uri).getName();
	}

	@Test
	public void playsWithTimesAndControlsHide() throws Exception {
		open(Kit.clip("Movies/a.mp4", 8).getPath());
		assertEquals(View.VISIBLE, shown(R.id.video_info));
		assertEquals("a.mp4", text(R.id.video_title));
		assertEquals("HW", text(R.id.video_code));
		assertEquals("00:00:08", text(R.id.video_time_duration));
		Kit.pass(1.5);
		assertNotEquals("00:00:00", text(R.id.video_time_curpos));
		// After 1.5 s of an 8 s clip the seek bar must be past 100, so it follows playback.
		assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() > 100);
		until(() -> shown(R.id.video_info) == View.GONE); // 3.5 s after shown
	}

	@Test
	public void pauseNextPreviousEndAndLoop() throws Exception {
		// a is 4 s and b only 2 s, so b reaches its end soon after it is selected.
		Kit.clip("Movies/a.mp4", 4);
		Kit.clip("Movies/b.mp4", 2);
		open(Kit.sdcard() + "/Movies/a.mp4");
		tap(a.imgPlayView);
		Kit.pass(1);
		assertFalse(a.videoView.videoIsPlaying());
		// Pausing shows the ad view; resuming hides it again.
		assertEquals(View.VISIBLE, a.videoAdView.getVisibility());
		tap(a.imgPlayView);
		Kit.pass(0.1);
		assertTrue(a.videoView.videoIsPlaying());
		assertEquals(View.GONE, a.videoAdView.getVisibility());
		tap(a.imgNextView);
		until(() -> plays("b.mp4"));
		tap(a.imgPreView);
		until(() -> plays("a.mp4"));
		tap(a.imgNextView);
		until(() -> plays("b.mp4"));
		until(() -> plays("a.mp4")); // b ends: the first again, with loop on
		c.destroy();
		// With loop off, the last clip ending finishes the activity instead of wrapping; commit
		// stores the value before the next open reads it.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("loop", false).commit();
		open(Kit.sdcard() + "/Movies/b.mp4");
		until(a::isFinishing);
	}

	/** Drags the seek bar to a tenth of max. */
	void drag(int tenths) {
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		// Calls the listener's start and stop around the change, as a finger drag would.
		a.mSeekBarChangeListener.onStartTrackingTouch(bar);
		// Multiplying before dividing keeps the integer math exact: a max of 1000 and 6 tenths
		// give 600.
		bar.setProgress(bar.getMax() * tenths / 10);
		a.mSeekBarChangeListener.onStopTrackingTouch(bar);
	}

	@Test
	public void seekBarSeeks() throws Exception {
		open(Kit.clip("Movies/a.mp4", 5).getPath());
		drag(6);
		Kit.pass(0.1);
		long pos = a.videoView.videoGetPosition();
		// Positions are in microseconds: 6 tenths of 5 s is 3 s, so 3000000 up to 4000000 allows
		// for time played after the seek.
		assertTrue("" + pos, pos >= 3000000 && pos < 4000000);
	}

	@Test
	public void resumesWhereLeft() throws Exception {
		String path = Kit.clip("Movies/a.mp4", 20).getPath();
		open(path);
		drag(3);
		Kit.pass(0.6);
		// The full pause, stop and destroy order lets the player store its position before the
		// library is read back.
		c.pause().stop().destroy();
		VideoManager.init(RuntimeEnvironment.getApplication()); // read back what was saved
		open(path);
		long pos = a.videoView.videoGetPosition();
		// 3 tenths of 20 s is 6 s plus about 0.6 s played, so the resumed position lies between 6
		// and 9 s.
		assertTrue("" + pos, pos >= 6000000 && pos < 9000000);
	}

	@Test
	public void secondAudioTrackRestartsWithIt() throws Exception {
		// The extra ffmpeg map arguments give the clip a second audio track; the player starts on
		// stream 1 and the dialog's second item selects stream 2.
		open(Kit.clip("Movies/a.mp4", 3, "-map", "0", "-map", "1", "-map", "1").getPath());
		assertEquals(1, a.videoView.getAudioStream());
		assertEquals(View.VISIBLE, a.btnAudioSelect.getVisibility());
		a.btnAudioSelect.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// 0.7 s lets the restart on the chosen stream finish before the checks.
		Kit.pass(0.7);
		assertEquals(2, a.currentVideo.forceAudioStream);
		assertEquals(2, a.videoView.getAudioStream());
		assertTrue(a.videoView.videoIsPlaying());
	}

	int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aspectLockBatteryAndClock() throws Exception {
		open(Kit.clip("Movies/a.mp4", 3).getPath());
		a.imgAspectRatioSelect.performClick();
		// The first press from the start switches to fill; the second shows the source-aspect
		// icon.
		assertEquals(SuperVideoView.ASPECT_RATIO_FILL, a.videoView.getAspectRatio());
		assertEquals(R.drawable.ic_aspectratio_fullscreen, icon(a.imgAspectRatioSelect));
		a.imgAspectRatioSelect.performClick();
		assertEquals(R.drawable.ic_aspectratio_show_source, icon(a.imgAspectRatioSelect));
		a.findViewById(R.id.btn_lock).performClick();
		assertEquals(View.VISIBLE, a.lockMask.getVisibility());
		assertEquals(View.GONE, shown(R.id.video_control));
		Configuration turned = new Configuration(a.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// mCalled is Android's flag that super.onConfigurationChanged ran; clearing it first means
		// the check afterwards proves this change set it.
		ReflectionHelpers.setField(a, "mCalled", false);
		c.configurationChange(turned); // rotating while locked: Android throws unless super ran
		assertTrue(ReflectionHelpers.getField(a, "mCalled"));
		a.getWindow().getAttributes().screenBrightness = 0.3f;
		a.onBackPressed();
		assertEquals(0.8f, PropertyManager.mgr().getBrightness(), 0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// While locked, back is not handled by onKeyDown; after unlocking it is.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		a.findViewById(R.id.btn_unlock).performClick();
		assertEquals(View.GONE, a.lockMask.getVisibility());
		assertEquals(View.VISIBLE, shown(R.id.video_control));
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// Level 45 of a scale of 100 shows the ic_battery_2 icon.
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		Kit.pass(0.5);
		assertEquals(R.drawable.ic_battery_2, icon(a.batteryView));
		// Only the HH:MM:SS shape of the clock text is checked, since its value moves with the
		// time.
		assertTrue(text(R.id.video_time_systime).matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void unplayableRetriesInSoftwareThenNextOrCloses() throws Exception {
		Kit.clip("Movies/a.mp4", 3);
		// b.mp4 holds plain text, so the player retries it in software decoding, shows the format
		// toast and then moves on to a.mp4.
		Files.write(new File(Kit.sdcard(), "Movies/b.mp4").toPath(), "not a video".getBytes());
		new File(Kit.sdcard(), "Bad").mkdirs();
		Files.write(new File(Kit.sdcard(), "Bad/c.mp4").toPath(), "not a video".getBytes());
		open(Kit.sdcard() + "/Movies/b.mp4");
		until(() -> plays("a.mp4"));
		// Index 1 of the Movies listing is b.mp4, and its forceUseSW flag stays set in the
		// library.
		assertTrue(((Video) VideoManager.mgr().load(Kit.sdcard() + "/Movies").get(1)).forceUseSW);
		assertEquals(a.getString(R.string.video_format_fail), ShadowToast.getTextOfLatestToast());
		c.destroy();
		// c.mp4 is the only file in Bad, so with no other clip to move to, the player finishes.
		open(Kit.sdcard() + "/Bad/c.mp4");
		until(a::isFinishing);
	}

	@Test
	public void phoneCallPauses() throws Exception {
		open(Kit.clip("Movies/a.mp4", 3).getPath());
		TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses at once; playOrPause can still resume, and going off hook pauses again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(a.videoView.videoIsPlaying());
		a.playOrPause();
		assertTrue(a.videoView.videoIsPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(a.videoView.videoIsPlaying());
		Kit.pass(0.1);
		c.pause().stop().destroy();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Kit.pass(0.1);
		assertFalse(a.handler.hasMessages(0)); // closed: no more calls heard, no more UI updates
	}

	@Test
	public void videoNotFoundCloses() throws Exception {
		// Only create runs: a missing file makes the activity finish during onCreate.
		c = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("i_video_uri", Kit.sdcard() + "/none.mp4")).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void brightnessKeptFromLastTime() throws Exception {
		String path = Kit.clip("Movies/a.mp4", 3).getPath();
		open(path);
		// 0.8 is the brightness of a first start; the 0.3 set before back is what the next open
		// restores.
		assertEquals(0.8f, a.getWindow().getAttributes().screenBrightness, 0);
		a.getWindow().getAttributes().screenBrightness = 0.3f;
		a.onBackPressed();
		c.destroy();
		open(path);
		assertEquals(0.3f, a.getWindow().getAttributes().screenBrightness, 0);
		// The test application starts the brightness mode at 1 (automatic); after playing it is 0
		// (manual).
		assertEquals(0, Settings.System.getInt(a.getContentResolver(), "screen_brightness_mode"));
	}

	@Test
	public void httpPlaysWithoutPlaylist() throws Exception {
		// faststart puts the index at the front of the file, so playback can begin as the stream
		// arrives.
		final File clip = Kit.clip("a.mp4", 3, "-movflags", "+faststart");
		// Port 0 takes a free port; each request gets the whole clip with its length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(200, clip.length());
			try (OutputStream out = x.getResponseBody()) {
				Files.copy(clip.toPath(), out);
			}
		});
		server.start();
		try {
			open("http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp4");
			assertTrue(a.videoView.videoIsPlaying());
			assertEquals("00:00:03", text(R.id.video_time_duration));
			// A network address is opened alone, with no folder list to step through.
			assertTrue(a.playList.isEmpty());
		} finally {
			server.stop(0);
		}
	}
}
