/*
 * Host contract for cloud work: show a loading dialog given an int time, dismiss it with a success
 * flag, expose the GoogleApiClient, reconnect, report login, and provide profile and preferences.
 */
package com.seltaren.officespin.interfaces;

import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SavePref;
import com.google.android.gms.common.api.GoogleApiClient;

public interface CloudActitvityInterface {
  public void showLoadingDialog(int time);

  public void dismissLoadindDialog(boolean success);

  public GoogleApiClient getClientID();

  public void reconnect();

  public ProfileHelper getUserProfile();

  public SavePref getSavedPref();

  public boolean isLogged();
}
