/*
 * Checks the guards that keep auto-respond from answering an order while the distance rule is on.
 * The guards are: no balance limit, a black-listed client phone, too many causeless refusals
 * within the last hour, and a mock location in a city that sets BLOCK_GEO. Each test starts the
 * app through the OrdersRun rule with startNear, places the driver with run.at, and adds orders on
 * the StandIn server. It then reads each order's _responders list to see whether the app answered.
 * Target29LocationManager is installed as a location-manager shadow for every test.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J9: the guards that keep auto-respond from taking an order, with the distance rule switched on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class AutoRespondGuardTest {
    @Rule
    public final OrdersRun run = new OrdersRun();

    /**
     * Orders with two addresses, the pickup at Соборная. The tests' run.at(46.9750, 31.9946) is
     * about 0.1 km from it, well inside the 5 km rule.
     */
    static JSONObject near(String phone) throws Exception {
        return new JSONObject().put("phone", phone).put("addresses", new JSONArray()
                .put(new JSONObject().put("name", "Соборная").put("lat", 46.9760).put("lon", 31.9950))
                .put(new JSONObject().put("name", "Вокзальная").put("lat", 46.9520).put("lon", 32.0440)));
    }

    /**
     * The server's list of responses to the order, one entry per respond the app sent. Its length
     * is what the tests check.
     */
    JSONArray responders(String fid) throws Exception {
        return run.server.order(fid).getJSONArray("_responders");
    }

    /** Driver 101 at Соборная, auto-responding to orders within 5 km. */
    void startNear(File data, OrdersRun.Before before) throws Exception {
        run.start(data, before);
        OrdersRun.save(run.filters(R.id.cb_dist_autoresp), R.id.et_dist, "5");
    }

    @Test
    public void noLimitLeftOrABlackListedPhoneStopAutoRespond() throws Exception {
        // A one-element array, so the lambda passed to startNear can hand the phone value back to
        // the test body.
        final String[] black = new String[1];
        startNear(null, r -> {
            r.server.topUp(r.key, -60000);                          // balance below the minimum: ST_LIMIT "0"
            // A throwaway order exposes the value the server stores for this phone in
            // FPHONE_SECRET, which set_black then takes as xphone. The order is cancelled
            // afterwards, so it does not stay open.
            String probe = r.server.addOrder(new JSONObject().put("phone", "380509999999"));
            black[0] = r.server.order(probe).getString("FPHONE_SECRET");
            r.server.cancel(probe, "210");
            post("request=set_black&xuuid=" + r.key + "&xphone=" + black[0] + "&xban=2&xnote=" + URLEncoder.encode("хам", "UTF-8"));
        });
        run.at(46.9750, 31.9946);
        assertEquals("0", AppPrefs.getStLimit());
        String noLimit = run.server.addOrder(near("380501111111"));
        // The order reaches the app's ether list while the limit is "0", so it is seen but never
        // answered, as the last assertion on noLimit shows.
        AppRun.waitFor(() -> AppPrefs.etherOrders.isOrderExist(noLimit) >= 0, 10000);
        run.server.topUp(run.key, 60000);
        // Topping up lifts the limit only once the app polls state again, hence the 12 s wait.
        AppRun.waitFor(() -> AppPrefs.getStLimit().equals("1"), 12000);   // the next state poll
        // The ban must be known to the app before the black-listed order arrives; otherwise the
        // order would be checked against a list without it.
        AppRun.waitFor(() -> AppPrefs.getXBan(black[0]).equals("2"), 5000);
        String blackListed = run.server.addOrder(near("380509999999"));
        String plain = run.server.addOrder(near("380502222222"));
        // plain is added last, so once it is answered the two earlier orders have had the same
        // chance and stayed unanswered.
        AppRun.waitFor(() -> responders(plain).length() == 1, 15000);
        // xfilter "6" is what the distance rule sends, as AutoRespondTest's distance test also
        // expects.
        assertEquals("6", responders(plain).getJSONObject(0).getString("xfilter"));
        assertEquals(0, responders(noLimit).length());
        assertEquals(0, responders(blackListed).length());
    }

    @Test
    public void tooManyRejectsSwitchAutoRespondOff() throws Exception {
        startNear(null, null);
        run.at(46.9750, 31.9946);
        // six refusals without a cause in the last hour, where the server allows five
        for (int i = 1; i <= 6; i++) {
            AppPrefs.addRespondedOrder(run.main, "90000" + i);
            AppPrefs.changeOrderStatus(run.main, "reject", "90000" + i);
        }
        // false means the refusal limit is reached. Once the rows are aged, the later assertTrue
        // shows it turning true.
        assertFalse(AppPrefs.limitRejectedOrders(run.main));
        String order = run.server.addOrder(near("380501111111"));
        AppRun.waitFor(() -> !AppPrefs.FILTER_DIST_AUTORESP, 15000);      // the service turns the rules off
        Dialog filters = run.filters();
        assertFalse(((android.widget.CheckBox) filters.findViewById(R.id.cb_dist_autoresp)).isChecked());
        assertEquals(0, responders(order).length());

        // two hours on, the refusals have left the window: the driver may auto-respond again
        android.content.ContentValues old = new android.content.ContentValues();
        // Every reject row gets a startTime two hours back, outside the one-hour window, so
        // limitRejectedOrders counts none of them.
        old.put("startTime", AppPrefs.getDateTimeString(new java.util.Date(System.currentTimeMillis() - 7200 * 1000L)));
        DbHelper.getInstance(run.main).getWritableDatabase().update("orders", old, "Status = ?", new String[]{"reject"});
        assertTrue(AppPrefs.limitRejectedOrders(run.main));
        // The service cleared the checkbox, so one click turns the distance rule back on before
        // saving.
        filters.findViewById(R.id.cb_dist_autoresp).performClick();
        OrdersRun.save(filters);
        String later = run.server.addOrder(near("380502222222"));
        AppRun.waitFor(() -> responders(later).length() == 1, 15000);
    }

    @Test
    public void mockLocationStopsAutoRespondWhereTheCityBlocksIt() throws Exception {
        // Reads stubs/data.json relative to the working directory, sets BLOCK_GEO to "1" in every
        // city and starts the server from a temp copy, so whichever city the driver is in blocks
        // mock locations.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < data.getJSONArray("cities").length(); i++) data.getJSONArray("cities").getJSONObject(i).put("BLOCK_GEO", "1");
        File blocking = File.createTempFile("standin", ".json");
        blocking.deleteOnExit();
        Files.write(blocking.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        startNear(blocking, null);
        // The third argument makes the fix a mock location, which the app picks up as fake GPS.
        run.at(46.9750, 31.9946, true);
        AppRun.waitFor(() -> AppPrefs.fakeGPS, 5000);
        AppRun.waitFor(() -> OrdersRun.shown(R.id.btnConfirmOk) != null, 5000);
        Dialog warning = OrdersRun.shown(R.id.btnConfirmOk);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.main_fake_gps),
                ((TextView) warning.findViewById(R.id.txt_confirm_message)).getText().toString());
        // indexOf and lastIndexOf differ only once this request line appears at least twice in the
        // server's log.
        AppRun.waitFor(() -> run.server.requests().contains("15480 POST /driver_api/gadget.php")
                && run.server.requests().indexOf("15480 POST /driver_api/gadget.php") != run.server.requests().lastIndexOf("15480 POST /driver_api/gadget.php"), 10000);
        String order = run.server.addOrder(near("380501111111"));
        AppRun.waitFor(() -> OrdersRun.pos(run.mainList(), order) >= 0, 10000);
        // The order is already in the main list, and a further second passes with no response, so
        // the app saw the order and held back.
        Thread.sleep(1000);
        assertEquals(0, responders(order).length());
    }

    static void post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:15448/api/index.php/t6").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStreamWriter w = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
            w.write(form);
        }
        c.getInputStream().readAllBytes();
    }
}
