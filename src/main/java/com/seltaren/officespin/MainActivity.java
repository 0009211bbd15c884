/*
 * Runs the game's home screen: it loads the saved profile, binds the Bluetooth LE service and, on
 * the first window focus change, runs a splash task that builds the controllers and removes the
 * splash once loading and Facebook data are ready, or after five seconds. A broadcast receiver
 * follows the GATT connection: after services are discovered it enables notifications on several
 * characteristics at staggered delays, sends the player id and counts failed pings. Incoming
 * chunks are buffered by processData between start and end markers, parsed as JSON, and may launch
 * GameMainActivity through startGame. Music switches between the home screen and dialogs on open,
 * close, pause and resume, and the profile is saved on every pause.
 */
package com.seltaren.officespin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.BLE.BLEConnectionManager;
import com.seltaren.officespin.BLE.BleService;
import com.seltaren.officespin.dialogs.JoinGameDialog;
import com.seltaren.officespin.dialogs.MainDialog;
import com.seltaren.officespin.dialogs.ShopController;
import com.seltaren.officespin.engine.ButtonsResize;
import com.seltaren.officespin.engine.CoinsAnimation;
import com.seltaren.officespin.engine.FacebookController;
import com.seltaren.officespin.engine.HomeScreenUI;
import com.seltaren.officespin.engine.InAppBillingClass;
import com.seltaren.officespin.engine.MainScreenTutorial;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.OfiiceSpinClouds;
import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.engine.SettingsController;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.engine.Twitter;
import com.seltaren.officespin.engine.UserLikesEngine;
import com.seltaren.officespin.game.GameHelper;
import com.seltaren.officespin.game.GameMainActivity;
import com.seltaren.officespin.game.GameTutorial;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.GetLocationListener;
import com.seltaren.officespin.interfaces.LoadFileInterface;
import com.seltaren.officespin.interfaces.onStartScanningInterface;
import com.seltaren.officespin.mapScreeen.CitiesManager;
import com.seltaren.officespin.mapScreeen.GPSHelper;
import com.seltaren.officespin.mapScreeen.MapActivity;
import com.seltaren.officespin.mapScreeen.MapDecorations;
import com.seltaren.officespin.model.ActivityType;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.model.CoinsAnimationModel;
import com.seltaren.officespin.model.SponsorModel;
import com.seltaren.officespin.model.SponsorsParser;
import com.seltaren.officespin.model.StartGameModel;
import com.seltaren.officespin.task.LoadFileTask;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.DialogUtils;
import com.seltaren.officespin.utils.UserUtils;
import com.seltaren.officespin.utils.Utils;
import com.seltaren.officespin.widget.popup.QuickAction;
import com.facebook.AppEventsLogger;
import com.google.gson.Gson;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import twitter4j.auth.AccessToken;

/**
 * Home screen activity; it also serves as the BaseActivityInterface that dialogs call back for
 * music, preferences and the billing and Twitter controllers.
 */
public class MainActivity extends CloudBaseActivity implements
		BaseActivityInterface {
    /**
     * Extra keys under which startGame passes the join game type, the selected city and the wager
     * to GameMainActivity.
     */
    public static final String KEY_GAME_TYPE = "type";
    public static final String KEY_GAME_CITY = "city";
    public static final String KEY_STAKE = "stake";

	public static final int GAME_ACTIVITY_GAME_FINISHED = 33;
	/**
	 * Request code checked in onActivityResult; under it, the force-close result code just breaks
	 * out with no further action.
	 */
	public static final int GAME_ACTIVITY_REQUEST_CODE_OK = 43;
	public static final int GAME_ACTIVITY_FORCE_CLOSE = 23;
	public static final String EXIT = "exit";

	private InAppBillingClass inAppBilling;
	private FacebookController facebookController;
	private ButtonsResize buttonsResize;
	private OfiiceSpinClouds cloudsAnimation;
	private HomeScreenUI officeSpinButtons;
	MainDialog mainDialog;
	private SettingsController settingsController;
	public static final String KEY_SPONSOR = "sponsor";
	/**
	 * Milliseconds after window attachment before removeSplashScreen(true) removes the splash
	 * whether or not loading has finished.
	 */
	private static final int MAX_SPLASH_TIME = 5000;
	/**
	 * Repeat period of checkDateTask: 10 seconds.
	 */
	public static final int CHECK_PERIODICAL_TIME = 1000 * 10; 
	/**
	 * Set by the splash task once the controllers exist; without forcing, removeSplashScreen needs
	 * this and Facebook data to be ready.
	 */
	private boolean loadComplete = false;
	/**
	 * While true, each data broadcast also writes the player id to the join characteristic.
	 * countSendName counts up to 3 and the write that finds it at 3 clears the flag, so four
	 * writes in all: counts 0, 1, 2 and 3.
	 */
	private boolean writePlayerId = false;
	private int countSendName = 0;
	/**
	 * True from onCreate until the first focus change starts the splash task, so the task runs
	 * once per activity creation.
	 */
	private boolean onAppStart;
	ViewGroup mainView;
	/**
	 * One day in milliseconds (86,400,000), the wait before the daily challenge button re-arms;
	 * onCreate cuts it to 1000 ms in debug builds.
	 */
	long difference_day = 24 * 60 * 60 * 1000;

	/**
	 * Buffer for BLE chunks received between the start and end markers; see processData.
	 */
	private String mBleMessage = "";
	/**
	 * Spacing of the post-discovery steps: notifications enabled at 0, 300, 600 and 900 ms, then
	 * the first ping at 1200 ms.
	 */
	public static final int NOTIFY_DELAY = 300;
	private int joinGameType = 0;
	/**
	 * Device address used when the Bluetooth enable request returns with
	 * REQUEST_ENABLE_AND_CONNECT.
	 */
	public String bleDeviceAddress = null;
	/**
	 * Reset only when services are discovered and never on a successful ping, so any three failed
	 * pings since then trigger onDisconnect.
	 */
	public int pingFailCounter = 0;
	/**
	 * Stops startGame launching twice; onResume clears it, and onPause compares it with BLE
	 * availability to decide on unregistering the receiver.
	 */
	private boolean gameStarted = false;
	/**
	 * Filled from sponsors.xml by loadDefaultSponsors; getDefaultSponsor returns the first entry.
	 */
	private ArrayList<SponsorModel> sponsorsList = new ArrayList<SponsorModel>();
	/**
	 * Main screen MediaPlayer; SoundEffectsClass calls receive it and startMusic replaces it with
	 * the player they return.
	 */
	private MediaPlayer music = null;
	private boolean isTutorialVisible = false;
	/**
	 * Read from the game's return intent in onNewIntent and handed to mainDialog.hideDialog.
	 */
	private boolean gameForcedToClose = false;
	/**
	 * Wager from the last parsed start message, passed to the game as KEY_STAKE.
	 */
	private int stake;

	/**
	 * Stores the bound BleService in BLEConnectionManager's static state when bound and calls
	 * disconnect when the binding is lost, so BLEService() works only while bound.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder rawBinder) {
			BLEConnectionManager
					.setBleService(((BleService.LocalBinder) rawBinder)
							.getService());
		}

		@Override
		public void onServiceDisconnected(final ComponentName classname) {
			BLEConnectionManager.disconnect();
		}
	};

	/**
	 * Registered in onResume when BLE is available; since it is registered without a handler,
	 * onReceive runs on the main thread, which the Handler below and the view lookups rely on.
	 */
	public BroadcastReceiver mGattReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.e("service on receive", action);
			// A GATT connection only starts service discovery; the rest of the setup waits for the
			// services-discovered broadcast.
			if (BleService.ACTION_GATT_CONNECTED.equals(action)) {

				Log.d("OFFICE SPIN", "is connected");
				BLEConnectionManager.getBleService().discoverServices();

			} else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
				onDisconnect();
			} else if (BleService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				// Enables notifications one characteristic per step, each step posted NOTIFY_DELAY
				// later than the one before, and ends with the first ping.
				pingFailCounter = 0;
				BLEService().notify(true, BLEConnectionManager.service,
						BLEConnectionManager.characteristic_players);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BLEService().notify(
								true,
								BLEConnectionManager.service,
								BLEConnectionManager.characteristic_game);
					}
				}, NOTIFY_DELAY);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The connected button state and tooltip are shown only if the link is
						// still up 600 ms after discovery; ranking notifications are enabled in
						// the same step.
						if (BLEService().connectionState == BluetoothProfile.STATE_CONNECTED) {
							ImageView join_server = (ImageView) findViewById(R.id.join_server);

							JoinGameDialog.setConnectButtonState(
									JoinGameDialog.STATE_CONNECTED,
									join_server);
							if (BLEService().connectionState == BluetoothProfile.STATE_CONNECTED) {
								showToolTip(
										join_server,
										getResources().getString(
												R.string.tooltip_connected));
							}
							BLEService().notify(
									true,
									BLEConnectionManager.service,
									BLEConnectionManager.characteristic_ranking);
						}
					}
				}, NOTIFY_DELAY * 2);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BLEService().notify(
								true,
								BLEConnectionManager.service,
								BLEConnectionManager.characteristic_weapon_broadcast);
					}
				}, NOTIFY_DELAY * 3);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BLEConnectionManager.ping();
					}
				}, NOTIFY_DELAY * 4);

				// Starts the player id writes that the next data broadcasts carry out.
				writePlayerId = true;
				countSendName = 0;

			} else if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {

				// Each chunk goes to processData first; the player id write that follows happens
				// whether or not the chunk completed a message.
				String characteristicId = intent
						.getStringExtra(BleService.EXTRA_CHARACTERISTIC_UUID);
				String result = intent.getStringExtra(BleService.EXTRA_TEXT);
				processData(result, characteristicId);

				if (writePlayerId) {
					BLEService().writeCharacteristics(
							BLEConnectionManager.service,
							UUID.fromString(BLEConnectionManager.CHARACTERISTIC_JOIN),
							MyProfile.getPlayerId(), false);
					// The loading dialog is dismissed on every player id write, so the first data
					// after discovery closes it.
					dismissLoadindDialog(true);

					if (countSendName < 3) {
						countSendName++;
					} else {
						writePlayerId = false;
					}
				}
			} else if (BleService.ACTION_GATT_PING.equals(action)) {
				// A ping broadcast without the success extra counts as a failure, because the
				// default is false.
				boolean succes = intent.getBooleanExtra(BleService.EXTRA_SUCCES, false);
				if (!succes) {
					pingFailCounter++;
					if (pingFailCounter >= 3) {
						onDisconnect();
					}
				}
			}
		}
	};

	/**
	 * Checks the daily challenge and reposts itself every 10 seconds until the activity is
	 * finishing or onDestroy has set handler to null.
	 */
	private Runnable checkDateTask = new Runnable() {
		@Override
		public void run() {
			Log.d("OFFICE SPIN", "check date");
			animateDailyChallengeButton();
			if (!MainActivity.this.isFinishing()) {
				if (MainActivity.this.handler != null) {
					MainActivity.this.handler.postDelayed(this,
							CHECK_PERIODICAL_TIME);
				}
			}
		}
	};

	/**
	 * Loads the local profile before anything reads it, then builds the layout and binds the BLE
	 * service; controllers are created later by the splash task.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		// The 1-second debug value lets the daily challenge re-arm almost at once.
		if (UserUtils.isInDebug()) {
			difference_day = 1000;
		}
		MyProfile.loadProfileLocal(getSavedPref());

		// Sign-in is started only when online and not already logged in.
		if (ConnectionDetector.isConnectionToInternet(this)
				&& !isLogged()) {
			beginUserInitiatedSignIn();
		}
		Constants.getScreenDetails(this);
		Constants.getMemoryDetails(this);
		Utils.preventDimming(this);
		Utils.overrideTransition(this);
		// The layout must be set before setBackground and the resize calls look up views.
		setContentView(R.layout.activity_main);
		onAppStart = true;
		mainView = ((ViewGroup) findViewById(R.id.homeRootView));
		setBackground();
		ButtonsResize.tranformRatioAspect(mainView);
		buttonsResize = new ButtonsResize();
		buttonsResize.calcMainButtonMargins(this);
		buttonsResize.profileImageResize(this);

		profileHelper = new ProfileHelper(this, this);
		inAppBilling = new InAppBillingClass(getUserProfile());
		inAppBilling.startInAppBillingConnection(this);
		
		CitiesManager.loadCities(this);
		GameTutorial.loadGameTutorialJson(this);

		// BIND_AUTO_CREATE creates the service if needed; the binder arrives in
		// serviceConnection.onServiceConnected.
		if (BLEConnectionManager.checkBLE(this)) {
			Intent gattServiceIntent = new Intent(this, BleService.class);
			bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		
		MapDecorations.loadDecorations(this);
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}

	/**
	 * Drops the BLE link, resets the join button to its join-available state, closes any tooltip
	 * and, if the join dialog is showing, refreshes its device list.
	 */
	public void onDisconnect() {
		Log.d("OFFICE SPIN", "disconnected");
		dismissLoadindDialog(true);
		BLEConnectionManager.disconnect();
		ImageView join_server = (ImageView) findViewById(R.id.join_server);
		JoinGameDialog.setConnectButtonState(JoinGameDialog.STATE_JOIN_AVAILABLE,
				join_server);
		closeToolTip();
		
		// The join dialog is the one whose list is refreshed after a disconnect.
		if(mainDialog.isVisible() && mainDialog.getDialogType()==MainDialog.DialogType.TYPE_JOIN_GAME){
			mainDialog.getJoinGameController().refreshCompleteList(this,false);
		}
	}

	/**
	 * The click listener reads mainDialog when tapped, and createControllers runs right after this
	 * in the splash task.
	 */
	public void initUiElem() {
		View add_coins = findViewById(R.id.add_coins);
		add_coins.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainDialog.showShop(MainActivity.this);
			}
		});
	}

	/**
	 * Handles the return from the game: the force-closed flag is read, the extras are cleared so
	 * they are not processed again, and the static disconnect flag is shown once and then cleared.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle extra = intent.getExtras();

		if ((extra != null) && mainDialog != null) {
			gameForcedToClose = extra.getBoolean(GameMainActivity.EXTRA_FORCE_CLOSED);
			extra.clear();
			mainDialog.hideDialog(gameForcedToClose);
			if(GameHelper.disconnectGame){
				DialogUtils.showConfirmDialog(getResources().getString(R.string.disconnected_title),getResources().getString(R.string.disconnected_text),this,null);
				GameHelper.disconnectGame = false;
			}
			super.onNewIntent(intent);
		}

	}

	/**
	 * The first focus change after creation, gained or lost, starts the splash task.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if ((this.onAppStart)) {
			SplashScreen task = new SplashScreen();
			task.execute();
			onAppStart = false;
		}

	}

	/**
	 * removeSplashScreen(true) skips the readiness check; if the splash was already removed,
	 * findViewById returns null and the call does nothing.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeSplashScreen(true);
			}
		}, MAX_SPLASH_TIME);
	}

	/**
	 * Clearing gameStarted here lets a new game be started after returning from one.
	 */
	@Override
	public void onResume() {

		AppEventsLogger.activateApp(this,
				getResources().getString(R.string.app_id));
		gameStarted = false;
		if (BLEConnectionManager.checkBLE(this)) {
			registerReceiver(mGattReceiver,
					BLEConnectionManager.makeGattUpdateIntentFilter());
		}

		super.onResume();
		// The Facebook like and Twitter follow checks run only when the shop has flagged that the
		// user tapped those actions.
		if (facebookController != null) {
			facebookController.refreshFacebookLoginBtnState();
			if(ShopController.facebookLikeClick){
				UserLikesEngine.checkFacebookLikes(mainDialog, profileHelper,
						mainView);
			}
			facebookController.setProfile();
		}
		if (officeSpinButtons != null) {
			if(ShopController.twitterClick){
				UserLikesEngine.getTwitterFollowers(mainDialog, profileHelper,
					mainView);
			}
		}

		if (mainDialog != null) {
			// If a dialog other than the shop is open on resume, its music plays instead of the main
			// screen music.
			if (mainDialog.isVisible()
					&& mainDialog.getDialogType() != MainDialog.DialogType.TYPE_SHOP) {
				mainDialog.playMusic();
			} else {
				startMusic();
			}

		}

		// Refreshes the coin display in case coins changed while the activity was paused.
		profileHelper.showUserCoins();
		
		GameHelper.disconnectGame = false;
		
	}

	/**
	 * Stops both music sources, then saves the profile locally every time and to the cloud only
	 * when the client is connected.
	 */
	@Override
	public void onPause() {
		stopMusic();
		if (mainDialog != null) {
			mainDialog.stopMusic();
		}
		MyProfile.SaveLocal(getSavedPref());
		Log.d("OFFICE SPIN", "Save local");
		if (getClientID().isConnected()) {
			MyProfile.saveToClound(getClientID());
			Log.d("OFFICE SPIN", "Save to cloud");
		} else {
			Log.e("OFFICE SPIN", "fail to save in the cloud");
		}
		// With BLE available, a started game means processData already unregistered the receiver
		// before startGame, so here it is unregistered only when no game has started.
		if (BLEConnectionManager.checkBLE(this) != gameStarted) {
			unregisterReceiver(mGattReceiver);
		}

		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both of these request codes are handed to ParseFacebookUtils; they also reach the switch
		// default, so FacebookController sees them as well.
		if (requestCode == 64206) {
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
		}
		
		if (requestCode == 32665) {
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
		}
		
		switch (requestCode) {

		case GAME_ACTIVITY_REQUEST_CODE_OK:
			switch (resultCode) {
			case GAME_ACTIVITY_FORCE_CLOSE:
				break;
			}
			break;
		case Twitter.ACTIVITY_RESULT:
			// Both Twitter request codes store the token; only the share login also publishes on
			// Twitter, once the token is stored.
			if (resultCode == RESULT_OK) {
				Log.d("twitter succes", "twitter");
				if (twitterResponse(data)) {
					officeSpinButtons.publishOnTwitter();
				}
			}
			break;
		case Twitter.ACTIVITY_RESULT_FOLLOW:
			if (resultCode == RESULT_OK) {
				Log.d("twitter succes", "twitter");
				twitterResponse(data);
			}
			break;
		// Once the user has turned Bluetooth on, scanning starts through the join dialog's
		// controller.
		case BLEConnectionManager.REQUEST_ENABLE_BT:
			if (resultCode == RESULT_OK) {

				mainDialog.getJoinGameController().startScanning(this);
			}
			break;
		case BLEConnectionManager.REQUEST_ENABLE_AND_CONNECT:
			// Connects only to the address chosen earlier, and only on RESULT_OK.
			if ((this.bleDeviceAddress != null) && (resultCode == RESULT_OK)) {
				BLEConnectionManager.connect(bleDeviceAddress);
			}
			break;
		// Purchase results are forwarded to the billing helper, which owns that request code.
		case InAppBillingClass.BUY_PRODUCT_REQUEST_CODE:
			inAppBilling.onActivityResult(requestCode, resultCode, data);
			break;
		
		default: FacebookController.onActivityResult(MainActivity.this, requestCode, resultCode, data);
		}
	}

	public boolean twitterResponse(Intent data) {
		// A failure in getting or reading the access token writes nothing to the preferences and
		// returns false.
		String oauthVerifier = (String) data.getExtras().get(Twitter.URL_TWITTER_OAUTH_VERIFIER);
		// The verifier from the returned intent is exchanged for an access token; commit writes
		// the preferences synchronously before true is returned.
		try {

			AccessToken accessToken = Twitter
					.getOAuthAccessToken(oauthVerifier);

			String theToken = accessToken.getToken();
			String theTokenSecret = accessToken.getTokenSecret();
			SharedPreferences setting = this.getApplicationContext()
					.getSharedPreferences("MyPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = setting.edit();
			editor.putString(Twitter.PREF_KEY_OAUTH_TOKEN, theToken);
			editor.putString(Twitter.PREF_KEY_OAUTH_SECRET, theTokenSecret);
			editor.putBoolean(Twitter.PREF_KEY_TWITTER_LOGIN, true);
			editor.commit();
			return true;

		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Nulling handler ends the checkDateTask loop and stops the pending splash runnable from
	 * reposting anything; the service is unbound and its static reference cleared before closing.
	 */
	@Override
	public void onDestroy() {
		handler = null;
		if (BLEConnectionManager.checkBLE(this)) {
			unbindService(serviceConnection);
			BLEConnectionManager.setBleService(null);
			BLEConnectionManager.close(null);
		}

		super.onDestroy();
		inAppBilling.closeInAppBillingConnection();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Order matters: mainDialog must exist before checkDailyDate, whose button listener and later
	 * calls use it. The daily check is posted with zero delay, so it runs after the splash work
	 * finishes.
	 */
	public void createControllers() {
		facebookController = new FacebookController(this);
		settingsController = new SettingsController(this);
		cloudsAnimation = new OfiiceSpinClouds(this);
		cloudsAnimation.animateHomeClouds();
		checkMultiplayerGame();
		officeSpinButtons = new HomeScreenUI(this);
		mainDialog = new MainDialog(this, ActivityType.MAIN_ACTIVITY, this);
		checkDailyDate();
		initBLE();
		loadDefaultSponsors();
		loadCoinsAnimationDetails();
		
	}

	public void disableHostGame() {
		((ImageView) this.findViewById(R.id.host_game_bg)).setSelected(false);
	}

	/**
	 * The host button is always deselected; the join button is selected only when BLE is
	 * available.
	 */
	public void checkMultiplayerGame() {

		disableHostGame();
		ImageView joinGame = ((ImageView) this.findViewById(R.id.join_game));
		if (BLEConnectionManager.checkBLE(this)) {
			joinGame.setSelected(true);
		} else {
			joinGame.setSelected(false);
		}
	}

	public FacebookController getFacebookController() {

		return facebookController;
	}

	@Override
	public InAppBillingClass getInAppBillingControler() {
		return this.inAppBilling;
	}

	@Override
	public Twitter getTwitterController() {

		return officeSpinButtons.getTwitterController();
	}

	public MainDialog getMainDialog() {

		return mainDialog;
	}

	/**
	 * Removes the splash at most once, since after removal findViewById returns null. Without
	 * forcing it needs both the load flag and Facebook data. On removal it starts the main music
	 * and shows the tutorial the first time only, marking it closed in the preferences.
	 */
	public void removeSplashScreen(boolean forceClose) {

		if ((this.loadComplete && facebookController.isDataReady()) || forceClose) {
			ImageView splash = (ImageView) findViewById(R.id.splashScreen);
			if (splash != null) {
				mainView.removeView(splash);
				music = SoundEffectsClass.startMainScreenMusic(this,
						music);
				if (!getSavedPref().isMainTutorialClosed()) {
					showTutorial();
					getSavedPref().closeMainTutorial();
				}

			}
		}

	}

	public void setGameType(int type) {
		joinGameType = type;
	}

	/**
	 * The open dialog handles back first. Only if it does not consume it does the activity finish,
	 * first sending the user to the home screen when MapActivity.mapActivityCreated is set.
	 * Nothing happens while mainDialog is still null.
	 */
	@Override
	public void onBackPressed() {

		if (mainDialog != null) {
			if (!mainDialog.onBackPressed()) {
				
				if(MapActivity.mapActivityCreated){
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
				
				finish();
			}
		}
	}

	public void loadAnimationDecoration() {

	}

	/**
	 * Returns the static service from BLEConnectionManager, which is null until the binding
	 * completes and after onDestroy.
	 */
	public BleService BLEService() {
		return BLEConnectionManager.getBleService();
	}

	/**
	 * A chunk containing START_P clears the buffer, a chunk containing END_P parses it, and any
	 * other chunk is appended; marker chunks are never appended. Example: START, then a chunk
	 * ending in the first half of the JSON, then one with the second half, then END parses the two
	 * halves joined. Any parse or later exception is swallowed and the buffer is kept until the
	 * next START_P.
	 */
	public void processData(String data, String uuid) {

		if (data != null) {

			if (data.contains(BLEConnectionManager.START_P)) {
				mBleMessage = "";
			} else if (data.contains(BLEConnectionManager.END_P)) {

				try {
					Log.e("BLE message", mBleMessage);
					Gson gson = new Gson();
					StartGameModel model = gson.fromJson(mBleMessage,
							StartGameModel.class);
					GameHelper.setUniqueGameId(model.unique_id);
					CityModel city = CitiesManager.getCity(model.location);
					CitiesManager.setSelectedCity(city);
					
					// game type
					switch (model.type) {
					// Any other type leaves the previous joinGameType in place.
					case StartGameModel.TYPE_DUEL:
						// normal game
						setGameType(GameMainActivity.GAME_DUAL);
						break;
					case StartGameModel.TYPE_MULTIPLAYER:
						// lethal game
						setGameType(GameMainActivity.GAME_MULTIPLAYER);
						break;
					}
					// Example: a wager of 500 against 300 coins shows the not-enough-coins dialog
					// and refreshes the join list; a wager of 300 with a non-null unique_id starts
					// the game and stops listening for GATT broadcasts.
					this.stake = model.wager;
					if (model.wager > this.profileHelper.getUserCoins()) {
						DialogUtils
								.showConfirmDialog(
										getResources().getString(
												R.string.not_enought_coins_title),
										getResources().getString(
												R.string.not_enought_coins), this,
										null);
						this.mainDialog.getJoinGameController().refreshCompleteList(this, true);
					} else {
						if (model.unique_id != null) {
							startGame();
							unregisterReceiver(mGattReceiver);
						}
					}
				} catch (Exception e) {

				}

			} else {
				mBleMessage += data;
			}
		}

	}

	/**
	 * Starts the game at most once until onResume clears gameStarted; the extras carry the type,
	 * city and wager set by processData.
	 */
	public void startGame() {

		if (!this.gameStarted) {
			this.gameStarted = true;
			Intent gameIntent = new Intent(this, GameMainActivity.class);
			gameIntent.putExtra(KEY_GAME_TYPE, joinGameType);
			gameIntent.putExtra(KEY_GAME_CITY, CitiesManager.getSelectedCity());
			gameIntent.putExtra(KEY_STAKE, this.stake);
			startActivity(gameIntent);
			closeToolTip();
		}
	}

	/**
	 * Turns Bluetooth on and scans; each result is handed to mainDialog on the UI thread, and a
	 * false result from refreshDeviceList closes BLEConnectionManager.
	 */
	@SuppressLint("NewApi")
	public void startBLEScanning(onStartScanningInterface listener) {
		BLEConnectionManager.enableBluetooth();
		BLEConnectionManager.startScan(this, new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi,
					final byte[] scanRecord) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						if (!mainDialog.refreshDeviceList(device, rssi,
								scanRecord, MainActivity.this)) {
							BLEConnectionManager.close(null);
						}
						
					}
				});
			}
		},listener);
	}

	/**
	 * The background step only posts its work to the UI thread, because all of it touches views or
	 * activity state.
	 */
	public class SplashScreen extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			runOnUiThread(new Runnable() {
				public void run() {
					Log.e("OFFICE SPIN", "Execute Splash screen task");
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// An empty SIM country code falls back to location lookup, which sets
					// GameHelper.countryCode later and asynchronously.
					GameHelper.countryCode = tm.getSimCountryIso();
					if (GameHelper.countryCode.length() < 1) {
						locationFallback();
					}
					initUiElem();
					CoinsAnimation.initValues(MainActivity.this);
					createControllers();
					// The load flag is set before removeSplashScreen(false) so the check sees it;
					// the splash still stays if Facebook data is not ready, until the 5-second
					// timer forces it off.
					loadComplete = true;
					removeSplashScreen(false);
				}
			});
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Turns GPS on and requests the current location; the listener overwrites the country code
	 * when the lookup finishes.
	 */
	private void locationFallback() {
		GPSHelper.turnOn(this);
		GetLocationListener listener = new GetLocationListener() {
			@Override
			public void onFinish(String codeCountry) {
				GameHelper.countryCode = codeCountry;

			}
		};
		GPSHelper.getMyCurrentLocation(this, listener);
	}

	public void closeCurrentToolTip() {
		this.mainView.performClick();
	}

	/**
	 * One QuickAction is reused: the first call creates it, and later calls dismiss it, replace
	 * its text and show it at the new anchor view.
	 */
	public void showToolTip(View v, String text) {

		
		if (quickAction == null) {
			quickAction = QuickAction.showToolTip(this, v, text);
		} else {
			quickAction.dismiss();
			TextView message = (TextView) quickAction.getRootView()
					.findViewById(R.id.textView1);
			message.setText(text);
			quickAction.show(v);
		}
	}

	private QuickAction quickAction;

	public void closeToolTip() {
		if (quickAction != null) {
			quickAction.dismiss();
		}
	}

	/**
	 * Each root key of the parsed sponsors.xml becomes a sponsor name, and its map supplies the
	 * Facebook id and URL, result page remarks and website. A key without a map yields a sponsor
	 * with only a name. On IOException the list keeps whatever was added, possibly nothing.
	 */
	public void loadDefaultSponsors() {
		try (InputStream is = getResources().getAssets().open("sponsors.xml")) {

			SponsorsParser parser = new SponsorsParser(is);
			HashMap<String, Object> obj = parser.getRootObj();
			for (String key : obj.keySet()) {
				SponsorModel sponsor = new SponsorModel();
				sponsor.setName(key);
				HashMap<String, Object> item = (HashMap<String, Object>) obj
						.get(sponsor.getName());
				if (item != null) {
					sponsor.setFacebookPageId((String) item
							.get(SponsorsParser.KEY_FACEBOOK_ID));
					sponsor.setFacebookPageUrl((String) item
							.get(SponsorsParser.KEY_FACEBOOK_URL));
					sponsor.setResultPageRemarks((String) item
							.get(SponsorsParser.KEY_RESULT_PAGE_REMARKS));
					sponsor.setWebsiteUrl((String) item
							.get(SponsorsParser.KEY_WEBSITE));
				}
				sponsorsList.add(sponsor);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * LoadFileTask reads coins_animation.json and calls back with its text; the parsed model is
	 * stored in the static GameHelper.CoinAnimationDetails.
	 */
	public void loadCoinsAnimationDetails() {
		LoadFileInterface listener = new LoadFileInterface() {

			@Override
			public void loadComplete(String json, Activity activity) {

				Gson gson = new Gson();
				CoinsAnimationModel item = gson.fromJson(json,
						CoinsAnimationModel.class);
				GameHelper.CoinAnimationDetails = item;
			}

		};
		LoadFileTask task = new LoadFileTask(listener, this);
		task.execute("coins_animation.json");
	}

	/**
	 * Throws IndexOutOfBoundsException if no sponsors were loaded.
	 */
	public SponsorModel getDefaultSponsor() {

		return sponsorsList.get(0);
	}

	@Override
	public void onDialogClose() {
		// The daily challenge and join dialogs have their own music. Opening one pauses the main
		// music and closing it swaps back.
		switch (mainDialog.getDialogType()) {
		case MainDialog.DialogType.TYPE_DAILY_CHALLENGE:
		case MainDialog.DialogType.TYPE_JOIN_GAME:
			mainDialog.stopMusic();
			SoundEffectsClass.playMusic(music);
			break;
		}
	}

	/**
	 * For the daily challenge and join dialogs the main music is paused, not stopped, so
	 * onDialogClose can resume the same player; other dialogs leave the music alone.
	 */
	@Override
	public void onDialogOpen() {
		switch (mainDialog.getDialogType()) {
		case MainDialog.DialogType.TYPE_DAILY_CHALLENGE:
		case MainDialog.DialogType.TYPE_JOIN_GAME:
			SoundEffectsClass.pauseMusic(music);
			mainDialog.playMusic();
			break;
		}

	}

	@Override
	public SavePref getSavePref() {
		return getSavedPref();
	}

	public void startMusic() {
		music = SoundEffectsClass.startMainScreenMusic(this, music);
	}
	/**
	 * Passing false stops the main music instead of starting it.
	 */
	public void startMusic(boolean newMusic) {
		if(newMusic){
			music = SoundEffectsClass.startMainScreenMusic(this, music);	
		}else{
			stopMusic();
		}
		
	}
	public void stopMusic() {
		SoundEffectsClass.stopMusicAndStop(music);
	}

	/**
	 * Runs the first daily check at once; checkDateTask then repeats every 10 seconds.
	 */
	private void checkDailyDate() {
		if (handler != null) {
			handler.postDelayed(checkDateTask, 0);
		}
	}

	/**
	 * With no stored time, the current time is stored and the button is armed immediately;
	 * otherwise it arms only when at least difference_day has passed. Example: stored at 10:00
	 * yesterday, now 09:00 gives 23 hours, below 24, so it returns. Because the animation starts
	 * only when none is set, the 10-second repeats do not restart it, though the click listener is
	 * set again each time.
	 */
	private void animateDailyChallengeButton() {
		Date d = MyProfile.getDailyTime();
		Date now = new Date(System.currentTimeMillis());

		if (d == null) {
			MyProfile.setDailyChallengeTime(now.getTime());
		} else {
			if (now.getTime() - d.getTime() < difference_day) {
				return;
			}
		}
		View dailyChallegeBtn = findViewById(R.id.daily_challange_btn);
		dailyChallegeBtn.setClickable(true);
		Animation scaleReverse = AnimationUtils.loadAnimation(this,
				R.anim.scale_reverse);
		if (dailyChallegeBtn.getAnimation() == null) {
			dailyChallegeBtn.startAnimation(scaleReverse);
			dailyChallegeBtn.setSelected(true);
		}
		dailyChallegeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundEffectsClass.playClickSound(v.getContext());
				mainDialog.showDailyChallange(MainActivity.this);

			}
		});

	}

	/**
	 * On low-memory devices both the home background and the splash use their low-memory
	 * drawables.
	 */
	public void setBackground() {
		ImageView splash = (ImageView) findViewById(R.id.splashScreen);
		if (Constants.isLowMemory()) {
			mainView.setBackgroundResource(R.drawable.home_bg_low_mem);
			splash.setBackgroundResource(R.drawable.splash_low_mem);
		} else {
			mainView.setBackgroundResource(R.drawable.home_bg);
			splash.setBackgroundResource(R.drawable.splash);
		}

	}

	public boolean isTutorialVisible() {
		return isTutorialVisible;
	}

	public void showTutorial() {
		isTutorialVisible = true;
		MainScreenTutorial.showTutorial(this);
	}

	public void closeTutorial() {
		isTutorialVisible = false;
		MainScreenTutorial.closeTutorial(this);
	}

	/**
	 * Initialises BLEConnectionManager once, and only when BLE is available.
	 */
	public void initBLE() {
		if (!BLEConnectionManager.isBluetoothInit()) {
			if (BLEConnectionManager.checkBLE(this)) {
				BLEConnectionManager.init(this);
			}
		}

	}

	public ViewGroup getMainView() {

		return mainView;
	}
	/**
	 * Once the cloud client connects, the profile is loaded from the cloud after the parent's
	 * handling.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		
		super.onConnected(connectionHint);
		profileHelper.loadFromCloud(this);
		
	}

}
