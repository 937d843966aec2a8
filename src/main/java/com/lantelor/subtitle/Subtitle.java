package com.lantelor.subtitle;

import android.graphics.Bitmap;

public abstract class Subtitle {
	protected Line currentLine;
	protected int currentLineNo = -1;
	protected Line preLine;

	public abstract void addLine(Line line);

	/**
	 * The line for the given position (microseconds), or null when there is none yet.
	 */
	public abstract Line getLine(Long position);

	public abstract void reset(Long position);

	public static class Line {
		public String line;
		public long begin;
		public long end;
		public Line preLine;
		public Bitmap bitmap;
		public boolean isBitmap;
		public boolean isHtml;

		public Line(String line, long begin, long end, Line preLine) {
			this.line = line;
			this.begin = begin;
			this.end = end;
			this.preLine = preLine;
		}

		public Line(Bitmap bitmap, long begin, long end, Line preLine) {
			this((String) null, begin, end, preLine);
			this.bitmap = bitmap;
			this.isBitmap = true;
		}

		/**
		 * The text on screen at the position: this line while it lasts, under a preLine that is
		 * still on screen; empty once the line has ended or before it begins.
		 */
		public String getShowLine(long position) {
			if (position < begin || position > end) {
				return "";
			}
			if (preLine != null && preLine.end >= position) {
				String pre = preLine.getShowLine(position);
				if (pre.length() > 0) {
					return pre + (isHtml ? "<br>" : "\n") + line;
				}
			}
			return line;
		}
	}
}
