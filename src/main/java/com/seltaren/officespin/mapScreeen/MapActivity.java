/*
 * Shows a zoomable map of cities with animated decorations. onAttachedToWindow calls
 * createActivityViews, which after a 500 ms timer runs AsyncLoad. AsyncLoad posts createMap to the
 * UI thread, and createMap leads to loadCities. loadCities picks a map image, places city views
 * and stars, adds decoration web views and zooms to the location city. When the last decoration
 * page finishes loading, the loading screen is removed and the tutorial may open. The static map
 * size and scale fields are shared state: onCreate resets them, the smaller image loaders change
 * them, and every position is divided by them.
 */
package com.seltaren.officespin.mapScreeen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.officespin.BaseActivity;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.dialogs.MainDialog;
import com.seltaren.officespin.engine.ButtonsResize;
import com.seltaren.officespin.engine.FacebookController;
import com.seltaren.officespin.engine.FacebookLoginActivity;
import com.seltaren.officespin.engine.InAppBillingClass;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.engine.SoundEffectsClass;
import com.seltaren.officespin.engine.Twitter;
import com.seltaren.officespin.game.GameHelper;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.LoadFileInterface;
import com.seltaren.officespin.model.ActivityType;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.model.MapDecorationsModel;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.seltaren.officespin.utils.Utils;
import com.seltaren.officespin.widget.MyZoomView;
import com.seltaren.officespin.widget.gif.GifWebView;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class MapActivity extends BaseActivity implements BaseActivityInterface {
	public static final float MAX_ZOOM = 4.0f;
	/**
	 * Set by scaleMap to three times the minimum zoom.
	 */
	public static float defaultZoom;
	public static final int DECORATION_WIDHT = 80;
	public static final int DECORATION_HEIGHT = 80;
	/**
	 * Pixel size of the map image in use. getMinZoomVal divides the screen height by MAP_HEIGTH,
	 * and loadCities compares MAP_WIDTH with the GL maximum texture size.
	 */
	public static int MAP_WIDTH = 2425;
	public static int MAP_HEIGTH = 2000;
	/**
	 * Divisor that turns JSON positions into map pixels. It starts at 2 and is multiplied by the
	 * old-to-new map height ratio, e.g. 2 * 2000/1200 ≈ 3.33 for the 1200-high image.
	 */
	public static float defaultScaleSize = 2f;
	/**
	 * Multiplies decoration sizes in loadGifs: 1.5 for the 1200-high image, 2 for the 1000-high
	 * one.
	 */
	public static float mScaleOffSet = 1;
	public static final int CITY_WIDTH = 50;
	public static final int CITY_HEIGHT = 45;
	public static final int STAR_OFFSET = 7;
	private ViewGroup main;
	private ViewGroup map;
	/**
	 * Replaced by the JSON parse in createMap or by copies in AddCities, whose positions then hold
	 * top-left margins in map pixels that the tap listener compares against.
	 */
	CityModel cities[];
	private MainDialog mainDialog;
	private ProfileHelper userProfile;
	private ButtonsResize buttonsResize;
	private TextView comingLeft, comingRight, comingBottom, comingTop;
	public static boolean mapActivityCreated = false;
	public static boolean enlargeMap = false;
	private MyZoomView zoomView;
	private MediaPlayer music;
	SavePref mSavePref;
	View locationCityView;
	/**
	 * The last city unless one matches GameHelper.countryCode; scaleMap centres on it and the
	 * tutorial receives it.
	 */
	private CityModel locationCity;
	/**
	 * Set by onCreate or checkIfNeedRefresh, and cleared by createActivityViews so each request
	 * schedules one rebuild; while it is set, onResume does not start music.
	 */
	private boolean rebuildMap = false;
	/**
	 * Snapshot compared by checkIfNeedRefresh to detect newly unlocked cities or a different
	 * player.
	 */
	private int unlockedCitiesCounter = 0;
	private String userId = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cities = CitiesManager.getCities();
		if (cities == null) {
			finish();
		}
		Utils.preventDimming(this);
		Utils.overrideTransition(this);
		mapActivityCreated = true;
		// The statics outlive the activity, so a previous instance that switched to a smaller
		// image would otherwise leave the sizes shrunk.
		System.gc();
		defaultScaleSize = 2f;
		rebuildMap = true;
		MAP_WIDTH = 2425;
		MAP_HEIGTH = 2000;
		setContentView(R.layout.map_screen);
		main = (ViewGroup) findViewById(R.id.main);
		ButtonsResize.tranformRatioAspect(main);
		zoomView = (MyZoomView) findViewById(R.id.myZoomView1);
		comingLeft = (TextView) findViewById(R.id.coming_soom_left);
		comingRight = (TextView) findViewById(R.id.coming_soom_right);
		comingBottom = (TextView) findViewById(R.id.coming_soom_bottom);
		comingTop = (TextView) findViewById(R.id.coming_soom_top);
		SharedPreferences pref = getSharedPreferences("myPref", MODE_PRIVATE);
		mSavePref = new SavePref(pref);
		// Looping map music, started in onResume or by AsyncLoad and paused in onPause.
		music = MediaPlayer.create(this, R.raw.music3_map_final);
		music.setLooping(true);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Facebook login and dialog results are routed to FacebookController before the base class
		// sees them.
		FacebookController.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The first call inflates the map layout into the zoom view. Later calls keep only child 0,
	 * the map image, so the cities, stars and decorations are added fresh. When reloading,
	 * loadCities runs in the JSON load callback; otherwise it uses the current array.
	 */
	public void createMap(boolean reloadCitiesFromJson) {
		if (map == null) {
			map = (ViewGroup) getLayoutInflater().inflate(R.layout.map_image, null);
			zoomView.addView(map);
		} else {
			View mapImg = map.getChildAt(0);
			map.removeAllViews();
			map.addView(mapImg);
		}
		if (reloadCitiesFromJson) {
			CitiesManager.loadCities(this, new LoadFileInterface() {
				@Override
				public void loadComplete(String json, Activity activity) {
					Gson gson = new Gson();
					cities = gson.fromJson(json, CityModel[].class);
					loadCities();
				}
			});
		} else {
			loadCities();
		}
	}
	
	public void initUI() {
		View exit = findViewById(R.id.cancel);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		ImageView coins = (ImageView) findViewById(R.id.imageView6);
		coins.setImageResource(R.drawable.coins);
	}
	
	public void getExtras() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
	}
	
	/**
	 * When the login activity has flagged a friend invite, it is sent once and the flag cleared;
	 * the profile is then refreshed and any open dialog hidden.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("OFFICE SPIN", "map on new intent");
		getExtras();
		if (FacebookLoginActivity.invite_friends) {
			inviteFriend(null);
			FacebookLoginActivity.invite_friends = false;
		}
		if (userProfile == null) {
			userProfile = new ProfileHelper(this, this);
		}
		userProfile.showProfile(this);
		if (mainDialog != null) {
			mainDialog.hideDialog(false);
		}
	}
	
	protected void onResume() {
		// A rebuild here covers the map with the loading screen and reloads the cities from JSON
		// without re-creating the dialog and listeners. checkIfNeedRefresh must run before userId
		// is updated below.
		if (checkIfNeedRefresh()) {
			addLoadingScreen();
			createActivityViews(false, true);
		}
		Log.i("OFFICE SPIN", "Resume MapActivity");
		if (!rebuildMap) {
			startMusic();
		}
		userId = MyProfile.getPlayerId();
		super.onResume();
	}
	
	protected void onPause() {
		stopMusic();
		Log.i("OFFICE SPIN", "Pause MapActivity");
		super.onPause();
	}
	
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// First build: creates the UI and uses the cities already held by CitiesManager.
		createActivityViews(true, false);
	}
	
	protected void onDestroy() {
		SoundEffectsClass.releaseMediaPlayers(music);
		Log.e("OFFICE SPIN", "map activity on destroy");
		releaseMapBitmap();
		GPSHelper.turnOff(this);
		cities = null;
		super.onDestroy();
	}
	
	/**
	 * When a rebuild is pending, the flag is cleared and AsyncLoad runs DELAY_TIME ms later from a
	 * Timer thread; otherwise only the profile is redrawn.
	 */
	public void createActivityViews(final boolean initUI, final boolean reloadCities) {
		if (rebuildMap) {
			rebuildMap = false;
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					AsyncLoad load = new AsyncLoad(initUI, reloadCities);
					load.execute();
				}
			}, DELAY_TIME);
		} else {
			userProfile = new ProfileHelper(this, this);
			userProfile.showProfile(this);
		}
	}
	
	/**
	 * Image choice in this order: low memory gives 1213x1000; a GL max texture size below 2425
	 * (e.g. 2048) gives 1455x1200; otherwise the full map. The image goes first because it changes
	 * defaultScaleSize, which AddCities and loadGifs divide by, and scaleMap needs the adjusted
	 * location city position.
	 */
	public void loadCities() {
		int[] maxSize = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		if (Constants.isLowMemory()) {
			loadMap1000();
		} else if (maxSize[0] < MAP_WIDTH) {
			loadSmallMapImage();
		} else {
			ImageView mapImage = (ImageView) findViewById(R.id.map_img);
			mapImage.setImageResource(R.drawable.map_europe);
		}
		AddCities();
		loadGifs();
		scaleMap();
	}
	
	public void addLoadingScreen() {
		// Full-screen overlay on top of main, removed later by its R.id.loading_screen.
		View loadingScreen = LayoutInflater.from(this).inflate(R.layout.loading, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		loadingScreen.setLayoutParams(params);
		main.addView(loadingScreen);
	}
	
	/**
	 * Called when the last decoration page loads. If the map tutorial has not started yet, it
	 * opens at locationCity and fades in over 300 ms.
	 */
	public void removeLoadingScreen() {
		View v = main.findViewById(R.id.loading_screen);
		if (main != null) {
			if (!mSavePref.isMapTutorialStarted()) {
				ViewGroup tutorial = (ViewGroup) findViewById(R.id.tutorial);
				MapTutorial.openTutorial(tutorial, this, locationCity);
				main.removeView(v);
				MyAnimationUtils.fadeInView(this, tutorial, 300);
			} else {
				main.removeView(v);
			}
		}
	}
	
	public void AddCities() {
		if (cities != null) {
			int temp = cities.length;
			// The positions are overwritten on copies, so CitiesManager's shared cities keep those of
			// cities.json for the next opening.
			CityModel[] copies = new CityModel[temp];
			for (int i = 0; i < temp; i++) {
				copies[i] = new CityModel();
				copies[i].createCopy(cities[i]);
			}
			cities = copies;
			float tempScale = defaultScaleSize; // scale
			// Fallback location city in case no country code matches.
			locationCity = cities[cities.length - 1];
			unlockedCitiesCounter = MyProfile.getUnlockedCitiesCounter();
			for (int i = 0; i < temp; i++) {
				CityModel city = cities[i];
				// Unlocked cities are marked, so both the city view and its star show the selected
				// state.
				if (MyProfile.isCityUnlocked(Integer.parseInt(city.getId()))) {
					city.setInDefaultPackage(true);
				}
				View cityView = LayoutInflater.from(this).inflate(R.layout.item_city, null);
				ImageView star = new ImageView(this);
				star.setImageResource(R.drawable.city_star);
				ImageView cityImage = (ImageView) cityView.findViewById(R.id.cityImage);
				TextView cityText = (TextView) cityView.findViewById(R.id.cityName);
				// The icon string is resolved as a drawable name in this package.
				int resId = getResources().getIdentifier(city.getIcon(), "drawable", getPackageName());
				cityImage.setImageResource(resId);
				float offx = 0;
				float offy = 0;
				offx = city.offset.x / tempScale;
				offy = city.offset.y / tempScale;
				cityText.setText(city.getName());
				cityView.setSelected(city.getInDefaultPackage());
				star.setSelected(city.getInDefaultPackage());
				// set tutorial view
				if (city.countryCode.equalsIgnoreCase(GameHelper.countryCode)) {
					locationCity = city;
					locationCityView = cityView;
				}
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CITY_WIDTH, CITY_HEIGHT);
				RelativeLayout.LayoutParams starParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// A JSON position is the bottom-centre anchor, so the view starts half a width
				// left and a full height up. For position (500, 400) at scale 2: x = 250 − 25 =
				// 225, y = 200 − 45 = 155, and the star sits at (243, 193).
				float cutom = (float) CITY_WIDTH / 2;
				float custom_y = (float) CITY_HEIGHT;
				int x = (int) (city.getPosition().x / tempScale - cutom);
				int y = (int) (city.getPosition().y / tempScale - custom_y);
				// star location
				int starXOffSet = (int) (x + cutom - STAR_OFFSET);
				int starYOffSet = (int) (y + custom_y - STAR_OFFSET);
				// The offset is added after the star is placed, so the star stays at the unshifted
				// anchor while the city view moves.
				x += (int) offx;
				y += (int) offy;
				// Storing the margins back lets the tap listener and scaleMap work in map pixels.
				city.getPosition().x = x;
				city.getPosition().y = y;
				params.setMargins(x, y, 0, 0);
				starParams.setMargins(starXOffSet, starYOffSet, 0, 0);
				// At 14x14 the star's centre lies STAR_OFFSET (7) from its margin, exactly on the
				// anchor.
				starParams.height = 14;
				starParams.width = 14;
				cityView.setLayoutParams(params);
				star.setLayoutParams(starParams);
				// Adding the star first makes the city view draw above it.
				map.addView(star);
				map.addView(cityView);
			}
		}
	}
	
	private static final int DELAY_TIME = 500;
	
	public void startGame(CityModel city) {
		SoundEffectsClass.playClickSound(this);
		mainDialog.showStartPracticeScreen(this, city);
	}
	
	/**
	 * The minimum zoom fits the map height to the screen; the default zoom is 3x and the maximum
	 * 4x that value. A 1080-high screen with MAP_HEIGTH 2000 gives 0.54, 1.62 and 2.16. Integer
	 * halves (25, 22) locate the city view's centre.
	 */
	public void scaleMap() {
		float minZoom = getMinZoomVal();
		zoomView.setMinZoom(minZoom);
		defaultZoom = minZoom * 3;
		float maxZoom = minZoom * MAX_ZOOM;
		zoomView.setMaxZoom(maxZoom);
		float zoomToX = locationCity.getPosition().x + CITY_WIDTH / 2;
		float zoomToY = locationCity.getPosition().y + CITY_HEIGHT / 2 + STAR_OFFSET;
		zoomView.zoomTo(defaultZoom, zoomToX, zoomToY);
	}
	
	public float getMinZoomVal() {
		float min = (float) Constants.getScreenHeight() / MAP_HEIGTH;
		return min;
	}
	
	public void loadSmallMapImage() {
		try {
			Log.e("OFFICE SPIN", "load 1455x1200 map image");
			// From 2000 to 1200, defaultScaleSize goes from 2 to about 3.33. If this throws
			// OutOfMemoryError, loadMap1000 multiplies by 1200/1000, reaching 4 like a direct
			// switch.
			mScaleOffSet = 1.5f;
			int old_val = MAP_HEIGTH;
			MAP_WIDTH = 1455;
			MAP_HEIGTH = 1200;
			float temp = (float) old_val / MAP_HEIGTH;
			defaultScaleSize = defaultScaleSize * temp;
			ImageView mapImg = (ImageView) findViewById(R.id.map_img);
			mapImg.setImageResource(R.drawable.map_europe_small);
		} catch (OutOfMemoryError e) {
			loadMap1000();
		}
	}
	
	public void loadMap1000() {
		Log.e("OFFICE SPIN", "load 1213x1000 map image");
		// From the full map, defaultScaleSize goes 2 × 2000/1000 = 4.
		mScaleOffSet = 2;
		int old_val = MAP_HEIGTH;
		MAP_WIDTH = 1213;
		MAP_HEIGTH = 1000;
		float temp = (float) old_val / MAP_HEIGTH;
		defaultScaleSize = defaultScaleSize * temp;
		ImageView mapImg = (ImageView) findViewById(R.id.map_img);
		mapImg.setImageResource(R.drawable.map_europe_1000);
	}
	
	public void setMapListener() {
		MyZoomView zoomView = (MyZoomView) findViewById(R.id.myZoomView1);
		zoomView.setListner(onCityClickListener);
	}
	
	MyZoomView.ZoomViewListener onCityClickListener = new MyZoomView.ZoomViewListener() {
		@Override
		public void onItemClickListener(float x, float y) {
			int lenght = cities.length;
			for (int i = 0; i < lenght; i++) {
				CityModel item = cities[i];
				float dx = x - item.getPosition().x;
				float dy = y - item.getPosition().y;
				if (dx <= CITY_WIDTH && dx > 0) {
					if (dy <= CITY_HEIGHT && dy > 0) {
						startGame(item);
						break;
					}
				}
			}
		}
		
		@Override
		public void onZoomEnded(float zoom, float x, float y) {
		}
		
		@Override
		public void onZooming(float zoom, float x, float y) {
		}
		
		@Override
		public void onZoomStarted(float zoom, float x, float y) {
		}
		
		// Reaching an end shows its banner; scrolling away on that axis hides both.
		public void onScroll(int onX, int onY) {
			switch (onX) {
			case MyZoomView.END_LEFT:
				comingLeft.setVisibility(View.VISIBLE);
				break;
			case MyZoomView.END_RIGHT:
				comingRight.setVisibility(View.VISIBLE);
				break;
			case MyZoomView.SCROLL_ON_X:
				comingLeft.setVisibility(View.GONE);
				comingRight.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			switch (onY) {
			case MyZoomView.END_TOP:
				comingTop.setVisibility(View.VISIBLE);
				break;
			case MyZoomView.END_BOTTOM:
				comingBottom.setVisibility(View.VISIBLE);
				break;
			case MyZoomView.SCROLL_ON_Y:
				comingBottom.setVisibility(View.GONE);
				comingTop.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	
	public void releaseMapBitmap() {
		// The zoom view's children are only removed when the map image is still inside it.
		ImageView mapImg = (ImageView) zoomView.findViewById(R.id.map_img);
		if (mapImg != null) {
			zoomView.removeAllViews();
		}
	}
	
	public void inviteFriend(View view) {
		SoundEffectsClass.playClickSound(this);
		// Without a connection only a message is shown.
		if (!ConnectionDetector.isConnectionToInternet(this)) {
			Constants.showNoInternetMessage(this);
		} else {
			FacebookController.sendAppRequest(this, true);
		}
	}
	
	public void rotateComingSoonText() {
		// Waits for pre-draw passes until the left label has a width. Then it rotates the left
		// label −90° and the right label 90°, shifting each by half that width minus the text
		// size: a width of 300 and a size of 20 give −130 and +130. Returning false cancels each
		// of those draw passes.
		ViewTreeObserver vt = comingLeft.getViewTreeObserver();
		vt.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int temp = comingLeft.getWidth();
				int textSize = (int) comingLeft.getTextSize();
				if (temp > 0) {
					Utils.rotateView(comingLeft, -90);
					Utils.translate(comingLeft, -temp / 2 + textSize);
					Utils.rotateView(comingRight, 90);
					Utils.translate(comingRight, temp / 2 - textSize);
					comingLeft.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				return false;
			}
		});
	}
	
	@SuppressLint("NewApi")
	public void loadGifs() {
		MapDecorationsModel[] items = MapDecorations.getMapDecorations();
		int temp = items.length;
		for (int i = 0; i < temp; i++) {
			MapDecorationsModel item = items[i];
			int tempWidth = item.widht;
			int tempHeight = item.height;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempHeight);
			int x = (int) ((item.position.x - (tempWidth * mScaleOffSet)) / defaultScaleSize);
			int y = (int) ((item.position.y - (tempHeight * mScaleOffSet)) / defaultScaleSize);
			params.setMargins(x, y, 0, 0);
			GifWebView view = new GifWebView(this, "file:///android_asset/" + item.html);
			view.setFocusable(false);
			view.setVerticalScrollBarEnabled(false);
			view.setHorizontalScrollBarEnabled(false);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setLayoutParams(params);
			if (i == temp - 1) {
				view.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						removeLoadingScreen();
					}
				});
			}
			map.addView(view);
		}
	}
	
	public void doNothing(View v) {
		// do nothing
	}
	
	@Override
	public void onBackPressed() {
		// An open dialog consumes back first; otherwise the activity returns to the main screen.
		if (mainDialog == null || !mainDialog.onBackPressed()) {
			goBack();
		}
	}
	
	public void goBack() {
		Intent main = new Intent(this, MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity and finishes the activities above it.
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(main);
	}
	
	public View getLocationCityView() {
		return locationCityView;
	}
	
	public void onTutorialClick(View v) {
		ViewGroup tutorial = (ViewGroup) findViewById(R.id.tutorial);
		MapTutorial.goToNextStep(tutorial, this);
		if (locationCityView != null) {
			MyAnimationUtils.fadeInView(this, locationCityView, 300, 300);
		}
	}
	
	public void closeTutorial(View v) {
		ViewGroup tutorial = (ViewGroup) findViewById(R.id.tutorial);
		// Clicks are disabled before closing so that a second tap cannot close the tutorial again.
		v.setClickable(false);
		tutorial.setClickable(false);
		MapTutorial.closeTutorial(tutorial, this);
	}
	
	@Override
	public InAppBillingClass getInAppBillingControler() {
		return null;
	}
	
	@Override
	public void onDialogOpen() {
	}
	
	@Override
	public void onDialogClose() {
	}
	
	@Override
	public Twitter getTwitterController() {
		return null;
	}
	
	@Override
	public SavePref getSavePref() {
		return getSavedPref();
	}
	
	public void startMusic() {
		SoundEffectsClass.playMusic(music);
	}
	
	public void stopMusic() {
		SoundEffectsClass.pauseMusic(music);
	}
	
	public boolean checkIfNeedRefresh() {
		// Only checked when no rebuild is pending. It returns true and marks a rebuild when more
		// cities are unlocked or the player id changed, case-insensitively.
		if (!rebuildMap) {
			if ((unlockedCitiesCounter < MyProfile.getUnlockedCitiesCounter()) || (!userId.equalsIgnoreCase(MyProfile.getPlayerId()))) {
				rebuildMap = true;
				return true;
			} else {
				Log.e("OFFICE SPIN", "rebuild: " + rebuildMap);
			}
		}
		return false;
	}
	
	@SuppressLint("InlinedApi")
	public class AsyncLoad extends AsyncTask<Void, Void, Void> {
		boolean mReloadCities = true;
		boolean initUI = false;
		
		public AsyncLoad(boolean initUI, boolean reloadCitiesFromJson) {
			mReloadCities = reloadCitiesFromJson;
			this.initUI = initUI;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			MapActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createMap(mReloadCities);
					if (initUI) {
						getLayoutInflater().inflate(R.layout.main_dialog, main, true);
						rotateComingSoonText();
						userProfile = new ProfileHelper(MapActivity.this, MapActivity.this);
						userProfile.showProfile(MapActivity.this);
						mainDialog = new MainDialog(MapActivity.this, ActivityType.MAP_ACTIVITY, MapActivity.this);
						setMapListener();
						initUI();
						buttonsResize = new ButtonsResize();
						buttonsResize.profileImageResize(MapActivity.this);
						startMusic();
					}
				}
			});
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		}
	}
}
