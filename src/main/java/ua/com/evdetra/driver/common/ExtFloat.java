/*
 * Trims s and swaps ',' for '.' before Float.parseFloat, so "1,5" gives 1.5f; a null s is caught
 * as well and gives defaultValue.
 */
package ua.com.evdetra.driver.common;

public final class ExtFloat {

    /** Parses s ('.' or ',' as decimal separator); empty or non-numeric text gives defaultValue. */
    public static float TryParse(String s, float defaultValue) {
        try {
            return Float.parseFloat(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
