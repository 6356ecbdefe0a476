/*
 * Checks that each auto-respond rule answers the one order that fits it and leaves the others
 * alone. Rules are set through the filters dialog or Main's region picker, and each answer is read
 * back from the StandIn server. Orders are built by from and toNamyv from a pickup point and a
 * destination, and run.at places the driver. taken waits for MyOrder to open, then checks the
 * single response's xtype and xfilter, that driver 101 got the order, and that arrival.php was
 * called. The last tests cover Main's custom filter list, and the non-stop rule chaining an order
 * onto one running on the taximeter.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J9: auto-respond by its rules, each ending at the server and, after the route check, on MyOrder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class AutoRespondTest {
    @Rule
    public final OrdersRun run = new OrdersRun();

    /**
     * Resolves a string resource against the current Application, for comparing with journal and
     * dialog texts.
     */
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * An order with pickup Подача at the given point and destination Вокзальная.
     */
    static JSONObject from(double lat, double lon) throws Exception {
        return new JSONObject().put("addresses", new JSONArray()
                .put(new JSONObject().put("name", "Подача").put("lat", lat).put("lon", lon))
                .put(new JSONObject().put("name", "Вокзальная").put("lat", 46.9520).put("lon", 32.0440)));
    }

    /** An order from this point to Намывная. */
    static JSONObject toNamyv(double lat, double lon) throws Exception {
        JSONObject o = from(lat, lon);
        // Putting at index 1 replaces the Вокзальная destination.
        o.getJSONArray("addresses").put(1, new JSONObject().put("name", "Намывная").put("lat", 46.998).put("lon", 32.005));
        return o;
    }

    JSONArray responders(String fid) throws Exception {
        return run.server.order(fid).getJSONArray("_responders");
    }

    /** The order was auto-responded with this rule, given to the driver, and MyOrder was opened for it. */
    void taken(String fid, String xfilter) throws Exception {
        // Waiting for MyOrder first means the server-side checks below run after the app has
        // finished taking the order.
        Intent my = AppRun.nextActivity(MyOrder.class, 20000);
        assertEquals(MyOrder.class.getName(), my.getComponent().getClassName());
        assertEquals(1, responders(fid).length());
        assertEquals("1", responders(fid).getJSONObject(0).getString("xtype"));
        assertEquals(xfilter, responders(fid).getJSONObject(0).getString("xfilter"));
        // 101 is the driver these tests run as.
        assertEquals("101", run.server.order(fid).getString("FOBJ_DRIVER"));
        assertTrue(run.server.requests().contains("15480 GET /api/arrival.php"));    // the route check ran
    }

    @Test
    public void regionsChosenInMainAreAutoResponded() throws Exception {
        run.start();
        run.at(46.9700, 31.9900);
        // Picks Центр as Main's custom region, then confirms auto-respond to it in the dialog that
        // follows.
        run.main.findViewById(R.id.btn_filter_custom).performClick();
        OrdersRun.pick(OrdersRun.shown(R.id.btn_close_nav), "Центр");
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);       // auto-respond to them
        assertTrue(AppPrefs.FILTER_REGION_AUTORESP);
        Dialog filters = run.filters();                                                // and only to Вокзал
        filters.findViewById(R.id.btn_to_regions_list).performClick();
        OrdersRun.pick(OrdersRun.shown(R.id.btn_close_nav), "Вокзал");
        OrdersRun.save(filters);

        // Of the three orders only soborna is taken, with xfilter "5"; namyv, which starts in
        // Намыв, and toNamyv, which ends there, get no response.
        String namyv = run.server.addOrder(from(46.9980, 32.0050));
        String toNamyv = run.server.addOrder(toNamyv(46.9750, 31.9946));
        String soborna = run.server.addOrder(from(46.9750, 31.9946));
        taken(soborna, "5");
        assertEquals(0, responders(namyv).length());
        assertEquals(0, responders(toNamyv).length());
        AppRun.waitFor(() -> OrdersRun.journalHas(s(R.string.auto_respont_on_order)), 5000);
        // The journal is passed as the message, so a failure shows what was logged.
        assertTrue(OrdersRun.journal().toString(), OrdersRun.journalHas(s(R.string.filter_region_) + " Центр"));
    }

    @Test
    public void distanceRuleIsCheckedByRouteAndRejectedWhenTooLong() throws Exception {
        run.start();
        OrdersRun.save(run.filters(R.id.cb_dist_autoresp), R.id.et_dist, "2");
        run.at(46.9750, 31.9946);
        String far = run.server.addOrder(from(46.99119, 31.9946));     // 1.8 km straight, 2.2 km by road
        // With a 2 km limit, the straight 1.8 km lets the app respond, and the road 2.2 km from
        // the route check then makes it reject. So one order yields both a response and a reject
        // on the server.
        AppRun.waitFor(() -> run.server.driver(run.key).getJSONArray("_rejects").length() == 1, 20000);
        assertEquals("6", responders(far).getJSONObject(0).getString("xfilter"));
        assertEquals("1", run.server.driver(run.key).getJSONArray("_rejects").getJSONObject(0).getString("reason"));
        // FOBJ_DRIVER back at "0" shows the rejected order was released.
        AppRun.waitFor(() -> run.server.order(far).getString("FOBJ_DRIVER").equals("0"), 5000);
        AppRun.waitFor(() -> OrdersRun.journalHas(s(R.string.str_auto_reject_order)), 5000);

        String near = run.server.addOrder(from(46.96601, 31.9946));    // 1.0 km straight, 1.2 km by road
        taken(near, "6");
        // The stored on-spot distance is the road figure, 1.2, not the straight 1.0.
        assertEquals(1.2f, AppPrefs.getOrderOnspotDistance(RuntimeEnvironment.getApplication(), near), 0.001);
        assertEquals(1, responders(far).length());                     // the rejected order is not taken again
    }

    @Test
    public void didRuleKeepsItsRouteLimitSoTheForecastHasNoWarning() throws Exception {
        run.start();
        run.at(46.9750, 31.9946);
        // Setting did to the driver's own id 101 brings the order under the did rule, answered
        // with xfilter "14".
        String fid = run.server.addOrder(from(46.9777, 31.9946).put("did", "101"));   // 0.3 km
        AppRun.waitFor(() -> run.server.requests().contains("15480 GET /api/arrival.php"), 15000);
        Thread.sleep(1000);                                                           // its answer is taken in
        run.openMyOrder();
        assertEquals("14", responders(fid).getJSONObject(0).getString("xfilter"));
        AppRun.waitFor(() -> OrdersRun.shown(R.id.btn_time1) != null, 15000);
        // The forecast button showing its plain prognoz_time_title is the check that no warning
        // took its place.
        assertEquals(s(R.string.prognoz_time_title), ((android.widget.TextView) OrdersRun.shown(R.id.btn_time1).findViewById(R.id.tv_prognoz_time_title)).getText().toString());
    }

    @Test
    public void costRuleTakesOnlyOrdersOfTheDriversPriceClass() throws Exception {
        run.start();
        // Costs go to the server in hundredths, so 8000 is 80 and 20000 is 200 against the limit
        // of 100. cheap fails, and of the two at 200 only dear, with price_idx "1", is in the
        // driver's class.
        OrdersRun.save(run.filters(R.id.cb_cost_autoresp), R.id.et_cost, "100", R.id.et_cost_dist, "5");
        run.at(46.9700, 31.9900);
        String cheap = run.server.addOrder(from(46.9750, 31.9946).put("cost", 8000));
        String otherClass = run.server.addOrder(from(46.9750, 31.9946).put("cost", 20000).put("price_idx", "2"));
        String dear = run.server.addOrder(from(46.9750, 31.9946).put("cost", 20000).put("price_idx", "1"));
        taken(dear, "8");
        assertEquals(0, responders(cheap).length());
        assertEquals(0, responders(otherClass).length());
    }

    @Test
    public void ratioRuleTakesOnlyOrdersWithASurcharge() throws Exception {
        run.start();
        // ratio 2500 is the surcharge; plain has none, so only surcharged fits a ratio of 3.
        OrdersRun.save(run.filters(R.id.cb_fratio_autoresp), R.id.et_fratio, "3");
        run.at(46.9700, 31.9900);
        String plain = run.server.addOrder(from(46.9750, 31.9946));
        String surcharged = run.server.addOrder(from(46.9750, 31.9946).put("ratio", 2500));
        taken(surcharged, "11");
        assertEquals(0, responders(plain).length());
    }

    @Test
    public void lengthRuleTakesOnlyLongTrips() throws Exception {
        run.start();
        // Minimum trip of 4 km: distance 3000 m is 3 km and fails, 5000 m is 5 km and passes.
        OrdersRun.save(run.filters(R.id.cb_length_autoresp), R.id.et_length, "4", R.id.et_length_dist, "3");
        run.at(46.9700, 31.9900);
        String shortTrip = run.server.addOrder(from(46.9750, 31.9946).put("distance", 3000));
        String longTrip = run.server.addOrder(from(46.9750, 31.9946).put("distance", 5000));
        taken(longTrip, "9");
        assertEquals(0, responders(shortTrip).length());
    }

    @Test
    public void averagePriceRuleTakesOnlyOrdersPayingEnoughPerKm() throws Exception {
        run.start();
        // Threshold 40 per km: cheap comes to 20 and fails, dear to 50 and passes.
        OrdersRun.save(run.filters(R.id.cb_avg_autoresp), R.id.et_avg, "40", R.id.et_avg_dist, "3");
        run.at(46.9700, 31.9900);
        String cheap = run.server.addOrder(from(46.9750, 31.9946).put("distance", 4000).put("cost", 8000));   // 20 грн/км
        String dear = run.server.addOrder(from(46.9750, 31.9946).put("distance", 4000).put("cost", 20000));   // 50 грн/км
        taken(dear, "10");
        assertEquals(0, responders(cheap).length());
    }

    @Test
    public void distToRegionsRuleTakesOrdersToTheChosenRegions() throws Exception {
        run.start();
        Dialog filters = run.filters(R.id.cb_to_region_autoresp);
        // Вокзал is chosen as the destination region. toStation ends at Вокзальная and is taken
        // with xfilter "7"; toNamyv, ending at Намывная, is not.
        filters.findViewById(R.id.btn_dist_to_regions_list).performClick();
        OrdersRun.pick(OrdersRun.shown(R.id.btn_close_nav), "Вокзал");
        OrdersRun.save(filters, R.id.et_to_region, "3");
        run.at(46.9700, 31.9900);
        String toNamyv = run.server.addOrder(toNamyv(46.9750, 31.9946));
        String toStation = run.server.addOrder(from(46.9750, 31.9946));
        taken(toStation, "7");
        assertEquals(0, responders(toNamyv).length());
    }

    @Test
    public void homeRuleTakesOrdersToTheHomeRegions() throws Exception {
        run.start();
        Dialog filters = run.filters(R.id.cb_home_autoresp);
        filters.findViewById(R.id.btn_home_list).performClick();
        OrdersRun.pick(OrdersRun.shown(R.id.btn_close_nav), "Намыв");
        OrdersRun.save(filters, R.id.et_home, "3");
        run.at(46.9700, 31.9900);
        String toStation = run.server.addOrder(from(46.9750, 31.9946));
        String home = run.server.addOrder(toNamyv(46.9750, 31.9946));
        AppRun.waitFor(() -> responders(home).length() == 1, 20000);
        assertEquals("3", responders(home).getJSONObject(0).getString("xtype"));   // the home rule's own respond type
        assertEquals("1", responders(home).getJSONObject(0).getString("xfilter"));
        assertEquals(0, responders(toStation).length());
    }

    @Test
    public void currentRegionSwitchTakesOrdersFromTheDriversRegionButNotTheBases() throws Exception {
        run.start();
        // Two switches are saved, the current-region one and cb_only_mybas. The order whose source
        // is база is left unanswered.
        OrdersRun.save(run.filters(R.id.cb_current_region, R.id.cb_only_mybas));
        run.at(46.9750, 31.9946);                                        // in Центр
        // Waits until the app resolves the driver's position to region "1" before any order
        // arrives.
        AppRun.waitFor(() -> AppPrefs.getRegionID().equals("1"), 15000);
        String namyv = run.server.addOrder(from(46.9980, 32.0050));
        String base = run.server.addOrder(from(46.9750, 31.9946).put("source", "база"));
        String centre = run.server.addOrder(from(46.9750, 31.9946));
        taken(centre, "4");
        assertEquals(0, responders(namyv).length());
        assertEquals(0, responders(base).length());
    }

    @Test
    public void minivanSwitchTakesEveryMinivanOrder() throws Exception {
        run.start();
        OrdersRun.save(run.filters(R.id.cb_miniven));
        run.at(46.9700, 31.9900);
        String car = run.server.addOrder(from(46.9750, 31.9946));
        // car set to минив marks the minivan order, taken with xfilter "3" while the plain car
        // order is not.
        String minivan = run.server.addOrder(from(46.9980, 32.0050).put("car", "минив"));
        taken(minivan, "3");
        assertEquals(0, responders(car).length());
    }

    /** Each rule with a filter flag, switched on alone in the dialog, shows the orders that fit it under РАЙОНЫ. */
    @Test
    public void customFilterShowsTheOrdersOfEachActiveRule() throws Exception {
        run.start();
        run.at(46.9700, 31.9900);
        // near: 0.6 km away, 3 km to Намыв for 80 грн; far: 3.3 km away, 9 km to Вокзал for 300 грн with a surcharge
        String near = run.server.addOrder(toNamyv(46.9750, 31.9946).put("distance", 3000).put("cost", 8000));
        String far = run.server.addOrder(from(46.9980, 32.0050).put("distance", 9000).put("cost", 30000).put("ratio", 2500));
        run.main.findViewById(R.id.btn_filter_custom).performClick();
        // Called with no region names.
        OrdersRun.pick(OrdersRun.shown(R.id.btn_close_nav));
        // Each row holds the checkbox to switch on, the order expected to stay listed, and the
        // field values save writes. Worked through: dist 1 keeps near at 0.6 km and drops far at
        // 3.3 km. Length 5 keeps far's 9 km over near's 3 km. Cost 200 keeps far's 300 over near's
        // 80. fratio keeps only far's surcharge. The to-region rule with Намыв keeps near, which
        // ends there.
        Object[][] rules = {
                {R.id.cb_dist_active, near, new Object[]{R.id.et_dist, "1"}},
                {R.id.cb_length_active, far, new Object[]{R.id.et_length, "5", R.id.et_length_dist, "5"}},
                {R.id.cb_cost_active, far, new Object[]{R.id.et_cost, "200", R.id.et_cost_dist, "5"}},
                {R.id.cb_fratio_active, far, new Object[]{R.id.et_fratio, "5"}},
                {R.id.cb_to_region_active, near, new Object[]{R.id.et_to_region, "5"}}};
        int previous = 0;
        for (Object[] rule : rules) {
            int id = (Integer) rule[0];
            Dialog filters = previous == 0 ? run.filters(id) : run.filters(previous, id);   // only this rule on
            if (id == R.id.cb_to_region_active) {
                filters.findViewById(R.id.btn_dist_to_regions_list).performClick();
                OrdersRun.pick(OrdersRun.shown(R.id.btn_close_nav), "Намыв");
            }
            OrdersRun.save(filters, (Object[]) rule[2]);
            previous = id;
            // The other order must also leave the list, showing that each rule filters rather than
            // just lists.
            String other = rule[1] == near ? far : near;
            AppRun.waitFor(() -> OrdersRun.pos(run.mainList(), (String) rule[1]) >= 0 && OrdersRun.pos(run.mainList(), other) < 0, 5000);
        }
    }

    @Test
    public void nonStopChainsAnOrderNearTheRunningOrdersEnd() throws Exception {
        run.start();
        run.at(46.9700, 31.9900);
        // An own order of the driver, run through MyOrder's work button and its confirm, which
        // together open the taximeter.
        String running = run.ownOrder(new JSONObject());                // Соборная -> Вокзальная
        run.feed(running);
        AppRun.waitFor(() -> run.my.findViewById(R.id.my_order_button_work).isEnabled(), 10000);
        run.my.findViewById(R.id.my_order_button_work).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        Intent toTaxo = AppRun.nextActivity(Taxometer.class, 5000);
        // MyOrder is paused, the taximeter built, and only then is MyOrder stopped and destroyed,
        // following Android's order when one activity replaces another.
        run.myCtl.pause();
        org.robolectric.android.controller.ActivityController<Taxometer> taxoCtl = Robolectric.buildActivity(Taxometer.class, toTaxo).setup();
        Taxometer taxo = taxoCtl.get();
        run.myCtl.stop().destroy();
        // Waits until the server records a load date for the running order.
        AppRun.waitFor(() -> !run.server.order(running).getString("FDATE_LOAD").equals("0"), 10000);

        run.at(46.9525, 32.0435);                                        // at the running order's end
        // alone starts near the running order's end but arrives before non-stop is on, and stays
        // unanswered.
        String alone = run.server.addOrder(from(46.9530, 32.0420));
        AppRun.waitFor(() -> AppPrefs.etherOrders.isOrderExist(alone) >= 0, 10000);
        // The back press opens the taximeter's menu, and its settings button plus the confirm turn
        // FILTER_NON_STOP on, as asserted next.
        taxo.onBackPressed();                                            // the taximeter's menu
        OrdersRun.shown(R.id.btn_menu_settings).findViewById(R.id.btn_menu_settings).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        assertTrue(AppPrefs.FILTER_NON_STOP);
        // Added once non-stop is on, chained is answered with xfilter "2".
        String chained = run.server.addOrder(from(46.9535, 32.0425));
        AppRun.waitFor(() -> responders(chained).length() == 1, 15000);
        assertEquals("2", responders(chained).getJSONObject(0).getString("xfilter"));
        assertEquals(0, responders(alone).length());                     // a running order stops the other rules
        // the new own order brings MyOrder up over the taximeter, where its route check runs
        Intent my = AppRun.nextActivity(MyOrder.class, 10000);
        // The taximeter is paused before MyOrder is built, the same order as the earlier switch
        // the other way.
        taxoCtl.pause();
        Robolectric.buildActivity(MyOrder.class, my).setup();
        AppRun.waitFor(() -> run.server.requests().contains("15480 GET /api/arrival.php"), 10000);
    }
}
