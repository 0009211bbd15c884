/*
 * Puts the spinner pointer drawable on a RotateImage. With the wrong-direction flag set,
 * setRotationAngle must show a different current drawable; with the flag clear, it must bring back
 * the very drawable shown at first.
 */
package com.seltaren.officespin.widget;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;

import com.seltaren.officespin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The spinner pointer changes its look while the player turns the wrong way. */
@RunWith(RobolectricTestRunner.class)
public class RotateImageTest {

	@Test
	public void wrongDirectionChangesThePointer() {
		RotateImage pointer = new RotateImage(RuntimeEnvironment.getApplication());
		pointer.setImageResource(R.drawable.main_spinner1_pointer);
		// getCurrent answers the drawable being shown right now, so identity comparisons tell
		// which picture is up.
		Drawable rightWay = pointer.getDrawable().getCurrent();

		// SpinnerController passes its wrongDirection flag as the second argument.
		pointer.setRotationAngle(-20, true);
		assertNotSame(rightWay, pointer.getDrawable().getCurrent());
		pointer.setRotationAngle(40, false);
		assertSame(rightWay, pointer.getDrawable().getCurrent());
	}
}
