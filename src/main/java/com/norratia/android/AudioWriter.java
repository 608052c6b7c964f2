/*
 * Turns ticks of game sound into audio encoder input: configure takes the codec and byte rate,
 * startInput opens input and restarts the clock, encode queues or skips each tick, and stopInput
 * closes the stream. encode and stopInput lock on the codec, so no input is queued after the end
 * of stream.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * The audio codec's input side: one tick of the AudioSource's PCM at a time into the encoder. A
 * tick's presentation time follows the sound queued before it, so a pause leaves no gap.
 */
class AudioWriter {

	private MediaCodec codec;
	private AudioSource source;
	private int bytesPerSecond;
	private long bytesQueued;
	private volatile boolean accepting;
	private volatile boolean paused;

	void configure(CodecSession session, AudioSource source) {
		codec = session.codec;
		this.source = source;
		// Two bytes a sample, so 44100 Hz stereo gives 2 * 44100 * 2 = 176400 bytes a second.
		bytesPerSecond = 2 * session.format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
				* session.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
	}

	void startInput() {
		bytesQueued = 0;
		accepting = true;
	}

	/**
	 * Queues the sound of the tick at timeStamp; while paused, or with no free input buffer, the
	 * tick is skipped.
	 */
	void encode(long timeStamp) {
		synchronized (codec) {
			int index = accepting && !paused ? codec.dequeueInputBuffer(0) : -1;
			if (index < 0) {
				source.skip();
				return;
			}
			ByteBuffer input = codec.getInputBuffers()[index];
			input.clear();
			int size = source.read(input);
			// The time is read before bytesQueued grows, so each buffer starts where the last one
			// ended: after 17640 bytes at 176400 bytes a second, the next starts at 100000 us.
			codec.queueInputBuffer(index, 0, size, presentationTimeUs(), 0);
			bytesQueued += size;
		}
	}

	private long presentationTimeUs() {
		return bytesQueued * 1000000L / bytesPerSecond;
	}

	void stopInput() {
		synchronized (codec) {
			accepting = false;
		}
		Muxer.queueEndOfStream(codec, -1, presentationTimeUs());
	}

	void pause() {
		paused = true;
	}

	void resume() {
		paused = false;
	}
}
