/*
 * OAuthClient set up with a request token and the oauth_verifier query parameter; the exchange and
 * the result are those of OAuthClient.
 */
package com.norratia.android;

import android.app.Activity;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * OAuth 1.0a sign-in in a web view: the callback's oauth_verifier and the request token are traded
 * for the access token, handed back as OAuthClient does.
 */
public class TokenOAuthClient extends OAuthClient {

	public TokenOAuthClient(String callbackUrl, OAuthService service, Token requestToken,
			Activity activity) {
		super(callbackUrl, service, requestToken, "oauth_verifier", activity);
	}
}
