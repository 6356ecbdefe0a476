package ua.com.evdetra.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the stand-in server, the app's server setting and statics, and the main looper driven until a screen shows. */
class AppRun {

    /** The app as on a fresh start (its statics reset) against a started stand-in: server setting 127.0.0.1, an ANDROID_ID. */
    static StandIn startServer() throws Exception {
        resetStatics();
        StandIn server = StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", StandIn.HOST).commit();
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "robolectric-device");
        return server;
    }

    /** Statics the app keeps across tests in one JVM (Robolectric resets the Application and the database, not these). */
    private static void resetStatics() throws Exception {
        setStatic(DbHelper.class, "sInstance", null);   // bound to the previous test's context
        DbHelper.getInstance(RuntimeEnvironment.getApplication());
        setStatic(Main.class, "otherCity", "");          // Main's once-only notices
        setStatic(Main.class, "fakeGpsShown", false);
        clearStatic(android.support.v4.content.FileProvider.class, "sCache"); // roots of the previous test
        synced = 0;
        AppPrefs.FLAG_EXIT = false;
        AppPrefs.WORK_URL = "";
        AppPrefs.UUID_KEY = "";
        Start.url_connection_param.clear();
        CreateKey.url_connection_param.clear();
        AppPrefs.time_correct = "0";                 // taken from the first get_state only
        AppPrefs.mClass = Main.class;
        AppPrefs.activeOrderNum = "";
        AppPrefs.statusDriver = "grey";
        AppPrefs.MY_LAT = 0;
        AppPrefs.MY_LON = 0;
        AppPrefs.fakeGPS = false;
        AppPrefs.MOCK_REPORT_TIMER = 0;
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
        AppPrefs.enableManualDowntime = 0;           // the meter's
        Order.checkDowntime = false;
        Order.price_pred_current = true;
        Order.fullMetersLengthCorrect = 0;
        Main.mainHandler = null;
        MyOrder.myOrderHandler = null;
        MyApp.activityPaused();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    private static long synced;

    /**
     * Runs the main looper until the condition holds (an exception from it counts as not yet). Robolectric's clock
     * (SystemClock, which the app's server time and timers rest on) is moved on with real time, as the app's
     * background threads see it.
     */
    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            long now = System.currentTimeMillis();
            if (synced == 0 || now < synced) synced = now;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - synced));
            synced = now;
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
        return nextActivity(null, millis);
    }

    /** Waits until the app starts an activity of this class (null: any) and returns that intent; others started before are passed over. */
    static Intent nextActivity(Class<?> cls, long millis) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (cls == null || i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    next[0] = i;
                    return true;
                }
            return false;
        }, millis);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws Exception {
        if (ServiceRun.current != null) return ServiceRun.current.launch(intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Bytes of the file an install intent hands to the installer through the app's FileProvider. */
    static long installLength(Intent install) {
        assertEquals("ua.com.evdetra.driver.files", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), install.getData().getLastPathSegment()).length();
    }

    /** The visible texts of a view tree, one per line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void screenshot(Activity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
