/*
 * Collects encoded output for one file. setOutputFormats opens it once the codecs' formats are
 * known, writeVideoData and writeAudioData add samples and note each stream's end, isEnded tells
 * the drain loop when to stop, and complete closes the file. Every method that touches the file is
 * synchronized on the Video, so the video and audio paths never write at the same time.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A recording's output file. With MediaMuxer (API 18 on) the encoded video and sound go into an
 * MP4 file; without it the encoded video stream is written as it comes.
 */
public class Video {

	public final File file;
	/** The frames recorded, set when the recording stops. */
	public long frameCount;
	/**
	 * Read by isEnded: a stream's end of stream does not end the Video before a stop is requested.
	 */
	volatile boolean stopRequested;

	private MediaMuxer mediaMuxer;
	private FileOutputStream stream;
	private int videoTrack;
	/**
	 * Stays -1 without sound, so isEnded waits only for video and audio samples are dropped.
	 */
	private int audioTrack = -1;
	private boolean videoEnded;
	private boolean audioEnded;

	Video(File file) {
		this.file = file;
	}

	static boolean usesMuxer() {
		return Build.VERSION.SDK_INT >= 18;
	}

	/**
	 * Opens the file for the codecs' output formats; audio is null for a recording without sound.
	 */
	synchronized void setOutputFormats(MediaFormat videoFormat, MediaFormat audioFormat) {
		try {
			if (usesMuxer()) {
				mediaMuxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				// MediaMuxer takes tracks only before start, so both are added first.
				videoTrack = mediaMuxer.addTrack(videoFormat);
				if (audioFormat != null) {
					audioTrack = mediaMuxer.addTrack(audioFormat);
				}
				mediaMuxer.start();
			} else {
				stream = new FileOutputStream(file);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}

	synchronized void writeVideoData(ByteBuffer data, MediaCodec.BufferInfo info) {
		// |= keeps the flag set once an end-of-stream buffer has passed.
		videoEnded |= write(videoTrack, data, info);
	}

	synchronized void writeAudioData(ByteBuffer data, MediaCodec.BufferInfo info) {
		audioEnded |= write(audioTrack, data, info);
	}

	/**
	 * Returns whether the buffer ends its stream. Without a muxer, sound is not written. With one,
	 * codec config data is not written as a sample: the track's format holds it.
	 */
	private boolean write(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
		boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
		if (info.size > 0 && track >= 0 && !(config && mediaMuxer != null)) {
			// The buffer is bounded to the sample, so only info.size bytes from info.offset are
			// written.
			data.position(info.offset);
			data.limit(info.offset + info.size);
			try {
				if (mediaMuxer != null) {
					mediaMuxer.writeSampleData(track, data, info);
				} else if (track == videoTrack) {
					stream.getChannel().write(data);
				}
			} catch (IOException e) {
				Norratia.debugLog("Video data not written: " + e);
			}
		}
		return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
	}

	/**
	 * True once a stop is requested and every stream has written its end.
	 */
	synchronized boolean isEnded() {
		return stopRequested && videoEnded && (audioEnded || audioTrack < 0);
	}

	/**
	 * Closes the file.
	 */
	synchronized void complete() {
		try {
			if (mediaMuxer != null) {
				mediaMuxer.stop();
				mediaMuxer.release();
			} else if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			Norratia.debugLog("Video file not closed: " + e);
		}
	}
}
