/*
 * Lists rows of the journal table in pages of LIMIT rows, highest _id first, with three filters:
 * all rows (tap the row-count area), messages, or payments. Each filter change resets currentPage
 * to 0 and calls fillOrders. That method counts and queries on a background thread, then posts the
 * result back to the UI thread through transThreadHandler. The posted step closes the previous
 * cursor held in c, installs a new JournalAdapter, and updates the range text and paging buttons.
 * onPause closes c and onResume reloads the current page, while an order-response receiver can
 * leave for StopApp or MyOrder at any time.
 */
package ua.com.evdetra.driver;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Log;

public class Journal extends ListActivity {
    private static final String TAG = "TaxiLog";
    /**
     * An SQL condition without the WHERE keyword, or null for all rows; fillOrders reads it from
     * the worker thread and uses it both in a raw count query and as a query() selection.
     */
    private String j_filter = null;
    BroadcastReceiver br;
    private LinearLayout laRowCount;
    private LinearLayout laPay;
    private LinearLayout laMessage;
    private ImageButton btnNext;
    private ImageButton btnPrev;
    private ImageButton btnPayment;
    private ImageButton btnMessages;
    /**
     * Cursor behind the current adapter; it is replaced or closed only on the UI thread.
     */
    Cursor c;
    private TextView tv_orders_itog;
    public String posSpinner = null;
    private ListAdapter adap;
    private ProgressDialog progDialog;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * touch views.
     */
    final Handler transThreadHandler = new Handler();
    /**
     * Page size; with 61 matching rows the pages are 0 to 2, and the last page holds one row.
     */
    private  final  int LIMIT = 30;
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_orders);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            posSpinner = extras.getString("posSpinner");
        }
        laMessage = findViewById(R.id.la_message);
        laRowCount = findViewById(R.id.la_row_count);
        btnPrev = findViewById(R.id.btnPrev);
        laPay = findViewById(R.id.la_pay);
        btnMessages = findViewById(R.id.btnMessages);
        btnPayment = findViewById(R.id.btnPayment);
        tv_orders_itog = findViewById(R.id.tv_orders_itog);
        btnNext = findViewById(R.id.btnNext);
        View txtPageInfo = findViewById(R.id.txtPageInfo);
        txtPageInfo.setVisibility(View.GONE);
        // Context.getColor(int) exists from API 23; older devices get fixed RGB values instead of
        // the colour resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            laRowCount.setBackgroundColor(getColor(R.color.menu_btn_15));
        } else {
            laRowCount.setBackgroundColor(Color.rgb(107, 107, 107));
        }
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // fillOrders hides this button on page 0, so a click here asks for page 0 or
                // higher.
                fillOrders(currentPage - 1, LIMIT);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A page beyond the last one is clamped inside fillOrders.
                fillOrders(currentPage + 1, LIMIT);
            }
        });
        btnMessages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Highlights the messages tab and darkens the payments tab.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    laPay.setBackgroundColor(getColor(R.color.black));
                    laMessage.setBackgroundColor(getColor(R.color.menu_btn_21));
                    laRowCount.setBackgroundColor(getColor(R.color.menu_btn_15));
                } else {
                    laPay.setBackgroundColor(Color.rgb(0, 0, 0));
                    laMessage.setBackgroundColor(Color.rgb(162, 162, 162));
                    laRowCount.setBackgroundColor(Color.rgb(107, 107, 107));
                }
                // The filter is switched and paging reset before loading, so the first page of
                // messages is shown.
                j_filter = "ivent ='message'";
                currentPage = 0;
                fillOrders(currentPage, LIMIT);
            }
        });
        btnPayment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    laPay.setBackgroundColor(getColor(R.color.menu_btn_21));
                    laMessage.setBackgroundColor(getColor(R.color.black));
                    laRowCount.setBackgroundColor(getColor(R.color.menu_btn_15));
                } else {
                    laPay.setBackgroundColor(Color.rgb(162, 162, 162));
                    laMessage.setBackgroundColor(Color.rgb(0, 0, 0));
                    laRowCount.setBackgroundColor(Color.rgb(107, 107, 107));
                }
                SQLiteDatabase db = null;
                try {
                    // Payment toasts are shown under the payment filter
                    db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("ivent", "pay");
                    // Runs before fillOrders below, so converted rows are already counted in the
                    // payment view. A failure is only logged, and the payment filter still
                    // applies.
                    db.update("journal", values, "ivent='toast'", null);
                } catch (Exception e) {
					LogCat.v(e.toString());
                }
                j_filter = "ivent ='pay'";
                currentPage = 0;
                fillOrders(currentPage, LIMIT);
            }
        });
        // Tapping the row-count area clears the filter and shows all journal rows from page 0.
        laRowCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                laPay.setBackgroundColor(Color.rgb(0, 0, 0));
                laMessage.setBackgroundColor(Color.rgb(0, 0, 0));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    laRowCount.setBackgroundColor(getColor(R.color.menu_btn_21));
                } else {
                    laRowCount.setBackgroundColor(Color.rgb(107, 107, 107));
                }
                j_filter = null;
                currentPage = 0;
                fillOrders(currentPage, LIMIT);
            }
        });
        // "exit" opens StopApp with the message extra, and "confirm_order" opens MyOrder; both
        // finish this activity, and other ids are ignored.
        br = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                if (i == null && i.getAction() == null)
                    return;
                String resp_user_id = i.getStringExtra("id");
                if (resp_user_id.equals("exit")) {
                    String str = i.getStringExtra("message");
                    Intent intent = new Intent();
                    intent.setClass(Journal.this, StopApp.class);
                    intent.putExtra("message", str);
                    startActivity(intent);
                    finish();
                }
                if (resp_user_id.equals("confirm_order")) {
                    Intent intent = new Intent();
                    intent.setClass(Journal.this, MyOrder.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
        IntentFilter iFilter = new IntentFilter("order_response");
        // Only senders holding ORDER_RESPONSE_PERMISSION reach this receiver.
        registerReceiver(br, iFilter, AppPrefs.ORDER_RESPONSE_PERMISSION, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the displayed cursor when leaving the foreground; onResume loads a fresh one
        // through fillOrders.
        if (c != null && !c.isClosed()) {
            c.close();
        }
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
        AppPrefs.mClass = this.getClass();
        // Also runs right after onCreate, so the first load is page 0 with no filter.
        fillOrders(currentPage, LIMIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (br != null) {
            unregisterReceiver(br);
            br = null;
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(this, Main.class);
        startActivity(intent);
        // onDestroy runs here and again when the system destroys the activity after finish; the br
        // null check there makes the second call skip unregisterReceiver.
        onDestroy();
        finish();
    }

    /**
     * Shows a blocking progress dialog, then on a new thread counts matching rows, clamps the page
     * and queries one page. View updates and the cursor swap happen in a runnable posted to the UI
     * thread, where the dialog is dismissed.
     */
    private void fillOrders(int page, final int limit) {
        try {
            // currentPage keeps the requested value; the clamped page lives only in thPage.
            currentPage = page;
            // Indeterminate and not cancelable (the last two arguments), so the user waits until
            // the posted runnable dismisses it.
            progDialog = ProgressDialog.show(this, getString(R.string.InProgress_), getString(R.string.str_load_journal), true, false);
            new Thread(new Runnable() {
                // A field of the Runnable rather than a local, so it can be reassigned after
                // clamping and still be read by the nested runnable below.
                int thPage = page;
                public void run() {
                    try {
                        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        // query() adds WHERE itself, so the keyword is prefixed here only for the
                        // raw count query.
                        String where = j_filter != null ? " WHERE " + j_filter : "";
                        Cursor cursorCount = db.rawQuery("select Count(_id) from journal" + where, null);
                        cursorCount.moveToFirst();
                        final int rowsCount = cursorCount.getInt(0);
                        cursorCount.close();
                        // Integer division truncates before Math.ceil sees the value: 61 rows give
                        // 60/30=2, 60 rows give 59/30=1, and 0 rows give -1/30=0, so page 0 always
                        // exists.
                        final int maxPageIndex = (int)Math.ceil((rowsCount - 1) / limit);
                        thPage = Math.min(page, maxPageIndex);
                        final int offset = thPage * limit;
                        // Highest _id first; the limit string "offset, limit" is SQLite's
                        // skip-then-take form, for example "60, 30" for page 2.
                        final Cursor cur = db.query("journal", null, j_filter, null, null, null, "_id desc", String.format("%s, %s", Integer.toString(offset), Integer.toString(limit)));
                        transThreadHandler.post(new Runnable() {
                            public void run() {
                                // The old cursor is closed only once its replacement is ready, on
                                // the same thread that reads it.
                                if (c != null && !c.isClosed()) {
                                    c.close();
                                }
                                c = cur;
                                try {
                                    // Range text: page 2 of 61 rows gives offset 60 and shows
                                    // "61-61(61)".
                                    tv_orders_itog.setText(String.format("%s-%s(%s)", offset + 1, Math.min(offset + limit, rowsCount), rowsCount));
                                    btnPrev.setVisibility(thPage != 0 ? View.VISIBLE : View.INVISIBLE);
                                    // Next is hidden on the last page and Prev on the first, so
                                    // with a single page both are hidden.
                                    btnNext.setVisibility(thPage != maxPageIndex ? View.VISIBLE : View.INVISIBLE);
                                    adap = new JournalAdapter(Journal.this, c);
                                    setListAdapter(adap);
                                } catch (Exception e) {
                                    Log.e(Journal.this, e);
                                }
                                finally {
                                    // In finally, so the dialog is dismissed even if building the
                                    // adapter throws.
                                    progDialog.dismiss();
                                }
                                // Checked after the dialog is dismissed, so the not-found message
                                // appears over an empty list.
                                if (c.getCount() == 0) {
                                    showEmptyDialog();
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(Journal.this, e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e(Journal.this, e);
        }
    }

    private void showEmptyDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.str_data_notfound))
                .setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Deletes every row of orders and locations in one transaction. If either statement throws,
     * setTransactionSuccessful is skipped and endTransaction rolls both back. The list is reloaded
     * in every case.
     */
    private void showConfirmDeleteAllDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Confirmation))
                .setMessage(getString(R.string.IsRemoveAllOrders))
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SQLiteDatabase db = null;
                        try {
                            db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
                            db.beginTransaction();
                            db.execSQL("delete from " + "orders");
                            db.execSQL("delete from " + "locations");
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            Log.e(Journal.this, e);
                        }
                        finally {
                            if (db != null)
                                db.endTransaction();
                            fillOrders(currentPage, LIMIT);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create().show();
    }
}
