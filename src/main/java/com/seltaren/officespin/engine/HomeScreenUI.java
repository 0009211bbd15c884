/*
 * Wires the main screen's buttons to their actions once, when the class is built with the
 * activity: leaderboard, Twitter and Facebook sharing, map, join game, music and effects toggles,
 * the host warnings and the tutorial. Most handlers play a click sound first and then hand off to
 * the activity or one of its controllers. The music and effects buttons read the saved preferences
 * once at setup to set their selected state and the static flags on SoundEffectsClass. Each toggle
 * then writes the flipped value back. The host-game warning is shown and closed under a shared
 * timestamp, so a new fade can't start while a close fade is still within
 * WAIT_ANIMATION_FINISH_TIME.
 */
package com.seltaren.officespin.engine;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.interfaces.ShareInteface;
import com.seltaren.officespin.mapScreeen.MapActivity;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.seltaren.officespin.widget.popup.QuickAction;
import com.google.android.gms.games.Games;

public class HomeScreenUI {

	/**
	 * Request code sent with the leaderboard intent, so the result comes back to the activity's
	 * onActivityResult tagged with this value.
	 */
	public static final int REQUEST_LEADERBOARD = 12356;
	private Twitter twitter;
	/**
	 * Time in milliseconds of the last accepted warning close. Only closeHostGameWarning sets it,
	 * and 0 lets the first show and close through the throttle.
	 */
	private long lastAnimTime = 0;
	
	public HomeScreenUI (final MainActivity mActivity) {
		// Field initializers run before the constructor body, so listener is already set when it
		// is handed to Twitter here.
		twitter = new Twitter(mActivity,listener);
		initListeners(mActivity);
		
	}
	
	/**
	 * Share callback given to the Twitter helper; its completion hook does nothing.
	 */
	ShareInteface listener = new ShareInteface() {
		
		@Override
		public void shareComplete() {
		}
	};

	
	/**
	 * Every view is looked up by id in the activity's layout, so this needs the content view
	 * already set; a missing id gives null and the setOnClickListener call throws.
	 */
	public void initListeners(final MainActivity mActivity){
		//Leaderboards button
		View leaderboardsBtn = mActivity.findViewById(
				R.id.imageButton5);
		leaderboardsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundEffectsClass.playClickSound(v.getContext());
				// When not signed in, the tap only starts a reconnect, so the user must tap again
				// once connected to see the leaderboard.
				if(!mActivity.isLogged()){
					mActivity.reconnect();
					return;
				}
				
				// Opens the leaderboard for the fixed leaderboard id through the activity's games
				// client, tagged with REQUEST_LEADERBOARD.
				mActivity.startActivityForResult(
						Games.Leaderboards.getLeaderboardIntent(
								mActivity.getClientID(),
								"CgkI-7-PtMAKEAIQAQ"),
								REQUEST_LEADERBOARD);

			}
		});

		// Twitter share button
		View twitterShare = mActivity.findViewById(R.id.imageButton3);
		twitterShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundEffectsClass.playClickSound(v.getContext());
				twitter.shareTwitterIntent();
			}
		});

		// Facebook share button
		View facebookShare = mActivity.findViewById(R.id.imageButton2);
		facebookShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundEffectsClass.playClickSound(v.getContext());
				mActivity.getFacebookController()
						.postMessage(
								"Invite your friends and have some fun! \n"
										+ "https://play.google.com/store/apps/details?id=com.seltaren.officespin");
			}
		});
		// Map button
		ImageView map = (ImageView) mActivity.findViewById(R.id.map);
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mapIntent = new Intent(mActivity, MapActivity.class);
				mActivity.startActivity(mapIntent);
			}
		});

		// Join game button: opens the dialog when selected, otherwise shows a tooltip
		final ImageView join_game = (ImageView) mActivity.findViewById(R.id.join_game);
		join_game.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selected state marks joining as available and opens the dialog; otherwise a
				// tooltip shows the join_game string anchored to the button.
				if(v.isSelected()){
					mActivity.getMainDialog().showJoinGameDialog(mActivity);
				}else{
					QuickAction.showToolTip(mActivity, v, mActivity.getResources().getString(R.string.join_game));	
				}
			}
		});
		
		// SOUND ON/OFF btn
		final View sound_on_off = mActivity.findViewById(R.id.sound_button);
		final SavePref pref = mActivity.getSavedPref();
		// Selected means off: a saved value of true leaves the button unselected, and
		// toggleSoundState keeps this inversion.
		sound_on_off.setSelected(!pref.getSoundState());
		// Copies the saved state into the static flag so music follows the preference from
		// startup, before any toggle.
		SoundEffectsClass.musicSoundOn = pref.getSoundState();

		sound_on_off.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundEffectsClass.playClickSound(v.getContext());
				toggleSoundState(v,pref,mActivity);
			}
		});
		// SOUND EFFECTS ON/OFF btn
		final View effects_on_off = mActivity.findViewById(R.id.effects_button);
		effects_on_off.setSelected(!pref.getEffectsState());
		SoundEffectsClass.soundEffectsOn = pref.getEffectsState();
		
		effects_on_off.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundEffectsClass.playClickSound(v.getContext());
				toggleEffectsState(v,pref);
			}
		});
		
		//on host duel press...
		View hostDuel = mActivity.findViewById(R.id.hostA_duel);
		hostDuel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//show dialog with notification on host game
				if(!pref.isHostDuelWarningShowed()){
					showHostGameWarning(mActivity);
					pref.closeHostDuelWarning();
				}
			}
		});
		//on host battle press...
		View hostBattle = mActivity.findViewById(R.id.hostABatle);
		hostBattle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//show dialog with notification on host game
				if(!pref.isHostBattleWarningShowed()){
					showHostGameWarning(mActivity);
					pref.closeHostBattleWarning();
				}
			}
		});
		//on gigi clicked toggle the tutorial
		View gigi = mActivity.findViewById(R.id.gigi);
		gigi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//close the tutorial if shows, otherwise show it
				if(mActivity.isTutorialVisible()){
					mActivity.closeTutorial();
				}else{
					mActivity.showTutorial();
				}
				
			}
		});
	}

	public void publishOnTwitter() {
		twitter.updateSharePost("Invite your friends and have some fun! \n"
				+"https://play.google.com/store/apps/details?id=com.seltaren.officespin");
	}
	public Twitter getTwitterController(){
		return twitter;
	}
	/**
	 * Reads the saved music state and writes its inverse to both the static flag and the prefs. It
	 * sets the view selected to the old value, since selected means off, and starts or stops
	 * music. Example: saved true gives flag false, pref false, view selected and
	 * startMusic(false).
	 */
	public void toggleSoundState(View view,SavePref pref,MainActivity activity){
		boolean isSoundOn = pref.getSoundState();
		SoundEffectsClass.musicSoundOn = !isSoundOn;
		pref.setSoundON_OFF(!isSoundOn);
		view.setSelected(isSoundOn);
		activity.startMusic(!isSoundOn);
	}
	/**
	 * Same flip as toggleSoundState for sound effects, without starting or stopping any playback.
	 */
	public void toggleEffectsState(View view,SavePref pref){
		boolean isSoundOn = pref.getEffectsState();
		SoundEffectsClass.soundEffectsOn = !isSoundOn;
		pref.setEffectsON_OFF(!isSoundOn);
		view.setSelected(isSoundOn);	
	}
	
	/**
	 * Skipped while a close happened under WAIT_ANIMATION_FINISH_TIME ago. Showing does not update
	 * lastAnimTime, so only closes start the throttle.
	 */
	public void showHostGameWarning(final MainActivity activity) {
		if (lastAnimTime == 0
				|| (System.currentTimeMillis() - lastAnimTime) >= Constants.WAIT_ANIMATION_FINISH_TIME) {
			
			final View warningView = activity.findViewById(R.id.host_game_info);
			View bg = activity.findViewById(R.id.main_tutorial_background);
			
			// The background is raised first so that raising warningView afterwards leaves the
			// warning above the background.
			bg.bringToFront();
			warningView.bringToFront();
			

			// Tapping either the dim background or the warning itself closes the overlay.
			bg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					closeHostGameWarning(activity);
				}
			});
			warningView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					closeHostGameWarning(activity);
				}
			});

			MyAnimationUtils.fadeInView(activity, bg, 0);
			MyAnimationUtils.fadeInView(activity, warningView, 0);
		}
	}

	/**
	 * Stamps the time before fading out, so a second tap on the other view, or a new show, within
	 * the wait period is ignored while the fade-out runs.
	 */
	public void closeHostGameWarning(MainActivity activity) {
		if (lastAnimTime == 0
				|| (System.currentTimeMillis() - lastAnimTime) >= Constants.WAIT_ANIMATION_FINISH_TIME) {
			lastAnimTime = System.currentTimeMillis();
			final View warningView = activity.findViewById(R.id.host_game_info);
			View bg = activity.findViewById(R.id.main_tutorial_background);
			MyAnimationUtils.fadeOutView(activity, bg, 0);
			MyAnimationUtils.fadeOutView(activity, warningView, 0);
		}
	}
}
