/*
 * Fades a MediaPlayer's volume on daemon Timer threads, one unit per tick on a 0..INT_VOLUME_MAX
 * scale, then leaves the player as is, pauses it or stops it. Each fade sets the shared iVolume,
 * applies it once, and schedules a repeating task that moves it by one until it reaches its
 * target. updateVolume turns the unit volume into a 0..1 float and scales it by per-channel pan
 * percentages. All fades on one instance step the same iVolume counter.
 */
package com.seltaren.officespin.engine;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class FadeManager {
	public static int DEFAULT_FADE_DURATION = 1000;
	public int INT_VOLUME_MAX = 100;
	public int INT_VOLUME_MIN = 0;
	private float FLOAT_VOLUME_MAX = 1;
	private static final float FLOAT_VOLUME_MIN = 0;
	public int FADE_DURATION = 0;
	private int iVolume;
	private float left_pan_value = 100;
	private float right_pan_value = 100;

	public FadeManager() {
		FADE_DURATION = DEFAULT_FADE_DURATION;
	}

	/**
	 * Starts from whatever iVolume holds, not from zero. With the default 1000 ms and max 100,
	 * each step waits 10 ms, so zero to full takes about one second whatever the target. A target
	 * of 0 schedules nothing.
	 */
	public void fadeIn(MediaPlayer mp, int maxVol) {
		int fadeDuration = FADE_DURATION;
		updateVolume(0, mp, INT_VOLUME_MAX);
		final int targetVol = maxVol;
		if (targetVol != 0) {
			final Timer timer = new Timer(true);
			final MediaPlayer mediaPlayer = mp;
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						updateVolume(+1, mediaPlayer, INT_VOLUME_MAX);
						if (iVolume >= targetVol) {
							timer.cancel();
							timer.purge();
						}

					} catch (Exception e) {
						timer.cancel();
						timer.purge();
						Log.v("Thread is running ", "Fade manager fade int");
					}
				}
			};

			// calculate delay, cannot be zero, set to 1 if zero
			int delay = fadeDuration / INT_VOLUME_MAX;
			// Timer.schedule rejects a period of zero, which a duration under INT_VOLUME_MAX would
			// produce.
			if (delay == 0) {
				delay = 1;
			}
			timer.schedule(timerTask, delay, delay);
		}

	}

	/**
	 * Steps down to the minimum over roughly FADE_DURATION and leaves the player running at zero
	 * volume.
	 */
	public void fadeOut(MediaPlayer mp, int currentVol) {
		int fadeDuration = FADE_DURATION;

		setMinVol(0);
		// set current volume
		this.iVolume = currentVol;
		// update volume
		updateVolume(0, mp, INT_VOLUME_MIN);

		if (fadeDuration > 0) {
			// timer repeat
			final Timer timer = new Timer(true);
			final MediaPlayer mediaPlayer = mp;
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						updateVolume(-1, mediaPlayer, INT_VOLUME_MIN);
						// when volume hits zero stop timer
						if (iVolume == INT_VOLUME_MIN) {
							boolean isPlaying = mediaPlayer.isPlaying();
							timer.cancel();
							timer.purge();
						}
					} catch (Exception e) {
						timer.cancel();
						timer.purge();
						Log.v("Thread is running", "Fade manager fade out 2");
					}
				}
			};
			// calculate delay, cannot be zero, set to 1 if zero
			int delay = getDelayDuration(fadeDuration, iVolume);
			timer.schedule(timerTask, delay, delay);
		}
	}

	/**
	 * Same fade as fadeOut, but at zero it pauses the player if it is still playing.
	 */
	public void pause(MediaPlayer mp, int currentVol) {
		int fadeDuration = FADE_DURATION;

		setMinVol(0);
		this.iVolume = currentVol;
		updateVolume(0, mp, INT_VOLUME_MIN);
		if (fadeDuration > 0) {
			// timer repeat
			final Timer timer = new Timer(true);
			final MediaPlayer mediaPlayer = mp;
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						updateVolume(-1, mediaPlayer, INT_VOLUME_MIN);
						// when volume hits zero stop timer
						if (iVolume == INT_VOLUME_MIN) {
							if (mediaPlayer.isPlaying())
								mediaPlayer.pause();
							timer.cancel();
							timer.purge();

						}
					} catch (Exception e) {
						timer.cancel();
						timer.purge();
						Log.v("Thread is running", "Fade manager fade out 2");
					}
				}
			};
			// calculate delay, cannot be zero, set to 1 if zero
			int delay = getDelayDuration(fadeDuration, iVolume);
			timer.schedule(timerTask, delay, delay);
		}
	}

	/**
	 * Same fade as fadeOut, but at zero it stops the player.
	 */
	public void fadeOutAndStop(MediaPlayer mp, int currentVol) {
		int fadeDuration = FADE_DURATION;
		setMinVol(0);

		// set current volume
		iVolume = currentVol;
		// update volume
		updateVolume(0, mp, INT_VOLUME_MIN);

		if (fadeDuration > 0) {
			// timer repeat
			final Timer timer = new Timer(true);
			final MediaPlayer mediaPlayer = mp;
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						updateVolume(-1, mediaPlayer, INT_VOLUME_MIN);
						// when volume hits zero stop timer
						if (iVolume == INT_VOLUME_MIN) {
							mediaPlayer.stop();
							timer.cancel();
							timer.purge();

						}
					} catch (Exception e) {
						timer.cancel();
						timer.purge();
						Log.v("Thread is running", "Fade manager fade out 2");
					}
				}
			};
			// calculate delay, cannot be zero, set to 1 if zero
			int delay = getDelayDuration(fadeDuration, iVolume);
			timer.schedule(timerTask, delay, delay);
		}
	}

	/**
	 * Clamps iVolume to the min..max range, then scales it by the pan. With iVolume 50 of 100 and
	 * pans 100 and 40, the channels get 0.5 and 0.2.
	 */
	private void updateVolume(int change, MediaPlayer mp, int escVal) {
		// increment or decrement depending on type of fade
		iVolume = iVolume + change;

		// ensure iVolume within boundaries
		if (iVolume < INT_VOLUME_MIN)
			iVolume = INT_VOLUME_MIN;
		else if (iVolume > INT_VOLUME_MAX)
			iVolume = INT_VOLUME_MAX;

		// convert to float value
		float fVolume = (float) iVolume / INT_VOLUME_MAX;

		// ensure fVolume within boundaries
		if (fVolume < FLOAT_VOLUME_MIN)
			fVolume = FLOAT_VOLUME_MIN;
		else if (fVolume > FLOAT_VOLUME_MAX)
			fVolume = FLOAT_VOLUME_MAX;

		// set volume
		try {
			float leftVol = (left_pan_value * fVolume) / 100;
			float rigthVol = (right_pan_value * fVolume) / 100;
			mp.setVolume(leftVol, rigthVol);
		} catch (Exception e) {
			Log.v("media player is released", e.toString());
			// If setVolume throws, iVolume jumps to the end value the caller passed, so the
			// running task meets its end condition and cancels its timer.
			iVolume = escVal;
		}
	}

	/**
	 * Changes the number of steps in each fade and the per-step delay fadeIn uses.
	 */
	public void setMaxVol(int max) {
		this.INT_VOLUME_MAX = max;
	}

	public void setMinVol(int min) {
		this.INT_VOLUME_MIN = min;
	}

	/**
	 * Returns at least 1 ms; a volume of zero or less also gives 1.
	 */
	public int getDelayDuration(int fadeDuration, int volume) {
		int delay = 1;
		if (volume > 0) {
			delay = fadeDuration / volume;
			if (delay == 0) {
				delay = 1;
			}
		}
		return delay;
	}

	/**
	 * Per-channel percentages applied on every volume update; 100 passes the fade level through
	 * unchanged.
	 */
	public void setPanValues(int left, int right) {
		left_pan_value = left;
		right_pan_value = right;
	}
}
