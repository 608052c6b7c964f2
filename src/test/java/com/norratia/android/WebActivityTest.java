/*
 * Tests WebActivity in two uses. The first shows a page with a spinner until it finishes, which
 * also queues a LoginPresented analytics event. The second runs an OAuth sign-in against
 * SignInServer, where Device.redirect makes the page go to the callback address. The activity then
 * trades what the callback carries for an access token and finishes with it in its result intent,
 * or cancels when the callback has no code.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import oauthstub.SignInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.scribe.model.Token;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private static final String CALLBACK = "https://game.test/signed-in";

	@Before
	public void setUp() {
		Device.start();
		// The analytics queue is static, so clearing it lets the size check count only this test's
		// events.
		NorratiaAnalytics.queue.clear();
	}

	private static WebView webView(Activity activity) {
		return activity.findViewById(Norratia.getResourceId("id", "webView"));
	}

	@Test
	public void loadsThePageWithASpinnerUntilItFinishes() {
		WebActivity activity = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("url", "https://example.test/page")).setup().get();
		WebView view = webView(activity);

		assertEquals("https://example.test/page", Device.loaded(view));
		// The spinner is a child view found by this id; it is there while loading and removed once
		// the page finishes.
		assertNotNull(view.findViewById(31415926));
		Device.finishLoading(view);
		assertNull(view.findViewById(31415926));

		assertEquals(1, NorratiaAnalytics.queue.size());
		assertEquals("LoginPresented", NorratiaAnalytics.queue.get(0).name);
		assertEquals(NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS, NorratiaAnalytics.queue.get(0).type);
	}

	private static Token resultToken(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		// A token is read only after checking that the activity finished with RESULT_OK.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		return (Token) shadow.getResultIntent().getSerializableExtra("token");
	}

	@Test
	public void oauth2TradesTheCallbacksCodeForTheAccessToken() throws Exception {
		WebActivity activity = Device.signInActivity("2", CALLBACK);
		WebView view = webView(activity);
		assertTrue(Device.loaded(view).endsWith("/authorize"));
		// Other addresses load as usual.
		assertFalse(Device.client(view).shouldOverrideUrlLoading(view, "https://provider.test/consent"));
		// Other addresses return false, so the WebView loads them itself and the activity keeps
		// running.
		assertFalse(activity.isFinishing());

		Device.redirect(activity, CALLBACK + "?code=c-17");
		// SignInServer.tokenFor gives the access token the server issues for that code.
		assertEquals(SignInServer.tokenFor("c-17"), resultToken(activity).getToken());
	}

	@Test
	public void oauth2CallbackWithoutCodeCancels() throws Exception {
		WebActivity activity = Device.signInActivity("2", CALLBACK);
		// An error in place of a code finishes the activity with RESULT_CANCELED.
		Device.redirect(activity, CALLBACK + "?error=access_denied");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void oauth1TradesTheVerifierAndRequestTokenForTheAccessToken() throws Exception {
		WebActivity activity = Device.signInActivity("1", CALLBACK);
		Device.redirect(activity, CALLBACK + "?oauth_token=request-token&oauth_verifier=v-42");
		Token token = resultToken(activity);
		// For OAuth 1 the verifier decides the token, and the secret is that token prefixed with
		// "secret-".
		assertEquals(SignInServer.tokenFor("v-42"), token.getToken());
		assertEquals("secret-" + SignInServer.tokenFor("v-42"), token.getSecret());
	}
}
