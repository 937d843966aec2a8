package com.lantelor.subtitle;
public class AssParser {
	// TEMPORARY SKELETON
	public static int getTextIndex(String header) { throw new UnsupportedOperationException(); }
	public static String assToText(String text) { throw new UnsupportedOperationException(); }
}
