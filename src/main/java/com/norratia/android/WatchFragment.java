/*
 * Shows a web page whose links with a kc- scheme are intercepted instead of loaded. A kc-player
 * link carries percent-encoded JSON that becomes the arguments of a PlaylistFragment, placed in a
 * container that takes the web view's place on screen; showPlaylist and hidePlaylist switch
 * between the two. onCreateView builds its own layout without calling the WebFragment version, so
 * none of the parent's login or URL loading runs here.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WatchFragment extends WebFragment {

	private ClickCorrectWebView webView;
	private LinearLayout playlistContainer;
	
	/**
	 * Set to true once a playlist has been added; nothing in this class sets it back.
	 */
	public boolean watching = false;
	
	public void showPlaylist() {
		this.webView.setVisibility(View.GONE);
		this.playlistContainer.setVisibility(View.VISIBLE);
	}
	
	public void hidePlaylist() {
		this.playlistContainer.setVisibility(View.GONE);		
		this.webView.setVisibility(View.VISIBLE);
	}
	
	final class PlaylistLinkClient extends WebViewClient {
		private WatchFragment owner;
		
		PlaylistLinkClient() {
			super();
			owner = WatchFragment.this;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			WaitingProgressBarInserter.removeFrom(view);
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			Pattern p = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher m = p.matcher(url);
			
			if(m.find() && m.group(1).length() > 0) {
				
				Norratia.debugLog("Link of type kc-" + m.group(2) + " clicked.");
								
				if (m.group(2).equals("player")) {

					try {
						// The payload is percent-decoded as UTF-8 and parsed as JSON. A failure, a
						// malformed percent sequence too, is printed and no playlist is shown.
						String escJson = URLDecoder.decode(m.group(3), "UTF-8");
						
						JSONObject json = new JSONObject(escJson);
													
						PlaylistFragment playlistFragment = new PlaylistFragment();
						Bundle bundle = new Bundle();
						bundle.putString("jsonString", json.toString());
						playlistFragment.setArguments(bundle);
						owner.showPlaylist();
						// The host activity, stored by WebFragment.onAttach, must be a
						// FragmentActivity for this cast.
						FragmentManager fragMgr = ((FragmentActivity) owner.activity).getSupportFragmentManager();
						fragMgr.beginTransaction()
							.add(owner.playlistContainer.getId(), playlistFragment, "norratia_intermediate_view")
							.commit();
						owner.watching = true;
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} 
				// Every kc- link is reported as handled, even an unknown kind or a player link
				// that failed, so the web view never navigates to it; other URLs return false and
				// load normally.
				handled = true;
			}
			
			return handled;
		}
	}	
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout ll = (LinearLayout) inflater.inflate(
				Norratia.getResourceId("layout", "z_norratia_fragment_web"), container, false);
				
		// The container gets a fixed id so the fragment transaction can target it, and index 0
		// places it before the web view in the layout.
		playlistContainer = new LinearLayout(ll.getContext());
		playlistContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		playlistContainer.setVisibility(View.GONE);
		playlistContainer.setId(12345);
		ll.addView(playlistContainer, 0);

		webView = (ClickCorrectWebView) ll.findViewById(Norratia.getResourceId("id", "webView"));		
		
		webView.setWebViewClient(new PlaylistLinkClient());

		webView.setBackgroundColor(Color.argb(255, 128, 128, 128));
		webView.getSettings().setJavaScriptEnabled(true);
		
		ViewLayoutHelper.configureView(webView, 0, 0);
		
		webView.setVisibility(View.VISIBLE);
				
		return ll;
	}
 }
