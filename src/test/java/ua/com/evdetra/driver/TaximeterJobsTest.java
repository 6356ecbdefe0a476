/*
 * Runs the taximeter's in-trip jobs through the shared TaximeterRun fixture. Each test takes an
 * order into work, opens Taxometer and feeds GPS fixes through drive. It then lets the one-second
 * refresh run and checks the meter's or receipt's text views and the local database against sums
 * built from the loaded TariffBase. The order orderInWork, then openTaxometer, then drive is
 * required, because drive reports to the service's Order, which openTaxometer waits for. Amounts
 * are compared within CENT, and totals go through Math.round because the total line shows whole
 * units.
 */
package ua.com.evdetra.driver;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ua.com.evdetra.driver.tariffs.TariffBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The taximeter's jobs around a trip: another tariff, pause and downtime, charges, finishing into the receipt. */
public class TaximeterJobsTest extends TaximeterRun {

    /**
     * On a kerb order the driver picks another tariff: the server takes it, the order comes back
     * with it, and the meter goes on with the new tariff's rates over the distance already driven.
     */
    @Test
    public void tariffChangedDuringTrip() throws Exception {
        String fid = orderInWork(new JSONObject().put("cost", "100"));
        Taxometer meter = openTaxometer();
        // A zero-metre fix comes first, so the 50 fixes of 20 m give 1000 m on the old tariff.
        drive(1, 0);
        drive(50, 20);

        Spinner tariffs = (Spinner) meter.findViewById(R.id.spinner_tariff);
        tariffs.setSelection(position(tariffs, "Минивэн"));
        // Picking a spinner entry opens a confirmation dialog, and the test waits until its OK
        // button exists and it is showing.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmOk) != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmOk).performClick();
        // The order has come back with the new tariff only when the service's Order carries its
        // name, so no fix is sent before that.
        AppRun.waitFor(() -> "Минивэн".equals(service.Order.getTariff().Name), 15000);
        // Another 100 × 20 m makes the 3000 m read as 3.0 km below.
        drive(100, 20);
        refresh();

        // The server stores tariff id "3" for the picked name, as the next assertion checks.
        TariffBase t = tariff("3");
        assertEquals("3", server.order(fid).getString("FPARAM_TARIFF"));
        // Exactly one journal row starts with the success text, so the change is logged once.
        assertEquals(1, count("journal", "content LIKE ?", meter.getString(R.string.tarriff_change_success) + "%"));
        assertEquals(t.KilometerCost + " грн/км", ((TextView) meter.findViewById(R.id.txtCostKm)).getText().toString());
        assertEquals(3.0, shown(meter, R.id.txtLength), CENT);
        // Supply plus all 3 km at the new tariff's kilometre cost: the 1 km driven before the
        // change is repriced too.
        assertEquals(Math.round(t.Supply + 3.0 * t.KilometerCost), shown(meter, R.id.txtItogo), 0);
    }

    /**
     * Paused, the moves are not metered; manual downtime bills each second standing; moving off
     * ends it (the distance of the check that it really moves is kept) and, within its first
     * minute, gives that downtime back.
     */
    @Test
    public void pauseAndManualDowntime() throws Exception {
        orderInWork(new JSONObject().put("cost", "100"));
        Taxometer meter = openTaxometer();
        TariffBase t = tariff("1");
        // After a zero start, 25 × 20 m gives 500 m metered.
        drive(1, 0);
        drive(25, 20);
        meter.findViewById(R.id.btnPause).performClick();
        // These 200 m fall inside the pause and are not counted; the next 200 m are, giving 0.7
        // km.
        drive(10, 20);
        meter.findViewById(R.id.btnPause).performClick();
        drive(10, 20);
        refresh();
        assertEquals(0.7, shown(meter, R.id.txtLength), CENT);

        meter.findViewById(R.id.btnProstoy).performClick();
        // Thirty standing fixes read as 30 s, that is 0.5 min at MinuteCost while the distance
        // stays at 0.7 km.
        drive(30, 0);
        refresh();
        assertTrue(Order.checkDowntime);
        assertEquals(0.7, shown(meter, R.id.txtLength), CENT);
        assertEquals(0.5, shownMinutes(meter, R.id.txtDowntime), 1 / 60.0);
        assertEquals(0.5 * t.MinuteCost, shown(meter, R.id.txtDowntimeCost), CENT);

        // 12 × 20 m of moving ends the downtime, and all 240 m are kept: 0.7 + 0.24 = 0.94 km, or
        // 940 m in the Order.
        drive(12, 20);
        refresh();
        assertFalse(Order.checkDowntime);
        assertEquals(0, shownMinutes(meter, R.id.txtDowntime), 1 / 60.0);
        assertEquals(0.94, shown(meter, R.id.txtLength), CENT);
        assertEquals(940, service.Order.getMetersLength(), 0.01);
    }

    /** Charge templates made in ChargeActivity, one added to the order in OrderChargesActivity, counted in the meter's total. */
    @Test
    public void chargesAddedToFare() throws Exception {
        orderInWork(new JSONObject().put("cost", "100"));
        Taxometer meter = openTaxometer();
        TariffBase t = tariff("1");
        drive(1, 0);
        // 100 × 20 m gives 2 km, the distance part of the total checked at the end.
        drive(100, 20);

        ChargeActivity templates = run.launch(fromMenu(R.string.main_menu_charges));
        // The first template row is filled in and applied; the charges table must then hold
        // exactly one matching row.
        View row = ((ViewGroup) templates.findViewById(R.id.llCharges)).getChildAt(0);
        ((TextView) row.findViewById(R.id.txtChargeTitle)).setText("Багаж");
        ((TextView) row.findViewById(R.id.txtChargePrice)).setText("15");
        row.findViewById(R.id.btnApplyCharge).performClick();
        run.close(templates);
        assertEquals(1, count("charges", "title = ? AND value = ?", "Багаж", "15"));

        OrderChargesActivity charges = run.launch(fromMenu(R.string.main_menu_order_charges));
        View template = ((ViewGroup) charges.findViewById(R.id.llCharges)).getChildAt(0);
        // Adds the first template to the running order.
        template.findViewById(R.id.btnAddCharge).performClick();
        // the driver leaves the screen and comes back before closing it
        for (ActivityController<?> c : run.activities) if (c.get() == charges) c.pause().resume();
        run.close(charges);
        refresh();

        // After the pause and resume the order still holds exactly one charge, so it is neither
        // lost nor doubled.
        assertEquals(1, service.Order.getCharges().size());
        // Supply + 2 km × KilometerCost + the 15 charge, rounded as the total line shows it.
        assertEquals(Math.round(t.Supply + 2.0 * t.KilometerCost + 15), shown(meter, R.id.txtItogo), 0);
    }

    /**
     * Finishing stores the order as completed with the meter's sums and opens its receipt: the
     * tariff's lines, the waiting and the distance with their costs, the ratio, the client's bonus,
     * the driver's extra and the total.
     */
    @Test
    public void finishIntoReceipt() throws Exception {
        // As the total below reckons them, ratio 1000 is +10%, charge 200 is +2.00, fromacc 500 is
        // −5.00, and stand 2 adds two paid minutes.
        String fid = orderInWork(new JSONObject().put("stand", "2").put("fromacc", "500").put("ratio", "1000")
                .put("charge", "200").put("cost", "100"));
        Taxometer meter = openTaxometer();
        TariffBase t = tariff("1");
        drive(1, 0);
        // 150 × 20 m = 3 km, followed by 75 standing fixes.
        drive(150, 20);
        drive(75, 0);

        meter.findViewById(R.id.btnFinish).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmOk).performClick();
        // Confirming finish starts OrderReceiptActivity with the order id in the "order" extra.
        Intent toReceipt = AppRun.nextActivity(5000);
        assertEquals(OrderReceiptActivity.class.getName(), toReceipt.getComponent().getClassName());
        assertEquals(fid, toReceipt.getStringExtra("order"));
        OrderReceiptActivity receipt = run.launch(toReceipt);

        // wait = 76 s of standing + 2 paid minutes ≈ 3.27 min; km is the 3 km driven.
        double wait = 76 / 60.0 + 2, km = 3.0;
        double cost = t.Supply + km * t.KilometerCost + wait * t.MinuteCost;
        double total = cost * 1.10 + 2.00 - 5.00;
        // The stored order is completed, not running.
        assertEquals(1, count("orders", "OrderID = ? AND Status = 'completed'", fid));
        assertEquals("Город", ((TextView) receipt.findViewById(R.id.receipt_price_name)).getText().toString());
        assertEquals(t.MinCost, shown(receipt, R.id.receipt_minimal_cost), CENT);
        assertEquals(t.Supply, shown(receipt, R.id.receipt_price_supply), CENT);
        assertEquals(t.MinuteCost, shown(receipt, R.id.receipt_price_min), CENT);
        assertEquals(t.KilometerCost, shown(receipt, R.id.receipt_price_km), CENT);
        assertEquals(wait, shownMinutes(receipt, R.id.receipt_waittime), 1 / 60.0);
        assertEquals(wait * t.MinuteCost, shown(receipt, R.id.receipt_waittime_cost), CENT);
        assertEquals(km, shown(receipt, R.id.receipt_distance), CENT);
        assertEquals(km * t.KilometerCost, shown(receipt, R.id.receipt_distance_cost), CENT);
        assertEquals(t.Supply + wait * t.MinuteCost + km * t.KilometerCost, shown(receipt, R.id.tv_tarif_cost), CENT);
        // The ratio line shows only the 10% added on top of the tariff cost.
        assertEquals(cost * 0.10, shown(receipt, R.id.txt_ratio), CENT);
        assertEquals(-5.00, shown(receipt, R.id.txt_discont), CENT);
        assertEquals(2.00, shown(receipt, R.id.txt_discont_driver), CENT);
        assertEquals(total, shown(receipt, R.id.receipt_price_result), CENT);
    }
}
