/*
 * Creates each asset typeface on first request and keeps it in a static field. All text views then
 * share one Typeface per face, and later calls ignore the Context.
 */
package com.seltaren.officespin.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The game's two faces, read from assets once and kept.
 */
public class Fonts {

	private static Typeface andyBold;
	private static Typeface blackLightD;

	public static Typeface setAndyBold(Context context) {
		if (andyBold == null) {
			andyBold = Typeface.createFromAsset(context.getAssets(), "fonts/andy_bold.ttf");
		}
		return andyBold;
	}

	public static Typeface setBlackLightD(Context context) {
		if (blackLightD == null) {
			blackLightD = Typeface.createFromAsset(context.getAssets(), "fonts/blacklightd.ttf");
		}
		return blackLightD;
	}
}
