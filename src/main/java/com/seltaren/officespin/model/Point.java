/*
 * A serializable float x/y pair, used for a city's position and offset.
 */
package com.seltaren.officespin.model;

import java.io.Serializable;

public class Point implements Serializable{
	public float x, y;

	private static final long serialVersionUID = 1L;
}
