/*
 * Shows the latest GPS fix from a bound GpsTaxiService on screen and sends that fix with a typed
 * description to the server as a point of interest. A daemon thread wakes every five seconds and
 * posts a refresh to a main-thread Handler. The Send button checks for a service and a fix, then
 * hands the request to a short-lived worker thread that reports back through the same Handler with
 * a dialog. The service is bound in onResume and unbound in onPause, so mBoundService is only
 * usable while the screen is in front.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ua.com.evdetra.driver.common.AppPrefs;

public class Poi extends Activity {

	EditText edDescriptionPoi;
	TextView tvLatPoi, tvLonPoi;

	Thread sendLocationsThread;
	/**
	 * Built when the activity object is created on the main thread, so runnables posted from the
	 * worker threads run on the UI thread, where views may be touched.
	 */
	final Handler sendLocationsHandler = new Handler();

	/**
	 * Checked before each refresh cycle; the refresh thread also stops when onDestroy interrupts
	 * it.
	 */
	private boolean flagExit = false;

	/**
	 * Set asynchronously by mConnection once binding completes, so it can still be null just after
	 * onResume; readers check it first or are only reached after such a check.
	 */
	public GpsTaxiService mBoundService;
	private boolean mIsBound;

	/**
	 * The empty body swallows the Back key, so the Close button is the way off this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Opens Main with the extra "st" set to "1", then finishes this activity so it does not stay
	 * on the back stack.
	 */
	public void btnClosePoi(View v) {

		Intent intent = new Intent();
		intent.setClass(Poi.this, Main.class);
		intent.putExtra("st", "1");
		startActivity(intent);

		finish();
	}

	public void btnSendPoi(View v) {

		// With no bound service, or with GPS reported off, there is no usable fix, so an error
		// dialog is shown instead of sending. Every dialog here reuses the confirm layout with
		// Cancel hidden, leaving only OK to dismiss it.
		if (mBoundService == null || !mBoundService.isGpsEnabled()) {

			final Dialog confirm = new Dialog(this);

			confirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
			confirm.setContentView(R.layout.confirm);
			confirm.setCancelable(false);//CANCELABLE
			confirm.show();

			TextView txtTitle = (TextView)confirm.findViewById(R.id.txtConfirmTitle);
			txtTitle.setText("Ошибка отправки POI");

			TextView txtMsg = (TextView) confirm
					.findViewById(R.id.txt_confirm_message);
			txtMsg.setText("Нет сигнала, возможно отключен GPS или плохая видимость спутников.");

			Button ok = (Button) confirm.findViewById(R.id.btnConfirmOk);
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					confirm.dismiss();
				}
			});

			Button cancel = (Button) confirm
					.findViewById(R.id.btnConfirmCancel);
			cancel.setVisibility(View.GONE);
		}

		else if (!edDescriptionPoi.getText().toString().equals("")) {
			sendLocationsToServer(edDescriptionPoi.getText().toString());
		} else {
		
			final Dialog confirm = new Dialog(this);

			confirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
			confirm.setContentView(R.layout.confirm);
			confirm.setCancelable(false);//CANCELABLE
			confirm.show();

			TextView txtTitle = (TextView)confirm.findViewById(R.id.txtConfirmTitle);
			txtTitle.setText("Ошибка отправки POI");

			TextView txtMsg = (TextView) confirm
					.findViewById(R.id.txt_confirm_message);
			txtMsg.setText("Описание точки должно быть заполнено.");

			Button ok = (Button) confirm.findViewById(R.id.btnConfirmOk);
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					confirm.dismiss();
				}
			});

			Button cancel = (Button) confirm
					.findViewById(R.id.btnConfirmCancel);
			cancel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi);
		setTitle("Водитель 994 Координаты POI");

		tvLatPoi = (TextView) findViewById(R.id.tv_lat_poi);
		tvLonPoi = (TextView) findViewById(R.id.tv_lon_poi);
		edDescriptionPoi = (EditText) findViewById(R.id.ed_poi_description);

		// startSendLocationsThread only builds the thread, so the daemon flag must be set before
		// start(); setDaemon after start throws IllegalThreadStateException.
		startSendLocationsThread();
		sendLocationsThread.setDaemon(true);
		sendLocationsThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Binding on each resume and unbinding on each pause keeps the service connection alive
		// only while this screen is in the foreground.
		doBindService();
	}

	@Override
	protected void onPause() {
		super.onPause();

		doUnbindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears a flag shared through AppPrefs; the interrupt wakes the refresh thread from its
		// sleep, and the resulting InterruptedException ends its loop.
		AppPrefs.enableGPSThread = false;
		if (sendLocationsThread != null) {
			sendLocationsThread.interrupt();
			sendLocationsThread = null;
		}
	}

	/**
	 * Returns true as soon as the worker thread starts, whatever the server answers; the outcome
	 * is reported only through the dialogs below.
	 */
	public boolean sendLocationsToServer(String text) {
		Runnable sendLSuccess = new Runnable() {
			public void run() {

				final Dialog confirm = new Dialog(Poi.this);

				confirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
				confirm.setContentView(R.layout.confirm);
				confirm.setCancelable(false);//CANCELABLE
				confirm.show();

				TextView txtTitle = (TextView)confirm.findViewById(R.id.txtConfirmTitle);
				txtTitle.setText("Отправки POI");

				TextView txtMsg = (TextView) confirm
						.findViewById(R.id.txt_confirm_message);
				// The description is read again when this dialog runs, so it shows the field's
				// current text, which differs from the sent text if it was edited while the
				// request was in flight.
				txtMsg.setText("Новая точка POI ("
						+ edDescriptionPoi.getText().toString()
						+ ") успешно отправлена на сервер.");

				Button ok = (Button) confirm.findViewById(R.id.btnConfirmOk);
				ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						confirm.dismiss();
					}
				});

				Button cancel = (Button) confirm
						.findViewById(R.id.btnConfirmCancel);
				cancel.setVisibility(View.GONE);

			}
		};

		Runnable sendLConError = new Runnable() {
			public void run() {

				final Dialog confirm = new Dialog(Poi.this);

				confirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
				confirm.setContentView(R.layout.confirm);
				confirm.setCancelable(false);//CANCELABLE
				confirm.show();

				TextView txtTitle = (TextView)confirm.findViewById(R.id.txtConfirmTitle);
				txtTitle.setText("Ошибка отправки POI");

				TextView txtMsg = (TextView) confirm
						.findViewById(R.id.txt_confirm_message);
				txtMsg.setText("Нет связи с сервером, возможно отключен Интернет.");

				Button ok = (Button) confirm.findViewById(R.id.btnConfirmOk);
				ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						confirm.dismiss();
					}
				});

				Button cancel = (Button) confirm
						.findViewById(R.id.btnConfirmCancel);
				cancel.setVisibility(View.GONE);

			}
		};

		// Точка (последние координаты службы, как на экране) уходит на сервер в отдельном потоке;
		// ответ показывается через sendLocationsHandler.
		final String lat = Double.toString(mBoundService.LastLocation.getLatitude());
		final String lon = Double.toString(mBoundService.LastLocation.getLongitude());
		// The coordinates are read on the UI thread before the worker starts, so the request
		// carries the fix from the moment of the tap, not a later one.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The five fields are URL-encoded by AppPrefs.getEncodedData and written as
					// the POST body; "request" set to set_poi selects the server action.
					Map<String, String> dataToSend = new HashMap<String, String>();
					dataToSend.put("request", "set_poi");
					dataToSend.put("xuuid", AppPrefs.getUUID(Poi.this));
					dataToSend.put("xlat", lat);
					dataToSend.put("xlon", lon);
					dataToSend.put("xtext", text);
					URL url = new URL(AppPrefs.toServer(Poi.this, AppPrefs.DO_LOGIN));
					HttpURLConnection connect = (HttpURLConnection) url.openConnection();
					connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
					connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
					connect.setRequestMethod("POST");
					connect.setDoOutput(true);
					OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
					wr.write(AppPrefs.getEncodedData(dataToSend));
					wr.flush();

					StringBuilder sb = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) sb.append(line);
					// Success needs the whole body, with its lines joined without separators, to
					// parse as a JSON object whose RESULT is exactly "ok". A missing key gives ""
					// from optString, and that, any other value, a parse failure, a timeout or an
					// I/O error all show the connection-error dialog.
					if (new JSONObject(sb.toString()).optString("RESULT").equals("ok")) sendLocationsHandler.post(sendLSuccess);
					else sendLocationsHandler.post(sendLConError);
				} catch (Exception e) {
					sendLocationsHandler.post(sendLConError);
				}
			}
		}).start();

		return true;
	}
	
    void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not running. mIsBound is set at once, so
        // doUnbindService can unbind even before onServiceConnected has fired.
        bindService(new Intent(this, GpsTaxiService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        // The flag prevents a second unbindService for the same connection, which would throw
        // IllegalArgumentException.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only when the service runs in this process and returns its
            // LocalBinder.
            mBoundService = ((GpsTaxiService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };
    
	void startSendLocationsThread() {
		// создаем объект Runnable в анонимном внутреннем классе
		final Runnable showLocation = new Runnable() {

			public void run() {
				// Without a service or with GPS off the refresh is skipped, so the last
				// coordinates shown stay on screen.
				if (mBoundService != null && mBoundService.isGpsEnabled()) {
					tvLatPoi.setText(Double.toString(mBoundService.LastLocation.getLatitude()));
					tvLonPoi.setText(Double.toString(mBoundService.LastLocation
							.getLongitude()));
				}
			}

		};

		// создаем поток обновления координат на экране
		sendLocationsThread = new Thread(new Runnable() {
			public void run() {

				try {
					// Posts a refresh, then sleeps 5000 ms, so the displayed coordinates can lag
					// the service by up to five seconds.
					while (!flagExit) {

						// отсылаем
						sendLocationsHandler.post(showLocation);

						// останавливаем на 5 секунд
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					// Reached when onDestroy interrupts the sleep; the thread ends after logging.
					System.out
							.println("[Thread][MyOrder] sendLocations остановлен Экстренно!");
				}
			}
		});

	}

}
