/*
 * Checks GpsTaxiService's work around a trip without the TaximeterRun fixture: startTrip signs in
 * driver 101, lets the server assign a static-price order, confirms it in MyOrder and launches
 * Taxometer. The tests then run service methods at once through ServiceRun.call instead of waiting
 * for their timers, and read the server's records of the driver and order. fid and taxometer are
 * set only by startTrip, so each test must call it first.
 */
package ua.com.evdetra.driver;

import android.content.ContentValues;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.evdetra.driver.ServiceRun.call;
import static ua.com.evdetra.driver.ServiceRun.fix;
import static ua.com.evdetra.driver.AppRun.nextActivity;
import static ua.com.evdetra.driver.ServiceRun.state;
import static ua.com.evdetra.driver.AppRun.waitFor;

/** Jobs of GpsTaxiService around a trip (jobs.md J12-J14): the order taken into work in MyOrder, the taximeter running. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class TripJobsTest {
    @Rule
    public final ServiceRun run = new ServiceRun();
    final StandIn server = run.server;
    String fid;
    Taxometer taxometer;

    @Test
    public void trackWithRegionSurcharge() throws Exception {
        startTrip();
        // The fix goes through the location manager, unlike TaximeterRun's direct reports.
        run.location().simulateLocation(fix(46.9520, 32.0440));   // район Вокзал, наценка 15 грн
        // Sends only after the app has stored the new latitude.
        waitFor(() -> AppPrefs.MY_LAT == 46.952, 5000);
        call(run.service, "sendLocations");
        JSONObject track = server.driver(server.key("101")).getJSONObject("_track");
        // The track sent to the server carries state "4" and the running order's id.
        assertEquals("4", track.getString("state"));
        assertEquals(fid, track.getString("order"));
        assertEquals("Вокзал", AppPrefs.TRACK_REGIONS.getNameByID("2"));
        waitFor(() -> state().getJSONArray("logs").toString().contains("район Вокзал, наценка 15.0"), 5000);
        // the taximeter adds the region's price (tick of 1 s)
        waitFor(() -> run.service.Order.getTariff().getFDiscountRegionDriver() == 15f, 5000);
    }

    @Test
    public void closedOrderSentUntilAcknowledged() throws Exception {
        startTrip();
        finishTrip();
        // Finishing stores the order as completed; sending the completion moves it to closed.
        assertEquals(fid, AppPrefs.getOrderByStatus(run.app, "completed").get(0));
        call(run.service, "sendOrderCompleted");
        assertEquals(fid, AppPrefs.getOrderByStatus(run.app, "closed").get(0));
        JSONObject order = server.order(fid);
        assertTrue(order.has("_completion"));
        // The server's close date is no longer "0".
        assertTrue(!order.getString("FDATE_CLOSE").equals("0"));
        assertTrue(AppPrefs.BONUS_STRING.contains("Выполнено сегодня: 1"));
    }

    @Test
    public void minimalFareBonusAsked() throws Exception {
        startTrip();
        finishTrip();
        call(run.service, "sendOrderCompleted");
        // SHORT_TIMER (900 s) + 60 s after the trip
        ContentValues old = new ContentValues();
        // 17 min back is past the 900 s + 60 s the comment above gives, so the bonus request is
        // due.
        old.put("stopTime", AppPrefs.getDateTimeString(new Date(System.currentTimeMillis() - 17 * 60000)));
        DbHelper.getInstance(run.app).getWritableDatabase().update("orders", old, "OrderID = ?", new String[]{fid});
        call(run.service, "sendAskBonusOrder");
        assertTrue(server.order(fid).has("_minimal"));
        // The ask-bonus list empties once the request has gone.
        waitFor(() -> AppPrefs.getOrderAskBonus(run.app).isEmpty(), 5000);
    }

    /** An order on the air with a static price, given to driver 101, taken into work in MyOrder; the taximeter starts. */
    void startTrip() throws Exception {
        run.start("101");
        run.location().simulateLocation(fix(46.9750, 31.9946));
        fid = server.addOrder(new JSONObject().put("static", "1"));
        server.assign(fid, server.key("101"));
        // the app opens MyOrder for the order given to the driver
        final Intent[] opened = new Intent[1];
        // A one-element array lets the lambda keep the intent it polls for, since captured locals
        // must be effectively final.
        waitFor(() -> (opened[0] = shadowOf(run.app).getNextStartedActivity()) != null
                && opened[0].getComponent().getClassName().equals(MyOrder.class.getName()), 10000);
        MyOrder myOrder = run.launch(opened[0]);
        // Clicks "work" until a confirmation dialog is showing.
        waitFor(() -> { myOrder.findViewById(R.id.my_order_button_work).performClick(); return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); }, 10000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmOk).performClick();
        Intent next = nextActivity(10000);
        // Confirming starts Taxometer, which is launched here by hand.
        assertEquals(Taxometer.class.getName(), next.getComponent().getClassName());
        taxometer = run.launch(next);
        waitFor(() -> run.service.Order != null, 10000);
    }

    /** The taximeter's finish button, confirmed. */
    void finishTrip() throws Exception {
        taxometer.findViewById(R.id.btnFinish).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmOk).performClick();
        // The service's Order is null once the trip is finished.
        waitFor(() -> run.service.Order == null, 5000);
    }
}
