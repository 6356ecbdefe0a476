/*
 * Lets a driver link a payment card and top up their taxi balance with it, showing the card type,
 * the balance and a choice between two compensation modes. Card state lives in the shared card
 * object, which is loaded from AppPrefs and refreshed by background threads that query the backend
 * and save results through AppPrefs.setCardParam. Worker threads reach the UI through the static
 * payHandler (3 redraws the card panel, 4 shows a message, 9 restarts payCard) or through Handlers
 * created on the UI thread. A top-up runs payCard, inputSummOrder, confirmPayCard and then
 * StartTask, which fetches merchant details, verifies the card if it has no token and charges it
 * with an HMAC-MD5 signed request.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection.Method;
import org.jsoup.Connection.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Log;

public class PayCard extends Activity {

	/**
	 * Gateway page shown in la_wv_pay_side; onCreate enables JavaScript on it and initWvAddCard
	 * posts the signed form into it.
	 */
	WebView webview;
	
	TextView tvStopAppMessage;
	TextView tv_rb_title;
	
	RadioButton rb_credit_card;
	RadioButton rb_deposit_taxi;
	
	LinearLayout la_rb_group;
	LinearLayout la_main_pay;
	LinearLayout la_wv_pay_side;
	
	/**
	 * Set by onDestroy and by addCard before finish. The polling loop in waitCardParam checks it
	 * on every pass, so setting it stops polling within one five-second sleep.
	 */
	private boolean exit = false;
	
	/**
	 * Static and reassigned on every onResume. It is built on the UI thread, so worker threads may
	 * send it messages. Any sender that runs before the first onResume would find it null.
	 */
	public static Handler payHandler; 

	/**
	 * Shared by the UI thread and the worker threads in getCardParam, getMerchantDetails and
	 * StartTask, which write its fields directly. It is reloaded from AppPrefs when the activity
	 * starts and on each pay button press.
	 */
	Card card;
	
	Button btnPayCard;
	Button btnRemoveCard;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_card);
		
		la_main_pay = (LinearLayout)findViewById(R.id.la_main_pay);
		la_wv_pay_side = (LinearLayout)findViewById(R.id.la_wv_pay_side);
		
		la_rb_group = (LinearLayout)findViewById(R.id.la_rb_group);
		
		rb_credit_card = (RadioButton) findViewById(R.id.rb_credit_card);
		rb_deposit_taxi = (RadioButton) findViewById(R.id.rb_deposit_taxi);
		
		LinearLayout linearPayButtons = (LinearLayout)findViewById(R.id.la_pay_buttons);
		btnRemoveCard = (Button)findViewById(R.id.btn_remove_card);
		Button btnBackApp = (Button)findViewById(R.id.btn_back_app_button);
		Button btnStopApp = (Button)findViewById(R.id.btn_stop_app_button);
		btnPayCard = (Button)findViewById(R.id.btn_pay_card);
		Button btnPaySite = (Button)findViewById(R.id.btn_pay_site);
		
		tvStopAppMessage = (TextView)findViewById(R.id.tv_stop_app_message);
		tv_rb_title = (TextView)findViewById(R.id.tv_rb_title);
		
		webview = (WebView) findViewById(R.id.wv_pay_side);
		webview.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps page navigation inside this WebView instead of handing links
		// to an external browser.
		webview.setWebViewClient(new WebViewClient());

		// Must be loaded before initPayType, because its UI runnable and the radio button
		// listeners below read card fields.
		card = AppPrefs.getCardParam(PayCard.this);
		
		// An empty type makes getCardParam ask the backend for the current card by driver id
		// without changing the compensation mode.
		initPayType("");
		
		// Computes the AppPrefs text sizes and button heights, so it must run before the
		// setTextSize calls below, which read those values.
		setPreferences();
		
		tvStopAppMessage.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
		btnRemoveCard.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		btnBackApp.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		btnStopApp.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		btnPayCard.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		btnPaySite.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		
		tv_rb_title.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		

		btnRemoveCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				confirmRemoveCard();
			} 
		});
		
		btnPayCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the stored card so that a card linked or removed since onCreate is
				// picked up before paying.
				card = AppPrefs.getCardParam(PayCard.this);
				// getPayParam fetches merchant details on its own thread, so payCard below runs
				// without waiting for it.
				getPayParam();
				payCard();
			} 
		});
		
		btnPaySite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the external payment site in the browser; the address passes through
				// AppPrefs.toServer before it is parsed.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.toServer(PayCard.this, "http://paysite.example/driver.php#payment-link")));
				startActivity(intent);
			} 
		});
		
		
		
		// Both this button and the stop button open Start and finish this activity.
		btnBackApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PayCard.this, Start.class);
				startActivity(intent);
				finish();
			} 
		});
		
		
		btnStopApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PayCard.this, Start.class);
				startActivity(intent);
				finish();
			} 
		});
		
		
		

		rb_credit_card.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LogCat.v("rb_credit_card -> OnClick "+ rb_credit_card.isChecked());

	    	    // A request is sent only when the chosen mode differs from the stored compensation
	    	    // value, so clicking the option that is already active does nothing.
	    	    // card.compensation must be non-null here.
	    	    if (!card.compensation.equals("1")) {
	    	    	
	    	    	initPayType("1");
	    	    	
	    	    }
			} 
		});	
		
		
		rb_deposit_taxi.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LogCat.v("rb_deposit_taxi -> OnClick "+ rb_deposit_taxi.isChecked());

	    	    // Same rule as the credit card option, with "0" as the deposit mode.
	    	    if (!card.compensation.equals("0")) {

					initPayType("0");
					
	    	    }
			} 
		});	
		
		AppPrefs.FLAG_EXIT = true;
		
		// The GPS and overlay services stay stopped while this screen is open.
		stopService(new Intent(PayCard.this, GpsTaxiService.class)); 
		stopService(new Intent(PayCard.this, OverlayService.class));
		stopService(new Intent(PayCard.this, OverMesService.class));
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new Handler is bound to the UI thread on each resume and replaces the one an earlier
		// resume left in the static field.
		payHandler = new Handler() 
		{
			@Override  
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
				// Message 3 redraws the card panel. With a stored card type it shows the remove
				// button, the mode radio group and the deposit label; otherwise it hides them and
				// offers to add a card.
				case 3:
					
					if (card.cardType != null && !card.cardType.equals("")) {
					
						btnRemoveCard.setVisibility(View.VISIBLE);
						
						la_rb_group.setVisibility(View.VISIBLE);
						
						btnPayCard.setText(getString(R.string.deposit_card));
						
					}
					else
					{
						btnRemoveCard.setVisibility(View.GONE);
						la_rb_group.setVisibility(View.GONE);
						btnPayCard.setText(getString(R.string.add_card));
						
					}
					
					// getBal is parsed as an integer and divided by 100 with integer division, so
					// a stored 12345 shows as 123. A non-numeric value throws
					// NumberFormatException here.
					tvStopAppMessage.setText(card.cardType + "\n"
							+ getString(R.string.current_balance) 
							+ " " + String.valueOf(Integer.valueOf(AppPrefs.getBal()) / 100 ) + " грн.\n"
							+ getString(R.string.deposit_application) + " \"" + getString(R.string.app_name) + "\"");
					
					break;
				// Message 4 shows msg.obj, which must be a String, in a one-button dialog.
				case 4:
					showMessage((String)msg.obj);
					break;
				// verifyTask sends message 9 when a freshly verified card should go straight on to
				// a payment. It restarts the flow on the UI thread.
				case 9:
					payCard();
					break;
				}
			}
		};
		// Draws the panel once from the card as it stands at resume.
		payHandler.sendMessage(payHandler.obtainMessage(3,0,0,null));
	}
	
	@Override
	public void onBackPressed() {
		// Back never closes the activity because super is not called. It only swaps the web page
		// panel back for the main panel.
		la_main_pay.setVisibility(View.VISIBLE);
		la_wv_pay_side.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogCat.v("onDestroy");
		// Ends the waitCardParam polling loop. The threads started by initPayType, getPayParam and
		// confirmPayCard do not check this flag.
		exit = true;
	}
	
	public void payCard()
	{
		// A unique reference made of the device UUID and the current time in milliseconds, joined
		// by an underscore. chargeTask later signs and sends it.
		card.orderReference = AppPrefs.getUUID(PayCard.this) + "_" + String.valueOf(System.currentTimeMillis());
		card.productName = "pay_for_way";
		card.orderAddress = "Тестовая 1/1";
		
		LogCat.v("CARD DETAILS:" + "\nm_card.recToken: " + card.recToken 
				+ "\nm_card.productName: " + card.productName 
				+ "\nm_card.orderAddress: " + card.orderAddress 
				+ "\nm_card.orderTime: " + card.orderTime
				);
		
		// An empty recToken means no card is linked yet, so the driver is asked for a card number;
		// otherwise the amount dialog opens. recToken must not be null here.
		if (card.recToken.equals("")) {
			addCard();
		}
		else 
		{
			inputSummOrder(card);
		}
		
		LogCat.v("[CARD]: " + card.toString());
	}
	
	/**
	 * Asks the backend script for the merchant account, key, domain, API version, currency, client
	 * percent, email, country and service URL, and writes them into the given card. It does
	 * network I/O, so it must be called off the UI thread. Returns true only when every key is
	 * present. On any failure it posts message 4 with the close_card_info text and returns false.
	 */
	private boolean getMerchantDetails(Card card)
	{
		try {
			
			Map<String, String> param = new HashMap<String, String>();
			
			// The single field merchantDetails=1 selects this request type.
			param.put("merchantDetails", "1");     // Type of request
							
			String data = AppPrefs.getEncodedData(param);
			
			// Send data              
			URL url = new URL(AppPrefs.toServer(PayCard.this, AppPrefs.ANSWER_SCRIPT_URL));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect timeout is set; reads use the connection's default read timeout.
			conn.setConnectTimeout(13000);
			conn.setRequestMethod("POST");     
			conn.setDoOutput(true);        
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());    
			wr.write(data);
			wr.flush();             
			
			// Getting response         
			StringBuilder sb = new StringBuilder();              
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));                       
			String line;           
			while ((line = rd.readLine()) != null) 
			{           
				sb.append(line + "\n");
			}    

			String responseBody = sb.toString();
			
			LogCat.v("responseBody " + responseBody);

			try {
				
				JSONObject json = new JSONObject(responseBody); 
								
				// getString throws JSONException for any missing key, so a partial answer leaves
				// the card holding the fields read so far and the method returns false.
				card.merchantAccount = json.getString("merchantAccount");
				card.merchantKey = json.getString("merchantKey");
				card.merchantDomainName = json.getString("merchantDomainName");
				card.merchantTransactionSecureType = json.getString("merchantTransactionSecureType");
				card.apiVersion = json.getString("apiVersion");
				card.currency = json.getString("currency");
				card.clientPercent = json.getString("clientPercent");
				card.clientEmail = json.getString("clientEmail");
				card.clientCountry = json.getString("clientCountry");
				card.serviceUrl = json.getString("answerScriptURL");
				
				LogCat.v("[CARD]: " + card.toString());
				return true;
				
			} catch (JSONException e) {

				LogCat.v(e.toString());
				payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,getString(R.string.close_card_info).toString()));
				return false;
			}
			
		} catch (Exception e) {
			
			LogCat.v(e.toString());
			payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,getString(R.string.close_card_info).toString()));
			return false;
		}
	}
	
	/**
	 * Links a new card by driving the gateway's hosted verify pages as a form client. It posts a
	 * signed one-unit VERIFY request, scrapes the _csrf and _rqid hidden inputs, posts the card
	 * data, confirms the amount and checks reasonCode. It then fetches the card name and token
	 * from the backend, saves them, and either reports the card as added or sends message 9 to
	 * continue to payment. When a step fails it returns false and posts message 4.
	 */
	private boolean verifyTask(Card card) { //VERIFY
		
		String merchantAccount = card.merchantAccount ; //Идентификатор аккаунта продавца в системе WayForPay
		String merchantKey = card.merchantKey ; //Уникальный ключ для расчета подписи
		String merchantDomainName = card.merchantDomainName;
		String merchantTransactionSecureType = "VERIFY";
		String amount = "1";
		String apiVersion = card.apiVersion;
		String currency = card.currency;
		String clientPercent = card.clientPercent;
		String orderReference  = AppPrefs.getUUID(PayCard.this) + "_" 
				+ card.card + "_" 
				+ String.valueOf(System.currentTimeMillis());  //Уникальная информация по заказу
		// HMAC-MD5 over merchant account, domain, order reference, amount and currency joined by
		// semicolons, keyed by merchantKey. These are the same values sent in the step one request
		// below, in this order.
		String merchantSignature = sStringToHMACMD5(merchantAccount + ";" 
				+ merchantDomainName + ";" 
				+ orderReference + ";"
				+ amount + ";" 
				+ currency, merchantKey);
		// A throwaway HMAC of the current millisecond count, sent as card[machineId] in step two.
		String deviceID = sStringToHMACMD5(String.valueOf(System.currentTimeMillis()), merchantKey);
		try 
		{
			LogCat.v("transactionType: " + merchantTransactionSecureType);
			LogCat.v("merchantAccount: " + merchantAccount);
			LogCat.v("merchantDomainName: " + merchantDomainName);
			LogCat.v("amount: " + amount);
			LogCat.v("apiVersion: " + apiVersion);
			LogCat.v("currency: " + currency);
			LogCat.v("clientPercent: " + clientPercent);
			LogCat.v("orderReference: " + orderReference);
			LogCat.v("merchantSignature: " + merchantSignature);
			LogCat.v("card: " + card.card);
			LogCat.v("cardHolder: " + card.cardHolder);
			LogCat.v("expMonth: " + card.expMonth);
			LogCat.v("expYear: " + card.expYear);
			LogCat.v("CARD DETAILS:" + "\nm_card.recToken: " + card.recToken 
					+ "\nm_card.productName: " + card.productName 
					+ "\nm_card.orderAddress: " + card.orderAddress 
					+ "\nm_card.price: " + card.price
					+ "\nm_card.orderTime: " + card.orderTime
					);
			LogCat.v("[CARD]: " + card.toString());
			
			//----------- step 1 --------------------------//
				
			// Send data    
			String url = AppPrefs.toServer(PayCard.this, "https://secure.wayforpay.com/verify");
			Map<String, String> cookies;

			Response res;
			
			// Step one. The cookies of this response carry the session that steps two and three
			// reuse, and the page holds the hidden form tokens.
			res = Jsoup.connect(url)
					.data("merchantAccount", merchantAccount)
					.data("merchantDomainName", merchantDomainName)
					.data("apiVersion", apiVersion)
					.data("returnUrl", card.serviceUrl)
					.data("serviceUrl", card.serviceUrl)
					
					.data("orderReference", orderReference)
					.data("amount", amount)
					.data("currency", currency)

					.data("merchantSignature", merchantSignature)
					.method(Method.POST)
					.timeout(20000)
					.execute();
			
			cookies = res.cookies();
			Document doc1 = res.parse();
			LogCat.v(doc1.toString());
			
			String _csrf = "";
			String _rqid = "";
			
			// Both tokens are read from any input with the matching name; if several inputs match,
			// the last one wins.
			Elements input_fields = doc1.getElementsByTag("input");
			for (Element input_field : input_fields) {
				
				String name = input_field.attr("name");
				
				if (name.equals("_csrf")) {
					_csrf = input_field.attr("value");
				}
				if (name.equals("_rqid")) {
					_rqid = input_field.attr("value");
				}			
			}
			
			LogCat.v("::: VERIFY _csrf " + _csrf);
			LogCat.v("::: VERIFY _rqid " + _rqid);
			
			// Without both tokens the card form cannot be posted, so the card is reported as not
			// accepted and verification stops.
			if (_csrf.equals("") || _rqid.equals("")) {
				payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,card.cardType + " " + card.cardPan + " " + getString(R.string.card_000x).toString()));
				return false;
			}
			
			
			//----------- step 2 --------------------------//
			
			url = AppPrefs.toServer(PayCard.this, "https://secure.wayforpay.com/card/form");

			try {
				
				// Step two sends the card number, the expiry as month and year joined by " / "
				// plus separate fields, the holder, the security code and a phone-derived email.
				// It includes the step one cookies and tokens.
				Document doc2 = Jsoup.connect(url)
						.data("card[cardNumber]", card.card)
						.data("card[cardValidity]", card.expMonth + " / " + card.expYear)
						.data("card[cardExpMonth]", card.expMonth)
						.data("card[cardExpYear]", card.expYear)
						.data("card[cardHolder]", card.cardHolder)
						.data("card[cardSecure]", card.cardCvv)
						.data("card[clientEmail]", AppPrefs.getUserPhone(PayCard.this) + "@mail.ua")
						.data("card[clientPhone]", AppPrefs.getUserPhone(PayCard.this))
						.data("card[machineId]", deviceID) 
						.data("_csrf", _csrf)
						.data("_rqid", _rqid)
						.cookies(cookies)
						.timeout(20000)
						.method(Method.POST)
						.execute()
						.parse();
				
				LogCat.v(doc2.toString());
				
				// The page returned by step two carries a new _csrf, which replaces the one from
				// step one for the confirm request.
				Elements input_fields2 = doc2.getElementsByTag("input");
				for (Element input_field : input_fields2) {
					
					String name = input_field.attr("name");
					
					if (name.equals("_csrf")) {
						_csrf = input_field.attr("value");
						LogCat.v("::: FORM _csrf: " + _csrf);
					}
				}
				
				if (_csrf.equals("")) {
					payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,card.cardType + " " + card.cardPan + " " + getString(R.string.card_000x).toString()));
					return false;
				}
			}
			catch (Exception e)
			{
				// Exceptions in step two are only logged, so the flow still goes on to step three
				// with the earlier _csrf.
				LogCat.v(e.toString());
			}
			
			//----------- step 3 CONFIRM ------------------------//
			
			url = AppPrefs.toServer(PayCard.this, "https://secure.wayforpay.com/confirm");
			
			try {
				
				// Step three confirms the same amount that was signed in step one and reads
				// reasonCode from the returned form.
				Document doc3 = Jsoup.connect(url)
						.header("content-type", "application/x-www-form-urlencoded")
						.header("cache-control", "no-cache")
						.data("confirm[amount]", amount)
						.data("_csrf", _csrf)
						.cookies(cookies)
						.method(Method.POST)
						.timeout(20000)
						.execute()
						.parse();
				
				LogCat.v(doc3.toString());
				
				Elements input_fields3 = doc3.getElementsByTag("input");
				
				String reasonCode = "";
				
				for (Element input_field : input_fields3) {
					
					String name = input_field.attr("name");
					
					if (name.equals("reasonCode")) {	
						reasonCode = input_field.attr("value");
					}
				}
				// Only reasonCode 1100 lets verification continue. Any other value, or a missing
				// field, reports the card as not accepted.
				if (reasonCode.equals("") || !reasonCode.equals("1100")) {
					payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,getString(R.string.card_000x).toString()));
					return false;
				}
			}
			catch (Exception e)
			{
				// As in step two, an exception here is only logged and the flow goes on to the
				// backend request below.
				LogCat.v(e.toString());	
			}
        
			String android_id = Secure.getString(this.getContentResolver(),Secure.ANDROID_ID); 
			String baseUrl=AppPrefs.toServer(PayCard.this, "http://203.0.113.10/driver_api/payment_wfp.php");
			
			// After the gateway steps, the backend is asked for the card it now holds for this
			// device UUID and driver id.
			Response response = Jsoup.connect(baseUrl)
	        .data("xuuid", AppPrefs.getUUID(PayCard.this))
	        .data("xid", AppPrefs.getDriverID())
	        .userAgent("Mozilla")
	        .ignoreContentType(true) 
	        .method(Method.POST)
	        .execute();
			
			String responseBody= response.body();
															
			LogCat.v(responseBody);
			LogCat.v("[CARD]: " + card.toString());
			
			try {
				
				JSONObject json = new JSONObject(responseBody); 
				
				card.cardPan = "";
				card.cardType = json.getString("cardName");
				
				// The token is stored after three plain substring replacements applied in this
				// order. getCardParam applies the same ones, so both paths store the same form.
				card.recToken  = json.getString("recToken")
						.replaceAll("go", "1")
						.replaceAll("n", "5")
						.replaceAll("j", "-");
				
				
				
				// The card counts as simply added only when it was saved and no product is
				// pending. payCard sets productName, so a card verified during a top-up continues
				// to payment through message 9. A failed save also takes the else branch.
				if (AppPrefs.setCardParam(getApplicationContext(), card) 
						&& card.productName.equals("")) {
					
					payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,card.cardType + " " + card.cardPan + " " + getString(R.string.card_added).toString()));
					LogCat.v("[CARD]: " + card.toString());
					
					card.clear();
					
					LogCat.v("ПРОСТО Привязка карты...");
				}
				else 
				{
					LogCat.v("Отправка платежа картой...\n productName: " + card.productName + "\norderAddress: " + card.orderAddress);
					
					payHandler.sendMessage(payHandler.obtainMessage(9, 0, 0, null));
				}	
				
				return true;
				
			} catch (JSONException e) {
				LogCat.v(e.toString());
				payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,getString(R.string.close_card_info).toString()));
				return false;
			}	
		} 
		catch (Exception e) 
		{
		    // Any other failure, including network errors in step one or in the backend request,
		    // is reported with the generic card_000x message.
		    LogCat.v("Отправка платежа картой...");
    		payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,getString(R.string.card_000x).toString()));
			LogCat.v(e.toString());
		    return false;
		}
	}
	
	
	/**
	 * Returns the HMAC-MD5 of sData keyed by sKey as lowercase hex, two characters per byte, so 16
	 * bytes give 32 characters. The key is encoded as UTF-8, while sData uses the platform default
	 * charset. Any encoding, key or algorithm exception yields null, which callers then
	 * concatenate or send as the signature.
	 */
	public static String sStringToHMACMD5(String sData, String sKey)
	{
		LogCat.v("[PAY] StringToHMACMD5: " + sData);
	    try { 
	        SecretKeySpec key = new SecretKeySpec(sKey.getBytes("UTF-8"), "HmacMD5");
	        Mac mac;
	        mac = Mac.getInstance("HmacMD5");
	        mac.init(key);
	        byte[] bytes = mac.doFinal(sData.getBytes());
	        StringBuffer hash = new StringBuffer();
	        for (int i=0; i<bytes.length; i++) 
	        {
	            // Masking with 0xFF maps a signed byte into 0 to 255, and single-digit results are
	            // padded. Byte 10 gives "a", written as "0a"; byte -1 gives "ff".
	            String hex = Integer.toHexString(0xFF & bytes[i]);
	            if (hex.length() == 1) {
	                hash.append('0');
	            }
	            hash.append(hex);
	        }
	        return hash.toString();
	    } catch (UnsupportedEncodingException e) {} 
	    catch (InvalidKeyException e) {} 
	    catch (NoSuchAlgorithmException e) {}
	    return null;
	}
	
	/**
	 * Charges the stored card token for card.price by posting a signed CHARGE request as JSON to
	 * AppPrefs.API_WAYFORPAY. For reasonCode 1100 it posts a success message; for any other code
	 * it shows the mapped error text. It does network I/O and must run off the UI thread. All
	 * exceptions are only logged, so a failed request shows nothing to the driver.
	 */
	private void chargeTask(Card card)
	{
		String merchantAccount = card.merchantAccount;    //Идентификатор аккаунта продавца в системе WayForPay
		String merchantKey = card.merchantKey;         //Уникальный ключ для расчета подписи
		String merchantDomainName = card.merchantDomainName;
		String merchantTransactionSecureType = card.merchantTransactionSecureType;
		String amount = card.price;                                    //Сумма для списания

		String apiVersion = card.apiVersion;
		String currency = card.currency;
		String clientPercent = card.clientPercent;
		String recToken = card.recToken;      //Токен карты пользователя
		String orderReference  = card.orderReference;
		// Unix time in seconds: the millisecond clock is divided by 1000 and cast to int, so
		// 12345678 ms becomes 12345.
		String orderDate =  String.valueOf((int) (System.currentTimeMillis()/1000));//Дата создания запроса в Unixtime.
		String productName = card.productName;
		String productPrice = card.price;
		String productCount = "1";
		String serviceUrl = AppPrefs.SERVICE_URL;
		// Signed fields are account, domain, reference, date, amount, currency, product name,
		// count and price, in that order. amount and productPrice both come from card.price, which
		// confirmPayCard has already raised by the commission.
		String merchantSignature = sStringToHMACMD5(merchantAccount + ";"
				+ merchantDomainName + ";" 
				+ orderReference + ";"
				+ orderDate + ";" 
				+ amount + ";" 
				+ currency + ";" 
				+ productName + ";"
				+ productCount + ";" 
				+ productPrice,
				merchantKey);


		String clientFirstName = card.cardHolder;
		// Names longer than 25 characters are cut, so a 30-character holder name sends its first
		// 25. The same value is also used as the last name.
		if (card.cardHolder.length() > 25) {
			clientFirstName = card.cardHolder.substring(0, 25);
		}
		String clientLastName = clientFirstName;
		String clientEmail = card.clientEmail;
		String clientPhone = AppPrefs.getUserPhone(PayCard.this);
		String clientCountry = card.clientCountry;
		
		try 
		{
			LogCat.v("transactionType: " + "CHARGE");
			LogCat.v("merchantAccount: " + merchantAccount);
			LogCat.v("merchantDomainName: " + merchantDomainName);
			LogCat.v("merchantTransactionSecureType: " + merchantTransactionSecureType);
			LogCat.v("amount: " + amount);
			LogCat.v("apiVersion: " + apiVersion);
			LogCat.v("currency: " + currency);
			LogCat.v("clientPercent: " + clientPercent);
			LogCat.v("orderReference: " + orderReference);
			LogCat.v("orderDate: " + orderDate);
			LogCat.v("recToken: " + recToken);
			LogCat.v("productName: " + productName);
			LogCat.v("productCount: " + productCount);
			LogCat.v("productPrice: " + productPrice);
			LogCat.v("merchantSignature: " + merchantSignature);
			LogCat.v("serviceUrl: " + serviceUrl);
			LogCat.v("clientFirstName: " + clientFirstName);
			LogCat.v("clientLastName: " + clientLastName);
			LogCat.v("clientEmail: " + clientEmail);
			LogCat.v("clientPhone: " + clientPhone);
			LogCat.v("clientCountry: " + clientCountry);
			LogCat.v("CARD DETAILS:" + "\nm_card.recToken: " + card.recToken 
					+ "\nm_card.productName: " + card.productName 
					+ "\nm_card.orderAddress: " + card.orderAddress 
					+ "\nm_card.price: " + card.price
					+ "\nm_card.orderTime: " + card.orderTime
					);
			

			JSONObject json = new JSONObject();
			
			json.put("transactionType", "CHARGE");
			json.put("merchantAccount", merchantAccount);
			json.put("merchantKey", merchantKey);
			json.put("merchantDomainName", merchantDomainName);
			json.put("merchantTransactionSecureType", merchantTransactionSecureType);
			json.put("amount", amount);
			json.put("apiVersion", apiVersion);
			json.put("currency", currency);
			json.put("orderReference", orderReference);
			json.put("recToken", recToken);
			// Sent as a number although it is signed as text; both carry the same digits.
			json.put("orderDate", Integer.parseInt(orderDate));
			// Product name, count and price go as single-element arrays, matching the one product
			// in the signature.
			json.put("productName", new JSONArray().put(productName));
			json.put("productCount", new JSONArray().put(productCount));
			json.put("productPrice", new JSONArray().put(productPrice));
			json.put("merchantSignature", merchantSignature);
			json.put("serviceUrl", serviceUrl);
			json.put("clientFirstName", clientFirstName);
			json.put("clientLastName", clientLastName);
			json.put("clientEmail", clientEmail);
			json.put("clientPhone", clientPhone);
			json.put("clientCountry", clientCountry);
			
			URL url = new URL(AppPrefs.toServer(PayCard.this, AppPrefs.API_WAYFORPAY));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connect timeout of 10 seconds. As in getMerchantDetails, the read timeout is left at
			// its default.
			conn.setConnectTimeout(10000); // 10 sec
			conn.setRequestMethod("POST");     
			conn.setDoOutput(true);        
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());    
			wr.write(json.toString());
			wr.flush();             
			
			// Getting response         
			StringBuilder sb = new StringBuilder();              
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));                       
			String line;           
			while ((line = rd.readLine()) != null) 
			{           
				sb.append(line + "\n");
			}    
		
			String response = sb.toString();
			
			if (response != null) {
				
				LogCat.v("[v] response: " + response);
				
				JSONObject jsonObject = new JSONObject(response); 
				
				try {
					
					// reasonCode must be present. If it is missing, getString throws and the catch
					// below only logs it, so no message reaches the driver.
					if (jsonObject.getString("reasonCode").equals("1100")) {
						payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,getString(R.string.transaction_successfully_accepted)));
					}
					else
					{
						json.put("cardCvv", "xxx");
						json.put("merchantKey", "xxxxxxxx");
						
						showErrorPayCard(jsonObject.getString("reasonCode"));
					}
					
					LogCat.v("reasonCode: " + jsonObject.getString("reasonCode"));
					
				} catch (JSONException e) {
					LogCat.v(e.toString());
				}
			}
		}
		catch (Exception e) {
			LogCat.v(e.toString());
		}
	}
	
	/**
	 * Maps a gateway reasonCode to its string resource and shows it through message 4, which lets
	 * it be called from a worker thread. Codes not listed, including non-numeric values, fall back
	 * to card_0000. reasonCode must not be null.
	 */
	public void showErrorPayCard(String reasonCode)
	{
		
		String reasons = (reasonCode.equals("1101")) ? getString(R.string.card_1101) :
			(reasonCode.equals("1102")) ? getString(R.string.card_1102) :
			(reasonCode.equals("1103")) ? getString(R.string.card_1103) :
			(reasonCode.equals("1104")) ? getString(R.string.card_1104) :
			(reasonCode.equals("1105")) ? getString(R.string.card_1105) :
			(reasonCode.equals("1106")) ? getString(R.string.card_1106) :
			(reasonCode.equals("1108")) ? getString(R.string.card_1108) :
			(reasonCode.equals("1109")) ? getString(R.string.card_1109) :
			(reasonCode.equals("1110")) ? getString(R.string.card_1110) :
			(reasonCode.equals("1112")) ? getString(R.string.card_1112) :
			(reasonCode.equals("1113")) ? getString(R.string.card_1113) :
			(reasonCode.equals("1114")) ? getString(R.string.card_1114) :
			(reasonCode.equals("1115")) ? getString(R.string.card_1115) :
			(reasonCode.equals("1116")) ? getString(R.string.card_1116) :
			(reasonCode.equals("1117")) ? getString(R.string.card_1117) :
			(reasonCode.equals("1118")) ? getString(R.string.card_1118) :
			(reasonCode.equals("1120")) ? getString(R.string.card_1120) :
			(reasonCode.equals("1121")) ? getString(R.string.card_1121) :
			(reasonCode.equals("1122")) ? getString(R.string.card_1122) :
			(reasonCode.equals("1123")) ? getString(R.string.card_1123) :
			(reasonCode.equals("1124")) ? getString(R.string.card_1124) :
			(reasonCode.equals("1125")) ? getString(R.string.card_1125) :
			(reasonCode.equals("1126")) ? getString(R.string.card_1126) :
			(reasonCode.equals("1127")) ? getString(R.string.card_1127) :
			(reasonCode.equals("1128")) ? getString(R.string.card_1128) :
			(reasonCode.equals("1129")) ? getString(R.string.card_1129) :
			(reasonCode.equals("1130")) ? getString(R.string.card_1130) :
			(reasonCode.equals("1131")) ? getString(R.string.card_1131) :
			(reasonCode.equals("1132")) ? getString(R.string.card_1132) :
			(reasonCode.equals("1133")) ? getString(R.string.card_1133) :
			(reasonCode.equals("1134")) ? getString(R.string.card_1134) :
			(reasonCode.equals("1135")) ? getString(R.string.card_1135) :
			(reasonCode.equals("1136")) ? getString(R.string.card_1136) :
			(reasonCode.equals("1137")) ? getString(R.string.card_1137) :
			(reasonCode.equals("1138")) ? getString(R.string.card_1138) :
			(reasonCode.equals("1139")) ? getString(R.string.card_1139) :
			(reasonCode.equals("1140")) ? getString(R.string.card_1140) :
			(reasonCode.equals("1141")) ? getString(R.string.card_1141) :
			(reasonCode.equals("1142")) ? getString(R.string.card_1142) :
			(reasonCode.equals("1143")) ? getString(R.string.card_1143) :
			(reasonCode.equals("1145")) ? getString(R.string.card_1145) :
			(reasonCode.equals("5100")) ? getString(R.string.card_5100) :
			getString(R.string.card_0000);

		payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,reasons));

	}
	
    /**
     * Shows a dialog asking for the card number. A valid entry opens the backend linking page in
     * the browser with the device UUID and the number, then closes this activity. Must run on the
     * UI thread.
     */
    public void addCard() 
    {
  		final Dialog alert = new Dialog(this);
  		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
  		alert.setContentView(R.layout.add_card);
  	    
  		LinearLayout layout = (LinearLayout)alert.findViewById(R.id.la_add_card_dialog);
  		TextView tvDialogTitle = (TextView)alert.findViewById(R.id.tv_add_card_dialog_title);
  		
  		final TextView tv_card_number_title = (TextView)alert.findViewById(R.id.tv_card_number_title);
  		final EditText ed_card_number = (EditText)alert.findViewById(R.id.ed_card_number);
  		TextView tvReason = (TextView)alert.findViewById(R.id.tv_reason);
  		
  		Button btnAddCardSave = (Button)alert.findViewById(R.id.bt_add_card_save);
  		Button btnAddCardCancel = (Button)alert.findViewById(R.id.bt_add_card_cancel);
  		
  		LayoutParams lParams = layout.getLayoutParams();
  		LayoutParams svParams = btnAddCardSave.getLayoutParams();
  		LayoutParams cnParams = btnAddCardCancel.getLayoutParams();
  		// Sizes derive from values set in setPreferences. Buttons are 1.2 times BUTTON_HEIGHT tall
  		// and 37 percent of the display width wide; the dialog is 94 percent wide. For example, a
  		// width of 1080 pixels gives 1015 and 399.
  		svParams.height = (int) (AppPrefs.BUTTON_HEIGHT * 1.2);
  		cnParams.height = (int) (AppPrefs.BUTTON_HEIGHT * 1.2);
  		
  		lParams.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.94);
  		svParams.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.37);
  		cnParams.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.37);
  		
  		btnAddCardSave.setText(R.string.yes);
  		btnAddCardCancel.setText(R.string.cancel);
	  	tvDialogTitle.setText(getString(R.string.add_credit_card));
	  	
	    btnAddCardSave.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
	    btnAddCardCancel.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
  		
	    tvDialogTitle.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
	    tvReason.setTextSize(AppPrefs.LA_TITLE_TEXT_SIZE);
		tv_card_number_title.setTextSize(AppPrefs.LA_TITLE_TEXT_SIZE);
		ed_card_number.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
	    
		tvReason.setTextColor(Color.RED);

		// The red reason line stays visible only when card.reason has text. card.reason must not
		// be null.
		if (card.reason.equals("")) {
			tvReason.setVisibility(View.GONE);
		}
		
  		
	    btnAddCardSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Any entry of at least 16 characters is accepted; the text is not checked for
				// digits here. A shorter entry turns the title red instead.
				if (!ed_card_number.getText().toString().equals("")
						&& ed_card_number.getText().toString().length() >= 16) {
					tv_card_number_title.setTextColor(Color.WHITE);

		   	        alert.dismiss();
		   	        
		   	        card.card = ed_card_number.getText().toString();
		   	        
		   	     LogCat.v("[PAY] CARD DETAILS:" 
		   	        		+ "\ncard.clientPhone: " + card.clientPhone
		   					+ "\ncard.recToken: " + card.recToken 
		   					+ "\ncard.productName: " + card.productName 
		   					+ "\ncard.orderAddress: " + card.orderAddress 
		   					+ "\ncard.price: " + card.price
		   					+ "\ncard.orderTime: " + card.orderTime
		   					);
		   	     
		   	     // The card number is appended to the query string exactly as typed, after the
		   	     // base address passes through AppPrefs.toServer.
		   	     Intent intent = new Intent(Intent.ACTION_VIEW, 
		   	    		 Uri.parse(AppPrefs.toServer(PayCard.this, "http://driverapi.example:15480/driver_api/payment_wfp.php?xuuid=")
		   	     + AppPrefs.getUUID(PayCard.this) + "&addCard=" + card.card));
		   	     startActivity(intent);
		   	     
		   	     // Stops any polling started by waitCardParam before the activity finishes.
		   	     exit = true;
		   	     finish();
					
				}
				else 
				{
					tv_card_number_title.setTextColor(Color.RED);
				}
			} 
		});
	    
	    btnAddCardCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
		        alert.dismiss();
			} 
		});
	    
	    alert.show();
	}
	
	/**
	 * Polls getCardParam("") every five seconds on a daemon thread until it succeeds, exit becomes
	 * true or five minutes pass. On success it posts to the UI thread, which sends a message 3
	 * refresh and opens the amount dialog. Must be called on the UI thread, since h binds to the
	 * calling thread's Looper.
	 */
	private void waitCardParam() {

		final Handler h = new Handler();
		
		final Runnable set_text_result = new Runnable() {
			public void run() 
			{
				payHandler.sendMessage(payHandler.obtainMessage(3,0,0,null));
				inputSummOrder(card);
			}
		};

		Thread thread = new Thread(new Runnable() {
			long time_start =  System.currentTimeMillis() ;
			public void run() 
			{
				try {
					while (!exit) {
						
						// 5 * 60000 is 300000 ms. Each pass is one request plus a 5 second sleep,
						// so with quick requests there are about sixty attempts at most.
						if (!(System.currentTimeMillis() - time_start > 5 * 60000)) {
							
							LogCat.v("getCardParam - > while");
							// Чтение параметров карты контроллером
							if (getCardParam("")) {
								h.post(set_text_result);
								break;
							}
							
							Thread.sleep(5000);
						}
						else break;
					}

				} catch (Exception e) {
					LogCat.v("error - > " + e.toString());
				}
			}
		});
		// As a daemon, the thread does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Runs getCardParam(pType) on a daemon thread. On success it sets the radio buttons from the
	 * stored mode and shows the linked-card panel on the UI thread. An empty pType only reads the
	 * current card; "1" or "0" also sends that compensation mode. On failure the panel stays as
	 * message 3 drew it.
	 */
	private void initPayType(final String pType) {

		final Handler h = new Handler();
		
		final Runnable set_text_result = new Runnable() {
			public void run() 
			{
				setPayType();
				
				btnRemoveCard.setVisibility(View.VISIBLE);
				btnPayCard.setText(getString(R.string.deposit_card));
				
				la_rb_group.setVisibility(View.VISIBLE);
				
				// Same text as message 3, except for two spaces after the balance label; the
				// balance uses the same integer division by 100.
				tvStopAppMessage.setText(card.cardType + "\n"
						+ getString(R.string.current_balance) + "  " 
						+ String.valueOf(Integer.valueOf(AppPrefs.getBal()) / 100 ) + " грн.\n"
						+ getString(R.string.deposit_application) + " \"" + getString(R.string.app_name) + "\"");
			}
		};

		Thread thread = new Thread(new Runnable() {
			public void run()  {
				try {
					// Чтение параметров карты контроллером
					if (getCardParam(pType)) {
						h.post(set_text_result);
					} 

				} catch (Exception e) {
					LogCat.v("error - > " + e.toString());
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	
	/**
	 * Posts to the backend script, copies the card name, compensation mode and token from the JSON
	 * answer into card, and saves it through AppPrefs.setCardParam. Returns true only when the
	 * answer parses and the save succeeds; network and JSON errors are logged and give false. It
	 * does network I/O, so callers run it on worker threads.
	 */
	private boolean getCardParam(String pType) 
	{
		try {
			
			String baseUrl=AppPrefs.toServer(PayCard.this, AppPrefs.ANSWER_SCRIPT_URL);
			
			Response response;
			
			String responseBody;
			
			// A non-empty pType is sent as compensation to switch the mode; an empty one sends the
			// driver id instead.
			if (!pType.equals("")) {
				
		        response = Jsoup.connect(baseUrl)
			        .data("xuuid", AppPrefs.UUID_KEY)
			        .data("compensation", pType)
			        .userAgent("Mozilla")
			        .ignoreContentType(true) 
			        .method(Method.POST)
			        .execute();
		        
		        responseBody = response.body();
		        
		        LogCat.v("[PAY] jSon" + responseBody);
			}
			else
			{
				response = Jsoup.connect(baseUrl)
				        .data("xuuid", AppPrefs.UUID_KEY)
				        .data("xid", AppPrefs.getDriverID())
				        .userAgent("Mozilla")
				        .ignoreContentType(true) 
				        .method(Method.POST)
				        .execute();
				        
				responseBody = response.body();
				
				LogCat.v("[PAY] jSon" + responseBody);
			}
			
			try {
				
				JSONObject json = new JSONObject(responseBody); 
				
				card.cardPan = "";
				// The name is read from the answer, so a missing name key still fails the parse,
				// but it is then replaced by AppPrefs.getFio.
				card.cardHolder = json.getString("name");
				card.cardHolder = AppPrefs.getFio();
				card.cardType = json.getString("cardName");
				card.compensation = json.getString("compensation");
				// Same substitutions, in the same order, as in verifyTask.
				card.recToken = json.getString("recToken")
						.replaceAll("go", "1")
						.replaceAll("n", "5")
						.replaceAll("j", "-");
				
				if (AppPrefs.setCardParam(getApplicationContext(), card)) {
					LogCat.v("[Pay] ПРОСТО Привязка карты...");
					return true;
				}
				
			} catch (JSONException e) {
				LogCat.v(e.toString());
				return false;
			}
		} catch (Exception e) {
			LogCat.v(e.toString());
			return false;
		}
		return false;
	}
	
	/**
	 * Shows the top-up amount dialog for m_card on the UI thread, after switching back from the
	 * web page panel. A numeric entry becomes m_card.price and goes to confirmPayCard. Anything
	 * else adds the alert_summ_pay text to the journal through AppPrefs.addItemJournal instead of
	 * showing a dialog.
	 */
	private void inputSummOrder(final Card m_card) {
		
		la_main_pay.setVisibility(View.VISIBLE);
		la_wv_pay_side.setVisibility(View.GONE);
		
		LogCat.v("CARD DETAILS:" + "\nm_card.recToken: " + m_card.recToken 
				+ "\nm_card.productName: " + m_card.productName 
				+ "\nm_card.orderAddress: " + m_card.orderAddress 
				+ "\nm_card.price: " + m_card.price
				+ "\nm_card.orderTime: " + m_card.orderTime
				);
				
  		final Dialog inputSummDlg = new Dialog(this);
  		inputSummDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
  		inputSummDlg.setContentView(R.layout.input_summ_pay);
  	    
  		LinearLayout layout = (LinearLayout)inputSummDlg.findViewById(R.id.la_input_summ_order_dialog);
  		TextView tvDialogTitle = (TextView)inputSummDlg.findViewById(R.id.tv_input_summ_order_dialog_title);
  		TextView tvTitleInputSumm = (TextView)inputSummDlg.findViewById(R.id.tv_input_summ_order_title);
  		TextView tvTitleCloseTime = (TextView)inputSummDlg.findViewById(R.id.tv_close_order_time);
  		TextView tvTitleCardDetails = (TextView)inputSummDlg.findViewById(R.id.tv_paycard_info);
  		final EditText ed_input_summ_order = (EditText)inputSummDlg.findViewById(R.id.ed_input_summ_order);
  		Button btnInputSummOrderSave = (Button)inputSummDlg.findViewById(R.id.bt_input_summ_order_save);
  		Button btnInputSummOrderCancel = (Button)inputSummDlg.findViewById(R.id.bt_input_summ_order_cancel);
  		
  		// The close-time line is hidden, so the orderTime set below never appears in this dialog.
  		tvTitleCloseTime.setVisibility(View.GONE);
  		
  		LogCat.v("CARD DETAILS:" + "\nm_card.recToken: " + m_card.recToken 
				+ "\nm_card.productName: " + m_card.productName 
				+ "\nm_card.orderAddress: " + m_card.orderAddress 
				+ "\nm_card.price: " + m_card.price
				+ "\nm_card.orderTime: " + m_card.orderTime
				);
  		
  		
  		LayoutParams lParams = layout.getLayoutParams();
  		LayoutParams svParams = btnInputSummOrderSave.getLayoutParams();
  		LayoutParams cnParams = btnInputSummOrderCancel.getLayoutParams();
  		LayoutParams inParams = ed_input_summ_order.getLayoutParams();
  		
  		svParams.height = (int) (AppPrefs.BUTTON_HEIGHT * 1.2);
  		cnParams.height = (int) (AppPrefs.BUTTON_HEIGHT * 1.2);
  		lParams.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.94);
  		svParams.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.37);
  		cnParams.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.37);
  		inParams.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.37);
  		
  		btnInputSummOrderSave.setText(R.string.yes);
  		btnInputSummOrderCancel.setText(R.string.cancel);
	  	
	    btnInputSummOrderSave.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
	    tvTitleInputSumm.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
	    btnInputSummOrderCancel.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
	    tvDialogTitle.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
	    ed_input_summ_order.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
	    tvTitleCloseTime.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
	    tvTitleCardDetails.setTextSize(AppPrefs.LA_TITLE_TEXT_SIZE);
	    
	    tvTitleCloseTime.setTextColor(Color.RED);
	 
	    tvTitleCardDetails.setText(m_card.cardType + " " + m_card.cardPan);
  		tvDialogTitle.setText("пополнение счета в такси\n" + "позывной: " + AppPrefs.getName());
	  	tvTitleCloseTime.setText(m_card.orderTime);
	    
	    btnInputSummOrderSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// The dialog is dismissed before validation, so a rejected amount also closes it.
				inputSummDlg.dismiss();
		        		        
				if (AppPrefs.isDigit(ed_input_summ_order.getText().toString())) {
					
					m_card.price = ed_input_summ_order.getText().toString();
					
					confirmPayCard(m_card);
				}
				else {
					
					AppPrefs.addItemJournal(PayCard.this, "message", getString(R.string.alert_summ_pay), "");
				}
			} 
		});
	    
	    btnInputSummOrderCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				inputSummDlg.dismiss();
			} 
		});
	    
	    inputSummDlg.show();
	}
	
	/**
	 * Asks for confirmation. On OK it deletes the stored card, redraws the panel through message 3
	 * and clears the in-memory card. The back key cannot dismiss it; only its buttons can.
	 */
	public void confirmRemoveCard()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm);
		dialog.setCancelable(false);		
		dialog.show();

		TextView tvConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
		TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
		
		Button btnOK = (Button) dialog.findViewById(R.id.btnConfirmOk);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
		
		tvConfirmTitle.setText(getString(R.string.Confirmation));
		txt_confirm_message.setText(getString(R.string.confirm_delete_card));
		tvConfirmTitle.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
		
		btnOK.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				dialog.dismiss();
				
				AppPrefs.deleteCardParam(PayCard.this);
				
				// Message 3 is sent before card.clear, but it is handled later from the UI thread
				// queue, after this click handler returns, so it sees the cleared card.
				payHandler.sendMessage(payHandler.obtainMessage(3,0,0,null));
				if (card != null) {
					card.clear();	
				}
			}
		});
		
		btnCancel.setOnClickListener( new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	}
	
	/**
	 * Fetches merchant details for m_card on a worker thread, then shows the amount with the
	 * client commission on the UI thread for confirmation. OK adds the commission to the price and
	 * starts StartTask. If the details cannot be read, card_1121 is shown, along with the
	 * close_card_info message that getMerchantDetails posts.
	 */
	public void confirmPayCard(final Card m_card)
	{
		final Handler h = new Handler();
		final Runnable success = new Runnable() {
	        public void run() 
	        {
		        // -------- инициализация диалога подверждения заказа ------- // 
				final Dialog dialog = new Dialog(PayCard.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.confirm);
				dialog.setCancelable(false);
				dialog.show();

				TextView tvConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
				tvConfirmTitle.setText(R.string.alarm);
				
				TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
				Button btnOK = (Button) dialog.findViewById(R.id.btnConfirmOk);
				Button btnCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
				
				double summCommision = 0.0D ; 
				
				// Commission is computed only when both price and clientPercent pass
				// AppPrefs.isDigit. Otherwise it stays 0.0 and the price is charged unchanged.
				if (AppPrefs.isDigit(m_card.price)
						&& AppPrefs.isDigit(m_card.clientPercent)) {
					
					// Price times percent over 100, rounded half up to two places. For example,
					// price 100 with clientPercent 2.5 gives about 2.5, kept as 2.50.
					summCommision = new BigDecimal(Float.parseFloat(m_card.price) 
							* ( 0 + Float.parseFloat(m_card.clientPercent) / 100 )
				            ).setScale(2, RoundingMode.HALF_UP).doubleValue();
					
					
				}
				
				final double commission = summCommision;
				
				tvConfirmTitle.setText(getString(R.string.deposit_bill_taxi));
				txt_confirm_message.setText(
						getString(R.string.pay_card_confirm) + " " + m_card.cardType + " " + m_card.cardPan + " " +  getString(R.string.pay_card_confirm_2) + "\n" +
						m_card.price + " " +  getString(R.string.grn) + " + " + "(" + m_card.clientPercent + 
						getString(R.string.comisione) + ")\n" +
						String.format("%.2f", summCommision) + " " +  getString(R.string.grn) + "\n" +
						getString(R.string.be_continue) + "?"					
						);
				
				
				tvConfirmTitle.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
				
				
				btnOK.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						
						// The sum is formatted with two decimals in the default locale, and any
						// comma is replaced by a dot. So 100 plus 2.50 becomes "102.50" even where
						// the locale writes "102,50". chargeTask both signs and charges this
						// string.
						m_card.price = String.format("%.2f",  (Float.parseFloat(m_card.price) + commission)).replaceAll(",", ".");
						LogCat.v("[Pay] summ+comis " + m_card.price );
						
						
						// StartTask is created here on the UI thread, as its Dialog field and
						// onPreExecute require.
						new StartTask().execute(m_card);
						
					}
				});
				
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.show();
	        }
		};
		
		final Runnable error = new Runnable() {
	        public void run() {
	        	// Параметры оплаты не получены
	        	showMessage(getString(R.string.card_1121));
	        }
		};
		
		// Unlike the polling threads this one is not a daemon; it ends after one
		// getMerchantDetails call.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
			
					if (getMerchantDetails(m_card)) {

						h.post(success);
					} 
					else {
						h.post(error);
					}
			
				} catch (Exception e) {
					LogCat.v(e.toString());
				}	
			}
		});
		thread.start();	
	}
	
	/**
	 * Derives layout sizes from the display metrics and writes them into static AppPrefs fields.
	 * Text sizes scale from the longer screen side: 1920 pixels at scaled density 3 give
	 * BUTTON_TEXT_SIZE of 1920 / 34.2 / 3, about 18.7, and BUTTON_HEIGHT of round(1920 * 0.062) =
	 * 119. Failures are logged and leave the earlier values in place.
	 */
	private void setPreferences() {

		try {

			Context appContext = getApplicationContext();
			DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

			int result = 0;
			int resourceId2 = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			int result2 = 0;
			
			// The status bar height comes from the platform dimension when it exists, else 0. The
			// navigation bar height is only logged.
			if (resourceId > 0)
				result = getResources().getDimensionPixelSize(resourceId);
			
			if (resourceId2 > 0)
				result2 = getResources().getDimensionPixelSize(resourceId2);

			AppPrefs.DISPLAY_WIDTH = metrics.widthPixels;

			AppPrefs.DISPLAY_HEIGHT = metrics.heightPixels;

			AppPrefs.SCALED_DENSITY = metrics.scaledDensity;

			AppPrefs.ACTUAL_HEIGHT = AppPrefs.DISPLAY_HEIGHT - result;
			
			LogCat.v("################ " + getResources().getConfiguration().orientation);
			
			// In landscape the width replaces the height, so sizes follow the longer side.
			// ACTUAL_HEIGHT above was computed before this change.
			if (AppPrefs.DISPLAY_WIDTH > AppPrefs.DISPLAY_HEIGHT) {
				AppPrefs.DISPLAY_HEIGHT = AppPrefs.DISPLAY_WIDTH;
			}

			AppPrefs.BUTTON_TEXT_SIZE = (float) ((AppPrefs.DISPLAY_HEIGHT / 34.2) / AppPrefs.SCALED_DENSITY);
			AppPrefs.MENU_BT_TEXT_SIZE = AppPrefs.BUTTON_TEXT_SIZE * 1.8F;
			AppPrefs.LAYOUT_TEXT_SIZE = AppPrefs.BUTTON_TEXT_SIZE * 1.3F;
			AppPrefs.DIALOG_TEXT_SIZE = AppPrefs.BUTTON_TEXT_SIZE * 1.2F;
			AppPrefs.LIST_MENU_TEXT_SIZE = AppPrefs.BUTTON_TEXT_SIZE * 1.333F;
			AppPrefs.LA_TITLE_TEXT_SIZE = (float) (AppPrefs.BUTTON_TEXT_SIZE * 1);
			
			AppPrefs.BUTTON_HEIGHT = (int) Math.round(AppPrefs.DISPLAY_HEIGHT * 0.062);
			AppPrefs.BUTTON_2LINE_HEIGHT = (int) Math.round(AppPrefs.DISPLAY_HEIGHT * 0.083);
			AppPrefs.BUTTON_PADDING = (int) Math.round(AppPrefs.DISPLAY_HEIGHT * 0.02);
			
			LogCat.v("**************************************");
			LogCat.v("DISPLAY_WIDTH:        " + AppPrefs.DISPLAY_WIDTH);
			LogCat.v("DISPLAY_HEIGHT:       " + AppPrefs.DISPLAY_HEIGHT);
			LogCat.v("STATUSBAR_HEIGHT:     " + result);
			LogCat.v("NAVIGATIONBAR_HEIGHT: " + result2);
			LogCat.v("ACTUAL_HEIGHT:        " + AppPrefs.ACTUAL_HEIGHT);
			LogCat.v("COEFF_HEIGHT:         " + AppPrefs.COEFF_HEIGHT);
			LogCat.v("SCALED_DENSITY:       " + AppPrefs.SCALED_DENSITY);
			LogCat.v("ARROW_RIGHT_HEIGHT:   " + AppPrefs.ARROW_RIGHT_HEIGHT);
			LogCat.v("IMG_EDIT_PEN_HEIGHT:  " + AppPrefs.IMG_EDIT_PEN_HEIGHT);
			LogCat.v("IMG_CLEAR_HEIGHT:     " + AppPrefs.IMG_CLEAR_HEIGHT);
			LogCat.v("BUTTON_TEXT_SIZE:     " + AppPrefs.BUTTON_TEXT_SIZE);
			LogCat.v("DIALOG_TEXT_SIZE:     " + AppPrefs.DIALOG_TEXT_SIZE);
			LogCat.v("**************************************");

		} catch (Exception e) {
			Log.e(this, e);
			LogCat.v(e.toString());
		}
	}
	
	/**
	 * Shows mess in a non-cancellable dialog with only the OK button and always returns true. It
	 * creates views, so it must run on the UI thread; worker threads reach it through message 4 or
	 * posted runnables.
	 */
	private boolean showMessage(String mess)
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm);
		dialog.setCancelable(false);		
		dialog.show();

		TextView tvConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
		tvConfirmTitle.setText(getString(R.string.str_message));
		
		TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
		txt_confirm_message.setText(mess);
		
		Button btnOK = (Button) dialog.findViewById(R.id.btnConfirmOk);
		
		btnOK.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});
		
		Button btnCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
		btnCancel.setVisibility(View.GONE);
		
		return true;
	}
	
	/**
	 * Switches to the web page panel and posts a signed one-unit AUTH form with 3DS to the gateway
	 * pay page inside the WebView. It then starts waitCardParam to detect when the backend reports
	 * the linked card. It needs the card's merchant fields and a non-null clientPhone; otherwise
	 * URLEncoder throws and the error is only logged.
	 */
	public void initWvAddCard()
	{
		la_main_pay.setVisibility(View.GONE);
		la_wv_pay_side.setVisibility(View.VISIBLE);
		
		try {
	
			String key = card.merchantKey;         //Уникальный ключ для расчета подписи
			
			// Milliseconds here, while chargeTask signs seconds.
			String orderDate = String.valueOf(System.currentTimeMillis());
			String merchantAccount = card.merchantAccount;    //Идентификатор аккаунта продавца в системе WayForPay
			String merchantDomainName = card.merchantDomainName;
			String orderReference = AppPrefs.UUID_KEY 
					+ "_" + card.card
					+ "_" + String.valueOf(System.currentTimeMillis()); // Уникальная информация по заказу
			String clientEmail = card.clientEmail;     //Электронная почта покупателя
			String serviceUrl = card.serviceUrl;    

			
			// Signed fields follow the chargeTask order: account, domain, reference, date, amount,
			// currency, product name, count and price. The fixed values must equal those sent in
			// postData below.
			String allHash  = 
					merchantAccount + ";"
					+ merchantDomainName + ";" 
					+ orderReference + ";" 
					+ orderDate + ";" 
					+ "1"  + ";"   
					+ "UAH"+ ";"
					+ "Привязка карты в программе Идеальный водитель." + ";"
					+ "1" + ";" 
					+ "1";
			
			String md5all = sStringToHMACMD5(allHash, key);

			// Each value is URL-encoded as UTF-8. The product fields use bracketed names so the
			// page receives them as arrays.
			String postData = "merchantAccount=" + URLEncoder.encode(merchantAccount,"UTF-8") + "&"
			         + "merchantDomainName=" + URLEncoder.encode(merchantDomainName,"UTF-8") + "&"
			         + "merchantTransactionType=" + URLEncoder.encode("AUTH" ,"UTF-8")+ "&"
			         + "holdTimeout=" + URLEncoder.encode("60" ,"UTF-8")+ "&"
			         + "merchantTransactionSecureType=" + URLEncoder.encode("3DS" ,"UTF-8")+ "&"
			         + "merchantSignature=" + URLEncoder.encode(md5all ,"UTF-8")+ "&"
			         + "serviceUrl=" + URLEncoder.encode(serviceUrl,"UTF-8")+ "&"
			         + "orderReference=" + URLEncoder.encode(orderReference ,"UTF-8")+ "&"
			         + "orderDate=" + URLEncoder.encode(orderDate ,"UTF-8")+ "&"
			         + "amount=" + URLEncoder.encode("1" ,"UTF-8")+ "&"
			         + "clientEmail=" + URLEncoder.encode(clientEmail ,"UTF-8")+ "&"
			         + "clientPhone=" + URLEncoder.encode(card.clientPhone ,"UTF-8")+ "&"
			         + "currency=" + URLEncoder.encode("UAH", "UTF-8") + "&"
			         + "productName[]=" + URLEncoder.encode("Привязка карты в программе Идеальный водитель.", "UTF-8") + "&"       
			         + "productPrice[]=" + URLEncoder.encode("1", "UTF-8") + "&"
			         + "productCount[]=" + URLEncoder.encode("1", "UTF-8"); 			
			
			LogCat.v("[PAY] postData: merchantAccount=" + merchantAccount
					+ "\n&merchantDomainName=" + merchantDomainName
					+ "\n&merchantTransactionType=AUTH"
					+ "\n&holdTimeout=60"
					+ "\n&merchantTransactionSecureType=3DS"
					+ "\n&merchantSignature=" + md5all
					+ "\n&serviceUrl=" + serviceUrl
					+ "\n&orderReference=" + orderReference
					+ "\n&orderDate=" + orderDate
					+ "\n&amount=1"
					+ "\n&clientEmail=" + clientEmail
					+ "\n&clientPhone=" + card.clientPhone
					+ "\n&currency=UAH"
					+ "\n&productName[]=Привязка карты в программе Идеальный водитель." 
					+ "\n&productPrice[]=1"
					+ "\n&productCount[]=1"
			         );

			// The body is already URL-encoded ASCII, so the default charset used by getBytes does
			// not change it.
			webview.postUrl(AppPrefs.toServer(PayCard.this, "https://secure.wayforpay.com/pay"), postData.getBytes());
			
			waitCardParam();
		}
		catch (Exception e) {
			LogCat.v(e.toString());	
		}
	}
	
	/**
	 * Loads merchant details into the shared card on a worker thread. Success needs no UI step;
	 * failure shows card_1121 on the UI thread.
	 */
	public void getPayParam()
	{
		final Handler h = new Handler();
		final Runnable success = new Runnable() {
	        public void run() { }
		};
		
		final Runnable error = new Runnable() {
	        public void run() {
	        	// Параметры оплаты не получены
	        	showMessage(getString(R.string.card_1121));
	        }
		};
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {

					if (getMerchantDetails(card)) {
						h.post(success);
					} 
					else {
						h.post(error);
					}
			
				} catch (Exception e) {
					LogCat.v(e.toString());
				}	
			}
		});
		thread.start();	
	}
	
	/**
	 * Runs the payment steps off the UI thread behind a wait dialog: getMerchantDetails, then
	 * verifyTask when no token is stored, then chargeTask when product, token and price are all
	 * non-empty. Result messages reach the UI through payHandler; the task itself returns nothing.
	 */
	class StartTask extends AsyncTask<Card, String, Void> {
		
		/**
		 * Created when the task is constructed, so the task must be constructed on the UI thread.
		 */
		final Dialog alert_weit = new Dialog(PayCard.this);

		protected void onPreExecute() {
			super.onPreExecute();
				LogCat.v(String.format("StartTask onPreExecute"));
			
			alert_weit.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert_weit.setContentView(R.layout.wait_dialog);
			alert_weit.setCancelable(false);
			
			TextView tv_result_location = (TextView) alert_weit.findViewById(R.id.tv_result_location);
			Button bt_cancel_process = (Button) alert_weit.findViewById(R.id.btn_cancel_process);
			bt_cancel_process.setText(R.string.cancel);
		    bt_cancel_process.getLayoutParams().height = AppPrefs.BUTTON_HEIGHT;
		    bt_cancel_process.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
			
			tv_result_location.setText(getString(R.string.request_processed).toString());
			tv_result_location.setGravity(Gravity.CENTER);
			
			tv_result_location.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
			
			// The cancel button only hides the wait dialog. The background work keeps running and
			// its messages still arrive.
			bt_cancel_process.setOnClickListener(new OnClickListener() {  
			    public void onClick(View v) 
			    {
			    	alert_weit.dismiss();
			    }
			});
			
			alert_weit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alert_weit.show();
	}

	@Override
	protected Void doInBackground(Card... params) 
	{
		try {
		
		// Merchant details are fetched again here even though confirmPayCard already loaded them;
		// a failure at this point stops the task before verify or charge.
		if (getMerchantDetails(params[0])) {
			
			if (params[0].recToken == null 
					|| params[0].recToken.equals("")) {
				verifyTask(params[0]);
			}

	    	// recToken is checked again because verifyTask may have filled it. If recToken is
	    	// still null, this check throws and the outer catch ends the task.
	    	if (!params[0].productName.equals("") 
	    			&& !params[0].recToken.equals("") 
	    			&& !params[0].price.equals("")) {
		    	chargeTask(params[0]);
		    }
		}
		
		} catch (Exception e) {
			LogCat.v(e.toString()); 
		}
		
		return null;
	}
	
	protected void onProgressUpdate(String... progress) {
	    super.onProgressUpdate(progress);
	}
	
	protected void onCancelled() {
	    super.onCancelled();
	    LogCat.v(String.format("Cancel"));
	}
	
	protected void onPostExecute(Void result) {
	    super.onPostExecute(result);
			LogCat.v(String.format("StartTask doInBackground close"));
		
	    // Runs on the UI thread after doInBackground, including when an exception was caught
	    // there.
	    alert_weit.dismiss();


	}
}

	/**
	 * Sets the radio buttons from the stored compensation mode. Returns 1 for "1", which checks
	 * the credit card option, and 0 otherwise, which checks the deposit option. Any exception is
	 * logged and returns 0 without checking either button.
	 */
	public int setPayType() {
		
		int payType = 0;
		
		try {
			if (AppPrefs.getCardParam(PayCard.this).getCompensation().equals("1")) {
				
				payType = 1;
				rb_credit_card.setChecked(true);
				return 1;
			}
			else {
				rb_deposit_taxi.setChecked(true);
			}
		} catch (Exception e) {
			LogCat.v(e.toString());
		}
		
		return payType;
	}
}
