/*
 * Opens the journal, the order history with its receipt, and the report from Main's menu under
 * Robolectric. The StandIn server is seeded before sign-in, so the app's service fetches that data
 * when it starts. openFromMenu, row, waitText and make are shared helpers, and MenuPagesTest also
 * uses openFromMenu. order() reads the app's local orders table directly, so a test can wait for
 * status changes the service makes in the background. Labels and lists fill asynchronously, so
 * every check waits on a label's text before it reads anything else.
 */
package ua.com.evdetra.driver;

import android.content.Intent;
import android.widget.ListView;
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

/** Journal, order history and receipt, and report, opened from Main's menu, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class MenuScreensTest {
    /**
     * The rule owns the server, and the fields below read run.server while they are initialised,
     * so the rule must be declared first.
     */
    @Rule
    public final ServiceRun run = new ServiceRun();
    final StandIn server = run.server;
    final String key = server.key("101");
    Main main;

    /** Main's menu entry (the menu dialog's button with that text) and the screen it opens. */
    static <T extends android.app.Activity> T openFromMenu(Main main, int textId) throws Exception {
        // ServiceRun.fromMenu clicks the menu button with that text and waits up to 20 s for the
        // started intent. AppRun.launch then builds the activity, and its type comes from the
        // caller's variable.
        return AppRun.launch(ServiceRun.fromMenu(main, textId, 20000));
    }

    /** Signs driver 101 in as on a phone and returns Main. */
    Main start() throws Exception {
        return run.start("101").main;
    }

    /** The texts of a list's row. */
    static String row(ListView lv, int i) {
        // Passing a null convertView makes the adapter build a fresh row, so the result does not
        // depend on which rows the list has laid out.
        return AppRun.texts(lv.getAdapter().getView(i, null, lv));
    }

    static void waitText(final TextView tv, final String text) throws Exception {
        // Polls for up to 10 s until the label equals the text exactly.
        AppRun.waitFor(() -> tv.getText().toString().equals(text), 10000);
    }

    @Test
    public void journalPagesAndTabs() throws Exception {
        // The 31 messages, the start-up entry and one top-up make 33 rows. That is three more than
        // a page of 30, so paging gets exercised.
        for (int i = 1; i <= 31; i++) server.addMessage(key, "Сообщение " + i);
        // A top-up of 10000 appears in the journal as 100.0грн.
        server.topUp(key, 10000);
        main = start();
        // The service fetches them into the journal: the start-up entry, 31 messages and one top-up.
        AppRun.waitFor(() -> PreferencesTest.journalRows() == 33, 30000);
        Journal journal = openFromMenu(main, R.string.menu_journal);
        TextView count = (TextView) journal.findViewById(R.id.tv_orders_itog);
        // The label reads first-last(total), so page one shows rows 1-30 of 33.
        waitText(count, "1-30(33)");
        ListView list = journal.getListView();
        assertTrue(row(list, 0), row(list, 0).contains("(+) Изменение баланса: пополнение 100.0грн."));
        // Next shows rows 31-33. The start-up entry is last and the top-up first, so rows run
        // newest first.
        journal.findViewById(R.id.btnNext).performClick();
        waitText(count, "31-33(33)");
        assertTrue(row(list, 2), row(list, 2).endsWith("Запуск приложения\n"));

        // The payment tab keeps only the single top-up.
        journal.findViewById(R.id.btnPayment).performClick();
        waitText(count, "1-1(1)");
        assertTrue(row(list, 0), row(list, 0).contains("(+) Изменение баланса: пополнение 100.0грн."));

        // The messages tab keeps the 31 messages, with the newest one first.
        journal.findViewById(R.id.btnMessages).performClick();
        waitText(count, "1-30(31)");
        assertTrue(row(list, 0), row(list, 0).endsWith("Сообщение 31\n"));
        // Tapping the row-count label returns to all 33 rows.
        journal.findViewById(R.id.la_row_count).performClick();
        waitText(count, "1-30(33)");

        journal.onBackPressed();
        assertEquals(Main.class.getName(), AppRun.nextActivity(1000).getComponent().getClassName());
    }

    /** A column of the app's local order row. */
    static String order(String fid, String column) {
        android.database.Cursor c = DbHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("orders", new String[]{column}, "OrderID=?", new String[]{fid}, null, null, null);
        // Returns null when there is no row yet, so callers can poll until the service writes the
        // order.
        String r = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return r;
    }

    @Test
    public void ordersHistoryAndReceipt() throws Exception {
        main = start();
        // An order of the driver's, taken into work (MyOrder's "in work" sets the row running) and
        // closed by hand in the manual taximeter, which Main's menu offers for it: 5 km.
        String fid = server.addOrder();
        server.assign(fid, key);
        AppRun.waitFor(() -> "active".equals(order(fid, "Status")), 20000);
        // The order must be running for the menu to open the manual taximeter, and the test sets
        // that status directly.
        AppPrefs.changeOrderStatus(main, "running", fid);
        MTaxometer taximeter = openFromMenu(main, R.string.main_menu_mtaxometer);
        ((TextView) taximeter.findViewById(R.id.ed_m_taxo_length)).setText("5");
        // For 5 km the total shows 80.00. The history and the receipt below repeat this sum.
        waitText((TextView) taximeter.findViewById(R.id.tv_m_taxo_itogo), "80.00");
        taximeter.findViewById(R.id.btn_m_taxo_close_order).performClick();
        main = AppRun.launch(AppRun.nextActivity(1000));
        // The service uploads it (closed) and books the commission the server charges for it.
        AppRun.waitFor(() -> "closed".equals(order(fid, "Status")) && order(fid, "fpay_from_driver") != null, 30000);

        // The service has uploaded the closed order and booked its commission by now, so the
        // history already includes it.
        OrdersActivity history = openFromMenu(main, R.string.menu_pay_history);
        TextView totals = (TextView) history.findViewById(R.id.tv_orders_itog);
        AppRun.waitFor(() -> totals.length() > 0, 5000);
        // The totals cover the one closed order: a sum of 80.00, a commission of 8 and 5.00 km.
        assertEquals("Заказов: 1;   Сумма: 80.00 грн.;   Комиссия: 8 грн.;   Пробег: 5.00 км.;   Ожидание: 0 мин.;", totals.getText().toString());
        String row = row(history.getListView(), 0);
        assertTrue(row, row.contains("Комиссия: 8.0 грн.") && row.contains("Город / 5.00км. / 0мин. /") && row.endsWith("итого 80.00грн.\n"));
        // Prev moves to the previous period, which is empty. Next returns to the current period
        // and its single order.
        history.findViewById(R.id.btnPrev).performClick();
        AppRun.waitFor(() -> totals.getText().toString().startsWith("Заказов: 0;"), 5000);
        history.findViewById(R.id.btnNext).performClick();
        AppRun.waitFor(() -> totals.getText().toString().startsWith("Заказов: 1;"), 5000);

        // Clicks row 0 with no view, passing the adapter's id. The resulting intent must carry the
        // order id as the order extra.
        history.getListView().performItemClick(null, 0, history.getListView().getAdapter().getItemId(0));
        Intent toReceipt = AppRun.nextActivity(1000);
        assertEquals(fid, toReceipt.getStringExtra("order"));
        OrderReceiptActivity receipt = AppRun.launch(toReceipt);
        String shown = AppRun.texts(receipt.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Расстояние\n5.00\n50.00\nСтоимость по тарифу\n80.0\n") && shown.contains("ИТОГО\n80.00\n"));
        // Back from the receipt returns to the history, not to Main.
        receipt.onBackPressed();
        assertEquals(OrdersActivity.class.getName(), AppRun.nextActivity(1000).getComponent().getClassName());
    }

    /** Clicks Report's button and returns the totals line once the answer is shown. */
    static String make(Report report, int button) throws Exception {
        final android.widget.Button make = (android.widget.Button) report.findViewById(R.id.btn_make_report);
        report.findViewById(button).performClick();
        // Waits up to 10 s for btn_make_report to be enabled again, which marks the answer as
        // shown.
        AppRun.waitFor(() -> make.isEnabled(), 10000);
        return ((TextView) report.findViewById(R.id.tv_itog_report)).getText().toString();
    }

    @Test
    public void reportEarningsAndPayments() throws Exception {
        // The operator closes an order of the driver's (10 % commission on 84.46 грн) and tops the account up.
        String fid = server.addOrder();
        server.assign(fid, key);
        server.close(fid, "200");
        server.topUp(key, 10000);
        main = start();
        Report report = openFromMenu(main, R.string.menu_report);
        TextView period = (TextView) report.findViewById(R.id.tv_date_report);
        TextView data = (TextView) report.findViewById(R.id.tv_data_report);
        String one = "Своя база: 1; Чужая база: 0; Бордюр: 0; Ложные: 0; Пробег: 5.45км.;  Ожидание: 0.0мин.;  Комиссия: 8.45грн.;  Итого: 84.46грн.";

        // Day mode shows one dd.mm.yyyy date, week mode shows a range, and month mode starts on
        // the 1st.
        assertTrue(period.getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertEquals(one, make(report, R.id.btn_make_report));
        assertTrue(data.getText().toString(), data.getText().toString().contains("-8.45 Списание (Статус - Выполнен)")
                && data.getText().toString().contains("Адрес: СОБОРНАЯ 1") && data.getText().toString().contains("Итого: 84.46грн."));
        report.findViewById(R.id.rbt_week).performClick();
        assertTrue(period.getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} - \\d\\d\\.\\d\\d\\.\\d{4}"));
        assertEquals(one, make(report, R.id.btn_make_report));
        report.findViewById(R.id.rbt_month).performClick();
        assertTrue(period.getText().toString().startsWith("01."));
        assertEquals(one, make(report, R.id.btn_make_report));
        // btn_left moves to the previous month, which has no orders.
        report.findViewById(R.id.btn_left).performClick();
        assertTrue(make(report, R.id.btn_make_report).startsWith("Своя база: 0;"));

        // Worked through: 500.00 - 8.45 = 491.55, then 491.55 + 100.00 = 591.55. The pattern
        // requires both operations in that order.
        assertEquals("Текущий баланс: 591.55 грн.", make(report, R.id.btn_make_pays));
        String pays = data.getText().toString();
        assertTrue(pays, pays.matches("(?s).*остаток до операции: 491.55 грн.\nпополнение сумма: 100.00 грн.\nпополнение\n"
                + ".*остаток до операции: 500.00 грн.\nсписание сумма: -8.45 грн.\nза заказ\n.*"));
        report.onBackPressed();
        assertEquals(Main.class.getName(), AppRun.nextActivity(1000).getComponent().getClassName());
    }

    @Test
    public void reportWithoutServerClosesItsWait() throws Exception {
        Report report = openFromMenu(start(), R.string.menu_report);
        // With the server stopped, each request must show connection_error and must not leave its
        // wait dialog showing.
        server.stop();
        assertEquals(report.getString(R.string.connection_error), make(report, R.id.btn_make_report));
        assertEquals(report.getString(R.string.connection_error), make(report, R.id.btn_make_pays));
        assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
