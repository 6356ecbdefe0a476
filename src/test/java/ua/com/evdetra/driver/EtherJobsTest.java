/*
 * Checks orders on the air as Main's list shows them. OrdersRun starts the app, run.at places the
 * driver, and run.server.addOrder puts orders on the air; each test then waits for the order's
 * row, found by number through OrdersRun.pos. Rows are checked through their joined text, sounds
 * through run.played, and the popup through AppPrefs.ordersBuffer. Default preferences are written
 * before run.start so the app reads them at start-up.
 */
package ua.com.evdetra.driver;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8: orders put on the air show in Main's list, are alerted as the settings say, and leave it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class EtherJobsTest {
    @Rule
    public final OrdersRun run = new OrdersRun();

    /**
     * Builds one address in the form addOrder takes: a street name, a house number and
     * coordinates.
     */
    static JSONObject point(String name, String ext, double lat, double lon) throws Exception {
        return new JSONObject().put("name", name).put("ext", ext).put("lat", lat).put("lon", lon);
    }

    @Test
    public void orderOnAirShowsInMainWithItsFieldsAndIsAlerted() throws Exception {
        // show_popup is committed before start, so the new order is also put into the popup buffer
        // checked at the end of the test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_popup", true).commit();
        run.start();
        // The fix 46.9700, 31.9900 lies about 0.7 km from the first address at 46.9750, 31.9946,
        // and the row must show that distance as 0.7км.
        run.at(46.9700, 31.9900);
        String fid = run.server.addOrder(new JSONObject().put("note", "второй подъезд").put("addresses", new JSONArray()
                .put(point("Соборная", "5", 46.9750, 31.9946)).put(point("Вокзальная", "1", 46.9520, 32.0440))));
        MyAdapter list = run.mainList();
        AppRun.waitFor(() -> OrdersRun.pos(list, fid) >= 0, 15000);

        String row = AppRun.texts(list.getView(OrdersRun.pos(list, fid), null, null));
        JSONObject o = run.server.order(fid);
        // Expected values come from the order the server holds. FCOST_TOTAL is divided by 100 and
        // kept to one decimal, so 12345 gives 123.5. FDISTANCE goes through 2345 / 100.0 = 23.45,
        // rounded to 23, then / 10.0, which gives 2.3.
        String cost = String.valueOf(Math.round(o.getLong("FCOST_TOTAL") / 10.0) / 10.0);
        String length = String.valueOf(Math.round(o.getLong("FDISTANCE") / 100.0) / 10.0);
        // Streets appear in upper case with the house number after ", Д ", and the note follows
        // "::".
        assertTrue(row, row.contains("СОБОРНАЯ, Д 5"));
        assertTrue(row, row.contains("ВОКЗАЛЬНАЯ, Д 1"));
        assertTrue(row, row.contains("::второй подъезд"));
        assertTrue(row, row.contains("0.7км"));                  // driver to the pickup
        assertTrue(row, row.contains(length + "км"));            // the trip
        assertTrue(row, row.contains(cost + " ₴"));
        // a new order plays the new-order sound and goes to the popup (show_popup)
        assertTrue(run.played().contains(R.raw.add_order));
        // The buffer holds each order's number followed by "<!>", so the number with that marker
        // shows the order reached the popup.
        assertTrue(AppPrefs.ordersBuffer.toString(), AppPrefs.ordersBuffer.toString().contains(fid + "<!>"));
    }

    @Test
    public void driversExtraShowsWithItsKopecks() throws Exception {
        run.start();
        MyAdapter list = run.mainList();
        // A charge of "250" must show as 2.5грн, the value divided by 100.
        String fid = run.server.addOrder(new JSONObject().put("charge", "250"));
        AppRun.waitFor(() -> OrdersRun.pos(list, fid) >= 0, 15000);
        String row = AppRun.texts(list.getView(OrdersRun.pos(list, fid), null, null));
        assertTrue(row, row.contains("(доплата водителю 2.5грн)"));
    }

    @Test
    public void alertSoundFollowsTheSoundSettings() throws Exception {
        // The new-order sound is off and the near-order sound is on. An order that starts near the
        // driver should play R.raw.near, and no order should play anything else.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("play_sound_new_orders", false).putBoolean("play_sound_near_orders", true).commit();
        run.start();
        // The driver stands exactly at Соборная 5. The first order starts at Вокзальная and only
        // ends there, so it plays nothing. The second starts at Соборная 7, about 115 m away, so
        // R.raw.near must be the one sound played.
        run.at(46.9750, 31.9946);
        MyAdapter list = run.mainList();
        String far = run.server.addOrder(new JSONObject().put("addresses", new JSONArray()
                .put(point("Вокзальная", "1", 46.9520, 32.0440)).put(point("Соборная", "5", 46.9750, 31.9946))));
        AppRun.waitFor(() -> OrdersRun.pos(list, far) >= 0, 15000);
        assertTrue(run.played().toString(), run.played().isEmpty());          // new-order sound is off
        String near = run.server.addOrder(new JSONObject().put("addresses", new JSONArray()
                .put(point("Соборная", "7", 46.9760, 31.9950)).put(point("Вокзальная", "1", 46.9520, 32.0440))));
        AppRun.waitFor(() -> OrdersRun.pos(list, near) >= 0, 15000);
        assertEquals(java.util.Collections.singletonList(R.raw.near), run.played());
    }

    @Test
    public void manualRespondFromTheListTakesTheOrder() throws Exception {
        run.start();
        run.at(46.9700, 31.9900);
        MyAdapter list = run.mainList();
        String fid = run.server.addOrder();
        AppRun.waitFor(() -> OrdersRun.pos(list, fid) >= 0, 15000);
        android.widget.ListView lv = (android.widget.ListView) run.main.findViewById(R.id.lv_main_orders);
        int pos = OrdersRun.pos(list, fid);
        // The row is clicked the way the ListView itself would, with the row's view and position.
        // The confirm dialog must then show the same text that getOrder gives for that row.
        lv.performItemClick(list.getView(pos, null, lv), pos, pos);
        android.app.Dialog confirm = OrdersRun.shown(R.id.btnConfirmOk);
        assertEquals(list.getOrder(pos), ((android.widget.TextView) confirm.findViewById(R.id.txt_confirm_message)).getText().toString());
        OrdersRun.click(confirm, R.id.btnConfirmOk);
        // the server gives the order to the driver, and Main takes him to it
        Intent my = AppRun.nextActivity(MyOrder.class, 15000);
        assertEquals(MyOrder.class.getName(), my.getComponent().getClassName());
        // The server records the response. The first responder carries xtype "0" and xdistance
        // "700", the 0.7 km to the pickup given in metres, and the order now names driver 101.
        JSONObject responder = run.server.order(fid).getJSONArray("_responders").getJSONObject(0);
        assertEquals("0", responder.getString("xtype"));
        assertEquals("700", responder.getString("xdistance"));
        assertEquals("101", run.server.order(fid).getString("FOBJ_DRIVER"));
        AppRun.waitFor(() -> OrdersRun.journalHas(RuntimeEnvironment.getApplication().getString(R.string.str_response_order)), 5000);
        // The success entry in the journal ends with the driver's fix, 46.97 31.99.
        assertTrue(OrdersRun.journal().toString(), OrdersRun.journalHas(RuntimeEnvironment.getApplication().getString(R.string.respond_succes) + " 46.97 31.99"));
    }

    @Test
    public void orderLeavesTheListWhenTakenOrCancelled() throws Exception {
        run.start();
        MyAdapter list = run.mainList();
        String taken = run.server.addOrder();
        String cancelled = run.server.addOrder();
        AppRun.waitFor(() -> OrdersRun.pos(list, taken) >= 0 && OrdersRun.pos(list, cancelled) >= 0, 15000);
        // Giving the order to another driver's key removes it from the list while the other order
        // stays. Cancelling the second order then leaves the list empty.
        run.server.assign(taken, run.server.key("102"));
        AppRun.waitFor(() -> OrdersRun.pos(list, taken) < 0, 10000);
        assertTrue(OrdersRun.pos(list, cancelled) >= 0);
        run.server.cancel(cancelled, "210");
        AppRun.waitFor(() -> OrdersRun.pos(list, cancelled) < 0, 10000);
        assertEquals(0, list.getCount());
    }
}
