/*
 * A MediaPlayer that is its own prepared, size and completion listener and passes each event to
 * its PlayerFragment. The constructor also hands itself to the fragment's controller and anchors
 * that controller in the fragment's surface container. With auto start the video starts in
 * onPrepared, and toggleFullScreen keeps the fullScreen flag and the fragment's layout in step.
 */
package com.norratia.android;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of a PlayerFragment. It tells the fragment when the video is prepared, its size
 * and its end, and is what the fragment's controller drives.
 */
public class VideoPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {

	private final PlayerFragment fragment;
	private boolean autoStart = true;
	private boolean fullScreen;

	public VideoPlayer(PlayerFragment fragment) {
		this.fragment = fragment;
		setOnPreparedListener(this);
		setOnVideoSizeChangedListener(this);
		setOnCompletionListener(this);
		fragment.getControllerView().setMediaPlayer(this);
		fragment.getControllerView().setAnchorView(fragment.getVideoSurfaceContainer());
	}

	/**
	 * With auto start, a prepared video starts at once, before its surface is ready; without it,
	 * only the fragment's handler starts it, once both are ready.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean canPause() {
		return isPlaying();
	}

	boolean isFullScreen() {
		return fullScreen;
	}

	void toggleFullScreen() {
		fullScreen = !fullScreen;
		fragment.setFullScreen(fullScreen);
	}

	@Override
	public void reset() {
		super.reset();
		fragment.resetStartHandler();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The surface view is made from the video's size before the fragment is told the player is
		// prepared.
		fragment.createSurfaceView(getVideoWidth(), getVideoHeight());
		fragment.sendPreparedMsg();
		if (autoStart) {
			start();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Size changes before the surface exists are ignored; onPrepared passes the size when it
		// makes the surface.
		if (fragment.getVideoSurface() != null) {
			fragment.setVideoDims(width, height);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		fragment.handleVideoCompletion();
	}
}
