/*
 * Contract for a host activity: callbacks for dialog opening and closing, plus getters exposing
 * its billing, saved-preference, user-profile and Twitter helper objects.
 */
package com.seltaren.officespin.interfaces;

import com.seltaren.officespin.engine.InAppBillingClass;
import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.engine.Twitter;

public interface BaseActivityInterface {
    public void onDialogOpen();

    public void onDialogClose();

    public InAppBillingClass getInAppBillingControler();

    public SavePref getSavePref();

    public ProfileHelper getUserProfile();

    public Twitter getTwitterController();
}
