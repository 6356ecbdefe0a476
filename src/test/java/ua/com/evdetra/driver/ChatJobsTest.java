/*
 * Drives the chat of an internet order the driver holds, in both directions. OrdersRun starts the
 * app, places the driver at a fix, gives him his own order and feeds it to MyOrder. The test then
 * opens the chat dialog and exchanges one line with the client on run.server. The driver's line is
 * kept locally as not_sent until the service's next chat poll, which delivers it and also fetches
 * the client's line.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ua.com.evdetra.driver.common.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J15: the client chat of an internet order on MyOrder, both ways through chat_api. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Target29LocationManager.class)
public class ChatJobsTest {
    @Rule
    public final OrdersRun run = new OrdersRun();

    @Test
    public void clientAndDriverWriteEachOther() throws Exception {
        run.start();
        run.at(46.9700, 31.9900);
        // The "(интернет)" source makes this an internet order, the kind whose chat the test
        // expects MyOrder to offer.
        String fid = run.ownOrder(new JSONObject().put("source", "(интернет)"));
        run.feed(fid);
        View chatButton = run.my.findViewById(R.id.ibtn_chat);
        AppRun.waitFor(() -> chatButton.getVisibility() == View.VISIBLE, 10000);       // CHAT_ENABLE from the server
        chatButton.performClick();
        Dialog chat = OrdersRun.shown(R.id.btn_send_message);
        ListView rows = (ListView) chat.findViewById(R.id.lv_chat_items);

        run.server.clientChat(fid, "Я у подъезда");
        EditText text = (EditText) chat.findViewById(R.id.ed_chat_message);
        // A send with an empty field must add nothing to AppPrefs.chatOrder, so its size is still
        // 0 before any text is typed.
        chat.findViewById(R.id.btn_send_message).performClick();          // empty: ignored
        assertEquals(0, AppPrefs.chatOrder.getSize());
        text.setText("Выхожу через минуту");
        chat.findViewById(R.id.btn_send_message).performClick();
        // The typed line goes to AppPrefs.chatOrder first, with YID "not_sent"; the poll waited
        // for below replaces that YID once the server holds the line.
        assertEquals("not_sent", AppPrefs.chatOrder.getYID(0));

        // the service's next chat poll brings the client's line and sends the driver's
        AppRun.waitFor(() -> {
            // The wait ends only when three things hold at once: the server's _chat has a third
            // entry with the driver's text, the local YID is no longer not_sent, and the dialog's
            // list has two rows, the client's and the driver's.
            JSONArray c = run.server.order(fid).getJSONArray("_chat");
            return c.length() == 3 && c.getJSONObject(2).getString("YTEXT").equals("Выхожу через минуту")
                    && !AppPrefs.chatOrder.getYID(0).equals("not_sent") && rows.getAdapter().getCount() == 2;
        }, 30000);
        // The third entry must carry YSELF "1", the flag the server keeps on the driver's own
        // line.
        assertEquals("1", run.server.order(fid).getJSONArray("_chat").getJSONObject(2).getString("YSELF"));
        String shown = AppRun.texts(rows.getAdapter().getView(0, null, rows)) + AppRun.texts(rows.getAdapter().getView(1, null, rows));
        assertTrue(shown, shown.contains("Я у подъезда") && shown.contains("Выхожу через минуту"));
        assertTrue(OrdersRun.journal().toString(), OrdersRun.journal().contains("Я у подъезда"));
    }
}
