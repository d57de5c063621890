/*
 * Stores one process-wide context set by init, and reads the app's version name for
 * KscHttpTransmitter's default user agent.
 */
package cn.raldemex.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Keeps the application context and reads facts about the app from it.
 */
public class ContextUtils {
    private static final String LOG_TAG = "ContextUtils";

    private static Context sAppContext;

    public static void init(Context context) {
        // Prefers the application context so the stored reference does not hold on to a
        // shorter-lived context, and falls back to the given one when there is none.
        sAppContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * The version name of the app, or "" when it cannot be read. A null context falls back to the
     * one given to init.
     */
    public static String getAppVersion(Context context) {
        Context ctx = (context == null) ? sAppContext : context;
        String version = null;
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "no package info for " + ctx.getPackageName(), e);
        }
        return version == null ? "" : version;
    }
}
