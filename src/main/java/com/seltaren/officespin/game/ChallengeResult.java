/*
 * Builds the result screen of a timed challenge as a dialog body, driven through the
 * DialogInteface callbacks. setGameResults must store the outcome and both times before init runs.
 * init then chooses the winner or loser layout, writes the player's time with its gap to the
 * limit, shows calories and saves the game to history. The winner path also credits 100 coins and
 * starts a coin animation one second later. When the activity has a sponsor, it shows the
 * sponsor's phrase and logo, wires the like and website buttons, and reports impressions and
 * clicks to the server.
 */
package com.seltaren.officespin.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.dialogs.DialogInteface;
import com.seltaren.officespin.dialogs.MainDialog;
import com.seltaren.officespin.engine.CoinsAnimation;
import com.seltaren.officespin.engine.ParseEngine;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.DownloadFileInterface;
import com.seltaren.officespin.model.SponsorModel;
import com.seltaren.officespin.task.DownloadFileTaskPost;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.TimeUtilities;
import com.seltaren.officespin.utils.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class ChallengeResult implements DialogInteface {

	/**
	 * Path segments naming the sponsor event that sendDataToServer reports: a like click, a
	 * website click or a page view.
	 */
	public static final String FACEBOOK = "fb";
	public static final String WEB = "web";
	public static final String IMPRESSION = "impression";
	private SponsorModel sponsor;
	private boolean  mIsWinner = false;
	/**
	 * Zero means setGameResults has not run yet; init checks this before using it.
	 */
	private long mGameTime = 0;
	private long mLimitTime = 0;

	public void showWinnerPage(final GameMainActivity mActivity, final View view) {
		
		ViewGroup parent = (ViewGroup) view.findViewById(R.id.challenge_layout);
		// Inflating with attach true puts the win layout inside challenge_layout at once, so later
		// findViewById calls on view can reach its children.
		mActivity.getLayoutInflater().inflate(R.layout.challenge_win, parent, true);
		SoundEffectsClass.playChallengeWinSound(mActivity);
		Handler handler = new Handler();
		// The coin animation starts one second after the page is built, but the 100 coins
		// themselves are credited right away below.
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	collect(view);
		    }
		}, 1000);
		mActivity.getUserProfile().addCoins(100,true);
		
		sponsor = mActivity.getSponsor();
		if (sponsor != null) {
			
			TextView resultPageRemarks = (TextView) view.findViewById(R.id.remarks);
			resultPageRemarks.setText(sponsor.catchPhrase);


			View facebookLike = view.findViewById(R.id.fb_like);
			facebookLike.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.openWebPage(sponsor.facebookPageUrl,mActivity);
					// A like click opens the sponsor's page and posts to the server URL plus
					// "sponsors//fb/" and the sponsor id; the website button does the same with
					// "web".
					sendDataToServer(Constants.getServerUrl()+"sponsors//"+FACEBOOK+"/"+sponsor.id, mActivity);
				}
			});
			View visitPage = view.findViewById(R.id.visit_webpage);
			visitPage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.openWebPage(sponsor.websiteUrl,mActivity);
					sendDataToServer(Constants.getServerUrl()+"sponsors//"+WEB+"/"+sponsor.id, mActivity);
				}
			});
			// An impression is reported each time a sponsored winner page is shown, before any
			// click.
			sendDataToServer(Constants.getServerUrl()+"sponsors//"+IMPRESSION+"/"+sponsor.id, mActivity);
			loadSponsorImg(view);
		}
	}
	public void showLoserPage(GameMainActivity activity, View view) {
		SoundEffectsClass.playChallengeFailSound(activity);
		ImageView gigi = (ImageView) view.findViewById(R.id.gigi);
		gigi.setImageResource(R.drawable.stewardess_lost);
		TextView resultPageRemarks = (TextView) view.findViewById(R.id.offered_by);
		resultPageRemarks.setText(activity.getResources().getString(R.string.challenge_failed));
	}
	/**
	 * Fire-and-forget POST with an empty parameter list; the empty callback means the server's
	 * reply is ignored.
	 */
	public void sendDataToServer(String url, Activity activity) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		DownloadFileTaskPost task = new DownloadFileTaskPost(new DownloadFileInterface() {
			
			@Override
			public void downloadComplete(String result,Activity activity) {
				// do nothing
			}
		}, activity, params);
		task.execute(url);
	}	
	public void loadSponsorImg(View parent) {
		if (sponsor != null && sponsor.logo!=null) {
			ImageView logo = (ImageView) parent.findViewById(R.id.sponsor_img);
			// Only a JPEG data-URI prefix is stripped, and the rest of the string is decoded as
			// Base64.
			String temp = sponsor.logo.replaceAll("data:image\\/jpeg;base64,", ""); 
			byte[] data = Base64.decode(temp, Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			// decodeByteArray returns null for bytes that are not an image, and the logo view then
			// keeps what it already showed.
			if (sponsor != null && bmp != null){
				logo.setImageBitmap(bmp);
			}
		}
	}
	public void collect(final View mainView) {
		
		View sourceView = mainView.findViewById(R.id.sponsor_img);
		View destView = mainView.findViewById(R.id.challenge_coins);
		// Number of coin images flown. The label still ends at +100 whatever this count is.
		int coinsCount = 10;//max_count
		ViewGroup rootView = (ViewGroup) destView.getParent();
		
		CoinsAnimation.CoinsAnimationInterface listener = new CoinsAnimation.CoinsAnimationInterface() {
			
			@Override
			public void coinThrown(int number, int count) {
			}
			
			@Override
			public void coinReached(int count, int number) {
				TextView coinsTV = (TextView) mainView.findViewById(R.id.challenge_coins);
				// The label grows as coins arrive. With count 10, coin 3 shows 100*3/10 = +30,
				// equal arguments show the full +100, and a count of 0 shows +0 instead of
				// dividing by zero.
				if(number == count){
					coinsTV.setText("+"+String.valueOf(100));
				}else{
					int temp = count == 0 ? 0 : 100*number/count;
					coinsTV.setText("+"+String.valueOf(temp));
				}
			}
		};
		
		CoinsAnimation.startAnimation(true, sourceView, destView, rootView, coinsCount,GameHelper.CoinAnimationDetails.result_daily_challenge, listener);
		
	}
	@Override
	public void init(Activity activity, View view,BaseActivityInterface listener, MainDialog mainDialog) {
		// A missing result only logs an error; the page is still built from the stored defaults.
		if (mGameTime < 1) {
			Log.e("OFFICE SPIN", "need to set game result. Call setGameResults method first");
		}
		GameMainActivity mActivity = ((GameMainActivity)activity);
		// This view is looked up on the activity, not on the dialog view.
		TextView time_result = (TextView) mActivity.findViewById(R.id.time_result);
		String sign = "-";
		// Only the absolute gap is kept, so the sign carries the meaning: "-" for a winner, "+" in
		// red for a loser.
		if (!mIsWinner) {
			showLoserPage(mActivity, view);
			time_result.setTextColor(mActivity.getResources().getColor(R.color.text_red));
			sign = "+";
		} else {
			showWinnerPage(mActivity, view);
		}
		
		// For example, a game time of 52000 against a limit of 60000 gives 8000, which appears in
		// parentheses after the sign and is formatted by TimeUtilities like the game time.
		long difference = Math.abs(mGameTime - mLimitTime);

		String userTime = new StringBuilder(String.valueOf(TimeUtilities.getMinSecMilisec(mGameTime,2))).append("(")
				.append(sign).append(TimeUtilities.getMinSecMilisec(difference,2)).append(")").toString();
		time_result.setText(userTime);
		TextView calories = (TextView) view.findViewById(R.id.calories);
		calories.setText(String.valueOf(mActivity.getCalories()));
		
		// History is saved on every init, for winners and losers alike, under the challenge game
		// type.
		ParseEngine.saveHistory(view.getContext(), listener.getSavePref(),ParseEngine.CHALLENGE_GAME);
		
	}
	/**
	 * 
	 * @param isWinner
	 * @param time - current time
	 * @param limitTime - limit time
	 */
	public void setGameResults(boolean isWinner, long time, long limitTime) {
		mIsWinner = isWinner;
		mGameTime = time;
		mLimitTime = limitTime;
	}
	@Override
	public void onExit() {
		
	}

}
