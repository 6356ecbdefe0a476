/*
 * Drives one trip on each tariff type and checks the Taxometer screen against the tariff's own
 * fields. Tariff 1's row in the local tariffs table is rewritten by editTariff before orderInWork
 * takes the order, so the meter loads the edited type. The time-billed tests bound the metered
 * seconds between the span after Taxometer opened and the span since before it opened.
 */
package ua.com.evdetra.driver;

import android.content.ContentValues;

import org.json.JSONObject;
import org.junit.Test;

import ua.com.evdetra.driver.tariffs.TariffBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A trip on each tariff type through the GPS taximeter, its screen read against the tariff's parameters. */
public class TaximeterTripsTest extends TaximeterRun {

    /**
     * The server's tariff (combined): distance beyond the free km, slow time once standing passed
     * LowSpeedMinutes, the order's paid waiting (FStand), slow km at half rate, the ratio, the
     * driver's extra and the client's account part; a cash trip shows the account part apart.
     */
    @Test
    public void tripOnServerTariff() throws Exception {
        // By the assertions below: stand 3 = 3 paid minutes, ratio 2000 = +20%, charge 300 =
        // +3.00, fromacc 1250 = 12.50 from the account.
        orderInWork(new JSONObject().put("stand", "3").put("fromacc", "1250").put("ratio", "2000")
                .put("charge", "300").put("cost", "100"));
        Taxometer meter = openTaxometer();
        TariffBase t = tariff("1");

        drive(1, 0);
        // At one fix a second, 2 m is 7.2 km/h.
        drive(10, 2);        // 20 m below 10 km/h: slow kilometres
        drive(99, 20);       // 1980 m at 72 km/h
        drive(89, 0);        // standing 89 s: past LowSpeedMinutes the whole slow time counts, 90/60 min
        refresh();
        refresh();           // the ratio line shows the amount the refresh before stored

        // The length shows all 2000 m. lowKm is the 20 slow metres, and wait is 90 s of slow time
        // plus 3 paid minutes = 4.5 min.
        double km = 2.0, lowKm = 0.02, wait = 90 / 60.0 + 3;
        assertEquals(t.Supply, shown(meter, R.id.txtSupply), CENT);
        assertEquals(km, shown(meter, R.id.txtLength), CENT);
        assertEquals(km * t.KilometerCost, shown(meter, R.id.txtLengthCost), CENT);
        assertEquals(wait, shownMinutes(meter, R.id.txtDowntime), 1 / 60.0);
        assertEquals(wait * t.MinuteCost, shown(meter, R.id.txtDowntimeCost), CENT);
        assertEquals(lowKm * t.KilometerCost / 2, shown(meter, R.id.txtLowSpeedKilometersCost), CENT);
        assertEquals(t.Supply + wait * t.MinuteCost + km * t.KilometerCost, shown(meter, R.id.txtTarifCost), CENT);
        double cost = t.Supply + km * t.KilometerCost + wait * t.MinuteCost + lowKm * t.KilometerCost / 2;
        // The 20% ratio is taken on the cost including the slow kilometres at half rate.
        assertEquals(cost * 0.20, shown(meter, R.id.txtRatioCost), CENT);
        // cost × 1.20 + 3.00 − 12.50, rounded to whole units.
        assertEquals(Math.round(cost * 1.20 + 3.00 - 12.50), shown(meter, R.id.txtItogo), 0);
        // On this cash order the account part is shown apart as 12.50.
        assertEquals(12.50, shown(meter, R.id.txtBNItogo), 0);
    }

    /**
     * Kilometres with a differentiated cost: each band's kilometres at its price; slow time is not
     * billed. A non-cash order shows the whole total as non-cash.
     */
    @Test
    public void tripOnKilometreTariff() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("TariffType", "KilometersPayment");
        cv.put("IsDiffKilometersCost", 1);
        // As the total below reckons it, the first kilometre costs 10 and the rest 5 each.
        cv.put("DiffKilometersCost", "1:10;0:5");
        editTariff(cv);
        // A client and no cost make this a non-cash order, so the cash total is 0 and the non-cash
        // line holds everything.
        orderInWork(new JSONObject().put("client", "77"));
        Taxometer meter = openTaxometer();
        TariffBase t = tariff("1");

        drive(1, 0);
        // 200 × 20 m = 4 km; the 70 standing seconds are not billed on this type.
        drive(200, 20);
        drive(70, 0);
        refresh();

        assertEquals(4.0, shown(meter, R.id.txtLength), CENT);
        assertEquals(0, shownMinutes(meter, R.id.txtDowntime), 0);
        assertEquals(0, shown(meter, R.id.txtItogo), 0);
        // Supply + 1 km × 10 + 3 km × 5.
        assertEquals(Math.round(t.Supply + 1 * 10 + 3 * 5), shown(meter, R.id.txtBNItogo), 0);
    }

    /** Minutes: the trip's time beyond the free minutes; distance is not billed. */
    @Test
    public void tripOnMinuteTariff() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("TariffType", "MinutesPayment");
        cv.put("MinuteCost", 60);
        // MinCost 0 keeps a minimum fare from hiding the per-second count.
        cv.put("MinCost", 0);
        editTariff(cv);
        orderInWork(new JSONObject().put("cost", "100"));
        // t0 before and t1 after opening bound the trip's start, so the billed seconds lie between
        // t2−t1 and t2−t0.
        long t0 = System.currentTimeMillis();
        Taxometer meter = openTaxometer();
        long t1 = System.currentTimeMillis();
        TariffBase t = tariff("1");

        drive(1, 0);
        drive(50, 20);
        refresh();
        long t2 = System.currentTimeMillis();

        // at 60 a minute, one a second
        double total = shown(meter, R.id.txtItogo) - Math.round(t.Supply);
        // The ms-to-s division truncates, and the ±1 absorbs that and the tick's rounding.
        assertTrue(total + " s of " + (t2 - t0) + " ms", total >= (t2 - t1) / 1000 - 1 && total <= (t2 - t0) / 1000 + 1);
    }

    /** Kilometres plus minutes: both parts, each beyond its free allowance. */
    @Test
    public void tripOnKmPlusMinuteTariff() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("TariffType", "KmPlusMinuesPayment");
        cv.put("MinuteCost", 60);
        // Of the 100 × 20 m = 2 km driven, 1 km is free, so the length line shows 1.0.
        cv.put("FreeKilometers", 1);
        cv.put("MinCost", 0);
        editTariff(cv);
        orderInWork(new JSONObject().put("cost", "100"));
        long t0 = System.currentTimeMillis();
        Taxometer meter = openTaxometer();
        long t1 = System.currentTimeMillis();
        TariffBase t = tariff("1");

        drive(1, 0);
        drive(100, 20);
        refresh();
        long t2 = System.currentTimeMillis();

        assertEquals(1.0, shown(meter, R.id.txtLength), CENT);
        // What remains after Supply and the one billed kilometre is time, at one unit a second.
        double seconds = shown(meter, R.id.txtItogo) - Math.round(t.Supply + 1.0 * t.KilometerCost);
        assertTrue(seconds + " s of " + (t2 - t0) + " ms", seconds >= (t2 - t1) / 1000 - 1 && seconds <= (t2 - t0) / 1000 + 1);
    }

    /** Tariff 1 as the tariff editor stores it with another type. */
    void editTariff(ContentValues cv) {
        // Overwrites only the named columns of tariff 1; the test calls it before the order is
        // taken, so the meter loads the new values.
        DbHelper.getInstance(app).getWritableDatabase().update("tariffs", cv, "IdTariff = ?", new String[]{"1"});
    }
}
