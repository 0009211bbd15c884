/*
 * Shows a loading layout while a Facebook login runs, then opens MapActivity whatever the outcome
 * and closes itself. The outcome stays in the static invite_friends flag, true only after onLogin,
 * for the next screen to read. Activity results are forwarded to FacebookController so the login
 * can complete.
 */
package com.seltaren.officespin.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.seltaren.officespin.R;
import com.seltaren.officespin.mapScreeen.MapActivity;
import com.sromku.simple.fb.SimpleFacebook;

public class FacebookLoginActivity extends Activity{
    public static final String EXTRA_INVITE_FRIENDS = "invite_friends";
    public static boolean invite_friends=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		FacebookController.logIn(new SimpleFacebook.OnLoginListener() {
			
			@Override
			public void onThinking() {
				
				
			}
			
			@Override
			public void onNotAcceptingPermissions() {			
				goToMapScreen(false);
				Log.e("Facebook login","did not accept the permission");
			}
			
			@Override
			public void onLogin() {
				goToMapScreen(true);
				Log.e("Facebook login","succes");

			}
			
			@Override
			public void onException(Throwable throwable) {
				goToMapScreen(false);
				Log.e("Facebook login exception",throwable.toString());
			}
			
			@Override
			public void onFail(String reason) {
				goToMapScreen(false);
				Log.e("Facebook login fail",reason);
			}
		},this);
		
	}
	/**
	 * finish() takes this loading screen off the back stack, so Back from the map does not return
	 * to it.
	 */
	public void goToMapScreen(boolean succes){
		invite_friends=succes;
		Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
        finish();
	}

	@Override
	protected void onResume() {
		super.onResume();	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Required for the SimpleFacebook login started in onCreate to receive its result.
		FacebookController.onActivityResult(this, requestCode, resultCode, data);
	}


}
