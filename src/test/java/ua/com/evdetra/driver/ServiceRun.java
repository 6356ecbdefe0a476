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
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app against the stand-in, as a JUnit rule (test helper): statics reset and the stand-in started when the test
 * class is made; start() signs in as on a phone into Main, which starts GpsTaxiService; after the test it all ends.
 */
class ServiceRun implements TestRule {
    StandIn server;
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Main> mainController;
    Main main;
    GpsTaxiService service;
    final List<ActivityController<?>> activities = new ArrayList<>();
    final List<ServiceController<?>> services = new ArrayList<>();
    /** The test's run, which also closes the screens that AppRun.launch opens (a timer of one left open ticks into later tests). */
    static ServiceRun current;

    ServiceRun() {
        current = this;
        try {
            server = AppRun.startServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Statement apply(final Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    test.evaluate();
                } finally {
                    stop();
                }
            }
        };
    }

    /**
     * Closes what the test opened, so that no screen's or overlay's loop lives on into the next test, and ends the
     * app's threads: FLAG_EXIT ends their loops, the stand-in stops, and those still asleep in the app's code are
     * woken until none is left; then the services go.
     */
    void stop() throws Exception {
        current = null;
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<?> c = activities.get(i);
            if (c.get().isDestroyed()) continue;
            try { c.pause(); } catch (Throwable e) { /* already paused */ }
            try { c.stop(); } catch (Throwable e) { /* already stopped */ }
            c.destroy();
        }
        AppPrefs.FLAG_EXIT = true;
        server.stop();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            boolean left = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                if (t.getKey() != Thread.currentThread() && inApp(t.getValue())) {
                    t.getKey().interrupt();
                    left = true;
                }
            if (!left) break;
        }
        for (ServiceController<?> c : services) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                // GpsTaxiService's own tick may have destroyed it already
            }
        }
    }

    private static boolean inApp(StackTraceElement[] stack) {
        for (StackTraceElement e : stack) if (e.getClassName().startsWith("ua.com.evdetra.driver.")) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Intent intent) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        activities.add(c);
        return c.setup().get();
    }

    /** Leaves a screen as Back does (its onPause saves). */
    void close(Activity a) {
        for (ActivityController<?> c : activities)
            if (c.get() == a) c.pause().stop().destroy();
    }

    /** Starts a service as the system does on startService. */
    <T extends Service> T startService(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ServiceController<T> c = Robolectric.buildService(cls, intent);
        services.add(c);
        return c.create().startCommand(0, 1).get();
    }

    /**
     * Signs in with the callsign's key as on a phone: Start sends a first start to CreateKey, the key entered there
     * opens Start again, its driver dialog's OK opens Main; Main starts the service, the service starts and Main binds it.
     */
    ServiceRun start(String callsign) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        launch(new Intent(app, Start.class));
        Intent toCreateKey = AppRun.nextActivity(20000);
        assertEquals(CreateKey.class.getName(), toCreateKey.getComponent().getClassName());
        final CreateKey createKey = launch(toCreateKey);
        AppRun.waitFor(() -> ((EditText) createKey.findViewById(R.id.ed_url_address)).length() > 0, 20000);
        ((EditText) createKey.findViewById(R.id.create_uuid_key_et)).setText(server.key(callsign));
        createKey.findViewById(R.id.create_key_button_create_key).performClick();
        Intent toStart = AppRun.nextActivity(20000);
        assertEquals(Start.class.getName(), toStart.getComponent().getClassName());
        launch(toStart);
        final Dialog[] driver = new Dialog[1];
        AppRun.waitFor(() -> (driver[0] = ShadowDialog.getLatestDialog()) != null && driver[0].isShowing()
                && driver[0].findViewById(R.id.btnConfirmOk) != null, 20000);
        driver[0].findViewById(R.id.btnConfirmOk).performClick();
        Intent toMain = AppRun.nextActivity(20000);
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        mainController = Robolectric.buildActivity(Main.class, toMain).create();
        activities.add(mainController);
        Intent started = shadowOf(app).getNextStartedService();
        service = startService(GpsTaxiService.class, started);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsTaxiService.class), service.onBind(started));
        main = mainController.start().postCreate(null).resume().visible().get();
        return this;
    }

    /** Taps Main's menu entry with this text (the menu dialog's button) and returns the intent it starts. */
    static Intent fromMenu(Main main, int textId, long millis) throws Exception {
        while (shadowOf(main).getNextStartedActivity() != null) ;   // screens started before
        main.findViewById(R.id.btn_main_menu).performClick();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        menu.findViewsWithText(found, main.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (((TextView) v).getText().toString().equals(main.getString(textId))) v.performClick();
        return AppRun.nextActivity(millis);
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
}
