/*
 * Manual fare calculator screen. The driver picks a tariff from a spinner backed by the database
 * and types downtime minutes and distance in kilometres, and a one-second timer works out the fare
 * again on the UI thread. fillTariffsSpinner runs before the timer starts and sets the ratio and
 * both discounts from the running order, which refreshOrderInfo reads on each tick.
 * refreshOrderInfo also stores the loaded tariff in the field that the close-order button passes
 * on. A receiver for "order_response" leaves the screen on exit or order confirmation, and
 * onDestroy unregisters it and cancels the timer.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.tariffs.TariffBase;

public class MTaxometer extends Activity {
	
	private Spinner spnrPrice;
	/**
	 * Client discount in money: the order's stored value divided by 100 and rounded to two places;
	 * it is subtracted from the total.
	 */
	float discont = 0;
	/**
	 * Driver amount, worked out the same way as discont but added to the total.
	 */
	float discont_driver = 0;
	/**
	 * Percentage from the running order. Above 1 it is titled as a markup, below 1 as a discount,
	 * and it is truncated to int before use.
	 */
	float mRatio = 0;
	/**
	 * Money amount of the mRatio percentage, worked out again on every tick.
	 */
	float ratioCost = 0;
	


	private TextView tvMTaxoItogo;
	private TextView tvMTaxoOrder;
	private TextView tvMTaxoSupply; 
	private TextView tvMTaxoMinimalCost;
	private TextView tvMTaxoDowntimeCost;
	private TextView tvMTaxoDiscontCost;
	private TextView tvMTaxoDiscontDriverCost;
	private EditText edMTaxoDowntime;
	private EditText edMTaxoLength;
	private TextView tvMTaxoLengthCost;
	private TextView tvMTaxoMinCostKm;
	private TextView tvMTaxoCostMin;
	private TextView tvMTaxoCostKm;
	
	private Button btnMTaxoReset;
	private Button btnMTaxoClose;
	private Button btnMTaxoCloseOrder;
	private TextView txtMRatioCost;
	private TextView txtMRatioTitle;
	private TextView txtMRatio;
	
	private TextView txtMTaxoItogoTitle;
	
	/**
	 * Fires every mTimerInterval milliseconds from the moment it is started; cancelled in
	 * onDestroy.
	 */
	private Timer mTimer;
	private final int mTimerInterval = 1000; // milliseconds
	
	BroadcastReceiver br;
	/**
	 * Set only by refreshOrderInfo, so the close-order button sends the tariff as of the latest
	 * tick.
	 */
	TariffBase tariff;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.m_taxometer);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LogCat.v("[onCreate][Taxometer] Start");
        
        spnrPrice = (Spinner) findViewById(R.id.m_spinner_tariff);
        tvMTaxoOrder = (TextView) findViewById(R.id.tv_m_taxo_order);
        tvMTaxoItogo = (TextView) findViewById(R.id.tv_m_taxo_itogo);
        tvMTaxoSupply = (TextView) findViewById(R.id.tv_m_taxo_supply);
		tvMTaxoMinimalCost = (TextView) findViewById(R.id.tv_m_taxo_minimal_cost);
		tvMTaxoDowntimeCost = (TextView) findViewById(R.id.tv_m_taxo_downtime_cost);
		tvMTaxoDiscontCost = (TextView) findViewById(R.id.tv_m_taxo_discont_cost);
		tvMTaxoDiscontDriverCost = (TextView) findViewById(R.id.tv_m_taxo_discont_driver_cost);
		edMTaxoDowntime = (EditText) findViewById(R.id.ed_m_taxo_downtime);
		edMTaxoLength = (EditText) findViewById(R.id.ed_m_taxo_length);
		tvMTaxoLengthCost = (TextView) findViewById(R.id.tv_m_taxo_length_cost);
		tvMTaxoMinCostKm = (TextView) findViewById(R.id.tv_m_taxo_min_cost_km);
		tvMTaxoCostMin = (TextView) findViewById(R.id.tv_m_taxo_cost_min);
		tvMTaxoCostKm = (TextView) findViewById(R.id.tv_m_taxo_cost_km);
		btnMTaxoReset = (Button) findViewById(R.id.btn_m_taxo_reset);
		btnMTaxoClose = (Button) findViewById(R.id.btn_m_taxo_close);
		btnMTaxoCloseOrder = (Button) findViewById(R.id.btn_m_taxo_close_order);
		txtMRatioTitle = (TextView) findViewById(R.id.txtMRatioTitle);
		txtMRatio = (TextView) findViewById(R.id.txtMRatio);
		txtMRatioCost = (TextView) findViewById(R.id.txtMRatioCost);
		txtMTaxoItogoTitle = (TextView) findViewById(R.id.txtMTaxoItogoTitle);

		btnMTaxoClose.setVisibility(View.GONE);
		// Sizes come from shared values. Text uses LAYOUT_TEXT_SIZE rounded, with titles and
		// secondary labels at 80%; for example, a size of 20 gives 16.
		spnrPrice.getLayoutParams().height = AppPrefs.BUTTON_2LINE_HEIGHT;
        edMTaxoDowntime.getLayoutParams().height = AppPrefs.BUTTON_HEIGHT;
        edMTaxoLength.getLayoutParams().height = AppPrefs.BUTTON_HEIGHT;
		btnMTaxoReset.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		btnMTaxoClose.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		btnMTaxoCloseOrder.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		((TextView) findViewById(R.id.tv_m_taxo_order_title)).setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		((TextView) findViewById(R.id.txtSupplyTitle)).setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		txtMRatioTitle.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		txtMTaxoItogoTitle.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		((TextView) findViewById(R.id.txtMinTitle)).setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		((TextView) findViewById(R.id.txtDiscontDriverTitle)).setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		((TextView) findViewById(R.id.txtDiscontTitle)).setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		tvMTaxoOrder.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		tvMTaxoMinCostKm.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		txtMRatio.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		txtMRatioCost.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		// The size is rounded before doubling, so 17.6 becomes 18 and then 36.
		tvMTaxoItogo.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE)*2);
		tvMTaxoSupply.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		tvMTaxoMinimalCost.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		tvMTaxoDowntimeCost.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		tvMTaxoLengthCost.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		tvMTaxoCostKm.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		tvMTaxoCostMin.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE*0.8));
		tvMTaxoDiscontCost.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));
		tvMTaxoDiscontDriverCost.setTextSize(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));

		btnMTaxoReset.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  // The next tick then works out the fare with zero downtime cost and zero
	        	  // distance cost.
	        	  edMTaxoDowntime.setText("");
	        	  edMTaxoLength.setText("");
	          }
	      });
		
		btnMTaxoClose.setOnClickListener(new View.OnClickListener() {
			
	          public void onClick(View v) {


				try {
					Intent intent = new Intent();
    				intent.setClass(MTaxometer.this, Main.class);
				    startActivity(intent);
					MTaxometer.this.finish();
				}
				catch (Exception ex)
				{
					LogCat.v(ex.toString());
				}
	          }
	      });
		
		btnMTaxoCloseOrder.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {

		
		
	        	  // Distance typed in km is sent in metres, so 4.5 becomes 4500; text that
	        	  // AppPrefs.isDigit rejects sends 0.
	        	  double iDistance = (AppPrefs.isDigit(edMTaxoLength.getText().toString()) ? Double.parseDouble(edMTaxoLength.getText().toString()) * 1000  :  0);
	        	  // The amount is parsed back from the displayed total, so it matches what the
	        	  // last tick showed; that total always uses a dot as the decimal separator.
	        	  double iAmount= (AppPrefs.isDigit(tvMTaxoItogo.getText().toString()) ? Double.parseDouble(tvMTaxoItogo.getText().toString()) : 0);

	        	  // The screen is left only when setOrderComplete reports success; otherwise it
	        	  // stays open.
	        	  if(AppPrefs.setOrderComplete(MTaxometer.this, iDistance, tariff, iAmount, "1"))
	        	  {
					  try {
						  Intent intent = new Intent();
						  intent.setClass(MTaxometer.this, Main.class);
						  startActivity(intent);
						  MTaxometer.this.finish();
					  }
					  catch (Exception ex)
					  {
						  LogCat.v(ex.toString());
					  }
	        	  }	
	          }
	      });

		// Fill the tariff spinner
		fillTariffsSpinner(spnrPrice);
		
		// Start timer
		startTickTimer();

		br = new BroadcastReceiver() {

			// действия при получении сообщений
			public void onReceive(Context context, Intent intent) {
				if (intent == null || intent.getAction() == null) return;

				String id = intent.getStringExtra("id");

				// "exit" opens the stop screen with the broadcast's message, and "confirm_order"
				// opens the order screen; both finish this activity.
				if(id.equals("exit")) {
					String message = intent.getStringExtra("message");
					Intent i = new Intent();
					i.setClass(MTaxometer.this, StopApp.class);
					i.putExtra("message", message);
					startActivity(i);
					MTaxometer.this.finish();
				}

				if(id.equals("confirm_order")) {
					Intent i = new Intent();
					i.setClass(MTaxometer.this, MyOrder.class);
					startActivity(i);
					MTaxometer.this.finish();
				}

			}
		};
		// создаем фильтр для BroadcastReceiver
		IntentFilter intFilt = new IntentFilter("order_response");
		// регистрируем (включаем) BroadcastReceiver
		registerReceiver(br, intFilt, AppPrefs.ORDER_RESPONSE_PERMISSION, null);

    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    	// Matches the registration at the end of onCreate, so the receiver does not outlive the
    	// activity.
    	if(br != null) {
            unregisterReceiver(br);
            br = null;
        }
    	// Stops further ticks from posting refresh messages once the activity is gone.
    	mTimer.cancel();
    }
	
	/**
	 * Fills the tariff spinner and the running order info.
	 * Returns the number of tariffs.
	 */
	private int fillTariffsSpinner(Spinner spinner) {
		
		
		  // Open the database
		  DbHelper mDbHelper = DbHelper.getInstance(getApplicationContext());
		  SQLiteDatabase db = mDbHelper.getReadableDatabase();
		  
		  // Make a query
		  Cursor cursor = db.query("tariffs", null, null, null, null, null, "");
		  // The cursor stays open because the adapter reads the spinner rows from it.
		  int nRowCount = cursor.getCount();

		  // Row labels
		  String[] from = { "NAME" };
		  // View ID's
		  int[] to = { R.id.row };
		
		  //an adapter to bind cursor to Spinner
		  SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.simple_spinner_item, cursor, from, to);
		  
		  adapter.setDropDownViewResource(R.layout.simple_spinner_item);
		  spinner.setAdapter(adapter);
	    spinner.setPrompt("Тарифы:");
		  // Fields of the running order are read by fixed position: 1 is the label shown
		  // uppercased, 3 the tariff name, 15 and 16 the two discount values, and 17 the ratio.
		  ArrayList<String> arrOrder = AppPrefs.getOrderByStatus(this, "running");
		  

		if (arrOrder != null && arrOrder.size() > 0) {
			if(AppPrefs.isDigit(arrOrder.get(17))) mRatio = Float.parseFloat(arrOrder.get(17));

			if(arrOrder.get(1) != null) tvMTaxoOrder.setText(arrOrder.get(1).toUpperCase());

			if(AppPrefs.isDigit(arrOrder.get(15))) {
				// For example, a stored 1550 gives 15.5 after dividing by 100 and rounding to two
				// places.
				discont = (float) AppPrefs.round(Double.parseDouble(arrOrder.get(15)) / 100, 2);
				tvMTaxoDiscontCost.setText(String.valueOf(discont));
			} else {
				tvMTaxoDiscontCost.setText(String.valueOf("0.00"));
			}

			if(AppPrefs.isDigit(arrOrder.get(16))) {
				discont_driver = (float) AppPrefs.round(Double.parseDouble(arrOrder.get(16)) / 100, 2);
				tvMTaxoDiscontDriverCost.setText(String.valueOf(discont_driver));
			} else {
				tvMTaxoDiscontDriverCost.setText(String.valueOf("0.00"));
			}

			// A ratio of exactly 1 leaves the layout's own title text unchanged.
			if (mRatio > 1) {
				txtMRatioTitle.setText("Наценка:");
			}

			if (mRatio < 1) {
				txtMRatioTitle.setText("Скидка:");
			}

			// The cast truncates, so a ratio of 12.7 shows as "(12 %)".
			txtMRatio.setText("(" + String.valueOf((int) mRatio) + " %)");
		}
		int index_standart=0;
		int index_econom=0;
		
		// search in tariff table
		int iNumItems=cursor.getCount();
		// The loop returns at the first row whose name in column 1 equals the order's tariff,
		// ignoring case. Otherwise it remembers the last row with the standard name and the last
		// row with any of the three economy names; both default to row 0.
		for(int i=0; i<iNumItems; i++)
		{
			cursor.moveToPosition(i);
			
			// the order's own tariff wins over the default choice
			if(arrOrder.size()>0 && arrOrder.get(3) != null && cursor.getString(1).toLowerCase().equals(arrOrder.get(3).toLowerCase()))
			{
				spinner.setSelection(i);
				
				return nRowCount;
			}
			
			if(cursor.getString(1).toLowerCase().equals("стандарт")) {
				index_standart = i;
			}
			
			if(cursor.getString(1).toLowerCase().equals("эконом") || cursor.getString(1).toLowerCase().equals("лайт") || cursor.getString(1).toLowerCase().equals("економ")) {
				index_econom = i;
			}
			
			
			LogCat.v("index " + String.valueOf(i) + " " + cursor.getString(1));
		}

		// With no matching order tariff, a price flag of "1" selects the economy row and any other
		// value selects the standard row.
		if(AppPrefs.getPrice().equals("1")) {
			spinner.setSelection(index_econom);
			LogCat.v("econom " + String.valueOf(index_econom));
		} else {
			spinner.setSelection(index_standart);
			LogCat.v("standart " + String.valueOf(index_standart));
		}
		
		return nRowCount;
	}
	
	/**
	 * Start timer
	 */
	private void startTickTimer() {
        mTimer = new Timer();
        // Runs on a timer thread, so it only posts a message; the view work runs in hRefresh on
        // the thread that built this activity.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	hRefresh.sendEmptyMessage(0);
            }
        }, 0, mTimerInterval);
  }
	
	// Refreshes the order info on the UI thread
	Handler hRefresh = new Handler() {
		@Override
		  public void handleMessage(Message msg) {
		  	try {
				// Any exception from a refresh is logged, and the timer keeps ticking.
				refreshOrderInfo();
			} catch (Exception ex) {
				LogCat.v(ex.toString());
			}
		}
	};

	/**
	 * Update tariff dynamic info
	 */
	private void refreshOrderInfo() {
		
		// Loading again on every tick means a change in the spinner shows within one second.
		tariff = TariffBase.loadTariff(this, spnrPrice.getSelectedItemId());
		
		// Distance covered by MinCost beyond Supply, rounded up to 0.1 km, e.g. (50-20)/7 = 4.285…
		// shows "(4.3км)". A zero KilometerCost leaves this label empty.
		if (tariff.KilometerCost != 0) {
			tvMTaxoMinCostKm.setText("("
					+ String.valueOf(BigDecimal.valueOf((tariff.MinCost - tariff.Supply) / tariff.KilometerCost).setScale(1,
					BigDecimal.ROUND_UP).toString())
					+ "км)");
		} else {
			tvMTaxoMinCostKm.setText("");
		}
		
		tvMTaxoCostMin.setText(" - Простой в минутах" + " (" + String.valueOf(tariff.MinuteCost) + " грн/мин)");
		tvMTaxoCostKm.setText(" - Проезд в километрах" + " (" + String.valueOf(tariff.KilometerCost) + " грн/1км)");
		// Formatting follows the default locale, so commas become dots: "12,50" becomes "12.50".
		// This keeps the total parseable by the close-order button.
		tvMTaxoDiscontCost.setText("-"+ String.format("%.2f", discont).replaceAll(",", "."));
		tvMTaxoDiscontDriverCost.setText(String.format("%.2f", discont_driver).replaceAll(",", "."));
		tvMTaxoSupply.setText(String.format("%.2f", tariff.Supply).replaceAll(",", "."));
		tvMTaxoMinimalCost.setText(String.format("%.2f", tariff.MinCost).replaceAll(",", "."));
		float downTimeCost = 0;
		float lengthCost = 0;

		// Downtime
		if (AppPrefs.isDigit(edMTaxoDowntime.getText().toString()))
		{
			// The tariff turns the typed minutes into the minutes returned by WeitMinutes, and
			// only those are priced at MinuteCost.
			tariff.setLowSpeedMinutes(Double.parseDouble(edMTaxoDowntime.getText().toString()));
			downTimeCost = (float) (tariff.WeitMinutes() * tariff.MinuteCost);
			tvMTaxoDowntimeCost.setText(String.format("%.2f", downTimeCost).replaceAll(",", "."));
		}
		else
		{
			tvMTaxoDowntimeCost.setText("0.00");
		}
		
		// Length
		if (AppPrefs.isDigit(edMTaxoLength.getText().toString()))
		{
			// For example, 4.5 km at 7 per km gives 31.50.
			lengthCost = Float.parseFloat(edMTaxoLength.getText().toString()) * tariff.KilometerCost;
			tvMTaxoLengthCost.setText(String.format("%.2f", lengthCost).replaceAll(",", "."));
		}
		else
		{
			tvMTaxoLengthCost.setText("0.00");
		}

		// If supply plus downtime plus distance is below MinCost, the percentage applies to
		// MinCost: 50 at 10% gives 5.00. Otherwise it applies to the sum: 20+6+31.5 at 10% gives
		// 5.75.
		if (((float)tariff.Supply + (float)downTimeCost + (float)lengthCost) < (float)tariff.MinCost) {
			ratioCost = (float)tariff.MinCost / 100f * (int)mRatio;
		} else {
			ratioCost = ((float)tariff.Supply + (float)downTimeCost + (float)lengthCost) / 100f * (int)mRatio;
		}

		txtMRatioCost.setText(String.format("%.2f", ratioCost).replaceAll(",", "."));
		
		// The discounts and ratio go into the tariff so that the object sent on closing carries
		// them.
		tariff.setFromAcc(discont);
		tariff.setFDiscountDriver(discont_driver);
		tariff.setFRatio(mRatio);
		tariff.setFRatioCost(ratioCost);

		// The total is the larger base (MinCost or the itemised sum), plus the ratio amount and
		// the driver amount, minus the client discount. For example, 57.5+5.75+2-3 gives 62.25.
		if(((float)tariff.Supply + (float)downTimeCost + (float)lengthCost) < (float)tariff.MinCost) {
			tvMTaxoItogo.setText(String.format("%.2f", (float)tariff.MinCost + ratioCost + discont_driver - discont).replaceAll(",", "."));
		} else {
			tvMTaxoItogo.setText(String.format("%.2f", (float)tariff.Supply + ratioCost + discont_driver + downTimeCost + lengthCost - discont).replaceAll(",", "."));
		}


	}

	@Override
	  protected void onSaveInstanceState(Bundle savedInstanceState)
	  {
		super.onSaveInstanceState(savedInstanceState);
	    // Save UI state changes to the savedInstanceState.
	    savedInstanceState.putInt("posSpinner", spnrPrice.getSelectedItemPosition());
	    // Only the spinner position and the distance text are saved for recreation.
	    savedInstanceState.putString("txtLength", edMTaxoLength.getText().toString());
	  }

	  @Override
	  protected void onRestoreInstanceState(Bundle savedInstanceState)
	  {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Restore UI state from the savedInstanceState.
	    spnrPrice.setSelection(savedInstanceState.getInt("posSpinner"));
	    // Restoring the position and distance lets the next tick work out the same fare again.
	    edMTaxoLength.setText(savedInstanceState.getString("txtLength")); 
	  }
	
	  /**
	   * Back does nothing, so the screen is left through its buttons or a broadcast instead.
	   */
	  @Override
	  public void onBackPressed() {
		  // null - as we don't want any back action!
	  }



	
}
