package com.seltaren.officespin.model;

import java.util.ArrayList;

/*
 *	Model represents all profiles merged from all connected acounts and the players id that is "current"
 */
public class CloudDataModel {

	/**
	 * A new model has no profiles and points at "guest", the same id a new ProfileModel starts
	 * with.
	 */
	public CloudDataModel() {
		timestamp = 0;
		profiles = new ArrayList<ProfileModel>();
		currentPlayerId = "guest";
	}

	public CloudDataModel merge(CloudDataModel val) {
		if(val == null) return this;

		boolean isNewData = false;
		// The newer side wins: when val has the larger timestamp, its coins and boosters
		// overwrite matched profiles, and this model takes that timestamp.
		if(this.timestamp < val.timestamp) {
			isNewData = true;
			this.timestamp = val.timestamp;
		}
		
		// merging
		int temp = this.profiles.size();
		int temp2 = val.profiles.size();
		// Starts with all incoming profiles. Each one matched by facebookId, ignoring case, is
		// removed, so only unmatched ones get appended.
		ArrayList<ProfileModel> tempArray = new ArrayList<ProfileModel>();
		tempArray.addAll(val.profiles);
		for(int i=0; i<temp; i++) {
			ProfileModel iProfile = this.profiles.get(i);
			for(int j=0; j<temp2; j++) {
				ProfileModel jProfile = val.profiles.get(j);

				if(iProfile.facebookId.equalsIgnoreCase(jProfile.facebookId)) {
					iProfile.merge(jProfile, isNewData);
					tempArray.remove(jProfile);
				}

			}

		}

		this.profiles.addAll(tempArray);
		
		return this;
	}

	/**
	 * Returns null only when profiles is null. An empty list gets a fresh guest profile. With no
	 * id match the first profile is used, and with several matches the last one.
	 */
	public ProfileModel getCurrentProfile() {
		if(this.profiles == null) return null;

		// taking the first profile if not found profile for currentPlayer
		int temp = this.profiles.size();
		if(temp <= 0 ) {
			ProfileModel p = new ProfileModel();
			this.profiles.add(p);
		}

		ProfileModel model = this.profiles.get(0);
		for(int i=0; i<temp; i++) {
			ProfileModel item = this.profiles.get(i);
			if(item.facebookId.equalsIgnoreCase(this.currentPlayerId)) {
				model = item;
			}
		}
		
		return model;
	}
	
	public void setCurrentPlayer(String val) {
		this.currentPlayerId = val;
	}
	
	/**
	 * Returns the first profile whose facebookId equals val ignoring case, or null.
	 */
	public ProfileModel hasProfile(String val) {
		
		ProfileModel profile;
		int temp = this.profiles.size();
		for(int i=0; i<temp; i++) {
			profile = this.profiles.get(i);
			if(profile.facebookId.equalsIgnoreCase(val)) {
				return profile;
			}
		}
		
		return null;
	}
	
	public long timestamp;
	public ArrayList<ProfileModel> profiles;
	public String currentPlayerId;
}
