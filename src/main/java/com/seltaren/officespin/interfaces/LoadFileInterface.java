/*
 * Callback delivering loaded file text and an Activity; CitiesManager parses that text as JSON.
 */
package com.seltaren.officespin.interfaces;

import android.app.Activity;

public interface LoadFileInterface {
    public void loadComplete(String objects, Activity activity);
}
