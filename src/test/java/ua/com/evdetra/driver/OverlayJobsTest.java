/*
 * Checks the two overlay services Main starts once the driver is signed in: a floating button that
 * opens Main and a popup that responds to a new order. Services are not started by themselves
 * here, so startNext takes Main's next start-service intent and starts it through ServiceRun.
 * overlay returns the view a service added last to its window manager. tap sends a down and an up
 * touch, advancing the main looper in between, so the hold lasts that long on the shadow clock.
 */
package ua.com.evdetra.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.evdetra.driver.AppRun.waitFor;

/** The floating overlays Main starts (jobs.md J18): the app button (OverlayService) and the new-order popup (OverMesService). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class OverlayJobsTest {
    /**
     * ServiceRun owns the server and Main's controller for one test.
     */
    @Rule
    public final ServiceRun run = new ServiceRun();
    /**
     * Captured when the test object is built, so it refers to the server instance the rule
     * created.
     */
    final StandIn server = run.server;

    @Test
    public void floatingButtonOpensTheApp() throws Exception {
        run.start("101");
        // The first service intent from Main must be OverlayService.
        OverlayService overlay = startNext(OverlayService.class);
        View button = overlay(overlay).findViewById(R.id.toggle_taxi);
        // The second toggle stays hidden in this setup.
        assertEquals(View.GONE, overlay(overlay).findViewById(R.id.toggle_zello).getVisibility());

        run.mainController.pause();   // the driver is in another app
        // Clearing earlier started activities makes the next one read the one produced by the tap.
        shadowOf(run.app).clearNextStartedActivities();
        tap(button, 0);
        Intent open = shadowOf(run.app).getNextStartedActivity();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        // The tap comes from a service, and Main is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        tap(button, 300);   // a longer touch is a drag: the button snaps to an edge
        assertEquals(null, shadowOf(run.app).getNextStartedActivity());
        // After the long touch no activity starts, and the window's x ends at 10.
        assertEquals(10, ((WindowManager.LayoutParams) overlay(overlay).getLayoutParams()).x);
    }

    @Test
    public void newOrderPopupRespondsThroughMain() throws Exception {
        // The popup preference is written before start, so Main also starts OverMesService, which
        // comes after OverlayService.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("show_popup", true).commit();
        run.start("101");
        startNext(OverlayService.class);
        OverMesService popup = startNext(OverMesService.class);
        View view = overlay(popup);

        // An order with default data goes on the air, and the popup becomes visible with its
        // address text.
        String fid = server.addOrder();
        TextView text = view.findViewById(R.id.toast_text);
        waitFor(() -> view.getVisibility() == View.VISIBLE && text.getText().toString().contains("СОБОРНАЯ"), 10000);
        tap(text, 0);
        assertEquals(Main.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
        // Main's receiver responds to the order: the stand-in gives it to the driver
        waitFor(() -> server.order(fid).getString("FOBJ_DRIVER").equals("101"), 10000);
        assertEquals("0", server.order(fid).getJSONArray("_responders").getJSONObject(0).getString("xtype"));   // by hand
    }

    /** Starts the service Main asked for next, as the system would. */
    <T extends android.app.Service> T startNext(Class<T> cls) {
        // getNextStartedService consumes the intent, so calls must follow the order in which Main
        // started the services.
        return run.startService(cls, shadowOf(run.app).getNextStartedService());
    }

    /** The service's window on the screen. */
    static View overlay(android.app.Service s) {
        // Takes the view added last to this service's window manager.
        List<View> views = Shadow.<ShadowWindowManagerImpl>extract(s.getSystemService(Context.WINDOW_SERVICE)).getViews();
        return views.get(views.size() - 1);
    }

    /** A finger down and up after holdMillis. */
    static void tap(View v, long holdMillis) {
        // Both events share the down time, and the up time is read after the looper has advanced
        // by holdMillis; 10,10 is in the view's own coordinates.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        if (holdMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Runs what the up event posted, such as click handling.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
