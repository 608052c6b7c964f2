/*
 * Holds one encoder choice for VideoWriter to try; only videoSize is not final, so the size can
 * change after the candidate is made.
 */
package com.norratia.android;

/**
 * An encoder that VideoWriter may try: its name, type, color format and the size to try it at.
 */
class CodecCandidate {
	final String codecName;
	final String mimeType;
	final int colorFormat;
	VideoSize videoSize;

	CodecCandidate(String codecName, String mimeType, int colorFormat, VideoSize videoSize) {
		this.codecName = codecName;
		this.mimeType = mimeType;
		this.colorFormat = colorFormat;
		this.videoSize = videoSize;
	}
}
