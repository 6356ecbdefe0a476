/*
 * Drives the driver's screen for the one active order. A background thread posts a tick every 2
 * seconds to a main-thread handler, which refreshes the order list and chat, pops unread journal
 * messages and recomputes buttons and timers in setOrderButtonsState. State is shared with the
 * bound GpsTaxiService through mBoundService, with the rest of the app through the static
 * myOrderHandler (live only between onResume and onPause), and through many AppPrefs statics. Most
 * buttons confirm in a dialog, post form data to the server on a new thread and write the outcome
 * to the journal. While no arrival time is set, prognozTimePointA shows a modal dialog whose
 * choice goes to sendTimePrognoz; moving to the taxometer, main or stop screen finishes this
 * activity.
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
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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
import ua.com.evdetra.driver.common.Log;

/**
 * One onClick switch serves every main-screen button registered in onCreate; buttons inside
 * dialogs get their own anonymous listeners instead.
 */
public class MyOrder extends Activity  implements OnClickListener {
	
	/**
	 * Static, so code outside this instance can reach it. It exists only from onResume to onPause,
	 * so any sender must allow for null. what 1 switches to Main; what 6 carries a Boolean
	 * connection flag in obj.
	 */
	public static Handler myOrderHandler;            // Handler экрана
	private ListView lv;                             // ListView главного экрана
	private MyAdapter mAdapter;                      // Адаптер для список заказов
	private ChatAdapter chatAdapter;                 // Адаптер для диалогов с клиентом
	
	private Button butt_onspot;                      // Кнопка На месте
	private Button butt_work;                        // Кнопка В работе
	private Button butt_refusal;                     // Кнопка Отказаться
	private Button butt_noone;                       // Кнопка никого нет
	private Button my_order_taxo;                    // Кнопка таксометра
	private Button btnCreateRoute;                   // Кнопка проложить маршрут
	private Button btnCallClient;                    // Кнопка позвонить клиенту
	private ImageButton ibtn_chat;                   // Кнопка переписки с клиентом
	
	private TextView tv_timer;                       // Таймер в активном заказе
	private TextView tv_myorder_connect;             // Статус подключения
	private TextView tv_satilites_count;             // Спутники
	private TextView tv_chronometer_title;           // chronometer_title - информация по поводу, ждем или время за прогресс пошел.
	private TextView tv_bonus_timer;                 // Бонусное время на подачу
	private TextView tv_bonus_timer_title;           // На подачу
	private LinearLayout la_bonus_timer;             // Строка с бонусным таймером
	private ImageView img_non_stop;                  // ImageView Non Stop
	private ImageView img_satilites;                 // ImageView Спутников
	private ImageView img_time_bonus;                // ImageView бонусного времени
	
	private Intent overlayService = null;            // Intent сервиса плавающего окна
	
	/**
	 * Checked by the tick loop and the refusal countdown loop; once true (onDestroy or a switch to
	 * Main), those threads end after their current sleep.
	 */
	private boolean flagExit = false;                // Переменная выхода из цикла обновления главного экрана
	
	private Dialog chatDialog = null;                // Окно: Диалоги с клиентом
	
	/**
	 * Filled by getJSONException when the login reply cannot be read as driver data; left null
	 * otherwise.
	 */
	private String errorID = null;                  // Код ошибки от сервера
	private String errorText = null;                // Текст ошибки от сервера

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; setOrderButtonsState
	 * and the taxometer paths check it before use.
	 */
	public GpsTaxiService mBoundService;
	/**
	 * Set on every bind request, so doUnbindService calls unbindService at most once per bind.
	 */
	private boolean mIsBound;
	
	/**
	 * Loaded from the 'tariffs_loaded' preference in setPreferences, defaulting to true.
	 */
	private boolean tariffsLoaded = true;          // Флаг загрузки тарифов
	
	public boolean playSoundNewOrders = true;      // воспроизводить ли звук вновь поступившего заказа.
	public String soundNewOrdersPath = "";         // путь к файлу звука нового заказа
	
	/**
	 * Reset in onStart; showMessage stays silent until 3000 ms have passed since then, so no popup
	 * appears while the screen is still coming up.
	 */
	public static Long msgTimeOut = 0l;            // Время старта экрана, сообщения показываем не раньше чем через 3 секунды
	public static Long waitTimeOnStart = 0l;
	
	/**
	 * Built during field initialisation on the main thread, so the success and error runnables
	 * that sendTimePrognoz posts from its network thread run on the UI thread and may touch views
	 * and timePointA.
	 */
	final Handler sendTimePrognozHandler = new Handler(); // Обработчик результата отправки прогноза времени
	
	
	/**
	 * Builds the screen, resolves the driver key, wires the buttons, starts the 2-second tick,
	 * registers the exit receiver and schedules a delayed active-order request. Binding to the
	 * service happens later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order);
		// The countdown has to stay visible while driving, so the screen is kept on for as long as
		// this window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		LogCat.v("setOrderButtonsState [G] MyOrder-onCreate");
		overlayService = new Intent(this, OverlayService.class);
		
		// Without a stored key, the driver_card table is read. If it has none, getUUID opens key
		// creation and calls finish, but onCreate still runs to the end, because finish does not
		// return early.
		if(AppPrefs.getUUID(this)==null) {
			boolean createKey = getUUID();
			if(!createKey) {
				finish();
			}
		}
		
		tv_chronometer_title = (TextView) findViewById(R.id.my_order_textView_chronomrter);
		tv_satilites_count = (TextView) findViewById(R.id.tv_satilites_count);
		tv_timer = (TextView) findViewById(R.id.tv_timer);
		la_bonus_timer = (LinearLayout) findViewById(R.id.la_bonus_timer);
		tv_bonus_timer = (TextView) findViewById(R.id.tv_bonus_timer);
		tv_bonus_timer_title = (TextView) findViewById(R.id.tv_bonus_timer_title);
		
		// Elapsed-realtime moment the screen opened; unaffected by changes to the wall clock.
		onspotMillis = SystemClock.elapsedRealtime();
		setPreferences();
		chatAdapter = new ChatAdapter(this);
		
		if(AppPrefs.chatOrder!=null) {
			// После перезагрузки приложения, очищаем в памяти чат, чтобы он перезагрузился.
			AppPrefs.chatOrder.clearItems();
		}
		
		// The adapter is built with prefSize, so setPreferences must run before this to apply the
		// stored text size.
		mAdapter = new MyAdapter(this,prefSize);
		mAdapter.setPointsVisible(true);
		lv= (ListView) findViewById(R.id.lv_myOrders);
		lv.setAdapter(mAdapter);
		// Limits the list to this driver's current order before the first fill; the tick reapplies
		// the same filter every 2 seconds.
		mAdapter.enableFilterMyСurrent();
		mAdapter.updateAdapter();
		
		btnCreateRoute = (Button) findViewById(R.id.btnCreateRoute);               // Кнопка проложить маршрут
		btnCreateRoute.setOnClickListener(this);
		
		btnCallClient = (Button) findViewById(R.id.btnCallClient);                 // Кнопка позвонить клиенту
		btnCallClient.setOnClickListener(this);

		butt_onspot = (Button) findViewById(R.id.my_order_button_onspot);          // Кнопка На месте
		butt_onspot.setOnClickListener(this);
		
		butt_work = (Button) findViewById(R.id.my_order_button_work);              // Кнопка в работе
		butt_work.setOnClickListener(this);
		
		butt_refusal = (Button) findViewById(R.id.my_order_button_refusal);        // Кнопка Отказаться от заказа
		butt_refusal.setOnClickListener(this);
		
		butt_noone = (Button) findViewById(R.id.my_order_button_noone);            // Кнопка никого нет
		butt_noone.setOnClickListener(this);
		
		ibtn_chat = (ImageButton) findViewById(R.id.ibtn_chat);                    // Кнопка переписки с клиентом
		ibtn_chat.setOnClickListener(this);
		
		img_non_stop = (ImageView) findViewById(R.id.img_non_stop);                // ImageView Non Stop
		img_satilites = (ImageView) findViewById(R.id.img_satilites);              // ImageView Спутников
		img_time_bonus = (ImageView) findViewById(R.id.img_time_bonus);            // ImageView бонусного времени

		
		my_order_taxo = (Button) findViewById(R.id.my_order_taxo);                 // Кнопка таксометра
		my_order_taxo.setOnClickListener(this);
		
		
		// Starting states until the first tick: only refusal is usable. setOrderButtonsState
		// enables the others once an active order and its times are known.
		butt_onspot.setEnabled(false);
		butt_work.setEnabled(false);
		butt_refusal.setEnabled(true);
		butt_noone.setEnabled(false);
		
		tv_myorder_connect = (TextView) findViewById(R.id.tv_myorder_connect);
		
		// Shown as connected at start; message 6 on myOrderHandler switches it to 'off' on red,
		// and back again.
		tv_myorder_connect.setText("on");
		tv_myorder_connect.setBackgroundColor(Color.rgb(0, 166, 0));
		
		((Button)findViewById(R.id.ibtnMenuMyOrder)).setOnClickListener(new View.OnClickListener(){ 
			@Override 
			public void onClick(View view) {
				showMenuDialog();
			}
		});
		
		
		
		// Started before the service is bound, so its first ticks may run with mBoundService null;
		// setOrderButtonsState checks for that before reading satellite data.
		startTickTimer();
		
		// Получаем из сервиса команду на выход из приложения
		br = new BroadcastReceiver() {
			// Acts only when the 'id' extra equals 'exit': the 'message' extra is passed on to
			// StopApp and this screen finishes. Any other id is ignored.
			public void onReceive(Context context, Intent intent) {
				if(intent != null || intent.getAction() != null) {
					String orderID = intent.getStringExtra("id");
					if(orderID.equals("exit")) {
						String sExit = intent.getStringExtra("message");
						Intent intentStop = new Intent();
						intentStop.setClass(MyOrder.this, StopApp.class);
						intentStop.putExtra("message",sExit);
						startActivity(intentStop);
						finish();
					}
				}

			}
		};
		// Registered with AppPrefs.ORDER_RESPONSE_PERMISSION, so only senders holding that
		// permission reach the receiver; it is unregistered in onDestroy.
		IntentFilter intFilt = new IntentFilter("order_response");
		registerReceiver(br, intFilt, AppPrefs.ORDER_RESPONSE_PERMISSION, null);
		getMyOrder();
	}
	
	/**
	 * Asks the service for the active order once, 30 seconds after creation, on a daemon thread.
	 * If the service is still unbound by then, the exception is only logged and no retry follows.
	 */
	void getMyOrder() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(30*1000);
					mBoundService.getActiveOrder();
				} catch (Exception e1) {
					LogCat.v(e1.toString());
				}
			}
		});
		th.setDaemon(true);
		th.start();
	}
	
	/**
	 * Collects unread journal rows of type message or pay. AND binds tighter than OR, so each type
	 * carries its own status and content test. Pay rows become toasts; the others are joined as
	 * 'time, newline, text, newline'. Every row is marked read, so each is shown once, and rows
	 * holding the journal request text are marked read but never shown. Returns an empty string
	 * when nothing new exists.
	 */
	String getTextMessages() {
		String txtMessage="";
		LogCat.v("[MSG] getTextMessages START");
		SQLiteDatabase database = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase();
		Cursor cursor = database.query("journal", null, "ivent = 'message' AND status=0 AND content <> 'выключите и включите программу'"+
				" OR ivent = 'pay' AND status=0 AND content <> 'выключите и включите программу'",                // Список сообщений для вывода в диалоговом окне
				null, null,
				null, null);
		if (cursor.moveToFirst()) {
			int idColIndex = cursor.getColumnIndex("_id");
			int eventColIndex = cursor.getColumnIndex("ivent");
			int timeColIndex = cursor.getColumnIndex("time");
			int messageColIndex = cursor.getColumnIndex("content");
			// One ContentValues is reused for every row; it only sets status to 1, the viewed
			// mark.
			ContentValues cv = new ContentValues();
			cv.put("status", 1);
			do {
				String event = cursor.getString(eventColIndex); // event
				String message = cursor.getString(messageColIndex); // message
				// Pay rows go straight to an orange toast with their time and never enter the
				// returned text.
				if(event.equals("pay")) {
					AppPrefs.showToast(this, cursor.getString(timeColIndex), message, R.drawable.un_lock, Color.rgb(0xFF, 0x80, 0x00));
				} else if(!message.equals("Запрос журнала")){
					// не добавляем в сообщение запрос отправки журнала.
					txtMessage += cursor.getString(timeColIndex)+"\n"+cursor.getString(messageColIndex)+"\n";
				}
				LogCat.v("[MSG] getTextMessages txtMessage: "+txtMessage);
				// Updated by _id while the cursor is still open. This method has no try, so a
				// database error here goes up to the tick handler's catch and leaves the remaining
				// rows unread.
				database.update("journal", cv, "_id = " + String.valueOf(cursor.getInt(idColIndex)), null); // Выставляем у сообщений статус: 1 - просмотрено
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			LogCat.v("[MSG] в базе нет новых сообщений");
		}
		cursor.close();
		return txtMessage;
	}

	/////////////
	private String balloonStr(String bal1, String bal2, String bal3) {
		// Joins three strings with HTML line breaks; 'A', 'B', 'C' gives 'A<BR>B<BR>C'.
		return bal1+"<BR>"+bal2+"<BR>"+bal3;
	}    

	/////////////
	private void setPreferences() {
		// Loads text size, sound settings and screen size into fields and AppPrefs. All reads
		// share one try, so a non-numeric 'pref_size' such as 'abc' throws before the later values
		// are read, and prefSize keeps its default of 24.
		LogCat.v("[MyOrder][setPreferences] Start");
		try {
			// Cleared first; setOrderButtonsState fills it again whenever it finds an active
			// order.
			AppPrefs.activeOrderNum = "";

			SharedPreferences sim = PreferenceManager.getDefaultSharedPreferences(this);
			prefSize = Integer.parseInt(sim.getString("pref_size", "24"));
			tariffsLoaded = sim.getBoolean("tariffs_loaded", true);
			playSoundNewOrders = sim.getBoolean("play_sound_new_orders", true);
			soundNewOrdersPath = sim.getString("new_orders_sound_path", "");
			
			// Получаем параметры экрана
			DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
			// Stored globally; the route and menu dialogs size themselves to 94% of DISPLAY_WIDTH.
			AppPrefs.DISPLAY_WIDTH = metrics.widthPixels;
			AppPrefs.DISPLAY_HEIGHT = metrics.heightPixels;
		} catch(Exception e) {
			Log.e(this, e);
			LogCat.v("[MyOrder][setPreferences] Finish");
		}
		
		LogCat.v("[MyOrder][setPreferences] Finish");
	}

	/**
	 * Stops the loops through flagExit, closes an open arrival dialog with a journal entry, and
	 * unregisters the exit receiver. br is nulled so a second pass cannot unregister twice.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		LogCat.v("[G] MyOrder-onDestroy");
		
		flagExit = true;
		if(timePointA!=null) {
			timePointA.dismiss();
			AppPrefs.addItemJournal(this,"response",getString(R.string.prognoz_time_close),"");
		}
		
		if(br!=null) {
			unregisterReceiver(br);
			br = null;
		}

	}

	/**
	 * Unbinds from the service and drops the static handler, so messages meant for this screen
	 * stop being handled while it is not in front; onResume rebuilds both.
	 */
	protected void onPause() {
		super.onPause();
		LogCat.v("[G] onPause");
		MyApp.activityPaused();
		doUnbindService();
		myOrderHandler = null;
	}

	/**
	 * Saves the wait title, its colour and four button enabled states. onRestoreInstanceState puts
	 * them back, so a recreated screen shows them before the first tick recomputes them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogCat.v("[G] MyOrder-onSaveInstanceState");
		
		outState.putString("tv_chronometer_title", tv_chronometer_title.getText().toString());
		outState.putInt("tv_chronometer_title_color", tv_chronometer_title.getCurrentTextColor());
		
		outState.putBoolean("onspot", butt_onspot.isEnabled());
		outState.putBoolean("work", butt_work.isEnabled());
		outState.putBoolean("noone", butt_noone.isEnabled());
		outState.putBoolean("refusal", butt_refusal.isEnabled());
	}

	/**
	 * Runs after onCreate when the activity is recreated, overwriting the default button states
	 * set there with the saved ones.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogCat.v("[G] MyOrder-onRestoreInstanceState");
		
		tv_chronometer_title.setText(savedInstanceState.getString("tv_chronometer_title"));
		tv_chronometer_title.setTextColor(savedInstanceState.getInt("tv_chronometer_title_color"));
		
		butt_onspot.setEnabled(savedInstanceState.getBoolean("onspot"));
		butt_work.setEnabled(savedInstanceState.getBoolean("work"));
		butt_noone.setEnabled(savedInstanceState.getBoolean("noone"));
		butt_refusal.setEnabled(savedInstanceState.getBoolean("refusal"));
	}
	
	/**
	 * Rebuilds the static handler, records this class in AppPrefs.mClass and binds to the service.
	 * showMessage pops journal messages only while mClass equals MyOrder.
	 */
	protected void onResume() {
		super.onResume();
		LogCat.v("[G] onResume");
		MyApp.activityResumed();

		myOrderHandler = new Handler() {
			@Override public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:                                   // Переход на главный экран
						// Set before Main starts, so the tick and countdown threads stop along
						// with this screen.
						flagExit = true;
						Intent intentTariffs = new Intent();
						intentTariffs.setClass(MyOrder.this, Main.class);
						startActivity(intentTariffs);
						finish();
						break;
					case 6:                                   // Сообщение о подключении/отключении к серверу
						// obj must be a Boolean: true shows 'on' on green, false shows 'off' on
						// red.
						if((Boolean)msg.obj) {
							tv_myorder_connect.setText("on");
							tv_myorder_connect.setBackgroundColor(Color.rgb(0, 166, 0));
							LogCat.v("[CONNECT]");
						} else {
							tv_myorder_connect.setText("off");
							tv_myorder_connect.setBackgroundColor(Color.rgb(255, 0, 0));
							LogCat.v("[DISCONNECT]");
						}
						break;
				}
			}
		};

		AppPrefs.mClass = this.getClass();
		doBindService();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LogCat.v("[G] MyOrder-onStart");
		// Starts the 3-second quiet period that showMessage waits out after each return to the
		// foreground.
		msgTimeOut = System.currentTimeMillis();
		
		
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		LogCat.v("[G] MyOrder-onStop");
	}
	
	
	
	/**
	 * Returns the on-screen row view when pos is visible, otherwise asks the adapter for a fresh,
	 * detached view. Example: first visible 5 with 4 children covers 5..8, so pos 7 gives child 2,
	 * while pos 10 builds a new view.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
	

	/**
	 * Arrival-time dialog. Non-null means it was shown for AppPrefs.prognozTimePointA_orderNumber,
	 * which keeps prognozTimePointA from opening another. It goes back to null only when
	 * sendTimePrognoz fails or when the active order changes.
	 */
	Dialog timePointA = null;
	// Время открытия экрана
	long onspotMillis;
	/**
	 * Runs every tick on the main thread. Reads the active row from the adapter and the running
	 * orders from the database, then sets the icons, button visibility and enabled states, the
	 * countdown or wait timer and the bonus timer. Times come from row indices 8, 7 and 11 in
	 * 'yyyy.MM.dd HH:mm:ss' and from the feed time in seconds from etherOrders. A date feed of '0'
	 * means no arrival time yet: route and call stay hidden, and work and on-spot are not enabled
	 * in that pass.
	 */
	private void setOrderButtonsState() {
		// Non-empty means some order is already running, which swaps the 'nobody' button for the
		// taxometer button below.
		ArrayList<String> order_status = AppPrefs.getOrderByStatus(this, "running"); // Проверяем есть ли заказы в работе
		ArrayList<String> active_order = mAdapter.getActiveOrder("");
		
		// Показываем иконку нон стоп.
		if(AppPrefs.FILTER_NON_STOP) img_non_stop.setImageResource(R.drawable.nonstop_on);
		else img_non_stop.setImageResource(R.drawable.nonstop_off);
		
		// Показываем иконку спутников
		if(mBoundService!=null && mBoundService.isProviderEnabled()) {
			img_satilites.setImageResource(R.drawable.satilites_on);
			tv_satilites_count.setText(Integer.toString(mBoundService.getFixedSattelitesCount()));
		} else {
			img_satilites.setImageResource(R.drawable.satilites_off);
			tv_satilites_count.setText("0");
		}
		
		// Если активный заказ есть
		if(active_order!=null&&active_order.size()!=0) {
			String order_number = active_order.get(0);
			String onspot_time = active_order.get(7);
			String pred_time = active_order.get(8);
			String pred_two_time = active_order.get(11);
			String client_phone = active_order.get(12);
			String furgent_order = active_order.get(14);
			// Kept in AppPrefs so the work reminder further down, and anything else reading
			// activeOrderNum, sees the current order.
			AppPrefs.activeOrderNum = order_number; // Запоминаем активный заказ
			
			long curTime = System.currentTimeMillis();
			int min_arived;
			int sec_arived;
			String date_feed_str;
			
			// Время подачи, по умолчанию - текущее
			long beforeArrivedTime = new GregorianCalendar().getTimeInMillis();
			
			Calendar arivedTime = new GregorianCalendar();
			Calendar onspotTime = new GregorianCalendar();
			Calendar predTime = new GregorianCalendar();
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH);
			date_feed_str = AppPrefs.etherOrders.getDateFeedByNumber(order_number);
			try {
				LogCat.v("[TW] date_feed_str: "+date_feed_str);
				if(AppPrefs.isDigit(date_feed_str)) {
					// The feed time is in seconds and is scaled to milliseconds so it can be
					// compared with currentTimeMillis.
					beforeArrivedTime = (long)Long.parseLong(date_feed_str)*1000; // перевод в милисекунды
				}
				// An empty string leaves its Calendar at the current time. The three parses share
				// one try, so a parse failure also skips the ones after it.
				if(pred_time!=null&&!pred_time.equals("")) arivedTime.setTime(format.parse(pred_time));
				if(onspot_time!=null&&!onspot_time.equals("")) onspotTime.setTime(format.parse(onspot_time));
				if(pred_two_time!=null&&!pred_two_time.equals("")) predTime.setTime(format.parse(pred_two_time));
			}catch (Exception e) {
				LogCat.v("[TW] "+e.toString());
			}
			
			LogCat.v("[TW] ONSPOT_TIME: "+onspot_time);
			LogCat.v("[TW] PRED_TIME: "+pred_two_time);
			LogCat.v("[TW] predTime: "+predTime.getTimeInMillis());
			
			
			// Shows the taxometer button when an order is running, otherwise the 'nobody' button.
			try {
				// Показываем Таксометр или никого нет, в зависимости, работаем ли мы по заказу или нет.
				if(order_status.size()>0) {
					my_order_taxo.setVisibility(View.VISIBLE);
					butt_noone.setVisibility(View.GONE);
				} else {
					my_order_taxo.setVisibility(View.GONE);
					butt_noone.setVisibility(View.VISIBLE);
				}
				
				// Показываем кнопку Прокладки маршрута
				if(!mAdapter.getDateFeed(order_number).equals("0")) {
					// The route button needs a set arrival time, i.e. a date feed other than '0'.
					btnCreateRoute.setVisibility(View.VISIBLE);
				} else {
					btnCreateRoute.setVisibility(View.GONE);
				}
				
				// Показываем кнопку Позвонить клиенту
				if(client_phone.length()==12&&!mAdapter.getDateFeed(order_number).equals("0")) {
					// The call button needs exactly 12 characters in the phone field as well as a
					// set arrival time; any other length hides it.
					btnCallClient.setVisibility(View.VISIBLE);
				} else {
					btnCallClient.setVisibility(View.GONE);
				}
				
			} catch(Exception e) {
				LogCat.v(e.toString());
			}
			
			// Если номер заказа изменился
			if(timePointA != null) {
				try {
					// The dialog belongs to another order, so it is closed and cleared;
					// prognozTimePointA can then open one for the new active order.
					if(!order_number.equals(AppPrefs.prognozTimePointA_orderNumber)) {
						timePointA.dismiss();
						timePointA = null;
					}
				} catch(Exception e) {
					LogCat.v(e.toString());
				}
			}
			
			// Called every tick; it returns at once while the screen is hidden, a dialog exists or
			// the arrival time is already set.
			prognozTimePointA(order_number);
			

			
			//^^^^^^^^^^^^^^^^^^^^^^^   Ждем   ^^^^^^^^^^^^^^^^^^^^^^^^^^^^//
			if(onspot_time!=null&&!onspot_time.equals("")) {
				try {
					// Once an on-spot time exists and the arrival time is set, an arrival dialog
					// still on screen is closed.
					if(timePointA != null&&!mAdapter.getDateFeed(order_number).equals("0")) { // Если уже на месте, закрываем окно прогноза времени
						timePointA.dismiss();
					}
				} catch(Exception e) {
					LogCat.v(e.toString());
				}
			}

			///////////////////////// Если есть время подачи
			if(!mAdapter.getDateFeed(order_number).equals("0")) {
				// Work becomes available as soon as an arrival time exists; this method never
				// disables it again.
				butt_work.setEnabled(true);
			}

			butt_refusal.setEnabled(true);

			
			///////////////////////// Показываем время прибытия
			if((pred_two_time!=null&&!pred_two_time.equals(""))) {
				
				// Branch for rows with a second arrival time at index 11: it counts against that
				// time and hides the bonus row. The else branch counts against the feed time and
				// shows the bonus timer.
				try {
					la_bonus_timer.setVisibility(View.GONE);
					
					// Remaining time, corrected by the server offset in seconds. Example: target
					// 12:10:00, now 12:07:30, offset 0 gives 150000 ms, so 2 min 30 s and '02:30'.
					// Integer division truncates toward zero, so 30 s overdue gives min 0 and sec
					// -30.
					long timeLeft = predTime.getTimeInMillis() - (curTime + AppPrefs.getTimeCorrect()*1000l);
					min_arived = (int)(timeLeft / 60000); // Отримуємо хвилини
					sec_arived = (int)(timeLeft / 1000) % 60; // Отримуємо секунди
					
					///////////////////////// Если есть "Вы на месте"
					if(onspot_time!=null&&!onspot_time.equals("")) {
						// Already arrived, so on-spot is disabled; the title stays grey until the
						// target passes and then shows waiting.
						butt_onspot.setEnabled(false);
						
						if(predTime.getTimeInMillis()>curTime) {
							tv_chronometer_title.setTextColor(Color.GRAY);
							tv_chronometer_title.setText(getString(R.string.my_order_tv_chronometer_title));
						} else {
							// Time waited since the target, with the offset added here. Example: 7
							// min 12 s waited with FREE_WAITING_PREDVAR at 5 shows '02:12' under
							// the paid-wait title.
							long timeWait = curTime - predTime.getTimeInMillis() + AppPrefs.getTimeCorrect()*1000l;
							sec_arived = (int)(timeWait / 1000) % 60; // Отримуємо секунди
							min_arived = (int)(timeWait / 60000); // Отримуємо хвилини
							
							// 'Nobody' unlocks only after NOONE_TIME_PREDVAR whole minutes of
							// waiting and is disabled again below that.
							if(min_arived>=AppPrefs.NOONE_TIME_PREDVAR) {
								butt_noone.setEnabled(true);
							} else {
								butt_noone.setEnabled(false);
							}
							
							if(min_arived>=AppPrefs.FREE_WAITING_PREDVAR) {
								// From here on the timer shows only the paid minutes beyond the
								// free allowance.
								min_arived = min_arived - AppPrefs.FREE_WAITING_PREDVAR;
								tv_chronometer_title.setTextColor(Color.rgb(255, 128, 64)); 
								tv_chronometer_title.setText(getString(R.string.paid_wait));
							} else {
								tv_chronometer_title.setTextColor(Color.rgb(36, 146, 255)); // Обычное время
								tv_chronometer_title.setText(getString(R.string.time_wait));
							}
						}
						
					///////////////////////// Если нет "Вы на месте"
					} else {
						// On-spot becomes available only once an arrival time is set; nothing in
						// this branch disables it.
						if(!mAdapter.getDateFeed(order_number).equals("0")) {
							butt_onspot.setEnabled(true);
						}
						
						// Both parts must be non-negative. 30 s overdue gives min 0 and sec -30,
						// which already counts as late and turns the title orange.
						if(sec_arived >= 0 && min_arived >= 0) { // Если время не прошло
							tv_chronometer_title.setTextColor(Color.GRAY);
							tv_chronometer_title.setText(getString(R.string.my_order_tv_chronometer_title));
						} else {
							tv_chronometer_title.setText(getString(R.string.my_order_tv_chronometer_title));
							tv_chronometer_title.setTextColor(Color.rgb(255, 128, 64));   // Включаем TV_CHRONOMETER_TITLE когда время прошло
						}
					}
					
					// While no arrival time is set, the timer text is left unchanged.
					if(!mAdapter.getDateFeed(order_number).equals("0"))
						tv_timer.setText(String.format("%02d:%02d", min_arived, sec_arived));
					
				} catch(Exception e) {
					LogCat.v(e.toString());
				}
			//-------------------------- Время прибытия отсутствует ---------------------------------
			} else {
				
				la_bonus_timer.setVisibility(View.VISIBLE);
				
				// Same countdown as above, but against the feed time; a feed 10 minutes ahead
				// gives 600000 ms and '10:00'.
				long timeLeft = beforeArrivedTime - (curTime + AppPrefs.getTimeCorrect()*1000l);
				sec_arived = (int)(timeLeft / 1000) % 60; // Отримуємо секунди
				min_arived = (int)(timeLeft / 60000); // Отримуємо хвилини
				
				///////////////////////// Если есть "Вы на месте"
				if(onspot_time!=null&&!onspot_time.equals("")) {
					
					butt_onspot.setEnabled(false);
					
					// Если "На место" позже времени подачи.
						if(onspotTime.getTimeInMillis()>beforeArrivedTime) {
							// If on-spot came after the feed time, waiting counts from the on-spot
							// moment: feed 12:00, on-spot 12:03 and now 12:10 gives 7 minutes, not
							// 10.
							beforeArrivedTime = onspotTime.getTimeInMillis();
						}
						
						if(beforeArrivedTime > curTime) {
							tv_chronometer_title.setTextColor(Color.GRAY);
							tv_chronometer_title.setText(getString(R.string.my_order_tv_chronometer_title));
							
						} else {
							long timeWait = curTime - beforeArrivedTime + AppPrefs.getTimeCorrect()*1000l;
							sec_arived = (int)(timeWait / 1000) % 60; // Отримуємо секунди
							min_arived = (int)(timeWait / 60000); // Отримуємо хвилини
							
							// This branch uses the NOONE_TIME and FREE_WAITING thresholds instead
							// of the _PREDVAR pair used with a second arrival time.
							if(min_arived>=AppPrefs.NOONE_TIME) {
								butt_noone.setEnabled(true);
							} else {
								butt_noone.setEnabled(false);
							}
							
							if(min_arived>=AppPrefs.FREE_WAITING) {
								tv_chronometer_title.setTextColor(Color.rgb(255, 128, 64)); 
								tv_chronometer_title.setText(getString(R.string.paid_wait));
								min_arived = min_arived - AppPrefs.FREE_WAITING;
							} else {
								tv_chronometer_title.setTextColor(Color.rgb(36, 146, 255)); // Обычное время
								tv_chronometer_title.setText(getString(R.string.time_wait));
							}
						}
					

					
				///////////////////////// Если нет "Вы на месте"
				} else {
					if(!mAdapter.getDateFeed(order_number).equals("0")) {
						butt_onspot.setEnabled(true);
					}
					
					if(sec_arived >= 0 && min_arived >= 0) { // Если время не прошло
						tv_chronometer_title.setTextColor(Color.GRAY);
						tv_chronometer_title.setText(getString(R.string.my_order_tv_chronometer_title));
					} else {
						tv_chronometer_title.setText(getString(R.string.my_order_tv_chronometer_title));
						tv_chronometer_title.setTextColor(Color.rgb(255, 128, 64));   // Включаем TV_CHRONOMETER_TITLE когда время прошло
					}
				}
				
				// Timer and bonus display run only once an arrival time is set.
				if(!mAdapter.getDateFeed(order_number).equals("0")) {
					tv_timer.setText(String.format("%02d:%02d", min_arived, sec_arived));
					
					///////////////   Дополнение по бонусному таймеру на подачу ///////////////////////
					long timeBonus = arivedTime.getTimeInMillis() + 360000 - (curTime + AppPrefs.getTimeCorrect()*1000l);
					int sec_bonus = (int)(timeBonus / 1000) % 60; // Отримуємо секунди
					int min_bonus = (int)(timeBonus / 60000); // Отримуємо хвилини
					
						// After on-spot the bonus is decided once: on-spot less than 5 minutes
						// after the index-8 time earns it (4 min 59 s yes, 5 min no). The
						// countdown text is hidden in both cases.
						if(onspot_time!=null&&!onspot_time.equals("")) {	
							if(onspotTime.getTimeInMillis() - arivedTime.getTimeInMillis() < 5*60 * 1000) {
								tv_bonus_timer_title.setText(getString(R.string.str_bonus_time_order));
								tv_bonus_timer.setVisibility(View.GONE);
								img_time_bonus.setImageResource(R.drawable.bonus_time_load_64);
							} else {
								tv_bonus_timer_title.setText(getString(R.string.str_no_bonus_time_order));
								tv_bonus_timer.setVisibility(View.GONE);
								img_time_bonus.setImageResource(R.drawable.no_bonus_time_load_64);
							}
							
						} else {
							// Before on-spot, a positive remainder shows the countdown; zero or
							// less shows the lost-bonus title and icon.
							if(timeBonus > 0) {
								tv_bonus_timer_title.setText(getString(R.string.str_bonus_time_order));
								tv_bonus_timer.setText(String.format("%02d:%02d", min_bonus, sec_bonus));
								img_time_bonus.setImageResource(R.drawable.bonus_time_load_64);
								
							} else {
								tv_bonus_timer_title.setText(getString(R.string.str_no_bonus_time_order));
								tv_bonus_timer.setVisibility(View.GONE);
								img_time_bonus.setImageResource(R.drawable.no_bonus_time_load_64);
							}
						}
				}
				
			}
			
			// Если кнопка "В работе" активна - напоминание о работе
			try {
				// Reminds only while work is enabled and on-spot is not. When beepWorkReminder
				// agrees, the text colour toggles black and red on each tick and beeps only on the
				// switch to red, so about every 4 seconds.
				if(butt_work.isEnabled() && !butt_onspot.isEnabled()) {
					if(AppPrefs.beepWorkReminder(this,AppPrefs.activeOrderNum)) {
						LogCat.v("[WORK] beepWorkReminder: true");
						
						if(butt_work.getCurrentTextColor() == getResources().getColor(R.color.black)) {
							butt_work.setTextColor(getResources().getColor(R.color.red_from_driver_pay));
							SoundRemindWork();
						} else {
							butt_work.setTextColor(getResources().getColor(R.color.black));
						}
					} else {
						LogCat.v("[WORK] beepWorkReminder: false");
					}
				}
			} catch(Exception e) {
				LogCat.v(e.toString());
			}
			
			
			//^^^^^^^^^^^^^^^^^  ВКЛЮЧАЕМ КНОПКУ ЧАТА  ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^//
			// chatOrder - заказ, для которого нужно показывать чат.
			try {
				// The chat icon shows only when the first list row's source is the internet marker
				// and the chat order allows chat. An exception, such as a null chatOrder, is only
				// logged and leaves the icon as it was.
				if(mAdapter.getCount()>0&&mAdapter.getSource(0).equals("(интернет)")&&AppPrefs.chatOrder.getChatEnable()) { 
					ibtn_chat.setVisibility(View.VISIBLE);
				} else {
					ibtn_chat.setVisibility(View.GONE);
				}
				
				// Any stored chat item switches to the active icon.
				if(AppPrefs.chatOrder.getSize()>0) {
					ibtn_chat.setImageResource(R.drawable.chat_active);
				} else {
					ibtn_chat.setImageResource(R.drawable.chat);
				}
			} catch(Exception e) {
				LogCat.v(e.toString());
			}
			
		} else { // Если активного заказа нет
			// No active order: nothing on screen is touched, so the buttons keep whatever states
			// they last had.
			LogCat.v("[НЕТ ЗАКАЗОВ] active_order: "+active_order.toString());
		}
	}
	
	/**
	 * BIND_AUTO_CREATE starts the service if needed. mIsBound is set without looking at
	 * bindService's return value.
	 */
	void doBindService() {
		// Устанавливаем связь с сервисом
		bindService(new Intent(this, 
				GpsTaxiService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		// On connect, the service's notification is cancelled and the chat is fetched once; on
		// disconnect the reference is dropped.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Связь с сервисом установлена, получаем объект сервиса.
			mBoundService = ((GpsTaxiService.LocalBinder)service).getService();
			if(mBoundService != null) {
				mBoundService.cancelNotification();    // Отключаем уведомление
				getChat();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Связь с сервисом потеряна.
			mBoundService = null;
		}
	};

	
	/**
	 * Called from onServiceConnected on the main thread, so hRefresh is bound to the main looper.
	 * The service call runs on a worker thread, and the empty message brings the adapter refresh
	 * back to the UI thread.
	 */
	private void getChat() {
		// Создаем обработчик, который будет выполнять действие после завершения потока обновления адаптера
		// иначе, если адаптер будет обновляться не из этого же потока, будет ошибка.
		Handler hRefresh = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					// Обновляем чат
					chatAdapter.updateAdapter();
				} catch(Exception e) {
					LogCat.v(e.toString());
				}
			}
		};
		
		// Запрашиваем чат в отдельном потоке
		new Thread(new Runnable(){
		public void run() {
				try {
						// Запрашиваем сообщения
						mBoundService.getChat(false);
						// Отправляем пустое сообщение, чтобы обновился адаптер
						hRefresh.sendEmptyMessage(0);
				} catch(Exception e) {
					LogCat.v(e.toString());
				}
			}
		}).start();
	}
	
	
	/**
	 * Running orders and the active row are read again on every click, so each button acts on the
	 * current state rather than on the last tick's.
	 */
	public void onClick(View v) {
		ArrayList<String> order_status = AppPrefs.getOrderByStatus(this, "running"); // Проверяем есть ли заказы в работе
		ArrayList<String> active_order = mAdapter.getActiveOrder("");

		switch (v.getId()) {
		
		case R.id.ibtn_chat:
			showChatDialog();
			break;
		case R.id.btnCreateRoute:
			// The route dialog opens only when the list and the active row are both non-empty.
			if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) 
				showAddressPointsDialog(active_order);
			break;
		case R.id.btnCallClient:
			if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
				String client_phone = active_order.get(12);
				LogCat.v("Client Phone: "+client_phone);
				// Only 12-character numbers are dialled; any other value is logged and the click
				// ends.
				if(client_phone.length()==12) callClient(client_phone);
			}
			break;
		case R.id.my_order_taxo:
			// Opens the taxometer only when an order is running and the service already holds an
			// Order; otherwise the click does nothing.
			if(order_status.size()>0) {
				Intent intentTaximetr = new Intent();
				if(mBoundService!= null && mBoundService.Order != null ) {
					intentTaximetr.setClass(MyOrder.this, Taxometer.class);
					startActivity(intentTaximetr);
					finish();
				}
			}
			break;
		case R.id.my_order_button_onspot:
			if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
				// If the service already has an Order or any order is running, no on-spot report
				// is sent; the dialog offers to open the taxometer instead.
				if((mBoundService.Order != null) || (order_status.size() != 0)) {
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.confirm);
					dialog.setCancelable(false);
					dialog.show();
					TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
					txtConfirmTitle.setText(getString(R.string.Attention));
					TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
					txt_confirm_message.setText(getString(R.string.q_open_taxometer));
					Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
					btnConfirmOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							if(order_status.size()>0) {
								Intent intentTaximetr = new Intent();
								if(mBoundService!= null && mBoundService.Order != null ) {
									intentTaximetr.setClass(MyOrder.this, Taxometer.class);
									startActivity(intentTaximetr);
									finish();
								}
							}
						}
					});
					Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
					btnConfirmCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				} else {
					// Otherwise on-spot is confirmed. OK disables refusal, stores the on-spot
					// location and posts set_point_a with the order number and current coordinates
					// on a new thread.
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.confirm);
					dialog.setCancelable(false);
					dialog.show();
					TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
					txtConfirmTitle.setText(getString(R.string.my_order_confirm_onspot) + "?");
					TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
					txt_confirm_message.setText(AppPrefs.getAddressByNumber(active_order.get(0)));
					Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
					btnConfirmOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Refusal is disabled immediately on confirm, before the server
							// answers.
							butt_refusal.setEnabled(false);
							dialog.dismiss();
							
							try {
								AppPrefs.setOnspotLocation(MyOrder.this, active_order.get(0));
							} catch (Exception e) {
								LogCat.v(e.toString());
							}
							
							new Thread(new Runnable() {
								public void run() {
									// Starts empty, so a network failure leaves '' and the JSON
									// parse below throws, logging the report as unsuccessful.
									String response = "";
									try {
										Map<String, String> dataToSend = new HashMap<String, String>();
										dataToSend.put("request", "set_point_a");
										dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));
										dataToSend.put("xorder", active_order.get(0));
										// Добавляем координаты
										dataToSend.put("xlat", String.valueOf(AppPrefs.MY_LAT));
										dataToSend.put("xlon", String.valueOf(AppPrefs.MY_LON));
										
										String body = AppPrefs.getEncodedData(dataToSend);
										URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.SET_POINT_A));
										HttpURLConnection connect = (HttpURLConnection) url.openConnection();
										connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
										connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
										connect.setRequestMethod("POST");
										connect.setDoOutput(true);
										OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
										wr.write(body);
										wr.flush();

										StringBuilder sb = new StringBuilder();
										BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
										// readLine reuses response as the line holder; after the
										// loop it is null, and the joined text then replaces it.
										while ((response = reader.readLine()) != null) {
											sb.append(response + "\n");
										}
										response = sb.toString();
										LogCat.v("response: " + response);
									} catch (Exception e) {
										LogCat.v("! ОШИБКА ТОЧКА А"); 
									}
									try {
										// Only RESULT equal to 'ok' counts as accepted; any other
										// value, or a reply that does not parse, writes the
										// failure entry.
										JSONObject json_result = new JSONObject(response);
										String result = json_result.getString("RESULT").toString();
										if(result.equals("ok")) {
											AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.point_a)+" "+AppPrefs.getAddressByNumber(active_order.get(0))+" "+getString(R.string.str_successfully_accepted),"");  // Пишем в журнал
										} else {
											AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.point_a)+" "+AppPrefs.getAddressByNumber(active_order.get(0))+" "+getString(R.string.jrn_not_successfully),"");  // Пишем в журнал
										}
									} catch (JSONException ex) {
										LogCat.v("[my_order_button_onspot] JSON Parser Error parsing data " + ex.toString());
										AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.point_a)+" "+AppPrefs.getAddressByNumber(active_order.get(0))+" "+getString(R.string.jrn_not_successfully),"");  // Пишем в журнал
									}
								}
							}).start();
						}
					});
					Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
					btnConfirmCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
			break;
		case R.id.my_order_button_work:
			if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
				// Same guard as on-spot: an existing Order or a running order leads to the
				// taxometer instead of a second start.
				if((mBoundService.Order != null)|| (order_status.size() != 0)) {
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.confirm);
					dialog.setCancelable(false);
					dialog.show();
					TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
					txtConfirmTitle.setText(getString(R.string.Attention));
					TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
					txt_confirm_message.setText(getString(R.string.q_open_taxometer));
					Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
					btnConfirmOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							if(order_status.size()>0) {
								Intent intentTaximetr = new Intent();
								if(mBoundService!= null && mBoundService.Order != null ) {
									intentTaximetr.setClass(MyOrder.this, Taxometer.class);
									startActivity(intentTaximetr);
									finish();
								}
							}
						}
					});
					Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
					btnConfirmCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				} else {
					// Start-work confirmation. OK marks the order running locally, starts
					// ThreadWorkOrder for it and moves to the taxometer, all without waiting for
					// the server.
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.confirm);
					dialog.setCancelable(false);
					dialog.show();
					TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
					txtConfirmTitle.setText(getString(R.string.my_order_confirm_work) + "?");
					TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
					txt_confirm_message.setText(AppPrefs.getAddressByNumber(active_order.get(0)));
					Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
					btnConfirmOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							try {
								// Both calls share one try, so a failure in setAskOrderBonus also
								// skips saving the work location.
								AppPrefs.setAskOrderBonus(MyOrder.this);
								AppPrefs.setWorkLocation(MyOrder.this, active_order.get(0));
							} catch (Exception e) {
								LogCat.v(e.toString());
							}
							
							AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_working)+" "+AppPrefs.getAddressByNumber(active_order.get(0)),"");  // Пишем в журнал
							// The order number and secret phone pair is saved before the status
							// change.
							AppPrefs.setPhoneSCR(MyOrder.this,active_order.get(0),mAdapter.getSecretPhone(active_order.get(0)));    // Сохраняем пару order ID и secret_phone
							// After this, getOrderByStatus('running') is non-empty, which switches
							// later clicks and ticks into taxometer mode.
							AppPrefs.changeOrderStatus(MyOrder.this,"running",active_order.get(0));                                 // Меняем статус на running в базе.
							
							Main.time_block_list.clear();
 
							// Dropping the static handler stops messages from reaching this screen
							// while it finishes.
							if (myOrderHandler != null) myOrderHandler = null;                                      // Удаляем хендлер.
							
							// Запоминаем данные заказа для таксометра.
							try {
								// Price and car type of the first list row are kept for the
								// taxometer; a failure is ignored silently and the previous values
								// remain.
								AppPrefs.myOrdPrice = mAdapter.getYprice(0);
								AppPrefs.myOrderCarType = mAdapter.getYcarType(0);
							} catch(Exception e) {
								
							}
							
							LogCat.v("::: ThreadWorkOrder activeOrder: "+active_order.get(0));
							// Daemon thread, so it does not keep the process alive by itself.
							Thread wO = new Thread(new ThreadWorkOrder(active_order.get(0),MyOrder.this));
							wO.setDaemon(true);
							wO.start();

							
							if(mAdapter!=null) mAdapter.enableFilterСurrent();
							
							Intent intentTaximetr = new Intent();
							intentTaximetr.setClass(MyOrder.this, Taxometer.class);
							startActivity(intentTaximetr);
							finish();
						}
					});
					Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
					btnConfirmCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
			break;
		case R.id.my_order_button_refusal:
			if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
				// Refusal first fetches penalty and bonus information from the server; the confirm
				// dialog appears only if that request succeeds.
				getRejectInfo(active_order.get(0));
			}
			break;
		case R.id.my_order_button_noone:
			if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
				// Confirms 'nobody there' and, on OK, posts set_failure for the order on a new
				// thread.
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.confirm);
				dialog.setCancelable(false);
				dialog.show();
				TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
				txtConfirmTitle.setText(getString(R.string.my_order_confirm_noone) + "?");
				TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
				txt_confirm_message.setText(AppPrefs.getAddressByNumber(active_order.get(0)));
				Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
				btnConfirmOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						new Thread(new Runnable() {
							public void run() {
								// Starts as a non-JSON marker, so if the request fails the parse
								// below throws JSONException and the journal records a failure.
								String response = "notResponded";
								try {
									Map<String, String> dataToSend = new HashMap<String, String>();
									dataToSend.put("request", "set_failure");
									dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));
									dataToSend.put("xorder", active_order.get(0));
									String body = AppPrefs.getEncodedData(dataToSend);
									URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.SET_FAILURE));
									HttpURLConnection connect = (HttpURLConnection) url.openConnection();
									connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
									connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
									connect.setRequestMethod("POST");
									connect.setDoOutput(true);
									OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
									wr.write(body);
									wr.flush();

									StringBuilder sb = new StringBuilder();
									BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
									while ((response = reader.readLine()) != null) {
										sb.append(response + "\n");
									}
									response = sb.toString();
									LogCat.v("[MSG] response: " + response);
									LogCat.v(">>>>>>>response -------- " + response);
								} catch (Exception e) {
									LogCat.v("! ОШИБКА НИКОГО");
								}
								try {
									JSONObject json_result = new JSONObject(response);
									String result = json_result.getString("RESULT").toString();
									if(result.equals("ok")) {
										AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.nikogo_caps) + " " + AppPrefs.getAddressByNumber(active_order.get(0)) + " " + getString(R.string.str_successfully_accepted), ""); // Пишем в журнал
									} else {
										AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.nikogo_caps) + " " + AppPrefs.getAddressByNumber(active_order.get(0)) + " " + getString(R.string.jrn_not_successfully), ""); // Пишем в журнал
									}

								} catch (JSONException ex) {
									LogCat.v("getTariff JSON Parser Error parsing data " + ex.toString());
									AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.nikogo_caps) + " " + AppPrefs.getAddressByNumber(active_order.get(0)) + " " + getString(R.string.jrn_not_successfully), "");  // Пишем в журнал
								}
							}
						}).start();
					}
				});
				Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
				btnConfirmCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Back never leaves this screen; it opens the menu instead.
	 */
	@Override
	public void onBackPressed() {
		// Вместо выхода из экрана показываем меню
		showMenuDialog();
	}
	
	
	/**
	 * Confirms and flips the non-stop autorespond flag. The message shows what OK will do, and OK
	 * writes the new value to the 'autoresp_non_stop' preference and to AppPrefs.FILTER_NON_STOP.
	 */
	public void nonStopSwitch() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm);
		dialog.setCancelable(false);
		dialog.show();
		TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
		txtConfirmTitle.setText(R.string.autorespond_non_stop_menu);
		TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
		if(AppPrefs.FILTER_NON_STOP) {
			txt_confirm_message.setText(R.string.autorespond_non_stop_confirm_off);
		} else {
			txt_confirm_message.setText(R.string.autorespond_non_stop_confirm_on);
		}
		Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
		btnConfirmOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(AppPrefs.FILTER_NON_STOP) {
					// commit writes synchronously before the in-memory flag changes; the icon
					// catches up on the next tick.
					PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("autoresp_non_stop", false).commit();
					AppPrefs.FILTER_NON_STOP = false;
				} else {
					PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("autoresp_non_stop", true).commit();
					AppPrefs.FILTER_NON_STOP = true;
				}
			}
		});
		Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
		btnConfirmCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	
	/**
	 * Воспроизводим звук
	*/
	private void SoundAlarm() {
		try {
			// A new player is created for each call and released in its completion listener. If
			// create returns null, start throws and only a log line results.
			MediaPlayer mp = MediaPlayer.create(this, R.raw.alarm);
			mp.start();
			mp.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// when MediaPlayer is finished playing, call release()
					// to release any resources associated with it
					mp.release();
				}
			});
		} catch (Exception e) {
			LogCat.v("Sound error: "+e.toString());
		}
	}
	
	/**
	 * Воспроизводим звук
	 */
	private void SoundRemindWork() {
		try {
			// Work-reminder beep, using the same create, play and release-on-completion pattern as
			// SoundAlarm.
			MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
			mp.start();
			mp.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// when MediaPlayer is finished playing, call release()
					// to release any resources associated with it
					mp.release();
				}
			});
		} catch (Exception e) {
			LogCat.v("Sound error: "+e.toString());
		}
	}
	
	
	/**
	 * Распознаем ответ сервера с кодом ошибки
	 */
	private boolean getJSONException(String respStr) {
		// Returns true for any JSON reply with a 'code' field and fills errorID and errorText: 507
		// and 502 get specific texts, every other code the generic one. A reply that is not JSON
		// or lacks 'code' returns false and leaves both fields unchanged.
		try {
			JSONObject json_result = new JSONObject(respStr);
			String result = json_result.getString("code").toString();
			if (result.equals("507")) {
				LogCat.v("ОШИБКА: " + result + " НЕВЕРНЫЙ ИЛИ ОТСУТСТВУЕТ КЛЮЧ.");
				errorID = "ОШИБКА 507";
				errorText=getString(R.string.call_administration);
				return true;
			} else if(result.equals("502")) {
				LogCat.v("ОШИБКА: " + result + ".\nОШИБКА ЗАПРОСА НА СЕРВЕР.");
				errorID = "ОШИБКА 502";
				errorText=getString(R.string.no_connection_server);
				return true;
			} else {
				LogCat.v("ОШИБКА: " + result + ".\nОШИБКА ЗАПРОСА НА СЕРВЕР.");
				errorID = "НЕИЗВЕСТНАЯ ОШИБКА";
				errorText=getString(R.string.reload_application);
				return true;
			}
		} catch (JSONException ex) {
			return false;
		}
	}
	

//////////////////////////////////////////////////////////////////////////
// Показываем диалог с сообщением                                       //
//////////////////////////////////////////////////////////////////////////
	private void showMessage(String txtMessage) {
		// Не показываем, если пользователя не видно.
		if(MyApp.isActivityVisible()&&(System.currentTimeMillis()-msgTimeOut>=3*1000)) {
			// Pops a non-cancelable alert with the alarm sound, but only when the app is visible
			// and at least 3000 ms have passed since onStart. An empty argument means read unread
			// journal messages; a non-empty one is shown as given. While AppPrefs.mClass is not
			// MyOrder, nothing is shown.
			String textMessages;
			if(AppPrefs.mClass.equals(MyOrder.class)) {
				// Reading journal messages marks them read, so this happens only when a dialog can
				// actually appear.
				if(txtMessage.equals("")) textMessages = getTextMessages();
				else textMessages = txtMessage;
				LogCat.v("showMessage 2");
			} else {
				textMessages = "";
			}

			if(!textMessages.equals("")) {
				SoundAlarm(); // Проигрываем Альярм

				final Dialog dialog = new Dialog(MyOrder.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.confirm);
				dialog.setCancelable(false);
				TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
				TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
				LinearLayout confirmTitleLa = (LinearLayout) dialog.findViewById(R.id.confirmTitleLa);
				LinearLayout la_confirm_message = (LinearLayout) dialog.findViewById(R.id.la_confirm_message);
				LinearLayout confirm_dialog = (LinearLayout) dialog.findViewById(R.id.confirm_dialog);
				if(txtMessage.equals("")) {
					txtConfirmTitle.setText(R.string.new_message); // Заголовок диалога
				} else {
					txtConfirmTitle.setText(getString(R.string.notification)); // Заголовок диалога
				}
				try {
					// Text containing the localized Attention string switches the dialog to the
					// alert title and colours.
					if(textMessages.indexOf(getString(R.string.Attention)) != -1) {
						txtConfirmTitle.setText(getString(R.string.alert_notification));
						confirm_dialog.setBackgroundResource(R.color.menu_btn_13);
						confirmTitleLa.setBackgroundResource(R.color.menu_btn_13);
						txtConfirmTitle.setTextColor(Color.rgb(255, 255, 255));
						txt_confirm_message.setTextColor(Color.rgb(0, 0, 0));
						la_confirm_message.setBackgroundResource(R.color.menu_btn_25);
					}
				} catch (Exception e) {
					LogCat.v(e.toString());
				}
				txt_confirm_message.setText(textMessages); // Основной текст сообщения
				
				Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
				btnConfirmOk.setMinLines(2);
				btnConfirmOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
				// Only OK is shown; the cancel button of the shared confirm layout is hidden.
				btnConfirmCancel.setVisibility(View.GONE);
				
				
				dialog.show();
			}
		}
	}


//////////////////////////////////////////////////////////////////////////
	private boolean getUUID() {
		////////////////////
		// Start / UUID
		////////////////////
		LogCat.v("[Start][getUUID] Start");
		// Reads the first driver_card row. A 32-character key is hyphenated 8-4-4-4-12 and
		// upper-cased, so '0123456789abcdef0123456789abcdef' becomes
		// '01234567-89AB-CDEF-0123-456789ABCDEF'; other lengths are only upper-cased. With no row
		// it opens CreateKey, finishes and returns false.
		SQLiteDatabase database = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase();
		Cursor cursor = database.query("driver_card", null, null, null, null, null, null);
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			int columnUuidKey = cursor.getColumnIndex("uuid_key");
			String sUUID = cursor.getString(columnUuidKey);
			LogCat.v("[Start][getUUID] Инициализация UUID");

			if (sUUID.length() == 32) { // UUID без дефисов - приводим к стандартному виду
				LogCat.v("[Start][getUUID] nUUID.length(): " + sUUID.length());
				AppPrefs.setUUID(((cursor.getString(columnUuidKey)).substring(0, 8) + "-" + (cursor.getString(columnUuidKey)).substring(8, 12) + "-" + (cursor.getString(columnUuidKey)).substring(12, 16) + "-" + (cursor.getString(columnUuidKey)).substring(16, 20) + "-" + (cursor
						.getString(columnUuidKey)).substring(20)).toUpperCase());
				LogCat.v("[Start][getUUID] AppPrefs.getUUID() set");
			} else {
				AppPrefs.setUUID(sUUID.toUpperCase());
			}
			cursor.close();
			LogCat.v("[Start][getUUID] Finish");
			return true;
		}
		Intent intentCreate = new Intent();
		intentCreate.setClass(MyOrder.this, CreateKey.class);
		startActivity(intentCreate);
		finish();
		return false;
	}

	//////////////////////////////
	// проверяем, установлено ли приложение
	// Параметры:
	// packageName - полное имя приложения
	// пример: "com.example.android.basicbroadcastreceiver"
	//return: true - если установлено, false - если не установлено.
	//////////////////////////////
	boolean  isInstallPackage(String packageName) {
		// Linear scan of the installed applications, matching the name case-insensitively; any
		// exception counts as not installed.
		try {
			PackageManager packageManager = getApplicationContext().getPackageManager();
			Intent intent = new Intent("android.intent.action.MAIN", null);
			intent.addCategory("android.intent.category.LAUNCHER");
			List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			for(ApplicationInfo pack : list) {
				LogCat.v("[PNM] PackageName: "+pack.packageName);
				if(packageName.equalsIgnoreCase(pack.packageName)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			LogCat.v(e.toString());
		}
		return false;
	}
	
	
	/**
	 * Создаем маршрут в старой версии CityGuide через файлы маршрута
	 */
	void createRouteOnOldCityGuide(String toLat, String toLon) {
	    // File-based route fallback. It writes routes.dat into AppPrefs.cg_folder with start at
	    // the current position and finish at the target, then a current-route file under a fixed
	    // external-storage path, then restarts the navigation app. Each step has its own try, so a
	    // failed write does not stop the next. cg_folder and cg_app must already be set by
	    // createRouteOnCityGuide.
	    LogCat.v("[CG] FOLDER: "+AppPrefs.cg_folder);
		LogCat.v("[CG] STORAGE: "+ Environment.getExternalStorageDirectory()+"/ANDROID/DATA/CITYGUIDE.PROBKI.NET/FILES/ROUTES/Route.curr");
		// routes.dat
		File sddir = AppPrefs.cg_folder;
		File sdfile = new File(sddir,"routes.dat");
		
		try {
			if (!sdfile.exists()) sdfile.createNewFile();

			BufferedWriter bw = new BufferedWriter(new FileWriter(sdfile));
			
			String line1 = "1|router|65001\n";
			String line2 = "#[CURRENT]|1|1\n";
			String line3 = "Start|";
			String line4 = "Finish|";
			bw.append(line1);
			bw.append(line2);
			bw.append(line3);
			
			// The start line gets the current AppPrefs coordinates; the finish line below gets the
			// target passed in.
			line3 = String.valueOf(AppPrefs.MY_LAT)+"|"+String.valueOf(AppPrefs.MY_LON);
			bw.append(line3);
			bw.append("\n");
			
			bw.append(line4);
			line4 = toLat+"|"+toLon;
			LogCat.v("[CGuide] "+"\n"+line4);
			bw.append(line4);
			bw.close();
		} catch (Exception e) {
			LogCat.v("Файл маршрута не создан!");
		}
		
		// Route.curr
		try {
			File sdfile2 = new File(Environment.getExternalStorageDirectory()+"/ANDROID/DATA/CITYGUIDE.PROBKI.NET/FILES/ROUTES","Route.curr");
			if (!sdfile2.exists()) sdfile2.createNewFile();

			BufferedWriter bw2 = new BufferedWriter(new FileWriter(sdfile2));
			
			String line21 = "3|AuxObjects|65001|\n";
			String line22 = "1||"+toLat+"|"+toLon+"|1750|0|\n";
			String line23 = "3||"+toLat+"|"+toLon+"|1750|0|\n";
			
			bw2.append(line21);
			bw2.append(line22);
			bw2.append(line23);
			
			LogCat.v("[CGuide] "+"\n"+toLat+"|"+toLon);
			
			bw2.close();
		} catch (Exception e) {
			LogCat.v("Файл маршрута не создан!");
		}
		try {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Stops one package's background processes, then launches AppPrefs.cg_app for result
			// with request code 3001. A missing launch intent throws and is only logged.
			am.killBackgroundProcesses(AppPrefs.cg);
			startActivityForResult(getPackageManager().getLaunchIntentForPackage(AppPrefs.cg_app), 3001);
		} catch (Exception e) {
			LogCat.v(e.toString());
		}
	}
	
	
	/**
	 * Создаем маршрут в CityGuide или GeoNet командой cgcmd
	 */
	void createRouteOnCityGuide(String toLat, String toLon) {
		// Probes two package names in order; the first installed one sets cg_app and a matching
		// subfolder of external storage. If neither is installed, a journal message asks the
		// driver to install one and the method returns. The route is sent as command text through
		// ACTION_SEND limited to that package; if nothing accepts it, the file-based method takes
		// over.
		AppPrefs.cg_app = "";
		AppPrefs.cg_folder = Environment.getExternalStorageDirectory();

    	PackageManager pm = MyApp.getContext().getPackageManager();
    	try {
    		pm.getPackageInfo(AppPrefs.cn, 0);
    		AppPrefs.cg_folder = new File(AppPrefs.cg_folder,"GeoNet");
    		LogCat.v(AppPrefs.cg_folder.getAbsolutePath());
        	AppPrefs.cg_app = AppPrefs.cn;
        } catch (Exception e) {
        	try {
        		pm.getPackageInfo(AppPrefs.cg, 0);
        		AppPrefs.cg_folder = new File(AppPrefs.cg_folder,"CityGuide");
        		LogCat.v(AppPrefs.cg_folder.getAbsolutePath());
            	AppPrefs.cg_app = AppPrefs.cg;
            } catch (Exception e2) {
            	LogCat.v("Не найдена программа навигации!");
            	AppPrefs.addItemJournal(MyOrder.this,"message","Для прокладки маршрута установите CityGuide или GeoNet.","");
            	return;
            }
        }
		try {
			Intent Intent_in = new Intent();
			Intent_in.setAction(Intent.ACTION_SEND);
			Intent_in.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
			Intent_in.setPackage(AppPrefs.cg_app);
			Intent_in.putExtra(Intent.EXTRA_TEXT, "cgcmd delroute setroute 1 "+toLat+" "+toLon);
			startActivity(Intent_in);
		} catch (Exception e) {
			LogCat.v("[CG] ex: " + e.toString());
			// Reached when startActivity throws, for example when the package has no activity for
			// this command type.
			createRouteOnOldCityGuide(toLat,toLon);
		}
	}

	/**
	 * Строим маршрут в Waze
	 */
	void createRouteOnWaze(String Lat, String Lon) {
		// Opens a navigation deep link built from the two coordinates with a navigate flag; the
		// URI scheme chooses the app.
		String uri = "waze://?ll="+Lat+", "+Lon+"&navigate=yes";
		startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
	}
	
	
	/**
	 * Строим маршрут в GoogleMaps
	 */
	void createRouteOnGoogle(String Lat, String Lon) {
		// Navigation URI with 'q=lat,lon', limited to the maps package so no chooser appears.
		Uri gmmIntentUri = Uri.parse("google.navigation:q="+Lat+","+Lon);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setPackage("com.google.android.apps.maps");
		startActivity(mapIntent);
	}
	
	
	/**
	 * Окно прогноза времени прибытия к клиенту (точка А)
	 */
	void prognozTimePointA(final String order_number) {
		// Shows the arrival-time dialog for an order once. It returns early when the screen is
		// hidden, a dialog already exists, the order row is empty, the arrival time is set (date
		// feed not '0'), or etherOrders already records an arrival for the order. Each minutes
		// choice goes to sendTimePrognoz in seconds; refuse and urgent send set_reject instead.
		// Any exception ends in Log.e, with timePointA left as already assigned.
		LogCat.v("prognozTimePointA");
		try {
			final ArrayList<String> active_order = mAdapter.getActiveOrder(order_number);
			if(!MyApp.isActivityVisible() || timePointA != null || active_order.size() == 0) return;
			
			// Окно показываем только если время подачи еще не задано
			if(mAdapter.getDateFeed(order_number).equals("0")) {
				final float duration_arrival = AppPrefs.getOrderOnspotDuration(this, order_number);
				try {
					LogCat.v("[OND] duration_arrival: "+duration_arrival);
					LogCat.v("[OND] isContainsArrivalOrder: "+AppPrefs.etherOrders.isContainsArrivalOrder(order_number));
					// A recorded arrival for the order suppresses the dialog; an exception from
					// this check is ignored and setup continues.
					if(AppPrefs.etherOrders.isContainsArrivalOrder(order_number)) return;
				} catch(Exception e) {}
				LogCat.v("getDateFeed: "+mAdapter.getDateFeed(order_number));
				
				// Assigned before the rest is built, so later ticks see a dialog and create no
				// second one, even if setup throws further down.
				timePointA = new Dialog(this);
				timePointA.requestWindowFeature(Window.FEATURE_NO_TITLE);
				timePointA.setContentView(R.layout.prognoz_time);
				timePointA.setCancelable(false);
				Button btn_refoose_order = (Button) timePointA.findViewById(R.id.btn_refoose_order);
				Button btn_furgent_order = (Button) timePointA.findViewById(R.id.btn_furgent_order);
				ListView lv_order_prognoz_time = (ListView) timePointA.findViewById(R.id.lv_order_prognoz_time);
				LinearLayout la_time_pA = (LinearLayout) timePointA.findViewById(R.id.la_time_pA);
				final Spinner spnr_time_pA = (Spinner) timePointA.findViewById(R.id.spnr_time_pA);
				timePointA.show();
				
				// Separate adapter that shows only this order inside the dialog.
				final MyAdapter timePointAdapter = new MyAdapter(this, prefSize);
				timePointAdapter.setPointsVisible(true);
				timePointAdapter.setOrderByNumber(order_number);
				lv_order_prognoz_time.setAdapter(timePointAdapter);
				
				// Обновляем заказ в окне из основного потока
				final Handler hRefresh = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if(mAdapter!=null) {
							try {
								timePointAdapter.removeAllItem();
								timePointAdapter.setOrderByNumber(order_number);
							} catch(Exception e) {
								LogCat.v(e.toString());
							}
						}
					}
				};
				// Sleeps 100 ms, then messages hRefresh, which refills the dialog's list with this
				// order on the main thread.
				Thread th = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(100);
							hRefresh.sendMessage(hRefresh.obtainMessage(0, 0, 0, 0));
						} catch(Exception e) {
							LogCat.v(e.toString());
						}
					}
				});
				th.setDaemon(true);
				th.start();
				
				AppPrefs.addItemJournal(this,"response",getString(R.string.prognoz_time_title)+": "+AppPrefs.getAddressByNumber(active_order.get(0)),"");  // Пишем в журнал
				SoundAlarm();
				
				LinearLayout la_prognoz_time_title = (LinearLayout) timePointA.findViewById(R.id.la_prognoz_time_title);
				LinearLayout la_duration = (LinearLayout) timePointA.findViewById(R.id.la_duration);
				LinearLayout la_duration_arrival = (LinearLayout) timePointA.findViewById(R.id.la_duration_arrival);
				Button btn_duration_arrival = (Button) timePointA.findViewById(R.id.btn_duration_arrival);
				TextView tv_prognoz_time_title = (TextView) timePointA.findViewById(R.id.tv_prognoz_time_title);
				btn_refoose_order.setMinLines(2);
				btn_furgent_order.setMinLines(2);
				btn_duration_arrival.setMinLines(2);
				tv_prognoz_time_title.setText(getString(R.string.prognoz_time_title));
				
				// Предупреждение о расстоянии до заказа
				if(!AppPrefs.getRefusalCauseByOrderNumber(this, order_number).equals("")) {
					// A stored refusal cause turns the title into a distance warning that shows
					// the distance in km.
					la_prognoz_time_title.setBackgroundColor(getResources().getColor(R.color.menu_btn_13));
					tv_prognoz_time_title.setTypeface(Typeface.DEFAULT_BOLD);
					tv_prognoz_time_title.setText(getString(R.string.str_attention_dist_to_order)+" "+AppPrefs.getOrderOnspotDistance(this, order_number)+" км!\n"+getString(R.string.str_attention_dist_to_order_2));
				}
				
				LogCat.v("duration_arrival: "+duration_arrival);
				// A positive route duration shows one button with its whole minutes. The cast
				// applies before the multiply, so 12.7 shows '12' and sends 720 seconds.
				if(duration_arrival > 0.0) {
					la_duration_arrival.setVisibility(View.VISIBLE);
					la_duration.setVisibility(View.GONE);
					btn_duration_arrival.setText(getString(R.string.my_order_button_duration)+"\n"+getString(R.string.my_order_button_duration2)+" "+(int)duration_arrival+" "+getString(R.string.str_time_m));
					btn_duration_arrival.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							sendTimePrognoz(order_number, String.valueOf((int)duration_arrival*60));
							timePointA.dismiss();
							AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.prognoz_time_close),"");
						}
					});
				} else {
					la_duration_arrival.setVisibility(View.GONE);
					la_duration.setVisibility(View.VISIBLE);
				}
				
				// Телефон клиента в черном списке
				if(AppPrefs.getXBan(mAdapter.getSecretPhone(order_number)).equals("1")) {
					// A flagged client phone replaces the distance warning with the upper-cased
					// black-list text on red.
					la_prognoz_time_title.setBackgroundColor(Color.rgb(255, 0, 0));
					tv_prognoz_time_title.setTypeface(Typeface.DEFAULT_BOLD);
					tv_prognoz_time_title.setText(getString(R.string.my_order_phone_black).toUpperCase());
				}
				
				// Records which order the dialog belongs to; setOrderButtonsState closes it when
				// the active order changes.
				AppPrefs.prognozTimePointA_orderNumber = order_number;
				LinearLayout la_order_prognoz_address = (LinearLayout) timePointA.findViewById(R.id.la_order_prognoz_address);
				la_order_prognoz_address.setBackgroundColor(mAdapter.getColorAdapter(mAdapter.getPos(order_number)));
				
				final Button btnTime1 = (Button) timePointA.findViewById(R.id.btn_time1);
				final Button btnTime2 = (Button) timePointA.findViewById(R.id.btn_time2);
				final Button btnTime3 = (Button) timePointA.findViewById(R.id.btn_time3);
				final Button btnTime4 = (Button) timePointA.findViewById(R.id.btn_time4);
				
				// The urgent button appears only when the order's furgent value is '1'.
				if(mAdapter.getFurgent(mAdapter.getPos(order_number)).equals("1")) {
					btn_furgent_order.setVisibility(View.VISIBLE);
				} else {
					btn_furgent_order.setVisibility(View.GONE);
				}
				
				LogCat.v("[TPR] predTime: "+active_order.get(11));
				Calendar curTime = new GregorianCalendar();
				Calendar predTime = new GregorianCalendar();
				SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH);
				try {
					// If index 11 does not parse, predTime stays at now, so the pre-order test
					// below fails and the short intervals are used.
					predTime.setTime(format.parse(active_order.get(11)));
				} catch(Exception e) {
					LogCat.v(e.toString());
				}
				LogCat.v("[TPR] curTime: "+curTime.getTimeInMillis());
				LogCat.v("[TPR] predTime: "+predTime.getTimeInMillis());
				
				// Slot 0 is the non-numeric 'other' entry; slots 1 to 5 get minute labels below.
				String[] timeItems = new String[6];
				timeItems[0] = "Другое...";
				// For cars other than the two listed types, pre-orders due in more than 20 minutes
				// (1200000 ms) get four buttons counting back in 5-minute steps from the due time:
				// due in 32 min gives 32, 27, 22 and 17 min (1920, 1620, 1320, 1020 s), and the
				// spinner is hidden. Otherwise the buttons offer 2, 5 and 8 min, the fourth is
				// hidden, and the spinner offers 10 to 30 in steps of 5.
				if(!AppPrefs.getCar_type().equals("м/а") && !AppPrefs.getCar_type().equals("груз")) {
					// Предварительный заказ более чем через 20 минут
					if(predTime.getTimeInMillis() - curTime.getTimeInMillis() > 1200000) {
						spnr_time_pA.setVisibility(View.GONE);
						btnTime4.setVisibility(View.VISIBLE);
						// Copies the first button's left icon onto the third and fourth buttons.
						btnTime3.setCompoundDrawablesWithIntrinsicBounds(btnTime1.getCompoundDrawables()[0].getCurrent(), null, null, null);
						btnTime4.setCompoundDrawablesWithIntrinsicBounds(btnTime1.getCompoundDrawables()[0].getCurrent(), null, null, null);
						// Tags hold seconds, as Long here and as Integer in the other branches;
						// the click handlers only apply String.valueOf to them, so either type
						// works.
						btnTime1.setTag(Long.valueOf((predTime.getTimeInMillis() - curTime.getTimeInMillis()) / 1000));
						btnTime1.setText(String.valueOf(((Long)btnTime1.getTag()).longValue()/60)+" мин.");
						btnTime2.setTag(Long.valueOf((predTime.getTimeInMillis() - curTime.getTimeInMillis() - 300000) / 1000));
						btnTime2.setText(String.valueOf(((Long)btnTime2.getTag()).longValue()/60)+" мин.");
						btnTime3.setTag(Long.valueOf((predTime.getTimeInMillis() - curTime.getTimeInMillis() - 600000) / 1000));
						btnTime3.setText(String.valueOf(((Long)btnTime3.getTag()).longValue()/60)+" мин.");
						btnTime4.setTag(Long.valueOf((predTime.getTimeInMillis() - curTime.getTimeInMillis() - 900000) / 1000));
						btnTime4.setText(String.valueOf(((Long)btnTime4.getTag()).longValue()/60)+" мин.");
					} else {
						int minutes = 10;
						for(int i = 1; i < 6; i++) {
							timeItems[i] = String.valueOf(minutes)+" мин";
							minutes += 5;
						}
						spnr_time_pA.setVisibility(View.VISIBLE);
						btnTime4.setVisibility(View.GONE);
						btnTime1.setTag(Integer.valueOf(120));
						btnTime1.setText(String.valueOf(((Integer)btnTime1.getTag()).intValue()/60)+" мин.");
						btnTime2.setTag(Integer.valueOf(300));
						btnTime2.setText(String.valueOf(((Integer)btnTime2.getTag()).intValue()/60)+" мин.");
						btnTime3.setTag(Integer.valueOf(480));
						btnTime3.setText(String.valueOf(((Integer)btnTime3.getTag()).intValue()/60)+" мин.");
						btnTime4.setTag(Integer.valueOf(900));
						btnTime4.setText(String.valueOf(((Integer)btnTime4.getTag()).intValue()/60)+" мин.");
					}
				} else {
					// Для микроавтобусов и грузовых - большие интервалы
					int minutes = 20;
					// The two listed vehicle types get a spinner of 20 to 60 min in steps of 10
					// and buttons of 4, 10 and 16 min; the fourth (30 min) is hidden.
					for(int i = 1; i < 6; i++) {
						timeItems[i] = String.valueOf(minutes)+" мин";
						minutes += 10;
					}
					spnr_time_pA.setVisibility(View.VISIBLE);
					btnTime4.setVisibility(View.GONE);
					btnTime1.setTag(Integer.valueOf(240));
					btnTime1.setText(String.valueOf(((Integer)btnTime1.getTag()).intValue()/60)+" мин.");
					btnTime2.setTag(Integer.valueOf(600));
					btnTime2.setText(String.valueOf(((Integer)btnTime2.getTag()).intValue()/60)+" мин.");
					btnTime3.setTag(Integer.valueOf(960));
					btnTime3.setText(String.valueOf(((Integer)btnTime3.getTag()).intValue()/60)+" мин.");
					btnTime3.setCompoundDrawablesWithIntrinsicBounds(btnTime1.getCompoundDrawables()[0].getCurrent(), null, null, null);
					btnTime4.setTag(Integer.valueOf(1800));
					btnTime4.setText(String.valueOf(((Integer)btnTime4.getTag()).intValue()/60)+" мин.");
				}
				
				ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, timeItems);
				timeAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
				spnr_time_pA.setAdapter(timeAdapter);
				timeAdapter.notifyDataSetChanged();
				// Selecting slot 0 gives the 'other' label, which is not digits, so the method
				// returns; this also makes the selection a spinner reports on setup harmless. '25
				// мин' becomes '25' and sends 1500 seconds.
				spnr_time_pA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						String minutes = spnr_time_pA.getSelectedItem().toString().replace(" мин", "");
						if(!AppPrefs.isDigit(minutes)) return;
						sendTimePrognoz(order_number, String.valueOf(Integer.parseInt(minutes)*60));
						timePointA.dismiss();
						AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.prognoz_time_close),"");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				
				// Each time button sends its tag as seconds, closes the dialog and journals the
				// close. timePointA stays set, so the dialog does not come back for this order
				// unless the send fails.
				btnTime1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendTimePrognoz(order_number, String.valueOf(btnTime1.getTag()));
						timePointA.dismiss();
						AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.prognoz_time_close),"");
					}
				});
				btnTime2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendTimePrognoz(order_number, String.valueOf(btnTime2.getTag()));
						timePointA.dismiss();
						AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.prognoz_time_close),"");
					}
				});
				btnTime3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendTimePrognoz(order_number, String.valueOf(btnTime3.getTag()));
						timePointA.dismiss();
						AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.prognoz_time_close),"");
					}
				});
				btnTime4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendTimePrognoz(order_number, String.valueOf(btnTime4.getTag()));
						timePointA.dismiss();
						AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.prognoz_time_close),"");
					}
				});
				
				// Кнопка отказа от заказа
				btn_refoose_order.setOnClickListener(new OnClickListener() {
					// Refuse asks for confirmation in a second dialog. OK closes both and posts
					// set_reject with xreason 1 when a refusal cause is stored and 0 otherwise;
					// only an 'ok' result marks the order rejected locally.
					@Override
					public void onClick(View v) {
						try {
							AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_cancel_response_order)+" "+AppPrefs.getAddressByNumber(mAdapter.getNumber(0)),"");
						} catch(Exception e) {}
						final Dialog dialogRefusal = new Dialog(MyOrder.this);
						dialogRefusal.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogRefusal.setContentView(R.layout.confirm);
						dialogRefusal.setCancelable(false);
						dialogRefusal.show();
						TextView txtConfirmTitle = (TextView) dialogRefusal.findViewById(R.id.txtConfirmTitle);
						txtConfirmTitle.setText(getString(R.string.my_order_confirm_refusal) + "?");
						txtConfirmTitle.setTextColor(Color.rgb(255, 0, 0));
						txtConfirmTitle.setTypeface(Typeface.DEFAULT_BOLD);
						TextView txt_confirm_message = (TextView) dialogRefusal.findViewById(R.id.txt_confirm_message);
						txt_confirm_message.setText(mAdapter.getOrder(0));
						txt_confirm_message.setTypeface(Typeface.DEFAULT_BOLD);
						txt_confirm_message.setTextColor(Color.rgb(255, 0, 0));
						Button btnConfirmOk = (Button) dialogRefusal.findViewById(R.id.btnConfirmOk);
						btnConfirmOk.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(timePointA!=null) {
									timePointA.dismiss();
									AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.prognoz_time_close),"");
								}
								dialogRefusal.dismiss();
								try {
									AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_cancel_response_order_2)+" "+AppPrefs.getAddressByNumber(mAdapter.getNumber(0)),"");
								} catch(Exception e) {}
								// The network call runs off the main thread; its outcome reaches
								// the user only through journal entries.
								new Thread(new Runnable() {
									public void run() {
										try {
											Map<String, String> dataToSend = new HashMap<String, String>();
											dataToSend.put("request", "set_reject");
											dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));
											dataToSend.put("xorder", order_number);
											// Причина отказа 1 если отказались из-за расстояния.
											if(AppPrefs.getRefusalCauseByOrderNumber(MyOrder.this,order_number).equals(""))
												dataToSend.put("xreason","0");
											else
												dataToSend.put("xreason","1");
											LogCat.v("[RJ] dataToSend: xorder "+dataToSend.get("xorder")+" xreason "+dataToSend.get("xreason"));
											String body = AppPrefs.getEncodedData(dataToSend);
											URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.SET_REJECT));
											HttpURLConnection connect = (HttpURLConnection) url.openConnection();
											connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
											connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
											connect.setRequestMethod("POST");
											connect.setDoOutput(true);
											OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
											wr.write(body);
											wr.flush();

											StringBuilder sb = new StringBuilder();
											BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
											String line;
											while ((line = reader.readLine()) != null) sb.append(line + "\n");
											String response = sb.toString();
											LogCat.v("response reject: " + response);

											try {
												// Coordinates are appended to the success entry only
												// when both are non-zero.
												String coord_here = "";
												if(AppPrefs.MY_LAT!=0&&AppPrefs.MY_LON!=0) coord_here=AppPrefs.MY_LAT+" "+AppPrefs.MY_LON;
												JSONObject json_result = new JSONObject(response);
												String result = json_result.getString("RESULT").toString();
												if(result.equals("ok")) {
													AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(order_number)+" "+getString(R.string.str_successfully_accepted)+" "+coord_here,"");  // Пишем в журнал
													AppPrefs.changeOrderStatus(MyOrder.this, "reject", order_number);
												} else {
													AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(order_number),"");  // Пишем в журнал
												}
											} catch (JSONException ex) {
												LogCat.v("getTariff JSON Parser Error parsing data " + ex.toString());
												AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(order_number),"");  // Пишем в журнал
											}
										} catch (Exception error) {
											LogCat.v("! ОШИБКА ОТКАЗ ОТ ЗАКАЗА");
											AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(order_number),"");  // Пишем в журнал
										}
									}
								}).start();
							}
						});
						Button btnConfirmCancel = (Button) dialogRefusal.findViewById(R.id.btnConfirmCancel);
						btnConfirmCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_cancel_response_order_3)+" "+AppPrefs.getAddressByNumber(mAdapter.getNumber(0)),"");
								} catch(Exception e) {}
								// Cancel closes only the confirmation; the arrival dialog beneath
								// stays open.
								dialogRefusal.dismiss();
								prognozTimePointA(order_number);
							}
						});
					}
				});
				
				// Кнопка срочного заказа
				btn_furgent_order.setOnClickListener(new OnClickListener() {
					// Urgent closes the dialog, calls AppPrefs.setCancel, stamps timeFurgent with
					// elapsed realtime and sends the same set_reject request as refuse, without a
					// confirmation step.
					@Override
					public void onClick(View v) {
						try {
							timePointA.dismiss();
							AppPrefs.setCancel(MyOrder.this);
							AppPrefs.timeFurgent = SystemClock.elapsedRealtime();
							AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_push_button)+" "+getString(R.string.btn_furgent_order)+" "+AppPrefs.getAddressByNumber(mAdapter.getNumber(0)),"");
							new Thread(new Runnable() {
								public void run() {
									try {
										Map<String, String> dataToSend = new HashMap<String, String>();
										dataToSend.put("request", "set_reject");
										dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));
										dataToSend.put("xorder", order_number);
										// Причина отказа 1 если отказались из-за расстояния.
										if(AppPrefs.getRefusalCauseByOrderNumber(MyOrder.this,order_number).equals(""))
											dataToSend.put("xreason","0");
										else
											dataToSend.put("xreason","1");
										LogCat.v("[RJ] dataToSend: xorder "+dataToSend.get("xorder")+" xreason "+dataToSend.get("xreason"));
										String body = AppPrefs.getEncodedData(dataToSend);
										URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.SET_REJECT));
										HttpURLConnection connect = (HttpURLConnection) url.openConnection();
										connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
										connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
										connect.setRequestMethod("POST");
										connect.setDoOutput(true);
										OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
										wr.write(body);
										wr.flush();

										StringBuilder sb = new StringBuilder();
										BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
										String line;
										while ((line = reader.readLine()) != null) sb.append(line + "\n");
										String response = sb.toString();
										LogCat.v("response reject: " + response);

										try {
											String coord_here = "";
											if(AppPrefs.MY_LAT!=0&&AppPrefs.MY_LON!=0) coord_here=AppPrefs.MY_LAT+" "+AppPrefs.MY_LON;
											JSONObject json_result = new JSONObject(response);
											String result = json_result.getString("RESULT").toString();
											if(result.equals("ok")) {
												AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(order_number)+" "+getString(R.string.str_successfully_accepted)+" "+coord_here,"");  // Пишем в журнал
												AppPrefs.changeOrderStatus(MyOrder.this, "reject", order_number);
											} else {
												AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(order_number),"");  // Пишем в журнал
											}
										} catch (JSONException ex) {
											LogCat.v("getTariff JSON Parser Error parsing data " + ex.toString());
											AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(order_number),"");  // Пишем в журнал
										}
									} catch (Exception error) {
										LogCat.v("! ОШИБКА ОТКАЗ ОТ ЗАКАЗА");
										AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(order_number),"");  // Пишем в журнал
									}
								}
							}).start();
						} catch(Exception e) {
							LogCat.v(e.toString());
						}
					}
				});
			}
		} catch(Exception e) {
			Log.e(this, e);
		}
	}
	
	
	/**
	 * Отправляем на сервер прогноз времени прибытия
	 * period - время в секундах
	 */
	boolean sendTimePrognoz(final String order_number, final String period) {
		// Posts set_feed with the period in seconds on a new thread and always returns false at
		// once; the outcome arrives later through sendTimePrognozHandler. Success clears the
		// stored refusal cause and starts a route-distance check for the order. Any failure nulls
		// timePointA, so the next tick reopens the arrival dialog.
		final Runnable success = new Runnable() {
			public void run() {
				LogCat.v("sendTimePrognoz success");
				AppPrefs.changeOrderRefusalCause(MyOrder.this, "", order_number);
				// The route check starts only now, so a "too far" cause it stores is not cleared here.
				mAdapter.setOrdersOSMDistanse(order_number);
			}
		};
		final Runnable error = new Runnable() {
			public void run() {
				LogCat.v("sendTimePrognoz error");
				timePointA = null;
			}
		};
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, String> dataToSend = new HashMap<String, String>();
					dataToSend.put("request", "set_feed");
					dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));
					dataToSend.put("xorder", order_number);
					dataToSend.put("xfeed", period);
					String body = AppPrefs.getEncodedData(dataToSend);
					URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.SET_FEED));
					HttpURLConnection connect = (HttpURLConnection) url.openConnection();
					connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
					connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
					connect.setRequestMethod("POST");
					connect.setDoOutput(true);
					OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
					wr.write(body);
					wr.flush();

					StringBuilder sb = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) sb.append(line + "\n");
					String response = sb.toString();
					LogCat.v("[MSG] response: " + response);
					try {
						String coord_here = "";
						if(AppPrefs.MY_LAT!=0&&AppPrefs.MY_LON!=0) coord_here=AppPrefs.MY_LAT+" "+AppPrefs.MY_LON;
						JSONObject json_result = new JSONObject(response);
						String result = json_result.getString("RESULT").toString();
						if(result.equals("ok")) {
							// After success it also calls sendAbonPayInfo, journals the period
							// divided by 60 and rounded to one decimal place, clears the
							// rejected-orders list and turns off regional autorespond.
							sendTimePrognozHandler.post(success);
							sendAbonPayInfo();
							AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_time_point_a)+" "+AppPrefs.getAddressByNumber(order_number)+" ("+String.valueOf(AppPrefs.round(Double.parseDouble(period)/60.0, 1))+"мин) "+coord_here,"");  // Пишем в журнал
							AppPrefs.etherOrders.clearRejectedOrders();
							AppPrefs.offRegionsAutorespond(MyOrder.this);
						} else {
							LogCat.v("sendTimePrognoz response:" + response);
							AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_time_point_a)+" "+AppPrefs.getAddressByNumber(order_number)+" "+getString(R.string.jrn_not_successfully),"");  // Пишем в журнал
							sendTimePrognozHandler.post(error);
						}
					} catch (JSONException ex) {
						LogCat.v("sendTimePrognoz " + ex.toString());
						AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_time_point_a)+" "+AppPrefs.getAddressByNumber(order_number)+" "+getString(R.string.jrn_not_successfully),"");  // Пишем в журнал
						sendTimePrognozHandler.post(error);
					}
				} catch (Exception e) {
					LogCat.v("! ОШИБКА ОТСЫЛКИ ВРЕМЕНИ ПОДАЧИ");
					AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_time_point_a)+" "+AppPrefs.getAddressByNumber(order_number)+" "+getString(R.string.jrn_not_successfully),"");  // Пишем в журнал
					sendTimePrognozHandler.post(error);
				}
			}
		}).start();
		return false;
	}
	
	
	/**
	 * Авторизация водителя на сервере
	 */
	public void doLogin() {
		// Posts do_login with the driver key on a new thread and stores fourteen reply fields
		// through AppPrefs.setLogin. A missing field or an unreadable reply goes to
		// getJSONException, which fills errorID and errorText from a 'code' field.
		new Thread(new Runnable() {
			public void run() {
				LogCat.v("[doLogin] Start");
				String response = "";
				try {
					Map<String, String> dataToSend = new HashMap<String, String>();
					dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));
					dataToSend.put("request", "do_login");
					String body = AppPrefs.getEncodedData(dataToSend);
					URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.DO_LOGIN));
					HttpURLConnection connect = (HttpURLConnection) url.openConnection();
					connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
					connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
					connect.setRequestMethod("POST");
					connect.setDoOutput(true);
					OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
					wr.write(body);
					wr.flush();

					StringBuilder sb = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
					while ((response = reader.readLine()) != null) {
						sb.append(response + "\n");
					}
					response = sb.toString();
					LogCat.v("response: " + response);
				} catch (Exception e) {
					// A network error is only logged; response then holds '' or the last line
					// read, and the parse below falls through to getJSONException.
					LogCat.v("[doLogin] Finish");
				}
				try {
					JSONObject json_result = new JSONObject(response);
					AppPrefs.setLogin(json_result.getString("PARTNER_ID").toString(),
							json_result.getString("DRIVER_ID").toString(), json_result.getString("PARTNER").toString(),
							json_result.getString("NAME").toString(), json_result.getString("FIO").toString(),
							json_result.getString("CAR").toString(), json_result.getString("CAR_TYPE").toString(),
							json_result.getString("CAR_GN").toString(), json_result.getString("CAR_ID").toString(),
							json_result.getString("CITY_ID").toString(), json_result.getString("CITY").toString(),
							json_result.getString("SHORT_TIMER").toString(), json_result.getString("REJECT_COUNT").toString(),
							json_result.getString("REJECT_TIMER").toString());
				} catch (JSONException ex) {
					getJSONException(response);
				}
				LogCat.v("[doLogin] Finish");
			}
		}).start();
	}
	
	
	/**
	 * Диалоги с клиентом
	 */
	public void showChatDialog() {
		// Если окно чата по клиентом определено и оно открыто
		if(chatDialog!=null&&chatDialog.isShowing()) return;
		
		// A new full-screen dialog is built on each call, sharing chatAdapter; the check above
		// returns early while one is showing, so ticks do not stack copies.
		chatDialog = new Dialog(this);                          // Диалоги с клиентом
		chatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		chatDialog.setContentView(R.layout.chat_list_dialog);
		chatDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
		chatDialog.show();
		ImageView btn_close_chat = (ImageView) chatDialog.findViewById(R.id.btn_close_chat);
		final ImageButton btn_send_message = (ImageButton) chatDialog.findViewById(R.id.btn_send_message);
		final ListView lv_chat_items = (ListView) chatDialog.findViewById(R.id.lv_chat_items);
		final EditText ed_chat_message = (EditText) chatDialog.findViewById(R.id.ed_chat_message);
		TextView tv_chat_list_title = (TextView) chatDialog.findViewById(R.id.tv_chat_list_title);
		// The title uses the stored text size and the number from the first list row.
		tv_chat_list_title.setTextSize(prefSize);
		tv_chat_list_title.setText("Диалог с клиентом ✆ "+mAdapter.getYnum(0));
		lv_chat_items.setAdapter(chatAdapter);
		lv_chat_items.setSelection(chatAdapter.getCount()-1);
		
		// Следим в EditView за кол-вом символов.
		ed_chat_message.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				LogCat.v("[TChanged] Editable: "+s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				LogCat.v("[TChanged] CharSequence: "+s+" start: "+start+" after: "+after+ " count: "+count);
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send icon shows whether the field is empty; the click handler below also
				// ignores empty text.
				LogCat.v("[TChanged] CharSequence: "+s+" start: "+start+" before: "+before+ " count: "+count);
				// Блокируем кнопку если поле пустое, иначе активируем.
				if(ed_chat_message.getText().length()==0)
					btn_send_message.setImageResource(R.drawable.send_message_nactive);
				else
					btn_send_message.setImageResource(R.drawable.send_message);
			}
			
		});
		
		btn_send_message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the text, clears the field and scrolls to the newest item.
				if(ed_chat_message.getText().toString().equals("")) return;
				sendChatMessage(ed_chat_message.getText().toString());
				ed_chat_message.setText("");
				// Выбираем последнюю строку в списке чата.
				lv_chat_items.setSelection(chatAdapter.getCount()-1);
			}
		});
		
		btn_close_chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chatDialog.dismiss();
			}
		});
	}
	

	/**
	 * Добавляем сообщение клиенту в чат для отправки
	 */
	public void sendChatMessage(String message) {
		// Adds the text to the shared chat order with status not_sent and a millisecond timestamp,
		// then refreshes the list; no network request starts in this method.
		final String time = String.valueOf(System.currentTimeMillis());
		AppPrefs.chatOrder.addItem("not_sent", getString(R.string.mess_sent_wait), "1", message, time);
		chatAdapter.updateAdapter();
	}
	
	
	/**
	 * Диалог выбора точки назначения
	 */
	public void showAddressPointsDialog(ArrayList<String> active_order) {
		// Lists the order's points that have non-zero coordinates, or one placeholder row, and
		// lets the driver pick a navigation app by radio button. The last choice is kept in
		// 'navi_app'. Tapping a row routes to it with the checked app, saves that choice and
		// closes the dialog; with no app checked, a tap does nothing.
		final AddressPointAdapter addressPointAdapter = new AddressPointAdapter(MyOrder.this.getBaseContext());
		SQLiteDatabase database = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase();
		// Rows whose latitude or longitude is 0 are skipped, so only located points appear.
		Cursor c = database.query("locations", new String[] { "Order_Point", "Info", "Latitude", "Longitude" }, "Order_Id = ? AND Latitude <> 0 AND Longitude <> 0", new String[] { active_order.get(0) }, null, null, null);
		if(c!=null) {
			if (c.moveToFirst()) {
				int addressColIndex = c.getColumnIndex("Info");
				int latitudeColIndex = c.getColumnIndex("Latitude");
				int longitudeColIndex = c.getColumnIndex("Longitude");
				int nameColIndex = c.getColumnIndex("Order_Point");
				do {
					addressPointAdapter.addItem(c.getString(addressColIndex), c.getString(latitudeColIndex), c.getString(longitudeColIndex), c.getInt(nameColIndex));
				} while (c.moveToNext());
			} else {
				// With no located point, a single prompt row is added with empty coordinates and
				// point 0.
				addressPointAdapter.addItem(getString(R.string.enter_address_navi), "", "", 0);
			}
		}

		final Dialog alert = new Dialog(MyOrder.this);                              // Диалог выбора точки назначения
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(R.layout.list_dialog);
		Button btn_close_nav  = (Button) alert.findViewById(R.id.btn_close_nav);
		LinearLayout la = (LinearLayout) alert.findViewById(R.id.la_list_dialog);
		ListView lv_items = (ListView) alert.findViewById(R.id.lv_items);
		TextView tv_list_title = (TextView) alert.findViewById(R.id.tv_list_title);

		ViewGroup.LayoutParams params = la.getLayoutParams();
		// Dialog width is 94% of the screen: 1080 px gives 1015 px.
		params.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.94);
		alert.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;

		tv_list_title.setText(getString(R.string.select_route_address));
		tv_list_title.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
		lv_items.setAdapter(addressPointAdapter);
		btn_close_nav.setTextSize(AppPrefs.LAYOUT_TEXT_SIZE);
		btn_close_nav.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                    // закрываем диалог
                    alert.dismiss();
             }
		});
		alert.show();
		// Получаем последнее выбранное приложение
		final SharedPreferences sim = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to the value the first radio button checks for when nothing has been saved.
		String key_navi = sim.getString("navi_app", "CityGuide");
		
		// Выбор для CityGuide
		final RadioButton rbCG = (RadioButton) alert.findViewById(R.id.rbtnCityGuide);
		rbCG.setTextSize(prefSize);
		// If the remembered app is missing, the key is moved on: for the first app it becomes a
		// value none of the later checks match, so nothing is preselected. Each button is enabled
		// here only when its package is found.
		if(key_navi.equals("CityGuide")) {
			//	Если последний выбор был CityGuide
			if(isInstallPackage("cityguide.probki.net")||isInstallPackage("net.probki.geonet")) {
				//		если программа установлена	
				rbCG.setEnabled(true);
				rbCG.setChecked(true);
			} else {
				//		иначе выбираем Яндекс.
				key_navi = "Yandex";
			}
		} else {
			//	Если последний выбор не CityGuide
			if(isInstallPackage("cityguide.probki.net")||isInstallPackage("net.probki.geonet"))
			//		если программа установлена	
			rbCG.setEnabled(true);
		}
		
		// Выбор для Waze
		final RadioButton rbYa = (RadioButton) alert.findViewById(R.id.rbtnWaze);
		rbYa.setTextSize(prefSize);
		// A missing second app sends the key on to the maps check below.
		if(key_navi.equals("Waze")) {
			//	Если последний выбор был Waze
			if(isInstallPackage("com.waze")) {
				//		если программа установлена
				rbYa.setEnabled(true);
				rbYa.setChecked(true);
			} else {
				//		иначе
				key_navi = "Google";
			}
		} else {
			//	Если последний выбор не Waze
			if(isInstallPackage("com.waze"))
			//		если программа установлена	
			rbYa.setEnabled(true);
		}
		
		// Выбор для GoogleMaps
		final RadioButton rbGo = (RadioButton) alert.findViewById(R.id.rbtnGoogle);
		rbGo.setTextSize(prefSize);
		// Last of the chain; if the maps package is missing too, no button is checked.
		if(key_navi.equals("Google")) {
			//	Если последний выбор был Google
			if(isInstallPackage("com.google.android.apps.maps")) {
				//		если программа установлена
				rbGo.setEnabled(true);
				rbGo.setChecked(true);
			}
		} else {
			//	Если последний выбор не Google
			if(isInstallPackage("com.google.android.apps.maps"))
			//		если программа установлена
			rbGo.setEnabled(true);
		}
		
		
		lv_items.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences sim = PreferenceManager.getDefaultSharedPreferences(MyOrder.this);
				// The three checks are independent, but a radio group normally has only one button
				// checked, so one route is started.
				if(rbCG.isChecked()) {
					createRouteOnCityGuide(addressPointAdapter.getLatitude(position),addressPointAdapter.getLongitude(position));
					sim.edit().putString("navi_app","CityGuide").commit();
					alert.dismiss();
				}
				if(rbYa.isChecked()) {
					createRouteOnWaze(addressPointAdapter.getLatitude(position),addressPointAdapter.getLongitude(position));
					sim.edit().putString("navi_app","Waze").commit();
					alert.dismiss();
				}
				if(rbGo.isChecked()) {
					createRouteOnGoogle(addressPointAdapter.getLatitude(position),addressPointAdapter.getLongitude(position));
					sim.edit().putString("navi_app","Google").commit();
					alert.dismiss();
				}
			}
		});
	}

	
	/**
	 * Окно: тревога! 
	 */
	public void ALARM() {
		// Confirms an SOS, then a daemon thread posts the driver key and coordinates to the danger
		// endpoint every second until a reply contains 'ok'. Coordinates come from the service's
		// last location only while GPS is enabled; otherwise '0.0' is sent. An exception outside
		// the inner try, such as an interrupt, ends the loop.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm);
		dialog.setCancelable(false);
		dialog.show();
		TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
		txtConfirmTitle.setText(R.string.alarm);
		TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
		txt_confirm_message.setText(R.string.alarm_confirm);

		txtConfirmTitle.setTextColor(Color.rgb(255, 0, 0));
		txtConfirmTitle.setTypeface(Typeface.DEFAULT_BOLD);
		txt_confirm_message.setTextColor(Color.rgb(255, 0, 0));
		txt_confirm_message.setTypeface(Typeface.DEFAULT_BOLD);

		Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
		btnConfirmOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Thread th = new Thread(new Runnable(){
					public void run() {
						try {
							String lat = "0.0";
							String longit = "0.0";
							// Повторяем сигнал тревоги, пока сервер не ответит "ok"
							while (true) {
								LogCat.v("ALARM");

								// The location is read again on every pass, so later repeats carry
								// newer coordinates.
								if (mBoundService != null && mBoundService.isGpsEnabled()) {
									longit = Double.toString(mBoundService.LastLocation.getLongitude());
									lat = Double.toString(mBoundService.LastLocation.getLatitude());
								}
								try {
									Map<String, String> dataToSend = new HashMap<String, String>();
									dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));
									dataToSend.put("xlat", lat);
									dataToSend.put("xlon", longit);

									String body = AppPrefs.getEncodedData(dataToSend);
									URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.DANGER));
									HttpURLConnection connect = (HttpURLConnection) url.openConnection();
									connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
									connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
									connect.setRequestMethod("POST");
									connect.setDoOutput(true);
									OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
									wr.write(body);
									wr.flush();

									StringBuilder sb = new StringBuilder();
									BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
									String line;
									while ((line = reader.readLine()) != null) {
										sb.append(line + "\n");
									}
									String response = sb.toString();

									LogCat.v("response: " + response);
									// Substring test, so any reply containing 'ok' anywhere stops
									// the repeats.
									if (response.indexOf("ok") != -1) return;
								} catch (Exception error) {
									LogCat.v(error.toString());
								}
								// A failed request is retried after one second; there is no retry
								// limit.
								Thread.sleep(1000);
							}
						} catch(Exception e) {
							LogCat.v(e.toString());
						}
					}
				});
				th.setDaemon(true);
				th.start();
			}
		});
		Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
		btnConfirmCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Окно: позвонить клиенту 
	 */
	private void callClient(final String client_phone) {
		// Confirms the call. OK requests CALL_PHONE if it is missing and dials 'tel:+' followed by
		// the number through the service. The permission request is asynchronous, so if it was not
		// yet granted the method returns without dialling and the driver has to tap again.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm);
		dialog.setCancelable(false);
		dialog.show();
		
		TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
		TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
		
		txtConfirmTitle.setText(getString(R.string.client_call));
		txtConfirmTitle.setTextColor(Color.rgb(255, 0, 0));
		txt_confirm_message.setText(getString(R.string.client_call_number)+" "+client_phone);

		Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
		btnConfirmOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					if(ActivityCompat.checkSelfPermission(MyOrder.this,
							Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MyOrder.this,
								new String[]{Manifest.permission.CALL_PHONE},
								1);
					}
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+"+client_phone));
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (ActivityCompat.checkSelfPermission(MyOrder.this,
							Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					// Started from the service with FLAG_ACTIVITY_NEW_TASK, which a non-activity
					// context needs; a null mBoundService throws and is only logged.
					mBoundService.startActivity(callIntent);
				}catch (Exception e) {
					LogCat.v("Call error: "+e.toString());
				}
			}
		});
		Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
		btnConfirmCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	
	/**
	 * Exit-command receiver registered in onCreate; nulled after it is unregistered in onDestroy.
	 */
	BroadcastReceiver br;
	
	/**
	 * Text size for the lists and chat; replaced from the 'pref_size' preference in
	 * setPreferences.
	 */
	public int prefSize = 24;

	
	/**
	 * Posts an empty message every 2000 ms until flagExit. The handler, created on the main thread
	 * in onCreate, does all view work: refresh the list with the current filter, set chat refresh
	 * to 3 s while the chat is open and 20 s otherwise, open the chat when new messages arrive,
	 * show unread messages and recompute the order state. One failing step skips the rest of that
	 * tick.
	 */
	private void startTickTimer() {
		LogCat.v("setOrderButtonsState ------>");
		// создаем обработчик
		
		final Handler hRefresh = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try {
					if(mAdapter!=null) {
						mAdapter.enableFilterMyСurrent();
						mAdapter.updateAdapter();
					}
					// Обновляем чат
					if(chatAdapter!=null) {
						// Если чат отображен, то обновлем сообщения чаще
						if(chatDialog!=null&&chatDialog.isShowing())
							AppPrefs.UPDATE_CHAT_TIMEOUT = 3*1000;
						else
							AppPrefs.UPDATE_CHAT_TIMEOUT = 20*1000;
						// Если обновилось отображаем чат
						if(chatAdapter.updateAdapter()) {
							// Opens the chat when the refresh reports new content; showChatDialog
							// ignores the call if it is already open.
							showChatDialog();
						}
					}
					// Обновили, значит можно проверить сообщения.
					showMessage("");
					// Runs last, after messages, so a popup dialog can appear before the arrival
					// dialog within the same tick.
					setOrderButtonsState();
				} catch(Exception e) {
					LogCat.v(e.toString());
				}
			}
		};

		Thread tickTimer = new Thread(new Runnable(){
			public void run() {
				try {
					while (!flagExit) {
						hRefresh.sendEmptyMessage(0);
						Thread.sleep(2000);
					}
				} catch(Exception e) {
					LogCat.v(e.toString());
				}
			}
		});
		tickTimer.setDaemon(true);
		tickTimer.start();
	}
	
	/**
	 * Показываем меню
	 */
	public void showMenuDialog() {
		// Builds the menu from a shared layout and hides the items this screen does not offer.
		// Order actions (route, call, late, address fix, reject) appear only with an active order;
		// call needs a 12-character phone. The taxometer item appears only while the service holds
		// an Order; SOS and the operator call are always there.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.menu_item_dlg);
		LinearLayout menuLayout = (LinearLayout) dialog.findViewById(R.id.la_btnMenu);   // основной LinearLayout в меню

		final ArrayList<String> active_order = mAdapter.getActiveOrder("");               // Активный заказ

		dialog.findViewById(R.id.btnPayCard).setVisibility(View.GONE);      // Кнопка ОПЛАТА КАРТОЙ
		
		// Если заказ активен
		if(active_order.size()>0) {

			Button btnMakeRouteOrder = (Button) dialog.findViewById(R.id.btnMakeRouteOrder); // Кнопка МАРШРУТ ЗАКАЗА
			btnMakeRouteOrder.setBackgroundColor(getResources().getColor(R.color.menu_btn_04));
			btnMakeRouteOrder.setTextColor(getResources().getColor(R.color.white));
			btnMakeRouteOrder.setVisibility(View.VISIBLE);
			btnMakeRouteOrder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
					} else {
						dialog.dismiss();
					}
					showAddressPointsDialog(active_order);
					dialog.dismiss();
				}
			});
			
			String client_phone = active_order.get(12);
			if(client_phone.length()==12) {
				Button btnCallClient = (Button) dialog.findViewById(R.id.btnCallClient);     // Кнопка ПОЗВОНИТЬ КЛИЕНТУ
				btnCallClient.setBackgroundColor(getResources().getColor(R.color.menu_btn_05));
				btnCallClient.setTextColor(getResources().getColor(R.color.white));
				btnCallClient.setVisibility(View.VISIBLE);
				btnCallClient.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
						} else {
							dialog.dismiss();
						}
						String client_phone = active_order.get(12);
						LogCat.v("Client Phone: "+client_phone);
						if(client_phone.length()==12) callClient(client_phone);
						dialog.dismiss();
					}
				});
			}
			
			// 'Late' is offered only while field 3 of the order row is empty.
			if(active_order.get(3).equals("")) {
				Button btnBelated = (Button) dialog.findViewById(R.id.btnBelated);           // Кнопка ОПОЗДАЮ
				btnBelated.setVisibility(View.VISIBLE);
				btnBelated.setBackgroundColor(getResources().getColor(R.color.menu_btn_02));
				btnBelated.setTextColor(getResources().getColor(R.color.white));
				btnBelated.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
						} else {
							dialog.dismiss();
						}
						dialog.dismiss();
						// The late, address and reject items all go through setDetails, with the
						// types 'wait', 'address' and 'reject'.
						setDetails(active_order.get(0),"wait");
					}
				});
			}

			Button btnCorrectAddress = (Button) dialog.findViewById(R.id.btnCorrectAddress); // Кнопка ИСПРАВИТЬ АДРЕС
			btnCorrectAddress.setVisibility(View.VISIBLE);
			btnCorrectAddress.setBackgroundColor(getResources().getColor(R.color.menu_btn_01));
			btnCorrectAddress.setTextColor(getResources().getColor(R.color.white));
			btnCorrectAddress.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
					} else {
						dialog.dismiss();
					}
					dialog.dismiss();
					setDetails(active_order.get(0),"address");
				}
			});
			Button btnRejectOrder = (Button) dialog.findViewById(R.id.btnRejectOrder);      // Кнопка ОТКАЗ ОТ ЗАКАЗА
			btnRejectOrder.setVisibility(View.VISIBLE);
			btnRejectOrder.setBackgroundColor(getResources().getColor(R.color.menu_btn_03));
			btnRejectOrder.setTextColor(getResources().getColor(R.color.white));
			btnRejectOrder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if((mAdapter.getCount() != 0) && (active_order != null && active_order.size() != 0)) {
					} else {
						dialog.dismiss();
					}
					dialog.dismiss();
					setDetails(active_order.get(0),"reject");
				}
			});
		}
		
		Button btnChoose = (Button) dialog.findViewById(R.id.btn_menu_settings);          // Кнопка включить/выключить автоответ нон стоп
		btnChoose.setText(getString(R.string.autorespond_non_stop_menu));
		btnChoose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				nonStopSwitch();
			}
		});
		
		
		Button btnSOS = (Button) dialog.findViewById(R.id.btnSOS);
		btnSOS.setBackgroundColor(getResources().getColor(R.color.menu_btn_06));
		btnSOS.setTextColor(getResources().getColor(R.color.white));
		// Если есть заказ в таксометре, то активируем кнопку таксометра
		Button btnTaxometer = (Button) dialog.findViewById(R.id.btnTaxometer);           // Кнопка Таксометр
		// Checked once, when the menu is built; the click handler checks again before leaving.
		if(mBoundService!=null&&mBoundService.Order!=null) {
			btnTaxometer.setVisibility(View.VISIBLE);
			btnTaxometer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					Intent intentTaximetr = new Intent();
					if(mBoundService!= null && mBoundService.Order != null ) {
						intentTaximetr.setClass(MyOrder.this, Taxometer.class);
						startActivity(intentTaximetr);
						finish();
					}
				}
			});
		} else {
			btnTaxometer.setVisibility(View.GONE);
		}
		
		Button btnCallOperator = (Button) dialog.findViewById(R.id.btnCallOperator);
		btnCallOperator.setBackgroundColor(getResources().getColor(R.color.menu_btn_07));
		btnCallOperator.setTextColor(getResources().getColor(R.color.white));
		btnCallOperator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls the operator line with the same permission handling as callClient,
				// including returning without a call while the permission is not yet granted.
				try {
					if(ActivityCompat.checkSelfPermission(MyOrder.this,
							Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MyOrder.this,
								new String[]{Manifest.permission.CALL_PHONE},
								1);
					}
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+380440000000"));
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (ActivityCompat.checkSelfPermission(MyOrder.this,
							Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					mBoundService.startActivity(callIntent);
				}catch (Exception e) {
					LogCat.v("Call error: "+e.toString());
				}
			}
		});

		
		dialog.findViewById(R.id.btnExitApp).setVisibility(View.GONE);          // Кнопка ВЫХОД
		dialog.findViewById(R.id.btnReport).setVisibility(View.GONE);           // Кнопка ОТЧЕТ
		dialog.findViewById(R.id.btnJournal).setVisibility(View.GONE);          // Кнопка ЖУРНАЛ
		dialog.findViewById(R.id.btnPayHistory).setVisibility(View.GONE);       // Кнопка ИСТОРИЯ ОПЛАТЫ
		dialog.findViewById(R.id.btnPriceTaxi).setVisibility(View.GONE);        // Кнопка ТАРИФЫ
		dialog.findViewById(R.id.btnHelpInfo).setVisibility(View.GONE);         // Кнопка ПОМОЩЬ
		dialog.findViewById(R.id.btnBigChars).setVisibility(View.GONE);         // Кнопка УВЕЛИЧЕНИЕ РАЗМЕРА ШРИФТА
		dialog.findViewById(R.id.btnSmolChars).setVisibility(View.GONE);        // Кнопка УМЕНЬШЕНИЕ РАЗМЕРА ШРИФТА
		dialog.findViewById(R.id.btnDriversMap).setVisibility(View.GONE);       // Кнопка КАРТА ВОДИТЕЛЕЙ
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		// Menu width is 94% of the screen width.
		double width = AppPrefs.DISPLAY_WIDTH;
		ViewGroup.LayoutParams params2 = menuLayout.getLayoutParams();
		params2.width = (int)(width*0.94);
		
		btnSOS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ALARM();
			}
		});
		
		dialog.show();
	}

	/**
	 * Отправляем на сервер данные водителя для абонентской оплаты
	 */
	void sendAbonPayInfo() {
		// Fire-and-forget post of the server name, driver key, driver id, name and partner id. The
		// reply is only logged, and success here means RESULT equal to upper-case 'OK'.
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, String> dataToSend = new HashMap<String, String>();
					dataToSend.put("xserver", AppPrefs.getServerName(MyOrder.this));
					dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));
					dataToSend.put("xid", AppPrefs.getDriverID());
					dataToSend.put("xsign", AppPrefs.getName());
					dataToSend.put("xpartner", AppPrefs.getPartnerID());
					String body = AppPrefs.getEncodedData(dataToSend);
					URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.SET_ABONPAY_INFO));
					HttpURLConnection connect = (HttpURLConnection) url.openConnection();
					connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
					connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
					connect.setRequestMethod("POST");
					connect.setDoOutput(true);
					OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
					wr.write(body);
					wr.flush();

					StringBuilder sb = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) sb.append(line + "\n");
					String response = sb.toString();
					LogCat.v("sendAbonPayInfo response: " + response);
					try {
						JSONObject json_result = new JSONObject(response);
						String result = json_result.getString("RESULT").toString();
						if(result.equals("OK")) {
							LogCat.v("OK sendAbonPayInfo response");
						} else {
							LogCat.v("!!!sendAbonPayInfo response");
						}
					} catch (JSONException ex) {
						LogCat.v("sendAbonPayInfo " + ex.toString());
					}
				} catch (Exception error) {
					LogCat.v(error.toString());
				}
			}
		}).start();
	}
	
	/**
	 * Отправляем уточнение по активному заказу:
	 * 1) Кнопка "Исправить адрес"             ---> "address";
	 * 2) Кнопка "Отказаться от заказа"        ---> "reject";
	 * 3) Кнопка "Опаздываю"                   ---> "wait";
	 * xorder   номер заказа
	 * xdetails тип уточнения.
	 */
	void setDetails(String xorder, String xdetails) {
		// Confirms a clarification for the order. The title follows xdetails ('address', 'reject'
		// or 'wait'); any other value keeps the layout's title. OK posts set_details with the
		// order and type on a new thread and journals the outcome; nothing changes locally.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm);
		dialog.setCancelable(false);
		dialog.show();
		TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);   // заголовок
		if(xdetails.equals("address")) {
			txtConfirmTitle.setText(getString(R.string.my_order_correct_address));
		}
		if(xdetails.equals("reject")) {
			txtConfirmTitle.setText(getString(R.string.my_order_reject_order));
			try {
				AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_cancel_response_order_4)+" "+AppPrefs.getAddressByNumber(mAdapter.getNumber(0)),"");
			} catch(Exception e) {}
		}
		if(xdetails.equals("wait")) {
			txtConfirmTitle.setText(getString(R.string.my_order_belated_order));
		}
		TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
		txt_confirm_message.setText(AppPrefs.getAddressByNumber(xorder));

		Button btnConfirmOk = (Button) dialog.findViewById(R.id.btnConfirmOk);
		btnConfirmOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_cancel_response_order_5)+" "+AppPrefs.getAddressByNumber(mAdapter.getNumber(0)),"");
				} catch(Exception e) {}
				
				// Runs after the dialog is dismissed, so the driver gets no on-screen result; only
				// the journal shows it.
				new Thread(new Runnable() {
					public void run() {
						try {
							String response = "";

							Map<String, String> dataToSend = new HashMap<String, String>();                              // Собираем данные
							dataToSend.put("request", "set_details");                                                // Тип запроса
							dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));                                              // Ключик водителя                               
							dataToSend.put("xorder", xorder);                                                        // Номер заказа
							dataToSend.put("xdetails", xdetails);                                                    // Тип уточнения

							String body = AppPrefs.getEncodedData(dataToSend);                                     // Кодируем данные
							URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.SET_DETAILS));
							HttpURLConnection connect = (HttpURLConnection) url.openConnection();
							connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
							connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
							connect.setRequestMethod("POST");
							connect.setDoOutput(true);

							OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());    // Посылаем запрос на сервер, читаем ответ.
							wr.write(body);
							wr.flush();

							StringBuilder sb = new StringBuilder();
							BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
							while ((response = reader.readLine()) != null) {
								sb.append(response + "\n");
							}
							response = sb.toString();
							LogCat.v("setDetails response: " + response);

							try {
								JSONObject json_result = new JSONObject(response);
								String result = json_result.getString("RESULT");
								if (result.equals("ok")) {
									AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.correct_address)+" "+AppPrefs.getAddressByNumber(xorder)+" "+getString(R.string.str_successfully_accepted),"");  // Пишем в журнал
								} else {
									AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.correct_address)+" "+AppPrefs.getAddressByNumber(xorder)+" "+getString(R.string.jrn_not_successfully),"");  // Пишем в журнал
								}
							} catch (JSONException ex) {
								LogCat.v(ex.toString());
								AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.correct_address)+" "+AppPrefs.getAddressByNumber(xorder)+" "+getString(R.string.jrn_not_successfully),"");  // Пишем в журнал
							}
						} catch (Exception error) {
							LogCat.v(error.toString());
						}
					}
				}).start();
			}
		});
		Button btnConfirmCancel = (Button) dialog.findViewById(R.id.btnConfirmCancel);
		btnConfirmCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_cancel_response_order_6)+" "+AppPrefs.getAddressByNumber(mAdapter.getNumber(0)),"");
				} catch(Exception e) {}
				dialog.dismiss();
			}
		});
	}


	////////////////////////////////////////////////
	// Окно отказа от заказа                      //
	// с данными, полученными с сервера           //
	////////////////////////////////////////////////
	void getRejectInfo(final String xorder) {
		// One-element arrays let the fetch thread hand values to the handler built here, since
		// captured locals must be effectively final; only text_button is read when the dialog is
		// built.
		final String[] penalty = {""};
		final String[] bonus = {""};
		final String[] queue = {""};
		final String[] text_button = {""};

		// Runs on the main thread once the information fetch succeeds, building the refusal dialog
		// from the fetched text.
		final Handler resultOk = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_push_reject_order)+" "+AppPrefs.getAddressByNumber(xorder),"");  // Пишем в журнал

				final Dialog dialogRefusal = new Dialog(MyOrder.this);
				dialogRefusal.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogRefusal.setContentView(R.layout.confirm);
				dialogRefusal.setCancelable(false);



				Window window = dialogRefusal.getWindow();
				WindowManager.LayoutParams windowParams = window.getAttributes();
				try {
					// The dialog sits at the top with no dim, so the order stays visible beneath
					// it.
					windowParams.gravity = Gravity.TOP;                               // Размещаем окно в верхней части экрана
					windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;// Не затемняем фон под окном
					window.setAttributes(windowParams);
					dialogRefusal.show();
				}catch(Exception e) {
					LogCat.v(e.toString());
				}


				final Button btnOrderConfirmCancel = (Button) dialogRefusal.findViewById(R.id.btnConfirmCancel);         ///!!!  Кнопка оставить заказ
				TextView txtConfirmTitle = (TextView) dialogRefusal.findViewById(R.id.txtConfirmTitle);            /// заголовок
				txtConfirmTitle.setText(getString(R.string.my_order_confirm_refusal) + "?");
				txtConfirmTitle.setTypeface(Typeface.DEFAULT_BOLD);
				
				TextView txt_confirm_message = (TextView) dialogRefusal.findViewById(R.id.txt_confirm_message);    ///*************/// Текст заказа
				txt_confirm_message.setText(AppPrefs.getAddressByNumber(xorder));
				
				// A non-empty server text replaces the address as the dialog message.
				if(!text_button[0].equals("")) {
					txt_confirm_message.setText(text_button[0]);
				}
				txt_confirm_message.setTextColor(Color.rgb(0xFF, 0x00, 0x00));
				txt_confirm_message.setTypeface(Typeface.DEFAULT_BOLD);

				Button btnConfirmOk = (Button) dialogRefusal.findViewById(R.id.btnConfirmOk);                // кнопка !!! отказаться !!!
				btnConfirmOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogRefusal.dismiss();

						try {
							AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.jrn_push_reject_order)+" "+AppPrefs.getAddressByNumber(xorder),"");
						} catch(Exception e) {}

						new Thread(new Runnable() {
							public void run() {
								try {
									LogCat.v("[RJ]-------REJECT-------" +
											"\nrequest set_reject" +
											"\nxorder "+xorder);


									Map<String, String> dataToSend = new HashMap<String, String>();
									dataToSend.put("request", "set_reject");
									dataToSend.put("xuuid", AppPrefs.getUUID(MyOrder.this));
									dataToSend.put("xorder", xorder);
									////////////////////////////////////////////////////////
									// Причина отказа 1 если отказались из-за расстояния. //
									////////////////////////////////////////////////////////
									if(AppPrefs.getRefusalCauseByOrderNumber(MyOrder.this,xorder).equals(""))
										dataToSend.put("xreason","0");
									else
										dataToSend.put("xreason","1");
									LogCat.v("[RJ] dataToSend: xorder "+dataToSend.get("xorder")+" xreason "+dataToSend.get("xreason"));
									String body = AppPrefs.getEncodedData(dataToSend);
									URL url = new URL(AppPrefs.toServer(MyOrder.this, AppPrefs.SET_REJECT));
									HttpURLConnection connect = (HttpURLConnection) url.openConnection();
									connect.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
									connect.setReadTimeout(AppPrefs.READ_TIMEOUT);
									connect.setRequestMethod("POST");
									connect.setDoOutput(true);
									OutputStreamWriter wr = new OutputStreamWriter(connect.getOutputStream());
									wr.write(body);
									wr.flush();

									StringBuilder sb = new StringBuilder();
									BufferedReader reader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
									String line;
									while ((line = reader.readLine()) != null) sb.append(line + "\n");
									String response = sb.toString();
									LogCat.v("[RJ] response reject: " + response);

									try {
										String coord_here = "";
										if(AppPrefs.MY_LAT!=0&&AppPrefs.MY_LON!=0) coord_here=AppPrefs.MY_LAT+" "+AppPrefs.MY_LON;
										JSONObject json_result = new JSONObject(response);
										String result = json_result.getString("RESULT").toString();
										if(result.equals("ok")) {
											AppPrefs.changeOrderStatus(MyOrder.this, "reject", xorder);
											AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(xorder)+" "+getString(R.string.str_successfully_accepted)+" "+coord_here,"");  // Пишем в журнал
										} else {
											AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(xorder),"");  // Пишем в журнал
										}

									} catch (JSONException ex) {
										LogCat.v("getTariff JSON Parser Error parsing data " + ex.toString());
										AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(xorder),"");  // Пишем в журнал
									}
								} catch (Exception error) {
									LogCat.v("! ОШИБКА ОТКАЗ ОТ ЗАКАЗА");
									AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(xorder),"");  // Пишем в журнал
								}
							}
						}).start();
					}
				});
				btnOrderConfirmCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogRefusal.dismiss();
						try {
							AppPrefs.addItemJournal(MyOrder.this,"response",getString(R.string.str_cancel_reject_order)+" "+AppPrefs.getAddressByNumber(xorder),"");
						} catch(Exception e) {}
					}
				});
				
				////////////////////////////////////////////////////////////////////
				/////////////////////// Хендлер таймера закрытия окна
				final Handler hRefreshCancel = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						try {
							// A negative count means time ran out: cancel is clicked
							// automatically, which keeps the order.
							if(msg.what<0) {
								btnOrderConfirmCancel.performClick();
							} else {
								if(dialogRefusal!=null&&btnOrderConfirmCancel!=null) {
									btnOrderConfirmCancel.setText(getString(R.string.str_close_timer) + " " + msg.what);
								}
							}
						} catch(Exception e) {
							LogCat.v(e.toString());
						}
					}
				};
				
				Thread hThread = new Thread(new Runnable(){
					public void run() {
						try {
							// Counts down from 8: each second it decrements and sends the value,
							// so the label shows 7 down to 0, and the -1 message cancels after
							// about 9 seconds. flagExit ends the loop early.
							int iCountDown = 8;
							while (!flagExit) {
								if(iCountDown < 0) break;
								Thread.sleep(1000);
								iCountDown--;
								hRefreshCancel.sendEmptyMessage(iCountDown);
							}
						} catch(Exception e) {
							LogCat.v(e.toString());
						}
					}
				});
				hThread.start();
				//////////////////////////////////////////////////////////////////////

			}
		};

		// Runs first, on a daemon thread: a GET with order, driver key, distance and reason, using
		// 3-second timeouts. The reply must contain penalty, bonus, queue and text; any failure,
		// including a missing key, is logged and no dialog appears.
		Thread threadRefFrom = new Thread(new Runnable(){
			public void run() {
				// заполняем параметры в строку
				final StringBuilder sb = new StringBuilder();
				sb.append(AppPrefs.REJECT_INFO_URL);
				sb.append("?order="+xorder);
				sb.append("&driver="+AppPrefs.getUUID(MyOrder.this));
				sb.append("&xdistance="+AppPrefs.etherOrders.getDist(xorder));
				
				// Reason is 1 when a refusal cause is stored for the order and 0 otherwise, the
				// same rule set_reject uses.
				if(AppPrefs.getRefusalCauseByOrderNumber(MyOrder.this,xorder).equals("")) {
					sb.append("&xreason=0");
					AppPrefs.addItemJournal(MyOrder.this, "response", "SET REJECT INFO: order=" + xorder + " " + "driver=" + AppPrefs.getUUID(MyOrder.this) +" xdistance="+AppPrefs.etherOrders.getDist(xorder)+ " xreason=0", "");  // Пишем в журнал
				} else {
					sb.append("&xreason=1");
					AppPrefs.addItemJournal(MyOrder.this, "response", "SET REJECT INFO: order=" + xorder + " " + "driver=" + AppPrefs.getUUID(MyOrder.this) +" xdistance="+AppPrefs.etherOrders.getDist(xorder)+ " xreason=1", "");  // Пишем в журнал
				}

				try {
					URL url = new URL(AppPrefs.toServer(MyOrder.this, sb.toString()));
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("GET");
					con.setConnectTimeout(3000);
					con.setReadTimeout(3000);
					con.connect();

					String line;
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder sbresult = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						sbresult.append(line);
						sbresult.append("\n");
					}
					String result=sbresult.toString();
					LogCat.v("[RJCT] result: "+result);
					AppPrefs.addItemJournal(MyOrder.this, "response", "GET REJECT INFO: order=" + xorder + " " + result, "");  // Пишем в журнал

					// getString throws for any of the four missing keys, so a partial reply ends
					// in the catch without a dialog.
					JSONObject json = new JSONObject(result);

					penalty[0] = json.getString("penalty");
					bonus[0] = json.getString("bonus");
					queue[0] = json.getString("queue");
					text_button[0] = json.getString("text");

					// resultOk was created on the thread that called getRejectInfo, the main
					// thread from onClick, so this message moves building the dialog back onto it.
					resultOk.sendMessage(resultOk.obtainMessage(1, 0, 0, ""));
				} catch (Exception ex) {
					LogCat.v("[RJCT] "+ex.toString());
				}
			}
		});
		threadRefFrom.setDaemon(true);
		threadRefFrom.start();
	}
}
