/*
 * A RelativeLayout subclass that adds no behaviour; its three constructors pass straight to the
 * superclass.
 */
package com.seltaren.officespin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RootView extends RelativeLayout {

	public RootView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public RootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RootView(Context context) {
		super(context);
	}

}
