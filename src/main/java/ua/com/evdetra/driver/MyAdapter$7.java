package ua.com.evdetra.driver;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;

/**
 * Asks the OSRM route service for the driving distance between driver and order. The result is
 * posted to distOSMHandler.
 */
class MyAdapter$7 implements Runnable {
    final MyAdapter adapter;
    final String driver_lon, driver_lat, order_lon, order_lat;
    final Handler distOSMHandler;

    MyAdapter$7(MyAdapter adapter, String driver_lon, String driver_lat, String order_lon, String order_lat, Handler distOSMHandler) {
        this.adapter = adapter;
        this.driver_lon = driver_lon;
        this.driver_lat = driver_lat;
        this.order_lon = order_lon;
        this.order_lat = order_lat;
        this.distOSMHandler = distOSMHandler;
    }

    @Override
    public void run() {
        // Builds the base URL plus "lon,lat;lon,lat". Longitude comes first, so swapping the pairs
        // asks for a different route.
        StringBuilder urlString = new StringBuilder();
        urlString.append(AppPrefs.OSRM_API_URL);
        urlString.append(this.driver_lon);
        urlString.append(",");
        urlString.append(this.driver_lat);
        urlString.append(";");
        urlString.append(this.order_lon);
        urlString.append(",");
        urlString.append(this.order_lat);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString.toString()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
            connection.setReadTimeout(AppPrefs.READ_TIMEOUT);
            // This is blocking network I/O. Android throws if it runs on the main thread.
            connection.connect();
            InputStream in = connection.getInputStream();
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
            StringBuilder responseStrBuilder = new StringBuilder();
            while (true) {
                String inputStr = streamReader.readLine();
                if (inputStr == null) {
                    break;
                }
                responseStrBuilder.append(inputStr + "\n");
            }
            String mirror_result = responseStrBuilder.toString();
            LogCat.v("[OSRM API] ROUTE: " + mirror_result);
            JSONObject object = new JSONObject(mirror_result);
            // Only the first route is used. A missing or empty "routes" array throws, and then no
            // message is sent.
            String distance = object.getJSONArray("routes").getJSONObject(0).getString("distance");
            // A non-numeric distance sends nothing, so the handler never hears back.
            if (AppPrefs.isDigit(distance)) {
                double converted = new BigDecimal(distance).setScale(2, RoundingMode.HALF_UP).doubleValue();
                // meters to kilometers
                double round_engine_dist_coef = converted * 0.001f;
                // Kilometres are scaled by 1.2 and rounded to 0.1 km. Example: 2345.67 m becomes
                // 2.34567 km, times 1.2 gives 2.8148, which rounds to 2.8.
                double map_result = new BigDecimal(round_engine_dist_coef * 1.2).setScale(1, RoundingMode.HALF_UP).doubleValue();
                // what = 1 and obj is a Double in km. Receivers must cast obj to Double.
                this.distOSMHandler.sendMessage(this.distOSMHandler.obtainMessage(1, 0, 0, Double.valueOf(map_result)));
            }
        } catch (Exception e) {
            // Timeouts, HTTP errors and bad JSON are only logged. No message is posted.
            LogCat.v(e.toString());
        }
    }
}
