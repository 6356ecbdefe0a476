/*
 * Shared fixture for the taximeter tests, run under Robolectric with ServiceRun supplying the app,
 * the server and the service. setUp signs in driver 101. orderInWork creates a kerb order on the
 * server at the current position, assigns it and confirms it in MyOrder. openTaxometer then
 * launches the Taxometer that the confirmation started and waits for the service's Order and the
 * running order's load time. drive moves the per-test lat north and hands each fix straight to
 * that Order, so successive calls continue from the last point.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.tariffs.TariffBase;

/**
 * The taximeter's tests as the app runs them (test helper): signed in against the stand-in (the
 * tariffs come from the server), a kerb order the dispatcher assigned taken "in work" on MyOrder,
 * which opens Taxometer; fixes go to the service's Order the way its one-second tick hands them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
abstract class TaximeterRun {
    /** Metres per degree of latitude on the 6371 km sphere the app measures on. */
    static final double M_PER_DEG = 6371000 * Math.PI / 180;
    /** One step of the meter's two-digit, truncated amounts. */
    static final double CENT = 0.0101;

    /**
     * A new ServiceRun per test supplies app, server and service; app and server are read from it
     * at construction.
     */
    @Rule
    public final ServiceRun run = new ServiceRun();
    final Application app = run.app;
    final StandIn server = run.server;
    GpsTaxiService service;
    /**
     * Current position, moved only north by drive; orderInWork places the pickup here.
     */
    double lat = 46.9750, lon = 31.9946;

    /** Signed in as driver 101 with Main and the service running. */
    @Before
    public void setUp() throws Exception {
        run.start("101");
        service = run.service;
    }

    // ---------------------------------------------------------------- the way into the meter

    /** A kerb order of tariff 1 assigned to the driver, taken "in work" on MyOrder; returns its id and leaves Taxometer's intent started. */
    String orderInWork(JSONObject spec) throws Exception {
        // The kerb source and a single address at the current point are forced onto whatever spec
        // the test gives.
        spec.put("source", "БОРДЮР");
        spec.put("addresses", new org.json.JSONArray().put(new JSONObject().put("name", "БОРДЮР")
                .put("lat", String.valueOf(lat)).put("lon", String.valueOf(lon))));
        final String fid = server.addOrder(spec);
        server.assign(fid, server.key("101"));
        // MyOrder is opened only once the app lists the order as active.
        AppRun.waitFor(() -> AppPrefs.getOrderByStatus(app, "active").contains(fid), 10000);
        final MyOrder myOrder = run.launch(new Intent(app, MyOrder.class));
        // Clicks "work" until MyOrder has its bound service and a new dialog appears. Comparing
        // with the dialog that came before keeps an older dialog from being taken for the
        // confirmation.
        AppRun.waitFor(() -> {
            if (myOrder.mBoundService == null) return false;
            Dialog before = ShadowDialog.getLatestDialog();
            myOrder.findViewById(R.id.my_order_button_work).performClick();
            return ShadowDialog.getLatestDialog() != before;
        }, 10000);
        // Confirming starts Taxometer's intent, which openTaxometer picks up.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmOk).performClick();
        return fid;
    }

    /**
     * Taxometer as MyOrder opened it, once its tick has built the service's Order from the running order and the
     * server's echo of the start (the load time it writes) is in the running order, so no later step races with it.
     */
    Taxometer openTaxometer() throws Exception {
        Taxometer taxometer = run.launch(AppRun.nextActivity(Taxometer.class, 5000));
        // Exactly one running order with a load time means the server's start echo has been
        // written.
        AppRun.waitFor(() -> service.Order != null && count("orders", "Status = 'running' AND loadTime IS NOT NULL") == 1, 10000);
        return taxometer;
    }

    /** n fixes, each metres north of the last, handed to the service's Order as its tick does. */
    void drive(int n, double metres) {
        for (int i = 0; i < n; i++) {
            // 20 m / M_PER_DEG ≈ 20 / 111195 ≈ 0.00018°. Longitude stays fixed, so each step
            // measures the given metres.
            lat += metres / M_PER_DEG;
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            // Reported directly, not through the location manager; the tests count each fix as one
            // second of trip.
            service.Order.report(fix);
        }
    }

    /** Lets the meter's one-second refresh run. */
    static void refresh() throws Exception {
        // Sleeps past one refresh period, then a waitFor whose condition is already true.
        Thread.sleep(1100);
        AppRun.waitFor(() -> true, 0);
    }

    static double shown(Activity a, int id) {
        // Parses the whole text as a double, so a view that shows units would throw
        // NumberFormatException.
        return Double.parseDouble(((TextView) a.findViewById(id)).getText().toString());
    }

    /** "mm:ss" of the downtime line, in minutes. */
    static double shownMinutes(Activity a, int id) {
        String[] p = ((TextView) a.findViewById(id)).getText().toString().split(":");
        // For example "1:30" becomes 1 + 30/60 = 1.5 minutes.
        return Integer.parseInt(p[0]) + Integer.parseInt(p[1]) / 60.0;
    }

    TariffBase tariff(String idTariff) {
        // The order's tariff id is mapped through AppPrefs.getTariff_id to the stored key that
        // loadTariff takes.
        return TariffBase.loadTariff(app, Long.parseLong(AppPrefs.getTariff_id(app, idTariff)));
    }

    /** Main's menu entry with this text, and the intent it starts. */
    Intent fromMenu(int textId) throws Exception {
        return ServiceRun.fromMenu(run.main, textId, 5000);
    }

    static int position(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (((Cursor) spinner.getItemAtPosition(i)).getString(1).equals(name)) return i;
        throw new AssertionError("no tariff " + name);
    }

    int count(String table, String where, String... args) {
        // Counts matching rows; the cursor is closed in finally even if getCount throws.
        Cursor c = DbHelper.getInstance(app).getReadableDatabase().query(table, null, where, args, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
