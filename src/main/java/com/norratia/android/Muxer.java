/*
 * Drives the video encoder's input. configure sizes the YUV buffer from the codec's frame size and
 * format, and startInput resets the clock. Each encodeFrame converts one frame and queues it into
 * the buffer that canAcceptFrame dequeued and kept in inputIndex, and stopInput queues the end of
 * stream.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * The video codec's input side: turns the game's RGBA frames into the codec's YUV 4:2:0 layout
 * at the size the codec was configured with, and queues them. A frame's presentation time is the
 * sum of the durations of the frames before it, so a pause leaves no gap.
 */
class Muxer {

	private MediaCodec codec;
	private VideoSize frameSize;
	private VideoSize videoSize;
	private boolean semiPlanar;
	private byte[] yuv;
	private int inputIndex = -1;
	private long presentationTimeUs;
	private int frameCount;
	private volatile boolean accepting;
	private volatile boolean paused;

	/**
	 * The layouts that encodeFrame writes: planar (Y, then U, then V) and semi-planar (Y, then
	 * U and V interleaved).
	 */
	int[] getColorFormats() {
		return new int[] {
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
		};
	}

	/**
	 * Frames are scaled to any size, so the requested size is tried first.
	 */
	boolean prefersStandardResolutions() {
		return false;
	}

	void configure(CodecSession session, VideoSize requested) {
		codec = session.codec;
		videoSize = session.videoSize;
		frameSize = requested;
		semiPlanar = session.format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
				== MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		// Each chroma plane has one sample per 2x2 block, rounded up: a 5x3 frame has 3x2 = 6
		// chroma samples, so yuv holds 15 + 2 * 6 = 27 bytes.
		int chroma = ((videoSize.width + 1) / 2) * ((videoSize.height + 1) / 2);
		yuv = new byte[videoSize.width * videoSize.height + 2 * chroma];
	}

	void startInput() {
		presentationTimeUs = 0;
		frameCount = 0;
		accepting = true;
	}

	/**
	 * True when a frame can be queued now: input is open, not paused, and the codec has a free
	 * input buffer, which is held for the frame.
	 */
	boolean canAcceptFrame() {
		if (accepting && !paused && inputIndex < 0) {
			// A zero timeout returns at once, negative when no buffer is free, so this never
			// blocks.
			inputIndex = codec.dequeueInputBuffer(0);
		}
		return accepting && !paused && inputIndex >= 0;
	}

	boolean encodeFrame(EncodedPacket packet, long msDuration) {
		if (!canAcceptFrame()) {
			return false;
		}
		toYuv(packet.pixels);
		ByteBuffer input = codec.getInputBuffers()[inputIndex];
		input.clear();
		input.put(yuv);
		codec.queueInputBuffer(inputIndex, 0, yuv.length, presentationTimeUs, 0);
		inputIndex = -1;
		// Milliseconds to microseconds: a 33 ms frame moves the next frame's time forward by 33000
		// us.
		presentationTimeUs += msDuration * 1000;
		++frameCount;
		return true;
	}

	/**
	 * BT.601 limited range; each chroma sample is taken from the top-left pixel of its 2x2 block.
	 * The frame is scaled to the codec's size by nearest neighbour.
	 */
	private void toYuv(ByteBuffer rgba) {
		int w = videoSize.width;
		int h = videoSize.height;
		int lumaSize = w * h;
		int chromaWidth = (w + 1) / 2;
		int chromaSize = chromaWidth * ((h + 1) / 2);
		for (int y = 0; y < h; ++y) {
			// Nearest neighbour: for a 640x480 frame and a 320x240 codec size, row y = 10 reads
			// frame row 10 * 480 / 240 = 20, which starts at pixel 20 * 640.
			int row = y * frameSize.height / h * frameSize.width;
			for (int x = 0; x < w; ++x) {
				// Column x = 7 reads frame column 7 * 640 / 320 = 14; the fourth byte of each
				// pixel, alpha, is never read.
				int p = (row + x * frameSize.width / w) * 4;
				int r = rgba.get(p) & 0xff;
				int g = rgba.get(p + 1) & 0xff;
				int b = rgba.get(p + 2) & 0xff;
				// White (255, 255, 255) gives (56100 + 128) >> 8 = 219, plus 16 is 235; black
				// gives 16.
				yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((x & 1) == 0 && (y & 1) == 0) {
					byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					int c = y / 2 * chromaWidth + x / 2;
					if (semiPlanar) {
						// Semi-planar stores U and V side by side after the luma, two bytes per
						// block.
						yuv[lumaSize + 2 * c] = u;
						yuv[lumaSize + 2 * c + 1] = v;
					} else {
						yuv[lumaSize + c] = u;
						yuv[lumaSize + chromaSize + c] = v;
					}
				}
			}
		}
	}

	/**
	 * Queues the end of stream, after the last frame.
	 */
	void stopInput() {
		int index;
		synchronized (codec) {
			accepting = false;
			// A buffer already held for a frame carries the end of stream, so it is not left
			// dequeued and unused.
			index = inputIndex;
			inputIndex = -1;
		}
		queueEndOfStream(codec, index, presentationTimeUs);
	}

	/**
	 * Queues an empty end-of-stream buffer into index, or into the next free input buffer when
	 * index is negative.
	 */
	static void queueEndOfStream(MediaCodec codec, int index, long presentationTimeUs) {
		if (index < 0) {
			// A negative timeout waits until the codec frees an input buffer.
			index = codec.dequeueInputBuffer(-1);
		}
		codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	}

	void pause() {
		paused = true;
	}

	void resume() {
		paused = false;
	}

	void release() {
		accepting = false;
		yuv = null;
	}

	int getFrameCount() {
		return frameCount;
	}
}
