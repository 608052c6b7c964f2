/*
 * Runs one SDK screen, chosen by the screen system property and fed by the input property, and
 * prints each state with show. run starts the SDK and then dispatches to one screen method. Each
 * screen method builds its activity and plays the device's part in order: page finished, link
 * clicked, surface created, time passed, back pressed. After each step it prints what a user would
 * see, including queued analytics events or error dialogs; an unknown screen name fails the test.
 */
package com.norratia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.scribe.model.Token;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: mvn -q test -Dtest=Example -Dscreen=<web|signin|watch|replay|record> -Dinput=<...>
 * It plays the game's and the device's part and prints what the screen shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Raw input for the chosen screen: a URL for web, player JSON for watch and replay, the OAuth
	 * version for signin, a frame count for record.
	 */
	private final String input = System.getProperty("input", "");

	@Test
	public void run() throws Exception {
		Device.start();
		String screen = System.getProperty("screen", "web");
		switch (screen) {
			case "web":
				web();
				break;
			case "watch":
				watch();
				break;
			case "replay":
				replay();
				break;
			case "signin":
				signin();
				break;
			case "record":
				record();
				break;
			default:
				throw new IllegalArgumentException("No screen " + screen);
		}
	}

	private static void show(String what) {
		System.out.println("| " + what);
	}

	private static boolean spinning(WebView view) {
		// The spinner is found by this id while it is inside the view; WebActivityTest checks that
		// it appears on load and goes once the page finishes.
		return view.findViewById(31415926) != null;
	}

	private void web() {
		Activity activity = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("url", input)).setup().get();
		WebView view = activity.findViewById(Norratia.getResourceId("id", "webView"));
		show("loading " + Device.loaded(view) + ", spinner shown: " + spinning(view));
		Device.finishLoading(view);
		show("page finished, spinner shown: " + spinning(view));
		// Prints every event in the static analytics queue, including any left from before this
		// run.
		for (NorratiaAnalytics.Event e : NorratiaAnalytics.queue) {
			show("event queued: " + e.name + " " + e.type + " " + e.properties);
		}
	}

	private static String player(PlayerFragment fragment) {
		VideoControllerView controller = fragment.getControllerView();
		TextView title = controller.findViewById(Norratia.getResourceId("id", "title_text"));
		// Empty when the fragment has no page view; otherwise the page's address, or "hidden" when
		// its container is not shown, as in fullscreen.
		String page = fragment.intermediateView == null ? "" : ", page below: "
				+ (fragment.getIntermediateViewContainer().isShown() ? Device.loaded(fragment.intermediateView) : "hidden");
		return "player: " + (fragment.player.isPlaying() ? "playing " : "not playing ") + fragment.currVideoUrl
				+ ", title: " + title.getText() + page + ", controller shown: " + controller.isShowing();
	}

	private static void showDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing is printed, since getLatestDialog can return one
		// already dismissed.
		if (dialog != null && dialog.isShowing()) {
			show("error dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage());
		}
	}

	/** Plays each video to its end until the player is gone or shows the controller at a single video's end. */
	private static void playThrough(PlayerFragment fragment, Activity activity, int durationMs) {
		Device.createSurface(fragment);
		show(player(fragment));
		// Each pass advances the clock by one whole video so the current one reaches its end; a
		// playlist then moves on or closes the player, and a single video stops playing, which
		// ends the loop.
		while (fragment.isAdded() && !activity.isFinishing() && fragment.player.isPlaying()) {
			Device.idleFor(durationMs);
			show("video played to its end");
			// The video's end may have removed the fragment, so its state is printed only while it
			// is still there.
			if (fragment.isAdded() && !activity.isFinishing()) {
				show(player(fragment));
			}
		}
	}

	private void watch() throws Exception {
		// Registers the input's videos at 5 seconds each before the activity exists, so the player
		// finds them when the link opens it.
		Device.addVideos(input, 5000);
		NorratiaActivity activity = Robolectric.buildActivity(NorratiaActivity.class).setup().get();
		Device.idle();
		WebView page = activity.findViewById(Norratia.getResourceId("id", "webView"));
		show("tab " + activity.getCurrentTabText() + ": loading " + Device.loaded(page));
		Device.finishLoading(page);
		// The player JSON travels URL-encoded after the kc-player scheme, in the form of a link on
		// the watch page.
		String link = "kc-player://" + URLEncoder.encode(input, "UTF-8");
		show("link clicked: " + link);
		Device.client(page).shouldOverrideUrlLoading(page, link);
		Device.idle();
		showDialog();
		// Absent when the link opened nothing, for example for input that is not valid player
		// JSON.
		PlayerFragment fragment = (PlayerFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("norratia_intermediate_view");
		show("player open: " + (fragment != null) + ", watch page shown: " + page.isShown());
		// Plays only when a video address was chosen; without one, the error dialog is all that
		// appears.
		if (fragment != null && fragment.currVideoUrl != null) {
			playThrough(fragment, activity, 5000);
		}
		// A first back closes the player if it is still open; the second back then leaves the
		// activity.
		if (fragment != null && fragment.isAdded()) {
			show("back pressed");
			activity.onBackPressed();
			Device.idle();
		}
		show("player open: " + (fragment != null && fragment.isAdded()) + ", watch page shown: " + page.isShown());
		show("back pressed");
		activity.onBackPressed();
		show("activity left: " + activity.isFinishing());
	}

	private void replay() throws Exception {
		Device.addVideos(input, 5000);
		ReplayActivity activity = Robolectric.buildActivity(ReplayActivity.class,
				new Intent().putExtra("jsonString", input)).setup().get();
		Device.idle();
		showDialog();
		PlayerFragment fragment = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(12321);
		// player is null when the input gave nothing to play, so the layout is printed only when
		// there is one.
		if (fragment.player != null) {
			show("page area shown: " + fragment.getIntermediateViewContainer().isShown() + ", fullscreen toggle enabled: "
					+ fragment.getControllerView().findViewById(Norratia.getResourceId("id", "fullscreen")).isEnabled());
		}
		if (fragment.currVideoUrl != null) {
			playThrough(fragment, activity, 5000);
		}
		show("activity left: " + activity.isFinishing());
	}

	private void signin() throws Exception {
		String callback = "https://game.test/signed-in";
		WebActivity activity = Device.signInActivity(input, callback);
		WebView view = activity.findViewById(Norratia.getResourceId("id", "webView"));
		show("sign-in page loading: " + Device.loaded(view));
		// OAuth 2 callbacks carry a code; OAuth 1 callbacks carry the request token and a
		// verifier.
		String address = callback + (input.equals("2") ? "?code=code-4711" : "?oauth_token=request-token&oauth_verifier=verifier-4711");
		show("page goes to " + address);
		Device.redirect(activity, address);
		// Reading the token assumes the activity finished with a result intent.
		Token token = (Token) shadowOf(activity).getResultIntent().getSerializableExtra("token");
		show("activity finished: " + activity.isFinishing() + ", result: "
				+ (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED")
				+ ", access token: " + token.getToken() + ", secret: " + token.getSecret());
	}

	private void record() throws Exception {
		int frames = Integer.parseInt(input);
		// A single planar video/avc encoder with 64 KiB buffers, large enough for one 64x36 frame
		// of 3456 bytes.
		Device.addEncoder("OMX.device.avc", "video/avc", 1 << 16, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		boolean started = Norratia.startRecording(64, 36, null);
		show("recording 64x36 started: " + started);
		for (int i = 0; i < frames; ++i) {
			// Each frame is solid: red channel i * 40, wrapping past 255 as a byte, green 200,
			// blue 90, fully opaque.
			ByteBuffer rgba = ByteBuffer.allocate(64 * 36 * 4);
			for (int p = 0; p < rgba.capacity(); p += 4) {
				rgba.put(p, (byte) (i * 40)).put(p + 1, (byte) 200).put(p + 2, (byte) 90).put(p + 3, (byte) 255);
			}
			// The middle frame, index 2 for input 4, is offered while paused; the printed result
			// shows whether it was taken.
			if (i == frames / 2) {
				Norratia.pauseRecording();
				show("paused; frame " + i + " taken: " + Norratia.writeFrame(() -> new EncodedPacket(rgba), 33));
				Norratia.resumeRecording();
				show("resumed");
			} else {
				Norratia.writeFrame(() -> new EncodedPacket(rgba), 33);
			}
		}
		Video video = Norratia.stopRecording();
		// With the pass-through encoder, input 4 gives three recorded frames, 3 * 3456 = 10368
		// bytes and frame count 3, when the paused frame is dropped as RecordingTest expects.
		show(frames + " frames handed on; video file " + video.file.getName() + ": " + video.file.length()
				+ " bytes (" + 64 * 36 * 3 / 2 + " a frame), frame count " + video.frameCount);
	}
}
