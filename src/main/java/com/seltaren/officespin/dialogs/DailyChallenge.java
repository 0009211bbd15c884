/*
 * Drives the daily reward dialog, which offers either a fixed coin reward or a randomly generated
 * challenge game. init picks the challenge length and wires both buttons. It also fetches sponsor
 * JSON when online, or takes the default sponsor when offline, and posts a timeout runnable that
 * falls back to the default sponsor if loading takes too long. Both choices stamp the daily
 * challenge time and disable the daily button. collect closes the dialog through MainDialog after
 * its coin animation, while challenge launches GameMainActivity with the generated moves and
 * current sponsor. onExit removes the timeout, cancels the download and clears the held
 * references.
 */
package com.seltaren.officespin.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.CoinsAnimation;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.ParseEngine;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.game.GameHelper;
import com.seltaren.officespin.game.GameMainActivity;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.DownloadFileInterface;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.model.Move;
import com.seltaren.officespin.model.SponsorModel;
import com.seltaren.officespin.task.DownloadFileTask;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.ImageLoader;
import com.google.gson.Gson;

import java.util.Random;

public class DailyChallenge implements DialogInteface {
	private MainActivity mActivity;
	public static final int MAX_WAITING_TIME = 8000;
	public static final int CHALLENGE_COINS = 100;
	public static final int DAILY_COINS = 25;
	public static final int MAX_NUMBER_MOVES = 36;
	public static final int MIN_NUMBER_MOVES = 20;
	/**
	 * Static and rewritten by every init to a value from 20 to 35; createChallageMoves reads it,
	 * so moves built before any init get length 1.
	 */
	public static int nr_moves = 1;
	private MainDialog mMainDialog;
	SavePref mPref;
	private SponsorModel sponsor;
	private DownloadFileTask task;

	/**
	 * Credits DAILY_COINS and records the time before the animation starts, so the reward stands
	 * even if the dialog closes early; making the challenge button unclickable prevents taking
	 * both choices.
	 */
	public void collect() {
		mActivity.getUserProfile().addCoins(DAILY_COINS, true);
		MyProfile.setDailyChallengeTime(System.currentTimeMillis());
		View destView = mActivity.findViewById(R.id.collect_btn);
		View sourceView = mActivity.findViewById(R.id.daily_challenge_collect_icon);
		ViewGroup rootView = (ViewGroup) sourceView.getParent();
		// Only the number of animated coins; the amount credited is DAILY_COINS.
		int cointCount = 10;
		mActivity.findViewById(R.id.challange_btn).setClickable(false);
		disableDailyBtn();
		CoinsAnimation.CoinsAnimationInterface listener = new CoinsAnimation.CoinsAnimationInterface() {
			
			@Override
			public void coinThrown(int number, int count) {				
				
			}
			
			@Override
			public void coinReached(int number, int count) {
				// The dialog closes once the reported number equals the count.
				if (number == count) {
					exit();				
				}
				
			}
		};
		
		CoinsAnimation.startAnimation(true,sourceView,destView,rootView,cointCount,GameHelper.CoinAnimationDetails.daily_challenge,listener);
		ParseEngine.saveHistory(mActivity, mPref, ParseEngine.COLLECT_COINS);
	}

	/**
	 * Does nothing once onExit has cleared mActivity; sponsor is passed as it stands at tap time,
	 * whether or not the download has finished.
	 */
	public void challenge() {
		if (mActivity != null) {
			mActivity.showLoadingDialog(3000);
			MyProfile.setDailyChallengeTime(System.currentTimeMillis());
			disableDailyBtn();
			CityModel challange = createChallageMoves();
			Intent gameIntent = new Intent(mActivity, GameMainActivity.class);
			gameIntent.putExtra(MainActivity.KEY_GAME_TYPE, GameMainActivity.GAME_CHALLENGE);
			gameIntent.putExtra(MainActivity.KEY_GAME_CITY, challange);
			gameIntent.putExtra(MainActivity.KEY_SPONSOR, sponsor);
			mActivity.startActivity(gameIntent);
		}
	}

	/**
	 * Builds nr_moves moves, each with count 1 and an angle that is a nonzero multiple of 45.
	 */
	public CityModel createChallageMoves() {
		Random random = new Random();
		CityModel challange = new CityModel();
		challange.setName("Challage");

		Move[] moves = new Move[nr_moves];
		for (int i = 0; i < nr_moves; i++) {
			Move item = new Move();

			// nextInt(16) gives 0..15, so randomNr is -8..7 and angle is -360..315 in steps of 45,
			// e.g. 3 gives 135 and -8 gives -360; zero becomes 90, making 90 twice as likely as
			// other angles.
			int randomNr = random.nextInt(16) - 8;
			int angle = randomNr * 45;
			if (angle == 0) {
				angle = 90;
			}
			item.angle = angle;
			item.count = 1;
			moves[i] = item;
		}
		challange.setMoves(moves);

		return challange;
	}

	Handler handler = new Handler();
	/**
	 * Posted MAX_WAITING_TIME after the download starts; downloadComplete removes it, so it only
	 * runs for a slow download, taking the default sponsor if the loading view is still visible.
	 */
	private Runnable startLoadingTask = new Runnable() {

		@Override
		public void run() {

			View dlView = mActivity.findViewById(R.id.loadingDialog);
			if (dlView.getVisibility() == View.VISIBLE) {
				sponsor = mActivity.getDefaultSponsor();
				dlView.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void init(final Activity activity, final View view,
			BaseActivityInterface baseActivityInterface, MainDialog mainDialog) {
		mActivity = (MainActivity) activity;
		mMainDialog = mainDialog;
		mPref = mActivity.getSavedPref();
		// nextInt(16) + 20 gives 20..35; MAX_NUMBER_MOVES itself is never chosen.
		nr_moves = new Random().nextInt(MAX_NUMBER_MOVES - MIN_NUMBER_MOVES)+MIN_NUMBER_MOVES;
		DownloadFileInterface l = new DownloadFileInterface() {

			@Override
			public void downloadComplete(final String json,
					final Activity activity) {
				// A null parse result or any exception while parsing or drawing the logo falls
				// back to the default sponsor; both paths dismiss the loading dialog and cancel
				// the timeout runnable.
				try {
					Gson gson = new Gson();
					sponsor = gson.fromJson(json, SponsorModel.class);
					if (sponsor == null) {
						sponsor = mActivity.getDefaultSponsor();
					}

					setSponsorImg(view);
					mActivity.dismissLoadindDialog(true);
					if (handler != null) {
						handler.removeCallbacks(startLoadingTask);
					}

				} catch (Exception e) {
					sponsor = mActivity.getDefaultSponsor();
					mActivity.dismissLoadindDialog(true);
					if (handler != null) {
						handler.removeCallbacks(startLoadingTask);
					}
				}

			}
		};

		task = new DownloadFileTask(l, mActivity);
		if (ConnectionDetector.isConnectionToInternet(mActivity)) {
			
			mActivity.showLoadingDialog(5000);
			
			handler.postDelayed(startLoadingTask, MAX_WAITING_TIME);

			// The country code picks the sponsor path; a null or empty code uses the fixed code
			// RO.
			if (GameHelper.countryCode != null
					&& GameHelper.countryCode.length() > 0) {
				task.execute(new String[] { Constants.getServerUrl()
						+ "sponsors//" + GameHelper.countryCode });
			} else {
				task.execute(new String[] { Constants.getServerUrl() + "sponsors//"
						+ "RO" });
			}
		} else {
			// Offline, the default sponsor is set at once, with no loading dialog or timeout.
			sponsor = mActivity.getDefaultSponsor();
		}

		View collectBtn = mActivity.findViewById(R.id.collect_btn);
		collectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				SoundEffectsClass.playClickSound(v.getContext());
				collect();
				v.setClickable(false);
			}
		});

		View challangeBtn = mActivity.findViewById(R.id.challange_btn);
		challangeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				SoundEffectsClass.playClickSound(v.getContext());
				challenge();
			}
		});
	}

	public void exit() {
		if (mMainDialog != null) {
			mMainDialog.exit();
		}
	}

	public void disableDailyBtn() {
		View dailyChallegeBtn = mActivity
				.findViewById(R.id.daily_challange_btn);
		dailyChallegeBtn.setClickable(false);
		dailyChallegeBtn.clearAnimation();
		dailyChallegeBtn.setSelected(false);
	}

	public void setSponsorImg(final View v) {

		if (sponsor != null) {
			ImageView sponsorImg = (ImageView) v
					.findViewById(R.id.roundImageView1);
			// Strips the JPEG data URL prefix before Base64 decoding, then squares the bitmap and
			// scales it to 300 times Constants.getPixelDensity() per side, e.g. 600 by 600 at a
			// density of 2.
			String s = sponsor.logo.replaceAll("data:image\\/jpeg;base64,", "");
			byte[] data = Base64.decode(s, Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

			bmp = ImageLoader.createSquareBitmap(bmp);
			bmp = Bitmap
					.createScaledBitmap(bmp, (int) (300 * Constants
							.getPixelDensity()),
							(int) (300 * Constants.getPixelDensity()), true);

			// Image and margins are applied only when a bitmap was produced.
			if (sponsor != null && bmp != null) {
				sponsorImg.setImageBitmap(bmp);
				int padding = (int) v.getContext().getResources()
						.getDimension(R.dimen.profile_big_image_padding);
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) sponsorImg
						.getLayoutParams();
				param.setMargins(padding, padding, padding, padding);
			}
		}

	}

	/**
	 * Removes the pending timeout and cancels the download before clearing the references the
	 * dialog holds.
	 */
	@Override
	public void onExit() {
		if (handler != null) {
			handler.removeCallbacks(startLoadingTask);
		}
		task.cancel(true);
		mActivity = null;
		mMainDialog = null;
		handler = null;
		mPref = null;
		sponsor = null;

	}
}
