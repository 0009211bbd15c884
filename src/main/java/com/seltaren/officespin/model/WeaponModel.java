/*
 * Pairs a weapon name string with its source string.
 */
package com.seltaren.officespin.model;

public class WeaponModel {
	public String weapon;
	public String source;
}
