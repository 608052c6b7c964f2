package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Tests the watch tab of NorratiaActivity, where a kc-player link on the watch page opens a
 * PlaylistFragment in place of the page. The tests drive it through Device with surface creation,
 * clock advances, controller clicks and back presses. setUp registers PLAYLIST's three videos at 1
 * second each and SINGLE at 65 seconds, so idling by those amounts ends a video.
 */
@RunWith(RobolectricTestRunner.class)
public class NorratiaActivityTest {

	/**
	 * start_pos 1 makes the second entry, B, the first one played.
	 */
	private static final String PLAYLIST = "{\"videos\":["
			+ "{\"title\":\"A\",\"video_url\":\"http://v.test/a.mp4\",\"video_id\":\"a\"},"
			+ "{\"title\":\"B\",\"video_url\":\"http://v.test/b.mp4\",\"video_id\":\"b\"},"
			+ "{\"title\":\"C\",\"video_url\":\"http://v.test/c.mp4\",\"video_id\":\"c\"}],"
			+ "\"start_pos\":1}";
	private static final String SINGLE =
			"{\"title\":\"Solo\",\"video_url\":\"http://v.test/s.mp4\",\"video_id\":\"s\"}";

	private NorratiaActivity activity;
	private WebView page;

	@Before
	public void setUp() {
		Device.start();
		Device.addVideos(PLAYLIST, 1000);
		Device.addVideos(SINGLE, 65000);
		// Videos must be registered before the activity exists; idling afterwards lets the watch
		// page's load run.
		activity = Robolectric.buildActivity(NorratiaActivity.class).setup().get();
		Device.idle();
		page = activity.findViewById(Norratia.getResourceId("id", "webView"));
	}

	/** The watch page's kc-player link is clicked. */
	private PlaylistFragment open(String json) throws Exception {
		// true means the client handled the link itself instead of letting the page load it.
		assertTrue(Device.client(page).shouldOverrideUrlLoading(page,
				"kc-player://" + URLEncoder.encode(json, "UTF-8")));
		Device.idle();
		return (PlaylistFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("norratia_intermediate_view");
	}

	private static View view(PlayerFragment fragment, String id) {
		return fragment.getControllerView().findViewById(Norratia.getResourceId("id", id));
	}

	private static String title(PlayerFragment fragment) {
		return ((TextView) view(fragment, "title_text")).getText().toString();
	}

	private static String videoPage(PlayerFragment fragment) {
		return Device.loaded(fragment.intermediateView);
	}

	@Test
	public void playerLinkOpensThePlaylistInPlaceOfThePageAndBackClosesIt() throws Exception {
		// configureView loads the watch page as tab 0 at depth 0.
		assertEquals(Device.SERVER + "/watch?tab=0&depth=0", Device.loaded(page));
		assertEquals("Watch", activity.getCurrentTabText());
		// A bare percent sign in the link's payload opens nothing.
		assertTrue(Device.client(page).shouldOverrideUrlLoading(page, "kc-player://{\"title\":\"Top 10%\"}"));
		Device.idle();
		assertTrue(page.isShown());
		PlaylistFragment fragment = open(SINGLE);
		assertTrue(fragment.isVisible());
		assertFalse(page.isShown());

		// The first back closes the player and shows the watch page again; only the second back
		// leaves the activity.
		activity.onBackPressed();
		Device.idle();
		assertFalse(fragment.isAdded());
		assertTrue(page.isShown());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playlistStartsAtStartPosAndMovesThroughTheVideos() throws Exception {
		PlaylistFragment fragment = open(PLAYLIST);
		// The title shows the entry's title and its 1-based position, here index 1 of 3.
		assertEquals("B - 2/3", title(fragment));
		// The page below the player is at depth 1 and names the current video's id.
		assertEquals(Device.SERVER + "/videos/b?tab=0&depth=1", videoPage(fragment));
		// Prepared, but its surface is not there yet.
		assertFalse(fragment.player.isPlaying());
		Device.createSurface(fragment);
		assertTrue(fragment.player.isPlaying());

		view(fragment, "next").performClick();
		Device.idle();
		assertEquals("C - 3/3", title(fragment));
		assertEquals(Device.SERVER + "/videos/c?tab=0&depth=1", videoPage(fragment));
		assertTrue(fragment.player.isPlaying());
		view(fragment, "prev").performClick();
		Device.idle();
		assertEquals("B - 2/3", title(fragment));

		// B's 1000 ms run out, so the player moves on to C by itself.
		Device.idleFor(1000);
		assertEquals("C - 3/3", title(fragment));
		assertTrue(fragment.player.isPlaying());
		// After the last video, back is pressed.
		Device.idleFor(1000);
		assertFalse(fragment.isAdded());
		assertTrue(page.isShown());
	}

	@Test
	public void playerViewMadeAgainReleasesTheOldPlayerAndPlaysOnANewOne() throws Exception {
		PlaylistFragment fragment = open(SINGLE);
		VideoPlayer old = fragment.player;
		FragmentManager fragments = activity.getSupportFragmentManager();
		// Detaching and attaching rebuilds the fragment's view, which makes a new player; the old
		// one must be released, which the shadow shows as END.
		fragments.beginTransaction().detach(fragment).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(fragment).commit();
		fragments.executePendingTransactions();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
		Device.createSurface(fragment);
		assertTrue(fragment.player.isPlaying());
	}

	@Test
	public void singleVideoKeepsTheControllerShownAtItsEnd() throws Exception {
		PlaylistFragment fragment = open(SINGLE);
		Device.createSurface(fragment);
		assertTrue(fragment.player.isPlaying());
		// A single video has no next button.
		assertEquals(View.GONE, view(fragment, "next").getVisibility());
		// 65000 ms is SINGLE's whole length; the further 10 seconds check that the controller
		// stays up and the player does not close.
		Device.idleFor(65000);
		assertFalse(fragment.player.isPlaying());
		Device.idleFor(10000);
		assertTrue(fragment.getControllerView().isShowing());
		assertTrue(fragment.isAdded());
	}

	@Test
	public void controlsToggleSeekPauseAndFullscreen() throws Exception {
		PlaylistFragment fragment = open(SINGLE);
		Device.createSurface(fragment);
		View container = fragment.getVideoSurfaceContainer();
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		// A touch on the video area shows the controller, and a second touch hides it.
		shadowOf(container).getOnTouchListener().onTouch(container, down);
		Device.idle();
		assertTrue(fragment.getControllerView().isShowing());
		// SINGLE's total of 65000 ms, shown as minutes and seconds.
		assertEquals("1:05", ((TextView) view(fragment, "time")).getText().toString());
		shadowOf(container).getOnTouchListener().onTouch(container, down);
		assertFalse(fragment.getControllerView().isShowing());

		view(fragment, "pause").performClick();
		assertFalse(fragment.player.isPlaying());
		view(fragment, "pause").performClick();
		assertTrue(fragment.player.isPlaying());

		SeekBar seekBar = (SeekBar) view(fragment, "mediacontroller_progress");
		// Progress 500 lands at 32500 ms, half of 65000, so the bar runs from 0 to 1000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		Device.idle();
		assertEquals(32500, fragment.player.getCurrentPosition());

		// Fullscreen hides the page area and shows the title; pressing it again brings the page
		// back and hides the title.
		view(fragment, "fullscreen").performClick();
		assertEquals(View.GONE, fragment.getIntermediateViewContainer().getVisibility());
		assertTrue(view(fragment, "title_text").isShown());
		view(fragment, "fullscreen").performClick();
		assertEquals(View.VISIBLE, fragment.getIntermediateViewContainer().getVisibility());
		assertEquals(View.GONE, view(fragment, "title_text").getVisibility());
	}

	@Test
	public void videoWithoutAddressShowsTheErrorDialogAndPlaysNothing() throws Exception {
		// The only entry has no video_url.
		PlaylistFragment fragment = open("{\"videos\":[{\"title\":\"A\",\"video_id\":\"a\"}],\"start_pos\":0}");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No Video Available", shadowOf(dialog).getTitle());
		assertNull(fragment.currVideoUrl);
		assertFalse(fragment.player.isPlaying());
	}
}
