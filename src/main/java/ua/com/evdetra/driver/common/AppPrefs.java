/*
 * Keeps the driver app's shared runtime state in static fields (endpoints, sizes, filter flags,
 * driver profile and server status) and offers static helpers over the local SQLite tables orders,
 * driver_card, tariffs, journal, urls and locations. Orders are keyed by OrderID and move through
 * Status strings such as respond, active, running, completed, closed, reject and trans_notify,
 * written by the change, add and complete methods and read by the get and is methods. Network
 * helpers post form-encoded bodies from getEncodedData to URLs passed through toServer, mostly on
 * background threads, and report back through Handlers, the journal or Main.mainHandler. Many
 * helpers read etherOrders, chatOrder and the Region fields, which must be assigned first.
 */
package ua.com.evdetra.driver.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

import ua.com.evdetra.driver.Card;
import ua.com.evdetra.driver.Chat;
import ua.com.evdetra.driver.DbHelper;
import ua.com.evdetra.driver.Enums;
import ua.com.evdetra.driver.Ether;
import ua.com.evdetra.driver.LogCat;
import ua.com.evdetra.driver.Main;
import ua.com.evdetra.driver.MyApp;
import ua.com.evdetra.driver.MyOrder;
import ua.com.evdetra.driver.PriceCategory;
import ua.com.evdetra.driver.R;
import ua.com.evdetra.driver.Region;
import ua.com.evdetra.driver.tariffs.TariffBase;

public class AppPrefs {

    /**
     * Screen metrics that default to 0; no method in this class reads or writes these five.
     */
    public static float SCALED_DENSITY;
    public static float ACTUAL_HEIGHT;
    public static float COEFF_HEIGHT;
    public static int DISPLAY_HEIGHT;
    public static int DISPLAY_WIDTH;
    /**
     * Layout size defaults in plain numbers; of this block only DIALOG_TEXT_SIZE is read in this
     * class, by showToast, which uses 0.8 times it for both of its text views.
     */
    public static int SIZE_COEFF=600;
    public static int BUTTON_HEIGHT     = 46;
    public static int BUTTON_2LINE_HEIGHT = 46;
    public static int BUTTON_PADDING    = 10;
    public static float BUTTON_TEXT_SIZE= 16;
    public static int IMG_EDIT_PEN_HEIGHT= 103;
    public static int IMG_CLEAR_HEIGHT  = 103;
    public static float SERVICE_TEXT_SIZE=28;
    public static float LAYOUT_TEXT_SIZE=18;
    public static float LA_TITLE_TEXT_SIZE=15;
    public static int ARROW_RIGHT_HEIGHT=120;
    public static float MENU_BT_TEXT_SIZE=25;
    public static float DIALOG_TEXT_SIZE=16;
    public static float LIST_MENU_TEXT_SIZE=17;

    /**
     * The query string ends in key=, so users of this constant append the key value after it.
     */
    public static String DRIVERS_MAP = "http://driver.fleetdesk.example:15446/drvmap/mapview.html?key=";

    /**
     * Empty by default and not read by any method in this class.
     */
    public static String WORK_URL = "";
    public static String UPLOAD_URL = "http://driver.fleetdesk.example:15448/apk/";
    /**
     * Most constants from here to SET_LOG share one script path; the request form field each
     * helper puts in its body, such as set_respond, set_cancel or set_black, selects the server
     * action, so these constants differ only by name.
     */
    public static String DANGER = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String DO_LOGIN = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    /**
     * Constants ending in xuuid= are completed by appending getUUID and then passed through
     * toServer, as getBlackListPhones and the bonus readers do; GET_VERSION_APK carries no xuuid
     * parameter.
     */
    public static String GET_STATE = "http://driver.fleetdesk.example:15448/get_state?xuuid=";
    public static String GET_CITIES = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_cities&xuuid=";
    public static String GET_REGIONS = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_regions&xuuid=";
    public static String GET_TARIFF = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_tariff&xuuid=";
    public static String GET_BONUS_MSG = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_bonus_msg&xuuid=";
    public static String GET_BONUS_INFO = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_bonus_info&xuuid=";
    public static String GET_MESSAGES = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_messages&xuuid=";
    public static String GET_BLACK_LIST = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_black&xuuid=";
    public static String GET_PAYS = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_pays&xuuid=";
    public static String GET_COMPLETE = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_complete&xuuid=";
    public static String GET_HOME_TIMER = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_home_timer&xuuid=";
    public static String GET_VERSION_APK = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_version_apk";
    public static String GET_UPDATE_INFO = "http://driver.fleetdesk.example:15448/api/index.php/t6?request=get_updates&xuuid=";
    /**
     * SET_RATING is also the URL that sendSetRepay posts to, since the request field decides the
     * action.
     */
    public static String SET_RESPOND = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_RATING = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_REJECT = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_CITY = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_LOAD = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_CANCEL = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_TARIFF = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_POINT_A = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_POINT_B = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_SIDE = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_TRACK = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_MSG_READ = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_FEED = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_BLACK = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_FAILURE = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_DETAILS = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_SESSION = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    public static String SET_LOG = "http://driver.fleetdesk.example:15448/api/index.php/t6";
    
    /**
     * Route and arrival endpoints; OSRM_API_URL ends with a slash and ARRIVAL_API_URL with path=,
     * so callers append the rest of the request.
     */
    public static String REJECT_INFO_URL = "http://driver.fleetdesk.example:15480/api/reject.php";
    public static String OSRM_API_URL = "http://driver.fleetdesk.example:15442/route/v1/car/";
    public static String ARRIVAL_API_URL = "http://driver.fleetdesk.example:15480/api/arrival.php?path=";
    
    
    /**
     * Endpoints on a second server given by a literal address; when one of them is passed through
     * toServer, its host is rewritten like any other.
     */
    public static String KONKURENT_URL = "http://203.0.113.10:15480/driver_api/konkurent.php";
    public static final String API_PONDY = "http://orders.fleetdesk.example:15480/driver_api/pondy.php";
    public static String CHAT_API = "http://orders.fleetdesk.example/sandbox/chat/chat_api.php";
    /**
     * ANSWER_SCRIPT_URL and SERVICE_URL hold the same string; deleteCardParam posts the saved-card
     * token removal to ANSWER_SCRIPT_URL.
     */
    public static String ANSWER_SCRIPT_URL = "http://203.0.113.10:15480/driver_api/payment_wfp.php";
    public static String SERVICE_URL = "http://203.0.113.10:15480/driver_api/payment_wfp.php";
    /**
     * Payment gateway addresses, kept as one final and one non-final constant; no method in this
     * class uses them.
     */
    public static final String PAY_WAYFORPAY = "https://secure.wayforpay.com/pay";
    public static String API_WAYFORPAY = "https://api.wayforpay.com/api";
    public static String LOGS_URL = "http://203.0.113.10:15480/driver_api/put_log.php";
    public static String YANDEX_URL = "http://203.0.113.10:15480/apk/yandexnavi.apk";
    public static String GOOGLE_URL = "http://203.0.113.10:15480/apk/googlemaps.apk";
    public static String HELP_URL = "http://www.fleetdesk.example/info/index.html";
    public static String SET_GADGET_URL = "http://203.0.113.10:15480/driver_api/gadget.php";

    public static String SET_ABONPAY_INFO = "http://203.0.113.10:15480/driver_api/abonplata.php";

    /**
     * WebSocket address; toServer keeps its ws scheme because the scheme change there applies only
     * to https.
     */
    public static String SOCET_URL = "ws://driver.fleetdesk.example:15444";

    // Разрешение (signature), без которого "order_response" не доходит до экранов: шлёт только само приложение
    public static final String ORDER_RESPONSE_PERMISSION = "ua.com.evdetra.driver.permission.ORDER_RESPONSE";

    // Адрес сервера из настроек (server_host): пусто - адрес без изменений,
    // иначе хост адреса заменяется на него (порт тот же, https становится http)
    public static String toServer(Context c, String url) {
        String host = PreferenceManager.getDefaultSharedPreferences(c).getString("server_host", "");
        if (host.equals("")) return url;
        return url.replaceFirst("^https://", "http://").replaceFirst("^(\\w+://)[^/:]+", "$1" + host);
    }

    /**
     * Millisecond timeouts used by most network helpers here; setRespond and setCity set a 10000
     * ms connect timeout instead and no read timeout.
     */
    public static int READ_TIMEOUT      = 9000; // ms
    public static int CONNECT_TIMEOUT   = 3000; // ms
    public static int NOONE_TIME        = 3;
    public static int FREE_WAITING      = 4;
    public static int NOONE_TIME_PREDVAR= 1;
    public static int FREE_WAITING_PREDVAR= 1;
    public static int UPDATE_CHAT_TIMEOUT = 20000;


    public static boolean FILTER_AUTORESPOND_ALL_MINIVEN = false;

    /**
     * Enable flags for each order filter; their preference keys are the lower-case names, as
     * offRegionsAutorespond shows for filter_region_active and filter_dist_to_region_active.
     */
    public static boolean FILTER_DIST_ACTIVE = false;
    public static boolean FILTER_DIST_FRATIO_ACTIVE = false;
    public static boolean FILTER_DIST_TO_REGION_ACTIVE = false;
    public static boolean FILTER_LENGTH_ACTIVE = false;
    public static boolean FILTER_COST_ACTIVE = false;
    public static boolean FILTER_REGION_ACTIVE = false;
    public static boolean FILTER_AVERAGE_PRICE_ACTIVE = false;
    public static boolean FILTER_FTRANS = true;

    /**
     * offAutorespond clears every flag of this block together with its preference, while
     * offRegionsAutorespond clears only the region ones here and in the block above.
     */
    public static boolean FILTER_DIST_AUTORESP = false;
    public static boolean FILTER_DIST_FRATIO_AUTORESP = false;
    public static boolean FILTER_DIST_TO_REGION_AUTORESP = false;
    public static boolean FILTER_DIST_TO_HOME_AUTORESP = false;
    public static boolean FILTER_LENGTH_AUTORESP = false;
    public static boolean FILTER_COST_AUTORESP = false;
    public static boolean FILTER_REGION_AUTORESP = false;
    public static boolean FILTER_AVERAGE_PRICE_AUTORESP = false;

    /**
     * Sent by setRespond as xpayp with "00" appended, so the default "0" goes out as "000" and "5"
     * as "500"; keeping it a String makes that concatenation textual.
     */
    public static String FILTER_AUTOPERCENT_DIST = "0";
    public static float FILTER_DIST = 1;
    public static float FILTER_DIST_FRATIO = 1;
    public static float FILTER_DIST_TO_REGION = 1;
    public static float FILTER_DIST_TO_HOME = 1;
    public static float FILTER_LENGTH = 1;
    public static float FILTER_LENGTH_DIST = 1;
    public static float FILTER_COST = 1;
    public static float FILTER_COST_DIST = 1;
    public static float FILTER_AVERAGE_PRICE = 1;
    public static float FILTER_AVERAGE_PRICE_DIST = 1;
    public static boolean FILTER_NON_STOP = true;

    /**
     * The С in these names is the Cyrillic capital letter, the same one LAST_ORDER_FILTER writes
     * as a Unicode escape, so code that builds or compares these names as strings must use that
     * letter.
     */
    public static boolean ORDERS_FILTER_СURRENT = true;
    public static boolean ORDERS_FILTER_MY_СURRENT = false;
    public static boolean ORDERS_FILTER_PRED = false;
    public static boolean ORDERS_FILTER_NEAR = false;
    public static boolean ORDERS_FILTER_MY = false;
    public static boolean ORDERS_FILTER_CUSTOM = false;
    public static boolean ORDERS_FILTER_INFO = false;

    /**
     * Region lists; getCityName reads CITIES_REGIONS, and setOrderComplete and saveOrder read
     * TRACK_REGIONS, with setOrderComplete clearing it, so these must be assigned before those
     * calls.
     */
    public static Region CITIES_REGIONS;
    public static Region ORDERS_REGIONS;
    public static Region TRACK_REGIONS;

    public static boolean PLAY_SOUND_NEW_ORDERS = true;
    public static boolean AUTORESPOND = true;
    public static boolean AUTORESPOND_ONLEY_MYBAS = false;
    public static boolean AUTORESPOND_CURRENT_REGION = false;
    public static float AUTORESPOND_KM = 1;
    /**
     * Holds the name of the default orders filter, matching ORDERS_FILTER_СURRENT, the only one of
     * those flags that starts true.
     */
    public static String LAST_ORDER_FILTER = "ORDERS_FILTER_\u0421URRENT";

    public static String cn = "net.probki.geonet";
    public static String cg = "cityguide.probki.net";
    public static File cg_folder;
    public static String cg_app = "";
    public static String zello_app = "com.loudtalks";
    public static String prognozTimePointA_orderNumber = "";
    public static String prognozTimePointA_Duration = "";


    public static String[] listKonkurentes = {"200", "default"};
    public static String listKonkurentesNotif = "";
    public static ArrayList<String> ordersBuffer = new ArrayList<String>();
    /**
     * getBlackListPhones clears and refills these three lists from a background thread, and
     * getXBan reads them from whichever thread calls it.
     */
    public static ArrayList <String> blackListPhones = new ArrayList<String>();
    public static ArrayList <String> greyListPhones = new ArrayList<String>();
    public static ArrayList <String> whiteListPhones = new ArrayList<String>();
    public static ArrayList<String> ordersTrans = new ArrayList<String>();
    /**
     * When filled by getOrderByStatus it has four slots: order id, address from etherOrders, last
     * four phone digits and phone_scr; it is emptied when a running order does not qualify.
     */
    public static ArrayList <String> orderSetRepay = new ArrayList<String>();
    public static boolean showPopup = false;
    /**
     * Activity class that showSystemAlert opens for an empty message; while it is Main and the app
     * is visible, showSystemAlert does nothing.
     */
    public static Class mClass = Main.class;

    /**
     * In-memory order list queried by many helpers here; it is null until assigned, and
     * offAutorespond, the getOrderBy and getTrans readers and the respond path call into it
     * directly.
     */
    public static Ether etherOrders = null;
    /**
     * setOrderComplete clears it before its database work and outside its try block, so a null
     * value there throws to the caller.
     */
    public static Chat chatOrder = null;


    public static boolean FLAG_EXIT = false;

    /**
     * Filled by getBonusString and getAboutBonusString from the MSG1, MSG2 and later keys of the
     * server reply, one per line.
     */
    public static String BONUS_STRING = "";
    public static String ABOUT_BONUS_STRING = "";
    /**
     * Seconds, as text; setLogin replaces it, and getOrderAskBonus waits this long plus 60 seconds
     * after an order's stopTime before offering it.
     */
    public static String SHORT_TIMER = "900";
    public static long MOCK_REPORT_TIMER = 0;

    /**
     * Cache for the driver_card uuid_key; getUUID queries the database only while this is empty,
     * and setUUID replaces it directly.
     */
    public static String UUID_KEY = "";
    private static String stLock = "1";			// 0-блокировка 1-снята блокировка
    private static String stLimit = "1";			// 0-лимит исчерпан 1-лимита
    private static String st_que = "1";			// 0-вас нет в очереди 1-вы в очереди
    /**
     * Last raw queue flag passed to setState; it lets setState require two zeros in a row before
     * st_que becomes "0".
     */
    private static String st_que_correct = "1";
    private static String bal = "";			// сумма на аккаунте в копейках
    private static String st_trans = "";			// межгород: 1 - ok

    public static PriceCategory PRICE_CATEGORY=new PriceCategory();
    private static String price = "";			// категория цены "0"-стандарт 1-эконом 2-элит
    private static String st_horin = "";			// 0-плохая инномарка 1-инномарка
    private static String unread_messages = "";	// количество непрочитанных сообщений
    private static String ord_c = "0";
    private static String ord_p = "0";
    private static String bon_count = "0";		// количество бонусов
    private static String canteen = "0";		// бонусы кафе
    private static String canteen_d = "0";		// бонусная скидка
    private static String st_graph = "1";			// состояние на линии: 0 - вы не на линии, 1 - вы на линии
    private static String plan = "0";				// план
    private static String rating = "0";			// рейтинг, делится на 100000
    public static String time_correct = "0";		// время сервера
    private static long time_client = 0;			// время получения time_correct
    private static String msgID = null;
    private static String partner_id = "";		// номер партнёра
    private static String driver_id = "";			// номер водителя
    private static String name = "";				// позывной
    private static String fio = "";				// фио
    private static String car = "";				// марка, модель, цвет
    private static String car_type = "";			// тип авто
    private static String car_gn = "";			// гос. номер авто
    private static String ytarif = "";			// услуга, тариф
    private static String car_id = "";			// ид автомобиля
    private static String city_id = "";			// ид_города
    private static String orders_city_id = "";		// ид_города, выбранный для получения заказов
    private static String city = "";				// город
    private static String partner = "";			// название таксопарка
    private static String reject_count = "100";	// предельное количество отказов
    private static String reject_timer = "120";	// за время в секундах
    private static String reject_message = "";
    /**
     * Number of recent rejects found by the last limitRejectedOrders call; it survives between
     * calls.
     */
    private static int reject_orders_count = 0;

    /**
     * Set by setLogin to the call sign followed by two HTML line breaks.
     */
    public static String balloon = "";

    public static String myOrdPrice="";
    public static String myOrderCarType="";
    /**
     * Digits used to build moneyFormat and milesFormat during class initialization; changing them
     * later does not rebuild those format strings.
     */
    private static int moneyDigitsAfterPoint = 2;
    private static int kilometersDigitsAfterPoint = 2;
    /**
     * Read from a string resource during class initialization, so MyApp.getContext() must already
     * return a context the first time AppPrefs is touched.
     */
    private static String monyeUnit = MyApp.getContext().getString(R.string.currency);
    private static int valueTextColor = Color.parseColor("#00CC00");
    public static int valueDaysActualDB = 9;


    public static boolean enableGPSThread = false;
    public static boolean fakeGPS = false;
    public static boolean enableFurgent = true;
    public static long timeFurgent = 0;
    public static String statusDriver = "grey";
    public static int posSpinner = -1;
    public static String statusOrder = null;
    public static String activeOrderNum = "";
    public static long getHome_timer   = 21600;
    public static int getHome_orders = 0;
    public static int getHome_Completeorders = 0;
    public static String activeOrderAdrs = "";
    public static String activeAdrs = "";
    /**
     * Set once, at class load, to the wall clock in milliseconds.
     */
    public static long lastResponse = System.currentTimeMillis();
    /**
     * Written by setRegionID and read by getRegionID only.
     */
    private static String region_id = "";
    public  static long enableManualDowntime = 0;

    /**
     * Last known position in degrees, with 0.0 meaning unknown: beepWorkReminder and setRespond
     * treat a zero coordinate as missing, while the location setters store the values as they are.
     */
    public static double MY_LAT = 0.0;
    public static double MY_LON = 0.0;
    public static String taxoTariff = "";
    public static String taxoDistance = "";
    public static String taxoDistCost = "";
    public static String taxoWeit = "";
    public static String taxoCostWeit = "";
    public static String taxoItog = "";
    public static Enums.OrderEtap taxoEtap = Enums.OrderEtap.Unknown;

    public static String KOD_VINNICA = "343723";
    public static String KOD_KIEV = "9906";
    public static String KOD_KOBLEVO="9905";
    public static String KOD_KRIVOY_ROG="9904";
    public static String KOD_NIKOLAEV="9900";
    public static String KOD_ODESSA="9903";
    public static String KOD_OCHAKOV="9902";
    public static String KOD_POLTAVA="66877";
    public static String KOD_ROVNO="341324";
    public static String KOD_UZHGOROD = "339031";
    public static String KOD_HERSON="9901";
    public static String KOD_CHERNOVCY = "339030";

    /**
     * Zero-padded with the largest field first, so strings in this format sort in time order; the
     * SQL comparisons on startTime and stopTime rely on that. All three use the default time zone
     * and locale.
     */
    private static SimpleDateFormat dateTimeFormat =
            new SimpleDateFormat("yyyy.MM.dd HH:mm");
    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy.MM.dd");
    private static SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm");

    /**
     * Built once from moneyDigitsAfterPoint, giving "%.2f" with the defaults; moneyWithUnitFormat
     * puts the currency resource text right after the number.
     */
    private static String moneyFormat =      "%." + Integer.toString(moneyDigitsAfterPoint) + "f";
    private static String moneyWithUnitFormat =    moneyFormat + monyeUnit;
    /**
     * Same pattern for distances, with two decimals and the km resource text as the unit.
     */
    private static String milesFormat =      "%." + Integer.toString(kilometersDigitsAfterPoint) + "f";
    private static String milesWithUnitFormat =    milesFormat + MyApp.getContext().getString(R.string.km);

    /**
     * Returns the cached key, or loads uuid_key from the first driver_card row. When the table is
     * empty or the query fails the key stays "" and the next call queries again, so callers can
     * see an empty key until a row exists.
     */
    public static String getUUID(Context c) {
        if (UUID_KEY.equals(""))
        {
            Cursor cursor;

            try
            {
                SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
                cursor = db.query("driver_card", new String[] { "uuid_key" }, null, null, null, null, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        UUID_KEY = cursor.getString(cursor.getColumnIndex("uuid_key"));
                    }

                    cursor.close();
                }
            }
            catch (Exception ex) {
                LogCat.v(ex.toString());
            }
        }

        return UUID_KEY;
    }

    /**
     * Loads collsign from the first driver_card row into name on each call, with no cache check,
     * and returns name; with no row or on a failed query the previous name is returned unchanged.
     */
    public static String setCollsign(Context c) {
            Cursor cursor;

            try
            {
                SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
                cursor = db.query("driver_card", new String[] { "collsign" }, null, null, null, null, null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        name = cursor.getString(cursor.getColumnIndex("collsign"));
                    }

                    cursor.close();
                }
            }
            catch (Exception ex) {
                LogCat.v(ex.toString());
            }


        return name;
    }

    /**
     * Stores the city chosen for receiving orders and returns it; setCity later sends this value
     * as xcity_id, so this must run before setCity.
     */
    public static String setOrdersCityID(String str)
    {
        try
        {
            orders_city_id = str;
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return orders_city_id;
    }

    /**
     * Loads driver_id from the first driver_card row only while the field is null or empty; once
     * setLogin or this method has filled it, later calls return the stored value without a query.
     */
    public static String setDriverID(Context c)
    {
        if (driver_id == null || driver_id.equals(""))
        {
            Cursor cursor;

            try
            {
                SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
                cursor = db.query("driver_card", new String[] { "driver_id" }, null, null, null, null, null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        driver_id = cursor.getString(cursor.getColumnIndex("driver_id"));
                    }

                    cursor.close();
                }
            }
            catch (Exception ex) {
                LogCat.v(ex.toString());
            }
        }

        return driver_id;
    }

    public static void setUUID(String uuid)
    {
        UUID_KEY = uuid;
    }

    public static String getStLock()
    {
        return stLock;				// 0-блокировка 1-снята блокировка
    }

    public static String getStLimit()
    {
        return stLimit;				// 0-лимит исчерпан 1-лимита
    }

    public static String getStQue()
    {
        return st_que;				// 0-вас нет в очереди 1-вы в очереди
    }

    public static String getBal()
    {
        return bal;				    // сумма на аккаунте в копейках
    }

    public static String getTrans()
    {
        return st_trans;			// межгород: 1 - ok
    }

    public static String getPrice()
    {
        return price;				// категория цены "0"-стандарт 1-эконом 2-элит
    }

    public static String getHorin()
    {
        return st_horin;			// 0-плохая инномарка 1-инномарка
    }

    public static String getMsgs()
    {
        return unread_messages;		// количество непрочитанных сообщений
    }

    public static void setMsgs(String msgs)
    {
        LogCat.v("[MSG] setMsgs");
        unread_messages = msgs;
    }

    public static String getPartnerID()
    {
        return partner_id;
    }

    public static String getDriverID()
    {
        return driver_id;
    }

    public static String getName()
    {
        return name;
    }

    public static String getRejectCount()
    {
        return reject_count;
    }

    public static String getRejectTimer()
    {
        return reject_timer;
    }

    public static String getRejectOrdersMessage()
    {
        return reject_message;
    }

    public static String getCityID()
    {
        return city_id;
    }

    public static void setRegionID(String region)
    {
        region_id = region;
    }

    public static String getRegionID()
    {
        return region_id;
    }

    public static String getFio()
    {
        return fio;
    }

    public static String getCar()
    {
        return car;
    }

    public static String getCar_type()
    {
        return car_type;
    }

    public static String getCar_gn()
    {
        return car_gn;
    }

    public static String getYtarif()
    {
        return ytarif;
    }

    public static String getCarID()
    {
        return car_id;
    }

    public static String getPartner()
    {
        return partner;
    }

    public static String getCity()
    {
        return city;
    }

    public static String getBonus_count()
    {
        return bon_count;			// количество бонусов
    }

    /**
     * getCanteen and getCanteen_d return values that setState has already divided by 100.
     */
    public static String getCanteen()
    {
        return canteen;
    }

    public static String getCanteen_d()
    {
        return canteen_d;			// бонусная скидка
    }

    public static String getSt_graph()
    {
        return st_graph;			// 0 - вы не на линии, 1 - вы на линии
    }

    public static String getPlan()
    {
        return plan;
    }

    public static long getTimeCorrect()
    {	// количество секунд, на которое необходимо корректировать время приходящее с сервера
        // time_correct is the server time in Unix seconds when it was stored and time_client the
        // uptime at that moment, so this adds the seconds elapsed since and subtracts the device
        // clock. Example: server said 1000, 30 s have passed and the device reads 1010, giving
        // 1000 + 30 - 1010 = 20. Before setState stores a value, time_correct is "0" and
        // time_client 0, so the result is uptime minus device time. A non-numeric time_correct
        // throws NumberFormatException.
        return Long.parseLong(time_correct) +
                (SystemClock.elapsedRealtime() - time_client) / 1000 -
                System.currentTimeMillis() / 1000;
    }

    public static String getRating()
    {	// рейтинг
        // rating is held multiplied by 100000; f*100/100 leaves f as it is and round keeps five
        // places, so "475000" becomes "4.75", while null, "" or text that is not a number gives
        // "0". isDigit also passes forms such as "1e5", which Float.parseFloat accepts too.
        if (isDigit(rating))
        {
            double f = Float.parseFloat(rating)/100000;
            return Float.toString((float)AppPrefs.round(f*100/100, 5));
        }
        else
        {
            return "0";
        }
    }
    public static String getClientRating(String spinnerValue)
    {	// рейтинг
        // Same scaling as getRating but rounded to two places: "123456" gives 1.23456, returned as
        // "1.23".
        if (isDigit(spinnerValue))
        {
            double f = Float.parseFloat(spinnerValue)/100000;
            return Float.toString((float) AppPrefs.round(f*100/100, 2));
        }
        else
        {
            return "0";
        }
    }

    /**
     * Turns off every auto-respond filter in both the stored preferences and the static flags,
     * then clears the rejected orders held by etherOrders; etherOrders must be non-null, or this
     * throws after the flags are already cleared.
     */
    public static void offAutorespond(Context c)
    {
        SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(c);
        // Each key gets its own edit and synchronous commit; the keys are the lower-case forms of
        // the static flags cleared below, so both lists must be kept in step when a filter is
        // added.
        pref.edit().putBoolean("filter_dist_autoresp", false).commit();
        pref.edit().putBoolean("filter_dist_fratio_autoresp", false).commit();
        pref.edit().putBoolean("filter_length_autoresp", false).commit();
        pref.edit().putBoolean("filter_cost_autoresp", false).commit();
        pref.edit().putBoolean("filter_region_autoresp", false).commit();
        pref.edit().putBoolean("filter_dist_to_region_autoresp", false).commit();
        pref.edit().putBoolean("filter_dist_to_home_autoresp", false).commit();
        pref.edit().putBoolean("filter_average_price_autoresp", false).commit();

        FILTER_DIST_AUTORESP = false;
        FILTER_DIST_FRATIO_AUTORESP = false;
        FILTER_DIST_TO_REGION_AUTORESP = false;
        FILTER_LENGTH_AUTORESP = false;
        FILTER_COST_AUTORESP = false;
        FILTER_REGION_AUTORESP = false;
        FILTER_DIST_TO_HOME_AUTORESP = false;
        FILTER_AVERAGE_PRICE_AUTORESP = false;

        etherOrders.clearRejectedOrders();
    }

    /**
     * Turns region filtering off entirely: the region and distance-to-region filters lose both
     * their active and autoresp flags, and autoresp_current_region is cleared. Unlike
     * offAutorespond it leaves the other filters and etherOrders alone.
     */
    public static void offRegionsAutorespond(Context c)
    {
        SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(c);
        pref.edit().putBoolean("filter_region_autoresp", false).commit();
        pref.edit().putBoolean("filter_region_active", false).commit();
        FILTER_REGION_AUTORESP = false;
        FILTER_REGION_ACTIVE = false;

        pref.edit().putBoolean("filter_dist_to_region_autoresp", false).commit();
        pref.edit().putBoolean("filter_dist_to_region_active", false).commit();
        FILTER_DIST_TO_REGION_AUTORESP = false;
        FILTER_DIST_TO_REGION_ACTIVE = false;

        pref.edit().putBoolean("autoresp_current_region", false).commit();
        AUTORESPOND_CURRENT_REGION = false;
    }

    public static int getMoneyDigitsAfterPoint()
    {
        return moneyDigitsAfterPoint;
    }

    public static int getKilometersDigitsAfterPoint()
    {
        return kilometersDigitsAfterPoint;
    }

    public static String getMoneyFormat()
    {
        return moneyFormat;
    }

    public static String getMoneyWithUnitFormat()
    {
        return moneyWithUnitFormat;
    }

    /**
     * Copies one server status report into the static fields. Values are stored as given except
     * the canteen values, the one-time clock sync, the derived ytarif and the queue flag, each
     * handled below. Price and st_QUE are compared with equals and must not be null.
     */
    public static void setState(String stlock,
                                String stlimit,
                                String st_QUE,
                                String Bal,
                                String st_TRANS,
                                String Price,
                                String st_HORIN,
                                String msgs,
                                String bon_C,
                                String st_GRAPH,
                                String Plan,
                                String Rating,
                                String timeCorrect,
                                String Canteen,
                                String Canteen_d)
    {
        stLock 			= stlock;
        stLimit 		= stlimit;
        bal 			= Bal;
        st_trans		= st_TRANS;
        price			= Price;
        st_horin		= st_HORIN;
        unread_messages = msgs;
        bon_count 		= bon_C;


        // Canteen values arrive in hundredths and are stored divided by 100, so "250" becomes
        // "2.5"; a value that is not a number keeps the previous one.
        if (isDigit(Canteen)) {
            canteen = String.valueOf(Float.parseFloat(Canteen) /100.0f);
        }

        if (isDigit(Canteen_d)) {
            canteen_d = String.valueOf(Float.parseFloat(Canteen_d) /100.0f);
        }

        st_graph		= st_GRAPH;
        plan 			= Plan;
        rating 			= Rating;

        // Only the first report sets the clock offset: once time_correct is no longer "0", later
        // timeCorrect values are ignored, and time_client records the uptime to measure elapsed
        // time from. Setting time_correct back to "0" lets the next call sync again.
        if (time_correct.equals("0"))
        {
            time_correct = timeCorrect;
            time_client = SystemClock.elapsedRealtime();
        }

        // ytarif is derived from the price category: "1", "0" and "2" map to the three tariff
        // labels, and any other value keeps the previous label.
        if(price.equals("1")){
            ytarif="легкий";
        }
        else if(price.equals("0")){
            ytarif="обычный";
        }
        else if(price.equals("2")){
            ytarif="комфорт";
        }

        // st_que drops to "0" only when two reports in a row say "0"; any other value is applied
        // at once. Example: st_que is "1" and a report says "0": neither branch runs and only
        // st_que_correct becomes "0"; the next "0" passes the first test and st_que becomes "0".
        if (st_QUE.equals("0") && st_que_correct.equals("0"))
        {
            st_que = st_QUE;
        }
        else if (!st_QUE.equals("0"))
        {
            st_que = st_QUE;
        }

        st_que_correct = st_QUE;


        // The log text calls getTimeCorrect, so a non-numeric first timeCorrect makes this method
        // throw NumberFormatException after all fields have been set.
        LogCat.v("\n******************** ^GET STATE^ *************************\n* состояние \"блокировка\" : 1 -ok   [stLock]: "
                + stLock
                + "\n* состояние \"лимит\" : 1 -ok       [stLimit]: "
                + stLimit
                + "\n* состояние \"очередь\" : 1 -ok      [st_que]: "
                + st_que
                + "\n* состояние \"очередь\" : 1 -ok      [st_que_correct]: "
                + st_que_correct
                + "\n* баланс: сумма в копейках        [balance]: "
                + bal
                + "\n* состояние \"межгород\" : 1 -ok   [st_trans]: "
                + st_trans
                + "\n* категория цены 0-ст,1-эк,2-элит   [price]: "
                + price
                + "\n* хорошая иномарка : 1 -ok       [st_horin]: "
                + st_horin
                + "\n* кол-во новых сообщений             [msgs]: "
                + unread_messages
                + "\n* кол-во бонусов              [bonus_count]: "
                + bon_count
                + "\n* кол-во бонусов кафе             [canteen]: "
                + canteen
                + "\n* бонусная скидка               [canteen_d]: "
                + canteen_d
                + "\n* состояние \"смена\" : 1 -ok    [st_graph]: "
                + st_graph
                + "\n* кол-во план                        [plan]: "
                + plan + "\n* рейтинг                          [rating]: "
                + rating
                + "\n* время срочного              [timeFurgent]: "
                + timeFurgent
                + "\n* время сервера              [time_correct]: "
                + time_correct
                + "\n* разница во времени         [time_correct]: "
                + getTimeCorrect() + "\n*********************************************************");
    }

    /**
     * Replaces the driver's profile fields after login. SHORT_TIMER here is the parameter, which
     * hides the static field, hence the class-qualified assignment below. reject_count and
     * reject_timer must be integer strings because limitRejectedOrders parses them with
     * Integer.parseInt.
     */
    public static void setLogin(String PartnerID,
                                String MyDriverID,
                                String Partner,
                                String Name,
                                String Fio,
                                String Car,
                                String Car_type,
                                String Car_gn,
                                String Car_ID,
                                String City_id,
                                String City,
                                String SHORT_TIMER,
                                String Reject_count,
                                String Reject_timer)
    {
        partner_id 		= PartnerID;
        driver_id 		= MyDriverID;
        partner			= Partner;
        name			= Name;
        fio				= Fio;
        car				= Car;
        car_type		= Car_type;
        car_gn			= Car_gn;
        car_id			= Car_ID;
        city_id			= City_id;
        city			= City;
        balloon		=	name + "<BR><BR>";
        AppPrefs.SHORT_TIMER = SHORT_TIMER;
        reject_count	= Reject_count;
        reject_timer	= Reject_timer;
    }

    public static SimpleDateFormat getDateTimeFormat()
    {
        return dateTimeFormat;
    }

    public static SimpleDateFormat getTimeFormat()
    {
        return timeFormat;
    }

    public static String getDateTimeString(Date date)
    {
        return dateTimeFormat.format(date);
    }

    public static String getTimeString(Date date)
    {
        return timeFormat.format(date);
    }

    public static String getDateTimeString(Calendar calendar)
    {
        return dateTimeFormat.format(calendar.getTime());
    }

    public static String getTimeString(Calendar calendar)
    {
        return timeFormat.format(calendar.getTime());
    }

    /**
     * String.format follows the default locale, so a comma decimal separator is turned into a
     * point: 12.5f can format as "12,50" and is returned as "12.50". The unit and mile variants
     * below do not replace it.
     */
    public static String getMoneyString(float value)
    {
        return String.format(moneyFormat, value).replace(',', '.');
    }

    public static String getMoneyString(double value)
    {
        return getMoneyString((float)value);
    }

    public static String getMoneyWithUnitString(float value)
    {
        return String.format(moneyWithUnitFormat, value);
    }

    public static String getMilesString(float value)
    {
        return String.format(milesFormat, value);
    }

    public static String getMilesWithUnitString(float value)
    {
        return String.format(milesWithUnitFormat, value);
    }

    /**
     * Returns the date, without time, count_days days before now; the milliseconds are computed as
     * long so large counts do not overflow. Example: a count of 9 gives the date nine days back
     * from today.
     */
    public static String getDateActualDBString(int count_days)
    {
        Calendar gc = Calendar.getInstance();
        Long ms = Long.valueOf(86400L*1000L*count_days);
        return dateFormat.format(new Date(gc.getTimeInMillis() - ms));
    }

    /**
     * Date only, count_secs seconds before now; count_secs * 1000 is computed in int, so the
     * result is correct only up to 2147483 seconds.
     */
    public static String getDateRejectTimerString(int count_secs)
    {
        Calendar gc = Calendar.getInstance();
        return dateFormat.format(new Date(gc.getTimeInMillis() - (count_secs * 1000)));
    }



    /**
     * True for any text Double.parseDouble accepts, which includes signs, decimals, exponents such
     * as "1e3", surrounding whitespace, "NaN" and "Infinity"; null and "" are false. Callers that
     * then use Integer.parseInt or Long.parseLong can still get NumberFormatException, for example
     * on "1.5".
     */
    public static boolean isDigit(String string)
    {
        if (string == null)
        {
            return false;
        }
        else if (string.equals(""))
        {
            return false;
        }
        else
        {
            try {
                Double.parseDouble(string);
            } catch (NumberFormatException nfe) {
                // Rejected values are printed to standard output rather than through LogCat.
                System.out.println("########## Не цифра: " + string);
                return false;
            }
            return true;
        }
    }

    /**
     * Scans every installed application and compares each package name with pack, ignoring case,
     * logging each name on the way; any exception gives false.
     */
    public static boolean isInstallPackage(Context c, String pack) {
        try {
            PackageManager manager = c.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ApplicationInfo> apps = manager.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : apps) {

                LogCat.v("[PNM] PackageName: " + packageInfo.packageName);

                if(pack.equalsIgnoreCase(packageInfo.packageName)) {
                    return true;
                }
            }

        } catch (Exception e) {
            LogCat.v(e.toString());
        }

        return false;
    }

    /**
     * Builds an application/x-www-form-urlencoded body: values are URL-encoded as UTF-8, keys are
     * used as given, and pairs are joined with &. Example: request=set_cancel and xuuid "a b" give
     * request=set_cancel&xuuid=a+b. HashMap keys come in no fixed order. A null value makes
     * URLEncoder.encode throw NullPointerException, which the catch here does not handle.
     */
    public static String getEncodedData(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        for(String key : data.keySet()) {
            String value = null;
            try {
                value = URLEncoder.encode(data.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if(sb.length() > 0) {
                sb.append("&");
            }

            sb.append(key + "=" + value);
        }
        return sb.toString();
    }

    /**
     * Builds a reminder text for an active pre-order (predTime not 0) that etherOrders still lists
     * with date close "0" and owned by this driver. Each matching row replaces the text, so the
     * last match wins; "" when none match or on any error, including a null etherOrders.
     */
    public static String getActivePrdevarOrders(Context c) {

        String zkz = "";

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;

            String[] columns = {
                    "_id",
                    "OrderID",
                    "Status",
                    "IdTariff",
                    "TariffName",
                    "predTime",
                    "onspot_time",
                    "startTime",
                    "stopTime",
                    "lowSpeedTime",
                    "length",
                    "address",
                    "phone",
                    "cost",
                    "RealCost"};

            cursor = db.query("orders", columns, "Status = 'active' AND predTime <> 0", null, null, null, null);

            if (cursor != null)
            {
                int pos;

                if (cursor.moveToFirst())
                {
                    do {
                        String order_id = cursor.getString(cursor.getColumnIndex("OrderID")).toString();
                        pos = etherOrders.isOrderExist(order_id);

                        if (pos > -1 && etherOrders.getDateClose(pos).equals("0") && etherOrders.getOwned(pos).equals(AppPrefs.getDriverID())) {
                            zkz = MyApp.getContext().getString(R.string.predvar_order) + " ";
                            zkz += " " + cursor.getString(cursor.getColumnIndex("address")) + " " + cursor.getString(cursor.getColumnIndex("phone"));
                            zkz += "\n" + MyApp.getContext().getString(R.string.predvar_on_time) + " " + cursor.getString(cursor.getColumnIndex("predTime"));
                        }
                    }
                    while (cursor.moveToNext());
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    /**
     * Returns the order's fields as a flat list of 14 strings per matching row, in this order:
     * OrderID, address plus phone, IdTariff, TariffName, lowSpeedTime, length, RealCost,
     * onspot_time, startTime, stopTime, cost, predTime, phone, ftrans. Callers read by index, so
     * any change in this order breaks them. Empty when no row matches.
     */
    public static ArrayList<String> getOrderByNumber(Context c, String order_id) {
        ArrayList<String> zkz = new ArrayList<String>();

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;

            String[] columns = {
                    "_id",
                    "OrderID",
                    "Status",
                    "IdTariff",
                    "TariffName",
                    "predTime",
                    "onspot_time",
                    "startTime",
                    "stopTime",
                    "lowSpeedTime",
                    "length",
                    "address",
                    "phone",
                    "cost",
                    "ftrans",
                    "RealCost"};

            cursor = db.query("orders", columns, "OrderID = ?", new String[] { order_id }, null, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do {
                        zkz.add(cursor.getString(cursor.getColumnIndex("OrderID")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("address")) + " " + cursor.getString(cursor.getColumnIndex("phone")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("IdTariff")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("TariffName")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("lowSpeedTime")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("length")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("RealCost")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("onspot_time")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("startTime")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("stopTime")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("cost")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("predTime")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("phone")));
                        zkz.add(cursor.getString(cursor.getColumnIndex("ftrans")));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    /**
     * Delegates to etherOrders.getOrder, so etherOrders must be non-null.
     */
    public static String getAddressByNumber (String order_id)	{
        String zkz = etherOrders.getOrder(order_id);

        return zkz;
    }

    public static String getRatioByNumber (String order_id)	{
        String zkz = etherOrders.getRatio(order_id);

        LogCat.v("[PC] COST: " + zkz);
        return zkz;
    }


    /**
     * Returns every order with the given status as a flat list of 30 strings per row, read by
     * index. The first 14 follow getOrderByNumber except that index 2 is TariffId and IdTariff
     * moves to 14; then come FromAcc, fdiscount_driver, FRatio, FRatioCost, fpay_region_driver,
     * xprice_fixed, fprice_static_enable, date_feed, fpercent_region_driver_cost, FStand,
     * lowSpeedLength, a navigation target text, phone_scr, fobj_client and the target coordinates.
     * Active and running statuses also have side effects, described below.
     */
    public static ArrayList<String> getOrderByStatus(Context c, String status) {
        LogCat.v("[OBS] status: " + status);

        ArrayList<String> zkz = new ArrayList<String>();

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;

            String[] columns = {
                    "_id",
                    "OrderID",
                    "fobj_client",
                    "Status",
                    "TariffId",
                    "IdTariff",
                    "TariffName",
                    "predTime",
                    "onspot_time",
                    "date_feed",
                    "startTime",
                    "stopTime",
                    "lowSpeedTime",
                    "lowSpeedLength",
                    "length",
                    "FromAcc",
                    "FRatio",
                    "FStand",
                    "FRatioCost",
                    "fdiscount_driver",
                    "fprice_static_enable",
                    "address",
                    "phone",
                    "phone_scr",
                    "cost",
                    "ftrans",
                    "fpay_region_driver",
                    "fpercent_region_driver_cost",
                    "xprice_fixed",
                    "RealCost"};


            cursor = db.query("orders", columns, "Status = ? AND OrderID NOT NULL", new String[] { status }, null, null, null);

            if (cursor == null)
            {
                return zkz;
            }

            if (!cursor.moveToFirst())
            {
                cursor.close();
                return zkz;
            }

            do {

                String order_id = cursor.getString(cursor.getColumnIndex("OrderID"));

                // For active orders, when etherOrders holds any orders, a row that is missing
                // there or owned by another driver is marked reject in the database and left out;
                // with an empty etherOrders every active row is kept. The continue inside a
                // do-while still evaluates moveToNext, so the loop goes on with the next row.
                if (status.equals("active")) {
                    if (etherOrders.getCount() > 0) {

                        int pos = etherOrders.isOrderExist(order_id);

                        if (pos == -1 || !etherOrders.getOwned(pos).equals(getDriverID())) {
                            changeOrderStatus(c, "reject", order_id);
                            continue;
                        }
                    }
                }

                zkz.add(order_id);

                // Running orders get the bare address at index 1 and refresh orderSetRepay; other
                // statuses get address and phone together.
                if (!status.equals("running")) {
                    zkz.add(cursor.getString(cursor.getColumnIndex("address")) + " " + cursor.getString(cursor.getColumnIndex("phone")));
                } else {
                    zkz.add(cursor.getString(cursor.getColumnIndex("address")));

                    try {

                        // A running order qualifies when its upper-cased address lacks the word in
                        // the condition and phone_scr is neither empty nor "0"; a row that fails
                        // clears orderSetRepay, so with several running rows the last one decides
                        // what the list holds.
                        if (!cursor.getString(cursor.getColumnIndex("address")).toUpperCase().contains("БОРДЮР") && (!cursor.getString(cursor.getColumnIndex("phone_scr")).equals("") && !cursor.getString(cursor.getColumnIndex("phone_scr")).equals("0"))) {

                            // Makes sure slots 0 to 3 exist before set is called: an empty list
                            // becomes four empty strings. The inserts go at the front, so a list
                            // holding one to three entries grows by four.
                            if (orderSetRepay.size() < 4) {
                                orderSetRepay.add(0, "");
                                orderSetRepay.add(1, "");
                                orderSetRepay.add(2, "");
                                orderSetRepay.add(3, "");
                            }

                            orderSetRepay.set(0, order_id);

                            // When etherOrders has no address for the order, slot 1 keeps its
                            // previous value.
                            if (!etherOrders.getAddress(order_id).equals("")) {
                                orderSetRepay.set(1, etherOrders.getAddress(order_id));
                            }

                            String phone = cursor.getString(cursor.getColumnIndex("phone"));
                            // Only the last four characters go into slot 2, so "12345678" becomes
                            // "5678"; a phone of four or fewer characters is kept whole.
                            if (phone.length() > 4) {
                                phone = phone.substring(phone.length() - 4);
                            }
                            orderSetRepay.set(2, phone);
                            orderSetRepay.set(3, cursor.getString(cursor.getColumnIndex("phone_scr")));

                        } else {
                            orderSetRepay.clear();
                        }
                    } catch (Exception ex) {
                        LogCat.v("[RPAY] " + ex.toString());
                    }
                }

                zkz.add(cursor.getString(cursor.getColumnIndex("TariffId")));
                zkz.add(cursor.getString(cursor.getColumnIndex("TariffName")));
                zkz.add(cursor.getString(cursor.getColumnIndex("lowSpeedTime")));
                zkz.add(cursor.getString(cursor.getColumnIndex("length")));
                zkz.add(cursor.getString(cursor.getColumnIndex("RealCost")));
                zkz.add(cursor.getString(cursor.getColumnIndex("onspot_time")));
                zkz.add(cursor.getString(cursor.getColumnIndex("startTime")));
                zkz.add(cursor.getString(cursor.getColumnIndex("stopTime")));
                zkz.add(cursor.getString(cursor.getColumnIndex("cost")));
                zkz.add(cursor.getString(cursor.getColumnIndex("predTime")));
                zkz.add(cursor.getString(cursor.getColumnIndex("phone")));
                zkz.add(cursor.getString(cursor.getColumnIndex("ftrans")));
                zkz.add(cursor.getString(cursor.getColumnIndex("IdTariff")));
                zkz.add(cursor.getString(cursor.getColumnIndex("FromAcc")));
                zkz.add(cursor.getString(cursor.getColumnIndex("fdiscount_driver")));
                zkz.add(cursor.getString(cursor.getColumnIndex("FRatio")));
                zkz.add(cursor.getString(cursor.getColumnIndex("FRatioCost")));
                zkz.add(cursor.getString(cursor.getColumnIndex("fpay_region_driver")));
                zkz.add(cursor.getString(cursor.getColumnIndex("xprice_fixed")));
                zkz.add(cursor.getString(cursor.getColumnIndex("fprice_static_enable")));
                zkz.add(cursor.getString(cursor.getColumnIndex("date_feed")));
                zkz.add(cursor.getString(cursor.getColumnIndex("fpercent_region_driver_cost")));
                zkz.add(cursor.getString(cursor.getColumnIndex("FStand")));
                zkz.add(cursor.getString(cursor.getColumnIndex("lowSpeedLength")));

                Cursor cursor2 = null;
                String from = "";

                try {

                    // Looks up the order's stored points with non-zero coordinates. Only when
                    // there are at least two does the last one supply the target text at index 26
                    // and the "lat,lon" string at index 29; with fewer, the enter_address_navi
                    // prompt text is added instead and the coordinates stay "".
                    cursor2 = db.query("locations", new String[] { "Order_Point", "Info", "Latitude", "Longitude" }, "Order_Id = ? AND " + "Latitude" + " <> 0 AND " + "Longitude" + " <> 0", new String[] { order_id }, null, null, null);
                    if (cursor2 != null) {

                        if (cursor2.moveToLast()) {

                            if (cursor2.getCount() > 1) {
                                zkz.add(cursor2.getString(cursor2.getColumnIndex("Info")));
                                from = cursor2.getString(cursor2.getColumnIndex("Latitude")) + "," + cursor2.getString(cursor2.getColumnIndex("Longitude"));
                            } else {
                                zkz.add(MyApp.getContext().getString(R.string.enter_address_navi));
                            }
                        } else {
                            zkz.add(MyApp.getContext().getString(R.string.enter_address_navi));
                        }
                    } else {
                        zkz.add(MyApp.getContext().getString(R.string.enter_address_navi));
                    }

                    cursor2.close();
                }
                catch (Exception ex) {
                    LogCat.v("[OBS] " + ex.toString());
                    zkz.add(MyApp.getContext().getString(R.string.enter_address_navi));
                }

                try {
                    // A null phone_scr or fobj_client, or a failed read, becomes "", keeping the
                    // following indexes in place.
                    if(cursor.getString(cursor.getColumnIndex("phone_scr")) != null ) zkz.add(cursor.getString(cursor.getColumnIndex("phone_scr"))); else zkz.add("");
                }
                catch (Exception ex) {
                    zkz.add("");
                }

                try {
                    if(cursor.getString(cursor.getColumnIndex("fobj_client")) != null ) zkz.add(cursor.getString(cursor.getColumnIndex("fobj_client"))); else zkz.add("");
                }
                catch (Exception ex) {
                    zkz.add("");
                }

                zkz.add(from);
            }
            while (cursor.moveToNext());

            cursor.close();
        }
        catch (Exception ex) {
            LogCat.v("[OBS] " + ex.toString());
        }

        return zkz;

    }

    /**
     * Returns the last row the query yields among closed orders with no client rating and a
     * phone_scr, as 25 strings: the getOrderByStatus layout up to fprice_static_enable but with
     * the bare address at index 1, then rating_client, total_rating_client and phone_scr. Empty
     * when none qualify; setOrderRating and updateOrderRating take orders out of this result by
     * setting rating_client.
     */
    public static ArrayList<String> getOrderByRating(Context c) {

        ArrayList<String> zkz = new ArrayList<String>();

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;

            String[] columns = {
                    "_id",
                    "OrderID",
                    "Status",
                    "TariffId",
                    "IdTariff",
                    "TariffName",
                    "predTime",
                    "onspot_time",
                    "startTime",
                    "stopTime",
                    "lowSpeedTime",
                    "length",
                    "FromAcc",
                    "FRatio",
                    "FRatioCost",
                    "fdiscount_driver",
                    "fprice_static_enable",
                    "address",
                    "phone",
                    "phone_scr",
                    "cost",
                    "ftrans",
                    "fpay_region_driver",
                    "xprice_fixed",
                    "rating_client",
                    "total_rating_client",
                    "RealCost"};

            cursor = db.query("orders", columns, "rating_client = 0 AND Status = 'closed' AND OrderID NOT NULL AND phone_scr NOT NULL", null, null, null, null, null);

            if (cursor != null)
            {

                if (cursor.moveToLast())
                {
                    zkz.add(cursor.getString(cursor.getColumnIndex("OrderID")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("address")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("TariffId")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("TariffName")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("lowSpeedTime")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("length")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("RealCost")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("onspot_time")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("startTime")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("stopTime")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("cost")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("predTime")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("phone")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("ftrans")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("IdTariff")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("FromAcc")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("fdiscount_driver")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("FRatio")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("FRatioCost")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("fpay_region_driver")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("xprice_fixed")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("fprice_static_enable")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("rating_client")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("total_rating_client")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("phone_scr")));
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;

    }

    /**
     * Finds the last closed order not yet asked about a bonus whose stopTime is at least
     * SHORT_TIMER plus 60 seconds old, and returns OrderID, Finish_lat, Finish_lon, Work_lat and
     * Work_lon. Example: SHORT_TIMER "900" puts the cut-off 960 seconds, or 16 minutes, before
     * now. A non-numeric SHORT_TIMER leaves the cut-off at the current time.
     */
    public static ArrayList<String> getOrderAskBonus(Context c) {

        ArrayList<String> zkz = new ArrayList<String>();

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;

            GregorianCalendar dt_check = new GregorianCalendar();
            if (isDigit(SHORT_TIMER)) dt_check.add(GregorianCalendar.SECOND, -(Integer.parseInt(SHORT_TIMER)+60));
            String datetime_check = dateTimeFormat.format(dt_check.getTime());
            String[] columns = {
                    "_id",
                    "OrderID",
                    "Status",
                    "ask_bonus",
                    "Work_lat",
                    "Work_lon",
                    "Finish_lat",
                    "Finish_lon",
                    "stopTime"};

            // The cut-off is compared as text, which gives time order because of the zero-padded
            // yyyy.MM.dd HH:mm format that stopTime is written in.
            cursor = db.query("orders", columns, "ask_bonus = 0 AND Status = 'closed' AND stopTime <= '" + datetime_check + "'", null, null, null, null, null);

            if (cursor != null)
            {

                if (cursor.moveToLast())
                {
                    zkz.add(cursor.getString(cursor.getColumnIndex("OrderID")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("Finish_lat")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("Finish_lon")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("Work_lat")));
                    zkz.add(cursor.getString(cursor.getColumnIndex("Work_lon")));
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;

    }

    /**
     * Counts rejects with an empty refusal_cause started within the last reject_timer seconds, and
     * returns true while that count is at most reject_count. Both values must be integer strings;
     * the first parseInt runs outside the try and throws to the caller. The method also leaves a
     * matching text in reject_message for the caller to show.
     */
    public static boolean limitRejectedOrders(Context c)
    {
        int limit = Integer.parseInt(getRejectCount());
        boolean zkz = true;

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;

            Calendar gc = Calendar.getInstance();
            // Example: reject_timer "120" makes dt_check two minutes ago, cut to the minute, and
            // only rows whose startTime string is later than it are counted.
            Long ms = (Long.valueOf(Integer.parseInt(getRejectTimer())*1000));
            String dt_check = AppPrefs.getDateTimeString(new Date(gc.getTimeInMillis() - ms));

            cursor = db.query("orders", new String[] { "_id", "startTime" }, "Status = 'reject' AND refusal_cause = '' AND startTime > '" + dt_check + "'", null, null, null, "startTime desc");

            if (cursor != null)
            {
                reject_orders_count = 0;
                if (cursor.moveToFirst())
                {
                    reject_orders_count = cursor.getCount();

                    do {

                        String start_time = cursor.getString(cursor.getColumnIndex("startTime"));

                        // Rows are newest first and positions start at 0, so position reject_count
                        // is the first reject beyond the limit, and it exists only when the count
                        // exceeds the limit. ban_time is reject_timer minus the gap between the
                        // zone-shifted current time and that reject's start: with reject_timer
                        // 3600 and a gap of 1200 seconds, 2400 seconds are shown as 0 hours 40
                        // minutes.
                        if (cursor.getPosition() == Integer.parseInt(getRejectCount()))
                        {
                            long ban_time = Integer.parseInt(getRejectTimer()) - (AppPrefs.getTimeTimeZone(gc.getTimeInMillis() / 1000) - AppPrefs.getTimestamp(start_time));
                            LogCat.v("[REJECT] : "+cursor.getPosition()+" "+start_time + " " + ban_time);
                            LogCat.v("[REJECT] : ban_time:  ("+ban_time+") " + convertSecondsToHMmSs(ban_time));

                            reject_message = MyApp.getContext().getString(R.string.reject_my_order) + " "+reject_orders_count+"\n" + MyApp.getContext().getString(R.string.limit_rejects) + " " + getRejectCount() + " " + MyApp.getContext().getString(R.string.za) + " " + convertSecondsToHMmSs(Long.parseLong(getRejectTimer())) + "\n" + MyApp.getContext().getString(R.string.auto_respont_activated) + " " + convertSecondsToHMmSs(ban_time);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            } else
                reject_orders_count = 0;

            LogCat.v("[REJECT] count: "+String.valueOf(reject_orders_count)+" limit: "+getRejectCount() + " reject_timer: " + dt_check + " " + getRejectTimer());
            LogCat.v("[REJECT] : reject_timer:  ("+reject_timer+") " + convertSecondsToHMmSs(86525));
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        // Within the limit the message is replaced with the activated-again text and true is
        // returned; over it, the message built in the loop with the remaining ban time stays and
        // false is returned. If the query throws before counting, the count left by the previous
        // call decides.
        if (reject_orders_count <= limit)
        {
            reject_message = MyApp.getContext().getString(R.string.reject_my_order) + " "+reject_orders_count+"\n" + MyApp.getContext().getString(R.string.limit_rejects) + " " + getRejectCount() + " " + MyApp.getContext().getString(R.string.za) + " " + convertSecondsToHMmSs(Long.parseLong(getRejectTimer())) + "\n" + MyApp.getContext().getString(R.string.auto_respont_activated_2);
            zkz = true;
        }
        else
        {
            zkz = false;
        }

        return zkz;

    }

    /**
     * Formats whole hours and zero-padded minutes with the hour and minute resource texts,
     * dropping seconds: 3725 gives m = 62 % 60 = 2 and h = 1, so the text reads 1, the hour word,
     * 02 and the minute word. The int casts keep results exact only for values that fit in an int.
     */
    public static String convertSecondsToHMmSs(long seconds)
    {
        long m = (int) (seconds / 60) % 60;
        long h = (int) seconds / 60 / 60;

        return String.format("%d " + MyApp.getContext().getString(R.string.str_time_h) + " %02d " + MyApp.getContext().getString(R.string.str_time_m), h, m);
    }

    /**
     * Returns the Status of the first row with that OrderID, or "" when there is none or the query
     * fails.
     */
    public static String getStatusByOrderNumber(Context c, String order_id) {

        // получаем статус заказа
        String zkz = "";

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;
            cursor = db.query("orders", new String[] { "OrderID", "Status" }, "OrderID = ?", new String[] { order_id }, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    zkz = cursor.getString(cursor.getColumnIndex("Status"));
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        LogCat.v("ORDER STATUS: " + zkz);
        return zkz;
    }

    /**
     * Returns respond_xtype of the first matching row, "0" when there is no row; a stored null
     * comes back as null.
     */
    public static String getRespondXType(Context c, String order_id) {

        // получаем тип ответа на заказ
        String zkz = "0";

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;
            cursor = db.query("orders", new String[] { "OrderID", "respond_xtype" }, "OrderID = ?", new String[] { order_id }, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    zkz = cursor.getString(cursor.getColumnIndex("respond_xtype"));
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        LogCat.v("RESPOND_XTYPE: " + zkz);
        return zkz;
    }

    /**
     * Updates existing rows only, so nothing is stored for an order that has no row yet.
     * getReadableDatabase normally returns the same writable database as getWritableDatabase,
     * which the update helpers in this class rely on.
     */
    public static void setRespondXType(Context c, String xtype, String order_id) {

        // сохраняем тип ответа на заказ
        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("respond_xtype", xtype);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }
    }

    /**
     * Returns refusal_cause of the first matching row, "" when there is none or the query fails.
     */
    public static String getRefusalCauseByOrderNumber(Context c, String order_id) {

        String zkz = "";

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;
            cursor = db.query("orders", new String[] { "OrderID", "refusal_cause" }, "OrderID = ?", new String[] { order_id }, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    zkz = cursor.getString(cursor.getColumnIndex("refusal_cause"));
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        LogCat.v("ORDER REFUSAL_CAUSE: " + zkz);
        return zkz;
    }

    /**
     * Returns the stored furgent flag, "" when the order has no row; getFurgentPriceByOrderNumber
     * below does the same for furgent_price.
     */
    public static String getFurgentByOrderNumber (Context c, String order_id) {

        String zkz = "";

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;
            cursor = db.query("orders", new String[] { "OrderID", "furgent" }, "OrderID = ?", new String[] { order_id }, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    zkz = cursor.getString(cursor.getColumnIndex("furgent"));
                }

                cursor.close();
            }
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }

        LogCat.v("ORDER furgent: " + zkz);
        return zkz;
    }

    public static String getFurgentPriceByOrderNumber (Context c, String order_id) {

        String zkz = "";

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;
            cursor = db.query("orders", new String[] { "OrderID", "furgent_price" }, "OrderID = ?", new String[] { order_id }, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    zkz = cursor.getString(cursor.getColumnIndex("furgent_price"));
                }

                cursor.close();
            }
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }

        LogCat.v("ORDER furgent_price: " + zkz);
        return zkz;
    }

    /**
     * Update only, like setRespondXType: an order without a row gets nothing stored.
     */
    public static void setFurgentPrice (Context c, String furgent_price, String order_id) {

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("furgent_price", furgent_price);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }
    }

    public static void setOrderPayFromDriver (Context c, String pay_from_driver, String order_id) {

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("fpay_from_driver", pay_from_driver);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }
    }

    /**
     * Changes Status on every row with that OrderID and creates none; getOrderByStatus uses it to
     * mark active orders that are not this driver's as reject.
     */
    public static void changeOrderStatus(Context c, String new_status, String order_id) {

        try {

            LogCat.v("[STATUS] new_status: " + new_status + " order_id: " + order_id);
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Status", new_status);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }
    }

    /**
     * limitRejectedOrders counts only rejects whose refusal_cause is empty, so storing a cause
     * here takes that reject out of the count.
     */
    public static void changeOrderRefusalCause(Context c, String new_cause, String order_id) {

        try
        {
            LogCat.v("[Cause] new_cause: " + new_cause + " order_id: " + order_id);
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("refusal_cause", new_cause);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }
    }

    /**
     * setRespond calls this with "1" when etherOrders reports the order as urgent.
     */
    public static void changeOrderFurgentStatus(Context c, String new_furgent_status, String order_id) {

        try
        {
            LogCat.v("[Furgent] new_furgent_status: " + new_furgent_status + " order_id: " + order_id);
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("furgent", new_furgent_status);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }
    }

    public static void setPhoneSCR(Context c, String order_id, String phone_scr) {

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("phone_scr", phone_scr);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }
    }

    /**
     * Applies to every running order at once: TariffName and TariffId take the given server
     * tariff, while IdTariff gets the local tariffs _id found by getTariff_id, which is "" when
     * that id is unknown.
     */
    public static void changeOrderTariff(Context c, String new_txt_tariff, String new_tariff) {

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("TariffName", new_txt_tariff);
            cv.put("IdTariff", AppPrefs.getTariff_id(c, new_tariff));
            cv.put("TariffId", new_tariff);
            db.update("orders", cv, "Status='running'", null);
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }
    }

    /**
     * Closes the running trip: stores stop time, distance, waiting time, tariff figures, final
     * cost, finish position, region data and the fixed price, and sets every running row to
     * completed. Returns true when at least one row changed. chatOrder must be non-null, since its
     * clear runs before the try.
     */
    public static boolean setOrderComplete(Context c, double distance, TariffBase tb, double realCost, String xPrice) {
        String x = "0.0";
        String y = "0.0";
        chatOrder.clearItems();
        GregorianCalendar dt = new GregorianCalendar();

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

            try {
                // Position rounded to five places, so 50.123456 becomes "50.12346"; if rounding
                // fails, the "0.0" defaults are stored.
                x = String.valueOf(round(MY_LAT, 5));
                y = String.valueOf(round(MY_LON, 5));
            } catch (Exception ex) {
                LogCat.v(ex.toString());
            }

            ContentValues cv = new ContentValues();
            cv.put("stopTime", dateTimeFormat.format(dt.getTime()));
            // Whole numbers via %.0f; lowSpeedTime is 60 times the sum of WeitMinutes() and
            // getFStand(), so 2.5 gives "150".
            cv.put("length", String.format("%.0f", distance));
            cv.put("lowSpeedTime", String.format("%.0f", 60 * (tb.WeitMinutes() + tb.getFStand())));
            cv.put("lowSpeedLength", tb.getLowSpeedKilometers());
            cv.put("MinuteCost", tb.MinuteCost);
            cv.put("KilometerCost", tb.KilometerCost);
            cv.put("Supply", tb.Supply);
            cv.put("MinCost", tb.MinCost);
            cv.put("TariffName", tb.Name);
            cv.put("IdTariff", tb.IdTariff);
            cv.put("TariffId", tb.IdTariff);
            cv.put("FRatio", tb.getFRatio());
            cv.put("FRatioCost", tb.getFRatioCost());
            // RealCost is stored times 100 as a whole number, so 123.45 becomes "12345".
            cv.put("RealCost", String.format("%.0f", (realCost * 100)));
            cv.put("Status", "completed");
            cv.put("Finish_lat", x);
            cv.put("Finish_lon", y);
            cv.put("fpay_region_driver", tb.getFDiscountRegionDriver());
            cv.put("fpercent_region_driver_cost", tb.getFPercentRegionDriverCost());
            // The region names are captured and TRACK_REGIONS is cleared before the update runs,
            // so the list is emptied even when no running row exists.
            cv.put("fpay_region_name", getTrackRegions(TRACK_REGIONS));
            cv.put("xprice_fixed", xPrice);
            TRACK_REGIONS.clear();
            final int update_count = db.update("orders", cv, "Status='running'", null);

            return (update_count == 0) ? false : true;
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
            return false;
        }
    }

    /**
     * True when at least one row with that OrderID got the new rating_client.
     */
    public static boolean setOrderRating(Context c, String order_id, int order_rating) {

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("rating_client", order_rating);
            final int update_count = db.update("orders", cv, "OrderID=?", new String[] { order_id });
            return (update_count == 0) ? false : true;
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
            return false;
        }
    }

    /**
     * Sets ask_bonus to 1 on every row of orders, with no filter, so getOrderAskBonus finds
     * nothing until setWorkLocation writes a 0 again; true when the table has any rows.
     */
    public static boolean setAskOrderBonus(Context c) {

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ask_bonus", 1);
            final int update_count = db.update("orders", cv, null, null);
            return (update_count == 0) ? false : true;
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
            return false;
        }
    }

    /**
     * Stores the current MY_LAT and MY_LON as the order's on-spot point; setWorkLocation and
     * beepWorkReminder later measure distances from it.
     */
    public static boolean setOnspotLocation(Context c, String order_id) {

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Onspot_lat", AppPrefs.MY_LAT);
            cv.put("Onspot_lon", AppPrefs.MY_LON);
            final int update_count = db.update("orders", cv, "OrderID=?", new String[] { order_id });
            return (update_count == 0) ? false : true;
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
            return false;
        }
    }

    /**
     * Records the position where the trip starts and decides ask_bonus from its distance to the
     * on-spot point; returns true when a row with that OrderID was updated.
     */
    public static boolean setWorkLocation(Context c, String order_id) {

        try {

            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;
            double Onspot_lat = 0.0;
            double Onspot_lon = 0.0;

            try {
                cursor = db.query("orders", new String[] { "Onspot_lat", "Onspot_lon" }, "OrderID = ?", new String[] { order_id }, null, null, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {

                        try {
                            Onspot_lat = cursor.getDouble(cursor.getColumnIndex("Onspot_lat"));
                            Onspot_lon = cursor.getDouble(cursor.getColumnIndex("Onspot_lon"));
                        } catch (Exception ex) {
                            LogCat.v(ex.toString());
                        }
                    }

                    cursor.close();
                }
            } catch (Exception ex) {
                LogCat.v(ex.toString());
            }

            ContentValues cv = new ContentValues();

            // With no stored on-spot point, or a missing row, both values stay 0.0, so the current
            // position is saved as the on-spot point and the distance below comes out as 0.
            if (Onspot_lat == 0.0 && Onspot_lon == 0.0) {
                Onspot_lat = AppPrefs.MY_LAT;
                Onspot_lon = AppPrefs.MY_LON;
                cv.put("Onspot_lat", Onspot_lat);
                cv.put("Onspot_lon", Onspot_lon);
            }

            double dist = AppPrefs.calculateDistance(Onspot_lat, Onspot_lon, AppPrefs.MY_LAT, AppPrefs.MY_LON);

            // More than 500 metres from the on-spot point sets ask_bonus "1", otherwise "0": a
            // start 300 m away gives "0", one 800 m away gives "1".
            if (dist > 500)
                cv.put("ask_bonus", "1");
            else
                cv.put("ask_bonus", "0");

            cv.put("Work_lat", AppPrefs.MY_LAT);
            cv.put("Work_lon", AppPrefs.MY_LON);
            final int update_count = db.update("orders", cv, "OrderID=?", new String[] { order_id });
            return (update_count == 0) ? false : true;
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
            return false;
        }
    }

    /**
     * Read-only check: true when both the stored on-spot point and the current position are
     * non-zero and more than 300 metres apart; false when a value is missing or on any error.
     */
    public static boolean beepWorkReminder(Context c, String order_id) {

        try {

            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;
            double Onspot_lat = 0.0;
            double Onspot_lon = 0.0;

            try {
                cursor = db.query("orders", new String[] { "Onspot_lat", "Onspot_lon" }, "OrderID = ?", new String[] { order_id }, null, null, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {

                        try {
                            Onspot_lat = cursor.getDouble(cursor.getColumnIndex("Onspot_lat"));
                            Onspot_lon = cursor.getDouble(cursor.getColumnIndex("Onspot_lon"));
                        } catch (Exception ex) {
                            LogCat.v(ex.toString());
                        }
                    }

                    cursor.close();
                }
            } catch (Exception ex) {
                LogCat.v(ex.toString());
            }

            LogCat.v("[WORK] onspotLat: " + Onspot_lat + " onspotLon: " + Onspot_lon + " MY_LAT: " + MY_LAT + " MY_LON: " + MY_LON);

            if (Onspot_lat != 0.0f && Onspot_lon != 0.0f && MY_LAT != 0.0f && MY_LON != 0.0f && calculateDistance(Onspot_lat, Onspot_lon, MY_LAT, MY_LON) > 300) {
                return true;
            } else
                return false;

        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
            return false;
        }
    }

    /**
     * Gives every closed order still rated 0 the rating 5, which takes them all out of
     * getOrderByRating.
     */
    public static boolean updateOrderRating(Context c) {

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("rating_client", 5);
            final int update_count = db.update("orders", cv, "Status = 'closed' AND rating_client=0", null);
            return (update_count == 0) ? false : true;
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
            return false;
        }
    }

    /**
     * Stores the same trip figures as setOrderComplete on the running row, but leaves Status,
     * position, xprice_fixed and the chat untouched and does not clear TRACK_REGIONS. lowSpeedTime
     * here counts only WeitMinutes, without getFStand.
     */
    public static boolean saveOrder(Context c, double distance, TariffBase tb, double realCost) {
        GregorianCalendar dt = new GregorianCalendar();

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("stopTime", dateTimeFormat.format(dt.getTime()));
            cv.put("length", String.format("%.0f", distance));
            cv.put("lowSpeedTime", String.format("%.0f", 60 * tb.WeitMinutes()));
            cv.put("MinuteCost", tb.MinuteCost);
            cv.put("KilometerCost", tb.KilometerCost);
            cv.put("Supply", tb.Supply);
            cv.put("MinCost", tb.MinCost);
            cv.put("TariffName", tb.Name);
            cv.put("IdTariff", tb.IdTariff);
            cv.put("TariffId", tb.IdTariff);
            cv.put("FRatio", tb.getFRatio());
            cv.put("FRatioCost", tb.getFRatioCost());
            cv.put("lowSpeedLength", tb.getLowSpeedKilometers());
            cv.put("RealCost", String.format("%.0f", (realCost * 100)));
            cv.put("fpay_region_driver", tb.getFDiscountRegionDriver());
            cv.put("fpercent_region_driver_cost", tb.getFPercentRegionDriverCost());
            cv.put("fpay_region_name", getTrackRegions(TRACK_REGIONS));
            final int update_count = db.update("orders", cv, "Status='running'", null);

            return (update_count == 0) ? false : true;
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
            return false;
        }
    }

    /**
     * Tariff NAME for a server tariff id, "" when unknown; getTariffFreeKm below reads
     * FreeKilometers the same way.
     */
    public static String getTariffName(Context c, String id_tariff) {

        String zkz = "";

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

            // Выполняем запрос
            Cursor cursor = db.query("tariffs", new String[] { "NAME" }, "IdTariff = ?", new String[] { id_tariff }, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                zkz = cursor.getString(cursor.getColumnIndex("NAME"));
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    public static String getTariffFreeKm(Context c, String id_tariff) {

        String zkz = "";

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

            // Выполняем запрос
            Cursor cursor = db.query("tariffs", new String[] { "FreeKilometers" }, "IdTariff = ?", new String[] { id_tariff }, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                zkz = cursor.getString(cursor.getColumnIndex("FreeKilometers"));
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    /**
     * Maps a server IdTariff to the local tariffs _id; "" when it is not found.
     */
    public static String getTariff_id(Context c, String id_tariff)
    {
        String zkz = "";
        LogCat.v("---------------id_tariff: " + id_tariff);

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

            // Выполняем запрос
            Cursor cursor = db.query("tariffs", new String[] { "_id" }, "IdTariff=?", new String[] { id_tariff }, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                zkz = cursor.getString(cursor.getColumnIndex("_id"));
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        LogCat.v("---------------id_tariff: " + zkz);

        return zkz;
    }

    /**
     * Reverse of getTariff_id: local _id to server IdTariff, "" when not found.
     */
    public static String getTariff_idTariff(Context c, String _id_tariff)
    {
        String zkz = "";

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("tariffs", new String[] { "IdTariff" }, "_id=?", new String[] { _id_tariff }, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                zkz = cursor.getString(cursor.getColumnIndex("IdTariff"));
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    /**
     * Returns the articul of the last message or pay journal entry with a non-empty articul. AND
     * binds tighter than OR in SQL, so the filter reads as (message with articul) or (pay with
     * articul). Falls back to "1" when there is no entry or the value is not numeric.
     */
    public static String getMessageID(Context c)
    {
        String zkz="1";
        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;
            cursor = db.query("journal", new String[] { "articul" }, "ivent='message' AND articul <> '' OR ivent='pay' AND articul <> ''", null, null, null, null);

            if (cursor == null)
            {
                return zkz;
            }

            if (!cursor.moveToLast())
            {
                return zkz;
            }

            zkz = cursor.getString(cursor.getColumnIndex("articul"));

            if (!isDigit(zkz))
            {
                return "1";
            }

            return zkz;
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    /**
     * Parses a date-time string as UTC and returns Unix seconds: strings longer than 16 characters
     * use the pattern with seconds, others the minute pattern. An empty string instead gives the
     * current time shifted by the zone offset hours plus getTimeCorrect. Parse failures return 0,
     * and a null argument throws inside the try and also gives 0.
     */
    public static long getTimestamp(String date_str)
    {
        long zkz = 0;

        try
        {
            if (!date_str.equals(""))
            {
                SimpleDateFormat sdf = new SimpleDateFormat(date_str.length() > 16 ? "yyyy.MM.dd HH:mm:ss" : "yyyy.MM.dd HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date mDate = sdf.parse(date_str);
                zkz = mDate.getTime() / 1000;
            }
            else
            {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.ENGLISH);
                // The offset comes from the Z pattern with the characters D, comma, 0, plus and
                // minus removed, so +0300 becomes "3" and counts as 3 hours; a result that is not
                // numeric counts as 0.
                String gmtOffset = sdf.format(cal.getTime()).replaceAll("[D,0,+,-]","");
                int time_zone = (isDigit(gmtOffset)) ? Integer.parseInt(gmtOffset) : 0;
                zkz = (new Date().getTime() + 3600*1000*time_zone) / 1000 + getTimeCorrect();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    /**
     * Adds the same offset hours, in seconds, to ts: with +0300 it grows by 10800. Returns 0, not
     * ts, if anything throws.
     */
    public static long getTimeTimeZone(long ts)
    {
        long zkz = 0;

        try
        {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.ENGLISH);
            String gmtOffset = sdf.format(cal.getTime()).replaceAll("[D,0,+,-]","");
            int time_zone = (isDigit(gmtOffset)) ? Integer.parseInt(gmtOffset) : 0;
            zkz = (3600*1000*time_zone) / 1000;
        }
        catch (Exception ex) {
            return 0;
        }

        return (ts + zkz);
    }

    /**
     * Unix seconds to yyyy.MM.dd HH:mm in the default zone, "xx" on failure.
     */
    public static String getTimeToString(long ts)
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            Date date = new Date(ts*1000);
            return sdf.format(date);
        }
        catch (Exception ex) {
            return "xx";
        }
    }

    /**
     * Day, full month name and time in the default locale and zone, "xx" on failure.
     */
    public static String getDate(long time_stamp)
    {
        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM HH:mm");
            Date date = new Date(time_stamp * 1000);
            return dateFormat.format(date);
        }
        catch (Exception ex) {
            return "xx";
        }
    }

    /**
     * Appends an unread (status 0) journal row stamped with device time plus getTimeCorrect, to
     * the second, in a transaction that commits only when the insert succeeds. Errors go to Log.e
     * and are not rethrown.
     */
    public static void addItemJournal(Context c, String ivent, String text, String articul)	{
        LogCat.v("[JRN] currentTimeMillis " + System.currentTimeMillis());
        LogCat.v("[JRN] currentTimeMillis+correct " + System.currentTimeMillis() + getTimeCorrect() * 1000);

        SQLiteDatabase db = null;

        try
        {
            db = DbHelper.getInstance(c).getWritableDatabase();
            db.beginTransaction();

            // Создаем объект для данных
            ContentValues cv = new ContentValues();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            cv.put("time", sdf.format(System.currentTimeMillis() + (getTimeCorrect() * 1000)));
            cv.put("ivent", ivent);
            cv.put("content", text);
            cv.put("status", 0);
            cv.put("articul", articul);

            // Вставляем запись
            db.insertOrThrow("journal", null, cv);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Log.e(c, ex);
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Same as the other overload but stamps dop_time, in milliseconds, instead of now, and also
     * sets notify to 0; a null dop_time fails inside the try and is logged.
     */
    public static void addItemJournal(Context c, String ivent, String text, String articul, Long dop_time)	{
        SQLiteDatabase db = null;

        try
        {
            db = DbHelper.getInstance(c).getWritableDatabase();
            db.beginTransaction();

            // Создаем объект для данных
            ContentValues cv = new ContentValues();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            cv.put("time", sdf.format(dop_time + (getTimeCorrect()*1000)));
            cv.put("ivent", ivent);
            cv.put("content", text);
            cv.put("status", 0);
            cv.put("notify", 0);
            cv.put("articul", articul);

            // Вставляем запись
            db.insertOrThrow("journal", null, cv);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Log.e(c, ex);
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6371 km. Example: 0.01
     * degrees of latitude at the same longitude gives about 1112 m. setWorkLocation and
     * beepWorkReminder compare its result against thresholds in metres.
     */
    public static double calculateDistance(double fromLat, double fromLon, double toLat, double toLon) {

        double distance_radius = 6371;	// радиус Земли
        double dlat = Math.toRadians(Math.abs(fromLat - toLat));
        double dlon = Math.toRadians(Math.abs(fromLon - toLon));
        fromLat = Math.toRadians(fromLat);
        toLat = Math.toRadians(toLat);


        double a = Math.pow(Math.sin(dlat / 2), 2) +
                Math.cos(fromLat) *
                        Math.cos(toLat) *
                        Math.pow(Math.sin(dlon / 2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double zkz = distance_radius * c * 1000;

        return zkz;
    }
    /**
     * Returns the lower-case 32-digit hex MD5 of the text after every [ and ] has been removed, so
     * "[a]" and "a" hash alike. getBytes uses the platform default charset, so non-ASCII text is
     * hashed in that encoding. On failure it returns "".
     */
    public static String MD5(String strMD5)
    {
        String zkz = "";

        strMD5=strMD5.replaceAll("\\[", "").replaceAll("]", "");

        LogCat.v("(S) strMD5:" + strMD5);

        try
        {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(strMD5.getBytes());
            byte[] messageDigest = algorithm.digest();

            // BigInteger drops leading zeros, so the loop pads the result back to 32 digits.
            zkz = new BigInteger(1, messageDigest).toString(16);

            while (zkz.length() < 32)
            {
                zkz = "0" + zkz;
            }

        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }

        LogCat.v("(S) MD5:" + zkz);

        return zkz;
    }

    /**
     * Rounds half up to places decimals through Math.round: round(1.23456, 2) scales to 123.456,
     * rounds to 123 and returns 1.23. value times 10 to the places must fit in a long, since
     * Math.round clamps larger products. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0)
        {
            throw new IllegalArgumentException();
        }

        long factor = (long)Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);

        return (double) tmp / factor;
    }

    /**
     * Everything runs on a new thread, so the caller returns at once; the local order row is
     * written before the server answers, whatever the outcome.
     */
    public static void setRespond(final Context c, final String order_number, String _xtype, final String filter, final String _xfilter) {
        // Отправляет на сервер ответ на заказ и записывает результат в журнал

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String s = "notResponded";

                // Runs before addRespondedOrder, so the type is stored only when the order already
                // had a row.
                setRespondXType(c, _xtype, order_number);
                boolean fprice_static_enable = false;

                try {
                    fprice_static_enable = AppPrefs.etherOrders.getDiscontButtons(order_number).equalsIgnoreCase("1");
                } catch (Exception ex) {
                    LogCat.v(ex.toString());
                }

                // Upserts the order with Status respond and startTime now, overwriting an existing
                // row's status, before the request is sent.
                addRespondedOrder(c, order_number);

                if (etherOrders.getFurgentByNumber(order_number).equals("1"))
                {
                    changeOrderFurgentStatus(c, "1", order_number);
                }

                try
                {
                    String response = null;
                    String xdistance = "999999";

                    try {
                        // getDist times 1000, rounded, so 2.345 goes out as "2345". The -1 value
                        // becomes -1000 and, like any failure, is sent as "999999".
                        xdistance = String.valueOf((Math.round(AppPrefs.etherOrders.getDist(order_number) * 1000.0)));

                        if (xdistance.equals("-1000")) {
                            xdistance = "999999";
                        }

                    } catch (Exception ex) {
                        LogCat.v(ex.toString());
                        xdistance = "999999";
                    }

                    Map<String, String> data = new HashMap<String, String>();
                    data.put("request", "set_respond");
                    data.put("xuuid", getUUID(c));
                    data.put("xorder", order_number);
                    data.put("xfar", "0");
                    data.put("xlist", "0");
                    data.put("xtype", _xtype);

                    // xpayp is "0" for an xtype "1" answer to an urgent order with static prices;
                    // otherwise it is FILTER_AUTOPERCENT_DIST followed by "00".
                    if (fprice_static_enable && _xtype.equals("1") && etherOrders.getFurgentByNumber(order_number).equals("1"))
                        data.put("xpayp", "0");
                    else
                        data.put("xpayp", (AppPrefs.FILTER_AUTOPERCENT_DIST + "00"));

                    data.put("xpaya", "0");
                    data.put("xdistance", xdistance);
                    data.put("xdist", xdistance);
                    data.put("xfilter", _xfilter);
                    String urlParameters = getEncodedData(data);
                    LogCat.v("[RSP] " + data);
                    // Connect timeout is 10 s and no read timeout is set, so a stalled server
                    // keeps this thread waiting.
                    URL url = new URL(toServer(c, AppPrefs.SET_RESPOND));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(urlParameters);
                    writer.flush();
                    String line;
                    StringBuilder responseOutput = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while ((line = br.readLine()) != null)
                    {
                        responseOutput.append(line+"\n");
                    }

                    // s keeps "notResponded" when the request fails, which the JSON parse below
                    // rejects, so no journal entry is written.
                    s = responseOutput.toString();
                    response = responseOutput.toString();
                    LogCat.v("response: " + response);
                }
                catch (Exception ex) {
                    LogCat.v(ex.toString());
                }

                try {
                    JSONObject obj = new JSONObject(s);
                    final String RESULT = obj.getString("RESULT").toString();

                    if (RESULT.equals("ok")) {
                        try {
                            // The journal text gets the position only when both coordinates are
                            // non-zero; xtype "1" uses the auto-respond wording, any other value
                            // the plain response wording.
                            String xmylocation = (AppPrefs.MY_LAT == 0 || AppPrefs.MY_LON == 0) ? "" : AppPrefs.MY_LAT + " " + AppPrefs.MY_LON;

                            if (_xtype.equals("1")) {
                                addItemJournal(c, "response", MyApp.getContext().getString(R.string.auto_respont_on_order) + " " + getAddressByNumber(order_number) + "\n" + filter + " " + MyApp.getContext().getString(R.string.respond_succes) + " " + xmylocation, "");
                            } else {
                                addItemJournal(c, "response", MyApp.getContext().getString(R.string.str_response_order) + " " + getAddressByNumber(order_number) + "\n" + filter + " " + MyApp.getContext().getString(R.string.respond_succes) + " " + xmylocation, "");
                            }
                        } catch (Exception ex) {
                            LogCat.v(ex.toString());
                        }
                    }
                } catch (JSONException ex) {
                    LogCat.v(ex.toString());
                }
            }
        }).start();

    }

    /**
     * Posts set_cancel with only the device uuid, no order id, on a new thread; the response is
     * only logged.
     */
    public static void setCancel (Context c)
    {
        // Отправляет серверу отказ по заказу

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                    Map<String, String> data = new HashMap<String, String>();
                    data.put("request", "set_cancel");
                    data.put("xuuid", getUUID(c));
                    String urlParameters = getEncodedData(data);
                    URL url = new URL(toServer(c, AppPrefs.SET_CANCEL));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(urlParameters);
                    writer.flush();
                    String line;
                    StringBuilder responseOutput = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while ((line = br.readLine()) != null)
                    {
                        responseOutput.append(line+"\n");
                    }

                    String response = responseOutput.toString();
                    LogCat.v("setCancel response: " + response);
                }
                catch (Exception ex)
                {
                    LogCat.v(ex.toString());
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and returns true in every path, even when the post fails. Unless
     * the message already contains the report_about_error text, the stored last_error preference
     * is appended. Android rejects network calls on the main thread, so the post is made only from
     * a background thread.
     */
    public static boolean sendGadget(Context c, String message) {

        try {

            if (message.indexOf(c.getString(R.string.report_about_error)) == -1) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
                message = message + " " + pref.getString("last_error", "");
                LogCat.v("[GI] last_error: " + message);
            }

            Map<String, String> data = new HashMap<String, String>();
            // The device identifier from Settings.Secure, plus model, brand, maker and Android
            // release, identify the device in the report.
            data.put("xgadget", Settings.Secure.getString(MyApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            data.put("xmodel", android.os.Build.MODEL + ";" + android.os.Build.BRAND + ";" + android.os.Build.MANUFACTURER);
            data.put("xid", getDriverID());
            data.put("xsign", getName());
            data.put("xandr",Build.VERSION.RELEASE);
            data.put("xapk", "3.10.246");
            data.put("xtext", message);
            String urlParameters = getEncodedData(data);
            URL url = new URL(toServer(c, AppPrefs.SET_GADGET_URL));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(urlParameters);
            writer.flush();
            String line;
            StringBuilder responseOutput = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            while ((line = br.readLine()) != null)
            {
                responseOutput.append(line+"\n");
            }

            String response = responseOutput.toString();

            LogCat.v("[GI] message: " + message + "\nresponse: " + response);
            return true;
        }
        catch (Exception ex) {
            LogCat.v("(!) " + ex.toString());
        }

        return true;
    }

    /**
     * Sends set_repay for an order through the SET_RATING script on a daemon thread. The Handler
     * binds to the calling thread's Looper, so the caller must be on a Looper thread; the server's
     * YMSG text is then added to the journal there. Invalid JSON or a missing YMSG is dropped
     * without a log entry.
     */
    public static void sendSetRepay(final Context c, final String order_id, final String phone, final String summ) {

        final Handler set_repay_result = new Handler() {
            public void handleMessage(Message msg) {
                addItemJournal(c, "message", msg.obj.toString(), "");
            }
        };

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("request", "set_repay");
                    data.put("xuuid", getUUID(c));
                    data.put("xorder", order_id);
                    data.put("xphone", phone);
                    data.put("xsum", summ);
                    String urlParameters = getEncodedData(data);
                    URL url = new URL(toServer(c, AppPrefs.SET_RATING));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(urlParameters);
                    writer.flush();
                    String line;
                    StringBuilder responseOutput = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while ((line = br.readLine()) != null)
                    {
                        responseOutput.append(line+"\n");
                    }

                    String response = responseOutput.toString();
                    JSONObject obj = null;
                    LogCat.v("[RPAY] response: " + response);

                    try
                    {
                        obj = new JSONObject(response);
                        set_repay_result.sendMessage(set_repay_result.obtainMessage(0, 0, 0, obj.getString("YMSG")));
                        return;
                    }
                    catch (JSONException ex)
                    {
                    }
                }
                catch (Exception ex)
                {
                    LogCat.v("(!) " + ex.toString());
                }
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Synchronous post of set_log that returns true in every path, so the result says nothing
     * about delivery.
     */
    public static boolean sendLog(String xuuid, String xorder, String xtext) {

        LogCat.v("[SL] request: set_log");
        LogCat.v("[SL]  xuuid: " + xuuid);
        LogCat.v("[SL] xorder: " + xorder);
        LogCat.v("[SL]  xtext: " + xtext);

        try {
            Map<String, String> data = new HashMap<String, String>();
            data.put("request", "set_log");
            data.put("xuuid", xuuid);
            data.put("xorder", xorder);
            data.put("xtext", xtext);
            String urlParameters = getEncodedData(data);
            URL url = new URL(toServer(MyApp.getContext(), AppPrefs.SET_LOG));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(urlParameters);
            writer.flush();
            String line;
            StringBuilder responseOutput = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            while ((line = br.readLine()) != null)
            {
                responseOutput.append(line+"\n");
            }

            String response = responseOutput.toString();
            LogCat.v("[SL] response: " + response);
            return true;
        }
        catch (Exception ex) {
            LogCat.v("(!) " + ex.toString());
        }

        return true;
    }

    public static void getBlackListPhones(final Context c) {
        /*
         * получает черный, серый и белый списки телефонов
         * и заполняет blackListPhones, greyListPhones, whiteListPhones
         * YBAN: 1 - серый, 2 - черный, 3 - белый
         */

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Response lines are joined without separators before the JSON is parsed.
                    String url = GET_BLACK_LIST + getUUID(c);
                    URL obj = new URL(toServer(c, url));
                    HttpURLConnection con = (HttpURLConnection) obj.openConnection();

                    // optional default is GET
                    con.setRequestMethod("GET");

                    //add request header
                    con.setRequestProperty("User-Agent", "Mozilla/5.0");
                    con.setReadTimeout(READ_TIMEOUT);
                    con.setConnectTimeout(CONNECT_TIMEOUT);
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String inputLine;
                    StringBuffer responseOutput = new StringBuffer();

                    while ((inputLine = in.readLine()) != null)
                    {
                        responseOutput.append(inputLine);
                    }

                    in.close();
                    String response = responseOutput.toString();
                    LogCat.v("[BLACK] response:\n" + response);

                    try
                    {
                        JSONObject obj2 = new JSONObject(response);
                        String rows = obj2.getString("ROWS");
                        JSONArray jsonArray =new JSONArray(rows);// преобразует ROWS в массив
                        // The three lists are cleared only after ROWS has parsed, so a failed
                        // request keeps the old lists; a row whose YBAN is not 1, 2 or 3 is
                        // dropped. The lists change on this background thread while getXBan may
                        // read them elsewhere.
                        blackListPhones.clear();
                        greyListPhones.clear();
                        whiteListPhones.clear();

                        for (int i=0; i<jsonArray.length(); i++)
                        {
                            JSONObject object2 = new JSONObject(jsonArray.getString(i));
                            if (object2.getString("YBAN").equals("1"))
                                greyListPhones.add(object2.getString("YPHONE"));
                            else
                            if (object2.getString("YBAN").equals("2"))
                                blackListPhones.add(object2.getString("YPHONE"));
                            else
                            if (object2.getString("YBAN").equals("3"))
                                whiteListPhones.add(object2.getString("YPHONE"));
                        }
                    }
                    catch (JSONException ex) {
                        LogCat.v(ex.toString());
                    }
                }
                catch (Exception ex) {
                    LogCat.v(ex.toString());
                }
            }
        }).start();
    }

    /**
     * Exact-string lookup in the order black, grey, white: a number in both the black and white
     * lists gives "2", and an unknown number gives "0". The lists stay empty until
     * getBlackListPhones has finished once.
     */
    public static String getXBan(String phone_to_check) {

        if (blackListPhones.indexOf(phone_to_check) != -1) { // черный

            return "2";

        } else if(greyListPhones.indexOf(phone_to_check) != -1) { // серый

            return "1";

        } else
        if(whiteListPhones.indexOf(phone_to_check) != -1) {

            return "3";

        } else { // остался зеленый

            return "0";
        }
    }

    /**
     * Posts the rating on a daemon thread; the Handler is made on the calling thread, which needs
     * a Looper, and xban must be non-null. On RESULT ok a non-empty xban goes to setBlackList,
     * which then reloads the lists and marks the order; with an empty xban that happens here
     * directly. rating_client is set to 5, not order_rating, which is enough to drop the order
     * from getOrderByRating.
     */
    public static void sendOrderRating(final Context c, final String order_id, final String order_rating,
                                       final String message, final String phone, final String xban) {
        /****************************************************************************
         * Отправляет оценку заказа; при успехе, если xban не пустой,
         * отправляет номер клиента в список через setBlackList
         ****************************************************************************/

        LogCat.v("[FUCK] :\norder_id: " + order_id + "\norder_rating: " + order_rating + "\nmessage: " + message + "\nphone: " + phone + "\nxban: " + xban);


        final Handler set_rating_result = new Handler()
        {
            public void handleMessage(Message msg)
            {
                if (!xban.equals("")) {
                    setBlackList(c, phone, message, xban, order_id);
                } else {
                    AppPrefs.getBlackListPhones(c);
                    setOrderRating(c, order_id, 5);
                }
            }
        };

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("request", "set_rating");
                    data.put("xuuid", getUUID(c));
                    data.put("xorder", order_id);
                    data.put("xrating", order_rating);
                    data.put("xnote", message);

                    LogCat.v(
                            "[R] request, " + "set_rating" + "\n" +
                                    "xuuid, " + getUUID(c) + "\n" +
                                    "xorder, " + order_id + "\n" +
                                    "xrating, " + order_rating + "\n" +
                                    "xnote, " + message
                    );

                    String urlParameters = getEncodedData(data);
                    URL url = new URL(toServer(c, AppPrefs.SET_RATING));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(urlParameters);
                    writer.flush();
                    String line;
                    StringBuilder responseOutput = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while ((line = br.readLine()) != null)
                    {
                        responseOutput.append(line+"\n");
                    }

                    String response = responseOutput.toString();
                    LogCat.v("[R] response: " + response);

                    try
                    {
                        JSONObject obj = new JSONObject(response);
                        final String RESULT = obj.getString("RESULT").toString();

                        if (RESULT.equals("ok"))
                        {
                            set_rating_result.sendEmptyMessage(0);
                        }

                    }
                    catch (JSONException ex)
                    {
                        return;
                    }
                }
                catch (Exception ex) {
                    LogCat.v("(!) " + ex.toString());
                }
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Posts set_black on a daemon thread; on RESULT ok the Handler, running on the calling thread,
     * reloads the phone lists and sets rating_client 5 for order_id. Other replies are only logged
     * or ignored.
     */
    public static void setBlackList(final Context c, final String xphone,
                                    final String xnote, final String xban, final String order_id) {
        /****************************************************************************
         * Отправляет номер клиента в черный/серый/белый список,
         * при успехе обновляет списки и оценку заказа
         ****************************************************************************/

        LogCat.v("[FUCK] :\norder_id: " + order_id + "\nxban: " + xban + "\nxnote: " + xnote + "\nxphone: " + xphone);


        final Handler set_rating_result = new Handler()
        {
            public void handleMessage(Message msg)
            {
                AppPrefs.getBlackListPhones(c);
                setOrderRating(c, order_id, 5);
            }
        };

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("request", "set_black");
                    data.put("xuuid", getUUID(c));
                    data.put("xphone", xphone);
                    data.put("xnote", xnote);
                    data.put("xban", xban);
                    String urlParameters = getEncodedData(data);
                    URL url = new URL(toServer(c, AppPrefs.SET_BLACK));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(urlParameters);
                    writer.flush();
                    String line;
                    StringBuilder responseOutput = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while ((line = br.readLine()) != null)
                    {
                        responseOutput.append(line+"\n");
                    }

                    String response = responseOutput.toString();
                    LogCat.v("[R] response: " + response);

                    try
                    {
                        JSONObject obj = new JSONObject(response);
                        final String RESULT = obj.getString("RESULT").toString();

                        if (RESULT.equals("ok"))
                        {
                            set_rating_result.sendEmptyMessage(0);
                        }

                    }
                    catch (JSONException ex)
                    {
                        return;
                    }
                }
                catch (Exception ex) {
                    LogCat.v("(!) " + ex.toString());
                }
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows a long toast at the top right with a custom layout. c must be an Activity because of
     * the cast used to find the root view. An empty message hides its panel, and title_icon -1
     * keeps the layout's own image.
     */
    public static void showToast(Context c, String title, String message, int title_icon, int title_color) {

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) ((Activity) c).findViewById(R.id.toast_layout_root));
        LinearLayout la_title= (LinearLayout)layout.findViewById(R.id.la_toast_title);
        LinearLayout la_message= (LinearLayout)layout.findViewById(R.id.la_toast_message);

        if (message.equals(""))
        {
            la_message.setVisibility(View.GONE);
        }

        la_title.setBackgroundColor(title_color);
        la_message.setBackgroundColor(Color.rgb(255, 255, 255));

        TextView text_title = (TextView)layout.findViewById(R.id.tv_title_toast);
        text_title.setTextSize((float) (AppPrefs.DIALOG_TEXT_SIZE*0.8));
        text_title.setTextColor(Color.BLACK);
        text_title.setText(title);

        TextView text_message = (TextView)layout.findViewById(R.id.tv_message_toast);
        text_message.setTextSize((float)(AppPrefs.DIALOG_TEXT_SIZE*0.8));
        text_message.setTextColor(Color.BLACK);
        text_message.setText(message);

        if (title_icon != -1)
        {
            ImageView icon_toast_title = (ImageView)layout.findViewById(R.id.img_title_toast);
            icon_toast_title.setImageResource(title_icon);
        }

        Toast toast = new Toast(c);
        toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Shows an alert with the notification sound that opens MyOrder when confirmed and closes
     * itself after 10 seconds. TYPE_SYSTEM_ALERT places it above other windows and requires the
     * overlay permission.
     */
    public static void showSystemOrderAlert(final Context c, String alert_msg) {

        final android.app.AlertDialog alertDialog = new AlertDialog.Builder(c)
                .setTitle("ВНИМАНИЕ! СОСТОЯНИЕ ЗАКАЗА ИЗМЕНИЛОСЬ")
                .setMessage(alert_msg)
                .setIcon(R.drawable.app_64)

                .setPositiveButton("ХОРОШО", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Intent dialogIntent = new Intent();
                        dialogIntent.setClass(c, MyOrder.class);
                        dialogIntent.setAction(Intent.ACTION_MAIN);
                        // NEW_TASK is needed because c may be a context that is not an Activity.
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c.startActivity(dialogIntent);
                    }
                })
                .create();

        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();

        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(c, notification);
            r.play();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // скрываем диалоговое окно через 10 секунд
        final Handler handler = new Handler();
        final Runnable dismissRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                if (alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
            }
        };

        // Removing the pending runnable on any dismissal keeps it from firing after the dialog has
        // already been closed by the user.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                handler.removeCallbacks(dismissRunnable);
            }
        });

        handler.postDelayed(dismissRunnable, 10000);
    }

    public static void showSystemAlert(final Context c, String alert_msg) {

        // Does nothing while the app is visible and mClass is Main; NEW_TASK below lets a context
        // that is not an Activity start the screen.
        if (MyApp.isActivityVisible() && mClass.equals(Main.class)) return;

        LogCat.v("MyApp.isActivityVisible() " + MyApp.isActivityVisible());

        Intent dialogIntent = new Intent();

        if(alert_msg.equals(""))
            dialogIntent.setClass(c, mClass);
        else
            dialogIntent.setClass(c, MyOrder.class);


        dialogIntent.setAction(Intent.ACTION_MAIN);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(dialogIntent);
    }

    /**
     * Marks an order trans_notify unless getRespondedOrder shows it already has a row in another
     * state. It updates first and inserts inside a transaction only when no row has that OrderID.
     */
    public static void addTransOrder(Context c, String order_id) {
        if (getRespondedOrder(c, order_id)) {
            return;
        }

        try {
            SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("OrderID", order_id);
            cv.put("Status", "trans_notify");
            cv.put("fpay_region_name", "");
            cv.put("fpay_region_driver", "0");

            GregorianCalendar dt_start = new GregorianCalendar();
            cv.put("startTime", dateTimeFormat.format(dt_start.getTime()));
            int vOut = db.update("orders", cv, "OrderID=?", new String[] { order_id });

            if (vOut == 0) {
                db.beginTransaction();
                try {
                db.insertOrThrow("orders", null, cv);
                db.setTransactionSuccessful();
                } finally {
                db.endTransaction();
                }
            }
        } catch (Exception ex) {
            Log.e(c, ex);
        }
    }

    /**
     * Returns the first stored order with the given status, or with trans_notify or
     * trans_respond_confirm when status is "", that etherOrders also holds; "" when none match,
     * when etherOrders is empty or on error.
     */
    public static String getTransOrder(Context c, String status)	{
        // получаем локально стоящие или присланные ордера

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor;
            String selection = "";
            String[] selectionArgs = null;

            if (status.equals(""))
            {
                selection = "Status = 'trans_notify' OR Status = 'trans_respond_confirm'";
            }
            else
            {
                selection = "Status = ?";
                selectionArgs = new String[] { status };
            }

            cursor = db.query("orders", new String[] { "OrderID" }, selection, selectionArgs, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do {
                        String order_id = cursor.getString(cursor.getColumnIndex("OrderID"));

                        if (etherOrders.getCount() > 0) {

                            if (etherOrders.isOrderExist(order_id) != -1) return order_id;
                        }
                    }
                    while (cursor.moveToNext());
                }

                cursor.close();
            }

            return "";
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
            return "";
        }
    }

    /**
     * Upsert with Status respond, empty region name, region pay "0" and startTime now; update
     * first, insert only when no row matched.
     */
    public static void addRespondedOrder(Context c, String order_id) {

        try {

            SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("OrderID", order_id);
            cv.put("Status", "respond");
            cv.put("fpay_region_name", "");
            cv.put("fpay_region_driver", "0");

            GregorianCalendar dt_start = new GregorianCalendar();
            cv.put("startTime", dateTimeFormat.format(dt_start.getTime()));
            int vOut = db.update("orders", cv, "OrderID=?", new String[] { order_id });

            if (vOut == 0) {
                db.beginTransaction();
                try {
                db.insertOrThrow("orders", null, cv);
                db.setTransactionSuccessful();
                } finally {
                db.endTransaction();
                }
            }
        }
        catch (Exception ex) {
            Log.e(c, ex);
        }
    }

    /**
     * True when a row with that OrderID exists in any state other than trans_notify or
     * trans_respond_confirm, so rejected or closed orders count too and addTransOrder leaves them
     * alone.
     */
    public static boolean getRespondedOrder(Context c, String order_id) {
        boolean responded = false;

        try           {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("orders", new String[] { "Status", "OrderID" }, "OrderID = ?", new String[] { order_id }, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    String status = cursor.getString(cursor.getColumnIndex("Status"));
                    String db_order_id = cursor.getString(cursor.getColumnIndex("OrderID"));
                    if (db_order_id.equals(order_id) && !status.equals("trans_notify") && !status.equals("trans_respond_confirm"))
                        responded = true;
                }

                cursor.close();
            }
        } catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return responded;
    }

    public static boolean isRunningOrder(Context c, String order_id) {
        /*
         * Проверяет заказ. Если в заказе его статус = "running"
         * возвращает true
         *
         * */
        boolean running = false;

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("orders", new String[] { "Status" }, "OrderID = ?", new String[] { order_id }, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    String status = cursor.getString(cursor.getColumnIndex("Status"));

                    if (status.equals("running"))
                    {
                        running = true;
                    }
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return running;

    }

    /**
     * True for completed or closed; false when the order has no row. The initial true means a
     * query that throws also returns true.
     */
    public static boolean isCompletedOrder(Context c, String order_id) {
        boolean completed = true;

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("orders", new String[] { "Status" }, "OrderID = ?", new String[] { order_id }, null, null, null);

            if (cursor != null)
            {
                boolean closed = false;

                if (cursor.moveToFirst())
                {
                    String status = cursor.getString(cursor.getColumnIndex("Status"));
                    if (status.equals("completed") || status.equals("closed"))
                    {
                        closed = true;
                    }
                }

                cursor.close();
                completed = closed;
            }
            else
            {
                completed = false;
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return completed;

    }

    /**
     * True only for a closed order with a non-empty ftrans; a null ftrans throws inside the try
     * and gives false.
     */
    public static boolean isCloseTransOrder(Context c, String order_id) {
        boolean closed = false;

        try            {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("orders", new String[] { "ftrans", "Status" }, "OrderID = ?", new String[] { order_id }, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String status = cursor.getString(cursor.getColumnIndex("Status"));
                    String ftrans = cursor.getString(cursor.getColumnIndex("ftrans"));

                    if(status.equals("closed") && !ftrans.equals("")) {
                        closed = true;
                    }
                }

                cursor.close();
            }
        } catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return closed;
    }

    /**
     * True once onspot_time holds any non-empty text.
     */
    public static boolean isOnspotOrder(Context c, String order_id) {
        boolean onspot = false;

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("orders", new String[] { "onspot_time" }, "OrderID = ?", new String[] { order_id }, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    String onspot_time = cursor.getString(cursor.getColumnIndex("onspot_time"));

                    if (onspot_time != null && !onspot_time.equals(""))
                    {
                        onspot = true;
                    }
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return onspot;

    }

    /**
     * Returns clientId of the first matching row, -1 when there is no row or the query fails.
     */
    public static Long getClientID(Context c, String order_id)	{
        Long clientID = (long)-1;

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("orders", new String[] { "clientId", "OrderID" }, "OrderID = ?", new String[] { order_id }, null, null, null);

            if (cursor != null)
            {

                if (cursor.moveToFirst())
                {
                    clientID = cursor.getLong(cursor.getColumnIndex("clientId"));
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return clientID;
    }

    /**
     * Posts orders_city_id on a daemon thread, so setOrdersCityID must run first. On RESULT ok,
     * Main.mainHandler, if set, gets a message with what 3; failures are only logged.
     */
    public static void setCity(final Context c)
    {
        // передаем выбранный город
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("request", "set_city");
                    data.put("xuuid", getUUID(c));
                    data.put("xcity_id", getOrdersCityID());

                    String urlParameters = getEncodedData(data);
                    URL url = new URL(toServer(c, AppPrefs.SET_CITY));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                    writer.write(urlParameters);
                    writer.flush();
                    String line;
                    StringBuilder responseOutput = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while ((line = br.readLine()) != null)
                    {
                        responseOutput.append(line+"\n");
                    }

                    String response = responseOutput.toString();
                    LogCat.v("setCity response: " + response);

                    try
                    {
                        JSONObject obj = new JSONObject(response);
                        final String RESULT = obj.getString("RESULT").toString();

                        if (RESULT.equals("ok")) {
                            if (Main.mainHandler != null)
                            {
                                Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(3, 0, 0, null));
                            }

                            return;
                        }
                    }
                    catch (JSONException ex)
                    {
                        LogCat.v(ex.toString());
                    }
                }
                catch (Exception ex)
                {
                    LogCat.v(ex.toString());
                }
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    public static String getOrdersCityID()
    {
        return orders_city_id;
    }

    /**
     * City name from CITIES_REGIONS, "" for ids that are not numbers. isDigit passes "1.5", which
     * then makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static String getCityName(String str_id)	{

        if (!isDigit(str_id))
        {
            return "";
        }

        return CITIES_REGIONS.getName(Integer.parseInt(str_id));
    }

    /**
     * Local _id to server OrderID, "" when absent.
     */
    public static String getOrderID(Context c, String _id)	{

        String zkz = "";

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
            Cursor cursor = db.query("orders", new String[] { "OrderID" }, "_id = ?", new String[] { _id }, null, null, null);

            if (cursor != null)
            {

                if (cursor.moveToFirst())
                {
                    zkz = cursor.getString(cursor.getColumnIndex("OrderID"));
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    /**
     * Stored filter distance of the order, 0 when there is no row.
     */
    public static float getOrderFilterDist(Context c, String order_id)	{

        float zkz = 0;

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();


            Cursor cursor = db.query(
                    "orders",
                    new String[] { "_id", "filter_dist" },
                    "OrderID = ?",
                    new String[] { order_id },
                    null,
                    null,
                    null,
                    null);

            if (cursor != null)
            {

                if (cursor.moveToFirst())
                {
                    zkz = cursor.getFloat(cursor.getColumnIndex("filter_dist"));
                    LogCat.v("[CDIST] order_id: " + order_id+ " filter_dist: " + zkz);
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    /**
     * Saves filter name and distance and returns true in every path, even when the update fails.
     */
    public static boolean setOrderFilterDist(Context c, String order_id, float filter_dist, String filter_name){
        LogCat.v("[CDIST] order_id: " + order_id + " filter_dist: " + filter_dist + " filter_name: " + filter_name);

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("filter_name", filter_name);
            cv.put("filter_dist", filter_dist);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });

        }
        catch (Exception ex) {
            LogCat.v("[CDIST] " + ex.toString());
        }

        return true;
    }

    /**
     * Minutes until the pre-order time when etherOrders has a future Unix-seconds date for it;
     * otherwise the stored onspot_duration, or 0 when there is none.
     */
    public static float getOrderOnspotDuration(Context c, String order_id)	{

        try
        {
            String date_pred_str = AppPrefs.etherOrders.getDatePredByNumber(order_id);

            if (date_pred_str != null && !date_pred_str.equals("") && isDigit(date_pred_str)) {

                long date_pred = Long.parseLong(date_pred_str);
                long timestamp = System.currentTimeMillis()/1000;

                if (date_pred > timestamp) {
                    // Seconds left plus the clock correction, then minutes rounded half up: 900 s
                    // left with a correction of 30 gives 930 / 60 = 15.5, returned as 16.
                    long dist_time_pred = (date_pred - timestamp) + getTimeCorrect();
                    BigDecimal d = new BigDecimal(dist_time_pred);
                    d=d.setScale(0, RoundingMode.HALF_UP);
                    float onspot_duration = d.floatValue()/60;
                    BigDecimal d1 = new BigDecimal(onspot_duration);
                    d1=d1.setScale(0, RoundingMode.HALF_UP);
                    return d1.floatValue();
                }
            }
        } catch (Exception ex) {
        }

        float zkz = 0;

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

            Cursor cursor = db.query(
                    "orders",
                    new String[] { "_id", "onspot_duration" },
                    "OrderID = ?",
                    new String[] { order_id },
                    null,
                    null,
                    null,
                    null);

            if (cursor != null)
            {

                if (cursor.moveToFirst())
                {
                    zkz = cursor.getFloat(cursor.getColumnIndex("onspot_duration"));
                    LogCat.v("[CDIST] order_id: " + order_id+ " onspot_duration: " + zkz);
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    /**
     * Returns true in every path; getOrderOnspotDistance and setOrderOnspotDistance below work the
     * same way for onspot_distance.
     */
    public static boolean setOrderOnspotDuration(Context c, String order_id, float onspot_duration){
        LogCat.v("[CDIST] order_id: " + order_id + " onspot_duration: " + onspot_duration);

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("onspot_duration", onspot_duration);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });

        }
        catch (Exception ex) {
            LogCat.v("[CDIST] " + ex.toString());
        }

        return true;
    }

    public static float getOrderOnspotDistance(Context c, String order_id)	{

        float zkz = 0;

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

            Cursor cursor = db.query(
                    "orders",
                    new String[] { "_id", "onspot_distance" },
                    "OrderID = ?",
                    new String[] { order_id },
                    null,
                    null,
                    null,
                    null);

            if (cursor != null)
            {

                if (cursor.moveToFirst())
                {
                    zkz = cursor.getFloat(cursor.getColumnIndex("onspot_distance"));
                    LogCat.v("[CDIST] order_id: " + order_id+ " onspot_distance: " + zkz);
                }

                cursor.close();
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return zkz;
    }

    public static boolean setOrderOnspotDistance(Context c, String order_id, float onspot_distance){
        LogCat.v("[CDIST] order_id: " + order_id + " onspot_distance: " + onspot_distance);

        try
        {
            SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("onspot_distance", onspot_distance);
            db.update("orders", cv, "OrderID=?", new String[] { order_id });

        }
        catch (Exception ex) {
            LogCat.v("[CDIST] " + ex.toString());
        }

        return true;
    }

    /**
     * Needs a non-empty card type and token, otherwise returns false without writing. Updates
     * every driver_card row with the card fields, inserting one row when the table is empty, and
     * returns true when that succeeds.
     */
    public static boolean setCardParam(Context c, Card card){

        if (card.getCardType().equals("") || card.getRecToken().equals("")) {
            LogCat.v("[PAY] Не полный список параметров для сохранения данных карты");
            return false;
        }

        SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();

        try
        {
            ContentValues cv = new ContentValues();
            cv.put("cardHolder", card.getCardHolder());
            cv.put("card_pan", card.getCardPan());
            cv.put("card_type", card.getCardType());
            cv.put("rec_token", card.getRecToken());
            cv.put("compensation", card.getCompensation());
            final int update_count = db.update("driver_card", cv, null, null);

            if (update_count == 0) {
                db.beginTransaction();
                db.insertOrThrow("driver_card", null, cv);
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            return true;
        } catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return false;
    }

    /**
     * Updates the phone on the driver_card row with _id 1; when that row is missing, inserts a row
     * holding only the phone.
     */
    public static boolean saveUserPhone(Context c, String phone){

        SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();

        try
        {
            ContentValues cv = new ContentValues();
            cv.put("phone", phone);
            final int update_count = db.update("driver_card", cv, "_id =1", null);

            if (update_count == 0) {
                db.beginTransaction();
                db.insertOrThrow("driver_card", null, cv);
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            return true;
        } catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return false;
    }

    /**
     * Phone from the last driver_card row, "" when there are no rows; there is no try block, so
     * database errors reach the caller.
     */
    public static String getUserPhone(Context c) {

        String phone = "";
        SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
        Cursor cursor;

        cursor = db.query("driver_card", new String[] { "phone" }, null, null, null, null, null);

        if (cursor.getCount() > 0 && cursor != null && cursor.moveToLast()) {
            phone = cursor.getString(cursor.getColumnIndex("phone"));
        }

        cursor.close();
        return phone;
    }

    /**
     * Sums the numeric region prices, divides by 100 and truncates to two decimals: prices "150"
     * and "1084.5" sum to 1234.5, giving 12.345 and then 12.34. Prices that are not numbers are
     * skipped; no regions give 0.
     */
    public static float getPriceTrackRegions(Region region_){

        int region_count  = region_.count();
        float sum_price = 0;

        if (region_count > 0) {
            for (int i=0; i < region_.count(); i++) {
                if (isDigit(region_.getPrice(i))) {
                    sum_price += Float.parseFloat(region_.getPrice(i));
                    LogCat.v("[PR] price: " + sum_price);
                }
            }
        }

        Float relative_value = sum_price/100;
        float double_value = Float.parseFloat(BigDecimal.valueOf(relative_value).setScale(2, RoundingMode.DOWN).toString());
        LogCat.v("[PR] PRICE: " + double_value);
        return double_value;
    }

    /**
     * Appends each region name followed by ", " and upper-cases the result: regions a and b give
     * "A, B, ", and no regions give "".
     */
    public static String getTrackRegions(Region region_){
        int region_count  = region_.count();
        String region_name = "";

        if (region_count > 0) {
            for (int i=0; i < region_.count(); i++) {
                region_name += region_.getName(i)+", ";
            }
        }

        return region_name.toUpperCase();
    }

    /**
     * Sets url_id and url_name on every urls row for two partner ids. For any other partner the
     * values stay empty, which SQLiteDatabase.update rejects with IllegalArgumentException, so the
     * method logs it and returns false.
     */
    public static boolean correctServerName(Context c) {

        SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();

        try
        {
            ContentValues cv = new ContentValues();

            if(getPartnerID().equals("9500")){
                cv.put("url_id", "1000");
                cv.put("url_name", "994 Идеальное");
            }
            if(getPartnerID().equals("9502")){
                cv.put("url_id", "1001");
                cv.put("url_name", "5565 Херсон");
            }

            db.update("urls", cv, null, null);

            return true;
        } catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return false;
    }

    /**
     * Walks all urls rows and returns the last url_name, "" when the table is empty or the query
     * fails.
     */
    public static String getServerName(Context c) {

        String name = "";
        Cursor cursor;

        try
          {
              SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
              cursor = db.query(
                      "urls",
                      new String[] { "_id", "url_name" },
                      null,
                      null,
                      null,
                      null,
                      null,
                      null);

              if (cursor != null)
              {
                 if (cursor.moveToFirst()) {
                    for(int i=0; i<cursor.getCount(); i++) {
                        name = cursor.getString(cursor.getColumnIndex("url_name"));
                        cursor.moveToNext();
                    }
                 }

                 cursor.close();
              }
          } catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return name;
    }

    /**
     * Card data from the last driver_card row, with nulls turned into ""; only whether a token
     * exists is logged. There is no try block, so database errors reach the caller.
     */
    public static Card getCardParam(Context c) {

        Card card = new Card();
        SQLiteDatabase db = DbHelper.getInstance(c).getReadableDatabase();
        Cursor cursor;

        cursor = db.query("driver_card", new String[] { "cardHolder", "card_pan", "card_type", "compensation", "rec_token" }, null, null, null, null, null);

        if (cursor != null && cursor.moveToLast()) {
            card.setCardHolder(cursor.getString(cursor.getColumnIndex("cardHolder")) == null ? "" : cursor.getString(cursor.getColumnIndex("cardHolder")));
            card.setRecToken(cursor.getString(cursor.getColumnIndex("rec_token")) == null ? "" : cursor.getString(cursor.getColumnIndex("rec_token")));
            card.setCardType(cursor.getString(cursor.getColumnIndex("card_type")) == null ? "" : cursor.getString(cursor.getColumnIndex("card_type")));
            card.setCardPan(cursor.getString(cursor.getColumnIndex("card_pan")) == null ? "" : cursor.getString(cursor.getColumnIndex("card_pan")));
            card.setCompensation(cursor.getString(cursor.getColumnIndex("compensation")) == null ? "" : cursor.getString(cursor.getColumnIndex("compensation")));
            LogCat.v("REC_TOKEN : " + (card.getRecToken().equals("") ? "EMPTY" : "FOUND"));
        } else {
            LogCat.v("REC_TOKEN : NOT FOUND" );
        }

        cursor.close();
        return card;
    }

    /**
     * Blanks the card columns of row _id 1 but keeps compensation; without that row it inserts a
     * row of blanks.
     */
    public static void removeCard(Context c) {
        LogCat.v("[PAY] removeCard");
        SQLiteDatabase db = DbHelper.getInstance(c).getWritableDatabase();

        try
        {
            ContentValues cv = new ContentValues();
            cv.put("cardHolder", "");
            cv.put("card_pan", "");
            cv.put("card_type", "");
            cv.put("rec_token", "");
            final int update_count = db.update("driver_card", cv, "_id =1", null);

            if (update_count == 0) {
                db.beginTransaction();
                db.insertOrThrow("driver_card", null, cv);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } catch (Exception ex) {
            LogCat.v(ex.toString());
        }
    }

    /**
     * Asks the payment script to drop the saved token on a new thread, and removes the local card
     * only when the reply body is exactly "ok". It sends UUID_KEY as it stands, not through
     * getUUID, so "" goes out if the key was never loaded. removeCard runs on the calling thread
     * through the Handler, so that thread needs a Looper.
     */
    public static void deleteCardParam(final Context c) {

        try
        {
            final Handler h = new Handler();
            final Runnable set_text_result = new Runnable() {
                @Override
                public void run() {

                    removeCard(c);
                }
            };

            new Thread(new Runnable() {
                public void run() {

                    try {
                        Connection.Response execute = Jsoup.connect(toServer(c, ANSWER_SCRIPT_URL)).data(
                                "xuuid", UUID_KEY,
                                "deleteToken", "")
                                .userAgent("Mozilla")
                                .ignoreContentType(true)
                                .method(Connection.Method.POST)
                                .execute();

                        String responce = execute.body();

                        LogCat.v(responce);
                        LogCat.v("[PAY] jSon: " + responce);

                        if(responce.equals("ok")){
                            h.post(set_text_result);
                        }

                    } catch (Exception e) {
                        LogCat.v("error - > " + e.toString());
                    }
                }
            }).start();
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }
    }


    /**
     * Synchronous GET of the bonus text. Collects MSG1, MSG2 and so on into BONUS_STRING, one per
     * line, stopping at the first missing key, so MSG1 and MSG2 present give two lines.
     * BONUS_STRING is reset only after the JSON parses, so a failed request keeps the previous
     * text. Returns the raw response, "" on failure.
     */
    public static String getBonusString(Context c) {
        String response = "";

        try
        {
            String urlbonus = GET_BONUS_MSG+getUUID(c);
            URL url = new URL(toServer(c, urlbonus));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setReadTimeout(READ_TIMEOUT);
            con.setConnectTimeout(CONNECT_TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer responseOutput = new StringBuffer();

            while ((inputLine = in.readLine()) != null)
            {
                responseOutput.append(inputLine);
            }

            in.close();
            response = responseOutput.toString();
            LogCat.v("getNewMessage response: " + response);

            JSONObject obj = new JSONObject(response);
            int count = 1;
            BONUS_STRING = "";

            // count only grows, so the loop ends through the break when a key is missing.
            while (count > 0)
            {
                try
                {
                    BONUS_STRING = BONUS_STRING + obj.getString("MSG" + String.valueOf(count)).toString() + "\n";
                    count++;
                }
                catch (JSONException ex)
                {
                    LogCat.v(ex.toString());
                    break;
                }
            }
        }
        catch (Exception ex) {
            LogCat.v(ex.toString());
        }

        return(response);
    }

    /**
     * Same as getBonusString for the info request, filling ABOUT_BONUS_STRING, then adds the text
     * to the journal as a message, which happens even when no MSG keys were present.
     */
    public static String getAboutBonusString(Context c) {
        String response = "";

        try
        {
            String urlabonu = GET_BONUS_INFO+getUUID(c);
            URL url = new URL(toServer(c, urlabonu));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // optional default is GET
            con.setRequestMethod("GET");
            //add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setReadTimeout(READ_TIMEOUT);
            con.setConnectTimeout(CONNECT_TIMEOUT);

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer responseOutput = new StringBuffer();

            while ((inputLine = in.readLine()) != null)
            {
                responseOutput.append(inputLine);
            }

            in.close();

            response = responseOutput.toString();
            LogCat.v("getNewMessage response: " + response);

            JSONObject obj = new JSONObject(response);

            int count = 1;
            ABOUT_BONUS_STRING = "";

            while (true)
            {
                try
                {
                    ABOUT_BONUS_STRING = ABOUT_BONUS_STRING + obj.getString("MSG" +  String.valueOf(count)).toString() + "\n";
                    count++;
                }
                catch (JSONException ex)
                {
                    LogCat.v(ex.toString());
                    break;
                }
            }

            addItemJournal(c, "message", ABOUT_BONUS_STRING, "");
        }
        catch (Exception ex)
        {
            LogCat.v(ex.toString());
        }

        return(response);
    }

    public static void removeBlackList() {

    }

}
