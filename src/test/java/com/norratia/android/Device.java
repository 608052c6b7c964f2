/*
 * Drives Robolectric for the tests. start points the SDK at SERVER, and idle and idleFor run the
 * main looper's queued and delayed work. The other helpers act as the page, the surface, the media
 * stack or the sign-in redirect would on a real device. Media must be registered with addVideos or
 * addEncoder before the code under test looks it up.
 */
package com.norratia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;

import oauthstub.SignInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Token;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the game's start-up call, and what a device or its user does by itself, which Robolectric
 * leaves to the tests and the example.
 */
final class Device {

	/**
	 * Server URL passed to Norratia.start; tests compare loaded page addresses against it.
	 */
	static final String SERVER = "http://sdk.norratia.test";

	static void start() {
		Norratia.start(RuntimeEnvironment.getApplication(), SERVER);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	static String loaded(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	/** The page finishes loading. */
	static void finishLoading(WebView view) {
		// Reports the last address the view loaded as the finished one, which is what makes the
		// client remove the spinner in WebActivityTest.
		client(view).onPageFinished(view, loaded(view));
	}

	/** Makes each video_url of a player JSON playable for durationMs. */
	static void addVideos(String json, int durationMs) {
		// JSON that does not parse registers nothing; a playlist registers each entry of videos,
		// and a single video registers its top-level video_url.
		JSONObject data;
		try {
			data = new JSONObject(json);
		} catch (JSONException e) {
			return;
		}
		JSONArray videos = data.optJSONArray("videos");
		for (int i = 0; videos != null && i < videos.length(); ++i) {
			addVideo(videos.optJSONObject(i).optString("video_url"), durationMs);
		}
		// optString gives an empty string when the key is missing, and addVideo skips that, so a
		// playlist with no top-level video_url adds nothing more here.
		addVideo(data.optString("video_url"), durationMs);
	}

	private static void addVideo(String url, int durationMs) {
		if (!url.isEmpty()) {
			// Keyed by the URL's data source, so the player can prepare that exact address; the
			// MediaInfo's first argument is how long the shadow player runs before completing.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
					new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		}
	}

	/** The surface that the player fragment made is created. */
	static void createSurface(PlayerFragment fragment) {
		SurfaceHolder holder = fragment.getVideoSurface().getHolder();
		// Calls every callback the fragment registered on its fake holder, then idles so that work
		// they post, such as starting playback, runs before the caller checks.
		for (SurfaceHolder.Callback callback
				: shadowOf(fragment.getVideoSurface()).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
	}

	/** The device has an encoder of that name and type, with buffers of bufferSize. */
	static void addEncoder(String name, String mimeType, int bufferSize, int... colorFormats) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, mimeType);
		// Listing the codec lets encoder lookup find it by mime type and colour formats; the codec
		// config below is what makes it encode.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
				.setName(name)
				.setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(format)
						.setIsEncoder(true)
						.setColorFormats(colorFormats)
						.build())
				.build());
		// Input and output buffers are bufferSize bytes, and each input is copied to output
		// unchanged, so a recorded file holds exactly the bytes the code fed in.
		ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize,
				(in, out) -> out.put(in)));
	}

	/** Starts WebActivity for an OAuth sign-in ("2" or "1") against the stand-in provider. */
	static WebActivity signInActivity(String oauth, String callback) throws Exception {
		String provider = SignInServer.start();
		// Version "2" selects SignInServer.OAuth2; any other value selects OAuth1 and also passes
		// a request token for the OAuth 1 exchange.
		Intent intent = new Intent()
				.putExtra("oauth", oauth)
				.putExtra("class", oauth.equals("2") ? SignInServer.OAuth2.class : SignInServer.OAuth1.class)
				.putExtra("apiKey", "game-key")
				.putExtra("apiSecret", "game-secret")
				.putExtra("scope", "videos")
				.putExtra("callback", callback)
				.putExtra("url", provider + "/authorize");
		if (!oauth.equals("2")) {
			intent.putExtra("token", new Token("request-token", "request-secret"));
		}
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	/** The page goes to the address; returns once the activity has finished. */
	static void redirect(WebActivity activity, String address) throws InterruptedException {
		WebView view = activity.findViewById(Norratia.getResourceId("id", "webView"));
		// The client is handed the callback address as if the page had navigated there.
		client(view).shouldOverrideUrlLoading(view, address);
		// Sleeps and idles in 10 ms steps, at most 500 times, so work posted back to the main
		// looper can finish the activity; after about 5 seconds it returns whether or not the
		// activity has finished.
		for (int i = 0; i < 500 && !activity.isFinishing(); ++i) {
			Thread.sleep(10);
			Device.idle();
		}
	}

	/** A started encoder configured with format. */
	static MediaCodec startedEncoder(String name, MediaFormat format) {
		try {
			MediaCodec codec = MediaCodec.createByCodecName(name);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			return codec;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next encoded buffer's bytes. */
	static byte[] output(MediaCodec codec) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int index;
		// Negative return values are status codes rather than buffer indexes; with a zero timeout
		// this spins until a buffer index arrives.
		while ((index = codec.dequeueOutputBuffer(info, 0)) < 0) {
			// Format and buffer changes come first.
		}
		ByteBuffer data = codec.getOutputBuffers()[index];
		byte[] bytes = new byte[info.size];
		// Reads info.size bytes from info.offset, the range of this buffer that holds the output.
		data.position(info.offset);
		data.get(bytes);
		return bytes;
	}
}
