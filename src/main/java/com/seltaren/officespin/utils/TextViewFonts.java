/*
 * Applies one of the shared Fonts typefaces to a TextView, according to an integer code from its
 * layout attribute.
 */
package com.seltaren.officespin.utils;

import android.widget.TextView;

/**
 * Sets the face named by a widget's font attribute: 0 BlackLightD (the inclined display face,
 * whose overhanging glyphs the widgets pad with spaces), 1 Andy Bold; any other code, such as
 * the default 100, leaves the face as it is.
 */
public class TextViewFonts {

	public static void setFont(int fontCode, TextView textView) {
		switch (fontCode) {
		case 0:
			textView.setTypeface(Fonts.setBlackLightD(textView.getContext()));
			break;
		case 1:
			textView.setTypeface(Fonts.setAndyBold(textView.getContext()));
			break;
		// Unknown codes keep whatever face the view already has.
		default:
			break;
		}
	}
}
