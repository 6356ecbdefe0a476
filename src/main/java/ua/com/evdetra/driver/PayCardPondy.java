/*
 * Shows a driver's balance and manages a bank card used to top up the taxi account, by talking to
 * the driver server and to a card payment gateway. Every network call runs on a background thread
 * or an AsyncTask. Results come back to the UI thread as messages to the static payHandler or as
 * runnables posted to a Handler made on the UI thread. The shared Card object and the cardName and
 * compensation fields carry state between steps. Card linking goes verifyTask, then a token fetch,
 * then payCard. Top-up goes inputSummOrder, then confirmPayCard, then StartTask, which ends in
 * chargeTask.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Log;

public class PayCardPondy extends Activity 
{
	/**
	 * Static so that background threads and dialogs can reach it. It is rebuilt in every onResume.
	 * What 3 shows depends on cardName: the card controls or the add-card state. 4 shows msg.obj
	 * as a text dialog, and 9 starts payCard.
	 */
	public static Handler payHandler;
	
	LinearLayout la_main_pay;
	LinearLayout la_wv_pay_side;
	LinearLayout la_rb_group;
	RadioButton rb_credit_card;
	RadioButton rb_deposit_taxi;
	WebView webview;

	Button btnPayCard;
	Button btnRemoveCard;
	TextView tvStopAppMessage;
	TextView tv_rb_title;
	/**
	 * Card label returned by the server's check, delete or compensation answer. An empty string
	 * means no card is linked, and the screen then works in add-card mode.
	 */
	String cardName = "";
	/**
	 * Payment-type flag from the server: "0" selects the deposit radio button and any other value
	 * selects the credit-card one.
	 */
	String compensation = "0";
	/**
	 * Working card record loaded from AppPrefs in onCreate. The payment steps fill in its merchant
	 * settings, order fields and token.
	 */
	Card card;
	/**
	 * Stop flag for the polling loop in waitCardParam. It is set when the activity is destroyed or
	 * hands off to the browser in addCard.
	 */
	private boolean exit = false;
	   
	    
	/**
	 * Builds the screen and wires the buttons. It starts the first card check, and stops the app's
	 * tracking and overlay services while this screen is open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_card_pondy);

		la_main_pay = (LinearLayout) findViewById(R.id.la_main_pay);
		la_wv_pay_side = (LinearLayout) findViewById(R.id.la_wv_pay_side);
		la_rb_group = (LinearLayout) findViewById(R.id.la_rb_group);
		
		rb_credit_card = (RadioButton) findViewById(R.id.rb_credit_card);
		rb_deposit_taxi = (RadioButton) findViewById(R.id.rb_deposit_taxi);

		LinearLayout la_buttons = (LinearLayout) findViewById(R.id.la_pay_buttons);
		btnRemoveCard= (Button) findViewById(R.id.btn_remove_card);
		Button btnBack= (Button) findViewById(R.id.btn_back_app_button);
		Button btnClose= (Button) findViewById(R.id.btn_stop_app_button);
		btnPayCard= (Button) findViewById(R.id.btn_pay_card);
		Button btnPaySetting = (Button) findViewById(R.id.btn_pay_site);
		tvStopAppMessage = (TextView) findViewById(R.id.tv_stop_app_message);
		tv_rb_title = (TextView) findViewById(R.id.tv_rb_title);
		webview = (WebView) findViewById(R.id.wv_pay_side);
		// The payment page loaded later in initWvAddCard needs JavaScript. A plain WebViewClient
		// keeps its navigation inside this WebView instead of opening a browser.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		card = AppPrefs.getCardParam(this);

		checkCard();
		// Computes the shared text and button sizes in AppPrefs, so it must run before the
		// setTextSize calls below read them.
		setPreferences();

		tvStopAppMessage.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);

		btnRemoveCard.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		btnBack.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		btnClose.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		btnPayCard.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		btnPaySetting.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		tv_rb_title.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);

    	btnRemoveCard.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
				confirmRemoveCard();
    		}
    	});
		btnPayCard.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The same button adds a card only when none is linked. Once cardName is set, its
				// label changes to deposit, but this listener does nothing for that state.
				if (cardName.equals(""))
				{
					addCardPondy();
				}
			}
		});
		btnPaySetting.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(AppPrefs.toServer(PayCardPondy.this, "http://company-site.example/driver.php#payment-link")));
				startActivity(i);
			}
		});
    	btnBack.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			Intent intent = new Intent();
    			intent.setClass(PayCardPondy.this, Start.class);
    			startActivity(intent);
    			PayCardPondy.this.finish();
    		}
    	});

    	btnClose.setOnClickListener(new OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			Intent intent = new Intent();
    			intent.setClass(PayCardPondy.this, Start.class);
    			startActivity(intent);
    			PayCardPondy.this.finish();
    		}
    	});
		// Each radio button sends its flag to the server ("1" credit card, "0" deposit). The
		// reply's values then refresh the screen through message 3.
		rb_credit_card.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				compensationCardPondy("1");
			}
		});
		rb_deposit_taxi.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				compensationCardPondy("0");
			}
		});

		// FLAG_EXIT is set before the background services are stopped, so code elsewhere that
		// reads it can tell the app is shutting down.
		AppPrefs.FLAG_EXIT = true;
		stopService(new Intent(this, GpsTaxiService.class));
		stopService(new Intent(this, OverlayService.class));
		stopService(new Intent(this, OverMesService.class));
	}
	/**
	 * Creates payHandler here instead of in onCreate, so that after each resume messages reach a
	 * handler bound to this instance's views.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();

		payHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
					case 3:
						if (!cardName.equals(""))
						{
							btnRemoveCard.setVisibility(View.VISIBLE);
							la_rb_group.setVisibility(View.VISIBLE);
							btnPayCard.setText(getString(R.string.deposit_card));
							if (compensation.equals("0"))
							{
								rb_deposit_taxi.setChecked(true);
							}
							else
							{
								rb_credit_card.setChecked(true);
							}
							// The stored balance is in hundredths and is cut down by integer
							// division, so a stored "12345" shows as 123 грн. A non-numeric
							// balance makes Integer.valueOf throw on the UI thread.
							tvStopAppMessage.setText(getString(R.string.current_balance) + "  " +
									String.valueOf(Integer.valueOf(AppPrefs.getBal())/100) + " грн.\n" +
									getString(R.string.deposit_application) + " \"" + getString(R.string.app_name) + "\"\n" +
									cardName);
						}
						else
						{
							btnRemoveCard.setVisibility(View.GONE);
							la_rb_group.setVisibility(View.GONE);
							btnPayCard.setText(getString(R.string.add_card));
							tvStopAppMessage.setText(getString(R.string.current_balance) + "  " +
									String.valueOf(Integer.valueOf(AppPrefs.getBal())/100) + " грн.\n" +
									getString(R.string.deposit_application) + " \"" + getString(R.string.app_name) + "\"");
						}
						break;
                    case 4:
                        showMessage((String) msg.obj);
                        break;
						case 9:
							payCard();
							break;
                 }
            }
        };
		// Asks the server again on every resume. Message 3 is sent right away to draw the current
		// state, and the check's thread sends 3 again once the answer updates cardName.
		checkCard();
		payHandler.sendMessage(payHandler.obtainMessage(3, 0, 0, null));
	}
	/**
	 * Back does not leave the activity. It only swaps the payment WebView out for the main layout.
	 */
	@Override
	public void onBackPressed()
	{
		la_main_pay.setVisibility(View.VISIBLE);
		la_wv_pay_side.setVisibility(View.GONE);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LogCat.v("onDestroy");
		// Lets the polling thread from waitCardParam see that the screen is gone and end its loop.
		exit = true;
	}
	/**
	 * Runs on the UI thread through message 9. It stamps a fresh order reference of device UUID
	 * plus millisecond time. With no stored token it asks for a card number; otherwise it asks for
	 * the top-up amount.
	 */
	public void payCard()
	{
		String orderId = String.valueOf(System.currentTimeMillis());
		card.orderReference = AppPrefs.getUUID(this) + "_" + orderId;
		card.productName = "pay_for_way";
		card.orderAddress = "Примерная 1/1";

		LogCat.v("CARD DETAILS:" +
				"\nm_card.recToken: " + card.recToken +
				"\nm_card.productName: " + card.productName +
				"\nm_card.orderAddress: " + card.orderAddress +
				"\nm_card.orderTime: " + card.orderTime);
		if (card.recToken.equals("")) addCard();
		else inputSummOrder(card);

		LogCat.v("[CARD]: " + card.toString());

	}
	/**
	 * Posts merchantDetails=1 to the answer script and copies the merchant and client settings
	 * from the JSON reply into the given card. It does network I/O, so callers run it off the UI
	 * thread. If any key is missing or the request fails, it sends message 4 and returns false,
	 * leaving earlier fields partly filled.
	 */
	private boolean getMerchantDetails(Card card)
	{
		try
		{
			
			Map<String,String> postParams = new HashMap<String,String>();
			postParams.put("merchantDetails", "1");
			
			String encodedData = AppPrefs.getEncodedData(postParams);
			
			URL urlObj = new URL(AppPrefs.toServer(PayCardPondy.this, AppPrefs.ANSWER_SCRIPT_URL));
			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
			conn.setConnectTimeout(13000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(encodedData);
			wr.flush();
			
			// Get the server response 
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while((line = reader.readLine()) != null)
			{
			  // Append server response in string
			  sb.append(line + "\n");
			}
			
			String responseBody = sb.toString();
			LogCat.v("responseBody " + responseBody);
			try
			{
				JSONObject requestObj = new JSONObject(responseBody);
				card.merchantAccount = requestObj.getString("merchantAccount");
				card.merchantKey = requestObj.getString("merchantKey");
				card.merchantDomainName = requestObj.getString("merchantDomainName");
				card.merchantTransactionSecureType = requestObj.getString("merchantTransactionSecureType");
				card.apiVersion = requestObj.getString("apiVersion");
				card.currency = requestObj.getString("currency");
				card.clientPercent = requestObj.getString("clientPercent");
				card.clientEmail = requestObj.getString("clientEmail");
				card.clientCountry = requestObj.getString("clientCountry");
				card.serviceUrl = requestObj.getString("answerScriptURL");
	
				LogCat.v("[CARD]: " + card.toString());
				
				return true;
			}
			catch (JSONException e)
			{
				LogCat.v(e.toString());
				payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0, getString(R.string.close_card_info).toString()));
				return false;
			}
		}
		catch (Exception e)
		{
			LogCat.v(e.toString());
			payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0, getString(R.string.close_card_info).toString()));
			return false;
		}
	}

	/**
	 * Links a card through the gateway's web forms in three steps: the verify page gives _csrf,
	 * _rqid and cookies; the card form takes the card data and returns a new _csrf; confirm with
	 * amount 1 must answer reasonCode 1100. The stored token is then fetched from the driver
	 * server. It returns true only when that token reply parses.
	 */
	private boolean verifyTask(Card card)
	{
		String merchantAccount = card.merchantAccount;
		String merchantKey = card.merchantKey;
		String merchantDomainName = card.merchantDomainName;
		String apiVersion = card.apiVersion;
		String currency = card.currency;
		String clientPercent = card.clientPercent;
		String orderId = card.card + "_" + String.valueOf(System.currentTimeMillis());
		String orderReference = AppPrefs.getUUID(this) + "_" + orderId;
		// The signed string is account;domain;orderReference;1;currency, and it must match the
		// fields posted below in the same order, or the gateway's signature check fails.
		String merchantSignatureString = merchantAccount + ";" + merchantDomainName + ";" + orderReference + ";" +
						"1" + ";" + currency;
		String merchantSignature = sStringToHMACMD5(merchantSignatureString, merchantKey);
		long orderTime = System.currentTimeMillis();
		// machineId is the HMAC of the current millisecond time under the merchant key, so it
		// differs on every call.
		String machineId = sStringToHMACMD5(String.valueOf(orderTime), merchantKey);
		LogCat.v("transactionType: " + "VERIFY");
		LogCat.v("merchantAccount: " + merchantAccount);
		LogCat.v("merchantDomainName: " + merchantDomainName);
		LogCat.v("amount: " + "1");
		LogCat.v("apiVersion: " + apiVersion);
		LogCat.v("currency: " + currency);
		LogCat.v("clientPercent: " + clientPercent);
		LogCat.v("orderReference: " + orderReference);
		LogCat.v("merchantSignature: " + merchantSignature);
		LogCat.v("card: " + card.card);
		LogCat.v("cardHolder: " + card.cardHolder);
		LogCat.v("expMonth: " + card.expMonth);
		LogCat.v("expYear: " + card.expYear);
		LogCat.v("CARD DETAILS:" +
				"\nm_card.recToken: " + card.recToken +
				"\nm_card.productName: " + card.productName +
				"\nm_card.orderAddress: " + card.orderAddress +
				"\nm_card.price: " + card.price +
				"\nm_card.orderTime: " + card.orderTime);
		LogCat.v("[CARD]: " + card.toString());

		String _csrf = "";
		String _rqid = "";
		Map<String, String> sessionCookie;	
		try
		{
			// Step one: the reply's cookies are kept for the next two requests, and its hidden
			// inputs carry the form tokens.
			Connection.Response doc = Jsoup.connect(AppPrefs.toServer(PayCardPondy.this, "https://secure.wayforpay.com/verify"))
					.data("merchantAccount", merchantAccount)
					.data("merchantDomainName", merchantDomainName)
					.data("apiVersion", apiVersion)
					.data("returnUrl", card.serviceUrl)
					.data("serviceUrl", card.serviceUrl)
					.data("orderReference", orderReference)
					.data("amount", "1")
					.data("currency", currency)
					.data("merchantSignature", merchantSignature)
					.method(Connection.Method.POST)
					.timeout(20000)
					.execute();
			
			// Every catch of this first block returns, so sessionCookie is always assigned when
			// the later steps use it.
			sessionCookie = doc.cookies();
			Document doc1 = doc.parse();
			
			LogCat.v(doc1.toString());

			Elements inputElements1 = doc1.getElementsByTag("input");
			for (Element inputElement : inputElements1)
			{
				final String key = inputElement.attr("name");
				if (key.equals("_csrf"))
				{
					_csrf = inputElement.attr("value");
				}
				if (key.equals("_rqid"))
				{
					_rqid = inputElement.attr("value");
				}
			}

			LogCat.v("::: VERIFY _csrf " + _csrf);
			LogCat.v("::: VERIFY _rqid " + _rqid);
			// Both hidden values are needed for the card form. If either is missing, the card's
			// type and PAN are shown with the generic card error.
			if (_csrf.equals("") || _rqid.equals(""))
			{
				payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,
						card.cardType + " " + card.cardPan + " " + getString(R.string.card_000x).toString()));
				return false;
			}
		}
		catch (Exception e)
		{
			LogCat.v("Отправка платежа картой...");
			payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0, getString(R.string.card_000x).toString()));
			LogCat.v(e.toString());
			return false;
		}
		try
		{
		// Step two posts the card number, expiry as "MM / YY" plus separate month and year,
		// holder, CVV, and a contact e-mail built from the phone number, together with the
		// step-one tokens and cookies.
		Document doc2 = Jsoup.connect(AppPrefs.toServer(PayCardPondy.this, "https://secure.wayforpay.com/card/form"))
				.data("card[cardNumber]", card.card)
				.data("card[cardValidity]", card.expMonth+" / "+card.expYear)
				.data("card[cardExpMonth]", card.expMonth)
				.data("card[cardExpYear]", card.expYear)
				.data("card[cardHolder]", card.cardHolder)
				.data("card[cardSecure]", card.cardCvv)
				.data("card[clientEmail]", AppPrefs.getUserPhone(this)+"@mail.ua")
				.data("card[clientPhone]", AppPrefs.getUserPhone(this))
				.data("card[machineId]", machineId)
				.data("_csrf", _csrf)
				.data("_rqid", _rqid)
				.cookies(sessionCookie)
				.timeout(20000)
				.method(Connection.Method.POST)
				.execute().parse();
			LogCat.v(doc2.toString());
		
			Elements inputElements2 = doc2.getElementsByTag("input");
			for (Element inputElement : inputElements2)
			{
				final String key = inputElement.attr("name");
				if (key.equals("_csrf"))
				{
					_csrf = inputElement.attr("value");
					LogCat.v("::: FORM _csrf: " + _csrf);
				}
			}
			if (_csrf.equals(""))
			{
				payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,
						card.cardType + " " + card.cardPan + " " + getString(R.string.card_000x).toString()));
				return false;
			}
		}
		catch (Exception e)
		{
			// An exception in step two is only logged, so the flow goes on to confirm with the
			// _csrf left over from step one.
			LogCat.v(e.toString());
		}
		try
		{
		try
		{
		// Step three confirms the amount 1 with the latest _csrf. Only the hidden reasonCode input
		// with value 1100 counts as success.
		Document doc3 = Jsoup.connect(AppPrefs.toServer(PayCardPondy.this, "https://secure.wayforpay.com/confirm"))
				.header("content-type", "application/x-www-form-urlencoded")
				.header("cache-control", "no-cache")
				.data("confirm[amount]", "1")
				.data("_csrf", _csrf)
				.cookies(sessionCookie)
				.method(Connection.Method.POST)
				.timeout(20000)
				.execute().parse();

			LogCat.v(doc3.toString());
			Elements inputElements3 = doc3.getElementsByTag("input");
			String reasonCode = "";
			for (Element inputElement : inputElements3)
			{
				final String key = inputElement.attr("name");
				if (key.equals("reasonCode"))
				{
					reasonCode = inputElement.attr("value");
				}
			}

			if (reasonCode.equals("") || !reasonCode.equals("1100"))
			{
				payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0, getString(R.string.card_000x).toString()));
				return false;
			}
		}
		catch (Exception e)
		{
			// As in step two, an exception here is only logged and the token fetch below still
			// runs.
			LogCat.v(e.toString());
		}
			String android_id = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			
			// request the stored card token from the server
			String doc4 = Jsoup.connect(AppPrefs.toServer(PayCardPondy.this, "http://203.0.113.10/driver_api/payment_wfp.php"))
					.data("xuuid", AppPrefs.getUUID(this))
					.data("xid", AppPrefs.getDriverID())
					.userAgent("Mozilla")
					.ignoreContentType(true)
					.method(Connection.Method.POST)
					.execute()
					.body();
			LogCat.v(doc4);
			LogCat.v("[CARD]: " + card.toString());
			
			try
			{
				// The token reply must hold cardName and recToken. The PAN is cleared, so later
				// labels show only the card type.
				JSONObject responseObj = new JSONObject(doc4);
				card.cardPan = "";
				card.cardType = responseObj.getString("cardName");
				card.recToken = responseObj.getString("recToken");
				// The token is rewritten by three fixed substitutions applied in sequence before
				// it is stored and sent in charges.
				card.recToken = card.recToken.replaceAll("go", "1");
				card.recToken = card.recToken.replaceAll("n", "5");
				card.recToken = card.recToken.replaceAll("j", "-");
				
				// A plain card link has an empty productName. It reports the card as added and
				// clears the working record. When an order is pending, message 9 calls payCard
				// again, which now finds the token and asks for the amount.
				if(AppPrefs.setCardParam(getApplicationContext(), card) && card.productName.equals(""))
				{
					payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0,
							card.cardType + " " + card.cardPan + " " + getString(R.string.card_added).toString()));
					LogCat.v("[CARD]: " + card.toString());
					card.clear();
					LogCat.v("ПРОСТО Привязка карты...");
				}
				else
				{
					LogCat.v("Отправка платежа картой..." + "\n productName: " + card.productName + "\norderAddress: " + card.orderAddress);
					payHandler.sendMessage(payHandler.obtainMessage(9, 0, 0, null));
				}
				return true;
			}
			catch (JSONException e)
			{
				LogCat.v(e.toString());
				payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0, getString(R.string.close_card_info).toString()));
				return false;
			}
		}
		catch (Exception e)
		{
			LogCat.v("Отправка платежа картой...");
			payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0, getString(R.string.card_000x).toString()));
			LogCat.v(e.toString());
		}
		// Reached only when the token request itself throws. The user has already been shown the
		// card error.
		return false;
	}
	/**
	 * Returns the lowercase hex HMAC-MD5 of the string under the key. The MD5 digest is 16 bytes,
	 * so the result is 32 characters. Any crypto or encoding exception leaves the result null, and
	 * that null then goes into the signature fields.
	 */
	public static String sStringToHMACMD5(String string, String secretKey) 
	{
		LogCat.v("[PAY] StringToHMACMD5: " + string);
	    String result = null;
	    try 
	    {
	       Key key = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacMD5");
	       Mac mac = Mac.getInstance("HmacMD5");
	       mac.init(key);
	       // The key is encoded as UTF-8, but the message uses the platform default charset, so
	       // non-ASCII text such as a Cyrillic product name depends on the device default.
	       final byte[] bytes = mac.doFinal(string.getBytes());
	       StringBuffer hash = new StringBuffer();
	       for (int i = 0; i < bytes.length; i++) 
	       {
	           // Masking with 0xFF drops the sign extension, and one-digit values get a leading
	           // zero. A byte 0x0A gives "a", which becomes "0a", so every byte adds exactly two
	           // characters.
	           String hex = Integer.toHexString(0xFF & bytes[i]);
	           if (hex.length() == 1) 
	           {
	               hash.append('0');
	           }
	           hash.append(hex);
	       }
	       result = hash.toString();
	    } 
	    catch (UnsupportedEncodingException e) 
	    {
	    } 
	    catch (InvalidKeyException e) 
	    {
	    } 
	    catch (NoSuchAlgorithmException e) 
	    {
	    } 
	    return result;
	}

	
	
	/**
	 * Charges the stored token for card.price. It signs the order, posts a JSON CHARGE request to
	 * the API address from AppPrefs, and reports the outcome through message 4 either directly or
	 * through showErrorPayCard. It runs inside StartTask.doInBackground, and every exception is
	 * only logged.
	 */
	private void chargeTask(Card card)
	{
		String merchantAccount = card.merchantAccount;
		String merchantKey = card.merchantKey;
		String merchantDomainName = card.merchantDomainName;
		String merchantTransactionSecureType = card.merchantTransactionSecureType;
		String price = card.price;
		String apiVersion = card.apiVersion;
		String currency = card.currency;
		String clientPercent = card.clientPercent;
		String recToken = card.recToken;
		String orderReference = card.orderReference;
		// orderDate is in whole seconds, so 1700000000123 ms becomes "1700000000". The same string
		// is signed and then sent as an integer.
		String orderDate = String.valueOf((int) (System.currentTimeMillis()/1000));
		String productName = card.productName;
		String productCount = "1";
		String productPrice = card.price;
		 
		// Field order here must match the gateway's signature order: account, domain, reference,
		// date, amount, currency, then product name, count and price.
		String merchantSignatureString = merchantAccount + ";" +
										merchantDomainName + ";" +
										orderReference + ";" +
										orderDate + ";" +
										price + ";" +
										currency + ";" +
										productName + ";" +
										productCount + ";" +
										productPrice;
		
		String merchantSignature = sStringToHMACMD5(merchantSignatureString, merchantKey);
		String serviceUrl = AppPrefs.SERVICE_URL;
		String clientFirstName = card.cardHolder;
		String clientLastName = card.cardHolder;
		// The holder name is used for both first and last name and is cut to its first 25
		// characters, so a 30-character name keeps only characters 0 to 24.
		if (card.cardHolder.length() > 25)
		{
			clientFirstName = card.cardHolder.substring(0, 25);
			clientLastName = card.cardHolder.substring(0, 25);
		}
		String clientEmail = card.clientEmail;
		String clientPhone = AppPrefs.getUserPhone(this);
		String clientCountry = card.clientCountry;

		try
		{
			LogCat.v("transactionType: " + "CHARGE");
			LogCat.v("merchantAccount: " + merchantAccount);
			LogCat.v("merchantDomainName: " + merchantDomainName);
			LogCat.v("merchantTransactionSecureType: " + merchantTransactionSecureType);
			LogCat.v("amount: " + price);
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
			
			LogCat.v("CARD DETAILS:" +
					"\nm_card.recToken: " + card.recToken +
					"\nm_card.productName: " + card.productName +
					"\nm_card.orderAddress: " + card.orderAddress +
					"\nm_card.price: " + card.price +
					"\nm_card.orderTime: " + card.orderTime);
			
			JSONObject jsonObj = new JSONObject();

            jsonObj.put("transactionType", "CHARGE");
            jsonObj.put("merchantAccount", merchantAccount);
            jsonObj.put("merchantKey", merchantKey);
            jsonObj.put("merchantDomainName", merchantDomainName);
            jsonObj.put("merchantTransactionSecureType", merchantTransactionSecureType);
            jsonObj.put("amount", price);
            jsonObj.put("apiVersion", apiVersion);
            jsonObj.put("currency", currency);

            jsonObj.put("orderReference", orderReference);
            jsonObj.put("recToken", recToken);
            // The product fields are sent as one-element arrays, while the signature above joins
            // their single values.
            jsonObj.put("orderDate", Integer.parseInt(orderDate));

			JSONArray productName_array = new JSONArray();
			productName_array.put(productName);
			jsonObj.put("productName", productName_array);

			JSONArray productCount_array = new JSONArray();
			productCount_array.put(productCount);
			jsonObj.put("productCount", productCount_array);

			JSONArray productPrice_array = new JSONArray();
			productPrice_array.put(productPrice);
			jsonObj.put("productPrice", productPrice_array);

            jsonObj.put("merchantSignature", merchantSignature);
            jsonObj.put("serviceUrl", serviceUrl);

            jsonObj.put("clientFirstName", clientFirstName);
            jsonObj.put("clientLastName", clientLastName);
            jsonObj.put("clientEmail", clientEmail);
            jsonObj.put("clientPhone", clientPhone);
            jsonObj.put("clientCountry", clientCountry);
            
			URL url = new URL(AppPrefs.toServer(PayCardPondy.this, AppPrefs.API_WAYFORPAY));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(jsonObj.toString());
			wr.flush();

			// Get the server response
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while((line = reader.readLine()) != null)
			{
			  // Append server response in string
			  sb.append(line + "\n");
			}

			String response = sb.toString();
			if(response != null)
			{
				LogCat.v("[v] response: " + response);
				JSONObject responseObj = new JSONObject(response);
				try
				{
					// Only reasonCode 1100 counts as paid. A reply without that key throws
					// JSONException, which is only logged, so the user then sees no message.
					if (responseObj.getString("reasonCode").equals("1100"))
					{
						// payment gone through
						payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0, "Оплата прошла успешно."));
					}
					else
					{
						// These masks change only the local JSON object after it has been sent.
						// The request already posted is not affected.
						jsonObj.put("cardCvv", "xxx");
						jsonObj.put("merchantKey", "xxxxxxxx");
						showErrorPayCard(responseObj.getString("reasonCode"));
					}
					LogCat.v("reasonCode: " + responseObj.getString("reasonCode"));
				}
				catch (JSONException e)
				{
					LogCat.v(e.toString());
				}
			}
		}
		catch (Exception e)
		{
			LogCat.v(e.toString());
		}
	}

	/**
	 * Maps a gateway reason code to its localized text. Unknown codes, including an empty one,
	 * fall through to card_0000, and the text is shown through message 4.
	 */
	public void showErrorPayCard(String reasonCode)
	{
		String errorMessage =
				reasonCode.equals("1101") ? getString(R.string.card_1101) :
				reasonCode.equals("1102") ? getString(R.string.card_1102) :
				reasonCode.equals("1103") ? getString(R.string.card_1103) :
				reasonCode.equals("1104") ? getString(R.string.card_1104) :
				reasonCode.equals("1105") ? getString(R.string.card_1105) :
				reasonCode.equals("1106") ? getString(R.string.card_1106) :
				reasonCode.equals("1108") ? getString(R.string.card_1108) :
				reasonCode.equals("1109") ? getString(R.string.card_1109) :
				reasonCode.equals("1110") ? getString(R.string.card_1110) :
				reasonCode.equals("1112") ? getString(R.string.card_1112) :
				reasonCode.equals("1113") ? getString(R.string.card_1113) :
				reasonCode.equals("1114") ? getString(R.string.card_1114) :
				reasonCode.equals("1115") ? getString(R.string.card_1115) :
				reasonCode.equals("1116") ? getString(R.string.card_1116) :
				reasonCode.equals("1117") ? getString(R.string.card_1117) :
				reasonCode.equals("1118") ? getString(R.string.card_1118) :
				reasonCode.equals("1120") ? getString(R.string.card_1120) :
				reasonCode.equals("1121") ? getString(R.string.card_1121) :
				reasonCode.equals("1122") ? getString(R.string.card_1122) :
				reasonCode.equals("1123") ? getString(R.string.card_1123) :
				reasonCode.equals("1124") ? getString(R.string.card_1124) :
				reasonCode.equals("1125") ? getString(R.string.card_1125) :
				reasonCode.equals("1126") ? getString(R.string.card_1126) :
				reasonCode.equals("1127") ? getString(R.string.card_1127) :
				reasonCode.equals("1128") ? getString(R.string.card_1128) :
				reasonCode.equals("1129") ? getString(R.string.card_1129) :
				reasonCode.equals("1130") ? getString(R.string.card_1130) :
				reasonCode.equals("1131") ? getString(R.string.card_1131) :
				reasonCode.equals("1132") ? getString(R.string.card_1132) :
				reasonCode.equals("1133") ? getString(R.string.card_1133) :
				reasonCode.equals("1134") ? getString(R.string.card_1134) :
				reasonCode.equals("1135") ? getString(R.string.card_1135) :
				reasonCode.equals("1136") ? getString(R.string.card_1136) :
				reasonCode.equals("1137") ? getString(R.string.card_1137) :
				reasonCode.equals("1138") ? getString(R.string.card_1138) :
				reasonCode.equals("1139") ? getString(R.string.card_1139) :
				reasonCode.equals("1140") ? getString(R.string.card_1140) :
				reasonCode.equals("1141") ? getString(R.string.card_1141) :
				reasonCode.equals("1142") ? getString(R.string.card_1142) :
				reasonCode.equals("1143") ? getString(R.string.card_1143) :
				reasonCode.equals("1145") ? getString(R.string.card_1145) :
				reasonCode.equals("5100") ? getString(R.string.card_5100) : getString(R.string.card_0000);

		payHandler.sendMessage(payHandler.obtainMessage(4, 0, 0, errorMessage));
	}

	/**
	 * Runs the top-up for one card behind a non-cancelable wait dialog. Its cancel button only
	 * closes the dialog and does not stop the background work.
	 */
	class StartTask extends AsyncTask<Card, String, Void>
	{
		/**
		 * Built when the task is constructed. execute is called from a click listener, so this
		 * happens on the UI thread, as a Dialog needs.
		 */
		final Dialog alert_weit = new Dialog(PayCardPondy.this);
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			LogCat.v("StartTask onPreExecute");
			alert_weit.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert_weit.setContentView(R.layout.wait_dialog);
			alert_weit.setCancelable(false);

			TextView tv_result_location = (TextView) alert_weit.findViewById(R.id.tv_result_location);
			Button btnCancel = (Button) alert_weit.findViewById(R.id.btn_cancel_process);

			btnCancel.setText(R.string.cancel);
			btnCancel.getLayoutParams().height = AppPrefs.BUTTON_HEIGHT;

			btnCancel.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);

			tv_result_location.setText(getString(R.string.request_processed).toString());
			tv_result_location.setGravity(Gravity.CENTER);
			tv_result_location.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);

			btnCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					alert_weit.dismiss();
				}
			});

			alert_weit.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			alert_weit.show();
		}

		/**
		 * Loads the merchant settings first and stops if they fail. With no token, it links the
		 * card through verifyTask. It charges only when product, token and price are all
		 * non-empty.
		 */
		@Override
		protected Void doInBackground(Card... mCard)
		{
			try
			{
				if (getMerchantDetails(mCard[0]))
				{
					if (mCard[0].recToken == null || mCard[0].recToken.equals(""))
					{
						verifyTask(mCard[0]);
					}
					// verifyTask may have cleared the card or left the token empty. Only a full
					// set of fields goes on to chargeTask.
					if (!mCard[0].productName.equals("") && !mCard[0].recToken.equals("") && !mCard[0].price.equals(""))
						chargeTask(mCard[0]);
				}
			}
			catch (Exception e)
			{
				LogCat.v(e.toString());
			}
			return null;
		}

	 	@Override
		protected void onProgressUpdate(String... progress)
	 	{
	 		super.onProgressUpdate(progress);
		}
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			LogCat.v("Cancel");
		}
		/**
		 * Always closes the wait dialog, whatever happened in the background.
		 */
		@Override
		protected void onPostExecute(Void unused)
		{
			super.onPostExecute(unused);
			LogCat.v("StartTask doInBackground close");
			alert_weit.dismiss();
		}
	}  
	/**
	 * Asks for a card number. Input with at least 16 characters opens the driver server's add-card
	 * page in the browser and finishes this activity. Shorter input turns the title red and keeps
	 * the dialog open.
	 */
	public void addCard()
	{
		
		 final Dialog alert = new Dialog(this);
		  	alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  	alert.setContentView(R.layout.add_card);
		  	
		  	LinearLayout la_add_card_dialog = (LinearLayout) alert.findViewById(R.id.la_add_card_dialog);
		  	TextView tv_add_card_dialog_title = (TextView) alert.findViewById(R.id.tv_add_card_dialog_title);
		  	final TextView tv_card_number_title = (TextView) alert.findViewById(R.id.tv_card_number_title);
		  	final EditText ed_card_number = (EditText) alert.findViewById(R.id.ed_card_number);
		  	TextView tv_reason = (TextView) alert.findViewById(R.id.tv_reason);
		  	final Button btnOK = (Button) alert.findViewById(R.id.bt_add_card_save);
		  	final Button btnCancel = (Button) alert.findViewById(R.id.bt_add_card_cancel);
		  	
		  	// Sizes come from the screen metrics set by setPreferences: the dialog is 94% of the
		  	// width and each button 37%, with 1.2 times the standard button height.
		  	la_add_card_dialog.getLayoutParams().width = (int) (AppPrefs.DISPLAY_WIDTH*0.94);
		  	btnOK.getLayoutParams().height = (int) (AppPrefs.BUTTON_HEIGHT*1.2);
		  	btnCancel.getLayoutParams().height = (int) (AppPrefs.BUTTON_HEIGHT*1.2);
		  	btnOK.getLayoutParams().width = (int) (AppPrefs.DISPLAY_WIDTH*0.37);
		  	btnCancel.getLayoutParams().width = (int) (AppPrefs.DISPLAY_WIDTH*0.37);

		  	btnOK.setText(R.string.yes);
		  	btnCancel.setText(R.string.cancel);
		  	
			tv_add_card_dialog_title.setText(getString(R.string.add_credit_card));
		  	btnOK.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		  	btnCancel.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		  	tv_add_card_dialog_title.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
			tv_reason.setTextSize(AppPrefs.LA_TITLE_TEXT_SIZE);
			tv_card_number_title.setTextSize(AppPrefs.LA_TITLE_TEXT_SIZE);
	        ed_card_number.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);

			tv_reason.setTextColor(Color.RED);

			// A red reason line appears only when the card carries a non-empty reason.
			if (card.reason.equals("")) tv_reason.setVisibility(View.GONE);

	  	 	btnOK.setOnClickListener(new OnClickListener()
		  	{
		  		@Override
		  		public void onClick(View v)
		  		{
					// Any string of 16 or more characters passes, since no digit check is made.
					// The empty test is already covered by the length test.
					if (ed_card_number.getText().toString().equals("") || ed_card_number.getText().toString().length() < 16)
					{
						tv_card_number_title.setTextColor(Color.RED);
					}
					else
					{
						tv_card_number_title.setTextColor(Color.WHITE);
						alert.dismiss();
						card.card=ed_card_number.getText().toString();
						LogCat.v("[PAY] CARD DETAILS:" + 
								"\ncard.clientPhone: " + card.clientPhone +
								"\ncard.recToken: " + card.recToken +
								"\ncard.productName: " + card.productName +
								"\ncard.orderAddress: " + card.orderAddress +
								"\ncard.price: " + card.price +
								"\ncard.orderTime: " + card.orderTime);

						// The card number travels as a query parameter after the device UUID.
						// Setting exit first stops any polling thread before the activity
						// finishes.
						Uri uri = Uri.parse(AppPrefs.toServer(PayCardPondy.this, "http://driver-api.example:15480/driver_api/payment_wfp.php?xuuid=") + AppPrefs.getUUID(PayCardPondy.this) + "&addCard=" + card.card);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						exit = true;
						PayCardPondy.this.finish();
					}
		  		}
		  	});
		  	
		  	btnCancel.setOnClickListener(new OnClickListener()
		  	{
		  		@Override
		  		public void onClick(View v)
		  		{
		  			alert.dismiss();
		  		}
		  	});


		  	alert.show();
		    
		  	
		}
	/**
	 * Polls getCardParam every 5 seconds for up to 300000 ms (five minutes, about 60 tries) until
	 * the token arrives or exit is set. On success it refreshes the screen and opens the amount
	 * dialog on the UI thread.
	 */
	private void waitCardParam()
	{
		// This Handler binds to the calling thread's looper, so this method must be called on the
		// UI thread for the posted runnable to touch views.
		Handler h = new Handler();
		
		final Runnable set_text_result = new Runnable()
		{
			public void run()
			{
				payHandler.sendMessage(payHandler.obtainMessage(3, 0, 0, null));
				inputSummOrder(card);
			}
		};
		final Thread	pp = new Thread(new Runnable()
		{
			long time_start = System.currentTimeMillis();
			@Override
			public void run()
			{
				try
				{
					// exit is read without synchronization from this thread. The single & still
					// gives a plain boolean AND, because both sides are evaluated with no side
					// effects.
					while (!exit  & (System.currentTimeMillis()-time_start) <= 300000)
					{
						LogCat.v("getCardParam - > while");
						if (getCardParam(""))
						{
							h.post(set_text_result);
							return;
						}
						Thread.sleep(5000);
					}
					return;
				}
				catch (Exception e)
				{
					LogCat.v("error - > " + e.toString());
				}
			}
		});
		 	// The daemon flag keeps this thread from holding the process open. An exception such
		 	// as an interrupted sleep ends the loop with only a log line.
		 	pp.setDaemon(true);
		 	pp.start();
	}

	/**
	 * Sends the chosen payment type once in the background. If the reply is stored, it switches
	 * the screen to the linked-card state with the card type and balance.
	 */
	private void initPayType(final String pType)
	{
		Handler h = new Handler();

		final Runnable set_text_result = new Runnable()
		{
			public void run()
			{
				setPayType();

				btnRemoveCard.setVisibility(View.VISIBLE);
				btnPayCard.setText("ПОПОЛНИТЬ КАРТОЙ");
				la_rb_group.setVisibility(View.VISIBLE);
				tvStopAppMessage.setText(card.cardType + "\n" +
						"Баланс:  " + String.valueOf(Integer.valueOf(AppPrefs.getBal())/100) + " грн.\n" +
						"Пополнение счета в программе \"Идеальный водитель\"");
			}
		};
		final Thread	pp = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (getCardParam(pType))
					{
						h.post(set_text_result);
					}
				}

				catch (Exception e)
				{
					LogCat.v("error - > " + e.toString());
				}
			}
		});

		pp.setDaemon(true);
		pp.start();
	}
	/**
	 * Fetches the card record from the answer script and stores it through AppPrefs.setCardParam,
	 * returning that call's result. A non-empty pType sends the compensation flag; otherwise the
	 * driver ID is sent. Network or parse failures return false.
	 */
	private boolean getCardParam(String pType)
	{
		String responseBody;
		try
		{
			if (!pType.equals(""))
			{
				responseBody = Jsoup.connect(AppPrefs.toServer(PayCardPondy.this, AppPrefs.ANSWER_SCRIPT_URL))
						.data("xuuid", AppPrefs.UUID_KEY)
						.data("compensation", pType)
						.userAgent("Mozilla")
						.ignoreContentType(true)
						.method(Connection.Method.POST)
						.execute()
						.body();
				LogCat.v("[PAY] jSon" + responseBody);
			}
			else
			{
				responseBody = Jsoup.connect(AppPrefs.toServer(PayCardPondy.this, AppPrefs.ANSWER_SCRIPT_URL))
						.data("xuuid", AppPrefs.UUID_KEY)
						.data("xid", AppPrefs.getDriverID())
						.userAgent("Mozilla")
						.ignoreContentType(true)
						.method(Connection.Method.POST)
						.execute()
						.body();
				LogCat.v("[PAY] jSon" + responseBody);
			}
			try
			{
				JSONObject responseObj = new JSONObject(responseBody);
				card.cardPan = "";
				// The "name" key must exist or JSONException is thrown, even though the holder is
				// at once replaced by the value from AppPrefs.getFio().
				card.cardHolder = responseObj.getString("name");
				card.cardHolder = AppPrefs.getFio();
				card.cardType = responseObj.getString("cardName");
				card.compensation = responseObj.getString("compensation");
				card.recToken = responseObj.getString("recToken");
				card.recToken = card.recToken.replaceAll("go", "1");
				card.recToken = card.recToken.replaceAll("n", "5");
				card.recToken = card.recToken.replaceAll("j", "-");

				// The caller's success depends on the save, not only on a good reply. A reply that
				// parses but cannot be saved still counts as failure.
				if(AppPrefs.setCardParam(getApplicationContext(), card))
				{
					LogCat.v("[Pay] ПРОСТО Привязка карты...");
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (JSONException e)
			{
				LogCat.v(e.toString());
				return false;
			}
		}
		catch (Exception e)
		{
			LogCat.v(e.toString());
		}
		return false;
	}
	/**
	 * Shows the main layout and a dialog for the top-up amount. A value that AppPrefs.isDigit
	 * accepts becomes m_card.price and goes to confirmPayCard.
	 */
	private void inputSummOrder(Card m_card)
	{
		la_main_pay.setVisibility(View.VISIBLE);
		la_wv_pay_side.setVisibility(View.GONE);
		LogCat.v("CARD DETAILS:" +
				"\nm_card.recToken: " + m_card.recToken +
				"\nm_card.productName: " + m_card.productName +
				"\nm_card.orderAddress: " + m_card.orderAddress +
				"\nm_card.price: " + m_card.price +
				"\nm_card.orderTime: " + m_card.orderTime);
		final Dialog inputSummDlg = new Dialog(this);
		inputSummDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inputSummDlg.setContentView(R.layout.input_summ_pay);

		LinearLayout la_payment_dialog = (LinearLayout) inputSummDlg.findViewById(R.id.la_input_summ_order_dialog);
		TextView tv_order_dialog_title = (TextView) inputSummDlg.findViewById(R.id.tv_input_summ_order_dialog_title);
		TextView tv_summ_first = (TextView) inputSummDlg.findViewById(R.id.tv_input_summ_order_title);
		TextView tv_close_order_time = (TextView) inputSummDlg.findViewById(R.id.tv_close_order_time);
		TextView tv_paycard_info = (TextView) inputSummDlg.findViewById(R.id.tv_paycard_info);
		final EditText ed_input_summ_order = (EditText) inputSummDlg.findViewById(R.id.ed_input_summ_order);
		final Button btnOkMessage = (Button) inputSummDlg.findViewById(R.id.bt_input_summ_order_save);
		final Button btnCancel = (Button) inputSummDlg.findViewById(R.id.bt_input_summ_order_cancel);
		tv_close_order_time.setVisibility(View.GONE);
		LogCat.v("CARD DETAILS:" +
				"\nm_card.recToken: " + m_card.recToken +
				"\nm_card.productName: " + m_card.productName +
				"\nm_card.orderAddress: " + m_card.orderAddress +
				"\nm_card.price: " + m_card.price +
				"\nm_card.orderTime: " + m_card.orderTime);

		la_payment_dialog.getLayoutParams().width = (int) (AppPrefs.DISPLAY_WIDTH*0.94);
		btnOkMessage.getLayoutParams().height = (int) (AppPrefs.BUTTON_HEIGHT*1.2);
		btnCancel.getLayoutParams().height = (int) (AppPrefs.BUTTON_HEIGHT*1.2);
		btnOkMessage.getLayoutParams().width = (int) (AppPrefs.DISPLAY_WIDTH*0.37);
		btnCancel.getLayoutParams().width = (int) (AppPrefs.DISPLAY_WIDTH*0.37);
		ed_input_summ_order.getLayoutParams().width = (int) (AppPrefs.DISPLAY_WIDTH*0.37);

		btnOkMessage.setText(R.string.yes);
		btnCancel.setText(R.string.cancel);

		btnOkMessage.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		tv_summ_first.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
		btnCancel.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
		tv_order_dialog_title.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
		ed_input_summ_order.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
		tv_close_order_time.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
		tv_paycard_info.setTextSize(AppPrefs.LA_TITLE_TEXT_SIZE);
		tv_close_order_time.setTextColor(Color.RED);
		tv_paycard_info.setText(m_card.cardType + " " + m_card.cardPan);
		tv_order_dialog_title.setText("пополнение счета в такси\n" +
				"позывной: " + AppPrefs.getName());
		tv_close_order_time.setText(m_card.orderTime);

		// confirm click button
		btnOkMessage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inputSummDlg.dismiss();
				// The dialog closes before validation, so non-numeric input is not shown to the
				// user here. It is only added to the app journal as a message.
				if (AppPrefs.isDigit(ed_input_summ_order.getText().toString()))
				{
					m_card.price = ed_input_summ_order.getText().toString();
					confirmPayCard(m_card);
				}
				else
				{
					AppPrefs.addItemJournal(PayCardPondy.this, "message", getString(R.string.alert_summ_pay), "");
				}
			}
		});
		// cancel click button
		btnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inputSummDlg.dismiss();
			}
		});
		inputSummDlg.show();
	}


	/**
	 * Asks before deleting the card. The confirm layout's dialog is shown once before its views
	 * are filled and again at the end, after the background is made transparent.
	 */
	public void confirmRemoveCard()
	{
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.confirm);
		dlg.setCancelable(false);
		dlg.show();

		TextView tv = (TextView) dlg.findViewById(R.id.txtConfirmTitle);
		TextView txt_confirm_message = (TextView) dlg.findViewById(R.id.txt_confirm_message);
		final Button btnOK= (Button) dlg.findViewById(R.id.btnConfirmOk);
		final Button btnCancel= (Button) dlg.findViewById(R.id.btnConfirmCancel);
		tv.setText("Подтвердите действие");
		txt_confirm_message.setText("Вы действительно хотите удалить данные карты?");
		tv.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);

		btnOK.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
				// Message 3 is sent right away with the old cardName. deleteCardPondy's thread
				// sends 3 again after the server answers.
				deleteCardPondy();
				payHandler.sendMessage(payHandler.obtainMessage(3, 0, 0, null));
			}
		});

		btnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dlg.show();
	}
	/**
	 * Loads merchant settings on a worker thread, then shows a confirm dialog with price,
	 * percentage and commission on the UI thread. On OK it adds the commission to the price and
	 * starts StartTask. If the settings fail, card_1121 is shown.
	 */
	public void confirmPayCard(final Card m_card)
	{
		Handler h = new Handler();

		final Runnable success = new Runnable()
		{
			public void run()
			{
				final Dialog dlg = new Dialog(PayCardPondy.this);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.confirm);
				dlg.setCancelable(false);
				dlg.show();

				TextView tv = (TextView) dlg.findViewById(R.id.txtConfirmTitle);
				tv.setText(R.string.alarm);
				TextView txt_confirm_message = (TextView) dlg.findViewById(R.id.txt_confirm_message);
				final Button btnOK = (Button) dlg.findViewById(R.id.btnConfirmOk);
				final Button btnCancel = (Button) dlg.findViewById(R.id.btnConfirmCancel);
				double fullSumm;
				double comission = 0;
				// fullSumm holds the commission rounded half-up to two places. Price 100 at
				// clientPercent 2.5 gives 100 × 0.025 = 2.5, shown as 2.50. Non-numeric values
				// make it 0.
				if(AppPrefs.isDigit(m_card.price) && AppPrefs.isDigit(m_card.clientPercent))
				{
					comission = Float.parseFloat(m_card.price) * ((Float.parseFloat(m_card.clientPercent) / 100) + 0);
					fullSumm = new BigDecimal(comission).setScale(2, RoundingMode.HALF_UP).doubleValue();
				}
				else
				{
					fullSumm = 0;
				}
				tv.setText("Пополнение счета такси");
				txt_confirm_message.setText(getString(R.string.pay_card_confirm) + " " + m_card.cardType + " " + m_card.cardPan +
						" " + getString(R.string.pay_card_confirm_2) + "\n" +
						m_card.price + " " + getString(R.string.grn) + " + (" + m_card.clientPercent + getString(R.string.comisione) + ")" + "\n" +
						 String.format("%.2f", fullSumm) + " " + getString(R.string.grn) + "\n" +
						 getString(R.string.be_continue) + "?");
				tv.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
				// Despite its name, this final holds the rounded commission, so the click listener
				// can add it.
				final double clientPercent = fullSumm;

				btnOK.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dlg.dismiss();
						double summ;
						// Price 100 plus commission 2.5 gives summ 102.5. The price is parsed as a
						// float, so large amounts can lose cents.
						summ = Float.parseFloat(m_card.price) + clientPercent;
						// String.format uses the default locale, which may print a comma decimal.
						// Replacing it with a dot turns "102,50" into "102.50" for the gateway.
						m_card.price = String.format("%.2f", summ).replaceAll(",", ".");
						LogCat.v("[Pay] summ+comis " + m_card.price);
						new StartTask().execute(m_card);
					}
				});

				btnCancel.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dlg.dismiss();
					}
				});
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dlg.show();
			}
		};
		final Runnable error = new Runnable()
		{
			public void run()
			{
				showMessage(getString(R.string.card_1121));
			}
		};
		// This Handler belongs to the caller's thread, so confirmPayCard must be called from the
		// UI thread for the dialog runnables to work.
		final Thread pp = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (getMerchantDetails(m_card))
					{
						h.post(success);
					}
					else
					{
						h.post(error);
					}

				}

				catch (Exception e)
				{
					LogCat.v(e.toString());
				}
			}
		});

		pp.start();
	}

	/**
	 * Derives the app-wide text sizes and button sizes from the screen and stores them in AppPrefs
	 * statics, so every screen that reads them changes too. Any failure is logged and leaves
	 * earlier values in place.
	 */
	private void setPreferences()
	{
		try
		{
			DisplayMetrics metrics = this.getApplicationContext().getResources().getDisplayMetrics();
			int id = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
			int statusBarHeight = 0;
			if (id > 0)
			{
				statusBarHeight = this.getResources().getDimensionPixelSize(id);
			}
			int id_nav = this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			int navigationBarHeight = 0;
			if (id_nav > 0)
			{
				navigationBarHeight = this.getResources().getDimensionPixelSize(id_nav);
			}
			AppPrefs.DISPLAY_WIDTH = metrics.widthPixels;
			AppPrefs.DISPLAY_HEIGHT = metrics.heightPixels;
			AppPrefs.SCALED_DENSITY = (metrics.scaledDensity);
			// ACTUAL_HEIGHT is taken before the swap below, so in landscape it still uses the
			// real, shorter height.
			AppPrefs.ACTUAL_HEIGHT = (AppPrefs.DISPLAY_HEIGHT - statusBarHeight);

			int rotation = (getResources().getConfiguration().orientation);
			LogCat.v("################ " + rotation);
			// In landscape the height is raised to the width, so sizes follow the longer side and
			// stay the same across rotation.
			if(AppPrefs.DISPLAY_WIDTH > AppPrefs.DISPLAY_HEIGHT)
			{
				AppPrefs.DISPLAY_HEIGHT = AppPrefs.DISPLAY_WIDTH;
			}
			// A 1920-pixel height at scaled density 3.0 gives 1920 / 34.2 / 3.0 ≈ 18.7 sp for
			// buttons, 24.3 for layout text and 22.5 for dialogs.
			AppPrefs.BUTTON_TEXT_SIZE = (float)((double)AppPrefs.DISPLAY_HEIGHT/34.2/AppPrefs.SCALED_DENSITY);
			AppPrefs.MENU_BT_TEXT_SIZE = AppPrefs.BUTTON_TEXT_SIZE*1.8f;
			AppPrefs.LAYOUT_TEXT_SIZE = AppPrefs.BUTTON_TEXT_SIZE*1.3f;
			AppPrefs.DIALOG_TEXT_SIZE = AppPrefs.BUTTON_TEXT_SIZE*1.2f;
			AppPrefs.LIST_MENU_TEXT_SIZE = AppPrefs.BUTTON_TEXT_SIZE*1.333f;
			AppPrefs.LA_TITLE_TEXT_SIZE = AppPrefs.BUTTON_TEXT_SIZE;

			// Button height is 6.2% of that side, so 1920 pixels gives round(119.04) = 119 pixels.
			AppPrefs.BUTTON_HEIGHT = (int) (Math.round(AppPrefs.DISPLAY_HEIGHT*0.062));
			AppPrefs.BUTTON_2LINE_HEIGHT = (int) (Math.round(AppPrefs.DISPLAY_HEIGHT*0.083));
			AppPrefs.BUTTON_PADDING = (int) (Math.round(AppPrefs.DISPLAY_HEIGHT*0.02));

			LogCat.v("**************************************");
			LogCat.v("DISPLAY_WIDTH:        " + AppPrefs.DISPLAY_WIDTH);
			LogCat.v("DISPLAY_HEIGHT:       " + AppPrefs.DISPLAY_HEIGHT);
			LogCat.v("STATUSBAR_HEIGHT:     " + statusBarHeight);
			LogCat.v("NAVIGATIONBAR_HEIGHT: " + navigationBarHeight);
			LogCat.v("ACTUAL_HEIGHT:        " + AppPrefs.ACTUAL_HEIGHT);
			LogCat.v("COEFF_HEIGHT:         " + AppPrefs.COEFF_HEIGHT);
			LogCat.v("SCALED_DENSITY:       " + AppPrefs.SCALED_DENSITY);
			LogCat.v("ARROW_RIGHT_HEIGHT:   " + AppPrefs.ARROW_RIGHT_HEIGHT);
			LogCat.v("IMG_EDIT_PEN_HEIGHT:  " + AppPrefs.IMG_EDIT_PEN_HEIGHT);
			LogCat.v("IMG_CLEAR_HEIGHT:     " + AppPrefs.IMG_CLEAR_HEIGHT);
			LogCat.v("BUTTON_TEXT_SIZE:     " + AppPrefs.BUTTON_TEXT_SIZE);
			LogCat.v("DIALOG_TEXT_SIZE:     " + AppPrefs.DIALOG_TEXT_SIZE);
			LogCat.v("**************************************");
		}
		catch (Exception e)
		{
			Log.e(this, e);
			LogCat.v(e.toString());
		}
	}
	/**
	 * Shows a one-button text dialog on the calling thread, so callers on other threads go through
	 * message 4 or a posted runnable. It always returns true.
	 */
	private boolean showMessage(String message)
	{
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.confirm);
		dlg.setCancelable(false);
		dlg.show();

		TextView tv = (TextView) dlg.findViewById(R.id.txtConfirmTitle);
		TextView txt_confirm_message = (TextView) dlg.findViewById(R.id.txt_confirm_message);
		final Button btnOK= (Button) dlg.findViewById(R.id.btnConfirmOk);
		final Button btnCancel= (Button) dlg.findViewById(R.id.btnConfirmCancel);
		tv.setText("Сообщение");
		txt_confirm_message.setText(message);

		btnOK.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});
		btnCancel.setVisibility(View.GONE);
		return true;
	}
	/**
	 * Links a card through a 3DS AUTH payment of 1 UAH with a 60-second hold, posted as a signed
	 * form into the in-page WebView. It then starts polling the server for the saved token.
	 */
	public void initWvAddCard()
	{
		la_main_pay.setVisibility(View.GONE);
		la_wv_pay_side.setVisibility(View.VISIBLE);

		try
		{
			String merchantKey = card.merchantKey;
			long orderTime = System.currentTimeMillis();
			String orderDate = String.valueOf(orderTime);
			String merchantAccount = card.merchantAccount;
			String merchantDomainName = card.merchantDomainName;
			String orderId = AppPrefs.UUID_KEY + "_" + card.card + "_" + String.valueOf(System.currentTimeMillis());
			String clientEmail = card.clientEmail;
			String serviceUrl = card.serviceUrl;
			String merchantTransactionType = "AUTH";
			String holdTimeout = "60";
			String merchantTransactionSecureType = "3DS";
			String price = "1";
			String currency = "UAH";
			String productName = "Привязка карты в программе Идеальный водитель.";
			String productCount = "1";
			String productPrice = "1";
			
			// The order is signed with orderId, and the same value is sent as orderReference.
			// orderDate here is in milliseconds, while chargeTask uses seconds.
			String merchantSignatureString = merchantAccount + ";" +
											merchantDomainName + ";" +
											orderId + ";" +
											orderDate + ";" +
											price + ";" +
											currency + ";" +
											productName + ";" +
											productCount + ";" +
											productPrice;
			
			String merchantSignature = sStringToHMACMD5(merchantSignatureString, merchantKey);
			
			String postData = "merchantAccount=" + URLEncoder.encode(merchantAccount, "UTF-8") +
							"&merchantDomainName=" + URLEncoder.encode(merchantDomainName, "UTF-8") + 
							"&merchantTransactionType=" + URLEncoder.encode(merchantTransactionType, "UTF-8") + 
							"&holdTimeout=" + URLEncoder.encode(holdTimeout, "UTF-8") + 
							"&merchantTransactionSecureType=" + URLEncoder.encode(merchantTransactionSecureType, "UTF-8") + 
							"&merchantSignature=" + URLEncoder.encode(merchantSignature, "UTF-8") + 
							"&serviceUrl=" + URLEncoder.encode(serviceUrl, "UTF-8") + 
							"&orderReference=" + URLEncoder.encode(orderId, "UTF-8") + 
							"&orderDate=" + URLEncoder.encode(orderDate, "UTF-8") + 
							"&amount=" + URLEncoder.encode(price, "UTF-8") +
							"&clientEmail=" + URLEncoder.encode(clientEmail, "UTF-8") + 
							"&clientPhone=" + URLEncoder.encode(card.clientPhone, "UTF-8") + 
							"&currency=" + URLEncoder.encode(currency, "UTF-8") + 
							"&productName[]=" + URLEncoder.encode(productName, "UTF-8") + 
							"&productPrice[]=" + URLEncoder.encode(productPrice, "UTF-8") + 
							"&productCount[]=" + URLEncoder.encode(productCount, "UTF-8"); 
			LogCat.v("[PAY] postData: " + "merchantAccount=" + merchantAccount + "\n" +
					"&merchantDomainName=" + merchantDomainName + "\n" +
					"&merchantTransactionType=" + merchantTransactionType + "\n" +
					"&holdTimeout=" + holdTimeout + "\n" +
					"&merchantTransactionSecureType=" + merchantTransactionSecureType + "\n" +
					"&merchantSignature=" + merchantSignature + "\n" +
					"&serviceUrl=" + serviceUrl + "\n" +
					"&orderReference=" + orderId + "\n" +
					"&orderDate=" + orderDate + "\n" +
					"&amount=" + price + "\n" +
					"&clientEmail=" + clientEmail + "\n" +
					"&clientPhone=" + card.clientPhone + "\n" +
					"&currency=" + currency + "\n" +
					"&productName[]=" + productName + "\n" +
					"&productPrice[]=" + productPrice + "\n" +
					"&productCount[]=" + productCount);
			// postUrl sends the URL-encoded body as the page's POST request, so the user finishes
			// the payment inside the WebView.
			webview.postUrl(AppPrefs.toServer(PayCardPondy.this, "https://secure.wayforpay.com/pay"), postData.getBytes());
			
			// Polling starts as soon as the page is requested and does not wait for the WebView to
			// report a result.
			waitCardParam();
		}
		catch (Exception e)
		{
			LogCat.v(e.toString());
		}
	}
	/**
	 * Fills the shared card with merchant settings in the background. On success nothing more
	 * happens; on failure card_1121 is shown.
	 */
	public void getPayParam()
	{
		Handler h = new Handler();
		
		final Runnable success = new Runnable()
		{
			public void run()
			{
			}
		};
		final Runnable error = new Runnable()
		{
			public void run()
			{
				showMessage(getString(R.string.card_1121));
			}
		};
		final Thread	pp = new Thread(new Runnable()
		 {

			@Override
			public void run()
			{
				try
				{
						if(getMerchantDetails(card))
						{
							h.post(success);
						}
						else
						{
							h.post(error);
						}
					
				}
				
				catch (Exception e)
				{
					LogCat.v(e.toString());
				}
			}
		});

		pp.start();
	}
	/**
	 * Checks the radio button that matches the stored card's compensation flag and returns 1 for
	 * "1", otherwise 0. Errors while reading the stored card are logged and return 0.
	 */
	public int setPayType()
	{
		int compensation=0;
		try
		{
			if(AppPrefs.getCardParam(this).getCompensation().equals("1"))
			{
				compensation=1;
				rb_credit_card.setChecked(true);
			}
			else
			{
				rb_deposit_taxi.setChecked(true);
			}
		}
		catch (Exception e)
		{
			LogCat.v(e.toString());
		}
		return compensation;
	}
	/**
	 * Asks the driver server whether a card is linked. On a reply with result ok it sets cardName
	 * and compensation from this worker thread, then asks payHandler to redraw. Any other result
	 * shows the server-unavailable dialog.
	 */
	public void checkCard()
	{
		Handler h = new Handler();
		final Runnable error = new Runnable()
		{
			public void run()
			{
				showMessage(getString(R.string.server_unavailable));
			}
		};
		final Thread pp = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = "http://driver-api.example:15480/driver_api/pondy.php?check=&uuid=" + AppPrefs.getUUID(PayCardPondy.this);
					LogCat.v("[checkCard] URL:\n" + "http://driver-api.example:15480/driver_api/pondy.php?check=&uuid=" + AppPrefs.getUUID(PayCardPondy.this));
					URL obj = new URL(AppPrefs.toServer(PayCardPondy.this, url));
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
					con.setRequestMethod("GET");

					//add request header
					con.setRequestProperty("User-Agent", "Mozilla/5.0");

					con.setReadTimeout(AppPrefs.READ_TIMEOUT);
					con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);

					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null)
					{
						response.append(inputLine);
					}
					in.close();

					String responseBody = response.toString();
					LogCat.v("[checkCard] response:\n" + responseBody);
					JSONObject responseObj = new JSONObject(responseBody);
					// A non-ok result keeps the old cardName and compensation. The redraw below
					// still runs, but an exception skips it.
					if (responseObj.getString("result").equals("ok"))
					{
						cardName = responseObj.getString("card");
						compensation = responseObj.getString("compensation");
					}
					else
					{
						h.post(error);
					}

					// Views are touched only in the handler, which runs on the UI thread, because
					// this thread cannot change them itself.
					payHandler.sendMessage(payHandler.obtainMessage(3, 0, 0, null));

					return;
				}
				catch (Exception e)
				{
					h.post(error);
					LogCat.v(e.toString());
				}
			}
		});
		pp.start();
	}
	/**
	 * Opens the driver server's add-card page in the browser. The result is seen only through a
	 * later checkCard, for example on the next resume.
	 */
	public void addCardPondy()
	{
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.toServer(PayCardPondy.this, "http://driver-api.example:15480/driver_api/pondy.php?add=&uuid=") + AppPrefs.getUUID(this)));
		startActivity(it);
	}
	/**
	 * Asks the server to remove the card. cardName is then set to the card value in the reply,
	 * which decides whether the redraw shows add-card mode.
	 */
	public void deleteCardPondy()
	{
		Handler h = new Handler();
		final Runnable error = new Runnable()
		{
			public void run()
			{
				showMessage(getString(R.string.server_unavailable));
			}
		};
		final Thread pp = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = "http://driver-api.example:15480/driver_api/pondy.php?delete=&uuid=" + AppPrefs.getUUID(PayCardPondy.this);
					LogCat.v("[deleteCardPondy] URL:\n" + "http://driver-api.example:15480/driver_api/pondy.php?delete=&uuid=" + AppPrefs.getUUID(PayCardPondy.this));
					URL obj = new URL(AppPrefs.toServer(PayCardPondy.this, url));
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
					con.setRequestMethod("GET");

					//add request header
					con.setRequestProperty("User-Agent", "Mozilla/5.0");

					con.setReadTimeout(AppPrefs.READ_TIMEOUT);
					con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);

					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null)
					{
						response.append(inputLine);
					}
					in.close();

					String responseBody = response.toString();
					LogCat.v("[deleteCardPondy] response:\n" + responseBody);
					JSONObject responseObj = new JSONObject(responseBody);
					if (responseObj.getString("result").equals("ok"))
					{
						cardName = responseObj.getString("card");
					}
					else
					{
						h.post(error);
					}

					payHandler.sendMessage(payHandler.obtainMessage(3, 0, 0, null));

					return;
				}
				catch (Exception e)
				{
					h.post(error);
					LogCat.v(e.toString());
				}
			}
		});
		pp.start();
	}

	/**
	 * Sends the chosen payment type ("1" credit card, "0" deposit). The card and compensation from
	 * the reply then drive the redraw, so the radio buttons follow what the server stored.
	 */
	public void compensationCardPondy(final String compensation_param)
	{
		Handler h = new Handler();
		final Runnable error = new Runnable()
		{
			public void run()
			{
				showMessage(getString(R.string.server_unavailable));
			}
		};
		final Thread pp = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = "http://driver-api.example:15480/driver_api/pondy.php?compensation=" + compensation_param + "&uuid=" + AppPrefs.getUUID(PayCardPondy.this);
					// The logged URL leaves out the flag value, so the log does not show which
					// type was sent.
					LogCat.v("[compensationCardPondy] URL:\n" + "http://driver-api.example:15480/driver_api/pondy.php?compensation=&uuid=" + AppPrefs.getUUID(PayCardPondy.this));
					URL obj = new URL(AppPrefs.toServer(PayCardPondy.this, url));
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
					con.setRequestMethod("GET");

					//add request header
					con.setRequestProperty("User-Agent", "Mozilla/5.0");

					con.setReadTimeout(AppPrefs.READ_TIMEOUT);
					con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);

					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null)
					{
						response.append(inputLine);
					}
					in.close();

					String responseBody = response.toString();
					LogCat.v("[compensationCardPondy] response:\n" + responseBody);
					JSONObject responseObj = new JSONObject(responseBody);
					if (responseObj.getString("result").equals("ok"))
					{
						cardName = responseObj.getString("card");
						compensation = responseObj.getString("compensation");
					}
					else
					{
						h.post(error);
					}

					payHandler.sendMessage(payHandler.obtainMessage(3, 0, 0, null));

					return;
				}
				catch (Exception e)
				{
					h.post(error);
					LogCat.v(e.toString());
				}
			}
		});
		pp.start();
	}
}
