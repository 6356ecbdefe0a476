/*
 * Builds Start against a freshly started StandIn server and checks that its first new screen is
 * CreateKey. It then launches that screen, saves a 480x800 screenshot to target/start.png and
 * prints the screen's title and visible texts. The server is stopped in finally, so it does not
 * outlive a failing assertion.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandIn;

import static org.junit.Assert.assertEquals;

/** The README's start command: Start against the stand-in, on a first start, ends in CreateKey. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void firstStartShowsCreateKey() throws Exception {
        StandIn server = AppRun.startServer();
        try {
            Robolectric.buildActivity(Start.class).setup();
            // Start's follow-up activity must arrive in the application's started-activity queue
            // within 20 s of looper time pumped by waitFor.
            Intent next = AppRun.nextActivity(20000);
            assertEquals(CreateKey.class.getName(), next.getComponent().getClassName());
            Activity shown = AppRun.launch(next);
            File png = new File("target/start.png");
            AppRun.screenshot(shown, png);
            System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
            System.out.println(AppRun.texts(shown.getWindow().getDecorView()));
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
