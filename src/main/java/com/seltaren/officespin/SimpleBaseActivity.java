/*
 * Gives plain activities the same preference store as the game activities. onCreate calls
 * startBackup, which wraps the private "myPref" SharedPreferences in a SavePref that getSavedPref
 * returns. A subclass that overrides startBackup replaces this setup.
 */
package com.seltaren.officespin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.seltaren.officespin.engine.ProfileHelper;
import com.seltaren.officespin.engine.SavePref;

public class SimpleBaseActivity
    extends Activity
{

  protected SavePref pref;
  protected ProfileHelper userProfile;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    startBackup();
  }

  protected void startBackup()
  {
    SharedPreferences mSharedPreferences = this.getSharedPreferences( "myPref", MODE_PRIVATE );
    pref = new SavePref( mSharedPreferences );
  }

  public SavePref getSavedPref()
  {
    return pref;
  }

  public ProfileHelper getUserProfile()
  {
    return userProfile;
  }

}
