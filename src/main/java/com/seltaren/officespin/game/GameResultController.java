/*
 * Builds the end-of-game result screen. loadPodium first calls orderPlayers, which ranks players
 * by time with disqualified players last and finds the local player's position and record; every
 * later step reads those. It then inflates the duel or multiplayer layout, fills the ranking list,
 * sets the message and next button, computes the coin reward, and shows time and calories. The
 * podium animations run after a delay and read reward and mRanking, so onExit nulls mRanking and
 * the delayed duel code checks it. A static reference to the last players object makes sure one
 * game is credited and saved once.
 */
package com.seltaren.officespin.game;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.adapter.ResultListAdapter;
import com.seltaren.officespin.dialogs.DialogInteface;
import com.seltaren.officespin.dialogs.MainDialog;
import com.seltaren.officespin.engine.CoinsAnimation;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.ParseEngine;
import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.GameResultInterface;
import com.seltaren.officespin.model.PlayersModel;
import com.seltaren.officespin.model.RankingModel;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class GameResultController implements DialogInteface {

	private ArrayList<RankingModel> playersPodium = new ArrayList<RankingModel>();

	/**
	 * View id names for the first three podium images; showMultiPlayerPodium resolves them by
	 * name.
	 */
	private static final String[] imgTags = new String[] { "first", "second",
			"third" };
	/**
	 * Delay in milliseconds before the podium coin animation starts.
	 */
	private static final int animationStartOffset = 1000;
	/**
	 * Static, so it outlives the controller, and compared by reference with the players passed to
	 * loadPodium.
	 */
	private static PlayersModel creditedPlayers;
	private int mStake;
	private int mCalories;
	/**
	 * Stays -1 if the local id is not found; every switch on it then falls to its default or no
	 * case, which gives no reward and the shop message.
	 */
	private int myPos = -1;
	RankingModel mRanking = new RankingModel();

	public GameResultController() {

	}

	public void loadPodium(View root, PlayersModel players,
			ProfileHelper userProfile, int stake, int calories,
			GameResultInterface listener) {
		// Set global variables for later use.
		mStake = stake;
		mCalories = calories;

		ViewGroup layer = (ViewGroup) root.findViewById(R.id.profile_layer);
		LayoutInflater inflater = LayoutInflater.from(root.getContext());
		orderPlayers(players, userProfile.getPlayerId());
		// Three or more players get the multiplayer podium; one or two get the duel layout with
		// the white circle.
		if (GameHelper.getNumberOfPlayers() >= 3) {
			inflater.inflate(R.layout.multiplayer_game, layer, true);
			showMultiPlayerPodium(root, listener);

		} else {
			inflater.inflate(R.layout.dual_game, layer, true);
			listener.createWhiteCircle(layer);
			showDuelPodium(root, listener);
		}

		ResultListAdapter adapter = new ResultListAdapter(playersPodium,
				root.getContext(),myPos);
		ListView lv = (ListView) root.findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		showMessage((ViewGroup) root, listener);
		// Coming back from the shop shows the same game's result again: it is credited once.
		boolean credit = players != creditedPlayers;
		creditedPlayers = players;
		// Passing null still computes reward for display and the coin animation, but adds no
		// coins.
		addReward(credit ? userProfile : null);
		TextView time = (TextView) root.findViewById(R.id.time);
		if (mRanking.time <= 0) {
			time.setText("disq.");
		} else {
			time.setText(GameUtils.parseTime(mRanking.time));
		}
		TextView calori = (TextView) root.findViewById(R.id.calories);
		calori.setText(String.valueOf(mCalories));
		listener.createVideoPlayer(root);
		if (credit) {
			ParseEngine.saveHistory(root.getContext(), listener.getSavePref(), ParseEngine.MULTIPLAYER_GAME);
		}
	}

	/**
	 * The stake is turned into a pot for all players. With stake 100 and 4 players the pot is 400,
	 * paying 200, 120 and 80 to the first three places; with 3 players 300 pays 180 and 120; with
	 * 2 the winner takes 200. A disqualified player gets 0.
	 */
	public void addReward(ProfileHelper userProfile) {
		mStake = (mStake * GameHelper.getNumberOfPlayers());
		reward = 0;

		if (!mRanking.isDisqualified) {
			switch (GameHelper.getNumberOfPlayers()) {
			case 0:
			case 1:
				break;
			case 2:
				if (myPos == 0) {
					reward = (int) (mStake * 1);
				}
				break;
			case 3:
				switch (myPos) {
				case 0:
					reward = (int) (mStake * 0.60);
					break;
				case 1:
					reward = (int) (mStake * 0.40);
					break;
				}
				break;
			default:
				switch (myPos) {
				case 0:
					reward = (int) (mStake * 0.5);
					break;
				case 1:
					reward = (int) (mStake * 0.3);
					break;
				case 2:
					reward = (int) (mStake * 0.2);
					break;
				}
			}
			if (userProfile != null) {
				userProfile.addCoins(reward, true);
			}
		}
	}

	/**
	 * Reads the public fields P0 to P4 by reflection, skips null ones and appends HOST last,
	 * flagging anyone below the level's steps as disqualified. Any exception, such as a missing
	 * field or a null HOST, ends the method early with the podium partly built and myPos
	 * unchanged.
	 */
	public void orderPlayers(PlayersModel players, String myId) {
		playersPodium.clear();
		try {
			for (int i = 0; i < 5; i++) {
				String p = "P" + i;
				Field field = players.getClass().getField(p);
				RankingModel player = (RankingModel) field.get(players);
				if (player != null) {
					playersPodium.add(player);
					if (player.currentMove < GameHelper.getLevelSteps()) {
						player.isDisqualified = true;
					}
				}
			}
			if (players.HOST.currentMove < GameHelper.getLevelSteps()) {
				players.HOST.isDisqualified = true;
			}
			playersPodium.add(players.HOST);
			int length = playersPodium.size();

			// Warning: unoptimized code!
			for (int i = 0; i < length; i++) {
				for (int j = 1; j < (length - i); j++) {
					RankingModel pos1 = playersPodium.get(j - 1);
					RankingModel pos2 = playersPodium.get(j);
					if (pos1.time > pos2.time || pos1.isDisqualified) {
						if (pos2.isDisqualified == false) {
							RankingModel swap = pos1;
							playersPodium.set(j - 1, pos2);
							playersPodium.set(j, swap);
						}
					}
				}
			}
			for (int i = 0; i < playersPodium.size(); i++) {
				RankingModel player = playersPodium.get(i);
				// The id match ignores case; if several entries match, the last one wins.
				if (player.playerId.equalsIgnoreCase(myId)) {
					myPos = i;
					mRanking = player;
				}
			}

		} catch (Exception e) {
		}
	}

	public void showDuelPodium(final View parent,
			final GameResultInterface listener) {

		// The Handler runs the podium on the calling thread's looper 1000 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// The result was left (onExit) before the podium showed.
				if (mRanking == null) {
					return;
				}
				// load stars around white circle
				Animation anim = AnimationUtils.loadAnimation(
						parent.getContext(), R.anim.fade_in_and_scale);
				anim.setFillAfter(true);
				Animation rain = AnimationUtils.loadAnimation(
						parent.getContext(), R.anim.rain_drop);
				rain.setFillAfter(false);
				TextView position = (TextView) parent
						.findViewById(R.id.user_position);
				Utils.rotateView(position, -20);

				// A time of exactly zero or the isDisqualified flag shows a disqualification.
				if (mRanking.time == 0 || mRanking.isDisqualified) {
					placeString = "Disqualified!";
					position.setText(placeString);
				} else if (myPos == 0) {
					placeString = "1st place!";
					position.setText(placeString);
				} else {
					placeString = "2nd place!";
					position.setText(placeString);
				}
				View circle = parent.findViewById(R.id.white_cicle);
				position.startAnimation(anim);
				circle.startAnimation(rain);
				loadProfileImage(parent);
				listener.setTitle(placeString);
				// Coins fly from the profile image only when there is a reward.
				if (reward > 0) {
					View view = parent.findViewById(R.id.join_profile_img);
					colect((ViewGroup) parent, view);
				}
			}
		}, animationStartOffset);

	}

	public void loadProfileImage(View parent) {
		ImageView img = (ImageView) parent.findViewById(R.id.join_profile_img);
		// The profile image is loaded only for a logged-in user.
		if (MyProfile.isLogged()) {
			// set user profile image
			String url = MyProfile.getFacebookUrl();
			Utils.loadImageFromUrl(url, img);
		}
	}

	/**
	 * The placing star is set at once; only the coin animation waits for the delay.
	 */
	public void showMultiPlayerPodium(final View view,
			final GameResultInterface listener) {
		
		if (mRanking.isDisqualified) {
			placeString = "Disqualified!";
		} else{
			View place;
			switch (myPos) {
			case 0:
				place = view.findViewById(R.id.firstPlace);
				placeString = "1st place!";
				break;
			case 1:
				place = view.findViewById(R.id.secondPlace);
				placeString = "2nd place!";
				break;
			case 2:
				place = view.findViewById(R.id.thirdPlace);
				placeString = "3nd place!";
				break;
			default:
				place = null;
				placeString = "Loser!";
				break;
			}
			if (place != null) {
				place.setBackgroundResource(R.drawable.star);
				final View placeView = place;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if(reward>0){
							colect(((ViewGroup)view),placeView);
						}
					}
				}, animationStartOffset);
			}
		}
		listener.setTitle(placeString);

		String pPicUrl;
		int pic = 0;
		// Load profile images.
		int fotoSize = Math.min(imgTags.length, GameHelper.getNumberOfPlayers());// max possible images to display
		// When called from loadPodium there are at least 3 players, so this is 3. A podium with
		// fewer entries throws IndexOutOfBoundsException; it is logged and the loop goes on.
		for (int i = 0; i < fotoSize; i++) {
			try {
				String user_id = playersPodium.get(i).playerId;
				pPicUrl = "https://graph.facebook.com/" + user_id + "/picture";
				pic = view.getResources().getIdentifier(imgTags[i], "id",
						view.getContext().getPackageName());
				ImageView img = (ImageView) view.findViewById(pic);
				// A picture is fetched only when the URL passes the check and the id is longer
				// than six characters.
				if (ConnectionDetector.isURLValid(pPicUrl)
						&& user_id.length() > 6) {
					Utils.loadImageFromUrl(pPicUrl, img);
					Log.d("load image", pPicUrl);
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e("OFFICE SPIN", e.toString());
			} catch (Exception e) {
				Log.e("OFFICE SPIN", e.toString());
			}
		}
	}

	/**
	 * Set by the podium methods and passed to listener.setTitle.
	 */
	String placeString;

	public void showMessage(ViewGroup view,
			final GameResultInterface listener) {
		// set message
		TextView message = (TextView) view.findViewById(R.id.message);
		View nextBtn = view.findViewById(R.id.next);

		// Only first place gets a selected next button wired to onNext; every other position,
		// including -1, gets the shop button.
		switch (myPos) {
		case 0:
			message.setText(message.getContext().getResources()
					.getString(R.string.game_result_next));
			nextBtn.setSelected(true);
			nextBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onNext();
				}
			});
			break;

		default:
			message.setText(message.getContext().getResources()
					.getString(R.string.game_result_shop));
			nextBtn.setSelected(false);
			nextBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onShopClick();
				}
			});
			break;

		}
	}

	@Override
	public void init(Activity activity, View root,
			BaseActivityInterface callback, MainDialog d) {

	}

	/**
	 * Set by addReward and read later by the delayed podium code and colect.
	 */
	private int reward = 0;

	@Override
	public void onExit() {
		// After this, the delayed duel runnable sees a null mRanking and returns.
		if (playersPodium != null) {
			playersPodium.clear();
			playersPodium = null;
			mRanking =null;
		}

	}

	public void colect(final ViewGroup view, View sourceView) {
		final View destView = view.findViewById(R.id.coins);
		// One coin per 10 reward, so a reward of 200 throws 20 coins.
		int coinsCount = reward / 10;
		CoinsAnimation.CoinsAnimationInterface listener = new CoinsAnimation.CoinsAnimationInterface() {

			@Override
			public void coinReached(int number, int count) {
				TextView coinsTV = (TextView) view.findViewById(R.id.coins);
				if (number == count) {
					coinsTV.setText("+" + String.valueOf(reward));
				} else {
					// Division runs first: with reward 200, number 20 and count 5 the label shows
					// +50. The exact reward is shown only when number equals count.
					int temp = reward / number * count;
					coinsTV.setText("+" + String.valueOf(temp));
				}
			}

			@Override
			public void coinThrown(int number, int count) {

			}
		};
		// Both podiums use the result_duel settings, so GameHelper.CoinAnimationDetails must be
		// set before this runs.
		CoinsAnimation.startAnimation(true, sourceView, destView, view,
				coinsCount, GameHelper.CoinAnimationDetails.result_duel,
				listener);
	}

	public void setResults() {
		
	}

}
