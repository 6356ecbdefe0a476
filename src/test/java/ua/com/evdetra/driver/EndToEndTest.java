package ua.com.evdetra.driver;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: a registration in CreateKey, a start-up into Main and an order on the air in Main's list, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EndToEndTest {

    @Test
    public void registrationStartUpAndOrderOnTheAir() throws Exception {
        ServiceRun.resetStatics();
        StandIn server = AppRun.startServer();
        ActivityController<Main> main = null;
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Start goes on to Main once background location is allowed. Fine location stays off: the service's
            // GpsStatus listener (fine for the app's target SDK 29) is refused by Robolectric's SDK 35 shadow.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            Robolectric.buildActivity(Start.class).setup();
            final CreateKey createKey = AppRun.launch(ServiceRun.nextActivity(20000));
            ServiceRun.waitFor(() -> ((EditText) createKey.findViewById(R.id.ed_url_address)).length() > 0, 20000);
            ((EditText) createKey.findViewById(R.id.create_uuid_key_et)).setText(server.key("101"));
            createKey.findViewById(R.id.create_key_button_create_key).performClick();

            Intent start = ServiceRun.nextActivity(20000);
            assertEquals(Start.class.getName(), start.getComponent().getClassName());
            AppRun.launch(start);
            final Dialog[] driver = new Dialog[1];
            ServiceRun.waitFor(() -> (driver[0] = ShadowDialog.getLatestDialog()) != null && driver[0].isShowing()
                    && driver[0].findViewById(R.id.btnConfirmOk) != null, 20000);
            driver[0].findViewById(R.id.btnConfirmOk).performClick();

            Intent toMain = ServiceRun.nextActivity(20000);
            assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
            MainJobsTest.runService(GpsTaxiService.class);
            main = Robolectric.buildActivity(Main.class, toMain).setup();
            final Main m = main.get();
            final String fid = server.addOrder();
            final ListView lv = (ListView) m.findViewById(R.id.lv_main_orders);
            ServiceRun.waitFor(() -> lv.getCount() == 1 && fid.equals(((MyAdapter) lv.getAdapter()).getNumber(0)), 30000);
        } finally {
            if (main != null) main.pause().stop().destroy();
            ServiceRun.stopServiceThreads();
            server.stop();
        }
    }
}
