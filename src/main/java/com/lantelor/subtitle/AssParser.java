package com.lantelor.subtitle;

/**
 * The parts of an ASS/SSA subtitle the player uses: where the text is in a Dialogue line, and
 * the plain text of that field.
 */
public class AssParser {
	/** The 0-based index of Text in the Format line of the [Events] section, -1 when there is none. */
	public static int getTextIndex(String header) {
		int events = header.indexOf("[Events]");
		int format = events < 0 ? -1 : header.indexOf("Format:", events);
		if (format < 0) {
			return -1;
		}
		String[] names = header.substring(format + 7).split("\n")[0].split(",");
		for (int i = 0; i < names.length; i++) {
			if (names[i].trim().equals("Text")) {
				return i;
			}
		}
		return -1;
	}

	/** The text field without {...} override tags, \N and \n as line breaks. */
	public static String assToText(String text) {
		return text.replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n");
	}
}
