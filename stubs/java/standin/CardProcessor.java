/*
 * Billing stand-in for the card processor the card screens call (card check: /verify, /card/form,
 * /confirm; card-binding page /pay; charge API /api; on this host over plain http). It answers
 * unpaid: every operation is declined (reasonCode 1108) unless a test's own call
 * StandIn.cardsAccepted(true) makes it accept. There is no admin HTTP call for that.
 */
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

class CardProcessor {
    static final String DECLINED = "1108", APPROVED = "1100";

    final Dispatch dispatch;
    volatile boolean accept;
    final Map<String, Map<String, String>> checks = new HashMap<>();   // _csrf -> card check in progress

    CardProcessor(Dispatch dispatch) { this.dispatch = dispatch; }

    static String input(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Dispatch.esc(value) + "\">";
    }

    static String keyOf(String orderReference) {
        int i = orderReference.indexOf('_');
        return i < 0 ? orderReference : orderReference.substring(0, i);
    }

    synchronized String verify(Map<String, String> f) {
        String csrf = UUID.randomUUID().toString(), rqid = UUID.randomUUID().toString();
        Map<String, String> check = new HashMap<>(f);
        check.put("_rqid", rqid);
        checks.put(csrf, check);
        return Dispatch.page("Проверка карты", "<form method=\"post\" action=\"/card/form\">" + input("_csrf", csrf) + input("_rqid", rqid) + "</form>");
    }

    synchronized String cardForm(Map<String, String> f) {
        Map<String, String> check = checks.remove(Dispatch.get(f, "_csrf"));
        if (check == null || !check.get("_rqid").equals(Dispatch.get(f, "_rqid"))) return Dispatch.page("Ошибка", "<p>Сессия не найдена</p>");
        check.put("card", Dispatch.get(f, "card[cardNumber]"));
        String csrf = UUID.randomUUID().toString();
        checks.put(csrf, check);
        return Dispatch.page("Подтверждение", "<form method=\"post\" action=\"/confirm\">" + input("_csrf", csrf) + "</form>");
    }

    String confirm(Map<String, String> f) throws Exception {
        Map<String, String> check;
        synchronized (this) { check = checks.remove(Dispatch.get(f, "_csrf")); }
        String code = accept && check != null ? APPROVED : DECLINED;
        if (code.equals(APPROVED)) bind(keyOf(Dispatch.get(check, "orderReference")), check.get("card"));
        return Dispatch.page("Результат", input("reasonCode", code));
    }

    /** The card-binding page the app opens in its WebView. */
    String pay(Map<String, String> f) throws Exception {
        String ref = Dispatch.get(f, "orderReference");
        String[] parts = ref.split("_");
        if (!accept || parts.length < 3) return Dispatch.page("Операция отклонена", "<p>Код " + DECLINED + ". Карта не привязана.</p>");
        bind(parts[0], parts[1]);
        return Dispatch.page("Карта привязана", "<p>Вернитесь в программу.</p>");
    }

    void bind(String key, String card) throws Exception {
        synchronized (dispatch) {
            if (dispatch.driver(key) != null) dispatch.bindCard(dispatch.driver(key), card);
        }
    }

    /** CHARGE by card token: the amount less the client percent goes to the driver's balance. */
    String api(String body) throws Exception {
        JSONObject r = new JSONObject(body);
        String ref = r.optString("orderReference");
        String code = DECLINED;
        synchronized (dispatch) {
            JSONObject d = dispatch.driver(keyOf(ref));
            JSONObject card = d == null ? null : dispatch.card(d);
            if (accept && "CHARGE".equals(r.optString("transactionType")) && card != null && card.getString("token").equals(r.optString("recToken"))) {
                double amount = Dispatch.dbl(r.optString("amount"));
                double pct = Dispatch.dbl(dispatch.data.getJSONObject("merchant").getString("clientPercent"));
                long kop = Math.round(amount * 100 * 100 / (100 + pct));
                if (kop > 0) {
                    dispatch.credit(d, kop, "Пополнение картой " + card.getString("name"));
                    code = APPROVED;
                }
            }
        }
        return Dispatch.o("orderReference", ref, "reasonCode", code, "reason", code.equals(APPROVED) ? "Ok" : "Declined",
                "transactionStatus", code.equals(APPROVED) ? "Approved" : "Declined",
                "amount", r.optString("amount"), "currency", r.optString("currency", "UAH").toUpperCase(Locale.ROOT)).toString();
    }
}
