package ua.com.evdetra.driver;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, help, drivers map, canteen code and POI, opened from Main as the app opens them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class MenuPagesTest {
    @Rule
    public final ServiceRun run = new ServiceRun();
    /**
     * Field initialisers run in textual order, so this must stay below run; above it, run would
     * still be null here.
     */
    final StandIn server = run.server;
    final String key = server.key("101");
    Main main;

    /** Signs driver 101 in as on a phone and returns Main. */
    Main start() throws Exception {
        // start runs the whole sign-in sequence, and its main field holds the resumed Main.
        return run.start("101").main;
    }

    @Test
    public void settings() throws Exception {
        main = start();
        Settings settings = MenuScreensTest.openFromMenu(main, R.string.menu_settings);
        ((TextView) settings.findViewById(R.id.editFSize)).setText("30");
        // Unticking the new-order sound opens the ringtone picker; leaving it without a choice mutes the sound.
        settings.findViewById(R.id.checkBoxPlaySoundNewOrders).performClick();
        // The untick starts the ringtone picker for a result, and this takes that request's
        // intent.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(settings.getString(R.string.mute), ((TextView) settings.findViewById(R.id.tv_sound_title)).getText().toString());
        settings.findViewById(R.id.checkBoxPlaySoundNearOrders).performClick();
        // The near-orders title is checked right after the click, with no picker result fed back.
        assertEquals(settings.getString(R.string.standart_sound), ((TextView) settings.findViewById(R.id.tv_sound_title2)).getText().toString());
        settings.findViewById(R.id.checkBoxShowPopUp).performClick();
        settings.findViewById(R.id.checkBoxShowLounchPanel).performClick();
        // Other stopped services are passed over until the one for OverlayService, which unticking
        // the launch panel stops.
        Intent stopped;
        do stopped = shadowOf(settings).getNextStoppedService();
        while (!stopped.getComponent().getClassName().equals(OverlayService.class.getName()));
        settings.findViewById(R.id.checkBoxOptDay).performClick();
        while (shadowOf(settings).getNextStartedActivity() != null) ;   // the ringtone picker, started before

        settings.findViewById(R.id.btn_navi_methods).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_google).performClick();
        // Google Maps: the apk comes from the stand-in and goes to the package installer.
        Intent install = AppRun.nextActivity(10000);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("taxi1544.apk", install.getData().getLastPathSegment());
        assertEquals(new java.io.File("stubs/data.json").length(), AppRun.installLength(install));

        settings.onBackPressed();
        // Launching through AppRun puts this Main under the current ServiceRun, so it is destroyed
        // after the test.
        main = AppRun.launch(AppRun.nextActivity(1000));
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
        // Each default is the opposite of the expected value, so a key that was never saved fails
        // the check.
        assertTrue(!prefs.getBoolean("play_sound_new_orders", true) && prefs.getBoolean("play_sound_near_orders", false)
                && !prefs.getBoolean("show_lounch_panel", true) && prefs.getBoolean("option_day", false));
        // The font size typed into editFSize is read back by the newly created Main.
        assertEquals(30, main.prefSize);
        assertTrue(AppPrefs.showPopup);
    }

    /** The page a WebView of the screen loads: its address must be this machine's, and the stand-in's answer. */
    static String page(android.app.Activity screen) throws Exception {
        // The shadow WebView only records the address it was given, so the page is fetched here
        // directly.
        String url = shadowOf((android.webkit.WebView) screen.findViewById(R.id.webHelp)).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1[:/].*"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static void backToMain(android.app.Activity screen) throws Exception {
        screen.onBackPressed();
        // Back must start Main within one second, or nextActivity fails with a timeout.
        assertEquals(Main.class.getName(), AppRun.nextActivity(1000).getComponent().getClassName());
    }

    @Test
    public void help() throws Exception {
        Help help = MenuScreensTest.openFromMenu(start(), R.string.menu_help);
        assertTrue(page(help).contains("<h2>Помощь</h2>"));
        backToMain(help);
    }

    @Test
    public void driversMap() throws Exception {
        DriversMap map = MenuScreensTest.openFromMenu(start(), R.string.menu_drivers_map);
        String page = page(map);
        assertTrue(page, page.contains("<h2>Карта водителей</h2><p>Центр: 46.97246, 31.98395</p>"));
        backToMain(map);
    }

    /** The key used on another device while the map is open: the service's session check closes the map to StopApp. */
    @Test
    public void driversMapExitsWhenTheKeyIsUsedElsewhere() throws Exception {
        main = start();
        DriversMap map = MenuScreensTest.openFromMenu(main, R.string.menu_drivers_map);
        run.close(main);   // Main finished when it opened the map
        server.setDevice(key, "another-device");
        // Intents for other screens are skipped; the session check may take up to 30 s to run.
        Intent stop = AppRun.nextActivity(StopApp.class, 30000);
        assertTrue(stop.getStringExtra("message").contains("другом устройстве"));
        assertTrue(map.isFinishing());
    }

    @Test
    public void canteenCode() throws Exception {
        main = start();
        // The canteen screen opens from a button on Main itself, not from the menu.
        main.findViewById(R.id.btn_main_cafe).performClick();
        CafeCode cafe = AppRun.launch(AppRun.nextActivity(1000));
        String page = page(cafe);
        assertTrue(page, page.contains("<p>Позывной: 101</p>"));
        backToMain(cafe);
    }

    static String latestDialog() {
        // Texts come one per line, so startsWith compares the dialog's title line and then its
        // message.
        return AppRun.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void poi() throws Exception {
        Poi poi = MenuScreensTest.openFromMenu(start(), R.string.main_menu_poi);
        // Waits up to 5 s for Poi to bind the service.
        AppRun.waitFor(() -> poi.mBoundService != null, 5000);
        poi.btnSendPoi(null);
        // The dialog text is the assertion message, so a failure shows what the dialog actually
        // said.
        assertTrue(latestDialog(), latestDialog().startsWith("Ошибка отправки POI\nНет сигнала, возможно отключен GPS"));
        // A fix with four satellites: the screen shows the point and asks for its description.
        fix(poi);
        assertEquals("31.99468", ((TextView) poi.findViewById(R.id.tv_lon_poi)).getText().toString());
        poi.btnSendPoi(null);
        assertTrue(latestDialog(), latestDialog().startsWith("Ошибка отправки POI\nОписание точки должно быть заполнено."));
        poi.onBackPressed();
        // Back on Poi starts nothing; only the close button leads to Main.
        assertEquals(null, shadowOf(poi).getNextStartedActivity());
        poi.btnClosePoi(null);
        assertEquals(Main.class.getName(), AppRun.nextActivity(1000).getComponent().getClassName());
    }

    /** A fix with four satellites, once Poi shows it. */
    void fix(Poi poi) throws Exception {
        // The fix has 5 m accuracy and current wall and elapsed times, and goes to the shadow of
        // the service's location manager.
        run.location().simulateLocation(ServiceRun.fix(46.97501, 31.99468));
        android.location.GnssStatus.Builder sats = new android.location.GnssStatus.Builder();
        // Satellites 1 to 4, each at 30 dB-Hz, elevation 45 and azimuth 90, all marked as used in
        // the fix.
        for (int i = 1; i <= 4; i++) sats.addSatellite(android.location.GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        run.location().simulateGnssStatus(sats.build());
        // The fix is only known to have arrived once Poi displays its latitude.
        AppRun.waitFor(() -> ((TextView) poi.findViewById(R.id.tv_lat_poi)).getText().toString().equals("46.97501"), 10000);
    }

    @Test
    public void poiSendsThePointToTheServer() throws Exception {
        Poi poi = MenuScreensTest.openFromMenu(start(), R.string.main_menu_poi);
        AppRun.waitFor(() -> poi.mBoundService != null, 5000);
        fix(poi);
        ((TextView) poi.findViewById(R.id.ed_poi_description)).setText("Заправка");
        poi.btnSendPoi(null);
        // Sending happens in the background, so the test waits up to 10 s for the success dialog.
        AppRun.waitFor(() -> latestDialog().startsWith("Отправки POI\nНовая точка POI (Заправка) успешно отправлена на сервер."), 10000);
        org.json.JSONObject p = server.driver(key).getJSONArray("_poi").getJSONObject(0);
        assertEquals("46.97501 31.99468 Заправка", p.getString("lat") + " " + p.getString("lon") + " " + p.getString("text"));
    }

    @Test
    public void navigatorDownloadWithoutServerClosesItsProgress() throws Exception {
        Settings settings = MenuScreensTest.openFromMenu(start(), R.string.menu_settings);
        server.stop();
        settings.findViewById(R.id.btn_navi_methods).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_google).performClick();
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        // The progress dialog must close by itself within 10 s once the download fails.
        AppRun.waitFor(() -> !progress.isShowing(), 10000);
    }
}
