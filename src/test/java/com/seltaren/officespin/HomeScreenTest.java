/*
 * Robolectric tests of the home screen's controls: the first-run tutorial, the music and effects
 * toggles, the settings panel, the info panels of the host buttons, the join tooltip and the back
 * key. Each test starts MainActivity through Host, which runs it past the splash screen. home()
 * first marks the tutorial as seen, so the tutorial does not cover the screen. Preferences saved
 * by one launch carry into the next launch in the same test, which is how the tests check a
 * restart.
 */
package com.seltaren.officespin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seltaren.officespin.dialogs.MainDialog;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The home screen of a player who has seen the main tutorial. */
	private ActivityController<MainActivity> home() throws Exception {
		// commit writes synchronously, so the flag is in place before the activity is built and
		// reads it.
		app.getSharedPreferences("myPref", 0).edit()
				.putBoolean(SavePref.KEY_MAIN_SCREEN_TUTORIAL, true).commit();
		return Host.launch();
	}

	/** The tutorial and the host panels ignore taps within this real time of their last fade. */
	private static void waitAnimation() throws InterruptedException {
		// Thread.sleep passes real time, not looper time. The extra 100 ms keeps the next tap from
		// landing right at the edge of the ignored period.
		Thread.sleep(Constants.WAIT_ANIMATION_FINISH_TIME + 100);
	}

	private static void endRun(ActivityController<MainActivity> run) {
		// Ends the whole lifecycle, so that a later launch in the same test plays a real restart.
		run.pause().stop().destroy();
	}

	@Test
	public void firstRunOpensTheTutorialOnceAndGigiReopensIt() throws Exception {
		// Uses no home() here: the tutorial flag is unset, so this first run shows the tutorial.
		ActivityController<MainActivity> run = Host.launch();
		MainActivity a = run.get();
		View message = a.findViewById(R.id.main_tutorial_message);
		assertTrue(message.isShown());

		// Waits out the opening fade so the tap on the background is not ignored.
		waitAnimation();
		a.findViewById(R.id.main_tutorial_background).performClick();
		assertFalse(message.isShown());
		waitAnimation();
		a.findViewById(R.id.gigi).performClick();
		assertTrue(message.isShown());

		endRun(run);
		// The second launch finds the flag that the first run stored when the tutorial closed, so
		// neither tutorial view is shown.
		a = Host.launch().get();
		assertFalse(a.findViewById(R.id.main_tutorial_message).isShown());
		assertFalse(a.findViewById(R.id.main_tutorial_background).isShown());
	}

	@Test
	public void musicAndEffectsTogglesFlipAndSurviveARestart() throws Exception {
		ActivityController<MainActivity> run = home();
		MainActivity a = run.get();
		// Reads the private field music by its name, so renaming that field in MainActivity breaks
		// this test only at run time.
		MediaPlayer music = ReflectionHelpers.getField(a, "music");
		a.findViewById(R.id.sound_button).performClick();
		a.findViewById(R.id.effects_button).performClick();
		assertTrue(a.findViewById(R.id.sound_button).isSelected());
		assertTrue(a.findViewById(R.id.effects_button).isSelected());
		// A selected button means that channel is off: the effects button is selected while
		// soundEffectsOn is false.
		assertFalse(SoundEffectsClass.soundEffectsOn);
		// the music fades out in real time before it stops
		for (int i = 0; i < 40 && music.isPlaying(); i++) {
			Thread.sleep(100);
		}
		assertFalse(music.isPlaying());

		endRun(run);
		a = Host.launch().get();
		// With music saved as off, the relaunched activity never creates its player, so the field
		// stays null.
		assertNull(ReflectionHelpers.getField(a, "music"));
		assertTrue(a.findViewById(R.id.sound_button).isSelected());
		assertTrue(a.findViewById(R.id.effects_button).isSelected());
		// Clicking both buttons again flips them back, and turning sound on creates a player and
		// starts it.
		a.findViewById(R.id.sound_button).performClick();
		a.findViewById(R.id.effects_button).performClick();
		assertFalse(a.findViewById(R.id.sound_button).isSelected());
		assertTrue(SoundEffectsClass.soundEffectsOn);
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "music")).isPlaying());
	}

	@Test
	public void settingsSlidesInAndOutAndItsInfoOpensAbout() throws Exception {
		MainActivity a = home().get();
		View panel = a.findViewById(R.id.settings_layout);
		// Frames follow looper time, so settle lets the slide-in animation run to its end.
		a.findViewById(R.id.settings_btn).performClick();
		Host.settle(2000);
		assertTrue(panel.isShown());

		a.findViewById(R.id.info_button).performClick();
		assertEquals(MainDialog.DialogType.TYPE_ABOUT, a.getMainDialog().getDialogType());
		assertTrue(a.getMainDialog().isVisible());
		assertEquals("About Office Spin", ((TextView) a.findViewById(R.id.title)).getText());

		// Right after the second tap the panel is still shown while it slides out. Only after 2 s
		// of looper time is it gone.
		a.findViewById(R.id.settings_btn).performClick();
		assertTrue(panel.isShown());
		Host.settle(2000);
		assertFalse(panel.isShown());
	}

	@Test
	public void hostButtonsShowTheirInfoPanelOnlyOnce() throws Exception {
		MainActivity a = home().get();
		View info = a.findViewById(R.id.host_game_info);
		View background = a.findViewById(R.id.main_tutorial_background);
		// Each pair is a host button and the view whose tap closes its info panel: the panel
		// itself for the duel button, and the tutorial background for the other button.
		int[][] pressAndTap = { { R.id.hostA_duel, R.id.host_game_info },
				{ R.id.hostABatle, R.id.main_tutorial_background } };
		for (int[] ids : pressAndTap) {
			waitAnimation();
			a.findViewById(ids[0]).performClick();
			assertTrue(info.isShown());
			waitAnimation();
			a.findViewById(ids[1]).performClick();
			assertFalse(info.isShown());
			assertFalse(background.isShown());
			// Pressing the same button a second time no longer opens the panel, so each panel
			// appears once per button.
			a.findViewById(ids[0]).performClick();
			assertFalse(info.isShown());
		}
	}

	@Test
	public void joinWithoutBleShowsTheJoinTooltip() throws Exception {
		MainActivity a = home().get();
		// Here join_game opens a tooltip rather than the main dialog. getLatestPopupWindow picks
		// up the window that QuickAction built for this tap.
		a.findViewById(R.id.join_game).performClick();
		PopupWindow tooltip = shadowOf(app).getLatestPopupWindow();
		assertTrue(tooltip.isShowing());
		assertEquals(a.getString(R.string.join_game),
				((TextView) tooltip.getContentView().findViewById(R.id.textView1)).getText());
		assertFalse(a.getMainDialog().isVisible());
	}

	@Test
	public void backClosesAnOpenDialogFirstThenLeavesHome() throws Exception {
		MainActivity a = home().get();
		// add_coins opens the main dialog, and 500 ms of looper time lets its opening run.
		a.findViewById(R.id.add_coins).performClick();
		Host.settle(500);
		// The first back closes the dialog rather than the activity. The 3 s settle then lets the
		// dialog animate out before the second back.
		pressBack(a);
		assertFalse(a.isFinishing());
		Host.settle(3000);
		assertFalse(a.getMainDialog().isVisible());
		pressBack(a);
		assertTrue(a.isFinishing());
	}

	/**
	 * Sends a full down and up pair, as a hardware key would, so that handling on either event is
	 * reached.
	 */
	private static void pressBack(MainActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
