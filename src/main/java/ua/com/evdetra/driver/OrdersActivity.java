/*
 * Shows the closed orders of one day from the local SQLite `orders` table as a list, with a line
 * of totals beneath it. onCreate sends the user to Main if no UUID is stored. Otherwise it reads
 * the day offset from the intent, wires the prev/next buttons to change `OrdersDay` and reload,
 * and listens for "order_response" broadcasts. onResume calls fillOrders, which runs both queries
 * on a worker thread and posts the results to `transThreadHandler`. Tapping a row opens
 * OrderReceiptActivity with the same offset, so the receipt screen can hand it back.
 */
package ua.com.evdetra.driver;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Log;

public class OrdersActivity extends ListActivity {
	private ListAdapter adapter;
	private static final String TAG = "TaxiLog";
	private ProgressDialog progressDialog;
	private TextView tv_orders_itog;
	private LinearLayout laRowCount;
	private TextView txtPageInfo;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private TextView txtShowAll;
	/**
	 * Offset handed to AppPrefs.getDateActualDBString; fillOrders uses the strings for `OrdersDay`
	 * and `OrdersDay-1` as the bounds of the list. It travels under the key "orders_day" in
	 * intents and saved state.
	 */
	private int OrdersDay = 0;
	/**
	 * Taken from the starting intent's extras and handed back to Main on back press; stays null if
	 * no extras arrived.
	 */
	public String posSpinner;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * fillOrders' worker run on the UI thread.
	 */
	final Handler transThreadHandler = new Handler();
	/**
	 * Registered in onCreate and unregistered in onDestroy; the null check there covers the path
	 * where onCreate redirected to Main before registering.
	 */
	BroadcastReceiver receiver;

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// Returning null lets the framework fall back to its default view creation for every
		// inflated tag.
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a stored UUID the activity redirects and finishes, skipping all layout setup
		// below.
		String user = AppPrefs.getUUID(this);
		if (user == null) {
			Intent newInte = new Intent();
			newInte.setClass(OrdersActivity.this, Main.class);
			startActivity(newInte);
			finish();
		} else {
			Intent oldInte = getIntent();
			if (oldInte != null) {
				OrdersDay = oldInte.getIntExtra("orders_day", 0);
			}
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				posSpinner = extras.getString("posSpinner");
			}
			try {
				setContentView(R.layout.t_orders);

				View btnMessages = findViewById(R.id.btnMessages);
				btnMessages.setVisibility(View.GONE);
				View btnPayment = findViewById(R.id.btnPayment);
				btnPayment.setVisibility(View.GONE);

				btnPrev = (ImageButton) findViewById(R.id.btnPrev);
				btnPrev.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Prev raises the offset and Next lowers it; each click requeries at once.
						OrdersDay++;
						fillOrders();
					}
				});

				btnNext = (ImageButton) findViewById(R.id.btnNext);
				btnNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OrdersDay--;
						fillOrders();
					}
				});

				txtPageInfo = (TextView) findViewById(R.id.txtPageInfo);
				txtPageInfo.setTextColor(Color.rgb(181, 181, 181));

				laRowCount = (LinearLayout) findViewById(R.id.la_row_count);
				laRowCount.setBackgroundColor(Color.rgb(0, 0, 0));

				txtShowAll = (TextView) findViewById(R.id.tv_show_all);
				txtShowAll.setVisibility(View.GONE);

				tv_orders_itog = (TextView) findViewById(R.id.tv_orders_itog);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// The size preference is stored as a string, parsed and scaled to 80%: the default
				// "24" gives 19.2. A non-numeric value throws, and the catch below then skips the
				// receiver registration.
				final float listSize = Float.parseFloat(prefs.getString("pref_size", "24")) * 0.8f;
				tv_orders_itog.setTextSize(listSize);
				txtPageInfo.setTextSize(listSize);

				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent != null || intent.getAction() != null) {
							String msgID = intent.getStringExtra("id");
							// "exit" opens StopApp with the broadcast's message, and
							// "confirm_order" opens MyOrder; both close this list.
							if (msgID.equals("exit")) {
								String message = intent.getStringExtra("message");
								Intent newInte = new Intent();
								newInte.setClass(OrdersActivity.this, StopApp.class);
								newInte.putExtra("message", message);
								startActivity(newInte);
								finish();
							}
							if (msgID.equals("confirm_order")) {
								Intent newInte = new Intent();
								newInte.setClass(OrdersActivity.this, MyOrder.class);
								startActivity(newInte);
								finish();
							}
						}
					}
				};
				IntentFilter intFilt = new IntentFilter("order_response");
				// Broadcasts are accepted only from senders holding
				// AppPrefs.ORDER_RESPONSE_PERMISSION.
				registerReceiver(receiver, intFilt, AppPrefs.ORDER_RESPONSE_PERMISSION, null);

			} catch (Exception e) {
				// A setup failure is only logged; the row click listener below is still attached.
				Log.e(null, e);
			}

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent newInte = new Intent();
					newInte.setClass(OrdersActivity.this, OrderReceiptActivity.class);
					// `id` is the row's `_id`, because CursorAdapter takes item ids from that
					// column. It is mapped through AppPrefs.getOrderID, and the offset is passed
					// on so the receipt screen can restore this day.
					newInte.putExtra("order", AppPrefs.getOrderID(OrdersActivity.this, String.valueOf(id)));
					newInte.putExtra("orders_day", OrdersDay);
					newInte.putExtra("back_activity", "OrdersActivity");
					AppPrefs.activeOrderNum="";
					startActivity(newInte);
					finish();
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppPrefs.mClass = getClass();
		// Reloads on every return to the foreground, including right after onCreate.
		fillOrders();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onBackPressed() {
		Intent newInte = new Intent();
		newInte.setClass(OrdersActivity.this, Main.class);
		newInte.putExtra("posSpinner", posSpinner);
		startActivity(newInte);
		onDestroy();
		finish();
	}

	private void fillOrders() {
		try {
			// Indeterminate and not cancelable; it is dismissed only in the UI-thread finally
			// block below.
			progressDialog = ProgressDialog.show(this, getString(R.string.InProgress_), getString(R.string.OrdersHistoryGetting), true, false);
			new Thread(new Runnable() {
				public void run() {
					try {
						final DbHelper dbHelper = DbHelper.getInstance(OrdersActivity.this);
						SQLiteDatabase db = dbHelper.getReadableDatabase();
						// Selects closed orders whose stopTime falls strictly between the two date
						// strings, compared as text, newest `_id` first. These columns are the
						// ones OrdersAdapter looks up by name.
						final Cursor cursor = db.query("orders", new String[] {
								"_id",
								"address", "TariffName",
								"startTime",
								"stopTime", "FromAcc", "FRatio", "FRatioCost",
								"fdiscount_driver",
								"fpay_region_driver", "fpay_from_driver",
								"MinCost", "cost",
								"RealCost", "length",
								"lowSpeedTime", "Status" },
								"status = 'closed' AND " +
								"stopTime NOT NULL AND " +
								"address NOT NULL AND " +
								"MinCost NOT NULL AND " +
								"stopTime > '" + AppPrefs.getDateActualDBString(OrdersDay) + "' AND " +
								"stopTime < '" + AppPrefs.getDateActualDBString(OrdersDay-1) + "'",
								null, null, null, "_id desc");
						// Walks every row to the log, leaving the cursor past the end; the adapter
						// repositions it per item.
						logCursor(cursor);
						// Sums over the same window but also requires non-null RealCost, length
						// and lowSpeedTime, so the totals can cover fewer rows than the count
						// shown.
						final Cursor itog = db.rawQuery("SELECT SUM(RealCost), SUM("
								+ "fpay_from_driver), SUM("
								+ "length), SUM("
								+ "lowSpeedTime) FROM "
								+ "orders WHERE status"
								+ " = 'closed' AND RealCost NOT NULL AND "
								+ "length NOT NULL AND "
								+ "stopTime NOT NULL AND "
								+ "lowSpeedTime NOT NULL AND " +
								"address NOT NULL AND " +
								"MinCost NOT NULL AND " +
								"stopTime > '" + AppPrefs.getDateActualDBString(OrdersDay) + "' AND " +
								"stopTime < '" + AppPrefs.getDateActualDBString(OrdersDay-1) + "'", null);
						if (cursor.getCount() == 0) {
							LogCat.v("В НАБОРЕ НЕТ ЗАПИСЕЙ");
						} else {
							LogCat.v("В НАБОРЕ "+cursor.getCount()+" ЗАПИСЕЙ");
						}

						transThreadHandler.post(new Runnable() {
							public void run() {
								try {
									// Each reload closes the cursor of the adapter it replaces;
									// the new cursor stays open, owned by the new adapter.
									if (adapter != null) ((OrdersAdapter) adapter).getCursor().close();
									adapter = new OrdersAdapter(OrdersActivity.this, cursor);// create
																					// the
																					// adapter
																					// from
																					// the
																					// cursor
																					// above
									txtPageInfo.setText(AppPrefs.getDateActualDBString(OrdersDay)+", 00:00-23:59");
									setListAdapter(adapter);
									// An aggregate with no matching rows still returns one row of
									// NULLs, which getInt reads as 0. Example: RealCost sum 12345
									// shows "123.45", length 5400 shows "5.40", and lowSpeedTime
									// 150 shows "3" (2.5 rounded half up). The commission sum is
									// printed as a raw integer.
									if (itog.moveToFirst()) {
										tv_orders_itog.setText(
												getString(R.string.str_all_orders) + " " + cursor.getCount() + ";   "
														+ getString(R.string.str_summ) + " "
														+ String.format("%.2f грн.;   ", itog.getInt(0)/100f)
														+ getString(R.string.str_summ_commis) + " "
														+ itog.getInt(1) + " грн.;   "
														+ getString(R.string.str_odometer) + " "
														+ String.format("%.2f км.;   ", itog.getInt(2)/1000f)
														+ getString(R.string.str_all_wait) + " "
														+ String.format("%.0f мин.;", itog.getInt(3)/60f));
									} else {
										tv_orders_itog.setText("");
									}
								} catch (Exception e) {
									Log.e(OrdersActivity.this, e);
								} finally {
									// Runs whatever happened above, so the totals cursor is
									// released and the dialog closed even when rendering fails.
									itog.close();
									progressDialog.dismiss();
								}
								int total = cursor.getCount();
							}
						});
					} catch (Exception e) {
						Log.e(OrdersActivity.this, e);
					}
				}
			}).start();
		} catch (Exception e) {
			Log.e(OrdersActivity.this, e);
		}
	}

	private void showEmptyDialog() {
		new AlertDialog.Builder(OrdersActivity.this)
				.setMessage(getString(R.string.str_data_notfound))
				.setPositiveButton(getString(R.string.Close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create().show();
	}

	/**
	 * Deletes every row of `orders` and `locations` in one transaction; endTransaction commits
	 * only if setTransactionSuccessful was reached. The list reloads either way.
	 */
	private void showConfirmDeleteAllDialog() {
		new AlertDialog.Builder(OrdersActivity.this)
				.setTitle(getString(R.string.Confirmation))
				.setMessage(getString(R.string.IsRemoveAllOrders))
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								SQLiteDatabase db = null;
								try {
									db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
									db.beginTransaction();
									db.execSQL("delete from orders");
									db.execSQL("delete from locations");
									db.setTransactionSuccessful();
								} catch (Exception e) {
									Log.e(OrdersActivity.this, e);
								} finally {
									if (db != null)
										db.endTransaction();
									fillOrders();
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
				.create().show();
	}

	/**
	 * Logs each row as "column = value; " pairs.
	 */
	void logCursor(Cursor c) {
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String str = "";
					for (String cn : c.getColumnNames()) {
						str = str.concat(cn + " = "
								+ c.getString(c.getColumnIndex(cn)) + "; ");
					}
					LogCat.v(str);
				} while (c.moveToNext());
			}
		} else {
			LogCat.v("Cursor is null");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("orders_day", OrdersDay);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstState) {
		super.onRestoreInstanceState(savedInstState);
		// This runs after onCreate and before onResume, so a saved offset overrides the intent's
		// and is the one fillOrders uses.
		OrdersDay = savedInstState.getInt("orders_day");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
