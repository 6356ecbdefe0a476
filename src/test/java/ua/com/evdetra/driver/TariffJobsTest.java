package ua.com.evdetra.driver;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ua.com.evdetra.driver.tariffs.TariffBase;
import ua.com.evdetra.driver.tariffs.TariffCombinePayment;
import ua.com.evdetra.driver.tariffs.TariffKilometers;
import ua.com.evdetra.driver.tariffs.TariffMinutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tariffs Start loads from the server, the tariff list and editor, and the manual taximeter. */
public class TariffJobsTest extends TaximeterRun {

    /**
     * Every start replaces the tariffs with the server's: each becomes a combined-payment row with
     * the server's prices (kopecks to hryvnias), slow time after 1 minute under 10 km/h.
     */
    @Test
    public void startLoadsServerTariffs() throws Exception {
        ContentValues local = new ContentValues();
        local.put("NAME", "Свой");
        local.put("TariffType", "MinutesPayment");
        DbHelper.getInstance(app).getWritableDatabase().insertOrThrow("tariffs", null, local);
        run.activities.add(Robolectric.buildActivity(Start.class).setup());
        AppRun.waitFor(() -> count("tariffs", "NAME = ?", "Свой") == 0, 20000);

        JSONArray rows = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8))
                .getJSONArray("tariffs");
        AppRun.waitFor(() -> count("tariffs", null) == rows.length(), 20000);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            TariffBase t = tariff(row.getString("ID"));
            assertTrue(t.Name, t instanceof TariffCombinePayment);
            assertEquals(row.getString("NAME"), t.Name);
            assertEquals(Float.parseFloat(row.getString("KILOMETER")) / 100, t.KilometerCost, 0.001);
            assertEquals(Float.parseFloat(row.getString("STAND")) / 100, t.MinuteCost, 0.001);
            assertEquals(Float.parseFloat(row.getString("MINIMAL")) / 100, t.MinCost, 0.001);
            assertEquals(Float.parseFloat(row.getString("LOAD")) / 100, t.Supply, 0.01);
            assertEquals(10, t.MaxLowSpeed, 0);
            assertEquals(1, t.LowSpeedMinutes, 0);
        }
    }

    /**
     * The list shows each tariff's type; the editor changes a server tariff into kilometres with a
     * differentiated cost: a text whose bands are wrong is marked and not saved, a right one is
     * saved and prices each band's kilometres at its price.
     */
    @Test
    public void editTariffWithKilometreBands() throws Exception {
        TariffsListActivity list = run.launch(fromMenu(R.string.menu_tariffs));
        assertEquals("Город\nКомбинированный (по умолчанию)\n", row(list, "Город"));
        // A window over the list pauses and resumes it without a stop: its rows still show.
        for (ActivityController<?> c : run.activities) if (c.get() == list) c.pause().resume();
        assertEquals("Город\nКомбинированный (по умолчанию)\n", row(list, "Город"));

        for (String bad : new String[]{"5:10;3:8", "0:6;5:10", "5-10", "abc"}) {
            TariffEditActivity editor = edit(list, "Город");
            ((Spinner) editor.findViewById(R.id.spnrTariffType)).setSelection(0);
            setDiffKilometersCost(editor, bad);
            EditText field = (EditText) editor.findViewById(R.id.txtDiffKilometersCost);
            assertTrue(bad, field.getError().length() > 0);
            assertEquals(field.getError().toString(), ShadowToast.getTextOfLatestToast());
            save(editor);
            assertFalse(bad, editor.isFinishing());
            assertEquals(1, count("tariffs", "NAME = 'Город' AND TariffType = 'KmMnPayment'"));
            run.close(editor);
        }

        TariffEditActivity editor = edit(list, "Город");
        ((Spinner) editor.findViewById(R.id.spnrTariffType)).setSelection(0);
        setDiffKilometersCost(editor, "5:10;20:8;0:6");
        assertNull(((EditText) editor.findViewById(R.id.txtDiffKilometersCost)).getError());
        save(editor);
        assertTrue(editor.isFinishing());
        run.close(editor);

        TariffBase t = tariff("1");
        assertTrue(t instanceof TariffKilometers);
        assertTrue(t.IsDiffKilometerCost);
        assertEquals(5 * 10 + 15 * 8 + 5 * 6, t.DiffKmCosts.getCost(25), 0.001);
        run.close(list);
        list = run.launch(fromMenu(R.string.menu_tariffs));
        assertEquals("Город\nПокилометровый (по умолчанию)\n", row(list, "Город"));
    }

    /**
     * With no tariffs the list offers to create one, and the editor saves it with its type; the
     * copy is not the pro version, so with a tariff there "New tariff" opens nothing and says why.
     */
    @Test
    public void newTariffAndOneTariffLimit() throws Exception {
        DbHelper.getInstance(app).getWritableDatabase().delete("tariffs", null, null);
        TariffsListActivity list = run.launch(fromMenu(R.string.menu_tariffs));
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TariffEditActivity editor = run.launch(AppRun.nextActivity(5000));
        ((EditText) editor.findViewById(R.id.txtTariffName)).setText("Почасовой");
        ((Spinner) editor.findViewById(R.id.spnrTariffType)).setSelection(1);
        ((EditText) editor.findViewById(R.id.txtMinuteCost)).setText("3");
        save(editor);
        run.close(editor);
        assertTrue(TariffBase.loadTariff(app, id("Почасовой")) instanceof TariffMinutes);
        assertEquals(3, TariffBase.loadTariff(app, id("Почасовой")).MinuteCost, 0);

        run.close(list);
        list = run.launch(fromMenu(R.string.menu_tariffs));
        assertEquals("Почасовой\nПоминутный\n", row(list, "Почасовой"));
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findMenuItem(list.getString(R.string.NewTariff))).click();
        AppRun.waitFor(() -> true, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(list.getString(R.string.NeedProVersion), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The manual taximeter for a running order the GPS meter does not hold: typed waiting minutes
     * and kilometres at the tariff's prices, the order's ratio, driver's extra and client's bonus;
     * closing stores the order completed with the typed distance and waiting and the shown total.
     */
    @Test
    public void manualTaximeter() throws Exception {
        String fid = orderInWork(new JSONObject().put("fromacc", "250").put("charge", "100").put("ratio", "1000"));
        MTaxometer meter = run.launch(fromMenu(R.string.main_menu_mtaxometer));
        TariffBase t = tariff("1");
        ((EditText) meter.findViewById(R.id.ed_m_taxo_downtime)).setText("5");
        ((EditText) meter.findViewById(R.id.ed_m_taxo_length)).setText("4");
        refresh();

        double sum = t.Supply + 5 * t.MinuteCost + 4 * t.KilometerCost;
        double total = sum * 1.10 + 1.00 - 2.50;
        assertEquals(5 * t.MinuteCost, shown(meter, R.id.tv_m_taxo_downtime_cost), CENT);
        assertEquals(4 * t.KilometerCost, shown(meter, R.id.tv_m_taxo_length_cost), CENT);
        assertEquals(sum * 0.10, shown(meter, R.id.txtMRatioCost), CENT);
        assertEquals(total, shown(meter, R.id.tv_m_taxo_itogo), CENT);

        meter.findViewById(R.id.btn_m_taxo_close_order).performClick();
        assertEquals(Main.class.getName(), AppRun.nextActivity(5000).getComponent().getClassName());
        Cursor c = DbHelper.getInstance(app).getReadableDatabase().query("orders", null, "OrderID = ?",
                new String[]{fid}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("completed", c.getString(c.getColumnIndex("Status")));
        assertEquals(4000, c.getDouble(c.getColumnIndex("length")), 0);
        assertEquals(5 * 60, c.getDouble(c.getColumnIndex("lowSpeedTime")), 0);
        assertEquals(Math.round(total * 100), c.getLong(c.getColumnIndex("RealCost")));
        assertEquals("1", c.getString(c.getColumnIndex("xprice_fixed")));
        c.close();
    }

    /** A tariff the driver priced without kilometres still gives the manual taximeter its total. */
    @Test
    public void manualTaximeterWithoutKilometrePrice() throws Exception {
        TariffsListActivity list = run.launch(fromMenu(R.string.menu_tariffs));
        TariffEditActivity editor = edit(list, "Город");
        ((EditText) editor.findViewById(R.id.txtKilometerCost)).setText("0");
        save(editor);
        run.close(editor);
        run.close(list);
        orderInWork(new JSONObject());
        MTaxometer meter = run.launch(fromMenu(R.string.main_menu_mtaxometer));
        TariffBase t = tariff("1");
        assertEquals(0, t.KilometerCost, 0);
        ((EditText) meter.findViewById(R.id.ed_m_taxo_downtime)).setText("30");
        refresh();
        assertEquals(t.Supply + 30 * t.MinuteCost, shown(meter, R.id.tv_m_taxo_itogo), CENT);
    }

    // ---------------------------------------------------------------- helpers

    /** The list's row of that tariff, as shown. */
    static String row(TariffsListActivity list, String name) throws Exception {
        AppRun.waitFor(() -> list.getListAdapter() != null, 5000);
        ListView lv = list.getListView();
        for (int i = 0; i < lv.getCount(); i++) {
            View v = list.getListAdapter().getView(i, null, lv);
            String shown = AppRun.texts(v);
            if (shown.startsWith(name + "\n")) return shown;
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the tariff in the list: its editor. */
    TariffEditActivity edit(TariffsListActivity list, String name) throws Exception {
        row(list, name);
        ListView lv = list.getListView();
        long id = id(name);
        for (int i = 0; i < lv.getCount(); i++)
            if (list.getListAdapter().getItemId(i) == id) lv.performItemClick(null, i, id);
        return run.launch(AppRun.nextActivity(5000));
    }

    /** The differentiated cost switched on, the text typed and the field left. */
    static void setDiffKilometersCost(TariffEditActivity editor, String text) {
        ToggleButton diff = (ToggleButton) editor.findViewById(R.id.tglbtnDiffKilometersCost);
        if (!diff.isChecked()) diff.performClick();
        EditText field = (EditText) editor.findViewById(R.id.txtDiffKilometersCost);
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    static void save(TariffEditActivity editor) {
        RoboMenu menu = new RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findMenuItem(editor.getString(R.string.Save))).click();
    }

    long id(String name) {
        Cursor c = DbHelper.getInstance(app).getReadableDatabase().query("tariffs", null, "NAME = ?",
                new String[]{name}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex("_id"));
        } finally {
            c.close();
        }
    }
}
