/*
 * Intercepts the load of the callback address, reads the verifier from the query parameter chosen
 * at construction, trades it on a worker thread, and reports back on the UI thread. The package
 * constructor lets TokenOAuthClient supply a request token and its own parameter name.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * OAuth 2 sign-in in a web view. Once the page goes to the callback address, the code it carries
 * is traded for the access token, which is handed back as the activity's result (RESULT_OK, the
 * Token in extra "token"); a callback without a code cancels. The activity then finishes.
 */
public class OAuthClient extends WebViewClient {

	private final String callbackUrl;
	private final OAuthService service;
	private final Token requestToken;
	private final String verifierParameter;
	private final Activity activity;

	public OAuthClient(String callbackUrl, OAuthService service, Activity activity) {
		// OAuth 2 has no request token.
		this(callbackUrl, service, null, "code", activity);
	}

	OAuthClient(String callbackUrl, OAuthService service, Token requestToken,
			String verifierParameter, Activity activity) {
		this.callbackUrl = callbackUrl;
		this.service = service;
		this.requestToken = requestToken;
		this.verifierParameter = verifierParameter;
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Any other address loads in the view as usual; the match is a prefix test, so the
		// callback's query may follow.
		if (!url.startsWith(callbackUrl)) {
			return false;
		}
		// getQueryParameter returns null when the parameter is missing, which leads to a cancelled
		// result without any network call.
		final String verifier = Uri.parse(url).getQueryParameter(verifierParameter);
		// The token request goes over the network, so it runs off the main thread.
		new Thread() {
			@Override
			public void run() {
				Token token = null;
				if (verifier != null) {
					try {
						token = service.getAccessToken(requestToken, new Verifier(verifier));
					} catch (RuntimeException e) {
						Norratia.debugLog("Access token request failed: " + e);
					}
				}
				final Token accessToken = token;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (accessToken == null) {
							activity.setResult(Activity.RESULT_CANCELED);
						} else {
							activity.setResult(Activity.RESULT_OK, new Intent().putExtra("token", accessToken));
						}
						activity.finish();
					}
				});
			}
		}.start();
		// true keeps the view from loading the callback address itself.
		return true;
	}
}
