/*
 * Callback receiving downloaded file content as a String, plus the Activity.
 */
package com.seltaren.officespin.interfaces;

import android.app.Activity;

public interface DownloadFileInterface {
    public void downloadComplete(String fileContent, Activity activity);
}
