/*
 * Runs the spinning game over the activity's list of Moves, each a signed target angle. The
 * orientation provider feeds rotation readings to setAngle, or to setTutorialAngle in the
 * tutorial. The sign of the current target picks moveToAngle or moveToReversAngle, which clamp the
 * reading, punish turns the wrong way and update the progress ring and pointer. When a reading's
 * magnitude reaches the target, goToNextStep resets the provider's origin and loads the next
 * target. Stepping past the last move stops the provider and calls mActivity.onFinish. The calorie
 * figure comes from a weighted sum computed once in the constructor.
 */
package com.seltaren.officespin.game;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.interfaces.OrientationProviderInterface;
import com.seltaren.officespin.model.Move;
import com.seltaren.officespin.utils.UserUtils;
import com.seltaren.officespin.widget.MyProgressView;
import com.seltaren.officespin.widget.RingView;
import com.seltaren.officespin.widget.RotateImage;

public class SpinnerController
{
	public static final int TUTORIAL_ANGLE = 270;
	/**
	 * Degrees of turning the wrong way that are tolerated before the origin resets.
	 */
	public static final int WRONG_DIRECTION_LIMIT = 3;
	public static final float maxJumpValue = 300;
	
	public boolean isTutorial;
	MyProgressView progressGreen;
	/**
	 * Index of the active move. It equals targetAngles.length once every move is done, and then
	 * setAngle ignores further readings.
	 */
	private int currentStep = 0;
	private float mCurrentAngle = 0.f;
	RingView ring;
	RotateImage spinnerIndicatior, angle_poiter;
	private float sum = 0.f;
	private GameMainActivity mActivity;
	private Move[] targetAngles;
	OrientationProviderInterface mRotationController;
	/**
	 * Bound to the constructing thread's Looper. release sets it to null, which stops the robot
	 * player.
	 */
	Handler handler = new Handler();

	public SpinnerController()
	{

	}

	public SpinnerController(GameMainActivity a, OrientationProviderInterface rotationController)
	{
		mActivity = a;
		progressGreen = (MyProgressView) mActivity
				.findViewById(R.id.myProgressView1);
		ring = (RingView) mActivity.findViewById(R.id.ringView1);
		spinnerIndicatior = (RotateImage) a
				.findViewById(R.id.spinner_pointer);
		angle_poiter = (RotateImage) a.findViewById(R.id.angle_poiter);
		targetAngles = mActivity.getMoves();
		// The activity must supply at least one move, or this index fails.
		mCurrentAngle = targetAngles[0].angle;
		calcAnglesSum();
		mRotationController = rotationController;

	}

	public void startTutorial()
	{
		isTutorial = true;
		resetInitAngle();
		setTargetAngle(TUTORIAL_ANGLE,false);
	}

	public void start()
	{
		isTutorial = false;
		resetInitAngle();
		if(mCurrentAngle < 0)
		{
			setTargetAngle(mCurrentAngle, true);
		}
		else
		{
			setTargetAngle(mCurrentAngle, false);
		}
		startRoboPlayer();

	}

	public void setAngle(float a)
	{
		// Readings after the last step are ignored.
		if (currentStep < targetAngles.length)
		{
			if (mActivity.isFinishing())
			{
				mRotationController.stop();
				return;
			}
			else
			{
				float moveAngle;
				if (mCurrentAngle < 0)
				{
					moveAngle = moveToReversAngle(a);
				}
				else
				{
					moveAngle = moveToAngle(a);

				}
				// Magnitudes are compared. For example, target -90 and a reading of -95 give 95 ≥
				// 90, so the step completes; the returned reading is not clamped to the target.
				if (Math.abs(moveAngle) >= Math
						.abs(targetAngles[currentStep].angle))
				{
					SoundEffectsClass.playStepCompletedSound(mActivity);
					goToNextStep();
				}
			}
		}
	}

	public void setTutorialAngle(float a)
	{
		if (mActivity.isFinishing())
		{
			mRotationController.stop();
			return;
		}
		try
		{
			// Only readings in (0, 270] are drawn. A negative reading snaps the pointer to 0 with
			// the wrong-direction flag, and a reading above 270 leaves the last drawing in place.
			if (!(a <= TUTORIAL_ANGLE && a > 0))
			{
				if (a < 0)
				{
					spinnerIndicatior.setRotationAngle(0, true);
					return;
				}
				return;
			}
			else
			{
				progressGreen.setAngle(a);
				spinnerIndicatior.setRotationAngle(a, false);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			mRotationController.stop();
			mActivity.onFinish();

		}
	}

	/**
	 * Mirrors moveToAngle for negative targets. For example, with target -90, a reading of 5
	 * exceeds the limit of 3, so the origin resets, the wrong-way sound plays and the reading
	 * counts as 0. A reading of 2 counts as 0 with no reset. A reading of -120 is drawn as -90 and
	 * returned as -120.
	 */
	public float moveToReversAngle(float a)
	{
		boolean wrongDirection = false;
		if(a > WRONG_DIRECTION_LIMIT)
		{
			a = 0;
			resetInitAngle();
			wrongDirection = true;
			SoundEffectsClass.playWrongWaySound(mActivity);
		}
		else if (a > 0)
		{
			wrongDirection = true;
			a = 0;
		}
		
		float myAngle = Math.max(a, targetAngles[currentStep].angle);
		progressGreen.setAngle(myAngle);
		spinnerIndicatior.setRotationAngle(myAngle, wrongDirection);
		return a;
	}

	public float moveToAngle(float a)
	{
		boolean wrongDirection = false;
		if (a < -WRONG_DIRECTION_LIMIT)
		{
			a = 0;
			resetInitAngle();
			wrongDirection = true;
			SoundEffectsClass.playWrongWaySound(mActivity);
		}
		else if (a < 0)
		{
			wrongDirection = true;
			a = 0;
		}
		float myAngle = Math.min(a, targetAngles[currentStep].angle);
		progressGreen.setAngle(myAngle);
		spinnerIndicatior.setRotationAngle(myAngle, wrongDirection);
		return a;
	}

	/**
	 * The result is true only when both angles are nonzero and their signs differ. For example, 90
	 * and -180 give 90 < 270, which is true; 90 and 180 give 270 = 270, which is false.
	 */
	public boolean detectRevers(float currentLevel, float targetLevel)
	{
		float tempA = Math.abs(currentLevel + targetLevel);
		float tempB = Math.abs(currentLevel) + Math.abs(targetLevel);
		boolean r = tempA < tempB;
		if (r)
		{
			Log.d("OFFICE SPIN", "detect revers: true");
		}
		else
		{
			Log.d("OFFICE SPIN", "detect revers: false");
		}
		return r;
	}

	/**
	 * A negative target sets GameHelper's direction to 0, and anything else sets it to 1. Then the
	 * ring, the step counter and the angle pointer are redrawn for the target.
	 */
	public void setTargetAngle(float step, boolean revers)
	{
		if (step < 0)
		{
			GameHelper.setDirection(0);
		}
		else
		{
			GameHelper.setDirection(1);
		}
		ring.setAngle(step,revers);
		// clear progress
		showCurrentProgress();
		angle_poiter.setRotationAngle(step, false);
	}

	/**
	 * Starts with the first move's magnitude and adds moves from index 1 to the second-to-last. A
	 * move scores 1.2 times its magnitude when the sum of the previous and current angles is
	 * smaller than the current magnitude. For example, 90 then -180 adds 216, but -300 then 100
	 * adds 100.
	 */
	private void calcAnglesSum()
	{
		sum = Math.abs(targetAngles[0].angle);
		for (int i = 1; i < targetAngles.length - 1; i++)
		{
			float tempA = Math.abs(targetAngles[i - 1].angle
					+ targetAngles[i].angle);
			if (tempA < Math.abs(targetAngles[i].angle))
			{
				sum += 1.2 * Math.abs(targetAngles[i].angle);
			}
			else
			{
				sum += Math.abs(targetAngles[i].angle);
			}
		}
	}

	public void resetInitAngle()
	{
		Log.e("reset init angle", "reset init");
		mRotationController.goToStart();
	}

	public double getAnglesSum()
	{
		return sum;
	}

	/**
	 * For example, a sum of 1016 gives 5, because the cast truncates.
	 */
	public int getCalories()
	{
		return (int) (sum / 200.f);
	}

	public void showCurrentProgress()
	{
		// For example, "2 / 10" after two completed steps.
		String temp = currentStep + " / " + targetAngles.length;
		TextView progress = (TextView) mActivity.findViewById(R.id.coins);
		progress.setText(temp);
	}

	public int getCurrentStep()
	{
		return currentStep;
	}

	/**
	 * Shows the waiting image and resets the pointers, the progress ring and the target to 0.
	 */
	public void waitingForOthers(Activity a)
	{
		// set end of game
		ImageView r = (ImageView) a.findViewById(R.id.imageView2);
		r.setImageResource(R.drawable.waiting);

		// set pointing line
		spinnerIndicatior.setRotationAngle(0, false);
		progressGreen.setAngle(0.f);
		setTargetAngle(0.f,false);

	}

	public void setOrientationProvider(OrientationProviderInterface rotationController)
	{
		mRotationController = rotationController;
	}

	/**
	 * Only in debug builds: completes a step every 1100 ms until goToNextStep returns false or
	 * release clears the handler.
	 */
	public void startRoboPlayer()
	{
		if (handler != null && UserUtils.isInDebug())
		{

			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					// move to next step;
					if (goToNextStep() && handler != null)
					{
						handler.postDelayed(this, 1100);
					}
				}
			};
			handler.postDelayed(r, 1100);
		}
	}

	/**
	 * Advancing past the last move throws ArrayIndexOutOfBoundsException. The catch turns that
	 * into the end of the game and a false result, and currentStep is left at the array length.
	 */
	public boolean goToNextStep()
	{
		try
		{
			resetInitAngle();
			currentStep++;
			float oldAngle = mCurrentAngle;
			mCurrentAngle = targetAngles[currentStep].angle;
			boolean rev = detectRevers(oldAngle, mCurrentAngle);
			setTargetAngle(mCurrentAngle, rev);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			mRotationController.stop();
			mActivity.onFinish();
			return false;

		}
		return true;
	}

	/**
	 * Drops any pending robot-player runnables before clearing the handler.
	 */
	public void release()
	{
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}


}
