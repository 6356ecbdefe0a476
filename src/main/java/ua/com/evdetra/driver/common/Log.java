/*
 * Wraps android.util.Log. e tags with the context's class simple name, or "myLogs" when the
 * context is null, and String.valueOf turns a null message or throwable into "null" instead of
 * throwing.
 */
package ua.com.evdetra.driver.common;

import android.content.Context;

/**
 * Error logging to logcat only: no dialog, no toast and no journal entry, so it is safe on any
 * thread and from AppPrefs.addItemJournal itself. The context may be null.
 */
public final class Log {
    private static final String TAG = "myLogs";

    public static void e(Context ctx, Throwable t) {
        android.util.Log.e(ctx == null ? TAG : ctx.getClass().getSimpleName(), String.valueOf(t), t);
    }

    public static void v(String tag, String msg, Throwable tr) {
        android.util.Log.v(tag, String.valueOf(msg), tr);
    }
}
