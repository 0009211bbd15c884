/*
 * A single test used as a runner. It launches the app through Host, prints the visible texts of
 * the whole window and writes a screenshot. NATIVE graphics mode makes drawing produce real pixels
 * for that screenshot.
 */
package com.seltaren.officespin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts Office Spin on its host here, Robolectric: `mvn -q test -Dtest=OfficeSpinLauncher`.
 * Prints the texts on the home screen and draws it to target/officespin.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfficeSpinLauncher {

	@Test
	public void start() throws Exception {
		MainActivity activity = Host.launch().get();
		System.out.println("Office Spin is running. On screen:");
		System.out.print(Host.texts(activity.getWindow().getDecorView()));
		Host.screenshot(activity, "target/officespin.png");
		System.out.println("Screen drawn to target/officespin.png");
	}
}
