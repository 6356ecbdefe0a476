/*
 * Tests the key screen CreateKey against ServiceRun's server. The connection spinner fills from
 * the server list, and a known key is saved to driver_card and leads on to Start. An unknown or
 * empty key, or an unreachable server, shows a connection error. The registration and exit buttons
 * open a page or finish the screen. Each test builds a fresh CreateKey, and open waits for the
 * spinner's adapter because the list only arrives after the server answers.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J2: entering the key on CreateKey (reached from Start on a first start, see AppStartTest). */
@RunWith(RobolectricTestRunner.class)
public class CreateKeyTest {

    @Rule
    public final ServiceRun run = new ServiceRun();
    final StandIn server = run.server;
    CreateKey screen;

    /**
     * Builds and resumes CreateKey, then blocks up to 20 s until the spinner has an adapter, which
     * marks the server list as loaded; every test that needs the list calls this first.
     */
    void open() throws Exception {
        screen = Robolectric.buildActivity(CreateKey.class).setup().get();
        AppRun.waitFor(() -> ((Spinner) screen.findViewById(R.id.spnr_connection_param)).getAdapter() != null, 20000);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void serverListFillsSpinnerAndSelectedEntryFillsAddress() throws Exception {
        open();
        Spinner spinner = (Spinner) screen.findViewById(R.id.spnr_connection_param);
        String name = StartJobsTest.data().getString("server_name");
        // The server offers one entry, so the spinner has one row, and selecting it fills the
        // address and port fields from it; the expected port is HTTP_PORTS[1], not the first port
        // in that array.
        assertEquals(1, spinner.getCount());
        assertEquals(name, ((TextView) spinner.getSelectedView()).getText().toString());
        assertEquals(StandIn.HOST, text(R.id.ed_url_address));
        assertEquals(String.valueOf(StandIn.HTTP_PORTS[1]), text(R.id.ed_url_port));
    }

    @Test
    public void keyTheServerHoldsIsStoredAndStartOpens() throws Exception {
        open();
        SQLiteDatabase db = DbHelper.getInstance(screen).getWritableDatabase();
        // An extra urls row is added before the key is sent so its removal can be seen: after a
        // good key only one urls row remains, and it is the one selected in the spinner.
        ContentValues other = new ContentValues();
        other.put("url_id", "2");
        other.put("url_name", "other");
        db.insert("urls", null, other);
        String key = server.key("101");
        ((EditText) screen.findViewById(R.id.create_uuid_key_et)).setText(key);
        screen.findViewById(R.id.create_key_button_create_key).performClick();

        Intent next = AppRun.nextActivity(20000);
        assertEquals(Start.class.getName(), next.getComponent().getClassName());
        Cursor c = db.query("driver_card", new String[]{"uuid_key"}, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The key is stored upper-cased in dashed UUID form. Removing the dashes must give back
        // the typed key in upper case, and the stored value is 36 characters long.
        assertEquals(key.toUpperCase(), c.getString(0).replace("-", ""));
        assertEquals(36, c.getString(0).length());
        c.close();
        c = db.query("urls", new String[]{"_id"}, null, null, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(((Spinner) screen.findViewById(R.id.spnr_connection_param)).getSelectedItemId(), c.getLong(0));
        c.close();
    }

    @Test
    public void unknownKeyOrEmptyFieldShowsConnectionError() throws Exception {
        open();
        // Reversing a real key gives a key of the same length that the server does not hold; the
        // next line checks this, so the test cannot pass by chance.
        String unknown = new StringBuilder(server.key("101")).reverse().toString();
        assertFalse(server.keys().contains(unknown));
        // An unknown key and an empty field take the same path. Each shows the check_internet_2
        // dialog, whose text begins with connection_error, and the dialog is closed with OK before
        // the next try.
        for (String typed : new String[]{unknown, ""}) {
            ((EditText) screen.findViewById(R.id.create_uuid_key_et)).setText(typed);
            screen.findViewById(R.id.create_key_button_create_key).performClick();
            AppRun.waitFor(() -> StartJobsTest.showing(screen.getString(R.string.check_internet_2)) != null, 20000);
            Dialog shown = StartJobsTest.showing(screen.getString(R.string.check_internet_2));
            assertTrue(StartJobsTest.texts(shown).startsWith(screen.getString(R.string.connection_error)));
            shown.findViewById(R.id.btnConfirmOk).performClick();
        }
        // Neither try may write a driver_card row, and the server's request log must show that the
        // login call reached it.
        Cursor c = DbHelper.getInstance(screen).getReadableDatabase().query("driver_card", null, null, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertTrue(server.requests().contains("15448 POST /api/index.php/t6 do_login"));
    }

    @Test
    public void noServerShowsConnectionErrorAndOkCloses() throws Exception {
        // The server is stopped before the screen is built, so the first request fails. The dialog
        // here is check_internet, not check_internet_2, and its OK finishes the screen.
        server.stop();
        screen = Robolectric.buildActivity(CreateKey.class).setup().get();
        AppRun.waitFor(() -> StartJobsTest.showing(screen.getString(R.string.check_internet)) != null, 20000);
        Dialog shown = StartJobsTest.showing(screen.getString(R.string.check_internet));
        assertTrue(StartJobsTest.texts(shown).startsWith(screen.getString(R.string.connection_error)));
        shown.findViewById(R.id.btnConfirmOk).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registrationOpensItsPageAndExitCloses() throws Exception {
        open();
        screen.findViewById(R.id.create_key_registration).performClick();
        // The registration button starts an ACTION_VIEW intent for HOST with the path /driver.php,
        // taken from the application's queue of started activities.
        Intent page = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(StandIn.HOST, page.getData().getHost());
        assertEquals("/driver.php", page.getData().getPath());
        screen.findViewById(R.id.create_key_button_exit).performClick();
        assertTrue(screen.isFinishing());
    }
}
