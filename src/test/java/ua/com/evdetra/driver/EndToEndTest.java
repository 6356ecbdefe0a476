/*
 * Runs the whole path once. run.start("101") registers the driver and signs him in up to Main;
 * then an order added on the server must appear within 30 s as the only row of Main's list,
 * matched by its number.
 */
package ua.com.evdetra.driver;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A registration in CreateKey, a start-up into Main and an order on the air in Main's list, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class EndToEndTest {
    @Rule
    public final ServiceRun run = new ServiceRun();

    @Test
    public void registrationStartUpAndOrderOnTheAir() throws Exception {
        run.start("101");
        final String fid = run.server.addOrder();
        final ListView lv = (ListView) run.main.findViewById(R.id.lv_main_orders);
        AppRun.waitFor(() -> lv.getCount() == 1 && fid.equals(((MyAdapter) lv.getAdapter()).getNumber(0)), 30000);
    }
}
