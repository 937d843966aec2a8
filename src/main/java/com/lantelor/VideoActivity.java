/*
 * Runs a full-screen video player screen: it reads a local path or http URI from the launching
 * intent, builds a playlist of the file's folder through VideoManager, and plays entries through a
 * SuperVideoView whose listener callbacks end the loading state, set up subtitles and audio
 * tracks, fall back to software decoding and move to the next entry. A 500 ms self-rescheduling
 * updateUI loop polls the position, saves progress, draws subtitle lines, refreshes the seek bar
 * and hides the control overlay. currentVideo, videoLoading, maskOn, locked and several timestamps
 * are shared between the UI handlers, the loop and the callbacks. Any video must be started
 * through playCurrent, because it replaces the player view each time.
 */
package com.lantelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lantelor.SuperVideoView.VideoViewListener;
import com.lantelor.model.AudioList;
import com.lantelor.model.Video;
import com.lantelor.subtitle.EmbedSubtitle;
import com.lantelor.subtitle.Subtitle;
import com.lantelor.subtitle.Subtitle.Line;
import com.lantelor.subtitle.SubtitleList;
import com.lantelor.util.PropertyManager;
import com.lantelor.util.TimeUtil;
import com.lantelor.util.VideoManager;
import com.lantelor.view.PlayerGestureEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VideoActivity extends Activity {
	public static final String INTENT_VIDEO_URI = "i_video_uri";
	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	/**
	 * updateUI hides the overlay once more than HIDE_DELAY minus 1500, that is 3500 ms, have
	 * passed since the last show.
	 */
	private final static int HIDE_DELAY = 5000;
	public SuperVideoView videoView;
	private ViewGroup videoViewCon;
	/**
	 * While true, back and other keys are swallowed, rotation handling is skipped and system bar
	 * appearances show the lock mask instead of the controls.
	 */
	public boolean locked = false;
	/**
	 * Read from PropertyManager in onCreate; when true, getNextVideo wraps from the last playlist
	 * entry back to the first.
	 */
	private boolean loop = true;
	public View lockMask;

	// Audio info
	Button btnAudioSelect;
	AudioList audioList = new AudioList();
	// ass subtitle
	Button btnSubSelect;
	SubtitleList subtitleList = new SubtitleList();
	/**
	 * Null means no subtitle is drawn; playCurrent clears it and onPrepared or the subtitle dialog
	 * opens a new one.
	 */
	Subtitle subtitle = null;
	boolean showSubtitle = true;
	// display body
	private View videoInfoView;
	private View videoControlView;
	private View videoInfoTopView;
	private View videoTopControllView;
	private TextView sysTimeView;
	private TextView decodeCodeView;
	private TextView txtVideoTitleView;
	ImageButton imgAspectRatioSelect;
	private ImageButton imgLock;
	private ImageButton imgUnlock;
	ImageView batteryView;
	View videoAdView;
	// play button part
	ImageView imgNextView;
	ImageView imgPreView;
	ImageView imgPlayView;
	private TextView txtCurrentTimeView;
	private TextView txtTotalTimeView;
	private SeekBar mSeekBar;
	View videoLoadingMask = null;
	View videoMaskView;
	// subtitle
	TextView subtitleView;
	ImageView subtitleImgView;
	// toast mask
	View osdMask = null;
	private ImageView osdImg = null;
	private TextView osdText = null;
	// android system
	WakeLock mWakeLock;
	// video play
	boolean videoLoading;
	/**
	 * Time the lock mask was last shown; hideLockMask only hides it more than 2500 ms later, and
	 * unlocking sets it to 0 so the hide happens at once.
	 */
	public long lockTime;

	/**
	 * True while the seek bar thumb is being dragged, so the polling loop does not overwrite the
	 * user's progress.
	 */
	boolean userSeeking = false;

	Video currentVideo;
	/**
	 * Raw list of Video objects; it stays empty for http URIs and for files that do not exist,
	 * which makes next and previous end the activity.
	 */
	List playList;

	/**
	 * Created with the activity, so the delayed runnables for the update loop, OSD and lock mask
	 * and the ad view run on the thread that built the activity.
	 */
	Handler handler = new Handler();

	public boolean maskOn = false;
	/**
	 * Stamped by showMask, showVideoInfo and the OSD setters, so gesture OSD feedback also
	 * postpones hiding the overlay.
	 */
	private long maskLastShowTime = 0;
	/**
	 * Tracks whether the system bar is currently shown, so the mask is shown once per appearance
	 * and updateUI knows to hide the navigation again.
	 */
	boolean systemBarShow = false;
	/**
	 * Counts playing ticks of updateUI; every 8th tick, about every 4 seconds at 500 ms, progress
	 * is saved.
	 */
	int updateCount = 0;

	/**
	 * Refreshes the overlay from currentVideo and the current view: title, decoder text, the
	 * unpressed button icons and the position and duration labels. Called from the play, pause,
	 * seek and prepare callbacks, which also restores icons left in the pressed state by the touch
	 * handlers.
	 */
	final void initMaskView() {
		txtVideoTitleView.setText(currentVideo.name);
		decodeCodeView.setText(videoView.getDecodeCode());

		imgNextView.setImageResource(R.drawable.ic_skip_next_white);
		imgPreView.setImageResource(R.drawable.ic_skip_previous_white);

		if (videoView.videoIsPlaying())
			imgPlayView.setImageResource(R.drawable.ic_pause_white);
		else
			imgPlayView.setImageResource(R.drawable.ic_play_arrow_white);

		// pos and duration are divided by 1,000,000 before TimeUtil formats them; the same scale
		// is used everywhere this class formats a time.
		txtCurrentTimeView.setText(TimeUtil
				.formatTime(currentVideo.pos / 1000000));
		txtTotalTimeView.setText(TimeUtil
				.formatTime(currentVideo.duration / 1000000));
	}

	/**
	 * Returns the Video to play and fills playList as a side effect. A null return makes onCreate
	 * finish.
	 */
	private Video initPlayListAndGetCurrent(String videoUri) {
		playList = new ArrayList();

		Video current = null;
		// Network URIs get a bare Video with only the uri set and no playlist.
		if (videoUri.toLowerCase().startsWith("http://")) {
			current = new Video();
			current.uri = videoUri;
		} else {
			File videoFile = new File(videoUri);
			// Only an existing file loads its sibling videos; otherwise playList stays the empty
			// list created above.
			if (videoFile.exists()) {
				File parentDir = videoFile.getParentFile();
				playList = VideoManager.mgr().load(parentDir.getPath());
			}

			Video tmp = new Video();
			tmp.uri = videoUri;
			// The current entry comes from VideoManager rather than tmp, so getNextVideo and
			// getPreVideo can find it in the loaded playlist.
			current = VideoManager.mgr().findCurrent(tmp);
		}

		return current;
	}

	@Override
	public void onBackPressed() {
		// When locked, back does nothing; otherwise the window's screen brightness is saved so
		// setDefaultBrightness restores it next time.
		if (!locked) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			PropertyManager.mgr().setBrightness(lp.screenBrightness);
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 重写该方法来处理屏幕旋转
		super.onConfigurationChanged(newConfig);
		// Both the view update and the subtitle padding are skipped while locked.
		if (!locked) {
			videoView.setConfigurationChanged(true);
			setSubtitlePosition();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestWindowFeature before setContentView, so these window settings
		// must stay above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int videoOrientation = PropertyManager.mgr().getOrientation();
		this.setRequestedOrientation(videoOrientation);

		setContentView(R.layout.videoview);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 获取要播放的视频
		String videoUri = (String) this.getIntent().getExtras()
				.get(INTENT_VIDEO_URI);
		// Both checks end the activity before any view, receiver or listener is set up, which is
		// why onDestroy returns early when videoView is null.
		if (videoUri == null) {
			this.finish();
			return;
		}
		currentVideo = initPlayListAndGetCurrent(videoUri);

		if (currentVideo == null) {
			this.finish();
			return;
		}

		loop = PropertyManager.mgr().isLoop();
		showSubtitle = PropertyManager.mgr().showSubtitle();
		PropertyManager.mgr().setInVideoView(true);

		videoViewCon = (ViewGroup) this.findViewById(R.id.view_container);

		videoView = (SuperVideoView) this.findViewById(R.id.videoview);
		videoView.setListener(listener);
		videoMaskView = this.findViewById(R.id.video_mask_layer);

		// One PlayerGestureEvent serves as the mask layer's click listener and as the
		// GestureDetector's listener, so taps and gestures reach the same handler.
		final PlayerGestureEvent event = new PlayerGestureEvent(this);
		videoMaskView.setOnClickListener(event);
		videoMaskView.setOnTouchListener(new OnTouchListener() {
			GestureDetector gestureDetector = new GestureDetector(event);

			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// Views before HONEYCOMB lack system UI flags, so the navigation hiding and the listener
		// exist only on newer versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			videoMaskView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			videoMaskView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				public void onSystemUiVisibilityChange(int visibility) {
					// When the navigator is out ((visibility == 0) or that the
					// system bar is back (visibility == 1)
					if (visibility == 0 || visibility == 1) {
						// Visibility 0 or 1 means the bar came back; the view is dimmed to low
						// profile and the lock mask or the controls are shown, but only on the
						// first notice, since systemBarShow is already true on repeats.
						videoMaskView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
						if (!systemBarShow) { // set only if it was not already
												// visible
							systemBarShow = true;
							if (locked) {
								showLockMask();
							} else {
								showMask();
							}
						}
					} else {
						systemBarShow = false;
					}
				}
			});
		}

		videoInfoView = this.findViewById(R.id.video_info);
		videoInfoTopView = this.findViewById(R.id.video_info_top);
		videoTopControllView = this.findViewById(R.id.video_top_control);
		videoControlView = this.findViewById(R.id.video_control);
		// Consuming every touch on the control panel keeps it from reaching what lies below, and
		// each press calls showMask, which restarts the hide timer.
		videoControlView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showMask();
				}
				return true;
			}
		});
		videoAdView = this.findViewById(R.id.video_ad);

		imgPlayView = (ImageView) this.findViewById(R.id.btn_play);
		// Down shows the pressed icon and up toggles playback; returning true consumes the whole
		// gesture so no click listener runs. initMaskView puts back the normal icon when the play
		// or pause callback arrives.
		imgPlayView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (videoView.videoIsPlaying()) {
						showMask();
						imgPlayView.setImageResource(R.drawable.ic_pause_white_pressed);
					} else {
						imgPlayView.setImageResource(R.drawable.ic_play_arrow_white_pressed);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					playOrPause();
				}
				return true;
			}
		});

		// play next
		imgNextView = (ImageView) this.findViewById(R.id.btn_next);
		// Next and previous follow the same pattern: down shows the overlay and the pressed icon,
		// up switches videos.
		imgNextView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showMask();
					imgNextView.setImageResource(R.drawable.ic_skip_next_white_pressed);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					playNext();
				}
				return true;
			}
		});

		imgPreView = (ImageView) this.findViewById(R.id.btn_pre);
		imgPreView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showMask();
					imgPreView.setImageResource(R.drawable.ic_skip_previous_white_pressed);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					playPre();
				}
				return true;
			}
		});

		batteryView = (ImageView) this.findViewById(R.id.video_battery);

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver runs at once with the
		// current level; batteryView must therefore be found first.
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		// The phone listener pauses playback on calls and is removed again in onDestroy.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		manager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		sysTimeView = (TextView) this.findViewById(R.id.video_time_systime);
		decodeCodeView = (TextView) this.findViewById(R.id.video_code);
		txtVideoTitleView = (TextView) this.findViewById(R.id.video_title);
		txtVideoTitleView.setText(currentVideo.name);

		txtCurrentTimeView = (TextView) this.findViewById(R.id.video_time_curpos);
		txtTotalTimeView = (TextView) this.findViewById(R.id.video_time_duration);
		mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

		this.subtitleView = (TextView) this.findViewById(R.id.video_subtitle);
		this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				PropertyManager.mgr().getSubtitleFontSize());
		this.subtitleView.setTextColor(PropertyManager.mgr()
				.getSubtitleColor());

		this.subtitleImgView = (ImageView) this
				.findViewById(R.id.video_subtitle_image);
		// Needs both subtitle views found above, since it sets their padding.
		setSubtitlePosition();
		videoLoadingMask = this.findViewById(R.id.video_loading_mask);

		this.btnSubSelect = (Button) this.findViewById(R.id.btn_subselect);
		this.btnSubSelect.setOnClickListener(subtitleSelectListener);
		this.btnAudioSelect = (Button) this.findViewById(R.id.btn_audioselect);
		this.btnAudioSelect.setOnClickListener(audioSelectListener);

		this.imgAspectRatioSelect = (ImageButton) this
				.findViewById(R.id.btn_display_ratio);
		this.imgAspectRatioSelect.setOnClickListener(aspectRatioListener);

		this.imgLock = (ImageButton) this.findViewById(R.id.btn_lock);
		this.imgLock.setOnClickListener(imageLockListener);
		this.lockMask = this.findViewById(R.id.lock_mask);

		this.imgUnlock = (ImageButton) this.findViewById(R.id.btn_unlock);
		this.imgUnlock.setOnClickListener(imageUnlockListener);

		osdMask = this.findViewById(R.id.show_osd_mask);
		osdImg = (ImageView) this.findViewById(R.id.show_osd_img);
		osdText = (TextView) this.findViewById(R.id.show_osd_text);

		setDefaultBrightness();

		// playCurrent starts loading before the overlay state is set; updateUI is called once here
		// and then keeps rescheduling itself.
		playCurrent();

		hideMask();
		showVideoInfo();
		updateUI();

		// The wake lock is only created here; it is acquired in onResume and in the play callback.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "SuperPlayerPM");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onCreate may have finished before the views, receivers and listeners were set up
		if (videoView == null)
			return;
		// Removing every pending callback ends the updateUI loop and any pending OSD, lock mask or
		// ad runnable.
		handler.removeCallbacksAndMessages(null);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneListener,
				PhoneStateListener.LISTEN_NONE);
		videoView.videoStop();
		PropertyManager.mgr().setInVideoView(false);
		unregisterReceiver(batteryReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (locked)
			return false;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Released here and when playback pauses, so the screen may turn off while nothing plays.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Flags the view so its surface is rebuilt after the activity returns from being stopped.
		videoView.setNeedRecreateSurface(true);
		if (!locked)
			showMask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWakeLock != null && !mWakeLock.isHeld())
			mWakeLock.acquire();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving in onStop keeps the last polled position even when the activity is destroyed
		// later.
		VideoManager.mgr().saveVideo(currentVideo);
	}

	/**
	 * Converts the stored subtitle offsets to pixels and uses them as bottom padding; for example,
	 * an offset of 40 at density 2 gives 80 px. Landscape uses the L value, any other orientation
	 * the P value.
	 */
	public void setSubtitlePosition() {
		float density = getResources().getDisplayMetrics().density;
		int lPosition = (int) (PropertyManager.mgr().getSubtitlePosition_L() * density);
		int pPosition = (int) (PropertyManager.mgr().getSubtitlePosition_P() * density);

		if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			pPosition = lPosition;
		}
		int padding = (int) (3 * density);
		subtitleView.setPadding(padding, padding, padding, pPosition);
		subtitleImgView.setPadding(padding, padding, padding, pPosition);
	}

	/**
	 * Each call restamps osdDisplayTime and posts a check 500 ms later that hides the OSD only if
	 * more than 450 ms passed since the last stamp. With calls at 0 and 200 ms, the first check at
	 * 500 ms sees 300 ms and does nothing, and the second at 700 ms hides it.
	 */
	public void delayHideOsd() {
		osdDisplayTime = Calendar.getInstance().getTimeInMillis();
		handler.postDelayed(new Runnable() {
			public void run() {
				long t = Calendar.getInstance().getTimeInMillis();
				if (t - osdDisplayTime > 450)
					osdMask.setVisibility(View.INVISIBLE);
			}
		}, 500);
	}

	/**
	 * Redraws the seek bar, position text and clock; the seek bar is skipped while dragging and
	 * everything but the clock is skipped while loading.
	 */
	public void forceUpdateSeekUI() {
		if (!videoLoading) {
			if (!userSeeking) {
				int progress = 0;
				if (currentVideo.duration > 0) {
					float cur = currentVideo.pos;
					float full = currentVideo.duration;

					// Progress scales pos to the bar's max, for example pos 30,000,000 of
					// 120,000,000 with max 1000 gives 250; a duration of 0 or less leaves progress
					// at 0.
					progress = (int) (cur / full * mSeekBar.getMax());
				}
				mSeekBar.setProgress(progress);
			}
			txtCurrentTimeView.setText(TimeUtil
					.formatTime(currentVideo.pos / 1000000));
		}

		sysTimeView.setText(sdf.format(Calendar.getInstance().getTime()));
	}

	/**
	 * Looks up currentVideo with indexOf, so by Video's equals. Returns the following entry, wraps
	 * to the first only when loop is set, and returns null when the current video is not in the
	 * list, which makes playNext finish.
	 */
	public Video getNextVideo() {
		int idx = playList.indexOf(currentVideo);
		if (idx != -1) {
			if (playList.size() > idx + 1) {
				return (Video) playList.get(idx + 1);
			} else if (loop && playList.size() > 0) {
				return (Video) playList.get(0);
			}
		}
		return null;
	}

	/**
	 * At the first entry the index is not lowered, so the first video itself is returned and plays
	 * again; null only when the current video is not in the list.
	 */
	public Video getPreVideo() {
		int idx = playList.indexOf(currentVideo);
		if (idx == -1)
			return null;
		if (idx > 0)
			--idx;

		return (Video) playList.get(idx);
	}

	/**
	 * Compares the default display's width and height; equal sides give ORIENTATION_SQUARE.
	 */
	public int getScreenOrientation() {
		Display display = this.getWindowManager().getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		if (display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * The 2500 ms threshold leaves room for the 3000 ms runnable posted by showLockMask, so a mask
	 * shown again shortly before the runnable runs stays up.
	 */
	public void hideLockMask() {
		long t = Calendar.getInstance().getTimeInMillis();
		if (t - lockTime > 2500) {
			lockMask.setVisibility(View.GONE);
		}
	}

	public void hideMask() {
		maskOn = false;
		videoControlView.setVisibility(View.GONE);
		videoInfoView.setVisibility(View.GONE);
	}

	final void resetAspectRatio() {
		if (videoView.getAspectRatio() == SuperVideoView.ASPECT_RATIO_NORMAL) {
			imgAspectRatioSelect.setImageResource(R.drawable.ic_aspectratio_show_source);
		} else {
			imgAspectRatioSelect.setImageResource(R.drawable.ic_aspectratio_fullscreen);
		}
	}

	/**
	 * The three OSD setters share one pattern: stamp the overlay time, fill the OSD and schedule
	 * its hide through delayHideOsd.
	 */
	public void setAudioOsd(int n, int count) {
		maskLastShowTime = Calendar.getInstance().getTimeInMillis();

		osdImg.setImageResource(R.drawable.ic_audiotrack_white);
		osdText.setText(n + "/" + count);
		osdMask.setVisibility(View.VISIBLE);
		delayHideOsd();
	}

	public void setBrightnessOsd(int per, int total) {
		maskLastShowTime = Calendar.getInstance().getTimeInMillis();

		osdImg.setImageResource(R.drawable.ic_brightness_white);
		osdText.setText(per + "/" + total);
		osdMask.setVisibility(View.VISIBLE);
		delayHideOsd();
	}

	public void setDefaultBrightness() {
		try {
			// Automatic brightness is switched to manual so the window brightness set below takes
			// effect. Failures to read or write the setting are ignored and leave brightness
			// unchanged.
			if (Settings.System.getInt(this.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
				Settings.System.putInt(this.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

			WindowManager.LayoutParams lp = this.getWindow().getAttributes();
			lp.screenBrightness = PropertyManager.mgr().getBrightness();
			this.getWindow().setAttributes(lp);
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the target and total time while seeking by gesture, and also stores c as the current
	 * position.
	 */
	public void setSeekOsd(long c, long t) {
		maskLastShowTime = Calendar.getInstance().getTimeInMillis();

		osdImg.setImageDrawable(null);
		osdText.setText(TimeUtil.formatTime(c / 1000000) + "/["
				+ TimeUtil.formatTime(t / 1000000)+"]");
		osdMask.setVisibility(View.VISIBLE);
		currentVideo.pos = c;
		delayHideOsd();
	}

	/**
	 * Hides the controls, shows only the unlock mask and tries to hide it after 3000 ms.
	 */
	public void showLockMask() {
		hideMask();
		lockTime = Calendar.getInstance().getTimeInMillis();
		lockMask.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			public void run() {
				hideLockMask();
			}
		}, 3000);
	}

	public void showMask() {
		maskLastShowTime = Calendar.getInstance().getTimeInMillis();
		maskOn = true;
		videoInfoView.setVisibility(View.VISIBLE);
		videoControlView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows only the info view without the controls, and updateUI hides it after the same delay as
	 * the full overlay.
	 */
	private void showVideoInfo() {
		maskLastShowTime = Calendar.getInstance().getTimeInMillis();
		maskOn = true;
		videoInfoView.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs every 500 ms. While playing and not loading it polls the position, saves every 8th
	 * tick, shows the subtitle line for the position and refreshes or hides the overlay.
	 */
	final void updateUI() {
		if (!videoLoading && videoView.videoIsPlaying()) {
			updateCount++;
			currentVideo.pos = videoView.videoGetPosition();
			if (updateCount % 8 == 0) {
				VideoManager.mgr().saveVideo(currentVideo);
				if (!maskOn) {
					forceUpdateSeekUI();
				}
			}
			// A bitmap line hides the text view and a text line hides the image view, so at most
			// one of them shows a line. When getLine returns null, the last line stays on screen.
			if (subtitle != null) {
				long pos = videoView.videoGetPosition();
				Line line = subtitle.getLine(pos);
				if (line != null) {
					if (line.isBitmap) {
						this.subtitleView.setVisibility(View.GONE);
						this.subtitleImgView.setImageBitmap(line.bitmap);
						this.subtitleImgView.setVisibility(View.VISIBLE);
					} else {
						this.subtitleImgView.setVisibility(View.GONE);
						if (line.isHtml) {
							Spanned content = Html.fromHtml(line
									.getShowLine(pos));
							this.subtitleView.setText(content);
						} else {
							this.subtitleView.setText(line.getShowLine(pos));
						}
						this.subtitleView.setVisibility(View.VISIBLE);
					}
				}
			}
			if (maskOn) {
				forceUpdateSeekUI();
				long t = Calendar.getInstance().getTimeInMillis();
				if (videoView.videoIsPlaying()) {
					// Hiding happens only while playing, so a paused video keeps its overlay up.
					if (t - maskLastShowTime > HIDE_DELAY - 1500) {
						hideMask();
					}
				}
			} else {
				// With the overlay hidden and the system bar shown, navigation is hidden again on
				// the next tick.
				if (systemBarShow
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					videoMaskView
							.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					videoView.requestLayout();
				}
			}
		}

		// Reschedules itself every 500 ms until onDestroy, including while loading or paused; the
		// work above runs only while a video is actually playing.
		handler.postDelayed(new Runnable() {
			public void run() {
				updateUI();
			}
		}, 500);
	}

	/**
	 * Resets state and loads currentVideo into a brand-new SuperVideoView. The old view is stopped
	 * and removed, and the new one gets the same layout params and listener, so the videoView
	 * field must always be read fresh rather than kept.
	 */
	public void playCurrent() {
		decodeCodeView.setText("");
		videoLoading = true;
		videoLoadingMask.setVisibility(View.VISIBLE);

		// Positions within 5,000,000 of either end start from 0; for example, with duration
		// 60,000,000 and pos 57,000,000 the 3,000,000 left is below the limit, so playback
		// restarts.
		if (currentVideo.pos < 5000000
				|| currentVideo.duration - currentVideo.pos < 5000000)
			currentVideo.pos = 0;

		subtitle = null;
		this.subtitleView.setText("");
		this.subtitleImgView.setImageBitmap(null);

		videoView.videoStop();

		ViewGroup.LayoutParams t = videoView.getLayoutParams();
		videoViewCon.removeView(videoView);
		videoView = new SuperVideoView(this);
		videoView.setLayoutParams(t);
		videoView.setListener(listener);
		videoViewCon.addView(videoView);

		videoView.setVideoUri(currentVideo, true);
	}

	/**
	 * Saves the current progress before switching; with no next video the activity finishes.
	 */
	public void playNext() {
		VideoManager.mgr().saveVideo(currentVideo);

		Video next = getNextVideo();
		if (next != null) {
			currentVideo = next;
			showVideoInfo();
			playCurrent();
		} else {
			this.finish();
		}
	}

	public void playOrPause() {
		if (videoView.videoIsPlaying())
			videoView.videoPause();
		else
			videoView.videoPlay();
	}

	/**
	 * Same flow as playNext with getPreVideo.
	 */
	public void playPre() {
		VideoManager.mgr().saveVideo(currentVideo);

		Video pre = getPreVideo();

		if (pre != null) {
			currentVideo = pre;
			showVideoInfo();
			playCurrent();
		} else {
			this.finish();
		}
	}

	/**
	 * Time of the latest OSD display, read by the runnables posted in delayHideOsd.
	 */
	long osdDisplayTime = 0;

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// For example, level 45 with scale 100 gives 45.0, which falls in the 20 to 50 range
			// and picks the third icon.
			float percent = level * 100.0f / scale;
			if (percent <= 10)
				batteryView.setImageResource(R.drawable.ic_battery_0);
			else if (percent <= 20)
				batteryView.setImageResource(R.drawable.ic_battery_1);
			else if (percent <= 50)
				batteryView.setImageResource(R.drawable.ic_battery_2);
			else if (percent <= 95)
				batteryView.setImageResource(R.drawable.ic_battery_3);
			else
				batteryView.setImageResource(R.drawable.ic_battery_4);
		}
	};

	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// Ringing and off-hook both pause; returning to idle does not resume playback.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				videoView.videoPause();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				videoView.videoPause();
				break;
			default:
				Log.d("phone listener", "Unknown phone state=" + state);
			}
		}
	};

	OnSeekBarChangeListener mSeekBarChangeListener = new OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar seekBar) {
			userSeeking = true;
			showMask();
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			userSeeking = false;
			int progress = seekBar.getProgress();
			// Maps the thumb back onto the duration, for example progress 250 of max 1000 on a
			// 120,000,000 duration seeks to 30,000,000.
			long pos = (long) (currentVideo.duration * ((double) progress / seekBar
					.getMax()));
			videoView.videoSeekTo(pos);
			showMask();
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				showMask();
			}
		}
	};

	/**
	 * Opens a single-choice dialog of subtitle entries; choosing one clears both subtitle views
	 * before opening the new subtitle.
	 */
	private OnClickListener subtitleSelectListener = new OnClickListener() {
		public void onClick(View v) {
			new AlertDialog.Builder(VideoActivity.this)
					.setTitle(R.string.select_subtitle)
					.setSingleChoiceItems(subtitleList.getItems(),
							subtitleList.getCurrentIndex(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									VideoActivity.this.subtitleView
											.setText(null);
									VideoActivity.this.subtitleImgView
											.setImageBitmap(null);
									subtitle = subtitleList.open(which);
									// Recording the index makes onPrepared open the same subtitle
									// again when playCurrent reloads this video.
									currentVideo.forceSubtitleIndex = which;
								}
							}).show();
		}
	};

	private OnClickListener audioSelectListener = new OnClickListener() {
		public void onClick(View v) {
			new AlertDialog.Builder(VideoActivity.this)
					.setTitle(R.string.select_audio)
					.setSingleChoiceItems(
							audioList.getItems(),
							audioList.getIndex(videoView.getAudioStream()),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									boolean changed = false;
									int o = videoView.getAudioStream();
									int n = audioList.getStream(which);
									// Picking the stream already playing does nothing and leaves
									// the dialog open.
									changed = o != n;

									if (changed) {
										// restart playback with the chosen stream
										currentVideo.forceAudioStream = n;
										// playCurrent restarts from currentVideo.pos, which may
										// reset to 0 inside the first or last 5,000,000.
										playCurrent();
										dialog.dismiss();
									}
								}
							}).show();
		}
	};

	/**
	 * Toggles between normal and fill and sets the icon to match, the same pair resetAspectRatio
	 * uses.
	 */
	private OnClickListener aspectRatioListener = new OnClickListener() {
		public void onClick(View v) {
			if (videoView.getAspectRatio() == SuperVideoView.ASPECT_RATIO_NORMAL) {
				videoView.setAspectRatio(SuperVideoView.ASPECT_RATIO_FILL);
				imgAspectRatioSelect
						.setImageResource(R.drawable.ic_aspectratio_fullscreen);
			} else {
				videoView.setAspectRatio(SuperVideoView.ASPECT_RATIO_NORMAL);
				imgAspectRatioSelect
						.setImageResource(R.drawable.ic_aspectratio_show_source);
			}
		}
	};

	private OnClickListener imageUnlockListener = new OnClickListener() {
		public void onClick(View v) {
			locked = false;
			// Zeroing lockTime makes hideLockMask hide the mask right away.
			lockTime = 0;
			hideLockMask();

			showMask();
		}
	};
	private OnClickListener imageLockListener = new OnClickListener() {
		public void onClick(View v) {
			locked = true;
			showLockMask();
		}
	};

	/**
	 * Every callback first clears videoLoading, which lets updateUI and forceUpdateSeekUI run
	 * again.
	 */
	private VideoViewListener listener = new VideoViewListener() {
		@Override
		public void onComplete() {
			videoLoading = false;
			// At the end of a video playback moves on; the last entry without loop finishes the
			// activity.
			playNext();
		}

		@Override
		public void onError() {
			videoLoading = false;
			videoLoadingMask.setVisibility(View.GONE);
			// A hardware decoding error retries the same video once with software decoding forced.
			if (videoView.useHW()) {
				videoView.videoStop();
				currentVideo.forceUseSW = true;
				playCurrent();
			} else {
				if (currentVideo != null) {
					// The toast shows whether storage is unavailable, which also finishes the
					// activity, the file is missing, or the file exists but could not be played.
					boolean fileExist = currentVideo.isExist();
					if (!fileExist) {
						String state = Environment.getExternalStorageState();
						if (!Environment.MEDIA_MOUNTED.equals(state)
								&& !Environment.MEDIA_MOUNTED_READ_ONLY
										.equals(state)) {
							Toast.makeText(getApplicationContext(),
									R.string.video_media_fail,
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.video_fail, Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.video_format_fail, Toast.LENGTH_SHORT)
								.show();
					}
				}

				// The failed video is removed only after playNext, because getNextVideo needs its
				// index; removing it first would make indexOf return -1 and end the activity.
				if (playList.size() > 0) {
					Video deadVideo = currentVideo;
					playNext();
					playList.remove(deadVideo);
				} else
					finish();
			}
		}

		@Override
		public void onPause() {
			videoLoading = false;
			initMaskView();
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!videoView.videoIsPlaying())
						videoAdView.setVisibility(View.VISIBLE);
				}
			}, 800);
		}

		@Override
		public void onPlay() {
			videoLoading = false;
			initMaskView();
			if (mWakeLock != null && !mWakeLock.isHeld())
				mWakeLock.acquire();
			videoAdView.setVisibility(View.GONE);
		}

		@Override
		public void onPrepared() {
			videoLoading = false;
			currentVideo.duration = videoView.videoGetDuration();
			currentVideo.pos = videoView.videoGetPosition();
			initMaskView();

			subtitleList.init(VideoActivity.this, videoView, new File(
					currentVideo.uri));
			// With subtitles enabled and no choice saved, entry 1 is opened; otherwise the saved
			// index is used.
			if (showSubtitle && currentVideo.forceSubtitleIndex == -1) {
				subtitle = subtitleList.open(1);
			} else {
				subtitle = subtitleList.open(currentVideo.forceSubtitleIndex);
			}
			if (subtitleList.isShow()) {
				btnSubSelect.setVisibility(View.VISIBLE);
			} else {
				btnSubSelect.setVisibility(View.GONE);
			}

			audioList.init(videoView);
			if (audioList.isShow()) {
				btnAudioSelect.setVisibility(View.VISIBLE);
			} else {
				btnAudioSelect.setVisibility(View.GONE);
			}

			resetAspectRatio();

			videoLoadingMask.setVisibility(View.GONE);
		}

		@Override
		public void onSeek() {
			videoLoading = false;
			initMaskView();
			if (!videoView.videoIsPlaying()) {
				currentVideo.pos = videoView.videoGetPosition();
				forceUpdateSeekUI();
			}

			if (subtitle != null) {
				subtitle.reset(videoView.videoGetDuration());
			}
		}

		@Override
		public void onSubtitle(Line line) {
			if (subtitle != null) {
				subtitle.addLine(line);
			}
		}

		@Override
		public void onAssSubtitleHeader(String header) {
			// Only embedded subtitles take the ASS header; other subtitle types ignore it.
			if (subtitle != null && subtitle instanceof EmbedSubtitle) {
				EmbedSubtitle s = (EmbedSubtitle) subtitle;
				s.initAssHeader(header);
			}
		}
	};
}
