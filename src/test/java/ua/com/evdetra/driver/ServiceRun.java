package ua.com.evdetra.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app signed in and running as on a phone: Main, and GpsTaxiService started as Main starts it (test helper). */
class ServiceRun {
    final StandIn server;
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Main> mainController;
    Main main;
    GpsTaxiService service;
    final List<ActivityController<?>> activities = new ArrayList<>();
    final List<ServiceController<?>> services = new ArrayList<>();

    ServiceRun() throws Exception {
        resetStatics();
        server = AppRun.startServer();
    }

    /** Closes what the test opened, so that no screen's or overlay's loop lives on into the next test. */
    void stop() throws Exception {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<?> c = activities.get(i);
            if (c.get().isDestroyed()) continue;
            try { c.pause(); } catch (Throwable e) { /* already paused */ }
            try { c.stop(); } catch (Throwable e) { /* already stopped */ }
            c.destroy();
        }
        for (ServiceController<?> c : services) c.destroy();
        stopServiceThreads();
        server.stop();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Intent intent) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        activities.add(c);
        return c.setup().get();
    }

    /** Starts a service as the system does on startService. */
    <T extends Service> T startService(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ServiceController<T> c = Robolectric.buildService(cls, intent);
        services.add(c);
        return c.create().startCommand(0, 1).get();
    }

    /** Signs in with the callsign's key as on a phone, Main starts the service, the service starts and Main binds it. */
    ServiceRun start(String callsign) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        launch(new Intent(app, Start.class));
        final CreateKey createKey = launch(nextActivity(20000));
        waitFor(() -> ((EditText) createKey.findViewById(R.id.ed_url_address)).length() > 0, 20000);
        ((EditText) createKey.findViewById(R.id.create_uuid_key_et)).setText(server.key(callsign));
        createKey.findViewById(R.id.create_key_button_create_key).performClick();
        launch(nextActivity(20000));
        final Dialog[] driver = new Dialog[1];
        waitFor(() -> (driver[0] = ShadowDialog.getLatestDialog()) != null && driver[0].isShowing()
                && driver[0].findViewById(R.id.btnConfirmOk) != null, 20000);
        driver[0].findViewById(R.id.btnConfirmOk).performClick();
        Intent toMain = nextActivity(20000);
        mainController = Robolectric.buildActivity(Main.class, toMain).create();
        activities.add(mainController);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpsTaxiService.class.getName(), started.getComponent().getClassName());
        // the service's own loops end it on AppPrefs.FLAG_EXIT (stopServiceThreads)
        service = Robolectric.buildService(GpsTaxiService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsTaxiService.class), service.onBind(started));
        main = mainController.start().postCreate(null).resume().visible().get();
        return this;
    }

    Target29LocationManager location() {
        return Shadow.extract(service.getSystemService(Context.LOCATION_SERVICE));
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static long synced;

    /**
     * AppRun.waitFor with Robolectric's clock kept at real time: the app takes server time and its timers from
     * SystemClock, which Robolectric otherwise holds still while the service's threads run in real time.
     */
    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            long now = System.currentTimeMillis();
            if (synced > 0 && now > synced) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - synced));
            else shadowOf(Looper.getMainLooper()).idle();
            synced = now;
            if (condition.call()) return;
            if (now > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    static Intent nextActivity(long millis) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** Runs one pass of a service job whose loop would otherwise only wait for its next turn. */
    static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** The stand-in's whole state (its admin call). */
    static JSONObject state() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:15448/admin/state").openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return new JSONObject(b.toString("UTF-8"));
        }
    }

    /** Statics the app keeps across tests in one JVM: the database helper, the key, the fix and Main's once-only notices. */
    static void resetStatics() throws Exception {
        setStatic(DbHelper.class, "sInstance", null);
        DbHelper.getInstance(RuntimeEnvironment.getApplication());
        setStatic(Main.class, "otherCity", "");
        setStatic(Main.class, "fakeGpsShown", false);
        synced = 0;
        AppPrefs.time_correct = "0";
        AppPrefs.UUID_KEY = "";
        AppPrefs.MY_LAT = 0;
        AppPrefs.MY_LON = 0;
        AppPrefs.fakeGPS = false;
        AppPrefs.MOCK_REPORT_TIMER = 0;
        AppPrefs.mClass = Main.class;
        AppPrefs.ordersBuffer.clear();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Ends the service's loops: FLAG_EXIT (the 1 s tick then destroys the service), then wakes the sleeping ones. */
    static void stopServiceThreads() throws Exception {
        AppPrefs.FLAG_EXIT = true;
        Thread.sleep(1500);
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith(GpsTaxiService.class.getName())) {
                    t.interrupt();
                    t.join(3000);
                    break;
                }
    }
}
