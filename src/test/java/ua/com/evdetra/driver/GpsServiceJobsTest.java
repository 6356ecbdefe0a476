/*
 * Runs GpsTaxiService's background jobs against run.server, with the service started the way Main
 * starts it through run.start. Location and satellite data are fed through run.location(). Polls
 * such as getState, getMessage and sendLocations are run one at a time through ServiceRun.call, so
 * each test asserts right after the poll it ran. What the server saw is read back through
 * ServiceRun.state() or server.driver. What the app kept is read through AppPrefs, the journal
 * table and the notification manager's shadow.
 */
package ua.com.evdetra.driver;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.evdetra.driver.ServiceRun.call;
import static ua.com.evdetra.driver.ServiceRun.fix;
import static ua.com.evdetra.driver.ServiceRun.state;
import static ua.com.evdetra.driver.AppRun.waitFor;

/** Background jobs of GpsTaxiService (jobs.md J7, J10-J14, J16) against the stand-in, the service started as Main starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class GpsServiceJobsTest {
    @Rule
    public final ServiceRun run = new ServiceRun();
    final StandIn server = run.server;
    final Application app = run.app;

    // ------------------------------------------------------------------ J7

    @Test
    public void gpsFixesAndSatellites() throws Exception {
        run.start("101");
        // The fix has seven decimals, and AppPrefs keeps it rounded to five: 46.9750123 becomes
        // 46.97501 and 31.9946789 becomes 31.99468. Both are compared with zero tolerance.
        Location fix = fix(46.9750123, 31.9946789);
        run.location().simulateLocation(fix);
        waitFor(() -> run.service.LastLocation != null && run.service.LastLocation.getLatitude() == fix.getLatitude(), 5000);
        assertEquals(46.97501, AppPrefs.MY_LAT, 0);
        assertEquals(31.99468, AppPrefs.MY_LON, 0);

        GnssStatus.Builder sats = new GnssStatus.Builder();
        // Five GPS satellites are added, and the usedInFix argument is false only for the fifth,
        // so the service must count four as fixed.
        for (int i = 1; i <= 5; i++) sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i != 5, false, 0, false, 0);
        run.location().simulateGnssStatus(sats.build());
        assertEquals(4, run.service.getFixedSattelitesCount());
        assertTrue(run.service.isGpsEnabled());
        // Main's tick shows the count of the bound service
        TextView count = run.main.findViewById(R.id.tv_satilites_count);
        // Main reads the count from its bound service on its own tick, so the test waits for the
        // text instead of reading it at once.
        waitFor(() -> count.getText().toString().equals("4"), 5000);

        // Turning the GPS provider off must set both stored coordinates back to 0.
        run.location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(() -> AppPrefs.MY_LAT == 0 && AppPrefs.MY_LON == 0, 5000);
    }

    @Test
    public void mockLocationInBlockGeoCity() throws Exception {
        run.start("104");
        // A fix flagged as mock must set AppPrefs.fakeGPS once the service receives it.
        Location fake = fix(46.6226, 31.1013);
        fake.setMock(true);
        run.location().simulateLocation(fake);
        waitFor(() -> AppPrefs.fakeGPS, 5000);
        // Main warns once (msg 9), the server gets a device report
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.main_fake_gps)), 5000);
        // The device report reaches the server's gadgets list, carrying the mock-location line.
        waitFor(() -> state().getJSONArray("gadgets").toString().contains("! Поддельное местоположение"), 10000);
    }

    // ------------------------------------------------------------------ J10

    @Test
    public void driverStatePolledAndApplied() throws Exception {
        run.start("101");
        String key = server.key("101");
        // The balance is lowered and the driver locked on the server before a single getState
        // poll. That poll must then write the balance, limit and lock values to AppPrefs as
        // strings.
        server.topUp(key, -60000);
        server.setLock(key, true);
        call(run.service, "getState");
        assertEquals("-10000", AppPrefs.getBal());
        assertEquals("0", AppPrefs.getStLimit());
        assertEquals("0", AppPrefs.getStLock());
    }

    // ------------------------------------------------------------------ J11

    @Test
    public void serverMessagesJournaledNotifiedAndRead() throws Exception {
        run.start("101");
        server.addMessage(server.key("101"), "Проверка связи");
        call(run.service, "getMessage");
        // The message is found in the journal by the event 'message' and its text. Its articul
        // column holds the message id, which is also the id of the notification posted for it.
        Cursor c = DbHelper.getInstance(app).getReadableDatabase().query("journal", new String[]{"articul"},
                "ivent = 'message' AND content = ?", new String[]{"Проверка связи"}, null, null, null);
        assertTrue(c.moveToFirst());
        final String id = c.getString(0);
        c.close();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.parseInt(id));
        assertEquals("Проверка связи", shadowOf(n).getContentText());
        // the next poll acknowledges it
        call(run.service, "getMessage");
        // The server's messages list must hold the same ID, now marked _read.
        JSONObject m = state().getJSONArray("messages").getJSONObject(0);
        assertEquals(id, m.getString("ID"));
        assertTrue(m.getBoolean("_read"));
    }

    @Test
    public void showJournalMessageUploadsTheJournal() throws Exception {
        run.start("101");
        // The text "покажи журнал" is taken as a request for the journal. The poll answers by
        // uploading a log, which the server stores with driver 101 and the line "Запрос журнала".
        server.addMessage(server.key("101"), "покажи журнал");
        call(run.service, "getMessage");
        waitFor(() -> state().getJSONArray("logs").toString().contains("Запрос журнала"), 10000);
        JSONObject log = state().getJSONArray("logs").getJSONObject(0);
        assertEquals("101", log.getString("driver"));
    }

    // ------------------------------------------------------------------ J12

    @Test
    public void enteringAnotherCityTellsMain() throws Exception {
        run.start("101");
        run.location().simulateLocation(fix(46.4825, 30.7233));   // Одесса
        waitFor(() -> AppPrefs.MY_LAT != 0, 5000);
        // One sendLocations call must pass the stored fix to the driver's _track on the server,
        // and Main's city line must then show Одесса.
        call(run.service, "sendLocations");
        JSONObject track = server.driver(server.key("101")).getJSONObject("_track");
        assertEquals("46.4825", track.getString("lat"));
        TextView city = run.main.findViewById(R.id.tv_main_city);
        waitFor(() -> city.getText().toString().contains("Одесса"), 5000);
    }

    // ------------------------------------------------------------------ J16

    @Test
    public void foregroundAndOrderNotifications() throws Exception {
        run.start("101");
        // Once the service is started, its foreground notification carries str_return_app, and its
        // content intent opens Main.
        Notification running = shadowOf(run.service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.str_return_app), shadowOf(running).getContentText());
        assertEquals(Main.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        run.mainController.pause();   // the driver is in another app
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With Main paused, an order with a trans field raises notification 3, titled order_trans,
        // and its number is kept under trans_respond_confirm.
        String trans = server.addOrder(new JSONObject().put("trans", "Одесса"));
        waitFor(() -> shadowOf(nm).getNotification(3) != null, 10000);
        assertEquals(app.getString(R.string.order_trans), shadowOf(shadowOf(nm).getNotification(3)).getContentTitle());
        assertEquals(trans, AppPrefs.getTransOrder(app, "trans_respond_confirm"));

        String own = server.addOrder();
        // Assigning an order to this driver raises notification 2, whose text begins with the
        // order's first address in upper case.
        server.assign(own, server.key("101"));
        waitFor(() -> shadowOf(nm).getNotification(2) != null, 10000);
        assertTrue(shadowOf(shadowOf(nm).getNotification(2)).getContentText().toString().startsWith("СОБОРНАЯ"));
    }

    // ------------------------------------------------------------------ J17

    @Test
    public void bootBroadcastStartsTheService() throws Exception {
        // The location permission is granted before the boot broadcast. The assert checks that
        // MyReceiver is the receiver resolved for BOOT_COMPLETED.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MyReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        app.sendBroadcast(boot);
        // Idling the main looper lets the receiver run and start the service. That start is then
        // taken from the queue, and the service is built from it by run.startService.
        shadowOf(Looper.getMainLooper()).idle();
        // the service runs before any sign-in: its loops find no key yet
        GpsTaxiService service = run.service = run.startService(GpsTaxiService.class, shadowOf(app).getNextStartedService());
        run.location().simulateLocation(fix(46.9750, 31.9946));
        waitFor(() -> service.LastLocation != null, 5000);
        // The loops get two seconds to run with no key stored, and the service must still hold a
        // foreground notification afterwards.
        Thread.sleep(2000);
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null, 1000);
    }
}
