/*
 * Turns a band table text into two parallel arrays, band ends and per-kilometre prices, and prices
 * a distance by walking the bands in order. Parsing fills new arrays first and assigns the fields
 * only after every entry passes. A failed parse therefore keeps the old ends, prices and text
 * together, and the stored text is always one that parsed.
 */
package ua.com.evdetra.driver.common;

/**
 * Differentiated kilometre cost: a table of distance bands, written as "km:price" entries joined
 * by ';' with the band ends rising, e.g. "5:10;20:8;0:6" = the first 5 km at 10 per km, from 5 to
 * 20 km at 8, beyond at 6. An end of 0 means "no limit" and may only come last; without it the
 * last price also applies beyond the last end. An empty text is an empty table (cost 0).
 */
public class DiffKmCosts {
    private double[] ends = new double[0];
    private double[] prices = new double[0];
    private String text = "";

    /** Parses and keeps the table; a bad text throws and leaves the previous table as it was. */
    public void checkDiffKilometersCost(String text) {
        String trimmed = text.trim();
        // An empty text gives no entries. split drops trailing empty strings, so a final ';' is
        // accepted, while an empty entry in the middle fails as a bad pair.
        String[] entries = trimmed.length() == 0 ? new String[0] : trimmed.split(";");
        double[] newEnds = new double[entries.length];
        double[] newPrices = new double[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] pair = entries[i].split(":");
            try {
                newEnds[i] = Double.parseDouble(pair[0].trim().replace(',', '.'));
                newPrices[i] = Double.parseDouble(pair[1].trim().replace(',', '.'));
            } catch (Exception e) {
                // A missing ':' or a non-number lands here; marking the end -1 makes the check
                // below reject the entry. Comma decimals such as "2,5" parse as 2.5.
                newEnds[i] = -1;
            }
            // The !(x >= 0) form also rejects NaN, and an entry with a second ':' fails the length
            // test.
            if (pair.length != 2 || !(newEnds[i] >= 0) || !(newPrices[i] >= 0))
                throw new IllegalArgumentException("Неверная запись «" + entries[i].trim()
                        + "»: нужно «км:цена» через «;», например 5:10;20:8;0:6");
            if (i > 0 && newEnds[i - 1] == 0)
                throw new IllegalArgumentException("Граница 0 (без ограничения) может быть только последней");
            if (i > 0 && newEnds[i] != 0 && newEnds[i] <= newEnds[i - 1])
                throw new IllegalArgumentException("Границы диапазонов должны возрастать: «" + entries[i].trim() + "»");
        }
        ends = newEnds;
        prices = newPrices;
        this.text = trimmed;
    }

    /** Cost of paidKm kilometres, each band's kilometres at that band's price. */
    public double getCost(double paidKm) {
        double cost = 0;
        double from = 0;
        // Stops once the bands have covered paidKm, so a zero or negative distance costs 0, as
        // does an empty table.
        for (int i = 0; i < ends.length && paidKm > from; i++) {
            // Example with "5:10;20:8;0:6" and 25 km: 5×10 = 50, then 15×8 = 120, then the 0 end
            // takes the rest, 5×6 = 30, for a total of 200. Without the 0 entry, the last band
            // (20:8) runs on to 25 km: 50 + 20×8 = 210.
            double to = (ends[i] == 0 || i == ends.length - 1) ? paidKm : Math.min(ends[i], paidKm);
            cost += (to - from) * prices[i];
            from = to;
        }
        return cost;
    }

    /** The accepted text, as stored in the DiffKilometersCost column. */
    @Override
    public String toString() {
        return text;
    }
}
