/*
 * Checks that a fresh launch reaches the home screen. The splash view is gone, a guest profile
 * holds 500 coins, the map and the tutorial message are visible, and the background music is
 * playing.
 */
package com.seltaren.officespin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startReachesTheHomeScreen() throws Exception {
		MainActivity activity = Host.launch().get();

		// Uses assertNull because the splash view is taken out of the hierarchy, not just hidden.
		assertNull(activity.findViewById(R.id.splashScreen));
		String name = ((TextView) activity.findViewById(R.id.username)).getText().toString();
		// The name is passed as the failure message, so a failure shows the name that was actually
		// set.
		assertTrue(name, name.matches("Guest \\d+"));
		assertEquals("500", ((TextView) activity.findViewById(R.id.coins)).getText().toString());
		assertTrue(activity.findViewById(R.id.map).isShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_tutorial_message).getVisibility());
		MediaPlayer music = ReflectionHelpers.getField(activity, "music");
		assertNotNull(music);
		assertTrue(music.isPlaying());
	}
}
