/*
 * Shows and hides views with alpha fades and sets visibility at the right moment, so callers pass
 * only a duration and an optional delay.
 */
package com.seltaren.officespin.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades for views shown and hidden over the screens. A fade-in leaves the view VISIBLE; a
 * fade-out leaves it GONE, so a hidden panel takes no more clicks. A duration of 0 shows or
 * hides at once.
 */
public class MyAnimationUtils {

	public static void fadeInView(Context context, View view, int duration) {
		fadeInView(context, view, duration, 0);
	}

	/** Fades in over duration ms, starting after startOffset ms (the view stays clear till then). */
	public static void fadeInView(Context context, View view, int duration, int startOffset) {
		// Visibility is set before animating, since a view that is not visible draws no animation.
		view.setVisibility(View.VISIBLE);
		if (duration <= 0 && startOffset <= 0) {
			return;
		}
		Animation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(duration);
		// Example: a duration of 300 and an offset of 200 keep the view clear for 200 ms and reach
		// full opacity at 500 ms.
		fadeIn.setStartOffset(startOffset);
		view.startAnimation(fadeIn);
	}

	public static void fadeOutView(Context context, final View view, int duration) {
		if (duration <= 0) {
			view.setVisibility(View.GONE);
			return;
		}
		Animation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(duration);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is applied only after the fade ends, so the fade stays on screen until
				// then.
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(fadeOut);
	}
}
