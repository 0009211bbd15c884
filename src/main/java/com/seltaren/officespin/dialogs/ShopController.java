/*
 * Runs the in-game shop dialog, which has a coins tab and a boosters tab and is wired up by init
 * from the services that the hosting activity supplies. Coin packs go through in-app billing, and
 * a success callback animates coins flying onto the balance label. Boosters go through a
 * confirmation dialog into buy, which charges the profile and animates the balance counting down.
 * checkCoins enables or disables the booster icons from the balance. The Facebook like and Twitter
 * follow buttons open the game's pages. init must run first because every other method reads the
 * views and services it stores, and onExit clears most of them.
 */
package com.seltaren.officespin.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.CoinsAnimation;
import com.seltaren.officespin.engine.CoinsAnimation.CoinsAnimationInterface;
import com.seltaren.officespin.engine.FacebookController;
import com.seltaren.officespin.engine.InAppBillingClass;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.engine.Twitter;
import static com.seltaren.officespin.game.GameHelper.CoinAnimationDetails;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.BuyCoinsListener;
import com.seltaren.officespin.interfaces.CloudActitvityInterface;
import com.seltaren.officespin.model.GunsModel;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.DialogUtils;
import com.seltaren.officespin.utils.Fonts;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.seltaren.officespin.utils.Utils;
import com.sromku.simple.fb.SimpleFacebook;

public class ShopController implements DialogInteface{

	/**
	 * Milliseconds passed to showLoadingDialog before the delayed Twitter follow attempt.
	 */
	public static final int LOADING_TIME = 2000;
	
	/**
	 * Static flags that each matching button's click sets to true; init resets both to false every
	 * time the shop opens.
	 */
	public static boolean facebookLikeClick = false;
	public static boolean twitterClick = false;
	
	private final static String TEXT_SHOP_COINS = "coins. Buy some more.";
	private final static String TEXT_SHOP_BOOSTERS = "coins. Use them wiselly.";
	private View coinsView;
	private View bootersView;
	private TextView text ;
	private TextView coins_btn ;
	private TextView boosters_btn;
	
	private Activity mActivity;
	ImageView seatExpander;
	ImageView freezeRay;
	ImageView shield;
	
	/**
	 * Cost of the booster most recently chosen in buy; the booster animation listener reads it on
	 * every callback, so buy assigns it before starting the animation.
	 */
	private int productValue =200; //default value
	private InAppBillingClass inAppBilling;
	private ProfileHelper userProfile;
	Twitter tw;
	private View mainView;
	/**
	 * Shared by the coin pack buttons and the Twitter button; delayClick clears it for 200 ms to
	 * drop repeated taps.
	 */
	private boolean clickable = true;
	public void showCoins(){
		
		// The selected state of the tab button is the guard, so tapping the tab that is already
		// active does nothing.
		if(!coins_btn.isSelected()){
			text.setText(TEXT_SHOP_COINS);
			coins_btn.setSelected(true);
			boosters_btn.setSelected(false);
			MyAnimationUtils.fadeOutView(mActivity, bootersView, 0);
			MyAnimationUtils.fadeInView(mActivity, coinsView, 0);
		}
	}
	
	public void showBoosters(){

		if(!boosters_btn.isSelected()){
			coins_btn.setSelected(false);
			boosters_btn.setSelected(true);
			// Refreshes the booster icons against the current balance before they fade in; this
			// needs initBuyBoosterButton to have run already.
			checkCoins();
			text.setText(TEXT_SHOP_BOOSTERS);
			MyAnimationUtils.fadeOutView(mActivity, coinsView, 0);
			MyAnimationUtils.fadeInView(mActivity, bootersView, 0);
		}
	}
	public void initBuyCoinsBtns(){
		
		View buy_500_coins = mainView.findViewById(R.id.coins_500);
		
		buy_500_coins.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickable){
					SoundEffectsClass.playClickSound(v.getContext());
					// Arguments are product id, source view, number of coins to animate and coins
					// granted: 5 flying coins for 500, 10 for 1500, 15 for 3000.
					buyCoins("500_coins",v, 5,500);
					delayClick();
				}
				
			}
		});
		
		View buy_1500_coins = mainView.findViewById(R.id.coins_1500);
		
		buy_1500_coins.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickable){
					SoundEffectsClass.playClickSound(v.getContext());
					buyCoins("1500_coins",v, 10,1500);
					delayClick();
				}
			}
		});
		
		View buy_3000_coins = mainView.findViewById(R.id.coins_3000);
		
		buy_3000_coins.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickable){
					SoundEffectsClass.playClickSound(v.getContext());
					buyCoins("3000_coins",v, 15,3000);
					delayClick();
				}
			}
		});
		
		
	}
	public void buyCoins(String productId, final View v, final int coinsCount, final int value){
		// Captured before the purchase so the animation can count up from the pre-purchase
		// balance.
		final int oldAmount =  userProfile.getUserCoins();
		// The listener is registered before buyProduct so that it is in place when billing reports
		// success.
		inAppBilling.setBuyCoinsListener(new BuyCoinsListener() {
			
			@Override
			public void succes() {

				final View destView = mainView.findViewById(R.id.coins_shop);
				final ViewGroup rootView = (ViewGroup) mainView.findViewById(R.id.shop_coins);
				CoinsAnimationInterface listener = new CoinsAnimationInterface() {
					@Override
					public void coinThrown(int number, int count) {
						
					}
					@Override
					public void coinReached(int number, int count) {
						// When number equals count the label is reset from the profile's real
						// balance. Otherwise it shows an interpolated value in integer arithmetic,
						// evaluated left to right: with value 1500, number 3 and count 10 this is
						// 1500/3*10 = 5000 added to oldAmount.
						if(number== count){
							refreshCoins();
						}else{
							TextView coinsNrTextView = (TextView) mainView.findViewById(R.id.coins_shop);
							coinsNrTextView.setText(String.valueOf(oldAmount+value/number*count));
						}
					}
				};
				
				CoinsAnimation.startAnimation(true, v, destView, rootView, coinsCount,CoinAnimationDetails.shop_coins,listener); 
				
			}
		});
		inAppBilling.buyProduct(productId,mActivity);
	}
	
	public void initBuyBoosterButton(){
		seatExpander = (ImageView) mainView.findViewById(R.id.seatsExpander);
		seatExpander.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				SoundEffectsClass.playClickSound(v.getContext());		
				// Each booster click only opens a confirmation; the purchase itself happens in buy
				// once the user accepts.
				showConfirmDialog(GunsModel.TYPE_SEAT_EXPANDER,"Seats Expander");
			}
		});
		
		freezeRay = (ImageView) mainView.findViewById(R.id.freeze_Ray);
		freezeRay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundEffectsClass.playClickSound(v.getContext());				
				showConfirmDialog(GunsModel.TYPE_FREEZE_RAY,"Freeze Ray");
			}
		});
		
		shield = (ImageView) mainView.findViewById(R.id.shield);
		shield.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundEffectsClass.playClickSound(v.getContext());				
				showConfirmDialog(GunsModel.TYPE_SHIELD,"Power Shield");
			}
		});
		
	}
	
	
	public void disableFacebookLikeBtn(){
		// Any exception from the lookup, the cast or the calls is swallowed, so the button is
		// simply left as it is.
		try{
			// Looked up in the activity rather than in mainView.
			ImageView facebookLikeBtn = (ImageView) mActivity.findViewById(R.id.facebook_like);
			facebookLikeBtn.setImageResource(R.drawable.facebook_gray_out);
			facebookLikeBtn.setClickable(false);
		}catch(Exception ex){
			
		}
	}
	
	public void disableTwitterFollowBtn(){
		try{
			ImageView twitterFollow = (ImageView) mActivity.findViewById(R.id.twitter_follow);
			twitterFollow.setImageResource(R.drawable.twitter_gray_out);
			twitterFollow.setClickable(false);
		}catch(Exception ex){
			
		}
	}
	
	SimpleFacebook.OnLoginListener facebookLoginListener = new SimpleFacebook.OnLoginListener() {
        
        @Override
        public void onFail(String reason) {
        	DialogUtils.showAlertDialog("Facebook", reason, mActivity);
        }
        
        @Override
        public void onException(Throwable throwable) {
        	DialogUtils.showAlertDialog("Facebook",throwable.toString(), mActivity);
        }

		@Override
		public void onThinking() {
			
		}

		@Override
		public void onNotAcceptingPermissions() {
			DialogUtils.showAlertDialog("Facebook","You must accept the facebook permissions", mActivity);
			ShopController.this.onLoginError();
		}

		// Opens the page only after a successful login started from the like button in init.
		@Override
		public void onLogin() {				
			Utils.openWebPage("https://www.facebook.com/examplegame", mActivity);
		}
    };
	
	public void checkCoins(){
		
		// A fixed 200-coin threshold: 199 coins disables all three boosters, while 200 or more
		// enables them. It must run after the click listeners are set, because setOnClickListener
		// makes a view clickable again.
		if(userProfile.getUserCoins() < 200){
			
			seatExpander.setSelected(true);
			seatExpander.setClickable(false);
			freezeRay.setSelected(true);
			freezeRay.setClickable(false);
			shield.setSelected(true);
			shield.setClickable(false);
		}else{
			seatExpander.setSelected(false);
			seatExpander.setClickable(true);
			freezeRay.setSelected(false);
			freezeRay.setClickable(true);
			shield.setSelected(false);
			shield.setClickable(true);
		}
			
	}
	
	
	
	private void onLoginError() {
		
	}

	public void showConfirmDialog(final int type,String name) {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.dialog_confirm, null);
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(dialogView);        
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText("Confirmation");
        
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setText("Are you sure you want to buy "+name+" ?");
        
        Button yesBtn = (Button) dialogView.findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				// Buys first and then dismisses; the No button only dismisses.
				buy(type);
				dialog.dismiss();
			}
		});
        Button noBtn = (Button) dialogView.findViewById(R.id.no_btn);
        noBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
			}
		});
        dialog.show();
	}
	

	public void buy(int type) {
		boolean succes = false;
		if(userProfile!= null){
			
			final int oldAmount =  userProfile.getUserCoins();
			final View source = mainView.findViewById(R.id.coins_shop);
			final ViewGroup rootView = (ViewGroup) mainView.findViewById(R.id.shop_coins);
			// Ten coins fly from the balance label to the booster's count label.
			final int coinsCount = 10;
			
			CoinsAnimationInterface listener = new CoinsAnimationInterface() {
				@Override
				public void coinReached(int number, int count) {
					
				}
				@Override
				public void coinThrown(int number, int count) {
					// Unlike buyCoins, this listener counts on coinThrown. With productValue 200,
					// number 4 and count 2 it shows oldAmount - 200/4*2 = oldAmount - 100, and it
					// reloads the real balance when number equals count.
					if(number== count){
						refreshCoins();
					}else{
						TextView coinsNrTextView = (TextView) mainView.findViewById(R.id.coins_shop);
						coinsNrTextView.setText(String.valueOf(oldAmount-productValue/number*count));
					}
				}
				
			};
			
			// type is the booster passed from showConfirmDialog. Any other value leaves
			// succes false and only re-runs checkCoins.
			switch(type){
			
				case GunsModel.TYPE_SEAT_EXPANDER: 
					// The seat expander starts no animation; the label is just reloaded from the
					// profile.
					succes = userProfile.buyGun(GunsModel.TYPE_SEAT_EXPANDER, GunsModel.seatExpanderCost,mActivity);
					productValue = GunsModel.seatExpanderCost;
					refreshCoins();
					break;
					
				case GunsModel.TYPE_FREEZE_RAY: 
					succes = userProfile.buyGun(GunsModel.TYPE_FREEZE_RAY, GunsModel.freezerayCost,mActivity);
					productValue = GunsModel.freezerayCost;
					View destinationView = mainView.findViewById(R.id.freeze_ray_text);
					// startAnimation receives the buyGun result, so a failed purchase still goes
					// through the animation call with false.
					CoinsAnimation.startAnimation(succes, source, destinationView, rootView, coinsCount,CoinAnimationDetails.boosters,listener); 
					break;
					
				case GunsModel.TYPE_SHIELD:					
					productValue = GunsModel.shieldCost;
					succes = userProfile.buyGun(GunsModel.TYPE_SHIELD, GunsModel.shieldCost,mActivity);					
					View destinationView1 = mainView.findViewById(R.id.shield_text);
					CoinsAnimation.startAnimation(succes, source, destinationView1, rootView, coinsCount,CoinAnimationDetails.boosters,listener); 
					break;
			}	
			// Only the shield and freeze ray counts are redrawn; these are the two labels the shop
			// shows.
			if(succes){
				
				TextView shield_text = (TextView) mainView.findViewById(R.id.shield_text);
				shield_text.setText(String.valueOf(MyProfile.getShield()));
				TextView freezeRay_text = (TextView) mainView.findViewById(R.id.freeze_ray_text);
				freezeRay_text.setText(String.valueOf(MyProfile.getFreezeRay()));
			}
			// Re-evaluated after every attempt, so spending below 200 coins disables the boosters
			// at once.
			checkCoins();
		}
	
	}
	
	public void refreshCoins(){
		// Skips the update when the view is missing or no longer attached to a parent, which can
		// happen when animation callbacks arrive after the shop has closed.
		if(mainView != null && mainView.getParent()!= null){
			 TextView coinsNrTextView = (TextView) mainView.findViewById(R.id.coins_shop);
			 coinsNrTextView.setText(String.valueOf(userProfile.getUserCoins()));
		}		
	}
	
	public void delayClick(){
		clickable = false;
		// The Handler is tied to the calling thread's looper, so the flag is reset on the same
		// (UI) thread after 200 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				clickable = true;
			}
		}, 200);
	}

	@Override
	public void init(Activity activity, View view, BaseActivityInterface inputController, MainDialog mainDialog) {
		this.mActivity = activity;
		// With a null controller nothing is set up, and every later call that touches the views or
		// services would fail.
		if(inputController!= null){
			this.inAppBilling =  inputController.getInAppBillingControler();
			userProfile = inputController.getUserProfile();
			tw = inputController.getTwitterController();
			facebookLikeClick = false;
			twitterClick = false;
			this.mainView = view;
			// Shows the balance before the tabs are built; the guard in refreshCoins makes this a
			// no-op if the view is not yet attached.
			refreshCoins();

			coins_btn = (TextView) mainView.findViewById(R.id.buy_coins_button);
			coins_btn.setTypeface(Fonts.setAndyBold(mActivity));
			coins_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					SoundEffectsClass.playClickSound(v.getContext());
					showCoins();
				}
			});

			boosters_btn = (TextView) mainView.findViewById(R.id.buy_booster_button);
			boosters_btn.setTypeface(Fonts.setAndyBold(mActivity));
			boosters_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					SoundEffectsClass.playClickSound(v.getContext());
					showBoosters();
				}
			});

			coinsView = mainView.findViewById(R.id.shop_C);
			bootersView = mainView.findViewById(R.id.shop_B);
			text = (TextView) mainView.findViewById(R.id.textView2);

			TextView shield_text = (TextView) mainView.findViewById(R.id.shield_text);
			shield_text.setText(String.valueOf(MyProfile.getShield()));
			TextView freezeRay_text = (TextView) mainView.findViewById(R.id.freeze_ray_text);
			freezeRay_text.setText(String.valueOf(MyProfile.getFreezeRay()));
			
			// Selects the coins tab as the initial state, because both tab buttons start
			// unselected.
			showCoins();
			initBuyCoinsBtns();
			initBuyBoosterButton();
			
			// Taken from the activity's hierarchy, while the Twitter button below is taken from
			// the shop view.
			ImageView facebookLikeBtn = (ImageView) mActivity.findViewById(R.id.facebook_like);			
			if(MyProfile.isFacebookLike()){
				disableFacebookLikeBtn();
			}else{
				facebookLikeBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With no connection a message is shown and the flag is left unset.
						if(!ConnectionDetector.isConnectionToInternet(v.getContext())){
							Constants.showNoInternetMessage(v.getContext());
							return;
						}
						facebookLikeClick = true;
						// An existing session opens the page directly; otherwise login runs first,
						// and facebookLoginListener.onLogin opens the page.
						if(SimpleFacebook.getInstance().isLogin()){
							String url = "https://www.facebook.com/examplegame";
							Utils.openWebPage(url, mActivity);
						}else{
							FacebookController.logIn(facebookLoginListener,mActivity);
						}
							
					}
				});
			}
			
			
			final View twitterLike = view.findViewById(R.id.twitter_follow);
			
			if(MyProfile.isTwitterLike()){
				disableTwitterFollowBtn();
			}else{
				twitterLike.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(clickable){																								
							twitterClick = true;
							if(Twitter.isTwitterLoggedInAlready()){
								// Tries a direct view intent first and falls back to openWebPage
								// when follow reports false.
								if(!follow(mActivity)){
									String url = "https://twitter.com/ExampleGame";
									Utils.openWebPage(url, mActivity);
								}
							}else{
								((CloudActitvityInterface)mActivity).showLoadingDialog(LOADING_TIME);
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Twitter.follow(mActivity);
									}
								}, 300);					
							}
					}
					// Runs on every tap, whether or not it was accepted, and schedules another
					// reset of clickable.
					delayClick();
					}
				});
			}
			
			checkCoins();
		}
	}

	@Override
	public void onExit() {
		// mainView, mActivity and the static flags are not cleared here.
		this.coinsView =null;
		this.bootersView = null;
		this.text = null;
		this.coins_btn = null;
		this.boosters_btn = null;
		this.inAppBilling = null;
		this.tw = null;
		userProfile = null;
		seatExpander = null;
		freezeRay = null;
		shield = null;
		
	}
	/**
	 * Returns true only if startActivity returned normally; any exception, such as no activity
	 * being able to handle the link, gives false.
	 */
	public boolean follow(Activity activity){
		boolean result = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://twitter.com/ExampleGame"));
			activity.startActivity(intent);
			result = true;
		} catch (Exception e) {
			
		}
		return result;
	}
}
