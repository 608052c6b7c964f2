/*
 * Holds the app context and server address from start, and one recording at a time. startRecording
 * builds and starts a VideoWriter for a new Video file, the frame, audio and pause calls forward
 * to it while one exists, and stopRecording finishes and drops it. Only start and the two
 * recording boundaries are synchronized; the other calls read the writer field once into a local.
 */
package com.norratia.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

/**
 * The SDK's static entry. The game calls start once with its Context and the SDK server's
 * address, then records through the static recording calls.
 */
public class Norratia {

	private static final String TAG = "Norratia";

	private static Context context;
	private static String serverUrl;

	private static VideoWriter writer;
	private static Video video;

	/**
	 * The game's one start-up call: its Context, for resources and files, and the address of the
	 * SDK's web server, from which the watch and video pages load.
	 */
	public static void start(Context appContext, String sdkServerUrl) {
		// Keeping the application context holds no Activity in the static field.
		context = appContext.getApplicationContext();
		serverUrl = sdkServerUrl;
	}

	static String getServerUrl() {
		return serverUrl;
	}

	public static void debugLog(String message) {
		Log.d(TAG, message);
	}

	/**
	 * The id of the named resource in the app's package, 0 if there is none.
	 */
	public static int getResourceId(String type, String name) {
		// Needs start to have run, since context is set only there.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static void track(String event, JSONObject properties,
			NorratiaAnalytics.KC_ANALYTICS_TYPE type) {
		NorratiaAnalytics.track(event, type, properties);
	}

	static int getVideoBitRate() {
		return 2000000;
	}

	static int getVideoFrameRate() {
		return 30;
	}

	static int getVideoFrameInterval() {
		return 1;
	}

	static String getBoard() {
		return Build.BOARD;
	}

	/**
	 * Frames come in as byte buffers through Muxer, never through an input surface.
	 */
	static boolean isSurfaceEncodingEnabled() {
		return false;
	}

	/**
	 * Starts recording frames of the given size, with sound when audioSource is not null. Returns
	 * false when no video encoder of the device configures.
	 */
	public static synchronized boolean startRecording(int width, int height, AudioSource audioSource) {
		VideoWriter w = new VideoWriter();
		w.configure(new Muxer(), new VideoSize(width, height), new AudioWriter(), audioSource);
		// A failed configure returns before video or writer changes.
		if (w.videoCodec == null) {
			return false;
		}
		// One file per recording in the app's private files directory, named by the start time in
		// milliseconds.
		video = new Video(new File(context.getFilesDir(), "norratia-" + System.currentTimeMillis() + ".mp4"));
		w.setVideo(video);
		w.start();
		writer = w;
		return true;
	}

	/**
	 * Records the frameSource's next frame, shown for msDuration. False when it is not taken.
	 */
	public static boolean writeFrame(FrameSource frameSource, long msDuration) {
		VideoWriter w = writer;
		// The field is read once, so a stop that clears it between the check and the call cannot
		// cause a null dereference.
		return w != null && w.writeFrame(frameSource, msDuration);
	}

	public static void onAudioTick(long timeStamp) {
		VideoWriter w = writer;
		if (w != null) {
			w.onAudioTick(timeStamp);
		}
	}

	public static void pauseRecording() {
		VideoWriter w = writer;
		if (w != null) {
			w.pause();
		}
	}

	public static void resumeRecording() {
		VideoWriter w = writer;
		if (w != null) {
			w.resume();
		}
	}

	/**
	 * Ends the recording and returns its Video, or null when none runs.
	 */
	public static synchronized Video stopRecording() {
		// If the writer does not stop, it stays in place and null is returned; otherwise it is
		// finished, released and cleared, and the Video stays in its field until the next start.
		if (writer == null || !writer.stopRecording(true)) {
			return null;
		}
		writer.finish();
		writer.release();
		writer = null;
		return video;
	}
}
