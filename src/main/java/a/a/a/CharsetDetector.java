package a.a.a;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the text encoding of a stream of bytes; the detection is juniversalchardet's.
 */
public class CharsetDetector {
	private UniversalDetector detector = new UniversalDetector(null);

	public void handleData(byte[] data, int length) {
		detector.handleData(data, 0, length);
	}

	public boolean isDone() {
		return detector.isDone();
	}

	public void dataEnd() {
		detector.dataEnd();
	}

	/**
	 * The detected charset name, or null when nothing was detected.
	 */
	public String getCharset() {
		return detector.getDetectedCharset();
	}

	public void destroy() {
		detector.reset();
	}
}
