/*
 * Shows a web page with a per-driver code in a WebView and sends the driver onward when an order
 * broadcast arrives. The page URL carries the driver id, the current Unix time in seconds and an
 * MD5 key built from both. A receiver for "order_response" broadcasts opens StopApp or MyOrder and
 * closes this screen. Back returns to Main with the incoming posSpinner value.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ua.com.evdetra.driver.common.AppPrefs;

public class CafeCode extends Activity {
	WebView webViewHelp;
	public String posSpinner;
	BroadcastReceiver br;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		try{
			String ver_title=getString(R.string.version_title);
			PackageInfo pi; 
			pi = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
			String version = pi.versionName;  
			setTitle(ver_title+version);
		}catch(Exception e){}
		
	    // posSpinner is not used here; it is only handed back to Main unchanged in backToTaxi.
	    Bundle extras = getIntent().getExtras();
	    if(extras !=null)
	    {
	         posSpinner = extras.getString("posSpinner");
	    }
	    
	    webViewHelp = (WebView) findViewById(R.id.webHelp);
	    
	    webViewHelp.setWebViewClient(new MyWebViewClient());
    	WebSettings webSettings = webViewHelp.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    
    	// Must run after webViewHelp is assigned, since reFresh loads into it.
    	reFresh(null);

        // Only two ids act: "exit" opens StopApp with the broadcast's message, "confirm_order"
        // opens MyOrder; both then finish this activity.
        br = new BroadcastReceiver() {
          public void onReceive(Context context, Intent intent) {
              if (intent == null && intent.getAction() == null)
                  return;
              String str_id=intent.getStringExtra("id");
              if (str_id.equals("exit")) {
            	  String str_message=intent.getStringExtra("message");  
            	  Intent myIntent = new Intent();
            	  myIntent.setClass(CafeCode.this, StopApp.class);
            	  myIntent.putExtra("message",str_message);
            	  startActivity(myIntent);
            	  finish();
              }
              if (str_id.equals("confirm_order")) { 
            	  Intent myIntent = new Intent();
            	  myIntent.setClass(CafeCode.this, MyOrder.class);
            	  startActivity(myIntent);
            	  finish();
              }
          }
      };
  IntentFilter intentFilter = new IntentFilter("order_response");
   // Only broadcasts from senders holding this permission reach the receiver; it is unregistered
   // in onDestroy.
   registerReceiver(br, intentFilter, AppPrefs.ORDER_RESPONSE_PERMISSION, null);
	}
    
    public void backToTaxi(View view) {
    	System.out.println("Help-onBackPressed - направляемся в Main");
		Intent myIntent = new Intent();
        myIntent.setClass(this, Main.class);         
        myIntent.putExtra("st","1");  
        myIntent.putExtra("posSpinner",posSpinner);        
        startActivity(myIntent);
        finish();  	 
    }	

    public void reFresh(View view) {
    	String driverid = AppPrefs.setDriverID(this);
        // Milliseconds are divided down to whole seconds, e.g. 1700000000123 becomes "1700000000".
        String time=String.valueOf(System.currentTimeMillis()/1000);

        String key = "";
        // The key hashes id, time and a fixed string joined by ";", so it changes with every
        // second and every driver.
        key=AppPrefs.MD5(driverid+";"+time+";"+"CANTEEN_SALT_PLACEHOLDER");
        String url = "http://driver-service.example:15480/common/canteen_code.php?" +
      		  "id="+driverid+"&time="+time+"&key="+key;
        webViewHelp.loadUrl(AppPrefs.toServer(this, url));     
    }

    
  //Back key returns to the main screen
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
		// Records this class in AppPrefs.mClass each time the screen comes to the front.
		AppPrefs.mClass=getClass();        
    } 
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing br after unregistering keeps a repeated call from unregistering twice.
        if (br!=null){
        	unregisterReceiver(br);
        	br = null;
        }
    }
    
}
