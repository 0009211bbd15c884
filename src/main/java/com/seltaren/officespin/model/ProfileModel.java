/*
 * A serializable player profile holding coins, booster counts, stats, unlocked city ids and social
 * flags. merge folds another copy into this one: counters take the larger value, flags are OR-ed,
 * and wallet values are replaced only when the other copy counts as newer.
 */
package com.seltaren.officespin.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ProfileModel implements Serializable {

	/**
	 * A new profile starts as a guest with 500 coins and isNewProfile set, so its first merge
	 * adopts the other side's values.
	 */
	public ProfileModel() {
		this.coins = 500;
		this.playerTotalGames = 0;
		this.facebookId = "guest";
		this.unlokedCities = new ArrayList<Integer>();
		this.score = 0;
		this.average_speed = DEFAUL_AVERAGE_SPEED;
		this.isNewProfile = true;
	}

	public ProfileModel merge(ProfileModel val, boolean isNewData) {
		// Forcing isNewData here means a fresh profile takes coins, boosters and speed from val
		// even when val is older; the name is copied only on this first merge.
		if(this.isNewProfile) {
			this.isNewProfile = false;
			isNewData = true;
			this.name = val.name;
		}
		
		if(isNewData) {
			this.coins = val.coins;
			this.seat_expander = val.seat_expander;
			this.shield = val.shield;
			this.freeze_ray = val.freeze_ray;
			this.average_speed = val.average_speed;
		}
		
		this.daily_date = Math.max(this.daily_date, val.daily_date);
		
		if(this.facebook_like || val.facebook_like) {
			this.facebook_like = true;
		}
		
		if(this.twitter_like || val.twitter_like) {
			this.twitter_like = true;
		}
		
		this.playerTotalGames = Math.max(this.playerTotalGames, val.playerTotalGames);
		
		// Forms a union without duplicating the other side's entries: [1,2] merged with [2,3]
		// becomes [1] after removeAll, then [1,2,3].
		this.unlokedCities.removeAll(val.unlokedCities);
		this.unlokedCities.addAll(val.unlokedCities);
		
		this.score = Math.max(this.score, val.score);
		
		return this;
	}
	
	public String facebookId;
	public int coins;
	public float average_speed;
	public int playerTotalGames;
	public String facebookName;
	public String facebookUrl;
	public ArrayList<Integer> unlokedCities;
	public boolean isNewProfile;
	public String name;
	public int score;
	public long daily_date;
	public boolean facebook_login;
	public int seat_expander;
	public int freeze_ray;
	public int shield;
	public boolean facebook_like;
	public boolean twitter_like;

	public final static float DEFAUL_AVERAGE_SPEED = 90.f;
	private static final long serialVersionUID = 1L;
}
