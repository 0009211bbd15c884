package com.seltaren.officespin.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.widget.Toast;

import com.seltaren.officespin.engine.twitter.AlertDialogManager;
import com.seltaren.officespin.engine.twitter.TwitterTask;
import com.seltaren.officespin.engine.twitter.TwitterWebviewActivity;
import com.seltaren.officespin.interfaces.ShareInteface;
import com.seltaren.officespin.interfaces.TwitterTaskInterface;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.DialogUtils;
import com.seltaren.officespin.utils.UserUtils;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Wraps twitter4j login and posting. The client and request token are static so the instance that
 * starts the web login and the one built when the activity returns with the callback share them.
 */
@SuppressLint("NewApi")
public class Twitter {

	// Twitter oauth urls
	public static final String URL_TWITTER_AUTH = "auth_url";
	public static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	public static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";

	/**
	 * Request codes for startActivityForResult; the activity's result handler uses them to tell a
	 * share login (101) from a follow login (102).
	 */
	public static final int ACTIVITY_RESULT = 101;
	public static final int ACTIVITY_RESULT_FOLLOW = 102;
	// Preference Constants
	public static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	public static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	/**
	 * Key for the logged-in flag, stored in the "MyPref" preferences file (not PREFERENCE_NAME),
	 * like both token keys.
	 */
	public static final String PREF_KEY_TWITTER_LOGIN = "woof4cash_isTwitterLogedIn";

	// Callback URL to intercept the OAuth verifier
	public static final String TWITTER_CALLBACK_URL = "oauth://t4jsample";

	// Twitter
	public static twitter4j.Twitter twitter;
	/**
	 * Set only by showLoginDialog. The callback branch in the constructor needs it and twitter to
	 * be non-null; otherwise the exchange throws and is only logged.
	 */
	private static RequestToken requestToken;

	// Shared Preferences
	public static String PREFERENCE_NAME = "twitter_oauth";
	public static String TWITTER_ACCOUT = "twitter";
	/**
	 * Static and reassigned by every constructor. isTwitterLoggedInAlready and getFollowers read
	 * it, so some Twitter instance must have been created before either is called.
	 */
	private static SharedPreferences mSharedPreferences;

	// Connection detector
	private ConnectionDetector cd;

	// Alert Dialog Manager
	AlertDialogManager alert = new AlertDialogManager();

	ProgressDialog pDialog;

	private File file;
	private Activity mActivity;
	ShareInteface listener;

	public Twitter(Activity mActivity, ShareInteface listener) {
		this.mActivity = mActivity;
		this.listener = listener;
		// Permitting everything lets the token exchange and showUser below, and the request-token
		// fetch in showLoginDialog, run on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		cd = new ConnectionDetector(mActivity.getApplicationContext());

		mSharedPreferences = mActivity.getApplicationContext()
				.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

		// The verifier is exchanged only when not yet logged in and the launching intent carries a
		// URI starting with the callback URL.
		if (!isTwitterLoggedInAlready()) {
			Uri uri = mActivity.getIntent().getData();
			if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
				// oAuth verifier
				String verifier = uri
						.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);

				try {
					// Get the access token
					AccessToken accessToken = twitter.getOAuthAccessToken(
							requestToken, verifier);

					// Shared Preferences
					SharedPreferences.Editor e = mSharedPreferences.edit();

					// After getting access token, access token secret
					// store them in application preferences
					e.putString(PREF_KEY_OAUTH_TOKEN,
							accessToken.getToken());
					e.putString(PREF_KEY_OAUTH_SECRET,
							accessToken.getTokenSecret());
					// Store login status - true
					e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
					// Tokens and the flag are saved before showUser, so a failure fetching the
					// user still leaves the login stored.
					e.commit(); // save changes

					Log.e("Twitter OAuth Token", "> received");

					// Getting user details from twitter
					// For now i am getting his name only
					long userID = accessToken.getUserId();
					User user = twitter.showUser(userID);
					@SuppressWarnings("unused")
					String username = user.getName();
				} catch (Exception e) {
					// Check log for login errors
					Log.e("Twitter Login Error", "> " + e.getMessage());
				}
			}
		}

	}

	/**
	 * Function to validate the twitter session
	 * 
	 * @return always false
	 */
	public boolean isSessionValid() {
		return false;
	}

	/**
	 * The image is kept in a field and attached later in doInBackground. The posted text is fixed
	 * in loginToTwitter, not taken from title.
	 */
	public void share(String filePath, String title) {
		file = new File(filePath);
		if (isNetworkAvailable()) {
			loginToTwitter();
		}
	}

	public void share(String title) {
		// Cleared so a text-only share does not attach the image from an earlier share.
		file = null;
		if (isNetworkAvailable()) {
			loginToTwitter();
		}
	}

	public boolean isNetworkAvailable() {
		// check Internet connection
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			Constants.showNoInternetMessage(mActivity);
			return false;
		} else {
			// Consumer key and secret must both be non-blank after trimming. Otherwise an alert is
			// shown and nothing is posted.
			if (UserUtils.getTwitterConsumerKey().trim().length() != 0
					&& UserUtils.getTwitterSecretKey().trim().length() != 0) {
				// twitter oauth tokens are given properly
				return true;
			} else {
				// twitter oauth tokens are missing
				alert.showAlertDialog(mActivity, "Twitter oAuth tokens",
						"Please set your twitter oauth tokens first!", false);
				return false;
			}
		}
	}

	/**
	 * Function to login twitter
	 * */
	private void loginToTwitter() {
		// Check if already logged in
		if (!isTwitterLoggedInAlready()) {
			
			// Posting does not continue from here; it depends on the activity handling result 101.
			showLoginDialog(ACTIVITY_RESULT, mActivity);
		} else {
			// user already logged into twitter
			Log.d("user already logged into twitter",
					"user already logged into twitter");
			updateSharePost("Invite your friends and have some fun! \nhttps://play.google.com/store/apps/details?id=com.seltaren.officespin");
		}
	}

	public static void showLoginDialog(int activty_result, Activity mActivity) {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(UserUtils.getTwitterConsumerKey());
		builder.setOAuthConsumerSecret(UserUtils.getTwitterSecretKey());

		Configuration configuration = builder.build();

		// Instantiate a new Twitter instance
		TwitterFactory factory = new TwitterFactory(configuration);
		// Replaces the static client on every call, so a later getOAuthAccessToken uses this
		// consumer key and secret.
		twitter = factory.getInstance();

		try {
			requestToken = twitter
					.getOAuthRequestToken(TWITTER_CALLBACK_URL);
			/**
			 * Loading twitter login page on webview for authorization Once
			 * authorized, results are received at onActivityResult
			 * */
			Intent i = new Intent(mActivity, TwitterWebviewActivity.class);
			i.putExtra("URL", requestToken.getAuthenticationURL());
			// On TwitterException no activity starts and nothing is reported beyond the stack
			// trace.
			mActivity.startActivityForResult(i, activty_result);

		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check user already logged in your application using twitter Login flag is
	 * fetched from Shared Preferences
	 * */
	public static boolean isTwitterLoggedInAlready() {
		// return twitter login status from Shared Preferences
		return mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
	}

	/**
	 * Function to update status
	 * */
	public void updateSharePost(String status) {
		if (isTwitterLoggedInAlready()) {
			// Call the async task to post in backguound
			new updateTwitterStatus().execute(status);
		} else {
			// Show the toast if user not logged in to tiwtter
			Toast.makeText(mActivity.getApplicationContext(),
					"User not logged in", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Async task to update status on the twitter
	 **/
	class updateTwitterStatus extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mActivity);
			pDialog.setMessage("Updating to twitter...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			// Back dismisses the dialog but does not stop the post already running. Returning
			// false leaves the key to other handlers.
			pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pDialog.dismiss();
					}
					return false;
				}
			});

		}

		/**
		 * Posting the status, with the image if one is set
		 * */
		@Override
		protected String doInBackground(String... args) {
			Log.d("Tweet Text", "> " + args[0]);
			String status = args[0];
			try {
				StatusUpdate statusObject = new StatusUpdate(status);
				// Reads the field set by the most recent share call.
				if (file != null) {
					statusObject.setMedia(file);
				}
				ConfigurationBuilder builder1 = new ConfigurationBuilder();
				builder1.setOAuthConsumerKey(UserUtils
						.getTwitterConsumerKey());
				builder1.setOAuthConsumerSecret(UserUtils
						.getTwitterSecretKey());

				// Access Token
				String access_token = mSharedPreferences.getString(
						PREF_KEY_OAUTH_TOKEN, "");
				// Access Token Secret
				String access_token_secret = mSharedPreferences.getString(
						PREF_KEY_OAUTH_SECRET, "");
				// Builds a new client from the stored tokens instead of the static one, so posting
				// works after a restart without logging in again. Missing tokens become empty
				// strings, and the update then fails with a TwitterException that is only logged.
				AccessToken accessToken = new AccessToken(access_token,
						access_token_secret);
				twitter4j.Twitter twitter = new TwitterFactory(
						builder1.build()).getInstance(accessToken);
				// Update status
				twitter4j.Status response = twitter.updateStatus(statusObject);
				Log.d("Status", "> " + response.getText());
				return response.getText();
			} catch (TwitterException e) {
				// Error in updating status
				Log.d("Twitter Update Error", e.getMessage());
			}
			// Null only when the update failed.
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog and
		 * notify the listener
		 **/
		@Override
		protected void onPostExecute(String postedText) {
			pDialog.dismiss();
			// The listener is told about a successful post only while the activity is not
			// finishing.
			if (!mActivity.isFinishing() && postedText != null) {
				listener.shareComplete();
			}
		}

	}

	/**
	 * Get OAuth access token and OAuth secret token
	 */
	public static AccessToken getOAuthAccessToken(String oauth_verifier) {
		AccessToken accessToken = null;
		try {
			// Relies on the static client from showLoginDialog; returns null when the exchange
			// fails.
			accessToken = twitter.getOAuthAccessToken(oauth_verifier);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	public void shareTwitterIntent() {
		try {
			// The short-circuit skips the app lookup when no twitter-type account exists; either
			// way, failing falls back to posting through the API.
			if (!getAccouts() || !shareTwitter(mActivity)) {
				share("Invite your friends and have some fun! \nhttps://play.google.com/store/apps/details?id=com.seltaren.officespin");
			}
		} catch (Exception e) {
			DialogUtils.showAlertDialog("Error", "twitter app is not installer",
					mActivity);
		}
	}

	public boolean shareImageByTwitter(Context mContext, String imageUrl) {
		boolean isShared = false;
		File myFile = new File(imageUrl);

		final String[] twitterApps = {
				"com.twitter.android",
				"com.twidroid",
				"com.handmark.tweetcaster",
				"com.thedeck.android" };

		Intent tweetIntent = new Intent();
		tweetIntent.setType("image/jpeg");

		tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myFile));

		final PackageManager packageManager = mContext.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				tweetIntent, 0);

		boolean found = false;

		// Every match overwrites the package, so the installed app that comes latest in
		// twitterApps wins, and prefixes match too.
		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo info : list) {
				String p = info.activityInfo.packageName;
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);
					found = true;
				}
			}
		}

		if (found) {
			mContext.startActivity(tweetIntent);
			isShared = true;
		}

		return isShared;
	}

	public boolean shareTwitter(Context mContext) {
		boolean isShared = false;
		final String[] twitterApps = {
				"com.twitter.android",
				"com.twidroid",
				"com.handmark.tweetcaster",
				"com.thedeck.android" };

		// Same app matching as shareImageByTwitter, but no stream is attached.
		Intent tweetIntent = new Intent();
		tweetIntent.setType("image/jpeg");

		final PackageManager packageManager = mContext.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				tweetIntent, 0);

		boolean found = false;

		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo info : list) {
				String p = info.activityInfo.packageName;
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);
					found = true;
				}
			}
		}

		if (found) {
			mContext.startActivity(tweetIntent);
			isShared = true;
		}

		return isShared;
	}

	public boolean getAccouts() {
		boolean hasAcountLinked = false;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager accountManager = AccountManager.get(mActivity);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			String possibleEmail = account.name;
			String type = account.type;

			// Substring match on the account type; the first matching account ends the search.
			if (type.contains(TWITTER_ACCOUT)) {
				hasAcountLinked = true;
				break;

			}
		}
		return hasAcountLinked;
	}

	public static void follow(Activity mActivity) {
		if (!ConnectionDetector.isConnectionToInternet(mActivity)) {
			Constants.showNoInternetMessage(mActivity);
		} else {
			// The follow happens only after the activity receives result 102 from the web login.
			Twitter.showLoginDialog(ACTIVITY_RESULT_FOLLOW, mActivity);
		}
	}


	public static void getFollowers(TwitterTaskInterface taskInterface) {
		// Uses the preferences from the last constructor call; none before one.
		TwitterTask task= new TwitterTask(mSharedPreferences,taskInterface);
		task.execute();
	}

}
