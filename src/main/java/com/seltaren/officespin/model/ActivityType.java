package com.seltaren.officespin.model;

/**
 * Integer ids for activity types; the values are distinct and start at zero.
 */
public class ActivityType {
	
	/**
	 * defines MainActivity type
	 */
	public static final int MAIN_ACTIVITY	= 0;

	/**
	 * defines GameActivity type
	 */
	public static final int GAME_ACTIVITY	= 1;
	
	/**
	 * defines MapActivity type
	 */
	public static final int MAP_ACTIVITY	= 2;
	
}
