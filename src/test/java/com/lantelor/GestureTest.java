/*
 * Robolectric tests of the touch handling on the playing video: each test sends down, move and up
 * events to the mask layer and checks the controls, window brightness, music volume, position and
 * OSD text. Before each, a 20 s clip is made, scanned and played, and the controls are hidden so
 * every test starts with them off.
 */
package com.lantelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lantelor.util.VideoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	VideoActivity a;
	int w, h;

	@Before
	public void play() throws Exception {
		File f = Kit.clip("Movies/a.mp4", 20);
		VideoManager.mgr().scan();
		VideoManager.mgr().thumbnail();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
				.putExtra(VideoActivity.INTENT_VIDEO_URI, f.getPath());
		a = Robolectric.buildActivity(VideoActivity.class, i).setup().get();
		// Waits up to 100 steps of 0.1 s for playback to start.
		for (int n = 0; n < 100 && !a.videoView.videoIsPlaying(); n++) Kit.pass(0.1);
		assertTrue(a.videoView.videoIsPlaying());
		w = a.getWindowManager().getDefaultDisplay().getWidth();
		h = a.getWindowManager().getDefaultDisplay().getHeight();
		a.hideMask();
	}

	/** Touches the video at (x0, y0), moves in steps to (x1, y1) and lets go. */
	void drag(float x0, float y0, float x1, float y1) {
		View mask = a.findViewById(R.id.video_mask_layer);
		long t = SystemClock.uptimeMillis();
		// Four evenly spaced moves follow the down; with equal start and end points the drag
		// counts as a tap.
		mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int s = 1; s <= 4; s++)
			mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * s, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * s / 4, y0 + (y1 - y0) * s / 4, 0));
		mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		// Runs what the gesture posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String osd() {
		return ((TextView) a.findViewById(R.id.show_osd_text)).getText().toString();
	}

	@Test
	public void tapTogglesControlsAndShowsLockMaskWhenLocked() {
		View controls = a.findViewById(R.id.video_control);
		// A tap in the middle shows the controls.
		drag(w / 2, h / 2, w / 2, h / 2);
		assertTrue(a.maskOn);
		assertEquals(View.VISIBLE, controls.getVisibility());
		drag(w / 2, h / 2, w / 2, h / 2);
		assertFalse(a.maskOn);
		assertEquals(View.GONE, controls.getVisibility());
		a.locked = true;
		drag(w / 2, h / 2, w / 2, h / 2);
		assertFalse(a.maskOn);
		assertEquals(View.VISIBLE, a.lockMask.getVisibility());
		// onScroll returns at once while locked, so the brightness keeps its 0.8.
		drag(w / 4, h / 2, w / 4, 0); // a drag while locked changes nothing
		assertEquals(0.8f, a.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void dragOnLeftSetsBrightness() {
		assertEquals(0.8f, a.getWindow().getAttributes().screenBrightness, 0.001);
		// Up a tenth of the height from 0.8: 0.8 + 0.1 = 0.9, and round(0.9 * 10) = 9 gives
		// "9/10".
		drag(w / 4, h / 2, w / 4, h / 2 - h / 10);
		assertEquals(0.9f, a.getWindow().getAttributes().screenBrightness, 0.01);
		assertEquals("9/10", osd());
		assertFalse(a.maskOn); // a drag is no tap
		// The drag starts from the 0.9 read at its down: 0.9 - 1 = -0.1, raised to 0.1 and shown
		// as 1/10.
		drag(w / 4, 0, w / 4, h); // down the whole height stops at the lowest, 0.1
		assertEquals(0.1f, a.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals("1/10", osd());
	}

	@Test
	public void dragOnRightSetsVolume() {
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Up a quarter of the height adds round(max / 4), more than 0 for any max of 2 or more.
		drag(w * 3 / 4, h / 2, w * 3 / 4, h / 4);
		int v = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(v > 3);
		assertEquals(v + "/" + max, osd());
	}

	@Test
	public void dragRightSeeksForward() {
		long before = a.videoView.videoGetPosition();
		drag(w / 4, h / 2, w / 2, h / 2); // a quarter of the width: a quarter of the 20 s
		assertTrue(osd().endsWith("/[00:00:20]"));
		// The OSD reads current/[total]; characters 6 and 7 are the seconds of the current time.
		long shown = Long.parseLong(osd().substring(6, 8)) * 1000000;
		// The 1.1 s slack covers whole seconds on the OSD and playback going on during the drag.
		assertEquals(before + 5000000, shown, 1100000);
		assertEquals(shown, a.videoView.videoGetPosition(), 1100000);
	}
}
