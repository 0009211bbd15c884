/*
 * Sizes and animates the cloud images of an activity. Every width is the screen width times
 * mainScreenCloudsRatio, and each height is that width divided by a ratio for its layer. The home
 * screen's two layers scroll left forever at different speeds, while the game screen's four layers
 * get drawables and sizes but no animation.
 */
package com.seltaren.officespin.engine;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.utils.Constants;

public class OfiiceSpinClouds {

	private Activity mActivity;
	public static final int mainScreenCloudsRatio = 5; // width
	private static final float cloudsRatio = 15.23f; // used for changing size
	private static final float cloudRatio2 = 16f;
	// used for changing size
	private static final float cloudsRatio3 = 20.24f;

	// how many times wider than the screen the clouds are
	private static final int cloudsWidth = (Constants.getScreenWidth() * mainScreenCloudsRatio);
	/**
	 * These sizes are computed once, when the class is initialized, so later changes in screen
	 * width are not reflected. On a 1080-pixel screen the width is 5400, and the heights are 354,
	 * 337 and 266 after int truncation.
	 */
	private static final int cloudHeight = (int) (cloudsWidth / cloudsRatio);
	private static final int cloudHeight2 = (int) (cloudsWidth / cloudRatio2);
	private static final int cloudHeight3 = (int) (cloudsWidth / cloudsRatio3);

	public OfiiceSpinClouds(Activity activity) {
		mActivity = activity;
	}

	public void animateHomeClouds() {

		ImageView clouds1 = (ImageView) mActivity
				.findViewById(R.id.main_cloud_1);
		ImageView clouds2 = (ImageView) mActivity
				.findViewById(R.id.main_clound_2);
		int cloudsExtraWidth = resizeCloudsMain(clouds1, clouds2);

		// Shifts left by the width that extends past the screen, so the right edge of the strip
		// ends flush with the screen's right edge. For example, 5400 - 1080 gives -4320.
		cloudsExtraWidth = -(cloudsExtraWidth - Constants.getScreenWidth());

		Animation animation1 = new TranslateAnimation(0, cloudsExtraWidth, 0,
				0);
		// The two layers cover the same distance in 60 and 75 seconds, so they move at different
		// speeds and drift against each other.
		animation1.setDuration(60000);
		animation1.setRepeatCount(Animation.INFINITE);
		/*
		 * will make the animation repeat infinitely
		 */
		animation1.setInterpolator(new LinearInterpolator());
		clouds1.startAnimation(animation1);

		Animation animation2 = new TranslateAnimation(0, cloudsExtraWidth, 0, 0);
		animation2.setDuration(75000);
		animation2.setInterpolator(new LinearInterpolator());
		animation2.setRepeatCount(Animation.INFINITE);
		clouds2.startAnimation(animation2);

	}

	public void animateGameClouds() {

		ImageView clouds1 = (ImageView) mActivity.findViewById(R.id.imageView7);
		clouds1.setImageResource(R.drawable.game_clouds_1);
		ImageView clouds2 = (ImageView) mActivity.findViewById(R.id.imageView8);
		clouds2.setImageResource(R.drawable.game_clouds_2);
		ImageView clouds3 = (ImageView) mActivity.findViewById(R.id.imageView9);
		clouds3.setImageResource(R.drawable.gameclouds_3);
		ImageView clouds4 = (ImageView) mActivity
				.findViewById(R.id.imageView10);
		clouds4.setImageResource(R.drawable.game_clouds_4);

		ImageView allClouds[] = { clouds1, clouds2, clouds3, clouds4 };

		resizeGameClouds(allClouds);
		resizeGameClouds(allClouds);
	}

	/**
	 * Returns the width it applied so the caller can work out the scroll distance from it.
	 */
	public int resizeCloudsMain(ImageView clouds1, ImageView clouds2) {

		clouds1.getLayoutParams().width = cloudsWidth;
		clouds1.getLayoutParams().height = cloudHeight;

		clouds2.getLayoutParams().width = cloudsWidth;
		clouds2.getLayoutParams().height = cloudHeight2;

		return cloudsWidth;

	}

	public void resizeGameClouds(ImageView[] cloudsViewinstance) {
		int temp = cloudsViewinstance.length;

		for (int i = 0; i < temp; i++) {
			ImageView cloudsView = cloudsViewinstance[i];
			cloudsView.getLayoutParams().height = cloudHeight3;
			cloudsView.getLayoutParams().width = cloudsWidth;

		}

	}
}
