/*
 * Runs the game's stopwatch and its opening countdown on one Handler. startTime records an uptime
 * base and posts updateTime, which writes elapsed minutes, seconds and tenths into the views set
 * by initUI and reposts itself until stopTime removes it. getFinalTime returns the last elapsed
 * value it computed. Each startCountDown variant shows countDownIndex, waits, decrements it and
 * calls itself until it reaches zero, then calls onGameStart. After release nulls the handler, the
 * start and stop methods do nothing.
 */
package com.seltaren.officespin.game;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.SoundEffectsClass;

public class GameTimeController {

	private TextView time, time_miliseconds;
	private Handler handler = new Handler();
	private long startTime = 0;
	private long final_time;

	// count down
	private int countDownIndex = 5;
	/**
	 * Indexed by countDownIndex - 1, so index 5 shows the five image and index 1 the one image.
	 */
	private int countDownImgs[] = new int[] { R.drawable.one, R.drawable.two,
			R.drawable.three, R.drawable.four, R.drawable.five };

	public void initUI(Activity mActivity) {
		time = (TextView) mActivity.findViewById(R.id.time_seconds);
		time_miliseconds = (TextView) mActivity
				.findViewById(R.id.time_miliseconds);
	}

	private Runnable updateTime = new Runnable() {
		public void run() {
			final_time = SystemClock.uptimeMillis() - startTime;

			// Only the tenths digit is shown: at 125430 ms this gives 4, seconds 125 and minutes
			// 2, so the views read "02:05" and "4".
			long miliseconds = (final_time % 1000) / 100;
			long seconds = final_time / 1000;

			long minutes = (seconds / 60);
			String minS = "";
			// Past 99 minutes minS stays empty, leaving only ":" and the seconds.
			if (minutes <= 99) {
				if (minutes < 10) {
					minS = "0" + String.valueOf(minutes);
				} else {
					minS = String.valueOf(minutes);
				}
			}
			seconds = seconds % 60;

			time_miliseconds.setText(String.valueOf(miliseconds));

			String myTime = minS + ":" + String.format("%02d", seconds);
			time.setText(myTime);

			if (handler != null) {
				// A zero delay reposts the update on the next pass of the handler's loop, so the
				// display refreshes continuously while running.
				handler.postDelayed(this, 0);
			}
		}
	};

	public void startTime() {
		if (handler != null) {
			startTime = SystemClock.uptimeMillis();
			handler.postDelayed(updateTime, 0);
		}
	}

	public void stopTime() {
		if (handler != null) {
			handler.removeCallbacks(updateTime);
		}
	}

	public void release() {
		// Removing every callback also stops a countdown in progress, and the null handler keeps
		// all later start calls from posting anything.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	public long getFinalTime() {
		return final_time;
	}

	public void startCountDown(final TextView textCountDown,
			final CountDownListener listener, final int delay) {
		if (handler != null) {
			SoundEffectsClass.playCountdownSound(textCountDown.getContext());
			textCountDown.setText(String.valueOf(countDownIndex));
			Animation splashAnim = AnimationUtils.loadAnimation(
					textCountDown.getContext(), R.anim.splash_anim);
			splashAnim.setFillAfter(true);
			textCountDown.startAnimation(splashAnim);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					countDownIndex--;
					// Trace: 5 shows for delay, then 4, 3 and 2 each for the same delay, then 1
					// for 500 ms, and reaching 0 starts the game.
					switch (countDownIndex) {
					case 0:
						listener.onGameStart();
						break;

					case 1:
						startCountDown(textCountDown, listener, 500);
						break;

					default:
						startCountDown(textCountDown, listener, delay);
						break;
					}
				}
			}, delay);
		}
	}

	public void startCountDown(final ImageView img,
			final CountDownListener listener, int delay) {
		if (handler != null) {
			SoundEffectsClass.playCountdownSound(img.getContext());
			img.setImageResource(countDownImgs[countDownIndex - 1]);
			Animation splashAnim = AnimationUtils.loadAnimation(
					img.getContext(), R.anim.splash_anim);
			splashAnim.setFillAfter(true);
			img.startAnimation(splashAnim);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					countDownIndex--;
					// Trace: 5 shows for the first delay, 4 and 3 for 1000 ms each, 2 for 900 ms,
					// and 1 is posted with no delay, so it appears only briefly before
					// onGameStart.
					switch (countDownIndex) {
					case 0:
						listener.onGameStart();
						break;
					case 1:
						startCountDown(img, listener, 0);
						break;
					case 2:
						startCountDown(img, listener, 900);
						break;
					default:
						startCountDown(img, listener, 1000);
						break;
					}
				}
			}, delay);
		}
	}

	public interface CountDownListener {
		public void onGameStart();
	}
}
