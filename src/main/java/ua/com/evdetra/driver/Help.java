/*
 * Displays the server help page in a WebView and returns to Main with the posSpinner value it was
 * opened with. Like the map screen, it registers an order-response receiver in onCreate that can
 * send the driver to StopApp or MyOrder, and it unregisters that receiver in onDestroy.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ua.com.evdetra.driver.common.AppPrefs;

public class Help extends Activity {
    WebView webViewHelp;
    BroadcastReceiver br;
    public String posSpinner = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        try {
            setTitle(getString(R.string.version_title) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
        }

        // posSpinner stays null when the launching intent carries no extras, and is then forwarded
        // as null to Main.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            posSpinner = extras.getString("posSpinner");
        }

        webViewHelp = (WebView) findViewById(R.id.webHelp);
        webViewHelp.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = webViewHelp.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Loads the HELP_URL path on the server address given by toServer; reFresh repeats this
        // exact call.
        webViewHelp.loadUrl(AppPrefs.toServer(this, AppPrefs.HELP_URL));

        // id "exit" goes to StopApp with the message extra, and id "confirm_order" goes to
        // MyOrder; either case finishes this activity, and other ids are ignored.
        br = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                if (i == null && i.getAction() == null)
                    return;
                String resp_user_id = i.getStringExtra("id");

                if (resp_user_id.equals("exit")) {
                    String str = i.getStringExtra("message");
                    Intent intent = new Intent();
                    intent.setClass(Help.this, StopApp.class);
                    intent.putExtra("message", str);
                    startActivity(intent);
                    finish();
                }
                if (resp_user_id.equals("confirm_order")) {
                    Intent intent = new Intent();
                    intent.setClass(Help.this, MyOrder.class);
                    startActivity(intent);
                    finish();
                }
            }};

        IntentFilter intFilt = new IntentFilter("order_response");
        // Only broadcasts from senders holding ORDER_RESPONSE_PERMISSION are delivered here.
        registerReceiver(br, intFilt, AppPrefs.ORDER_RESPONSE_PERMISSION, null);
    }

    public void backToTaxi(View v) {
        System.out.println("Help-onBackPressed - направляемся в Main");
        Intent intent = new Intent();
        intent.setClass(this, Main.class);
        // The extras st=1 and posSpinner travel back to Main with this intent.
        intent.putExtra("st", "1");
        intent.putExtra("posSpinner", posSpinner);
        startActivity(intent);
        finish();
    }

    public void reFresh(View v) {
        webViewHelp.loadUrl(AppPrefs.toServer(this, AppPrefs.HELP_URL));
    }

    public void onBackPressed() {
        backToTaxi(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time this screen comes to the front, its class is stored in the static
        // AppPrefs.mClass, overwriting the previous screen's value.
        AppPrefs.mClass = this.getClass();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset make a second onDestroy call skip unregisterReceiver.
        if (br != null) {
            unregisterReceiver(br);
            br = null;
        }
    }
}
