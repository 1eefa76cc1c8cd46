/*
 * Holds one shared, process-wide copy of the player's account and settings. init must run before
 * load, save, clear or any getter backed by the preferences, because until then the preferences
 * field is null; only the first init takes effect. Most fields live in memory and reach storage
 * only through save. The text colour and camera setting are read and written straight in the
 * preferences, and the active topic never leaves memory.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The signed-in player's session, kept in SharedPreferences: setters change the values in memory,
 * {@link #save()} writes them and {@link #load()} reads them back.
 */
public class Session {
    private static final String PREFS_NAME = "torderio_session";
    private static Session instance;
    private SharedPreferences preferences;
    private String clientId = "";
    private String email = "";
    private String username = "";
    private String userAccessToken = "";
    private String accessToken = "";
    private String userId = "";
    private String tordeRioUserId = "";
    private String expiresIn = "";
    private String fullName = "";
    private String avatar = "";
    private String gaId = "";
    private String gameId = "";
    private String language = "en";
    private String pointType = "";
    private boolean requireUpdatePassword;
    private boolean loginRequired = true;
    private boolean logoutEnabled = true;

    public static Session getInstance() {
        if (instance == null) {
            synchronized (Session.class) {
                // Checked again inside the lock so that a thread which waited on it does not make
                // a second instance.
                if (instance == null) {
                    instance = new Session();
                }
            }
        }
        return instance;
    }

    public Session init(Context context) {
        if (preferences == null) {
            // Only the application context is kept, so passing an Activity does not tie the
            // session to it; later init calls keep the first preferences.
            preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return this;
    }

    public void load() {
        // Overwrites every in-memory field, so setter changes not yet saved are lost. The defaults
        // match the field initializers, so with nothing stored the session looks freshly made:
        // language "en", login required and logout enabled.
        clientId = preferences.getString("clientId", "");
        email = preferences.getString("email", "");
        username = preferences.getString("username", "");
        userAccessToken = preferences.getString("userAccessToken", "");
        accessToken = preferences.getString("accessToken", "");
        userId = preferences.getString("userId", "");
        tordeRioUserId = preferences.getString("tordeRioUserId", "");
        expiresIn = preferences.getString("expiresIn", "");
        fullName = preferences.getString("fullName", "");
        avatar = preferences.getString("avatar", "");
        gaId = preferences.getString("gaId", "");
        gameId = preferences.getString("gameId", "");
        language = preferences.getString("language", "en");
        pointType = preferences.getString("pointType", "");
        requireUpdatePassword = preferences.getBoolean("requireUpdatePassword", false);
        loginRequired = preferences.getBoolean("loginRequired", true);
        logoutEnabled = preferences.getBoolean("logoutEnabled", true);
    }

    public void save() {
        // Writes every field at once, so a value that was loaded but never set is written back
        // unchanged; commit writes synchronously on the calling thread.
        preferences.edit()
                .putString("clientId", clientId)
                .putString("email", email)
                .putString("username", username)
                .putString("userAccessToken", userAccessToken)
                .putString("accessToken", accessToken)
                .putString("userId", userId)
                .putString("tordeRioUserId", tordeRioUserId)
                .putString("expiresIn", expiresIn)
                .putString("fullName", fullName)
                .putString("avatar", avatar)
                .putString("gaId", gaId)
                .putString("gameId", gameId)
                .putString("language", language)
                .putString("pointType", pointType)
                .putBoolean("requireUpdatePassword", requireUpdatePassword)
                .putBoolean("loginRequired", loginRequired)
                .putBoolean("logoutEnabled", logoutEnabled)
                .commit();
    }

    public void clear() {
        // Removes every key in the file, including textColor and cameraSetting, and load then
        // resets the fields to their defaults; activeTopicId is left as it was.
        preferences.edit().clear().commit();
        load();
    }

    public boolean isLoggedIn() {
        // Decided by the in-memory access token alone, so this is false before load and after
        // clear; userAccessToken plays no part.
        return !TextUtils.isEmpty(accessToken);
    }

    public String getClientId() {
        return clientId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserAccessToken(String userAccessToken) {
        this.userAccessToken = userAccessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTordeRioUserId(String tordeRioUserId) {
        this.tordeRioUserId = tordeRioUserId;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setGaId(String gaId) {
        this.gaId = gaId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPointType() {
        return pointType;
    }

    public void setPointType(String pointType) {
        this.pointType = pointType;
    }

    public void setRequireUpdatePassword(boolean requireUpdatePassword) {
        this.requireUpdatePassword = requireUpdatePassword;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    public void setLogoutEnabled(boolean logoutEnabled) {
        this.logoutEnabled = logoutEnabled;
    }

    /**
     * Kept only in memory: save, load and clear never touch it.
     */
    private String activeTopicId = "";

    /** The chat's text colour name (black, blue, green, red, yellow, purple), kept across sessions. */
    public String getTextColor() {
        // Read from storage on each call rather than from a field, so it needs init but not load;
        // clear brings it back to black.
        return preferences.getString("textColor", "black");
    }

    public void setTextColor(String textColor) {
        // apply writes to disk in the background, unlike the commit in save, yet getTextColor sees
        // the new value at once.
        preferences.edit().putString("textColor", textColor).apply();
    }

    /** The topic of the conversation on screen, "" when none is. */
    public void setActiveTopicId(String activeTopicId) {
        this.activeTopicId = activeTopicId;
    }

    /** The camera the chat's photos are taken with: 0 the back one, 1 the front one. */
    public int getCameraSetting() {
        // Also read straight from storage; with nothing stored, or after clear, it is 0.
        return preferences.getInt("cameraSetting", 0);
    }
}
