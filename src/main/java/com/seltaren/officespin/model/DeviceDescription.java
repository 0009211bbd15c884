package com.seltaren.officespin.model;

import android.util.Log;

/*
 * Encapsulates data unique to the particular game app running on this device.
 */
public class DeviceDescription  {

    /**
     * Stays DUAL_GAME unless set or parsed otherwise.
     */
    private int type = GameTypes.DUAL_GAME;
    private String username;
    private String cityId;
    private int stake;

    /**
     * Sets the type as {@link DeviceDescription.GameTypes#DUAL_GAME} or {@link DeviceDescription.GameTypes#MULTIPLAYER_GAME}
     * @param val
     */
    public void setType(int val) {
        this.type = val;
    }

    /**
     * gets the type as {@link DeviceDescription.GameTypes#DUAL_GAME} or {@link DeviceDescription.GameTypes#MULTIPLAYER_GAME}
     */
    public int getType() {
        return this.type;
    }

    public void setUsername(String val) {
        this.username = val;
    }

    public String getUserName() {
        return this.username;
    }

    public void setCityID(String val) {
        this.cityId = val;
    }

    public String getCityID() {
        return this.cityId;
    }

    public void setStake(int val) {
    	this.stake = val;
    }
    
    public int getStake() {
    	return this.stake;
    }

    /**
     * Assumes input is in the form "prefix-M-stake-cityId-userName"
     * and tries to parse it. If successful sets values in class.
     */
    public void parseStringData(String val) {

        // For example "OS-M-100-12-bob" gives MULTIPLAYER_GAME, stake 100, cityId "12" and
        // username "bob". A username containing "-" keeps only its first part. A failure (null
        // input, fewer than five parts, non-numeric stake) is logged, and fields already assigned
        // keep their new values.
        try{
            String[] subString = val.split("-");

        	// Any second part other than "M", ignoring case, means a duel.
        	if(subString[1].equalsIgnoreCase("M"))
        		this.type = GameTypes.MULTIPLAYER_GAME;
        	else
        		this.type = GameTypes.DUAL_GAME;

        this.username = subString[4];
        this.cityId = subString[3];
        this.stake = Integer.parseInt(subString[2]);

        } catch(Exception e) {
        	Log.e("OFFICE SPIN", "fail to parse device name " + e.toString());
        }
    }

    /**
     * Identifiers for different modes of playing the game.
     */
    public static class GameTypes {
        public static final int DUAL_GAME = 0;
        public static final int MULTIPLAYER_GAME = 1;
    }

    public static final String GAME = "OS";
}
