/*
 * Extends ServiceRun with the steps shared by order tests. start signs driver 101 in, waits for
 * the bound service and the server's socket greeting, and starts collecting media players. at
 * feeds GPS fixes, and ownOrder has the server assign an order and then moves the lifecycle from
 * Main to MyOrder. The static helpers find the newest shown dialog holding a view, tap through
 * Main's menu and its filter and region dialogs, and read back the server's request log, the
 * journal table and stored order statuses. key, my and myCtl stay null until start and openMyOrder
 * set them.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The order jobs' start (test helper): driver 101 signs in against the stand-in as ServiceRun does, and once Main
 * shows with the service bound and the ether connected, orders go to him. Test classes use it with
 * @Config(shadows = Target29LocationManager.class). Sounds the app plays are collected; positions go in through
 * the location manager.
 */
class OrdersRun extends ServiceRun {
    /**
     * Driver 101's server key; start sets it before any Before step runs, so that step can use it.
     */
    String key;

    /** What a test prepares on the stand-in before the app starts. */
    interface Before {
        void run(OrdersRun r) throws Exception;
    }

    /** Driver 101 starts the app; returns once Main shows with the service bound. */
    void start() throws Exception {
        start(null, null);
    }

    /** As start(), with the stand-in's data from this file (null: stubs/data.json) and a step before the app starts. */
    void start(java.io.File data, Before before) throws Exception {
        // Every data source gets empty media info, so the shadow media player can prepare any
        // sound the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        if (data != null) {
            // A data file replaces the running server with a new instance loaded from it, and
            // server then refers to the new one.
            server.stop();
            server = StandIn.start(data);
        }
        key = server.key("101");
        if (before != null) before.run(this);
        // Sounds are tracked only after sign-in returns, so players created during it are not
        // collected.
        start("101");
        trackSounds();
        // Polls for up to 20 s until the server's log holds the socket greeting entry and Main's
        // bound service is set.
        AppRun.waitFor(() -> server.requests().contains("15444 ws hello") && main.mBoundService != null, 20000);
    }

    /** Players the app created; create() sets the sound after the listener runs, so it is read later. */
    final List<ShadowMediaPlayer> created = new CopyOnWriteArrayList<>();

    private void trackSounds() {
        // The list is copy-on-write, so played() can iterate while the listener adds to it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
    }

    /** Raw resource ids of the players the app started. */
    List<Integer> played() {
        List<Integer> r = new ArrayList<>();
        // Only players in STARTED or PLAYBACK_COMPLETED count, and each source id is read now
        // rather than at creation.
        for (ShadowMediaPlayer p : created) if (p.getState() == ShadowMediaPlayer.State.STARTED || p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED) r.add(p.getSourceResId());
        return r;
    }

    /** The driver's position, as the GPS reports it. */
    void at(double lat, double lon) {
        at(lat, lon, false);
    }

    /** The position from a mock location provider when mock is set. */
    void at(double lat, double lon, boolean mock) {
        // simulateLocation hands the fix, mock flag included, to the listeners registered with the
        // shadowed location manager.
        Location l = fix(lat, lon);
        l.setMock(mock);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
    }

    ActivityController<MyOrder> myCtl;
    MyOrder my;

    /** An order put on the air and given to this driver by the operator; Main then opens MyOrder. */
    String ownOrder(JSONObject spec) throws Exception {
        // The order is added and then assigned to this driver's key; Main reacts by starting
        // MyOrder, which openMyOrder waits for.
        String fid = server.addOrder(spec);
        server.assign(fid, key);
        openMyOrder();
        return fid;
    }

    /** Main has sent the driver to MyOrder: Main pauses, MyOrder shows, Main ends. */
    void openMyOrder() throws Exception {
        // Waits up to 20 s for Main's intent to MyOrder, then plays the lifecycle Android would:
        // Main paused, MyOrder created through resumed by setup, and Main stopped and destroyed
        // only once MyOrder is up.
        Intent i = AppRun.nextActivity(MyOrder.class, 20000);
        mainController.pause();
        myCtl = Robolectric.buildActivity(MyOrder.class, i);
        // The controller joins the activities list that ServiceRun keeps.
        activities.add(myCtl);
        my = myCtl.setup().get();
        mainController.stop().destroy();
    }

    /** The newest dialog on screen that holds this view. */
    static Dialog shown(int viewId) {
        // Dialogs stay in Robolectric's shown list after dismissal, so the list is walked from its
        // end and only dialogs still showing count; when two match, the one shown last wins.
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).isShowing() && all.get(i).findViewById(viewId) != null) return all.get(i);
        return null;
    }

    /** Waits for the arrival forecast dialog and answers it with its first time button (2 min). */
    void feed(String fid) throws Exception {
        // The forecast dialog is recognised by its first time button.
        AppRun.waitFor(() -> shown(R.id.btn_time1) != null, 15000);
        click(shown(R.id.btn_time1), R.id.btn_time1);
        // Keeps waiting while either the server's FDATE_FEED or the date in MyOrder's list is
        // still "0".
        AppRun.waitFor(() -> !server.order(fid).getString("FDATE_FEED").equals("0") && !myList().getDateFeed(fid).equals("0"), 15000);
    }

    MyAdapter myList() {
        // Valid only after openMyOrder has set my.
        return (MyAdapter) ((ListView) my.findViewById(R.id.lv_myOrders)).getAdapter();
    }

    MyAdapter mainList() {
        // main is the activity that ServiceRun started.
        return (MyAdapter) ((ListView) main.findViewById(R.id.lv_main_orders)).getAdapter();
    }

    /** Position of the order in the adapter, -1 when absent. */
    static int pos(MyAdapter a, String fid) {
        // Compares order numbers with equals, so the first matching row wins.
        for (int i = 0; i < a.getCount(); i++) if (a.getNumber(i).equals(fid)) return i;
        return -1;
    }

    static void click(Dialog d, int id) {
        // The view is cast to Button, so an id of another view type throws ClassCastException, and
        // a null dialog throws NullPointerException.
        Button b = (Button) d.findViewById(id);
        b.performClick();
    }

    /** Main's filter dialog, opened from Main's menu, with these checkboxes tapped. */
    Dialog filters(int... taps) {
        main.findViewById(R.id.btn_main_menu).performClick();
        // The menu buttons are siblings of the exit button, so its parent is the container; every
        // child is read as a Button, and the one labelled with the filters text is tapped.
        ViewGroup menu = (ViewGroup) shown(R.id.btnExitApp).findViewById(R.id.btnExitApp).getParent();
        for (int i = 0; i < menu.getChildCount(); i++)
            if (((Button) menu.getChildAt(i)).getText().toString().equals(main.getString(R.string.main_menu_filters))) menu.getChildAt(i).performClick();
        Dialog d = shown(R.id.btn_filters_save);
        // Each tap flips a checkbox, so tapping the same id twice leaves it as it was.
        for (int id : taps) ((CheckBox) d.findViewById(id)).performClick();
        return d;
    }

    /** Fills the filter dialog's number fields (id, text, …) and saves it. */
    static void save(Dialog filters, Object... fields) {
        // fields alternate an Integer view id and a String text, e.g. (R.id.x, "5"); an odd count
        // runs past the array end before saving.
        for (int i = 0; i < fields.length; i += 2) ((EditText) filters.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        click(filters, R.id.btn_filters_save);
    }

    /** Taps these regions in a region list dialog, then closes it. */
    static void pick(Dialog regions, String... names) {
        ListView items = (ListView) regions.findViewById(R.id.lv_items);
        ListAdapter a = (ListAdapter) items.getAdapter();
        // Every row whose data equals a name is tapped; names not in the list are skipped without
        // error.
        for (String name : names)
            for (int i = 0; i < a.getCount(); i++) if (a.getItemData(i).equals(name)) items.performItemClick(a.getView(i, null, items), i, i);
        click(regions, R.id.btn_close_nav);
    }

    /** Requests of one kind the stand-in got, e.g. "set_feed". */
    List<String> requests(String request) {
        List<String> r = new ArrayList<>();
        // The leading space keeps a short name such as feed from matching an entry ending in
        // set_feed.
        for (String s : server.requests()) if (s.endsWith(" " + request)) r.add(s);
        return r;
    }

    /** Journal texts, newest last. */
    static List<String> journal() {
        List<String> r = new ArrayList<>();
        // Reads the content column of the journal table through the shared DbHelper, ordered by
        // _id; the cursor is closed before returning.
        Cursor c = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("journal", new String[]{"content"}, null, null, null, null, "_id");
        while (c.moveToNext()) r.add(c.getString(0));
        c.close();
        return r;
    }

    static boolean journalHas(String part) {
        // Substring match over every journal entry.
        for (String s : journal()) if (s.contains(part)) return true;
        return false;
    }

    /** Status of the order's local row, "" without one. */
    static String status(String fid) {
        // Reads the status through the app's own AppPrefs lookup by order number.
        return AppPrefs.getStatusByOrderNumber(RuntimeEnvironment.getApplication(), fid);
    }
}
