/*
 * Holds views: eleven booster image slots, a message view and a background view.
 */
package com.seltaren.officespin.model;

import android.view.View;

public class PreventCheatingViewModel {
	public View[] boosterImgs = new View[11];
	public View message;
	public View bg;
}
