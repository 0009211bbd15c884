/*
 * Holds the views that show one tutorial step: a bubble container, two arrows, a tap-to-continue
 * prompt and a message.
 */
package com.seltaren.officespin.model;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialView {
	public ViewGroup bubble;
	public ImageView arrow;
	public ImageView secondArrow;
	public TextView tapToContinue;
	public TextView message;
}
