/*
 * Wraps the frame's pixel buffer; Muxer reads it with absolute gets, four bytes a pixel, so the
 * buffer's position is left unchanged.
 */
package com.norratia.android;

import java.nio.ByteBuffer;

/**
 * One frame's pixels as the game hands them over: RGBA, one byte a channel, rows from top to
 * bottom, at the frame size given to Norratia.startRecording.
 */
public class EncodedPacket {
	final ByteBuffer pixels;

	public EncodedPacket(ByteBuffer pixels) {
		this.pixels = pixels;
	}
}
