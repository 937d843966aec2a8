package com.lantelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the tests share: clips made by ffmpeg on the stand-in storage, and time passing. */
public class Kit {
	public static File sdcard() {
		return Environment.getExternalStorageDirectory();
	}

	/** A clip of the given seconds (160x120, one sine audio stream) at path below the storage; extra ffmpeg arguments go before the output. */
	public static File clip(String path, int seconds, String... extra) throws Exception {
		File out = new File(sdcard(), path);
		out.getParentFile().mkdirs();
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
				"-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds,
				"-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
		cmd.addAll(Arrays.asList(extra));
		cmd.add(out.getPath());
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + cmd);
		return out;
	}

	/** Lets seconds pass on the device: real time for threads, the fake clock for the main looper. */
	public static void pass(double seconds) throws InterruptedException {
		for (long ms = (long) (seconds * 1000); ms > 0; ms -= 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
