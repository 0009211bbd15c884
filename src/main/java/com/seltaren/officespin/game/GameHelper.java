/*
 * Keeps game-session values in static fields so any class in the game can read and replace them:
 * game id, player count, recorded video path, selected friend ids, country code, disconnect flag,
 * control direction, level steps and coin animation settings. Nothing here resets them; each
 * setter simply overwrites.
 */
package com.seltaren.officespin.game;

import android.util.Log;

import com.seltaren.officespin.model.CoinsAnimationModel;

import java.util.ArrayList;

/*
 * This class contains static data accessible to all classes involved with game.
 */

public class GameHelper {
	public static CoinsAnimationModel CoinAnimationDetails;
	public static int levelSteps;
	private static String uniqueGameId;
	/**
	 * Starts at 1, a single-player game.
	 */
	private static int numberOfPlayer = 1;
	private static String tempVideoUri;
	private static ArrayList<String> facebookIds = new ArrayList<String>();
	public static String countryCode = "";
	public static boolean disconnectGame = false;
	final public static int MAX_NR_OF_PLAYERS = 6;
	final public static int LEFT_DIRECTION = 0;
	final public static int RIGHT_RDIRECTION = 1;
	/*
	 * Set the left controls as default value.
	 */
	private static int direction = LEFT_DIRECTION;

	/**
	 * 6 players minus the host leaves 5 guest slots.
	 */
	final public static int MAX_GUESTS = MAX_NR_OF_PLAYERS-1;
	public static void setUniqueGameId(String id) {
		Log.e("set game unique iddentifier", id);
		uniqueGameId = id;
	}

	/**
	 * Returns "0" while no id is set, so callers never receive null.
	 */
	public static String getUniqueGameId() {
		if (uniqueGameId == null) {
			Log.e("get game unique iddentifier", "0");
			return "0";
		} else {
			Log.e("get game unique iddentifier", uniqueGameId);
			return uniqueGameId;
		}
	}

	public static void setNumberOfPlayers(int i) {
		numberOfPlayer = i;
	}

	public static int getNumberOfPlayers() {
		return numberOfPlayer;
	}

	public static void setVideoUri(String uri) {
		GameHelper.tempVideoUri = uri;
	}

	public static String getVideoUri() {
		return GameHelper.tempVideoUri;
	}

	public static void setDirection(int d) {
		direction = d;
	}

	public static int getDirection() {
		return direction;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getFacebookIds.
	 */
	public static void setFriendsList(ArrayList<String> selectedFriendsIds) {
		GameHelper.facebookIds  = selectedFriendsIds;
	}

	public static ArrayList<String> getFacebookIds() {
		return facebookIds;
	}

	/**
	 * The result screen compares each player's currentMove with this value to mark
	 * disqualifications.
	 */
	public static void setLevelSteps(int levelSteps) {
		GameHelper.levelSteps = levelSteps;
	}

	public static int getLevelSteps() {
		return levelSteps;
	}
	
}
