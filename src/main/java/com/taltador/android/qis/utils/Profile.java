/*
 * Keeps the user's email, password, zipcode, cached location and several GPS opt-out flags in a
 * process-wide singleton backed by the private SharedPreferences file com.taltador.
 * getInstance(Context) creates the instance and loads stored values on first use. load reads each
 * key with empty or false defaults, and the public save writes them back through the current
 * activity from App. clear wipes the whole preferences file and marks the instance unloaded so the
 * next getInstance(Context) reloads. Static getBoolean and setBoolean read and write single flags,
 * such as the two public menu-alert keys, outside the cached fields.
 */
package com.taltador.android.qis.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltador.android.qis.app.App;
import com.taltador.utils.StringTools;

public class Profile {
    /**
     * Same file name ProfileVersion uses, so both classes share keys such as sp_email, and clear
     * here also erases ProfileVersion's stored values.
     */
    private static final String SHARD_PREFS = "com.taltador";
    private static final String SHARD_PREF_EMAIL = "sp_email";
    private static final String SHARD_PREF_PASSWORD = "sp_password";
    private static final String SHARD_PREF_ZIPCODE = "sp_zipcode";
    private static final String SHARD_PREF_LATLNG = "sp_latlng";
    private static final String SHARD_PREF_ABORT_GPS = "sp_abort_gps";
    private static final String SHARD_PREF_ABORT_PARTIC_GPS = "sp_abort_partic_gps";
    private static final String SHARD_PREF_ABORT_COUPON_GPS = "sp_abort_coupon_gps";
    private static final String SHARD_PREF_ABORT_ALERT_GPS = "sp_abort_alert_gps";

    public static final String SHARD_PREF_ABORT_MENU_ALERT = "sp_abort_menu_alert";
    public static final String SHARD_PREF_ABORT_MENU_CATEGORY_ALERT = "sp_abort_menu_category_alert";
    /**
     * Kept only in memory: load and save never touch it, so it falls back to false whenever the
     * process restarts.
     */
    private boolean abortMenuStores;

    private static Profile instance;

    /**
     * An empty string means no location, which is what hasLocation tests.
     */
    private String  cacheLatLng = "";

    private String email;
    private String password;
    /**
     * Not persisted by load or save, so isAutoLogin stays false after a restart until setUserId is
     * called.
     */
    private String userId;
    private String zipcode;
    private boolean loaded = false;

    private boolean abortGps;
    private boolean abortAlertGps;
    private boolean abortParticGps;
    private boolean abortCouponGps;

    private Profile() {
    }

    public String getCacheLatLng() {
        return cacheLatLng;
    }

    public void setCacheLatLng(String cacheLatLng) {
        this.cacheLatLng = cacheLatLng;
    }

    /**
     * Returns the instance without loading it, so fields stay null or at their defaults until some
     * caller uses getInstance(Context) or load.
     */
    @Deprecated
    public static Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }
        return instance;
    }

    public static Profile getInstance(Context context) {
        if (instance == null) {
            instance = new Profile();
        }

        if (!instance.loaded) {
            instance.load(context);
        }

        return instance;
    }

    /**
     * Overwrites every persisted field and discards unsaved in-memory changes; missing keys become
     * empty strings or false.
     */
    public void load(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        email = sp.getString(SHARD_PREF_EMAIL, "");
        password = sp.getString(SHARD_PREF_PASSWORD, "");
        zipcode = sp.getString(SHARD_PREF_ZIPCODE, "");
        cacheLatLng = sp.getString(SHARD_PREF_LATLNG, "");
        abortGps = sp.getBoolean(SHARD_PREF_ABORT_GPS, false);
        abortAlertGps = sp.getBoolean(SHARD_PREF_ABORT_ALERT_GPS, false);
        abortParticGps = sp.getBoolean(SHARD_PREF_ABORT_PARTIC_GPS, false);
        abortCouponGps = sp.getBoolean(SHARD_PREF_ABORT_COUPON_GPS, false);
        loaded = true;
    }

    /**
     * Needs App.getCurrentActivity to supply a Context at call time.
     */
    public void save() {
        save(App.getCurrentActivity());
    }

    public boolean hasLocation() {
        return !StringTools.isEmpty(cacheLatLng);
    }

    /**
     * commit writes synchronously, so the caller waits until the preferences are stored.
     */
    private void save(Context context) {
        getSharedPreferences(context).edit()
                .putString(SHARD_PREF_EMAIL, email)
                .putString(SHARD_PREF_PASSWORD, password)
                .putString(SHARD_PREF_ZIPCODE, zipcode)
                .putString(SHARD_PREF_LATLNG, cacheLatLng)
                .putBoolean(SHARD_PREF_ABORT_GPS, abortGps)
                .putBoolean(SHARD_PREF_ABORT_ALERT_GPS, abortAlertGps)
                .putBoolean(SHARD_PREF_ABORT_PARTIC_GPS, abortParticGps)
                .putBoolean(SHARD_PREF_ABORT_COUPON_GPS, abortCouponGps)
                .commit();
    }
    
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARD_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Resets the stored data and the loaded flag only; in-memory fields keep their values until
     * the next load.
     */
    public void clear(Context context) {
    	SharedPreferences sp = getSharedPreferences(context);
        sp.edit().clear().commit();
        sp.edit().commit();
        loaded = false;
    }
    
    /**
     * A missing key reads as false.
     */
    public static boolean getBoolean(Context context, String key) {
        return getSharedPreferences(context).getBoolean(key, false);
    }
    
    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();

    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    public boolean isAutoLogin() {
        return !StringTools.isEmpty(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getZipcode() {
        return zipcode;
    }
    
    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public boolean isAbortGps() {
        return abortGps;
    }

    public void setAbortGps(boolean abortGps) {
        this.abortGps = abortGps;
    }

    public boolean isAbortAlertGps() {
        return abortAlertGps;
    }

    public void setAbortAlertGps(boolean abortAlertGps) {
        this.abortAlertGps = abortAlertGps;
    }

    public boolean isAbortParticGps() {
        return abortParticGps;
    }

    public void setAbortParticGps(boolean abortParticGps) {
        this.abortParticGps = abortParticGps;
    }

    public boolean isAbortCouponGps() {
        return abortCouponGps;
    }

    public void setAbortCouponGps(boolean abortCouponGps) {
        this.abortCouponGps = abortCouponGps;
    }

    public boolean isAbortMenuStores() {
        return abortMenuStores;
    }

    public void setAbortMenuStores(boolean abortMenuStores) {
        this.abortMenuStores = abortMenuStores;
    }
}
