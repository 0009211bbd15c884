/*
 * Awards 100 coins for a Facebook page like or a Twitter follow and, when the shop dialog is on
 * screen, animates coins flying to the shop counter. Each of the two check methods starts an
 * asynchronous check with a callback and then clears its shop click flag at once, before the
 * callback runs. The callbacks disable the matching shop button and call startCoinsAnimation,
 * which expects the 100 coins to be in the profile total already.
 */
package com.seltaren.officespin.engine;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.dialogs.MainDialog;
import com.seltaren.officespin.dialogs.ShopController;
import com.seltaren.officespin.game.GameHelper;
import com.seltaren.officespin.interfaces.FacebookLoadFeedInterface;
import com.seltaren.officespin.interfaces.TwitterTaskInterface;

public class UserLikesEngine {

	public static void checkFacebookLikes(final MainDialog mainDialog, final ProfileHelper profileHelper,
			final View mainView) {
		FacebookController.checkIfUserLikedPage(new FacebookLoadFeedInterface() {
			@Override
			public void loadFinished(boolean isSuccess) {
				if (isSuccess) {
					// The returned flag gates the animation below, but the like button is disabled
					// whether or not coins were added.
					boolean isAdded = FacebookController.add100CoinsLike(profileHelper);
					if (mainDialog != null) {
						mainDialog.getShopController().disableFacebookLikeBtn();
					}
					// Animates only when coins were actually added and the shop is showing.
					if (isAdded && mainDialog != null && mainDialog.isVisible() && (mainDialog.getDialogType() == MainDialog.DialogType.TYPE_SHOP)) {
						// dialog is visible in screen
						// Start the coins added animation
						View sourceView = mainView.findViewById(R.id.facebook_like);
						startCoinsAnimation(sourceView, mainDialog, profileHelper, mainView);
					}
				}
			}
		});
		ShopController.facebookLikeClick = false;
	}

	public static void getTwitterFollowers(final MainDialog mainDialog, final ProfileHelper profileHelper,
			final View mainView) {
		TwitterTaskInterface twitterLoadListener= new TwitterTaskInterface(){
			@Override
			public void loadFinished(int postExecuteFlag, boolean showResults) {
				// The saved twitter-like flag stops a second 100-coin award if the check reports
				// success again.
				if (showResults && !MyProfile.isTwitterLike()) {
					profileHelper.addCoins(100, true);

					MyProfile.setTwitterLike();
					mainDialog.getShopController().disableTwitterFollowBtn();
					// check again if the main dialog is visible and show
					// coins animation
					if (mainDialog.isVisible() && (mainDialog.getDialogType() == MainDialog.DialogType.TYPE_SHOP)) {
						View sourceView = mainView.findViewById(R.id.twitter_follow);
						startCoinsAnimation(sourceView, mainDialog, profileHelper, mainView);
					}
				}
			}
			
		};
		Twitter.getFollowers(twitterLoadListener);
		ShopController.twitterClick = false;
	}
	

	public static void startCoinsAnimation(View sourceView, final MainDialog mainDialog,
			final ProfileHelper profileHelper, final View mainView) {
		// Coins are added before the animation starts, so the counter begins 100 lower: a total of
		// 350 starts the display at 250.
		final int oldAmount = profileHelper.getUserCoins() - 100;
		View destView = mainView.findViewById(R.id.coins_shop);
		ViewGroup rootView = (ViewGroup) mainView.findViewById(R.id.shop_coins);
		int coinsCount = 10;
		CoinsAnimation.CoinsAnimationInterface listener = new CoinsAnimation.CoinsAnimationInterface() {

			@Override
			public void coinThrown(int number, int count) {

			}

			@Override
			public void coinReached(int number, int count) {
				if (number == count) {
					mainDialog.getShopController().refreshCoins();
				} else {
					TextView coinsNrTextView = (TextView) mainView.findViewById(R.id.coins_shop);
					// With number 10 and count 3 this shows oldAmount + 30; the division is
					// integer, so the last step refreshes the exact total instead.
					coinsNrTextView.setText(String.valueOf(oldAmount + (100 / number) * count));
				}

			}
		};
		CoinsAnimation.startAnimation(true, sourceView, destView, rootView, coinsCount,
				GameHelper.CoinAnimationDetails.shop_coins, listener);
	}
}
