package com.lantelor.view;

import android.content.Context;
import android.media.AudioManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lantelor.VideoActivity;

/**
 * Touch handling on the video mask: a tap shows or hides the controls (the lock mask while
 * locked), a vertical drag sets the brightness (left half) or the music volume (right half), a
 * horizontal drag seeks. Each drag is measured from where it started, against the screen size.
 */
public class PlayerGestureEvent implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	private static final int NONE = 0, SEEK = 1, BRIGHTNESS = 2, VOLUME = 3;
	private static final int BRIGHTNESS_LEVELS = 10;

	private VideoActivity activity;
	private AudioManager audioManager;
	private int mode = NONE;
	private float startBrightness;
	private int startVolume;
	private long startPos;

	public PlayerGestureEvent(VideoActivity activity) {
		this.activity = activity;
		audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void onClick(View v) {
		if (activity.locked) {
			activity.showLockMask();
		} else if (activity.maskOn) {
			activity.hideMask();
		} else {
			activity.showMask();
		}
	}

	public boolean onDown(MotionEvent e) {
		// Taking the down keeps the whole gesture here, so the view's own click never fires and
		// a tap is counted once, in onSingleTapUp, and a drag never as a tap.
		mode = NONE;
		startBrightness = activity.getWindow().getAttributes().screenBrightness;
		startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		startPos = activity.videoView.videoGetPosition();
		return true;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		onClick(null);
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (activity.locked || e1 == null)
			return true;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		float dx = e2.getX() - e1.getX();
		float dy = e1.getY() - e2.getY(); // upward is positive
		// The first move decides what the whole drag does.
		if (mode == NONE) {
			if (Math.abs(dx) > Math.abs(dy))
				mode = SEEK;
			else if (e1.getX() < width / 2)
				mode = BRIGHTNESS;
			else
				mode = VOLUME;
		}

		if (mode == SEEK) {
			// A drag across the whole width covers the whole duration.
			long duration = activity.videoView.videoGetDuration();
			long target = startPos + (long) (dx / width * duration);
			target = Math.max(0, Math.min(duration, target));
			activity.setSeekOsd(target, duration);
			activity.videoView.videoSeekTo(target);
		} else if (mode == BRIGHTNESS) {
			// A drag over the whole height covers the whole range, 0.1 to 1 as getBrightness
			// allows.
			float b = startBrightness + dy / height;
			b = Math.max(0.1f, Math.min(1f, b));
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.screenBrightness = b;
			activity.getWindow().setAttributes(lp);
			activity.setBrightnessOsd(Math.round(b * BRIGHTNESS_LEVELS),
					BRIGHTNESS_LEVELS);
		} else {
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int v = startVolume + Math.round(dy / height * max);
			v = Math.max(0, Math.min(max, v));
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
			activity.setAudioOsd(v, max);
		}
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public void onShowPress(MotionEvent e) {
	}
}
