/*
 * Layout for one tutorial element: image, anchor and position strings, an optional extra anchor
 * and rule, centering flags, four offsets and a message.
 */
package com.seltaren.officespin.model;

public class TutorialItemModel {
	public String image;
	
	public String anchor;
	public String position;
	public String additional_anchor;
	public String additional_rule = null;
	
	public boolean center_horizontal;
	public boolean center_vertical;
	
	public int offsetTop;
	public int offsetBottom;
	public int offsetLeft;
	public int offsetRight;
	public String message;
}
