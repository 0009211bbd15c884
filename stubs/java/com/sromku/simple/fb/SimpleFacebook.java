/*
 * Stand-in for the project's modified simple-fb SimpleFacebook (on the Facebook Android SDK
 * 3.x): sign-in, feed posts and friends against the stand-in's graph (com.facebook.LocalGraph).
 * Login opens a session for the graph's local account with the configured permissions (or
 * reports onNotAcceptingPermissions when the graph declines). Listeners hear onThinking at once
 * and their outcome on the main thread.
 * requestFacebookPermissions starts the permission screen for a result (action
 * ACTION_REQUEST_PERMISSIONS, request code REQUEST_CODE); no activity answers it here: the host
 * (a test) answers it, and onActivityResult with RESULT_OK grants publish_actions.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.LocalGraph;
import com.facebook.Session;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.utils.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SimpleFacebook {

	public static final String ACTION_REQUEST_PERMISSIONS = "com.sromku.simple.fb.REQUEST_PERMISSIONS";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final int REQUEST_CODE = 64206;
	private static final String TAG = "SimpleFacebook";

	public interface OnLoginListener {
		void onLogin();

		void onNotAcceptingPermissions();

		void onThinking();

		void onException(Throwable throwable);

		void onFail(String reason);
	}

	public interface OnLogoutListener {
		void onLogout();

		void onThinking();

		void onException(Throwable throwable);

		void onFail(String reason);
	}

	public interface OnPublishListener {
		void onComplete(String id);

		void onThinking();

		void onException(Throwable throwable);

		void onFail(String reason);
	}

	public interface OnFriendsRequestListener {
		void onComplete(List<Profile> friends);

		void onThinking();

		void onException(Throwable throwable);

		void onFail(String reason);
	}

	private static SimpleFacebook instance;
	private static final Set<String> permissions = new LinkedHashSet<String>();
	private static boolean permissionsRequested;

	private SimpleFacebook() {
	}

	/** The app's start: keeps the permissions to ask and begins a fresh graph. */
	public static void setConfiguration(SimpleFacebookConfiguration configuration) {
		permissions.clear();
		for (Permissions permission : configuration.permissions) {
			permissions.add(permission.getValue());
		}
		permissionsRequested = false;
		LocalGraph.reset();
	}

	public static void initialize(Activity activity) {
		getInstance();
	}

	public static SimpleFacebook getInstance(Activity activity) {
		// The activity is ignored; simple-fb keeps it as the one its login and dialogs start from.
		return getInstance();
	}

	public static synchronized SimpleFacebook getInstance() {
		if (instance == null) {
			instance = new SimpleFacebook();
		}
		return instance;
	}

	public boolean isLogin() {
		return Session.getActiveSession() != null;
	}

	public void loginV2(final OnLoginListener listener) {
		listener.onThinking();
		final Session session = LocalGraph.openSession(permissions);
		post(new Runnable() {
			@Override
			public void run() {
				if (session == null) {
					listener.onNotAcceptingPermissions();
				} else {
					listener.onLogin();
				}
			}
		});
	}

	public void loginV2(OnLoginListener listener, Activity activity) {
		// The activity is ignored here too.
		loginV2(listener);
	}

	public void logout(final OnLogoutListener listener) {
		// The listener hears only onLogout, even with no open session; simple-fb's logout answers
		// onFail when the user was already logged out.
		LocalGraph.closeSession();
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onLogout();
				}
			});
		}
	}

	public void publish(final Feed feed, final OnPublishListener listener) {
		listener.onThinking();
		post(new Runnable() {
			@Override
			public void run() {
				String postId;
				try {
					postId = LocalGraph.publishFeed(feed.getMessage(), feed.getName());
				} catch (FacebookException e) {
					fail(e.getMessage());
					listener.onFail(e.getMessage());
					return;
				}
				listener.onComplete(postId);
			}
		});
	}

	public void getFriends(final OnFriendsRequestListener listener) {
		listener.onThinking();
		post(new Runnable() {
			@Override
			public void run() {
				List<Profile> friends = new ArrayList<Profile>();
				try {
					for (JSONObject user : LocalGraph.getFriends()) {
						friends.add(new Profile(user));
					}
				} catch (FacebookException e) {
					fail(e.getMessage());
					listener.onFail(e.getMessage());
					return;
				}
				listener.onComplete(friends);
			}
		});
	}

	/** Asks publish_actions at the next login, and of the open session now. */
	public static void addPublishPermissions() {
		permissions.add(LocalGraph.PUBLISH_ACTIONS);
		LocalGraph.grant(Collections.singleton(LocalGraph.PUBLISH_ACTIONS));
	}

	public static void requestFacebookPermissions(Activity activity) {
		permissionsRequested = true;
		Intent intent = new Intent(ACTION_REQUEST_PERMISSIONS);
		intent.putExtra(EXTRA_PERMISSIONS, new String[] { LocalGraph.PUBLISH_ACTIONS });
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || !permissionsRequested) {
			return;
		}
		permissionsRequested = false;
		if (resultCode == Activity.RESULT_OK
				&& LocalGraph.grant(Collections.singleton(LocalGraph.PUBLISH_ACTIONS))) {
			permissions.add(LocalGraph.PUBLISH_ACTIONS);
		} else {
			fail("publish_actions was not granted");
		}
	}

	private static void fail(String reason) {
		Log.w(TAG, reason, Logger.DEBUG_WITH_STACKTRACE ? new Exception(reason) : null);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
