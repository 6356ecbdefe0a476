/*
 * Reads integer settings kept as strings in SharedPreferences. A value stored under the key with
 * another type raises ClassCastException, which also falls back to defaultValue.
 */
package ua.com.evdetra.driver.common;

import android.content.SharedPreferences;

public final class ExtPreferences {

    /** Reads an int stored as a string; a missing or unparsable value gives defaultValue. */
    public static int parseInt(SharedPreferences p, String key, int defaultValue) {
        try {
            String value = p.getString(key, null);
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }
}
