/*
 * Stand-in for the OAuth providers' sign-in service, which is not part of this project: a token
 * endpoint on 127.0.0.1 at a free port that mints each access token from the code (OAuth 2) or
 * the verifier (OAuth 1.0a) it receives, and the two Scribe Api classes that point at it. The
 * caller hands SignInServer.OAuth2 or SignInServer.OAuth1 over in WebActivity's "class" extra.
 */
package oauthstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;

/**
 * Serves a loopback token endpoint, started on first use, that answers with an access token
 * computed by tokenFor from the code or verifier alone; unlike a real provider, it checks no
 * client credentials or signatures.
 */
public class SignInServer {

	private static HttpServer server;

	/** Starts the endpoint once; returns its address. */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/oauth2/token", exchange -> mint(exchange, "code",
					exchange.getRequestURI().getRawQuery(), "access_token=%s"));
			server.createContext("/oauth1/access_token", exchange -> mint(exchange, "oauth_verifier",
					exchange.getRequestHeaders().getFirst("Authorization"),
					"oauth_token=%s&oauth_token_secret=secret-%1$s"));
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The access token that the endpoint mints for a code or verifier. */
	public static String tokenFor(String grant) {
		return "at-" + Integer.toHexString(grant.hashCode());
	}

	private static void mint(HttpExchange exchange, String name, String params, String reply)
			throws IOException {
		Matcher m = Pattern.compile(name + "=\"?([^&\",]+)").matcher(params == null ? "" : params);
		boolean granted = m.find();
		byte[] body = (granted ? String.format(reply, tokenFor(m.group(1))) : "error=invalid_grant")
				.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(granted ? 200 : 400, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String address() {
		try {
			return start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class OAuth2 extends DefaultApi20 {
		@Override
		public String getAccessTokenEndpoint() {
			return address() + "/oauth2/token";
		}

		@Override
		public String getAuthorizationUrl(OAuthConfig config) {
			return address() + "/oauth2/authorize?client_id=" + config.getApiKey();
		}
	}

	public static class OAuth1 extends DefaultApi10a {
		@Override
		public String getRequestTokenEndpoint() {
			// No context serves this path, so the server answers 404, whereas a real OAuth 1.0a
			// provider issues a request token here.
			return address() + "/oauth1/request_token";
		}

		@Override
		public String getAccessTokenEndpoint() {
			return address() + "/oauth1/access_token";
		}

		@Override
		public String getAuthorizationUrl(Token requestToken) {
			return address() + "/oauth1/authorize?oauth_token=" + requestToken.getToken();
		}
	}
}
