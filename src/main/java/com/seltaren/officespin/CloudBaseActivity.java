/*
 * Activity base that owns its own GoogleApiClient for Games and Drive app-folder access rather
 * than going through a helper. The client is built in onCreate, connected in onStart and
 * disconnected in onStop, so it is live only while the activity is started. A failed connection
 * starts a resolution through BaseGameUtils at most once on its own; after that only
 * beginUserInitiatedSignIn leads to another. The outcome comes back through onActivityResult under
 * RC_SIGN_IN, which connects again on success. isLogged reads the client's connected state
 * directly, and preferences and the loading view work as in the other base activities.
 */
package com.seltaren.officespin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.gamebaseutils.BaseGameUtils;
import com.seltaren.officespin.interfaces.CloudActitvityInterface;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

public abstract class CloudBaseActivity extends Activity implements
		CloudActitvityInterface, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	protected SavePref pref;
	protected ProfileHelper profileHelper;
	private boolean isLoggedGameService = false;
	protected Handler handler = new Handler();
	protected ProgressDialog mProgressDialog;
	/**
	 * Null until onCreate builds it. onStop and isLogged check for null; the other methods that
	 * use it do not.
	 */
	private GoogleApiClient mGoogleApiClient;

	// request codes we use when invoking an external activity
	private static final int RC_SELECT_SNAPSHOT = 9002;
	private static final int RC_SIGN_IN = 9001;
	private static final int APP_STATE_KEY = 0;

	// Should we start the sign-in flow automatically on startup?
	private boolean mAutoStartSignIn = true;

	// Are we currently in the process of resolving a connection failure?
	private boolean mIsResolving = false;

	// Has the user clicked the sign-in button?
	private boolean mSignInClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startBackup();

		// Create the Google Api Client with access to the Play Game services
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addScope(Drive.SCOPE_APPFOLDER)
				.build();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// connect to Google API client.
		if (!mGoogleApiClient.isConnected()) {
			// Runs on every start, so returning after onStop connects again. A failure goes to
			// onConnectionFailed, which decides whether to start a resolution.
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("OFFICE SPIN", "OnActivityResult");
		if (requestCode == RC_SIGN_IN) {
			Log.d("OFFICE SPIN",
					"onActivityResult: RC_SIGN_IN, resultCode = " + resultCode);
			// Both flags are cleared whatever the result, so the mIsResolving guard no longer
			// blocks the next failure.
			mSignInClicked = false;
			mIsResolving = false;
			if (resultCode == RESULT_OK) {
				Log.d("OFFICE SPIN",
						"onActivityResult: RC_SIGN_IN (OK)");
				// Ready to play! Player is now signed in.
				if (!mGoogleApiClient.isConnected()) {
					// Connects again after the user finished the resolution screen with success.
					mGoogleApiClient.connect();
				}

			} else {
				Log.d("OFFICE SPIN",
						"onActivityResult: RC_SIGN_IN (Error)");
				// Shows an error for the failed sign-in. Because mAutoStartSignIn is already
				// cleared, later failures start no resolution until beginUserInitiatedSignIn is
				// called.
				BaseGameUtils.showActivityResultError(this, requestCode,
						resultCode, R.string.signin_other_error);

			}
		} else if (requestCode == RC_SELECT_SNAPSHOT) {
			Log.d("OFFICE SPIN",
					"onActivityResult: RC_SELECT_SNAPSHOT, resultCode = "
							+ resultCode);
			// Only a successful pick that carries result data yields a snapshot. Its unique name
			// is logged and nothing is loaded.
			if (resultCode == RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				SnapshotMetadata metadata = Games.Snapshots
						.getSnapshotFromBundle(extras);

				if (metadata != null) {
					String currentSaveName = metadata.getUniqueName();
					Log.d("OFFICE SPIN", currentSaveName);
				}
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	protected void startBackup() {
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				"myPref", MODE_PRIVATE);
		pref = new SavePref(mSharedPreferences);
	}

	@Override
	public SavePref getSavedPref() {
		return pref;
	}

	@Override
	public ProfileHelper getUserProfile() {
		return profileHelper;
	}

	@Override
	public boolean isLogged() {
		// Reads the live client rather than isLoggedGameService, so it turns false once onStop
		// disconnects.
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	@Override
	public void reconnect() {
		Log.d("OFFICE SPIN", "reconnect");
		mGoogleApiClient.reconnect();
	}

	@Override
	public void showLoadingDialog(int time) {
		final View v = findViewById(R.id.loadingDialog);
		v.setVisibility(View.VISIBLE);
		MyAnimationUtils.fadeInView(this, v, 0);

		// The view is the token of its pending hide, so an earlier call's timer is dropped.
		handler.removeCallbacksAndMessages(v);
		// With time 2000, the hide runs 2000 ms of uptime after this call unless another call
		// first removes it by the same token.
		handler.postAtTime(new Runnable() {

			@Override
			public void run() {
				v.setVisibility(View.GONE);

			}
		}, v, SystemClock.uptimeMillis() + time);
	}

	@Override
	public void dismissLoadindDialog(boolean dismiss) {

		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		findViewById(R.id.loadingDialog).setVisibility(View.GONE);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("OFFICE SPIN", "onConnected");
		isLoggedGameService = true;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("OFFICE SPIN", "onConnectionSuspended: " + cause);
		// Attempt to reconnect
		if (!mGoogleApiClient.isConnected()) {
			// Connects anew from here, and any failure then goes through onConnectionFailed.
			mGoogleApiClient.connect();
		}
	}

	@Override
	public GoogleApiClient getClientID() {
		return mGoogleApiClient;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d("OFFICE SPIN", "onConnectionFailed");

		if (mIsResolving) {
			Log.d("OFFICE SPIN",
					"onConnectionFailed: already resolving");
			// A resolution is already under way; its result reaches onActivityResult, which clears
			// mIsResolving.
			return;
		}

		// Resolves only on the first automatic attempt or after a user click. Both flags are
		// cleared, so one failure starts at most one resolution.
		if (mSignInClicked || mAutoStartSignIn) {
			mSignInClicked = false;
			mAutoStartSignIn = false;
			Log.d("OFFICE SPIN", "onConnectionFailed: begin resolution.");
			// The boolean result is stored as mIsResolving, and onConnectionFailed returns early
			// while it is true.
			mIsResolving = BaseGameUtils.resolveConnectionFailure(this,
					mGoogleApiClient, connectionResult, RC_SIGN_IN,
					getString(R.string.signin_other_error));
		}
	}

	// Starts the sign-in flow when the user asks for it
	protected void beginUserInitiatedSignIn() {
		// Does nothing when the client is already connected.
		if (!mGoogleApiClient.isConnected()) {
			Log.d("OFFICE SPIN", "beginUserInitiatedSignIn");
			// A failed setup check only logs a warning, and sign-in still goes ahead.
			if (!BaseGameUtils.verifySampleSetup(this, R.string.app_id)) {
				Log.w("OFFICE SPIN",
						"*** Warning: setup problems detected. Sign in may not work!");
			}

			// Set before connect so that a failed attempt passes the check in onConnectionFailed,
			// even after the automatic attempt has used up mAutoStartSignIn.
			mSignInClicked = true;
			mGoogleApiClient.connect();
		}
	}

}
