package ua.com.evdetra.driver;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The order jobs' start: a registered driver starts the app against the stand-in, Start ends in
 * Main, Main starts GpsTaxiService (built here from the intent Main sent) and binds it. Test
 * classes use it with @Config(shadows = Target29LocationManager.class). Sounds the app plays
 * are collected; positions go in through the location manager.
 */
class OrdersRun {
    StandIn server;
    String key;
    ActivityController<Main> mainCtl;
    Main main;
    ServiceController<GpsTaxiService> svcCtl;
    GpsTaxiService service;

    /** The app's statics that outlive a test. */
    static void reset() throws Exception {
        AppPrefs.FLAG_EXIT = false;
        AppPrefs.time_correct = "0";                 // taken from the first get_state only
        clock = 0;
        AppPrefs.mClass = Main.class;
        AppPrefs.activeOrderNum = "";
        AppPrefs.statusDriver = "grey";
        AppPrefs.MY_LAT = 0;
        AppPrefs.MY_LON = 0;
        AppPrefs.fakeGPS = false;
        AppPrefs.FILTER_NON_STOP = false;
        AppPrefs.FILTER_DIST_AUTORESP = false;
        AppPrefs.FILTER_DIST_FRATIO_AUTORESP = false;
        AppPrefs.FILTER_DIST_TO_REGION_AUTORESP = false;
        AppPrefs.FILTER_DIST_TO_HOME_AUTORESP = false;
        AppPrefs.FILTER_LENGTH_AUTORESP = false;
        AppPrefs.FILTER_COST_AUTORESP = false;
        AppPrefs.FILTER_REGION_AUTORESP = false;
        AppPrefs.FILTER_AVERAGE_PRICE_AUTORESP = false;
        AppPrefs.FILTER_REGION_ACTIVE = false;
        AppPrefs.AUTORESPOND_CURRENT_REGION = false;
        AppPrefs.FILTER_AUTORESPOND_ALL_MINIVEN = false;
        AppPrefs.AUTORESPOND_ONLEY_MYBAS = false;
        AppPrefs.enableFurgent = true;
        AppPrefs.timeFurgent = 0;
        AppPrefs.showPopup = false;
        AppPrefs.ordersBuffer.clear();
        AppPrefs.blackListPhones.clear();
        AppPrefs.greyListPhones.clear();
        AppPrefs.prognozTimePointA_orderNumber = "";
        AppPrefs.UPDATE_CHAT_TIMEOUT = 20000;
        AppPrefs.taxoEtap = Enums.OrderEtap.Unknown;
        AppPrefs.LAST_ORDER_FILTER = "ORDERS_FILTER_\u0421URRENT";
        AppPrefs.ORDERS_FILTER_СURRENT = true;
        AppPrefs.ORDERS_FILTER_MY_СURRENT = false;
        AppPrefs.ORDERS_FILTER_NEAR = false;
        AppPrefs.ORDERS_FILTER_PRED = false;
        AppPrefs.ORDERS_FILTER_MY = false;
        AppPrefs.ORDERS_FILTER_CUSTOM = false;
        AppPrefs.ORDERS_FILTER_INFO = false;
        Main.mainHandler = null;
        MyOrder.myOrderHandler = null;
        MyApp.activityPaused();
        Field db = DbHelper.class.getDeclaredField("sInstance");   // bound to the previous test's context
        db.setAccessible(true);
        db.set(null, null);
    }

    /** What a test prepares on the stand-in before the app starts. */
    interface Before {
        void run(OrdersRun r) throws Exception;
    }

    /** Driver 101, registered on this device, starts the app; returns once Main shows with the service bound. */
    static OrdersRun start() throws Exception {
        return start(null, null);
    }

    /** As start(), with the stand-in's data from this file (null: stubs/data.json) and a step before the app starts. */
    static OrdersRun start(java.io.File data, Before before) throws Exception {
        reset();
        OrdersRun r = new OrdersRun();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        r.server = AppRun.startServer();
        if (data != null) {
            r.server.stop();
            r.server = StandIn.start(data);
        }
        r.key = r.server.key("101");
        if (before != null) before.run(r);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ContentValues cv = new ContentValues();
        cv.put("uuid_key", r.key);
        DbHelper.getInstance(app).getWritableDatabase().insertOrThrow("driver_card", null, cv);

        Robolectric.buildActivity(Start.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmOk) != null, 20000);
        click(ShadowDialog.getLatestDialog(), R.id.btnConfirmOk);
        Intent toMain = nextActivity(5000);
        if (!toMain.getComponent().getClassName().equals(Main.class.getName())) throw new AssertionError("start ended in " + toMain);

        r.mainCtl = Robolectric.buildActivity(Main.class, toMain).create();
        Intent svc;
        while ((svc = shadowOf(app).getNextStartedService()) != null && !svc.getComponent().getClassName().equals(GpsTaxiService.class.getName())) { }
        if (svc == null) throw new AssertionError("Main did not start GpsTaxiService");
        r.svcCtl = Robolectric.buildService(GpsTaxiService.class, svc).create().startCommand(0, 1);
        r.service = r.svcCtl.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsTaxiService.class), r.service.onBind(svc));
        r.mainCtl.start().postCreate(null).resume().visible();
        r.main = r.mainCtl.get();
        r.trackSounds();
        waitFor(() -> r.server.requests().contains("15444 ws hello") && r.main.mBoundService != null, 20000);
        return r;
    }

    /** Players the app created; create() sets the sound after the listener runs, so it is read later. */
    final List<ShadowMediaPlayer> created = new CopyOnWriteArrayList<>();

    private void trackSounds() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
    }

    /** Raw resource ids of the players the app started. */
    List<Integer> played() {
        List<Integer> r = new ArrayList<>();
        for (ShadowMediaPlayer p : created) if (p.getState() == ShadowMediaPlayer.State.STARTED || p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED) r.add(p.getSourceResId());
        return r;
    }

    private static long clock = 0;

    /**
     * Runs the main looper until the condition holds. The looper's clock (SystemClock, which the
     * app's own time rests on) is moved on with real time, as the background threads see it.
     */
    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            long now = System.currentTimeMillis();
            if (clock == 0 || now < clock) clock = now;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            Exception failed = null;
            try {
                if (condition.call()) return;
            } catch (Exception e) {
                failed = e;   // not there yet
            }
            if (now > end) throw new AssertionError("timed out", failed);
            Thread.sleep(50);
        }
    }

    /** Waits until the app starts another activity and returns that intent. */
    static Intent nextActivity(long millis) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** The driver's position, as the GPS reports it. */
    void at(double lat, double lon) {
        at(lat, lon, false);
    }

    /** The position from a mock location provider when mock is set. */
    void at(double lat, double lon, boolean mock) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        l.setMock(mock);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
    }

    ActivityController<MyOrder> myCtl;
    MyOrder my;

    /** An order put on the air and given to this driver by the operator; Main then opens MyOrder. */
    String ownOrder(JSONObject spec) throws Exception {
        String fid = server.addOrder(spec);
        server.assign(fid, key);
        openMyOrder();
        return fid;
    }

    /** Main has sent the driver to MyOrder: Main pauses, MyOrder shows, Main ends. */
    void openMyOrder() throws Exception {
        Intent i = nextActivityOf(MyOrder.class, 20000);
        mainCtl.pause();
        myCtl = Robolectric.buildActivity(MyOrder.class, i).setup();
        my = myCtl.get();
        mainCtl.stop().destroy();
    }

    static Intent nextActivityOf(Class<?> cls, long millis) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) { next[0] = i; return true; }
            return false;
        }, millis);
        return next[0];
    }

    /** The newest dialog on screen that holds this view. */
    static Dialog shown(int viewId) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).isShowing() && all.get(i).findViewById(viewId) != null) return all.get(i);
        return null;
    }

    /** Waits for the arrival forecast dialog and answers it with its first time button (2 min). */
    void feed(String fid) throws Exception {
        waitFor(() -> shown(R.id.btn_time1) != null, 15000);
        click(shown(R.id.btn_time1), R.id.btn_time1);
        waitFor(() -> !server.order(fid).getString("FDATE_FEED").equals("0") && !myList().getDateFeed(fid).equals("0"), 15000);
    }

    MyAdapter myList() {
        return (MyAdapter) ((ListView) my.findViewById(R.id.lv_myOrders)).getAdapter();
    }

    MyAdapter mainList() {
        return (MyAdapter) ((ListView) main.findViewById(R.id.lv_main_orders)).getAdapter();
    }

    /** Position of the order in the adapter, -1 when absent. */
    static int pos(MyAdapter a, String fid) {
        for (int i = 0; i < a.getCount(); i++) if (a.getNumber(i).equals(fid)) return i;
        return -1;
    }

    static void click(Dialog d, int id) {
        Button b = (Button) d.findViewById(id);
        b.performClick();
    }

    /** Requests of one kind the stand-in got, e.g. "set_feed". */
    List<String> requests(String request) {
        List<String> r = new ArrayList<>();
        for (String s : server.requests()) if (s.endsWith(" " + request)) r.add(s);
        return r;
    }

    /** Journal texts, newest last. */
    static List<String> journal() {
        List<String> r = new ArrayList<>();
        Cursor c = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("journal", new String[]{"content"}, null, null, null, null, "_id");
        while (c.moveToNext()) r.add(c.getString(0));
        c.close();
        return r;
    }

    static boolean journalHas(String part) {
        for (String s : journal()) if (s.contains(part)) return true;
        return false;
    }

    /** Status of the order's local row, "" without one. */
    static String status(String fid) {
        return AppPrefs.getStatusByOrderNumber(RuntimeEnvironment.getApplication(), fid);
    }

    /** Ends the app's loops (they check FLAG_EXIT or end on interrupt), the service and the stand-in. */
    void stop() throws Exception {
        AppPrefs.FLAG_EXIT = true;
        if (server != null) server.stop();
        try {
            if (svcCtl != null) svcCtl.destroy();
        } catch (Exception e) {
            // the service's own tick may have destroyed it already
        }
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<Thread> left = appThreads();
            if (left.isEmpty()) break;
            for (Thread t : left) t.interrupt();
            Thread.sleep(100);
        }
        ShadowMediaPlayer.setCreateListener(null);
    }

    static List<Thread> appThreads() {
        List<Thread> r = new ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement s : e.getValue())
                if (s.getClassName().startsWith("ua.com.evdetra.driver.")) { r.add(e.getKey()); break; }
        }
        return r;
    }
}
