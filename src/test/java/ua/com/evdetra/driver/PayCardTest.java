/*
 * Tests the card payment screens against the server, which links a card when its page is opened
 * and declines top-ups. Intents the screens start for a browser are fetched here over HTTP, so
 * fetching the page is what links the card on the server. Dialogs are read as Robolectric's latest
 * one. restart replays sign-in through Start to get a new Main after PayCard has finished. Steps
 * wait on both the server's driver record and the screen, since the app updates them
 * asynchronously.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;
import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Card payments (PayCard from Main's menu, PayCardPondy) against the stand-in; its card processor declines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class PayCardTest {
    /**
     * Fresh rule per test; server and key below are read from it at construction.
     */
    @Rule
    public final ServiceRun run = new ServiceRun();
    final StandIn server = run.server;
    /**
     * Driver 101's key, used to read that driver's record from the server.
     */
    final String key = server.key("101");

    /** The page a browser opens for the intent: its address is this machine's, and the stand-in's answer. */
    static String browse(Intent view) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getDataString();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1[:/].*"));
        // The page is requested as a browser would; its body is read whole, decoded as UTF-8 and
        // returned, and try-with-resources closes the stream.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static Dialog dialog() {
        // The latest dialog may already be dismissed, so callers check isShowing where it matters.
        return ShadowDialog.getLatestDialog();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The driver opens the app again: Start signs in with the stored key, its driver dialog's OK opens Main. */
    static Main restart() throws Exception {
        // A new Start activity signs in with the stored key; its dialog is matched by title text
        // and then confirmed.
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        AppRun.waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.txtConfirmTitle) != null
                && ((TextView) dialog().findViewById(R.id.txtConfirmTitle)).getText().toString().equals(start.getString(R.string.start_dialog_title)), 20000);
        dialog().findViewById(R.id.btnConfirmOk).performClick();
        // The activity started next, within 20 s, is launched and returned as Main.
        return AppRun.launch(AppRun.nextActivity(20000));
    }

    @Test
    public void payCardLinkSwitchTopUpAndDelete() throws Exception {
        Main main = run.start("101").main;
        PayCard pay = MenuScreensTest.openFromMenu(main, R.string.menu_pay_card);
        // Opening PayCard sets AppPrefs.FLAG_EXIT.
        assertTrue(AppPrefs.FLAG_EXIT);
        Button payButton = (Button) pay.findViewById(R.id.btn_pay_card);
        assertEquals(pay.getString(R.string.add_card), payButton.getText().toString());
        // With no card, the message shows the balance, 500 грн.
        assertTrue(text(pay, R.id.tv_stop_app_message).contains("Текущий баланс: 500 грн."));

        // No card yet: the number is asked for (16 digits at least) and the stand-in's page links it.
        payButton.performClick();
        Dialog add = dialog();
        ((TextView) add.findViewById(R.id.ed_card_number)).setText("411111111111");
        // Twelve digits are refused and the dialog stays open; sixteen are accepted.
        add.findViewById(R.id.bt_add_card_save).performClick();
        assertTrue(add.isShowing());
        ((TextView) add.findViewById(R.id.ed_card_number)).setText("4111111111111111");
        add.findViewById(R.id.bt_add_card_save).performClick();
        // Saving starts a browser intent within 1 s; fetching it links the card, the page names
        // the masked card and the call sign, and PayCard finishes.
        String page = browse(AppRun.nextActivity(1000));
        assertTrue(page, page.contains("VISA *1111 привязана к позывному 101."));
        assertTrue(pay.isFinishing());

        // Back in the app: the card, paid from the deposit; switching to "from the card" is stored by the server.
        PayCard pay2 = MenuScreensTest.openFromMenu(restart(), R.string.menu_pay_card);
        // PayCard has finished, so it is opened again from the fresh Main that restart returns.
        Button payButton2 = (Button) pay2.findViewById(R.id.btn_pay_card);
        RadioButton fromCard = (RadioButton) pay2.findViewById(R.id.rb_credit_card);
        // Deposit is the selected source at first, and the button offers a deposit.
        AppRun.waitFor(() -> ((RadioButton) pay2.findViewById(R.id.rb_deposit_taxi)).isChecked(), 10000);
        assertEquals(pay2.getString(R.string.deposit_card), payButton2.getText().toString());
        assertTrue(text(pay2, R.id.tv_stop_app_message).startsWith("VISA *1111\n"));
        fromCard.performClick();
        // Choosing the card reaches the server first (_compensation 1) and is then stored in the
        // local card parameters.
        AppRun.waitFor(() -> "1".equals(server.driver(key).getString("_compensation")), 10000);
        AppRun.waitFor(() -> fromCard.isChecked() && "1".equals(AppPrefs.getCardParam(pay2).getCompensation()), 10000);

        // Top-up of 100 грн plus the 3 % the server asks: the card processor declines it.
        payButton2.performClick();
        Dialog sum = dialog();
        ((TextView) sum.findViewById(R.id.ed_input_summ_order)).setText("100");
        // 100 with a 3 % commission adds 3.00, which the confirmation shows with the masked card.
        sum.findViewById(R.id.bt_input_summ_order_save).performClick();
        // Waits until the sum dialog has been replaced by the confirmation.
        AppRun.waitFor(() -> dialog() != sum, 10000);
        Dialog confirm = dialog();
        String asked = AppRun.texts(confirm.getWindow().getDecorView());
        assertTrue(asked, asked.contains("VISA *1111") && asked.contains("100 грн. + (3% комиссии)\n3.00 грн.\n"));
        confirm.findViewById(R.id.btnConfirmOk).performClick();
        // After OK, the refusal appears as a new dialog with the card_1108 message.
        AppRun.waitFor(() -> dialog().findViewById(R.id.txt_confirm_message) != null && dialog() != confirm
                && dialog().isShowing() && ((TextView) dialog().findViewById(R.id.txt_confirm_message)).getText().toString()
                .equals(pay2.getString(R.string.card_1108)), 10000);
        // The server still holds 50000, the balance the screen showed as 500 грн, so nothing was
        // credited.
        assertEquals("50000", server.driver(key).getString("balance"));

        // Deleting the card: the server forgets it and the screen offers to add one.
        pay2.findViewById(R.id.btn_remove_card).performClick();
        dialog().findViewById(R.id.btnConfirmOk).performClick();
        // Removal is complete once the server record has no _card and the local rec token is
        // empty.
        AppRun.waitFor(() -> !server.driver(key).has("_card") && AppPrefs.getCardParam(pay2).getRecToken().isEmpty(), 10000);
        assertEquals(pay2.getString(R.string.add_card), payButton2.getText().toString());
    }

    @Test
    public void payCardPondyLinkSwitchAndDelete() throws Exception {
        // Nothing in the app opens this screen; it is opened here as Main opens PayCard.
        Main main = run.start("101").main;
        // posSpinner is passed as an explicit null String, so the extra exists with no value.
        ActivityController<PayCardPondy> ctl = Robolectric.buildActivity(PayCardPondy.class,
                new Intent(main, PayCardPondy.class).putExtra("posSpinner", (String) null)).setup();
        PayCardPondy pay = ctl.get();
        Button payButton = (Button) pay.findViewById(R.id.btn_pay_card);
        // This screen's balance text has two spaces after the colon, unlike PayCard's, and its
        // start is matched exactly.
        AppRun.waitFor(() -> text(pay, R.id.tv_stop_app_message).startsWith("Текущий баланс:  500 грн."), 10000);
        assertEquals(pay.getString(R.string.add_card), payButton.getText().toString());

        // "Add card" opens the server's page, which links a card; back in the screen it shows.
        payButton.performClick();
        assertTrue(browse(AppRun.nextActivity(1000)).contains("<h2>Карта привязана</h2>"));
        // Pause and resume make the screen read the card again after the page has linked it.
        ctl.pause().resume();
        AppRun.waitFor(() -> payButton.getText().toString().equals(pay.getString(R.string.deposit_card)), 10000);
        // The message ends with the card name the server stored.
        assertTrue(text(pay, R.id.tv_stop_app_message), text(pay, R.id.tv_stop_app_message).endsWith("\n" + server.driver(key).getJSONObject("_card").getString("name")));
        assertTrue(((RadioButton) pay.findViewById(R.id.rb_deposit_taxi)).isChecked());

        // Choosing the card sets _compensation to 1 on the server.
        pay.findViewById(R.id.rb_credit_card).performClick();
        AppRun.waitFor(() -> "1".equals(server.driver(key).getString("_compensation")), 10000);
        assertTrue(((RadioButton) pay.findViewById(R.id.rb_credit_card)).isChecked());

        // Once removal is confirmed, the server drops _card and the button goes back to offering a
        // new card.
        pay.findViewById(R.id.btn_remove_card).performClick();
        dialog().findViewById(R.id.btnConfirmOk).performClick();
        AppRun.waitFor(() -> payButton.getText().toString().equals(pay.getString(R.string.add_card)), 10000);
        assertFalse(server.driver(key).has("_card"));
    }
}
