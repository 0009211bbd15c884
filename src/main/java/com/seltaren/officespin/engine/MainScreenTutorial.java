/*
 * Shows and hides the main-screen tutorial overlay, made of a background, a message and the gigi
 * view, through static methods called from MainActivity. A static timestamp shared by show and
 * close throttles both: a call is ignored until WAIT_ANIMATION_FINISH_TIME has passed since the
 * last accepted one, so animations never overlap. Showing takes one of two animation paths, chosen
 * by platform version.
 */
package com.seltaren.officespin.engine;

import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.seltaren.officespin.utils.Utils;

public class MainScreenTutorial {
	public static final int ANIM_DURATION = 500;
	/**
	 * Static, so the throttle is shared by every caller and outlives any one activity; 0 means no
	 * call has been accepted yet.
	 */
	private static long lastAnimTime = 0;

	public static void showTutorial(final MainActivity activity) {

		if (lastAnimTime == 0
				|| (System.currentTimeMillis() - lastAnimTime) >= Constants.WAIT_ANIMATION_FINISH_TIME) {
			lastAnimTime = System.currentTimeMillis();
			// When Utils.checkVersion passes for ICE_CREAM_SANDWICH_MR1, the listener-driven path
			// in animateOnApiLevel15 is used; otherwise the fades start at once.
			if (Utils.checkVersion(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
				animateOnApiLevel15(activity);
			} else {
				View gigi = activity.findViewById(R.id.gigi);
				// Raised before the background fades in so gigi stays drawn above the dim layer.
				gigi.bringToFront();
				View background = activity.findViewById(R.id.main_tutorial_background);
				MyAnimationUtils.fadeInView(activity, background, 0);
				background.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.closeTutorial();
					}
				});
				View message = activity
						.findViewById(R.id.main_tutorial_message);
				message.bringToFront();
				MyAnimationUtils.fadeInView(activity, message, 0,200);

				Animation scale = AnimationUtils.loadAnimation(activity,
						R.anim.scale_gigi);
				gigi.startAnimation(scale);

			}
		}
	}

	/**
	 * Plays the reverse gigi animation while the background and message fade out; it also starts
	 * the throttle wait.
	 */
	public static void closeTutorial(MainActivity activity) {
		if (lastAnimTime == 0
				|| (System.currentTimeMillis() - lastAnimTime) >= Constants.WAIT_ANIMATION_FINISH_TIME) {
			lastAnimTime = System.currentTimeMillis();
			View gigi = activity.findViewById(R.id.gigi);
			View background = activity.findViewById(R.id.main_tutorial_background);
			MyAnimationUtils.fadeOutView(activity, background, 0);

			View message = activity
					.findViewById(R.id.main_tutorial_message);
			MyAnimationUtils.fadeOutView(activity, message, 0);

			Animation scale = AnimationUtils.loadAnimation(activity,
					R.anim.revers_gigi);
			gigi.startAnimation(scale);
		}
	}

	/**
	 * Makes the background visible and fades it in, with the message fading in alongside. The gigi
	 * scale-up starts only when the background fade ends, so the pop-up follows the dimming.
	 * Unlike the other path, nothing here is brought to the front.
	 */
	public static void animateOnApiLevel15(final MainActivity activity) {
		final View gigi = activity.findViewById(R.id.gigi);

		// Returns the view with this id
		final View background = activity.findViewById(R.id.main_tutorial_background);
		background.setVisibility(View.VISIBLE);
		background.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.closeTutorial();
			}
		});
		View message = activity.findViewById(R.id.main_tutorial_message);
		MyAnimationUtils.fadeInView(activity, message, 0, 200);
		final Animation scale = AnimationUtils.loadAnimation(activity,
				R.anim.scale_gigi);
		Animation fade_in = AnimationUtils.loadAnimation(activity,
				R.anim.fade_in);
		background.startAnimation(fade_in);
		// The listener is attached after startAnimation, but the animation only runs on later
		// frames, so its end callback still arrives.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			// Implement the on animation listener
			public void onAnimationEnd(Animation animation) {
				// Start the pop up animation
				gigi.startAnimation(scale);
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

			}
		});
	}
}
