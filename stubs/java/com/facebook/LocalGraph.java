/*
 * Stand-in for Facebook's servers behind the Facebook Android SDK 3.x: a small in-process
 * graph. It holds the local account the app signs in as, the users it knows, the account's
 * friends and liked pages, and records the feed posts and app requests the app sends.
 * A test fills it (setMe, addUser, addFriend, likePage, declinePermissions) and reads what the
 * app sent (getFeed, getAppRequests). It also serves the profile pictures at Facebook's
 * picture addresses (picture): a plain generated image, one solid colour, for each known user.
 * SimpleFacebook.setConfiguration, called when the app starts, begins a fresh graph through
 * reset().
 */
package com.facebook;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class LocalGraph {

	public static final String PUBLISH_ACTIONS = "publish_actions";
	/** Where Facebook's servers answer; pictures are at GRAPH_URL + "<id>/picture". */
	public static final String GRAPH_URL = "https://graph.facebook.com/";

	private static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private static final Set<String> friends = new LinkedHashSet<String>();
	private static final Set<String> likes = new LinkedHashSet<String>();
	private static final List<JSONObject> feed = new ArrayList<JSONObject>();
	private static final List<JSONObject> appRequests = new ArrayList<JSONObject>();
	private static String myId;
	private static boolean declinesPermissions;
	private static long lastId;

	static {
		reset();
	}

	private LocalGraph() {
	}

	/** Empties the graph, closes the session and signs the default local account in. */
	public static synchronized void reset() {
		users.clear();
		friends.clear();
		likes.clear();
		feed.clear();
		appRequests.clear();
		declinesPermissions = false;
		lastId = 0;
		Session.setActiveSession(null);
		setMe("100000000000001", "Local", "Player");
	}

	/** The account a login opens a session for. */
	public static synchronized void setMe(String id, String firstName, String lastName) {
		addUser(id, firstName, lastName);
		myId = id;
	}

	/** A user that /<id> answers. */
	public static synchronized void addUser(String id, String firstName, String lastName) {
		users.put(id, object("id", id, "name", firstName + " " + lastName,
				"first_name", firstName, "last_name", lastName));
	}

	public static synchronized void addFriend(String id, String firstName, String lastName) {
		addUser(id, firstName, lastName);
		friends.add(id);
	}

	public static synchronized void likePage(String pageId) {
		likes.add(pageId);
	}

	/** When true the account turns down every permission it is asked for, the login too. */
	public static synchronized void declinePermissions(boolean decline) {
		declinesPermissions = decline;
	}

	/** Feed posts sent, each {id, from, message, name}. */
	public static synchronized List<JSONObject> getFeed() {
		return new ArrayList<JSONObject>(feed);
	}

	/** App requests sent, each {request, from, message, to: [ids]}. */
	public static synchronized List<JSONObject> getAppRequests() {
		return new ArrayList<JSONObject>(appRequests);
	}

	/** Opens a session for the local account; null when the account declines. */
	public static synchronized Session openSession(Collection<String> permissions) {
		if (declinesPermissions) {
			return null;
		}
		Session session = new Session(UUID.randomUUID().toString(), permissions);
		Session.setActiveSession(session);
		return session;
	}

	public static synchronized void closeSession() {
		Session.setActiveSession(null);
	}

	/** Grants permissions on the open session; false when there is none or the account declines. */
	public static synchronized boolean grant(Collection<String> permissions) {
		Session session = Session.getActiveSession();
		if (session == null || declinesPermissions) {
			return false;
		}
		session.permissions.addAll(permissions);
		return true;
	}

	/** Posts on the local account's feed and returns the post id. */
	public static synchronized String publishFeed(String message, String name) {
		Session session = requireSession();
		if (!session.permissions.contains(PUBLISH_ACTIONS)) {
			throw new FacebookException(PUBLISH_ACTIONS + " was not granted");
		}
		String postId = myId + "_" + nextId();
		feed.add(object("id", postId, "from", myId, "message", message, "name", name));
		return postId;
	}

	/** The local account's friends as user objects. */
	public static synchronized List<JSONObject> getFriends() {
		requireSession();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : friends) {
			list.add(copy(users.get(id)));
		}
		return list;
	}

	/** Sends an app request from the local account to all its friends. */
	public static synchronized JSONObject sendAppRequest(Session session, String message) {
		if (session == null || session != Session.getActiveSession()) {
			throw new FacebookException("No open session");
		}
		JSONObject request = object("request", nextId(), "from", myId, "message", message,
				"to", new JSONArray(friends));
		appRequests.add(request);
		return copy(request);
	}

	static synchronized Response answer(Session session, String graphPath) {
		if (session == null || session != Session.getActiveSession()) {
			return new Response(null, "No open session");
		}
		// Only two kinds of path are answered: an object by id or "me", and "<id>/likes/<pageId>"
		// for the local account, which lists the page only when it is liked; every other edge the
		// real Graph API serves comes back here as an "Unsupported path" error.
		String[] parts = graphPath.replaceFirst("^/+", "").split("/");
		String id = "me".equals(parts[0]) ? myId : parts[0];
		JSONObject user = users.get(id);
		if (user == null) {
			return new Response(null, "Unknown object " + parts[0]);
		}
		if (parts.length == 1) {
			return new Response(copy(user), null);
		}
		if (parts.length == 3 && "likes".equals(parts[1]) && id.equals(myId)) {
			JSONArray data = new JSONArray();
			if (likes.contains(parts[2])) {
				data.put(object("id", parts[2]));
			}
			return new Response(object("data", data), null);
		}
		return new Response(null, "Unsupported path " + graphPath);
	}

	/**
	 * The PNG picture at a picture address (GRAPH_URL + "<id>/picture", with any query): a solid
	 * colour of the user's own. An id the graph doesn't know has no picture.
	 */
	public static synchronized byte[] picture(String url) throws FileNotFoundException {
		String[] parts = url.substring(GRAPH_URL.length()).split("\\?")[0].split("/");
		if (parts.length != 2 || !"picture".equals(parts[1]) || !users.containsKey(parts[0])) {
			throw new FileNotFoundException("No picture at " + url);
		}
		// Every picture is 50 by 50 whatever the query asks for; Facebook's picture address
		// honours type, width and height.
		Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.HSVToColor(new float[] { (parts[0].hashCode() & 0xffff) % 360, 0.6f, 0.9f }));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private static Session requireSession() {
		Session session = Session.getActiveSession();
		if (session == null) {
			throw new FacebookException("No open session");
		}
		return session;
	}

	private static String nextId() {
		return String.valueOf(++lastId);
	}

	private static JSONObject object(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	private static JSONObject copy(JSONObject json) {
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
