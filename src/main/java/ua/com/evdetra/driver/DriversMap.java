/*
 * Shows a server-rendered drivers map in a WebView, centred on the driver's last known
 * coordinates. onCreate builds the page URL from AppPrefs (server address, device UUID, lat and
 * lon) and loads it. It also registers an order-response receiver, which onDestroy unregisters.
 * The receiver and the back navigation each start the next activity and then finish this one, so
 * this screen is not left on the back stack.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import ua.com.evdetra.driver.common.AppPrefs;

public class DriversMap extends Activity {
    WebView webViewDrivers;
    BroadcastReceiver br;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // Keeps the display awake for as long as this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // The title is the version_title string followed by the installed versionName; any
            // lookup failure is swallowed and the default title stays.
            setTitle(getString(R.string.version_title) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
        }

        webViewDrivers = (WebView) findViewById(R.id.webHelp);
        WebSettings webSettings = webViewDrivers.getSettings();
        // Passing true also drops disk-cached files, so the map page and its assets are fetched
        // again each time the activity is created.
        webViewDrivers.clearCache(true);
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        webViewDrivers.setWebViewClient(new WebViewClient());
        String latToLoad;
        String lonToLoad;
        // Fall back to default coordinates when no location is known yet
        if (AppPrefs.MY_LAT != 0 && AppPrefs.MY_LON != 0) {
            // Both values must be non-zero; if either is exactly 0, for example MY_LAT 46.9 with
            // MY_LON 0, the fixed pair below replaces both.
            latToLoad = String.valueOf(AppPrefs.MY_LAT);
            lonToLoad = String.valueOf(AppPrefs.MY_LON);
        } else {
            latToLoad = "46.97246";
            lonToLoad = "31.98395";
        }
        // Logs the path and query without the server prefix that toServer adds on the next line.
        LogCat.v(AppPrefs.DRIVERS_MAP + AppPrefs.getUUID(this) + "&lat=" + latToLoad + "&lon=" + lonToLoad);
        // The UUID is appended straight after the server address with no separator, and lat and
        // lon follow as &-joined query parameters.
        webViewDrivers.loadUrl(AppPrefs.toServer(this, AppPrefs.DRIVERS_MAP) + AppPrefs.getUUID(this) + "&lat=" + latToLoad + "&lon=" + lonToLoad);

        // Dispatches on the "id" extra: "exit" opens StopApp carrying the broadcast's message
        // text, and "confirm_order" opens MyOrder; other ids are ignored. Both handled cases
        // finish this activity.
        br = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                if (i == null && i.getAction() == null)
                    return;
                String resp_user_id = i.getStringExtra("id");

                if (resp_user_id.equals("exit")) {
                    String str = i.getStringExtra("message");
                    Intent intent = new Intent();
                    intent.setClass(DriversMap.this, StopApp.class);
                    intent.putExtra("message", str);
                    startActivity(intent);
                    finish();
                }
                if (resp_user_id.equals("confirm_order")) {
                    Intent intent = new Intent();
                    intent.setClass(DriversMap.this, MyOrder.class);
                    startActivity(intent);
                    finish();
                }
            }};

        IntentFilter intFilt = new IntentFilter("order_response");
        // Passing ORDER_RESPONSE_PERMISSION means only senders holding that permission reach this
        // receiver.
        registerReceiver(br, intFilt, AppPrefs.ORDER_RESPONSE_PERMISSION, null);

        Button refr = (Button) findViewById(R.id.refresh_map);
        refr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * Public with a View parameter so it can serve as a layout onClick handler; onBackPressed
     * passes null, which works because v is never read.
     */
    public void backToTaxi(View v) {
        System.out.println("направляемся в Main");
        Intent intent = new Intent();
        intent.setClass(this, Main.class);
        startActivity(intent);
        finish();
    }

    /**
     * Back does not just pop this screen; it opens Main explicitly and finishes.
     */
    public void onBackPressed() {
        backToTaxi(null);
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onResume() {
        super.onResume();
        MyApp.activityPaused();
    }

    /**
     * The receiver registered in onCreate is released only here, so it keeps handling broadcasts
     * while the activity is stopped but not yet destroyed.
     */
    protected void onDestroy() {
        super.onDestroy();
        // br is set to null after unregistering, so it is not unregistered a second time.
        if (br != null) {
            unregisterReceiver(br);
            br = null;
        }
    }

    public void reFresh(View v) {
    }
}
