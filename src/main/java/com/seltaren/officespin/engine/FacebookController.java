/*
 * Connects the main screen's Facebook login button to the SimpleFacebook session and to the player
 * profile. A click logs out, replays the last saved profile JSON when there is no connection, or
 * starts a login. A successful login fetches "/me", draws the result into the profile UI and saves
 * it to preferences for later offline use. isUserDataAvailable is set once startup loading ends,
 * in success or failure, so callers polling isDataReady can move on. The static helpers share the
 * SimpleFacebook singleton and the active Session for like checks, app requests, friend lists and
 * profile lookups.
 */
package com.seltaren.officespin.engine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.interfaces.FacebookLoadFeedInterface;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.DialogUtils;
import com.seltaren.officespin.widget.RoundImageView;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.widget.MyLoginButton;
import com.facebook.widget.WebDialog;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;

import java.io.File;

import org.json.JSONObject;

public class FacebookController {

	public boolean isUserLogged = false;
	/**
	 * Coins granted by add100CoinsLike, at most once per stored like flag.
	 */
	public static final int FACEBOOK_LIKE_REWARD=100;
	private MainActivity mActivity;
	private MyLoginButton loginButton;
	private ProfileHelper profile;
	private SavePref mPref;
	private static final String APP_REQUEST_MESSAGE = "Come and check out this cool multiplayer spinning game!";
	ProgressDialog loadingDialog;
	 /**
	  * Set true when the startup profile load has ended, whether it loaded data or failed; read
	  * through isDataReady.
	  */
	 private boolean  isUserDataAvailable=false;
	private com.sromku.simple.fb.SimpleFacebook mFacebook;
	/**
	 * The activity's layout must already hold login_button, since the constructor looks it up and
	 * wires it at once; setProfile at the end sets the starting button text and profile display.
	 */
	public FacebookController(MainActivity main) {
		this.mActivity = main;
		this.profile = main.getUserProfile();
		mPref = main.getSavedPref();
		mFacebook = SimpleFacebook.getInstance(mActivity);
		
		loginButton = (MyLoginButton) mActivity
				.findViewById(R.id.login_button);

		// Read permissions asked for when the user logs in through this button.
		loginButton.setReadPermissions("public_profile", "email","user_likes",  "read_friendlists", "user_activities", "user_about_me",    "user_friends");

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored profile flag, not the live session, decides whether a click means log
				// out or log in.
				if (profile.isUserLoggedWithFacebook()) {
					isUserLogged = false;
					loginButton.setText("Log in with Facebook");
					profile.facebookLogin(false, mActivity);
					mFacebook.logout(null);
					
				} else {
					if (!ConnectionDetector
							.isConnectionToInternet(mActivity)) {
						// Offline, a login click replays the cached profile; passing true makes a
						// missing or unreadable cache show the no-internet message.
						loadLastFacebookData(mActivity, true);
					} else {
						SimpleFacebook.initialize(mActivity);
						logIn();
					}
				}
			}
		});
		setProfile();
		
	}

	/**
	 * With the stored flag set but no live session and no connection, it falls back to cached JSON
	 * and returns. Otherwise it requests "/me" on the active session. A user who is not logged in
	 * gets the locally stored name instead.
	 */
	public void setProfile() {
		if (profile.isUserLoggedWithFacebook()) {
			if (!mFacebook.isLogin()
					&& !ConnectionDetector
							.isConnectionToInternet(mActivity)) {
				loadLastFacebookData(mActivity, false);
				return;

			}
			getUserProfile(Session.getActiveSession());
			loginButton.setText("Log out");

		}
		else{
			 isUserDataAvailable=true;
			 profile.showName(MyProfile.getName());
			 loginButton.setText("Log in with Facebook");
			 
		}
		// Set here even while the "/me" request is still running; updateUIProfile or onLoginError
		// sets it again when that request ends.
		isUserDataAvailable=true;
	}
	
	/**
	 * Only ever switches the text to the logged-out label; the "Log out" label is set by the login
	 * paths.
	 */
	public void refreshFacebookLoginBtnState() {
		if (!mFacebook.isLogin() || !profile.isUserLoggedWithFacebook()) {
			loginButton.setText("Log in with Facebook");
			
		}
		
		
	}

	/**
	 * Rebuilds the profile UI from the JSON string saved by facebookRequest. If that string cannot
	 * be read as JSON, the catch resets the button and calls onLoginError so the splash screen
	 * still closes.
	 */
	public void loadLastFacebookData(Context context, boolean showErrorMess) {
		try {
			JSONObject json;

			// last profile data saved in preferences
			String jsonString = mPref.getFacebookData();
			Log.d("NOTFACEBOOK load last data", jsonString);

			json = new JSONObject(jsonString);

			updateUIProfile(json);
			loginButton.setText("Log out");

		} catch (Exception e) {
			if (showErrorMess) {
				Constants.showNoInternetMessage(mActivity);
			}
			loginButton.setText("Log in with Facebook");
			onLoginError();
		}

	}

	/**
	 * Logs out first so every attempt starts without a session. Success fetches the profile; an
	 * exception or refused permissions unblock startup through onLoginError, while onFail only
	 * shows a dialog.
	 */
	public void logIn() {
		mFacebook.logout(null);
		if (!ConnectionDetector.isConnectionToInternet(mActivity)) {
			Constants.showNoInternetMessage(mActivity);

		} else {

			mFacebook.loginV2(new SimpleFacebook.OnLoginListener() {

				@Override
				public void onException(Throwable throwable) {
					DialogUtils.showAlertDialog("Facebook", throwable.getMessage(), mActivity);
					onLoginError();
				}

				@Override
				public void onFail(String reason) {
					DialogUtils.showAlertDialog("Facebook", reason, mActivity);

				}

				@Override
				public void onLogin() {

					getUserProfile(Session.getActiveSession());

				}

				@Override
				public void onNotAcceptingPermissions() {

					onLoginError();

				}

				@Override
				public void onThinking() {

				}
			});

		}
	}

	/**
	 * Login with the caller's listener; FacebookLoginActivity uses it to get the outcome itself.
	 */
	public static void logIn(SimpleFacebook.OnLoginListener listener, Activity activity) {
		SimpleFacebook.getInstance(activity).loginV2(listener);
	}

	/**
	 * After login it calls postMessage again, which now finds a live session and publishes the
	 * message.
	 */
	public void logInAndPost(final String message) {
		mFacebook.loginV2(new SimpleFacebook.OnLoginListener() {

			@Override
			public void onException(Throwable throwable) {
				DialogUtils.showAlertDialog("Facebook", throwable.toString(),
						mActivity);

			}

			@Override
			public void onFail(String reason) {
				DialogUtils.showAlertDialog("Facebook", reason, mActivity);

			}

			@Override
			public void onLogin() {

				refreshFacebookLoginBtnState();
				postMessage(message);

			}

			@Override
			public void onNotAcceptingPermissions() {
				onLoginError();

			}

			@Override
			public void onThinking() {

			}
		});
	}

	public void logOut() {
		mFacebook.logout(new SimpleFacebook.OnLogoutListener() {

			@Override
			public void onException(Throwable throwable) {

			}

			@Override
			public void onFail(String reason) {

			}

			@Override
			public void onLogout() {

			}

			@Override
			public void onThinking() {

			}
		});
	}

	/**
	 * Marks the profile logged in and relabels the button before the request answers; the request
	 * then runs on the active session fetched inside facebookRequest.
	 */
	public void getUserProfile(Session session) {
		profile.facebookLogin(true, mActivity);
		loginButton.setText("Log out");
		String request = "/me";
		Bundle bundle = new Bundle();
		facebookRequest(request, bundle);
	}

	/**
	 * Asynchronous Graph GET whose callback parses the reply, updates the UI and stores it. An
	 * error reply has no graph object, so reading it throws, and the catch routes to onLoginError.
	 */
	public void facebookRequest(String request, Bundle bundle) {
		Session session = Session.getActiveSession();

		new Request(session, request, bundle, HttpMethod.GET,
				new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						JSONObject json;
						try {
							Log.d("NOTFACEBOOK", response.toString());
							GraphObject responseGraphObject = response
									.getGraphObject();
							json = responseGraphObject.getInnerJSONObject();

							updateUIProfile(json);

							// Stored even if updateUIProfile ran into an error, because that
							// method catches its own exceptions.
							mPref.saveFacebookData(json.toString());
						} catch (Exception e) {
							onLoginError();
						}

					}
				}).executeAsync();

	}

	 public void updateUIProfile(JSONObject json) {

		try {

			MyProfile.login(json,mPref);
			String name = json.getString("first_name");
			profile.setName(name);
			RoundImageView profileImg = (RoundImageView) mActivity
					.findViewById(R.id.profileImage);
			String user_id = json.getString("id");
			String profileImgUrl = "https://graph.facebook.com/" + user_id
					+ "/picture?width=400&height=400";
			// The RoundImageView overload is picked at compile time from the declared type of
			// profileImg.
			loadImageFromUrl(profileImgUrl, profileImg);
			isUserDataAvailable = true;
			mActivity.removeSplashScreen(false);
			profile.showProfile(mActivity);
			
		} catch (Exception e) {
			onLoginError();
		}

	}

	/**
	 * Uses AQuery's cached file when one exists and decodes it on the calling thread. Otherwise
	 * AQuery downloads the image with memory cache off and file cache on, so a later call finds
	 * the file.
	 */
	public void loadImageFromUrl(String url, ImageView img) {
		AQuery aq = new AQuery(mActivity);
		File file = aq.getCachedFile(url);
		if (file != null) {
			Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());
			img.setImageBitmap(myBitmap);
		} else {
			aq.id(img).image(url, false, true);
		}

	}
	 
		public void loadImageFromUrl(String url, RoundImageView img) {
			AQuery aq = new AQuery(mActivity);
			File file = aq.getCachedFile(url);
			if (file != null) {
				Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());
				img.setImageBitmap(myBitmap);
			} else {
				aq.id(img).image(url, false, true);
			}

		}
	 

	/**
	 * Leaves the button text alone; it only ends the startup wait and closes the splash screen.
	 */
	public void onLoginError() {
		isUserDataAvailable = true;
		mActivity.removeSplashScreen(false);
	}

	public void postMessage(final String message) {

		// Called before the login check, so it runs ahead of any login started below.
		SimpleFacebook.addPublishPermissions();

		if (!mFacebook.isLogin()) {
			if (!ConnectionDetector.isConnectionToInternet(mActivity)) {
				Constants.showNoInternetMessage(mActivity);

			} else {
				logInAndPost(message);

			}
		} else {

			Feed feed = new Feed.Builder().setMessage(message)
					.setName("OfficeSpin").build();

			mFacebook.publish(feed, new SimpleFacebook.OnPublishListener() {

				@Override
				public void onComplete(String id) {
					closeLoadingDialog();
					DialogUtils.showConfirmDialog(mActivity.getResources().getString(R.string.thank_you_for_sharing_title),
							mActivity.getResources().getString(R.string.thank_you_for_sharing),
							mActivity, null);
					refreshFacebookLoginBtnState();

				}

				@Override
				public void onException(Throwable throwable) {
					Log.d("facebook share error", throwable.toString());
					closeLoadingDialog();
				}

				@Override
				public void onFail(String reason) {
					Log.d("facebook share errror", reason);
					closeLoadingDialog();
				}

				// Shows the waiting dialog only when none is showing; complete, exception and fail
				// all close it.
				@Override
				public void onThinking() {
					if (loadingDialog == null || !loadingDialog.isShowing()) {
						loadingDialog = DialogUtils.showLoadingDialog(
								"Waiting for a response...", mActivity);

					}

				}
			});
		}
	}

	public void closeLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	

	/**
	 * The answer arrives later through the listener, and only when a session exists; without one
	 * the listener is never called. The returned value is false in both branches.
	 */
	public static boolean checkIfUserLikedPage(final FacebookLoadFeedInterface listener) {
		SimpleFacebook mFb = SimpleFacebook.getInstance();
		if(mFb.isLogin()){
			getUserPosts(Session.getActiveSession(),listener);
			
				
		}

		return false;
	}
	public SimpleFacebook getInstance(){
		return mFacebook;	
	}

	/**
	 * GET on the user's like entry for one fixed page id. A non-empty "data" array reports true;
	 * an empty array, an error reply or a missing field throws, is logged and reports false.
	 */
	public static void getUserPosts(Session session,final FacebookLoadFeedInterface listener) {
		String request = "/me/likes/275993292559717";
		Bundle bundle = null;

		new Request(session, request, bundle, HttpMethod.GET,
				new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						Log.d("OFFICE SPIN", response.toString());
						JSONObject json;
						try {
							GraphObject responseGraphObject = response
									.getGraphObject();
							json = responseGraphObject.getInnerJSONObject();
							// throws when the like list is empty
							json = json.getJSONArray("data").getJSONObject(0);
							listener.loadFinished(true);
							return;
						}
						catch (Exception e) {
							Log.d("OFFICE SPIN", e.toString());
						}
						listener.loadFinished(false);

					}
				}).executeAsync();

	}

	

	/**
	 * Host activities must forward their results here for login flows to finish; the call is
	 * skipped while no SimpleFacebook instance exists.
	 */
	public static void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		if (SimpleFacebook.getInstance() != null)
			SimpleFacebook.getInstance().onActivityResult(activity,
					requestCode, resultCode, data);
	}

	/**
	 * Grants FACEBOOK_LIKE_REWARD once; after MyProfile records the like, later calls add nothing
	 * and return false.
	 */
	public static boolean add100CoinsLike(ProfileHelper userProfile){
		if(!MyProfile.isFacebookLike()){
		userProfile.addCoins(FACEBOOK_LIKE_REWARD, true);
		MyProfile.setFacebookLike();
		return true;
		}
		return false;
		}
	public boolean isDataReady(){
		return isUserDataAvailable;		
	}
	/**
	 * A live session opens the request dialog at once. Otherwise launchNewActivity chooses between
	 * sending the user to FacebookLoginActivity and logging in here with the dialog on success.
	 */
	public static void sendAppRequest(final Activity activity,boolean launchNewActivity) {

		if ( SimpleFacebook.getInstance().isLogin() ) {
			showRequestDialog(activity);
		}
		else {	
			if(launchNewActivity){
				Intent intent = new Intent(activity, FacebookLoginActivity.class);
				activity.startActivity(intent);
			}
			else{
				// Creates the singleton for this activity before the no-argument getInstance below
				// reads it.
				SimpleFacebook.getInstance(activity);
				SimpleFacebook.getInstance().loginV2(new SimpleFacebook.OnLoginListener() {
					
					@Override
					public void onLogin() {
						showRequestDialog(activity);
						
					}
					
					@Override
					public void onNotAcceptingPermissions() {
						
						
					}
					
					@Override
					public void onThinking() {
						
						
					}
					
					@Override
					public void onFail(String reason) {
						DialogUtils.showAlertDialog("Facebook", reason, activity);
						
					}
					
					@Override
					public void onException(Throwable throwable) {
						DialogUtils.showAlertDialog("Facebook", throwable.toString(), activity);
						
					}
				},activity);
			}
		   
		}
	}
	
	/**
	 * Opens the Facebook requests web dialog with the fixed invite text. The confirmation shows
	 * only when no error came back and a request id was returned, so cancelled invites stay
	 * silent.
	 */
	public static void showRequestDialog(final Activity activity){
		Bundle params = new Bundle();
		   params.putString("message", APP_REQUEST_MESSAGE); 
		   WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity,   Session.getActiveSession(), params))
		       .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		           @Override
		           public void onComplete(Bundle values, FacebookException error) {
		               // cancelled or failed requests are ignored
		               if (error == null) {
		                   final String requestId = values.getString("request");
		                   if (requestId != null) {
		               		   DialogUtils.showConfirmDialog("Invitation sent",
		          					"Thank you for inviting your friends !",activity , null);
		                       Log.d("office spin facebook ", String.valueOf(requestId));
		                   }
		               }   
		           }

		       })
		       .build();
		   requestsDialog.show();
	}
	
	
	/**
	 * Needs both a live session and MyProfile's login flag; returns whether the friends request
	 * was actually sent.
	 */
	public static boolean getFriends(SimpleFacebook.OnFriendsRequestListener listener){
		boolean isLogged=false;		
		if(SimpleFacebook.getInstance().isLogin() && MyProfile.isLogged()){
		SimpleFacebook.getInstance().getFriends(listener);		
		isLogged=true;
		}
		return  isLogged;
	}
	
	
	/**
	 * The id becomes the Graph path, so "123" requests "/123" with no parameters; the result goes
	 * to the caller's callback.
	 */
	public static void getFacebookProfileById(String id,Request.Callback callback){
		 String request = "/" + id;
		 Session session=Session.getActiveSession();
		  Request r = new Request(
		       session, 
		       request, 
		       null, 
		       HttpMethod.GET,callback);
		  r.executeAsync();
	}
	
	/**
	 * An empty string stands for not logged in.
	 */
	public static String  getFacebookAccesToken(){
		return MyProfile.isLogged() ?  Session.getActiveSession().getAccessToken() : "";
		
	}
	
	
}
