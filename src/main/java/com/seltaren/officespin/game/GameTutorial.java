/*
 * Drives a step-by-step overlay tutorial on the game screen from a JSON asset.
 * loadGameTutorialJson parses the asset into the shared gameTutorialModel array; openTutorial dims
 * the screen, inflates the bubble-and-arrow layout and shows entry 0. Each tap on the dimmed
 * background or the message fades the current step out and, 300 ms later, positions the arrows and
 * bubble for the next entry. Positions come from each entry's anchor view name, position keyword
 * and dp offsets, turned into RelativeLayout rules. After the last entry a tap records the
 * tutorial as closed, fades the overlay and starts the game.
 */
package com.seltaren.officespin.game;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltaren.officespin.OfficeSpinApp;
import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.engine.XmlParser;
import com.seltaren.officespin.interfaces.LoadFileInterface;
import com.seltaren.officespin.model.GameTutorialModel;
import com.seltaren.officespin.model.TutorialItemModel;
import com.seltaren.officespin.model.TutorialView;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.MyAnimationUtils;
import com.google.gson.Gson;

public class GameTutorial {

	public static final String POSITION_ABOVE = "above";
	public static final String POSITION_BELOW = "below";
	public static final String POSITION_TO_LEFT = "toLeft";
	public static final String POSITION_TO_RIGHT = "toRight";
	public static final String POSITION_ALIGN_LEFT = "align_left";
	public static final String POSITION_ALIGN_RIGHT = "align_right";
	public static final String POSTION_NO_RULE = "none";
	public static final String POSITION_ADDITIONAL_LEFT_OFFSET = "add_left_offset";
	public static final String POSTION_ADDITIONAL_RIGHT_OFFSET = "add_right_offset";

	/**
	 * Shared by every method here; openTutorial does nothing while it is null, so
	 * loadGameTutorialJson has to have delivered its result first.
	 */
	public static GameTutorialModel[] gameTutorialModel;
	/**
	 * Index of the next entry to show; openTutorial resets it to 0.
	 */
	private static int step = 0;
	/**
	 * Scales every margin in addRule; set to 2 when OfficeSpinApp.screen_size is 2, otherwise left
	 * at 1.
	 */
	private static int multiplier = 1;

	// load game tutorial json
	public static void loadGameTutorialJson(Activity activity) {
		// A non-empty array already held skips reloading, so the asset is parsed only while
		// nothing usable is loaded.
		if (gameTutorialModel == null || gameTutorialModel.length <= 0) {

			if (OfficeSpinApp.screen_size == 2) {
				multiplier = 2;
			}

			LoadFileInterface mLoadListener = new LoadFileInterface() {
				@Override
				public void loadComplete(String json, Activity loadActivity) {
					Gson gson = new Gson();
					// Gson maps the JSON array straight into GameTutorialModel objects; the field
					// is set whenever the loader calls back.
					gameTutorialModel = gson.fromJson(json,
							GameTutorialModel[].class);
				}
			};
			new XmlParser().parseFileFromAsserts("game_tutorial.json",
					mLoadListener, activity);
		}
	}

	public static void openTutorial(final GameMainActivity mActivity) {
		if (gameTutorialModel != null) {
			// Restarting at 0 lets the tutorial be opened again from its first entry.
			step = 0;

			ViewGroup rootView = (ViewGroup) mActivity
					.findViewById(R.id.rootView);

			final View tutorialBg = mActivity.findViewById(R.id.tutorial_bg);
			tutorialBg.setBackgroundColor(Color.parseColor("#aa000000"));
			tutorialBg.setVisibility(View.INVISIBLE);

			MyAnimationUtils.fadeInView(mActivity, tutorialBg, 300);

			// Attached to rootView, so the ids looked up in fadeOutCurrentStep resolve to these
			// inflated views.
			ViewGroup v = (ViewGroup) mActivity.getLayoutInflater().inflate(
					R.layout.game_tutorial_step1, rootView, true);

			ImageView arrow = (ImageView) v.findViewById(R.id.arrowImg);
			TextView bubbleMessage = (TextView) v.findViewById(R.id.message);
			ViewGroup bubble = (ViewGroup) v.findViewById(R.id.item_tutorial);
			ImageView second_arrow = (ImageView) v
					.findViewById(R.id.second_arrow);
			TextView tapToContinue = (TextView) v.findViewById(R.id.textView2);

			final TutorialView modelView = new TutorialView();
			modelView.arrow = arrow;
			modelView.message = bubbleMessage;
			modelView.bubble = bubble;
			modelView.secondArrow = second_arrow;
			modelView.tapToContinue = tapToContinue;

			View.OnClickListener onclick = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With 3 entries: opening shows entry 0 and sets step to 1, taps show entries
					// 1 and 2 leaving step at 3, and the next tap lands here. Turning clickability
					// off stops further taps from calling closeTutorial again.
					if (step >= gameTutorialModel.length) {
						closeTutorial(mActivity);
						// disable events
						tutorialBg.setClickable(false);
						modelView.message.setClickable(false);
						fadeOutCurrentStep(mActivity);
					} else {
						fadeOutCurrentStep(mActivity);
						goToNextStep(mActivity, step, modelView);
						// goToNextStep's posted task holds its own final copy of step, so
						// incrementing here doesn't change which entry it shows.
						step++;
					}
				}
			};

			// add click listeners
			tutorialBg.setOnClickListener(onclick);
			modelView.message.setOnClickListener(onclick);

			// first page
			goToNextStep(mActivity, step, modelView);
			step++;

		}
	}

	/**
	 * Looks views up by id, so it acts on the attached tutorial layout; the second arrow fades
	 * only when visible.
	 */
	public static void fadeOutCurrentStep(Activity mActivity) {
		ImageView arrow = (ImageView) mActivity.findViewById(R.id.arrowImg);
		ViewGroup bubble = (ViewGroup) mActivity
				.findViewById(R.id.item_tutorial);
		ImageView secondArrow = (ImageView) mActivity
				.findViewById(R.id.second_arrow);

		arrow.clearAnimation();
		bubble.clearAnimation();

		MyAnimationUtils.fadeOutView(mActivity, arrow, 300);
		MyAnimationUtils.fadeOutView(mActivity, bubble, 300);

		if (secondArrow.getVisibility() == View.VISIBLE) {
			secondArrow.clearAnimation();
			MyAnimationUtils.fadeOutView(mActivity, secondArrow, 300);
		}
	}

	public static void goToNextStep(final GameMainActivity activity,
			final int step, final TutorialView viewModel) {
		Handler handler = new Handler();
		// The 300 ms delay matches the fade-out in fadeOutCurrentStep, so the new position and
		// text are applied once the previous step has faded.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				GameTutorialModel item = gameTutorialModel[step];

				setArrowPosition(item.arrow, activity, viewModel.arrow);

				int temp = activity.getResources().getIdentifier(
						item.bubble.anchor, "id", activity.getPackageName());
				// Width -1 is MATCH_PARENT, so the bubble spans its parent while arrows wrap their
				// image.
				addRule(item.bubble, viewModel.bubble, temp, -1);

				viewModel.message.setText(item.bubble.message);
				
				// On the final entry the hint changes, since the next tap closes instead of
				// advancing.
				if( step+1 == gameTutorialModel.length ){
					viewModel.tapToContinue.setText("tap to close");
				}

				// Only entries that define second_arrow position and fade in the second arrow.
				if (item.second_arrow != null) {
					setArrowPosition(item.second_arrow, activity,viewModel.secondArrow);
					MyAnimationUtils
							.fadeInView(activity, viewModel.secondArrow, 300);
				}

				MyAnimationUtils.fadeInView(activity, viewModel.arrow, 300);
				MyAnimationUtils.fadeInView(activity, viewModel.bubble, 300);

			}
		}, 300);

	}

	public static void setArrowPosition(TutorialItemModel item,
			Activity activity, ImageView view) {

		int temp = activity.getResources().getIdentifier(item.anchor, "id",
				activity.getPackageName());
		// addRule replaces the view's layout params, so it must run before additionalRule, which
		// edits those same params.
		addRule(item, view, temp, ViewGroup.LayoutParams.WRAP_CONTENT);

		if (item.additional_rule != null) {
			temp = activity.getResources().getIdentifier(
					item.additional_anchor, "id", activity.getPackageName());
			additionalRule(item, view, temp, activity);
		}

		// getIdentifier turns the JSON names into resource ids; an unknown name yields 0.
		int imgId = activity.getResources().getIdentifier(item.image,
				"drawable", activity.getPackageName());
		view.setImageResource(imgId);

	}

	public static void addRule(TutorialItemModel model, View view, int anchor,
			int width) {
		// A fresh params object on each call drops every rule left from the previous step.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, ViewGroup.LayoutParams.WRAP_CONTENT);

		String rule = model.position;

		// center horizontal
		if (model.center_horizontal)
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// center vertical
		if (model.center_vertical)
			params.addRule(RelativeLayout.CENTER_VERTICAL);

		// do margins
		int left_margin = (int) (model.offsetLeft * Constants
				.getPixelDensity()) * multiplier;
		// The dp offset is scaled by density and truncated before the multiplier: offsetTop 10 at
		// density 1.5 gives 15, then 30 when multiplier is 2.
		int top_margin = (int) (model.offsetTop * Constants.getPixelDensity())
				* multiplier;
		int right_margin = (int) (model.offsetRight * Constants
				.getPixelDensity()) * multiplier;
		int bottom_margin = (int) (model.offsetBottom * Constants
				.getPixelDensity()) * multiplier;

		// check where to add anchor
		if (rule.equalsIgnoreCase(POSITION_ABOVE)) {
			// Only one position keyword applies; "none" or any other value adds no anchor rule,
			// leaving just centering and margins.
			params.addRule(RelativeLayout.ABOVE, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_BELOW)) {
			params.addRule(RelativeLayout.BELOW, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_TO_LEFT)) {
			params.addRule(RelativeLayout.LEFT_OF, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_TO_RIGHT)) {
			params.addRule(RelativeLayout.RIGHT_OF, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_ALIGN_LEFT)) {
			params.addRule(RelativeLayout.ALIGN_LEFT, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_ALIGN_RIGHT)) {
			params.addRule(RelativeLayout.ALIGN_RIGHT, anchor);
		}

		params.setMargins(left_margin, top_margin, right_margin, bottom_margin);

		view.setLayoutParams(params);
	}

	public static void additionalRule(TutorialItemModel model, View view,
			int anchor, Activity mActivity) {
		// Casts the params addRule just set, so this works only after addRule and changes them in
		// place.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
				.getLayoutParams();

		String rule = model.additional_rule;

		if (rule.equalsIgnoreCase(POSITION_ADDITIONAL_LEFT_OFFSET)) {

			View v = mActivity.findViewById(anchor);
			// Adds the anchor view's left edge, as laid out at the time of this call, to the
			// existing left margin; before layout getLeft returns 0.
			params.setMargins(v.getLeft() + params.leftMargin,
					params.topMargin, params.rightMargin,
					params.bottomMargin);
		} else if (rule.equalsIgnoreCase(POSTION_ADDITIONAL_RIGHT_OFFSET)) {

			View v = mActivity.findViewById(anchor);
			// Likewise adds the anchor's right edge to the right margin.
			params.setMargins(params.leftMargin, params.topMargin,
					params.rightMargin + v.getRight(), params.bottomMargin);
		} else if (rule.equalsIgnoreCase(POSITION_ABOVE)) {
			params.addRule(RelativeLayout.ABOVE, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_BELOW)) {
			params.addRule(RelativeLayout.BELOW, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_TO_LEFT)) {
			params.addRule(RelativeLayout.LEFT_OF, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_TO_RIGHT)) {
			params.addRule(RelativeLayout.RIGHT_OF, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_ALIGN_LEFT)) {
			params.addRule(RelativeLayout.ALIGN_LEFT, anchor);
		} else if (rule.equalsIgnoreCase(POSITION_ALIGN_RIGHT)) {
			params.addRule(RelativeLayout.ALIGN_RIGHT, anchor);
		}
	}

	public static boolean isTutorialVisible(Activity mActivity) {
		View tutorialBg = mActivity.findViewById(R.id.tutorial_bg);
		// if is visible
		if (tutorialBg.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	public static void closeTutorial(final GameMainActivity mActivity) {
		// update preferences
		SavePref prefs = mActivity.getSavedPref();
		// Recorded at once; the fades and game start follow later on the handler.
		prefs.closeGameTutorial();

		// start a timer
		Handler handler = new Handler();
		// The 300 ms wait lets the step's fade-out finish before the background fades; at 600 ms,
		// after the background fade, the splash screen fades in and startGame runs.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				View tutorialBg = mActivity.findViewById(R.id.tutorial_bg);
				MyAnimationUtils.fadeOutView(mActivity, tutorialBg, 300);

			}
		}, 300);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// show splash screen and game background
				View gameSpashScreen = mActivity
						.findViewById(R.id.game_splash_screen);
				MyAnimationUtils.fadeInView(mActivity, gameSpashScreen, 300);

				mActivity.startGame();
			}
		}, 600);

	}
	
	public static void exit(GameMainActivity mActivity ){
		// Unlike closeTutorial, fades the overlay without recording the closed state or starting
		// the game.
		fadeOutCurrentStep(mActivity);
		View tutorialBg = mActivity.findViewById(R.id.tutorial_bg);
		MyAnimationUtils.fadeOutView(mActivity, tutorialBg, 300);
	}
}
