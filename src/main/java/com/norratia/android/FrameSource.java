package com.norratia.android;

/**
 * The game's frames: the game implements it and hands it to Norratia.writeFrame.
 */
public interface FrameSource {

	/**
	 * The frame to record now, or null when there is none.
	 */
	EncodedPacket nextFrame();
}
