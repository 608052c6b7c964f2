/*
 * Shows a single-page ViewPager whose page is a WatchFragment titled with the norratiaWatch
 * string, and makes back close an open video before leaving the activity.
 */
package com.norratia.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The SDK's screen: its tabs in a pager. The one tab is Watch.
 */
public class NorratiaActivity extends FragmentActivity {

	private ViewPager pager;
	private WatchFragment watchFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Norratia.getResourceId("layout", "z_norratia_activity"));
		pager = (ViewPager) findViewById(Norratia.getResourceId("id", "pager"));
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only when its fragment is not already held by
				// the fragment manager, so watchFragment stays null until then.
				watchFragment = new WatchFragment();
				return watchFragment;
			}

			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getWatchText();
			}
		});
	}

	public String getWatchText() {
		return getString(Norratia.getResourceId("string", "norratiaWatch"));
	}

	public String getCurrentTabText() {
		// With one page and a title that ignores the position, this always returns the watch text.
		return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
	}

	/**
	 * While a video is watched, back closes the player and shows the watch page again.
	 */
	@Override
	public void onBackPressed() {
		if (watchFragment != null && watchFragment.watching) {
			// The player fragment is found by its tag and removed; the playlist is hidden and
			// watching cleared, so the next back leaves the activity.
			getSupportFragmentManager().beginTransaction()
				.remove(getSupportFragmentManager().findFragmentByTag("norratia_intermediate_view"))
				.commit();
			watchFragment.hidePlaylist();
			watchFragment.watching = false;
		} else {
			super.onBackPressed();
		}
	}
}
