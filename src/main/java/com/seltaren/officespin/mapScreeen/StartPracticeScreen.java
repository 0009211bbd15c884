/*
 * Drives a city's practice card, shown as dialog content. setCity must come before init, because
 * init reads the city's description, moves and icon. init then requests Facebook friends, and
 * listener.onComplete collects their ids plus the player's own. getFriendsFromLocationByFacebookId
 * then asks Parse for the three lowest "Highscore" rows at that city, and loadFacebookProfileImg
 * fills the card rows with pictures, names and times before closeLoadingDialog swaps the spinner
 * for the rows. onExit clears the shared lists and nulls mActivity so that answers arriving later
 * stop early.
 */
package com.seltaren.officespin.mapScreeen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.dialogs.DialogInteface;
import com.seltaren.officespin.dialogs.MainDialog;
import com.seltaren.officespin.engine.FacebookController;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.game.GameHelper;
import com.seltaren.officespin.game.GameMainActivity;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.Fonts;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.seltaren.officespin.utils.TimeUtilities;
import com.seltaren.officespin.utils.Utils;
import com.seltaren.officespin.widget.popup.QuickAction;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;

import java.util.ArrayList;
import java.util.List;

public class StartPracticeScreen implements DialogInteface {
	CityModel mCity;
	/**
	 * Ids of the friends sent by the listener, plus the player's own id; onExit clears it.
	 */
	private ArrayList<String> facebookIds=new ArrayList<String>();
	/**
	 * First names in row order, filled with "" placeholders and then replaced as each Facebook
	 * answer arrives; getFriendName reads it by row index.
	 */
	private ArrayList<String> friendsList=new ArrayList<String>();
	private Activity mActivity;
	private static final int FADE_TIME = 700;
	
	/**
	 * Cloud width as a multiple of the cloud container's width.
	 */
	private static final float CLOUND_RATIO_SIZE = 2.647727f;
	
	/**
	 * The animation for the clouds - cloud are self scaling and animation is according to the screen size.
	 * @param parent
	 */
	public void animateClouds(final View parent){
		
		final ImageView cloud1 = (ImageView) parent.findViewById(R.id.main_cloud_1);
		final ImageView cloud2 = (ImageView) parent.findViewById(R.id.main_clound_2);
		
		final View cloudParent = parent.findViewById(R.id.horizontalScrollView1);
	    final ViewTreeObserver vt = cloudParent.getViewTreeObserver();	
	    // Sizes are read in a pre-draw listener because views have zero width until layout has
	    // run.
	    vt.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if(cloud1.getWidth() > 0){//TODO: handle else if it happen and the layout didnt caculated yet
						int w = cloudParent.getWidth();
						// E.g. a 400 px container gives a 1059 px cloud (400 × 2.647727) that is
						// 90 px high (1059 / 11.65).
						int neWWidth = (int) (w*CLOUND_RATIO_SIZE);
						cloud1.getLayoutParams().width = neWWidth;
						final int cloudHeight = (int)((float)neWWidth/ 11.65);
						cloud1.getLayoutParams().height = cloudHeight;
						// For that example the offset is -659, so cloud1 slides left until its
						// right edge meets the container's right edge, every 6 s, and then
						// restarts.
						int temp = -( neWWidth - w);
						TranslateAnimation animation = new TranslateAnimation(
								0, temp, 
								0, 0);
						animation.setDuration(6000);
						animation.setInterpolator(new LinearInterpolator());
						animation.setRepeatCount(Animation.INFINITE);
						cloud1.startAnimation(animation);
						// cloud2 travels from the right edge of the screen to minus the container
						// width over 12 s.
						animation = new TranslateAnimation(Constants.getScreenWidth(), -w, 0, 0);
						animation.setDuration(12000);
						cloud2.startAnimation(animation);
						animation.setRepeatCount(Animation.INFINITE);
						vt.removeOnPreDrawListener(this);
					}
					// Returning false cancels the current drawing pass.
					return false;
				}
			});
	}

	
	public void setCity(CityModel city){
		mCity = city;
	}
	
	public void startGame(Activity mActivity){
		((MapActivity)mActivity).showLoadingDialog(5000);
		
		Intent gameIntent = new Intent(mActivity, GameMainActivity.class);
		gameIntent.putExtra(MainActivity.KEY_GAME_TYPE, GameMainActivity.GAME_PRACTICE);
		gameIntent.putExtra(MainActivity.KEY_GAME_CITY, mCity);
		mActivity.startActivity(gameIntent);
	}
	
	public void getFriendsFromLocationByFacebookId(){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Highscore");
		// When mCity is null no query is sent and the loading view is left as it is.
		if (facebookIds != null && mCity != null){
			query.whereContainedIn("facebookId", facebookIds);
			query.whereEqualTo("location", mCity.getId());
			// Ascending order puts the lowest highscore, which is shown as a time, first, and the
			// limit keeps at most three rows.
			query.orderByAscending("highscore");
			query.setLimit(3);
			query.findInBackground(new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> facebookFriendsList, ParseException e) {
					// mActivity is null once onExit has run.
					if(mActivity == null){
						return; // the card was closed before the answer
					}
					if(facebookFriendsList != null){
						Log.d("parse response", facebookFriendsList.toString());
						loadFacebookProfileImg(facebookFriendsList);
					}else{
						// A null list stands for a failed query, so the spinner is closed and no
						// rows are filled.
						closeLoadingWithoutRows();
					}
					
				}
			});
		}
	}
	
	public void loadFacebookProfileImg(final List<ParseObject> facebookFriendsList){
		int temp = facebookFriendsList.size();
		ViewGroup friendsLayout = (ViewGroup) mActivity.findViewById(R.id.invite_layout);
		for (int i=0; i<temp;i++){
			
			// Result i goes into child row i of invite_layout, so the layout needs at least as
			// many rows as there are results, up to three.
			View view = friendsLayout.getChildAt(i);
			final ParseObject obj = facebookFriendsList.get(i);
			ImageView profile_image= (ImageView)view.findViewById(R.id.profileImage);
			// The row index is stored as the image id so the click handler can recover it from
			// v.getId() and look up the name.
			profile_image.setId(i);
			profile_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					QuickAction.showToolTip(v.getContext(), v, getFriendName(v.getId()));
				}
			});
			Utils.loadImageFromUrl(Utils.getFacebookProfileUrl(obj.getString("facebookId")), profile_image);
			final TextView nameTextView= (TextView)view.findViewById(R.id.name);
			final int pos = i;
			// The placeholder keeps index pos valid for the later set, whatever order the name
			// answers arrive in.
			friendsList.add("");
			FacebookController.getFacebookProfileById(obj.getString("facebookId"), new Request.Callback(){
				
				 @Override
				 public void onCompleted(Response response) {
					 try
					    {
					 
						 Log.d("NOTFACEBOOK", response.toString());
						 GraphObject graphObject=response.getGraphObject();
						 String name = graphObject.getInnerJSONObject().getString("first_name");
						 nameTextView.setText(name);
						 nameTextView.setVisibility(View.VISIBLE);
						 friendsList.set(pos, name);
					    }
					    catch (Exception e)
					    {
					        Log.e("OFFICE SPIN", e.toString());
					    }
				 }
			});
			
			TextView time = (TextView)view.findViewById(R.id.time);
			try{
								
				Double t = (Double)obj.get("highscore");
				
				// The score is in seconds; e.g. 12.5 becomes 12500 ms before it is formatted.
				String s = TimeUtilities.getMinSecMilisec((long) (t.floatValue()*1000.0f), 1);
				time.setText(s);
				time.setVisibility(View.VISIBLE);
				
			}
			catch(java.lang.ClassCastException e){
				Log.d("OFFICE SPIN", "fail to covert to double");
				// An Integer score is tried next, and castTimeToInt gives 0 when that fails too,
				// which leaves the time hidden.
				int temp2 = castTimeToInt(obj);
				if (temp2>0){
					String s = TimeUtilities.getMinSecMilisec((long) (temp2*1000.0f), 1);
					time.setText(s);
					time.setVisibility(View.VISIBLE);
				}
				
			}
			 
		
		}
		// The parent of invite_layout is the view that holds loading_text and progressBar.
		closeLoadingDialog((View) friendsLayout.getParent()); //view = loading screen view
	}
	
	
	/** Ends the loading part of a card still open when its best times cannot come. */
	private void closeLoadingWithoutRows(){
		if(mActivity != null){
			closeLoadingDialog((View) mActivity.findViewById(R.id.invite_layout).getParent());
		}
	}

	/**
	 * Fades out the loading text and spinner, then fades in the first three rows whether or not
	 * they were filled; mActivity must already be set by init.
	 */
	public void closeLoadingDialog(View dialogView){
		View loadingText = dialogView.findViewById(R.id.loading_text);
		View progressBar = dialogView.findViewById(R.id.progressBar1);
		MyAnimationUtils.fadeOutView(dialogView.getContext(), loadingText, FADE_TIME);
		MyAnimationUtils.fadeOutView(dialogView.getContext(), progressBar, FADE_TIME);
		
		//showing the top 3 times
		ViewGroup friendsLayout = (ViewGroup) mActivity.findViewById(R.id.invite_layout);
		for(int i = 0 ; i < 3 ; i++){
			View view = friendsLayout.getChildAt(i);
			MyAnimationUtils.fadeInView(mActivity, view, FADE_TIME);
		}
	}
	

	public void showCityIcon(View root){
		
		ImageView cityImg = (ImageView)root.findViewById(R.id.cityImg);
		Context context=root.getContext();
		cityImg.setSelected(true);
		// The icon name comes from the city's icon field and the drawable is looked up by that
		// name.
		int iconId = context.getResources().getIdentifier(mCity.icon, "drawable", context.getPackageName());
		Drawable d = root.getContext().getResources().getDrawable(iconId);
		int[] state = {android.R.attr.state_selected};
		// d is used only to measure the selected-state height, because setImageResource below
		// loads its own drawable.
		d.setState(state);
		
		int h = d.getIntrinsicHeight();
		double defaultscale  = MapActivity.defaultZoom * 0.8 ; //apply the map's scale on the icon here
		// Height is capped at 45 px and width is 50 px, both scaled by defaultZoom × 0.8; e.g.
		// zoom 1.5 gives scale 1.2, so a 60 px icon becomes 54 by 60.
		int height = (int) (Math.min(h, 45) * defaultscale) ;
		
		int width = (int) (50 * defaultscale);
		
		cityImg.getLayoutParams().height = height;
		cityImg.getLayoutParams().width = width;
		cityImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		cityImg.setImageResource(iconId);
	}
	
	/**
	 * On failure or exception the card drops its rows and only closes the spinner; on success it
	 * starts the Parse query.
	 */
	SimpleFacebook.OnFriendsRequestListener listener = new SimpleFacebook.OnFriendsRequestListener() {
		
		@Override
		public void onFail(String reason) {
			Log.e("Simple Facebook on fail", reason);
			closeLoadingWithoutRows();
		}
		
		@Override
		public void onException(Throwable throwable) {
			Log.e("Simple Facebook onException", throwable.toString());
			closeLoadingWithoutRows();
		}
		
		@Override
		public void onThinking() {
		}
		
		@Override
		public void onComplete(List<Profile> profileList) {
			  Log.d ("friends list", profileList.toString());
			  for(int i = 0 ; i < profileList.size() ; i++){ 
				  facebookIds.add(profileList.get(i).getId());
			  }
			  // The player's own id is added so their own score can appear among the three rows.
			  facebookIds.add(MyProfile.getFacebookId());
			  GameHelper.setFriendsList(facebookIds);
			  getFriendsFromLocationByFacebookId();
	 		  
		}
	};
	
	public String getFriendName(int pos){
		// Gives "" for a row whose index is past the names collected so far.
		return (friendsList.size() > pos) ? friendsList.get(pos) : "";
	}
	
	/**
	 * Returns the score when it is stored as an Integer, or 0 when it is not.
	 */
	public int castTimeToInt(ParseObject obj)
	{
		try{								
			Integer t = (Integer)obj.get("highscore");
			return t;
		}
		catch(java.lang.ClassCastException e){
			Log.d("OFFICE SPIN", "fail to covert to double");
			
			
		}
	return 0;
}

	@Override
	//TODO: see if we can call it when the fragment get called on_stop or on_exit
	//TODO: inform the other store the need to clear their models
	public void onExit(){
		mCity = null;
		// Clearing the ids stops a later friends answer from adding to the list of a card that was
		// closed.
		facebookIds.clear();
		// After this call, mActivity and mCity are null, and answers that arrive later stop there.
		mActivity = null;
		friendsList.clear();
	}

	@Override
	public void init(final Activity activity, View view,
			BaseActivityInterface l, MainDialog mainDialog) {
		mActivity = activity;
		
		EditText description = (EditText)view.findViewById(R.id.description);
		description.setTypeface(Fonts.setAndyBold(activity));
		description.setText(mCity.getDescription());
		TextView steps = (TextView)view.findViewById(R.id.steps);
		steps.setText(String.valueOf(mCity.getMoves().length));
		
		ImageView startGame = (ImageView)view.findViewById(R.id.startGame);
		startGame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startGame(activity);
			}});
		
		// The check stops early, so the friends request is only made when online; when offline, or
		// when getFriends returns false, the spinner closes at once with no rows filled.
		if(!ConnectionDetector.isConnectionToInternet(activity) ||  !FacebookController.getFriends(listener)){
			closeLoadingDialog(view);
		}
		
		setCityDescLayoutMargins(view, startGame);
		
		showCityIcon(view);
		
	}
	
	/**
	 * Once the start button has a height, the bottom margin of the description's parent is set to
	 * the button height + 5 dp. The button itself goes below scrollView1 with a negative top
	 * margin, so it moves up into that space; e.g. h 100 at density 2 gives a 110 px bottom margin
	 * and a -104 px top margin.
	 */
	public void setCityDescLayoutMargins(final View parent ,final View startBtn){
	    final ViewTreeObserver vto = startBtn.getViewTreeObserver();
	    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					int h = startBtn.getHeight();
					if(h > 0){//TODO: handle else if it happen and the layout didnt caculated yet
						int temp = (int) (h+5*Constants.getPixelDensity());
						View descLayout = (View) parent.findViewById(R.id.descLayout).getParent();
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descLayout.getLayoutParams();
						params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, temp);
						descLayout.setLayoutParams(params);
						
						RelativeLayout.LayoutParams startParams = (RelativeLayout.LayoutParams) startBtn.getLayoutParams();
						startParams.setMargins(startParams.leftMargin, (int) (-1*temp + 3*Constants.getPixelDensity()), startParams.rightMargin, startParams.bottomMargin);
						startParams.addRule(RelativeLayout.BELOW, R.id.scrollView1);
						
						startBtn.setLayoutParams(startParams);
						vto.removeOnPreDrawListener(this);
					}
					return false;
				}
			});
	}
}
