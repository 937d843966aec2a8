/*
 * Wraps a native media player in an Android SurfaceView, driving it through native calls and
 * receiving its events through the public on* callbacks. setVideoUri hides the view, configures
 * the native source and starts preparation. onPreparedComplete then shows the view, attaches the
 * surface, applies the start position, starts playback and notifies the listener. Callbacks repost
 * their work to the handler's thread, so state, layout and listener calls happen there. onMeasure
 * sizes the view from the dimensions reported by onSetVideoSize, according to the aspect-ratio
 * mode.
 */
package com.lantelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lantelor.model.Video;
import com.lantelor.subtitle.Subtitle;
import com.lantelor.util.CpuUtils;

import java.util.List;

public class SuperVideoView extends SurfaceView {
	/**
	 * Playback states. videoSeekTo accepts seeks only in PREPARED, PLAYING or PAUSED, and the
	 * callbacks move the view between states.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	// settable by the client
	Video currentVideo;
	/**
	 * When true, onPreparedComplete seeks to currentVideo.pos before playing, if that position is
	 * positive. setVideoUri(Video) always passes true.
	 */
	boolean initSeek;

	// when set, the next measure keeps the video's aspect ratio and schedules a re-layout
	private boolean configurationChanged = false;
	public final static int ASPECT_RATIO_NORMAL = 0;
	public final static int ASPECT_RATIO_FILL = 1;
	/**
	 * onMeasure treats every value other than ASPECT_RATIO_NORMAL as fill mode.
	 */
	private int aspectRatio = ASPECT_RATIO_NORMAL;
	// All the stuff we need for playing and showing a video
	int mCurrentState = STATE_IDLE;

	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed. videoSetDisplay hands its
	 * surface, or null, to the native side.
	 */
	SurfaceHolder mSurfaceHolder = null;
	/**
	 * Zero until onSetVideoSize runs; while either dimension is zero, onMeasure keeps the default
	 * sizes.
	 */
	int mVideoWidth;
	int mVideoHeight;
	int mSurfaceWidth;
	int mSurfaceHeight;
	VideoViewListener listener;
	/**
	 * Created with no Looper argument, so it posts to the Looper of the thread that constructed
	 * the view.
	 */
	private Handler handler = new Handler();
	private boolean change = false;

	public SuperVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SuperVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SuperVideoView(Context context) {
		super(context);
	}

	// 是否每一次都要重新Seek（比如：屏幕方向变换）
	boolean needRecreateSurface = false;

	public void setNeedRecreateSurface(boolean needRecreateSurface) {
		this.needRecreateSurface = needRecreateSurface;
	}

	// 这个Callback的作用是当Surface发生变换的时候，把视频调解到合适的位置
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mSurfaceWidth = width;
			mSurfaceHeight = height;

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The holder is stored first so that videoSetDisplay below passes its surface to the
			// native player. The seek runs only when not playing and needRecreateSurface is set,
			// and videoSeekTo still drops it unless the state allows seeking.
			mSurfaceHolder = holder;

			// 调解
			if (mCurrentState != STATE_PLAYING
					&& needRecreateSurface
					&& currentVideo.pos > 0) {
				videoSeekTo(currentVideo.pos);
			}
			videoSetDisplay();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Playback is paused first, and clearing the holder makes videoSetDisplay detach the
			// native display with null.
			videoPause();
			// after we return from this we can't use the surface any more
			mSurfaceHolder = null;

			videoSetDisplay();
		}
	};

	private native int setDisplay(Surface surface);

	private native int getVideoWidth();

	private native int getVideoHeight();

	private native int openSubtitle(int index);

	private native int closeSubtitle();

	private native int getAudioIndex();

	public native double getFrameRate();

	public native List getAudioInfo();

	public native List getSubtitleInfo();

	private native int getSubtitleIndex();

	private native boolean isPlaying();

	private native long getPosition();

	private native long getDuration();

	private native int setDataSource(String uri);

	private native int prepare();

	final native int seekTo(long msec);

	private native int pause();

	private native int play();

	private native int stop();

	final native int reset();

	public native boolean useHW();

	public native void setForceUseSW();

	public native void setForceAudioIndex(int index);

	public native void setThreadCount(int threadCount);

	public String getDecodeCode() {
		return useHW() ? "HW" : "SW";
	}

	/**
	 * Called from onPreparedComplete. The surface type follows useHW: push buffers for hardware
	 * decoding, normal otherwise. It registers mSHCallback so that surface changes reach the
	 * native display.
	 */
	public void initVideoView() {
		getHolder().setFormat(PixelFormat.RGB_565);
		if (useHW()) {
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} else {
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		}
		getHolder().addCallback(mSHCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public void setConfigurationChanged(boolean configurationChanged) {
		this.configurationChanged = configurationChanged;
	}

	public int getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Requests a new measure pass so that onMeasure applies the new mode.
	 */
	public void setAspectRatio(int aspectRatio) {
		this.aspectRatio = aspectRatio;
		requestLayout();
	}

	/**
	 * Hiding the view tears down the surface until onPreparedComplete makes it visible again. The
	 * thread count follows the CPU core count, and a negative forceAudioStream skips the audio
	 * override. prepare runs last, after every option is set.
	 */
	public void setVideoUri(Video video, boolean seek) {
		mCurrentState = STATE_IDLE;
		this.currentVideo = video;
		initSeek = seek;
		setVisibility(View.GONE);
		setDataSource(currentVideo.uri);
		setThreadCount(CpuUtils.getNumCores());

		if(currentVideo.forceAudioStream >= 0) {
			setForceAudioIndex(currentVideo.forceAudioStream);
		}

		if(currentVideo.forceUseSW) {
			setForceUseSW();
		}
		videoPrepare();
	}

	public void setVideoUri(Video video) {
		setVideoUri(video, true);
	}

	public int getSubtitleStream() {
		return getSubtitleIndex();
	}

	public int getAudioStream() {
		return getAudioIndex();
	}

	public int videoOpenSubtitle(int index) {
		return openSubtitle(index);
	}

	public int videoCloseSubtitle() {
		return closeSubtitle();
	}

	public boolean videoIsPlaying() {
		return isPlaying();
	}

	public long videoGetPosition() {
		return getPosition();
	}

	public long videoGetDuration() {
		return getDuration();
	}

	/**
	 * PREPARING lasts until onPreparedComplete or onError changes the state.
	 */
	private void videoPrepare() {
		mCurrentState = STATE_PREPARING;
		prepare();
	}

	/**
	 * Native playback starts at once, but mCurrentState becomes PLAYING only when the posted
	 * runnable runs, together with onPlay.
	 */
	public void videoPlay() {
		play();
		handler.post(new Runnable() {
			@Override
			public void run() {
				mCurrentState = STATE_PLAYING;
				if (listener != null) {
					listener.onPlay();
				}
			}
		});

	}

	/**
	 * Unlike videoPlay, this changes the state synchronously; only the listener call is posted.
	 */
	public void videoPause() {
		mCurrentState = STATE_PAUSED;
		pause();
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onPause();
				}
			});
		}
	}

    /**
     * In any other state the seek is ignored. Completion is reported later through onSeekComplete.
     */
    public void videoSeekTo(long msec) {
        if (mCurrentState == STATE_PREPARED
                || mCurrentState == STATE_PLAYING
                || mCurrentState == STATE_PAUSED) {
            seekTo(msec);
        }
    }

	public void videoStop() {
		mCurrentState = STATE_PLAYBACK_COMPLETED;
		stop();
	}

	final void videoSetDisplay() {
		if (mSurfaceHolder != null) {
			setDisplay(mSurfaceHolder.getSurface());
		} else {
			setDisplay(null);
		}
	}

	public void setListener(VideoViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops native playback whenever the view leaves its window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// getDefaultSize returns the parent's offered size for EXACTLY or AT_MOST specs, and the
		// video size only for UNSPECIFIED.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

		int tempWidth;
		int tempHeight;

		if (mVideoWidth > 0 && mVideoHeight > 0) {
			// Comparing cross products avoids division and picks the side that stays full.
			// Example: a 1920x1080 video in a 1080x1920 area gives 1920*1920 > 1080*1080, so the
			// width stays 1080 and the height becomes 1080*1080/1920 = 607 by integer division.
			if (mVideoWidth * height > mVideoHeight * width) {
				tempHeight = width * mVideoHeight / mVideoWidth;
				tempWidth = width;
			} else if (mVideoWidth * height < mVideoHeight * width) {
				tempWidth = height * mVideoWidth / mVideoHeight;
				tempHeight = height;
			} else {
				tempHeight = height;
				tempWidth = width;
			}
		} else {
			tempWidth = width;
			tempHeight = height;
		}

		// Normal mode letterboxes to the video shape. Fill mode uses the whole offered area,
		// except on the first measure after setConfigurationChanged(true): that pass letterboxes
		// once and posts a relayout 10 ms later, which then fills.
		if (aspectRatio == ASPECT_RATIO_NORMAL) {
			setMeasuredDimension(tempWidth, tempHeight);
		} else if (configurationChanged) {
			setMeasuredDimension(tempWidth, tempHeight);
			configurationChanged = false;
			// lay out and redraw again shortly after the configuration change
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					requestLayout();
					invalidate();
				}
			}, 10);
		} else {
			setMeasuredDimension(width, height);
		}

	}

	/**
	 * The holder gets a fixed buffer size equal to the video size, and requestLayout reruns
	 * onMeasure with the new ratio.
	 */
	public void onSetVideoSize(final int width, final int height) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				mVideoWidth = width;
				mVideoHeight = height;
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				requestLayout();
			}
		});
	}

	// PURPOSE: A Seek operation is completed.
	public void onSeekComplete() {
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSeek();
				}
			});
		}
	}

	// PURPOSE: This method is called when playback of a media source has
	// completed.
	public void onPlaybackComplete() {
		// The native player is reset on the handler's thread before completion is recorded and the
		// listener is told.
		handler.post(new Runnable() {
			@Override
            public void run() {
				reset();
				mCurrentState = STATE_PLAYBACK_COMPLETED;
				if (listener != null) {
					listener.onComplete();
				}
			}
		});
	}

	/**
	 * The order matters here. Making the view visible brings the surface back, and initVideoView
	 * registers the callback. videoSetDisplay may still pass null, in which case surfaceCreated
	 * attaches the surface later. The direct seekTo bypasses videoSeekTo's state check, and
	 * playback starts before onPrepared fires.
	 */
	public void onPreparedComplete() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				mCurrentState = STATE_PREPARED;
				setVisibility(View.VISIBLE);
				initVideoView();
				videoSetDisplay();
				if (initSeek && currentVideo.pos > 0) {
					seekTo(currentVideo.pos);
				}
				videoPlay();
				if (listener != null) {
					listener.onPrepared();
				}
			}
		});
	}

    /**
     * The line ends at startTime + duration; for example, a start of 5000 and a duration of 2000
     * give an end of 7000.
     */
    public void onTextSubtitle(long startTime, long duration, String text,
                               int alignH, int alignV) {
        final Subtitle.Line subtitleLine = new Subtitle.Line(text, startTime,
                startTime + duration, null);
        handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSubtitle(subtitleLine);
			}
		});

	}

    public void onAssSubtitleHeader(final String header) {
		handler.post(new Runnable() {
			@Override
            public void run() {
				listener.onAssSubtitleHeader(header);
			}
		});

	}

	/**
	 * ASS events reach the listener the same way as plain text lines.
	 */
	public void onAssSubtitle(long startTime, long duration, String text,
			int alignH, int alignV) {
        final Subtitle.Line subtitleLine = new Subtitle.Line(text, startTime,
                startTime + duration, null);
        handler.post(new Runnable() {
			@Override
            public void run() {
				listener.onSubtitle(subtitleLine);
			}
		});
	}

    /**
     * The bitmap is built on the calling thread, and only the listener call is posted. The argb
     * array needs at least width*height entries for createBitmap.
     */
    public void onBitmapSubtitle(long startTime, long duration, int[] argb,
                                 int width, int height) {
		Bitmap image = Bitmap.createBitmap(argb, width, height,
				Bitmap.Config.ARGB_8888);
        final Subtitle.Line subtitleLine = new Subtitle.Line(image, startTime,
                startTime + duration, null);
        handler.post(new Runnable() {
			@Override
            public void run() {
				listener.onSubtitle(subtitleLine);
			}
		});
	}

	// Called when playback fails
	public void onError() {
		// Records the error state on the handler's thread before notifying the listener.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mCurrentState = STATE_ERROR;
				if (listener != null) {
					listener.onError();
				}
			}
		});
	}

	/**
	 * Listener to hook callback methods
	 */
	public interface VideoViewListener {
		void onPrepared();

		void onPlay();

		void onPause();

		void onComplete();

		void onSeek();

		/**
		 * Receives text, ASS and bitmap lines through the same method.
		 */
		void onSubtitle(Subtitle.Line line);

		void onError();

		void onAssSubtitleHeader(String header);
	}

}
