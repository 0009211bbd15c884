/*
 * Runs one spinning round: it reads the round setup from the launching intent, builds the camera,
 * timer and spinner controllers in onCreate, then, once the window is attached, either opens the
 * tutorial or starts the countdown, while AsyncLoader queues the profile header, billing, UI and
 * sensor setup on the UI thread. Sensor angles pass through orientationListener into the spinner
 * controller unless the game is frozen, and onFinish ends the round by branching on the game type.
 * In dual and multiplayer rounds, BLE broadcasts arrive through mGattReceiver, are reassembled by
 * processData and parsed into player rankings or freeze events, and a 29-second wait can switch
 * the round to disqualified. After the round the recorded video can be replayed in a loop, shared,
 * saved or uploaded, and onDestroy releases the controllers, the BLE binding and the handler.
 */
package com.seltaren.officespin.game;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.officespin.BLE.BLEConnectionManager;
import com.seltaren.officespin.BLE.BleService;
import com.seltaren.officespin.BaseActivity;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.dialogs.MainDialog;
import com.seltaren.officespin.dialogs.ShopController;
import com.seltaren.officespin.engine.ButtonsResize;
import com.seltaren.officespin.engine.FacebookController;
import com.seltaren.officespin.engine.InAppBillingClass;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.OfiiceSpinClouds;
import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.engine.Twitter;
import com.seltaren.officespin.engine.UserLikesEngine;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.GameResultInterface;
import com.seltaren.officespin.interfaces.SpinRotationInterface;
import com.seltaren.officespin.interfaces.UploadVideoInterface;
import com.seltaren.officespin.model.ActivityType;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.model.Move;
import com.seltaren.officespin.model.PlayersModel;
import com.seltaren.officespin.model.RankingModel;
import com.seltaren.officespin.model.SponsorModel;
import com.seltaren.officespin.model.VideoUploadModel;
import com.seltaren.officespin.model.VideoUploadResponseModel;
import com.seltaren.officespin.model.WeaponModel;
import com.seltaren.officespin.orientation.GyroscopeProvider;
import com.seltaren.officespin.orientation.OrientationProvider;
import com.seltaren.officespin.orientation.OrientationSensorProvider;
import com.seltaren.officespin.task.SendVideoTask;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.DialogUtils;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.seltaren.officespin.utils.Utils;
import com.seltaren.officespin.widget.CameraReplay;
import com.seltaren.officespin.widget.popup.QuickAction;
import com.google.gson.Gson;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;

/**
 * Besides running the round, the activity is the callback target for the result and shop dialogs
 * (onNext, onShopExit, onShopClick) and hands them the billing controller and preferences.
 */
public class GameMainActivity extends BaseActivity implements
		GameResultInterface, BaseActivityInterface {

	// game types
	public static final int GAME_DUAL = 0;
	public static final int GAME_MULTIPLAYER = 1;
	public static final int GAME_PRACTICE = 2;
	public static final int GAME_CHALLENGE = 3;
	/**
	 * Not read from the intent here: start30LimitTime switches gameType to it when the wait
	 * countdown reaches zero, and onFinish then goes straight to showResult.
	 */
	public static final int GAME_DISQUALIFIED = 4;

	// challenge time limit percentages
	public static final int MIN_CHALLENGE_PERCENTAGE = 5;
	/**
	 * initControllers uses only the minimum: nextInt(5) plus 5 gives a percentage from 5 to 9,
	 * which is added on top of the expected time.
	 */
	public static final int MAX_CHALLENGE_PERCENTAGE = 10;

	// extras tags
	public static final String EXTRA_FORCE_CLOSED = "force_close";

	/**
	 * Fade duration in milliseconds for the share button shown over the replay.
	 */
	public static final int FADE_IN_TIME = 1000;

	public static final int FREEZE_ANIMATION_DELAY = 500;

	private CityModel city;
	/**
	 * Replaced in getExtras; if an extras bundle exists but has no type key, getInt returns 0,
	 * which is GAME_DUAL.
	 */
	private int gameType = GAME_PRACTICE;
	/**
	 * Challenge limit in milliseconds, computed in initControllers from the spinner's angle sum
	 * and the stored average speed.
	 */
	private long timeLimit = 0;
	private Move[] moves;
	/**
	 * Player's stored mean speed in angle units per second, loaded in initControllers and used as
	 * the fallback for a zero-length game.
	 */
	private float averageSpeed;

	// get time
	private GameTimeController timeController;

	// ble variables
	private String mBleMessage = "";
	/**
	 * Set false in onCreate and true in startGame, so a repeated window attach cannot start a
	 * second countdown.
	 */
	private boolean isStarted = true;
	/**
	 * Set by onFinish or showResult; blocks a second finish, ignores freeze broadcasts, allows the
	 * back key and sets the force-closed extra in closeGame.
	 */
	private boolean isGameFinished = false;
	/**
	 * True while the 29-second wait runs; showResult clears it so the last tick does not
	 * disqualify a player whose results are already shown.
	 */
	private boolean isWaiting = false;
	/**
	 * Set when the countdown ends; onPause finishes the activity only when this is true and the
	 * round is not finished.
	 */
	private boolean isPlaying = false;

	/**
	 * Latest ranking snapshot of the host and slots P0 to P4; the first BLE message sets it and
	 * later ones are merged in.
	 */
	private PlayersModel players;
	private CameraReplay mCameraReplay;

	/**
	 * Cleared for challenge rounds in createControllers, so startGame does not record them.
	 */
	private boolean needToRecord = true;

	// gamer's stake
	private int stake = 0;

	// dialogs
	private InAppBillingClass inAppBilling;
	private MainDialog mainDialog;

	// countDown
	private static final int STARTCOUNTING_DELAY = 1000;
	/**
	 * Counts down from 29 once per second; start30LimitTime only starts while it is still 29 or
	 * more, so the wait runs at most once.
	 */
	private int countDownCounter = 29;

	private ButtonsResize buttonsResize;
	private SpinnerController spinnerController;
	private double previewsAngle = 0;
	/**
	 * Set after a successful upload by a logged-in player; the next unmatched onActivityResult
	 * then shows the thank-you dialog.
	 */
	private boolean requestFacebookPermissions = false;

	private OfiiceSpinClouds cloudAnim;
	private ViewGroup rootView;

	// booster responses
	private ViewGroup freezeLayout;

	SavePref mSavePref;
	private Gson mGson = new Gson();
	private boolean shieldActivated = false;
	private View currentTutorialStepView = null;
	/**
	 * While true, sensor angles and acceleration events are ignored by orientationListener.
	 */
	private boolean freezeGame = false;
	/**
	 * Not reset in this class, so the third failed ping in total, not only in a row, disconnects
	 * BLE.
	 */
	int pingFailCounter = 0;
	private ProgressDialog loadingDialog;
	private SponsorModel mySponsor;
	private OrientationProvider orientationProvider;
	/**
	 * Set by createControllers when the tutorial has not been started yet; onAttachedToWindow
	 * opens the tutorial instead of the countdown.
	 */
	private boolean startTutorial = false;
	Handler handler = new Handler();
	/**
	 * Every lifecycle override checks this and skips its game work when true; the temp folder
	 * cleanup in onDestroy runs regardless.
	 */
	private boolean doNothing = false;
	/**
	 * True from onCreate until the end of the first onResume, which separates the first resume
	 * (camera resume) from later returns (like and follow checks).
	 */
	private boolean isActivityStarting = false;
	private GameCameraController cameraController;
	 /**
	  * Replay player, created by createVideoPlayer or restartCamera and released in onResume and
	  * releaseObjects.
	  */
	 MediaPlayer mediaPlayer;
	 SurfaceHolder surfaceHolder;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		System.gc();

		Utils.preventDimming(this);
		Utils.overrideTransition(this);

		isStarted = false;
		isActivityStarting = true;

		// Layout must be set before createControllers, which looks up cameraLayout, the overlay
		// and the splash screen.
		setContentView(R.layout.game_main);

		if (!doNothing) {

			// Must come before createControllers, which switches on gameType; mSavePref must also
			// exist first because the default case reads the tutorial flag.
			getExtras();
			spinnerController = new SpinnerController(this, null);
			SharedPreferences sharedPreferences = getSharedPreferences("myPref",
					Context.MODE_PRIVATE);
			mSavePref = new SavePref(sharedPreferences);
			createControllers();
			
			 // rootView is needed later by startGame, to remove the splash, and by the like and
			 // follow checks in onResume.
			 rootView = (ViewGroup) findViewById(R.id.rootView);
			ButtonsResize.tranformRatioAspect(rootView);
			
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
		if (!doNothing) {
			// Later resumes, such as a return from the shop, check whether the player clicked a
			// like or follow link; only the first resume resumes the camera.
			if (!isActivityStarting) {
				if (ShopController.facebookLikeClick)
					UserLikesEngine.checkFacebookLikes(mainDialog,
							this.userProfile, rootView);
				if (ShopController.twitterClick)
					UserLikesEngine.getTwitterFollowers(mainDialog,
							this.userProfile, rootView);
			} else
			 cameraController.onResume();

			// Registered on every resume and unregistered in onPause under the same check, so
			// register and unregister calls stay paired.
			if (BLEConnectionManager.checkBLE(this)) {
				registerReceiver(mGattReceiver,
						BLEConnectionManager.makeGattUpdateIntentFilter());
				Intent gattServiceIntent = new Intent(this, BleService.class);
				bindService(gattServiceIntent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}

			// A replay left from before the pause is released and rebuilt on the existing surface;
			// mainDialog is only non-null after initControllers has run.
			if (mediaPlayer != null && mainDialog!=null)
				
				try{
				mediaPlayer.release();
				mediaPlayer= null;
				restartCamera();
			} catch(Exception e){
				Log.e("OFFICE SPIN", e.toString());
			}

			// From here on, resumes are treated as returns rather than the first start.
			isActivityStarting = false;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are routed by request code; any code not listed is handed to the Facebook
		// controller.
		switch (requestCode) {
		// Twitter login request
		case Twitter.ACTIVITY_RESULT_FOLLOW:
			if (resultCode == RESULT_OK) {
				Log.d("twitter succes", "twitter");
				twitterResponse(data);
			}
			break;
		case InAppBillingClass.BUY_PRODUCT_REQUEST_CODE:
			inAppBilling.onActivityResult(requestCode, resultCode, data);
			break;
		default:

			// Show Facebook dialogs
			FacebookController.onActivityResult(this, requestCode, resultCode,
					data);
			if (requestFacebookPermissions) {
				DialogUtils
						.showConfirmDialog(
								getResources()
										.getString(
												R.string.thank_you_for_facebook_permissions_title),
								getResources()
										.getString(
												R.string.thank_you_for_facebook_permissions),
								this, null);
			}

			break;
		}

	}

	/**
	 * Exchanges the OAuth verifier from the returned intent for an access token and stores token,
	 * secret and a login flag; these go to the "MyPref" file, which is separate from the "myPref"
	 * file used in onCreate because preference names are case-sensitive.
	 */
	public void twitterResponse(Intent data) {
		String oauthVerifier = (String) data.getExtras().get(Twitter.URL_TWITTER_OAUTH_VERIFIER);
		AccessToken at;
		try {
			at = Twitter.getOAuthAccessToken(oauthVerifier);
			String theToken = at.getToken();
			String theTokenSecret = at.getTokenSecret();
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("MyPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Twitter.PREF_KEY_OAUTH_TOKEN, theToken);
			editor.putString(Twitter.PREF_KEY_OAUTH_SECRET, theTokenSecret);
			editor.putBoolean(Twitter.PREF_KEY_TWITTER_LOGIN, true);
			// Any exception from the token exchange or the writes is swallowed, leaving the stored
			// login as it was.
			editor.commit();
		} catch (Exception e) {
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The window is attached only after onCreate, so the controllers exist here; the
		// sensor-dependent setup still waits for AsyncLoader.
		if (!doNothing) {
			if (startTutorial) {
				GameTutorial.openTutorial(this);

				// The handler is null after onDestroy, so nothing is posted then.
				if (handler == null) {
					return;
				}
				// orientationProvider is created by initControllers, which AsyncLoader queues on
				// the UI thread below, so starting it is deferred rather than run at once.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						orientationProvider.start();

						spinnerController.startTutorial();

					}
				}, 600);

			} else if (!isStarted) {
				startGame();
			}

			AsyncLoader task = new AsyncLoader();
			task.execute();
			// Cleared so a later attach does not reopen the tutorial.
			startTutorial = false;
		}

	}

	/**
	 * Places the camera preview with its overlay in cameraLayout and decides what the player sees
	 * first: dual and multiplayer always show the splash, the other types show it only once the
	 * tutorial has been started before.
	 */
	public void createControllers() {

		View parent = findViewById(R.id.cameraLayout);
		View overlayView = findViewById(R.id.imageView11);
		cameraController = new GameCameraController(this);
		cameraController.addCameraView(overlayView, (ViewGroup) parent, this);

		timeController = new GameTimeController();
		final View gameSpashScreen = findViewById(R.id.game_splash_screen);
		switch (gameType) {
		case GAME_DUAL:
		case GAME_MULTIPLAYER:
			gameSpashScreen.setVisibility(View.VISIBLE);
			break;
		// Falls through to default, so challenge rounds also take the tutorial check.
		case GAME_CHALLENGE:
			needToRecord = false;
		default:
			if (mSavePref.isGameTutorialStarted())
				gameSpashScreen.setVisibility(View.VISIBLE);
			else
				startTutorial = true;
			break;
		}

	}

	public void addProfileViews() {
		ViewGroup temp = (ViewGroup) findViewById(R.id.header);
		getLayoutInflater().inflate(R.layout.header_game, temp, true);

	}

	/**
	 * Creates the profile, then billing, which needs the profile, then shows it and takes the
	 * stake; a stake of 0, the extras default, takes nothing.
	 */
	public void setProfile() {
		userProfile = new ProfileHelper(this, this);
		// InAppBilling, once the profile it credits exists
		inAppBilling = new InAppBillingClass(getUserProfile());
		inAppBilling.startInAppBillingConnection(this);
		userProfile.showProfile(this);
		userProfile.takeCoins(stake);

	}

	/**
	 * Runs the countdown on the splash image; only when the listener fires, after
	 * STARTCOUNTING_DELAY, do music, spinner, timer, sensors and recording begin, in that order.
	 */
	public void startGame() {

		if (GameTutorial.isTutorialVisible(this)) {
			GameTutorial.exit(this);
		}

		// Set before the countdown so a second attach during it does not start another.
		isStarted = true;
		ImageView temp = (ImageView) findViewById(R.id.splashImage);
		final View gameSpashScreen = findViewById(R.id.game_splash_screen);
		timeController.startCountDown(temp, new GameTimeController.CountDownListener() {

			@Override
			public void onGameStart() {
				isPlaying = true;
				// start Music
				SoundEffectsClass.startGameDuelMusic(GameMainActivity.this,
						gameType);
				rootView.removeView(gameSpashScreen);
				// start spinner
				spinnerController.start();

				timeController.startTime();

				orientationProvider.start();

				if (needToRecord)
					cameraController.startRecord();
			}
		}, STARTCOUNTING_DELAY);

	}

	@Override
	protected void onPause() {

		// Leaving mid-round ends it: the camera is released and the activity finished, so a round
		// is never resumed after a pause.
		if (!doNothing) {

			// onResume registers the receiver again.
			if (BLEConnectionManager.checkBLE(this))
				unregisterReceiver(mGattReceiver);

			SoundEffectsClass.stopAndReleaseAllStaticPlayers();
			if (orientationProvider != null)
				orientationProvider.stop();
			if (!isGameFinished && isPlaying) {
				cameraController.releseCamera();
				finish();
			}

		}

		super.onPause();
	}

	/**
	 * Releases controllers and the player, then drops all posted callbacks; nulling the handler
	 * stops the runnables that check it before posting again.
	 */
	@Override
	protected void onDestroy() {
		if (!doNothing) {
			Log.d("OFFICE SPIN", "destroy game activity");
			releaseObjects();

			handler.removeCallbacksAndMessages(null);
			handler = null;
			// Unbinds only when onResume could have bound, under the same BLE check.
			if (BLEConnectionManager.checkBLE(this))
				unbindService(serviceConnection);
			BLEConnectionManager.disconnect();
		}
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				"OfficeSpin" + "/temp");

		Utils.deleteOldFilesFromFolder(mediaStorageDir.getPath(), 0);
		super.onDestroy();
	}

	/**
	 * Reads city, game type, stake and, for challenges, the sponsor; without an extras bundle the
	 * defaults stay (practice, no city, no stake).
	 */
	public void getExtras() {
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			city = (CityModel) extra.get(MainActivity.KEY_GAME_CITY);
			gameType = extra.getInt(MainActivity.KEY_GAME_TYPE);

			if (gameType == GAME_CHALLENGE)
				mySponsor = ((SponsorModel) extra.get(MainActivity.KEY_SPONSOR));

			if (city != null) {
				moves = city.getMoves();
				// The number of moves becomes the finish threshold compared against each player's
				// currentMove in processCompletedCharacteristic.
				GameHelper.setLevelSteps(moves.length);
			}

			stake = extra.getInt(MainActivity.KEY_STAKE);

		}
	}

	/**
	 * The cancel button leaves via closeGame; the freeze layer and weapons exist only in dual and
	 * multiplayer rounds, so freezeLayout stays null otherwise.
	 */
	public void initUi() {
		ImageView cancel = (ImageView) findViewById(R.id.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				closeGame();

			}
		});

		switch (gameType) {
		case GAME_MULTIPLAYER:
		case GAME_DUAL:
			freezeLayout = (RelativeLayout) findViewById(R.id.freezeIce);
			freezeLayout.setOnTouchListener(GameBoosters.getIceTouchListener(
					this, freezeLayout));
			GameBoosters.unlockWeapons(this, freezeLayout);
			break;
		default:
			break;
		}

	}

	/**
	 * Prefers a gyroscope provider and falls back to the orientation sensor; both report to
	 * orientationListener, and the spinner gets the same provider.
	 */
	public void initControllers() {

		if (Utils.hasGyroscope(this))
			orientationProvider = new GyroscopeProvider(
					(SensorManager) getSystemService(Context.SENSOR_SERVICE),
					orientationListener);
		else
			orientationProvider = new OrientationSensorProvider(
					(SensorManager) getSystemService(Context.SENSOR_SERVICE),
					orientationListener);

		spinnerController.setOrientationProvider(orientationProvider);

		averageSpeed = MyProfile.getAverageSpeed();

		// create player position
		timeController.initUI(this);

		// create main dialog
		mainDialog = new MainDialog(this, ActivityType.GAME_ACTIVITY, this);

		// calculate time limits
		long temp = (long) (spinnerController.getAnglesSum() / averageSpeed * 1000);
		int randPercent = new Random().nextInt(5) + MIN_CHALLENGE_PERCENTAGE;
		// Integer percentage on top: 10000 ms at 7 percent adds 700, so the limit becomes 10700
		// ms.
		timeLimit = (temp * randPercent) / 100;
		timeLimit += temp;

		GameBoosters.resizeBoosterImage(this);

	}

	/**
	 * Recording stops on every call, but the result handling runs only once, guarded by
	 * isGameFinished.
	 */
	public void onFinish() {
		cameraController.stopRecord();
		if (!isGameFinished) {
			isGameFinished = true;
			timeController.stopTime();
			boolean winner = true;

			switch (gameType) {
			case GAME_MULTIPLAYER:
			case GAME_DUAL:
				// Shared rounds cannot finish alone: the player waits, both boosters lock, the
				// wait timer starts and this player's ranking is broadcast.
				spinnerController.waitingForOthers(this);
				GameBoosters.lockFreezeRay(this);
				GameBoosters.lockShield(this);
				start30LimitTime();
				sendRanking();

				break;
			case GAME_PRACTICE:
				mainDialog.showPracticeResult(this, this, getCalories(),
						timeController.getFinalTime(), city);
				// City ids are strings; a non-numeric id would throw NumberFormatException here.
				MyProfile.unlockCity(Integer.parseInt(city.getId()));
				break;
			case GAME_CHALLENGE:
				// The challenge is lost only when the final time exceeds the limit: 11000 ms
				// against 10700 ms loses, 10700 ms exactly wins.
				if (timeController.getFinalTime() > timeLimit) {
					winner = false;
				}
				mainDialog.showChallengeResult(this, winner,
						timeController.getFinalTime(), timeLimit);
				break;
			case GAME_DISQUALIFIED:
				showResult();
				break;
			default:
				break;
			}

			// Runs for every game type, including a disqualified one.
			setOverallAverageSpeed(timeController.getFinalTime());

		}

	}

	public CityModel getCity() {
		return city;
	}

	public Move[] getMoves() {
		return moves;
	}

	public SponsorModel getSponsor() {
		return mySponsor;
	}

	public int getType() {
		return gameType;
	}

	public GameTimeController getTimeController() {
		return timeController;
	}

	public int getCalories() {
		return spinnerController.getCalories();
	}

	/**
	 * Angle units per second: an angle sum of 3600 over 12000 ms gives 300.
	 */
	public float getGameAverageSpeed(long milisec) {
		// A game of no time returns the stored average instead of dividing by zero.
		double sec = milisec / 1000.0;
		if (sec <= 0)
			return averageSpeed;
		else
			return (float) (spinnerController.getAnglesSum() / sec);
	}

	/**
	 * Incremental mean over games: a stored 300 over 4 games plus a new 400 gives (1200 + 400) / 5
	 * = 320, and the count rises afterward.
	 */
	public void setOverallAverageSpeed(long milisec) {

		int totalGames = MyProfile.getPlayerTotalGames();

		float temp = ((averageSpeed * (totalGames)) + getGameAverageSpeed(milisec))
				/ (totalGames + 1);

		MyProfile.addNewGameCount();
		MyProfile.setAverageSpeed(temp);

		Log.e("OFFICE SPIN", "set new average speed" + String.valueOf(temp));

	}

	/**
	 * Messages arrive in chunks: a chunk containing the start marker clears the buffer, one
	 * containing the end marker dispatches it by characteristic UUID, and any other chunk is
	 * appended; marker chunks contribute no data.
	 */
	public void processData(String data, String uuid) {
		if (data != null) {
			if (data.contains(BLEConnectionManager.START_P)) {
				mBleMessage = "";
			} else if (data.contains(BLEConnectionManager.END_P)) {
				Log.e("BLE message", mBleMessage);
				// weapon broadcast characteristic
				if (uuid
						.equalsIgnoreCase(BLEConnectionManager.CHARACTERISTIC_WEAPON_BROADCAST))
					processWeaponBroadcast(mBleMessage);
				else
					processCompletedCharacteristic(mBleMessage);

			} else {
				mBleMessage += data;
			}
		}
	}

	/**
	 * A freeze arriving after the round ends is ignored; other weapon ids do nothing here.
	 */
	private void processWeaponBroadcast(String message) {

		WeaponModel model = mGson.fromJson(message, WeaponModel.class);
		if (model.weapon.equalsIgnoreCase(GameBoosters.FREEZE_BOOSTER_ID) && !isGameFinished)
			GameBoosters.freeze(this, freezeLayout, model.source);
	}

	/**
	 * Parses the buffered message (the same string processData passed in), merges it into players,
	 * counts who has finished and either shows results or starts the wait.
	 */
	private void processCompletedCharacteristic(String message) {

		try {

			Gson gson = new Gson();
			PlayersModel nPlayers = gson.fromJson(mBleMessage,
					PlayersModel.class);
			if (players == null)
				players = nPlayers;
			else
				players.merge(nPlayers);

			int nr_players = 1;
			int nr_players_connected = 1;
			int nr_players_finished = 0;

			// The host counts as one player and as connected, and finishes once its move reaches
			// the level's step count.
			if (players.HOST.currentMove >= GameHelper.getLevelSteps())
				nr_players_finished++;
			// Slots P0 to P4 are read by reflection, so they must stay public fields named exactly
			// that; empty slots are skipped.
			for (int i = 0; i < 5; i++) {

				Field field = players.getClass().getField("P" + i);
				RankingModel player = (RankingModel) field.get(players);
				if (player != null) {
					nr_players++;
					if (player.isConnected) {
						nr_players_connected++;
						if (player.currentMove >= GameHelper.getLevelSteps()) {
							nr_players_finished++;
						}
					}

				}

			}

			GameHelper.setNumberOfPlayers(nr_players);
			// Example: host finished, P0 connected and finished, P1 connected at an earlier step
			// gives 3 connected and 2 finished, so the wait starts instead of the results.
			if (nr_players_connected == nr_players_finished)
				showResult();
			else if (nr_players_finished > 0 && !isGameFinished)
				start30LimitTime();

		} catch (Exception e) {

		}

	}

	/**
	 * Sends "step|0|seconds.hundredths", for example "12|0|35.40", on the completed
	 * characteristic.
	 */
	public void sendRanking() {
		String dataS = "";

		String time = formatTime(timeController.getFinalTime());
		dataS += spinnerController.getCurrentStep() + "|0|" + time;

		Log.e("BLE send ranking", dataS);

		BLEConnectionManager.getBleService().writeCharacteristics(
				BLEConnectionManager.service,
				BLEConnectionManager.characteristic_completed, dataS, false);
	}

	/**
	 * Seconds within the hour plus two-digit hundredths, with no minutes: 75430 ms becomes "75.43"
	 * and 5070 ms becomes "5.07".
	 */
	public static String formatTime(long milliseconds) {
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) / 1000);
		int milli = (int) (((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) % 1000);

		String secondsString = "" + seconds;
		String milliString;
		// Milliseconds drop to hundredths, then get padded: 70 becomes 7, shown as "07".
		milli = milli / 10;
		if (milli < 10)
			milliString = "0" + milli;
		else
			milliString = "" + milli;
		return (secondsString + "." + milliString);
	}

	/**
	 * Fades in the counter and ticks once per second; the first tick shows 28, and zero is reached
	 * after 29 ticks.
	 */
	public void start30LimitTime() {
		Log.e("OFFICE SPIN", "start time limit");
		if (!isWaiting && countDownCounter >= 29) {
			isWaiting = true;
			Animation fadeIn = AnimationUtils.loadAnimation(this,
					R.anim.fade_in);
			fadeIn.setFillAfter(true);
			final TextView countDown = (TextView) findViewById(R.id.count_down_time);
			countDown.startAnimation(fadeIn);
			final TextView countDownBg = (TextView) findViewById(R.id.count_down_time_bg);
			countDownBg.startAnimation(fadeIn);

			// The fade has already started, but after onDestroy no ticks are scheduled.
			if (handler == null)
				return;

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					countDownCounter--;
					String temp = "";
					if (countDownCounter < 10)
						temp = "0" + countDownCounter;
					else
						temp = String.valueOf(countDownCounter);
					countDown.setText(temp);

					// At zero the round becomes disqualified only if still waiting; a showResult
					// already triggered by all players finishing has cleared isWaiting.
					if (countDownCounter == 0) {

						if (isWaiting) {
							gameType = GAME_DISQUALIFIED;
							showResult();
						}

					} else {
						// Stops rescheduling once the activity is finishing or destroyed.
						if (!isFinishing() && handler != null)
							handler.postDelayed(this, 1000);
					}

				}

			}, 1000);
		}
	}

	/**
	 * Does nothing once the activity is finishing; otherwise marks the round finished and shows
	 * the result dialog with the merged players and the stake.
	 */
	public void showResult() {
		if (!isFinishing()) {

			cameraController.stopRecord();
			isWaiting = false;
			isGameFinished = true;
			mainDialog.showGameResult(this, players, userProfile, stake,
					getCalories(), this);
		}

	}

	@Override
	public void onNext() {
		closeGame();
	}

	/**
	 * Leaving the shop returns to the result dialog.
	 */
	@Override
	public void onShopExit() {
		showResult();
	}

	@Override
	public void onShopClick() {
		mainDialog.showShop(this);
	}

	@Override
	public InAppBillingClass getInAppBillingControler() {
		return inAppBilling;
	}

	/**
	 * Replaces the camera preview with a CameraReplay of the camera's size and plays the recorded
	 * video in it, looping, after a 2-second delay.
	 */
	@Override
	public void createVideoPlayer(final View parent) {

		ViewGroup layout = (ViewGroup) parent.findViewById(R.id.cameraLayout);
		layout.removeAllViews();
		layout.setOnClickListener(clickListener);

		final boolean useMargin;

		final View nextButton;

		final ImageView cameraFrame = (ImageView) parent
				.findViewById(R.id.camera_frame);

		RelativeLayout.LayoutParams tempParams = (RelativeLayout.LayoutParams) cameraFrame
				.getLayoutParams();

		tempParams.width = GameCameraController.getFrameCameraWidth();
		cameraFrame.setLayoutParams(tempParams);

		// On tall screens, more than four times the frame width, the frame gets a bottom margin of
		// a quarter of the next button's height.
		if (Constants.getScreenHeight()
				/ GameCameraController.getFrameCameraWidth() > 4.0f)
			useMargin = true;
		else
			useMargin = false;

		nextButton = parent.findViewById(R.id.next);

		ViewTreeObserver vt = nextButton.getViewTreeObserver();
		vt.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {

				if (useMargin) {
					((RelativeLayout.LayoutParams) cameraFrame
							.getLayoutParams())
							.setMargins(0, 0, 0, nextButton.getHeight() / 4);
				}

				// Runs once; returning false cancels this drawing pass so the next one uses the
				// new margin.
				cameraFrame.getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});

		mCameraReplay = new CameraReplay(parent.getContext(),
				GameCameraController.getCameraWidth(),
				GameCameraController.getCameraHeight());
		final SurfaceHolder surfaceHolder = mCameraReplay.getHolder();

		layout.addView(mCameraReplay);
		 
		 
		if (handler == null)
			return;
		
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				Log.d("start video", "Start video");

				 // Kept in the field so onResume and releaseObjects can release it.
				 mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				 try
				 {
					 mediaPlayer.setDisplay(surfaceHolder);
					 mediaPlayer.setDataSource(parent.getContext(),
					 Uri.parse(GameHelper.getVideoUri()));
					 // prepare is synchronous and blocks the UI thread until the file is ready.
					 mediaPlayer.prepare();
					 mediaPlayer.start();
					 mediaPlayer.setLooping(true);
					 mediaPlayer.setOnVideoSizeChangedListener( new MediaPlayer.OnVideoSizeChangedListener()
					    {
					    @Override
					    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
					    {
					    }
					    });	
					 
					 mCameraReplay.invalidate();
					 // Reached only when playback started, so a failed load leaves the share
					 // button hidden and without a click listener.
					 final View shareVideo = parent.findViewById(R.id.share_video);
					 shareVideo.setOnClickListener(clickListener);

					 MyAnimationUtils.fadeInView(parent.getContext(), shareVideo,
					 FADE_IN_TIME);
					 

				} catch (IllegalArgumentException e) {
					Log.d("start video", e.toString());
				} catch (SecurityException e) {
					Log.d("start video", e.toString());
				} catch (IllegalStateException e) {
					Log.d("start video", e.toString());
				} catch (IOException e) {
					Log.d("start video", e.toString());
				} catch (Exception e) {
					Log.d("start video", e.toString());
				}
			}

		}, 2000);

	}
	
	
	
	/**
	 * Rebuilds the looping player on the existing replay surface after a resume, without re-adding
	 * views or rewiring the share button; it does nothing if no replay exists or the activity is
	 * destroyed.
	 */
	public void restartCamera(){
		
		if (mCameraReplay == null || handler == null)
			return;
		
		final SurfaceHolder surfaceHolder = mCameraReplay.getHolder();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				Log.d("start video", "Start video");

				 mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				 try
				 {
					 mediaPlayer.setDisplay(surfaceHolder);
					 mediaPlayer.setDataSource(GameMainActivity.this,
					 Uri.parse(GameHelper.getVideoUri()));
					 mediaPlayer.prepare();
					 mediaPlayer.start();
					 mediaPlayer.setLooping(true);
					 mediaPlayer.setOnVideoSizeChangedListener( new MediaPlayer.OnVideoSizeChangedListener()
					    {
					    @Override
					    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
					    {
					    }
					    });	

				} catch (IllegalArgumentException e) {
					Log.d("start video", e.toString());
				} catch (SecurityException e) {
					Log.d("start video", e.toString());
				} catch (IllegalStateException e) {
					Log.d("start video", e.toString());
				} catch (IOException e) {
					Log.d("start video", e.toString());
				} catch (Exception e) {
					Log.d("start video", e.toString());
				}

			}

		}, 0);

	}
	
	/**
	 * The background thread only posts one block to the UI thread, so all of this setup runs on
	 * the main thread, in the order shown.
	 */
	private class AsyncLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					addProfileViews();
					// Set Profile Information
					setProfile();

					// Resize Buttons by RationPercentAspect
					buttonsResize = new ButtonsResize();
					buttonsResize.profileImageResize(GameMainActivity.this);

					cloudAnim = new OfiiceSpinClouds(GameMainActivity.this);
					cloudAnim.animateGameClouds();

					initUi();
					initControllers();
				}
			});
			return null;
		}
	}

	/**
	 * Waits until the circle has a height, then makes its width equal to that height, centred with
	 * 7 dp margins; the listener stays until the height is positive.
	 */
	@Override
	public void createWhiteCircle(View view) {
		final View whiteCircle = view.findViewById(R.id.white_cicle);
		if (whiteCircle != null) {
			ViewTreeObserver vto = whiteCircle.getViewTreeObserver();
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					int temp = whiteCircle.getHeight();

					if (temp > 0) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								whiteCircle.getLayoutParams());
						int margin = (int) (7 * Constants.getPixelDensity());
						params.setMargins(margin, margin, margin, margin);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						params.width = temp;
						whiteCircle.setLayoutParams(params);
						whiteCircle.getViewTreeObserver()
								.removeOnPreDrawListener(this);
					}
					return true;
				}
			});
		}
	}

	// spinner rotation listener
	SpinRotationInterface orientationListener = new SpinRotationInterface() {

		// The tutorial gets every angle; otherwise angles within one unit of previewsAngle are
		// dropped, as are all angles while frozen.
		@Override
		public void onSensorChanged(double angle) {

			if (spinnerController.isTutorial)
		
				spinnerController.setTutorialAngle((float) angle);
			else if (Math.abs(angle - previewsAngle) >= 1 && !isFrozen()){
				spinnerController.setAngle((float) angle);
			}
		}

		@Override
		public void onAcceletationChange(SensorEvent event) {

			// Acceleration goes to the cheating check only while not frozen.
			if (!isFrozen())
				PreventCheating.getAcceleration(event, GameMainActivity.this);

		}
	};

	@Override
	public Twitter getTwitterController() {
		// This screen keeps no Twitter controller; callers get null.
		return null;
	}

	@Override
	public SavePref getSavePref() {

		return getSavedPref();

	}

	@Override
	public void setTitle(String title) {
		mainDialog.setTitle(title);
	}

	@Override
	public void onDialogClose() {
		
		
		
	}

	@Override
	public void onDialogOpen() {
		// Opening a dialog stops the main and under-ice songs.
		SoundEffectsClass.stopMusicAndStop(SoundEffectsClass.mainSong);
		SoundEffectsClass.stopMusicAndStop(SoundEffectsClass.underTheIceSong);
	}

	/**
	 * Bytes divided by M (1048576) give megabytes: 5767168 bytes is 5.5 before rounding; a
	 * NullPointerException yields "0 MB".
	 */
	public String getFileSizeMb() {

		String size = "0";
		try {
			long l = Utils.getFileSize(Uri.parse(GameHelper.getVideoUri()));
			double mb = l / (double) M;

			size = String.valueOf(Utils.roundDown1(mb));
		} catch (NullPointerException e) {
			Log.e("OFFICE SPIN", e.toString());
		}

		return size + " MB";
	}

	/**
	 * Same value as getFileSizeMb but as a number and without the catch; sentIt compares it to
	 * FILE_MAX_SIZE.
	 */
	public double getFileSizeMbDouble() {
		long l = Utils.getFileSize(Uri.parse(GameHelper.getVideoUri()));
		double mb = l / (double) M;

		return Utils.roundDown1(mb);
	}

	private static final String fileExcedLimit = "Your video exceeds the size limit for uploading (64 MB)!";
	private static final int FILE_MAX_SIZE = 64;
	private static final long K = 1024;
	/**
	 * 1024 * 1024 bytes, one megabyte.
	 */
	private static final long M = K * K;
	/**
	 * Cached MediaStore entry, so repeated shares do not insert the video again.
	 */
	private android.net.Uri mVideoUri = null;

	public void shareIt(Context context) {

		try {

			if (mVideoUri == null) {

				ContentValues content = new ContentValues(4);
				// MediaStore stores DATE_ADDED in seconds, hence the division by 1000.
				content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
						System.currentTimeMillis() / 1000);
				content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				content.put(MediaStore.Video.Media.DATA,
						GameHelper.getVideoUri());
				ContentResolver resolver = context.getContentResolver();
				mVideoUri = resolver.insert(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("video/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, mVideoUri);
			context.startActivity(Intent.createChooser(sharingIntent,
					"Share video using:"));

		} catch (Exception e) {
			Log.d("OFFICE SPIN", e.toString());
		}
	}

	/**
	 * On confirm: with Wi-Fi it uploads at once, on another connection it asks again before
	 * uploading, and without internet it only shows a notice.
	 */
	public void showSentItConfirmDialog(final Dialog shareDialog) {

		DialogUtils
				.showConfirmDialogWithNegativeOption(
						getResources().getString(
								R.string.videoUploadConfirmationTitle),
						getResources().getString(
								R.string.videoUploadConfirmationText), this,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								if (ConnectionDetector
										.isConnectionToInternet(GameMainActivity.this)) {
									if (!ConnectionDetector
											.isWifiAvailable(GameMainActivity.this)) {

										DialogUtils
												.showConfirmDialogWithNegativeOption(
														getResources()
																.getString(
																		R.string.video_uploaded_title),
														getResources()
																.getString(
																		R.string.videoUploadConfirmationNoWifiText),
														GameMainActivity.this,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {

																sentIt(shareDialog);
															}
														});

									} else {
										sentIt(shareDialog);
									}

								} else {
									DialogUtils
											.showConfirmDialog(
													GameMainActivity.this
															.getString(R.string.sendVideoNoInternetTitle),
													getResources()
															.getString(
																	R.string.sendVideoNoInternetText),
													GameMainActivity.this, null);
								}
							}
						});

	}

	/**
	 * Files over 64 MB only get a warning; otherwise the upload task starts and a loading dialog
	 * is shown, which the callback dismisses together with the share dialog.
	 */
	public void sentIt(final Dialog shareDialog) {

		if (getFileSizeMbDouble() > FILE_MAX_SIZE) {
			showWarning("Warning", fileExcedLimit);
		} else {

			VideoUploadModel model = createVideoUploadEntity();
			SendVideoTask task = new SendVideoTask(model,
					new UploadVideoInterface() {

						@Override
						public void uploadCompleted(String result) {

							try {
								Gson gson = new Gson();
								VideoUploadResponseModel item = gson.fromJson(
										result,
										VideoUploadResponseModel.class);

								loadingDialog.dismiss();
								shareDialog.dismiss();

								// Success offers a dialog that, for a logged-in player, requests
								// Facebook permissions and flags the thank-you shown in
								// onActivityResult; any other response shows the server's message.
								if (item.response.equalsIgnoreCase(VideoUploadResponseModel.RESULT_OK)) {
									DialogUtils
											.showConfirmDialog(
													getResources()
															.getString(
																	R.string.video_uploaded_title),
													getResources()
															.getString(
																	R.string.video_uploaded),
													GameMainActivity.this,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface arg0,
																int arg1) {
															if (MyProfile
																	.isLogged()) {
																SimpleFacebook
																		.requestFacebookPermissions(GameMainActivity.this);
																requestFacebookPermissions = true;
															}
														}
													});
								} else {
									DialogUtils.showConfirmDialog(
											"Video upload failed",
											item.message, GameMainActivity.this,
											null);
								}

							} catch (Exception e) {
								// No answer, or one that cannot be read: the upload failed.
								Log.e("OFFICE SPIN", e.toString());
								// Dialogs are only touched while the activity is not finishing.
								if (!isFinishing()) {
									loadingDialog.dismiss();
									shareDialog.dismiss();
									DialogUtils.showConfirmDialog("Video upload failed",
											getResources().getString(R.string.video_not_uploaded),
											GameMainActivity.this, null);
								}
							}
						}

					}, this);

			task.execute();

			loadingDialog = DialogUtils.showLoadingDialog(
					"Uploading video...", this);

		}

	}

	public void showWarning(String title, String message) {
		DialogUtils.showAlertDialog(title, message, this);
	}

	/**
	 * Without internet it shows a notice; otherwise it sends a Facebook app request.
	 */
	public void inviteFriend(View view) {
		SoundEffectsClass.playClickSound(this);
		if (!ConnectionDetector.isConnectionToInternet(this)) {

			DialogUtils
					.showConfirmDialog(
							getResources().getString(
									R.string.internet_connection_problem_title),
							getResources().getString(
									R.string.internet_connection_problem_text),
							this, null);
		} else
			FacebookController.sendAppRequest(this, false);
	}

	/**
	 * All releases share one try, so an exception in an early one skips the rest, including the
	 * camera.
	 */
	public void releaseObjects() {
		try {
			timeController.release();
			spinnerController.release();

			GameBoosters.onDestroy();
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			cameraController.releseCamera();

		} catch (Exception e) {
			Log.i("OFFICE SPIN", e.toString());
		}
	}

	/**
	 * File name is "gameId_playerId_name.mp4", for example "812_45_name.mp4"; city must be set,
	 * since its id is read here.
	 */
	public VideoUploadModel createVideoUploadEntity() {

		VideoUploadModel model = new VideoUploadModel();
		String videoFileName = String.valueOf(GameHelper.getUniqueGameId())
				+ "_" + MyProfile.getPlayerId() + "_" + MyProfile.getName()
				+ ".mp4";
		model.videoFileName = videoFileName;
		model.filePath = GameHelper.getVideoUri();
		model.cityId = city.getId();
		model.wager = String.valueOf(stake);
		model.lastReport = createLastReport();
		return model;
	}

	/**
	 * Builds JSON with the host and each filled slot P0 to P4; empty slots are left out, and any
	 * exception returns what was built so far, "{}" when players is null.
	 */
	public String createLastReport() {
		JSONObject root = new JSONObject();
		JSONObject host = new JSONObject();
		try {
			host.put("name", players.HOST.username);
			host.put("id", players.HOST.playerId);
			host.put("currentTime", players.HOST.time);
			host.put("currentMoveCounter", players.HOST.currentMoveCounter);
			host.put("currentMove", players.HOST.currentMove);
			host.put("connected", players.HOST.isConnected);

			root.put("HOST", host);

			for (int i = 0; i < 5; i++) {

				Field field = players.getClass().getField("P" + i);
				RankingModel player = (RankingModel) field.get(players);

				JSONObject obj = new JSONObject();

				if (player != null) {
					obj.put("name", player.username);
					obj.put("id", player.playerId);
					obj.put("currentTime", player.time);
					obj.put("currentMoveCounter", player.currentMoveCounter);
					obj.put("currentMove", player.currentMove);
					obj.put("connected", player.isConnected);

					root.put("P" + i, obj);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return root.toString();
	}

	/**
	 * Copies the recorded video into the public DCIM/Camera folder.
	 */
	public void saveVideo() {

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Camera");

		Utils.copyFile(GameHelper.getVideoUri(), mediaStorageDir.getPath());
	}

	public boolean isFrozen() {
		return freezeGame;
	}

	public ViewGroup getIceLayout() {
		return freezeLayout;
	}

	public void activateShield() {
		shieldActivated = true;
	}

	public void deactivateShield() {
		shieldActivated = false;
	}

	public boolean isShieldActivated() {
		return shieldActivated;
	}

	public View getCurrentTutorialStepView() {
		return currentTutorialStepView;
	}

	public void setCurrentTutorialView(View v) {
		this.currentTutorialStepView = v;
	}

	/**
	 * Resetting the spinner's start angle means spinning during the freeze does not count once it
	 * ends.
	 */
	public void freezeGame() {
		freezeGame = true;
		spinnerController.resetInitAngle();

	}

	public void defreezeGame() {
		freezeGame = false;
	}

	@Override
	public void onBackPressed() {
		// The back key is ignored until the round is finished; after that it leaves through
		// closeGame.
		if (!doNothing) {
			if (!isGameFinished)
				return;
			closeGame();
		}
		super.onBackPressed();
	}

	/**
	 * Clears back to MainActivity; the extra is true when the round was left unfinished.
	 */
	public void closeGame() {
		Intent main = new Intent(this, MainActivity.class);
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		main.putExtra(EXTRA_FORCE_CLOSED, (!isGameFinished));
		startActivity(main);
		finish();
	}

	// BLE GATT events receiver
	public BroadcastReceiver mGattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Connect starts service discovery; disconnect mid-round closes the game with the
			// disconnect flag; data goes to processData; failed pings are counted.
			if (BleService.ACTION_GATT_CONNECTED.equals(action)) {
				Log.d("OFFICE SPIN", "is connected");
				BLEConnectionManager.getBleService().discoverServices();
			} else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
				Log.e("OFFICE SPIN", "disconnected");
				BLEConnectionManager.disconnect();
				if (!isFinishing() && !isGameFinished) {
					GameHelper.disconnectGame = true;
					closeGame();
				}

			} else if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {
				String uuid = intent
						.getStringExtra(BleService.EXTRA_CHARACTERISTIC_UUID);
				String message = intent.getStringExtra(BleService.EXTRA_TEXT);
				processData(message, uuid);

			} else if (BleService.ACTION_GATT_PING.equals(action)) {
				boolean succes = intent.getBooleanExtra(BleService.EXTRA_SUCCES, false);
				if (!succes) {
					pingFailCounter++;
					// The third failure in total disconnects.
					if (pingFailCounter >= 3)
						BLEConnectionManager.disconnect();
				}

			}

		}

	};

	// BLE service connection
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		// Stores the bound service in the manager, where sendRanking and the receiver reach it.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			BLEConnectionManager
					.setBleService((((BleService.LocalBinder) service)
							.getService()));

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};

	public BleService BLEService() {
		return BLEConnectionManager.getBleService();
	}

	// Click listener
	public View.OnClickListener clickListener = new View.OnClickListener() {

		// Builds the share dialog with the video size; share opens the chooser, save copies to the
		// camera folder, and upload, hidden for practice rounds, asks for confirmation first.
		@Override
		public void onClick(final View view) {
			SoundEffectsClass.playClickSound(view.getContext());
			final Dialog shareDialog = new Dialog(view.getContext());
			shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			shareDialog.setContentView(R.layout.dialog_share_video);

			TextView text = (TextView) shareDialog.findViewById(R.id.steps);
			text.setText(view.getResources().getString(R.string.share_video)
					+ " (" + getFileSizeMb() + ")");

			Button share = (Button) shareDialog.findViewById(R.id.share);
			share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareIt(v.getContext());

				}
			});

			Button save = (Button) shareDialog.findViewById(R.id.save);
			save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveVideo();
					shareDialog.dismiss();
					Toast.makeText(GameMainActivity.this, "Video saved",
							Toast.LENGTH_LONG).show();
				}
			});

			Button sent_it = (Button) shareDialog.findViewById(R.id.sent_it);

			switch (gameType) {
			case GAME_PRACTICE:
				sent_it.setVisibility(View.GONE);
				break;
			default:
				sent_it.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						showSentItConfirmDialog(shareDialog);

					}
				});

				break;
			}

			shareDialog.show();

			Button cancel = (Button) shareDialog.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareDialog.dismiss();

				}
			});

		}
	};
	
	
	/**
	 * The view's tag must be a String, or the cast throws ClassCastException.
	 */
	public void showToolTip(View v){
		String text = (String) v.getTag();
		QuickAction.showToolTip(this, v, text);
	}
}
