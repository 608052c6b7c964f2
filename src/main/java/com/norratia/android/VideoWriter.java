/*
 * Drives hardware encoding of a recording. configure picks a working H.264 encoder from the
 * device's encoder list, trying candidate resolutions and color formats in order, and adds an AAC
 * encoder when a caller-supplied audio source and writer are given. start launches the codecs, a
 * CodecWorker thread and the muxer and audio inputs; writeFrame and onAudioTick then feed data,
 * and drainVideoCodec, which also drains audio, moves encoded output into the Video object. Output
 * formats reach the Video only once every active codec has reported one. Shared state is guarded
 * by locking on the codec objects; stopRecording ends input and joins the worker, release stops
 * the codecs, and finish records the frame count on the Video.
 */
package com.norratia.android;

import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class VideoWriter {
	
	Muxer muxer;	
	private AudioWriter audioWriter;
	AudioSource audioSource;
	MediaCodec videoCodec, audioCodec;
	/**
	 * Frames handed to the muxer since start, counted whether or not encodeFrame reported success.
	 */
	long frameCount;
	
	Video video;
	/**
	 * Volatile so writes from start, stopRecording, pause and resume are visible to other threads;
	 * writeFrame reads them under the video codec lock, onAudioTick without any lock.
	 */
	private volatile boolean recording, paused;
	private CodecWorker codecThread;
	
	/**
	 * Shared by all instances: the board name is compared once per process, and qualcommBoard is
	 * meaningful only after boardChecked is true.
	 */
	private static boolean qualcommBoard = false;
	private static boolean boardChecked = false;
	
	/**
	 * Output formats reported by the codecs after start; start clears both so a new session waits
	 * for fresh ones.
	 */
	private MediaFormat videoFormat, audioFormat;
	/**
	 * Gates the writing of encoded buffers; set only by applyFormats and cleared only by start.
	 */
	private boolean muxerReady;
	
	/**
	 * Returns the first candidate that can be created and configured as an encoder, or null. For
	 * audio every audio type of every encoder is a candidate; for video listCodecCandidates
	 * supplies name, color format and size combinations. A candidate is tried only when its MIME
	 * type equals mimeType and, for video, its color format is in colorFormats. A codec that
	 * throws during creation or configuration is released and the walk moves to the next
	 * candidate.
	 */
	private CodecSession findCodec(String mimeType, boolean isAudio, 
			int sampleRate, int channelCount, int [] colorFormats, VideoSize videoSize) {
		
		CodecSession ret = null;
		MediaCodec codec = null;
		MediaFormat fmt = null;
		List<CodecCandidate> codecCandidates;

		// Get a list of the codecs we'll consider trying.
		if (isAudio) {
			codecCandidates = new ArrayList<CodecCandidate>();

			MediaCodecInfo [] infos = listEncoders();
			for (int i=0; i<infos.length; ++i) {
				if (!infos[i].isEncoder()) continue;
				String name = infos[i].getName();
				String [] types = infos[i].getSupportedTypes();
				for (int j=0; j<types.length; ++j) {
					String type = types[j];
					if (type.startsWith("audio")) {
						codecCandidates.add(new CodecCandidate(name, type, 0, null));
					}
				}
			}			
		} else {
			codecCandidates = listCodecCandidates(videoSize);
			// Null when querying the resolutions threw: no candidate, so no session is returned.
			if (codecCandidates == null) codecCandidates = new ArrayList<CodecCandidate>();
		}

		// Walk through the codecs.
		for (CodecCandidate cand : codecCandidates) {
			fmt = null;
			// For each codec, create a fmt.
			if (isAudio) {
				if (mimeType.equals(cand.mimeType)) {
					fmt = MediaFormat.createAudioFormat(cand.mimeType, sampleRate, channelCount);
					// Audio is set to 48000 bit/s with the AAC Low Complexity profile, using the
					// caller's sample rate and channel count.
					fmt.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
					fmt.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
					fmt.setInteger(MediaFormat.KEY_AAC_PROFILE,
							MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				}
			} else {
				boolean matches = false;
				if (mimeType.equals(cand.mimeType)) {
					matches = containsValue(cand.colorFormat, colorFormats);
				}
				if (matches) {
					fmt = MediaFormat.createVideoFormat(cand.mimeType, cand.videoSize.width, cand.videoSize.height);
					// Bit rate, frame rate and key frame interval come from global settings, but
					// the size comes from the candidate, so a fallback resolution changes the
					// encoded size.
					fmt.setInteger(MediaFormat.KEY_BIT_RATE, Norratia.getVideoBitRate());
					fmt.setFloat(MediaFormat.KEY_FRAME_RATE, Norratia.getVideoFrameRate());
					fmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 
							Norratia.getVideoFrameInterval());				
					fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT,
							MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
					fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT, cand.colorFormat);
				} 
			}
		
			// Both catch branches release a codec that was created but failed to configure, so its
			// resources are freed before the next candidate.
			try {
				// fmt not null means we found a match.
				if (fmt != null) {
					codec = MediaCodec.createByCodecName(cand.codecName);
					codec.configure(fmt,
							null /* no surface */,
							null /* no crypto */,
							MediaCodec.CONFIGURE_FLAG_ENCODE);
					
					if (!isAudio) Norratia.debugLog("Created video codec with a resolution of " + cand.videoSize.width + "x" + cand.videoSize.height); 
					// The break keeps the first working codec; ret stays null if no candidate
					// matches or every match fails.
					ret = new CodecSession(codec, fmt, cand.videoSize);
					break;
				}
			} catch (RuntimeException e) {
				if (codec != null) codec.release();
				codec = null;
			} catch (Exception e) {
				if (codec != null) codec.release();
				codec = null;				
			}
		}
		return ret;
	}
	
	/**
	 * Builds video candidates ordered by encoder, then type, then color format, then resolution,
	 * so findCodec tries every size of one color format before the next format. Returns null if
	 * querying the sizes throws; with a null videoSize no sizes are listed and the list comes back
	 * empty.
	 */
	private List<CodecCandidate> listCodecCandidates(VideoSize videoSize) {
		List<CodecCandidate> candidates = new ArrayList<CodecCandidate>();
		List<VideoSize> videoSizes = null;
		
		if (videoSize != null) {
			// Figure out which video resolutions we're going to try.
			try {
				videoSizes = new ArrayList<VideoSize>();
				// Example: a requested 1280x720 yields 1280x720 then 640x360; integer division
				// rounds odd halves down.
				if (!muxer.prefersStandardResolutions()) {
					// We'll try two, our max size and half of it.
					if (videoSize != null) videoSizes.add(new VideoSize(videoSize.width, videoSize.height));
					if (videoSize != null) videoSizes.add(new VideoSize(videoSize.width / 2, videoSize.height / 2));
				} else {
					// Without a high-quality camcorder profile, fall back to fixed sizes; otherwise use the camcorder profiles.
					if (android.media.CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH) == null) {
						// The order here is the requested size, 720x1280, half the requested size,
						// then 480x640.
						if (videoSize != null) videoSizes.add(new VideoSize(videoSize.width, videoSize.height));
						videoSizes.add(new VideoSize(720, 1280));
						if (videoSize != null) videoSizes.add(new VideoSize(videoSize.width / 2, videoSize.height / 2));
						videoSizes.add(new VideoSize(480, 640));						
					} else {
						// Order is 720p, 480p, the high profile, then the low profile, each only
						// when the device reports it; equal profile sizes give duplicate
						// candidates.
						if (android.media.CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
							CamcorderProfile prof = android.media.CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
							videoSizes.add(new VideoSize(prof.videoFrameWidth, prof.videoFrameHeight));
						}
						if (android.media.CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
							CamcorderProfile prof = android.media.CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
							videoSizes.add(new VideoSize(prof.videoFrameWidth, prof.videoFrameHeight));
						}
						if (android.media.CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
							CamcorderProfile prof = android.media.CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
							videoSizes.add(new VideoSize(prof.videoFrameWidth, prof.videoFrameHeight));
						}
						if (android.media.CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
							CamcorderProfile prof = android.media.CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
							videoSizes.add(new VideoSize(prof.videoFrameWidth, prof.videoFrameHeight));
						}
					}
				}
			} catch (RuntimeException e) {
				return null;
			} catch (Exception e) {
				return null;
			}
		}
						
		// Check once whether this is one of the Qualcomm boards.
		if (!boardChecked) {
			String brd = Norratia.getBoard();
			// Only these two board names select the fixed-encoder path, and the answer is cached
			// for every later call.
			qualcommBoard = brd.equals("msm8960") || 
					brd.equals("apq8064");
			boardChecked = true;
		}
		if (qualcommBoard) {
			// Encode everything with OMX.qcom.
			if (videoSizes != null) {
				for (VideoSize size : videoSizes) {
					// Match the orientation of the requested size.
					if (videoSize.height > videoSize.width && size.height < size.width) {
						int tmp = size.height;
						size.height = size.width;
						size.width = tmp;			
					}
					String brd = Norratia.getBoard();
					CodecCandidate cand = null;
					if (brd.equals("msm8960") || brd.equals("apq8064")) {
						// Surface encoding selects the surface color format, otherwise YUV420
						// semi-planar; findCodec still drops the candidate unless the muxer lists
						// that format.
						if (Norratia.isSurfaceEncodingEnabled()) {
							cand = new CodecCandidate("OMX.qcom.video.encoder.avc", 
									"video/avc", 
									MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
									null);

						} else {
							cand = new CodecCandidate("OMX.qcom.video.encoder.avc", 
									"video/avc", 
									MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
									null);
						}
					}
					cand.videoSize = size;
					candidates.add(cand);
				}
			}
			
		} else {
			MediaCodecInfo oInfos[] = listEncoders();
			// For each encoder.
			for (int i=0; i<oInfos.length; ++i) {
				if (!oInfos[i].isEncoder()) continue;
				String name = oInfos[i].getName();
				String [] types = oInfos[i].getSupportedTypes();
				// For each encoder type.
				for (int j=0; j<types.length; ++j) {
					String type = types[j];
					if (type.startsWith("audio")) continue;						
					
					int [] colorFormats = null;
					// A type whose capabilities cannot be read is skipped instead of ending the
					// scan.
					try {
						MediaCodecInfo.CodecCapabilities caps = oInfos[i].getCapabilitiesForType(type);
						colorFormats = caps.colorFormats;
					} catch (RuntimeException e) {
						continue;
					} catch (Exception e) {
						continue;
					}

					if (videoSizes != null) {
						// For each color format
						for (int k=0; k<colorFormats.length; ++k) {
							// For each resolution
							for (VideoSize size : videoSizes) {								
								// Match the orientation of the requested size.
								if (videoSize.height > videoSize.width && size.height < size.width) {
									int tmp = size.height;
									size.height = size.width;
									size.width = tmp;			
								}
								// Every color format gets one candidate per size, all sharing the
								// same VideoSize objects; after the first pass they are already
								// portrait when needed, so later passes swap nothing.
								candidates.add(new CodecCandidate(name, type, colorFormats[k], size));
							}
						}
					}			
				}
			}
		}
		
		return candidates;
	}
	
	/**
	 * Hands the formats to the Video and opens the gate that lets the drain methods write encoded
	 * buffers.
	 */
	private void applyFormats(MediaFormat outVideoFmt, MediaFormat outAudioFmt) {
		video.setOutputFormats(outVideoFmt, outAudioFmt);
		muxerReady = true;
	}
	
	/**
	 * Linear scan that stops at the first match; values must not be null.
	 */
	static boolean containsValue(int val, int [] values) {
		boolean ret = false;
		for (int value : values) {
			if (val == value) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Counts encoders in one pass, then fills an array of exactly that size in a second pass,
	 * keeping the device's list order.
	 */
	private static MediaCodecInfo[] listEncoders() {
	    // Get a list of the codecs.
	    int nNumCodecs = MediaCodecList.getCodecCount();	    
	    
	    int nNumEncoders = 0;
	    for (int i=0; i<nNumCodecs; ++i) {
	        if (!MediaCodecList.getCodecInfoAt(i).isEncoder()) continue;
	        ++nNumEncoders;
	    }	    

	    MediaCodecInfo [] ret = new MediaCodecInfo[nNumEncoders];
	    int j = 0;
	    for (int i=0; i<nNumCodecs; ++i) {
	    	MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
	        if (!info.isEncoder()) continue;
	        ret[j++] = info;
	    }
	    
	    return ret;
	}
	
	/**
	 * With an audio source both formats must have arrived; without one the video format alone is
	 * enough. Once applied, later format changes are not forwarded until start resets the state.
	 */
	private void maybeApplyFormats() {
		if (!muxerReady) {
			if (audioSource != null) {
				if (videoFormat != null && audioFormat != null) {
					applyFormats(videoFormat, audioFormat);						
				}		
			} else {
				if (videoFormat != null) {
					applyFormats(videoFormat, null);						
				}		
			}
		}
	}
	
	/**
	 * Pulls up to 10 output buffers per call, each dequeue waiting at most 1000 microseconds. A
	 * format change records the audio format and ends the pass; a data buffer is written only once
	 * the formats have been applied, otherwise the pass stops. Try-again-later and end of stream
	 * also end the pass.
	 */
	private void drainAudioCodec() {
		ByteBuffer audioOutBuffs[];
		MediaCodec.BufferInfo inBuffInfo;
		// The buffer array and every dequeue are taken under the audio codec lock, the same lock
		// start and release hold.
		synchronized (audioCodec) {
			audioOutBuffs = audioCodec.getOutputBuffers();
			inBuffInfo = new MediaCodec.BufferInfo();
		}

		for (int j=0; j<10; ++j) {
			synchronized (audioCodec) {
				int outBuffIdx = audioCodec.dequeueOutputBuffer(inBuffInfo, 1000L);
									
				if (outBuffIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
					break;
				} else if (outBuffIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// Indices returned after this signal refer to the new buffer set, so the
					// cached array must be refreshed.
					audioOutBuffs = audioCodec.getOutputBuffers();
				} else if (outBuffIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					audioFormat = audioCodec.getOutputFormat(); 
					maybeApplyFormats();
					break;
				} else if (outBuffIdx >= 0) {

					maybeApplyFormats();
					// Don't do anything we're not ready yet.
					if (!muxerReady) break;
					
					ByteBuffer dest = audioOutBuffs[outBuffIdx];
					
					video.writeAudioData(dest, inBuffInfo);										
					
					audioCodec.releaseOutputBuffer(outBuffIdx, false);
					if ((inBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
				}
			}
		}
	}
	
	/**
	 * Must follow configure, which sets videoCodec and the muxer. Codecs start first, then format
	 * state is reset, then the worker is started and awaited, then the muxer and audio inputs
	 * begin; recording is set last so writeFrame and onAudioTick ignore data until all of this is
	 * running.
	 */
	final void start() {
		Norratia.debugLog("Writer start recording.");
		synchronized(videoCodec) {
			// A second start while recording returns before anything is restarted.
			if (recording) {
				return;
			}
			
			Norratia.debugLog("Starting video codec...");		
			videoCodec.start();
			Norratia.debugLog("...done starting video codec.");		
		}

		if (audioCodec != null) {
			synchronized (audioCodec) {
				Norratia.debugLog("Starting audio codec...");
				audioCodec.start();
				Norratia.debugLog("...done starting audio codec.");								
			}
		}
		// Formats from a previous session are discarded so muxerReady waits for the restarted
		// codecs.
		videoFormat = null;
		audioFormat = null;
		muxerReady = false;
		
		Norratia.debugLog("Starting codec output thread...");
		codecThread = new CodecWorker(this);
		codecThread.start();
		// The worker is started and awaited before either input begins.
		codecThread.awaitStarted();
		Norratia.debugLog("...done starting codec output thread.");		
		
		synchronized(videoCodec) {
			Norratia.debugLog("Starting video codec input...");		
			muxer.startInput();
			Norratia.debugLog("...done starting codec input.");		
		}
		
		if(audioWriter != null) {
			synchronized (audioCodec) {
				Norratia.debugLog("Starting audio codec input...");
				audioWriter.startInput();
				Norratia.debugLog("...done starting audio codec input.");		
			}	
		}
		
		// Counter and pause state are reset per session, before recording opens the gate.
		frameCount = 0;
		
		recording = true;
		paused = false;		
	}

	/**
	 * Encodes the tick only while recording with the whole audio chain configured; otherwise, for
	 * example before start or after stopRecording, the source is told to skip it.
	 */
	final void onAudioTick(long timeStamp) {
		
		if (recording && 
				audioSource != null && 
				audioWriter != null && 
				audioCodec != null) {
			audioWriter.encode(timeStamp);		
		} else {
			if (audioSource != null) {
				audioSource.skip();
			}
		}
	}

	/**
	 * Sets up the video encoder with a codec whose color format the muxer lists, leaving
	 * videoCodec null if none works. Audio is set up only when both an audio writer and source are
	 * given; if either is missing audioWriter ends null, and if the source throws while reporting
	 * its sample rate or channel count, or no AAC encoder accepts them, the codec, source and
	 * writer fields all end null.
	 */
	final void configure(Muxer muxer, VideoSize videoSize,
			AudioWriter customAudioWriter, AudioSource customAudioSource) {
		
		this.muxer = muxer;
		audioWriter = customAudioWriter;
		
		// Set things up for the video codec.

		CodecSession videoInfo = findCodec(
					"video/avc", 
					false,
					0,
					0,
					muxer.getColorFormats(),
					videoSize);
		if (videoInfo != null && videoInfo.codec != null && videoInfo.format != null) {
			videoCodec = videoInfo.codec;
			// The muxer receives the session, which carries the size the encoder was actually
			// configured with.
			this.muxer.configure(videoInfo, videoSize);
			videoSize = videoInfo.videoSize;
		} else {

			System.out.println("Norratia: video codec unavailable.");
			videoCodec = null;	
		}
		
		
		
		if (customAudioSource == null || audioWriter == null) {
			audioWriter = null;
			Norratia.debugLog("Either audio source or input not provided.  Audio off.");
			return;
		}
		
		Norratia.debugLog("Audio source provided.  Initializing audio codec.");
		int sampleRate = 0;
		int channelCount = 0;

		try {
			sampleRate = customAudioSource.getSampleRate();
			channelCount = customAudioSource.getNumChannels();
		} catch (Exception e) {
			Norratia.debugLog("Client audio-source exception. Disabling Audio.");
			e.printStackTrace();
			audioCodec = null;
			audioSource = null;
			audioWriter = null;
			return;
		}
		
		CodecSession audioInfo = findCodec(
				"audio/mp4a-latm", 
				true, 
				sampleRate,
				channelCount,
				null,
				null);
		if (audioInfo != null && audioInfo.codec != null &&
				audioInfo.format != null) {
			Norratia.debugLog("Audio codec initialized.");
			audioCodec = audioInfo.codec;
			audioWriter = customAudioWriter;
			
			audioWriter.configure(audioInfo, customAudioSource);
			audioSource = customAudioSource;
			
		} else {
			Norratia.debugLog("Audio codec unavailable.  Cancelling audio for this recording.");
			audioCodec = null;
			audioSource = null;
			audioWriter = null;							
		}
		
		return;
	}
	
	final void setVideo(Video video) {
		this.video = video;		
	}
	
	/**
	 * Returns true only when the muxer accepted a frame; false while not recording, while paused,
	 * when the muxer cannot take a frame or when the source has none. The codec thread is flushed
	 * before the next frame is pulled, all under the video codec lock.
	 */
	final boolean writeFrame(FrameSource frameSource, long msDuration) {
		boolean ret = false;

		synchronized (videoCodec) {
			
			if (recording && !paused) {
				if (muxer.canAcceptFrame()) {
					codecThread.flush();
					EncodedPacket buff = frameSource.nextFrame();
					
					if (buff != null) {
						ret = muxer.encodeFrame(buff, msDuration);
						++frameCount;
					}	
				}
			}
		}
		return ret;
	}

	/**
	 * Returns true only when a recording was stopped. recording is cleared first so new frames and
	 * audio ticks are rejected; then inputs stop, the worker is asked to stop and woken, and the
	 * call blocks until it finishes and joins. An interrupt while joining is logged and true is
	 * still returned.
	 */
	final boolean stopRecording(boolean flush) {
		boolean ret = false;

		if (recording) {				
			recording = false;
			if (flush) codecThread.flush();

			video.stopRequested = true;
			if (audioWriter != null) audioWriter.stopInput();
			muxer.stopInput();
			codecThread.requestStop();
			codecThread.notifyWorker();
			codecThread.awaitFinish();
			try {
				codecThread.join();
			} catch (InterruptedException e) {
				Norratia.debugLog(" Waiting for codec-worker-thread to join, got interrupted.");
				e.printStackTrace();
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * The muxer and audio writer are paused under the lock before paused is set; writeFrame checks
	 * paused under that same lock.
	 */
	final void pause() {
		synchronized (videoCodec) {
			muxer.pause();
			if (audioWriter != null) audioWriter.pause();
		}
		paused = true;
	}
	
	final void resume() {
		// paused is cleared before the inputs resume.
		paused = false;
		synchronized (videoCodec) {	
			muxer.resume();
			if (audioWriter != null) audioWriter.resume();
		}		
	}
	
	/**
	 * Releases the muxer, then stops and releases each codec; a failure with the video codec is
	 * printed and does not prevent the audio codec from being released.
	 */
	final void release() {
		synchronized (videoCodec) {
			muxer.release();

			try {
				Norratia.debugLog("Stopping video codec...");		
				videoCodec.stop();
				videoCodec.release();
				Norratia.debugLog("Video codec stopped.");		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (audioCodec != null) {
			synchronized (audioCodec) {
				try {
					Norratia.debugLog("Stopping audio codec...");		
					audioCodec.stop();
					audioCodec.release();
					Norratia.debugLog("Audio codec stopped.");		
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}
	}	
	
	final void finish() {
		// The muxer's own count is copied, not frameCount.
		video.frameCount = muxer.getFrameCount();
		video.complete();		
	}	
	
	/**
	 * Returns 0 without an audio source or when the source throws.
	 */
	final int getChannelCount() {
		int ret = 0;
		if (this.audioSource != null) {
			try {
				ret = this.audioSource.getNumChannels();
			} catch (Exception e) {
				Norratia.debugLog("Custom audio-source exception.");
				e.printStackTrace();
			}
		}
		return ret;
	}
		
	/**
	 * When the Video does not use a muxer, the formats are applied at once as nulls so buffers are
	 * written without waiting for a format change. Video output is then drained like
	 * drainAudioCodec, up to 10 buffers per call, and audio is drained afterwards when an audio
	 * codec exists.
	 */
	final void drainVideoCodec() {
		if (!muxerReady && !Video.usesMuxer()) {
			applyFormats(null, null);
		}		
		
		ByteBuffer videoOutBuffs[];
		MediaCodec.BufferInfo inBuffInfo;
		synchronized (videoCodec) {
			videoOutBuffs = videoCodec.getOutputBuffers();
			inBuffInfo = new MediaCodec.BufferInfo();
		}

		// See if we can drain some frames off the video codec and onto the queue.
		for (int j=0; j<10; ++j) {
			synchronized (videoCodec) {
				int outBuffIdx = videoCodec.dequeueOutputBuffer(inBuffInfo, 1000L);

				if (outBuffIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
					break;
				} else if (outBuffIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					videoOutBuffs = videoCodec.getOutputBuffers();
				} else if (outBuffIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					videoFormat = videoCodec.getOutputFormat(); 
					maybeApplyFormats();
					break;
				} else if (outBuffIdx >= 0) {
					
					maybeApplyFormats();
					// Don't do anything we're not ready yet.
					if (!muxerReady) break;
					
					ByteBuffer dest = videoOutBuffs[outBuffIdx];
					
					video.writeVideoData(dest, inBuffInfo);										
					
					videoCodec.releaseOutputBuffer(outBuffIdx, false);
					if ((inBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
				}
			}
		}
		
		if (audioCodec != null) {
			drainAudioCodec();
		}	
	}	
	
	public final boolean isRecording() {
		return recording;
	}
}
