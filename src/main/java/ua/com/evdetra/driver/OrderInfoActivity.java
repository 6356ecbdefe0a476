/*
 * Shows the details of one row of the "orders" table, chosen by the id passed in the "OrderId"
 * intent extra. The static showOrder launcher puts the id in the intent, onCreate reads it back,
 * and onStart runs the private showOrder query, which fills the text views. Each successful query
 * overwrites the shared id and startTime fields, so showNext moves relative to the order currently
 * shown.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Functions;
import ua.com.evdetra.driver.common.Log;

public class OrderInfoActivity extends Activity {
	/**
	 * Holds the query that showOrder is reading; showOrder's finally block closes it.
	 */
	Cursor cursor;
	private long id;
	private Date startTime;
	private MenuItem miMap;
	private Boolean hasLocations = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
        setContentView(R.layout.orderinfo);
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            // With no extras, id stays 0, so onStart queries "_id=0".
            id = extras.getLong("OrderId");        
        }
	}
	
	/**
	 * The extra key here must match the one onCreate reads.
	 */
	public static void showOrder(Context context, long id) {
		Intent intent = new Intent(context, OrderInfoActivity.class);
		intent.putExtra("OrderId", id);
		context.startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back opens OrdersActivity explicitly instead of relying on the back stack, then finishes
		// this screen.
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, OrdersActivity.class);
		startActivity(intent);
		onDestroy();
		finish();

	}

	/**
	 * Queries at most one row (limit "1") and returns false only when nothing matches. Otherwise
	 * it copies that row's id and startTime into the fields and fills the views.
	 */
	private boolean showOrder(String selection, String sortOrder) {

		try {
			String[] from = new String[]{"_id", 
					"startTime as startTime", 
					"stopTime as stopTime", 
					"length as length",
					"lowSpeedTime as lowSpeedTime",
					"intermediateDowntime as intermediateDowntime", 
					"TariffName as TariffName",
					"FromAcc as FromAcc",
					"cost as cost", 
					"RealCost",
					"clientId"
					};

			SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
			cursor = db.query("orders",
					from, selection, null, null, null, sortOrder, "1");
			
			if (cursor.getCount() == 0) {
				return false;
			}
			
			cursor.moveToFirst();
			id = cursor.getLong(cursor
						.getColumnIndex("_id"));
			
			// startTime is kept in a field for showNext's comparisons; stopTime is only needed for
			// display.
			startTime = AppPrefs.getDateTimeFormat().parse(
					cursor.getString(cursor
						.getColumnIndex("startTime")));

			Date stopTime = AppPrefs.getDateTimeFormat().parse(
					cursor.getString(cursor
				.getColumnIndex("stopTime")));

			((TextView) findViewById(R.id.txtStartTime)).setText(String.format(
					"%s / %s", 					
					AppPrefs.getDateTimeString(startTime),
					AppPrefs.getDateTimeString(stopTime)));
			
			// The length goes to the unit string divided by 1000 and to the format string as the
			// raw value, so 2500 gives 2.5 and 2500.
			float length = cursor.getFloat(cursor
					.getColumnIndex("length"));
			((TextView) findViewById(R.id.txtLength))
					.setText(String.format(getString(R.string.order_info_length_format), 
							AppPrefs.getMilesWithUnitString(length/1000),
							length,
							Functions.getDelayTimeText(startTime, stopTime)));
			
			// lowSpeedTime is divided by 60 and printed with no decimals, so 90 becomes 1.5 and
			// shows as "2" followed by the minutes suffix.
			String minuteTitle = getString(R.string.MinutesShort);
			((TextView) findViewById(R.id.txtDownTime))
					.setText(String.format("%.0f" + minuteTitle, cursor.getFloat(cursor
							.getColumnIndex("lowSpeedTime")) / 60));
			
			// FromAcc and RealCost are divided by 100 before formatting, so 1250 shows as 12.5.
			float fromAcc = cursor.getFloat(cursor
					.getColumnIndex("FromAcc")) / 100;
			((TextView) findViewById(R.id.txt_discont)).setText(
					AppPrefs.getMoneyWithUnitString(fromAcc));
			
			float realCost = cursor.getFloat(cursor
					.getColumnIndex("RealCost")) / 100;
			((TextView) findViewById(R.id.txtRealCost)).setText(
					AppPrefs.getMoneyWithUnitString(realCost));
			
			float cost = cursor.getFloat(cursor
					.getColumnIndex("cost"));
			
			((TextView) findViewById(R.id.txtTariffName)).setText(cursor
						.getString(cursor.getColumnIndex("TariffName")));
			
			setClient(db, cursor.getLong(cursor.getColumnIndex("clientId")));
			
			return true;			
		} catch (Exception e) {
			Log.e(this, e);
			return true;
		} finally {
			// Closes the cursor on every path, including the early false return.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
	
	/**
	 * Builds "title (amount); " for each charge row of the current id, or the Empty string when
	 * there are none.
	 */
	private String getCharges(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		Cursor c = null;
		try {
			c =	db.query("OrderCharges", null, "OrderId=" + id, null, null, null, null);
			if (c.getCount() == 0) {
				sb.append(getString(R.string.Empty));
			}
			while (c.moveToNext()) {
				String title = c.getString(c.getColumnIndex("title"));
				float fvalue = c.getFloat(c.getColumnIndex("value"));
				sb.append(String.format("%s (" + AppPrefs.getMoneyWithUnitFormat() + "); ", title, fvalue));
			}
		} finally {
			if (c != null) c.close();
		}
		return sb.toString();
	}
	
	private void setClient(SQLiteDatabase db, long clientId) {
		// Only client ids below 1 change the client text.
		if (clientId < 1) {
			((TextView) findViewById(R.id.txtClient)).setText(getString(R.string.NotSpecified));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to this screen reloads the order from the database.
		showOrder("_id=" + id, "startTime");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * First tries the latest order strictly before the current startTime. If there is none, it
	 * tries the earliest at or after it, which can be the current order itself. If neither exists,
	 * the screen finishes.
	 */
	private void showNext() {
		if (showOrder("startTime<'" + AppPrefs.getDateTimeString(startTime) + "'", "startTime desc")) {			
			Toast.makeText(OrderInfoActivity.this, getString(R.string.prev_order),
					Toast.LENGTH_SHORT).show();
		} else {
			if (showOrder("startTime>='" + AppPrefs.getDateTimeString(startTime) + "'", "startTime")) {
				Toast.makeText(OrderInfoActivity.this, getString(R.string.next_order),
						Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
		}
	}
}
