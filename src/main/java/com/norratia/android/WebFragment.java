/*
 * Presents a login page in a web view. onCreateView records a LoginPresented event, then reads the
 * host activity's intent: an oauth extra of 2 builds an OAuth service with a scope and an
 * OAuthClient subclass, any other oauth value builds one without scope and a token client using
 * the request token extra, and with no oauth extra a client that only clears the spinner is kept.
 * The url extra is loaded under a spinner overlay that each client removes when the page finishes.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WebFragment extends Fragment {

	private String url;
	private OAuthService oauthService;
	/**
	 * Stored in onAttach, which runs before onCreateView reads its intent; WatchFragment reads it
	 * as well.
	 */
	Activity activity;

	final class ProgressWebViewClient extends WebViewClient {
		@Override
		public final void onPageFinished(WebView view, String url) {
			WaitingProgressBarInserter.removeFrom(view);
		}
	}	
	
	final class TokenOAuthWebViewClient extends TokenOAuthClient {

		TokenOAuthWebViewClient(String callbackUrl,
				OAuthService oauthService, Token requestToken, Activity activity) {
			super(callbackUrl, oauthService, requestToken, activity);
		}			

		@Override
		public final void onPageFinished(WebView view, String url) {
			// The parent's page handling runs before the spinner is removed; the OAuth client
			// below does the same.
			super.onPageFinished(view, url);
			WaitingProgressBarInserter.removeFrom(view);
		}

	}

	final class OAuthWebViewClient extends OAuthClient {

		OAuthWebViewClient(String callbackUrl, OAuthService oauthService, Activity activity) {
			super(callbackUrl, oauthService, activity);
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			WaitingProgressBarInserter.removeFrom(view);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ll = inflater.inflate(
				Norratia.getResourceId("layout", "z_norratia_fragment_web"), 
				container, false);
				
		JSONObject blob = new JSONObject();
		try {
			blob.put("Login Type", "OAuth");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Norratia.track("LoginPresented", blob, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);

		WebView webView = (WebView) ll.findViewById(Norratia.getResourceId("id", "webView"));
			
		webView.getSettings().setJavaScriptEnabled(true);
		// Default client, replaced below when the intent asks for OAuth.
		webView.setWebViewClient(new ProgressWebViewClient());
		
		Intent intent = activity.getIntent();
		
		if (intent != null) {
			String oauth = intent.getStringExtra("oauth");
			if (oauth != null) {
				Token requestToken;
				if (oauth.equals("2")) {
					this.oauthService = new ServiceBuilder()
						.provider((Class) intent.getSerializableExtra("class"))
						.apiKey(intent.getStringExtra("apiKey"))
						.apiSecret(intent.getStringExtra("apiSecret"))
						.scope(intent.getStringExtra("scope"))
						.callback(intent.getStringExtra("callback"))
						.build();

					webView.setWebViewClient(new OAuthWebViewClient(intent.getStringExtra("callback"), this.oauthService, this.activity));
				} 
				else {
					this.oauthService = new ServiceBuilder()
						.provider((Class) intent.getSerializableExtra("class"))
						.apiKey(intent.getStringExtra("apiKey"))
						.apiSecret(intent.getStringExtra("apiSecret"))
						.callback(intent.getStringExtra("callback"))
						.build();
					// Only this branch uses a request token, taken from the token extra.
					requestToken = (Token) intent.getSerializableExtra("token");
					webView.setWebViewClient(new TokenOAuthWebViewClient(intent.getStringExtra("callback"), this.oauthService, requestToken, this.activity));
				}
			}

			String urlExtra = intent.getStringExtra("url");
			// Without a url extra, url keeps its current value.
			if (urlExtra != null)
				url = urlExtra;
		}

		// The overlay is added inside the web view and removed by whichever client is set, in its
		// onPageFinished.
		WaitingProgressBarInserter.insertInto(webView);
		  
		webView.loadUrl(url);

		webView.setVisibility(View.VISIBLE);
				
		return ll;
	}
 }
