/*
 * Runs the startup check behind a progress dialog that cannot be cancelled. StartTask works off
 * the main thread: it probes the hosts in url_connection_param for a server list, which sets the
 * AppPrefs endpoint URLs. It then reads the UUID from driver_card, logs in, registers the session,
 * reads the driver state, and fetches tariffs, cities and regions. Each step reports failure
 * through the shared errorID and errorText fields, and later steps are skipped once errorID is
 * set. onPostExecute opens Upload on a version mismatch, StopApp on an error, or a driver summary
 * that leads through location permissions to Main.
 */
package ua.com.evdetra.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Log;
import ua.com.evdetra.driver.tariffs.TariffBase;
import ua.com.evdetra.driver.tariffs.TariffKilometers;

// Стартовый активит
public class Start extends Activity {

    /**
     * Request code for the background location request made from onRequestPermissionsResult; its
     * answer comes back to that same method.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code for the coarse plus fine location request made from the confirm dialog; a grant
     * moves on to asking for background location.
     */
    private static final int REQUEST_PERMISSION_FINE_LOCATION = 1;
    private static final String TAG = "TaxiLog";
    /**
     * Candidate hosts, tried in list order by StartTask.doInBackground until one returns a server
     * list. The field is static and onCreate appends to it, so entries persist across activity
     * instances in the same process.
     */
    public static ArrayList<String> url_connection_param = new ArrayList<String>();
    /**
     * Kept so getUUID and loadNewApp can cancel the running task when they leave for another
     * screen.
     */
    StartTask startTask;
    private ProgressDialog progDialog;
    /**
     * Raw tariff response read on the worker thread and parsed later by setTariffs on the UI
     * thread; stays null when getTariff is skipped.
     */
    private String listTariff = null;
    /**
     * Shared error state: errorID is null until a step fails, and doInBackground skips later
     * network steps once it is set. showError only routes to StopApp when both errorID and
     * errorText are non-null. Both fields are package-visible, and StartErrorDialogListener reads
     * and clears them.
     */
    String errorID = null;
    String errorText = null;
    /**
     * Version string reported by the server; null until getVersion succeeds, then handed to
     * loadNewApp in onPostExecute.
     */
    private String getVersion = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Не выключать экран
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {

            // The hosts must be in the list before the task starts, because doInBackground reads
            // it on the worker thread.
            url_connection_param.add("primary.example");
            url_connection_param.add("secondary.example");
            url_connection_param.add("203.0.113.10");
            url_connection_param.add("203.0.113.11");
            url_connection_param.add("203.0.113.12");
            url_connection_param.add("203.0.113.13");
            url_connection_param.add("203.0.113.14");


            // Версия приложения в заголовке
            try {
                // Получаем версию пакета приложения
                setTitle(getString(R.string.version_title) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (Exception e) {
            }
            LogCat.v("***** СТАРТ ПРИЛОЖЕНИЯ *****");

            // Диалог ПРОГРЕС старта приложения
            progDialog = new ProgressDialog(this);
            // Not cancellable, so the user waits for the task; it is dismissed by onPostExecute,
            // showError, getUUID or loadNewApp.
            progDialog.setCancelable(false);
            progDialog.setMessage(getString(R.string.get_update));
            progDialog.show();
            // ассинхронно выполняем задачи старта программы
            startTask = new StartTask();
            // doInBackground runs on a worker thread; onProgressUpdate and onPostExecute run back
            // on the UI thread.
            startTask.execute();
        } catch (Exception e) {
            // A failure here is only logged; if it happens before execute, no startup work runs at
            // all.
            Log.e(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * Fetches the server list from one host on port 15480 and, for each entry, calls saveURL,
     * which updates the matching urls row and rewrites the AppPrefs endpoints. Returns the raw
     * body when result is "ok". Returns an empty string when result is anything else, or when the
     * request or the outer parsing throws. doInBackground treats a non-empty result as a working
     * host. Example: a body {"result":"ok","servers":[...]} is returned whole, even if a server
     * entry fails to parse.
     */
    public String getConnectionParam(String domen) {
        LogCat.v("[Start][getConnectionParam] Start");
        String response = "";
        try {
            String UrlAddress = "http://"+domen+":15480/apk/servers.php";
            LogCat.v("getConnectionParam url: " + UrlAddress);
            URL url = new URL(AppPrefs.toServer(this, UrlAddress.toString()));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);

            // Lines are joined without separators, which is enough for a JSON body.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response_buf = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response_buf.append(inputLine);
            }
            in.close();
            response = response_buf.toString();
            LogCat.v("response " + response);
            JSONObject jsonObj1 = new JSONObject(response);
            // A missing result key throws JSONException, caught by the outer catch, so the method
            // returns an empty string.
            if (jsonObj1.getString("result").equals("ok")) {
                try {
                    // getString turns the servers array into its JSON text, which is parsed again
                    // here.
                    JSONArray jsonArray_servers = new JSONArray(jsonObj1.getString("servers"));

                    for (int i = 0; i < jsonArray_servers.length(); i++) {


                        String item = jsonArray_servers.getString(i);
                        JSONObject jsonObj = new JSONObject(item);

                        LogCat.v("dns: " + jsonObj.getString("dns") +
                                          " api_port: " + jsonObj.getString("api_port")+
                                          " map_port: " + jsonObj.getString("map_port")+
                                          " drv_port: " + jsonObj.getString("drv_port"));
                        // saveURL takes drv_port before map_port, so the last two arguments are in
                        // that order, not in the order of the log line above.
                        saveURL(this,
                                jsonObj.getString("index"),
                                jsonObj.getString("name"),
                                jsonObj.getString("dns"),
                                jsonObj.getString("api_port"),
                                jsonObj.getString("drv_port"),
                                jsonObj.getString("map_port"));

                    }
                } catch (JSONException e) {
                    // A bad entry stops the loop, but response still holds the body, so the host
                    // still counts as working and the entries already saved stay saved.
                    LogCat.v(e.toString());

                }
            }
            else{
                // An empty string tells the caller to try the next host.
                return "";
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
            // Clearing response makes any network or parse failure look like an unreachable host.
            response = "";
        }

        LogCat.v("[Start][getConnectionParam] Finish");
        return response;
    }

    /**
     * Loads the first row of driver_card and puts its uuid_key into AppPrefs in upper case. A
     * 32-character key gets hyphens in the 8-4-4-4-12 pattern, so
     * "0123456789abcdef0123456789abcdef" becomes "01234567-89AB-CDEF-0123-456789ABCDEF"; a key of
     * any other length is kept as it is. With no row, the device has no card yet: the task is
     * cancelled and CreateKey opens. Runs on the StartTask worker thread.
     */
    private boolean getUUID() {

        LogCat.v("[Start][getUUID] Start");
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor cursor = db.query("driver_card", null, null, null, null, null, null);
        String uuid0;
        // getCount guards the empty table; moveToFirst places the cursor on the only row that is
        // read.
        if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
            uuid0 = cursor.getString(cursor.getColumnIndex("uuid_key"));
            LogCat.v("[Start][getUUID] Инициализация UUID: " + uuid0);
            // A null uuid_key throws NullPointerException at length(); doInBackground's catch logs
            // it, and startup goes on to onPostExecute.
            if (uuid0.length() == 32) {
                LogCat.v("[Start][getUUID] nUUID.length(): " + uuid0.length());
                String nUUID = cursor.getString(cursor.getColumnIndex("uuid_key")).substring(0, 8) + "-" +
                        cursor.getString(cursor.getColumnIndex("uuid_key")).substring(8, 12)  + "-" +
                        cursor.getString(cursor.getColumnIndex("uuid_key")).substring(12, 16) + "-" +
                        cursor.getString(cursor.getColumnIndex("uuid_key")).substring(16, 20) + "-" +
                        cursor.getString(cursor.getColumnIndex("uuid_key")).substring(20);
                AppPrefs.setUUID(nUUID.toUpperCase());
                LogCat.v("[Start][getUUID] AppPrefs.getUUID(): " + AppPrefs.getUUID(this));
            }
            else{
                AppPrefs.setUUID(uuid0.toUpperCase());
            }
            cursor.close();
        } else {
            // Закрываем прогресс диалог
            progDialog.dismiss();
            // Прерываем задачу asyncTask
            boolean interrupted = startTask.cancel(false);
            LogCat.v("[Start][getUUID] getUUID: " + interrupted);
            LogCat.v("[Start][getUUID] Переходим в [CreateKey]");
            LogCat.v("[Start][getUUID] Finish");
            Intent intent = new Intent();
            intent.setClass(this, CreateKey.class);
            startActivity(intent);
            finish();
            // The caller ignores this value and relies on isCancelled instead.
            return false;
        }
        LogCat.v("[getUUID]" + AppPrefs.getUUID(this));
        return true;
    }
    // Сохранение уникального кода вмешения в базу данных
    private boolean saveUUID(String uuid) {
        LogCat.v("[Start][saveUUID] Start");
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();

            cv.put("uuid_key", uuid);

            int update = db.update("driver_card", cv, null, null);
            if (update == 0) {
                db.beginTransaction();
                // insertOrThrow throws on a constraint failure; the catch below logs it.
                db.insertOrThrow("driver_card", null, cv);
                db.setTransactionSuccessful();
                if (db != null)
                    db.endTransaction();
            }

        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        // Logs the key held in AppPrefs, not the argument.
        LogCat.v("[Start][saveUUID] Ключ UUID успешно записан: "+AppPrefs.getUUID(this));
        LogCat.v("[Start][saveUUID] Finish");
        return true;
    }
    // Сохранение позывного вмешение в базе данных
    private void saveCollsign(String name) {
        LogCat.v("[Start][saveCollsign] Start");
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();

            cv.put("collsign", name);

            int update = db.update("driver_card", cv, null, null);
            if (update == 0) {
                db.beginTransaction();
                db.insertOrThrow("driver_card", null, cv);
                db.setTransactionSuccessful();
                if (db != null)
                    db.endTransaction();
            }

        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        LogCat.v("[Start][saveCollsign] Finish");
    }

    // Сохранение номера ID города вмешение в базе данных
    private void saveCityID(String cityID) {
        LogCat.v("[Start][saveCityID] Start");
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();

            cv.put("city_id", cityID);

            int update = db.update("driver_card", cv, null, null);
            if (update == 0) {
                db.beginTransaction();
                db.insertOrThrow("driver_card", null, cv);
                db.setTransactionSuccessful();
                if (db != null)
                    db.endTransaction();
            }

        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        LogCat.v("[Start][saveCityID] Finish");
    }

    // Сохранение ID водителя в базе данных
    private void saveDriverID(String driverID) {
        LogCat.v("[Start][DriverID] Start");
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();

            cv.put("driver_id", driverID);

            int update = db.update("driver_card", cv, null, null);
            if (update == 0) {
                db.beginTransaction();
                db.insertOrThrow("driver_card", null, cv);
                db.setTransactionSuccessful();
                if (db != null)
                    db.endTransaction();
            }

        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        LogCat.v("[Start][DriverID] Finish");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    // Очистка базы данных
    public void сlearDB() {
        LogCat.v("[Start][сlearDB] Start");
        try {
            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
            // очистить содержимое таблицы
            int clearAddressList = db.delete("clients", null, null);
            int clearGeo_Location = db.delete("locations", null, null);
            int clearJournal = db.delete("journal", "time < '" + AppPrefs.getDateActualDBString(AppPrefs.valueDaysActualDB) + "'", null);
            int clearOrders = db.delete("orders", "startTime < '" + AppPrefs.getDateActualDBString(AppPrefs.valueDaysActualDB) + "' OR startTime is null", null);
            ContentValues newValues = new ContentValues();
        } catch (Exception e) {
            Log.e(this, e);
        }
        LogCat.v("[Start][сlearDB] Finish");
    }

    // Проверка соединения
    public void doLogin() {
        //Коннект
        LogCat.v("AppPrefs.DO_LOGIN: " + AppPrefs.DO_LOGIN);
        BufferedReader reader = null;
        String data = "";
        try {

            Map<String, String> userData = new HashMap<String, String>();
            userData.put("xuuid", AppPrefs.getUUID(this));
            userData.put("request", "do_login");

            // The map is turned into the request body by AppPrefs.getEncodedData.
            String data_login = AppPrefs.getEncodedData(userData);
            URL url = new URL(AppPrefs.toServer(this, AppPrefs.DO_LOGIN));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // Reading the input stream after flush sends the body and waits for the reply.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data_login);
            wr.flush();

            StringBuilder sb = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Читаем ответ
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is followed by a newline, unlike in the GET helpers.
                sb.append(line + "\n");
            }

            data = sb.toString();
            LogCat.v("response: " + data);
        } catch (Exception e) {
            LogCat.v("! ОШИБКА АВТОРИЗАЦИИ");
            errorID = getString(R.string.connection_error);
            errorText = getString(R.string.check_internet);
            LogCat.v("[Start][doLogin] Finish");
        }

        try {
            // An empty data string from a failed request throws JSONException here.
            JSONObject loginRespons = new JSONObject(data);
            saveCollsign(loginRespons.getString("NAME").toString());
            saveCityID(loginRespons.getString("CITY_ID").toString());
            saveDriverID(loginRespons.getString("DRIVER_ID").toString());
            // setLogin receives fourteen strings by position, starting with PARTNER_ID and
            // DRIVER_ID, so their order must match its parameters.
            AppPrefs.setLogin(loginRespons.getString("PARTNER_ID").toString(),
                    loginRespons.getString("DRIVER_ID").toString(),
                    loginRespons.getString("PARTNER").toString(),
                    loginRespons.getString("NAME").toString(),
                    loginRespons.getString("FIO").toString(),
                    loginRespons.getString("CAR").toString(),
                    loginRespons.getString("CAR_TYPE").toString(),
                    loginRespons.getString("CAR_GN").toString(),
                    loginRespons.getString("CAR_ID").toString(),
                    loginRespons.getString("CITY_ID").toString(),
                    loginRespons.getString("CITY").toString(),
                    loginRespons.getString("SHORT_TIMER").toString(),
                    loginRespons.getString("REJECT_COUNT").toString(),
                    loginRespons.getString("REJECT_TIMER").toString());

            // PRICE_CATEGORY is read last, so a missing key here still leaves the profile stored.
            AppPrefs.PRICE_CATEGORY.setPriceCategory(loginRespons.getString("PRICE_CATEGORY"));
        } catch (JSONException e) {
            LogCat.v("[Start][doLogin] setTariffs JSON Parser Error parsing data " + e.toString());
            errorID = getString(R.string.error_login);
            addItemJournal("message", getString(R.string.error_login_2));
            LogCat.v("[Start][doLogin] Finish");
            // getJSONException may replace errorID with a fixed 507 or 502 message, or fill
            // errorText with a default if it is still null.
            getJSONException(data);
        }

        LogCat.v("[Start][doLogin] Finish");
    }

    /**
     * Registers a session for this device by POSTing set_session with the UUID and
     * Settings.Secure.ANDROID_ID. Returns false only when RESULT is "ok" and the server's FGADGET
     * names a different device; then an "order_response" broadcast with id "exit" carries the
     * block message. Every other outcome returns true, including no call sign, a network failure
     * or a non-ok RESULT. doInBackground ignores the result, and this method never sets errorID.
     */
    private boolean sendOnlineOldMap() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        LogCat.v("callsign: " + AppPrefs.getName()+"\ngadget: " + androidId);
        // Runs only when AppPrefs.getName() is non-empty; doLogin passes NAME to setLogin just
        // before this step.
        if(AppPrefs.getName()!=null && !AppPrefs.getName().equals("")) {
            BufferedReader reader = null;
            Map<String, String> userData = new HashMap<String, String>();
            userData.put("request", "set_session");
            userData.put("xuuid", AppPrefs.getUUID(getApplicationContext()));
            userData.put("xgadget_id", androidId);
            String data = AppPrefs.getEncodedData(userData);
            try {
                URL url = new URL(AppPrefs.toServer(this, AppPrefs.SET_SESSION));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                StringBuilder sb = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Читаем ответ
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                data = sb.toString();
                LogCat.v("[GI] id: " + androidId);
                LogCat.v("[GI] response: " + data);

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                    // A missing RESULT or FGADGET key throws JSONException, which is logged and
                    // ends in the final return true.
                    if (jsonObject.getString("RESULT").toString().equals("ok") && jsonObject.getString("FGADGET").toString().equals(androidId)) {
                        return true;
                    } else if (jsonObject.getString("RESULT").toString().equals("ok") && !jsonObject.getString("FGADGET").toString().equals(androidId)) {
                        LogCat.v("! СЕЙЧАС УЖЕ ПОДКЛЮЧЕНО ОДНО ОУСТРОЙСТВО");
                        Intent intent = new Intent("order_response");
                        intent.putExtra("id", "exit");
                        intent.putExtra("message", getString(R.string.block_copy_app));
                        sendBroadcast(intent);
                        return false;
                    }

                } catch (JSONException e) {
                    LogCat.v(e.toString());
                }
            } catch (Exception e) {
                LogCat.v(e.toString());
            }
        }
        else{
            LogCat.v("sendOnlineOldMap:\n callsign: " + AppPrefs.getName() + " - ERROR");
        }
        return true;
    }

    // Получение версии для обновления программы
    public boolean getVersion() {
        LogCat.v("[Start][getVersion] Start");
        //Получение версии обновления
        try {
            // GET_VERSION_APK is set by set_url, so it points at the host whose server list was
            // saved.
            String UrlAddress = AppPrefs.GET_VERSION_APK;
            LogCat.v("getVersion url: " + UrlAddress);
            URL url = new URL(AppPrefs.toServer(this, UrlAddress));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setReadTimeout(9000);
            conn.setConnectTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response_buf = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response_buf.append(inputLine);
            }
            in.close();
            String response = response_buf.toString();
            LogCat.v("getVersion response " + response);

            try {
                JSONObject jsonObj = new JSONObject(response);
                getVersion = jsonObj.getString("VERSION_APK");
                LogCat.v("[Start][getVersion] Актуальная версия на сервере: "+getVersion);
                return true;
            } catch (JSONException e) {
                LogCat.v("[Start][getVersion] JSON Parser Error parsing data " + e.toString());
            }
        } catch (Exception e) {
            LogCat.v("[Start][getVersion] ! ОШИБКА ПРОВЕРКИ ВЕРСИИ "+e.toString());
            LogCat.v("getVersion response "+getVersion);
        }

        LogCat.v("[Start][getVersion] Finish");
        return false;
    }

    // Получение состояния Водителя
    public void getState() {
        LogCat.v("[Start][getState] Start");
        String data="";
        try {
            String UrlAddress = AppPrefs.GET_STATE + AppPrefs.getUUID(this);
            URL url = new URL(AppPrefs.toServer(this, UrlAddress));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            data = response.toString();
            LogCat.v("getState response "+data);
        } catch (Exception e) {
            LogCat.v("[Start][getState] ! ОШИБКА ПРОВЕРКИ СТАТУСА "+e.toString());
            errorID = getString(R.string.connection_error);
            errorText = getString(R.string.check_internet);
            // Returns early, because parsing the empty data could only fail.
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            LogCat.v("[^GET STATE^]: " + data);
            AppPrefs.setState(jsonObject.getString("ST_LOCK").toString(),
                    jsonObject.getString("ST_LIMIT").toString(),
                    jsonObject.getString("ST_QUE").toString(),
                    jsonObject.getString("BALANCE").toString(),
                    jsonObject.getString("ST_TRANS").toString(),
                    jsonObject.getString("PRICE").toString(),
                    jsonObject.getString("ST_HORIN").toString(),
                    jsonObject.getString("MSGS").toString(),
                    jsonObject.getString("BONUS_COUNT").toString(),
                    jsonObject.getString("ST_GRAPH").toString(),
                    jsonObject.getString("PLAN").toString(),
                    jsonObject.getString("RATING").toString(),
                    jsonObject.getString("NOW").toString(),
                    jsonObject.getString("CANTEEN").toString(),
                    jsonObject.getString("CANTEEN_D").toString());

        } catch (JSONException e) {
            LogCat.v("[Start][getState] Start-getState JSON Parser Error parsing data " + e.toString());
            LogCat.v("[Start][getState] Start-getState JSON ! ОШИБКА ПРОВЕРКИ СТАТУСА");
            errorID = getString(R.string.error_status_verification);
            getJSONException(data);
            LogCat.v("[Start][getState] Finish");
            return;
        }
        // saveUUID writes the key held in AppPrefs, which getUUID loaded, possibly in its
        // hyphenated upper-case form.
        saveUUID(AppPrefs.getUUID(this));
        // Any value other than "1", including an empty string, is treated as blocked.
        if(!AppPrefs.getStLock().equals("1")){
            errorID = getString(R.string.str_status_block);
            errorText = getString(R.string.call_administration).toUpperCase();
            LogCat.v("[Start][getState] СТАТУС - ЗАБЛОКИРОВАН");
            LogCat.v("[Start][getState] Finish");
            return;
        }
        LogCat.v("[Start][getState] УСПЕШНАЯ ПРОВЕРКА СТАТУСА");
        LogCat.v("[Start][getState] Finish");
    }

    // Получение тарифов
    public String getTariff() {
        LogCat.v("[Start][getTariff] Start");
        String result="";
        try {
            String UrlAddress = AppPrefs.GET_TARIFF + AppPrefs.getUUID(this);
            URL url = new URL(AppPrefs.toServer(this, UrlAddress));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            result=response.toString();
            LogCat.v("getTariff response "+result);
        } catch (Exception e) {
            LogCat.v("[Start][getTariff] ! ОШИБКА ПОЛУЧЕНИЯ ТАРИФОВ "+e.toString());
            errorID = getString(R.string.connection_error);
            errorText = getString(R.string.check_internet);
            LogCat.v("[Start][getTariff] Finish");
        }
        LogCat.v("[Start][getTariff] Finish");
        return result;
    }

    // Получение ордер РЕГИОНА
    public String getRegions() {
        LogCat.v("[Start][getRegions] Start");
        String response = "";
        try {
            String UrlAddress = AppPrefs.GET_REGIONS + AppPrefs.getUUID(this);

            LogCat.v("[getRegions] url: " + UrlAddress);
            URL url = new URL(AppPrefs.toServer(this, UrlAddress));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response_buf = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response_buf.append(inputLine);
            }
            in.close();
             response = response_buf.toString();
            LogCat.v("[getRegions] response: " + response);
        } catch (Exception e) {
            LogCat.v(e.toString());
            errorID = getString(R.string.connection_error);
            errorText = getString(R.string.check_internet);
            LogCat.v("[Start][getRegions] Finish");
        }
        LogCat.v("[Start][getRegions] Finish");
        return response;
    }



    // Заполняем базу данных тарифов тарифами сервера
    private void setTariffs(String str) {
        LogCat.v("[Start][setTariffs] Start");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String rows = "";
        try {
            JSONObject jsonObject = new JSONObject(str);
            // A non-JSON str or a missing ROWS key leads to the catch below before the table is
            // touched.
            rows = jsonObject.getString("ROWS");
        }catch (JSONException e) {
            LogCat.v("[Start][setTariffs] JSON Parser Error parsing data " + e.toString());
            errorID = getString(R.string.error_load_tarriffs);
            LogCat.v("[Start][setTariffs] Finish");
            // commit writes synchronously, so the flag is stored before the method returns.
            pref.edit().putBoolean("tariffs_loaded", false).commit();
            // With an empty argument, getJSONException can only fill a missing errorText with its
            // default.
            getJSONException("");
            return;
        }

        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        // очистить содержимое таблицы tariffs
        db.delete("tariffs", null, null);
        LogCat.v("[Start][setTariffs] УДАЛЕНИЕ СТАРЫХ ТАРИФОВ");


        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(rows);

            String[] name_tar = new String[jsonArray.length()];
            String[] Podacha = new String[jsonArray.length()];
            String[] km_tar = new String[jsonArray.length()];
            String[] min = new String[jsonArray.length()];
            String[] prost_tar = new String[jsonArray.length()];
            String[] id = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {

                String item = jsonArray.getString(i);
                JSONObject jsonObj = new JSONObject(item);

                name_tar[i] = jsonObj.getString("NAME").toString();
                Podacha[i] = jsonObj.getString("LOAD").toString();
                km_tar[i] = jsonObj.getString("KILOMETER").toString();
                min[i] = jsonObj.getString("MINIMAL").toString();
                prost_tar[i] = jsonObj.getString("STAND").toString();
                id[i] = jsonObj.getString("ID").toString();

                // Server amounts are divided by 100. Example: KILOMETER "850" gives 8.5 per
                // kilometer, and LOAD "2500" gives 25.0 plus 0.003, so 25.003. STAND becomes
                // MinuteCost. The remaining arguments are the same for every row: MaxLowSpeed 10,
                // LowSpeedMinutes 1, no free kilometers or minutes, downtime costs of 0.6, no
                // differential kilometer cost, and IsDefault true.
                loadTariffs(name_tar[i],
                        (Float.parseFloat(km_tar[i]) / 100),
                        Float.parseFloat(prost_tar[i]) / 100,
                        10,
                        1,
                        ((Float.parseFloat(Podacha[i]) / 100) + 0.003f),
                        Float.parseFloat(min[i]) / 100,
                        0,
                        0,
                        0,
                        0.6f,
                        0.6f,
                        false,
                        true,
                        id[i]);
                LogCat.v("  ID Тариф: " + id[i]);
                LogCat.v("     Тариф: " + name_tar[i]);
                LogCat.v("    Подача: " + Float.parseFloat(Podacha[i]) / 100);
                LogCat.v("       км.: " + Float.parseFloat(km_tar[i]) / 100);
                LogCat.v(" Минималка: " + Float.parseFloat(min[i]) / 100);
                LogCat.v("   Простой: " + Float.parseFloat(prost_tar[i]) / 100);
                LogCat.v("---------------");
            }

        } catch (JSONException e) {
            LogCat.v("[Start][setTariffs] JSON Parser Error parsing data " + e.toString());
            LogCat.v("[Start][setTariffs] Finish");
            getJSONException(rows);
        }
        // Отмечаем, что тарифы загружены
        pref.edit().putBoolean("tariffs_loaded", true).commit();
        LogCat.v("[Start][setTariffs] Finish");
    }

    /**
     * Builds a TariffKilometers of type KmMnPayment from the arguments and saves it; a failed save
     * is logged, and the caller's loop goes on with the next tariff.
     */
    private void loadTariffs(String Name,
                             float KilometerCost,
                             float MinuteCost,
                             float MaxLowSpeed,
                             float LowSpeedMinutes,
                             float Supply,
                             float MinCost,
                             float FreeKilometers,
                             float FreeMinutes,
                             float FreeDowntimeMinutes,
                             float DowntimeCost,
                             float IntermediateDowntimeCost,
                             Boolean IsDiffKilometerCost,
                             Boolean IsDefault,
                             String IDTariff) {
        TariffBase tr = new TariffKilometers(this);
        tr.TariffType_2 = Enums.getTariffTypeByName("KmMnPayment");
        tr.Name = Name;
        tr.KilometerCost = KilometerCost;
        tr.MinuteCost = MinuteCost;
        tr.MaxLowSpeed = MaxLowSpeed;
        tr.LowSpeedMinutes = LowSpeedMinutes;
        tr.Supply = Supply;
        tr.MinCost = MinCost;
        tr.FreeKilometers = FreeKilometers;
        tr.FreeMinutes = FreeMinutes;
        tr.FreeDowntimeMinutes = FreeDowntimeMinutes;
        tr.DowntimeCost = DowntimeCost;
        tr.IntermediateDowntimeCost = IntermediateDowntimeCost;
        tr.IsDiffKilometerCost = IsDiffKilometerCost;
        tr.IsDefault = IsDefault;
        tr.IdTariff = IDTariff;
        try {
            tr.saveToDb();
        } catch (Exception e) {
            Log.e(Start.this, e);
        }
    }

    // Проверка версии приложения
    public boolean loadNewApp(String appVersion) {
        LogCat.v("[Start][loadNewApp] Start");
        String currient_appVersion = "";
        try {
            // Получаем версию пакета приложения
            currient_appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            LogCat.v("[Start][loadNewApp] appVersion " + appVersion);
            LogCat.v("[Start][loadNewApp] currient_appVersion " + currient_appVersion);

            LogCat.v("appVersion length: " + appVersion.split("\\.").length);
            LogCat.v("currient_appVersion length: " + currient_appVersion.split("\\.").length);

            // Проверка по версии
            if (appVersion!=null && !currient_appVersion.equals(appVersion)) {

                // Закрываем прогресс диалог
                progDialog.dismiss();
                // Прерываем задачу asyncTask
                boolean interrupted = startTask.cancel(false);
                LogCat.v("[Start][loadNewApp] " + interrupted);
                LogCat.v("[Start][loadNewApp] Переходим в [Upload] для обновления");
                LogCat.v("[Start][loadNewApp] Finish");
                Intent intent = new Intent();
                intent.setClass(this, Upload.class);
                // название версии apk для загрузки
                intent.putExtra("app_name", appVersion.replaceAll("\\.","_"));
                startActivity(intent);
                finish();
                return true;
            }
        } catch (Exception e) {
            LogCat.v("[Start][loadNewApp] ! ОШИБКА ЗАГРУЗКИ НОВОЙ ВЕРСИИ");
        }
        LogCat.v("[Start][loadNewApp] Текущая версия актуальна");
        LogCat.v("[Start][loadNewApp] Finish");
        return false;
    }

    // Обработчик ошибок
    private boolean showError() {
        if (errorID != null && errorText != null) {
            // Закрываем прогресс диалог
            progDialog.dismiss();
            LogCat.v("! showError");
            // Переходим на экран
            Intent intent = new Intent();
            intent.setClass(this, StopApp.class);
            intent.putExtra("message", errorID + "\n" + errorText);
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }

    // Парсер ошибок JSON
    private boolean getJSONException(String data){
        String code = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            code = jsonObject.getString("code").toString();
            if(code.equals("507")){
                LogCat.v("ОШИБКА: "+code+"\nНЕВЕРНЫЙ ИЛИ ОТСУТСТВУЕТ КЛЮЧ.");
                errorID = "ОШИБКА 507";
                errorText = "Обратитесь в администрацию.";

                return true;
            }
            else if(code.equals("502")){
                LogCat.v("ОШИБКА: "+code+"\nОШИБКА ЗАПРОСА НА СЕРВЕР.");
                errorID = "ОШИБКА 502";
                errorText = "Нет связи с сервером.";

                return true;
            }
            else {
                LogCat.v("ОШИБКА: "+code+"\nОШИБКА ЗАПРОСА НА СЕРВЕР.");
                if (errorID == null) {
                    errorID = "НЕИЗВЕСТНАЯ ОШИБКА";
                }
                if (errorText == null) {
                    errorText = "Попробуйте перезапустить программу.";
                }
                return true;
            }
        } catch (Exception e) {
            LogCat.v("ОШИБКА: "+code+"\nОШИБКА ЗАПРОСА НА СЕРВЕР.");
            if (errorID == null) {
                errorID = "НЕИЗВЕСТНАЯ ОШИБКА";
            }
            if (errorText == null) {
                errorText = "Попробуйте перезапустить программу.";
            }
        }
        return false;
    }

    // Добавить item в журнал
    private void addItemJournal(String ivent, String content) {
        SQLiteDatabase db = null;
        try {
            db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            // The 1000L factor keeps the offset in long milliseconds. Example: a correction of 30
            // records a time 30 seconds ahead of the device clock. The yyyy.MM.dd HH:mm:ss format
            // sorts as text in time order.
            cv.put("time", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(System.currentTimeMillis() + AppPrefs.getTimeCorrect() * 1000L));
            cv.put("ivent", ivent);
            cv.put("content", content);
            cv.put("status", 0);
            db.insertOrThrow("journal", null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(this, e);
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    // Получение списка городов с координатами и ID города
    public String getCities() {
        LogCat.v("[Start][getCities] Start");
        String response = "";
        try {
            String url = AppPrefs.GET_CITIES + AppPrefs.getUUID(this);

            HttpURLConnection conn = (HttpURLConnection) (new URL(AppPrefs.toServer(this, url))).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response_buf = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response_buf.append(inputLine);
            }
            in.close();
            response = response_buf.toString();
            LogCat.v("[getCities] response "+response);
            try {
                AppPrefs.CITIES_REGIONS.initRegions(response);
            } catch (Exception ex) {
                LogCat.v(ex.toString());
            }

        } catch (Exception e) {
            LogCat.v(e.toString());
            errorID = getString(R.string.connection_error);
            errorText = getString(R.string.check_internet);
        }
        LogCat.v("[Start][getCities] Finish");
        return response;
    }
    /**
     * Derives every AppPrefs endpoint from one server entry: API and APK URLs on url_port, the map
     * viewer on map_port, and the WebSocket URL on drv_port. All POST endpoints share one t6 path
     * and are told apart by the request field in the body, as doLogin does with do_login. The GET
     * endpoints end in xuuid= so callers can append the UUID, and GET_STATE alone uses its own
     * path. Each successful saveURL call runs this, so with several servers the last updated row
     * wins.
     */
    private void set_url(String url_address, String url_port, String map_port, String drv_port) {
        LogCat.v("url_address: " + url_address + " url_port: " + url_port);
        AppPrefs.GET_VERSION_APK = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_version_apk";
        AppPrefs.UPLOAD_URL = "http://" + url_address + ":" + url_port + "/apk/";
        AppPrefs.DO_LOGIN = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.GET_STATE = "http://" + url_address + ":" + url_port + "/get_state?xuuid=";
        AppPrefs.DRIVERS_MAP = "http://" + url_address + ":" + map_port + "/drvmap/mapview.html?key=";
        AppPrefs.SOCET_URL = "ws://" + url_address + ":" + drv_port;

        AppPrefs.GET_COMPLETE = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_complete&xuuid=";
        AppPrefs.GET_BLACK_LIST = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_black&xuuid=";
        AppPrefs.GET_TARIFF = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_tariff&xuuid=";
        AppPrefs.GET_HOME_TIMER = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_home_timer&xuuid=";
        AppPrefs.GET_PAYS = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_pays&xuuid=";
        AppPrefs.GET_MESSAGES = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_messages&xuuid=";
        AppPrefs.GET_CITIES = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_cities&xuuid=";
        AppPrefs.GET_BONUS_MSG = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_bonus_msg&xuuid=";
        AppPrefs.GET_BONUS_INFO = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_bonus_info&xuuid=";

        AppPrefs.SET_MSG_READ = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_CITY = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_RESPOND = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_FEED = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_POINT_A = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_FAILURE = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_LOAD = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_LOG = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_POINT_B = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_REJECT = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_TRACK = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_SIDE = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_SESSION = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_CANCEL = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_RATING = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.DANGER = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_BLACK = "http://" + url_address + ":" + url_port + "/api/index.php/t6";
        AppPrefs.SET_TARIFF = "http://" + url_address + ":" + url_port + "/api/index.php/t6";

        AppPrefs.GET_REGIONS = "http://" + url_address + ":" + url_port + "/api/index.php/t6?request=get_regions&xuuid=";
    }
    /**
     * Updates the urls row whose url_id matches and, only if a row changed, rewrites the endpoints
     * through set_url. It never inserts, so a server index with no existing row returns false and
     * changes nothing. Exceptions are logged and also give false.
     */
    public boolean saveURL(Context context, String url_id, String url_name, String url_address, String url_port, String drv_port, String map_port) {
        LogCat.v(  "\nurl_id: " + url_id +
                        "\nname: " + url_name +
                        "\ndns: " + url_address +
                        "\napi_port: " + url_port +
                        "\nmap_port: " + map_port+
                        "\ndrv_port: " + drv_port);

        LogCat.v("AppPrefs.getPartnerID(): "+AppPrefs.getPartnerID());
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
                cv.put("url_id", url_id);
                cv.put("url_name", url_name);
                cv.put("url_address", url_address);
                cv.put("url_port", url_port);
                cv.put("drv_port", drv_port);
                cv.put("map_port", map_port);

            int update = db.update("urls", cv, "url_id=?", new String[]{url_id});
            if (update>0) {
                set_url(url_address, url_port, map_port, drv_port);
                return true;
            }

        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        return false;
    }

    /**
     * Same parsing as the one-argument form, but the host is fixed in the URL with no port, and an
     * exception after the body is read returns that body instead of an empty string.
     */
    public String getConnectionParam() {
        LogCat.v("[Start][getConnectionParam] Start");
        String response = "";
        try {
            URL url = new URL(AppPrefs.toServer(this, "http://203.0.113.10/apk/servers.php"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
            conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response_buf = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response_buf.append(inputLine);
            }
            in.close();
            response = response_buf.toString();
            LogCat.v("response " + response);
            JSONObject jsonObj1 = new JSONObject(response);
            if (jsonObj1.getString("result").equals("ok")) {
                DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

                try {
                    JSONArray jsonArray_servers = new JSONArray(jsonObj1.getString("servers").toString());

                    for (int i = 0; i < jsonArray_servers.length(); i++) {


                        String item = jsonArray_servers.getString(i);
                        JSONObject jsonObj = new JSONObject(item);

                        LogCat.v("\nurl_id: " + jsonObj.getString("index").toString() +
                                "\nname: " + jsonObj.getString("name").toString() +
                                "\ndns: " + jsonObj.getString("dns").toString() +
                                "\napi_port: " + jsonObj.getString("api_port").toString() +
                                "\nmap_port: " + jsonObj.getString("map_port").toString()+
                                "\ndrv_port: " + jsonObj.getString("drv_port").toString());

                        saveURL(this, jsonObj.getString("index").toString(),
                                jsonObj.getString("name").toString(),
                                jsonObj.getString("dns").toString(),
                                jsonObj.getString("api_port").toString(),
                                jsonObj.getString("drv_port").toString(),
                                jsonObj.getString("map_port").toString());

                    }
                } catch (JSONException e) {
                    LogCat.v(e.toString());

                }

            }
            else{
                return "";
            }
        } catch (Exception e) {
            LogCat.v(e.toString());
        }
        LogCat.v("[Start][getConnectionParam] Finish");
        return response;
    }

    /**
     * Moves on to Main once location access allows it. From Android 10 (Q) on, background location
     * must be granted. Otherwise a confirm dialog asks for it: OK checks again and, if access is
     * still missing, requests coarse and fine location, and Cancel ends the process. Below Q it
     * goes straight on. Going on means status "green", a start_app journal entry, FLAG_EXIT false,
     * and Main started with NEW_TASK and CLEAR_TASK, so nothing remains under it.
     */
    public void checkLocationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                AppPrefs.statusDriver = "green";
                // Запись в журнал
                addItemJournal("start_app", getString(R.string.start_app));
                // Сбрасываем переменную, что бы не закрывать приложение
                AppPrefs.FLAG_EXIT = false;

                // Переходим на главный экран
                Intent intent = new Intent();
                intent.setClass(this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {

                try {
                    Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.confirm);
                    dialog.setCancelable(false);
                    dialog.show();
                    LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.confirmTitleLa);
                    TextView titleSim = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
                    titleSim.setText(getString(R.string.Attention));
                    layout.setBackgroundColor(Color.rgb(255, 0, 0));
                    titleSim.setTypeface(Typeface.DEFAULT_BOLD);
                    TextView msg = (TextView) dialog.findViewById(R.id.txt_confirm_message);
                    msg.setText(getString(R.string.accept_work_in_background));
                    Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                // The dialog stays open while permissions are requested; after
                                // granting, the user presses OK again to reach Main.
                                if (ActivityCompat.checkSelfPermission(Start.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                                    dialog.dismiss();
                                    AppPrefs.statusDriver = "green";
                                    // Запись в журнал
                                    addItemJournal("start_app", getString(R.string.start_app));
                                    // Сбрасываем переменную, что бы не закрывать приложение
                                    AppPrefs.FLAG_EXIT = false;

                                    // Переходим на главный экран
                                    Intent intent = new Intent();
                                    intent.setClass(Start.this, Main.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {

                                    // Foreground location is requested first;
                                    // onRequestPermissionsResult asks for background location once
                                    // this is granted.
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_FINE_LOCATION);
                                }

                            }

                        }
                    });
                    Button btnCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // System.exit never returns normally, so the finish() after it is not
                            // reached.
                            System.exit(0);
                            finish();

                        }
                    });
                } catch (Exception e) {

                    // Выводим сообщение об ошибке соединения
                    errorID = getString(R.string.connection_error);
                    errorText = getString(R.string.check_internet);

                    LogCat.v("[Start][onPostExecute] ! ОШИБКА " + e.toString());
                    // Any failure while building the dialog is shown as a connection error in
                    // StopApp.
                    showError();
                }
            }
        }
        else {
            AppPrefs.statusDriver = "green";
            // Запись в журнал
            addItemJournal("start_app", getString(R.string.start_app));
            // Сбрасываем переменную, что бы не закрывать приложение
            AppPrefs.FLAG_EXIT = false;

            // Переходим на главный экран
            Intent intent = new Intent();
            intent.setClass(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Completes the two-step location request. Only grantResults[0] is checked, which for the
     * first request is the coarse result. A cancelled request gives an empty array and counts as
     * denied. Any denial opens the app's system settings page so the user can grant access there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_PERMISSION_FINE_LOCATION: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogCat.v("REQUEST_PERMISSION_FINE_LOCATION Permission Granted!");

                    // On Q and later, a foreground grant leads straight to the background request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)

                        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                MY_PERMISSIONS_REQUEST_LOCATION);
                }
                else {
                    LogCat.v("REQUEST_PERMISSION_FINE_LOCATION Permission Denied!");

                    final Intent settingAppIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // NEW_TASK opens the settings screen in its own task.
                    settingAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    settingAppIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(settingAppIntent);
                }
            }
            break;

            case MY_PERMISSIONS_REQUEST_LOCATION: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A background grant is only logged; the confirm dialog is still open, and its
                    // OK button leads on to Main.
                    LogCat.v("REQUEST_PERMISSION_FINE_LOCATION Permission Granted!");


                } else {


                    LogCat.v("REQUEST_PERMISSION_FINE_LOCATION Permission Denied!");
                    final Intent settingAppIntent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingAppIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    settingAppIntent2.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(settingAppIntent2);
                }
            }
            break;

            default:

                break;
        }
    }

    // Обробник ASyncTask для перевірки та завантаження списку городів
    class StartTask extends AsyncTask<String, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... str) {
            LogCat.v("[Start][doInBackground] Start");
            try {
                // Hosts are tried in order, and the first that returns a server list becomes
                // WORK_URL; later hosts are not contacted.
                for (int i = 0; i < url_connection_param.size(); i++) {
                    if(!getConnectionParam(url_connection_param.get(i)).equals("")){
                        AppPrefs.WORK_URL = url_connection_param.get(i);
                        break;
                    }
                }
                LogCat.v("[Start] WORK_URL: "+AppPrefs.WORK_URL);
                // WORK_URL is assigned only on success, so if no host answered it keeps its
                // earlier value; an empty value records the connection error.
                if(AppPrefs.WORK_URL.equals("")){
                    errorID = getString(R.string.connection_error).toUpperCase();
                    errorText = getString(R.string.check_internet);
                }
                // Проверка версии обновления приложения
                getVersion();
                AppPrefs.offRegionsAutorespond(Start.this);
                // получаем уникальный код приложения
                getUUID();

                // Результат перехвата метода AsyncTask
                if (isCancelled()) {
                    finish();
                    return null;
                }

                // Проверка авторизации
                publishProgress(getString(R.string.verification));
                if (errorID == null) {
                    doLogin();
                }
                if (errorID == null) {
                    // The result is ignored; a device conflict is reported through the method's
                    // own broadcast.
                    sendOnlineOldMap();
                }
                //*****************
                //Получение состояния водителя //
                //*****************
                if (errorID == null) {
                    getState();
                }
                //*******************
                // Результат перехвата метода AsyncTask
                //*******************
                if (isCancelled())
                    progDialog.dismiss();
                //**********************
                // Получение тарифов
                //**********************
                publishProgress(getString(R.string.load_tarriffs));
                if (errorID == null) {
                    // listTariff stays null when this step is skipped.
                    listTariff = getTariff();
                }

                //**********************
                // Получение черного списка
                //**********************
                AppPrefs.getBlackListPhones(Start.this);

                //**********************
                // Получение списка городов
                //**********************

                publishProgress(getString(R.string.load_city_list));
                // A new Region replaces any from an earlier start, and it must exist before
                // getCities calls initRegions on it.
                AppPrefs.CITIES_REGIONS = new Region(getApplicationContext());

                getCities();
                //**********************
                // Получение списка регионов(с кординатами)
                //**********************
                publishProgress(getString(R.string.load_region_list));
                AppPrefs.ORDERS_REGIONS = new Region(getApplicationContext());
                // TRACK_REGIONS starts empty here; only ORDERS_REGIONS is filled in this task.
                AppPrefs.TRACK_REGIONS = new Region(getApplicationContext());
                // getRegions returns an empty string on failure, and that string is passed to
                // initRegions unchanged; an exception from initRegions jumps to the catch below
                // and skips the bonus and gadget steps.
                AppPrefs.ORDERS_REGIONS.initRegions(getRegions());

                if(errorID==null){
                    AppPrefs.getBonusString(Start.this);
                }


            } catch (Exception e) {
                // Returning null still leads to onPostExecute, where showError decides whether to
                // stop.
                LogCat.v("[Start][doInBackground] ! Exception " + e.toString());
                LogCat.v("[Start][doInBackground] Finish");
                return null;
            }

            try {
                if(errorID == null) {
                    // Failures of sendGadget are ignored and do not stop startup.
                    AppPrefs.sendGadget(Start.this, "");
                }
            }
            catch (Exception ignored){

            }
            LogCat.v("[Start][doInBackground] Finish");
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Each progress call sends one message, which becomes the dialog text.
            progDialog.setMessage(values[0]);
        }

        @Override
        protected void onCancelled() {
            // After cancel, onCancelled runs instead of onPostExecute, so neither the error screen
            // nor the driver dialog appears; getUUID has already opened CreateKey.
            super.onCancelled();
            LogCat.v("Cancel");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LogCat.v("[Start][onPostExecute] Start");
            progDialog.dismiss();

            // Проверка на новую версию программы
            if (loadNewApp(getVersion)) {
                // loadNewApp has already started Upload and finished this activity before the
                // process exits.
                System.exit(0);
                finish();
            }
            // Обработчик ошибки
            if (showError()) {
                LogCat.v("[Start][onPostExecute] Finish");
                return;
            }

            // Errors from setTariffs can only appear in the dialog title below.
            setTariffs(listTariff);
            //********************************
            // Окно с данными водителя
            //********************************
            try {
                Dialog dialog = new Dialog(Start.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.confirm);
                dialog.setCancelable(false);
                dialog.show();
                TextView titleSim = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
                titleSim.setText(R.string.start_dialog_title);
                // errorID can be set here without errorText, since showError needs both to stop.
                if (errorID != null) {
                    titleSim.setText(getText(R.string.start_dialog_title) + "\n" + errorID);
                }
                TextView msg = (TextView) dialog.findViewById(R.id.txt_confirm_message);
                msg.setText(getString(R.string.str_city) + ":  " + AppPrefs.getCity().toUpperCase() + "\n" +
                        getString(R.string.driver_collsign) + "  " + AppPrefs.getName() + "\n" +
                        getString(R.string.str_FIO) + "  " + AppPrefs.getFio().toUpperCase() + "\n" +
                        getString(R.string.str_car) + "  " + AppPrefs.getCar() + " (" + AppPrefs.getCar_type() + ")\n" +
                        getString(R.string.Tariff) + ":  " + AppPrefs.PRICE_CATEGORY.getNameByIndex(AppPrefs.getPrice()) + "\n" +
                        getString(R.string.number_car) + ":  " + AppPrefs.getCar_gn() +"\n"+
                        getString(R.string.status_default)+ "\n"+
                        getString(R.string.str_balance) + "  " + String.valueOf(Integer.valueOf(AppPrefs.getBal())/100) + " грн.");

                Button btnOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                        // checkLocationPermission decides whether Main opens now or only after
                        // permissions are granted.
                        checkLocationPermission();

                    }
                });
                Button btnCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Ends the process; the finish() after it is not reached.
                        System.exit(0);
                        finish();

                    }
                });
            } catch (Exception e) {

                // Выводим сообщение об ошибке соединения
                errorID = getString(R.string.connection_error);
                // Any failure while building or filling the dialog goes to StopApp as a connection
                // error.
                errorText = getString(R.string.check_internet);

                LogCat.v("[Start][onPostExecute] ! ОШИБКА " + e.toString());
                showError();
            }

            LogCat.v("[Start][onPostExecute] Finish");
        }


    }


}
