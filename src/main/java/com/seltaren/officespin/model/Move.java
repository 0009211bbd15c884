/*
 * A serializable angle and count pair, kept in arrays by CityModel.
 */
package com.seltaren.officespin.model;

import java.io.Serializable;

public class Move implements Serializable {
	public float angle;
	public int count;
	private static final long serialVersionUID = 1L;
}
