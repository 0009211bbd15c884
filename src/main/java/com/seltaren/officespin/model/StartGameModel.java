/*
 * Serializable game-start values. Gson names unique_id, location, wager and type "7", "9", "10"
 * and "11", while game keeps its field name. The constructor defaults to a duel (TYPE_DUEL is 12,
 * multiplayer is 13) with an empty location and zero wager.
 */
package com.seltaren.officespin.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/*
 *	Model containing values for starting a game
 */
public class StartGameModel implements Serializable {

	public StartGameModel() {
		this.location = "";
		this.type = TYPE_DUEL;
		this.wager = 0;
	}
	
	@SerializedName("7")
	public String unique_id;
	@SerializedName("9")
	public String location;
	@SerializedName("10")
	public int wager;
	@SerializedName("11")
	public int type;
	public String game;
	private static final long serialVersionUID = 1L;
	
	public final static int TYPE_DUEL 			= 12;
	public final static int TYPE_MULTIPLAYER 	= 13;
}
