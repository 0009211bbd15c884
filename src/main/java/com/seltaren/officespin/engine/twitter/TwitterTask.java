/*
 * Checks in the background whether the signed-in Twitter account follows someone whose display
 * name contains a fixed text, and reports the answer to a TwitterTaskInterface listener. The OAuth
 * token and secret are read from the given SharedPreferences under the keys defined in
 * com.seltaren.officespin.engine.Twitter, so they must be stored before execute() is called.
 * doInBackground fetches the friends list and sets mFound, and onPostExecute then reports code 1
 * with that flag.
 */
package com.seltaren.officespin.engine.twitter;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.seltaren.officespin.interfaces.TwitterTaskInterface;
import com.seltaren.officespin.utils.UserUtils;

import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterTask extends AsyncTask<Void, Void, Void>{
	private List<User> mFriendsList;
	private SharedPreferences mSharedPreferences;
	private TwitterTaskInterface listener;
	/**
	 * Stays false unless the friends check ran and found a match.
	 */
	private boolean mFound = false;
	public TwitterTask(SharedPreferences pref, TwitterTaskInterface listener){
		super();
		this.listener = listener;
		mSharedPreferences = pref;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(UserUtils.getTwitterConsumerKey());
			builder.setOAuthConsumerSecret(UserUtils.getTwitterSecretKey());

			// Access Token 
			String access_token = mSharedPreferences.getString(com.seltaren.officespin.engine.Twitter.PREF_KEY_OAUTH_TOKEN, "");
			// Access Token Secret
			String access_token_secret = mSharedPreferences.getString(com.seltaren.officespin.engine.Twitter.PREF_KEY_OAUTH_SECRET, "");

			AccessToken accessToken = new AccessToken(access_token, access_token_secret);
			Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

			User user = twitter.showUser(twitter.getScreenName());

			long cursor = -1;
			// Cursor -1 asks twitter4j for the first page of friends only, so accounts beyond that
			// page are never examined.
			mFriendsList = twitter.getFriendsList(user.getId(), cursor);
			mFound = checkUserFollowsOfficeSpin();
		} catch (TwitterException e) {
			// On a TwitterException the listener gets 102 with mFound, which is still false if the
			// failure came before the check; onPostExecute then runs as well and reports 1.
			listener.loadFinished(102, mFound);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		listener.loadFinished(1, mFound);
		
	}
	public boolean checkUserFollowsOfficeSpin() {
		int temp = mFriendsList.size();
		for (int i = 0; i < temp; i++) {
			User u = mFriendsList.get(i);			
			// The test is a case-insensitive substring match on the display name, not the screen
			// name, and the first matching friend ends the loop.
			String name = u.getName().toLowerCase();
			if (name.contains("OfficeSpin".toLowerCase())) {
				return true;
			}
		}

		return false;
	}

}
