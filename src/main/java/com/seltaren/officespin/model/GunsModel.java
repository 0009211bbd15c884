/*
 * Integer identifiers for the three booster types, with one price constant for each; all three are
 * 200.
 */
package com.seltaren.officespin.model;

public class GunsModel {
	public static final int TYPE_SEAT_EXPANDER = 0;
	public static final int TYPE_FREEZE_RAY = 1;
	public static final int TYPE_SHIELD = 2;
	
	public static final int seatExpanderCost = 200;
	public static final int freezerayCost = 200;
	public static final int shieldCost = 200;
}
