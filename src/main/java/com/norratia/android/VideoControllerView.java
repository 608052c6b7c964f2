/*
 * An overlay of playback controls for a VideoPlayer, inflated from z_norratia_media_controller and
 * looked up by resource names. setMediaPlayer must come before show or any click, since every
 * control calls the player. One Handler carries both the auto-hide and a progress refresh that
 * repeats each second while shown and playing; show and hide clear it first, so only one of each
 * is pending.
 */
package com.norratia.android;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The media controller shown over the video: title, pause/play, prev, next, a seek bar with the
 * current time and the length, and fullscreen.
 */
public class VideoControllerView extends FrameLayout {

	/**
	 * Milliseconds before show() hides the controller again.
	 */
	private static final int DEFAULT_TIMEOUT = 3000;

	private VideoPlayer player;
	private final Handler handler = new Handler();

	private final TextView titleText;
	private final ImageButton pauseButton;
	private final ImageButton prevButton;
	private final ImageButton nextButton;
	private final ImageButton fullscreenButton;
	private final SeekBar progress;
	private final TextView currentTime;
	private final TextView endTime;

	private final Runnable fadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable showProgress = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (isShowing() && player.isPlaying()) {
				// Stops reposting when hidden or paused; the next show starts it again.
				handler.postDelayed(this, 1000);
			}
		}
	};

	public VideoControllerView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(
				Norratia.getResourceId("layout", "z_norratia_media_controller"), this, true);
		titleText = (TextView) findView("title_text");
		pauseButton = (ImageButton) findView("pause");
		prevButton = (ImageButton) findView("prev");
		nextButton = (ImageButton) findView("next");
		fullscreenButton = (ImageButton) findView("fullscreen");
		progress = (SeekBar) findView("mediacontroller_progress");
		currentTime = (TextView) findView("time_current");
		endTime = (TextView) findView("time");

		titleText.setVisibility(View.GONE);
		prevButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		// Title, prev and next stay hidden until setIncludeTitle or setPrevNextListeners shows
		// them, and the whole controller starts hidden.
		setVisibility(View.GONE);

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				// show also restarts the three-second hide timer after each click.
				show();
			}
		});
		fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.toggleFullScreen();
				show();
			}
		});
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				if (fromUser) {
					// The long product avoids int overflow: with a 200000 ms video and a bar max
					// of 1000, value 250 seeks to 50000 ms.
					player.seekTo((int) ((long) player.getDuration() * value / bar.getMax()));
					currentTime.setText(stringForTime(player.getCurrentPosition()));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Stays shown while the thumb is dragged.
				show(0);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				show();
			}
		});
	}

	private View findView(String name) {
		return findViewById(Norratia.getResourceId("id", name));
	}

	void setMediaPlayer(VideoPlayer player) {
		this.player = player;
	}

	/**
	 * Places the controller at the bottom of the container, over the video.
	 */
	void setAnchorView(ViewGroup container) {
		// Adding to the container makes the controller its child, so it draws over views added
		// earlier.
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/**
	 * Shows the controller for timeout milliseconds, or until hidden when timeout is 0.
	 */
	public void show(int timeout) {
		setVisibility(View.VISIBLE);
		fullscreenButton.setImageResource(Norratia.getResourceId("drawable", player.isFullScreen()
				? "norratia_player_unfullscreen_icon" : "norratia_player_fullscreen_icon"));
		// Clears pending fade and refresh posts, so repeated shows keep a single timer measured
		// from the last call.
		removeHandlerMessages();
		// The refresh runs right away, then reposts itself while playing.
		handler.post(showProgress);
		if (timeout != 0) {
			handler.postDelayed(fadeOut, timeout);
		}
	}

	public void hide() {
		removeHandlerMessages();
		setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void removeHandlerMessages() {
		// A null token removes every callback and message on this Handler.
		handler.removeCallbacksAndMessages(null);
	}

	public void setPrevNextListeners(View.OnClickListener prev, View.OnClickListener next) {
		prevButton.setOnClickListener(prev);
		nextButton.setOnClickListener(next);
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
	}

	public void setVideoTitle(String title) {
		titleText.setText(title);
	}

	public void setIncludeTitle(boolean includeTitle) {
		titleText.setVisibility(includeTitle ? View.VISIBLE : View.GONE);
	}

	public void disableToggleFullscreen() {
		fullscreenButton.setEnabled(false);
		fullscreenButton.setVisibility(View.GONE);
	}

	private void updateProgress() {
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		// A duration of 0 or less leaves the bar unchanged and avoids dividing by zero; at 30000
		// ms of 120000 ms with max 1000 the bar reads 250.
		if (duration > 0) {
			progress.setProgress((int) ((long) progress.getMax() * position / duration));
		}
		currentTime.setText(stringForTime(position));
		endTime.setText(stringForTime(duration));
		// The icon shows the action the button will take: pause while playing, play otherwise.
		pauseButton.setImageResource(Norratia.getResourceId("drawable",
				player.isPlaying() ? "norratia_player_pause_icon" : "norratia_player_play_icon"));
	}

	/**
	 * 75000 ms gives "1:15", 3675000 ms gives "1:01:15".
	 */
	static String stringForTime(int ms) {
		// Milliseconds are truncated: 59999 ms gives 0:59.
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device's locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
