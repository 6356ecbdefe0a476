/*
 * Shows a driver a report of completed orders for a chosen day, week or month, or a list of recent
 * balance payments. The radio buttons and arrow buttons move an anchor time, and setDateReport
 * turns it into period bounds in seconds plus a date label. The report and payments buttons show a
 * progress dialog and start a worker thread that fetches JSON over HTTP and builds HTML text. The
 * thread posts that text to the static reportHandler: message 1 carries the details Spanned and
 * message 2 a summary string. A receiver for "order_response" broadcasts can switch to StopApp or
 * MyOrder, and instance state keeps the labels and the raw HTML across recreation.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;

/**
 * Every button and radio button uses this activity as its click listener, so onClick dispatches on
 * the view id.
 */
public class Report extends Activity implements OnClickListener {

	private Button btn_report_exit, btn_left, btn_right, btn_make_report,
			btn_make_pays;
	private TextView tv_date_report, tv_data_report, tv_itog_report;
	private RadioButton rbt_day, rbt_week, rbt_month;
	private ProgressDialog progDialog;
	/**
	 * Raw HTML of the last details text, kept alongside the rendered TextView so it can be saved
	 * in the instance state and rendered again with its colours.
	 */
	private String SpannedPayMessage = "";
	/**
	 * Anchor instant in milliseconds: the device clock shifted by AppPrefs.getTimeCorrect()
	 * seconds. setDateReport derives the period bounds from it.
	 */
	private long date_report = System.currentTimeMillis()
			+ AppPrefs.getTimeCorrect() * 1000L;
	/**
	 * Period bounds in epoch seconds once setDateReport has run, which onCreate triggers through
	 * getPreferences. They are sent to the server as xdate1 and xdate2.
	 */
	private long date_report_1 = System.currentTimeMillis();
	private long date_report_2 = System.currentTimeMillis();
	private Intent overlayService = null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.report);
		// Keeps the screen on while the report is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		// The title gets the app version name appended; any failure is swallowed so creation
		// continues with the default title.
		try{
			setTitle(getString(R.string.version_title) + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		}catch(Exception e){}	
		overlayService = new Intent(Report.this, OverlayService.class);
		btn_report_exit = (Button) findViewById(R.id.btn_report_exit);
		btn_make_report = (Button) findViewById(R.id.btn_make_report);
		btn_make_pays = (Button) findViewById(R.id.btn_make_pays);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_right = (Button) findViewById(R.id.btn_right);

		tv_date_report = (TextView) findViewById(R.id.tv_date_report);
		tv_data_report = (TextView) findViewById(R.id.tv_data_report);
		tv_itog_report = (TextView) findViewById(R.id.tv_itog_report);

		rbt_day = (RadioButton) findViewById(R.id.rbt_day);
		rbt_week = (RadioButton) findViewById(R.id.rbt_week);
		rbt_month = (RadioButton) findViewById(R.id.rbt_month);

		btn_report_exit.setOnClickListener(this);
		btn_make_report.setOnClickListener(this);
		btn_make_pays.setOnClickListener(this);
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);

		rbt_day.setOnClickListener(this);
		rbt_week.setOnClickListener(this);
		rbt_month.setOnClickListener(this);

		// Must run after the views are looked up above, because it reads the radio buttons and
		// sets text sizes.
		getPreferences();

		// Created on the main thread, so handleMessage runs on the UI thread even though the
		// worker threads post to it. The field is static and is replaced by each new instance.
		reportHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Either message type closes the dialog and re-enables the report button, so
					// an error sent alone as message 2 still ends the wait.
					if (progDialog != null) {
						progDialog.dismiss();
						btn_make_report.setEnabled(true);
					}
					// Only message 1 senders pass a Spanned here; message 2 always carries a
					// String.
					tv_data_report.setText((Spanned) msg.obj);
					break;
				case 2:
					if (progDialog != null) {
						progDialog.dismiss();
						btn_make_report.setEnabled(true);
					}
					tv_itog_report.setText((String) msg.obj);
					break;
				}
			}
		};

		// Reacts to the "id" extra: "exit" forwards the "message" extra to StopApp, and
		// "confirm_order" opens MyOrder. In both cases this activity finishes.
		br = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null || intent.getAction() != null) {
					String id = intent.getStringExtra("id");
					if (id.equals("exit")) {
						String message = intent.getStringExtra("message");
						// выйти через StopApp
						Intent iExit = new Intent();
						iExit.setClass(Report.this, StopApp.class);
						iExit.putExtra("message", message);
						startActivity(iExit);
						finish();
					}
					if (id.equals("confirm_order")) {
						// показать заказ
						Intent showOrder = new Intent();
						showOrder.setClass(Report.this, MyOrder.class);
						startActivity(showOrder);
						finish();
					}
				}
			}
		};
		IntentFilter intFilt = new IntentFilter("order_response");
		// Only senders holding AppPrefs.ORDER_RESPONSE_PERMISSION can deliver to this receiver;
		// onDestroy unregisters it.
		registerReceiver(br, intFilt, AppPrefs.ORDER_RESPONSE_PERMISSION, null);

	}
	
	/**
	 * Stores time as the new anchor and recomputes date_report_1 and date_report_2 for the checked
	 * period type. The label shows the range, and the bounds are whole seconds because the
	 * millisecond field is left as is and dropped by the division.
	 */
	private void setDateReport(long time) {
		LogCat.v( "[getHomeTimer] date_report: " + date_report);
		date_report = time;
		LogCat.v( "[getHomeTimer] getTimeCorrect: " + AppPrefs.getTimeCorrect()*1000L);
		LogCat.v( "[getHomeTimer] date_report: " + date_report);
		Calendar cal = new GregorianCalendar();
		if (rbt_day.isChecked()) {

			// Day: from 00:00:00 to 23:59:59 of the anchor's date. Example: an anchor of 15.03
			// 14:20 gives bounds at 15.03 00:00:00 and 15.03 23:59:59.
			cal.setTimeInMillis(date_report);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			date_report_1 = cal.getTimeInMillis() / 1000;
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			date_report_2 = cal.getTimeInMillis() / 1000;
			LogCat.v( "[REP] date_report_1: " + date_report_1);
			LogCat.v( "[REP] date_report_2: " + date_report_2);
			String date = DateFormat.format("dd.MM.yyyy", cal).toString();
			tv_date_report.setText(date);
		} else if (rbt_week.isChecked()) {
			// Week: Monday is set as the first day, so setting DAY_OF_WEEK moves to the Monday of
			// the anchor's week. Example: a Wednesday anchor gives Monday 00:00:00; one week later
			// is the next Monday, set to 23:59:59, and minus 86400 seconds gives Sunday 23:59:59.
			Calendar calendar = Calendar.getInstance(Locale.ENGLISH);

			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setTimeInMillis(date_report);
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			date_report_1 = calendar.getTimeInMillis() / 1000;
			LogCat.v( "[REP] date_report_1: " + date_report_1);
			String starttime = DateFormat.format("dd.MM.yyyy",
					date_report_1 * 1000).toString();
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			date_report_2 = (calendar.getTimeInMillis() - (long) 86400 * 1000) / 1000;
			LogCat.v( "[REP] date_report_2: " + date_report_2);
			String endtime = DateFormat.format("dd.MM.yyyy",
					date_report_2 * 1000).toString();
			tv_date_report.setText(starttime + " - " + endtime);
		} else if (rbt_month.isChecked()) {
			// Month: starts on day 1 at 00:00:00. Adding a month and setting 23:59:59 lands on the
			// 1st of the next month, and subtracting one day gives the last day of this month. For
			// February that is the 28th or the 29th.
			Calendar calendar = Calendar.getInstance(Locale.ENGLISH);

			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setTimeInMillis(date_report);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 00);
			calendar.set(Calendar.MINUTE, 00);
			calendar.set(Calendar.SECOND, 00);
			date_report_1 = calendar.getTimeInMillis() / 1000;
			String starttime = DateFormat.format("dd.MM.yyyy",
					date_report_1 * 1000).toString();
			calendar.add(Calendar.MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			date_report_2 = (calendar.getTimeInMillis() - (long) 86400 * 1000) / 1000;
			String endtime = DateFormat.format("dd.MM.yyyy",
					date_report_2 * 1000).toString();
			tv_date_report.setText(starttime + " - " + endtime);

		}

	}

	/**
	 * Formats epoch seconds as "dd.MM.yyyy HH:mm:ss"; input that isDigit rejects, including null
	 * and empty, yields an empty string.
	 */
	private String getDateString(String time) {
		String out = "";
		if (isDigit(time)) {
			Calendar cal = Calendar.getInstance(Locale.ENGLISH);
			cal.setTimeInMillis(Long.parseLong(time) * 1000);
			out = DateFormat.format("dd.MM.yyyy HH:mm:ss", cal).toString();
		}
		return out;
	}

	@Override
	public void onBackPressed() {
		// Back goes through the exit button, so it gives the same navigation to Main.
		btn_report_exit.performClick();
		return;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this activity's class in AppPrefs.mClass each time it comes to the foreground.
		AppPrefs.mClass=getClass();
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling br after unregistering means a second pass through onDestroy does not unregister
		// again.
		if (br != null) {
			unregisterReceiver(br);
			br = null;
		}
	}

	/**
	 * Computes the initial period from the anchor and scales text from the "pref_size" preference
	 * (default "24"). The arrows use the full size, the two text areas 0.8 and the action buttons
	 * 0.6, so 24 gives 19.2 and 14.4.
	 */
	private void getPreferences() {
		setDateReport(date_report);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		btn_left.setTextSize(Float.parseFloat(prefs.getString("pref_size",
				"24")));
		btn_right.setTextSize(Float.parseFloat(prefs.getString("pref_size",
				"24")));
		tv_data_report.setTextSize(Float.parseFloat(prefs.getString(
				"pref_size", "24")) * (float) 0.8);
		tv_itog_report.setTextSize(Float.parseFloat(prefs.getString(
				"pref_size", "24")) * (float) 0.8);
		btn_report_exit.setTextSize(Float.parseFloat(prefs.getString(
				"pref_size", "24")) * (float) 0.6);
		btn_make_report.setTextSize(Float.parseFloat(prefs.getString(
				"pref_size", "24")) * (float) 0.6);
		btn_make_pays.setTextSize(Float.parseFloat(prefs.getString("pref_size",
				"24")) * (float) 0.6);
		rbt_day.setChecked(true);

	}

	private void setPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

	}

	@Override
	public void onClick(View pView) {
		Intent i = new Intent();
		switch (pView.getId()) {

		case R.id.btn_left:
			// Steps to 6 minutes before the current period's start, which falls in the previous
			// day, week or month, and setDateReport then snaps to that period. Example: a day
			// starting 15.03 00:00:00 moves to 14.03 23:54:00, so the day becomes 14.03.
			setDateReport(date_report_1 * 1000 - 6 * 60 * 1000);
			break;
		case R.id.btn_right:
			// Mirrors the left arrow: 6 minutes past the end of the period lands in the next one,
			// e.g. 23:59:59 becomes 00:05:59 of the next day.
			setDateReport(date_report_2 * 1000 + 6 * 60 * 1000);
			break;
		case R.id.rbt_day:
			// Changing the period type re-anchors to the corrected current time rather than
			// keeping the browsed date.
			date_report = System.currentTimeMillis()
					+ AppPrefs.getTimeCorrect() * 1000L;
			setDateReport(date_report);
			break;
		case R.id.rbt_week:
			date_report = System.currentTimeMillis()
					+ AppPrefs.getTimeCorrect() * 1000L;
			setDateReport(date_report);
			break;
		case R.id.rbt_month:
			date_report = System.currentTimeMillis()
					+ AppPrefs.getTimeCorrect() * 1000L;
			setDateReport(date_report);
			break;
		case R.id.btn_make_pays:
			// The dialog cannot be cancelled, and the report button stays disabled until
			// reportHandler receives a reply. The network call runs on a new thread because it
			// blocks.
			progDialog = ProgressDialog.show(Report.this,
					getString(R.string.InProgress_), "Ожидайте, загружаю данные...",
					true, false);
			btn_make_report.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					getPays();
				}
			}).start();
			break;
		case R.id.btn_make_report:
			progDialog = ProgressDialog.show(Report.this,
					getString(R.string.InProgress_), "Ожидайте, загружаю данные...",
					true, false);
			btn_make_report.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					getDataReport();
				}
			}).start();
			break;
		case R.id.btn_report_exit:
			System.out.println("Start-onCreate - направляемся в Main");
			// Returns to Main with the extra "st" set to "1" and closes this screen.
			i = new Intent();
			i.setClass(this, Main.class);
			i.putExtra("st", "1");
			setPreferences();
			startActivity(i);
			finish();
			break;

		}
	}

	/**
	 * Worker threads reach the UI only through this handler; message 1 fills the details view and
	 * message 2 the summary view.
	 */
	public static Handler reportHandler;
	BroadcastReceiver br;

	
	/**
	 * Runs on a worker thread. It fetches the completed orders between date_report_1 and
	 * date_report_2 and then parses them. A fetch failure posts the connection error as message 2
	 * and returns, leaving the details text as it was.
	 */
	public void getDataReport(){
		HttpURLConnection con;
		String xml = "";
		try {
			LogCat.v( "[REP]  xdate1: " + date_report_1 + " xdate2: "
					+ date_report_2);
			// The query combines AppPrefs.GET_COMPLETE, the UUID and both bounds in seconds;
			// AppPrefs.toServer turns it into the final URL.
			String phpUrl = AppPrefs.GET_COMPLETE + AppPrefs.getUUID(this)
					+ "&xdate1=" + (long) date_report_1 + "&xdate2="
					+ (long) date_report_2;

			LogCat.v( "[REP] " + phpUrl);
			URL obj = new URL(AppPrefs.toServer(Report.this, phpUrl));
			con = (HttpURLConnection) obj.openConnection();
			con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
			con.setReadTimeout(AppPrefs.READ_TIMEOUT);

			con.setRequestMethod("GET");

			con.setRequestProperty("User-Agent", "Mozilla/5.0");

			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			// readLine drops line breaks, so the body is joined into one string before parsing.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

			xml = response.toString();

			LogCat.v( "response " + xml);
		} catch (Exception e) {
			LogCat.v( e.toString());
			reportHandler.sendMessage(reportHandler.obtainMessage(2, 0, 0, getString(R.string.connection_error)));
			return;
		}

		try {
			
			// The response must be an object whose "ROWS" value parses as an array of order
			// objects.
			JSONObject resJson = new JSONObject(xml);

			JSONArray data = new JSONArray(resJson.getString("ROWS"));
			
			// These strings are declared outside the loop, so a key missing from a row leaves the
			// previous row's text in that slot.
			String message = "\n";
			String date = "";
			String adress = "";
			String tarif = "";
			String time = "0";
			String distanse = "0";
			String tputevie = "0";
			String ferma = "0";
			String bonus = "0";
			String perrasst = "0";
			String itogo = "0";
			String notice = "";
			String pay = "";
			String invalid = "";
			// Counters across rows: YTYPE 0, 1 and 2 go to iMy, iOther and iBord, and YINVALID 1
			// to iInvalid. The money sums are divided by 100, distance by 1000 and waiting minutes
			// are added as they are.
			int iMy = 0,iOther = 0,iBord = 0,iInvalid = 0;
			float iComis=0,iTotal=0;
			JSONObject orderJson;
			float fDistaince=0;
			float fWaite=0;
			for (int i = 0; i < data.length(); i++) {
				orderJson = new JSONObject(data.getString(i).toString());
				// Each field has its own try, so a missing key is only logged and the row is still
				// shown.
				try {
					date = "Дата:   "
							+ AppPrefs.getTimeToString(Long.parseLong(orderJson
									.getString("YDATE").toString()));
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				try {
					adress = "Адрес:   "
							+ orderJson.getString("YADDR")
									.toString().toUpperCase();

				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				try {
					notice = ":: "
							+ orderJson.getString("YNOTE")
									.toString();

				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				try {
					tarif = orderJson.getString("YTARIFF")
							.toString();
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}

				try {
					distanse = orderJson.getString("YDISTANCE")
							.toString();
					// Only numeric distances count toward the total. Example: "12345" adds 12345
					// and shows as "12.35км. / ".
					if (isDigit(distanse)) {
						fDistaince+=Float.parseFloat(distanse);
						distanse = String.format("%.2fкм. / ",
								(Float.parseFloat(distanse) / 1000));
					}
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}

				try {
					time = orderJson.getString("YSTAND")
							.toString();
					if (isDigit(time)) {
						fWaite+=Float.parseFloat(time);
						time = time + "мин. / ";
					}
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				

				try {
					perrasst = orderJson.getString("YRATIO")
							.toString();
					if (isDigit(perrasst)) {
						float ip = Float.parseFloat(perrasst);
						// A ratio below 1 is labelled as a discount and one above 1 as a markup,
						// each shown divided by 100. Exactly 1 leaves the raw number text.
						if (ip < 1) {
							perrasst = "скидка ("
									+ Float.parseFloat(perrasst) / 100 + " %) ";
						} else {
							if (ip > 1) {
								perrasst = "наценка ("
										+ Float.parseFloat(perrasst) / 100
										+ " %) ";
							}

						}

					}
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				try {
					bonus = orderJson.getString("YFROM_ACC")
							.toString();
					// The bonus, surcharge and static-price fields follow the same rule: a numeric
					// value becomes a labelled amount divided by 100, and anything else is shown
					// as received.
					if (isDigit(bonus)) {
						bonus = "/ за бонусы"
								+ String.format(" %.2fгрн. / ",
										Float.parseFloat(bonus) / 100);
					}
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				try {
					ferma = orderJson.getString("YCHARGE")
							.toString();
					if (isDigit(ferma)) {
						ferma = "доплата" + String.format(" %.2fгрн. / ",
								Float.parseFloat(ferma) / 100);
					}
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				try {
					tputevie = orderJson.getString("YPRICE_STATIC")
							.toString();
					if (isDigit(tputevie)) {
						tputevie = "район"
								+ String.format(" %.2fгрн. / ",
										Float.parseFloat(tputevie) / 100);
					}
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				try {
					itogo = orderJson.getString("YTOTAL")
							.toString();
					// The raw value is added to iTotal before formatting. Example: "15050" adds
					// 15050 and shows "Итого: 150.50грн." in green.
					if (isDigit(itogo)) {
						iTotal+= Float.parseFloat(itogo);
						itogo = "<font color=green>Итого: "
								+ String.format("%.2fгрн.", Float.parseFloat(itogo) / 100)
								+ "</font>";
					}
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				try {
					pay = orderJson.getString("YPAY")
							.toString();
					if (isDigit(pay)){
						// String.valueOf on the Spanned keeps only its text, so the red colour
						// comes from the font tag wrapped around pay when the row is appended
						// below.
						iComis+=Integer.parseInt(pay);
						pay = String.valueOf(Html
								.fromHtml("<font color=red>" + "-"
										+ String.format("%.2f",
												Float.parseFloat(pay) / 100)
										+ "</font>" + " Списание"));
					}
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				try {
					invalid = orderJson.getString("YINVALID")
							.toString();
					if (isDigit(invalid)) {
						// A value of 1 marks the order as false and counts it; any other numeric
						// value shows it as completed.
						if (Integer.parseInt(invalid) == 1) {
							invalid = "(Статус - Ложный)";
							iInvalid++;
						} else
							invalid = "(Статус - Выполнен)";
					}
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				
				try {
					String tip = orderJson.getString("YTYPE").toString();
					if (tip.equals("0"))
						iMy++;
					else if (tip.equals("1"))
						iOther++;
					else if (tip.equals("2"))
						iBord++;
				} catch (JSONException e) {
					LogCat.v( e.toString());
				}
				

				// Each row adds one HTML block: the debit and status, then the date, address and
				// note in blue, then the tariff details and the total.
				message = message + "<br>" + "<font color=\"red\">" + pay
						+ "</font>" + "   " + invalid + "<br>"
						+ "<font color=\"#4373c3\">" + date + "<br>" + adress
						+ " " + notice + "</font>" + "<br>"
						+ AppPrefs.getTariffName(this,tarif) + " / "
						+ distanse + time + 
						perrasst + bonus
						+ ferma + tputevie + "<br>" + itogo + "<br>";

			}
			
			String sItog="";
			// The summary is plain text built from the counters. Example: fDistaince 25000 shows
			// "25.00км.;", and iComis 1500 shows "15.00грн.;".
			sItog=getString(R.string.orders_my_base) + " "+iMy+"; "+getString(R.string.orders_another_base)+" "+iOther+"; "+getString(R.string.orders_bordur)+" "+iBord+"; "+getString(R.string.orders_false)+" "+iInvalid+"; "+getString(R.string.total_odometer)+" "
					+ String.format("%.2fкм.; ",
							(fDistaince / 1000))+" "+getString(R.string.total_waite)+" "+fWaite+"мин.;  "+getString(R.string.summ_comission)+ " "
							+ String.format("%.2fгрн.; ",
									((float)iComis / 100))+" "+getString(R.string.total_summ)+" "+String.format("%.2fгрн.",
											((float)iTotal / 100));

			// The rendered text goes out as message 1 and the summary as message 2. The raw HTML
			// is kept for onSaveInstanceState.
			Spanned sp = Html.fromHtml(message);
			SpannedPayMessage = message;
			reportHandler.sendMessage(reportHandler.obtainMessage(1, 0, 0, sp));
			reportHandler.sendMessage(reportHandler.obtainMessage(2, 0, 0,
					sItog));

		} catch (JSONException e) {
			LogCat.v( e.toString());
			// A body that is not the expected JSON is reported with the same connection error text
			// as a failed fetch.
			reportHandler.sendMessage(reportHandler.obtainMessage(2, 0, 0, getString(R.string.connection_error)));
		}

	
	}


	/**
	 * Buffers the payment entries for one getPays call; it is cleared after they are joined.
	 */
	ArrayList<String> mPays = new ArrayList<String>();

	/**
	 * Fetches up to 50 recent payments (xcount=50). Unlike getDataReport, every row must have
	 * YSUM, YORIGIN, YDATE and YNOTE; a missing key ends the whole parse in the catch below.
	 */
	public void getPays() {
		LogCat.v( "ПОЛУЧЕНИЕ ПЛАТЕЖЕЙ");
		String xml;

		try {
			String phpUrl = AppPrefs.GET_PAYS + AppPrefs.getUUID(this)
					+ "&xcount=50";
			LogCat.v( phpUrl);
			URL obj = new URL(AppPrefs.toServer(Report.this, phpUrl));
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("GET");

			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
			con.setReadTimeout(AppPrefs.READ_TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

			xml = response.toString();

			LogCat.v( "response " + xml);
		} catch (Exception e) {
			LogCat.v( e.toString());
			reportHandler.sendMessage(reportHandler.obtainMessage(2, 0, 0, getString(R.string.connection_error)));
			return;
		}

		LogCat.v( "НАЧАЛО ЗАГРУЗКИ ПЛАТЕЖЕЙ");
		try {
			JSONObject resJson = new JSONObject(xml);
			String data2 = resJson.getString("ROWS").toString();
			JSONArray data = new JSONArray(data2);

			String reason;

			String sTxt;
			for (int i = 0; i < data.length(); i++) {
				JSONObject orderJson = new JSONObject(data.getString(i)
						.toString());
				String sum = orderJson.getString("YSUM")
						.toString();

				String txtDB = orderJson.getString("YORIGIN")
						.toString();
				String dataTime = AppPrefs.getTimeToString(Long
						.parseLong(orderJson.getString("YDATE").toString()));
				reason = orderJson.getString("YNOTE").toString();
				// The "tariff" reason code is replaced with display text; other reasons are shown
				// as received.
				if (reason.equals("tariff"))
					reason = "за заказ";

				String textMessage = dataTime + "<br>";

				// YORIGIN is the balance before the operation, shown divided by 100.
				textMessage += "<font color=\"#4373c3\">" + "остаток до операции: "
						+ (String.format("%.2f",(Float.valueOf(txtDB) / 100)))  + " грн." + "</font>"
						+ "<br>";

				// The sign of the sum picks green for a top-up or red for a debit, and zero counts
				// as a debit. Example: "-2500" shows in red as "-25.00 грн.".
				if (Integer.parseInt(sum) > 0) {
					textMessage += "<font color=\"green\">" + "пополнение ";
				} else {
					textMessage += "<font color=\"red\">" + "списание ";
				}
				textMessage = textMessage
						+ ("сумма: " + (String.format("%.2f",
								(Float.valueOf(sum) / 100))) + " грн.") + "</font>" + "<br>";

				textMessage = textMessage + reason + "<br>";

				sTxt = textMessage + "\n";
				mPays.add(sTxt);
				LogCat.v( "[Main-getPays] textMessage: \n" + textMessage);
			}

			sTxt = "<br>";
			// Joins the entries, each followed by a line break, after a leading one.
			for (int k = 0; k < mPays.size(); k++) {
				sTxt += mPays.get(k) + "<br>";
			}
			mPays.clear();
			Spanned sp = Html.fromHtml(sTxt);
			SpannedPayMessage = sTxt;
			reportHandler.sendMessage(reportHandler.obtainMessage(1, 0, 0, sp));
			// The summary shows the balance from AppPrefs.getBal() divided by 100, not a value
			// from this response.
			reportHandler.sendMessage(reportHandler.obtainMessage(
					2,
					0,
					0,
					getString(R.string.current_balance)+" "
							+ String.format("%.2f",
									(Float.valueOf(AppPrefs.getBal()) / 100))
							+ " грн."));

		} catch (JSONException e) {
			LogCat.v( "[Main-getPays] JSON Parser Error parsing data " + e.toString());
			reportHandler.sendMessage(reportHandler.obtainMessage(2, 0, 0, getString(R.string.connection_error)));
		}

	}

	/**
	 * Returns true for any text that Double.parseDouble accepts, including decimals, signs and
	 * exponents; null and empty strings return false.
	 */
	public static boolean isDigit(String s) {
		if (s == null)
			return false;

		if (s.equals(""))
			return false;
		try {
			Double.parseDouble(s);
			
		} catch (NumberFormatException nfe) {
			return false;
		}

		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves both labels, the details text, the anchor time and the raw HTML, so the colours
		// can be restored.
		super.onSaveInstanceState(outState);
		// сохраняется значение
		outState.putString("tv_date_report", tv_date_report.getText().toString());
		outState.putString("tv_data_report", tv_data_report.getText().toString());
		outState.putString("tv_itog_report", tv_itog_report.getText().toString());
		outState.putLong("date_report", date_report);
		outState.putString("SpannedPayMessage", SpannedPayMessage);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// восстанавливается значение

		tv_date_report.setText(savedInstanceState.getString("tv_date_report"));
		// This runs after onCreate, so it overwrites the label and anchor that onCreate computed.
		tv_itog_report.setText(savedInstanceState.getString("tv_itog_report"));
		date_report = savedInstanceState.getLong("date_report");
		SpannedPayMessage = savedInstanceState.getString("SpannedPayMessage");
		// The details view is rebuilt from the saved HTML rather than from the plain text saved
		// under "tv_data_report", so its colours return.
		Spanned sp = Html.fromHtml(SpannedPayMessage);
		tv_data_report.setText(sp);
	}

}
