/*
 * Shows and hides the settings panel with slide animations when the settings button is tapped, and
 * opens the about dialog from the panel's info button. The panel's visibility is the only state:
 * each tap reads it to pick showMenu or hideMenu. Both buttons play the click sound first.
 */
package com.seltaren.officespin.engine;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;

public class SettingsController {

    private View                menuView;
    private View settingsButton;
    
    private MainActivity mActivity;
    
    /**
     * Views are found before the listener and initUI, because initUI looks up the info button
     * inside menuView.
     */
    public SettingsController(MainActivity mActivity) {
        this.mActivity = mActivity;
        menuView = mActivity.findViewById(R.id.settings_layout);
        settingsButton = mActivity.findViewById(R.id.settings_btn);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffectsClass.playClickSound(v.getContext());
                if (isMenuVisible()) {
                    hideMenu();
                } else {
                    showMenu();
                }                
            }
        });
        
        initUI();
    }
    
    public void initUI() {
        // info
        View about = menuView.findViewById(R.id.info_button);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundEffectsClass.playClickSound(view.getContext());
                // The about dialog comes from the activity's shared main dialog and is shown on
                // that activity.
                mActivity.getMainDialog().showAbout(mActivity);
            }
        });
    }
    
    /**
     * fillAfter keeps the last frame, and the panel turns GONE only when the animation ends, so
     * isMenuVisible stays true meanwhile and a tap then runs hideMenu again.
     */
    public void hideMenu() {
        Animation scaleBack = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_and_scale);
        scaleBack.setFillAfter(true);
        scaleBack.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuView.setVisibility(View.GONE);
            }
        });
        menuView.startAnimation(scaleBack);
    }
    
    public void showMenu() {
        Animation scaleUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_and_scale);
        scaleUp.setFillAfter(true);

        // Made visible before animating so the panel is drawn during the slide and isMenuVisible
        // is true at once.
        menuView.setVisibility(View.VISIBLE);
        menuView.startAnimation(scaleUp);
    }
    
    public boolean isMenuVisible() {
        return menuView.getVisibility() == View.VISIBLE;
    }
}
