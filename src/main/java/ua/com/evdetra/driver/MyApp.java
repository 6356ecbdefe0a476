/*
 * Application subclass that keeps a static handle to itself, so any code can reach a Context, read
 * the app's version name and check whether an activity is showing.
 */
package ua.com.evdetra.driver;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

public class MyApp extends Application {
    /**
     * Starts as an instance built when the class loads; each later construction overwrites it, so
     * the field holds the most recently constructed instance.
     */
    public static MyApp INSTANCE = new MyApp();
    private static boolean activityVisible;

    public MyApp() {
        INSTANCE = this;
    }

    /**
     * Asks the package manager through the static context; on any exception it logs and returns an
     * empty string.
     */
    public static String getAppVersion() {
        String version;
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            LogCat.v(e.toString());
            version = "";
        }
        return version;
    }

    public static Context getContext() {
        return INSTANCE;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * The visibility flag is plain static state and holds whichever of activityResumed or
     * activityPaused was called last.
     */
    public static void activityResumed() {
        activityVisible = true;
        LogCat.v("[G] MyApp.isActivityVisible() " + activityVisible);
    }

    public static void activityPaused() {
        activityVisible = false;
        LogCat.v("[G] MyApp.isActivityVisible() " + activityVisible);
    }
}
