/*
 * Static helpers for the freeze-ray and shield boosters of a multiplayer round, working on the
 * views of GameMainActivity. unlockWeapons shows the counters and wires the buttons. Firing a
 * freeze ray sends the player id and booster id over BLE, spends one ray and locks the button. An
 * incoming freeze either uses up an active shield or covers the screen with ice, plays a sound and
 * freezes the game. Five taps on the ice, or a shield used while frozen, call defrost, which
 * undoes this. breakTheIceAttempts and underTheIceSound are static, so every caller shares them,
 * and onDestroy must run when the activity goes away.
 */
package com.seltaren.officespin.game;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.officespin.BLE.BLEConnectionManager;
import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.model.PreventCheatingViewModel;
import com.seltaren.officespin.utils.ImageLoader;
import com.seltaren.officespin.utils.MyAnimationUtils;

import java.util.Random;

public class GameBoosters {

	/**
	 * Duration passed to the ice fade-in and fade-out, and the delay in ms before defrost restores
	 * the view order.
	 */
	public static final int FREEZE_ANIMATION_DELAY = 400;
	public static final String FREEZE_BOOSTER_ID = "0001";
	/**
	 * Counts finger lifts on the ice since the last freeze; freeze resets it to 0 and the touch
	 * listener compares it with 5.
	 */
	private static int breakTheIceAttempts = 0;
	/**
	 * Holds the freeze sound player. It is non-null only between a freeze and the next defrost or
	 * onDestroy.
	 */
	private static MediaPlayer underTheIceSound;
	/**
	 * Crack images picked at random, one for each press on the ice.
	 */
	private static final int cracks[] = new int[] {
		R.drawable.freeze_crack_1,
		R.drawable.freeze_crack_2,
		R.drawable.freeze_crack_3,
		R.drawable.freeze_crack_4,
		R.drawable.freeze_crack_5,
		R.drawable.freeze_crack_6
	};
	
	public static void unlockWeapons(final GameMainActivity mActivity, View iceImg){
		ImageView freezeRay = (ImageView) mActivity.findViewById(R.id.freeze_booster);
		final TextView freezeRayCounter = (TextView) mActivity.findViewById(R.id.freezeCounter);
		// Both counters are shown and both buttons are marked selected even at zero; only the
		// click listeners depend on the count.
		freezeRayCounter.setText(String.valueOf(MyProfile.getFreezeRay()));
		freezeRayCounter.setVisibility(View.VISIBLE);
		freezeRay.setSelected(true);
		//player can have 0 freeze powerups at start and also after attack
		if(MyProfile.getFreezeRay()>0 ){
			freezeRay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					freezeOpponents(mActivity);
				}
			});
		}
		ImageView shield = (ImageView) mActivity.findViewById(R.id.shield_booster);
		TextView shieldCounter = (TextView) mActivity.findViewById(R.id.shield_counter);
		shieldCounter.setText(String.valueOf(MyProfile.getShield()));
		shieldCounter.setVisibility(View.VISIBLE);
		shield.setSelected(true);
		
		//allow use boosters if has enough 
		if(MyProfile.getShield()>0){
			shield.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activateShield(mActivity);
				}
			});
		}
		
		// The ice background is loaded only once, so a later call that finds it already set skips
		// the reload.
		if (iceImg.getBackground() == null) {
			ImageLoader.loadBackground(R.drawable.freeze_background, iceImg,false);
		}
	}
	
	public static void lockFreezeRay(Activity activity){
		ImageView freezeRay = (ImageView) activity.findViewById(R.id.freeze_booster);
		freezeRay.setSelected(false);
		// Only the button is disabled here; freezeOpponents hides the ray counter itself.
		freezeRay.setClickable(false);
		
	}

	/**
	 * Unlike lockFreezeRay, this also hides the shield counter.
	 */
	public static void lockShield(Activity activity) {
		ImageView shield = (ImageView) activity.findViewById(R.id.shield_booster);
		shield.setSelected(false);
		shield.setClickable(false);
		TextView shieldCounter = (TextView) activity.findViewById(R.id.shield_counter);
		shieldCounter.setVisibility(View.INVISIBLE);
	}
	
	public static void freezeOpponents(GameMainActivity activity) {
		//use up 1 freeze ammo
		SoundEffectsClass.playFreezeRayAttack(activity);
		// send id: [own ID|freeze ray(weapon id)] to server
		String message ="";
		// With a player id of 42 the message becomes "42|0001".
		message +=MyProfile.getPlayerId();
		message += "|";
		message += FREEZE_BOOSTER_ID;
		
		Log.e("BLE send", message);
		BLEConnectionManager.getBleService().writeCharacteristics(BLEConnectionManager.service,BLEConnectionManager.characteristic_weapon,message,false);
		// The ray is spent and the button locked on every shot, so it stays locked even with rays
		// left until unlockWeapons sets a click listener again.
		MyProfile.useFreezeRay();
		
		lockFreezeRay(activity);
		TextView freezeRayCounter = (TextView) activity.findViewById(R.id.freezeCounter);
		freezeRayCounter.setVisibility(View.INVISIBLE);
		
	}
	
	public static void activateShield(GameMainActivity activity) {
		SoundEffectsClass.playShieldActivatedSound(activity);
		//use up 1 shield ammo
		MyProfile.useShield();
		
		// activate shield
		// if frosen => dissable ice + block freeze ray
		if (activity.isFrozen()) {
			// While frozen, the shield is spent on breaking the ice and never marked active, then
			// its button is locked.
			defrost(activity, activity.getIceLayout());
			lockShield(activity);
		} else {
			// use up one shield player can have only one shield at a time, -> block/clear shield booster item
			ImageView shield = (ImageView) activity.findViewById(R.id.shield_booster);
			// Only clicks are blocked, because one shield can be active at a time. The counter
			// stays visible and shows the new count.
			shield.setClickable(false);
			// sHow red shield around player
			View redCicle = activity.findViewById(R.id.redCicle);
			Animation scaleReverse = AnimationUtils.loadAnimation(activity, R.anim.scale_reverse);
			redCicle.startAnimation(scaleReverse);
			// From here on, freeze reads isShieldActivated() to decide whether the next attack is
			// absorbed.
			activity.activateShield();
			
			TextView shieldCounter = (TextView)activity.findViewById(R.id.shield_counter);
			shieldCounter.setText(String.valueOf(MyProfile.getShield()));
		}
		
	}
	
	/**
	 * This method simulates getting the player "under the ice"
	 * if that player hos shield activated then the shield is removed and
	 * red shield icon is cleared
	 * method also sets animations and sounds
	 * @param activity
	 * @param iceImg
	 */
	public static void freeze(final GameMainActivity activity, final ViewGroup iceImg, String playerId) {
		Log.d("Start freeze Player id", playerId);
		
		// The shield check comes first, so an active shield is used up by any freeze message, even
		// one carrying this player's own id.
		if(activity.isShieldActivated()){
			SoundEffectsClass.playAttackDeflectedSound(activity);
			//deactivate shield
			View redCicle = activity.findViewById(R.id.redCicle);
			redCicle.clearAnimation();
			GameBoosters.lockShield(activity);
			activity.deactivateShield();
		}else if(!playerId.equalsIgnoreCase(MyProfile.getPlayerId())){
			bringBoosterToFront(activity);
			// A freeze while still frozen replaces the sound: the earlier one is released first.
			onDestroy();
			underTheIceSound = SoundEffectsClass.playFreezeSound(activity);
			SoundEffectsClass.goUnderTheIce();
			iceImg.setVisibility(View.VISIBLE);
			MyAnimationUtils.fadeInView(activity,iceImg,FREEZE_ANIMATION_DELAY);
			ImageView cloud = (ImageView) activity.findViewById(R.id.imageView13);
			cloud.setImageResource(R.drawable.mask_ice);
			// Each new freeze restarts the count of taps needed to break out.
			breakTheIceAttempts = 0;
			activity.freezeGame();
		}
	}

	public static void defrost(final GameMainActivity activity, final ViewGroup parent) {
		// The view order is restored after the same delay as the ice fade-out.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	restoreHierarchyView(activity);
		    }
		}, FREEZE_ANIMATION_DELAY);
		if(underTheIceSound!=null){
			underTheIceSound.stop();
			SoundEffectsClass.releaseMediaPlayers(underTheIceSound);
			underTheIceSound = null;
		}
		SoundEffectsClass.breakIce();
		// Clears every child of the given layout; the touch listener adds its crack images to the
		// layout it was built with.
		parent.removeAllViews();
		MyAnimationUtils.fadeOutView(activity, parent, FREEZE_ANIMATION_DELAY);
		ImageView cloud = (ImageView) activity.findViewById(R.id.imageView13);
		cloud.setImageResource(R.drawable.mask_03);
		activity.defreezeGame();
	}
	
	/**
	 * The parent given here receives the crack images and is handed to defrost on the fifth lift.
	 */
	public static View.OnTouchListener getIceTouchListener(final GameMainActivity activity, final ViewGroup parent) {
		View.OnTouchListener listner = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches do nothing unless the game is frozen, but true is returned either way,
				// so this layer consumes every touch it gets.
				if (activity.isFrozen()) {
					final int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN: {
						SoundEffectsClass.playIceCrackSound(activity);
						float x = event.getRawX();
						float y = event.getRawY();
						Random rn = new Random();
						int randomNr = rn.nextInt(cracks.length);
						ImageView imgCrack = new ImageView(parent.getContext());
						Drawable drawable = parent.getContext().getResources().getDrawable(cracks[randomNr]);
						imgCrack.setImageDrawable(drawable);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						// Centres the crack on the touch: a 100x80 crack pressed at (300, 500)
						// gets margins of 250 and 460.
						x = x - (drawable.getIntrinsicWidth()/2);
						y = y - (drawable.getIntrinsicHeight()/2);
						params.setMargins((int)x, (int)y, 0, 0);
						imgCrack.setLayoutParams(params);
						parent.addView(imgCrack);
						break;
					}
					case MotionEvent.ACTION_UP:
						// Cracks appear on press, but only lifts are counted; the fifth lift since
						// the last freeze calls defrost.
						breakTheIceAttempts++;
						if (breakTheIceAttempts >= 5) {
							defrost(activity, parent);
						}
						break;
					}
				}
				return true;
			}
		};
		return listner;
	}

	public static void resizeBoosterImage(Activity activity) {
		final View boosterBg = activity.findViewById(R.id.imageView11);
		final Activity fActivity = activity;
		ViewTreeObserver vt = boosterBg.getViewTreeObserver();
		// Returning false cancels drawing of that frame until the background has a measured
		// height; after one resize the listener removes itself.
		vt.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int temp = boosterBg.getHeight();
				if (temp > 0) {
					// Both boosters are sized from the background height. At 200 px they become
					// 109 px high and 113 px wide, with a 20 px bottom margin.
					int newHeight = (int) (temp * 0.5472);
					int newWidth = (int) (temp * 0.567);
					int marginBottom = (int) (temp * 0.1);
					ImageView freezeRay = (ImageView) fActivity.findViewById(R.id.freeze_booster);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) freezeRay.getLayoutParams();
					params.height = newHeight;
					params.width = newWidth;
					params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, marginBottom);
					freezeRay.setLayoutParams(params);
					
					ImageView shield = (ImageView) fActivity.findViewById(R.id.shield_booster);
					RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) shield.getLayoutParams();
					params2.height = newHeight;
					params2.width = newWidth;
					params2.setMargins(params2.leftMargin, params2.topMargin, params2.rightMargin, marginBottom);
					shield.setLayoutParams(params2);
					
					boosterBg.getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				} else {
					return false;
				}
			}
		});
	}
	public static void bringBoosterToFront(final GameMainActivity mActivity) {
		// Views are raised in array order, so later entries end above earlier ones that share a
		// parent. The ice is raised first and the booster buttons and counters last.
		PreventCheatingViewModel viewModel = new PreventCheatingViewModel();
		viewModel.boosterImgs[0] = mActivity.findViewById(R.id.freezeIce);
		viewModel.boosterImgs[1] = mActivity.findViewById(R.id.cameraLayout);
		viewModel.boosterImgs[2] = mActivity.findViewById(R.id.imageView13);
		viewModel.boosterImgs[3] = mActivity.findViewById(R.id.imageView11);
		viewModel.boosterImgs[4] = mActivity.findViewById(R.id.imageView12);
		viewModel.boosterImgs[5] = mActivity.findViewById(R.id.led);
		viewModel.boosterImgs[6] = mActivity.findViewById(R.id.redCicle);
		viewModel.boosterImgs[7] = mActivity.findViewById(R.id.shield_booster);
		viewModel.boosterImgs[8] = mActivity.findViewById(R.id.freeze_booster);
		viewModel.boosterImgs[9] = mActivity.findViewById(R.id.freezeCounter);
		viewModel.boosterImgs[10] = mActivity.findViewById(R.id.shield_counter);
		for (int i = 0; i < viewModel.boosterImgs.length; i++) {
			viewModel.boosterImgs[i].bringToFront();
		}
	}

	public static void restoreHierarchyView(GameMainActivity mActivity) {
		// Null entries are skipped in this array, but the three views raised after the loop must
		// exist. The main dialog layout is raised last and ends on top.
		PreventCheatingViewModel viewModel = new PreventCheatingViewModel();
		viewModel.boosterImgs[0] = mActivity.findViewById(R.id.imageView2); //sitting person, bkg1
		viewModel.boosterImgs[1] = mActivity.findViewById(R.id.myProgressView1); //bkg2
		viewModel.boosterImgs[2] = mActivity.findViewById(R.id.ringView1); //bkg3
		viewModel.boosterImgs[3] = mActivity.findViewById(R.id.angle_poiter); //bkg4 
		viewModel.boosterImgs[4] = mActivity.findViewById(R.id.spinner_pointer); //bkg5
		viewModel.boosterImgs[5] = mActivity.findViewById(R.id.stopwatch_img); //bkg6
		viewModel.boosterImgs[6] = mActivity.findViewById(R.id.time_seconds); //bkg7
		viewModel.boosterImgs[7] = mActivity.findViewById(R.id.time_seconds_bg); 
		viewModel.boosterImgs[8] = mActivity.findViewById(R.id.time_miliseconds);

		for (int i = 0; i < viewModel.boosterImgs.length; i++) {
			View item = viewModel.boosterImgs[i];
			if(item != null){
			   item.bringToFront();
			}
		}
		View v = mActivity.findViewById(R.id.count_down_time);
		v.bringToFront();
		View v2 = mActivity.findViewById(R.id.count_down_time_bg);
		v2.bringToFront();
		View v3 = mActivity.findViewById(R.id.main_dialog_layout);
		v3.bringToFront();

	}
	/**
	 * Cleanup media player instances. Call this in Activity's onDestroy method.
	 */
	public static void onDestroy() {
		// Does nothing when no freeze sound is held. freeze also calls it before starting a new
		// sound.
		if(underTheIceSound!=null){
			underTheIceSound.stop();
			SoundEffectsClass.releaseMediaPlayers(underTheIceSound);
			underTheIceSound = null;
		}
	}
}
