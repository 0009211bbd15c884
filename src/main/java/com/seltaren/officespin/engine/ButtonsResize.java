/*
 * Sizes and positions views on the main activity screen once their real dimensions are known, plus
 * a static helper that insets a root view horizontally. The two instance methods each register a
 * pre-draw listener that waits until a view reports a positive size, then rewrites layout params
 * of related views a single time. Each method is guarded by its own boolean field on the instance,
 * so a fresh instance is needed to repeat the sizing. The static method uses no instance state and
 * can be called on its own.
 */
package com.seltaren.officespin.engine;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seltaren.officespin.R;
import com.seltaren.officespin.utils.Constants;

public class ButtonsResize {

	/**
	 * Both flags start true and are cleared on the first successful resize, because pre-draw
	 * callbacks fire on every frame.
	 */
	private boolean coinsBgResized = true, settingsResized = true;
	private ImageView map;


	/**
	 * The purpose of this method is to create space on left
	 * and right part so that the bottom_layout buttons can adjust
	 * for different screen sizes
	 */
	public void calcMainButtonMargins(final Activity mActivity) {
		// Reassigned by both instance methods, so the field holds whichever map view was looked up
		// last.
		map = (ImageView) mActivity.findViewById(R.id.map);
		final View settingsButton = mActivity.findViewById(R.id.settings_btn);	

		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) map.getLayoutParams();
		int w2 = Constants.getScreenWidth();
		// One sixth of the screen width goes on each side; for example, 1080 px gives 180 px
		// margins and leaves 720 px.
		int percent = w2 / 6;
		params2.setMargins(percent, params2.topMargin, percent, 0);

		ViewTreeObserver vto3 = settingsButton.getViewTreeObserver(); 
		vto3.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 

			@Override
			public boolean onPreDraw() { 
				int w = settingsButton.getWidth();
				// Width is 0 before the first layout pass. This listener stays registered, so only
				// the flag stops the block from running again.
				if(settingsResized && w > 0){
					settingsResized = false;

					Log.d("settings button size", String.valueOf(w));

					final View parent = mActivity.findViewById(R.id.button_layout);
					View l = mActivity.findViewById(R.id.settings_layout);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) l.getLayoutParams();

					//settings button	
					int i = (int)(parent.getHeight()/2 + 15 * Constants.getPixelDensity());
					// Half of the button bar's height becomes the settings layout's bottom margin.
					int h = parent.getHeight()/2;

					// Sizing follows the settings button width; for example, w = 100 gives a 90 x
					// 350 layout.
					params.width = w - 10;
					params.height = (int)(3.5 * w);

					params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, h);

					View gigiImg = mActivity.findViewById(R.id.gigi);
					RelativeLayout.LayoutParams paramsGigi = (RelativeLayout.LayoutParams) gigiImg.getLayoutParams();
					// A negative right margin of half the button width lets the image extend past
					// its anchor by w/2.
					paramsGigi.setMargins(paramsGigi.leftMargin, paramsGigi.topMargin, -w/2, paramsGigi.bottomMargin);
					gigiImg.setLayoutParams(paramsGigi);

				}


				// Returning true lets the current frame draw.
				return true; 
			}

		});

	}

	public void profileImageResize(final Activity mActivity) {
		map = (ImageView) mActivity.findViewById(R.id.map);
		final ImageView profileBg = (ImageView) mActivity.findViewById(R.id.imageView1);
		final ImageView coins_bg = (ImageView) mActivity.findViewById(R.id.imageView4);

		ViewTreeObserver vto2 = profileBg.getViewTreeObserver(); 
		vto2.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 

			@Override
			public boolean onPreDraw() { 
				int temp = profileBg.getHeight();

				if(coinsBgResized && temp > 0){
					Log.d("OFFICE SPIN","Resize profile");
					coinsBgResized = false;

					// Scale factor of the profile background against its drawable. For example, a
					// 300 px view over a 200 px drawable gives 1.5, so an 80 px coins drawable
					// becomes 125 px high.
					float ratio = ((float)profileBg.getHeight()) / profileBg.getDrawable().getIntrinsicHeight();
					coins_bg.getLayoutParams().height = (int)(coins_bg.getDrawable().getIntrinsicHeight()*ratio)+5;

					//profile image
					int h = profileBg.getHeight();
					Log.d("profile bg height", String.valueOf(h));
					final ImageView profileImage = (ImageView) mActivity.findViewById(R.id.profileImage);

					// Thirteen percent of the background height is used on every side, leaving a
					// square of 74 percent; h = 200 gives margin 26 and side 148.
					int margin = h * 13 /100;

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)profileImage.getLayoutParams();
					layoutParams.width = h - 2*margin;
					layoutParams.height = h - 2*margin;
					layoutParams.setMargins(margin, margin, margin, margin);
					// Anchoring to the background's left edge makes the left margin count from
					// that edge.
					layoutParams.addRule(RelativeLayout.ALIGN_LEFT, profileBg.getId());
					profileImage.setLayoutParams(layoutParams);	

					profileBg.getLayoutParams().height = h;

					// After the listener is removed, later frames no longer call back here.
					profileBg.getViewTreeObserver().removeOnPreDrawListener(this);
				}

				return true;
			}

		});

	}

	/*
	 * In order to transform a landscape screen into a portrait 
	 * display, the simplest way is to reduce the width and put
	 * margins on the right and left of the screen. THE HEIGHT
	 * MUST STAY AS IT IS!
	 */
	public static void tranformRatioAspect(final View rootView) {
		try{
			// Any failure is only logged and leaves the view unchanged. One example is a
			// ClassCastException when the view's params are not FrameLayout params.
			int margin = Constants.getMarginToTransformAspectRatio();
			
			FrameLayout.LayoutParams mapParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
			mapParams.setMargins(margin, 0, margin, 0);					
		}catch(Exception ex){
			Log.e("OFFICE SPIN", ex.toString());
		}
	}
	
}
