/*
 * Runs one full-screen dialog overlay inside the host activity: a shared frame with a title, a
 * close button and a content container whose child is swapped by each show method. A show method
 * records the dialog type, creates the matching DialogInteface controller (none for About),
 * inflates its layout into the container, sets the container margins, makes the frame visible with
 * a fade, calls the controller's init and reports onDialogOpen to the listener. exit reverses this
 * with a fade-out, reports onDialogClose, tears down the BLE link for the join-game dialog, resets
 * the type to NONE and calls the controller's onExit. The recorded type also decides which music
 * plays, what hideDialog may close and whether scan results reach the join-game controller.
 */
package com.seltaren.officespin.dialogs;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.officespin.BLE.BLEConnectionManager;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.game.ChallengeResult;
import com.seltaren.officespin.game.GameMainActivity;
import com.seltaren.officespin.game.GameResultController;
import com.seltaren.officespin.game.PracticeResult;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.GameResultInterface;
import com.seltaren.officespin.mapScreeen.StartPracticeScreen;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.model.PlayersModel;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.Fonts;
import com.seltaren.officespin.utils.MyAnimationUtils;

public class MainDialog {

	private View exit;
	private View main;
    private ViewGroup content;
	private TextView title;
	/**
	 * Makes centerExitButton adjust the margins only once, on the first pre-draw pass where the
	 * exit button has a measured width.
	 */
	private boolean exitImageCentered=false;
	/**
	 * Controller of the dialog on screen; showAbout sets it to null, and exit does not clear it,
	 * so the getters below still see the last controller after closing.
	 */
	private DialogInteface mCurrentDialog;
	/**
	 * Holds one of the DialogType constants; the starting value -1 equals DialogType.NONE.
	 */
	private int dialog_type=-1;
	private final static int FADE_TIME=400;
	/**
	 * Set true when the fade-out starts and false when it ends; exit does nothing while it is
	 * true, so repeated close requests do not run the teardown twice.
	 */
	private boolean isAnimating=false;
    /**
     * Last player returned by SoundEffectsClass; it is passed back on each start and paused by
     * stopMusic.
     */
    private MediaPlayer music;
    BaseActivityInterface mListener;

    /**
     * activity_type has no effect: every value reaches the default branch, so each instance runs
     * initUI and has all view fields resolved before any other method is called.
     */
    public MainDialog(Activity mActivity, int activity_type, BaseActivityInterface listener){
		mListener=listener;
	switch(activity_type) {
            default:
			initUI(mActivity);
	}
        		
	}
    
    public void initUI(Activity mActivity){
        main=mActivity.findViewById(R.id.main_dialog_layout);
        // A click listener makes the frame consume taps on its background, so they do not fall
        // through to views under the overlay.
        main.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		//supress default behavior
        	}
        });
        exit=main.findViewById(R.id.exit);
        // Default close action; showShop (from a result screen), showChallengeResult,
        // showGameResult and showPracticeResult install their own listener here instead.
        exit.setOnClickListener(new View.OnClickListener() {      	
	        @Override
	        public void onClick(View v) {
	        	exit();          
	        }
        });
        content=(ViewGroup)main.findViewById(R.id.container);
        // The title is looked up on the activity, not inside the frame, unlike exit and container.
        title=(TextView)mActivity.findViewById(R.id.title);
        title.setTypeface(Fonts.setAndyBold(mActivity));
        setBackground();
	}

	public void setBackground(){
		if (Constants.isLowMemory()){
            main.setBackgroundResource(R.drawable.game_shop_bg2_low_mem);
        }else{
            main.setBackgroundResource(R.drawable.game_shop_bg2);
        }
	}
	
	public void setTitle(String s){
		title.setText(s);
	}
	
	/**
	 * On the first pre-draw pass with a non-zero width, the exit button is pulled up and right by
	 * its own width and the title is pushed down by that width minus 10; for a 60 px button the
	 * exit margins become top -60 and right -60, and the title margin becomes -(-60+10) = 50. Each
	 * pass this listener sees returns false, which cancels that frame's draw; it removes itself
	 * after adjusting, so later frames draw normally.
	 */
	public void centerExitButton(){
		ViewTreeObserver vt=exit.getViewTreeObserver();
	    vt.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int width=exit.getWidth();
				if(!exitImageCentered && width>0){
					exitImageCentered=true;
					int margin=(width*-1);
					RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)exit.getLayoutParams();
					params.setMargins(0, margin, margin, 0);
					RelativeLayout.LayoutParams paramsTitle=(RelativeLayout.LayoutParams)title.getLayoutParams();
					int titleMargin=(margin+10);
					titleMargin*=-1;
					paramsTitle.setMargins(0, titleMargin, 0, 0);
					vt.removeOnPreDrawListener(this);
				}
				return false;
			}
		});
	}
	
	/**
	 * Shop content gets dialog_top_margin above and below while the side margins of the shared
	 * container are kept.
	 */
	public void showShop(Activity mActivity){
		dialog_type=DialogType.TYPE_SHOP;
		setTitle("SHOP");
		mCurrentDialog=new ShopController();
        content.removeAllViews();
		View shop=mActivity.getLayoutInflater().inflate(R.layout.shop,null);
		// Inflating with a null root drops the layout's own root parameters, so MATCH_PARENT is
		// set explicitly before the view is added to the container.
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		shop.setLayoutParams(params);
		content.addView(shop);
        main.setVisibility(View.VISIBLE);
        MyAnimationUtils.fadeInView(mActivity, main, FADE_TIME);
        RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)content.getLayoutParams();
        int top_margin=(int)mActivity.getResources().getDimension(R.dimen.dialog_top_margin);
        p.setMargins(p.leftMargin, top_margin, p.rightMargin, top_margin);
        // init receives the view that was just added, so the controller works on views already
        // attached to the frame.
        mCurrentDialog.init(mActivity,shop, mListener, this);
        // Opened from a game's result screen, the close button goes back to the result.
        if (mActivity instanceof GameResultInterface) {
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This path does not call exit, so the frame is not faded out or hidden here
                    // and onDialogClose is not sent; the result screen's onShopExit is called
                    // after the controller's onExit.
                    mCurrentDialog.onExit();
                    ((GameResultInterface) mActivity).onShopExit();
                }
            });
        }
        mListener.onDialogOpen();
	}
	
	/**
	 * Same sequence as the shop, but with the smaller dialog_small_top_padding above and below the
	 * content.
	 */
	public void showDailyChallange(MainActivity mActivity){
		dialog_type=DialogType.TYPE_DAILY_CHALLENGE;
        setTitle("Daily challenge");
		mCurrentDialog=new DailyChallenge();
        content.removeAllViews();
		View daily_challenge=mActivity.getLayoutInflater().inflate(R.layout.daily_challenge,null);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		daily_challenge.setLayoutParams(params);
		content.addView(daily_challenge);
        RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)content.getLayoutParams();
        int top_margin=(int)mActivity.getResources().getDimension(R.dimen.dialog_small_top_padding);
        p.setMargins(p.leftMargin, top_margin, p.rightMargin, top_margin);


        main.setVisibility(View.VISIBLE);
        MyAnimationUtils.fadeInView(mActivity, main, FADE_TIME);
        mCurrentDialog.init(mActivity,daily_challenge, mListener, this);
        mListener.onDialogOpen();
	}	
		
	/**
	 * After init the controller fills in the profile on the inflated view and starts scanning;
	 * scan hits reach it through refreshDeviceList only while this dialog is visible, and exit
	 * disconnects and closes the BLE service for this type.
	 */
	public void showJoinGameDialog(MainActivity mActivity){
		dialog_type=DialogType.TYPE_JOIN_GAME;
        setTitle("Join a game");
		mCurrentDialog=new JoinGameDialog();
        content.removeAllViews();
		View join_game=mActivity.getLayoutInflater().inflate(R.layout.join_game,null);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		join_game.setLayoutParams(params);
        RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)content.getLayoutParams();
        int top_margin=(int)mActivity.getResources().getDimension(R.dimen.dialog_small_top_padding);
        p.setMargins(p.leftMargin, top_margin, p.rightMargin, top_margin);
		content.addView(join_game);

        main.setVisibility(View.VISIBLE);
        MyAnimationUtils.fadeInView(mActivity, main, FADE_TIME);
		mCurrentDialog.init(mActivity,join_game, mListener, this);
        ((JoinGameDialog)mCurrentDialog).setProfile(join_game);
		((JoinGameDialog)mCurrentDialog).startScanning(mActivity);
        //Start the scan when shown
        mListener.onDialogOpen();
	}
	
	/**
	 * The container margins are not set here, so whatever the previous show method left on the
	 * shared container still applies.
	 */
	public void showChallengeResult(GameMainActivity mActivity, boolean winner, long game_time, long max_time){
		dialog_type=DialogType.TYPE_CHALLENGE_RESULT;
		if(winner){
            setTitle("Congratulations!");

        }else{
            setTitle("Loser!");
        }
		// The win flag, game time and maximum time are handed to the controller before init runs.
		mCurrentDialog=new ChallengeResult();
        content.removeAllViews();
		View challenge_result=mActivity.getLayoutInflater().inflate(R.layout.challenge_result,null);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		challenge_result.setLayoutParams(params);
		content.addView(challenge_result);

        main.setVisibility(View.VISIBLE);
        MyAnimationUtils.fadeInView(mActivity, main, FADE_TIME);
		((ChallengeResult)mCurrentDialog).setGameResults(winner, game_time, max_time);
		mCurrentDialog.init(mActivity,challenge_result, mListener, this);

        // Closing ends the game through the game activity after the controller's onExit, instead
        // of running exit.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentDialog.onExit();
                mActivity.closeGame();
            }
        });
        mListener.onDialogOpen();
	}
	
	/**
	 * Title is blanked, and the content gets lateral padding on both sides, no top margin and
	 * dialog_small_top_padding at the bottom; the frame fades in with duration 0 instead of
	 * FADE_TIME.
	 */
	public void showGameResult(GameMainActivity activity, PlayersModel players, ProfileHelper profile, int stake, int calories, GameResultInterface listener){
		dialog_type=DialogType.TYPE_GAME_RESULT;
		mCurrentDialog=new GameResultController();
		setTitle("");
        content.removeAllViews();
		View result=activity.getLayoutInflater().inflate(R.layout.game_result,null);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		result.setLayoutParams(params);
		content.addView(result);
        RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)content.getLayoutParams();
        int side_margin=(int)activity.getResources().getDimension(R.dimen.practice_result_Lateral_padding);
        int top_margin=(int)activity.getResources().getDimension(R.dimen.dialog_small_top_padding);
        p.setMargins(side_margin, 0, side_margin, top_margin);

        main.setVisibility(View.VISIBLE);
        MyAnimationUtils.fadeInView(result.getContext(), main, 0);
		// The podium is loaded only after init, using the players, profile, stake and calories
		// passed to this method.
		mCurrentDialog.init(activity, result, mListener, this);
		((GameResultController)mCurrentDialog).loadPodium(result, players, profile, stake, calories, listener);

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentDialog.onExit();
                activity.closeGame();
            }
        });
        mListener.onDialogOpen();
	}


    /**
     * city must be non-null, since its name becomes the title; it is given to the controller
     * before init.
     */
    public void showStartPracticeScreen(Activity activity, CityModel city){
        dialog_type=DialogType.TYPE_START_PRACTICE;
        mCurrentDialog=new StartPracticeScreen();
        ((StartPracticeScreen)mCurrentDialog).setCity(city);
        setTitle(city.getName());
        content.removeAllViews();
        View start_practice=activity.getLayoutInflater().inflate(R.layout.start_practice, null);
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        start_practice.setLayoutParams(params);
        RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)content.getLayoutParams();
        int top_margin=(int)activity.getResources().getDimension(R.dimen.start_practice_padding);
        p.setMargins(p.leftMargin, top_margin, p.rightMargin, top_margin);
        content.addView(start_practice);
        main.setVisibility(View.VISIBLE);
        MyAnimationUtils.fadeInView(start_practice.getContext(), main, 0);
        mCurrentDialog.init(activity, start_practice, mListener, this);
        mListener.onDialogOpen();
    }

    /**
     * saveToParse runs as soon as the controller exists, before any view is inflated; unlike the
     * other dialogs, init and showResult run before the frame is made visible.
     */
    public void showPracticeResult(GameMainActivity activity, GameResultInterface listener, int mCalories, long time, CityModel city){
        dialog_type=DialogType.TYPE_PRACTICE_RESULT;
        mCurrentDialog=new PracticeResult();
        ((PracticeResult)mCurrentDialog).saveToParse(time,city);
        content.removeAllViews();
        setTitle("Completed!");
        View practice_result=activity.getLayoutInflater().inflate(R.layout.practice_result,null);
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        practice_result.setLayoutParams(params);
        RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)content.getLayoutParams();
        int side_margin=(int)activity.getResources().getDimension(R.dimen.practice_result_Lateral_padding);
        int top_margin=(int)activity.getResources().getDimension(R.dimen.dialog_small_top_padding);
        p.setMargins(side_margin, 0, side_margin, top_margin);
        content.addView(practice_result);
        mCurrentDialog.init(activity, practice_result, mListener, this);
        ((PracticeResult)mCurrentDialog).showResult(practice_result, listener, mCalories, time);
        // The result listener draws its white circle into the inflated practice result view.
        listener.createWhiteCircle(practice_result);
        main.setVisibility(View.VISIBLE);
        MyAnimationUtils.fadeInView(practice_result.getContext(), main, 0);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentDialog.onExit();
                activity.closeGame();
            }
        });
        mListener.onDialogOpen();
    }
	
	/**
	 * No controller is created, so exit skips onExit and both controller getters return null while
	 * this dialog is the last one shown.
	 */
	public void showAbout(Activity mActivity){
		dialog_type=DialogType.TYPE_ABOUT;
		mCurrentDialog=null;
        content.removeAllViews();
		title.setText("About Office Spin");
		View about=mActivity.getLayoutInflater().inflate(R.layout.about,null);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		about.setLayoutParams(params);
		content.addView(about);

        main.setVisibility(View.VISIBLE);
        MyAnimationUtils.fadeInView(about.getContext(), main, 0);
        mListener.onDialogOpen();
	}
	
	/**
	 * Casting null succeeds, so this returns null when no controller exists; only a controller of
	 * another type throws, and then a new ShopController on which init has not been called is
	 * returned.
	 */
	public ShopController getShopController(){
		try{
			return (ShopController)mCurrentDialog;
		}catch(ClassCastException e){
			return new ShopController();
		}
	}


	/**
	 * onDialogClose is reported before the fade starts. The frame stays VISIBLE until the fade
	 * ends, so isVisible and onBackPressed still see it during the fade, while getDialogType
	 * already reports NONE.
	 */
	public void exit(){
        if(!isAnimating) {
            mListener.onDialogClose();
            Animation fade_out = AnimationUtils.loadAnimation(main.getContext(), R.anim.fade_out);
            fade_out.setDuration(FADE_TIME);
            main.startAnimation(fade_out);
            fade_out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    main.setVisibility(View.GONE);
                }
            });
            //Do onDialogClose actions(like disconnect from BLE);
            switch (dialog_type) {
                case DialogType.TYPE_JOIN_GAME:
                    BLEConnectionManager.getBleService().disconnect();
                    BLEConnectionManager.close(null);
                    break;
            }
            dialog_type = DialogType.NONE;
            if (mCurrentDialog != null) {
                mCurrentDialog.onExit();
            }
        }
	}
	
	
	/**
	 * Returns true when an open dialog consumed the back press, false so the caller can handle it
	 * otherwise.
	 */
	public boolean onBackPressed(){
		if(main.getVisibility()==View.VISIBLE){
			exit();
			return true;
		}else{
			return false;
		}
	}
	
	/*
	 * Hides the current dialog without the fade out animation
	 */
	public boolean hideDialog(boolean gameforceClose){
		// Hides without animation, onDialogClose, onExit or BLE teardown. The shop is never hidden
		// and returns false; join game is hidden only when gameforceClose is false; every other
		// type, including NONE, is hidden and returns true.
		switch(dialog_type){
            case DialogType.TYPE_SHOP:

			break;
            case DialogType.TYPE_JOIN_GAME:
			if(!gameforceClose){
				dialog_type = DialogType.NONE;
				main.setVisibility(View.GONE);
				return true;
			}
		break;
		default: 
			dialog_type = DialogType.NONE;
			main.setVisibility(View.GONE);
			return true;
		}
			return false;
	}

	public int getDialogType(){
		return dialog_type;
	}
	
	public void setDialogType(int type){
		dialog_type=type;
	}
		
	/**
	 * Forwards a scan result only while the frame is visible and the join-game dialog is recorded;
	 * if the cast throws, refreshed is never set to true, so false is returned.
	 */
	public boolean refreshDeviceList(BluetoothDevice device, int rssi, byte[] scanRecord, MainActivity activity){
        boolean refreshed=false;
        try{
            if(main.getVisibility()==View.VISIBLE && dialog_type==DialogType.TYPE_JOIN_GAME){
                ((JoinGameDialog)mCurrentDialog).refreshDeviceList(device, rssi, scanRecord, activity);
                refreshed=true;
            }else{
                refreshed=false;
            }
        }catch(ClassCastException e){
            
        }
        
        return refreshed;
	}
			

	
	/**
	 * Same rule as getShopController: null when no controller exists, and a new JoinGameDialog
	 * with no init or scan when the current controller has another type.
	 */
	public JoinGameDialog getJoinGameController(){
		try{
			return (JoinGameDialog)mCurrentDialog;
		}catch(ClassCastException e){
			return new JoinGameDialog();
		}
	}
	
	public boolean isVisible(){
		return main.getVisibility()==View.VISIBLE;
	}
	
	/**
	 * Values stored in dialog_type; NONE matches the field's starting value.
	 */
	public static class DialogType{
		public static final int NONE=-1;
		public static final int TYPE_SHOP=0;
		public static final int TYPE_DAILY_CHALLENGE=1;
		public static final int TYPE_CHALLENGE_RESULT=2;
		public static final int TYPE_JOIN_GAME=3;	
		public static final int TYPE_GAME_RESULT=4;
        public static final int TYPE_START_PRACTICE=5;
        public static final int TYPE_PRACTICE_RESULT=6;
        public static final int TYPE_ABOUT=7;
	}
	
	//Music
	public void playMusic(){
		// Music starts only for the daily challenge and join-game dialogs while visible; other
		// types leave the stored player untouched.
		if(isVisible()){
			switch(dialog_type){
				case DialogType.TYPE_DAILY_CHALLENGE:music=SoundEffectsClass.startDailyChallengeMusic(exit.getContext(), music);break;
				case DialogType.TYPE_JOIN_GAME: music=SoundEffectsClass.startJoinGameMusic(exit.getContext(), music);break;
			}
		}
	}
	
	/**
	 * Pauses the stored player, whichever dialog started it.
	 */
	public void stopMusic(){
		SoundEffectsClass.pauseMusic(music);
	}
	
	/**
	 * Returns the shared frame resolved in initUI.
	 */
	public View getMainView(){
		return main;
	}

    public View getContentView(){
        return content;
    }
}
