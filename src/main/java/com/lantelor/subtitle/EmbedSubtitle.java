/*
 * Buffers subtitle lines delivered from an embedded stream in arrival order and hands them out by
 * playback time. When an ASS header has set textIndex, addLine keeps only the text column, so
 * getLine and reset work on plain text.
 */
package com.lantelor.subtitle;

import java.util.LinkedList;
import java.util.List;

public class EmbedSubtitle extends Subtitle {
	protected List lineList = new LinkedList();
	private int textIndex = -1;
	
	public EmbedSubtitle() {
	}
	
	@Override
	public synchronized void addLine(Line line) {
		if(textIndex != -1) {
			String text = line.line;
			if(text != null) {
				// Splitting into at most textIndex+1 parts keeps commas inside the text column;
				// with textIndex 2, "a,b,c,d" gives the text "c,d".
				String[] tmp = text.split(",", textIndex + 1);
				if(tmp.length > textIndex) {
					String value = AssParser.assToText(tmp[textIndex]);
					Line newLine = new Line(value ,line.begin, line.end, line.preLine);
					lineList.add(newLine);
					return;
				}
			}
		}
		
		lineList.add(line);
	}
	
	@Override
	public synchronized Line getLine(Long timeStamp) {
		if(currentLine != null) { // check exist line
			if(timeStamp < currentLine.begin) { // the time set back, restart
				lineList.remove(currentLine);
				currentLine = null;
			}else if(currentLine.end >= timeStamp){
				if(lineList.size() <= 0){
					return currentLine; // no new
				}else{
					Line nextLine = (Line)lineList.get(0);
					if(timeStamp <= nextLine.begin) { // use the same line
						return currentLine;
					}
				}
			}
		}
		
		if(lineList.size() > 0) {
			currentLine = (Line)lineList.get(0);
			lineList.remove(0);
		}
		
		return currentLine;
	}

	public void initAssHeader(String value) {
		textIndex = AssParser.getTextIndex(value);
	}
	
	@Override
	public synchronized void reset(Long timeStamp) {
		lineList.clear();
		currentLineNo = -1;
		currentLine = null;
		preLine = null;
	}	
}
