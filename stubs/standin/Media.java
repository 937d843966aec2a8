package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Engine stand-in: what the native engine learns of a media file or http address, asked of
 * Debian's ffprobe, and the engine's one-frame PPM thumbnail, made by ffmpeg.
 */
public class Media {
	public long duration; // microseconds
	public int width;
	public int height;
	public double frameRate;
	/** Each stream: {index, codec_type, codec_name, language, title}, from ffprobe. */
	public List<JSONObject> streams = new ArrayList<>();

	/** The media at uri, or null when ffprobe can't read it or it has no video stream. */
	public static Media probe(String uri) {
		try {
			JSONObject json = new JSONObject(run("ffprobe", "-v", "error", "-print_format", "json",
					"-show_entries", "format=duration:stream=index,codec_type,codec_name,width,height,avg_frame_rate:stream_tags=language,title",
					uri));
			Media m = new Media();
			m.duration = (long) (json.getJSONObject("format").optDouble("duration", 0) * 1000000);
			JSONArray streams = json.getJSONArray("streams");
			for (int i = 0; i < streams.length(); i++) {
				JSONObject s = streams.getJSONObject(i);
				JSONObject tags = s.optJSONObject("tags");
				if (tags != null) {
					s.put("language", tags.optString("language", null));
					s.put("title", tags.optString("title", null));
				}
				m.streams.add(s);
				if ("video".equals(s.optString("codec_type")) && m.width == 0) {
					m.width = s.optInt("width");
					m.height = s.optInt("height");
					String[] rate = s.optString("avg_frame_rate", "0/0").split("/");
					double den = Double.parseDouble(rate[1]);
					m.frameRate = den == 0 ? 0 : Double.parseDouble(rate[0]) / den;
				}
			}
			return m.width > 0 ? m : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The streams of one type ("audio", "subtitle"). */
	public List<JSONObject> streams(String type) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject s : streams) {
			if (type.equals(s.optString("codec_type"))) list.add(s);
		}
		return list;
	}

	/** Writes one frame, a second in or the first, as a binary PPM at most 160 wide; true when written. */
	public boolean thumbnail(String uri, File ppm) {
		ppm.getParentFile().mkdirs();
		String seek = duration > 2000000 ? "1" : "0";
		try {
			run("ffmpeg", "-v", "error", "-y", "-ss", seek, "-i", uri, "-frames:v", "1",
					"-vf", "scale='min(160,iw)':-2", "-f", "image2", "-c:v", "ppm", ppm.getPath());
		} catch (Exception e) {
			return false;
		}
		return ppm.length() > 0;
	}

	/** Runs a command and returns what it printed; throws when it fails. */
	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(false).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		if (p.waitFor() != 0) throw new IllegalStateException("failed: " + Arrays.asList(cmd));
		return out.toString("UTF-8");
	}
}
