/*
 * Describes one tutorial step's bubble and arrows; second_arrow starts null until it is assigned.
 */
package com.seltaren.officespin.model;

public class GameTutorialModel {
	public TutorialItemModel bubble;
	public TutorialItemModel arrow;
	public TutorialItemModel second_arrow;
	
	public GameTutorialModel() {
		this.second_arrow = null;
	}
}
