/*
 * Runs off the UI thread to post a set_load request with the device UUID and the order number to
 * the server, then turns the JSON reply into a journal entry for that order's address. The network
 * step and the parsing step sit in separate try blocks. If the network step fails, response stays
 * empty, so the second step still runs and journals the order as not successful. A reply counts as
 * accepted only when its RESULT field equals "ok".
 */
package ua.com.evdetra.driver;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;

/**
 * Tells the server that the order is now in work (its load stage), the same way MyOrder sends
 * set_point_a, and writes the outcome to the journal.
 */
public class ThreadWorkOrder implements Runnable {
	private final String orderNumber;
	private final Context ctx;

	public ThreadWorkOrder(String orderNumber, MyOrder activity) {
		this.orderNumber = orderNumber;
		// MyOrder finishes right after starting this thread, so only the application context is kept.
		this.ctx = activity.getApplicationContext();
	}

	public void run() {
		// Starts empty so that a failed request still reaches the JSON step, where "" throws
		// JSONException and the failure is journaled.
		String response = "";
		try {
			Map<String, String> dataToSend = new HashMap<String, String>();
			dataToSend.put("request", "set_load");
			dataToSend.put("xuuid", AppPrefs.getUUID(ctx));
			dataToSend.put("xorder", orderNumber);

			String body = AppPrefs.getEncodedData(dataToSend);
			URL url = new URL(AppPrefs.toServer(ctx, AppPrefs.SET_LOAD));
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
			connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
			connect.setRequestMethod("POST");
			connect.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
			wr.write(body);
			wr.flush();

			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
			// The loop reuses response as the line variable and ends with it null, so the joined
			// text is put back into it afterwards.
			while ((response = reader.readLine()) != null) {
				sb.append(response + "\n");
			}
			response = sb.toString();
			LogCat.v("response: " + response);
		} catch (Exception e) {
			LogCat.v("! ОШИБКА В РАБОТЕ " + e.toString());
		}
		try {
			JSONObject json_result = new JSONObject(response);
			// getString throws JSONException when RESULT is absent, which also ends in the
			// not-successful journal entry.
			String result = json_result.getString("RESULT").toString();
			if(result.equals("ok")) {
				AppPrefs.addItemJournal(ctx,"response",ctx.getString(R.string.jrn_working)+" "+AppPrefs.getAddressByNumber(orderNumber)+" "+ctx.getString(R.string.str_successfully_accepted),"");  // Пишем в журнал
			} else {
				AppPrefs.addItemJournal(ctx,"response",ctx.getString(R.string.jrn_working)+" "+AppPrefs.getAddressByNumber(orderNumber)+" "+ctx.getString(R.string.jrn_not_successfully),"");  // Пишем в журнал
			}
		} catch (JSONException ex) {
			LogCat.v("[ThreadWorkOrder] JSON Parser Error parsing data " + ex.toString());
			AppPrefs.addItemJournal(ctx,"response",ctx.getString(R.string.jrn_working)+" "+AppPrefs.getAddressByNumber(orderNumber)+" "+ctx.getString(R.string.jrn_not_successfully),"");  // Пишем в журнал
		}
	}
}
