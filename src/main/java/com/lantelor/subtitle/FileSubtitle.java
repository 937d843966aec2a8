package com.lantelor.subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * A subtitle read from a file: all its lines, in time order.
 */
public class FileSubtitle extends Subtitle {
	protected List lineList = new ArrayList();

	@Override
	public void addLine(Line line) {
		int i = lineList.size();
		while (i > 0 && ((Line) lineList.get(i - 1)).begin > line.begin) {
			i--;
		}
		if (i > 0 && ((Line) lineList.get(i - 1)).end > line.begin) {
			line.preLine = (Line) lineList.get(i - 1);
		}
		lineList.add(i, line);
	}

	/** The line on screen at the position, or the last one begun before it. */
	@Override
	public Line getLine(Long position) {
		if (currentLine != null && position < currentLine.begin) {
			reset(position);
		}
		while (currentLineNo + 1 < lineList.size()
				&& ((Line) lineList.get(currentLineNo + 1)).begin <= position) {
			currentLineNo++;
		}
		currentLine = currentLineNo < 0 ? null : (Line) lineList.get(currentLineNo);
		return currentLine;
	}

	@Override
	public void reset(Long position) {
		currentLineNo = -1;
		currentLine = null;
	}
}
