/*
 * Runs once per process before any activity and sets up the third-party services the activities
 * use. It configures SimpleFacebook with the listed permissions and a friends default audience. It
 * then initializes Parse with the app id and client key and makes MainActivity the default push
 * callback. Last, it stores the screen_size resource in a static field.
 */
package com.seltaren.officespin;

import android.app.Application;

import com.facebook.SessionDefaultAudience;
import com.parse.Parse;
import com.parse.PushService;
import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.utils.Logger;

public class OfficeSpinApp extends Application {

	public static final int SCREEN_NORMAL = 0;
	public static final int SCREEN_LARGE = 1;
	public static final int SCREEN_XLARGE = 2;
	public static int screen_size;
	public static final String appId = "YOUR_FACEBOOK_APP_ID";
	private static final String APP_NAMESPACE = "";
	public static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
	public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

	@Override
	public void onCreate() {
		super.onCreate();

		// Makes the simple Facebook library log with stack traces.
		Logger.DEBUG_WITH_STACKTRACE = true;

		//simple facebook configuration
		Permissions[] permissions = new Permissions[] { Permissions.PUBLIC_PROFILE,
			Permissions.EMAIL, Permissions.USER_LIKES, Permissions.USER_ACTIVITIES,
			Permissions.USER_FRIENDS };

		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
			.setAppId(appId).setNamespace(APP_NAMESPACE).setPermissions(permissions)
			.setDefaultAudience(SessionDefaultAudience.FRIENDS).build();

		SimpleFacebook.setConfiguration(configuration);

		//enable Parse here
		Parse.initialize(this, PARSE_APP_ID, PARSE_CLIENT_KEY);
		PushService.setDefaultPushCallback(this, MainActivity.class);

		// Static, so any class can read it without a Context once this onCreate has run.
		screen_size = getResources().getInteger(R.integer.screen_size);

	}

}
