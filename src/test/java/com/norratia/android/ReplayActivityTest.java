/*
 * Tests ReplayActivity, which plays one video from the jsonString extra in a PlayerFragment with
 * no page beside it and no fullscreen toggle. The video runs 2 seconds, so idling that long ends
 * it, and the activity then presses back itself and finishes.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReplayActivityTest {

	private static final String VIDEO =
			"{\"title\":\"Replay\",\"video_url\":\"http://v.test/r.mp4\",\"video_id\":\"r\"}";

	private ReplayActivity activity;

	@Before
	public void setUp() {
		Device.start();
		Device.addVideos(VIDEO, 2000);
	}

	/**
	 * Builds a fresh activity on each call and idles so the fragment's setup runs before the
	 * fragment is looked up by its id.
	 */
	private PlayerFragment replay(String json) {
		activity = Robolectric.buildActivity(ReplayActivity.class,
				new Intent().putExtra("jsonString", json)).setup().get();
		Device.idle();
		return (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(12321);
	}

	@Test
	public void playsFullSizeAndLeavesAtTheEnd() {
		PlayerFragment fragment = replay(VIDEO);
		assertEquals(View.GONE, fragment.getIntermediateViewContainer().getVisibility());
		assertEquals(View.GONE, fragment.getControllerView()
				.findViewById(Norratia.getResourceId("id", "fullscreen")).getVisibility());
		Device.createSurface(fragment);
		assertTrue(fragment.player.isPlaying());
		assertFalse(activity.isFinishing());

		Device.idleFor(2000);
		// The video's end goes through the activity's own back handling.
		assertTrue(activity.getBackPressed());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backPausesAndLeaves() {
		PlayerFragment fragment = replay(VIDEO);
		Device.createSurface(fragment);
		activity.onBackPressed();
		// Back pauses playback before leaving.
		assertFalse(fragment.player.isPlaying());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void badJsonOrMissingAddressShowsTheErrorDialog() {
		// Malformed JSON and JSON without video_url both end in the same dialog.
		for (String json : new String[] {"{\"title\":", "{\"title\":\"Replay\",\"video_id\":\"r\"}"}) {
			PlayerFragment fragment = replay(json);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("No Video Available", shadowOf(dialog).getTitle());
			// Malformed JSON may leave no player at all.
			assertTrue(fragment.player == null || !fragment.player.isPlaying());
			// Dismissed so that the next pass checks the dialog its own activity shows.
			dialog.dismiss();
		}
	}
}
