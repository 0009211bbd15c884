/*
 * Keeps an activity's name label, coin label and profile picture in step with the static MyProfile
 * store, and sends each change to the cloud. The constructor finds both labels and shows the
 * stored coins at once. loadFromCloud, when online, lets MyProfile load and redraws through
 * showProfile when data arrives or loading ends. setCoins is the single write path for coins, and
 * addCoins, takeCoins and buyGun all pass through it. addCoins may also raise the leaderboard
 * score asynchronously, keeping the higher of the local and remote totals.
 */
package com.seltaren.officespin.engine;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.interfaces.CloudActitvityInterface;
import com.seltaren.officespin.interfaces.CloudLoadInterface;
import com.seltaren.officespin.model.GunsModel;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.seltaren.officespin.utils.DialogUtils;
import com.seltaren.officespin.utils.Fonts;
import com.seltaren.officespin.utils.Utils;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class ProfileHelper {

    TextView        username;
    private TextView        coins;
    /**
     * Supplies the client id for every cloud push and leaderboard call, and the SavePref used for
     * local saves.
     */
    private CloudActitvityInterface mActivity;

    /**
     * The context must already show its layout, since both labels are looked up by id and styled
     * at once.
     */
    public ProfileHelper(Activity context, CloudActitvityInterface activity) {
        mActivity = activity;

        username = (TextView) context.findViewById(R.id.username);
        username.setTypeface(Fonts.setAndyBold(context));

        coins = (TextView) context.findViewById(R.id.coins);
        coins.setTypeface(Fonts.setAndyBold(context));
        coins.setText(String.valueOf(getUserCoins()));
    }

    public int getUserCoins() {
        return MyProfile.getCoinsInt();
    }

    /**
     * Offline, nothing is requested and no callback fires, so the labels keep their current
     * values.
     */
    public void loadFromCloud(final MainActivity mContext) {
        if (ConnectionDetector.isConnectionToInternet(mContext)) {

            MyProfile.loadFromCloud(mContext.getClientID(), new CloudLoadInterface() {
                @Override
                public void reconnect() {
                    // On reconnect the profile is only written locally through SavePref; no redraw
                    // happens here.
                    MyProfile.SaveLocal(mActivity.getSavedPref());
                }

                @Override
                public void onLoadFinished() {
                    showProfile(mContext);
                }

                @Override
                public void onDataReceive() {
                    showProfile(mContext);
                }
            }, mContext);
        }
    }

    public void pushDataToCloud() {
        MyProfile.saveToClound(mActivity.getClientID());
    }

    /**
     * Order is store, push, then label, so the cloud copy gets the value before the screen shows
     * it; the value is stored as given.
     */
    public void setCoins(int value) {
        MyProfile.setCoins(value);
        pushDataToCloud();
        coins.setText(String.valueOf(value));
    }

    /**
     * MyProfile is given the new name before the push, and the label shows it.
     */
    public void setName(String name) {
        username.setText(name);
        MyProfile.setName(name);
        pushDataToCloud();
    }

    public void showName(String name) {
        username.setText(name);
    }

    /**
     * The picture comes from the Facebook profile id in MyProfile when logged in, else the bundled
     * default image; coins are redrawn last.
     */
    public void showProfile(Activity activity) {
        username.setText(MyProfile.getName());
        ImageView profileImg = (ImageView) activity.findViewById(R.id.profileImage);
        if (MyProfile.isLogged() && isUserLoggedWithFacebook()) {
            String profileImgUrl = "https://graph.facebook.com/" + MyProfile.getFacebookId() + "/picture?width=400&height=400";
            Utils.loadImageFromUrl(profileImgUrl, profileImg);
        } else profileImg.setImageResource(R.drawable.default_profile_picture);
        showUserCoins();
    }

    public String getName() {
        return MyProfile.getName();
    }

    public void showUserCoins() {
        coins.setText(String.valueOf(getUserCoins()));
    }

    /**
     * The login flag and SavePref go to MyProfile first, so the redraw reflects the new login
     * state.
     */
    public void facebookLogin(boolean login, Activity mContext) {
        MyProfile.loginFacebook(login, mActivity.getSavedPref());
        showProfile(mContext);
    }

    public boolean isUserLoggedWithFacebook() {
        return MyProfile.isLogged();
    }

    /**
     * Example: coins 50, val 10 gives setCoins(60). With addToScore, local score 100 gives
     * myNewScore 110; if the remote raw score is 120, 120 + 10 = 130 wins the max and is submitted
     * and stored.
     */
    public void addCoins(final int val, boolean addToScore) {
        setCoins(MyProfile.getCoinsInt() + val);

        if (addToScore) {
            final int myNewScore = MyProfile.getPlayerScore() + val;

            // send score to leaderboard
            PendingResult<Leaderboards.LoadPlayerScoreResult> result = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mActivity.getClientID(), "CgkI-7-PtMAKEAIQAQ", 2, 0);
            result.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                @Override
                public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
                    // Starts from the local total, so a failed load or a missing remote score
                    // still submits and saves myNewScore.
                    int temp = myNewScore;
                    if (loadPlayerScoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK && loadPlayerScoreResult.getScore() != null) {
                        long score = loadPlayerScoreResult.getScore().getRawScore() + val;
                        temp = (int) Math.max(myNewScore, score);
                    }
                    // save to leaderboard
                    Games.Leaderboards.submitScore(mActivity.getClientID(), "CgkI-7-PtMAKEAIQAQ", temp);
                    // update local profile data
                    MyProfile.setPlayerScore(temp);
                    Log.d("OFFICE SPIN", "My new leaderboard score: " + temp);
                }
            });
        }
    }

    /**
     * Goes through setCoins, so the label and the cloud copy follow the lower total.
     */
    public void takeCoins(int val) {
        setCoins(MyProfile.getCoinsInt() - val);
    }

    /**
     * Only the three booster types add an item. Any other type is ignored.
     */
    public void addGun(int type) {
        switch (type) {
            case GunsModel.TYPE_SEAT_EXPANDER:
                MyProfile.addSeatExpander();
                break;
            case GunsModel.TYPE_FREEZE_RAY:
                MyProfile.addFreezeRay();
                break;
            case GunsModel.TYPE_SHIELD:
                MyProfile.addShield();
                break;
        }
    }

    /**
     * Coins equal to the price are enough: 30 coins and value 30 leave 0 and add the item. When
     * short, the dialog is shown, nothing changes and false is returned.
     */
    public boolean buyGun(int type, int value, Activity mContext) {
        boolean result;
        if (MyProfile.getCoinsInt() < value) {
            DialogUtils.showAlertDialog("Office Spin", "No enought coins!", mContext);
            result = false;
        } else {
            setCoins(MyProfile.getCoinsInt() - value);
            addGun(type);
            result = true;
        }
        return result;
    }

    public String getPlayerId() {
        return MyProfile.getPlayerId();
    }
}
