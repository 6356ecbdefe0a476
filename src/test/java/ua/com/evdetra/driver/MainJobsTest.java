/*
 * Exercises Main, the hub screen, after a full sign-in through run.start. It checks which services
 * Main starts, what each menu entry opens, how Main handles mainHandler messages and
 * order_response broadcasts, how its list scrolls, and how the filters change it. The helpers read
 * the application's queues of started activities and services, so each step first drains what is
 * already queued. New Main instances come from launch, after run.close of the previous one.
 */
package ua.com.evdetra.driver;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.tariffs.TariffKilometers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hub screen Main, reached from Start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class MainJobsTest {

    @Rule
    public final ServiceRun run = new ServiceRun();
    private final StandIn server = run.server;
    private GpsTaxiService service;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The driver registers in CreateKey, Start signs in, its driver dialog's OK opens Main, which starts the service. */
    private Main startMain() throws Exception {
        // The sign-in runs once, and its service and Main are kept so tests can compare them with
        // what Main binds and shows.
        run.start("101");
        service = run.service;
        return run.main;
    }

    /**
     * Starts another Main with an explicit intent and idles the main looper, so work Main posts
     * while starting has run before the test reads the screen.
     */
    private Main launch() throws Exception {
        Main m = run.launch(new Intent(app, Main.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return m;
    }

    /**
     * Drains the application's queue of started services and returns their class names in start
     * order; a later call sees only the services started since then.
     */
    private List<String> startedServices() {
        List<String> r = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) r.add(i.getComponent().getClassName());
        return r;
    }

    /**
     * Idles the looper, then takes one entry from the started-activities queue. It returns the
     * class name, or the action when the intent names no component (as with ACTION_CALL), or null
     * when nothing was started.
     */
    private String nextScreen() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    private static ListView list(Main m) {
        return (ListView) m.findViewById(R.id.lv_main_orders);
    }

    /**
     * Waits up to 20 s until Main's list holds exactly n rows.
     */
    private static void waitCount(final Main m, final int n) throws Exception {
        AppRun.waitFor(() -> list(m).getCount() == n, 20000);
    }

    /**
     * Idles the looper first, so a dialog Main has posted is already shown when it is read.
     */
    private static Dialog latestDialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The button with this text in a view tree. */
    private static View byText(View v, String text) {
        // Searches depth first and returns the first Button whose text equals text, or null when
        // no button matches.
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Opens Main's menu and returns one entry. An Integer is a view id looked up in the menu
     * dialog. An int[] holds a string resource whose text labels a Button under la_btnMenu, and
     * the result is null when no button has that text.
     */
    private View menuEntry(Main m, Object entry) {
        m.findViewById(R.id.btn_main_menu).performClick();
        Dialog menu = latestDialog();
        return entry instanceof Integer ? menu.findViewById((Integer) entry)
                : byText(menu.findViewById(R.id.la_btnMenu), m.getString(((int[]) entry)[0]));
    }

    @Test
    public void startsAndBindsTheServicesPerPrefs() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With show_popup on, Main also starts OverlayService and OverMesService beside
        // GpsTaxiService, and binds to the same GpsTaxiService instance that run.start created.
        prefs.edit().putBoolean("show_popup", true).commit();
        Main m = startMain();
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(GpsTaxiService.class.getName()));
        assertTrue(started.toString(), started.contains(OverlayService.class.getName()));
        assertTrue(started.toString(), started.contains(OverMesService.class.getName()));
        assertTrue(AppPrefs.showPopup);
        assertSame(service, m.mBoundService);

        // With show_popup and show_lounch_panel off, a relaunched Main starts only GpsTaxiService
        // of the three, and AppPrefs.showPopup follows the preference.
        prefs.edit().putBoolean("show_popup", false).putBoolean("show_lounch_panel", false).commit();
        run.close(m);
        launch();
        started = startedServices();
        assertTrue(started.toString(), started.contains(GpsTaxiService.class.getName()));
        assertFalse(started.toString(), started.contains(OverlayService.class.getName()));
        assertFalse(started.toString(), started.contains(OverMesService.class.getName()));
        assertFalse(AppPrefs.showPopup);
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        Main m = startMain();
        // Back on Main opens its menu dialog instead of leaving the screen.
        m.onBackPressed();
        assertTrue(latestDialog().isShowing());
        assertNotEquals(null, latestDialog().findViewById(R.id.la_btnMenu));

        Object[][] entries = {
                {R.id.btn_menu_settings, Settings.class}, {R.id.btnReport, Report.class},
                {R.id.btnJournal, Journal.class}, {R.id.btnPayHistory, OrdersActivity.class},
                {R.id.btnPriceTaxi, TariffsListActivity.class}, {R.id.btnHelpInfo, Help.class},
                {R.id.btnDriversMap, DriversMap.class}, {R.id.btnPayCard, PayCard.class},
                {new int[]{R.string.main_menu_charges}, ChargeActivity.class},
                {new int[]{R.string.main_menu_poi}, Poi.class},
                {new int[]{R.string.main_menu_preferences}, Preferences.class}};
        // Each entry gets a new Main. The nextScreen call after launch drains whatever the launch
        // itself queued, so the next call sees only the screen the entry opened.
        for (Object[] e : entries) {
            m = launch();
            nextScreen();
            menuEntry(m, e[0]).performClick();
            assertEquals(((Class<?>) e[1]).getName(), nextScreen());
            run.close(m);
        }

        // A trip minimised from the taximeter: back to it, and its charges.
        service.Order = new Order(app, new TariffKilometers(app), new Client(app, "", ""));
        // With an Order held by the service, the taximeter entry returns to Taxometer. The
        // order-charges entry opens OrderChargesActivity, which shares that same Order object.
        m = launch();
        nextScreen();
        menuEntry(m, R.id.btnTaxometer).performClick();
        assertEquals(Taxometer.class.getName(), nextScreen());
        menuEntry(m, new int[]{R.string.main_menu_order_charges}).performClick();
        assertEquals(OrderChargesActivity.class.getName(), nextScreen());
        assertSame(service.Order, OrderChargesActivity.Order);
        run.close(m);
        // A running order the taximeter does not hold: the manual taximeter.
        service.Order = null;
        // With no Order in the service but order 900001 responded and marked running, the
        // taximeter entry is hidden, and the manual taximeter entry opens MTaxometer instead.
        AppPrefs.addRespondedOrder(app, "900001");
        AppPrefs.changeOrderStatus(app, "running", "900001");
        m = launch();
        nextScreen();
        assertEquals(View.GONE, menuEntry(m, R.id.btnTaxometer).getVisibility());
        menuEntry(m, new int[]{R.string.main_menu_mtaxometer}).performClick();
        assertEquals(MTaxometer.class.getName(), nextScreen());
        run.close(m);

        m = launch();
        nextScreen();
        menuEntry(m, R.id.btnBigChars).performClick();
        // The two text-size entries write pref_size as strings: "25" for large and "24" for small.
        assertEquals("25", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_size", ""));
        menuEntry(m, R.id.btnSmolChars).performClick();
        assertEquals("24", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_size", ""));

        // CALL_PHONE is granted first, and the operator call then shows up as an ACTION_CALL
        // intent with no component.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        menuEntry(m, R.id.btnCallOperator).performClick();
        assertEquals(Intent.ACTION_CALL, nextScreen());

        // SOS asks for confirmation, and after OK the server must record exactly one alarm.
        menuEntry(m, R.id.btnSOS).performClick();
        latestDialog().findViewById(R.id.btnConfirmOk).performClick();
        AppRun.waitFor(() -> ServiceRun.state().getJSONArray("alarms").length() == 1, 20000);

        // The started queue is drained before exit. Exit must then set AppPrefs.FLAG_EXIT, finish
        // Main, and stop both GpsTaxiService and OverlayService.
        startedServices();
        menuEntry(m, R.id.btnExitApp).performClick();
        assertTrue(AppPrefs.FLAG_EXIT);
        assertTrue(m.isFinishing());
        List<String> stopped = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStoppedService()) != null) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.toString(), stopped.contains(GpsTaxiService.class.getName()));
        assertTrue(stopped.toString(), stopped.contains(OverlayService.class.getName()));
    }

    /**
     * Hands a message with the given what and obj straight to Main.mainHandler on the calling
     * thread, then idles the looper for any work the handler posts.
     */
    private static void send(int what, Object obj) {
        Main.mainHandler.dispatchMessage(Message.obtain(null, what, obj));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void handlerMessagesDoWhatMainOffers() throws Exception {
        final Main m = startMain();
        // Message 1 sets the order count text. Message 6 sets the connection text to off or on
        // from its boolean.
        send(1, "7");
        assertEquals("7", ((TextView) m.findViewById(R.id.tv_main_count)).getText().toString());
        TextView connect = (TextView) m.findViewById(R.id.tv_main_connect);
        send(6, false);
        assertEquals("off", connect.getText().toString());
        send(6, true);
        assertEquals("on", connect.getText().toString());

        // 7: the car is in another city; the driver takes its orders (set_city), and 3 confirms it.
        AppPrefs.setOrdersCityID("5100");
        send(7, "Одесса");
        TextView city = (TextView) m.findViewById(R.id.tv_main_city);
        assertEquals(View.VISIBLE, city.getVisibility());
        assertTrue(city.getText().toString().contains("Одесса"));
        Dialog ask = latestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.txt_confirm_message)).getText().toString().contains("Одесса"));
        ask.findViewById(R.id.btnConfirmOk).performClick();
        // After OK, Main shows main_city_changed as a toast, and the server must store 5100 as the
        // driver's orders city, the id set just before message 7.
        AppRun.waitFor(() -> m.getString(R.string.main_city_changed).equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals("5100", server.driver(server.key("101")).getString("_orders_city"));
        // A second message 7 for the same city opens no new dialog, and message 8 hides the city
        // line.
        send(7, "Одесса");
        assertSame(ask, latestDialog());
        send(8, null);
        assertEquals(View.GONE, city.getVisibility());

        // Message 9 shows the fake-GPS warning, and a repeat leaves the same dialog as the latest
        // one.
        send(9, true);
        Dialog fake = latestDialog();
        assertEquals(m.getString(R.string.main_fake_gps), ((TextView) fake.findViewById(R.id.txt_confirm_message)).getText().toString());
        send(9, true);
        assertSame(fake, latestDialog());

        // 2: the driver holds an active order.
        nextScreen();
        // Message 2 opens MyOrder and finishes Main.
        send(2, null);
        assertEquals(MyOrder.class.getName(), nextScreen());
        assertTrue(m.isFinishing());
    }

    @Test
    public void orderResponseBroadcast() throws Exception {
        Main m = startMain();
        nextScreen();
        // The id extra picks the action. confirm_order opens MyOrder, exit opens StopApp and
        // passes the message on, and resp_order:<number> responds to that order; the first two
        // also finish Main.
        app.sendBroadcast(new Intent("order_response").putExtra("id", "confirm_order"));
        assertEquals(MyOrder.class.getName(), nextScreen());
        assertTrue(m.isFinishing());
        run.close(m);

        m = launch();
        nextScreen();
        app.sendBroadcast(new Intent("order_response").putExtra("id", "exit").putExtra("message", "Сеанс завершён"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(StopApp.class.getName(), stop.getComponent().getClassName());
        assertEquals("Сеанс завершён", stop.getStringExtra("message"));
        assertTrue(m.isFinishing());
        run.close(m);

        // The tap on the new-order popup: respond to that order.
        m = launch();
        String fid = server.addOrder();
        waitCount(m, 1);
        // The response reaches the server as one responder: driver 101 with xtype "0".
        app.sendBroadcast(new Intent("order_response").putExtra("id", "resp_order:" + fid));
        AppRun.waitFor(() -> server.order(fid).getJSONArray("_responders").length() == 1, 20000);
        JSONObject r = server.order(fid).getJSONArray("_responders").getJSONObject(0);
        assertEquals("101", r.getString("driver"));
        assertEquals("0", r.getString("xtype"));
    }

    @Test
    public void orderListKeepsItsLastRowInView() throws Exception {
        final Main m = startMain();
        // Eight orders are more rows than fit on screen, so the list settles with row 7, the last,
        // in view and its first row scrolled out.
        for (int i = 0; i < 8; i++) server.addOrder();
        waitCount(m, 8);
        AppRun.waitFor(() -> list(m).getLastVisiblePosition() == 7 && list(m).getFirstVisiblePosition() > 0, 10000);
        // Scrolled up by hand, the list stays there over the next ticks; a new order brings it to the last row.
        list(m).setSelection(0);
        // A five-second pause through waitFor, whose condition turns true once the clock passes
        // until. The first visible row must still be 0 afterwards, and then a ninth order brings
        // row 8 into view.
        final long until = System.currentTimeMillis() + 5000;
        AppRun.waitFor(() -> System.currentTimeMillis() >= until, 10000);
        assertEquals(0, list(m).getFirstVisiblePosition());
        server.addOrder();
        AppRun.waitFor(() -> list(m).getLastVisiblePosition() == 8, 10000);
    }

    @Test
    public void filterButtonsAndTheRestoredFilter() throws Exception {
        final Main m = startMain();
        server.addOrder();
        waitCount(m, 1);
        // The three arrays go in step. Each button sets its name in AppPrefs.LAST_ORDER_FILTER,
        // and the list must reach the count beside it; -1 means no count is waited for, because
        // the info view hides the list.
        int[] buttons = {R.id.btn_filter_pred, R.id.btn_filter_near, R.id.btn_filter_my, R.id.btn_filter_info, R.id.btn_filter_all};
        String[] names = {"ORDERS_FILTER_PRED", "ORDERS_FILTER_NEAR", "ORDERS_FILTER_MY", "ORDERS_FILTER_INFO", "ORDERS_FILTER_\u0421URRENT"};
        int[] counts = {0, 1, 0, -1, 1};
        for (int i = 0; i < buttons.length; i++) {
            m.findViewById(buttons[i]).performClick();
            assertEquals(names[i], AppPrefs.LAST_ORDER_FILTER);
            if (counts[i] >= 0) waitCount(m, counts[i]);
        }
        // The info filter hides the list and shows la_main_info, whose text begins with the rating
        // label.
        m.findViewById(R.id.btn_filter_info).performClick();
        assertEquals(View.GONE, list(m).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.la_main_info).getVisibility());
        assertTrue(((TextView) m.findViewById(R.id.tv_main_info)).getText().toString().startsWith(m.getString(R.string.main_rating)));

        // MyOrder switches the shared flags to the driver's current order; a new Main restores its own filter.
        m.findViewById(R.id.btn_filter_pred).performClick();
        // enableFilterMyСurrent on a new adapter switches the shared AppPrefs flags. A new Main
        // must still restore the pred filter it saved, with ORDERS_FILTER_MY_СURRENT off and no
        // rows.
        new MyAdapter(m, 24).enableFilterMyСurrent();
        run.close(m);
        Main again = launch();
        assertTrue(AppPrefs.ORDERS_FILTER_PRED);
        assertFalse(AppPrefs.ORDERS_FILTER_MY_СURRENT);
        waitCount(again, 0);
    }

    @Test
    public void regionFilterDialog() throws Exception {
        final Main m = startMain();
        server.addOrder();   // from Центр to Вокзал
        waitCount(m, 1);
        m.findViewById(R.id.btn_filter_custom).performClick();
        assertEquals("ORDERS_FILTER_CUSTOM", AppPrefs.LAST_ORDER_FILTER);
        Dialog dialog = latestDialog();
        ListView rows = (ListView) dialog.findViewById(R.id.lv_items);
        ListAdapter regions = (ListAdapter) rows.getAdapter();
        // Both indices stay -1 if the name is missing from the dialog's list.
        int center = -1, namyv = -1;
        for (int i = 0; i < regions.getCount(); i++) {
            if (regions.getItemData(i).equals("Центр")) center = i;
            if (regions.getItemData(i).equals("Намыв")) namyv = i;
        }
        // A tap toggles a region. The first adds " Намыв" to from_regions_list and turns the
        // region filter on, which hides the order. The second leaves an empty string and turns the
        // filter off. Choosing Центр then shows the order again.
        rows.performItemClick(null, namyv, namyv);
        assertEquals(" Намыв", Region.from_regions_list);
        assertTrue(AppPrefs.FILTER_REGION_ACTIVE);
        waitCount(m, 0);
        rows.performItemClick(null, namyv, namyv);
        assertEquals("", Region.from_regions_list);
        assertFalse(AppPrefs.FILTER_REGION_ACTIVE);
        rows.performItemClick(null, center, center);
        waitCount(m, 1);
        // Closing the dialog asks for confirmation. OK sets FILTER_REGION_AUTORESP and also stores
        // filter_region_autoresp in the default preferences.
        dialog.findViewById(R.id.btn_close_nav).performClick();
        latestDialog().findViewById(R.id.btnConfirmOk).performClick();
        assertTrue(AppPrefs.FILTER_REGION_AUTORESP);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("filter_region_autoresp", false));

        // Removing an id takes out that whole entry only (removing 1 from " 5 12" used to leave " 52").
        Region r = AppPrefs.ORDERS_REGIONS;
        // All four lists are set to " 5 12", with each entry led by a space. Removing "1" matches
        // no whole entry, so all four stay unchanged, while removing "12" leaves " 5".
        Region.from_regions_list = Region.to_regions_list = Region.dist_to_regions_list = Region.dist_to_home_list = " 5 12";
        r.removeFromRegionsList("1");
        r.removeToRegionsList("1");
        r.removeDistToRegionsList("1");
        r.removeDistToHomeList("1");
        assertEquals(" 5 12| 5 12| 5 12| 5 12", Region.from_regions_list + "|" + Region.to_regions_list + "|"
                + Region.dist_to_regions_list + "|" + Region.dist_to_home_list);
        r.removeFromRegionsList("12");
        assertEquals(" 5", Region.from_regions_list);
    }
}
