/*
 * Runs the driver's fare-meter screen for the current running order. It binds to GpsTaxiService,
 * whose Order object supplies the distance and waiting values, and once a second redraws the fare
 * lines from that Order and from the stored order fields. The running order comes from
 * AppPrefs.getOrderByStatus(..., "running") as a list of strings read by position. Its numbers are
 * copied into a TariffBase built from the row chosen in the tariff spinner. Pause, finish and
 * tariff sync each rebuild that TariffBase and pass it to Order.changeTariff, copying over the
 * trip's distance, waiting and discounts. The one-second loop starts only after onResume's
 * StartTask finds GPS on, and dialogs cover the menu, routes, SOS, transfers, calls and journal
 * messages.
 */
package ua.com.evdetra.driver;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.tariffs.TariffBase;

/**
 * The fields mostly cache views found in onCreate and setSizeTaxo. The live fare state is kept in
 * mBoundService.Order and in static AppPrefs and Order fields, which the buttons, the tick handler
 * and the dialogs all read and write.
 */
public class Taxometer extends Activity {

    private Spinner spnrPrice;
    public TextView spnrItem;
    private TextView tv_satilites_count, tvTaxOrder;
    private ImageView img_non_stop, img_satilites;
    private Button btnProstoy, btnStart, btnFinish, btnClose, btnPause;
    private ImageButton ibtnMenu;
    private TextView txtItogo, txtBNItogo, txtSupplyTitle, txtSupply, txtMinTitle, txtMinCost, txtDowntime, txtCostMin,
            txtDowntimeCost, txtSupplyUnit, txtTitleTarifCost, txtTarifCost, txtRatioCostUnit, txtMinCostKm, txtMinCostUnit;

    private TextView txtMinutes, txtKilomiters, txtDistanceTitle, txtLength, txtStartTime, txtDowntimeCostUnit, manualDowntime,
            txtLowSpeedKilometersTitle, txtLowSpeedKilometersCost, txtCostKm, txtLengthCostUnit;
    private TextView txtLengthCost, txtDiscontTitle, txtDiscontCost, txtDiscontCostUnit, txtDiscontRegionDriverCost, txtItogoTitle,
            txtItogoBNTitle;
    private TextView txtRatioTitle, txtRatio, txtRatioCost, txtDiscontDriverTitle, txtDiscontDriverCost, txtDiscontRegionDriverTitle,
            txtDiscontDriverCostUnit;

    private LinearLayout la_tarriff, la_taxo_order;
    /**
     * When true, the tick handler shows btnClose and hides start and finish. The rule for a
     * running Order is applied after it in the same tick, so that rule wins whenever an Order
     * exists.
     */
    private boolean status_close = false;

    /**
     * Receiver for the "order_response" broadcast. It is registered in onCreate and unregistered
     * in onDestroy, and it reacts only to an "exit" id.
     */
    BroadcastReceiver br;


    /**
     * Set by mConnection when the bind completes and cleared on disconnect, so it can still be
     * null on the first ticks after onCreate or onResume. Its Order field is the shared fare state
     * that this activity creates, replaces and clears.
     */
    public GpsTaxiService mBoundService;
    private int color = Color.TRANSPARENT;

    /**
     * Generation stamp for the tick thread. startTickTimer writes the current time here and each
     * thread keeps its own copy, so an older thread sees the mismatch on its next pass and exits
     * once a newer timer has started.
     */
    private long update_thread_index = System.currentTimeMillis();
    /**
     * Text size for the navigator radio buttons in showAddressPointsDialog, read from the
     * "pref_size" preference in onCreate. If that preference is not a number, parseInt throws into
     * the catch and the value stays 24.
     */
    public int prefSize = 24;

    /**
     * Builds the screen in a fixed order: view lookups, sizing, listeners, receiver registration,
     * service binding, a first journal check and a tariff sync. The fare is not computed here; the
     * tick handler that onResume starts does that.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The title feature must be requested before setContentView; the platform rejects the
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.taxometer);

        // Keeps the display awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        LogCat.v("[onCreate][Taxometer] Start");

        try {
            Display display = getWindowManager().getDefaultDisplay();
            // These static sizes feed the 94%-wide dialogs built throughout the file; for example,
            // a 1080-pixel-wide display gives dialogs about 1015 pixels wide.
            AppPrefs.DISPLAY_WIDTH  = display.getWidth();
            AppPrefs.DISPLAY_HEIGHT = display.getHeight();
            LogCat.v("DISPLAY_WIDTH: " + AppPrefs.DISPLAY_WIDTH + " DISPLAY_HEIGHT: " + AppPrefs.DISPLAY_HEIGHT);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefSize = Integer.parseInt(prefs.getString("pref_size", "24"));
        } catch (Exception e) {
            LogCat.v("[getDisplaySize] Не поддерживается этим API");
        }

        ibtnMenu                = (ImageButton) findViewById(R.id.ibtnMenuTaxo);
        // Makes the menu button a square whose side is AppPrefs.BUTTON_HEIGHT.
        ibtnMenu.getLayoutParams().width = AppPrefs.BUTTON_HEIGHT;
        ibtnMenu.getLayoutParams().height = AppPrefs.BUTTON_HEIGHT;

        spnrPrice               = (Spinner) findViewById(R.id.spinner_tariff);
        spnrPrice.getLayoutParams().height = AppPrefs.BUTTON_2LINE_HEIGHT;

        tvTaxOrder              = (TextView) findViewById(R.id.tv_taxo_order);
        tv_satilites_count      = (TextView) findViewById(R.id.tv_satilites_count);

        img_non_stop            = (ImageView) findViewById(R.id.img_non_stop);
        img_satilites           = (ImageView) findViewById(R.id.img_satilites);

        la_tarriff              = (LinearLayout) findViewById(R.id.la_tarriff);
        la_taxo_order           = (LinearLayout) findViewById(R.id.la_taxo_order);
        
        
        spnrItem                = (TextView) findViewById(R.id.txtSpinnerDropDownItem);
        txtLength               = (TextView) findViewById(R.id.txtLength);


        // txtStartTime is looked up by the same id as tvTaxOrder, so both fields refer to one
        // view. Saving or restoring txtStartTime therefore writes the order label.
        txtStartTime            = (TextView) findViewById(R.id.tv_taxo_order);
        txtItogo                = (TextView) findViewById(R.id.txtItogo);
        txtBNItogo              = (TextView) findViewById(R.id.txtBNItogo);

        txtSupplyTitle          = (TextView) findViewById(R.id.txtSupplyTitle);
        txtSupply               = (TextView) findViewById(R.id.txtSupply);
        txtSupplyUnit           = (TextView) findViewById(R.id.txtSupplyUnit);
        txtMinTitle             = (TextView) findViewById(R.id.txtMinTitle);
        txtMinCost              = (TextView) findViewById(R.id.txtMinCost);
        manualDowntime          = (TextView) findViewById(R.id.manualDowntime);
        txtDowntime             = (TextView) findViewById(R.id.txtDowntime);
        txtCostMin              = (TextView) findViewById(R.id.txtCostMin);
        txtDowntimeCost         = (TextView) findViewById(R.id.txtDowntimeCost);
        txtTitleTarifCost       = (TextView) findViewById(R.id.txtTitleTarifCost);
        txtTarifCost            = (TextView) findViewById(R.id.txtTarifCost);

        // findViewById returns null rather than throwing when the inflated layout lacks an id. A
        // missing view only fails later, in the setTextSize calls in setSizeTaxo, whose own try
        // logs it.
        try {
            txtMinutes              = (TextView) findViewById(R.id.txtMinutes);
            txtKilomiters           = (TextView) findViewById(R.id.txtKilomiters);
        } catch (Exception e) {
            LogCat.v("Taxometer land " + e.toString());
        }

        
        txtDistanceTitle        = (TextView) findViewById(R.id.txtDistanceTitle);
        txtLengthCost           = (TextView) findViewById(R.id.txtLengthCost);
        txtDiscontCost          = (TextView) findViewById(R.id.txtDiscontCost);
        txtDiscontTitle         = (TextView) findViewById(R.id.txtDiscontTitle);
        txtDiscontRegionDriverTitle = (TextView) findViewById(R.id.txtDiscontRegionDriverTitle);
        txtDiscontCostUnit      = (TextView) findViewById(R.id.txtDiscontCostUnit);
        
        txtItogoTitle           = (TextView) findViewById(R.id.txtItogoTitle);
        txtItogoBNTitle         = (TextView) findViewById(R.id.txtItogoBNTitle);

        
        txtDiscontDriverCost    = (TextView) findViewById(R.id.txtDiscontDriverCost);
        txtDiscontRegionDriverCost = (TextView) findViewById(R.id.txtDiscontRegionDriverCost);
        txtDiscontDriverTitle   = (TextView) findViewById(R.id.txtDiscontDriverTitle);
        txtDiscontDriverCostUnit= (TextView) findViewById(R.id.txtDiscontDriverCostUnit);
        
        txtRatioTitle           = (TextView) findViewById(R.id.txtRatioTitle);
        txtRatio                = (TextView) findViewById(R.id.txtRatio);
        txtRatioCost            = (TextView) findViewById(R.id.txtRatioCost);
        txtRatioCostUnit        = (TextView) findViewById(R.id.txtRatioCostUnit);
        
        txtLowSpeedKilometersTitle  = (TextView) findViewById(R.id.txtLowSpeedKilometersTitle);
        txtLowSpeedKilometersCost   = (TextView) findViewById(R.id.txtLowSpeedKilometersCost);
        txtCostKm               = (TextView) findViewById(R.id.txtCostKm);

        btnStart                = (Button) findViewById(R.id.btnStart);
        btnFinish               = (Button) findViewById(R.id.btnFinish);
        btnClose                = (Button) findViewById(R.id.btnClose);
        btnPause                = (Button) findViewById(R.id.btnPause);
        btnProstoy              = (Button) findViewById(R.id.btnProstoy);
        
        // Close and finish start hidden. From the first tick that sees an Order, the tick handler
        // shows finish and hides start and close.
        btnClose.setVisibility(View.GONE);
        btnFinish.setVisibility(View.GONE);
        
        btnStart.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
        btnStart.getLayoutParams().height = AppPrefs.BUTTON_2LINE_HEIGHT;
        btnFinish.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
        btnFinish.getLayoutParams().height = AppPrefs.BUTTON_2LINE_HEIGHT;
        btnClose.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
        btnClose.getLayoutParams().height = AppPrefs.BUTTON_2LINE_HEIGHT;
        btnPause.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
        btnPause.getLayoutParams().height = AppPrefs.BUTTON_2LINE_HEIGHT;

        btnProstoy.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
        btnProstoy.getLayoutParams().height = AppPrefs.BUTTON_2LINE_HEIGHT;

        // Rounds the float text size to whole pixels, so the tariff row is never shorter than one
        // line of text.
        la_tarriff.setMinimumHeight(Math.round(AppPrefs.LAYOUT_TEXT_SIZE));

        // Passing 0 applies the stored zoom without changing it. The call also performs the first
        // lookup of txtMinCostKm and the other unit views, which onSaveInstanceState and
        // refreshOrderInfo use, so it must stay ahead of anything that can reach them.
        setSizeTaxo(0);

        // Element 26 of the running order, upper-cased, becomes the order label. The literal
        // "Бордюр" is shown when no order is running. Later checks search the label and element 1
        // for "БОРДЮР" to decide how tariff changes and the exit item behave.
        final ArrayList<String> active_order = AppPrefs.getOrderByStatus(this, "running");
        if (active_order.size() > 0) {
            LogCat.v("::::: ORDER TAXO " + active_order.get(26).toUpperCase());
            tvTaxOrder.setText(active_order.get(26).toUpperCase());
        } else {
            tvTaxOrder.setText("Бордюр");
        }

        la_taxo_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order list is read again on every tap, so the route dialog always uses the
                // current stored order and not the one seen in onCreate.
                final ArrayList<String> active_order = AppPrefs.getOrderByStatus(Taxometer.this, "running");
                AppPrefs.showToast(Taxometer.this, tvTaxOrder.getText().toString(), "",
                        R.drawable.point_to_dark, Color.YELLOW);
                if (active_order.size() > 0) showAddressPointsDialog(active_order);
            }
        });

        txtDiscontRegionDriverTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toasts the region title only when it is longer than 10 characters, so short
                // titles such as the placeholder set in refreshOrderInfo produce no toast.
                if (txtDiscontRegionDriverTitle.getText().toString().length() > 10) {
                    AppPrefs.showToast(Taxometer.this, txtDiscontRegionDriverTitle.getText().toString(), "",
                            R.drawable.point_from, Color.YELLOW);
                }
            }
        });


        ibtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog();
            }
        });

        btnProstoy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns manual downtime on only when none is active and the Order reports more
                // than 150 from getMetersLength. The start time goes to
                // AppPrefs.enableManualDowntime. Any other press paints the button grey but does
                // not clear the flag; the tick handler repaints it red within a second while
                // Order.checkDowntime holds.
                if(mBoundService.Order != null) {
                    if(!Order.checkDowntime && mBoundService.Order.getMetersLength() > 150) {
                        AppPrefs.enableManualDowntime = System.currentTimeMillis();
                        Order.checkDowntime = true;
                        btnProstoy.setTextColor(Color.WHITE);
                        btnProstoy.setBackgroundColor(Color.RED);
                        return;
                    }
                }
                btnProstoy.setTextColor(Color.BLACK);
                btnProstoy.setBackgroundColor(Color.GRAY);

            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three running-order preferences decide only whether a log line is written.
                // The press always sets AppPrefs.statusOrder to "1".
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Taxometer.this);
                if(!settings.getString("runningOrderNumber", "").equals("")
                        && !settings.getString("runningOrderAddress", "").equals("")
                        && !settings.getString("runningOrderTariff", "").equals("")) {
                    LogCat.v("Открываем диалог завершения заказа.");
                }
                AppPrefs.statusOrder = "1";
            }
        });


        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing needs confirmation in a dialog that cannot be cancelled by Back; the
                // cancel button only closes it and changes nothing.
                final Dialog dialog = new Dialog(Taxometer.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.confirm);
                dialog.setCancelable(false);
                dialog.show();
                final TextView tltle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
                tltle.setText(R.string.Confirmation);
                final TextView message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
                message.setText(getString(R.string.q_order_finish));

                Button ok = (Button) dialog.findViewById(R.id.btnConfirmOk);
                ok.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        AppPrefs.PLAY_SOUND_NEW_ORDERS = true;
                        // Nulling hRefresh ends the one-second loop, so no further ticks are sent.
                        // Without this, the tick handler would see the missing Order after it is
                        // cleared below and call startNewOrder to build a new one.
                        if(hRefresh != null) hRefresh = null;


                        ArrayList<String> active_order = AppPrefs.getOrderByStatus(getApplicationContext(), "running");
                        if (active_order.size() > 0) {
                            // The order number is stored before the state is reset, because the
                            // receipt intent reads AppPrefs.activeOrderNum before that field is
                            // cleared.
                            AppPrefs.activeOrderNum = active_order.get(0);
                            AppPrefs.addItemJournal(Taxometer.this, "response",
                                    getString(R.string.jrn_push_finish) + " \n" + active_order.get(1),"");
                        }

                        //Обновляем тариф
                        TariffBase tb = TariffBase.loadTariff(Taxometer.this, spnrPrice.getSelectedItemId());
                        // Reloads the tariff row selected in the spinner and carries every
                        // accumulated value over from the live tariff. The final total thus uses
                        // the chosen rates with the trip's stage, distance, waiting, ratio,
                        // discounts, region surcharges and predicted cost intact.
                        tb.setEtap(mBoundService.Order.getTariff().getOrderEtap());
                        tb.setFromAcc(mBoundService.Order.getTariff().getFromAcc());
                        tb.setFDiscountDriver(mBoundService.Order.getTariff().getFDiscountDriver());
                        tb.setFDiscountRegionDriver(mBoundService.Order.getTariff().getFDiscountRegionDriver());
                        tb.setFPercentRegionDriverCost(mBoundService.Order.getTariff().getFPercentRegionDriverCost());
                        tb.setFRatio(mBoundService.Order.getTariff().getFRatio());
                        tb.setFStand(mBoundService.Order.getTariff().getFStand());
                        tb.setLowSpeedMinutes(mBoundService.Order.getTariff().WeitMinutes());
                        tb.setLowSpeedKilometers(mBoundService.Order.getTariff().getLowSpeedKilometers());

                        tb.setFullMetersLength(mBoundService.Order.getTariff().getfullMetersLength());
                        tb.setPredCost(mBoundService.Order.getTariff().getPredCost());
                        LogCat.v("[SAVE TAXOMETER] getMetersLength: " + tb.getfullMetersLength());
                        mBoundService.Order.changeTariff(tb);
                        LogCat.v("[SAVE TAXOMETER] getMetersLength: " + mBoundService.Order.getTariff().getfullMetersLength());
                        // This static switch is shared with the menu's price buttons and is set to
                        // true before the final getItog value is taken for stop.
                        Order.price_pred_current = true;

                        mBoundService.Order.stop(mBoundService.Order.getItog(), 0.0f);

                        // After stop, the service's Order and the shared AppPrefs order fields are
                        // cleared, so other screens and the tick handler no longer see an active
                        // order.
                        mBoundService.Order = null;
                        AppPrefs.activeOrderAdrs = "";
                        btnClose.setVisibility(View.VISIBLE);
                        btnFinish.setVisibility(View.GONE);
                        AppPrefs.statusOrder = null;
                        AppPrefs.lastResponse = System.currentTimeMillis();
                        AppPrefs.enableGPSThread = false;
                        // The receipt screen receives the finished order's number, and this screen
                        // closes itself.
                        Intent intent = new Intent();
                        intent.setClass(Taxometer.this, OrderReceiptActivity.class);
                        intent.putExtra("order", AppPrefs.activeOrderNum);
                        AppPrefs.activeOrderNum = "";
                        startActivity(intent);
                        finish();
                    }
                });

                Button cancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches Trip to Pause and any other stage to Trip, mirroring the stage in
                // AppPrefs.taxoEtap. Every tick the handler repaints this button from the Order's
                // stage and writes Trip back for every stage other than Pause.
                if (mBoundService != null && mBoundService.Order != null) {

                    if (mBoundService.Order.getTariff().getOrderEtap() == Enums.OrderEtap.Trip) {
                        mBoundService.Order.getTariff().setEtap(Enums.OrderEtap.Pause);
                        AppPrefs.taxoEtap = Enums.OrderEtap.Pause;
                        btnPause.setTextColor(Color.WHITE);
                        btnPause.setBackgroundColor(Color.RED);

                    } else {
                        AppPrefs.taxoEtap = Enums.OrderEtap.Trip;
                        mBoundService.Order.getTariff().setEtap(Enums.OrderEtap.Trip);
                        btnPause.setTextColor(Color.BLACK);
                        btnPause.setBackgroundColor(Color.GRAY);

                    }
                    if (mBoundService.Order != null) {
                        // Rebuilds the tariff from the selected spinner row with the accumulated
                        // values, as finishing does. It then stores the tariff name and id on the
                        // saved order through changeOrderTariff, so a restarted screen finds the
                        // same tariff.
                        TariffBase tb = TariffBase.loadTariff(Taxometer.this, spnrPrice.getSelectedItemId());
                        tb.setEtap(mBoundService.Order.getTariff().getOrderEtap());
                        tb.setLowSpeedMinutes(mBoundService.Order.getTariff().WeitMinutes());
                        tb.setLowSpeedKilometers(mBoundService.Order.getTariff().getLowSpeedKilometers());
                        tb.setFullMetersLength(mBoundService.Order.getTariff().getfullMetersLength());
                        LogCat.v("[SAVE TAXOMETER] getMetersLength: " + tb.getfullMetersLength());
                        tb.setFRatio(mBoundService.Order.getTariff().getFRatio());
                        tb.setFStand(mBoundService.Order.getTariff().getFStand());


                        tb.setFromAcc(mBoundService.Order.getTariff().getFromAcc());
                        tb.setFDiscountDriver(mBoundService.Order.getTariff().getFDiscountDriver());
                        tb.setFPriceStaticEnabled(mBoundService.Order.getTariff().getFPriceStaticEnabled());
                        tb.setFDiscountRegionDriver(mBoundService.Order.getTariff().getFDiscountRegionDriver());
                        tb.setFPercentRegionDriverCost(mBoundService.Order.getTariff().getFPercentRegionDriverCost());
                        tb.setPredCost(mBoundService.Order.getTariff().getPredCost());

                        mBoundService.Order.changeTariff(tb);
                        AppPrefs.changeOrderTariff(Taxometer.this, tb.Name, tb.IdTariff);
                        LogCat.v("[SAVE TAXOMETER] getMetersLength: " + mBoundService.Order.getTariff().getfullMetersLength());
                    }


                }

            }
        });

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message;
                // Acts only on an "exit" id: it opens StopApp with the broadcast's "message" extra
                // and closes this screen.
                if ((intent != null || intent.getAction() != null) && intent.getStringExtra("id").equals("exit")) {
                    message = intent.getStringExtra("message");
                    Intent intent2 = new Intent();
                    intent2.setClass(Taxometer.this, StopApp.class);
                    intent2.putExtra("message", message);
                    startActivity(intent2);
                    finish();
                }
            }
        };
        IntentFilter intFilt = new IntentFilter("order_response");
        // Registering with AppPrefs.ORDER_RESPONSE_PERMISSION limits delivery to senders that hold
        // that permission.
        registerReceiver(br, intFilt, AppPrefs.ORDER_RESPONSE_PERMISSION, null);

        // Binding completes asynchronously, so mBoundService is still null right after this call.
        // The setActiveSpinner(false) call below therefore finds no Order and changes nothing.
        doBindService();
        // An empty argument makes showMessage read the journal for unread entries, subject to its
        // visibility and current-class checks.
        showMessage("");

        LogCat.v("OnCreate -> setActiveSpinner (false)");
        setActiveSpinner(false);

        spnrPrice.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Both branches call setActiveSpinner(true); the label check only decides whether
                // a log line is written. A programmatic setSelection that changes the position, as
                // in fillTariffsSpinner or onRestoreInstanceState, also reaches this listener.
                if (tvTaxOrder.getText().toString().toUpperCase().indexOf("БОРДЮР") != -1) {
                    LogCat.v("spnrPrice.setOnItemSelected -> setActiveSpinner (true)");
                    setActiveSpinner(true);
                } else {
                    setActiveSpinner(true);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                LogCat.v("[ST] arg0: " + arg0);
            }
        });

    }

    /**
     * Adds size to the persisted "taxo_font_zoom" offset and applies the result to every fare
     * label. Ordinary labels get LAYOUT_TEXT_SIZE * 0.70 + zoom, and the two totals get
     * (LAYOUT_TEXT_SIZE * 0.70 + zoom + 10) * 2. With LAYOUT_TEXT_SIZE 20 and a zoom of 2, labels
     * are 16 and totals 52. The offset is not clamped, so repeated -1 presses keep shrinking it.
     */
    void setSizeTaxo(int size) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        float size_taxo = settings.getFloat("taxo_font_zoom", 0) + size;
        // commit writes the new offset synchronously, so it is already stored when the next call
        // or the next onCreate reads it.
        settings.edit().putFloat("taxo_font_zoom", size_taxo).commit();
        txtMinCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        // These unit views are first looked up here rather than in onCreate, so their fields stay
        // null until this method has run once.
        txtMinCostKm            = (TextView) findViewById(R.id.txtMinCostKm);
        txtMinCostKm.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtMinCostUnit          = (TextView) findViewById(R.id.txtMinCostUnit);
        txtMinCostUnit.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtDowntimeCostUnit     = (TextView) findViewById(R.id.txtDowntimeCostUnit);
        txtDowntimeCostUnit.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtLengthCostUnit       = (TextView) findViewById(R.id.txtLengthCostUnit);
        txtLengthCostUnit.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);


        txtDiscontTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtDiscontRegionDriverTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtItogoTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtItogoBNTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);

        txtDiscontCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtLowSpeedKilometersTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtLowSpeedKilometersCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);

        txtDiscontCostUnit.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtDiscontDriverTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtDiscontDriverCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtDiscontRegionDriverCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtDiscontDriverCostUnit.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);

        txtRatioTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtRatio.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtRatioCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtRatioCostUnit.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);

        txtTitleTarifCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtTarifCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);

        txtMinTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtLength.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);

        txtStartTime.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        // The totals share the same zoom but get 10 added before doubling, which keeps them well
        // above the other lines at any zoom.
        txtItogo.setTextSize((AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo + 10) * 2);
        txtBNItogo.setTextSize((AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo + 10) * 2);

        txtSupplyTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtSupply.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtSupplyUnit.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);

        manualDowntime.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtDowntime.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtCostMin.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtDowntimeCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);

        // These two views may be absent from the inflated layout; the catch logs the resulting
        // null access so the rest of the sizing still runs.
        try {
            txtMinutes.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
            txtKilomiters.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        } catch (Exception e) {
            LogCat.v("Taxometer land " + e.toString());
        }


        txtDistanceTitle.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtLengthCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);
        txtDiscontCost.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);


        txtCostKm.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE * 0.70f + size_taxo);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogCat.v("Taxometer-onSaveInstanceState");
        // Saves the spinner position and the visible texts under their field names, so a recreated
        // activity shows the last figures before the first tick redraws them from the Order.
        outState.putInt("posSpinner", spnrPrice.getSelectedItemPosition());
        LogCat.v("onSaveInstanceState spnrPrice: " + spnrPrice.getSelectedItemPosition());
        outState.putString("txtItogo", txtItogo.getText().toString());
        outState.putString("txtBNItogo", txtBNItogo.getText().toString());
        outState.putString("txtLength", txtLength.getText().toString());
        outState.putString("txtStartTime", txtStartTime.getText().toString());
        outState.putString("txtSupply", txtSupply.getText().toString());
        outState.putString("txtMinCost", txtMinCost.getText().toString());
        outState.putString("txtMinCostKm", txtMinCostKm.getText().toString());

        outState.putString("txtDowntime", txtDowntime.getText().toString());
        outState.putString("txtCostMin", txtCostMin.getText().toString());
        outState.putString("txtDowntimeCost", txtDowntimeCost.getText().toString());

        outState.putString("txtLength", txtLength.getText().toString());
        outState.putString("txtCostKm", txtCostKm.getText().toString());
        outState.putString("txtLengthCost", txtLengthCost.getText().toString());
        outState.putString("txtDiscontCost", txtDiscontCost.getText().toString());

        outState.putString("txtLowSpeedKilometersTitle", txtLowSpeedKilometersTitle.getText().toString());
        outState.putString("txtLowSpeedKilometersCost", txtLowSpeedKilometersCost.getText().toString());

        outState.putString("txtDiscontDriverCost", txtDiscontDriverCost.getText().toString());
        outState.putString("txtDiscontRegionDriverCost", txtDiscontRegionDriverCost.getText().toString());
        outState.putString("txtDiscontRegionDriverTitle", txtDiscontRegionDriverTitle.getText().toString());


        outState.putString("txtRatio", txtRatio.getText().toString());
        outState.putString("txtRatioCost", txtRatioCost.getText().toString());

        outState.putString("txtTarifCost", txtTarifCost.getText().toString());


    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogCat.v("Taxometer-onRestoreInstanceState");
        LogCat.v("onRestoreInstanceState spnrPrice: " + savedInstanceState.getInt("posSpinner"));
        // onRestoreInstanceState runs after onStart and before onResume. A changed spinner
        // position reaches the item listener, and a missing key returns null, which a TextView
        // shows as empty text.
        spnrPrice.setSelection(savedInstanceState.getInt("posSpinner"));
        txtItogo.setText(savedInstanceState.getString("txtItogo"));
        txtBNItogo.setText(savedInstanceState.getString("txtBNItogo"));
        txtLength.setText(savedInstanceState.getString("txtLength"));
        txtStartTime.setText(savedInstanceState.getString("txtStartTime"));


        txtSupply.setText(savedInstanceState.getString("txtSupply"));

        txtMinCost.setText(savedInstanceState.getString("txtMinCost"));
        txtMinCostKm.setText(savedInstanceState.getString("txtMinCostKm"));
        txtDowntime.setText(savedInstanceState.getString("txtDowntime"));
        txtCostMin.setText(savedInstanceState.getString("txtCostMin"));
        txtDowntimeCost.setText(savedInstanceState.getString("txtDowntimeCost"));
        txtLength.setText(savedInstanceState.getString("txtLength"));
        txtCostKm.setText(savedInstanceState.getString("txtCostKm"));
        txtLengthCost.setText(savedInstanceState.getString("txtLengthCost"));

        txtDiscontCost.setText(savedInstanceState.getString("txtDiscontCost"));
        txtLowSpeedKilometersTitle.setText(savedInstanceState.getString("txtLowSpeedKilometersTitle"));
        txtLowSpeedKilometersCost.setText(savedInstanceState.getString("txtLowSpeedKilometersCost"));

        txtDiscontDriverCost.setText(savedInstanceState.getString("txtDiscontDriverCost"));

        txtDiscontRegionDriverTitle.setText(savedInstanceState.getString("txtDiscontRegionDriverTitle"));
        txtDiscontRegionDriverCost.setText(savedInstanceState.getString("txtDiscontRegionDriverCost"));

        txtRatio.setText(savedInstanceState.getString("txtRatio"));
        txtRatioCost.setText(savedInstanceState.getString("txtRatioCost"));

        txtTarifCost.setText(savedInstanceState.getString("txtTarifCost"));

    }

    @Override
    public void onBackPressed() {
        // Back opens the menu instead of the default behaviour, so this key never closes the
        // screen directly.
        showMenuDialog();
    }


    /**
     * Reuses the shared menu layout. It hides items that do not apply and relabels others for
     * meter tasks: larger and smaller font, predicted or current price, the non-stop filter and a
     * transfer. A route item and a call item are added only when the running order list holds the
     * fields they need.
     */
    public void showMenuDialog() {
        final Dialog menu_dialog = new Dialog(this);
        menu_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menu_dialog.setContentView(R.layout.menu_item_dlg);
        LinearLayout la_btnMenu = (LinearLayout) menu_dialog.findViewById(R.id.la_btnMenu);
        menu_dialog.findViewById(R.id.btnTaxometer).setVisibility(View.GONE);
        Button btnExit = (Button) menu_dialog.findViewById(R.id.btnExitApp);
        Button btnSetting = (Button) menu_dialog.findViewById(R.id.btn_menu_settings);
        menu_dialog.findViewById(R.id.btnReport).setVisibility(View.GONE);
        menu_dialog.findViewById(R.id.btnJournal).setVisibility(View.GONE);
        menu_dialog.findViewById(R.id.btnPayHistory).setVisibility(View.GONE);
        // btnBigChars and btnSmolChars become the two price-mode switches below, and btnPriceTaxi
        // and btnHelpInfo become font larger and font smaller.
        Button btnSwitch_order = (Button) menu_dialog.findViewById(R.id.btnBigChars);
        Button btnSwitch_Rout = (Button) menu_dialog.findViewById(R.id.btnSmolChars);
        menu_dialog.findViewById(R.id.btnPayCard).setVisibility(View.GONE);
        Button btnPriceTaxi = (Button) menu_dialog.findViewById(R.id.btnPriceTaxi);
        btnPriceTaxi.setText(getString(R.string.str_font_more));
        Button btnHelpInfo = (Button) menu_dialog.findViewById(R.id.btnHelpInfo);
        btnHelpInfo.setText(getString(R.string.str_font_smaller));

        Button btnSOS = (Button) menu_dialog.findViewById(R.id.btnSOS);
        Button btnDriversMap = (Button) menu_dialog.findViewById(R.id.btnDriversMap);
        btnDriversMap.setBackgroundResource(R.color.menu_btn_13);
        btnDriversMap.setText(R.string.set_repay);
        btnDriversMap.setTextColor(Color.WHITE);


        // A ColorDrawable with value 0 is fully transparent, so only the layout's own background
        // is visible around the menu.
        menu_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        ViewGroup.LayoutParams params = la_btnMenu.getLayoutParams();
        // Sizes the menu to 94% of the display width stored in onCreate.
        params.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.94);

        final ArrayList<String> active_order = AppPrefs.getOrderByStatus(this, "running");

        // The route item appears only when the list has more than 25 entries, because the route
        // dialog reads element 26.
        if (active_order.size() > 25) {
            Button btnMakeRouteOrder = (Button) menu_dialog.findViewById(R.id.btnMakeRouteOrder);
            btnMakeRouteOrder.setVisibility(View.VISIBLE);
            btnMakeRouteOrder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddressPointsDialog(active_order);
                    menu_dialog.dismiss();
                }
            });
        }

        // The two price buttons only set the static Order.price_pred_current, to true here and to
        // false below, and close the menu; no view on this screen changes at once.
        btnSwitch_order.setText(getString(R.string.str_taxo_pred_price));
        btnSwitch_order.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                menu_dialog.dismiss();
                Order.price_pred_current = true;
            }
        });

        btnSwitch_Rout.setText(getString(R.string.str_cur_price));
        btnSwitch_Rout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                menu_dialog.dismiss();
                Order.price_pred_current = false;
            }
        });

        btnSetting.setText(getString(R.string.autorespond_non_stop_menu));
        btnSetting.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                menu_dialog.dismiss();
                nonStopSwitch();
            }
        });

        // Element 1 is searched for "БОРДЮР" as stored, without upper-casing. When it matches, the
        // exit item is hidden.
        if(active_order.size() > 1 && active_order.get(1).indexOf("БОРДЮР") != -1) {
            btnExit.setVisibility(View.GONE);
        } else {
            btnExit.setVisibility(View.VISIBLE);
        }
        // The exit item is relabelled for leaving the meter, since the shared layout uses this
        // button for another purpose.
        btnExit.setText(getString(R.string.str_turn_taxometer));
        btnSOS.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                menu_dialog.dismiss();
                ALARM();
            }
        });

        btnExit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    menu_dialog.dismiss();
                    // Leaves for Main only while an Order exists and is not paused. In any other
                    // case the press just closes the menu and the driver stays on this screen.
                    if (mBoundService != null && mBoundService.Order != null
                            && mBoundService.Order.getTariff().getOrderEtap() != Enums.OrderEtap.Pause) {
                        Intent intent = new Intent();
                        intent.setClass(Taxometer.this, Main.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
        });

        btnPriceTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Font changes go through setSizeTaxo, so each press is added to the persisted
                    // zoom and kept for later sessions.
                    setSizeTaxo(1);
                } catch (Exception e) {
                    LogCat.v("onCreateOptionsMenu " + e.toString());
                }

            }
        });

        btnHelpInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setSizeTaxo(-1);
                } catch (Exception e) {
                    LogCat.v("onCreateOptionsMenu " + e.toString());
                }

            }
        });

        btnDriversMap.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                menu_dialog.dismiss();
                setRepay();
            }
        });

        try {
            if (active_order.size() > 26) {
                // The call item appears only when element 27 is a non-empty 12-character string;
                // that string is what callClient dials.
                if (!active_order.get(27).equals("") && active_order.get(27).length() == 12) {
                    Button btnCallClient = (Button) menu_dialog.findViewById(R.id.btnCallClient);
                    btnCallClient.setBackgroundColor(getResources().getColor(R.color.menu_btn_05));
                    btnCallClient.setTextColor(getResources().getColor(R.color.white));
                    btnCallClient.setVisibility(View.VISIBLE);
                    btnCallClient.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menu_dialog.dismiss();
                            callClient(active_order.get(27));
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
        }


        menu_dialog.show();
    }

    /**
     * Builds the service's Order from the running order and returns at once when there is none. It
     * loads the spinner's tariff row and fills in money, ratio, stand and distance fields from the
     * positional strings. Money amounts are stored in hundredths, so "2550" becomes 25.5. It works
     * out billable waiting, installs a fresh Order with an empty Client and the stored distance,
     * and redraws. The tick handler calls it whenever the service has no Order.
     */
    public void startNewOrder() {
        ArrayList<String> active_order = AppPrefs.getOrderByStatus(this, "running");
        if (active_order == null || active_order.size() == 0) return;
        // Manual downtime is reset here, and Order.checkDowntime is cleared below, so every new
        // Order starts without it.
        AppPrefs.enableManualDowntime = 0L;
        TariffBase tb = TariffBase.loadTariff(this, spnrPrice.getSelectedItemId());
        tb.setEtap(Enums.OrderEtap.Trip);
        // Each field falls back to zero when its string is not numeric. The two money fields are
        // divided by 100 and rounded to 2 decimals: "1999" becomes 19.99.
        if (AppPrefs.isDigit(active_order.get(15)))
            tb.setFromAcc((float) AppPrefs.round(Double.parseDouble(active_order.get(15)) / 100f, 2));
        else tb.setFromAcc(0.0f);

        if (AppPrefs.isDigit(active_order.get(16)))
            tb.setFDiscountDriver((float) AppPrefs.round(Double.parseDouble(active_order.get(16)) / 100f, 2));
        else tb.setFDiscountDriver(0.0f);

        // The ratio is taken as stored, with no division by 100, unlike the money fields.
        if (AppPrefs.isDigit(active_order.get(17)))
            tb.setFRatio(Float.parseFloat(active_order.get(17)));
        else tb.setFRatio(0.0f);

        if (AppPrefs.isDigit(active_order.get(24)))
            tb.setFStand(Integer.parseInt(active_order.get(24)));
        else tb.setFStand(0);

        if (AppPrefs.isDigit(active_order.get(25)))
            tb.setLowSpeedKilometers(Double.parseDouble(active_order.get(25)));
        else tb.setLowSpeedKilometers(0.0d);

        LogCat.v("[SAVE TAXOMETER] setLowSpeedMinutes: " + active_order.get(4));

        // Element 5 restores the full distance kept with the order, so a rebuilt Order resumes
        // from it rather than from zero.
        if (AppPrefs.isDigit(active_order.get(5)))
            tb.setFullMetersLength(Double.parseDouble(active_order.get(5)));
        else tb.setFullMetersLength(0.0d);
        LogCat.v("[SAVE TAXOMETER] getMetersLength: " + tb.getfullMetersLength());
        // When element 21 is not numeric, the price-static flag keeps whatever value loadTariff
        // set.
        if (AppPrefs.isDigit(active_order.get(21)))
            tb.setFPriceStaticEnabled(Integer.parseInt(active_order.get(21)));


        // The driver's region surcharge is computed from the regions tracked so far in
        // AppPrefs.TRACK_REGIONS.
        tb.setFDiscountRegionDriver(AppPrefs.getPriceTrackRegions(AppPrefs.TRACK_REGIONS));

        // A non-empty element 11 selects waiting counted from that time. Otherwise waiting is
        // counted from element 7, and when both are empty no waiting is set here.
        if (active_order != null && active_order.get(11) != null && !active_order.get(11).equals("")) {
            try {
                Calendar onspotTime = new GregorianCalendar();
                Calendar predTime = new GregorianCalendar();
                // Both timestamps must match "yyyy.MM.dd HH:mm"; any parse failure is caught below
                // and leaves this branch's waiting unset.
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.ENGLISH);
                onspotTime.setTime(format.parse(active_order.get(7)));
                predTime.setTime(format.parse(active_order.get(11)));

                // Milliseconds from the element-11 time to now, shifted by
                // AppPrefs.getTimeCorrect() seconds. Integer division gives whole minutes, so 15
                // minutes 40 seconds becomes 15.
                long difference = new GregorianCalendar().getTimeInMillis()
                        - predTime.getTimeInMillis() + (AppPrefs.getTimeCorrect() * 1000L);
                int sec = (int) ((difference / 1000) % 60);
                int min = (int) ((difference / 60000));
                LogCat.v("[SOC] Order ID: " + active_order.get(0));
                LogCat.v("[SOC] active_order.get(7): " + active_order.get(7));
                LogCat.v("[SOC] active_order.get(11): " + active_order.get(11));
                LogCat.v("[SOC] predTime.getTimeInMillis: " + predTime.getTimeInMillis());
                LogCat.v("[SOC ]onspotTime.getTimeInMillis: " + onspotTime.getTimeInMillis());


                // Bills only the minutes beyond AppPrefs.FREE_WAITING_PREDVAR, and only when the
                // element-11 time is later than element 7. For instance, 25 minutes with an
                // allowance of 10 bills 15, while 8 minutes bills none.
                if ((min - AppPrefs.FREE_WAITING_PREDVAR) > 0 && predTime.getTimeInMillis() > onspotTime.getTimeInMillis()) {
                    tb.setLowSpeedMinutes(min - AppPrefs.FREE_WAITING_PREDVAR);
                }
            } catch (Exception e) {
                LogCat.v(e.toString());
            }

        } else if (active_order != null && active_order.size() > 0 && active_order.get(7) != null && !active_order.get(7).equals("")) {
            try {
                Calendar onspotTime = new GregorianCalendar();
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.ENGLISH);
                onspotTime.setTime(format.parse(active_order.get(7)));

                // Counts waiting from the element-7 time with the same clock correction as the
                // branch above.
                long difference = new GregorianCalendar().getTimeInMillis()
                        - onspotTime.getTimeInMillis() + (AppPrefs.getTimeCorrect() * 1000L);

                // проверка смены типа заказа
                if (format.parse(active_order.get(7)).getTime() < format.parse(active_order.get(22)).getTime()) {
                    // When element 22 holds a later time than element 7, the count restarts from
                    // element 22. An empty or malformed element 22 throws into the catch, and this
                    // branch then sets no waiting.
                    difference = new GregorianCalendar().getTimeInMillis()
                            - format.parse(active_order.get(22)).getTime() + (AppPrefs.getTimeCorrect() * 1000L);

                    LogCat.v("[TW] difference: " + difference);
                }

                int sec = (int) ((difference / 1000) % 60);
                int min = (int) ((difference / 60000));
                // Only minutes beyond AppPrefs.FREE_WAITING are billed; a result of zero or less
                // leaves the waiting unset.
                if ((min - AppPrefs.FREE_WAITING) > 0)
                    tb.setLowSpeedMinutes(min - AppPrefs.FREE_WAITING);
            } catch (Exception e) {
                LogCat.v(e.toString());
            }
        } else {
            tb.setLowSpeedMinutes(0);
        }
        // A numeric element 4 replaces whatever waiting the branches above set. It is divided by
        // 60 before being used as minutes, so "90" gives 1.5.
        if (AppPrefs.isDigit(active_order.get(4)))
            tb.setLowSpeedMinutes(Double.parseDouble(active_order.get(4)) / 60);

        // The Order gets a Client built with two empty strings. The service's previous location is
        // cleared before the new Order is installed.
        Client cl = new Client(this, "", "");
        mBoundService.LastLocation = null;
        mBoundService.Order = new Order(this, tb, cl);
        Order.checkDowntime = false;
        // The Order's own distance counter is seeded with the same stored distance as the tariff,
        // so both report the resumed value.
        mBoundService.Order.setMetersLength(tb.getfullMetersLength());
        refreshOrderInfo();

    }

    /**
     * Reconciles the spinner's tariff with the running order. When the selected row's tariff id
     * equals element 2, the Order gets a fresh TariffBase from that row with the order's money
     * fields and its own waiting, distance and region values, and the choice is stored. When they
     * differ and userUpdate is true, the change goes to the server through setTariff, but only for
     * orders marked "БОРДЮР" or whose ether text contains "база"; otherwise messageNotChangeTarif
     * refuses it. With userUpdate false, neither the server nor the refusal dialog is involved.
     */
    private void setActiveSpinner(boolean userUpdate) {

        try {
            final ArrayList<String> active_order = AppPrefs.getOrderByStatus(this, "running");
            float discont = 0f;
            float driver_discont = 0f;
            float ratio = 0f;
            float pred_cost = 0f;
            int stand = 0;
            // Money and ratio fields stay zero when no order is running or a string is not
            // numeric. The money fields are in hundredths, as in startNewOrder.
            if (active_order != null && active_order.size() > 0) {
                if (AppPrefs.isDigit(active_order.get(10)))
                    pred_cost = (float) AppPrefs.round(Double.parseDouble(active_order.get(10)) / 100, 2);
                LogCat.v("::: [T] pred_cost: " + pred_cost);

                if (AppPrefs.isDigit(active_order.get(15)))
                    discont = (float) AppPrefs.round(Double.parseDouble(active_order.get(15)) / 100, 2);

                if (AppPrefs.isDigit(active_order.get(16)))
                    driver_discont = (float) AppPrefs.round(Double.parseDouble(active_order.get(16)) / 100, 2);
                if (AppPrefs.isDigit(active_order.get(17)))
                    ratio = Float.parseFloat(active_order.get(17));
                if (AppPrefs.isDigit(active_order.get(24)))
                    stand = Integer.parseInt(active_order.get(24));
            }
            // The rebuild runs only with a bound service, a live Order, and a selected row whose
            // tariff id from getTariff_idTariff equals element 2.
            if (mBoundService != null && mBoundService.Order != null
                    && AppPrefs.getTariff_idTariff(this, String.valueOf(spnrPrice.getSelectedItemId()))
                    .equals(active_order.get(2))) {

                LogCat.v("::: [T] простой до: " + mBoundService.Order.getTariff().WeitMinutes());
                TariffBase tb = TariffBase.loadTariff(this, spnrPrice.getSelectedItemId());
                tb.setEtap(mBoundService.Order.getTariff().getOrderEtap());
                tb.setFromAcc(discont);
                LogCat.v("::: [T] FromAcc: " + tb.getFromAcc());
                tb.setFDiscountDriver(driver_discont);
                tb.setFRatio(ratio);
                tb.setFStand(stand);
                tb.setPredCost(pred_cost);
                // The price-static flag is copied from the live tariff rather than from the order
                // strings, so a row reload cannot reset it.
                tb.setFPriceStaticEnabled(mBoundService.Order.getTariff().getFPriceStaticEnabled());

                tb.setLowSpeedMinutes(mBoundService.Order.getTariff().WeitMinutes());
                tb.setFullMetersLength(mBoundService.Order.getTariff().getfullMetersLength());
                tb.setLowSpeedKilometers(mBoundService.Order.getTariff().getLowSpeedKilometers());
                tb.setFDiscountRegionDriver(mBoundService.Order.getTariff().getFDiscountRegionDriver());
                tb.setFPercentRegionDriverCost(mBoundService.Order.getTariff().getFPercentRegionDriverCost());
                LogCat.v("[SAVE TAXOMETER] getMetersLength: " + tb.getfullMetersLength());
                LogCat.v("::: [T] простой после: " + tb.WeitMinutes());
                mBoundService.Order.changeTariff(tb);
                LogCat.v("[SAVE TAXOMETER] getMetersLength: " + mBoundService.Order.getTariff().getfullMetersLength());
                // Saves the row's name and id on the stored order, which updateOrderTarif later
                // compares with element 2.
                AppPrefs.changeOrderTariff(this, tb.Name, tb.IdTariff);
                LogCat.v("[SAVE TAXOMETER] getMetersLength: " + mBoundService.Order.getMetersLength());
            }
            LogCat.v("[TARIF] TARIFF_ID: " + active_order.get(2));
            LogCat.v("[TARIF] ID_TARIFF: " + active_order.get(14));
            LogCat.v("[TARIF] PRED_COST: " + active_order.get(10));
            LogCat.v("[TARIF] TARIFF_NAME: " + AppPrefs.getTariffName(this, active_order.get(2)));
            if (mBoundService != null && mBoundService.Order != null
                    && !AppPrefs.getTariff_idTariff(this, String.valueOf(spnrPrice.getSelectedItemId()))
                    .equals(active_order.get(2))) {
                //  тут в спиннере меняем тариф на тот, который водила выбрал
                //  перед этим проверяем, если это бордюр и чек работы спиннера
                if ((active_order.get(1).toUpperCase().indexOf("БОРДЮР") != -1 && userUpdate)
                        || (AppPrefs.etherOrders.getOrder(active_order.get(0)).indexOf("база") != -1 && userUpdate)) {
                    // Sends the order id (element 0), the selected row's tariff id, and element 3,
                    // which setTariff uses only in its journal text.
                    setTariff(active_order.get(0),
                            AppPrefs.getTariff_idTariff(this, String.valueOf(spnrPrice.getSelectedItemId())),
                            active_order.get(3));
                } else if (userUpdate) {
                    // Any other tariff change made by the driver is refused; messageNotChangeTarif
                    // reselects the order's tariff and explains why.
                    messageNotChangeTarif();
                }
            }
        } catch (Exception e) {
            // With no running order, the lookups of element 2 throw; the exception is logged here
            // and nothing is changed.
            LogCat.v(e.toString());
        }

    }

    /**
     * Asks the driver to confirm, then posts request=set_tariff with the device UUID, the order id
     * and the tariff id on a worker thread. A JSON reply whose RESULT is "ok" is logged in the
     * journal as a success. Any other reply, a failed connection or unparseable text is logged as
     * a failure and triggers a UI-thread handler. That handler shows a connection-error toast and
     * reselects the order's current tariff. Cancel reselects it too.
     */
    void setTariff(final String Order_Id, final String Tarif_Id, final String tarif_name) {

        final Dialog tarif_dialog = new Dialog(Taxometer.this);
        tarif_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tarif_dialog.setContentView(R.layout.confirm);
        tarif_dialog.setCancelable(false);
        tarif_dialog.show();
        TextView tltle = (TextView) tarif_dialog.findViewById(R.id.txtConfirmTitle);
        tltle.setText(R.string.Attention);
        TextView message = (TextView) tarif_dialog.findViewById(R.id.txt_confirm_message);
        message.setText(getString(R.string.q_change_tarriff));
        Button ok = (Button) tarif_dialog.findViewById(R.id.btnConfirmOk);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                tarif_dialog.dismiss();
                // The handler is created inside onClick on the UI thread, so handleMessage runs
                // there and may touch the spinner; the worker thread only sends it an empty
                // message.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message mes) {
                        try {
                            AppPrefs.showToast(Taxometer.this, "\n" + getString(R.string.error_msg_internet) + "\n", "",
                                    R.drawable.un_lock, Color.RED);
                            fillTariffsSpinner(spnrPrice);
                        } catch (Exception e) {
                            LogCat.v(e.toString());
                        }
                    }
                };
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = "";
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("request", "set_tariff");
                            String token = AppPrefs.getUUID(Taxometer.this);
                            params.put("xuuid", token);
                            params.put("xorder", Order_Id);
                            params.put("xtariff", Tarif_Id);

                            // The parameter map is encoded by AppPrefs.getEncodedData and written
                            // as the POST body, with connect and read timeouts taken from
                            // AppPrefs.
                            String jsonData = AppPrefs.getEncodedData(params);

                            //отправляем запрос
                            URL url = new URL(AppPrefs.toServer(Taxometer.this, AppPrefs.SET_TARIFF));
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);

                            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                            wr.write(jsonData);
                            wr.flush();

                            StringBuilder sb = new StringBuilder();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            // Collects the whole response body line by line, with a newline after
                            // each line, before any parsing.
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            result = sb.toString();
                            LogCat.v("[ST] setTariff response: " + result);

                        } catch (Exception e) {
                            LogCat.v(e.toString());
                        }

                        // Parsing sits outside the network try, so a failed request still reaches
                        // the failure path: result stays "", and new JSONObject("") throws
                        // JSONException, as a missing RESULT key does.
                        try {
                            JSONObject object = new JSONObject(result);
                            if (object.getString("RESULT").toString().equals("ok")) {
                                AppPrefs.addItemJournal(Taxometer.this, "response",
                                        getString(R.string.tarriff_change_success) + " " + tarif_name, "");
                            } else {
                                // The empty message makes the UI-thread handler show the error
                                // toast and reselect the order's tariff in the spinner.
                                handler.sendEmptyMessage(0);
                                AppPrefs.addItemJournal(Taxometer.this, "response",
                                        getString(R.string.tarriff_change_fail) + "  " + tarif_name, "");
                            }

                        } catch (JSONException e1) {
                            LogCat.v(e1.toString());
                            handler.sendEmptyMessage(0);
                            AppPrefs.addItemJournal(Taxometer.this, "response",
                                    getString(R.string.tarriff_change_fail) + "  " + tarif_name, "");

                        }
                    }
                });
                thread.start();
            }
        });

        Button cancel = (Button) tarif_dialog.findViewById(R.id.btnConfirmCancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tarif_dialog.dismiss();
                // Cancelling reselects the order's stored tariff, undoing the spinner change that
                // led to this dialog.
                fillTariffsSpinner(spnrPrice);

            }
        });
    }

    /**
     * Starts a daemon thread that posts an empty message to hRefresh every second, which makes
     * hRefresh.handleMessage this screen's UI-thread heartbeat. The thread exits when hRefresh
     * becomes null, after a confirmed finish or in onDestroy, or when a later call has written a
     * new update_thread_index. Each onResume therefore replaces the loop rather than adding
     * another.
     */
    private void startTickTimer() {
        update_thread_index = System.currentTimeMillis();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long current_thread_index = 0;
                try {
                    // The stamp is copied once, when the thread starts, and compared on every
                    // pass; a mismatch means a newer timer now owns the ticks.
                    current_thread_index = update_thread_index;
                    while (hRefresh != null) {
                        if (current_thread_index != update_thread_index) {
                            LogCat.v("[G] Thread refresh be stoped.");
                            return;
                        }
                        hRefresh.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
        });
        // As a daemon, the thread does not by itself keep the runtime alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs once per tick on the UI thread. It creates an Order when the service has none, syncs
     * the tariff fields and redraws the fare. It leaves for MyOrder when AppPrefs.etherOrders
     * reports an owned order not marked "БОРДЮР". It then repaints the pause, downtime, button,
     * satellite and non-stop indicators and checks the journal. Everything sits in one try, so an
     * exception skips only the rest of that tick.
     */
    Handler hRefresh = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (mBoundService != null && mBoundService.Order == null) {
                    LogCat.v(":::::!!!!!!! ЭЙ, КУДА ТЫ?");
                    // startNewOrder returns at once when there is no running order, so this call
                    // has an effect only once an order exists.
                    startNewOrder();
                }
                if (mBoundService != null && mBoundService.Order != null) {
                    // updateOrderTarif runs before refreshOrderInfo so the redraw uses this tick's
                    // stand and driver-discount values.
                    updateOrderTarif();
                    refreshOrderInfo();
                    try {
                        String order = AppPrefs.etherOrders.getOwnedOrder();
                        if (!AppPrefs.etherOrders.getOwnedOrder().equals("")
                                && order.indexOf("БОРДЮР") == -1) {
                            Intent intent_myorder = new Intent();
                            intent_myorder.setClass(Taxometer.this, MyOrder.class);
                            startActivity(intent_myorder);
                            finish();
                        }
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }

                if (mBoundService != null && mBoundService.Order != null) {

                    if (mBoundService.Order.getTariff().getOrderEtap() == Enums.OrderEtap.Pause) {
                        btnPause.setTextColor(Color.WHITE);
                        btnPause.setBackgroundColor(Color.RED);
                        AppPrefs.taxoEtap = Enums.OrderEtap.Pause;
                    } else {
                        // Every stage other than Pause is written back as Trip on each tick, so
                        // the meter has only these two visible states.
                        mBoundService.Order.getTariff().setEtap(Enums.OrderEtap.Trip);
                        btnPause.setTextColor(Color.BLACK);
                        btnPause.setBackgroundColor(Color.GRAY);
                        AppPrefs.taxoEtap = Enums.OrderEtap.Trip;
                    }
                }

                if (Order.checkDowntime) {
                    btnProstoy.setTextColor(Color.WHITE);
                    btnProstoy.setBackgroundColor(Color.RED);
                } else {
                    btnProstoy.setTextColor(Color.BLACK);
                    btnProstoy.setBackgroundColor(Color.GRAY);
                }

                if (status_close) {
                    btnStart.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnFinish.setVisibility(View.GONE);
                }
                // A live Order shows finish and hides start and close. This runs after the
                // status_close rule, so it wins whenever both apply.
                if (mBoundService != null && mBoundService.Order != null) {
                    btnStart.setVisibility(View.GONE);
                    btnClose.setVisibility(View.GONE);
                    btnFinish.setVisibility(View.VISIBLE);
                }
                // The satellite count is shown only while the service reports the provider on;
                // with no service, or the provider off, it shows "0".
                if (mBoundService != null && mBoundService.isProviderEnabled()) {
                    img_satilites.setImageResource(R.drawable.satilites_on);
                    tv_satilites_count.setText(Integer.toString(mBoundService.getFixedSattelitesCount()));
                } else {
                    img_satilites.setImageResource(R.drawable.satilites_off);
                    tv_satilites_count.setText("0");
                }

                if (AppPrefs.FILTER_NON_STOP) img_non_stop.setImageResource(R.drawable.nonstop_on);
                else img_non_stop.setImageResource(R.drawable.nonstop_off);
                // Polls the journal once a second; entries are marked delivered as they are read,
                // so each message is shown once.
                showMessage("");
            } catch (Exception e) {
                LogCat.v(e.toString());
            }
        }
    };
    Handler hAddItem = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Selects the spinner row for the running order, or a default, and returns the number of
     * tariff rows. The adapter over "tariffs" is attached only when the spinner has none, so later
     * calls keep the first cursor and only move the selection. With a running order, the first row
     * whose column 1 equals element 3, ignoring case, is selected and the method returns.
     * Otherwise the last row named "стандарт" is chosen, or when AppPrefs.getPrice() is "1", the
     * last row named "эконом", "лайт" or "економ"; with no match, row 0 is chosen.
     */
    private int fillTariffsSpinner(Spinner spnr) {
        Cursor cTariff = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase().query(
                "tariffs", null, null, null, null, null, "");
        int count = cTariff.getCount();

        int standart = 0;
        int easy = 0;
        if (spnr.getAdapter() == null) {
            SimpleCursorAdapter ca = new SimpleCursorAdapter(this, R.layout.simple_spinner_item,
                    cTariff, new String[]{"NAME"},
                    new int[]{R.id.row});

            ca.setDropDownViewResource(R.layout.simple_spinner_item);
            spnr.setAdapter(ca);
            spnr.setPrompt(getString(R.string.Tariffs) + ":");

        }

        ArrayList<String> active_order = AppPrefs.getOrderByStatus(this, "running");
        for (int i = 0; i < cTariff.getCount(); i++) {
            cTariff.moveToPosition(i);
            // The name comparison lower-cases both sides, so "Стандарт" in the table matches
            // "стандарт" in the order.
            if (active_order.size() > 0) {
                if (active_order.size() > 0
                        && cTariff.getString(1).toLowerCase().equals(active_order.get(3).toLowerCase())) {
                    spnr.setSelection(i);
                    LogCat.v("[T] setSelection: " + cTariff.getString(1).toLowerCase());
                    return count;
                }

            }
            // Later matches overwrite earlier ones, so with duplicate names the last matching row
            // becomes the default.
            if (cTariff.getString(1).toLowerCase().equals("стандарт")) standart = i;
            if (cTariff.getString(1).toLowerCase().equals("эконом")
                    || cTariff.getString(1).toLowerCase().equals("лайт")
                    || cTariff.getString(1).toLowerCase().equals("економ")) easy = i;
        }

        if (AppPrefs.getPrice().equals("1")) spnr.setSelection(easy);
        else spnr.setSelection(standart);
        return count;

    }

    @Override
    public void onPause() {
        super.onPause();
        LogCat.v("[G] Taxometer-onPause");
        MyApp.activityPaused();
        // Unbinds while the screen is hidden. MyApp.activityPaused pairs with activityResumed, and
        // showMessage checks MyApp.isActivityVisible before showing anything.
        doUnbindService();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogCat.v("[G] Taxometer-onResume");
        // Records this class as current; showMessage reads the journal only when AppPrefs.mClass
        // is Taxometer.
        AppPrefs.mClass = this.getClass();
        MyApp.activityResumed();
        doBindService();

        // Every resume runs StartTask again. With GPS on, this reselects the tariff and restarts
        // the one-second loop, replacing the previous one.
        new StartTask().execute();

    }

    /**
     * Shows a wait dialog that cannot be cancelled and does no background work, since
     * doInBackground returns true. Back on the UI thread it dismisses the dialog, then either asks
     * for GPS through checkGps or fills the tariff spinner and starts the tick timer. The timer
     * therefore runs only after a resume that finds the GPS provider on.
     */
    class StartTask extends AsyncTask<String, String, Boolean> {

        /**
         * A new dialog is made for each task instance, and onResume creates a new instance each
         * time.
         */
        final Dialog alert_wait = new Dialog(Taxometer.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LogCat.v("StartTask onPreExecute");
            alert_wait.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert_wait.setContentView(R.layout.wait_dialog);
            alert_wait.setCancelable(false);
            LinearLayout la_wait_dialog = (LinearLayout) alert_wait.findViewById(R.id.la_wait_dialog);
            TextView tv_result_location = (TextView) alert_wait.findViewById(R.id.tv_result_location);
            // The cancel button is hidden, so the driver cannot close the wait dialog; only
            // onPostExecute dismisses it.
            alert_wait.findViewById(R.id.btn_cancel_process).setVisibility(View.GONE);


            ViewGroup.LayoutParams params = la_wait_dialog.getLayoutParams();
            params.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.94);

            tv_result_location.setText(getString(R.string.wait_));
            tv_result_location.setGravity(Gravity.CENTER);
            tv_result_location.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
            alert_wait.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                return true;
            } catch (Exception e) {
                LogCat.v(e.toString());
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(String... lastprogr) {
            super.onProgressUpdate(lastprogr);
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            LogCat.v("Cancel");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            LogCat.v("StartTask doInBackground close");
            alert_wait.dismiss();

            if (result) {
                try {
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // With GPS off, neither the spinner fill nor the timer runs, so the meter
                    // stays frozen until a later resume finds GPS on.
                    if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        checkGps();
                    } else {
                        fillTariffsSpinner(spnrPrice);
                        startTickTimer();
                    }
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
        }
    }

    /**
     * Prompts the driver to turn on GPS, and OK opens the location settings screen. Cancel ends in
     * the same settings screen, but first clears the service's Order on a worker thread and opens
     * settings from a UI-thread handler once that is done. Returning from settings resumes the
     * activity, which runs StartTask and checks GPS again.
     */
    public void checkGps() {

        final Dialog dialog = new Dialog(Taxometer.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm);
        dialog.setCancelable(false);
        dialog.show();
        TextView tltle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
        tltle.setText("GPS");
        TextView message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
        message.setText(R.string.textOnGPS);

        Button ok = (Button) dialog.findViewById(R.id.btnConfirmOk);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // The handler is created in onClick on the UI thread, so the settings screen is
                // started from the UI thread after the worker finishes.
                final Handler h = new Handler() {
                    public void handleMessage(Message msg) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        } catch (Exception e) {
                            LogCat.v(e.toString());
                        }
                    }
                };
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The loop body runs at most once in practice, since Order reads null
                            // right after the assignment. If mBoundService is null, the exception
                            // is logged and the handler still gets its message.
                            while (mBoundService.Order != null) {
                                mBoundService.Order = null;
                            }
                        } catch (Exception e) {
                            LogCat.v(e.toString());
                        }
                        h.sendEmptyMessage(0);
                    }
                });
                thread.start();

            }
        });
    }

    /**
     * Redraws each fare line from the service's Order and the running order strings, publishes a
     * snapshot in the AppPrefs.taxo* fields, and saves the Order with its current total. It is
     * called every tick and after startNewOrder. The tariff-cost line is supply + (waiting +
     * stand) × MinuteCost + distance × KilometerCost, raised to at least MinCost. The large totals
     * come from Order.getItog, not from that figure.
     */
    private void refreshOrderInfo() {
        int moneyDA = AppPrefs.getMoneyDigitsAfterPoint();
        int kilometersDA = AppPrefs.getKilometersDigitsAfterPoint();
        Order o = mBoundService == null ? null : mBoundService.Order;


        // For a tariff whose name contains "межгород", or whose price-static flag is 0, the
        // tracked regions are cleared and both region surcharges are zeroed on every tick, before
        // any drawing.
        if(mBoundService.Order.getTariff().Name.toLowerCase().indexOf("межгород") != -1 || mBoundService.Order.getTariff().getFPriceStaticEnabled() == 0) {
            // очищаем список в регионом отстежвания
            AppPrefs.TRACK_REGIONS.clear();
            mBoundService.Order.getTariff().setFDiscountRegionDriver(0.00f);
            mBoundService.Order.getTariff().setFPercentRegionDriverCost(0.00f);
        }

        if (o != null) {
            ArrayList<String> active_order = AppPrefs.getOrderByStatus(this, "running");
            // The label, account amount (element 15) and predicted cost (element 10) are read
            // again each tick, so changes in the stored order show without a restart; "1500"
            // becomes 15.0.
            if (active_order.size() > 0) tvTaxOrder.setText(active_order.get(26).toUpperCase());
            if (AppPrefs.isDigit(active_order.get(15)))
                o.getTariff().setFromAcc((float) AppPrefs.round(Double.parseDouble(active_order.get(15)) / 100f, 2));
            if (AppPrefs.isDigit(active_order.get(10)))
                o.getTariff().setPredCost((float) AppPrefs.round(Double.parseDouble(active_order.get(10)) / 100f, 2));

            float supply = o.getTariff().Supply;
            float minCost = o.getTariff().MinCost;

            // For example, supply 40, waiting 2 plus stand 3 minutes at 2 per minute, and a
            // distance of 4 at 10 per unit give 40 + 10 + 40 = 90. With a MinCost of 100, the next
            // line raises it to 100.
            float cost = supply + (float) (o.WeitMinutes() + o.FStand()) * o.getTariff().MinuteCost
                    + (float) o.getTariff().getMetersLength() * o.getTariff().KilometerCost;
            cost = cost < minCost ? minCost : cost;
            try {
                // Shows the distance covered by the minimum fare beyond the supply, rounded up to
                // one decimal: (60 − 40) / 7 = 2.857 shows "(2.9км)". A KilometerCost of 0 gives
                // an infinite or NaN double, whose BigDecimal.valueOf throws NumberFormatException
                // into this catch.
                txtMinCostKm.setText("(" + BigDecimal.valueOf((o.getTariff().MinCost - o.getTariff().Supply)
                        / o.getTariff().KilometerCost).setScale(1, BigDecimal.ROUND_UP).toString() + "км)");
            } catch (Exception e) {
                LogCat.v(e.toString());
            }

            // Supply is always shown with 2 decimals; the other money lines use the configured
            // money digits, moneyDA.
            txtSupply.setText(BigDecimal.valueOf(o.getTariff().Supply).setScale(2, BigDecimal.ROUND_DOWN).toString());



            txtMinCost.setText(
                    BigDecimal.valueOf(o.getTariff().MinCost).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());

            txtLength.setText(BigDecimal.valueOf(o.getTariff().getMetersLength())
                    .setScale(kilometersDA, BigDecimal.ROUND_DOWN).toString());
            txtLengthCost
                    .setText(BigDecimal.valueOf(o.getTariff().getMetersLength() * o.getTariff().KilometerCost)
                            .setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());
            // The account amount is shown negated and truncated toward zero: 25.555 with 2 money
            // digits shows "-25.55".
            txtDiscontCost
                    .setText(BigDecimal.valueOf(o.getTariff().getFromAcc() * (-1d)).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());

            // Low-speed kilometres are shown at half the kilometre rate: 0.8 × 10 / 2 gives 4.00.
            txtLowSpeedKilometersCost
                    .setText(BigDecimal.valueOf(o.getTariff().getLowSpeedKilometers()
                            * o.getTariff().KilometerCost / 2d).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());

            txtDiscontDriverCost
                    .setText(BigDecimal.valueOf(o.getTariff().getFDiscountDriver()).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());

            //Описуємо які регіони використані при замовленні
            String TRACK_REGIONS = AppPrefs.getTrackRegions(AppPrefs.TRACK_REGIONS);
            // An empty region list shows the generic region title, whose short length keeps the
            // toast in onCreate from firing.
            if(TRACK_REGIONS.equals(""))
                txtDiscontRegionDriverTitle.setText(getString(R.string.string_region_));
            else
                txtDiscontRegionDriverTitle.setText(TRACK_REGIONS);

            // The region line adds the fixed and the percentage-based driver surcharges into one
            // amount.
            txtDiscontRegionDriverCost
                    .setText(BigDecimal.valueOf(o.getTariff().getFDiscountRegionDriver()
                            + o.getTariff().getFPercentRegionDriverCost())
                            .setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());

            txtTarifCost.setText(BigDecimal.valueOf(cost).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());

            // A ratio below 1 takes the discount title and anything else the surcharge title. The
            // value is printed truncated to an int, so 15.7 shows "(15%)".
            if (o.getTariff().getFRatio() < 1f)
                txtRatioTitle.setText(getString(R.string.str_discont_));//скидка
            else txtRatioTitle.setText(getString(R.string.str_overprace_));//надбавка

            txtRatio.setText("(" + String.valueOf((int) o.getTariff().getFRatio()) + "%)");//коэффициент
            txtRatioCost.setText(BigDecimal.valueOf(o.getTariff().getFRatioCost())
                    .setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());


            LogCat.v("[CL-BN] client: " + o.getClient());
            o.getTariff().getFromAcc();
            LogCat.v("[CL-BN] client card: " + active_order.get(1).toLowerCase());
            // When element 28 is empty and element 1 lacks "оплата картой", the total goes in the
            // cash field, rounded half-up to a whole number with ".00" added (123.5 shows
            // "124.00"), and the account amount goes in the cashless field. Otherwise cash shows
            // 0.00 and the cashless field shows the total.
            if (active_order.get(28).equals("")
                    && active_order.get(1).toLowerCase().indexOf("оплата картой") == -1) {
                txtItogo.setText(BigDecimal.valueOf(o.getItog()).setScale(0, BigDecimal.ROUND_HALF_UP).toString() + ".00");
                txtBNItogo.setText(BigDecimal.valueOf(o.getTariff().getFromAcc()).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());
            } else {
                txtItogo.setText("0.00");
                txtBNItogo.setText(BigDecimal.valueOf(o.getItog()).setScale(0, BigDecimal.ROUND_HALF_UP).toString() + ".00");
            }
            // The colours show which counter is active: manual downtime highlights waiting in
            // orange and distance in green, and normal driving reverses them.
            if (Order.checkDowntime) {
                manualDowntime.setTextColor(Color.rgb(0xff, 0x71, 0x02));
                txtDowntime.setTextColor(Color.rgb(0xff, 0x71, 0x02));
                txtLength.setTextColor(Color.rgb(0x00, 0xcc, 0x00));
            } else {
                manualDowntime.setTextColor(Color.rgb(0xab, 0xab, 0xab));
                txtDowntime.setTextColor(Color.rgb(0x00, 0xcc, 0x00));
                txtLength.setTextColor(Color.rgb(0xff, 0x71, 0x02));
            }

            // The left field is floor(waiting + stand), padded to two digits, and the right field
            // is the fractional part of waiting alone × 60, truncated. For example, waiting 2.5
            // and stand 3 give "05:30".
            String h = BigDecimal.valueOf(Math.floor(o.WeitMinutes() + o.FStand())).setScale(0, BigDecimal.ROUND_DOWN).toString();
            if (h.length() == 1) h = "0" + h;
            String m = BigDecimal.valueOf((o.WeitMinutes()) % 1d * 60).setScale(0, BigDecimal.ROUND_DOWN).toString();
            if (m.length() == 1) m = "0" + m;
            txtDowntime.setText(h + ":" + m);
            // The rate lines show the raw float rates followed by fixed unit text.
            txtCostMin.setText(String.valueOf(o.getTariff().MinuteCost) + " грн/" + getString(R.string.str_time_m));
            txtCostKm.setText(String.valueOf(o.getTariff().KilometerCost) + " грн/км");
            txtDowntimeCost.setText(
                    BigDecimal.valueOf((o.WeitMinutes() + o.FStand()) * o.getTariff().MinuteCost).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());

            // The snapshot is published for other screens. Distance is getMetersLength / 1000
            // minus the low-speed kilometres, to 3 decimals: 5432 and 0.4 give 5.032. Waiting uses
            // "." instead of ":", as in "05.30".
            AppPrefs.taxoTariff = o.getTariff().IdTariff;
            AppPrefs.taxoDistance = BigDecimal.valueOf((o.getMetersLength() / 1000d - o.getLowSpeedKilometers()))
                    .setScale(3, BigDecimal.ROUND_DOWN).toString();
            AppPrefs.taxoDistCost = txtLengthCost.getText().toString();
            AppPrefs.taxoWeit = h + "." + m;
            AppPrefs.taxoCostWeit = txtDowntimeCost.getText().toString();
            AppPrefs.taxoItog = txtItogo.getText().toString();

            // Saves the Order with the current total on every tick.
            o.save(o.getItog());

        } else {
            // Without an Order, the main lines show zero and the snapshot fields are emptied, so
            // other screens see no meter data.
            txtSupply.setText(BigDecimal.valueOf(0).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());
            txtMinCost.setText(BigDecimal.valueOf(0).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());
            txtLength.setText(BigDecimal.valueOf(0).setScale(kilometersDA, BigDecimal.ROUND_DOWN).toString());
            txtItogo.setText(BigDecimal.valueOf(0).setScale(moneyDA, BigDecimal.ROUND_DOWN).toString());
            txtDowntime.setText(BigDecimal.valueOf(0).setScale(0, BigDecimal.ROUND_DOWN).toString());


            AppPrefs.taxoTariff = "";
            AppPrefs.taxoDistance = "";
            AppPrefs.taxoDistCost = "";
            AppPrefs.taxoWeit = "";
            AppPrefs.taxoCostWeit = "";
            AppPrefs.taxoItog = "";
        }


    }

    /**
     * Drops the service's Order and closes the screen, with no receipt and no journal entry,
     * unlike the finish flow.
     */
    public void stop() {

        if(mBoundService.Order != null) {
            mBoundService.Order = null;
        }
        finish();
    }

    void doBindService() {

        // BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set at once,
        // before the connection callback arrives.
        bindService(new Intent(this, GpsTaxiService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

    }

    void doUnbindService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag keeps onPause followed by onDestroy from unbinding twice.
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private boolean mIsBound;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection with the service has been established; keep the service object.
            mBoundService = ((GpsTaxiService.LocalBinder) service).getService();
            // On connect, the service's notification is cancelled while this screen holds the
            // binding.
            if (mBoundService != null) mBoundService.cancelNotification();
        }

        public void onServiceDisconnected(ComponentName className) {
            // The connection with the service has been lost.
            mBoundService = null;
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the handler ends the tick loop on its next pass; the receiver is unregistered
        // only if it is still set, and then cleared.
        if(hRefresh != null) hRefresh = null;
        if (br != null) {
            unregisterReceiver(br);
            br = null;
        }
        doUnbindService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogCat.v("[G] Taxometer-onStart");
      }

    @Override
    protected void onStop() {
        super.onStop();
        LogCat.v("[G] Taxometer-onStop");
    }


    /**
     * Confirms and then flips AppPrefs.FILTER_NON_STOP, storing the new value under
     * "autoresp_non_stop". The prompt text depends on the current state, and the non-stop icon
     * catches up on the next tick.
     */
    public void nonStopSwitch() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm);
        dialog.setCancelable(false);
        dialog.show();

        TextView tltle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
        tltle.setText(R.string.autorespond_non_stop_menu);
        TextView message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
        if (AppPrefs.FILTER_NON_STOP) {
            message.setText(R.string.autorespond_non_stop_confirm_off);
        } else {
            message.setText(R.string.autorespond_non_stop_confirm_on);
        }

        Button ok = (Button) dialog.findViewById(R.id.btnConfirmOk);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (AppPrefs.FILTER_NON_STOP) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    settings.edit().putBoolean("autoresp_non_stop", false).commit();
                    AppPrefs.FILTER_NON_STOP = false;
                } else {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    settings.edit().putBoolean("autoresp_non_stop", true).commit();
                    AppPrefs.FILTER_NON_STOP = true;
                }

            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * After confirmation, a daemon thread posts the device UUID, latitude and longitude to the
     * AppPrefs.DANGER endpoint once a second until a reply contains "ok". The coordinates start at
     * "0.0" and are refreshed from the service's LastLocation only while GPS is enabled, so
     * replies before the first fix carry zeros. Request failures are caught inside the loop and
     * retried after the one-second sleep.
     */
    public void ALARM() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm);
        dialog.setCancelable(false);
        dialog.show();
        TextView tltle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
        tltle.setText(R.string.alarm);
        TextView message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
        message.setText(R.string.alarm_confirm);
        tltle.setTextColor(Color.rgb(0xff, 0x00, 0x00));
        tltle.setTypeface(Typeface.DEFAULT_BOLD);

        message.setTextColor(Color.rgb(0xff, 0x00, 0x00));
        message.setTypeface(Typeface.DEFAULT_BOLD);

        Button ok = (Button) dialog.findViewById(R.id.btnConfirmOk);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                dialog.dismiss();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String lat = "0.0";
                            String lon = "0.0";
                            while (true) {

                                LogCat.v("ALARM");
                                // The last coordinates read are kept across passes, so a moment
                                // without GPS resends the previous position rather than zeros.
                                if (mBoundService != null && mBoundService.isGpsEnabled()) {
                                    lon = Double.toString(mBoundService.LastLocation.getLongitude());
                                    lat = Double.toString(mBoundService.LastLocation.getLatitude());
                                }
                                try {

                                    Map<String, String> params = new HashMap<String, String>();
                                    String token = AppPrefs.getUUID(Taxometer.this);
                                    params.put("xuuid", token);
                                    params.put("xlat", lat);
                                    params.put("xlon", lon);

                                    String jsonData = AppPrefs.getEncodedData(params);

                                    //отправляем запрос
                                    URL url = new URL(AppPrefs.toServer(Taxometer.this, AppPrefs.DANGER));
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    // Only a 10-second connect timeout is set here; the read uses
                                    // the connection's default.
                                    conn.setConnectTimeout(10000);
                                    conn.setRequestMethod("POST");
                                    conn.setDoOutput(true);

                                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                                    wr.write(jsonData);
                                    wr.flush();

                                    StringBuilder sb = new StringBuilder();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                    String line = null;
                                    //Читаем ответ
                                    while ((line = reader.readLine()) != null) {
                                        sb.append(line + "\n");
                                    }
                                    String result = sb.toString();
                                    LogCat.v("response: " + result);
                                    // This is a substring match, so any reply containing "ok"
                                    // anywhere ends the loop.
                                    if (result.indexOf("ok") != -1) {
                                        return;
                                    }
                                } catch (Exception e) {
                                    LogCat.v(e.toString());
                                }
                                Thread.sleep(1000);
                            }
                        } catch (Exception e) {
                            LogCat.v(e.toString());
                        }
                    }
                });
                thread.setDaemon(true);
                thread.start();

            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Collects unread "message" and "pay" journal entries, except one fixed content string, as
     * time-and-content pairs. Each entry is marked status 1 as it is read, so later calls do not
     * return it again. An entry whose content is "Запрос журнала" is marked but left out of the
     * text. The method returns "" when nothing is unread.
     */
    String getTextMessages() {
        String result = "";
        SQLiteDatabase db;
        db = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase();

        // In SQL, AND binds tighter than OR, so the clause reads as two complete groups: message,
        // unread and not the fixed text, or pay, unread and not the fixed text.
        Cursor cursor = db.query("journal", null, "ivent = 'message' AND status=0 AND content <> 'выключите и включите программу'" + " OR ivent = 'pay' AND status=0 AND content <> 'выключите и включите программу'", null, null, null, null);
        if (cursor.moveToFirst()) {
            int idColIndex = cursor.getColumnIndex("_id");
            int contentColIndex = cursor.getColumnIndex("content");
            int timeColIndex = cursor.getColumnIndex("time");
            //Мы отправляем значение 1 - что записи доставлены
            ContentValues cv = new ContentValues();
            cv.put("status", 1);

            do {
                if (!cursor.getString(contentColIndex).equals("Запрос журнала"))
                    result += cursor.getString(timeColIndex) + "\n"
                            + cursor.getString(contentColIndex) + "\n";
                String strIndex = String.valueOf(cursor.getInt(idColIndex));
                // Each row is marked by its _id while the cursor is still open, including rows
                // left out of the text.
                db.update("journal", cv, "_id = " + strIndex,
                        null);

            } while (cursor.moveToNext());
            cursor.close();
        }
        cursor.close();
        return result;
    }

    /**
     * Shows a dialog with unread journal text, playing the alarm sound first; it cannot be
     * cancelled with Back. Nothing happens while the activity is not visible. With an empty
     * argument, the journal is read only when AppPrefs.mClass is Taxometer. Text containing "!"
     * gets the attention title on a red bar and a bold font.
     */
    private void showMessage(String messages) {

        if (!MyApp.isActivityVisible()) return;

        String text_messages;
        if (AppPrefs.mClass.equals(Taxometer.class)) {
            if (messages.equals(""))
                text_messages = getTextMessages();
            else
                text_messages = messages;
        } else {
            text_messages = "";
        }

        // Returns before any sound or dialog when there is nothing to show, so the once-a-second
        // call costs a journal query and nothing more.
        if (text_messages.equals("") && messages.equals("")) return;
        SoundAlarm();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm);
        dialog.setCancelable(false);
        dialog.show();
        LinearLayout confirmTitleLa = (LinearLayout) dialog.findViewById(R.id.confirmTitleLa);
        TextView tltle_txt = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
        tltle_txt.setText(R.string.new_message);
        if (text_messages.indexOf("!") != -1) {
            tltle_txt.setText(R.string.Attention);
            confirmTitleLa.setBackgroundColor(Color.rgb(255, 0, 0));
            tltle_txt.setTypeface(Typeface.DEFAULT_BOLD);
        }

        TextView message_txt = (TextView) dialog.findViewById(R.id.txt_confirm_message);
        message_txt.setVisibility(View.VISIBLE);
        message_txt.setTextColor(Color.GRAY);
        message_txt.setText(messages);
        message_txt.setText(text_messages);

        Button ok_btn = (Button) dialog.findViewById(R.id.btnConfirmOk);
        ok_btn.setMinLines(2);
        ok_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button close_btn = (Button) dialog.findViewById(R.id.btnConfirmCancel);
        // Only the OK button is shown; the cancel button is hidden for this message dialog.
        close_btn.setVisibility(View.GONE);

    }

    /**
     * Plays R.raw.alarm once and releases the player when playback ends. MediaPlayer.create
     * returns null when it cannot prepare the resource, and the resulting exception is logged
     * here.
     */
    private void SoundAlarm() {

        try {
            final MediaPlayer m = MediaPlayer.create(this, R.raw.alarm);
            m.start();
            m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (Exception e) {
            LogCat.v("Sound error: " + e.toString());
        }

    }

    /**
     * Lists the running order's route points from the "locations" table, limited to rows whose
     * latitude and longitude are both nonzero. The driver picks a navigator with radio buttons;
     * tapping a point opens that app's route to it and saves the choice under "navi_app". When
     * element 26 equals the enter_address_navi text, or the query finds no rows, a single
     * placeholder row with empty coordinates is shown.
     */
    public void showAddressPointsDialog(ArrayList<String> active_order) {
        final AddressPointAdapter apadapter = new AddressPointAdapter(this.getBaseContext());

        if (active_order.size() > 25 && active_order.get(26).equals(getString(R.string.enter_address_navi))) {
            apadapter.addItem(getString(R.string.enter_address_navi), "", "", 0);
        } else {

            Cursor cursor = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase().query(
                    "locations",
                    new String[]{"Order_Point", "Info", "Latitude", "Longitude"},
                    "Order_Id = ? AND Latitude <> 0 AND Longitude <> 0",
                    new String[]{active_order.get(0)}, null, null,
                    null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        apadapter.addItem(
                                cursor.getString(cursor.getColumnIndex("Info")),
                                cursor.getString(cursor.getColumnIndex("Latitude")),
                                cursor.getString(cursor.getColumnIndex("Longitude")),
                                cursor.getInt(cursor.getColumnIndex("Order_Point")));

                    } while (cursor.moveToNext());

                } else {
                    apadapter.addItem(getString(R.string.enter_address_navi), "", "", 0);
                }
            }
        }

        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.list_dialog);
        Button close_btn = (Button) alert.findViewById(R.id.btn_close_nav);
        LinearLayout la_list_dialog = (LinearLayout) alert.findViewById(R.id.la_list_dialog);
        ListView list_view = (ListView) alert.findViewById(R.id.lv_items);
        TextView tv_list_title = (TextView) alert.findViewById(R.id.tv_list_title);

        ViewGroup.LayoutParams params = la_list_dialog.getLayoutParams();
        params.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.94);
        // The dialog is centred horizontally and sized to 94% of the display width, like the menu.
        alert.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
        tv_list_title.setText(getString(R.string.select_route_address));
        tv_list_title.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
        list_view.setAdapter(apadapter);

        close_btn.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
        close_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.show();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Taxometer.this);
        String navi_app_select = settings.getString("navi_app", "CityGuide");
        final RadioButton rbtnCityGuide = (RadioButton) alert.findViewById(R.id.rbtnCityGuide);
        rbtnCityGuide.setTextSize(prefSize);

        // The stored choice is pre-checked only when its package is installed, and each button is
        // enabled only when its package is found. If rbtnCityGuide's app is missing, the choice
        // becomes a value that no later check matches, so nothing is pre-checked. If the rbtnWaze
        // app is missing, the Google Maps button is pre-checked when that app is installed.
        if (navi_app_select.equals("CityGuide")) {
            if (isInstallPackage("cityguide.probki.net") || isInstallPackage("net.probki.geonet")) {
                rbtnCityGuide.setEnabled(true);
                rbtnCityGuide.setChecked(true);
            } else navi_app_select = "Yandex";
        } else {
            if (isInstallPackage("cityguide.probki.net") || isInstallPackage("net.probki.geonet")) {
                rbtnCityGuide.setEnabled(true);
            }
        }
        // This variable holds the R.id.rbtnWaze button, and its choice is saved as "Waze".
        final RadioButton rbtnYandex = (RadioButton) alert.findViewById(R.id.rbtnWaze);
        rbtnYandex.setTextSize(prefSize);
        if (navi_app_select.equals("Waze")) {
            if (isInstallPackage("com.waze")) {
                rbtnYandex.setEnabled(true);
                rbtnYandex.setChecked(true);
            } else navi_app_select = "Google";
        } else {
            if (isInstallPackage("com.waze")) {
                rbtnYandex.setEnabled(true);
            }
        }

        final RadioButton rbtnGoogle = (RadioButton) alert.findViewById(R.id.rbtnGoogle);
        rbtnGoogle.setTextSize(prefSize);
        if(navi_app_select.equals("Google")) {
            if (isInstallPackage("com.google.android.apps.maps")) {
                rbtnGoogle.setEnabled(true);
                rbtnGoogle.setChecked(true);
            }
        } else {
            if (isInstallPackage("com.google.android.apps.maps")) {
                rbtnGoogle.setEnabled(true);
            }
        }

        // The checked button decides which route method runs. With nothing checked, the tap does
        // nothing and the dialog stays open.
        list_view.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences settings =
                        PreferenceManager.getDefaultSharedPreferences(Taxometer.this);
                if(rbtnCityGuide.isChecked()) {
                    createRouteOnCityGuide(apadapter.getLatitude(position), apadapter.getLongitude(position));
                    settings.edit().putString("navi_app", "CityGuide").commit();
                    alert.dismiss();
                }
                if(rbtnYandex.isChecked()) {
                    createRouteOnWaze(apadapter.getLatitude(position), apadapter.getLongitude(position));
                    settings.edit().putString("navi_app", "Waze").commit();
                    alert.dismiss();
                }
                if(rbtnGoogle.isChecked()) {
                    createRouteOnGoogle(apadapter.getLatitude(position), apadapter.getLongitude(position));
                    settings.edit().putString("navi_app", "Google").commit();
                    alert.dismiss();
                }
            }

        });

    }

    /**
     * Scans every installed application for a package name equal to the argument, ignoring case,
     * and logs each name it visits. Any exception returns false.
     */
    boolean isInstallPackage(String packana) {
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ApplicationInfo> availableActivities = manager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo ai : availableActivities) {
                LogCat.v("[PNM] PackageName: " + ai.packageName);
                if (packana.equalsIgnoreCase(ai.packageName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            LogCat.v(ex.toString());
            return false;
        }
    }

    /**
     * File-based route fallback. It writes a start-and-finish route file into AppPrefs.cg_folder,
     * with the start taken from AppPrefs.MY_LAT and MY_LON, and a destination file under the
     * external-storage routes folder. It then kills the navigator's background process and
     * relaunches AppPrefs.cg_app with request code 3001. Each step has its own try, so one failure
     * does not stop the rest. It relies on cg_folder and cg_app being set by
     * createRouteOnCityGuide.
     */
    void createRouteOnOldCityGuide(String Latitude, String Longitude) {

        LogCat.v("[CG] FOLDER: " + AppPrefs.cg_folder);
        LogCat.v("[CG] STORAGE: " + Environment.getExternalStorageDirectory() + "/ANDROID/DATA/CITYGUIDE.PROBKI.NET/FILES/ROUTES/Route.curr");

        //Открываем файл маршрута
        File _file = AppPrefs.cg_folder;

        File filename = new File(_file, "routes.dat");
        try {
            if (!filename.exists()) {
                filename.createNewFile();
            }
            // FileWriter without the append flag truncates the file, so each call replaces the
            // previous route; append here only adds text to the writer's buffer.
            BufferedWriter writerbuf = new BufferedWriter(new FileWriter(filename));
            writerbuf.append("1|router|65001\n");
            writerbuf.append("#[CURRENT]|1|1\n");
            writerbuf.append("Start|");
            writerbuf.append(String.valueOf(AppPrefs.MY_LAT) + "|" + String.valueOf(AppPrefs.MY_LON));
            writerbuf.append("\n");
            writerbuf.append("Finish|");
            writerbuf.append(Latitude + "|" + Longitude);
            LogCat.v("[CGuide] \n" + Latitude + "|" + Longitude);
            writerbuf.close();

        } catch (Exception e) {
            LogCat.v("Файл маршрута не создан!");
        }

        try {
            //Открываем файл маршрута
            filename = new File(Environment.getExternalStorageDirectory() + "/ANDROID/DATA/CITYGUIDE.PROBKI.NET/FILES/ROUTES", "Route.curr");
            if (!filename.exists()) {
                filename.createNewFile();
            }
            BufferedWriter writerbuf = new BufferedWriter(new FileWriter(filename));
            writerbuf.append("3|AuxObjects|65001|\n");
            writerbuf.append("1||" + Latitude + "|" + Longitude + "|1750|0|\n");
            writerbuf.append("3||" + Latitude + "|" + Longitude + "|1750|0|\n");
            LogCat.v("[CGuide] \n" + Latitude + "|" + Longitude);
            writerbuf.close();

        } catch (Exception e) {
            LogCat.v("Файл маршрута не создан!");
        }

        try {
            //Запускаем Cityguide с опцией просчета маршрута
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            // The navigator's background process is killed first, so the relaunch starts it fresh
            // and it reads the new route files.
            am.killBackgroundProcesses(AppPrefs.cg);
            startActivityForResult(this.getPackageManager().getLaunchIntentForPackage(AppPrefs.cg_app), 3001);
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
    }

    void createRouteOnCityGuide(String Latitude, String Longitude) {

        // Tries AppPrefs.cn first, with a "GeoNet" folder, then AppPrefs.cg, with a "CityGuide"
        // folder; getPackageInfo throws when a package is absent. When neither is installed, a
        // journal message asks for a navigator and the method returns.
        AppPrefs.cg_app = "";
        AppPrefs.cg_folder = Environment.getExternalStorageDirectory();
        PackageManager manager = MyApp.getContext().getPackageManager();
        try {
            manager.getPackageInfo(AppPrefs.cn, 0);
            AppPrefs.cg_folder = new File(AppPrefs.cg_folder, "GeoNet");
            LogCat.v(AppPrefs.cg_folder.getAbsolutePath());
            AppPrefs.cg_app = AppPrefs.cn;
        } catch (Exception e) {

            try {
                manager.getPackageInfo(AppPrefs.cg, 0);
                AppPrefs.cg_folder = new File(AppPrefs.cg_folder, "CityGuide");
                LogCat.v(AppPrefs.cg_folder.getAbsolutePath());
                AppPrefs.cg_app = AppPrefs.cg;
            } catch (Exception el) {
                LogCat.v("Не найдена программа навигации!");
                AppPrefs.addItemJournal(this, "message", getString(R.string.instull_navi_app),"");
                return;
            }
        }

        try {
            Intent waze = new Intent();
            waze.setAction(Intent.ACTION_SEND);
            waze.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
            waze.setPackage(AppPrefs.cg_app);
            // The route goes to the chosen package as a command string sent with ACTION_SEND and a
            // custom MIME type. If no activity accepts it, startActivity throws and the file-based
            // method is used instead.
            waze.putExtra(Intent.EXTRA_TEXT, "cgcmd delroute setroute 1 " + Latitude + " " + Longitude);
            startActivity(waze);
        } catch (Exception ex) {
            LogCat.v("[CG] ex: " + ex.toString());
            createRouteOnOldCityGuide(Latitude, Longitude);
        }
    }

    void createRouteOnWaze(String Latitude, String Longitude) {
        // The coordinates are sent to the app's link scheme with navigate=yes, asking it to start
        // routing at once.
        String uri = "waze://?ll=" + Latitude + ", " + Longitude + "&navigate=yes";
        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    void createRouteOnGoogle(String Latitude, String Longitude) {
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Latitude + "," + Longitude);
        // The placeholder row has empty coordinates; the URI is then dropped, so the maps intent
        // carries no destination.
        if (Latitude.equals("") || Longitude.equals("")) gmmIntentUri = null;
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    // обновление тарифа
    void updateOrderTarif() {
        // Called every tick. It copies the stand (element 24) and the driver discount (element 16,
        // in hundredths) into the live tariff; a non-numeric element 24 throws and also skips the
        // discount, since both share one try. When element 2 no longer equals the live IdTariff,
        // the spinner is reselected by name and setActiveSpinner(false) rebuilds the Order's
        // tariff without asking the server.
        LogCat.v("[UPDT] UPDATE TARIF ");
        ArrayList<String> active_order = AppPrefs.getOrderByStatus(this, "running");
        if (active_order.size() > 0) {
            LogCat.v("[UPDT] NEW TARIF runningOrder: " + active_order.get(2));
            if (mBoundService != null && mBoundService.Order != null) {
                try {
                    mBoundService.Order.getTariff().setFStand(Integer.parseInt(active_order.get(24)));
                    if (AppPrefs.isDigit(active_order.get(16)))
                        mBoundService.Order.getTariff().setFDiscountDriver((float) AppPrefs.round(Double.parseDouble(active_order.get(16)) / 100f, 2));
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
                if(!mBoundService.Order.getTariff().IdTariff.equals(active_order.get(2))) {
                    LogCat.v("[UPDT] OLD TARIF: " + mBoundService.Order.getTariff().IdTariff);
                    LogCat.v("[UPDT] NEW TARIF: " + active_order.get(2));
                    fillTariffsSpinner(spnrPrice);
                    LogCat.v("[UPDT] updateOrderTarif -> setActiveSpinner (false)");
                    setActiveSpinner(false);
                }
            }

        }
    }

    // сообщение о том что тариф изменен диспетчером и вернут в старый режим
    void messageNotChangeTarif() {
        // Skipped when the label is exactly "БОРДЮР". Otherwise, when the spinner's row id differs
        // from element 14, the order's tariff is reselected in the spinner and a notice with only
        // an OK button is shown.
        if(tvTaxOrder.getText().toString().toUpperCase().equals("БОРДЮР")) return;
        ArrayList<String> active_order = AppPrefs.getOrderByStatus(this, "running");
        if (active_order.size() > 0 && mBoundService != null && mBoundService.Order != null
                && spnrPrice.getSelectedItemId() != Integer.parseInt(active_order.get(14))) {
            fillTariffsSpinner(spnrPrice);
            final Dialog tarif_dialog = new Dialog(this);
            tarif_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tarif_dialog.setContentView(R.layout.confirm);
            tarif_dialog.setCancelable(false);
            tarif_dialog.show();
            TextView tltle = (TextView) tarif_dialog.findViewById(R.id.txtConfirmTitle);
            tltle.setText(R.string.Attention);
            TextView message = (TextView) tarif_dialog.findViewById(R.id.txt_confirm_message);
            message.setText(getString(R.string.asc_disp_change_tarriff));
            Button ok = (Button) tarif_dialog.findViewById(R.id.btnConfirmOk);
            ok.setMinLines(2);
            ok.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    tarif_dialog.dismiss();
                }
            });

            Button close_btn = (Button) tarif_dialog.findViewById(R.id.btnConfirmCancel);
            close_btn.setVisibility(View.GONE);
        }
    }


    /**
     * Two-step transfer dialog. The first OK with a numeric amount switches to a confirmation,
     * hides the input and tags the button "OK". The second OK sends the amount × 100 through
     * AppPrefs.sendSetRepay, so 50 becomes "5000". Non-numeric input turns the prompt red, and an
     * empty AppPrefs.orderSetRepay makes OK just close the dialog.
     */
    void setRepay() {
        final Dialog setRepay_dialog = new Dialog(this);
        setRepay_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRepay_dialog.setContentView(R.layout.set_repay);
        setRepay_dialog.setCancelable(false);
        setRepay_dialog.show();

        LinearLayout setRepayLa = (LinearLayout) setRepay_dialog.findViewById(R.id.setRepayMessageLa);
        LinearLayout setRepayMessageLa = (LinearLayout) setRepay_dialog.findViewById(R.id.setRepayMessageLa);

        Button setRepayOkBtn = (Button) setRepay_dialog.findViewById(R.id.setRepayOkBtn);
        Button setRepayCancelBtn = (Button) setRepay_dialog.findViewById(R.id.setRepayCancelBtn);
        TextView setRepayTitleTxt = (TextView) setRepay_dialog.findViewById(R.id.setRepayTitleTxt);
        TextView setRepayMessageTxt = (TextView) setRepay_dialog.findViewById(R.id.setRepayMessageTxt);

        TextView setRepaySummTxt = (TextView) setRepay_dialog.findViewById(R.id.setRepaySummTxt);
        EditText setRepaySummEdit = (EditText) setRepay_dialog.findViewById(R.id.setRepaySummEdit);

        String strMessage = getString(R.string.no_order_transaction);
        // The amount field appears only when orderSetRepay has exactly 4 entries and element 2 is
        // neither empty nor "0". The balance is in hundredths, so "12345" shows as 123.45.
        if(AppPrefs.orderSetRepay.size() == 4 && !AppPrefs.orderSetRepay.get(2).equals("") && !AppPrefs.orderSetRepay.get(2).equals("0")){
            strMessage = "У вас " + String.format("%.2f", (Float.valueOf(AppPrefs.getBal()) / 100f)) + " грн., перевод на ✆" + AppPrefs.orderSetRepay.get(2) + "\n" + AppPrefs.orderSetRepay.get(1);
            setRepaySummTxt.setVisibility(View.VISIBLE);
            setRepaySummEdit.setVisibility(View.VISIBLE);
        }
        setRepayTitleTxt.setText(getString(R.string.set_repay));
        setRepayMessageTxt.setText(strMessage);

        setRepayOkBtn.setText(getString(R.string.send));
        setRepayCancelBtn.setText(getString(R.string.cancel));

        setRepayTitleTxt.setTextSize(AppPrefs.LA_TITLE_TEXT_SIZE);
        setRepayMessageTxt.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
        setRepaySummTxt.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
        setRepaySummEdit.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);

        setRepayOkBtn.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);
        setRepayCancelBtn.setTextSize(AppPrefs.BUTTON_TEXT_SIZE);




        setRepayOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppPrefs.orderSetRepay.size() == 0) {
                    setRepay_dialog.dismiss();
                    return;
                }
                if(setRepayOkBtn.getTag() != null && setRepayOkBtn.getTag().equals("OK") && AppPrefs.isDigit(setRepaySummEdit.getText().toString())){
                    setRepay_dialog.dismiss();
                    String SET_REPAY_SUMM = String.valueOf(Integer.parseInt(setRepaySummEdit.getText().toString()) * 100);
                    // Element 0 and element 3 of orderSetRepay go to the server with the amount;
                    // elements 1 and 2 are used only in the texts.
                    AppPrefs.sendSetRepay(Taxometer.this, AppPrefs.orderSetRepay.get(0), AppPrefs.orderSetRepay.get(3), SET_REPAY_SUMM);
                } else {

                    if(AppPrefs.isDigit(setRepaySummEdit.getText().toString())){
                        setRepaySummEdit.setVisibility(View.GONE);
                        setRepaySummTxt.setVisibility(View.GONE);
                        setRepayTitleTxt.setText(getString(R.string.Confirmation));
                        setRepayMessageTxt.setText(getString(R.string.confirm_transaction) + " " + setRepaySummEdit.getText().toString() + " грн. на ✆" + AppPrefs.orderSetRepay.get(2) + "\n" + AppPrefs.orderSetRepay.get(1));
                        setRepayOkBtn.setTag("OK");

                    } else {
                        // Invalid input keeps the dialog in its first step and only recolours the
                        // prompt, so the driver can correct the amount.
                        setRepaySummTxt.setText(getString(R.string.enter_summ));
                        setRepaySummTxt.setTextColor(Color.RED);
                    }
                }
            }
        });

        setRepayCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRepay_dialog.dismiss();
                return;

            }
        });
    }

    /**
     * Confirms before dialling the 12-character number passed from the menu.
     */
    private void callClient(final String phone_number) {

        final Dialog call_dialog = new Dialog(this);
        call_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        call_dialog.setContentView(R.layout.confirm);
        call_dialog.setCancelable(false);
        call_dialog.show();

        TextView call_title = (TextView) call_dialog.findViewById(R.id.txtConfirmTitle);
        TextView call_message = (TextView) call_dialog.findViewById(R.id.txt_confirm_message);

        call_title.setText(getString(R.string.client_call));
        call_title.setTextColor(Color.rgb(255, 0, 0));
        call_message.setText(getString(R.string.client_call_number) + " " + phone_number);

        Button ok = (Button) call_dialog.findViewById(R.id.btnConfirmOk);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                call_dialog.dismiss();
                try {
                    // Without CALL_PHONE, the first OK only requests the permission, and the
                    // second check below then returns; after the permission is granted, the driver
                    // must open the call item again.
                    if (ActivityCompat.checkSelfPermission(Taxometer.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Taxometer.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                1);
                    }
                    // The number is dialled with a "+" added in front of the stored digits.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+" + phone_number));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (ActivityCompat.checkSelfPermission(Taxometer.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // The call is started from the service context, which is why the intent
                    // carries FLAG_ACTIVITY_NEW_TASK; starting an activity from outside an
                    // activity needs that flag.
                    mBoundService.startActivity(intent);
                } catch (Exception e) {
                    LogCat.v("Call error: " + e.toString());
                }
            }
        });

        Button cancel = (Button) call_dialog.findViewById(R.id.btnConfirmCancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                call_dialog.dismiss();
            }
        });
    }

}
