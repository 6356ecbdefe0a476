/*
 * Starts the Start screen against a StandIn server with a key already stored, as CreateKey would
 * leave it, and checks where each start-up path ends. The driver dialog leads on to Main and a
 * cancel exits. An unknown key, no server, a locked account or a second device ends in StopApp,
 * and a different server version opens Upload. Dialogs are found by polling for one that shows a
 * given text, and System.exit is caught by a temporary SecurityManager. The ServiceRun rule
 * supplies the server and closes what it tracked after each test.
 */
package ua.com.evdetra.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J1, J3-J6: Start with a stored key against the stand-in, and where each start-up path ends. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Rule
    public final ServiceRun run = new ServiceRun();
    /**
     * These read run, so they must stay declared after it: field initialisers run in textual
     * order.
     */
    final StandIn server = run.server;
    final Application app = run.app;
    Start start;

    static JSONObject data() throws Exception {
        // Reads stubs/data.json relative to the working directory, giving the figures the app's
        // screens are compared against.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()), "UTF-8"));
    }

    /** The key as CreateKey leaves it: a driver_card row. */
    void storeKey(String key) {
        ContentValues cv = new ContentValues();
        cv.put("uuid_key", key);
        // Only uuid_key is filled; the other columns of driver_card keep their defaults.
        DbHelper.getInstance(app).getWritableDatabase().insert("driver_card", null, cv);
    }

    static String texts(Dialog d) {
        return AppRun.texts(d.getWindow().getDecorView());
    }

    /** The dialog showing with this text, or null. */
    static Dialog showing(String text) {
        // Returns the first dialog that is still showing and whose text contains the string;
        // dismissed dialogs are passed over.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && texts(d).contains(text)) return d;
        return null;
    }

    /** Starts Start and waits for the confirm dialog with this title. */
    Dialog startUntilDialog(int title) throws Exception {
        // Each call builds a new Start and keeps it in start, so later checks can read its title
        // and permission requests.
        start = Robolectric.buildActivity(Start.class).setup().get();
        AppRun.waitFor(() -> showing(app.getString(title)) != null, 30000);
        // Looked up again because the lambda's result is not kept.
        return showing(app.getString(title));
    }

    static String stopMessage(Intent stop) throws Exception {
        // Launches the StopApp intent and reads its message field.
        Activity shown = AppRun.launch(stop);
        return ((TextView) shown.findViewById(R.id.tv_stop_app_message)).getText().toString();
    }

    /**
     * A SecurityException, so checkExit can throw it unchecked out of System.exit.
     */
    static class ExitCalled extends SecurityException {
    }

    /** Runs the action with System.exit turned into ExitCalled; fails if the action does not exit. */
    static void expectExit(Callable<?> action) throws Exception {
        SecurityManager old = System.getSecurityManager();
        // Every permission check passes, so only exit is refused and the action otherwise runs as
        // usual.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkPermission(Permission p, Object context) { }
            @Override public void checkExit(int status) { throw new ExitCalled(); }
        });
        try {
            action.call();
        } catch (Exception e) {
            // The cause chain is searched because the exit may arrive wrapped by the code between
            // the action and System.exit; any other exception is rethrown.
            for (Throwable c = e; c != null; c = c.getCause()) if (c instanceof ExitCalled) return;
            throw e;
        } finally {
            // Restored in finally, so a failure leaves no exit block behind for later tests.
            System.setSecurityManager(old);
        }
        // Reached only when the action returned without calling exit.
        fail("System.exit was not called");
    }

    @Test
    public void startWithKeyShowsDriverAndOkGoesThroughPermissionToMain() throws Exception {
        String key = server.key("101");
        storeKey(key);
        Dialog dialog = startUntilDialog(R.string.start_dialog_title);

        // city and category are found by matching the driver's city_id to cities[].ID and price to
        // price_categories[].index; either stays empty when nothing matches.
        JSONObject d = server.driver(key), data = data();
        String city = "", category = "";
        JSONArray cities = data.getJSONArray("cities"), cats = data.getJSONArray("price_categories");
        for (int i = 0; i < cities.length(); i++)
            if (cities.getJSONObject(i).getString("ID").equals(d.getString("city_id"))) city = cities.getJSONObject(i).getString("NAME");
        for (int i = 0; i < cats.length(); i++)
            if (cats.getJSONObject(i).getString("index").equals(d.getString("price"))) category = cats.getJSONObject(i).getString("name");
        String shown = texts(dialog);
        assertTrue(shown, shown.contains(city.toUpperCase()));
        assertTrue(shown, shown.contains(app.getString(R.string.driver_collsign) + "  " + d.getString("callsign")));
        assertTrue(shown, shown.contains(d.getString("fio").toUpperCase()));
        assertTrue(shown, shown.contains(d.getString("car") + " (" + d.getString("car_type") + ")"));
        assertTrue(shown, shown.contains(app.getString(R.string.Tariff) + ":  " + category));
        assertTrue(shown, shown.contains(d.getString("car_gn")));
        // The balance is shown in whole units by integer division: a balance of "12345" shows 123.
        assertTrue(shown, shown.contains(app.getString(R.string.str_balance) + "  " + Long.parseLong(d.getString("balance")) / 100 + " грн."));

        List<String> req = server.requests();
        // Each step need only appear somewhere in a request's text, but in this order: the search
        // for each step starts after the index where the previous one was found.
        String[] steps = {"15480 GET /apk/servers.php", "t6 get_version_apk", "t6 do_login", "t6 set_session",
                "15448 GET /get_state", "t6 get_tariff", "t6 get_cities", "t6 get_regions", "t6 get_bonus_msg", "/driver_api/gadget.php"};
        int at = -1;
        for (String step : steps) {
            int found = -1;
            for (int i = at + 1; i < req.size() && found < 0; i++) if (req.get(i).contains(step)) found = i;
            // found starts at -1 and stays there when the step is missing, which fails found > at.
            assertTrue(step + " in order in " + req, found > at);
            at = found;
        }
        // Waits up to 10 s for a get_black request before the tariff rows are counted.
        AppRun.waitFor(() -> server.requests().toString().contains("get_black"), 10000);
        Cursor c = DbHelper.getInstance(app).getReadableDatabase().query("tariffs", null, null, null, null, null, null);
        assertEquals(data.getJSONArray("tariffs").length(), c.getCount());
        c.close();

        dialog.findViewById(R.id.btnConfirmOk).performClick();
        // OK opens the background-location dialog; its first OK only requests permissions.
        Dialog permission = showing(app.getString(R.string.accept_work_in_background));
        permission.findViewById(R.id.btnConfirmOk).performClick();
        // The request is checked by its second entry, ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(start).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With the permissions now granted, the same OK leads to Main.
        permission.findViewById(R.id.btnConfirmOk).performClick();
        assertEquals(Main.class.getName(), AppRun.nextActivity(1000).getComponent().getClassName());
        // After OK the driver's status is green and exactly one start_app entry is journalled.
        assertEquals("green", AppPrefs.statusDriver);
        c = DbHelper.getInstance(app).getReadableDatabase().query("journal", null, "ivent='start_app'", null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void cancelOnDriverDialogExits() throws Exception {
        storeKey(server.key("101"));
        Dialog dialog = startUntilDialog(R.string.start_dialog_title);
        expectExit(() -> dialog.findViewById(R.id.btnConfirmCancel).performClick());
    }

    @Test
    public void unknownKeyEndsIn507() throws Exception {
        // The reversed key is checked to be absent from the server, since a palindromic key would
        // reverse to itself.
        String unknown = new StringBuilder(server.key("101")).reverse().toString();
        assertFalse(server.keys().contains(unknown));
        storeKey(unknown);
        Robolectric.buildActivity(Start.class).setup();
        // The exact two-line message StopApp shows for this case.
        assertEquals("ОШИБКА 507\nОбратитесь в администрацию.", stopMessage(AppRun.nextActivity(StopApp.class, 30000)));
    }

    @Test
    public void noServerEndsInConnectionError() throws Exception {
        // Stopped before Start runs, so every request fails to connect.
        server.stop();
        storeKey(server.key("101"));
        Robolectric.buildActivity(Start.class).setup();
        assertEquals(app.getString(R.string.connection_error).toUpperCase() + "\n" + app.getString(R.string.check_internet),
                stopMessage(AppRun.nextActivity(StopApp.class, 30000)));
    }

    @Test
    public void lockedAccountEndsInStopAppWithUnblock() throws Exception {
        String key = server.lockedKey();
        storeKey(key);
        Robolectric.buildActivity(Start.class).setup();
        Intent stop = AppRun.nextActivity(StopApp.class, 30000);
        Activity shown = AppRun.launch(stop);
        assertEquals(app.getString(R.string.str_status_block) + "\n" + app.getString(R.string.call_administration).toUpperCase(),
                ((TextView) shown.findViewById(R.id.tv_stop_app_message)).getText().toString());
        TextView unblock = (TextView) shown.findViewById(R.id.btn_action_app_button);
        assertEquals(android.view.View.VISIBLE, unblock.getVisibility());
        assertEquals(app.getString(R.string.str_unblock), unblock.getText().toString());

        // The unblock tap both exits and starts a view intent, which is read from the started
        // queue after the exit.
        expectExit(() -> unblock.performClick());
        Intent viber = shadowOf(app).getNextStartedActivity();
        // The hash is the MD5 of the key's first 8 characters in upper case; %032x on a positive
        // BigInteger gives 32 hex digits with leading zeros kept.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(key.substring(0, 8).toUpperCase().getBytes());
        assertEquals(Intent.ACTION_VIEW, viber.getAction());
        assertEquals("viber://pa?chatURI=taxi-service&context=" + server.driver(key).getString("callsign") + "'_'"
                + String.format("%032x", new BigInteger(1, md5)) + "_unblock", viber.getData().toString());
    }

    @Test
    public void anotherDeviceForTheKeyExitsToStopApp() throws Exception {
        String key = server.key("101");
        storeKey(key);
        // Only background location is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        startUntilDialog(R.string.start_dialog_title).findViewById(R.id.btnConfirmOk).performClick();
        // Main is built directly and not recorded in run.activities, so this test destroys it
        // itself at the end.
        org.robolectric.android.controller.ActivityController<Main> main = Robolectric.buildActivity(Main.class, AppRun.nextActivity(Main.class, 30000)).create();
        // Changed before the service is started, so its first session check already sees another
        // device.
        server.setDevice(key, "another-device");
        // Main starts the service and binds to it; its session thread asks at once, then every 20 s.
        Intent service = shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(GpsTaxiService.class.getName())) service = shadowOf(app).getNextStartedService();
        // Also kept outside run.services; the service is created and given a first start command
        // by hand.
        org.robolectric.android.controller.ServiceController<GpsTaxiService> gps = Robolectric.buildService(GpsTaxiService.class, service).create().startCommand(0, 1);
        // Registered before Main's start and resume, so Main's bind reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), gps.get().onBind(service));
        main.start().resume().visible();
        String message = stopMessage(AppRun.nextActivity(StopApp.class, 30000));
        assertTrue(message, message.contains("открыта на другом устройстве"));
        main.pause().stop().destroy();   // as after Main.finish(): its static mainHandler is cleared
    }

    @Test
    public void deviceReportUpdateCheckAndTitleShowOneVersion() throws Exception {
        storeKey(server.key("101"));
        startUntilDialog(R.string.start_dialog_title);                  // the server's version: no update
        // The same version string must appear in the title and, below, in the first gadget report
        // the server stored.
        assertEquals(app.getString(R.string.version_title) + "3.10.246", start.getTitle().toString());
        // Polls the server's state for up to 10 s, since the report may arrive after the dialog.
        AppRun.waitFor(() -> ServiceRun.state().getJSONArray("gadgets").getJSONObject(0).getString("apk").equals("3.10.246"), 10000);
    }

    @Test
    public void otherServerVersionOpensUploadWhichInstallsTheFile() throws Exception {
        storeKey(server.key("101"));
        // Appending ".1" makes the server's version differ from the installed versionName.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName + ".1";
        server.setVersion(version);
        // Start is expected to exit; nextActivity inside the action waits for the Upload start.
        expectExit(() -> {
            Robolectric.buildActivity(Start.class).setup();
            return AppRun.nextActivity(Upload.class, 30000);
        });
        Intent upload = shadowOf(app).getNextStartedActivity();
        assertEquals(Upload.class.getName(), upload.getComponent().getClassName());
        // The file name swaps dots for underscores: "1.2.1" becomes "1_2_1".
        assertEquals(version.replace('.', '_'), upload.getStringExtra("app_name"));

        AppRun.launch(upload);
        // Upload fetches the file and then starts the installer.
        Intent install = AppRun.nextActivity(20000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The request path uses the same underscored name plus .apk.
        assertTrue(server.requests().contains("15448 GET /apk/" + version.replace('.', '_') + ".apk"));
        // The installed file is as long as the stub apk named in data.json.
        assertEquals(new File("stubs/" + data().getString("apk_file")).length(), AppRun.installLength(install));
    }
}
