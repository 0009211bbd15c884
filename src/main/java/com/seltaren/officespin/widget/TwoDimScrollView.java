/*
 * A ScrollView whose scrollTo override is empty, so positions requested through scrollTo, and
 * through View.scrollBy, which calls it, are dropped; the constructors only pass through.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class TwoDimScrollView extends ScrollView {

	public TwoDimScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TwoDimScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoDimScrollView(Context context) {
		super(context);
	}

	// scrolling is disabled
	@Override
	public void scrollTo(int x, int y) {
		
	}
	

}
