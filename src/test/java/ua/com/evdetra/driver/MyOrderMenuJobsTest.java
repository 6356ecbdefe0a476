/*
 * Drives MyOrder's menu and buttons end to end against the local server. Each test signs driver
 * 101 in, gives him a GPS fix, has the operator assign him an order and usually answers the
 * arrival forecast. It then taps a route, call, SOS, non-stop or refusal control and checks the
 * intents started, the requests and order fields the server records, the stored preferences and
 * the local order status. Started activities come from one queue that persists between taps, so
 * the helpers drain it before looking for the intent a tap should produce.
 */
package ua.com.evdetra.driver;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20, J26-J30 on MyOrder: route, calls, SOS, non-stop, the distance prompt, the forecast dialog's refusal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class MyOrderMenuJobsTest {
    /**
     * A fresh OrdersRun per test; it owns the server, the activity controllers and the MyOrder
     * screen that fedOrder reaches.
     */
    @Rule
    public final OrdersRun run = new OrdersRun();

    /**
     * Resolves a string resource through the application, so assertions compare with the app's own
     * text rather than with copies of it.
     */
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Driver 101 at (lat, lon) gets an order from Соборная 5 and gives the arrival time. */
    String fedOrder(double lat, double lon) throws Exception {
        // Order matters: start signs in and binds the service, and at then gives the fix the app
        // measures distances from. Only after that is the order assigned, and feed blocks until
        // both the server and the list hold the arrival time.
        run.start();
        run.at(lat, lon);
        String fid = run.ownOrder(new JSONObject());
        run.feed(fid);
        return fid;
    }

    Dialog menu() {
        // The menu dialog is told apart from other shown dialogs by its SOS button.
        run.my.findViewById(R.id.ibtnMenuMyOrder).performClick();
        return OrdersRun.shown(R.id.btnSOS);
    }

    /** The next activity started since the last look. */
    static Intent nextStarted() {
        // Pops one intent from Robolectric's started-activity queue, so each call consumes what it
        // returns; null once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next call started since the last look, null without one. */
    static Intent nextCall() {
        // Discards every non-call intent ahead of the first ACTION_CALL, so a call is still found
        // if the app started another screen first.
        Intent i;
        while ((i = nextStarted()) != null) if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        return null;
    }

    @Test
    public void routeToThePickupOpensTheChosenNavigator() throws Exception {
        // Google Maps is installed in the shadow package manager and Waze is not, so only the
        // Google choice may be enabled, and choosing it must be stored under navi_app.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        fedOrder(46.9700, 31.9900);
        AppRun.waitFor(() -> run.my.findViewById(R.id.btnCreateRoute).getVisibility() == android.view.View.VISIBLE, 10000);
        run.my.findViewById(R.id.btnCreateRoute).performClick();
        Dialog points = OrdersRun.shown(R.id.lv_items);
        assertTrue(points.findViewById(R.id.rbtnGoogle).isEnabled());
        assertTrue(!points.findViewById(R.id.rbtnWaze).isEnabled());     // not installed
        points.findViewById(R.id.rbtnGoogle).performClick();
        ListView items = (ListView) points.findViewById(R.id.lv_items);
        assertEquals(2, items.getAdapter().getCount());                  // pickup and destination
        // Drains activities started earlier, so the next one read is the one produced by tapping
        // the first point.
        while (nextStarted() != null) { }
        // Item 0 is the pickup, so the navigation target is the pickup's coordinates, not the
        // driver's fix at 46.97,31.99.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent nav = nextStarted();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("google.navigation:q=46.975,31.9946", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        assertEquals("Google", PreferenceManager.getDefaultSharedPreferences(app).getString("navi_app", ""));
    }

    @Test
    public void callTheClientAndTheOperator() throws Exception {
        fedOrder(46.9700, 31.9900);
        // The call button appears only after the order is shown, so its visibility is polled.
        AppRun.waitFor(() -> run.my.findViewById(R.id.btnCallClient).getVisibility() == android.view.View.VISIBLE, 10000);
        // the first tap only asks for the permission
        run.my.findViewById(R.id.btnCallClient).performClick();
        // Every call tap goes through the same confirmation dialog before anything is dialled.
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        // With CALL_PHONE not granted, the confirmed tap only requests the permission, and
        // nextCall proves no ACTION_CALL started.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(run.my).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(nextCall());
        // Once granted, the same tap and confirmation call the client; the operator call from the
        // menu starts at once, with no confirmation clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        run.my.findViewById(R.id.btnCallClient).performClick();
        OrdersRun.click(OrdersRun.shown(R.id.btnConfirmOk), R.id.btnConfirmOk);
        assertEquals("tel:+380501234567", nextCall().getDataString());
        menu().findViewById(R.id.btnCallOperator).performClick();
        assertEquals("tel:+380440000000", nextCall().getDataString());
    }

    @Test
    public void sosIsRepeatedUntilTheServerAnswersOk() throws Exception {
        fedOrder(46.9700, 31.9900);
        // SOS first asks for confirmation, titled with the alarm string.
        menu().findViewById(R.id.btnSOS).performClick();
        Dialog alarm = OrdersRun.shown(R.id.btnConfirmOk);
        assertEquals(s(R.string.alarm), ((TextView) alarm.findViewById(R.id.txtConfirmTitle)).getText().toString());
        // With the server stopped, the first alarm goes unanswered; the 2.5 s sleep gives the app
        // time to send before a new server instance comes up.
        run.server.stop();                                   // the server does not answer at first
        OrdersRun.click(alarm, R.id.btnConfirmOk);
        Thread.sleep(2500);
        run.server = StandIn.start();
        // The whole log entry is matched, because requests(String) matches by request name.
        String sos = "15448 POST /api/index.php/t6";          // the alarm carries no request name
        AppRun.waitFor(() -> run.server.requests().contains(sos), 10000);
        // The new instance's log starts empty, so a second 2.5 s wait must still show exactly one
        // alarm; a count above one means the app repeated it after an ok answer.
        Thread.sleep(2500);                                  // answered ok: no more alarms
        assertEquals(1, java.util.Collections.frequency(run.server.requests(), sos));
    }

    @Test
    public void nonStopToggleFollowsTheMenu() throws Exception {
        fedOrder(46.9700, 31.9900);
        ImageView icon = (ImageView) run.my.findViewById(R.id.img_non_stop);
        // The icon is compared by the drawable resource it was created from; non-stop starts off.
        AppRun.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.nonstop_off, 5000);
        menu().findViewById(R.id.btn_menu_settings).performClick();
        Dialog confirm = OrdersRun.shown(R.id.btnConfirmOk);
        // The settings item toggles non-stop, and switching it on asks for confirmation with the
        // on-message.
        assertEquals(s(R.string.autorespond_non_stop_confirm_on), ((TextView) confirm.findViewById(R.id.txt_confirm_message)).getText().toString());
        OrdersRun.click(confirm, R.id.btnConfirmOk);
        // Confirming sets both the static AppPrefs flag and the stored autoresp_non_stop
        // preference, and the icon then changes to nonstop_on.
        assertTrue(AppPrefs.FILTER_NON_STOP);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(run.my).getBoolean("autoresp_non_stop", false));
        AppRun.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.nonstop_on, 5000);
    }

    @Test
    public void tooFarFromTheOrderOffersARefusal() throws Exception {
        String fid = fedOrder(46.9480, 31.9946);             // 3 km south of the pickup
        AppRun.waitFor(() -> OrdersRun.shown(R.id.btnConfirmCancel) != null && ((TextView) OrdersRun.shown(R.id.btnConfirmCancel)
                .findViewById(R.id.txt_confirm_message)).getText().toString().startsWith(s(R.string.str_attention_dist_to_order)), 10000);
        // Other confirmations share this layout, so the wait keeps polling until a dialog with a
        // cancel button shows text starting with the distance warning.
        Dialog prompt = OrdersRun.shown(R.id.btnConfirmCancel);
        String text = ((TextView) prompt.findViewById(R.id.txt_confirm_message)).getText().toString();
        // The distance is asserted in the text with one decimal and the km unit; only the start of
        // the message is compared.
        assertTrue(text, text.startsWith(s(R.string.str_attention_dist_to_order) + " 4.3 км!"));
        OrdersRun.click(prompt, R.id.btnConfirmCancel);      // refuse
        // Refusing releases the order on the server (driver back to 0), records a rejection with
        // reason 1 under this driver's key and marks the local row reject.
        AppRun.waitFor(() -> run.server.order(fid).getString("FOBJ_DRIVER").equals("0"), 10000);
        assertEquals("1", run.server.driver(run.key).getJSONArray("_rejects").getJSONObject(0).getString("reason"));
        AppRun.waitFor(() -> OrdersRun.status(fid).equals("reject"), 5000);
    }

    @Test
    public void forecastDialogRefusalRejectsTheDialogsOrder() throws Exception {
        // fedOrder is not used, because the forecast dialog must stay unanswered so its refuse
        // button can be tapped.
        run.start();
        run.at(46.9700, 31.9900);
        String first = run.ownOrder(new JSONObject());
        AppRun.waitFor(() -> OrdersRun.shown(R.id.btn_refoose_order) != null, 15000);
        // Refusing from the forecast dialog asks for confirmation, which stays open while the list
        // changes.
        OrdersRun.click(OrdersRun.shown(R.id.btn_refoose_order), R.id.btn_refoose_order);
        Dialog confirm = OrdersRun.shown(R.id.btnConfirmOk);
        // while the driver reads the confirmation, the operator gives him a pre-order opened earlier
        String other = run.server.addOrder(new JSONObject().put("pred", System.currentTimeMillis() / 1000 + 600));
        // The second order is a pre-order whose pred is 600 s after now in epoch seconds, assigned
        // to the same driver.
        run.server.assign(other, run.key);
        // Waits until MyOrder's list holds only the new order, so the first order is no longer on
        // screen when the confirmation is accepted.
        AppRun.waitFor(() -> run.myList().getCount() == 1 && run.myList().getNumber(0).equals(other), 15000);
        OrdersRun.click(confirm, R.id.btnConfirmOk);
        // The refusal must still apply to the order the dialog was opened for: the first is
        // released and marked reject, while the newer one keeps driver 101.
        AppRun.waitFor(() -> run.server.order(first).getString("FOBJ_DRIVER").equals("0"), 10000);
        assertEquals("101", run.server.order(other).getString("FOBJ_DRIVER"));
        AppRun.waitFor(() -> OrdersRun.status(first).equals("reject"), 5000);
    }
}
