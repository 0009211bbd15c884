/*
 * Activity base built on BaseGameActivity that serves CloudActitvityInterface for screens that
 * rely on the game sign-in helper. onCreate calls startBackup, so pref wraps the private "myPref"
 * preferences before subclass code that follows super.onCreate runs. The accessors hand out pref,
 * userProfile and the helper's API client. The sign-in callbacks only log, and isLogged returns
 * false on every call. showLoadingDialog and dismissLoadindDialog share the loadingDialog view and
 * the handler: showing makes the view visible and schedules its hide, and dismissing hides it at
 * once.
 */
package com.seltaren.officespin;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.gamebaseutils.BaseGameActivity;
import com.seltaren.officespin.interfaces.CloudActitvityInterface;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseActivity
	extends BaseGameActivity
	implements CloudActitvityInterface {

	protected SavePref pref;
	protected ProfileHelper userProfile;
	protected Handler handler = new Handler();
	protected ProgressDialog mProgressDialog;

	@Override
	public void onSignInFailed() {
		Log.d("OFFICE SPIN", "sign in failed (google services)");
	}

	@Override
	public void onSignInSucceeded() {
		Log.d("OFFICE SPIN", "sign in succes (google game services)");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startBackup();
	}

	protected void startBackup() {
		// Uses the same file name and mode as the other base activities, so all of them read and
		// write one preference store.
		SharedPreferences mSharedPreferences = this.getSharedPreferences("myPref", MODE_PRIVATE);
		pref = new SavePref(mSharedPreferences);
	}

	@Override
	public SavePref getSavedPref() {
		return pref;
	}

	@Override
	public ProfileHelper getUserProfile() {
		return userProfile;
	}

	@Override
	public boolean isLogged() {
		return false;
	}

	@Override
	public GoogleApiClient getClientID() {
		return super.getApiClient();
	}

	@Override
	public void reconnect() {

	}

	@Override
	public void showLoadingDialog(int time) {
		final View v = findViewById(R.id.loadingDialog);
		v.setVisibility(View.VISIBLE);
		MyAnimationUtils.fadeInView(this, v, 0);
		v.bringToFront();

		// The view is the token of its pending hide, so an earlier call's timer is dropped.
		handler.removeCallbacksAndMessages(v);
		// postAtTime takes an uptimeMillis deadline; with time 1500 the view hides 1.5 s after
		// this call, unless a later call removes this hide by the same token first.
		handler.postAtTime(new Runnable() {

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
		// The view is hidden even when no progress dialog exists, so this cuts a shown loading
		// view short before its timer fires.
		findViewById(R.id.loadingDialog).setVisibility(View.GONE);
	}

}
