/*
 * A WebActivity whose fragment is a ReplayFragment; on back it records the press, pauses the
 * player set through setFragment, then hands back to WebActivity.
 */
package com.norratia.android;

/**
 * Replays one video full screen: a ReplayFragment with the intent's extras ("jsonString") as its
 * arguments. It is left at the video's end or on back.
 */
public class ReplayActivity extends WebActivity {

	private PlayerFragment fragment;
	private boolean backPressed;

	@Override
	PlayerFragment createFragment() {
		return new ReplayFragment();
	}

	public void setFragment(PlayerFragment fragment) {
		this.fragment = fragment;
	}

	public boolean getBackPressed() {
		return backPressed;
	}

	@Override
	public void onBackPressed() {
		// Set before WebActivity's handling runs, so that handling already sees it true.
		backPressed = true;
		if (fragment != null) {
			fragment.pausePlayer();
		}
		super.onBackPressed();
	}
}
