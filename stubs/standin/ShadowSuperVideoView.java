package standin;

import android.view.Surface;

import com.lantelor.SuperVideoView;
import com.lantelor.model.AudioInfo;
import com.lantelor.subtitle.SubtitleInfo;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: the native methods of SuperVideoView (the JNI player on ffmpeg). It draws no
 * frame; the media is probed by ffprobe (Media), a playback clock runs in real time between play
 * and pause/stop, embedded subtitle streams are extracted by ffmpeg and their lines handed over
 * as the clock reaches them. The view's callbacks come from this engine's own thread.
 */
@Implements(SuperVideoView.class)
public class ShadowSuperVideoView extends ShadowSurfaceView {
	@RealObject SuperVideoView view;
	String uri;
	Media media;
	long duration;
	boolean sw;
	int forceAudio = -1;
	boolean alive;
	boolean running;
	long base; // position when the clock last started or was set
	long started; // System.nanoTime at the start
	boolean seeked;
	int subIndex = -1;
	String header; // an ASS stream's header, still to hand over
	boolean ass;
	List<Object[]> lines; // {start, duration, text} of the open stream
	int next; // the next line to hand over

	@Implementation
	protected int setDataSource(String uri) {
		this.uri = uri;
		return 0;
	}

	@Implementation
	protected synchronized int prepare() {
		alive = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				engine();
			}
		}, "engine");
		t.setDaemon(true);
		t.start();
		return 0;
	}

	void engine() {
		Media m = Media.probe(uri);
		synchronized (this) {
			if (!alive) return;
			if (m == null) {
				alive = false;
				view.onError();
				return;
			}
			media = m;
			duration = m.duration;
			view.onSetVideoSize(m.width, m.height);
			view.onPreparedComplete();
			while (alive) {
				long pos = getPosition();
				if (seeked) {
					seeked = false;
					view.onSeekComplete();
				}
				if (header != null) {
					view.onAssSubtitleHeader(header);
					header = null;
				}
				while (lines != null && next < lines.size() && (Long) lines.get(next)[0] <= pos) {
					Object[] l = lines.get(next++);
					if (ass) view.onAssSubtitle((Long) l[0], (Long) l[1], (String) l[2], 0, 0);
					else view.onTextSubtitle((Long) l[0], (Long) l[1], (String) l[2], 0, 0);
				}
				if (running && pos >= duration) {
					running = false;
					base = duration;
					view.onPlaybackComplete();
				}
				try {
					wait(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@Implementation
	protected synchronized long getPosition() {
		long pos = base + (running ? (System.nanoTime() - started) / 1000 : 0);
		return Math.min(pos, duration);
	}

	@Implementation
	protected synchronized long getDuration() {
		return duration;
	}

	@Implementation
	public synchronized double getFrameRate() {
		return media.frameRate;
	}

	@Implementation
	protected synchronized int getVideoWidth() {
		return media.width;
	}

	@Implementation
	protected synchronized int getVideoHeight() {
		return media.height;
	}

	@Implementation
	protected synchronized boolean isPlaying() {
		return running;
	}

	@Implementation
	protected synchronized int play() {
		if (!running) {
			started = System.nanoTime();
			running = true;
		}
		return 0;
	}

	@Implementation
	protected synchronized int pause() {
		base = getPosition();
		running = false;
		return 0;
	}

	@Implementation
	protected synchronized int seekTo(long pos) {
		base = Math.max(0, Math.min(pos, duration));
		started = System.nanoTime();
		seeked = true;
		rewind();
		notifyAll();
		return 0;
	}

	@Implementation
	protected synchronized int stop() {
		pause();
		alive = false;
		notifyAll();
		return 0;
	}

	@Implementation(methodName = "reset") // ShadowView has a static reset()
	protected int resetEngine() {
		return stop();
	}

	@Implementation
	public synchronized List getAudioInfo() {
		List list = new ArrayList();
		for (JSONObject s : media.streams("audio")) {
			AudioInfo a = new AudioInfo();
			a.streamIndex = s.optInt("index");
			a.language = s.optString("language", null);
			list.add(a);
		}
		return list;
	}

	@Implementation
	protected synchronized int getAudioIndex() {
		if (forceAudio >= 0) return forceAudio;
		List<JSONObject> audio = media.streams("audio");
		return audio.isEmpty() ? -1 : audio.get(0).optInt("index");
	}

	@Implementation
	public synchronized void setForceAudioIndex(int index) {
		forceAudio = index;
	}

	@Implementation
	public synchronized boolean useHW() {
		return !sw;
	}

	@Implementation
	public synchronized void setForceUseSW() {
		sw = true;
	}

	@Implementation
	public void setThreadCount(int threadCount) {
	}

	@Implementation
	protected int setDisplay(Surface surface) {
		return 0;
	}

	@Implementation
	public synchronized List getSubtitleInfo() {
		List list = new ArrayList();
		for (JSONObject s : media.streams("subtitle")) {
			SubtitleInfo si = new SubtitleInfo();
			si.streamIndex = s.optInt("index");
			si.language = s.optString("language", null);
			si.title = s.optString("title", null);
			list.add(si);
		}
		return list;
	}

	@Implementation
	protected synchronized int openSubtitle(int stream) {
		String codec = null;
		for (JSONObject s : media.streams("subtitle")) {
			if (s.optInt("index") == stream) codec = s.optString("codec_name");
		}
		if (codec == null) return -1;
		boolean isAss = codec.equals("ass") || codec.equals("ssa");
		String out;
		try {
			out = Media.run("ffmpeg", "-v", "error", "-i", uri, "-map", "0:" + stream,
					"-f", isAss ? "ass" : "srt", "-");
		} catch (Exception e) {
			return -1;
		}
		List<Object[]> list = new ArrayList<Object[]>();
		StringBuilder head = new StringBuilder();
		String[] text = out.split("\r?\n");
		for (int i = 0; i < text.length; i++) {
			if (isAss && text[i].startsWith("Dialogue: ")) {
				String d = text[i].substring(10);
				String[] f = d.split(",", 4);
				line(list, time(f[1], 10000), time(f[2], 10000), d);
			} else if (isAss && list.isEmpty()) {
				head.append(text[i]).append('\n');
			} else if (!isAss && text[i].contains("-->")) {
				String[] f = text[i].split("-->");
				StringBuilder s = new StringBuilder();
				for (int j = i + 1; j < text.length && text[j].length() > 0; j++) {
					s.append(s.length() > 0 ? "\n" : "").append(text[j]);
				}
				line(list, time(f[0], 1000), time(f[1], 1000), s.toString());
			}
		}
		ass = isAss;
		header = isAss ? head.toString() : null;
		lines = list;
		subIndex = stream;
		rewind();
		return 0;
	}

	static void line(List<Object[]> list, long start, long end, String text) {
		list.add(new Object[] {start, end - start, text});
	}

	/** h:mm:ss.frac in microseconds; unit is one frac step (ASS hundredths, SubRip thousandths). */
	static long time(String s, long unit) {
		String[] p = s.trim().split("[:.,]");
		return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2])) * 1000000
				+ Long.parseLong(p[3]) * unit;
	}

	/** Goes on from the clock's position: the first line not yet ended. */
	void rewind() {
		long pos = getPosition();
		next = 0;
		while (lines != null && next < lines.size()
				&& (Long) lines.get(next)[0] + (Long) lines.get(next)[1] <= pos) next++;
	}

	@Implementation
	protected synchronized int closeSubtitle() {
		lines = null;
		header = null;
		subIndex = -1;
		return 0;
	}

	@Implementation
	protected synchronized int getSubtitleIndex() {
		return subIndex;
	}
}
