/*
 * Drives Main's preference screen inside a running ServiceRun. A tap on a list row plays the
 * preference click, a colour swatch is picked from the latest dialog, and journal rows are counted
 * straight from the database. The single test records a state (red colour, journal count), backs
 * up, changes both, then restores and checks that the colour preference and the journal table
 * return to the recorded state.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Preferences from Main's menu: the value colour picker, and backup and restore through BackupManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class PreferencesTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a new rule and its own
     * server.
     */
    @Rule
    public final ServiceRun run = new ServiceRun();

    /** Taps the entry at that position of the preference list. */
    static void tap(Preferences p, int position) {
        ListView list = p.getListView();
        // The adapter builds the row view itself, so performItemClick gets the same position, view
        // and id a real tap would deliver; in this test position 0 is the colour picker, 1 backup
        // and 2 restore.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Picks the swatch at that index (4 a row) in the colour picker that shows. */
    static void pick(int index) {
        // The content frame's first child is the grid, and its children are rows of four swatches:
        // index 7 is row 1, column 3, and index 5 is row 1, column 1.
        ViewGroup grid = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) grid.getChildAt(index / 4)).getChildAt(index % 4).performClick();
    }

    static int journalRows() {
        // Counts with a raw count(*) on the journal table of DbHelper's instance, so rows written
        // through AppPrefs are seen.
        Cursor c = DbHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("select count(*) from journal", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void colourPickerAndBackupRestore() throws Exception {
        Main main = run.start("101").main;
        Preferences prefs = MenuScreensTest.openFromMenu(main, R.string.main_menu_preferences);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(prefs);
        tap(prefs, 0);
        pick(7);                                                     // red
        // The colour is stored as the decimal string of the signed ARGB int: 0xFFFF0000 reads as
        // -65536.
        assertEquals("-65536", settings.getString("ValuesColorPref", null));
        // Picking a swatch also closes the picker dialog.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // Taken before the backup, so the restore can be checked against the count the backup saw.
        int rows = journalRows();
        tap(prefs, 1);                                               // backup
        // Only the start of the toast is compared, so any text after the backup message is
        // allowed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(prefs.getString(R.string.backup_done)));
        tap(prefs, 0);
        pick(5);                                                     // blue
        // String.valueOf(0xFF0000FF) gives -16776961, the same signed-int form as the red value.
        assertEquals(String.valueOf(0xFF0000FF), settings.getString("ValuesColorPref", null));
        // A journal row added after the backup gives the restore something to remove.
        AppPrefs.addItemJournal(prefs, "message", "после копии", "");
        assertEquals(rows + 1, journalRows());

        tap(prefs, 2);                                               // restore
        assertEquals(prefs.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
        // Both the preference and the journal table return to their state at backup time: red
        // again, and the row added afterwards gone.
        assertEquals("-65536", settings.getString("ValuesColorPref", null));
        assertEquals(rows, journalRows());
    }
}
