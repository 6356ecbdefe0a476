package ua.com.evdetra.driver;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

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

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static JSONObject from(double lat, double lon) throws Exception {
        return new JSONObject().put("addresses", new JSONArray()
                .put(new JSONObject().put("name", "Подача").put("lat", lat).put("lon", lon))
                .put(new JSONObject().put("name", "Вокзальная").put("lat", 46.9520).put("lon", 32.0440)));
    }

    JSONArray responders(String fid) throws Exception {
        return run.server.order(fid).getJSONArray("_responders");
    }

    /** The order was auto-responded with this rule, given to the driver, and MyOrder was opened for it. */
    void taken(String fid, String xfilter) throws Exception {
        Intent my = AppRun.nextActivity(MyOrder.class, 20000);
        assertEquals(MyOrder.class.getName(), my.getComponent().getClassName());
        assertEquals(1, responders(fid).length());
        assertEquals("1", responders(fid).getJSONObject(0).getString("xtype"));
        assertEquals(xfilter, responders(fid).getJSONObject(0).getString("xfilter"));
        assertEquals("101", run.server.order(fid).getString("FOBJ_DRIVER"));
        assertTrue(run.server.requests().contains("15480 GET /api/arrival.php"));    // the route check ran
    }

    @Test
    public void regionsChosenInMainAreAutoResponded() throws Exception {
        run.start();
        run.at(46.9700, 31.9900);
        run.main.findViewById(R.id.btn_filter_custom).performClick();
        Dialog regions = OrdersRun.shown(R.id.btn_close_nav);
        ListView items = (ListView) regions.findViewById(R.id.lv_items);
        ListAdapter names = (ListAdapter) items.getAdapter();
        int centre = 0;
        while (!names.getItemData(centre).equals("Центр")) centre++;
        items.performItemClick(names.getView(centre, null, items), centre, centre);
        regions.findViewById(R.id.btn_close_nav).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);       // auto-respond to them
        assertTrue(AppPrefs.FILTER_REGION_AUTORESP);

        String namyv = run.server.addOrder(from(46.9980, 32.0050));
        String soborna = run.server.addOrder(from(46.9750, 31.9946));
        taken(soborna, "5");
        assertEquals(0, responders(namyv).length());
        AppRun.waitFor(() -> OrdersRun.journalHas(s(R.string.auto_respont_on_order)), 5000);
        assertTrue(OrdersRun.journal().toString(), OrdersRun.journalHas(s(R.string.filter_region_) + " Центр"));
    }

    @Test
    public void distanceRuleIsCheckedByRouteAndRejectedWhenTooLong() throws Exception {
        run.start();
        AppPrefs.FILTER_DIST_AUTORESP = true;
        AppPrefs.FILTER_DIST = 2f;
        run.at(46.9750, 31.9946);
        String far = run.server.addOrder(from(46.99119, 31.9946));     // 1.8 km straight, 2.2 km by road
        AppRun.waitFor(() -> run.server.driver(run.key).getJSONArray("_rejects").length() == 1, 20000);
        assertEquals("6", responders(far).getJSONObject(0).getString("xfilter"));
        assertEquals("1", run.server.driver(run.key).getJSONArray("_rejects").getJSONObject(0).getString("reason"));
        AppRun.waitFor(() -> run.server.order(far).getString("FOBJ_DRIVER").equals("0"), 5000);
        AppRun.waitFor(() -> OrdersRun.journalHas(s(R.string.str_auto_reject_order)), 5000);

        String near = run.server.addOrder(from(46.96601, 31.9946));    // 1.0 km straight, 1.2 km by road
        taken(near, "6");
        assertEquals(1.2f, AppPrefs.getOrderOnspotDistance(RuntimeEnvironment.getApplication(), near), 0.001);
        assertEquals(1, responders(far).length());                     // the rejected order is not taken again
    }

    @Test
    public void didRuleKeepsItsRouteLimitSoTheForecastHasNoWarning() throws Exception {
        run.start();
        run.at(46.9750, 31.9946);
        String fid = run.server.addOrder(from(46.9777, 31.9946).put("did", "101"));   // 0.3 km
        AppRun.waitFor(() -> run.server.requests().contains("15480 GET /api/arrival.php"), 15000);
        Thread.sleep(1000);                                                           // its answer is taken in
        run.openMyOrder();
        assertEquals("14", responders(fid).getJSONObject(0).getString("xfilter"));
        AppRun.waitFor(() -> OrdersRun.shown(R.id.btn_time1) != null, 15000);
        assertEquals(s(R.string.prognoz_time_title), ((android.widget.TextView) OrdersRun.shown(R.id.btn_time1).findViewById(R.id.tv_prognoz_time_title)).getText().toString());
    }

    @Test
    public void costRuleTakesOnlyOrdersOfTheDriversPriceClass() throws Exception {
        run.start();
        AppPrefs.FILTER_COST_AUTORESP = true;
        AppPrefs.FILTER_COST = 100f;          // грн
        AppPrefs.FILTER_COST_DIST = 5f;
        run.at(46.9700, 31.9900);
        String cheap = run.server.addOrder(from(46.9750, 31.9946).put("cost", 8000));
        String otherClass = run.server.addOrder(from(46.9750, 31.9946).put("cost", 20000).put("price_idx", "2"));
        String dear = run.server.addOrder(from(46.9750, 31.9946).put("cost", 20000).put("price_idx", "1"));
        taken(dear, "8");
        assertEquals(0, responders(cheap).length());
        assertEquals(0, responders(otherClass).length());
    }

    @Test
    public void nonStopChainsAnOrderNearTheRunningOrdersEnd() throws Exception {
        run.start();
        run.at(46.9700, 31.9900);
        String running = run.ownOrder(new JSONObject());                // Соборная -> Вокзальная
        run.feed(running);
        AppRun.waitFor(() -> run.my.findViewById(R.id.my_order_button_work).isEnabled(), 10000);
        run.my.findViewById(R.id.my_order_button_work).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        Intent toTaxo = AppRun.nextActivity(Taxometer.class, 5000);
        run.myCtl.pause();
        org.robolectric.android.controller.ActivityController<Taxometer> taxoCtl = Robolectric.buildActivity(Taxometer.class, toTaxo).setup();
        Taxometer taxo = taxoCtl.get();
        run.myCtl.stop().destroy();
        AppRun.waitFor(() -> !run.server.order(running).getString("FDATE_LOAD").equals("0"), 10000);

        run.at(46.9525, 32.0435);                                        // at the running order's end
        String alone = run.server.addOrder(from(46.9530, 32.0420));
        AppRun.waitFor(() -> AppPrefs.etherOrders.isOrderExist(alone) >= 0, 10000);
        taxo.onBackPressed();                                            // the taximeter's menu
        OrdersRun.shown(R.id.btn_menu_settings).findViewById(R.id.btn_menu_settings).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        assertTrue(AppPrefs.FILTER_NON_STOP);
        String chained = run.server.addOrder(from(46.9535, 32.0425));
        AppRun.waitFor(() -> responders(chained).length() == 1, 15000);
        assertEquals("2", responders(chained).getJSONObject(0).getString("xfilter"));
        assertEquals(0, responders(alone).length());                     // a running order stops the other rules
        // the new own order brings MyOrder up over the taximeter, where its route check runs
        Intent my = AppRun.nextActivity(MyOrder.class, 10000);
        taxoCtl.pause();
        Robolectric.buildActivity(MyOrder.class, my).setup();
        AppRun.waitFor(() -> run.server.requests().contains("15480 GET /api/arrival.php"), 10000);
    }
}
