/*
 * Result-screen contract: next and shop callbacks, title setting, view creation inside given
 * parent views, and SavePref access.
 */
package com.seltaren.officespin.interfaces;

import android.view.View;

import com.seltaren.officespin.engine.SavePref;

public interface GameResultInterface {
    void onNext();

    void onShopClick();

    void onShopExit();

    void createWhiteCircle(View parent);

    void setTitle(String title);

    SavePref getSavePref();

    void createVideoPlayer(View parentView);
}
