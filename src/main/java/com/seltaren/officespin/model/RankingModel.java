/*
 * Serializable per-player ranking and live spin state. Gson writes the annotated fields under
 * numeric names "2" to "8"; isDisqualified has no annotation, so it is written under its own name.
 */
package com.seltaren.officespin.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RankingModel implements Serializable {
    @SerializedName("2")
            public String username;

    @SerializedName("3")
            public String playerId;

    @SerializedName("4")
            public float time;

    @SerializedName("5")
            public int currentMoveCounter;

    @SerializedName("6")
    		public int currentMove;

    @SerializedName("7")
    		public String indentifier;
    
    @SerializedName("8")
    		public boolean isConnected = true;

    public boolean isDisqualified = false;

	private static final long serialVersionUID = 1L;
}
