/*
 * Stand-in for the operator's dispatch server: the driver API (t6, get_state), the bootstrap
 * server list, reject/arrival/route services, client chat, journal/device/subscription reports,
 * the operator's own card services (payment_wfp.php, pondy.php) and its pages (drivers map, help,
 * canteen). Every answer is computed from stubs/data.json and from what the app and the tests
 * have sent since start; nothing is canned.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Dispatch {
    static final String CODE_507 = "{\"code\":\"507\"}";

    final JSONObject data;
    final JSONObject rules;
    final File dir;
    final Map<String, JSONObject> drivers = new LinkedHashMap<>();   // by key without dashes, lower case
    final Map<String, JSONObject> orders = new LinkedHashMap<>();    // by FID
    final List<JSONObject> messages = new ArrayList<>();
    final List<String> requests = new ArrayList<>();
    final JSONArray alarms = new JSONArray(), logs = new JSONArray(), gadgets = new JSONArray();
    String version;
    // message IDs become the app's notification IDs, where 1-3 are its own (service, forecast, trans order)
    long nextFid = 100001, nextMsg = 5001, nextChat = 1;
    EtherServer ether;

    Dispatch(File file) throws Exception {
        dir = file.getAbsoluteFile().getParentFile();
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        rules = data.getJSONObject("rules");
        version = data.optString("version", null);
        JSONArray ds = data.getJSONArray("drivers");
        for (int i = 0; i < ds.length(); i++) {
            JSONObject d = new JSONObject(ds.getJSONObject(i).toString());
            d.put("_locked", d.optBoolean("locked"));
            d.put("_gadget", "");
            d.put("_orders_city", d.getString("city_id"));
            d.put("_bonus", 0);
            d.put("_ledger", new JSONArray());
            d.put("_black", new JSONObject());
            d.put("_rejects", new JSONArray());
            d.put("_poi", new JSONArray());
            d.put("_compensation", "0");
            drivers.put(norm(d.getString("key")), d);
        }
    }

    // ---------------------------------------------------------------- helpers

    static String norm(String key) { return key == null ? "" : key.replace("-", "").toLowerCase(Locale.ROOT); }
    static long now() { return System.currentTimeMillis() / 1000; }
    static String s(long v) { return String.valueOf(v); }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject r = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String ok() { return "{\"RESULT\":\"ok\"}"; }
    static String result(String r) throws JSONException { return o("RESULT", r).toString(); }

    static double dbl(String v) {
        try { return Double.parseDouble(v.trim().replace(',', '.')); } catch (Exception e) { return 0; }
    }
    static long num(String v) { return Math.round(dbl(v == null ? "0" : v)); }
    static long num(Map<String, String> f, String k) { return num(f.get(k)); }
    static String get(Map<String, String> f, String k) { String v = f.get(k); return v == null ? "" : v; }

    static String md5(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String money(long kop) {
        return kop % 100 == 0 ? s(kop / 100) : String.format(Locale.ROOT, "%.2f", kop / 100.0);
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** Road length of a path of {lat, lon} points: straight legs times the route factor. */
    double pathMetres(List<double[]> pts) {
        double m = 0;
        for (int i = 1; i < pts.size(); i++) m += metres(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        return m * dbl(rules.optString("route_factor", "1"));
    }
    double seconds(double metres) { return metres / (dbl(rules.optString("avg_speed_kmh", "30")) / 3.6); }

    /** The copy the app gets: every field but the stand-in's own "_" ones. */
    static JSONObject pub(JSONObject o) throws JSONException {
        JSONObject r = new JSONObject();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_")) r.put(k, o.get(k));
        }
        return r;
    }

    static JSONArray only(JSONArray rows, String... keys) throws JSONException {
        JSONArray r = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i), c = new JSONObject();
            for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                String k = it.next();
                if (keys.length == 0 ? !k.equals("LAT") && !k.equals("LON") && !k.equals("RADIUS") : java.util.Arrays.asList(keys).contains(k)) c.put(k, row.get(k));
            }
            r.put(c);
        }
        return r;
    }

    JSONObject driver(String key) { return drivers.get(norm(key)); }

    JSONObject driverById(String id) throws JSONException {
        for (JSONObject d : drivers.values()) if (d.getString("driver_id").equals(id)) return d;
        return null;
    }

    JSONObject known(String key) {
        JSONObject d = driver(key);
        if (d == null) throw new IllegalArgumentException("no driver with key " + key);
        return d;
    }

    JSONObject knownOrder(String fid) {
        JSONObject o = orders.get(fid);
        if (o == null) throw new IllegalArgumentException("no order " + fid);
        return o;
    }

    JSONObject city(String id) throws JSONException {
        JSONArray cs = data.getJSONArray("cities");
        for (int i = 0; i < cs.length(); i++) if (cs.getJSONObject(i).getString("ID").equals(id)) return cs.getJSONObject(i);
        return null;
    }

    JSONObject tariff(String id) throws JSONException {
        JSONArray ts = data.getJSONArray("tariffs");
        for (int i = 0; i < ts.length(); i++) if (ts.getJSONObject(i).getString("ID").equals(id)) return ts.getJSONObject(i);
        return null;
    }

    /** Nearest city (or region) whose circle holds the point. */
    JSONObject placeAt(String list, double lat, double lon) throws JSONException {
        JSONArray rows = data.getJSONArray(list);
        JSONObject best = null;
        double bestM = Double.MAX_VALUE;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            double m = metres(lat, lon, dbl(r.getString("LAT")), dbl(r.getString("LON")));
            if (m <= dbl(r.getString("RADIUS")) && m < bestM) { best = r; bestM = m; }
        }
        return best;
    }

    long balance(JSONObject d) throws JSONException { return num(d.getString("balance")); }

    void ledger(JSONObject d, long sum, String note) throws JSONException {
        long before = balance(d);
        d.put("balance", s(before + sum));
        d.getJSONArray("_ledger").put(o("YSUM", s(sum), "YORIGIN", s(before), "YDATE", s(now()), "YNOTE", note));
    }

    void message(JSONObject d, String text) throws JSONException {
        messages.add(o("ID", s(nextMsg++), "MESSAGE", text, "DATE_SEND", s(now()), "_key", norm(d.getString("key")), "_delivered", false, "_read", false));
    }

    boolean mine(JSONObject m, JSONObject d) throws JSONException { return m.getString("_key").equals(norm(d.getString("key"))); }

    boolean owns(JSONObject d, JSONObject o) throws JSONException {
        return o != null && o.getString("FOBJ_DRIVER").equals(d.getString("driver_id")) && o.getString("FDATE_CLOSE").equals("0");
    }

    boolean visible(JSONObject o, JSONObject d) throws JSONException {
        if (!o.getString("FDATE_CLOSE").equals("0")) return false;
        return owns(d, o) || (o.getString("FOBJ_DRIVER").equals("0") && o.getString("_city").equals(d.getString("_orders_city")));
    }

    synchronized JSONArray visibleOrders(JSONObject d) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject o : orders.values()) if (visible(o, d)) r.put(pub(o));
        return r;
    }

    void push(JSONObject o) throws JSONException { if (ether != null) ether.push(o); }

    List<JSONObject> closedBy(JSONObject d, long from, long to) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : orders.values()) {
            long close = num(o.getString("FDATE_CLOSE"));
            if (d.getString("driver_id").equals(o.optString("_closed_by")) && close >= from && close <= to) r.add(o);
        }
        return r;
    }

    int doneToday(JSONObject d) throws JSONException {
        long day = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        int n = 0;
        for (JSONObject o : closedBy(d, day, Long.MAX_VALUE)) if (o.getString("_invalid").equals("0")) n++;
        return n;
    }

    // ---------------------------------------------------------------- orders

    synchronized String addOrder(JSONObject spec) throws Exception {
        String cityId = spec.optString("city_id", data.getJSONArray("cities").getJSONObject(0).getString("ID"));
        if (city(cityId) == null) throw new IllegalArgumentException("no city " + cityId);
        JSONArray in = spec.optJSONArray("addresses");
        if (in == null) {   // from the city's first region to its second
            in = new JSONArray();
            JSONArray rs = data.getJSONArray("regions");
            for (int i = 0; i < rs.length() && in.length() < 2; i++) {
                JSONObject r = rs.getJSONObject(i);
                if (r.getString("CITY").equals(cityId))
                    in.put(o("name", r.getString("STREET"), "ext", s(in.length() + 1), "lat", r.getString("LAT"), "lon", r.getString("LON")));
            }
        }
        JSONArray addr = new JSONArray();
        List<double[]> pts = new ArrayList<>();
        String lastRegionPrice = "0";
        for (int i = 0; i < in.length(); i++) {
            JSONObject a = in.getJSONObject(i);
            double lat = dbl(a.getString("lat")), lon = dbl(a.getString("lon"));
            pts.add(new double[]{lat, lon});
            JSONObject region = placeAt("regions", lat, lon);
            lastRegionPrice = region == null ? "0" : region.getString("PRICE");
            addr.put(o("FNAME", a.optString("name", ""), "FEXTENSION", a.optString("ext", ""), "FPOD", a.optString("pod", ""),
                    "FLAT", String.format(Locale.ROOT, "%.5f", lat), "FLON", String.format(Locale.ROOT, "%.5f", lon),
                    "FREGION", a.optString("region", region == null ? "" : region.getString("ID")),
                    "FREGION_NAME", region == null ? "" : region.getString("NAME"), "FCITY", cityId));
        }
        String tariffId = spec.optString("tariff", data.getJSONArray("tariffs").getJSONObject(0).getString("ID"));
        JSONObject t = tariff(tariffId);
        if (t == null) throw new IllegalArgumentException("no tariff " + tariffId);
        long distance = spec.has("distance") ? spec.getLong("distance") : Math.round(pathMetres(pts));
        long ratio = spec.optLong("ratio", 0);
        String isStatic = spec.optString("static", "0");
        long cost = Math.max(num(t.getString("MINIMAL")), num(t.getString("LOAD")) + num(t.getString("KILOMETER")) * distance / 1000);
        cost = cost * (10000 + ratio) / 10000 + (isStatic.equals("1") ? num(lastRegionPrice) : 0);
        long pred = spec.optLong("pred", 0);
        String phone = spec.optString("phone", "380501234567");
        String secret = "p" + md5(phone).substring(0, 8);
        int count = 0, invalid = 0, rated = 0;
        long ratingSum = 0;
        for (JSONObject x : orders.values()) {
            if (!x.getString("FPHONE_SECRET").equals(secret)) continue;
            count++;
            if (x.optString("_invalid").equals("1")) invalid++;
            if (x.has("_rating")) { rated++; ratingSum += num(x.getString("_rating")); }
        }
        String fid = s(nextFid++);
        JSONObject o = o("FID", fid, "FOBJ_DRIVER", "0", "FSOURCE", spec.optString("source", "(интернет)"),
                "FDATE_PRED", s(pred), "FDATE_OPEN", s(pred > 0 ? pred - 1800 : now() - 1), "FDATE_ASSIGN", "0",
                "FTRANS", spec.optString("trans", ""), "FPARAM_NOTIFY", spec.optString("notify", ""),
                "FPARAM_OPTIONS", spec.optString("options", ""), "FPARAM_PRICE", spec.optString("price_idx", "0"),
                "FPARAM_PRICE_IDX", spec.optString("price_idx", "0"), "FPARAM_TARIFF", tariffId,
                "FPARAM_HORIN", spec.optString("horin", "0"), "FPARAM_CONDITIONER", spec.optString("conditioner", "0"),
                "FPRICE_STATIC_ENABLED", isStatic, "FPARAM_DID", spec.optString("did", ""),
                "FCOST_TOTAL", s(spec.has("cost") ? spec.getLong("cost") : cost), "FDISCOUNT_PHONE", spec.optString("discount", "0"),
                "FCOST_FROMACC", spec.optString("fromacc", "0"), "FRATIO", s(ratio), "FSTAND", spec.optString("stand", "0"),
                "FPARAM_CHARGE", spec.optString("charge", "0"), "FDISTANCE", s(distance), "FSTATE_REDIAL", "",
                "FSTATE_LONG", "0", "FSTATE_FAR", "0", "FURGENT", spec.optString("urgent", "0"), "FDATE_CLOSE", "0",
                "FDATE_FEED", "0", "FDATE_POINT", "0", "FDATE_LOAD", "0", "FOBJ_CLIENT", spec.optString("client", ""),
                "FPARAM_CAR", spec.optString("car", "лег"), "FPHONE_TYPE", s(count + 1), "FOBJ_PHONE", phone,
                "FPHONE_SECRET", secret, "FNOTE", spec.optString("note", ""),
                "FPHONE_RATING", s(rated == 0 ? 500000 : ratingSum * 100000 / rated), "FPHONE_INVALID", s(invalid),
                "FDISCOUNT_BUTTONS", spec.optString("discount_buttons", "0"), "ADDRESSES", addr,
                "_city", cityId, "_invalid", "0", "_chat", new JSONArray(), "_details", new JSONArray(), "_responders", new JSONArray());
        orders.put(fid, o);
        push(o);
        return fid;
    }

    void assign(JSONObject o, JSONObject d) throws JSONException {
        o.put("FOBJ_DRIVER", d.getString("driver_id"));
        o.put("FDATE_ASSIGN", s(now()));
        if (o.getString("FSOURCE").equals("(интернет)") && o.getJSONArray("_chat").length() == 0)
            chatRow(o, "0", "CHAT_ENABLE", "c-" + nextChat);
        push(o);
    }

    synchronized void assign(String fid, String key) throws JSONException {
        JSONObject o = knownOrder(fid);
        if (!o.getString("FDATE_CLOSE").equals("0")) throw new IllegalArgumentException("order " + fid + " is closed");
        assign(o, known(key));
    }

    void load(JSONObject o) throws JSONException {
        o.put("FDATE_LOAD", s(now()));
        push(o);
    }

    /** Closes an order; a valid close charges the owner the commission on the cost. */
    void finish(JSONObject o, boolean valid, JSONObject completion) throws JSONException {
        long t = now();
        if (valid && o.getString("FDATE_LOAD").equals("0")) o.put("FDATE_LOAD", s(t));
        o.put("FDATE_CLOSE", s(t));
        o.put("_invalid", valid ? "0" : "1");
        o.put("_closed_by", o.getString("FOBJ_DRIVER"));
        JSONObject owner = driverById(o.getString("FOBJ_DRIVER"));
        long commission = 0;
        if (valid && owner != null) {
            commission = Math.round(completion.getLong("xcost") * dbl(rules.getString("commission_percent")) / 100);
            if (commission > 0) {
                ledger(owner, -commission, "tariff");
                message(owner, "pay_d:" + commission + ":" + balance(owner) + ":" + o.getString("FID") + ":за заказ");
            }
        }
        completion.put("commission", commission);
        o.put("_completion", completion);
        push(o);
    }

    JSONObject completionOf(JSONObject o) throws JSONException {
        return o("xtariff", o.getString("FPARAM_TARIFF"), "xdistance", num(o.getString("FDISTANCE")), "xstand", 0.0,
                "xcost", num(o.getString("FCOST_TOTAL")), "xcost_region", 0L);
    }

    /** Operator closes an order: codes 200/201 count as completed, any other as removed. */
    synchronized void close(String fid, String code) throws JSONException {
        JSONObject o = knownOrder(fid);
        if (!o.getString("FDATE_CLOSE").equals("0")) throw new IllegalArgumentException("order " + fid + " is closed");
        finish(o, code.equals("200") || code.equals("201"), completionOf(o));
        JSONObject owner = driverById(o.getString("FOBJ_DRIVER"));
        if (owner != null) message(owner, "invalid:" + code + ":" + fid);
    }

    void chatRow(JSONObject o, String self, String text, String stamp) throws JSONException {
        o.getJSONArray("_chat").put(o("YID", s(nextChat++), "YDATE", s(now()), "YSELF", self, "YTEXT", text, "YSTAMP", stamp));
    }

    synchronized void clientChat(String fid, String text) throws JSONException {
        chatRow(knownOrder(fid), "0", text, "c-" + nextChat);
    }

    synchronized void addMessage(String key, String text) throws JSONException { message(known(key), text); }

    synchronized void topUp(String key, long kop) throws JSONException { credit(known(key), kop, "Пополнение"); }

    void credit(JSONObject d, long kop, String text) throws JSONException {
        ledger(d, kop, "пополнение");
        message(d, "pay_u:" + kop + ":" + balance(d) + ":0:" + text);
    }

    synchronized void setLock(String key, boolean locked) throws JSONException { known(key).put("_locked", locked); }

    synchronized void setDevice(String key, String gadget) throws JSONException { known(key).put("_gadget", gadget == null ? "" : gadget); }

    synchronized void setVersion(String v) { version = v; }

    // ---------------------------------------------------------------- bootstrap

    synchronized String servers(String host) throws JSONException {
        String dns = data.optString("dns", "");
        return o("result", "ok", "servers", new JSONArray().put(o("index", "1", "name", data.getString("server_name"),
                "dns", dns.isEmpty() ? host : dns, "api_port", "15448", "map_port", "15446", "drv_port", "15444"))).toString();
    }

    // ---------------------------------------------------------------- driver API (t6)

    synchronized String t6(Map<String, String> f) throws Exception {
        String req = get(f, "request");
        if (req.equals("get_version_apk")) return version == null ? "{}" : o("VERSION_APK", version).toString();
        if (req.equals("set_track")) return setTrack(f);
        JSONObject d = driver(f.get("xuuid"));
        if (d == null) return CODE_507;
        if (req.isEmpty() && f.containsKey("xlat")) return sos(d, f);
        JSONObject o = orders.get(get(f, "xorder"));
        boolean own = owns(d, o);
        long t = now();
        switch (req) {
            case "do_login": {
                JSONObject c = city(d.getString("city_id"));
                d.put("_login", t);
                return o("PARTNER_ID", data.getJSONObject("partner").getString("id"), "DRIVER_ID", d.getString("driver_id"),
                        "PARTNER", data.getJSONObject("partner").getString("name"), "NAME", d.getString("callsign"),
                        "FIO", d.getString("fio"), "CAR", d.getString("car"), "CAR_TYPE", d.getString("car_type"),
                        "CAR_GN", d.getString("car_gn"), "CAR_ID", d.getString("car_id"), "CITY_ID", d.getString("city_id"),
                        "CITY", c == null ? "" : c.getString("NAME"), "SHORT_TIMER", rules.getString("short_timer"),
                        "REJECT_COUNT", rules.getString("reject_count"), "REJECT_TIMER", rules.getString("reject_timer"),
                        "PRICE_CATEGORY", data.getJSONArray("price_categories")).toString();
            }
            case "set_session":
                if (d.getString("_gadget").isEmpty()) d.put("_gadget", get(f, "xgadget_id"));
                d.put("_seen", t);
                if (own && o.getString("FDATE_LOAD").equals("0")) load(o);
                return o("RESULT", "ok", "FGADGET", d.getString("_gadget")).toString();
            case "get_tariff": return o("ROWS", data.getJSONArray("tariffs")).toString();
            case "get_cities": return o("ROWS", only(data.getJSONArray("cities"))).toString();
            case "get_regions": return o("ROWS", only(data.getJSONArray("regions"), "ID", "NAME", "PRICE")).toString();
            case "get_black": {
                JSONArray rows = new JSONArray();
                JSONObject b = d.getJSONObject("_black");
                for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                    String phone = it.next();
                    rows.put(o("YPHONE", phone, "YBAN", b.getJSONObject(phone).getString("YBAN")));
                }
                return o("ROWS", rows).toString();
            }
            case "set_black":
                d.getJSONObject("_black").put(get(f, "xphone"), o("YBAN", get(f, "xban"), "NOTE", get(f, "xnote")));
                return ok();
            case "set_rating":
                if (o == null) return result("no_order");
                o.put("_rating", get(f, "xrating"));
                o.put("_rating_note", get(f, "xnote"));
                return ok();
            case "get_bonus_msg":
            case "get_bonus_info":
                return o("MSG1", "Бонусов: " + d.getInt("_bonus"), "MSG2", "Баланс: " + money(balance(d)) + " грн",
                        "MSG3", "Выполнено сегодня: " + doneToday(d)).toString();
            case "set_msg_read": {   // marks read what was delivered up to that ID
                long id = num(f, "xmsg_id");
                for (JSONObject m : messages) if (mine(m, d) && m.getBoolean("_delivered") && num(m.getString("ID")) <= id) m.put("_read", true);
                return ok();
            }
            case "get_messages": {
                JSONArray rows = new JSONArray();
                for (JSONObject m : messages)
                    if (mine(m, d) && !m.getBoolean("_delivered")) {
                        rows.put(pub(m));
                        m.put("_delivered", true);
                    }
                return o("ROWS", rows).toString();
            }
            case "get_pays": {
                JSONArray ledger = d.getJSONArray("_ledger"), rows = new JSONArray();
                long count = f.containsKey("xcount") ? num(f, "xcount") : 50;
                for (int i = ledger.length() - 1; i >= 0 && rows.length() < count; i--) rows.put(ledger.get(i));
                return o("ROWS", rows).toString();
            }
            case "get_complete": {
                JSONArray rows = new JSONArray();
                for (JSONObject x : closedBy(d, num(f, "xdate1"), num(f, "xdate2"))) {
                    JSONObject c = x.getJSONObject("_completion");
                    JSONObject a = x.getJSONArray("ADDRESSES").optJSONObject(0);
                    rows.put(o("YDATE", x.getString("FDATE_CLOSE"), "YADDR", a == null ? "" : (a.getString("FNAME") + " " + a.getString("FEXTENSION")).trim(),
                            "YNOTE", x.getString("FNOTE"), "YTARIFF", c.getString("xtariff"), "YDISTANCE", s(c.getLong("xdistance")),
                            "YSTAND", s(Math.round(c.getDouble("xstand"))), "YRATIO", x.getString("FRATIO"),
                            "YFROM_ACC", x.getString("FCOST_FROMACC"), "YCHARGE", x.getString("FPARAM_CHARGE"),
                            "YPRICE_STATIC", s(c.getLong("xcost_region")), "YTOTAL", s(c.getLong("xcost")),
                            "YPAY", s(c.getLong("commission")), "YINVALID", x.getString("_invalid"),
                            "YTYPE", x.getString("FSOURCE").equals("БОРДЮР") ? "2" : "0"));
                }
                return o("ROWS", rows).toString();
            }
            case "set_respond":
                if (o == null || !o.getString("FDATE_CLOSE").equals("0")) return result("no_order");
                o.getJSONArray("_responders").put(o("driver", d.getString("driver_id"), "xtype", get(f, "xtype"),
                        "xfilter", get(f, "xfilter"), "xdistance", get(f, "xdistance"), "ts", t));
                if (o.getString("FOBJ_DRIVER").equals("0")) assign(o, d);
                return o.getString("FOBJ_DRIVER").equals(d.getString("driver_id")) ? ok() : result("busy");
            case "set_cancel":
                for (JSONObject x : orders.values()) {
                    if (!x.getString("FOBJ_DRIVER").equals("0")) continue;
                    JSONArray rs = x.getJSONArray("_responders"), keep = new JSONArray();
                    for (int i = 0; i < rs.length(); i++)
                        if (!rs.getJSONObject(i).getString("driver").equals(d.getString("driver_id"))) keep.put(rs.get(i));
                    x.put("_responders", keep);
                }
                return ok();
            case "set_feed":
                if (!own) return result("no_order");
                o.put("FDATE_FEED", s(t + num(f, "xfeed")));
                push(o);
                return ok();
            case "set_point_a":
                if (!own) return result("no_order");
                o.put("FDATE_POINT", s(t));
                o.put("_point_a", get(f, "xlat") + "," + get(f, "xlon"));
                push(o);
                return ok();
            case "set_load":
                if (!own) return result("no_order");
                if (o.getString("FDATE_LOAD").equals("0")) load(o);
                return ok();
            case "set_point_b":
                if (o != null && d.getString("driver_id").equals(o.optString("_closed_by"))) return ok();   // a repeat
                if (!own) return result("no_order");
                finish(o, true, o("xtariff", get(f, "xtariff"), "xdistance", num(f, "xdistance"), "xstand", dbl(get(f, "xstand")),
                        "xcost", num(f, "xcost"), "xcost_region", num(f, "xcost_region")));
                return ok();
            case "set_failure":
                if (!own) return result("no_order");
                finish(o, false, completionOf(o));
                return ok();
            case "set_reject": {
                JSONArray rejects = d.getJSONArray("_rejects");
                rejects.put(o("order", get(f, "xorder"), "ts", t, "reason", get(f, "xreason")));
                if (get(f, "xreason").equals("0") && rejectsWithin(d) >= num(rules.getString("reject_count"))) {
                    long penalty = num(rules.getString("reject_penalty"));
                    ledger(d, -penalty, "штраф за отказ");
                    message(d, "pay_d:" + penalty + ":" + balance(d) + ":" + get(f, "xorder") + ":штраф за отказ");
                }
                if (own && o.getString("FDATE_LOAD").equals("0")) {
                    o.put("FOBJ_DRIVER", "0");
                    o.put("FDATE_ASSIGN", "0");
                    o.put("FDATE_FEED", "0");
                    o.put("FDATE_POINT", "0");
                    push(o);
                }
                return ok();
            }
            case "set_details":
                if (o == null) return result("no_order");
                o.getJSONArray("_details").put(o("driver", d.getString("driver_id"), "details", get(f, "xdetails"), "ts", t));
                return ok();
            case "set_tariff":
                if (!own || tariff(get(f, "xtariff")) == null) return result("error");
                o.put("FPARAM_TARIFF", get(f, "xtariff"));
                push(o);
                return ok();
            case "set_repay": {
                long sum = num(f, "xsum");
                if (sum <= 0 || balance(d) < sum) return o("YMSG", "Недостаточно средств").toString();
                ledger(d, -sum, "перевод клиенту");
                return o("YMSG", "Переведено " + money(sum) + " грн").toString();
            }
            case "set_side": {
                JSONObject tr = d.optJSONObject("_track");
                if (tr == null) return result("no_position");
                String fid = addOrder(o("city_id", d.getString("_orders_city"), "source", "БОРДЮР",
                        "addresses", new JSONArray().put(o("name", "БОРДЮР", "lat", tr.getString("lat"), "lon", tr.getString("lon"))),
                        "tariff", get(f, "xtariff").isEmpty() ? data.getJSONArray("tariffs").getJSONObject(0).getString("ID") : get(f, "xtariff")));
                JSONObject side = orders.get(fid);
                for (String k : new String[]{"FDATE_ASSIGN", "FDATE_FEED", "FDATE_POINT", "FDATE_LOAD"}) side.put(k, s(t));
                side.put("FOBJ_DRIVER", d.getString("driver_id"));
                push(side);
                return o("RESULT", "ok", "FID", fid).toString();
            }
            case "set_minimal":
                if (o != null && !o.has("_minimal")) {
                    o.put("_minimal", get(f, "xlength"));
                    if (num(f, "xlength") < num(rules.getString("short_trip_m"))) {
                        d.put("_bonus", d.getInt("_bonus") + 1);
                        message(d, "bon_u:1");
                    }
                }
                return ok();
            case "set_city":
                if (city(get(f, "xcity_id")) == null) return result("no_city");
                d.put("_orders_city", get(f, "xcity_id"));
                if (ether != null) ether.sendAll(d);
                return ok();
            case "set_poi":
                d.getJSONArray("_poi").put(o("lat", get(f, "xlat"), "lon", get(f, "xlon"), "text", get(f, "xtext"), "ts", t));
                return ok();
            case "set_log":
                logs.put(o("driver", d.getString("driver_id"), "order", get(f, "xorder"), "text", get(f, "xtext"), "ts", t));
                return ok();
            default:
                return result("unknown_request");
        }
    }

    long rejectsWithin(JSONObject d) throws JSONException {
        JSONArray rs = d.getJSONArray("_rejects");
        long from = now() - num(rules.getString("reject_timer")), n = 0;
        for (int i = 0; i < rs.length(); i++) if (rs.getJSONObject(i).getLong("ts") >= from) n++;
        return n;
    }

    String setTrack(Map<String, String> f) throws JSONException {
        JSONObject d = driverById(get(f, "xdriver"));
        if (d == null) return CODE_507;
        double lat = dbl(get(f, "xlat")), lon = dbl(get(f, "xlon"));
        d.put("_track", o("lat", get(f, "xlat"), "lon", get(f, "xlon"), "state", get(f, "xstate"), "order", get(f, "xorder"),
                "tariff", get(f, "xtariff"), "distance", get(f, "xdistance"), "stand", get(f, "xstand"), "cost", get(f, "xcost"), "ts", now()));
        JSONObject city = placeAt("cities", lat, lon), region = placeAt("regions", lat, lon);
        JSONObject o = orders.get(get(f, "xorder"));
        boolean own = owns(d, o);
        String price = own && region != null && o.getString("FPRICE_STATIC_ENABLED").equals("1") ? region.getString("PRICE") : "0";
        if (own && get(f, "xstate").equals("4") && o.getString("FDATE_LOAD").equals("0")) load(o);
        return o("RESULT", "ok", "CITY", city == null ? "0" : city.getString("ID"), "REGION", region == null ? "0" : region.getString("ID"),
                "PRICE_P", price).toString();
    }

    String sos(JSONObject d, Map<String, String> f) throws JSONException {
        alarms.put(o("driver", d.getString("driver_id"), "callsign", d.getString("callsign"), "lat", get(f, "xlat"), "lon", get(f, "xlon"), "ts", now()));
        if (ether != null)
            for (JSONObject other : ether.online())
                if (other != d) message(other, "ТРЕВОГА! " + d.getString("callsign") + " " + get(f, "xlat") + "," + get(f, "xlon"));
        return ok();
    }

    synchronized String state(String key) throws JSONException {
        JSONObject d = driver(key);
        if (d == null) return CODE_507;
        long bal = balance(d), undelivered = 0;
        for (JSONObject m : messages) if (mine(m, d) && !m.getBoolean("_delivered")) undelivered++;
        JSONObject tr = d.optJSONObject("_track");
        boolean online = ether != null && ether.online().contains(d);
        return o("ST_LOCK", d.getBoolean("_locked") ? "0" : "1", "ST_LIMIT", bal >= num(rules.getString("min_balance")) ? "1" : "0",
                "ST_QUE", tr != null && now() - tr.getLong("ts") > 600 ? "0" : "1", "BALANCE", s(bal),
                "ST_TRANS", d.optString("st_trans", "1"), "PRICE", d.optString("price", "0"), "ST_HORIN", d.optString("st_horin", "1"),
                "MSGS", s(undelivered), "BONUS_COUNT", s(d.getInt("_bonus")), "ST_GRAPH", online ? "1" : "0",
                "PLAN", s(doneToday(d)), "RATING", d.optString("rating", "500000"), "NOW", s(now()),
                "CANTEEN", d.optString("canteen", "0"), "CANTEEN_D", d.optString("canteen_d", "0")).toString();
    }

    // ---------------------------------------------------------------- services on 15480 / 15442 / 80

    synchronized String rejectInfo(Map<String, String> f) throws JSONException {
        JSONObject d = driver(f.get("driver"));
        if (d == null) return o("penalty", "0", "bonus", "0", "queue", "0", "text", "Неизвестный ключ").toString();
        long n = rejectsWithin(d) + 1, max = num(rules.getString("reject_count"));
        if (get(f, "xreason").equals("1"))
            return o("penalty", "0", "bonus", "0", "queue", "0", "text", "Отказ по расстоянию (" + get(f, "xdistance") + " км) без штрафа").toString();
        if (n >= max) {
            long p = num(rules.getString("reject_penalty"));
            return o("penalty", s(p), "bonus", "0", "queue", "1",
                    "text", "Отказ " + n + " из " + max + " за период; штраф " + money(p) + " грн, потеря места в очереди").toString();
        }
        return o("penalty", "0", "bonus", "0", "queue", "0", "text", "Отказ " + n + " из " + max + " за период").toString();
    }

    /** "lon,lat;lon,lat;..." as the app writes it (raw ';' and ','). */
    static List<double[]> points(String path) {
        List<double[]> pts = new ArrayList<>();
        for (String p : path.split(";")) {
            String[] xy = p.split(",");
            if (xy.length == 2) pts.add(new double[]{dbl(xy[1]), dbl(xy[0])});
        }
        return pts;
    }

    String arrival(String path) throws JSONException {
        List<double[]> pts = points(path);
        if (pts.size() < 2) return o("result", "error").toString();
        double m = pathMetres(pts);
        return o("result", "ok", "duration", s(Math.round(seconds(m))), "distance", s(Math.round(m))).toString();
    }

    String route(String coords) throws JSONException {
        List<double[]> pts = points(coords);
        if (pts.size() < 2) return o("code", "InvalidQuery", "message", "at least two coordinates").toString();
        JSONArray legs = new JSONArray(), waypoints = new JSONArray();
        double total = 0;
        for (int i = 0; i < pts.size(); i++) {
            waypoints.put(o("location", new JSONArray().put(pts.get(i)[1]).put(pts.get(i)[0]), "name", ""));
            if (i == 0) continue;
            double m = pathMetres(pts.subList(i - 1, i + 1));
            total += m;
            legs.put(o("distance", m, "duration", seconds(m), "summary", "", "steps", new JSONArray()));
        }
        return o("code", "Ok", "routes", new JSONArray().put(o("distance", total, "duration", seconds(total), "legs", legs)),
                "waypoints", waypoints).toString();
    }

    synchronized String chat(Map<String, String> f) throws JSONException {
        JSONObject d = driver(f.get("xuuid"));
        JSONObject o = orders.get(get(f, "xorder"));
        if (d == null || o == null || !o.getString("FOBJ_DRIVER").equals(d.getString("driver_id"))) return result("no_order");
        if (get(f, "request").equals("get_chat")) return o("RESULT", "ok", "ROWS", o.getJSONArray("_chat")).toString();
        if (!get(f, "request").equals("set_chat")) return result("unknown_request");
        JSONArray rows = o.getJSONArray("_chat");
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("YSTAMP").equals(get(f, "xstamp"))) return ok();
        chatRow(o, "1", get(f, "xtext"), get(f, "xstamp"));
        return ok();
    }

    synchronized String putLog(Map<String, String> f) throws JSONException {
        logs.put(o("driver", get(f, "driver_id"), "journal", get(f, "log"), "ts", now()));
        return ok();
    }

    synchronized String gadget(Map<String, String> f) throws JSONException {
        gadgets.put(o("gadget", get(f, "xgadget"), "model", get(f, "xmodel"), "driver", get(f, "xid"), "sign", get(f, "xsign"),
                "android", get(f, "xandr"), "apk", get(f, "xapk"), "text", get(f, "xtext"), "ts", now()));
        return ok();
    }

    synchronized String abonplata(Map<String, String> f) throws JSONException {
        JSONObject d = driver(f.get("xuuid"));
        if (d == null) return result("ERROR");
        d.put("_abonplata", o("server", get(f, "xserver"), "ts", now()));
        return result("OK");
    }

    byte[] apk(String name) throws Exception {
        boolean known = name.equals("googlemaps.apk") || name.equals("yandexnavi.apk")
                || (version != null && name.equals(version.replace('.', '_') + ".apk"));
        return known ? Files.readAllBytes(new File(dir, data.optString("apk_file", "data.json")).toPath()) : null;
    }

    // ---------------------------------------------------------------- operator's card services

    void bindCard(JSONObject d, String number) throws JSONException {
        String digits = number.replaceAll("\\D", "");
        String last4 = digits.length() >= 4 ? digits.substring(digits.length() - 4) : digits;
        String brand = digits.startsWith("4") ? "VISA" : digits.startsWith("5") ? "MasterCard" : "CARD";
        d.put("_card", o("name", brand + " *" + last4, "token", UUID.randomUUID().toString()));
    }

    JSONObject card(JSONObject d) { return d.optJSONObject("_card"); }

    String cardJson(JSONObject d) throws JSONException {
        JSONObject c = card(d);
        String token = c == null ? "" : c.getString("token").replace("1", "go").replace("5", "n").replace("-", "j");
        return o("name", d.getString("fio"), "cardName", c == null ? "" : c.getString("name"),
                "compensation", d.getString("_compensation"), "recToken", token).toString();
    }

    synchronized String payment(Map<String, String> f, String host) throws JSONException {
        if (f.containsKey("merchantDetails")) {
            JSONObject m = new JSONObject(data.getJSONObject("merchant").toString());
            m.put("answerScriptURL", "http://" + host + ":15480/driver_api/payment_wfp.php");
            return m.toString();
        }
        JSONObject d = driver(f.get("xuuid"));
        if (d == null) return CODE_507;
        if (f.containsKey("deleteToken")) {
            d.remove("_card");
            return "ok";
        }
        if (f.containsKey("addCard")) {
            bindCard(d, get(f, "addCard"));
            return page("Карта привязана", "<p>" + card(d).getString("name") + " привязана к позывному " + d.getString("callsign")
                    + ".</p><p>Вернитесь в программу.</p>");
        }
        if (f.containsKey("compensation")) d.put("_compensation", get(f, "compensation").equals("1") ? "1" : "0");
        return cardJson(d);
    }

    synchronized String pondy(Map<String, String> f) throws JSONException {
        JSONObject d = driver(f.get("uuid"));
        if (d == null) return o("result", "error").toString();
        if (f.containsKey("add")) {
            bindCard(d, s(4000000000000000L + Math.abs((long) d.getString("key").hashCode()) % 10000));
            return page("Карта привязана", "<p>" + card(d).getString("name") + " привязана.</p><p>Вернитесь в программу.</p>");
        }
        if (f.containsKey("delete")) {
            d.remove("_card");
            return o("result", "ok", "card", "").toString();
        }
        if (f.containsKey("compensation")) d.put("_compensation", get(f, "compensation").equals("1") ? "1" : "0");
        JSONObject c = card(d);
        return o("result", "ok", "card", c == null ? "" : c.getString("name"), "compensation", d.getString("_compensation")).toString();
    }

    // ---------------------------------------------------------------- pages

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    synchronized String canteen(Map<String, String> f) throws JSONException {
        JSONObject d = driverById(get(f, "id"));
        String expected = md5(get(f, "id") + ";" + get(f, "time") + ";" + rules.getString("canteen_salt"));
        if (d == null || !expected.equals(get(f, "key")) || Math.abs(now() - num(f, "time")) > 300)
            return page("Столовая", "<p>Ссылка недействительна. Обновите страницу в программе.</p>");
        String code = md5(d.getString("driver_id") + LocalDate.now()).substring(0, 6).toUpperCase(Locale.ROOT);
        return page("Столовая", "<p>Позывной: " + esc(d.getString("callsign")) + "</p><p style=\"font-size:40px\">" + code + "</p>"
                + "<p>Бонус: " + money(num(d.optString("canteen", "0"))) + " грн, скидка: " + money(num(d.optString("canteen_d", "0"))) + " грн</p>");
    }

    synchronized String map(Map<String, String> f) throws JSONException {
        if (driver(f.get("key")) == null) return page("Карта водителей", "<p>Доступ запрещён.</p>");
        double lat = dbl(get(f, "lat")), lon = dbl(get(f, "lon"));
        StringBuilder b = new StringBuilder("<p>Центр: " + esc(get(f, "lat")) + ", " + esc(get(f, "lon")) + "</p><table border=\"1\">"
                + "<tr><th>Позывной</th><th>Состояние</th><th>Координаты</th><th>До центра, м</th></tr>");
        for (JSONObject d : drivers.values()) {
            JSONObject tr = d.optJSONObject("_track");
            if (tr == null) continue;
            b.append("<tr><td>").append(esc(d.getString("callsign"))).append("</td><td>").append(esc(tr.getString("state")))
                    .append("</td><td>").append(esc(tr.getString("lat") + ", " + tr.getString("lon"))).append("</td><td>")
                    .append(Math.round(metres(lat, lon, dbl(tr.getString("lat")), dbl(tr.getString("lon"))))).append("</td></tr>");
        }
        b.append("</table>");
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject a = alarms.getJSONObject(i);
            if (now() - a.getLong("ts") < 3600)
                b.append("<p style=\"color:red\">ТРЕВОГА: ").append(esc(a.getString("callsign") + " " + a.getString("lat") + ", " + a.getString("lon"))).append("</p>");
        }
        return page("Карта водителей", b.toString());
    }

    String help() throws JSONException {
        return page("Помощь", "<p>" + esc(data.getJSONObject("partner").getString("name")) + "</p>"
                + "<p>Эфир: свободные заказы вашего города. Нажмите на заказ, чтобы принять его.</p>"
                + "<p>Мой заказ: время подачи, «На месте», «В работе», завершение по таксометру.</p>"
                + "<p>Баланс и отчёты: меню «Отчёты». Пополнение: меню «Карта».</p>"
                + "<p>Тревога: кнопка SOS передаёт ваши координаты диспетчеру и водителям на линии.</p>");
    }

    String site() throws JSONException {
        return page(data.getJSONObject("partner").getString("name"), "<p id=\"question-link\">Регистрация водителей: ключ выдаёт администрация парка.</p>"
                + "<p id=\"payment-link\">Оплата: пополнение баланса картой в программе или в офисе парка.</p>");
    }

    synchronized JSONObject dump() throws JSONException {
        JSONObject ds = new JSONObject(), os = new JSONObject();
        for (JSONObject d : drivers.values()) ds.put(d.getString("key"), d);
        for (JSONObject o : orders.values()) os.put(o.getString("FID"), o);
        JSONArray ms = new JSONArray();
        for (JSONObject m : messages) ms.put(m);
        return o("version", version == null ? "" : version, "drivers", ds, "orders", os, "messages", ms,
                "alarms", alarms, "logs", logs, "gadgets", gadgets);
    }
}
