/*
 * Game-services activity like BaseActivity, except that it tracks sign-in. onSignInSucceeded sets
 * isLoggedGameService, isLogged reports that flag, and reconnect hands off to the helper's
 * reconnectClient. The constructor passes a client bit mask up to BaseGameActivity. onCreate
 * builds pref through startBackup from the shared "myPref" preferences. The loading view is shown
 * with a timed hide and dismissed on demand, as in BaseActivity.
 */
package com.seltaren.officespin;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.gamebaseutils.BaseGameActivity;
import com.seltaren.officespin.interfaces.CloudActitvityInterface;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.google.android.gms.common.api.GoogleApiClient;

public class CloudActivity
	extends BaseGameActivity
	implements CloudActitvityInterface {

	protected Handler handler = new Handler();
	/**
	 * Starts false, and only onSignInSucceeded changes it, always to true. Because it is private,
	 * isLogged stays true for the rest of this instance after one success.
	 */
	private boolean isLoggedGameService = false;
	protected ProgressDialog mProgressDialog;
	protected SavePref pref;
	protected ProfileHelper userProfile;

	public CloudActivity() {
		// requested game clients bit mask
		super(15);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startBackup();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	protected void startBackup() {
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
	public void onSignInFailed() {
		Log.d("OFFICE SPIN", "sign in failed (google services)");
	}

	@Override
	public void onSignInSucceeded() {
		Log.d("OFFICE SPIN", "sign in succes (google game services)");
		isLoggedGameService = true;
	}

	@Override
	public boolean isLogged() {
		return isLoggedGameService;
	}

	@Override
	public void reconnect() {
		reconnectClient();
	}

	@Override
	public GoogleApiClient getClientID() {
		return getApiClient();
	}

	@Override
	public void showLoadingDialog(int time) {
		final View v = findViewById(R.id.loadingDialog);
		v.setVisibility(View.VISIBLE);
		MyAnimationUtils.fadeInView(this, v, 0);

		// Each call queues its own hide after time milliseconds. Hides queued by earlier calls are
		// not removed, so every one of them still runs.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				v.setVisibility(View.GONE);

			}
		}, time);
	}

	@Override
	public void dismissLoadindDialog(boolean dismiss) {

		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		// Hides the loading view whether or not a progress dialog was showing.
		findViewById(R.id.loadingDialog).setVisibility(View.GONE);
	}

}
