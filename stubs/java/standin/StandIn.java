/*
 * Stand-in for the operator's dispatch server, for runs and tests on this machine (127.0.0.1):
 * HTTP on 15480, 15448, 15446, 15442 and 80, the websocket ether on 15444 (EtherServer), the
 * driver API and the operator's services (Dispatch) and a billing stand-in for the card processor
 * that answers declined (CardProcessor). Data: stubs/data.json. A port already taken fails start().
 *
 * Tests: StandIn s = StandIn.start(); ... s.stop(). Plain calls for what the app can't trigger
 * (add an order to the air, assign/close/cancel it, messages, client chat, top-up, version, device,
 * lock) exist as Java methods and as admin HTTP POSTs on port 15448 (/admin/...).
 * Standalone: java -cp <test class path> standin.StandIn [data.json]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

public class StandIn {
    public static final String HOST = "127.0.0.1";
    public static final int[] HTTP_PORTS = {15480, 15448, 15446, 15442, 80};
    public static final int WS_PORT = 15444;

    final Dispatch dispatch;
    final CardProcessor cards;
    final List<HttpServer> servers = new ArrayList<>();
    final ExecutorService pool = Executors.newCachedThreadPool();
    EtherServer ether;

    StandIn(File data) throws Exception {
        dispatch = new Dispatch(data);
        cards = new CardProcessor(dispatch);
    }

    public static StandIn start() throws IOException { return start(new File("stubs/data.json")); }

    public static StandIn start(File data) throws IOException {
        StandIn s;
        try {
            s = new StandIn(data);
        } catch (Exception e) {
            throw new IOException("cannot read " + data + ": " + e, e);
        }
        try {
            for (int port : HTTP_PORTS) {
                HttpServer h;
                try {
                    h = HttpServer.create(new InetSocketAddress(HOST, port), 0);
                } catch (IOException e) {
                    throw new IOException("port " + port + " is taken or not allowed: " + e.getMessage(), e);
                }
                h.createContext("/", x -> s.handle(port, x));
                h.setExecutor(s.pool);
                h.start();
                s.servers.add(h);
            }
            s.ether = new EtherServer(new InetSocketAddress(HOST, WS_PORT), s.dispatch);
            s.ether.begin();
            s.dispatch.ether = s.ether;
        } catch (IOException | InterruptedException e) {
            s.stop();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        return s;
    }

    public void stop() {
        for (HttpServer h : servers) h.stop(0);
        servers.clear();
        if (ether != null) {
            try { ether.end(); } catch (Exception e) { /* closing anyway */ }
            ether = null;
            dispatch.ether = null;
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandIn s = start(new File(args.length > 0 ? args[0] : "stubs/data.json"));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in on " + HOST + ": http 15480 15448 15446 15442 80, websocket " + WS_PORT);
        for (JSONObject d : s.dispatch.drivers.values())
            System.out.println("  driver " + d.getString("callsign") + " key " + d.getString("key") + (d.getBoolean("_locked") ? " (locked)" : ""));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data and calls for tests

    /** Keys of all drivers in the data file, in its order. */
    public List<String> keys() {
        List<String> r = new ArrayList<>();
        synchronized (dispatch) {
            for (JSONObject d : dispatch.drivers.values()) r.add(d.optString("key"));
        }
        return r;
    }

    /** Key of the driver with this callsign. */
    public String key(String callsign) {
        synchronized (dispatch) {
            for (JSONObject d : dispatch.drivers.values()) if (d.optString("callsign").equals(callsign)) return d.optString("key");
        }
        throw new IllegalArgumentException("no driver " + callsign);
    }

    /** Key of the first driver whose account is locked. */
    public String lockedKey() {
        synchronized (dispatch) {
            for (JSONObject d : dispatch.drivers.values()) if (d.optBoolean("_locked")) return d.optString("key");
        }
        throw new IllegalStateException("no locked driver in the data");
    }

    /** A copy of the driver record (data fields plus the stand-in's own "_" fields: balance, _gadget, _track, ...). */
    public JSONObject driver(String key) throws Exception {
        synchronized (dispatch) { return new JSONObject(dispatch.known(key).toString()); }
    }

    /** A copy of the order as the app gets it plus the stand-in's own "_" fields. */
    public JSONObject order(String fid) throws Exception {
        synchronized (dispatch) { return new JSONObject(dispatch.knownOrder(fid).toString()); }
    }

    /** Requests handled so far, e.g. "15448 POST /api/index.php/t6 do_login", "15444 ws hello". */
    public List<String> requests() {
        synchronized (dispatch) { return new ArrayList<>(dispatch.requests); }
    }

    /** Adds an order to the air; spec fields are all optional (see README). Returns its FID. */
    public String addOrder(JSONObject spec) throws Exception { return dispatch.addOrder(spec); }

    public String addOrder() throws Exception { return addOrder(new JSONObject()); }

    public void assign(String fid, String key) throws Exception { dispatch.assign(fid, key); }

    /** Operator closes the order: 200/201 completed (commission charged), other codes removed. */
    public void close(String fid, String code) throws Exception { dispatch.close(fid, code); }

    public void cancel(String fid, String code) throws Exception { dispatch.close(fid, code); }

    public void addMessage(String key, String text) throws Exception { dispatch.addMessage(key, text); }

    public void clientChat(String fid, String text) throws Exception { dispatch.clientChat(fid, text); }

    public void topUp(String key, long kop) throws Exception { dispatch.topUp(key, kop); }

    public void setVersion(String version) { dispatch.setVersion(version); }

    /** Binds the key to another device ("" frees it for the next device that opens a session). */
    public void setDevice(String key, String gadgetId) throws Exception { dispatch.setDevice(key, gadgetId); }

    public void setLock(String key, boolean locked) throws Exception { dispatch.setLock(key, locked); }

    /** Only for a test's own call: lets the card processor stand-in accept instead of declining. */
    public void cardsAccepted(boolean accept) { cards.accept = accept; }

    // ---------------------------------------------------------------- HTTP

    static Map<String, String> form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return into;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
        return into;
    }

    void handle(int port, HttpExchange x) throws IOException {
        Object answer;
        try {
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            String body = buf.toString(StandardCharsets.UTF_8.name());
            String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
            Map<String, String> f = form(query, new HashMap<>());
            if (!body.startsWith("{")) form(body, f);
            String host = x.getRequestHeaders().getFirst("Host");
            host = host == null ? HOST : host.replaceAll(":\\d+$", "");
            synchronized (dispatch) {
                dispatch.requests.add(port + " " + x.getRequestMethod() + " " + path + (f.containsKey("request") ? " " + f.get("request") : ""));
            }
            answer = route(port, x.getRequestMethod(), path, query == null ? "" : query, f, body, host);
        } catch (IllegalArgumentException | JSONException e) {
            answer = "{\"result\":\"error\",\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            answer = "{\"code\":\"502\"}";
            e.printStackTrace();
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer == null ? "not found".getBytes() : ((String) answer).getBytes(StandardCharsets.UTF_8);
        String type = answer instanceof byte[] ? "application/vnd.android.package-archive"
                : answer == null ? "text/plain" : ((String) answer).startsWith("<") ? "text/html; charset=utf-8"
                : ((String) answer).startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    Object route(int port, String method, String path, String query, Map<String, String> f, String body, String host) throws Exception {
        Dispatch d = dispatch;
        if (path.startsWith("/apk/") && path.endsWith(".apk") && (port == 15480 || port == 15448)) return d.apk(path.substring(5));
        if (path.equals("/apk/servers.php") && (port == 15480 || port == 80)) return d.servers(host);
        if (path.equals("/driver_api/payment_wfp.php") && (port == 15480 || port == 80)) return d.payment(f, host);
        switch (port + " " + path) {
            case "15480 /api/reject.php": return d.rejectInfo(f);
            case "15480 /api/arrival.php": return d.arrival(query.startsWith("path=") ? URLDecoder.decode(query.substring(5).replace("+", "%2B"), "UTF-8") : "");
            case "15480 /driver_api/pondy.php": return d.pondy(f);
            case "15480 /driver_api/put_log.php": return d.putLog(f);
            case "15480 /driver_api/gadget.php": return d.gadget(f);
            case "15480 /driver_api/abonplata.php": return d.abonplata(f);
            case "15480 /driver_api/konkurent.php": return "{\"result\":\"ok\"}";
            case "15480 /common/canteen_code.php": return d.canteen(f);
            case "15448 /api/index.php/t6": return d.t6(f);
            case "15448 /get_state": return d.state(f.get("xuuid"));
            case "15446 /drvmap/mapview.html": return d.map(f);
            case "80 /sandbox/chat/chat_api.php": return d.chat(f);
            case "80 /info/index.html": return d.help();
            case "80 /driver.php": return d.site();
            case "80 /verify": return cards.verify(f);
            case "80 /card/form": return cards.cardForm(f);
            case "80 /confirm": return cards.confirm(f);
            case "80 /pay": return cards.pay(f);
            case "80 /api": return cards.api(body);
            default:
        }
        if (port == 15442 && path.startsWith("/route/v1/car/")) return d.route(URLDecoder.decode(path.substring(14), "UTF-8"));
        if (port == 15448 && path.startsWith("/admin/")) return admin(method, path.substring(7), body.isEmpty() ? new JSONObject() : new JSONObject(body));
        return null;
    }

    /** Admin calls on port 15448: JSON bodies, JSON answers. */
    Object admin(String method, String path, JSONObject b) throws Exception {
        if (method.equals("GET") && path.equals("state")) return dispatch.dump().toString();
        if (!method.equals("POST")) return null;
        String[] p = path.split("/");
        switch (p[0]) {
            case "orders":
                if (p.length == 1) return Dispatch.o("result", "ok", "FID", addOrder(b)).toString();
                if (p.length == 3 && p[2].equals("assign")) assign(p[1], b.getString("key"));
                else if (p.length == 3 && p[2].equals("close")) close(p[1], b.optString("code", "200"));
                else if (p.length == 3 && p[2].equals("cancel")) cancel(p[1], b.optString("code", "210"));
                else return null;
                break;
            case "messages": addMessage(b.getString("key"), b.getString("text")); break;
            case "chat": if (p.length != 2) return null; clientChat(p[1], b.getString("text")); break;
            case "topup": topUp(b.getString("key"), b.getLong("kop")); break;
            case "version": setVersion(b.getString("version")); break;
            case "device": setDevice(b.getString("key"), b.optString("gadget", "")); break;
            case "lock": setLock(b.getString("key"), b.getBoolean("locked")); break;
            default: return null;
        }
        return "{\"result\":\"ok\"}";
    }
}
