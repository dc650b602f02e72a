/*
 * Singleton holding login and update-check state: email, user id, auto-login flag, mail types, two
 * update timestamps and a latest version string. It uses the same com.taltador preferences file as
 * Profile. Values move between memory and storage only through explicit calls: load reads them,
 * save writes them all, and clear removes the login-related keys. The Context given to the first
 * getInstance call is kept for every later read and write.
 */
package com.taltador.android.qis.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ProfileVersion {
    private static final String SHARD_PREFS = "com.taltador";
    private static final String SHARD_PREF_EMAIL = "sp_email";
    private static final String SHARE_PREF_USER_ID = "sp_user_id";
    private static final String SHARE_PREF_MAIL_TYPES = "sp_mail_types";
    private static final String SHARD_PREF_IS_AUTO_LOGIN = "sp_is_auto_login";
    private static final String SHARD_PREF_LATEST_UPDATE_TIME = "sp_latest_update_time";
    private static final String SHARD_PREF_LATEST_UPDATE_USER_TIME = "sp_latest_update_user_time";
    private static final String SHARD_PREF_LATEST_VERSION = "sp_latest_version";

    private static ProfileVersion instance;

    private String email;
    private String userId;
    private String mailTypes;
    private boolean isAutoLogin;
    private long latestUpdateTime;
    private String latestVersion;
    private long latestUpdateUserTime;

    /**
     * Captured by the first getInstance call; later calls ignore their argument.
     */
    private Context context;

    private ProfileVersion(Context context) {
        this.context = context;
    }

    public static ProfileVersion getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileVersion(context);
        }
        return instance;
    }

    /**
     * Missing keys become empty strings, false or 0; mailTypes is not read, so it keeps whatever
     * it holds in memory.
     */
    public void load() {
        SharedPreferences sp = getSharedPreferences(context);
        userId = sp.getString(SHARE_PREF_USER_ID, "");
        email = sp.getString(SHARD_PREF_EMAIL, "");
        isAutoLogin = sp.getBoolean(SHARD_PREF_IS_AUTO_LOGIN, false);
        latestUpdateTime = sp.getLong(SHARD_PREF_LATEST_UPDATE_TIME, 0);
        latestUpdateUserTime = sp.getLong(SHARD_PREF_LATEST_UPDATE_USER_TIME, 0);
        latestVersion = sp.getString(SHARD_PREF_LATEST_VERSION, "");
    }

    /**
     * Writes all seven fields in one synchronous commit; the email key is shared with Profile, so
     * whichever class saves last decides the stored email.
     */
    public void save() {
        getSharedPreferences(context).edit()
                .putString(SHARD_PREF_EMAIL, email)
                .putString(SHARE_PREF_USER_ID, userId)
                .putBoolean(SHARD_PREF_IS_AUTO_LOGIN, isAutoLogin)
                .putString(SHARE_PREF_MAIL_TYPES, mailTypes)
                .putLong(SHARD_PREF_LATEST_UPDATE_TIME, latestUpdateTime)
                .putLong(SHARD_PREF_LATEST_UPDATE_USER_TIME, latestUpdateUserTime)
                .putString(SHARD_PREF_LATEST_VERSION, latestVersion)
                .commit();
    }

    /**
     * Removes user id, auto-login and mail types from storage but leaves email, both timestamps
     * and the latest version there. In memory it blanks user id, email and auto-login, so a later
     * load brings the stored email back.
     */
    public void clear() {
        getSharedPreferences(context).edit()
                .remove(SHARE_PREF_USER_ID)
                .remove(SHARD_PREF_IS_AUTO_LOGIN)
                .remove(SHARE_PREF_MAIL_TYPES)
                .commit();
        userId = "";
        email = "";
        isAutoLogin = false;
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARD_PREFS, Context.MODE_PRIVATE);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isAutoLogin() {
        return isAutoLogin;
    }

    public void setAutoLogin(boolean isAutoLogin) {
        this.isAutoLogin = isAutoLogin;
    }

    public String getMailTypes() {
        return mailTypes;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getLatestUpdateTime() {
        return latestUpdateTime;
    }

    public void setLatestUpdateTime(long latestUpdateTime) {
        this.latestUpdateTime = latestUpdateTime;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public long getLatestUpdateUserTime() {
        return latestUpdateUserTime;
    }

    public void setLatestUpdateUserTime(long latestUpdateUserTime) {
        this.latestUpdateUserTime = latestUpdateUserTime;
    }
}
