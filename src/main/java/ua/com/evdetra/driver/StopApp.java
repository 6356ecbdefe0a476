/*
 * Shows a stop screen with the text of the "message" extra, stops the GPS, overlay and message
 * services, and ends the whole process when the user leaves. When the message contains the
 * blocking word, an extra button opens a chat deep link keyed by the driver name and an MD5 of the
 * first eight UUID characters. sendUnblock separately posts an unblock message to the server on a
 * daemon thread and only logs the reply.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import ua.com.evdetra.driver.common.AppPrefs;

public class StopApp extends Activity{
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stop_app);

		// объекты
		Button app_stop_button = (Button) findViewById(R.id.btn_stop_app_button);
		final Button action_app_button = (Button) findViewById(R.id.btn_action_app_button);
		TextView tv_message = (TextView)findViewById(R.id.tv_stop_app_message);
		// Text sizes come from shared AppPrefs constants.
		tv_message.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
		app_stop_button.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		
		app_stop_button.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		// извлечение данных из поступившго intent
		String message = "";
		Intent intent = getIntent();
		if(intent != null)
		{
			// For example, this is the text the Settings receiver passes on an "exit" broadcast.
			message = intent.getStringExtra("message");
			tv_message.setText(message);
		} 
		
		// если сообщение от блокировки
		if(message.toLowerCase().indexOf("заблокирован") != -1)
		{
			action_app_button.setText(getString(R.string.str_unblock));
			action_app_button.setVisibility(View.VISIBLE);
		}
		
		action_app_button.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Opens the unblock chat, then leaves through onBackPressed, which ends the
				// process.
				unblockDriver();
				onBackPressed();
			}
		});
		// Выключаем службы
		AppPrefs.FLAG_EXIT = true;
		stopService(new Intent(this, GpsTaxiService.class));
		stopService(new Intent(this, OverlayService.class));
		stopService(new Intent(this, OverMesService.class));
	}
	
	public void onBackPressed()
	{
		// Sends the task to the background, and then System.exit(0) ends the process.
		moveTaskToBack(true);
		System.exit(0);
		finish();
	}
	
	// открываем чат Viber для разблокировки
	public void unblockDriver()
	{
		try
		{
			// No link is opened when the stored name is empty. A UUID shorter than eight
			// characters makes substring throw, which the catch logs.
			if(AppPrefs.getName().equals("")) return;
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse("viber://pa?chatURI=taxi-service&context="+AppPrefs.getName()+"'_'" + MD5(AppPrefs.getUUID(this).substring(0, 8))+"_unblock"));
	        startActivity(i);	
		}catch(Exception e)
		{
			LogCat.v(e.toString());
		}
	}
	
	/**
	 * Returns the lowercase hex MD5 of the input after removing '[', '\' and ']'. If hashing fails
	 * it returns an empty string.
	 */
	public String MD5(String md5) 
	{
		String str= "";
		String strMD5 = md5.replaceAll("\\[", "").replaceAll("\\\\", "").replaceAll("]", "");
		
		LogCat.v("(S) strMD5:" + strMD5);
		try 
		{
		       MessageDigest md =
		       MessageDigest.getInstance("MD5");
		       md.reset();
		       // getBytes uses the platform default charset, so for non-ASCII input the hash
		       // depends on it.
		       md.update(strMD5.getBytes());
		       byte[] array = md.digest();

		       // BigInteger drops leading zero digits, so the loop pads to 32 characters. A digest
		       // starting with byte 0x0F yields 31 digits and gets one "0".
		       str = new BigInteger(1, array).toString(16);
		       while(str.length() < 32) str = "0" + str;
		       
		} catch (Exception e) 
		{
		       LogCat.v(e.toString());
		}
		
		LogCat.v("(S) MD5:" + str);
		return str;

	}
	
	/**
	 * Posts an unblock message for the current name on a new thread and only logs the reply;
	 * nothing reaches the caller.
	 */
	public static void sendUnblock()
	{
		LogCat.v("[UNBLOCK] request: set_unlock");
		
		new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
			}
		};

		Thread thread = new Thread(new Runnable()
		{
            @Override
            public void run()
            {
    			try
    			{
    				// параметры данных для отправки
	    			Map<String, String> data = new HashMap<String, String>();
	    		    // These three parameters are encoded by AppPrefs.getEncodedData into the POST
	    		    // body.
	    		    data.put("event", "message");
	    		    data.put("text", "unblock");
	    		    data.put("id", AppPrefs.getName());
	    		    
	                // кодируем параметры
	                String strParams = AppPrefs.getEncodedData(data);
	                
					// URL запроса
					URL url = new URL(AppPrefs.toServer(MyApp.getContext(), "https://taxi-service.example/BotDriver/viber.php"));
					// соединяемся
				    HttpURLConnection con = (HttpURLConnection) url.openConnection();
				    // Connect and read timeouts come from AppPrefs.
				    con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
				    con.setReadTimeout(AppPrefs.READ_TIMEOUT);
				    con.setRequestMethod("POST");
				    con.setDoOutput(true);
				    // отправляем данные
			        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
			        wr.write(strParams);
			        wr.flush();

			        // читаем ответ
			        String line;
			        StringBuilder sb = new StringBuilder();
			        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    // The reply is read line by line into one string, each line followed by a
                    // newline, for the log.
                    while ((line = br.readLine()) != null) 
                    {
                        sb.append(line+"\n");
                    }
                    
                    LogCat.v("[UNBLOCK] response: " + sb.toString());
    			} catch (Exception e)
    			{
    				LogCat.v("(!) " + e.toString());
    			}
            }
        });
        // A daemon thread, so it does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
	}
}
