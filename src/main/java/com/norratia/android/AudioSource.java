/*
 * AudioWriter is the only caller shown: each of its encode calls ends in exactly one read or skip,
 * and read writes into an input buffer that AudioWriter has just cleared.
 */
package com.norratia.android;

import java.nio.ByteBuffer;

/**
 * The game's sound, 16-bit PCM with interleaved channels: the game implements it and hands it to
 * Norratia.startRecording. Each Norratia.onAudioTick either reads or skips one tick's sound.
 */
public interface AudioSource {

	int getSampleRate();

	int getNumChannels();

	/**
	 * Writes the tick's PCM into buffer, from its position on, and returns the bytes written.
	 */
	int read(ByteBuffer buffer);

	/**
	 * Drops the sound of a tick that is not recorded.
	 */
	void skip();
}
