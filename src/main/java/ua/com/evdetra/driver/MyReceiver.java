/*
 * Starts GpsTaxiService whenever this receiver gets any broadcast, whatever the intent's action.
 */
package ua.com.evdetra.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, GpsTaxiService.class));
    }
}
