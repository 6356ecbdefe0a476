/*
 * Drives the stages of the driver's own active order on MyOrder under Robolectric. OrdersRun signs
 * driver 101 in, places the car near the order's address and opens an order the StandIn server
 * assigns to the driver. Each test then presses a stage button and confirms it. It waits for the
 * change to show in the server's order record, in the driver's rejects or the order's details, and
 * in the app's journal. Most tests call run.feed first, because a set feed time is what enables
 * the on-spot and in-work buttons.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J19-J25: the stages of the driver's active order on MyOrder, each reaching the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class MyOrderJobsTest {
    @Rule
    public final OrdersRun run = new OrdersRun();

    /**
     * Resolves a string resource through the application, so journal lines are compared in the
     * app's own language.
     */
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Driver 101 near Соборная gets an order from there; MyOrder shows it. */
    String ownOrder(JSONObject spec) throws Exception {
        // The position must be set after sign-in and before the order arrives, so the call order
        // here matters.
        run.start();
        run.at(46.9700, 31.9900);
        return run.ownOrder(spec);
    }

    @Test
    public void arrivalForecastIsSentAsFeedTime() throws Exception {
        String fid = ownOrder(new JSONObject());
        AppRun.waitFor(() -> OrdersRun.shown(R.id.btn_time2) != null, 15000);
        // Time in seconds before the click. FDATE_FEED must fall 299 to 310 s later: a click at
        // 1000 with a feed time of 1300 gives 300 and passes.
        long before = System.currentTimeMillis() / 1000;
        OrdersRun.click(OrdersRun.shown(R.id.btn_time2), R.id.btn_time2);          // 5 min
        // The server keeps "0" in FDATE_FEED until it records a feed time.
        AppRun.waitFor(() -> !run.server.order(fid).getString("FDATE_FEED").equals("0"), 10000);
        long feed = run.server.order(fid).getLong("FDATE_FEED");
        assertTrue(feed - before >= 299 && feed - before <= 310);
        // The journal line is the stage text, then the order's address, then (5.0мин).
        AppRun.waitFor(() -> OrdersRun.journalHas(s(R.string.jrn_time_point_a) + " " + AppPrefs.getAddressByNumber(fid) + " (5.0мин)"), 5000);
        // with a feed time the on-spot and in-work buttons open and the dialog is not offered again
        AppRun.waitFor(() -> run.my.findViewById(R.id.my_order_button_onspot).isEnabled(), 10000);
        assertTrue(run.my.findViewById(R.id.my_order_button_work).isEnabled());
        // btn_time1 no longer being shown proves the time dialog is not offered again.
        assertEquals(null, OrdersRun.shown(R.id.btn_time1));
    }

    @Test
    public void onTheSpotIsSentWithThePosition() throws Exception {
        String fid = ownOrder(new JSONObject());
        run.feed(fid);
        AppRun.waitFor(() -> run.my.findViewById(R.id.my_order_button_onspot).isEnabled(), 10000);
        run.my.findViewById(R.id.my_order_button_onspot).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        AppRun.waitFor(() -> !run.server.order(fid).getString("FDATE_POINT").equals("0"), 10000);
        // The car placed at 46.9700, 31.9900 is stored with the on-spot stage as 46.97,31.99.
        assertEquals("46.97,31.99", run.server.order(fid).getString("_point_a"));
        AppRun.waitFor(() -> OrdersRun.journalHas(s(R.string.point_a)), 5000);
        assertTrue(OrdersRun.journal().toString(), OrdersRun.journalHas(s(R.string.str_successfully_accepted)));
        // Once on-spot has been accepted, the button must become disabled.
        AppRun.waitFor(() -> !run.my.findViewById(R.id.my_order_button_onspot).isEnabled(), 10000);
    }

    @Test
    public void inWorkSendsTheLoadStageAndOpensTheTaximeter() throws Exception {
        String fid = ownOrder(new JSONObject());
        run.feed(fid);
        AppRun.waitFor(() -> run.my.findViewById(R.id.my_order_button_work).isEnabled(), 10000);
        run.my.findViewById(R.id.my_order_button_work).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        // Waits up to 5 s for the Taximeter intent.
        Intent next = AppRun.nextActivity(Taxometer.class, 5000);
        assertEquals(Taxometer.class.getName(), next.getComponent().getClassName());
        // The local status switches to running, as the manual-taximeter test expects.
        assertEquals("running", OrdersRun.status(fid));
        AppRun.waitFor(() -> !run.server.order(fid).getString("FDATE_LOAD").equals("0"), 10000);
        // Exactly one set_load request reaches the server. On failure, the message lists every
        // request.
        assertTrue(run.server.requests().toString(), run.requests("set_load").size() == 1);
        AppRun.waitFor(() -> OrdersRun.journalHas(s(R.string.jrn_working) + " " + AppPrefs.getAddressByNumber(fid) + " " + s(R.string.str_successfully_accepted)), 5000);
    }

    @Test
    public void nobodyHereClosesTheOrderAfterTheWait() throws Exception {
        // a pre-order whose time passed two minutes ago: the wait counts from it
        String fid = ownOrder(new JSONObject().put("pred", System.currentTimeMillis() / 1000 - 120));
        run.feed(fid);
        AppRun.waitFor(() -> run.my.findViewById(R.id.my_order_button_onspot).isEnabled(), 10000);
        // "Nobody here" stays disabled until on-spot has been sent.
        assertTrue(!run.my.findViewById(R.id.my_order_button_noone).isEnabled());
        run.my.findViewById(R.id.my_order_button_onspot).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        // The button enables only once the wait, counted from the pre-order time, has run out. The
        // test allows up to 15 s.
        AppRun.waitFor(() -> run.my.findViewById(R.id.my_order_button_noone).isEnabled(), 15000);
        run.my.findViewById(R.id.my_order_button_noone).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        AppRun.waitFor(() -> !run.server.order(fid).getString("FDATE_CLOSE").equals("0"), 10000);
        // The server stores _invalid as "1" for an order closed as "nobody here".
        assertEquals("1", run.server.order(fid).getString("_invalid"));
        AppRun.waitFor(() -> OrdersRun.journalHas(s(R.string.nikogo_caps) + " " + AppPrefs.getAddressByNumber(fid) + " " + s(R.string.str_successfully_accepted)), 5000);
    }

    @Test
    public void refusalShowsTheServersRejectInfoAndRejects() throws Exception {
        String fid = ownOrder(new JSONObject());
        run.feed(fid);
        // The refusal text comes from the server, so the test waits for a confirm dialog whose
        // message starts with the refusal wording.
        run.my.findViewById(R.id.my_order_button_refusal).performClick();
        AppRun.waitFor(() -> OrdersRun.shown(R.id.btnConfirmOk) != null
                && ((TextView) OrdersRun.shown(R.id.btnConfirmOk).findViewById(R.id.txt_confirm_message)).getText().toString().startsWith("Отказ"), 10000);
        Dialog d = OrdersRun.shown(R.id.btnConfirmOk);
        assertEquals("Отказ 1 из 5 за период", ((TextView) d.findViewById(R.id.txt_confirm_message)).getText().toString());
        OrdersRun.click(d, R.id.btnConfirmOk);
        // FOBJ_DRIVER "0" means the server no longer assigns the order to any driver.
        AppRun.waitFor(() -> run.server.order(fid).getString("FOBJ_DRIVER").equals("0"), 10000);
        AppRun.waitFor(() -> OrdersRun.status(fid).equals("reject"), 5000);
        AppRun.waitFor(() -> OrdersRun.journalHas(s(R.string.str_reject_order)), 5000);   // written after the status
        // The driver gets exactly one reject, stored with reason "0".
        assertEquals(1, run.server.driver(run.key).getJSONArray("_rejects").length());
        assertEquals("0", run.server.driver(run.key).getJSONArray("_rejects").getJSONObject(0).getString("reason"));
    }

    @Test
    public void lateCorrectAddressAndAskToRejectGoAsDetails() throws Exception {
        String fid = ownOrder(new JSONObject());
        run.feed(fid);
        // Each pass opens the order menu again, because choosing an entry closes it. Each entry
        // must be visible before it is clicked.
        for (int button : new int[]{R.id.btnBelated, R.id.btnCorrectAddress, R.id.btnRejectOrder}) {
            run.my.findViewById(R.id.ibtnMenuMyOrder).performClick();
            Dialog menu = OrdersRun.shown(R.id.btnSOS);
            assertEquals(android.view.View.VISIBLE, menu.findViewById(button).getVisibility());
            menu.findViewById(button).performClick();
            OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
            // The expected number of details after each pass: 1 after late, 2 after correct
            // address, 3 after ask-to-reject.
            int n = button == R.id.btnBelated ? 1 : button == R.id.btnCorrectAddress ? 2 : 3;
            AppRun.waitFor(() -> run.server.order(fid).getJSONArray("_details").length() == n, 10000);
        }
        assertEquals("wait", run.server.order(fid).getJSONArray("_details").getJSONObject(0).getString("details"));
        assertEquals("address", run.server.order(fid).getJSONArray("_details").getJSONObject(1).getString("details"));
        assertEquals("reject", run.server.order(fid).getJSONArray("_details").getJSONObject(2).getString("details"));
        // All three requests leave a journal line containing the correct_address text.
        AppRun.waitFor(() -> count(s(R.string.correct_address)) == 3, 5000);
        assertNotEquals("0", run.server.order(fid).getString("FOBJ_DRIVER"));   // asking to reject is not a reject
    }

    static int count(String part) {
        // Counts journal lines containing the text, returning 0 for an empty journal.
        int n = 0;
        for (String j : OrdersRun.journal()) if (j.contains(part)) n++;
        return n;
    }
}
