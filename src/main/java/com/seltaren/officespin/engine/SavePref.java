/*
 * Stores the game's local settings in one SharedPreferences: profile JSON, Facebook JSON, tutorial
 * and host-warning flags, sound and effects toggles, the current player id and history log JSON.
 * One editor made in the constructor serves every setter, and each setter commits at once, so the
 * value is on disk when the call returns. Getters return defaults when a key was never written: an
 * empty string for profile and history, the text "null" for Facebook data, false for flags, true
 * for sound and effects, and "guest" for the player id.
 */
package com.seltaren.officespin.engine;

import android.content.SharedPreferences;

public class SavePref {

    /**
     * Reused for every write, so each commit also writes anything else put on it before.
     */
    private final SharedPreferences.Editor editor;
    private final SharedPreferences sharedPreferences;

    public static final String KEY_PROFILE_ID = "profile_id";

    public static final String KEY_SOUND_ON = "sound_on";
    public static final String KEY_EFFECTS = "sound_effects";

    public static final String KEY_MAP_TUTORIAL = "map_tutorial";
    public static final String KEY_MAIN_SCREEN_TUTORIAL = "main_tutorial";
    public static final String KEY_GAME_TUTORIAL = "game_tutorial";
    public static final String KEY_HOST_DUEL_WARNING = "host_duel_warning";
    public static final String KEY_HOST_BATTLE_WARNING = "host_battle_warning";

    public static final String KEY_GAME_HISTORY = "history";

    public static final String KEY_FACEBOOK_DATA = "facebook_json";

    public SavePref(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        editor = sharedPreferences.edit();
    }

    public SharedPreferences getSharedPref() {
        return sharedPreferences;
    }

    /**
     * The profile key is the literal "json_profile", not one of the constants above; an empty
     * string comes back before any save.
     */
    public String getProfile() {
        return sharedPreferences.getString("json_profile", "");
    }

    public void saveProfile(String json) {
        editor.putString("json_profile", json);
        editor.commit();
    }

    // save Facebook JSON
    public void saveFacebookData(String json) {
        editor.putString(KEY_FACEBOOK_DATA, json).commit();
    }

    /**
     * The default is the four-letter text "null", not a Java null, so callers always get a string.
     */
    public String getFacebookData() {
        return sharedPreferences.getString(KEY_FACEBOOK_DATA, "null");
    }

    // game tutorial

    public void closeMapTutorial() {
        // These flags are only ever set to true in this class; nothing here resets them.
        editor.putBoolean(KEY_MAP_TUTORIAL, true);
        editor.commit();
    }

    /**
     * Reads the key closeMapTutorial writes, so it returns true only after that call.
     */
    public boolean isMapTutorialStarted() {
        return sharedPreferences.getBoolean(KEY_MAP_TUTORIAL, false);
    }

    public void closeMainTutorial() {
        editor.putBoolean(KEY_MAIN_SCREEN_TUTORIAL, true);
        editor.commit();
    }

    public boolean isMainTutorialClosed() {
        return sharedPreferences.getBoolean(KEY_MAIN_SCREEN_TUTORIAL, false);
    }

    public boolean isGameTutorialStarted() {
        return sharedPreferences.getBoolean(KEY_GAME_TUTORIAL, false);
    }

    public void closeGameTutorial() {
        editor.putBoolean(KEY_GAME_TUTORIAL, true);
        editor.commit();
    }

    public boolean isHostDuelWarningShowed() {
        return sharedPreferences.getBoolean(KEY_HOST_DUEL_WARNING, false);
    }

    public void closeHostDuelWarning() {
        editor.putBoolean(KEY_HOST_DUEL_WARNING, true);
        editor.commit();
    }

    public boolean isHostBattleWarningShowed() {
        return sharedPreferences.getBoolean(KEY_HOST_BATTLE_WARNING, false);
    }

    public void closeHostBattleWarning() {
        editor.putBoolean(KEY_HOST_BATTLE_WARNING, true);
        editor.commit();
    }

    // sound
    public void setSoundON_OFF(boolean on) {
        editor.putBoolean(KEY_SOUND_ON, on);
        editor.commit();
    }

    public boolean getSoundState() {
        // Defaults to true, so sound is on until setSoundON_OFF(false) is saved.
        return sharedPreferences.getBoolean(KEY_SOUND_ON, true);
    }

    public void setEffectsON_OFF(boolean on) {
        editor.putBoolean(KEY_EFFECTS, on);
        editor.commit();
    }

    public boolean getEffectsState() {
        return sharedPreferences.getBoolean(KEY_EFFECTS, true);
    }

    // player profile ID
    public void setCurrentPlayerId(String id) {
        editor.putString(KEY_PROFILE_ID, id);
        editor.commit();
    }

    public String getCurrentPlayerId() {
        // Returns "guest" until setCurrentPlayerId has stored an id.
        return sharedPreferences.getString(KEY_PROFILE_ID, "guest");
    }

    // game history logs
    public void saveHistoryLogs(String json) {
        editor.putString(KEY_GAME_HISTORY, json);
        editor.commit();
    }

    public String getHistoryLogs() {
        return sharedPreferences.getString(KEY_GAME_HISTORY, "");
    }
}
