/*
 * Keeps the current player's profile and the full save bundle in static fields that every caller
 * shares. It moves that bundle between three places: local preferences, a Play Games saved
 * snapshot, and the getters and setters below. loadProfileLocal or parseJson must run before
 * almost anything else, because nearly every accessor dereferences profileModel and most save or
 * load paths dereference cloudData. A cloud load opens the snapshot asynchronously, merges the
 * downloaded JSON into cloudData and then calls the stored listener, while conflicts are merged
 * and resolved with a bounded number of retries. Saves serialize cloudData with Gson to
 * preferences or, on a background task, to the snapshot.
 */
package com.seltaren.officespin.engine;

import android.os.AsyncTask;
import android.util.Log;

import com.seltaren.officespin.interfaces.CloudActitvityInterface;
import com.seltaren.officespin.interfaces.CloudLoadInterface;
import com.seltaren.officespin.model.CloudDataModel;
import com.seltaren.officespin.model.ProfileModel;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;
import com.google.gson.Gson;

import java.io.IOException;
import java.sql.Date;
import java.util.Random;

import org.json.JSONObject;

public class MyProfile {

	/**
	 * The profile all accessors read and write. In the new-profile branch of loadProfileLocal and
	 * in login it is the same object placed in cloudData.profiles, so edits made through it appear
	 * when cloudData is serialized.
	 */
	public static ProfileModel profileModel;
	/**
	 * The whole saved bundle of profiles, currentPlayerId and timestamp; this object, not
	 * profileModel, is what gets written to prefs and to the snapshot.
	 */
	public static CloudDataModel cloudData;
	public static final String KEY_JSON = "json_profile";

	private final static int guestNumberBound = 1000; // generate random user number

	/**
	 * Only setCoins updates this string, so getCoins returns null until setCoins has been called,
	 * even when profileModel.coins was loaded from storage.
	 */
	private static String coins;
	/**
	 * Set by each loadFromCloud call and read by later snapshot callbacks, so a newer load
	 * replaces the listener that pending results will notify.
	 */
	private static CloudLoadInterface mListener;

	// To keep track of the number of attempts to resolve the current
	// SnapshotConflict.
	// We need to limit this so we don't continue to try and resolve a
	// conflict that cannot be resolved.
	private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

	// string snapshot name
	private static final String SNAPSHOTNAME = "OfficeSpinMyProfile";
	// state key
	private static final int STATE_KEY = 0;

	/**
	 * Becomes true after cloud data is merged or the snapshot is reported missing; nothing in this
	 * class sets it back to false.
	 */
	public static boolean mAlreadyLoadedState = false;

	// load from local storage
	public static void loadProfileLocal(SavePref savePref) {
		// Any exception here is only logged and does not fall back to a fresh profile, so
		// profileModel can stay at its previous value, or null on first start.
		try {
			String jsonData = savePref.getProfile();
			// An empty string means nothing was saved yet, which starts a new bundle holding one
			// default profile.
			if (jsonData.length() > 0) {

				parseJson(jsonData);
				// The player id stored separately in prefs overrides the id inside the JSON, and
				// it is set before getCurrentProfile chooses the profile.
				cloudData.currentPlayerId = savePref.getCurrentPlayerId();
				profileModel = cloudData.getCurrentProfile();
			} else {
				// its new profile
				cloudData = new CloudDataModel();
				ProfileModel p = new ProfileModel();
				// This first entry is the guest profile that loginFacebook(false) returns to
				// through profiles.get(0).
				cloudData.profiles.add(p);
				profileModel = p;
			}

		} catch (Exception e) {
			Log.e("error loading profile local", e.toString());
		}
	}

	/**
	 * Writes exactly the two values loadProfileLocal reads back: the bundle as JSON and the
	 * current player id. cloudData must be non-null.
	 */
	public static void SaveLocal(SavePref savePref) {

		Gson gson = new Gson();
		String json = gson.toJson(cloudData);
		savePref.saveProfile(json);
		savePref.setCurrentPlayerId(cloudData.currentPlayerId);
	}

	/**
	 * Returns at once; the callback later passes the result to processSnapshotOpenResult with a
	 * retry count of 0.
	 */
	public static void loadFromCloud(final GoogleApiClient mGoogleApiClient,
			final CloudLoadInterface listener,
			final CloudActitvityInterface mActivity) {
		Log.e("OFFICE SPIN", "loadFromCloud");
		mListener = listener;
		// Open the snapshot without creating it
		PendingResult<OpenSnapshotResult> pendingResult = Games.Snapshots.open(
				mGoogleApiClient, SNAPSHOTNAME, false);

		ResultCallback<OpenSnapshotResult> callback = new ResultCallback<Snapshots.OpenSnapshotResult>() {

			@Override
			public void onResult(final OpenSnapshotResult openSnapshotResult) {
				// A non-success status is only logged with its code, and the listener is not
				// called.
				if (openSnapshotResult.getStatus().isSuccess()) {
					// We must process the snapshot
					try {
						processSnapshotOpenResult(mGoogleApiClient,
								openSnapshotResult, 0);
					} catch (IOException e) {
						Log.e("OFFICE SPIN", e.toString());
					}
				} else {
					Log.e("OFFICE SPIN", "Error while loading: "
							+ openSnapshotResult.getStatus().getStatusCode());
				}
			}
		};
		pendingResult.setResultCallback(callback);

	}

	/**
	 * Both contents are read and merged. The snapshot passed to resolveConflict, holding the merged
	 * data, is whichever has the later last-modified timestamp, and a tie keeps the server one.
	 * Each round adds 2 to retryCount (one here, one in processSnapshotOpenResult). From 0 the
	 * count goes 1, 2, 3, 4, so at most two resolveConflict calls happen before giving up. This
	 * runs on the UI thread (the load's result callback), so it waits on no result.
	 */
	private static void processStateConflict(
			final GoogleApiClient mGoogleApiClient,
			OpenSnapshotResult snapshotOpenResult, int retryCount)
			throws IOException {
		// We have a snapshot conflict.
		// Resolve the conflict between the most recently modified local and
		// server snapshots.
		byte[] serverData = snapshotOpenResult.getSnapshot()
				.getSnapshotContents().readFully();
		byte[] localData = snapshotOpenResult.getConflictingSnapshot()
				.getSnapshotContents().readFully();

		String jsonLocale = new String(localData);
		String jsonServer = new String(serverData);

		Gson gson = new Gson();

		CloudDataModel profileLocal = gson.fromJson(jsonLocale,
				CloudDataModel.class);
		CloudDataModel profileCloud = gson.fromJson(jsonServer,
				CloudDataModel.class);

		// The merged result, not either side's raw data, is what gets written into whichever
		// snapshot is chosen below.
		CloudDataModel resolved = profileLocal.merge(profileCloud);

		String resolvedJson = gson.toJson(resolved);

		Log.d("OFFICE SPIN", resolvedJson);

		PendingResult<OpenSnapshotResult> snapshotResultFinal = Games.Snapshots.open(
				mGoogleApiClient, SNAPSHOTNAME, false);

		Snapshot snapshot = snapshotOpenResult.getSnapshot();
		Snapshot conflictSnapshot = snapshotOpenResult.getConflictingSnapshot();
		Snapshot mResolvedSnapshot = snapshot;

		// Resolve between conflicts by selecting the newest of the
		// conflicting snapshots, which is given the merged data.

		if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot
				.getMetadata().getLastModifiedTimestamp()) {
			mResolvedSnapshot = conflictSnapshot;
		}
		// The merged JSON is written before resolveConflict so that the resolved version carries
		// it.
		mResolvedSnapshot.getSnapshotContents().writeBytes(resolvedJson.getBytes());
		// Kept in a final local so the anonymous callback can capture the count it compares
		// against MAX_SNAPSHOT_RESOLVE_RETRIES.
		final int retries = ++retryCount;
		Games.Snapshots
				.resolveConflict(mGoogleApiClient,
						snapshotOpenResult.getConflictId(), mResolvedSnapshot)
				.setResultCallback(new ResultCallback<OpenSnapshotResult>() {

					@Override
					public void onResult(OpenSnapshotResult snapshotOpenResult) {
						// Try again and ultimately exit if we are unable to resolve the
						// conflict.
						if (retries < MAX_SNAPSHOT_RESOLVE_RETRIES) {
							try {
								// The result of resolveConflict may itself be another conflict,
								// which loops back through processStateConflict.
								processSnapshotOpenResult(mGoogleApiClient, snapshotOpenResult,
										retries);
							} catch (IOException e) {
								Log.e("OFFICE SPIN", e.toString());
							}
						} else {
							String message = "Could not resolve snapshot conflicts";
							Log.e("OFFICE SPIN", message);
						}
					}
				});
	}

	/**
	 * Dispatches on the status code. Only STATUS_OK changes cloudData and notifies the listener,
	 * and only the conflict case continues the chain.
	 */
	private static void processSnapshotOpenResult(GoogleApiClient mGoogleApiClient,
			OpenSnapshotResult snapshotOpenResult, int retryCount)
			throws IOException {

		int status = snapshotOpenResult.getStatus().getStatusCode();

		// Counts this pass toward the retry limit before the conflict branch hands the count on.
		++retryCount;

		switch (status) {
		case GamesStatusCodes.STATUS_OK:
			try {
				Log.d("OFFICE SPIN", "STATUS_OK");
				Gson gson = new Gson();
				byte[] localData = snapshotOpenResult.getSnapshot()
						.getSnapshotContents().readFully();
				String json = new String(localData);
				Log.d("OFFICE SPIN", "Cloud data:" + json);
				Log.d("OFFICE SPIN","SnapShopName:"+ snapshotOpenResult.getSnapshot().getMetadata().getUniqueName());
				CloudDataModel newProfile = gson.fromJson(json,
						CloudDataModel.class);
				// Merges into the existing cloudData, so a local load must have set it first. If
				// reading, parsing or merging throws, the error is only logged, the listener is
				// not called and mAlreadyLoadedState stays unchanged.
				cloudData.merge(newProfile);

				mListener.onDataReceive();

				mAlreadyLoadedState = true;
			} catch (Exception e) {
				Log.e("OFFICE SPIN", e.toString());
			}

			break;

		case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
			Log.d("OFFICE SPIN", "STATUS_SNAPSHOT_CONFLICT");
			processStateConflict(mGoogleApiClient, snapshotOpenResult,
					retryCount);
			break;

		case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
			Log.d("OFFICE SPIN", "STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE");
			break;

		case GamesStatusCodes.STATUS_GAME_NOT_FOUND:
			// snapshot state doesn't exist yet
			mAlreadyLoadedState = true;

			Log.d("OFFICE SPIN", "STATUS_GAME_NOT_FOUND: game not found");
			break;
		case GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA:
			// unable to reach cloud, but we have the data in the local
			// cache.
			Log.d("OFFICE SPIN",
					"STATUS_NETWORK_ERROR_STALE_DATA: can't reach cloud, but we have locally cached data.");
			break;
		case GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA:
			// unable to reach cloud and we have no locally cached data
			Log.d("OFFICE SPIN",
					"STATUS_NETWORK_ERROR_NO_DATA: can't reach cloud, and we have no local state. Warn user that");
			break;
		case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
			Log.d("OFFICE SPIN", "STATUS_CLIENT_RECONNECT_REQUIRED");
			// Reconnection is left to the listener that loadFromCloud stored.
			mListener.reconnect();

			break;
		default:
			Log.d("OFFICE SPIN", "ERROR: error");
			break;
		}
	}

	/**
	 * Returns silently when the client is not connected, so nothing is saved and no failure is
	 * reported. The JSON is built on the calling thread before the task starts, so changes made to
	 * cloudData afterwards are not in this save.
	 */
	public static void saveToClound(final GoogleApiClient mGoogleApiClient) {

		// you must be signin
		if (!mGoogleApiClient.isConnected()) {
			return;
		}

		// update moment
		cloudData.timestamp = System.currentTimeMillis();

		Gson gson = new Gson();
		String json = gson.toJson(cloudData);

		Log.d("OFFICE SPIN",json);

		final byte[] data = json.getBytes();

		AsyncTask<Void, Void, Boolean> updateTask =
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				// await() blocks until the result arrives, which is why the open and commit run in
				// doInBackground. Passing true creates the snapshot on the first save.
				Snapshots.OpenSnapshotResult open = Games.Snapshots.open(
						mGoogleApiClient, SNAPSHOTNAME, true).await();

				if (!open.getStatus().isSuccess()) {
					Log.w("OFFICE SPIN", "Could not open Snapshot for update.");
					return false;
				}

				// Change data but leave existing metadata
				Snapshot snapshot = open.getSnapshot();

				snapshot.getSnapshotContents().writeBytes(data);

				Snapshots.CommitSnapshotResult commit = Games.Snapshots
						.commitAndClose(mGoogleApiClient, snapshot,
								SnapshotMetadataChange.EMPTY_CHANGE).await();

				if (!commit.getStatus().isSuccess()) {
					Log.w("OFFICE SPIN", "Failed to commit Snapshot.");
					return false;
				}

				// No failures
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A failed open or commit is only logged; nothing retries.
				if (!result) {
					Log.w("OFFICE SPIN", "Failed to update Snapshot.");
				}
			}
		};
		
		updateTask.execute();

	}

	/**
	 * Blocks on await(), so it must run off the main thread. The metadata change is rebuilt from
	 * the snapshot's own metadata, so only the contents change.
	 */
	private static void createNewSnapshot(GoogleApiClient mGoogleApiClient, OpenSnapshotResult openSnapshotResult, byte[] data)
	{
		Snapshot snapshot = openSnapshotResult.getSnapshot();

		snapshot.getSnapshotContents().writeBytes(data);

		SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
				.fromMetadata(snapshot.getMetadata()).build();

		Snapshots.CommitSnapshotResult commit = Games.Snapshots
				.commitAndClose(mGoogleApiClient, snapshot, metadataChange).await();

		if (!commit.getStatus().isSuccess()) {
			Log.d("OFFICE SPIN", "Failed to commit Snapshot.");
		} 
	}
	
	/**
	 * Works like saveToClound without the connection check. It stamps and serializes cloudData
	 * inside the background task and commits metadata rebuilt from the snapshot's own.
	 */
	private static void cloudSaveMigrate(final GoogleApiClient mGoogleApiClient) {

		AsyncTask<Void, Void, Boolean> updateTask =
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {

				// update moment
				MyProfile.cloudData.timestamp = System.currentTimeMillis();

				Gson gson = new Gson();
				String json = gson.toJson(MyProfile.cloudData);

				Log.d("OFFICE SPIN",json);

				byte[] data = json.getBytes();

				Snapshots.OpenSnapshotResult open = Games.Snapshots.open(
						mGoogleApiClient, SNAPSHOTNAME, true).await();

				if (!open.getStatus().isSuccess()) {
					Log.w("OFFICE SPIN", "Could not open Snapshot for migration.");
					return false;
				}

				// Change data but leave existing metadata
				Snapshot snapshot = open.getSnapshot();

				snapshot.getSnapshotContents().writeBytes(data);

				SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
				.fromMetadata(snapshot.getMetadata()).build();

				Snapshots.CommitSnapshotResult commit = Games.Snapshots
						.commitAndClose(mGoogleApiClient, snapshot, metadataChange).await();

				if (!commit.getStatus().isSuccess()) {
					Log.w("OFFICE SPIN", "Failed to commit Snapshot.");
					return false;
				}

				// No failures
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Logs the outcome in both cases, with result false after a failed open or commit.
				Log.w("OFFICE SPIN", "saveToClound success: "+ result );
			}
		};
		
		updateTask.execute();

	}	
	
	/**
	 * Replaces cloudData as a whole; profileModel keeps pointing at its old object until it is
	 * reassigned.
	 */
	public static void parseJson(String json) {
		Gson gson = new Gson();
		cloudData = gson.fromJson(json, CloudDataModel.class);
	}

	public static void setName(String name) {
		profileModel.name = name;
	}

	/**
	 * Reading a name can change state: a profile with no name is given a random guest name, which
	 * is kept in the profile and saved with it. For a Facebook login, facebookName is returned
	 * even if it is null.
	 */
	public static String getName() {
		if (profileModel.name == null) {
			// The bound is exclusive, giving names from "Guest 0" to "Guest 999".
			int userNumber = new Random().nextInt(guestNumberBound);
			String name = "Guest " + String.valueOf(userNumber);
			profileModel.name = name;
			return name;
		} else {
			if (profileModel.facebook_login == true) {
				return profileModel.facebookName;
			} else {
				return profileModel.name;
			}

		}
	}

	/**
	 * Keeps the int in the profile and the cached string in step.
	 */
	public static void setCoins(int setCoins) {
		profileModel.coins = setCoins;
		coins = String.valueOf(setCoins);
	}

	public static String getCoins() {
		return coins;
	}

	public static int getCoinsInt() {
		return profileModel.coins;
	}

	/**
	 * Only the logged-out case does anything. It switches back to the first, guest profile and
	 * writes "guest" to prefs at once, but it does not save the bundle.
	 */
	public static void loginFacebook(boolean logged, SavePref savePref) {
		if (!logged) {
			profileModel = cloudData.profiles.get(0);
			savePref.setCurrentPlayerId("guest");
			cloudData.currentPlayerId = "guest";
		}
	}

	public static boolean isLogged() {
		return profileModel.facebook_login;
	}

	public static void setFacebookUrl(String value) {
		profileModel.facebookUrl = value;
	}

	public static String getFacebookUrl() {
		return profileModel.facebookUrl;
	}

	public static void setFacebookId(String value) {
		profileModel.facebookId = value;
	}

	public static String getFacebookId() {
		return profileModel.facebookId;
	}

	/**
	 * For a guest named "Guest 42", this returns "G 42". A name without "Guest" in it, such as one
	 * set through setName, is returned unchanged.
	 */
	public static String getPlayerId() {
		if (isLogged() == false) {
			// guest id derived from the guest name
			return profileModel.name.replace("Guest", "G");
		} else {
			return getFacebookId();
		}
	}

	public static void setFacebookLike() {
		profileModel.facebook_like = true;
	}

	public static void setTwitterLike() {
		profileModel.twitter_like = true;
	}

	public static boolean isFacebookLike() {
		return profileModel.facebook_like;
	}

	public static boolean isTwitterLike() {
		return profileModel.twitter_like;
	}

	public static void setAverageSpeed(float averageSpeed) {
		profileModel.average_speed = averageSpeed;
	}

	public static float getAverageSpeed() {
		return profileModel.average_speed;
	}

	public static void addNewGameCount() {
		profileModel.playerTotalGames = profileModel.playerTotalGames + 1;
	}

	public static int getPlayerTotalGames() {
		return profileModel.playerTotalGames;
	}

	// shield
	public static void addShield() {
		profileModel.shield++;
	}

	/**
	 * Nothing here checks against zero, so callers decide whether a shield is available; the same
	 * holds for the other use methods.
	 */
	public static void useShield() {
		profileModel.shield--;
	}

	public static int getShield() {
		return profileModel.shield;
	}

	// seat expander
	public static void addSeatExpander() {
		profileModel.seat_expander++;
	}

	public static void useSeatExpander() {
		profileModel.seat_expander--;
	}

	public static int getSeatExpander() {
		return profileModel.seat_expander;
	}

	// freeze ray
	public static void addFreezeRay() {
		profileModel.freeze_ray++;
	}

	public static void useFreezeRay() {
		profileModel.freeze_ray--;
	}

	public static int getFreezeRay() {
		return profileModel.freeze_ray;
	}

	public static void setDailyChallengeTime(long value) {
		profileModel.daily_date = value;
	}

	public static long getDailyChallengeTime() {
		return profileModel.daily_date;
	}

	/**
	 * A value of 0 stands for never played and gives null. Any other value is read as epoch
	 * milliseconds.
	 */
	public static Date getDailyTime() {
		if (profileModel.daily_date == 0)
			return null; // we are playing daily challenge for the first
							// time
		Date date = new Date(profileModel.daily_date);
		return date;
	}

	public static void setFacebookName(String name) {
		profileModel.facebookName = name;
	}

	public static String getFacebokName() {
		return profileModel.facebookName;
	}

	/**
	 * The contains check keeps the list free of duplicates, so the counter below counts distinct
	 * cities.
	 */
	public static void unlockCity(int id) {
		if (profileModel.unlokedCities.contains(id) == false) {
			Log.e("OFFICE SPIN", "add new city: " + id);
			profileModel.unlokedCities.add(id);
		}
	}

	public static boolean isCityUnlocked(int id) {
		return profileModel.unlokedCities.contains(id);
	}

	public static int getUnlockedCitiesCounter() {
		return profileModel.unlokedCities.size();
	}

	public static void setPlayerScore(int score) {
		profileModel.score = score;
	}

	public static int getPlayerScore() {
		return profileModel.score;
	}

	/**
	 * Both getString calls run before any state changes, so a missing "first_name" or "id" only
	 * logs and leaves the profile as it was. An existing profile with the same Facebook id is
	 * reused and keeps its name, while a new one takes the first name. The Facebook fields are
	 * refreshed either way, and nothing is written to prefs here.
	 */
	public static void login(JSONObject user, SavePref savePref) {
		try {
			String name = user.getString("first_name");
			String user_id = user.getString("id");
			// Builds the public Graph picture URL for this id at 400 by 400 pixels.
			String profileImgUrl = "https://graph.facebook.com/" + user_id
					+ "/picture?width=400&height=400";

			ProfileModel existingProfile = cloudData.hasProfile(user_id);
			if (existingProfile != null) {
				profileModel = existingProfile;

			} else {

				ProfileModel p = new ProfileModel();
				cloudData.profiles.add(p);

				p.facebook_login = true;
				profileModel = p;
				profileModel.name = name;

			}
			setFacebookName(name);
			setFacebookUrl(profileImgUrl);
			setFacebookId(user_id);

			// set current profile

			cloudData.setCurrentPlayer(user_id);

		} catch (Exception e) {

			Log.e("OFFICE SPIN", e.toString());
		}
	}

}
