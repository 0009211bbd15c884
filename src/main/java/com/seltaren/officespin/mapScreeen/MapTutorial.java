/*
 * Runs a two-step overlay tutorial on the map screen. openTutorial inflates the tutorial layout
 * into the given container, places a copy of the location city's icon at the screen centre and
 * marks the tutorial as seen in saved preferences. Each tap on the container moves it on: the
 * first tap calls goToNextStep, which swaps step one for step two and replaces the click listener,
 * and the second calls closeTutorial, which fades the container out. The activity's location city
 * view is hidden while step one shows and fades back in on the first tap.
 */
package com.seltaren.officespin.mapScreeen;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.MyAnimationUtils;

public class MapTutorial{
	
	public static void openTutorial(final ViewGroup tutorial ,final MapActivity mActivity , CityModel locationCity){
		
		//hide the rotter button
		if(mActivity.getLocationCityView() != null){
			mActivity.getLocationCityView().setVisibility(View.INVISIBLE);
		}
		
		MyAnimationUtils.fadeInView(mActivity, tutorial, 300);
		// Attaching to tutorial makes the inflated views its children, so the findViewById calls
		// on tutorial below can reach step_one, step_two and leading_view.
		mActivity.getLayoutInflater().inflate(R.layout.map_tutorial, tutorial, true);

		View stepOne = tutorial.findViewById(R.id.step_one);
		MyAnimationUtils.fadeInView(mActivity, stepOne, 300,300);
		
		//fix the top margin of leading_view
		ViewGroup leading_view = (ViewGroup)tutorial.findViewById(R.id.leading_view);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leading_view.getLayoutParams();
		Drawable bgImg = leading_view.getBackground();
		int yOffSet = 22;//drop offset
		// Centres the background vertically on the screen, then lifts it by yOffSet; e.g. screen
		// height 800 and background height 200 give 400 - 22 - 100 = 278.
		int topMargin = Constants.getScreenHeight()/2 -yOffSet-(bgImg.getIntrinsicHeight()/2);
		params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin);
		leading_view.setLayoutParams(params);
		
		
		// The icon is 50 by 45 px, the same bounds showCityIcon in StartPracticeScreen uses for
		// the card icon.
		RelativeLayout.LayoutParams cityParams = new RelativeLayout.LayoutParams(50,45); 
		cityParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// Scales the icon about its own centre up to the map's default zoom, and setFillAfter
		// keeps that final size after the animation ends.
		ScaleAnimation scaleCity = new ScaleAnimation(1.0f, MapActivity.defaultZoom, 1.0f, MapActivity.defaultZoom, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleCity.setFillAfter(true);
		
		View cityView = LayoutInflater.from(mActivity).inflate(R.layout.item_city, null);
		cityView.setLayoutParams(cityParams);
		ImageView cityLandmark = (ImageView)cityView.findViewById(R.id.cityImage);
		TextView cityName = (TextView)cityView.findViewById(R.id.cityName);
		// Looks the drawable up by the name stored in the city; getIdentifier returns 0 when no
		// drawable has that name.
		int iconId = mActivity.getResources().getIdentifier(locationCity.getIcon(), "drawable", mActivity.getPackageName());
		cityLandmark.setImageResource(iconId);
		
		cityLandmark.setSelected(locationCity.inDefaultPackage);
		cityName.setText(locationCity.getName());
		leading_view.addView(cityView);
		
		// setAnimation only attaches the animation, so it runs when the view is next drawn rather
		// than at this point.
		cityView.setAnimation(scaleCity);
		
		// First tap: goes to step two and fades the view from getLocationCityView() back in. That view
		// was hidden when the tutorial opened.
		final View.OnClickListener onclick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToNextStep(tutorial ,mActivity);
				//show the rotter button again
				if(mActivity.getLocationCityView() != null){
					MyAnimationUtils.fadeInView(mActivity, mActivity.getLocationCityView(),300,300);
				}
			}
		};
		tutorial.setOnClickListener(onclick);
		tutorial.setVisibility(View.VISIBLE);
		// The preference is updated as soon as the tutorial opens, before any tap.
		mActivity.getSavedPref().closeMapTutorial();
	}

	public static void goToNextStep(final ViewGroup tutorial , final MapActivity mActivity) {
		View stepOne = tutorial.findViewById(R.id.step_one);
		MyAnimationUtils.fadeOutView(mActivity, stepOne, 300);
		View stepTwo = tutorial.findViewById(R.id.step_two);
		MyAnimationUtils.fadeInView(mActivity, stepTwo, 300,300);
		
		// Replacing the listener makes the next tap close the tutorial instead of running this
		// step again.
		tutorial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turning clicks off stops further taps during the fade-out from starting
				// closeTutorial again.
				tutorial.setClickable(false);
				closeTutorial(tutorial, mActivity);
			}
		});
	}

	public static void closeTutorial(final ViewGroup tutorial, final MapActivity mActivity) {
		Animation anim =  AnimationUtils.loadAnimation(mActivity, R.anim.fade_out) ;
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Without GONE the container would show at full opacity again once the fade ends,
				// because the animation does not fill after.
				tutorial.setVisibility(View.GONE);
			}
		});
		tutorial.startAnimation(anim);
	
		
	}
	
}
