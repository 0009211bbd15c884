/*
 * Holds a HOST entry and five player slots, P0 to P4, each a RankingModel. merge updates only the
 * live spin state from an incoming snapshot and leaves usernames and ids as they were.
 */
package com.seltaren.officespin.model;

import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Storage class for the each players ranking, status and their last known values
 * of current spin count and angle.
 *
 */
public class PlayersModel implements Serializable {

    public PlayersModel() {
    }

    public void merge(PlayersModel val) {
    	
    	try {
	    	
	    	if(val.HOST != null) {
	            this.HOST.currentMove = val.HOST.currentMove;
	            this.HOST.currentMoveCounter = val.HOST.currentMoveCounter;
	            this.HOST.time = val.HOST.time;
	    	}
	    	
	    	// Reads P0..P4 by reflection; the bound of 5 must match the number of P fields, or
	    	// getField throws NoSuchFieldException.
	    	for(int i=0; i<5; i++) {
	    		Field field = val.getClass().getField("P" + i);
	    		RankingModel player = (RankingModel) field.get(val);
	    		// If a local slot is null while the incoming one is set, a NullPointerException is
	    		// thrown and caught below, so the remaining slots are not merged.
	    		RankingModel thisPlayer = (RankingModel) field.get(this);
	    		
	    		if(player != null) {
	    			thisPlayer.currentMove = player.currentMove;
	    			thisPlayer.currentMoveCounter = player.currentMoveCounter;
	    			thisPlayer.time = player.time;
	    			thisPlayer.isConnected = player.isConnected;
	    		}
	    	}
	    	
    	} catch(Exception e) {
    		// Any failure is logged at debug level only, and fields copied before it stay updated.
    		Log.d("OFFICE SPIN", e.toString());
    	}
    }
    
	public RankingModel HOST;
	public RankingModel P0;
	public RankingModel P1;
	public RankingModel P2;
	public RankingModel P3;
	public RankingModel P4;

	private static final long serialVersionUID = 1L;
}
