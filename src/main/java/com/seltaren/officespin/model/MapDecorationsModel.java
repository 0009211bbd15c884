/*
 * Holds the size (widht, height), position, image, name and HTML for one map decoration.
 */
package com.seltaren.officespin.model;

public class MapDecorationsModel {
	
	public int widht;
	public int height;
	public Point position;
	public String image;
	public String name;
	public String html;
	
}
