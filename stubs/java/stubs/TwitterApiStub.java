/*
 * Stands in for Twitter's API (twitter4j itself is the real library): a loopback HTTP server that
 * answers OAuth 1.0a (oauth/request_token, oauth/authorize and oauth/authenticate, which send the
 * browser on to the callback with a verifier, oauth/access_token) and the REST calls the app makes
 * (1.1/statuses/update.json and update_with_media.json, users/show.json, friends/list.json,
 * account/verify_credentials.json). install() points twitter4j at it with its own twitter4j.*
 * system properties, which every new ConfigurationBuilder reads.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterApiStub extends LoopbackHttp {

	/** A Twitter account. friends are the accounts it follows; a test may add to them. */
	public static final class User {
		public final long id;
		public final String screenName;
		public final String name;
		public final List<User> friends = new CopyOnWriteArrayList<User>();

		User(long id, String screenName, String name) {
			this.id = id;
			this.screenName = screenName;
			this.name = name;
		}
	}

	/** A status posted through statuses/update. */
	public static final class Tweet {
		public final long id;
		public final User user;
		public final String text;
		/** The attached image's file name and size, or null and 0. */
		public final String mediaName;
		public final int mediaSize;

		Tweet(long id, User user, String text, String mediaName, int mediaSize) {
			this.id = id;
			this.user = user;
			this.text = text;
			this.mediaName = mediaName;
			this.mediaSize = mediaSize;
		}
	}

	private static final class Token {
		final String secret;
		final String callback;
		String verifier;
		User user;

		Token(String secret, String callback, User user) {
			this.secret = secret;
			this.callback = callback;
			this.user = user;
		}
	}

	/** Accounts by id. */
	public final Map<Long, User> users = new ConcurrentHashMap<Long, User>();
	/**
	 * Consumer secrets by consumer key. A request from a listed consumer must carry a valid
	 * HMAC-SHA1 signature; while the map is empty any consumer key is taken, unchecked.
	 */
	public final Map<String, String> consumers = new ConcurrentHashMap<String, String>();
	/** The account that signs in on the authorize page: by default @player. */
	public volatile User account;
	public final List<Tweet> tweets = new CopyOnWriteArrayList<Tweet>();

	private final Map<String, Token> requestTokens = new ConcurrentHashMap<String, Token>();
	private final Map<String, Token> accessTokens = new ConcurrentHashMap<String, Token>();
	private final AtomicLong nextTweetId = new AtomicLong(1000);
	private final SecureRandom random = new SecureRandom();

	public TwitterApiStub() throws IOException {
		super();
		account = addUser(1001, "player", "Player One");
		addUser(2002, "officespin", "OfficeSpin");
	}

	/** Starts a stand-in and points twitter4j's endpoints at it through system properties. */
	public static TwitterApiStub install() throws IOException {
		TwitterApiStub stub = new TwitterApiStub();
		String base = stub.url();
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		return stub;
	}

	public User addUser(long id, String screenName, String name) {
		User u = new User(id, screenName, name);
		users.put(id, u);
		return u;
	}

	public User user(String screenName) {
		for (User u : users.values()) {
			if (u.screenName.equalsIgnoreCase(screenName)) {
				return u;
			}
		}
		return null;
	}

	/** Issues an access token for an account without the web sign-in: {token, secret}. */
	public String[] grantAccess(User user) {
		String token = user.id + "-" + randomText();
		Token t = new Token(randomText(), null, user);
		accessTokens.put(token, t);
		return new String[] { token, t.secret };
	}

	/**
	 * Plays the browser on an authorize or authenticate address: loads it and returns the address
	 * the page sends the browser on to (the callback with oauth_token and oauth_verifier).
	 */
	public static String signIn(String authorizeUrl) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl).openConnection();
		c.setInstanceFollowRedirects(false);
		try {
			if (c.getResponseCode() != 302) {
				throw new IOException("authorize answered " + c.getResponseCode());
			}
			return c.getHeaderField("Location");
		} finally {
			c.disconnect();
		}
	}

	@Override
	void serve(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
			authorize(ex);
			return;
		}
		Map<String, String> oauth = oauthHeader(ex);
		if (oauth == null) {
			error(ex, 400, 215, "Bad Authentication data.");
			return;
		}
		Map<String, String> params = decodeForm(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		List<Part> parts = new ArrayList<Part>();
		if (isForm(ex)) {
			params.putAll(decodeForm(new String(body, StandardCharsets.UTF_8)));
		} else if (isMultipart(ex)) {
			parts = multipart(ex, body);
		}
		String consumerSecret = consumers.get(oauth.getOrDefault("oauth_consumer_key", ""));
		if (oauth.getOrDefault("oauth_consumer_key", "").isEmpty()
				|| (!consumers.isEmpty() && consumerSecret == null)) {
			error(ex, 401, 32, "Could not authenticate you.");
			return;
		}
		String tokenKey = oauth.get("oauth_token");
		Token token = null;
		if (!path.equals("/oauth/request_token")) {
			token = tokenKey == null ? null
					: (path.equals("/oauth/access_token") ? requestTokens : accessTokens).get(tokenKey);
			if (token == null) {
				error(ex, 401, 89, "Invalid or expired token.");
				return;
			}
		}
		// Only the HMAC is checked here: oauth_timestamp and oauth_nonce are never looked at, so a
		// stale or replayed request still passes, while Twitter refuses a request whose timestamp
		// is far from its own clock.
		if (consumerSecret != null && !signatureValid(ex, oauth, params, consumerSecret,
				token == null ? "" : token.secret)) {
			error(ex, 401, 32, "Could not authenticate you.");
			return;
		}
		if (path.equals("/oauth/request_token") && ex.getRequestMethod().equals("POST")) {
			// A request token asked for without oauth_callback is given "oob" here, where
			// Twitter's documentation lists oauth_callback as a required parameter of
			// oauth/request_token.
			String callback = params.getOrDefault("oauth_callback", oauth.get("oauth_callback"));
			String key = randomText();
			Token t = new Token(randomText(), callback == null ? "oob" : callback, null);
			requestTokens.put(key, t);
			send(ex, 200, "text/plain", "oauth_token=" + encode(key) + "&oauth_token_secret="
					+ encode(t.secret) + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token") && ex.getRequestMethod().equals("POST")) {
			String verifier = params.getOrDefault("oauth_verifier", oauth.get("oauth_verifier"));
			if (token.verifier == null || !token.verifier.equals(verifier)) {
				error(ex, 401, 32, "Invalid oauth_verifier.");
				return;
			}
			requestTokens.remove(tokenKey);
			String[] access = grantAccess(token.user);
			send(ex, 200, "text/plain", "oauth_token=" + encode(access[0]) + "&oauth_token_secret="
					+ encode(access[1]) + "&user_id=" + token.user.id + "&screen_name="
					+ encode(token.user.screenName));
		} else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
			update(ex, token.user, params, parts);
		} else if (path.equals("/1.1/account/verify_credentials.json")) {
			send(ex, 200, "application/json", userJson(token.user).toString());
		} else if (path.equals("/1.1/users/show.json")) {
			User u = params.containsKey("user_id") ? users.get(Long.valueOf(params.get("user_id")))
					: user(params.getOrDefault("screen_name", ""));
			if (u == null) {
				error(ex, 404, 50, "User not found.");
			} else {
				send(ex, 200, "application/json", userJson(u).toString());
			}
		} else if (path.equals("/1.1/friends/list.json")) {
			friendsList(ex, token.user, params);
		} else {
			error(ex, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private void authorize(HttpExchange ex) throws IOException {
		String key = decodeForm(ex.getRequestURI().getRawQuery()).get("oauth_token");
		Token t = key == null ? null : requestTokens.get(key);
		if (t == null) {
			send(ex, 400, "text/html", "<html><body><p>This page is no longer valid.</p></body></html>");
			return;
		}
		// The page signs in account at once and answers with the redirect itself, with no sign-in
		// form and no allow step, while on Twitter the user must sign in and approve the app on
		// that page before the browser is sent on.
		t.user = account;
		t.verifier = randomText();
		if (t.callback.equals("oob")) {
			send(ex, 200, "text/html", "<html><body><p>PIN: <code>" + t.verifier + "</code></p></body></html>");
			return;
		}
		String target = t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + encode(key)
				+ "&oauth_verifier=" + encode(t.verifier);
		ex.getResponseHeaders().set("Location", target);
		send(ex, 302, "text/html", "<html><body><p>Signed in as @" + t.user.screenName
				+ ". <a href=\"" + target + "\">Back to the app</a></p></body></html>");
	}

	private void update(HttpExchange ex, User user, Map<String, String> params, List<Part> parts) throws IOException {
		String text = params.get("status");
		String mediaName = null;
		int mediaSize = 0;
		for (Part p : parts) {
			if (p.fileName != null) {
				mediaName = p.fileName;
				mediaSize = p.data.length;
			} else if ("status".equals(p.name)) {
				text = p.text();
			}
		}
		// Any non-empty status is posted, repeats and texts of any length included, where Twitter
		// refuses a status identical to a recent one and a status over its length limit.
		if (text == null || text.isEmpty()) {
			error(ex, 403, 170, "Missing required parameter: status.");
			return;
		}
		Tweet tweet = new Tweet(nextTweetId.incrementAndGet(), user, text, mediaName, mediaSize);
		tweets.add(tweet);
		JsonObject json = new JsonObject();
		json.addProperty("id", tweet.id);
		json.addProperty("id_str", String.valueOf(tweet.id));
		json.addProperty("created_at", date(new Date()));
		json.addProperty("text", tweet.text);
		// The reply holds only a few of a real tweet's fields (no entities, for one), and its
		// source is fixed, where Twitter gives the posting app's name as an HTML link.
		json.addProperty("source", "Office Spin");
		json.addProperty("truncated", false);
		json.add("user", userJson(user));
		send(ex, 200, "application/json", json.toString());
	}

	private void friendsList(HttpExchange ex, User me, Map<String, String> params) throws IOException {
		User u = params.containsKey("user_id") ? users.get(Long.valueOf(params.get("user_id")))
				: params.containsKey("screen_name") ? user(params.get("screen_name")) : me;
		if (u == null) {
			error(ex, 404, 50, "User not found.");
			return;
		}
		List<User> all = new ArrayList<User>(u.friends);
		long cursor = Long.parseLong(params.getOrDefault("cursor", "-1"));
		// count is taken as sent, with no upper cap, while Twitter's friends/list documents at
		// most 200 users a page.
		int count = Integer.parseInt(params.getOrDefault("count", "20"));
		int from = (int) Math.min(Math.max(cursor, 0), all.size());
		int to = Math.min(from + count, all.size());
		JsonArray list = new JsonArray();
		for (User f : all.subList(from, to)) {
			list.add(userJson(f));
		}
		JsonObject json = new JsonObject();
		json.add("users", list);
		// A cursor is the index of a page's first friend; -1 is the first page, 0 none.
		long next = to < all.size() ? to : 0;
		long previous = from == 0 ? 0 : from - count > 0 ? from - count : -1;
		json.addProperty("next_cursor", next);
		json.addProperty("next_cursor_str", String.valueOf(next));
		json.addProperty("previous_cursor", previous);
		json.addProperty("previous_cursor_str", String.valueOf(previous));
		send(ex, 200, "application/json", json.toString());
	}

	private JsonObject userJson(User u) {
		int followers = 0;
		for (User other : users.values()) {
			if (other.friends.contains(u)) {
				followers++;
			}
		}
		int statuses = 0;
		for (Tweet t : tweets) {
			if (t.user == u) {
				statuses++;
			}
		}
		JsonObject json = new JsonObject();
		json.addProperty("id", u.id);
		json.addProperty("id_str", String.valueOf(u.id));
		json.addProperty("name", u.name);
		json.addProperty("screen_name", u.screenName);
		// created_at is always the epoch, and protected, verified and lang are fixed, where
		// Twitter reports each account's own values.
		json.addProperty("created_at", date(new Date(0)));
		json.addProperty("followers_count", followers);
		json.addProperty("friends_count", u.friends.size());
		json.addProperty("statuses_count", statuses);
		json.addProperty("protected", false);
		json.addProperty("verified", false);
		json.addProperty("lang", "en");
		return json;
	}

	private static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(e);
		JsonObject json = new JsonObject();
		json.add("errors", errors);
		send(ex, status, "application/json", json.toString());
	}

	/** The parameters of an "Authorization: OAuth k="v", ..." header, or null without one. */
	private static Map<String, String> oauthHeader(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = Pattern.compile("([\\w-]+)=\"([^\"]*)\"").matcher(header);
		while (m.find()) {
			map.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** Checks the request's HMAC-SHA1 signature (OAuth 1.0a, section 3.4). */
	private boolean signatureValid(HttpExchange ex, Map<String, String> oauth, Map<String, String> params,
			String consumerSecret, String tokenSecret) throws Exception {
		TreeMap<String, String> all = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			all.put(encode(e.getKey()), encode(e.getValue()));
		}
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
				all.put(encode(e.getKey()), encode(e.getValue()));
			}
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		String base = ex.getRequestMethod() + "&" + encode(url() + ex.getRequestURI().getPath().substring(1))
				+ "&" + encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret))
				.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		return expected.equals(oauth.get("oauth_signature"));
	}

	/** Percent-encoding as OAuth 1.0a wants it (RFC 3986 unreserved characters kept). */
	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private String randomText() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
