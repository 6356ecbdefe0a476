/*
 * Keeps a taxi driver's device in contact with the dispatch server while the app runs, as an
 * Android foreground service. GPS callbacks store the latest position in LastLocation and in the
 * shared AppPrefs.MY_LAT and MY_LON fields. Several daemon threads then poll HTTP endpoints for
 * driver state, messages, chat, track reporting, session checks, completed orders and bonus
 * requests. A WebSocket client feeds raw order messages into a queue that is drained into
 * AppPrefs.etherOrders. All loops run until AppPrefs.FLAG_EXIT is set, and onCreate must run
 * before onStartCommand because it obtains the LocationManager that onStartCommand registers with.
 */
package ua.com.evdetra.driver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The service registers itself as the GPS LocationListener from onStartCommand, which runs on the
 * main thread, so the four Location callbacks below arrive on the main looper. Its polling threads
 * read the public Order and LastLocation fields without synchronisation.
 */
public class GpsTaxiService extends Service implements LocationListener {

    public static final int DEFAULT_NOTIFICATION_ID = 101;
    /**
     * Starts true, so for the first seconds tryToSocketConnect takes the ping and timeout branch
     * instead of reconnecting. onClose and a silence of more than 25 s set it false, and onOpen
     * sets it true again. It is static, so every instance and caller shares one value.
     */
    public static boolean IS_CONNECTED = true;
    public static boolean IS_CLOSED = false;

    /**
     * Replaced with a new client on every runSocket call, and closed and cleared in onDestroy.
     */
    private WebSocketClient mWebSocketClient = null;

    /**
     * Filled by onMessage on the socket library's thread and drained oldest-first by updateEther
     * on driverDataThread once per second.
     */
    public List<String> mWebSocketData = new ArrayList<>();

    private BroadcastReceiver gpsFixChangeReceiver;
    /**
     * Set true by the GPS_FIX_CHANGE broadcast and by gpsListener, and set false by
     * onProviderDisabled. Only isGpsEnabled reads it as a condition.
     */
    private boolean isGPSFix;
    private LocationManager mLocationManager;
    private NotificationManager notificationManager;
    /**
     * Records every notification id above 1 posted through sendNotification, so cancelNotification
     * can remove those ids and leave foreground notification 1 alone.
     */
    public List<Integer> notifyID = new ArrayList<>();

    /**
     * The running metered order, or null when there is none. Each second the tick thread passes
     * LastLocation to it, sendLocations reads tariff, distance, waiting time and total from it,
     * and onDestroy stops it.
     */
    public Order Order;
    /**
     * Holds the latest location delivered to onLocationChanged, stored whatever the isGPSFix flag
     * says.
     */
    public Location LastLocation;

    /**
     * Time of the last socket open or incoming message. tryToSocketConnect compares it with 15 s
     * and 25 s. It starts at construction time, so the link counts as alive for the first 15 s.
     */
    private long lastSocetMessage = System.currentTimeMillis();
    private long lastLocationTime = System.currentTimeMillis();
    private long nmea_packege = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        LogCat.v("[SRV] - onCreate");

        // Resets position and order state. On a fresh instance mLocationManager is still null, so
        // the removal below only runs if onCreate is called on an instance that already had a
        // manager.
        isGPSFix = false;
        if (mLocationManager != null) {
            mLocationManager.removeGpsStatusListener(gpsListener);
        }
        mLocationManager = null;
        LastLocation = null;
        Order = null;
        // The shared Ether and Chat objects must exist before startTickTimer. The tick thread
        // calls etherOrders.getOwnedOrder, the message thread calls getRejectedOrdersCount, and
        // the chat thread reads chatOrder.
        AppPrefs.etherOrders = new Ether(getApplicationContext());
        AppPrefs.chatOrder = new Chat();

        // Only obtains the LocationManager. Updates are requested later in onStartCommand, which
        // the system calls after onCreate, so the manager is already non-null there.
        startService();

        createGpsFixChangeReceiver();

        // Starts every polling thread and the first socket connection. This happens once per
        // service instance, because onStartCommand does not call it.
        startTickTimer();
    }

    private void createGpsFixChangeReceiver() {
        // Listens for the GPS_FIX_CHANGE broadcast and copies its boolean extra into the isGPSFix
        // flag. The receiver stays registered until onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.GPS_FIX_CHANGE");
        gpsFixChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is cast to Boolean and unboxed, so a broadcast for this action must
                // carry "enabled".
                boolean isGPSFix = (Boolean) intent.getExtras().get("enabled");
                setGpsFixState(isGPSFix);
            }
        };
        registerReceiver(gpsFixChangeReceiver, filter);
    }

    public void setGpsFixState(boolean isGPSFix) {
        this.isGPSFix = isGPSFix;
    }

    public boolean isGpsEnabled() {
        // Needs all three conditions: the isGPSFix flag is set, at least one location has arrived,
        // and more than three satellites are in use. Four satellites give true and three give
        // false. Without fine-location permission the count is 1, so the result is always false.
        if (isGPSFix && LastLocation != null && getFixedSattelitesCount() > 3) return true;
        else return false;
    }

    /**
     * Возвращает количество спутников, используемых в текущем фиксе
     */
    public int getFixedSattelitesCount() {
        int count = 0;
        // Returns 0 before startService has fetched the manager. It returns 1 when fine-location
        // permission is missing, which is still below the threshold that isGpsEnabled uses.
        if (mLocationManager == null) return count;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return 1;

        // Passing null makes getGpsStatus build a new GpsStatus on each call. Only satellites that
        // report usedInFix are counted.
        GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
        Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();
        for (GpsSatellite satellite : gpsSatellites) {
            if (satellite.usedInFix()) count++;
        }
        return count;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogCat.v("[SRV] - onStartCommand");

        // Must be assigned before sendForegroundNotification, which uses it to create the channel
        // on Android O and later. The tick thread and sendNotification use this same field.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Passes id 1, so the foreground notification is ongoing, and tapping it opens
        // AppPrefs.mClass.
        sendForegroundNotification(getBaseContext().getString(R.string.app_name),
                getBaseContext().getString(R.string.app_name),
                getBaseContext().getString(R.string.str_return_app),
                1);

        // Updates are requested only when fine-location permission has been granted. Without it
        // the service keeps running, but LastLocation and MY_LAT/MY_LON are never filled, so
        // sendLocations sends nothing.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager != null) {
                // A minimum time of 0 and a minimum distance of 1 m mean every movement of at
                // least one metre is delivered to onLocationChanged on the main thread.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, this);
                mLocationManager.addGpsStatusListener(gpsListener);
            }
        }
        // If the system kills the service, START_REDELIVER_INTENT makes it restart and receive the
        // last start intent again, which runs onCreate and this method again.
        return START_REDELIVER_INTENT;
    }

    private void startService() {
        // Drops any earlier location and status registrations before fetching the system
        // LocationManager, so a second call does not leave the old manager delivering to this
        // listener.
        LogCat.v("[SRV] - startService");
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager.removeGpsStatusListener(gpsListener);
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    private final GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
        // FIRST_FIX and SATELLITE_STATUS both set the isGPSFix flag to true, while STARTED and
        // STOPPED are only logged. A satellite-status event sets the flag even when no satellite
        // is in use, which is why isGpsEnabled also checks the satellite count.
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    System.out.println("GPS_EVENT_FIRST_FIX");
                    setGpsFixState(true);
                    break;

                case GpsStatus.GPS_EVENT_STARTED:
                    System.out.println("GPS_EVENT_STARTED");
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    System.out.println("GPS_EVENT_STOPPED");
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    System.out.println("GPS_EVENT_SATELLITE_STATUS");
                    setGpsFixState(true);
                    break;
            }
        }
    };

    @Override
    public void onProviderDisabled(String provider) {
        LogCat.v(":::: onProviderDisabled: " + provider);
        // Zero coordinates act as a "no position" marker. sendLocations sends nothing while either
        // coordinate is exactly 0, and sendAskBonusOrder would measure from latitude 0, longitude
        // 0.
        isGPSFix = false;
        try {
            AppPrefs.MY_LAT = 0;
            AppPrefs.MY_LON = 0;
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogCat.v(":::: onProviderEnabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LogCat.v(":::: onStatusChanged: " + provider);
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Both branches store the location and round each coordinate to 5 decimal places for the
        // shared AppPrefs fields. Rounding to 5 places keeps about 1.1 m of precision in latitude,
        // since 0.00001 degree of latitude is roughly 1.1 m.
        if (location == null) return;
        if (isGPSFix) {
            LastLocation = location;

            AppPrefs.MY_LAT = AppPrefs.round(location.getLatitude(),5);
            AppPrefs.MY_LON = AppPrefs.round(location.getLongitude(),5);
        }else{
            LastLocation = location;

            AppPrefs.MY_LAT = AppPrefs.round(location.getLatitude(),5);
            AppPrefs.MY_LON = AppPrefs.round(location.getLongitude(),5);
        }
        LogCat.v("::: toString: " + location.toString());
        LogCat.v("::: getProvider: " + location.getProvider());
        LogCat.v("::: getAccuracy: " + location.getAccuracy());
        LogCat.v("::: getTime: " + location.getTime());

        try {
            LogCat.v("[LOCK MOCK] " + AppPrefs.CITIES_REGIONS.getNameByID(AppPrefs.getCityID()) + " " + AppPrefs.CITIES_REGIONS.getBlockGeoByID(AppPrefs.getCityID()));
            // A location counts as simulated when its toString text contains "mock" and the
            // current city's block-geo setting from CITIES_REGIONS is "1". If no city is loaded,
            // the resulting exception is caught below after the position has already been stored.
            if ((location.toString().indexOf("mock") != -1) && (AppPrefs.CITIES_REGIONS.getBlockGeoByID(AppPrefs.getCityID()).equals("1"))){
                AppPrefs.fakeGPS = true;
                if(Main.mainHandler != null){
                    // Message what=9 with obj true tells the main screen, if its handler exists,
                    // that a simulated position was seen.
                    Message message = Main.mainHandler.obtainMessage(9, 0, 0, true);
                    Main.mainHandler.sendMessage(message);
                }
                LogCat.v("[LOCK MOCK] \nMOCK_REPORT_TIMER: " + AppPrefs.MOCK_REPORT_TIMER + "\ncurrentTimeMillis: " + System.currentTimeMillis() + "\n" + (System.currentTimeMillis() - AppPrefs.MOCK_REPORT_TIMER) + " >= 300000");
                // Throttles the server report to one every 300000 ms, which is 5 minutes. With the
                // last report at time t, a simulated location at t+200 s gives 200000, which is
                // not above the limit, so nothing is sent.
                if ((System.currentTimeMillis() - AppPrefs.MOCK_REPORT_TIMER) > 300000L){
                    final String mock_data = location.toString();
                    // The timer is stamped before the report thread starts, so further simulated
                    // updates inside the window are suppressed even if the send fails.
                    AppPrefs.MOCK_REPORT_TIMER = System.currentTimeMillis();
                    // The report goes out on its own thread because sendGadget is called from the
                    // main-thread location callback. Its failure is only logged.
                    Thread locationThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                AppPrefs.sendGadget(getApplicationContext(), "! Поддельное местоположение " + mock_data);
                            } catch (Exception e) {
                                LogCat.v(e.toString());
                            }
                        }
                    });
                    locationThread.start();
                    LogCat.v("::: !!! Поддельное местоположение");
                }
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
    }

    public boolean isProviderEnabled() {
        // Returns false until startService has fetched the manager. After that it reports whether
        // the GPS provider is switched on, which is separate from whether the device has a
        // position.
        if (mLocationManager != null)
            return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        else return false;
    }

    public static boolean isServiceStarted(Context applicationContext) {
        // Scans the running-service list for this class name. It does not touch any instance and
        // works from any Context.
        ActivityManager manager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GpsTaxiService.class.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    private void startTickTimer() {
        // Starts the tick thread (every 1 s), state (8 s), messages (10 s), completed orders (4
        // s), session (20 s), bonus (20 s), location (9 s), the first socket connection, the
        // socket and ether thread (1 s), and chat (AppPrefs.UPDATE_CHAT_TIMEOUT). All are daemon
        // threads and leave their loops once AppPrefs.FLAG_EXIT is true.
        LogCat.v("[SOC] startTickTimer");

        Thread cooldownTimer = new Thread(new Runnable() {
            public void run() {
                // true while the forecast notification (id 2) is shown
                boolean notyficated = false;
                try {
                    while (true){
                        // On exit the tick thread calls onDestroy directly from this background
                        // thread and then leaves its loop. The other threads stop at their own
                        // next FLAG_EXIT check.
                        if (AppPrefs.FLAG_EXIT){
                            onDestroy();
                            break;
                        }
                        if (Order != null) LogCat.v("ORDER NOT NULL: " + Order.toString());
                        else LogCat.v("ORDER == NULL");
                        // Feeds the metered order the current position once per second, but only
                        // when both an order and a location exist.
                        if (Order != null && LastLocation != null) {
                            Order.report(LastLocation);
                        }
                        try {
                            if (Order == null) {
                                String ownedOrder = AppPrefs.etherOrders.getOwnedOrder();
                                // The forecast notification needs all of these: no metered order,
                                // a non-empty owned order, no visible activity, no "БОРДЮР" in the
                                // owned-order text, and the owned order number present in
                                // getMyOrders.
                                if (!ownedOrder.equals("") && !MyApp.isActivityVisible() && (ownedOrder.indexOf("БОРДЮР") == -1) && (AppPrefs.etherOrders.getMyOrders().contains(AppPrefs.etherOrders.getOwnedOrderNumber()))){
                                    // The notyficated flag posts notification 2 once per episode.
                                    // It is cancelled only when the conditions stop holding while
                                    // the app is hidden. If the app becomes visible first, the
                                    // flag stays set and the notification is not posted again.
                                    if (!notyficated) {
                                        // AppPrefs.mClass must be set before sendNotification
                                        // reads it to build the tap intent, so tapping this
                                        // notification opens MyOrder.
                                        AppPrefs.mClass = MyOrder.class;
                                        sendNotification(getString(R.string.prognoz_time_title), getString(R.string.prognoz_time_title), ownedOrder, 2);
                                    }
                                    notyficated = true;
                                } else{
                                    if (notyficated && !MyApp.isActivityVisible()){
                                        notificationManager.cancel(2);
                                        notyficated = false;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogCat.v(e.toString());
                        }
                        try {
                            // A stored transfer order is announced once. After notification 3 is
                            // posted, the order's status is changed to "trans_respond_confirm", so
                            // it is no longer under "trans_notify". While the app is visible,
                            // nothing is posted and the status stays unchanged.
                            String _tr_id = AppPrefs.getTransOrder(getApplicationContext(), "trans_notify");
                            if (!_tr_id.equals("") && !MyApp.isActivityVisible()){
                                sendNotification(getString(R.string.order_trans), getString(R.string.order_trans), AppPrefs.getAddressByNumber(_tr_id), 3);
                                AppPrefs.changeOrderStatus(getApplicationContext(),"trans_respond_confirm", _tr_id);
                            }
                        } catch (Exception e) {
                            LogCat.v(e.toString());
                        }
                        // An interrupt during this sleep reaches the outer catch and ends the tick
                        // thread for good.
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
        });
        cooldownTimer.setDaemon(true);
        cooldownTimer.start();
        getStateThread();
        getMessageThread();
        sendOrderCompleteThread();
        sendOnlineOldMapThread();
        sendAskBonusThread();
        sendLocationThread();
        // Creates the first socket client right away. From then on driverDataThread checks it
        // every second and rebuilds it when needed.
        runSocket();
        Thread driverDataThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true){
                        if (AppPrefs.FLAG_EXIT) break;
                        // The order matters: tryToSocketConnect checks the link and sends pings or
                        // reconnects first, then updateEther hands all queued messages to the
                        // ether. Both run on this single thread.
                        tryToSocketConnect();
                        updateEther();
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
        });
        driverDataThread.setDaemon(true);
        driverDataThread.start();
        getChatThread();
    }

    public void getActiveOrder() {
        // Sends the first stored "active" order over the socket with the UUID, app version and a
        // key that is the MD5 of a fixed prefix plus the UUID. With no active orders, get(0)
        // throws and only the log entry is written. A null client fails the same way.
        ArrayList<String> _acOrder = AppPrefs.getOrderByStatus(getApplicationContext(),"active");
        LogCat.v("[mWebSocket] active_order: " + _acOrder.toString());
        JSONObject obj = new JSONObject();
        try {
            obj.put("uuid", AppPrefs.getUUID(getApplicationContext()));
            obj.put("order", _acOrder.get(0));
            obj.put("version", MyApp.getAppVersion());
            obj.put("key", AppPrefs.MD5("WS_KEY_SALT_PLACEHOLDER"+ AppPrefs.getUUID(getApplicationContext())));
            LogCat.v("[mWebSocket] send active order: " + _acOrder.get(0));
            mWebSocketClient.send(obj.toString());
        } catch (Exception e) {
            LogCat.v("[mWebSocket] " + e.toString());
        }
    }

    private void getStateThread() {
        Thread eternalThread = new Thread(new Runnable() {
            public void run() {
                while (!AppPrefs.FLAG_EXIT) {
                    LogCat.v("[T^] GET STATE THREAD");
                    try {
                        // After each state poll, message what=3 goes to the PayCard handler, if
                        // one exists, so that screen can refresh from the new values. A failing
                        // poll skips this but not the 8 s sleep.
                        getState();
                        if (PayCard.payHandler != null){
                            PayCard.payHandler.sendMessage(PayCard.payHandler.obtainMessage(3, 0, 0, null));
                        }
                    } catch (Exception e) {
                        LogCat.v("[T^] GET STATE THREAD: " + e.toString());
                    }
                    try {
                        Thread.sleep(8000);
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }
            }
        });
        eternalThread.setDaemon(true);
        eternalThread.start();
    }

    private void getChatThread() {
        Thread eternalThread = new Thread(new Runnable() {
            public void run() {
                while (!AppPrefs.FLAG_EXIT) {
                    LogCat.v("[CHAT] GET CHAT THREAD");
                    try {
                        // Each cycle fetches new chat rows with push enabled, then retries every
                        // locally queued message not yet acknowledged by the server.
                        getChat(true);
                        resendingChatMessage();
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                    try {
                        Thread.sleep(AppPrefs.UPDATE_CHAT_TIMEOUT);
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }
            }
        });
        eternalThread.setDaemon(true);
        eternalThread.start();
    }

    private void sendOnlineOldMapThread(){
        Thread eternalThread = new Thread(new Runnable() {
            public void run() {
                while (!AppPrefs.FLAG_EXIT) {
                    LogCat.v("[T^] SEND ONLINE OLD MAP THREAD");
                    try {
                        // Repeats the single-device session check every 20 s. The boolean it
                        // returns is ignored here, because a conflict is reported by broadcast
                        // instead.
                        sendOnlineOldMap();
                    } catch (Exception e) {
                        LogCat.v("[T^] SEND ONLINE OLD MAP THREAD: " + e.toString());
                    }
                    try {
                        Thread.sleep(20000);
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }
            }
        });
        eternalThread.setDaemon(true);
        eternalThread.start();
    }

    private void sendAskBonusThread(){
        Thread eternalThread = new Thread(new Runnable() {
            public void run() {
                while (!AppPrefs.FLAG_EXIT) {
                    LogCat.v("[ABO] SEND ASK BONUS THREAD");
                    try {
                        // Every 20 s, asks the server about the order returned by
                        // getOrderAskBonus, if there is one.
                        sendAskBonusOrder();
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                    try {
                        Thread.sleep(20000);
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }
            }
        });
        eternalThread.setDaemon(true);
        eternalThread.start();
    }

    private void sendOrderCompleteThread(){
        Thread eternalThread = new Thread(new Runnable() {
            public void run() {
                while (!AppPrefs.FLAG_EXIT) {
                    LogCat.v("[T^] SEND ORDER COMPLETE THREAD");
                    try {
                        // Every 4 s, tries to upload the first stored order marked "completed".
                        // That order keeps being retried until the server answer lets
                        // sendOrderCompleted mark it closed.
                        sendOrderCompleted();
                    } catch (Exception e) {
                        LogCat.v("[T^] SEND ORDER COMPLETE THREAD: " + e.toString());
                    }
                    try {
                        Thread.sleep(4000);
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }
            }
        });
        eternalThread.setDaemon(true);
        eternalThread.start();
    }

    private void sendLocationThread(){
        final Handler sendLocationHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
            }
        };
        Thread eternalThread = new Thread(new Runnable() {
            public void run() {
                while (!AppPrefs.FLAG_EXIT) {
                    LogCat.v("[T^] SEND LOCATION THREAD");
                    try {
                        // Every 9 s, posts position, order number, meter values and the driver
                        // state code to the track endpoint.
                        sendLocations();
                    } catch (Exception e) {
                        LogCat.v("[T^] SEND LOCATION THREAD: " + e.toString());
                    }
                    try {
                        Thread.sleep(9000);
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }
            }
        });
        eternalThread.setDaemon(true);
        eternalThread.start();
    }

    private void sendJournalThread() {
        // Reads the whole journal and uploads it on a one-shot daemon thread. The "покажи журнал"
        // server message in getMessage starts it.
        Thread journalThread = new Thread(new Runnable() {
            public void run() {
                sendJournal(getJournal());
            }
        });
        journalThread.setDaemon(true);
        journalThread.start();
    }

    private String getJournal() {
        String value = "";
        Cursor cursor;

        try {
            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
            // Rows come newest first by _id, and each becomes "time ; content" followed by a
            // newline. An empty table or any database error returns "", which sendJournal treats
            // as nothing to send.
            cursor = db.query("journal", new String[]{"_id", "time", "content"}, null, null, null, null, "_id" + " desc");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        value += cursor.getString(cursor.getColumnIndex("time")) + " ; " + cursor.getString(cursor.getColumnIndex("content")) + "\n";
                    } while (cursor.moveToNext());
                    LogCat.v("[JR] : " + value);
                }
                cursor.close();
            }

        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        return value;
    }

    private boolean sendJournal(String _journal) {
        LogCat.v("_journal: " + _journal);
        // Returns true on every path: an empty journal (nothing is posted), success, and network
        // failure. The response body is only logged.
        if (_journal.equals("")) return true;
        Map<String, String> dataToSend = new HashMap<String, String>();
        dataToSend.put("driver_id", AppPrefs.getDriverID());
        dataToSend.put("log", _journal);
        // The driver id and the full journal text are form-encoded into one POST body for the logs
        // endpoint.
        String encodedData = AppPrefs.getEncodedData(dataToSend);
        String response = "";

        try {
            URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, AppPrefs.LOGS_URL));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            //write parameters
            wr.write(encodedData);
            wr.flush();

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            while ((response = reader.readLine()) != null) {
                sb.append(response + "\n");
            }
            response = sb.toString();

            LogCat.v("[JR] response: " + response);
            return true;

        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        return true;
    }

    private void getMessageThread(){
        Thread eternalThread = new Thread(new Runnable() {
            public void run() {
                while (!AppPrefs.FLAG_EXIT) {
                    LogCat.v("[T^] GET MESSAGE THREAD");
                    killProcess.sendEmptyMessage(0);
                    // Two or more rejected orders, or a false result from limitRejectedOrders,
                    // switch off both general and region auto-respond. The check repeats every 10
                    // s, so auto-respond is turned off again on each cycle while the condition
                    // holds.
                    if (AppPrefs.etherOrders.getRejectedOrdersCount() >= 2 || !AppPrefs.limitRejectedOrders(getApplicationContext())) {
                        AppPrefs.offAutorespond(getApplicationContext());
                        AppPrefs.offRegionsAutorespond(getApplicationContext());
                    }
                    try {
                        LogCat.v("[MSG] AppPrefs.getMsgs(): " + AppPrefs.getMsgs() + " AppPrefs.statusDriver: " + AppPrefs.statusDriver);
                        // Messages are fetched when the MSGS counter is a non-zero number.
                        // Otherwise they are still fetched while the driver status is blue, orange
                        // or green, so only other statuses with a zero or empty counter skip the
                        // fetch.
                        if (!AppPrefs.getMsgs().equals("0") && !AppPrefs.getMsgs().equals("") && AppPrefs.isDigit(AppPrefs.getMsgs())){
                            getMessage();
                        } else {
                            if (AppPrefs.statusDriver.equals("blue") || AppPrefs.statusDriver.equals("orange") || AppPrefs.statusDriver.equals("green")) {
                                getMessage();
                            }
                        }
                        // Once the journal holds messages not yet notified, an empty system alert
                        // is queued to the main thread through alertHandler.
                        if (getNotifyMessages(true)) {
                            alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, ""));
                        }
                    } catch (Exception e) {
                        LogCat.v("[T^] GET MESSAGE THREAD: " + e.toString());
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }
            }
        });
        eternalThread.setDaemon(true);
        eternalThread.start();
    }

    /**
     * Created in a field initializer on the thread that constructs the service, which is the main
     * thread. Background threads post to it, so showSystemAlert runs on the main looper with
     * msg.obj as the text.
     */
    final Handler alertHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                AppPrefs.showSystemAlert(getApplicationContext(),(String) msg.obj);
            } catch (Exception e) {
                LogCat.v(e.toString());
            }
        }
    };

    /**
     * Runs on the main looper. requestOrderBonus posts to it only after the server answers "ok",
     * and it then records the bonus request through AppPrefs.setAskOrderBonus.
     */
    final Handler askBonusHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                AppPrefs.setAskOrderBonus(getApplicationContext());
            } catch (Exception e) {
                LogCat.v(e.toString());
            }
        }
    };

    final Handler killProcess = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
        }
    };

    private void killOtherApp(){
        String[] processKill = AppPrefs.listKonkurentesNotif.split(",");
        if (processKill.length > 0){
            LogCat.v("[KA] " + AppPrefs.listKonkurentesNotif);
            ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processList = mActivityManager.getRunningAppProcesses();
            for (int x = 0; x < processList.size(); x++) {
                for (int y = 0; y < processKill.length; y++){
                    if (processKill[y].length() > 3){
                        if (processList.get(x).processName.equals(processKill[y])) {
                            Intent startMain = new Intent();
                            startMain.setClass(getApplicationContext(), Main.class);
                            startMain.setAction(Intent.ACTION_MAIN);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                            mActivityManager.killBackgroundProcesses(processKill[y]);
                            LogCat.v("[KA] " + processKill[y] + " be killed");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes and clears the socket, and cancels all notifications only when a client existed.
        // It also removes the location registrations and stops the metered order. The polling
        // threads are not stopped here, because they end only through AppPrefs.FLAG_EXIT.
        super.onDestroy();
        LogCat.v("[SOC] onDestroy");
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient = null;
            notificationManager.cancelAll();
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager.removeGpsStatusListener(gpsListener);
        }
        if (Order != null) {
            Order.stop();
        }
        // The try matters because onDestroy can run twice, once from the tick thread and once from
        // the system. The second unregisterReceiver throws IllegalArgumentException, which is only
        // logged.
        try {
            unregisterReceiver(gpsFixChangeReceiver);
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Every bind returns the same LocalBinder, so in-process clients get direct access to this
        // instance.
        return mBinder; }

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * The binder hands out the service object itself, which only works for clients in the same
         * process. getService is package-private.
         */
        GpsTaxiService getService() {
            return GpsTaxiService.this;
        }
    }

    //*************************************************** Notification

    public void sendForegroundNotification(String ticker, String title, String text, int id) {
        // Always posts under id 1 through startForeground, whatever id is passed. The id only
        // decides whether the notification is ongoing (1 or less) or dismissible (more than 1).
        // AppPrefs.mClass must not be null, because its name is logged first and it becomes the
        // activity opened on tap.
        LogCat.v("[NTF] AppPrefs.mClass " + AppPrefs.mClass.getName());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "taxi_994");
        Intent notificationIntent = new Intent(getApplicationContext(), AppPrefs.mClass);
        // Tapping starts AppPrefs.mClass in a fresh task. CLEAR_TASK together with NEW_TASK
        // removes the activities already in that task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means that a later notification aimed at the
        // same activity class updates the existing PendingIntent rather than creating a second
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // On Android O and later the priority comes from the "taxi_994" channel, which is created
        // on every call with high importance, lights and vibration. Earlier versions have no
        // channels, so the else branch sets DEFAULT_ALL and maximum priority on the builder
        // itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("taxi_994", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setSmallIcon(R.drawable.status)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle(mBuilder).bigText(text))
                    .setContentText(text);
            if (id > 1) {
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
            } else{
                mBuilder.setOngoing(true);
                mBuilder.setAutoCancel(true);
            }
            LogCat.v("notyf_id: 1");

            // Startup calls this with id 1, so calling startForeground again with id 1 replaces
            // the current foreground notification instead of adding another.
            startForeground(1, mBuilder.build());
        }else{
            mBuilder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.status)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle(mBuilder).bigText(text))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            if (id > 1) {
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
            } else{
                mBuilder.setOngoing(true);
                mBuilder.setAutoCancel(true);
            }

            startForeground(1, mBuilder.build());
        }
    }

    public void sendNotification(String ticker, String title, String text, int id) {
        LogCat.v("[NTF] AppPrefs.mClass " + AppPrefs.mClass.getName() + " Text: " + title + " " + text);
        NotificationCompat.Builder mBuilder;

        // Ids above 1 are recorded for cancelNotification. Any id of 1 or less becomes 1, so
        // sendNotification(…, 0) replaces the content of the foreground notification. Posting
        // again with an existing id replaces that notification.
        if (id > 1) notifyID.add(id);
        else id = 1;
        // Uses its own "taxi_1544" channel, separate from the foreground channel, so the two can
        // be set differently in system settings. The tap target is read from AppPrefs.mClass at
        // call time.
        mBuilder = new NotificationCompat.Builder(this, "taxi_1544");
        Intent notificationIntent = new Intent(getApplicationContext(), AppPrefs.mClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("taxi_1544", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setSmallIcon(R.drawable.status)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle(mBuilder).bigText(text))
                    .setContentText(text);
            if (id > 1) {
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
            } else{
                mBuilder.setOngoing(true);
                mBuilder.setAutoCancel(true);
            }
            LogCat.v("notyf_id: " + id);

            // getMessage uses the server's message ID and getNotifyMessages uses the journal _id
            // as the notification id, so different messages stack. Chat and transfer notices share
            // id 3, so one replaces the other.
            notificationManager.notify(id, mBuilder.build());
        }else{
            mBuilder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.status)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle(mBuilder).bigText(text))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            if (id > 1) {
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
            } else{
                mBuilder.setOngoing(true);
                mBuilder.setAutoCancel(true);
            }

            notificationManager.notify(id, mBuilder.build());
        }
    }

    public void cancelNotification(){
        LogCat.v("cancelNotification");
        // Cancels every recorded id above 1 and empties the list, so the foreground notification 1
        // stays. A duplicate entry just cancels the same notification twice.
        for (int i=0;i<notifyID.size();i++){
            if (notifyID.get(i) > 1) notificationManager.cancel(notifyID.get(i));
        }
        notifyID.clear();
    }

    // great-circle (haversine) distance in meters
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // Taking the absolute value of the differences does not change the result, because sin² is
        // even. atan2(√a, √(1−a))·2 is the haversine central angle, and it is multiplied by an
        // Earth radius of 6371 km converted to metres. For two points 0.01° apart in latitude,
        // dLat = 0.00017453 rad, and the result is about 1112 m.
        double dLat = Math.toRadians(Math.abs(lat1 - lat2));
        double dLon = Math.toRadians(Math.abs(lon1 - lon2));
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin(dLat / 2.0), 2.0)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(dLon / 2.0), 2.0);
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 2.0 * 6371.0 * 1000.0;
    }

    //***************************** WebSocket

    private void tryToSocketConnect() {
        // Runs every second on driverDataThread. It first sends what=6 to the main and MyOrder
        // handlers, if present, with true when something arrived within the last 25 s and false
        // otherwise. The UI indicator and the reconnect logic therefore use the same 25 s
        // threshold.
        if (AppPrefs.FLAG_EXIT) return;
        LogCat.v("[SOC] tryToSocketConnect");
        if (System.currentTimeMillis()- lastSocetMessage > 25000L){
            if (Main.mainHandler != null){
                Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(6, 0, 0, false));
            }
            if (MyOrder.myOrderHandler != null){
                MyOrder.myOrderHandler.sendMessage(MyOrder.myOrderHandler.obtainMessage(6, 0, 0, false));
            }
        }else{
            if (Main.mainHandler != null) {
                Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(6, 0, 0, true));
            }
            if (MyOrder.myOrderHandler != null){
                MyOrder.myOrderHandler.sendMessage(MyOrder.myOrderHandler.obtainMessage(6, 0, 0, true));
            }
        }
        // While the link is marked down, the action depends on the client state. A CONNECTING,
        // OPEN or CLOSED client leads to runSocket building a new one, and a CLOSING client is
        // left alone. With no client at all, nothing happens here. IS_CONNECTED becomes true again
        // only through onOpen, so this repeats every second until a connection opens.
        if (!IS_CONNECTED) {
            LogCat.v("[SOC] IS_CONNECTED: " + IS_CONNECTED + " mWebSocketClient: " + mWebSocketClient);
            if ((mWebSocketClient != null) && (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.CONNECTING)) {
                    try {
                        LogCat.v("[SOC] getReadyState = CONNECTING");
                        mWebSocketClient.connect();
                        runSocket();
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
            }
            if ((mWebSocketClient != null) && (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN)) {
                try {
                    LogCat.v("[SOC] getReadyState = OPEN");
                    runSocket();
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
            if ((mWebSocketClient != null) && (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.CLOSING)) {
                try {
                    LogCat.v("[SOC] getReadyState = CLOSING");
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
            if ((mWebSocketClient != null) && (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.CLOSED)){
                try {
                    LogCat.v("[SOC] getReadyState = CLOSED");
                    runSocket();
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
        } else {
            // While the link is marked up, a silence of 15 to 25 s sends a ping JSON carrying the
            // UUID on each tick, about ten pings in that window. After more than 25 s the link is
            // marked down. Example: 18 s of silence sends a ping, and 26 s marks it down so the
            // next tick reconnects.
            if (System.currentTimeMillis() - lastSocetMessage > 15000L){
                if (System.currentTimeMillis() - lastSocetMessage > 25000L){
                        LogCat.v("[SOC] 25000 IS_CONNECTED = false");IS_CONNECTED = false;
                        LogCat.v("[SOC] 25000 IS_CLOSED = true");
                }else{
                    try {
                        LogCat.v("[SOC] 15000 IS_CONNECTED = true");
                        try {
                            LogCat.v("[SOC] send = ping");
                            JSONObject obj = new JSONObject();
                            obj.put("ping", AppPrefs.getUUID(getApplicationContext()));
                            // Any incoming message resets the silence timer, so a server reply to
                            // a ping keeps the link marked up. If the client is missing or not
                            // open, the send throws and the exception is only logged.
                            mWebSocketClient.send(obj.toString());
                        } catch (JSONException e) {
                            LogCat.v("JSON" + e.toString());
                        }
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }
            }
        }
    }

    private void runSocket() {
        // Runs on a new thread each time. If the socket address cannot be parsed, the method
        // returns and keeps the old client. Otherwise it closes and drops the old client, builds a
        // new one, and calls connect, which in this library returns at once and completes on the
        // client's own thread.
        new Thread(new Runnable() {
            public void run() {
                LogCat.v("[SOC] ***runSocket***");
                URI uri;
                try {
                    uri = new URI(AppPrefs.toServer(GpsTaxiService.this, AppPrefs.SOCET_URL));
                } catch (URISyntaxException e) {
                    LogCat.v(e.toString());
                    return;
                }
                if (mWebSocketClient != null) {
                    mWebSocketClient.close();
                    mWebSocketClient = null;
                }
                mWebSocketClient = new WebSocketClient(uri) {
                    @Override
                    public void onOpen(ServerHandshake serverHandshake) {
                        LogCat.v("[SOC] mWebSocketClient Opened");
                        // The greeting carries the UUID, orders "1", the app version and the MD5
                        // key. The link is marked up and the silence timer reset only after the
                        // greeting has been built and sent. A JSON failure leaves IS_CONNECTED
                        // unchanged.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("uuid", AppPrefs.getUUID(getApplicationContext()));
                            obj.put("orders", "1");
                            obj.put("version", MyApp.getAppVersion());
                            obj.put("key", AppPrefs.MD5("WS_KEY_SALT_PLACEHOLDER"+ AppPrefs.getUUID(getApplicationContext())));
                            mWebSocketClient.send(obj.toString());
                            lastSocetMessage = System.currentTimeMillis();
                            IS_CONNECTED = true;
                            IS_CLOSED = false;
                        } catch (JSONException e) {
                            LogCat.v("JSON" + e.toString());
                        }
                    }

                    @Override
                    public void onMessage(final String s) {
                        // Stores the raw text unparsed for updateEther. Every message, a ping
                        // reply included, counts as a sign of life for tryToSocketConnect.
                        mWebSocketData.add(s);
                        lastSocetMessage = System.currentTimeMillis();
                        LogCat.v("[SOC-MSG][TA] message: " + s);
                    }

                    @Override
                    public void onClose(int i, String s, boolean b) {
                        LogCat.v("[SOC] exit code " + i + " additional info: " + s + " b " + b);
                        // Marks the link down, so the next tick of tryToSocketConnect sees the
                        // CLOSED state and calls runSocket.
                        IS_CONNECTED = false;
                        IS_CLOSED = true;
                    }

                    @Override
                    public void onError(Exception e) {
                        LogCat.v("[SOC] " + e.getMessage());
                    }
                };
                mWebSocketClient.connect();
            }
        }).start();
    }

    private void updateEther() {
        String value;
        // Drains the queue oldest first. remove(value) deletes the first equal element, which is
        // index 0 itself, so duplicate messages are each processed once and in order.
        while(mWebSocketData.size() > 0){
            value = mWebSocketData.get(0);
            AppPrefs.etherOrders.updateItems(value);
            mWebSocketData.remove(value);
        }
    }

    //********************API
    private String getState()
    {
        // Reads the body line by line without separators and parses it as JSON. All 15 fields go
        // to AppPrefs.setState in this fixed order. If any key is missing, getString throws before
        // setState runs, so none of the values are updated. The raw body is returned, or "" when
        // the request fails.
        String result="";
        try {
            String surl=AppPrefs.GET_STATE+AppPrefs.UUID_KEY;
            URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, surl));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setReadTimeout(AppPrefs.READ_TIMEOUT);
            con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            result = response.toString();
            LogCat.v("getState response " + result);
            try {
                JSONObject value = new JSONObject(result);
                LogCat.v("[^GET STATE^]: " + result);
                AppPrefs.setState(value.getString("ST_LOCK").toString(),
                        value.getString("ST_LIMIT").toString(),
                        value.getString("ST_QUE").toString(),
                        value.getString("BALANCE").toString(),
                        value.getString("ST_TRANS").toString(),
                        value.getString("PRICE").toString(),
                        value.getString("ST_HORIN").toString(),
                        value.getString("MSGS").toString(),
                        value.getString("BONUS_COUNT").toString(),
                        value.getString("ST_GRAPH").toString(),
                        value.getString("PLAN").toString(),
                        value.getString("RATING").toString(),
                        value.getString("NOW").toString(),
                        value.getString("CANTEEN").toString(),
                        value.getString("CANTEEN_D").toString());
            } catch (JSONException e) {
                LogCat.v(e.toString());
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        return result;
    }

    public void getChat(boolean showPush) {
        try {
            // Chat is polled only for a numeric activeOrderNum whose ether source is "(интернет)".
            // Any other order, no order at all, or a lookup error returns before a request is
            // made.
            if (AppPrefs.activeOrderNum.equals("") || !AppPrefs.isDigit(AppPrefs.activeOrderNum)) {
                LogCat.v("[CHAT] Нет активного заказа.");
                return;
            } else {
                if (!AppPrefs.etherOrders.getSourseByOrderNumbet(AppPrefs.activeOrderNum).equals("(интернет)")) {
                    LogCat.v("[CHAT] Нет активного заказа (интернет).\n" + AppPrefs.etherOrders.getSourse(AppPrefs.getOrderID(getApplicationContext(), AppPrefs.activeOrderNum)));
                    return;
                }
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
            LogCat.v("[CHAT] ERROR! активного заказа.");
            return;
        }

        LogCat.v("[CHAT] activeOrderNum: " + AppPrefs.activeOrderNum);
        String result = "";
        try {
            // The order number and UUID are placed straight into the query string of a GET to the
            // chat endpoint, with request=get_chat.
            String surl = AppPrefs.CHAT_API + "?xuuid=" + AppPrefs.UUID_KEY + "&xorder=" + AppPrefs.activeOrderNum + "&request=get_chat";
            LogCat.v("[CHAT] url: " + surl);
            URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, surl));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setReadTimeout(AppPrefs.READ_TIMEOUT);
            con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            result = response.toString();
            LogCat.v("[CHAT] response: " + result);
            try {
                JSONObject value = new JSONObject(result);
                if (value.getString("RESULT").equals("ok")) {
                    JSONArray jArray = value.getJSONArray("ROWS");
                    LogCat.v("[CHAT] jArray size: " + jArray.length());
                    JSONObject row;
                    for (int i = 0; i < jArray.length(); i++) {
                        row = new JSONObject(jArray.getString(i));
                        // A row whose YTEXT is "CHAT_ENABLE" switches chat on and is not stored as
                        // a message. Every other row goes to chatOrder.addItem. A journal entry
                        // and a notification follow only when addItem returns true and showPush is
                        // set.
                        if (row.getString("YTEXT").equals("CHAT_ENABLE")){
                            AppPrefs.chatOrder.setChatEnable(true);
                        } else {
                            if (AppPrefs.chatOrder.addItem(row.getString("YID"), row.getString("YDATE"), row.getString("YSELF"), row.getString("YTEXT"), row.getString("YSTAMP"))){
                                if (showPush) {
                                    AppPrefs.addItemJournal(getApplicationContext(), "chat", row.getString("YTEXT"),"");
                                    // A notification with id 3 is posted only while no activity is
                                    // visible. A visible chat screen is expected to show the
                                    // message itself.
                                    if (!MyApp.isActivityVisible())
                                        sendNotification("Сообщение от клиента", "Сообщение от клиента", row.getString("YTEXT"),3);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                LogCat.v(e.toString());
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
    }

    public void resendingChatMessage(){
        // Goes through every local chat item and posts again those whose YID is still "not_sent".
        // Each post is a blocking request on the chat thread.
        if (AppPrefs.chatOrder == null) return;
        for (int i = 0; i < AppPrefs.chatOrder.getSize(); i++){
            if (AppPrefs.chatOrder.getYID(i).equals("not_sent")){
                sentChatMessage(AppPrefs.chatOrder.getYTEXT(i), AppPrefs.chatOrder.getYSTAMP(i));
            }
        }
    }

    public void sentChatMessage(String _text, String _stamp){
        try {
            // Uses the current activeOrderNum at send time, not the order that was active when the
            // message was written. The stamp identifies the message: on RESULT "ok",
            // setSending(_stamp) updates that item. Any failure leaves it as it was, ready for the
            // next retry cycle.
            Map<String, String> dataToSend = new HashMap<String, String>();
            dataToSend.put("request", "set_chat");
            dataToSend.put("xuuid", AppPrefs.getUUID(getApplicationContext()));
            dataToSend.put("xorder", AppPrefs.activeOrderNum);
            dataToSend.put("xtext", _text);
            dataToSend.put("xstamp", _stamp);
            String encodedData = AppPrefs.getEncodedData(dataToSend);
            String response = "";
            URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, AppPrefs.CHAT_API));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            //write parameters
            wr.write(encodedData);
            wr.flush();
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            while ((response = reader.readLine()) != null) {
                sb.append(response + "\n");
            }
            response = sb.toString();
            LogCat.v("[CHAT] response: " + response);
            try {
                JSONObject value = new JSONObject(response);
                if (value.getString("RESULT").equals("ok"))
                    AppPrefs.chatOrder.setSending(_stamp);
            } catch (Exception e) {
                LogCat.v(e.toString());
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
    }

    private String sendLocations() {
        String valueReturn = "";
        // Nothing is sent while either coordinate is exactly 0, either before the first location
        // or after onProviderDisabled, and "" is returned.
        if ((AppPrefs.MY_LAT != 0) && (AppPrefs.MY_LON != 0)) {
            String activeOrderNum, valueTariff, valueMetersLen, valueWitMin, valueSum, stateDriver;
            String xdriver = AppPrefs.getDriverID();
            ArrayList<String> arrOrders = AppPrefs.getOrderByStatus(getBaseContext(), "running");
            String xlat = String.valueOf(AppPrefs.round(AppPrefs.MY_LAT,5));
            String xlon = String.valueOf(AppPrefs.round(AppPrefs.MY_LON,5));
            if (AppPrefs.statusDriver.equals("green")){
                // Green status lasting more than 1000·60·30 = 1,800,000 ms (30 minutes) since
                // AppPrefs.lastResponse falls back to grey, which maps to state code 0 below.
                if ((System.currentTimeMillis() - AppPrefs.lastResponse) > (1000 * 60 * 30)) AppPrefs.statusDriver = "grey"; // если зеленый дольше 30м, становиться серым
            }

            activeOrderNum = AppPrefs.activeOrderNum;
            // Any stored "running" order wins. The first one's number is sent, or "0" if blank,
            // and the driver status is forced to black, so the code is 4.
            if (arrOrders.size() > 0) {
                if (arrOrders.get(0).equals("")) {
                    activeOrderNum = "0";
                } else {
                    activeOrderNum = arrOrders.get(0);
                }
                stateDriver = "4";
                AppPrefs.statusDriver = "black";
            } else {
                stateDriver = "0";
            }
            // A blank or non-numeric order number is sent as "0".
            if (activeOrderNum.equals("") || !AppPrefs.isDigit(activeOrderNum)) activeOrderNum = "0";
            // Maps status to code: grey 0, green 1, blue 2, orange 3, black 4. Any other status
            // keeps the earlier value, which is 4 with a running order and 0 without one.
            if (AppPrefs.statusDriver.equals("grey")) stateDriver = "0";
            if (AppPrefs.statusDriver.equals("green")) stateDriver = "1";
            if (AppPrefs.statusDriver.equals("blue")) stateDriver = "2";
            if (AppPrefs.statusDriver.equals("orange")) stateDriver = "3";
            if (AppPrefs.statusDriver.equals("black")) stateDriver = "4";

            if (Order != null) {
                valueTariff = Order.getTariff().IdTariff;
                // %.0f rounds half-up to whole metres and whole waiting minutes.
                valueMetersLen = String.format("%.0f", Order.getMetersLength());
                valueWitMin = String.format("%.0f", Order.WeitMinutes());
                // The total goes out in hundredths, rounded up. For example, 123.451 becomes
                // 12345.1, which is sent as "12346".
                valueSum = BigDecimal.valueOf(Order.getItog() * 100).setScale(0, RoundingMode.CEILING).toString();
                // A paused tariff stage overrides every status mapping with code 5.
                if (Order.getTariff().getOrderEtap() == Enums.OrderEtap.Pause) stateDriver = "5";
            } else {
                valueTariff = "0";
                valueMetersLen = "0";
                valueWitMin = "0";
                valueSum = "0";
            }
            LogCat.v("[TRECK] request set_track");
            LogCat.v("[TRECK] xdriver " + xdriver);
            LogCat.v("[TRECK] xorder " + activeOrderNum);
            LogCat.v("[TRECK] xlat " + xlat);
            LogCat.v("[TRECK] xlon " + xlon);
            LogCat.v("[TRECK] xtariff " + valueTariff);
            LogCat.v("[TRECK] xdistance " + valueMetersLen);
            LogCat.v("[TRECK] xstand " + valueWitMin);
            LogCat.v("[TRECK] xcost " + valueSum);
            LogCat.v("[TRECK] xstate " + stateDriver);

            Map<String, String> dataToSend = new HashMap<String, String>();
            dataToSend.put("request", "set_track");
            dataToSend.put("xdriver", xdriver);
            dataToSend.put("xorder", activeOrderNum);
            dataToSend.put("xlat", xlat);
            dataToSend.put("xlon", xlon);
            dataToSend.put("xtariff", valueTariff);
            dataToSend.put("xdistance", valueMetersLen);
            dataToSend.put("xstand", valueWitMin);
            dataToSend.put("xcost", valueSum);
            dataToSend.put("xstate", stateDriver);
            String encodedData = AppPrefs.getEncodedData(dataToSend);
            try {
                URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, AppPrefs.SET_TRACK));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(
                        conn.getOutputStream());
                //write parameters
                wr.write(encodedData);
                wr.flush();
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                while ((valueReturn = reader.readLine()) != null) {
                    sb.append(valueReturn + "\n");
                }
                valueReturn = sb.toString();
                LogCat.v("[PR][TRECK] response: " + valueReturn);
                try {
                    JSONObject value = new JSONObject(valueReturn);
                    if (value.getString("RESULT").equals("ok")){
                        final String cityID = value.getString("CITY");
                        final String regionID = value.getString("REGION");
                        AppPrefs.setRegionID(regionID);
                        final String priceP = value.getString("PRICE_P");
                        LogCat.v("[PR][TRECK] cityID: " + cityID);
                        LogCat.v("[PR][TRECK] regionID: " + regionID);
                        LogCat.v("[PR][TRECK] getCityID(): " + AppPrefs.getCityID());
                        LogCat.v("[PR][TRECK] priceP: " + priceP);
                        // A non-numeric, zero or unchanged CITY sends what=8 to the main screen. A
                        // different numeric CITY becomes the orders city and, unless
                        // AppPrefs.DO_LOGIN equals one fixed login address, sends what=7 with the
                        // city name.
                        if (!AppPrefs.isDigit(cityID) || cityID.equals("0") || cityID.equals(AppPrefs.getCityID())) {
                            if (Main.mainHandler != null)
                                Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(8, 0, 0, null));
                        } else {
                            AppPrefs.setOrdersCityID(value.getString("CITY"));
                            if ((Main.mainHandler != null) && (!AppPrefs.DO_LOGIN.equals("http://driver-api.example:15448/api/index.php/t6"))) {
                                Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(7, 0, 0, AppPrefs.CITIES_REGIONS.getNameByID(cityID)));
                            }
                        }

                        // A regional surcharge applies only for a non-zero REGION, a metered order
                        // with static pricing enabled, and a tariff name without "межгород".
                        if (!regionID.equals("0") && (Order != null) && (Order.getTariff().getFPriceStaticEnabled() == 1) && (Order.getTariff().Name.toLowerCase().indexOf("межгород") == -1)){
                            // Integer division keeps only whole units of 100. A PRICE_P of 150
                            // sets the percent to 1, and 50 sets it to 0.
                            if (AppPrefs.isDigit(priceP)) Order.getTariff().setFPercentRegionDriver(Integer.parseInt(priceP) / 100);
                            // The first time a region with a non-zero price (from PRICE_P or
                            // ORDERS_REGIONS) is seen, it is added to TRACK_REGIONS with its name
                            // and price from ORDERS_REGIONS. A numeric non-zero price is then
                            // logged to the server once, divided by 100. Later visits find the
                            // name and skip this block.
                            if (((AppPrefs.TRACK_REGIONS.getNameByID(regionID).equals("")) && !priceP.equals("0")) || ((AppPrefs.TRACK_REGIONS.getNameByID(regionID).equals("")) && !AppPrefs.ORDERS_REGIONS.getPriceByID(regionID).equals("0"))) {
                                AppPrefs.TRACK_REGIONS.addItem(regionID, AppPrefs.ORDERS_REGIONS.getNameByID(regionID), AppPrefs.ORDERS_REGIONS.getPriceByID(regionID), "", "", "", "", "", "", "", "", "", "");
                                if (AppPrefs.isDigit(AppPrefs.ORDERS_REGIONS.getPriceByID(regionID)) && (Float.parseFloat(AppPrefs.ORDERS_REGIONS.getPriceByID(regionID)) != 0))
                                    AppPrefs.sendLog(AppPrefs.getUUID(getApplicationContext()),activeOrderNum,"район " + AppPrefs.ORDERS_REGIONS.getNameByID(regionID) + ", наценка " + (Float.parseFloat(AppPrefs.ORDERS_REGIONS.getPriceByID(regionID)) / 100));
                                LogCat.v("[PR][TRECK] TRACK_REGIONS.count: " + AppPrefs.TRACK_REGIONS.count());
                                if (AppPrefs.TRACK_REGIONS.count() > 0) {
                                    for (int i = 0; i < AppPrefs.TRACK_REGIONS.count(); i++)
                                        LogCat.v("[PR][TRECK]\nRegion ID: " + AppPrefs.TRACK_REGIONS.getID(i) + " Region Name: " + AppPrefs.TRACK_REGIONS.getName(i) + " Region Price: " + AppPrefs.TRACK_REGIONS.getPrice(i) + "\n");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    LogCat.v(e.toString());
                }
            } catch (Exception e) {
                // A network failure resets the order's regional percent to 0. A malformed response
                // is handled by the JSON catch above and leaves the percent unchanged.
                if (Order != null)
                    Order.getTariff().setFPercentRegionDriver(0);
                LogCat.v(e.toString());
            }
        }
        return valueReturn;
    }

    private String setMessageRead() {
        String valueReturn = "";
        Map<String, String> dataToSend = new HashMap<String, String>();
        dataToSend.put("request", "set_msg_read");
        dataToSend.put("xuuid", AppPrefs.getUUID(getApplicationContext()));
        // Acknowledges the message id stored by AppPrefs.getMessageID. Only "ok" lets getMessage
        // go on to fetch new messages.
        dataToSend.put("xmsg_id", AppPrefs.getMessageID(getApplicationContext()));
        LogCat.v("[MSG] dataToSend: " + dataToSend);
        String encodedData = AppPrefs.getEncodedData(dataToSend);

        try {
            URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, AppPrefs.SET_MSG_READ));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());

            //write parameters
            wr.write(encodedData);
            wr.flush();

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            while ((valueReturn = reader.readLine()) != null) {
                sb.append(valueReturn + "\n");
            }
            valueReturn = sb.toString();
            LogCat.v("[MSG] response: " + valueReturn);
            try {
                JSONObject value = new JSONObject(valueReturn);
                // Returns the RESULT value when the body parses. It returns the raw body when the
                // body is not JSON, and "" when the request fails.
                valueReturn = value.getString("RESULT").toString();
            } catch (JSONException e) {
                LogCat.v(e.toString());
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
        }

        return valueReturn;
    }

    private void getMessage() {
        try {
            LogCat.v("getMessage START");
            // The order is fixed: acknowledge, fetch, process every row, then set MSGS to "0". If
            // any step fails, the counter is not reset, so the next 10 s cycle tries again.
            if (setMessageRead().equals("ok")) {
                try {
                    JSONObject value = new JSONObject(getNewMessage());
                    final String MSG = value.getString("ROWS");
                    LogCat.v("[MSG] MESSAGE"+MSG);
                    Long DATE_SEND = System.currentTimeMillis();
                    JSONArray jArray = new JSONArray(MSG);
                    try{
                        // If the batch has any rows, one empty system alert is shown before
                        // processing starts. Its errors are ignored.
                        if (jArray.length() > 0) AppPrefs.showSystemAlert(getApplicationContext(),"");
                    }catch (Exception e){}
                    // The notification id starts at 2 and becomes each row's numeric ID. A row
                    // with a non-numeric ID reuses the previous row's id, and so replaces that
                    // notification.
                    int id = 2;
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject step = new JSONObject(jArray.getString(i));
                        final String msgID = step.getString("ID");
                        if (AppPrefs.isDigit(msgID)) id = Integer.parseInt(msgID);
                        LogCat.v("notyf_id: " + id);
                        // The limit of -1 keeps trailing empty fields. For example,
                        // "pay_d:1500:x:77:note" splits into 5 parts: kind, amount in hundredths,
                        // an unused field, order number and text.
                        final String[] stepMsgArr = step.getString("MESSAGE").split(":", -1);
                        // DATE_SEND arrives in seconds and is multiplied by 1000. A row without a
                        // numeric date keeps the previous row's time, or the fetch time for the
                        // first row.
                        if (AppPrefs.isDigit(step.getString("DATE_SEND"))) DATE_SEND = Long.parseLong(step.getString("DATE_SEND")) * 1000;
                        LogCat.v("SPLIT LENGHT: " + stepMsgArr.length);

                        if ((stepMsgArr.length > 4) && (stepMsgArr[0].equals("pay_d") && AppPrefs.isDigit(stepMsgArr[1]))) {
                            // Amounts are in hundredths: 1500 becomes 15.0 (rounded to 2 places)
                            // in the journal text. A debit is also recorded against the order in
                            // part 3, while a top-up ("pay_u") only writes the journal entry.
                            AppPrefs.addItemJournal(getBaseContext(), "pay", "Изменение баланса: списание " + String.valueOf(AppPrefs.round(Double.parseDouble(stepMsgArr[1].toString()) / 100,2)) + "грн.\n" + AppPrefs.getAddressByNumber(stepMsgArr[3]) + " " + stepMsgArr[4], msgID, DATE_SEND);
                            AppPrefs.setOrderPayFromDriver(getBaseContext(), String.valueOf(AppPrefs.round(Double.parseDouble(stepMsgArr[1].toString()) / 100,2)),stepMsgArr[3]);

                        }else if ((stepMsgArr.length > 4) && (stepMsgArr[0].equals("pay_u") && AppPrefs.isDigit(stepMsgArr[1]))) {
                            AppPrefs.addItemJournal(getBaseContext(), "pay", "Изменение баланса: пополнение " + String.valueOf(AppPrefs.round(Double.parseDouble(stepMsgArr[1].toString()) / 100,2)) + "грн.\n" + AppPrefs.getAddressByNumber(stepMsgArr[3]) + " " + stepMsgArr[4], msgID, DATE_SEND);
                        }else if ((stepMsgArr.length > 1) && (stepMsgArr[0].equals("bon_u") && (AppPrefs.isDigit(stepMsgArr[1])))) {
                            AppPrefs.addItemJournal(getBaseContext(), "pay", "Получено " + stepMsgArr[1].toString() + " бонус - очереди.", msgID, DATE_SEND);
                        }else if ((stepMsgArr.length > 1) && (stepMsgArr[0].equals("bon_d"))) {
                            AppPrefs.addItemJournal(getBaseContext(), "pay", "Бонус не использован. Вы вернулись на свое место в очереди.", msgID, DATE_SEND);
                        } else {
                            if ((stepMsgArr.length > 1) && stepMsgArr[0].equals("notify")) {
                                // For "notify", part 1 is the order number and part 2 is
                                // upper-cased into the heading. The journal entry uses the stored
                                // order's second field and is written only when the order is
                                // known.
                                ArrayList<String> _orderMSG = AppPrefs.getOrderByNumber(getApplicationContext(), stepMsgArr[1]);
                                if (_orderMSG.size() > 0) {
                                    AppPrefs.addItemJournal(getBaseContext(), "message", stepMsgArr[2].toUpperCase() + "\n" + _orderMSG.get(1), msgID, DATE_SEND);
                                }
                            } else {
                                if ((stepMsgArr.length > 2) && stepMsgArr[0].equals("invalid")) {
                                    ArrayList<String> _orderMSG = AppPrefs.getOrderByNumber(getApplicationContext(), stepMsgArr[2]);
                                    if (_orderMSG.size() == 0){ _orderMSG.add(stepMsgArr[2]); _orderMSG.add(stepMsgArr[0]);}
                                    if (_orderMSG.size() > 0 && AppPrefs.isDigit(stepMsgArr[1])) {
                                        // Codes 200 and 201 are completions, and 210–240 are
                                        // removal reasons. Any other code is reported as a false
                                        // order. Each case writes the journal, shows a "ВЕРНИТЕСЬ
                                        // В ПРОГРАММУ" alert on the main thread, points taps to
                                        // Main, and posts a notification with the row's id.
                                        switch (Integer.parseInt(stepMsgArr[1])){
                                            case 200: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nЗавершен успешно", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nЗавершен успешно" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Заказ завершен успешно", _orderMSG.get(1), id); break;
                                            case 201: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nЗавершен как межгород", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nЗавершен как межгород" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Заказ завершен как межгород", _orderMSG.get(1), id); break;
                                            case 210: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nСнят по причине (инфо)", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nСнят по причине (инфо)" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Внимание! Заказ снят!","Снят по причине (инфо) " + _orderMSG.get(1), id); break;
                                            case 220: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nСнят по причине (не заказ)", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nСнят по причине (не заказ)" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Внимание! Заказ снят!","Снят по причине (не заказ) " + _orderMSG.get(1), id); break;
                                            case 221: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nСнят по причине (ложный по вине водителя)", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nСнят по причине (ложный по вине водителя)" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Внимание! Заказ снят!","Снят по причине (ложный по вине водителя) " + _orderMSG.get(1), id); break;
                                            case 222: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nСнят по причине (ложный по вине оператора)", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nСнят по причине (ложный по вине оператора)" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Внимание! Заказ снят!","Снят по причине (ложный по вине оператора) " + _orderMSG.get(1), id); break;
                                            case 223: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nСнят по причине (ложный по вине клиента)", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nСнят по причине (ложный по вине клиента)" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Внимание! Заказ снят!","Снят по причине (ложный по вине клиента) " + _orderMSG.get(1), id); break;
                                            case 240: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nСнят по причине (бордюр)", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nСнят по причине (бордюр)" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Внимание! Заказ снят!","Снят по причине (бордюр) " + _orderMSG.get(1), id); break;
                                            case 230: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nСнят по причине (завал)", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nСнят по причине (завал)" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Внимание! Заказ снят!","Снят по причине (завал) " + _orderMSG.get(1), id); break;
                                            case 231: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nСнят по причине (нет водителя)", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nСнят по причине (нет водителя)" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Внимание! Заказ снят!","Снят по причине (нет водителя) " + _orderMSG.get(1), id); break;
                                            default: AppPrefs.addItemJournal(getBaseContext(), "message", "Заказ: " + _orderMSG.get(1) + "\nСнят по причине (ложный)", msgID, DATE_SEND);
                                                alertHandler.sendMessage(alertHandler.obtainMessage(1, 0, 0, "\n\nЗаказ: " + _orderMSG.get(1) + "\nСнят по причине (ложный)" + "\n\n" + "ВЕРНИТЕСЬ В ПРОГРАММУ" + "\n\n"));
                                                AppPrefs.mClass = Main.class;
                                                sendNotification("Новое сообщение" , "Внимание! Заказ снят!","Снят по причине (ложный) " + _orderMSG.get(1), id);
                                        }
                                    }
                                } else {
                                    // The exact text "покажи журнал" triggers an upload of the
                                    // whole journal rather than a notification. Any other text is
                                    // stored and announced as a new message.
                                    if (step.getString("MESSAGE").equals("покажи журнал")) {
                                        AppPrefs.addItemJournal(getApplicationContext(), "message", "Запрос журнала", msgID, DATE_SEND);
                                        sendJournalThread();
                                    } else {
                                        AppPrefs.addItemJournal(getApplicationContext(), "message", step.getString("MESSAGE"), msgID, DATE_SEND);
                                        sendNotification("Новое сообщение", "Новое сообщение", step.getString("MESSAGE"), id);
                                    }
                                }
                            }
                        }
                    }
                    AppPrefs.setMsgs("0");
                } catch (JSONException e) {
                    LogCat.v("[MSG] notifier JSON Parser Error parsing data " + e.toString());
                }
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
    }

    boolean getNotifyMessages(boolean showPush) {

        boolean _return = false;
        String sql = "";
        Cursor cursor;
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        // Selects unread message rows not yet announced, leaving out one fixed content text. The
        // text is embedded in the SQL directly, not passed as a bound argument.
        sql = "ivent = 'message' AND status=0 AND content <> " + "'" + "выключите и включите программу" + "'";
        sql += " AND notify=0";

        cursor = db.query("journal", null, sql, null, null, null,null);

        if (cursor.moveToFirst()) {
            int idColIndex = cursor.getColumnIndex("_id");
            int articulColIndex = cursor.getColumnIndex("articul");
            int timeColIndex = cursor.getColumnIndex("time");
            int contentColIndex = cursor.getColumnIndex("content");
            ContentValues cv = new ContentValues();
            cv.put("notify", 1);
            // Every row except "Запрос журнала" is announced while the app is hidden, using the
            // row _id as the notification id. It is then marked notify=1, so it is never announced
            // again.
            do {
                if (!cursor.getString(contentColIndex).equals("Запрос журнала")) {
                    if (!MyApp.isActivityVisible()){
                        sendNotification("Новое сообщение", "Новое сообщение", cursor.getString(contentColIndex), cursor.getInt(idColIndex));
                    }
                    LogCat.v("[MSG] " + cursor.getString(contentColIndex));
                    db.update("journal", cv, "_id = " + cursor.getInt(idColIndex), null);
                }
            } while (cursor.moveToNext());
            cursor.close();
            // Returns true whenever the query matched at least one row, even if every matched row
            // was skipped.
            _return = true;
        } else {
            cursor.close();
        }

        return _return;
    }

    private String getNewMessage(){
        String valueReturn = "";
        try {
            // The UUID is appended to the messages path. The whole body is returned, or "" on
            // failure, which makes the JSON parse in getMessage fail.
            String surl = AppPrefs.GET_MESSAGES + AppPrefs.getUUID(getApplicationContext());
            URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, surl));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setReadTimeout(AppPrefs.READ_TIMEOUT);
            con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            valueReturn = response.toString();
            LogCat.v("[MSG] getNewMessage response: " + valueReturn);
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        return valueReturn;
    }

    private void sendAskBonusOrder() {
        // Expects the list order: order id, finish latitude, finish longitude, work latitude, work
        // longitude. An empty list does nothing, and unparsable numbers are caught and logged.
        ArrayList<String> completeOrder = AppPrefs.getOrderAskBonus(getBaseContext());
        LogCat.v("[ABO] completeOrder: " + completeOrder);

        try {
            if (completeOrder.size() > 0) {
                String order_id = completeOrder.get(0);
                String finish_lat = completeOrder.get(1);
                String finish_lon = completeOrder.get(2);
                String work_lat = completeOrder.get(3);
                String work_lon = completeOrder.get(4);

                LogCat.v("[ABO] order_id: " + order_id + "\nfinish_lat: " + finish_lat + "\nfinish_lon: " + finish_lon + "\nwork_lat: " + work_lat + "\nwork_lon: " + work_lon);

                // distance is the current position to the finish point, and length is the work
                // point to the finish point. Both are truncated to whole metres, so 1111.95 is
                // sent as "1111".
                double distance_m = calculateDistance(Double.parseDouble(finish_lat), Double.parseDouble(finish_lon), AppPrefs.MY_LAT, AppPrefs.MY_LON);
                String distance = String.valueOf((int) distance_m);
                double length_m = calculateDistance(Double.parseDouble(work_lat), Double.parseDouble(work_lon), Double.parseDouble(finish_lat), Double.parseDouble(finish_lon));
                String length = String.valueOf((int) length_m);
                requestOrderBonus(order_id, distance, length);
            }
        } catch (Exception e) {
            LogCat.v("[ABO]" + e.toString());
        }
    }

    private boolean sendOnlineOldMap(){
        // Posts the device's ANDROID_ID with the UUID and the first running order (or "0"). The
        // server names the device that owns the session in FGADGET. An empty call sign skips the
        // request and returns true.
        String id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        LogCat.v("callsign: " + AppPrefs.getName() + "\ngadget: " +id);
        if ((AppPrefs.getName() == null) || (AppPrefs.getName().equals(""))){
            LogCat.v("sendOnlineOldMap:\n callsign: " + AppPrefs.getName() + " - ERROR");
            return true;
        }
        Map<String, String> dataToSend = new HashMap<String, String>();
        dataToSend.put("request", "set_session");
        dataToSend.put("xuuid", AppPrefs.getUUID(getApplicationContext()));
        dataToSend.put("xgadget_id", id);
        try {
            ArrayList<String> completeOrder = AppPrefs.getOrderByStatus(getApplicationContext(), "running");
            if((completeOrder != null) && (completeOrder.size() > 0)){
                dataToSend.put("xorder", completeOrder.get(0));
            } else dataToSend.put("xorder", "0");
        } catch (Exception e) {
            LogCat.v(e.toString());
            dataToSend.put("xorder", "0");
        }
        LogCat.v("[SOLOM] dataToSend: "+dataToSend.toString());
        String encodedData = AppPrefs.getEncodedData(dataToSend);
        String response="";
        try {
            URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, AppPrefs.SET_SESSION));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStreamWriter wr=new OutputStreamWriter(
                    conn.getOutputStream());
            //write parameters
            wr.write(encodedData);
            wr.flush();
            StringBuilder sb=new StringBuilder();
            BufferedReader reader=new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            while((response=reader.readLine())!=null){
                sb.append(response+"\n");
            }
            response=sb.toString();
            LogCat.v("[GI] id: " + id);
            LogCat.v("[GI] response: " + response);
            try {
                JSONObject value = new JSONObject(response);
                // A match, any RESULT other than "ok", an unparsable answer, or a network failure
                // all return true. Only an "ok" naming a different device broadcasts
                // "order_response" with id "exit" and returns false.
                if (value.getString("RESULT").toString().equals("ok") && value.getString("FGADGET").toString().equals(id)){
                    return true;
                } else if (value.getString("RESULT").toString().equals("ok") && !value.getString("FGADGET").toString().equals(id)) {
                    LogCat.v("! СЕЙЧАС УЖЕ ПОДКЛЮЧЕНО ОДНО ОУСТРОЙСТВО");
                    Intent intent = new Intent("order_response");
                    intent.putExtra("id", "exit");
                    intent.putExtra("message", "Программа \"Идеальный водитель\" была открыта на другом устройстве. \nЧтобы работать на этом устройстве, необходимо закрыть программу на другом.");
                    sendBroadcast(intent);
                    return false;

                } else {return true;}

            } catch (JSONException e) {
                LogCat.v(e.toString());
                return true;
            }

        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        return true;
    }

    private void requestOrderBonus(String order_id, String distance, String length) {
        Map<String, String> dataToSend = new HashMap<String, String>();
        // Sends a set_minimal request to the session endpoint with the order, the distance from
        // the finish and the trip length. An "ok" in any letter case queues setAskOrderBonus on
        // the main thread, and every other outcome is only logged.
        dataToSend.put("request", "set_minimal");
        dataToSend.put("xuuid", AppPrefs.getUUID(getApplicationContext()));
        dataToSend.put("xorder", order_id);
        dataToSend.put("xdistance", distance);
        dataToSend.put("xlength", length);

        String encodedData = AppPrefs.getEncodedData(dataToSend);
        LogCat.v("[ABO] dataToSend: "+dataToSend.toString());
        String response = "";

        try {
            URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, AppPrefs.SET_SESSION));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());

            //write parameters
            wr.write(encodedData);
            wr.flush();

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            while ((response = reader.readLine()) != null) {
                sb.append(response + "\n");
            }
            response = sb.toString();

            LogCat.v("[ABO] response: " + response);
            try {
                JSONObject value = new JSONObject(response);
                if (value.getString("RESULT").equalsIgnoreCase("ok"))
                    askBonusHandler.sendEmptyMessage(0);
            } catch (JSONException e) {
                LogCat.v(e.toString());
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
    }

    private void sendOrderCompleted() {

        String result="";
        // Uses only the first stored "completed" order. Field indices: 0 order number, 2 tariff, 4
        // waiting seconds, 5 distance, 6 cost, 19 and 23 the two regional amounts.
        ArrayList<String> completeOrder = AppPrefs.getOrderByStatus(getBaseContext(),"completed");
        LogCat.v(":::::::::::::::::::::::::::::::::::\n"+completeOrder.toString());

        if (completeOrder.size()>0) {
            try {
                String valueWait = "0";
                // Waiting time is converted from seconds to minutes, so 90 becomes "1.5". A
                // non-numeric value is sent as "0".
                if (AppPrefs.isDigit(completeOrder.get(4)))
                    valueWait = String.valueOf(Double.parseDouble(completeOrder.get(4)) / 60);
                Map<String, String> dataToSend = new HashMap<String, String>();
                dataToSend.put("request", "set_point_b");
                dataToSend.put("xuuid", AppPrefs.getUUID(getApplicationContext()));
                dataToSend.put("xorder", completeOrder.get(0));
                dataToSend.put("xtariff", completeOrder.get(2));
                dataToSend.put("xdistance", String.valueOf(completeOrder.get(5)));
                dataToSend.put("xstand", valueWait);
                dataToSend.put("xcost", String.valueOf(completeOrder.get(6)));
                try {
                    // xcost_region adds both regional amounts in hundredths and rounds the sum,
                    // with non-numeric parts counting as 0. For 12.5 and 3, 1250 + 300 gives
                    // "1550". Any failure here sends "0".
                    dataToSend.put("xcost_region", String.valueOf(Math.round((AppPrefs.isDigit(completeOrder.get(23)) ? Float.parseFloat(completeOrder.get(23)) * 100 : 0) + (AppPrefs.isDigit(completeOrder.get(19)) ? Float.parseFloat(completeOrder.get(19)) * 100 : 0))));
                } catch (Exception e) {
                    dataToSend.put("xcost_region", "0");
                    LogCat.v(e.toString());
                }

                String encodedData = AppPrefs.getEncodedData(dataToSend);

                URL url = new URL(AppPrefs.toServer(GpsTaxiService.this, AppPrefs.SET_POINT_B));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(
                        conn.getOutputStream());
                //write parameters
                wr.write(encodedData);
                wr.flush();
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                while ((result = reader.readLine()) != null) {
                    sb.append(result + "\n");
                }
                result = sb.toString();

                LogCat.v("::: [RO] request:  " + dataToSend);
                LogCat.v("::: [RO] response: " + result);

            } catch (Exception e) {
                LogCat.v(e.toString());
            }

            try {
                // Runs even after a request failure. result is then "" or a partial body, the
                // parse throws, and the order stays "completed" for the next 4 s attempt.
                JSONObject value = new JSONObject(result);

                // Any RESULT longer than one character, such as "ok", closes the order locally and
                // refreshes the bonus string. An empty or one-character RESULT leaves it
                // "completed".
                if (value.getString("RESULT").length() > 1) {
                    LogCat.v("[Close order] result: " + result);
                    LogCat.v("[Close order] RESULT: " + value.getString("RESULT"));
                    AppPrefs.changeOrderStatus(getApplicationContext(),"closed", completeOrder.get(0));
                    AppPrefs.getBonusString(getApplicationContext());
                }
            } catch (JSONException e) {
                LogCat.v(e.toString());
            }
        }

    }

    void writeFileSD(final String data) {
        // Appends one line to a fixed log file on external storage, on its own daemon thread. Each
        // call opens and closes the file, and a missing folder or permission is only logged.
        Thread writeThread = new Thread(new Runnable() {
            public void run() {
                try {
                    FileWriter fileWriter = new FileWriter("/storage/emulated/0/DriverTaxi994/Log", true);
                    BufferedWriter writer = new BufferedWriter(fileWriter);
                    writer.write(data + "\n");
                    writer.close();
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
        });
        writeThread.setDaemon(true);
        writeThread.start();
    }

}
