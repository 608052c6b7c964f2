/*
 * Builds a server page address from the SDK server URL plus path segments, then hands it to load,
 * which puts the spinner into the view and loads the address with tab and depth appended as query
 * parameters.
 */
package com.norratia.android;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Loads the SDK server's pages into web views, with the spinner shown until the page finishes.
 * tab is the activity's tab that holds the view (0, the watch tab); depth is 0 for the tab's own
 * page and 1 for a page below the player.
 */
public class ViewLayoutHelper {

	public static void configureView(WebView view, int tab, int depth) {
		load(view, Uri.parse(Norratia.getServerUrl()).buildUpon().appendPath("watch"), tab, depth);
	}

	public static void loadVideoPage(WebView view, int tab, int depth, String videoId) {
		load(view, Uri.parse(Norratia.getServerUrl()).buildUpon().appendPath("videos").appendPath(videoId),
				tab, depth);
	}

	/**
	 * The spinner goes in before loadUrl; for configureView(view, 0, 0) the loaded address is the
	 * server URL followed by /watch?tab=0&depth=0.
	 */
	private static void load(WebView view, Uri.Builder page, int tab, int depth) {
		WaitingProgressBarInserter.insertInto(view);
		view.loadUrl(page.appendQueryParameter("tab", String.valueOf(tab))
				.appendQueryParameter("depth", String.valueOf(depth)).toString());
	}
}
