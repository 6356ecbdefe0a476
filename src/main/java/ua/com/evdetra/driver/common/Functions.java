/*
 * Time text helpers and the pro check. Minutes are cut by integer division, so 65.9 minutes shows
 * as "1:05". The Calendar overload converts both ends to Date and delegates.
 */
package ua.com.evdetra.driver.common;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Functions {

    /** Elapsed time from start to stop as "H:MM", e.g. 1 h 5 min gives "1:05". */
    public static String getDelayTimeText(Date start, Date stop) {
        long minutes = (stop.getTime() - start.getTime()) / 60000;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    public static String getDelayTimeText(Calendar start, Calendar stop) {
        return getDelayTimeText(start.getTime(), stop.getTime());
    }

    /** Paid-version check: nothing makes a copy pro, so this copy is never pro. */
    public static boolean isProVersion(Context context) {
        return false;
    }
}
