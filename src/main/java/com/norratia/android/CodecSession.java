/*
 * Pairs a codec with its format: AudioWriter reads the sample rate and channel count from format,
 * and Muxer reads the color format and converts frames to videoSize.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;

/**
 * A configured encoder, the format it was configured with and, for video, its frame size.
 */
class CodecSession {
	final MediaCodec codec;
	final MediaFormat format;
	final VideoSize videoSize;

	CodecSession(MediaCodec codec, MediaFormat format, VideoSize videoSize) {
		this.codec = codec;
		this.format = format;
		this.videoSize = videoSize;
	}
}
