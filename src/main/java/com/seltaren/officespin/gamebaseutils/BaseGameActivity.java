/*
 * Keeps a GoogleApiClient connected to Play Games for as long as the activity is started. onCreate
 * builds the client once from mRequestedClients; onStart connects and onStop disconnects. Failures
 * go to mConnectionFailedListener, which uses mResolveOnFailure to open the resolution screen at
 * most once per attempt and mResolving to ignore further failures while that screen is open.
 * onActivityResult clears mResolving, then connects again or reports failure. Subclasses reach the
 * client through getApiClient and must set the requested clients through the constructor, since
 * onCreate reads them.
 */
package com.seltaren.officespin.gamebaseutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.seltaren.officespin.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

/**
 * Activity signed in to Play Games while it is visible: it builds a GoogleApiClient for the
 * requested clients, connects in onStart and disconnects in onStop. The first failed connection
 * (and the next one after reconnectClient) opens the screen that can resolve it; the answer comes
 * back through onActivityResult. Subclasses hear the outcome in onSignInSucceeded and
 * onSignInFailed.
 */
public abstract class BaseGameActivity extends Activity {

	/** Bits of the requested clients. Plus (2) and AppState (4) are not used by the game. */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_SNAPSHOT = 8;

	// request code of the screen that resolves a failed connection
	private static final int RC_RESOLVE = 9001;
	private static final String TAG = "BaseGameActivity";

	/**
	 * Read only in onCreate; a value set later does not change the client already built.
	 */
	protected int mRequestedClients = CLIENT_GAMES;
	private GoogleApiClient mGoogleApiClient;

	// Is the screen resolving a failed connection open?
	private boolean mResolving = false;
	// Should the next failed connection be resolved? Once at start, then after reconnectClient.
	private boolean mResolveOnFailure = true;

	protected BaseGameActivity() {
		super();
	}

	protected BaseGameActivity(int requestedClients) {
		super();
		mRequestedClients = requestedClients;
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(mConnectionCallbacks)
				.addOnConnectionFailedListener(mConnectionFailedListener);
		// Saved games are a part of the Games Api.
		if ((mRequestedClients & (CLIENT_GAMES | CLIENT_SNAPSHOT)) != 0) {
			builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
		}
		// Snapshots add the app-folder Drive scope on top of the games scope.
		if ((mRequestedClients & CLIENT_SNAPSHOT) != 0) {
			builder.addScope(Drive.SCOPE_APPFOLDER);
		}
		mGoogleApiClient = builder.build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Every stop drops the connection, so each onStart begins a new sign-in and
		// onSignInSucceeded may run again on each return to the activity.
		mGoogleApiClient.disconnect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests are left to the subclass.
		if (requestCode != RC_RESOLVE) {
			return;
		}
		// The resolution screen has closed either way, so later failures are handled again.
		mResolving = false;
		if (resultCode == RESULT_OK) {
			// The player resolved the problem. This connect ends in onConnected, or on a new
			// failure in the failure listener with mResolveOnFailure already false, so no second
			// screen opens and onSignInFailed runs.
			mGoogleApiClient.connect();
		} else {
			// A player who closes the screen chose not to sign in: no error to show.
			onSignInFailed();
			if (resultCode != RESULT_CANCELED) {
				BaseGameUtils.showActivityResultError(this, requestCode, resultCode,
						R.string.gamehelper_sign_in_failed);
			}
		}
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	/** Signs in again, as the player asked: a failure opens the screen that resolves it. */
	public void reconnectClient() {
		// Re-arms the single resolution attempt before connecting, so the failure listener may
		// open the screen again.
		mResolveOnFailure = true;
		// reconnect drops and reopens a live connection; connect is used when none is up.
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.reconnect();
		} else {
			mGoogleApiClient.connect();
		}
	}

	private final GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

		@Override
		public void onConnected(Bundle connectionHint) {
			Log.d(TAG, "signed in");
			onSignInSucceeded();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			Log.d(TAG, "connection suspended: " + cause);
			// Retries at once; the outcome arrives again through onConnected or
			// onConnectionFailed.
			mGoogleApiClient.connect();
		}
	};

	private final GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.d(TAG, "connection failed: " + result);
			// While the resolution screen is open, failures are dropped; onActivityResult decides
			// what happens next.
			if (mResolving) {
				return;
			}
			if (mResolveOnFailure) {
				mResolveOnFailure = false;
				// mResolving becomes true only when the screen actually opened. With no resolution
				// the helper has already shown the message, and when the screen could not be sent
				// it has called connect again.
				mResolving = BaseGameUtils.resolveConnectionFailure(BaseGameActivity.this,
						mGoogleApiClient, result, RC_RESOLVE,
						getString(R.string.gamehelper_sign_in_failed));
				if (mResolving) {
					return;
				}
			}
			// Reached for any later failure, or when the one attempt opened no screen.
			onSignInFailed();
		}
	};
}
