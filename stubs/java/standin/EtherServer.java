/*
 * Stand-in for the operator's dispatch server's websocket "ether" (port 15444): after a driver's
 * hello it sends every order that driver may see, pushes each order change (or "deleted" where the
 * driver may no longer see it), answers pings and keeps a frame flowing every 10 s.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EtherServer extends WebSocketServer {
    final Dispatch dispatch;
    final Map<WebSocket, JSONObject> sessions = new ConcurrentHashMap<>();   // socket -> driver
    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception failure;
    final Thread keepalive = new Thread(() -> {
        try {
            while (true) {
                Thread.sleep(10000);
                String frame = Dispatch.o("event", "keepalive", "NOW", Dispatch.s(Dispatch.now())).toString();
                for (WebSocket c : sessions.keySet()) send(c, frame);
            }
        } catch (InterruptedException | JSONException e) {
            // stopped
        }
    }, "ether-keepalive");

    EtherServer(InetSocketAddress address, Dispatch dispatch) {
        super(address);
        this.dispatch = dispatch;
        setReuseAddr(true);
    }

    void begin() throws IOException, InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null)
            throw new IOException("websocket port " + getPort() + ": " + failure, failure);
        keepalive.setDaemon(true);
        keepalive.start();
    }

    void end() throws IOException, InterruptedException {
        keepalive.interrupt();
        stop(1000);
    }

    List<JSONObject> online() {
        return new ArrayList<>(sessions.values());
    }

    static void send(WebSocket c, String text) {
        if (c.isOpen()) c.send(text);
    }

    static String frame(String event, JSONArray data) throws JSONException {
        return Dispatch.o("event", event, "data", data).toString();
    }

    /** Sends the order to every driver who may see it, "deleted" to every other. */
    void push(JSONObject order) throws JSONException {
        String shown = frame("order", new JSONArray().put(Dispatch.pub(order)));
        String gone = frame("deleted", new JSONArray().put(Dispatch.o("FID", order.getString("FID"))));
        for (Map.Entry<WebSocket, JSONObject> e : sessions.entrySet())
            send(e.getKey(), dispatch.visible(order, e.getValue()) ? shown : gone);
    }

    void sendAll(JSONObject driver) throws JSONException {
        String all = frame("all orders", dispatch.visibleOrders(driver));
        for (Map.Entry<WebSocket, JSONObject> e : sessions.entrySet()) if (e.getValue() == driver) send(e.getKey(), all);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject m = new JSONObject(message);
            if (m.has("ping")) {
                send(conn, Dispatch.o("event", "pong").toString());
                return;
            }
            JSONObject d = dispatch.driver(m.optString("uuid"));
            String key = Dispatch.md5(dispatch.rules.getString("ws_salt") + m.optString("uuid").replace("[", "").replace("]", ""));
            if (d == null || !key.equals(m.optString("key"))) {
                conn.close(1008, "key");
                return;
            }
            synchronized (dispatch) {
                dispatch.requests.add("15444 ws " + (m.has("order") ? "order " + m.getString("order") : "hello"));
                if (m.has("order")) {
                    JSONObject o = dispatch.orders.get(m.getString("order"));
                    send(conn, o != null && dispatch.visible(o, d) ? frame("order", new JSONArray().put(Dispatch.pub(o)))
                            : frame("deleted", new JSONArray().put(Dispatch.o("FID", m.getString("order")))));
                    return;
                }
                for (Map.Entry<WebSocket, JSONObject> e : sessions.entrySet())   // the latest socket per driver
                    if (e.getValue() == d && e.getKey() != conn) { sessions.remove(e.getKey()); e.getKey().close(1000, "replaced"); }
                sessions.put(conn, d);
                d.put("_version", m.optString("version"));
                send(conn, frame("all orders", dispatch.visibleOrders(d)));
            }
        } catch (JSONException e) {
            send(conn, "{\"event\":\"error\"}");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
