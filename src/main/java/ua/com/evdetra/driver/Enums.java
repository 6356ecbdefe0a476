/*
 * Maps tariff type names to TariffType constants and to localized display strings. Both lookups go
 * through Enum.valueOf, so a name must match a constant exactly, case included.
 */
package ua.com.evdetra.driver;

import android.content.Context;

public class Enums {

    public static TariffType getTariffTypeByName(String name) {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null.
        TariffType type = TariffType.valueOf(name);
        return type;
    }

    public static String getTariffTextByName(Context context, String name) {
        TariffType type = TariffType.valueOf(name);
        switch (type) {
            case KilometersPayment:
                return context.getString(R.string.ByMile);
            case KmMnPayment:
                return context.getString(R.string.Combined);
            case MinutesPayment:
                return context.getString(R.string.ByMinute);
            case KmPlusMinuesPayment:
                return context.getString(R.string.ByMinutePlusByMile);
        }
        // Reached only if a constant is added to TariffType without a case above; unknown names
        // already fail inside valueOf.
        throw new IllegalArgumentException(context.getString(R.string.UnknownTariffType));
    }

    public enum OrderEtap {
        Downtime,
        Trip,
        IntermediateDownTime,
        Landing,
        Pause,
        Unknown
    }

    /**
     * Resolved by constant name in the methods above, so renaming a constant changes which strings
     * resolve.
     */
    public enum TariffType {
        KilometersPayment,
        MinutesPayment,
        KmMnPayment,
        KmPlusMinuesPayment;
    }

}
