/*
 * Shows the result dialog of a practice game, stores the player's best time for the city in the
 * Parse "Highscore" class, then lists the fastest three times among the player's friends with
 * their pictures, names and times, followed by a placing message. Two asynchronous paths must meet
 * first: saveToParse looks up and saves the score, and showResult binds the dialog view. The flags
 * dataAvailable and dialogViewAvailable work as a handshake. Whichever path finishes second calls
 * takeMyPosition. takeMyPosition needs mCity, which only saveToParse sets, so the leaderboard
 * appears only after saveToParse has run for a logged-in Facebook user. Afterwards myPos and
 * newPersonalHighScore decide the message and the highlight animation.
 */
package com.seltaren.officespin.game;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.dialogs.DialogInteface;
import com.seltaren.officespin.dialogs.MainDialog;
import com.seltaren.officespin.engine.FacebookController;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.ParseEngine;
import com.seltaren.officespin.interfaces.BaseActivityInterface;
import com.seltaren.officespin.interfaces.GameResultInterface;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.utils.Constants;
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
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class PracticeResult implements DialogInteface {
	
	/**
	 * Set by saveToParse. takeMyPosition reads its id as the location filter.
	 */
	CityModel mCity;
	private View dialogRootView;
	/**
	 * Row index of the player in the fetched top three. It stays -1 when the player is not among
	 * them, and showMessage's default branch turns that into the losing message.
	 */
	private int myPos = -1;

	private static final int animationStartOffset = 1000;

	/**
	 * Set by callbackSave when the score work finishes before the dialog view exists.
	 */
	private boolean dataAvailable = false;
	/**
	 * Set by showResult when the view is ready before the score work finishes.
	 */
	private boolean dialogViewAvailable = false;
	/**
	 * Set when the new time replaces the stored one or creates the first record. showMessage plays
	 * the highlight only when this is set and myPos is 0.
	 */
	private boolean newPersonalHighScore = false;
	/**
	 * Friend first names kept at their row index, read back by getFriendName for the tooltips.
	 * onExit sets it to null.
	 */
	private ArrayList<String> friendsList = new ArrayList<String>();

	public void showResult(View dialogAppView ,final GameResultInterface listener, int userCalories, long timeFinish) {
		listener.createVideoPlayer(dialogAppView);
		// Kept so loadFacebookProfileImg can find the friend rows after the asynchronous queries
		// return.
		dialogRootView = dialogAppView;
		TextView calories = (TextView) dialogAppView.findViewById(R.id.calories);
		calories.setText(String.valueOf(userCalories));
		dialogAppView.findViewById(R.id.next).setSelected(true);
		dialogAppView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onNext();
			}
		});
		TextView time = (TextView) dialogAppView.findViewById(R.id.time);
		String userTime = TimeUtilities.milliSecondsToString(timeFinish);
		time.setText(userTime);
		if (MyProfile.isLogged()) {
			ImageView profileImg = (ImageView) dialogAppView.findViewById(R.id.profileImage);
			Utils.loadImageFromUrl(MyProfile.getFacebookUrl(), profileImg);
		}

		// If the score was already saved, the leaderboard is fetched now. Otherwise callbackSave
		// fetches it later, once it sees this flag.
		if (dataAvailable)
			takeMyPosition();
		else
			dialogViewAvailable = true;

		// save history to parse
		ParseEngine.saveHistory(dialogAppView.getContext(),
				listener.getSavePref(), ParseEngine.PRACTICE_GAME);
	}

	public void setResults() {
	}

	/**
	 * Fetches up to three Highscore rows of the player's friends in mCity, lowest time first. A
	 * null result is dropped, so no rows and no message are shown.
	 */
	private void takeMyPosition() {

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Highscore");
		query.whereContainedIn("facebookId", GameHelper.getFacebookIds());
		query.whereEqualTo("location", mCity.getId());
		query.orderByAscending("highscore");
		// Three rows match the three placing cases (0, 1, 2) in showMessage.
		query.setLimit(3);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if (parseObjects != null) {
					Log.d("parse response", parseObjects.toString());
					loadFacebookProfileImg(parseObjects);
				}
			}
		});
	}

	public void showMessage(View activity_root_view,
			GameResultInterface listener) {
		// show message: first, second, third, lose
		TextView message = (TextView) activity_root_view
				.findViewById(R.id.message);
		Context context = activity_root_view.getContext();
		// For example, myPos 0 gives the first-place text and, with a new personal best, the
		// highlight. Both -1 and any value above 2 fall to the losing text.
		switch (myPos) {
		case 0:
			message.setText(context.getResources().getString(
					R.string.practice_result_first));
			if (newPersonalHighScore) {
				onNewHighscore(activity_root_view);
			}
			break;
		case 1:
			message.setText(context.getResources().getString(
					R.string.practice_result_second));
			break;
		case 2:
			message.setText(context.getResources().getString(
					R.string.practice_result_third));
			break;
		default:
			message.setText(context.getResources().getString(
					R.string.practice_result_looser));
		}

	}

	/**
	 * Delays the highlight by animationStartOffset (1000 ms). The position label scales in and
	 * stays that way, while the white circle plays a one-shot drop and is hidden when it ends. new
	 * Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
	 */
	public void onNewHighscore(final View parent) {
		Handler handler = new Handler();
		Runnable actual = new Runnable() {
			@Override
			public void run() {
				Animation fadeInAndScaleAnimation = AnimationUtils
						.loadAnimation(parent.getContext(),
								R.anim.fade_in_and_scale);
				fadeInAndScaleAnimation.setFillAfter(true);
				Animation rain_drop = AnimationUtils.loadAnimation(
						parent.getContext(), R.anim.rain_drop);
				rain_drop.setFillAfter(false);
				TextView userPostition = (TextView) parent
						.findViewById(R.id.user_position);
				final View whiteCircle = parent
						.findViewById(R.id.white_cicle);
				userPostition.startAnimation(fadeInAndScaleAnimation);
				whiteCircle.setVisibility(View.VISIBLE);
				whiteCircle.startAnimation(rain_drop);
				// The padding is given in dp and scaled by density. At density 2 it is 16, 16, 16
				// and 30 px.
				whiteCircle.setPadding(
						(int) (8 * Constants.getPixelDensity()),
						(int) (8 * Constants.getPixelDensity()),
						(int) (8 * Constants.getPixelDensity()),
						(int) (15 * Constants.getPixelDensity()));

				rain_drop
						.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								whiteCircle.setVisibility(View.INVISIBLE);
							}
						});

			}
		};
		handler.postDelayed(actual, animationStartOffset);
	}

	@Override
	public void onExit() {
		if (friendsList != null) {
			friendsList.clear();
			friendsList = null;
		}
	}

	@Override
	public void init(Activity activity, View anchorView,
			BaseActivityInterface myListener, MainDialog mainDialogListener) {
		// nothing
	};

	/**
	 * The score side of the handshake. It runs after a save, or directly when nothing is saved or
	 * the lookup failed. The exception is ignored, so a failed save still leads on to the
	 * leaderboard.
	 */
	SaveCallback callbackSave = new SaveCallback() {
		@Override
		public void done(ParseException e) {
			if (dialogViewAvailable)
				takeMyPosition();
			else
				dataAvailable = true;
		}
	};

	/**
	 * Runs only when a Facebook id is known. It converts the time from milliseconds to seconds and
	 * fetches the player's own record for the city.
	 */
	public void saveToParse(long userTime, CityModel city) {
		if (MyProfile.getFacebookId() != null) {
			mCity = city;
			final double timeFloat = TimeUtilities.getSecondsInFloat(userTime);

			ParseQuery<ParseObject> query = ParseQuery.getQuery("Highscore");
			query.whereEqualTo("location", mCity.getId());
			query.whereEqualTo("facebookId", MyProfile.getFacebookId());
			query.orderByAscending("highscore");
			// Ascending order with a limit of 1 picks the lowest stored time if the player has
			// several rows.
			query.setLimit(1);

			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> parseObjects, ParseException e) {
					if ((parseObjects != null) && (parseObjects.size() >= 1)) {
						Log.d("parse response", parseObjects.toString());
						ParseObject highscore = parseObjects.get(0);
						double highscoreDouble = highscore.getDouble("highscore");

						// A lower time is better, and a stored 0 counts as no score yet. For
						// example, stored 12.5 and new 11.8 replaces the record; a new 13.0 keeps
						// it.
						if ((highscoreDouble > timeFloat) || (highscoreDouble == 0)) {
							newPersonalHighScore = true;
							highscore.put("highscore", timeFloat);
							highscore.saveInBackground(callbackSave);
						} else {
							// Nothing to save, so the handshake with showResult is done here
							// instead of after a save.
							callbackSave.done(null);
						}
					} else if (e != null) {
						// The lookup failed, so whether a record exists is unknown: none is
						// created, and the handshake goes on.
						callbackSave.done(e);
					} else {
						// No row and no error means this is the first score in this city, so a
						// record is created and counted as a personal best.
						newPersonalHighScore = true;
						ParseObject gameScore = new ParseObject("Highscore");
						gameScore.put("facebookId", MyProfile.getFacebookId());
						gameScore.put("location", mCity.id);
						gameScore.put("highscore", timeFloat);
						gameScore.saveInBackground(callbackSave);
					}
				}
			});
		}
	}

	/**
	 * Fills child i of invite_layout from row i. The layout needs at least as many children as
	 * there are rows. The player is matched by a case-insensitive id compare.
	 */
	public void loadFacebookProfileImg(List<ParseObject> parseObjects) {
		int temp = parseObjects.size();
		ViewGroup friendsLayout = (ViewGroup) dialogRootView.findViewById(R.id.invite_layout);
		for (int i = 0; i < temp; i++) {
			View view = friendsLayout.getChildAt(i);
			ParseObject p = parseObjects.get(i);
			if (p.getString("facebookId").equalsIgnoreCase(MyProfile.getFacebookId())) {
				myPos = i;
				Log.d("parse response user position: ", String.valueOf(i));
			}
			ImageView profile_image = (ImageView) view.findViewById(R.id.profileImage);
			// The row index becomes the image's view id so the click handler can read it back. For
			// example, the second row gets id 1 and shows getFriendName(1).
			profile_image.setId(i);
			profile_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					QuickAction.showToolTip(view.getContext(), view, getFriendName(view.getId()));
				}
			});
			Utils.loadImageFromUrl(Utils.getFacebookProfileUrl(p.getString("facebookId")), profile_image);
			final TextView nameTextView = (TextView) view.findViewById(R.id.name);
			final int pos = i;
			// The name arrives asynchronously. pos carries the row index into the callback.
			FacebookController.getFacebookProfileById(p.getString("facebookId"), new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					try {
						Log.d("NOTFACEBOOK", response.toString());
						GraphObject graphObject = response.getGraphObject();
						String nameValue = graphObject.getInnerJSONObject().getString("first_name");
						nameTextView.setText(nameValue);
						nameTextView.setVisibility(View.VISIBLE);
						// Each name is kept at its row's index, whatever order the requests complete in.
						while (friendsList.size() <= pos) {
							friendsList.add("");
						}
						friendsList.set(pos, nameValue);
					} catch (Exception e) {
						Log.e("OFFICE SPIN", e.toString());
					}
				}
			});

			TextView t = (TextView) view.findViewById(R.id.time);
			try {
				// The stored seconds become milliseconds: 11.8 gives 11800. A value that is not a
				// Double is logged, and the time stays hidden.
				Double d = (Double) p.get("highscore");
				String time = TimeUtilities.getMinSecMilisec((long) (d.floatValue() * 1000.f), 1);
				t.setText(time);
				t.setVisibility(View.VISIBLE);
			} catch (ClassCastException exp) {
				Log.i("OFFICE SPIN", exp.toString());
			}
			// Runs after the last row, when myPos has been checked against every row.
			if (i == temp - 1) {
				showMessage(dialogRootView, null);
			}
		}
	}

	/**
	 * Returns an empty string while a name has not arrived yet. For example, with two names
	 * stored, id 2 gives "".
	 */
	public String getFriendName(int id) {
		return friendsList.size() > id ? friendsList.get(id) : "";
	}
}
