/*
 * Application subclass that, at startup, keeps a static reference to itself, initialises
 * ServerConfig, prepares an image cache folder and installs the crash handler unless
 * DEVELOPER_MODE is set. It also tracks activities so that exit can finish them together.
 */
package com.taltador.android.qis.app;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qisstartup.TaltadorApplication;
import com.taltador.android.qisstartup.CrashHandler;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class QISApplication extends TaltadorApplication {

    public static enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
    }

    private static final String TAG = QISApplication.class.getSimpleName();

    public static boolean DEVELOPER_MODE = false;

    public static String FgiCacheDir;

    private List<Activity> activityList = new LinkedList<Activity>();

    private static QISApplication instance = null;

    private String userId;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServerConfig.init(this.getApplicationContext());
        initDir();
        // DEVELOPER_MODE is read only here, so changing it after onCreate neither installs nor
        // removes the crash handler.
        if (!DEVELOPER_MODE) {
            CrashHandler.REPORT_PARAM = "error_log";
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(this.getApplicationContext());
        }
        Logger.i(TAG, "App Start...");
    }

    public static QISApplication getInstance() {
        return instance;
    }

    @SuppressWarnings("deprecation")
    private void initDir() {
        String path;
        File cacheDir = SystemUtils.getExternalCacheDir(this.getApplicationContext());
        // Falls back to the internal cache directory when no external cache directory is
        // available.
        if (cacheDir != null) {
            path = cacheDir.getAbsolutePath();
        } else {
            path = this.getApplicationContext().getCacheDir().getAbsolutePath();
        }
        // With a cache directory of /data/x/cache this gives "/data/x/cache//fgi/logo/"; the
        // doubled slash stays in the stored string.
        FgiCacheDir = path + File.separator + "/fgi/logo/";
        File file = new File(FgiCacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Override
    public Intent getMainApplicationIntent() {

        return null;
    }

    public String getUserId_2() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void addActivity(Activity activity) {
        // The contains check keeps duplicates out, so one exit call finishes each activity at most
        // once.
        if (!activityList.contains(activity))
            activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public void exit() {
        if (activityList == null || activityList.isEmpty())
            return;
        // Finishes every tracked activity but leaves the list as it is; entries are removed only
        // through removeActivity.
        for (Activity activity : activityList) {
            activity.finish();
        }
    }

}
