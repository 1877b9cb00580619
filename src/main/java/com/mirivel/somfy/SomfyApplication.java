package com.mirivel.somfy;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * The app's Application: holds the application context and the app-wide flags the screens read.
 */
public class SomfyApplication extends Application {
    /** Name of the app's folders, logs and Wi-Fi lock. */
    public static String APP_NAME = "myLink";
    /** What the bridge's own (soft-AP) Wi-Fi network is called. */
    public static String APP_WIFI_NAME = "Somfy";
    /** Set when the application starts: true on large and extra-large screens. */
    public static boolean IS_TABLET;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        if (isSimu(getPackageName())) {
            APP_NAME = "LiveIn";
            APP_WIFI_NAME = "simu";
        }
        IS_TABLET = screenSize(getResources()) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The Simu build of the app is the same code under the Simu package name. */
    public static boolean isSimu(String packageName) {
        return packageName != null && packageName.contains("simu");
    }

    /** Demo mode is switched on in WelcomeScreen and off in Home, through the same preference. */
    public static boolean isAppInDemoMode() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("App_Demo_Mode", false);
    }

    public static boolean isNormalScreen(Resources res) {
        return screenSize(res) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLargeScreen(Resources res) {
        return screenSize(res) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static int screenSize(Resources res) {
        return res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
