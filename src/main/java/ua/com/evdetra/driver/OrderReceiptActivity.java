/*
 * Shows the receipt of one finished order. onCreate reads the order id, the return target and the
 * day's order count from the starting Intent, then calls initGUI. initGUI loads the last matching
 * row of the local "orders" table into the String fields, parses them and fills the receipt
 * TextViews with times, tariff prices and costs worked out from those parts. The bottom total is
 * not that computed cost: it is the row's RealCost, rounded and read as hundredths. A receiver on
 * "order_response" can replace the screen with StopApp or MyOrder. Leaving goes to OrdersActivity
 * or Main according to back_activity, and that value and orders_day are also kept across
 * recreation.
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
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import ua.com.evdetra.driver.common.AppPrefs;

/**
 * Receipt screen. Its fields carry the order's column values from the database read to the display
 * code, and the navigation state from onCreate to onBackPressed.
 */
public class OrderReceiptActivity extends Activity {
    /**
     * Raw column values copied from the cursor as text. They stay null until initGUI finds a
     * matching row, and are parsed only when the views are filled.
     */
    String order_address;
    String startTime, tarif_name, minimal_cost, supply, ratio_cost, waittime_price, distance_price;
    String lowSpeedKilometers;
    String ratio;
    String discont, discont_driver, region_discont_driver, region_percent_driver_cost, region_discont_name;
    String total_cost;
    String waittime;
    String frombase, drivername, distance;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it listens for the whole
     * life of the activity.
     */
    BroadcastReceiver br;

    // activity name from which the call was made
    String back_activity = "main";
    // number of orders on the day
    int orders_day = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // to remove apps headline - put above setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.order_receipt);

        // obtain passed parameters
        Intent myIntent = getIntent(); // get Intent that started this activity

        // Defaults to an empty id; if the extras lack it, getStringExtra returns null, the query
        // matches nothing and the parse step sends the user to Main.
        String order = "";
        if (myIntent != null) {
            // order id
            order = myIntent.getStringExtra("order");
            // get the name of the activity to which you want to return
            back_activity = myIntent.getStringExtra("back_activity");
            // get the number of orders per day
            orders_day = myIntent.getIntExtra("orders_day", 0);
            // The order is loaded only when a starting Intent exists. back_activity can become
            // null here if the extra is absent, and onBackPressed treats null like any
            // non-OrdersActivity value.
            initGUI(order);
        }

        // Handles broadcasts by their "id" extra. "exit" opens StopApp with the broadcast's
        // message, and "confirm_order" opens MyOrder. Both close this receipt.
        br = new BroadcastReceiver() {
            // Receive Message
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null || intent.getAction() != null) {
                    String id = intent.getStringExtra("id");

                    // Both id checks run in turn, but only one of the two ids can match, so at
                    // most one new screen is started per broadcast.
                    if ( id.equals("exit") ){
                        Intent i;
                        String message = intent.getStringExtra("message");
                        i = new Intent();
                        i.setClass(OrderReceiptActivity.this, StopApp.class);
                        i.putExtra("message", message);
                        startActivity(i);
                        finish();
                    };
                    if ( id.equals("confirm_order") ){
                        Intent i = new Intent();
                        i.setClass(OrderReceiptActivity.this, MyOrder.class);
                        startActivity(i);
                        finish();
                    };

                };
            }
        };
        // Only broadcasts with the action "order_response" reach the receiver.
        IntentFilter i = new IntentFilter("order_response");
        // Passing AppPrefs.ORDER_RESPONSE_PERMISSION as the broadcaster permission means only
        // senders holding that permission are delivered to this receiver.
        registerReceiver(br, i, AppPrefs.ORDER_RESPONSE_PERMISSION, null);

    }

    /**
     * Fills the receipt for the given order id. It first sizes all the views, then copies the
     * order row into the fields, then parses and formats them. Any exception in the last stage
     * abandons the receipt and opens Main, so every numeric column must hold parseable text.
     */
    public void initGUI(String order) {
        LogCat.v("OrderReceipt: " + order);

        // get view
        TextView service_name_1 = findViewById(R.id.tv_receipt_title);
        TextView base_1 = findViewById(R.id.tv_order_base_title);
        TextView base = findViewById(R.id.receipt_order_base);
        TextView name_1 = findViewById(R.id.tv_driver_name_title);
        TextView name = findViewById(R.id.receipt_driver_name);
        TextView order_address_1 = findViewById(R.id.tv_order_address_title);
        TextView order_address_2 = findViewById(R.id.tv_order_address);
        TextView date = findViewById(R.id.receipt_date);
        TextView time = findViewById(R.id.receipt_time);
        TextView price_name_1 = findViewById(R.id.tv_receipt_price_name_title);
        TextView price_name = findViewById(R.id.receipt_price_name);
        TextView minimal_cost_1 = findViewById(R.id.tv_receipt_minimal_cost_title);
        TextView minimal_cost_2 = findViewById(R.id.receipt_minimal_cost);

        TextView price_supply_1 = findViewById(R.id.tv_receipt_price_supply_title);
        TextView price_supply_2 = findViewById(R.id.receipt_price_supply);

        TextView price_min_1 = findViewById(R.id.tv_receipt_price_min_title);
        TextView price_min_2 = findViewById(R.id.receipt_price_min);

        TextView price_km_1 = findViewById(R.id.tv_receipt_price_km_title);
        TextView price_km_2 = findViewById(R.id.receipt_price_km);

        TextView waittime_1 = findViewById(R.id.tv_receipt_waittime_title);
        TextView waittime_2 = findViewById(R.id.receipt_waittime);
        TextView waittime_3 = findViewById(R.id.receipt_waittime_cost);

        TextView distance_1 = findViewById(R.id.tv_receipt_distance_title);
        TextView distance_2 = findViewById(R.id.receipt_distance);
        TextView distance_3 = findViewById(R.id.receipt_distance_cost);

        TextView discont_1 = findViewById(R.id.txt_discont_title);
        TextView discont_2 = findViewById(R.id.txt_discont);
        TextView LowSpeedKilometers_1 = findViewById(R.id.txt_LowSpeedKilometers_title);
        TextView LowSpeedKilometers_2 = findViewById(R.id.txt_LowSpeedKilometers);
        TextView region_discont_driver_1 = findViewById(R.id.txt_region_discont_driver_title);
        TextView region_discont_driver_2 = findViewById(R.id.txt_region_discont_driver);
        TextView price_tarif_1 = findViewById(R.id.tv_tarif_cost_title);
        TextView price_tarif_2 = findViewById(R.id.tv_tarif_cost);
        TextView ratio_1 = findViewById(R.id.txt_ratio_title);
        TextView ratio_2 = findViewById(R.id.txt_ratio);
        TextView discont_driver_1 = findViewById(R.id.txt_discont_driver_title);
        TextView discont_driver_2 = findViewById(R.id.txt_discont_driver);

        TextView total_cost_1 = findViewById(R.id.receipt_price_result);
        TextView total_cost_1_text = findViewById(R.id.tv_receipt_price_result_title);

        LinearLayout laCloseReceipt = findViewById(R.id.laCloseReceipt);

        // Every view is sized from the shared AppPrefs.LAYOUT_TEXT_SIZE: the title at 0.8 of it
        // and all other views at 0.6. For example, a base of 20 gives 16sp and 12sp.
        service_name_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.8f);
        base_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        base.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        name_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        order_address_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        order_address_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_name_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        minimal_cost_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        minimal_cost_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_supply_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_supply_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_min_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_min_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_km_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_km_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        waittime_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        waittime_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        waittime_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        distance_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        distance_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        distance_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_tarif_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        price_tarif_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        ratio_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        ratio_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        discont_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        discont_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        LowSpeedKilometers_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        LowSpeedKilometers_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        discont_driver_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        discont_driver_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        region_discont_driver_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        region_discont_driver_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        total_cost_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);
        total_cost_1_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.LAYOUT_TEXT_SIZE * 0.6f);

        // click on "Close the receipt"
        laCloseReceipt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button reuses the back-key path, so both leave to the same screen with
                // the same extras.
                onBackPressed();
            }
        });

        // read order from database
        try {
            // open the database
            SQLiteDatabase db = DbHelper.getInstance(OrderReceiptActivity.this).getReadableDatabase();
            // The order is matched by its OrderID column, not by the row's _id.
            Cursor cursorOrders = null;
            // select the data
            cursorOrders = db.query("orders", new String[] {"_id", "OrderID", "Status", "IdTariff", "TariffName", "predTime", "onspot_time", "startTime", "stopTime",
                    "lowSpeedTime", "length", "address", "phone", "TariffName", "MinuteCost", "KilometerCost", "Supply",
                    "MinCost", "FromAcc", "FRatio", "FRatioCost", "fdiscount_driver", "lowSpeedLength", "fpay_region_driver", "fpercent_region_driver_cost", "fpay_region_name", "cost", "RealCost"},
                    "OrderID = ?", new String[] {String.valueOf(order)}, null, null,
                    null, null);
            if (cursorOrders != null) {
                // If several rows share the OrderID, the last one the cursor returns is shown. If
                // none match, the fields keep their earlier values (null on first load), and the
                // parsing below then throws.
                if (cursorOrders.moveToLast()) {
                    // time
                    startTime = cursorOrders.getString(cursorOrders
                            .getColumnIndex("startTime"))  + " - " + cursorOrders.getString(cursorOrders
                            .getColumnIndex("stopTime"));
                    // address
                    order_address = cursorOrders.getString(cursorOrders
                            .getColumnIndex("address"));
                    // Tarif
                    tarif_name = cursorOrders.getString(cursorOrders
                            .getColumnIndex("TariffName"));
                    // Minimum
                    minimal_cost = cursorOrders.getString(cursorOrders
                            .getColumnIndex("MinCost"));
                    // Supply
                    supply = cursorOrders.getString(cursorOrders
                            .getColumnIndex("Supply"));
                    // price per minute of waiting
                    waittime_price = cursorOrders.getString(cursorOrders
                            .getColumnIndex("MinuteCost"));
                    // price per km
                    distance_price = cursorOrders.getString(cursorOrders
                            .getColumnIndex("KilometerCost"));
                    // waittime
                    waittime = cursorOrders.getString(cursorOrders
                            .getColumnIndex("lowSpeedTime"));
                    // ratio fratio
                    ratio = cursorOrders.getString(cursorOrders
                            .getColumnIndex("FRatio"));
                    // ratio cost
                    ratio_cost = cursorOrders.getString(cursorOrders
                            .getColumnIndex("FRatioCost"));

                    // lowSpeedLength
                    lowSpeedKilometers = cursorOrders.getString(cursorOrders
                            .getColumnIndex("lowSpeedLength"));
                    // discont percentage
                    discont = cursorOrders.getString(cursorOrders
                            .getColumnIndex("FromAcc"));
                    // discount percentage for the driver
                    discont_driver = cursorOrders.getString(cursorOrders
                            .getColumnIndex("fdiscount_driver"));
                    // discount percentage for driver regions
                    region_discont_driver = cursorOrders.getString(cursorOrders
                            .getColumnIndex("fpay_region_driver"));
                    // discount percentage for driver regions * cost
                    region_percent_driver_cost = cursorOrders.getString(cursorOrders
                            .getColumnIndex("fpercent_region_driver_cost"));
                    // driver Region Name
                    region_discont_name = cursorOrders.getString(cursorOrders
                            .getColumnIndex("fpay_region_name"));
                    // distance
                    distance = cursorOrders.getString(cursorOrders
                            .getColumnIndex("length"));
                    // total cost
                    total_cost = cursorOrders.getString(cursorOrders
                            .getColumnIndex("RealCost"));

                }
                // The cursor is closed as soon as the columns are copied; the display code below
                // works only from the String fields.
                cursorOrders.close();
            }
        } catch (Exception e) {
            // A database error is only logged; the display step still runs and fails over to Main
            // if the fields are unusable.
            LogCat.v(e.toString());
        }

        // service name
        frombase = this.getString(R.string.app_name);
        // driverName
        drivername = AppPrefs.getName();

        try {
            // Plain text fields are set first, so they are already filled if a later parse throws,
            // although the catch then leaves the screen.
            base.setText(frombase);
            name.setText(drivername);
            order_address_2.setText(order_address);
            time.setText(startTime);
            price_name.setText(tarif_name);
            // convert strings into variables for calculations
            float supply_float = Float.parseFloat(supply);
            float minimal_cost_int = Float.parseFloat(minimal_cost);
            // waiting time formatted as two two-digit parts
            String waittime_h = BigDecimal.valueOf(Math.floor( Double.parseDouble(waittime)/60 )).setScale(0, BigDecimal.ROUND_DOWN).toString();
            // Pads a single digit to two, so 90 seconds shows as "01:30". Values of 100 minutes or
            // more keep all their digits.
            if (waittime_h.length()==1) waittime_h = "0" + waittime_h;
            String waittime_m = BigDecimal.valueOf(( Double.parseDouble(waittime)/60 ) % 1 * 60).setScale(0, BigDecimal.ROUND_DOWN).toString();
            if (waittime_m.length()==1) waittime_m = "0" + waittime_m;
            waittime_2.setText(waittime_h + ":" + waittime_m);

            // Cost from the tariff parts: supply, plus the waiting seconds turned into minutes
            // times the minute price, plus the distance in metres turned into km times the km
            // price. For example, supply 20, 90 s at 2 and 5000 m at 8 give 20 + 3 + 40 = 63.
            float total_cost_float = supply_float + ((Float.parseFloat(waittime)/60) * Float.parseFloat(waittime_price))  + (Float.parseFloat(distance)/1000) *
                    Float.parseFloat(distance_price);

            // the values below are parsed so that malformed data leads to the main screen
            float LowSpeedKilometers_float = Float.parseFloat(lowSpeedKilometers);
            // The km price is kept as a float for the low-speed kilometre cost further down.
            float price_tarif = Float.parseFloat(distance_price);
            // check to not get cost lower than the minimum fare
            if (total_cost_float < minimal_cost_int) total_cost_float = minimal_cost_int;
            float ratio_cost_float = Float.parseFloat(ratio_cost);
            float discont_driver_float = Float.parseFloat(discont_driver);
            float region_discont_driver_float = Float.parseFloat(region_discont_driver);
            float region_percent_driver_cost_float = Float.parseFloat(region_percent_driver_cost);
            float discont_float_table = Float.parseFloat(discont);

            // Minimum fare
            minimal_cost_2.setText(BigDecimal.valueOf(Double.parseDouble(minimal_cost)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            // Supply cost
            price_supply_2.setText(BigDecimal.valueOf(Float.parseFloat(supply)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            // The price per km by default
            price_km_2.setText(BigDecimal.valueOf(Float.parseFloat(distance_price)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            // The cost per one minute of standing
            price_min_2.setText(BigDecimal.valueOf(Float.parseFloat(waittime_price)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            // Total cost of waiting
            waittime_3.setText(BigDecimal.valueOf((Float.parseFloat(waittime)/60) * Float.parseFloat(waittime_price)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            // travel distance
            distance_2.setText(BigDecimal.valueOf(Float.parseFloat(distance)/1000).setScale(2, BigDecimal.ROUND_DOWN).toString());
            // price for distance
            distance_3.setText(BigDecimal.valueOf((Float.parseFloat(distance)/1000) * Float.parseFloat(distance_price)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            // travel cost
            price_tarif_2.setText((""+AppPrefs.round(total_cost_float,2)));
            // A coefficient above 1 is shown under the surcharge title, and below 1 under the
            // driver-discount title, with the coefficient's integer part before " %)". For
            // example, "1.5" shows 1. A value of exactly 1, or a non-numeric one, matches neither
            // branch, and the layout's own text stays.
            if ((AppPrefs.isDigit(ratio)) && (AppPrefs.isDigit(ratio_cost)) && (Float.parseFloat(ratio)>1)) {
                // coefficient cost
                ratio_1.setText(getString(R.string.str_fratio_).toUpperCase() + " " + (int)Float.parseFloat(ratio) + " %)");
                // information about coefficient cost
                ratio_2.setText(BigDecimal.valueOf(Float.parseFloat(ratio_cost)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            };
            if ((AppPrefs.isDigit(ratio)) && (AppPrefs.isDigit(ratio_cost)) && (Float.parseFloat(ratio)<1)) {
                // coefficient cost
                ratio_1.setText(getString(R.string.str_fdiscount_driver_2) + " " + (int)Float.parseFloat(ratio) + " %)");
                // information about coefficient cost
                ratio_2.setText(BigDecimal.valueOf(Float.parseFloat(ratio_cost)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            };
            // discount percentage from the fares of the company
            if (AppPrefs.isDigit(discont)) {
                // The company discount is shown as a negative fraction of 100 and truncated toward
                // zero. For example, "15" shows -0.15. Values that AppPrefs.isDigit rejects show
                // "0.00".
                discont_2.setText(BigDecimal.valueOf(Float.parseFloat(discont)/100*(-1f)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            } else {
                discont_2.setText("0.00");
            }
            // discount percentage from the driver's earnings
            if (AppPrefs.isDigit(discont_driver)) {
                // The driver discount is shown the same way but positive. For example, "10" shows
                // 0.10.
                discont_driver_2.setText(BigDecimal.valueOf(Float.parseFloat(discont_driver)/100).setScale(2, BigDecimal.ROUND_DOWN).toString());
            } else {
                discont_driver_2.setText("0.00");
            }

            // the cost of low-speed kilometers at half the km price
            if (AppPrefs.isDigit(lowSpeedKilometers)) {
                // Low-speed kilometres are charged at half the km price. For example, 3 km at a km
                // price of 8 gives 3 × 4 = 12.00.
                LowSpeedKilometers_2.setText(BigDecimal.valueOf(Float.parseFloat(lowSpeedKilometers)*(price_tarif/2)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            } else {
                LowSpeedKilometers_2.setText("0.00");
            }

            // percentage of driver's area
            if (AppPrefs.isDigit(region_discont_driver)) {
                // Shows the sum of the region payment and its percent-based cost. Only the first
                // is checked here; the second was already parsed above, so a non-numeric value
                // there would have jumped to the catch before this point.
                region_discont_driver_2.setText(BigDecimal.valueOf(Float.parseFloat(region_discont_driver)+Float.parseFloat(region_percent_driver_cost)).setScale(2, BigDecimal.ROUND_DOWN).toString());
            } else {
                region_discont_driver_2.setText("0.00");
            }

            // An empty region name falls back to the generic region title. A null name throws here
            // and takes the catch path.
            if (region_discont_name.equals("")) {
                region_discont_driver_1.setText(this.getString(R.string.str_region_));
            } else {
                region_discont_driver_1.setText(region_discont_name);
            }

            // total cost, stored in hundredths
            total_cost_1.setText(BigDecimal.valueOf(Math.round(Double.parseDouble(total_cost)), 2).setScale(2, BigDecimal.ROUND_DOWN).toString());

        } catch (Exception err) {
            // Any parse or null error while filling the receipt drops the whole screen. The error
            // is logged, Main is opened and this activity finishes, so a partly filled receipt is
            // never left on screen.
            LogCat.v(err.toString());

            Intent i;
            // switch to main menu
            i = new Intent();
            i.setClass(OrderReceiptActivity.this, Main.class);
            startActivity(i);
            finish();

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed(){
        // The default back behaviour is replaced: an explicit target activity is started and this
        // one finishes.
        Intent myIntent = new Intent();
        // The null check covers an Intent or saved state without the extra. Only the exact value
        // "OrdersActivity" returns to the list; anything else goes to Main.
        if (back_activity != null && back_activity.equals("OrdersActivity")) {
            // return to list of orders, passing a number of orders over 1 day
            myIntent.putExtra("orders_day", orders_day);
            // orders_day is handed back only to the orders list, which is the only target given
            // it.
            myIntent.setClass(OrderReceiptActivity.this, OrdersActivity.class);
        } else {
            // switch to main screen
            myIntent.setClass(OrderReceiptActivity.this, Main.class);
        };
        startActivity(myIntent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause. It also records this class in AppPrefs.mClass
        // while the screen is in front.
        MyApp.activityResumed();
        AppPrefs.mClass=this.getClass();
    }

    @Override
    protected void onPause(){
        super.onPause();
        LogCat.v("[G] onPause");
        MyApp.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing br after unregistering stops a second unregister, which Android rejects with
        // IllegalArgumentException for a receiver that is no longer registered.
        if (null != br) {
            unregisterReceiver(br);
            br = null;
        }
    }

    // stores the state needed to recreate the activity, e.g. after an orientation change
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the navigation state is saved. The receipt itself is reloaded from the database by
        // onCreate, since getIntent still returns the original Intent on recreation.
        super.onSaveInstanceState(outState);
        // save the name of the activity to which you want to return
        outState.putString("back_activity", back_activity);
        // save the number of orders per day
        outState.putInt("orders_day", orders_day);
    }

    // restores the values saved in onSaveInstanceState()
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the saved values overwrite those just read from the Intent.
        super.onRestoreInstanceState(savedInstanceState);
        // get the name of the activity to which you want to return
        back_activity = savedInstanceState.getString("back_activity");
        // get the number of orders per day
        orders_day = savedInstanceState.getInt("orders_day");
    }

}
