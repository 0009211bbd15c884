/*
 * Plays GameMainActivity the way a user would, through Robolectric's sensors, camera, media
 * recorder and media player. The user's actions are turning and shaking the phone, tapping the
 * ice, and using the result screen's replay and share dialog. phone() sets up the device and
 * reaches the home screen, and open() builds the game with the debug robot's handler silenced.
 * turn() and spin() feed orientation, or gyroscope and rotation-vector readings, and the tests
 * read the resulting angles back from the views' mAngle fields. The fields carry sensor state
 * between calls within one test, sounds are tracked through a MediaPlayer create listener, and
 * weapon frames enter through processData.
 */
package com.seltaren.officespin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.Host;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.mapScreeen.CitiesManager;
import com.seltaren.officespin.mapScreeen.MapActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.GameServerStub;

/** The game screen, played as a user plays it: the phone's sensors and camera are Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {

	/**
	 * The characteristic the weapon frames come in on, passed to processData as each chunk's
	 * source.
	 */
	private static final String WEAPON = "E0532F0B-3CBE-437F-BA9F-391BF39AE1C8";

	/**
	 * Every MediaPlayer shadow created after phone() registers its listener, kept in creation
	 * order so sound() can find the latest player of a resource.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
	private MainActivity home;
	private SensorManager sensors;
	private ActivityController<GameMainActivity> controller;
	private GameMainActivity game;
	/**
	 * The heading turn() last sent, starting at 100 degrees and kept within 0 to 359.
	 */
	private float azimuth = 100;
	/**
	 * Running heading in degrees for spin(); it falls as the phone turns by a positive amount.
	 */
	private double yaw;
	/**
	 * Timestamp of the next sensor event, moved forward 100 ms at each spin() step.
	 */
	private long nanos = System.nanoTime();

	/** The phone: a front camera, the given sensors; then the app runs to its home screen. */
	private void phone(boolean tutorialSeen, int... sensorTypes) throws Exception {
		// One front-facing camera at id 0, plus a 480p camcorder profile for it, lets the game
		// preview and record.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile
				.createProfile(10, 2, 2, 3, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		for (int type : sensorTypes)
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		// The tutorial flag is written once the home screen is up but before any game opens, so
		// the game is what reads it.
		home = Host.launch().get();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		home.getSharedPreferences("myPref", 0).edit().putBoolean(SavePref.KEY_GAME_TUTORIAL, tutorialSeen)
				.commit();
	}

	private GameMainActivity start(int type) {
		return open(new Intent(home, GameMainActivity.class).putExtra("type", type)
				.putExtra("city", CitiesManager.getCity(0)));
	}

	private GameMainActivity open(Intent intent) {
		controller = Robolectric.buildActivity(GameMainActivity.class, intent).setup();
		game = controller.get();
		// As in a release build: the debug robot's steps through the moves are dropped.
		ReflectionHelpers.setField(ReflectionHelpers.getField(game, "spinnerController"), "handler", new Handler() {
			public boolean sendMessageAtTime(Message message, long when) {
				return false;
			}
		});
		settle(300);
		// The camera preview's surface gets its size, as on a phone.
		View preview = ((ViewGroup) game.findViewById(R.id.cameraLayout)).getChildAt(0);
		// The surface holder reports no size on its own, so surfaceChanged is emitted with the
		// preview view's size.
		holder(preview).emitSurfaceChanged(0, preview.getWidth(), preview.getHeight());
		return game;
	}

	/**
	 * Wraps Host.settle so helpers such as alert() need not declare InterruptedException; an
	 * interrupt fails the test.
	 */
	private static void settle(long ms) {
		try {
			Host.settle(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static ShadowSurfaceView.FakeSurfaceHolder holder(View surfaceView) {
		// The SurfaceView's shadow gives back the holder whose callbacks the test fires itself.
		return ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
	}

	private void send(int type, float... values) {
		// Each event carries the current nanos and the default sensor of its type, which phone()
		// must have added.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(type)).setTimestamp(nanos).setValues(values).build());
	}

	/** Turns the phone by degrees (5 a reading) as the orientation sensor sees it. */
	private void turn(int degrees) {
		// The first reading repeats the current azimuth as a baseline, then one follows per 5
		// degrees; any remainder under 5 is dropped, so turn(-10) from 100 sends 100, 95, 90, and
		// turn(12) turns only 10.
		send(Sensor.TYPE_ORIENTATION, azimuth, 0, 0);
		for (int k = 0; k < Math.abs(degrees) / 5; k++) {
			// Adding 360 before the modulo keeps the result non-negative, since Java's % keeps the
			// sign: 0 - 5 + 360 = 355.
			azimuth = (azimuth + Math.signum(degrees) * 5 + 360) % 360;
			send(Sensor.TYPE_ORIENTATION, azimuth, 0, 0);
		}
	}

	/** Turns the phone by degrees at 50 degrees/s, as the gyroscope and rotation vector see it. */
	private void spin(int degrees) {
		// Runs n + 1 steps for n = |degrees| / 5; step 0 reports the current yaw with no rotation
		// rate, and each later step moves 5 degrees in 100 ms, the 50 degrees/s the gyroscope then
		// reports.
		for (int k = 0; k <= Math.abs(degrees) / 5; k++) {
			yaw -= k == 0 ? 0 : Math.signum(degrees) * 5;
			double half = Math.toRadians(yaw) / 2;
			// A rotation vector of (0, 0, sin(yaw/2), cos(yaw/2)) is a rotation by yaw about the
			// vertical axis; at yaw -90 that is about (0, 0, -0.707, 0.707).
			send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, (float) Math.sin(half), (float) Math.cos(half));
			nanos += 100000000L;
			// Sent after the timestamp moves on, so each gyroscope reading comes 100 ms after its
			// step's rotation vector.
			send(Sensor.TYPE_GYROSCOPE, 0, 0, k == 0 ? 0 : (float) Math.toRadians(-50 * Math.signum(degrees)));
		}
	}

	private float angle(int id) {
		// Reads the private mAngle field, in degrees, of the ring, progress or pointer view.
		return ReflectionHelpers.getField(game.findViewById(id), "mAngle");
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private static int image(View view) {
		// The resource id the ImageView's drawable was created from, for comparing against
		// R.drawable ids.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private ShadowMediaPlayer sound(int res) {
		// Keeps the last match, so a sound that was created again later is the one checked.
		ShadowMediaPlayer last = null;
		for (ShadowMediaPlayer player : sounds)
			if (player.getSourceResId() == res)
				last = player;
		return last;
	}

	private boolean played(int res) {
		// A resource that was never created gives null here and counts as not played.
		return sound(res) != null && sound(res).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private void weaponBroadcast(String source) {
		// A weapon frame comes as START, the JSON body, then END; source names who fired it.
		game.processData("START", WEAPON);
		game.processData("{\"weapon\":\"0001\",\"source\":\"" + source + "\"}", WEAPON);
		game.processData("END", WEAPON);
	}

	private void tap(View view, int action) {
		// Each touch lands at (50, 50), with zero down and event times.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, 50, 0));
	}

	private static AlertDialog alert() {
		// Settles first so that a dialog posted by the previous click has been shown.
		settle(100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void ok(AlertDialog dialog) {
		// Presses the positive button, which is how each confirmation in the upload flow is
		// accepted.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void firstGameFromTheMapTeachesTheGameThenTheSpinnerThenPlays() throws Exception {
		phone(false, Sensor.TYPE_ORIENTATION);
		// The map button starts MapActivity, and the test builds it from the started intent.
		home.findViewById(R.id.map).performClick();
		MapActivity map = Robolectric.buildActivity(MapActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		settle(1000);
		Thread.sleep(1500); // the map is built after a timer
		settle(2000);
		// startGame on city 0 shows its panel, whose startGame button fires the game intent; the
		// intent is kept for the second run.
		map.startGame(CitiesManager.getCity(0));
		settle(500);
		map.findViewById(R.id.startGame).performClick();
		Intent intent = shadowOf(map).getNextStartedActivity();
		open(intent);

		// The spinner tutorial: the ring asks for 270 degrees; turning fills the ring up to it.
		settle(400);
		// Turning 270 degrees fills the tutorial ring exactly, so the ring, progress and pointer
		// all read 270.
		turn(270);
		assertEquals(270, angle(R.id.ringView1), 0);
		assertEquals(270, angle(R.id.myProgressView1), 0);
		assertEquals(270, angle(R.id.spinner_pointer), 0);
		// The game tutorial: one tap a step, then the countdown.
		View background = game.findViewById(R.id.tutorial_bg);
		// Each step shows its bubble message, with the item and arrow visible and the countdown
		// still hidden, and a tap on the background moves to the next step.
		for (int step = 0; step < GameTutorial.gameTutorialModel.length; step++) {
			assertEquals(GameTutorial.gameTutorialModel[step].bubble.message, text(R.id.message));
			assertTrue(game.findViewById(R.id.item_tutorial).getGlobalVisibleRect(new Rect()));
			assertTrue(game.findViewById(R.id.arrowImg).getGlobalVisibleRect(new Rect()));
			assertFalse(game.findViewById(R.id.game_splash_screen).isShown());
			background.performClick();
			settle(400);
		}
		settle(300);
		assertTrue(game.findViewById(R.id.game_splash_screen).isShown());
		settle(4000);
		assertNull(game.findViewById(R.id.game_splash_screen));
		// After the countdown the splash is removed from the layout, and the counter reads 0 of
		// city 0's 3 moves.
		assertEquals("0 / 3", text(R.id.coins));

		// A later game starts with the countdown at once.
		game.findViewById(R.id.cancel).performClick();
		// On reopening with the same intent the tutorial flag is set, so the countdown shows at
		// once and the tutorial background does not.
		open(intent);
		assertTrue(game.findViewById(R.id.game_splash_screen).isShown());
		assertFalse(game.findViewById(R.id.tutorial_bg).isShown());
	}

	@Test
	public void countdownThenTurningPlaysTheCityMovesToTheEnd() throws Exception {
		phone(true, Sensor.TYPE_ORIENTATION);
		// Three games already played at 60 degrees/s set the weighting of the new average.
		for (int k = 0; k < 3; k++)
			MyProfile.addNewGameCount();
		MyProfile.setAverageSpeed(60);
		int games = MyProfile.getPlayerTotalGames();
		start(GameMainActivity.GAME_PRACTICE);
		View splash = game.findViewById(R.id.splashImage);
		List<Integer> shown = new ArrayList<Integer>();
		// Samples every 100 ms until the splash is gone, recording an image only when it changes,
		// so five distinct images mean a count from five down to one.
		while (shown.isEmpty() || game.findViewById(R.id.game_splash_screen) != null) {
			settle(100);
			if (shown.isEmpty() || shown.get(shown.size() - 1) != image(splash))
				shown.add(image(splash));
		}
		assertEquals(List.of(R.drawable.five, R.drawable.four, R.drawable.three, R.drawable.two, R.drawable.one),
				shown);

		// London: 90, -90, 180. The ring shows the move; the wrong way flags the pointer and sounds.
		assertEquals("0 / 3", text(R.id.coins));
		assertEquals(90, angle(R.id.ringView1), 0);
		// Turning back 10 degrees goes against the 90 asked for, which selects the pointer and
		// plays the wrong-way sound.
		turn(-10);
		assertTrue(game.findViewById(R.id.spinner_pointer).isSelected());
		assertTrue(played(R.raw.fx_wrong_way1));
		// Turning 45 degrees forward clears the flag, and progress and pointer read 45 of the 90.
		turn(45);
		assertFalse(game.findViewById(R.id.spinner_pointer).isSelected());
		assertEquals(45, angle(R.id.myProgressView1), 0);
		assertEquals(45, angle(R.id.spinner_pointer), 0);
		settle(1000);
		// Another 50 degrees makes 95, past 90, which completes the first move and sets the ring
		// to ask for -90.
		turn(50);
		assertEquals("1 / 3", text(R.id.coins));
		assertEquals(-90, angle(R.id.ringView1), 0);
		turn(-90);
		settle(1000);
		assertEquals("2 / 3", text(R.id.coins));
		// The 180-degree last move ends the level.
		turn(180);

		// The level ends: the clock stops at minutes:seconds and tenths, the result shows that time.
		assertTrue(game.findViewById(R.id.main_dialog_layout).isShown());
		String clock = text(R.id.time_seconds) + "." + text(R.id.time_miliseconds);
		// The clock is split across two views, minutes:seconds and the tenth, so they are joined
		// with a dot to match the result's format.
		assertTrue(clock, clock.matches("00:02\\.\\d"));
		View result = game.findViewById(R.id.container);
		assertEquals(clock, ((TextView) result.findViewById(R.id.time)).getText().toString());
		// 180 degrees (the last move is not counted) in 2 whole seconds, averaged into the profile.
		assertEquals(games + 1, MyProfile.getPlayerTotalGames());
		// The new average weights the old one by the game count; 180 degrees in 2 s is 90
		// degrees/s, so with games at 3 it is (180 + 90) / 4 = 67.5.
		assertEquals((60f * games + 90) / (games + 1), MyProfile.getAverageSpeed(), 0.01);

		// Back after the end goes home, the game not force-closed.
		game.onBackPressed();
		Intent back = shadowOf(game).getNextStartedActivity();
		// With a default of true, a missing extra fails the check, so the extra must be present
		// and false.
		assertFalse(back.getBooleanExtra(GameMainActivity.EXTRA_FORCE_CLOSED, true));
	}

	@Test
	public void shakingFreezesPlayForThreeSecondsThenPlayResumes() throws Exception {
		// Without an orientation sensor, turning comes from the gyroscope and rotation vector, and
		// shakes from the accelerometer.
		phone(true, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER);
		start(GameMainActivity.GAME_PRACTICE);
		// 3700 ms outlasts the countdown, so play has begun.
		settle(3700);
		spin(50); // the first heading read after the start is the zero
		assertEquals(45, angle(R.id.myProgressView1), 1);

		send(Sensor.TYPE_ACCELEROMETER, 0, 2, 9.8f); // held still: no penalty
		assertFalse(game.isFrozen());
		// Sideways readings of 25 and 20 count as a shake: play freezes and the penalty message
		// starts sliding in.
		send(Sensor.TYPE_ACCELEROMETER, 25, 20, 9.8f);
		assertTrue(game.isFrozen());
		View penalty = game.findViewById(R.id.penalty_messaje);
		Animation slideIn = penalty.getAnimation();
		assertNotNull(slideIn);
		// A 90-degree spin while frozen completes no move.
		spin(90);
		assertEquals("0 / 3", text(R.id.coins));

		settle(3000);
		assertFalse(game.isFrozen());
		// After 3000 ms the freeze lifts and the penalty view carries a new animation in place of
		// the slide-in.
		assertNotSame(slideIn, penalty.getAnimation());
		spin(90);
		// The same spin once unfrozen completes the first move.
		assertEquals("1 / 3", text(R.id.coins));
	}

	@Test
	public void playIsFilmedThenReplayedSharedAndSaved() throws Exception {
		phone(true, Sensor.TYPE_ORIENTATION);
		start(GameMainActivity.GAME_PRACTICE);
		settle(3700);
		// The recorder comes from cameraController's private mMediaRecorder field.
		MediaRecorder recorder = ReflectionHelpers.getField(
				ReflectionHelpers.getField(game, "cameraController"), "mMediaRecorder");
		ShadowMediaRecorder filming = shadowOf(recorder);
		// Recording has started by the end of the countdown, into GameHelper's video path under
		// Movies/OfficeSpin/temp.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, filming.getState());
		assertEquals(GameHelper.getVideoUri(), filming.getOutputPath());
		File video = new File(GameHelper.getVideoUri());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				"OfficeSpin/temp"), video.getParentFile());
		// Each turn goes 5 degrees past its move so the move counts; once the last move is done
		// the recorder is released.
		turn(95);
		turn(-95);
		turn(185);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, filming.getState());

		// The result screen replays the video in the camera frame, sized as the preview was.
		ViewGroup frame = game.findViewById(R.id.container).findViewById(R.id.cameraLayout);
		View replay = frame.getChildAt(0);
		// The replay surface is never created without help, so its callbacks are fired by hand;
		// 2100 ms later the recorded file plays, sized to the camera width.
		for (SurfaceHolder.Callback callback : holder(replay).getCallbacks())
			callback.surfaceCreated(holder(replay));
		settle(2100);
		assertEquals(GameCameraController.getCameraWidth(), replay.getLayoutParams().width);
		assertTrue(GameCameraController.getCameraWidth() > 0);
		MediaPlayer player = ReflectionHelpers.getField(game, "mediaPlayer");
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(game, Uri.parse(video.getPath())),
				shadowOf(player).getDataSource());

		// The phone's media store (an app of this age may name the file itself).
		List<ContentValues> media = new ArrayList<ContentValues>();
		// A provider under the media authority records every insert and returns the next row id,
		// so the first video gets id 1.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Uri insert(Uri uri, ContentValues values) {
				media.add(values);
				return ContentUris.withAppendedId(uri, media.size());
			}

			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				return null;
			}

			public String getType(Uri uri) {
				return null;
			}

			public int delete(Uri u, String s, String[] a) {
				return 0;
			}

			public int update(Uri u, ContentValues v, String s, String[] a) {
				return 0;
			}
		});
		game.findViewById(R.id.share_video).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		// The share dialog of a practice game hides the send-to-server button.
		assertEquals(View.GONE, share.findViewById(R.id.sent_it).getVisibility());
		// Share inserts the file into the media store under its path, then starts a chooser
		// wrapping ACTION_SEND with the new content URI as its stream.
		share.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(video.getPath(), media.get(0).getAsString("_data"));
		assertEquals(ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Save copies the video under DCIM/Camera with the same file name and shows a toast.
		share.findViewById(R.id.save).performClick();
		assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Camera/" + video.getName()).exists());
	}

	@Test
	public void theDailyChallengeIsNotFilmed() throws Exception {
		phone(true, Sensor.TYPE_ORIENTATION);
		start(GameMainActivity.GAME_CHALLENGE);
		settle(3700);
		// Once past the countdown, a challenge game has never built a recorder.
		assertNull(game.findViewById(R.id.game_splash_screen));
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(game, "cameraController"),
				"mMediaRecorder"));
	}

	@Test
	public void aDuelVideoIsSentToTheServerOnlyOnlineAndUnder64MB() throws Exception {
		phone(true, Sensor.TYPE_ORIENTATION);
		start(GameMainActivity.GAME_DUAL);
		settle(3700);
		File video = new File(GameHelper.getVideoUri());
		// Writes a few bytes at the video path so there is a file to upload.
		try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
			file.write("the recorded video".getBytes());
		}
		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The result screen's video button opens the share dialog; duels can be sent.
		game.clickListener.onClick(game.findViewById(R.id.cameraLayout));
		Dialog share = ShadowDialog.getLatestDialog();
		// With no network, accepting the first confirmation brings the no-internet message and no
		// upload.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		share.findViewById(R.id.sent_it).performClick();
		ok(alert());
		assertEquals(game.getString(R.string.sendVideoNoInternetText), message(alert()));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// On mobile data a second confirmation asks about not being on Wi-Fi; accepting it starts
		// the upload, and 1000 ms later success is reported.
		share.findViewById(R.id.sent_it).performClick();
		ok(alert());
		assertEquals(game.getString(R.string.videoUploadConfirmationNoWifiText), message(alert()));
		int uploads = Host.server.uploads.size();
		ok(alert());
		settle(1000);
		assertEquals(game.getString(R.string.video_uploaded), message(alert()));
		// The new upload is the first one past the count taken before it.
		GameServerStub.Upload upload = Host.server.uploads.get(uploads);
		// The file name joins the game id, player id and name with underscores, and the city id
		// goes along as a form field.
		assertEquals(GameHelper.getUniqueGameId() + "_" + MyProfile.getPlayerId() + "_" + MyProfile.getName()
				+ ".mp4", upload.fileName);
		assertEquals(CitiesManager.getCity(0).getId(), upload.fields.get("cityId"));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
			// 65L << 20 is 65 MiB, or 68,157,440 bytes, over the 64 MB limit; the upload is
			// refused, and the server's count stays one above the starting count.
			file.setLength(65L << 20);
		}
		game.clickListener.onClick(game.findViewById(R.id.cameraLayout));
		ShadowDialog.getLatestDialog().findViewById(R.id.sent_it).performClick();
		ok(alert());
		assertEquals("Your video exceeds the size limit for uploading (64 MB)!", message(alert()));
		assertEquals(uploads + 1, Host.server.uploads.size());

		// With the server down the upload ends, and says so.
		try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
			file.setLength(100);
		}
		String server = System.getProperty("officespin.server.url");
		// Port 0 takes a free port, and closing the socket leaves nothing listening there, so the
		// upload's connection fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("officespin.server.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		try {
			game.clickListener.onClick(game.findViewById(R.id.cameraLayout));
			ShadowDialog.getLatestDialog().findViewById(R.id.sent_it).performClick();
			ok(alert());
			settle(1000);
			assertEquals(game.getString(R.string.video_not_uploaded), message(alert()));
		} finally {
			// Restoring the server URL in finally keeps later tests pointed at the server even
			// when an assertion fails.
			System.setProperty("officespin.server.url", server);
		}
	}

	@Test
	public void cancelDuringPlayGoesHomeForceClosedWhileBackIsIgnored() throws Exception {
		phone(true, Sensor.TYPE_ORIENTATION);
		start(GameMainActivity.GAME_PRACTICE);
		settle(3700);
		// Back is ignored during play, so the activity does not finish.
		game.onBackPressed();
		assertFalse(game.isFinishing());
		game.findViewById(R.id.cancel).performClick();
		assertTrue(game.isFinishing());
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Cancel finishes the game and goes home, with CLEAR_TOP set and the force-closed flag
		// true.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(intent.getBooleanExtra(GameMainActivity.EXTRA_FORCE_CLOSED, false));
	}

	@Test
	public void aShieldDeflectsAFreezeAndFiveTapsBreakTheIce() throws Exception {
		phone(true, Sensor.TYPE_ORIENTATION);
		// One shield in the profile lets the shield booster be used in the duel.
		MyProfile.addShield();
		start(GameMainActivity.GAME_DUAL);
		settle(3700);
		ViewGroup ice = game.findViewById(R.id.freezeIce);

		game.findViewById(R.id.shield_booster).performClick();
		assertTrue(game.isShieldActivated());
		// The shield takes the first weapon: no freeze, the shield is spent, and its hit sound
		// starts.
		weaponBroadcast("rival");
		assertFalse(game.isFrozen());
		assertFalse(game.isShieldActivated());
		assertTrue(played(R.raw.fx_shield_activated_and_hit));

		// With no shield left, the second weapon freezes play, shows the ice, starts the freeze
		// sound and swaps the mask image.
		weaponBroadcast("rival");
		assertTrue(game.isFrozen());
		assertTrue(ice.isShown());
		assertTrue(played(R.raw.fx_under_the_ice_effect));
		assertEquals(R.drawable.mask_ice, image(game.findViewById(R.id.imageView13)));
		// A move turned while frozen does not count.
		turn(95);
		assertEquals("0 / 3", text(R.id.coins));
		// Four taps crack the ice; a hand held on it keeps cracking it, with all six crack images.
		for (int k = 0; k < 4; k++) {
			tap(ice, MotionEvent.ACTION_DOWN);
			tap(ice, MotionEvent.ACTION_UP);
		}
		assertTrue(game.isFrozen());
		Set<Integer> cracks = new HashSet<Integer>();
		// Holding on the ice with 80 more down events keeps adding crack images, and together they
		// must cover all six.
		for (int k = 0; k < 80; k++)
			tap(ice, MotionEvent.ACTION_DOWN);
		for (int k = 0; k < ice.getChildCount(); k++)
			cracks.add(image(ice.getChildAt(k)));
		assertEquals(Set.of(R.drawable.freeze_crack_1, R.drawable.freeze_crack_2, R.drawable.freeze_crack_3,
				R.drawable.freeze_crack_4, R.drawable.freeze_crack_5, R.drawable.freeze_crack_6), cracks);
		// As on a phone, the freeze sound's player throws when used after its release.
		sound(R.raw.fx_under_the_ice_effect).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The fifth release breaks the ice: play resumes, the cracks go, the freeze sound stops
		// and the plain mask returns.
		tap(ice, MotionEvent.ACTION_UP);
		assertFalse(game.isFrozen());
		assertEquals(0, ice.getChildCount());
		assertFalse(played(R.raw.fx_under_the_ice_effect));
		assertEquals(R.drawable.mask_03, image(game.findViewById(R.id.imageView13)));
		game.findViewById(R.id.cancel).performClick();
		// The controller runs through pause, stop and destroy so the next start() builds a new
		// game.
		controller.pause().stop().destroy();

		// A later game, finished and left, still frees the camera when it closes.
		start(GameMainActivity.GAME_PRACTICE);
		settle(3700);
		// The camera is taken before the game ends so it can be checked after destroy.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(game, "cameraController"), "mCamera");
		turn(95);
		turn(-95);
		turn(185);
		// Back after the last move ends the game, and destroying it must release the camera.
		game.onBackPressed();
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}
}
