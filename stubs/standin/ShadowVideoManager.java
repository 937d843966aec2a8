package standin;

import com.lantelor.util.VideoManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Engine stand-in: VideoManager's native media info. ffprobe gives the duration (microseconds),
 * width and height and ffmpeg writes one frame as a PPM thumbnail at ppmPath (see Media);
 * a file they can't read gives null.
 */
@Implements(VideoManager.class)
public class ShadowVideoManager {
	@Implementation
	protected long[] mediaInfo(String uri, String ppmPath) {
		Media m = Media.probe(uri);
		if (m == null || !m.thumbnail(uri, new File(ppmPath))) {
			return null;
		}
		return new long[] { m.duration, m.width, m.height };
	}
}
