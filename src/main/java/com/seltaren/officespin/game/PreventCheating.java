/*
 * Watches accelerometer events for violent shakes and punishes each one with a timed freeze.
 * freezePlayerForCheating flashes the background, freezes the game through GameMainActivity, shows
 * the penalty message and slides the booster views away. After PENALTY_PERIOD (3000 ms),
 * defreezePlayer unfreezes the game and plays the opposite animations. Only static state is
 * shared: lastUpdate limits penalties to one per 200 ms of sensor time, across all callers.
 */
package com.seltaren.officespin.game;

import android.hardware.SensorEvent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.seltaren.officespin.R;
import com.seltaren.officespin.model.PreventCheatingViewModel;

public class PreventCheating {

	/**
	 * Sensor time of the last penalty, in milliseconds. It starts at 0.
	 */
	private static long lastUpdate;
	private static int MAX_ACCELERATION = 10;
	private static int PENALTY_PERIOD = 3000;

	public static void getAcceleration(SensorEvent event,
			GameMainActivity mActivity) {
		float[] values = event.values;
		float x = values[0];
		float y = values[1];
		float z = values[2];

		// squared acceleration relative to earth gravity squared
		float accelationSquareRoot = (x * x + y * y + z * z)
				/ 96.17039F;
		// Sensor timestamps are in nanoseconds; the gap below is in milliseconds.
		long actualTime = event.timestamp / 1000000;
		// The threshold of 10 on the ratio means a magnitude of about 3.16 g. For example, z=31
		// with x=y=0 gives 961/96.17≈9.99, so there is no penalty; z=32 gives ≈10.65, so there is
		// one.
		if (accelationSquareRoot >= MAX_ACCELERATION)
		{
			// Only the 200 ms gap is checked here, not whether an earlier freeze is still running.
			if (actualTime - lastUpdate >= 200) {
				lastUpdate = actualTime;
				Log.e("acceleration square root", String.valueOf(accelationSquareRoot));
				freezePlayerForCheating(mActivity);
			}
		}
	}

	public static void freezePlayerForCheating(final GameMainActivity mActivity) {
		// Carries the looked-up views into the delayed defreeze.
		final PreventCheatingViewModel viewModel = new PreventCheatingViewModel();

		viewModel.bg = mActivity.findViewById(R.id.tutorial_bg);
		Animation blinkAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.fade_in_revers);
		viewModel.bg.startAnimation(blinkAnimation);
		viewModel.bg.bringToFront();

		mActivity.freezeGame();

		viewModel.message = mActivity.findViewById(R.id.penalty_messaje);
		viewModel.message.setVisibility(View.INVISIBLE);
		Animation slideUp = AnimationUtils.loadAnimation(mActivity,
				R.anim.slide_up_and_fade);
		slideUp.setFillAfter(true);
		viewModel.message.startAnimation(slideUp);

		// Views missing from the layout come back null, and animateBooster skips them.
		viewModel.boosterImgs[0] = mActivity.findViewById(R.id.imageView11);
		viewModel.boosterImgs[1] = mActivity.findViewById(R.id.imageView12);
		viewModel.boosterImgs[2] = mActivity.findViewById(R.id.led);
		viewModel.boosterImgs[3] = mActivity.findViewById(R.id.redCicle);
		viewModel.boosterImgs[4] = mActivity.findViewById(R.id.shield_booster);
		viewModel.boosterImgs[5] = mActivity.findViewById(R.id.freeze_booster);
		viewModel.boosterImgs[6] = mActivity.findViewById(R.id.freezeCounter);
		viewModel.boosterImgs[7] = mActivity.findViewById(R.id.shield_counter);
		viewModel.boosterImgs[8] = mActivity.findViewById(R.id.cameraLayout);
		viewModel.boosterImgs[9] = mActivity.findViewById(R.id.imageView13);
		Animation slideDown = AnimationUtils.loadAnimation(mActivity,
				R.anim.slide_down_and_fade);
		slideDown.setFillAfter(true);
		animateBooster(viewModel,slideDown);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				defreezePlayer(mActivity, viewModel);
			}

		}, PENALTY_PERIOD);
	}

	/**
	 * Starts one shared Animation instance on every non-null view in boosterImgs.
	 */
	public static void animateBooster(
			PreventCheatingViewModel viewModel, Animation animationBooster) {
		int temp = viewModel.boosterImgs.length;
		for (int i = 0; i < temp; i++) {
			View t = viewModel.boosterImgs[i];
			if (t != null) {
				t.startAnimation(animationBooster);
			}
		}
	}

	/**
	 * Reverses the freeze: the message gets slide_down_and_fade and the boosters get
	 * slide_up_and_fade, the opposite of what freezePlayerForCheating gave them.
	 */
	public static void defreezePlayer(GameMainActivity mActivity,
			PreventCheatingViewModel viewModel) {
		viewModel.bg.clearAnimation();
		mActivity.defreezeGame();

		Animation slideUp = AnimationUtils.loadAnimation(mActivity,
				R.anim.slide_down_and_fade);
		slideUp.setFillAfter(true);
		viewModel.message.startAnimation(slideUp);
		Animation slideDown = AnimationUtils.loadAnimation(mActivity,
				R.anim.slide_up_and_fade);
		slideDown.setFillAfter(true);
		animateBooster(viewModel, slideDown);
	}
}
