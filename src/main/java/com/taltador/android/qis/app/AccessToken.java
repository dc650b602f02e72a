/*
 * Builds Base64-encoded access tokens for server and game requests. Each token packs the current
 * time in milliseconds and a five-character random code, encrypted as a pair with Des.encryptDES
 * under a key, plus query-style fields such as appId, version and a stored device UUID. The
 * overloads without a Context read App.getCurrentActivity(), so App.initAppContext must have run
 * first. gameAppId is shared with App.setInGame, which resets it to "init". Failures are logged,
 * and the result is null or empty depending on the overload.
 */
package com.taltador.android.qis.app;

import android.content.Context;

import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;
import com.taltador.utils.Base64;

import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;

/**
 * accessToken
 */
public class AccessToken {
    /**
     * Placed in the appId field of game tokens; App.setInGame(..., true) puts it back to "init".
     */
    public static String gameAppId = "init";

    /**
     * 生成Token
     * @return String
     */
    public static String getToken() {
        return getToken(App.getCurrentActivity());
    }

    /**
     * 生成Token
     * @return String
     */
    public static String getToken(Context context) {
        // Stays null if the version name lookup throws; the three-argument overload catches its
        // own errors.
        String encodeToken = null;
        try {
            String version = SystemUtils.getAppVersionName(context);
            encodeToken = getToken(context, version);
        } catch (Exception e) {
            Logger.e("AccessToken", "AccessToken", e);
        }
        return encodeToken;
    }

    public static String getToken(Context context, String version) {
        String encodeToken = null;
        try {
            String time = String.valueOf(new Date().getTime());
            String num = getCode(5);
            // The encrypted text is the time and the code joined by an underscore; both values are
            // also sent in clear in the time and num fields.
            String token = Des.encryptDES(time + "_" + num,
                    Constants.getServiceKey());
            token = "time=" + time + "&num=" + num + "&accessToken=" + token
                    + "&appId=" + getAppId(context) + "&version=" + version + "&brandId="
                    + ServerConfig.SYSTEM_BRANDID + "&platform=android" + "&phoneUUID=" + getUUID(context);
            // The whole query string is Base64-encoded from its UTF-8 bytes; any exception along
            // the way leaves encodeToken null.
            encodeToken = Base64.encodeBytes(token.getBytes("utf-8"));
        } catch (Exception e) {
            Logger.e("AccessToken", "AccessToken", e);
        }
        return encodeToken;
    }

    /**
     * 生成随机字符串
     * @param codeLength int
     * @return String
     */
    @SuppressWarnings("unused")
    public static String getCode(int codeLength) {
        String randomString = "";
        int charIndex = 0;
        // There are 36 symbols, so nextInt yields 0 to 35 and each pass appends the one character
        // at that index. A codeLength of 5 gives five characters, and 0 or less gives an empty
        // string.
        int charCount = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".length();
        SecureRandom rand = new SecureRandom();
        for (int i = 1; i <= codeLength; i++) {
            charIndex = rand.nextInt(charCount);
            randomString += "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".substring(
                    charIndex, charIndex + 1);
        }
        return randomString;
    }

    /**
     * base64Des
     * @param pass String
     * @return String
     */
    public static String getBase64Des(String pass) {
        String encodeToken = "";
        try {
            String token = Des.encryptDES(pass, Constants.getServiceKey());
            // Returns "" rather than null when encryption or encoding fails.
            encodeToken = Base64.encodeBytes(token.getBytes("utf-8"));
        } catch (Exception e) {
            Logger.e("AccessToken", "AccessToken", e);
        }
        return encodeToken;
    }

    public static String getAppId(Context context) {
        String id = SessionManager.getInstance(context).getUserId();
        // Falls back to "init" when the session has no user id, the same value gameAppId starts
        // with.
        if (StringUtil.isEmpty(id)) {
            id = "init";
        }
        return id;
    }

    /**
     * 获取UUID，不存在时创建并保存
     * @return String
     */
    public static String getUUID(final Context context) {
        String uuid = SharedPreferencesUtils.getInstent(context).getStringSP(
                "UUID");
        if (StringUtil.isEmpty(uuid)) {
            final String usId = (UUID.randomUUID()).toString();
            // UUID.toString has hyphens at indices 8, 13, 18 and 23; joining the five pieces drops
            // them and leaves 32 hex characters.
            uuid = usId.substring(0, 8) + usId.substring(9, 13)
                    + usId.substring(14, 18) + usId.substring(19, 23)
                    + usId.substring(24);
            // Saved so that later calls, and every token built afterwards, carry the same value
            // for this install.
            SharedPreferencesUtils.getInstent(context).setSP("UUID", uuid);
        }
        return uuid;
    }

    public static String getDeviceId(Context context) {
        String deviceId = "";
        try {
            // A fresh random UUID on every call, never stored, so two calls return different
            // values; the context is not used.
            deviceId = (UUID.randomUUID()).toString();

        } catch (Exception e) {
            Logger.e("AccessToken", "Get device ID failed.", e);
        }
        return deviceId;
    }

    public static String getGameToken() {
        return getGameToken(App.getCurrentActivity());
    }

    public static String getGameToken(Context context) {
        String encodeToken = null;
        try {
            String version = SystemUtils.getAppVersionName(context);
            // getGameToken(version) returns "" on its own failure, while this overload returns
            // null only when the version lookup throws.
            encodeToken = getGameToken(version);

        } catch (Exception e) {
            Logger.e("AccessToken", "AccessToken", e);
        }
        return encodeToken;
    }

    public static String getGameToken(String version) {
        String encodeToken = "";
        try {
            long time = System.currentTimeMillis();
            String num = getCode(5);
            String paramEnter = time + "_" + num;
            String accessToken = Des
                    .encryptDES(paramEnter, ServerConfig.GAME_SECRET);

            String urlPara = "time=" + time + "&num=" + num + "&accessToken="
                    + accessToken + "&version=" + version + "&appId=" + gameAppId + "&storeId=" + ServerConfig.GAME_KEY;

            encodeToken = Base64.encodeBytes(urlPara.getBytes("utf-8"));
        } catch (Exception e) {
            Logger.e("GameAccessToken", "GameAccessToken", e);
        }
        return encodeToken;
    }
}
