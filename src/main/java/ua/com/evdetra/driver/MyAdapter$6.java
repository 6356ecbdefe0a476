package ua.com.evdetra.driver;

import android.os.Handler;
import android.os.Message;

import ua.com.evdetra.driver.common.AppPrefs;

/**
 * Receives a road distance in km (a Double in message.obj) for one order. The order is rejected
 * when that distance exceeds the stored one by 1 km or more.
 */
class MyAdapter$6 extends Handler {
    final MyAdapter adapter;
    final String order_number;

    MyAdapter$6(MyAdapter adapter, String str) {
        this.adapter = adapter;
        this.order_number = str;
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        // The reply arrives later, so the order may already be gone from the list. In that case
        // nothing is done.
        if (this.adapter.id.contains(this.order_number)) {
            try {
                float orderFilterDist = AppPrefs.getOrderFilterDist(this.adapter.context, this.order_number);
                LogCat.v("[CDIST] filter_dist: " + orderFilterDist);
                // Rejection needs three things: a non-negative stored distance, no filter
                // distance, and a gap of at least 1.0. Example: stored 2.3, road 3.4, gap 1.1, so
                // the order is rejected.
                if (((Double) this.adapter.dist.get(this.adapter.id.indexOf(this.order_number))).doubleValue() >= 0.0d && orderFilterDist == 0.0f && ((Double) message.obj).doubleValue() - ((Double) this.adapter.dist.get(this.adapter.id.indexOf(this.order_number))).doubleValue() >= 1.0d) {
                    AppPrefs.changeOrderRefusalCause(this.adapter.context, this.adapter.context.getString(R.string.str_incorrect_distance) + " " + message.obj + "км)", this.order_number);
                    this.adapter.setRejectOrder(this.order_number, (Double) message.obj);
                }
            } catch (Exception e) {
                // A failed cast or lookup only gets logged, and the order stays.
                LogCat.v(e.toString());
            }
        }
    }
}
