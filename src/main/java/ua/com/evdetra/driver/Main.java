package ua.com.evdetra.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.ExtFloat;
import ua.com.evdetra.driver.common.Log;

/**
 * Main screen: the orders on the air with their filters, the driver's status and the main menu.
 * A tick every 2 s rebuilds the list from the ether. Screens opened from here come back by
 * starting Main again, so Main closes itself when it opens them.
 */
public class Main extends Activity implements OnClickListener {

	public static Handler mainHandler;                                         // Handler экрана, есть только пока экран на переднем плане
	public static ArrayList<String> time_block_list = new ArrayList<String>(); // Очищается при начале поездки (MyOrder)

	// Кнопки фильтров и соответствующие значения AppPrefs.LAST_ORDER_FILTER
	private static final int[] FILTER_IDS = { R.id.btn_filter_all, R.id.btn_filter_near, R.id.btn_filter_pred,
			R.id.btn_filter_my, R.id.btn_filter_custom, R.id.btn_filter_info };
	private static final String[] FILTERS = { "ORDERS_FILTER_\u0421URRENT", "ORDERS_FILTER_NEAR", "ORDERS_FILTER_PRED",
			"ORDERS_FILTER_MY", "ORDERS_FILTER_CUSTOM", "ORDERS_FILTER_INFO" };

	// Диалог автоотзыва и фильтра: флажки и пороги с ключами настроек, из которых их читает loadFilters
	private static final int[] FILTER_CHECK_IDS = { R.id.cb_dist_autoresp, R.id.cb_dist_active, R.id.cb_fratio_autoresp,
			R.id.cb_fratio_active, R.id.cb_length_autoresp, R.id.cb_length_active, R.id.cb_cost_autoresp, R.id.cb_cost_active,
			R.id.cb_avg_autoresp, R.id.cb_to_region_autoresp, R.id.cb_to_region_active, R.id.cb_home_autoresp,
			R.id.cb_region_autoresp, R.id.cb_region_active, R.id.cb_current_region, R.id.cb_miniven, R.id.cb_only_mybas };
	private static final String[] FILTER_CHECK_KEYS = { "filter_dist_autoresp", "filter_dist_active", "filter_dist_fratio_autoresp",
			"filter_dist_fratio_active", "filter_length_autoresp", "filter_length_active", "filter_cost_autoresp", "filter_cost_active",
			"filter_average_price_autoresp", "filter_dist_to_region_autoresp", "filter_dist_to_region_active", "filter_dist_to_home_autoresp",
			"filter_region_autoresp", "filter_region_active", "autoresp_current_region", "autoresp_all_miniven", "autoresp_only_mybas" };
	private static final int[] FILTER_VALUE_IDS = { R.id.et_dist, R.id.et_fratio, R.id.et_length, R.id.et_length_dist, R.id.et_cost,
			R.id.et_cost_dist, R.id.et_avg, R.id.et_avg_dist, R.id.et_to_region, R.id.et_home };
	private static final String[] FILTER_VALUE_KEYS = { "filter_dist", "filter_dist_fratio", "filter_length", "filter_length_dist",
			"filter_cost", "filter_cost_dist", "filter_average_price", "filter_average_price_dist", "filter_dist_to_region", "filter_dist_to_home" };

	/**
	 * Kept across Main instances, so each other city and the mock location are announced once.
	 */
	private static String otherCity = "";             // Город, о котором водитель уже спрошен
	private static boolean fakeGpsShown = false;      // Предупреждение о поддельном местоположении показано

	private ListView lv;                              // Список заказов в эфире
	private MyAdapter mAdapter;                       // Адаптер для списка заказов
	private View la_main_info;                        // Данные водителя (фильтр ИНФО)
	private TextView tv_main_info;
	private TextView tv_main_count;                   // Количество заказов
	private TextView tv_main_city;                    // Другой город
	private TextView tv_main_connect;                 // Статус подключения
	private TextView tv_satilites_count;              // Спутники
	private ImageView img_non_stop;                   // ImageView Non Stop
	private ImageView img_satilites;                  // ImageView Спутников
	private ColorStateList filterTextColors;          // Цвет текста невыбранного фильтра

	private boolean flagExit = false;                 // Выход из цикла обновления экрана
	private boolean scrollToEnd = true;               // Прокручивать список к последнему заказу
	private int listCount = 0;                        // Число заказов в списке на прошлом тике
	private String transAsked = "";                   // Междугородний заказ, о котором уже спросили

	public GpsTaxiService mBoundService;
	private boolean mIsBound;

	BroadcastReceiver br;

	/**
	 * Text size of the order list, read from pref_size.
	 */
	public int prefSize = 24;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LogCat.v("[G] Main-onCreate");

		setPreferences();

		// Службу GPS и эфира запускает только этот экран; местоположение она запрашивает в onStartCommand.
		if(!GpsTaxiService.isServiceStarted(getApplicationContext())) {
			startService(new Intent(this, GpsTaxiService.class));
		}
		// Плавающая кнопка приложения
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_lounch_panel", true)) {
			startService(new Intent(this, OverlayService.class));
		}
		// Окно новых заказов. Each start command adds a reader thread, so the service is restarted.
		stopService(new Intent(this, OverMesService.class));
		if(AppPrefs.showPopup) {
			startService(new Intent(this, OverMesService.class));
		}

		mAdapter = new MyAdapter(this, prefSize);
		lv = (ListView) findViewById(R.id.lv_main_orders);
		lv.setAdapter(mAdapter);
		// Нажатие на заказ - ручной отзыв
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String orderId = mAdapter.getNumber(position);
				showConfirm(getString(R.string.str_response_order), mAdapter.getOrder(position), new Runnable() {
					public void run() {
						respond(orderId);
					}
				}, null);
			}
		});

		la_main_info = findViewById(R.id.la_main_info);
		tv_main_info = (TextView) findViewById(R.id.tv_main_info);
		tv_main_count = (TextView) findViewById(R.id.tv_main_count);
		tv_main_city = (TextView) findViewById(R.id.tv_main_city);
		tv_satilites_count = (TextView) findViewById(R.id.tv_satilites_count);
		img_non_stop = (ImageView) findViewById(R.id.img_non_stop);
		img_satilites = (ImageView) findViewById(R.id.img_satilites);

		tv_main_connect = (TextView) findViewById(R.id.tv_main_connect);
		tv_main_connect.setText("on");
		tv_main_connect.setBackgroundColor(Color.rgb(0, 166, 0));

		filterTextColors = ((Button) findViewById(R.id.btn_filter_all)).getTextColors();
		for(int id : FILTER_IDS) findViewById(id).setOnClickListener(this);
		findViewById(R.id.btn_main_menu).setOnClickListener(this);
		img_non_stop.setOnClickListener(this);
		findViewById(R.id.btn_main_cafe).setOnClickListener(this);
		findViewById(R.id.btn_main_bonus).setOnClickListener(this);

		startTickTimer();

		// Команды из сервиса: выход, переход к заказу, отзыв на заказ из окна новых заказов
		br = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if(intent == null || intent.getAction() == null) return;
				String id = intent.getStringExtra("id");
				if(id.equals("exit")) {
					Intent intentStop = new Intent();
					intentStop.setClass(Main.this, StopApp.class);
					intentStop.putExtra("message", intent.getStringExtra("message"));
					startActivity(intentStop);
					finish();
				}
				if(id.equals("confirm_order")) {
					open(MyOrder.class, true);
				}
				// OverMesService marks a popup entry already sent with "-1".
				if(id.startsWith("resp_order:") && !id.equals("resp_order:-1")) {
					respond(id.substring("resp_order:".length()));
				}
			}
		};
		registerReceiver(br, new IntentFilter("order_response"), AppPrefs.ORDER_RESPONSE_PERMISSION, null);

		askClientRating();
	}

	private void setPreferences() {
		// Reads display and list preferences; Settings returns here after saving them.
		try {
			SharedPreferences sim = PreferenceManager.getDefaultSharedPreferences(this);
			// Нон-стоп сохраняют переключатели MyOrder и Taxometer, загружается он здесь.
			AppPrefs.FILTER_NON_STOP = sim.getBoolean("autoresp_non_stop", AppPrefs.FILTER_NON_STOP);
			// MyAdapter fills the popup buffer only while showPopup is set.
			AppPrefs.showPopup = sim.getBoolean("show_popup", false);

			DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
			AppPrefs.DISPLAY_WIDTH = metrics.widthPixels;

			prefSize = Integer.parseInt(sim.getString("pref_size", "24"));
			scrollToEnd = sim.getBoolean("scroll_list_to_end", true);
			loadFilters(sim);
		} catch(Exception e) {
			Log.e(this, e);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		LogCat.v("[G] Main-onDestroy");
		flagExit = true;
		if(br != null) {
			unregisterReceiver(br);
			br = null;
		}
	}

	protected void onPause() {
		super.onPause();
		LogCat.v("[G] Main-onPause");
		MyApp.activityPaused();
		// Nothing is delivered to this screen while it is paused; the tick keeps the list, the
		// sounds and the popup buffer going.
		doUnbindService();
		mainHandler = null;
	}

	protected void onResume() {
		super.onResume();
		LogCat.v("[G] Main-onResume");
		MyApp.activityResumed();

		mainHandler = new Handler() {
			@Override public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:                                   // Количество заказов в списке
						tv_main_count.setText((String) msg.obj);
						break;
					case 2:                                   // У водителя активный заказ
						if(!isFinishing()) open(MyOrder.class, true);
						break;
					case 3:                                   // Сервер принял город для заказов
						Toast.makeText(Main.this, R.string.main_city_changed, Toast.LENGTH_LONG).show();
						break;
					case 6:                                   // Сообщение о подключении/отключении к серверу
						if((Boolean) msg.obj) {
							tv_main_connect.setText("on");
							tv_main_connect.setBackgroundColor(Color.rgb(0, 166, 0));
						} else {
							tv_main_connect.setText("off");
							tv_main_connect.setBackgroundColor(Color.rgb(255, 0, 0));
						}
						break;
					case 7:                                   // Машина в другом городе
						final String city = (String) msg.obj;
						tv_main_city.setText(getString(R.string.main_other_city) + " " + city);
						tv_main_city.setVisibility(View.VISIBLE);
						if(!city.equals(otherCity)) {
							otherCity = city;
							showConfirm(getString(R.string.str_city), getString(R.string.main_other_city) + " " + city + "\n" + getString(R.string.main_other_city_confirm), new Runnable() {
								public void run() {
									AppPrefs.setCity(Main.this);
								}
							}, null);
						}
						break;
					case 8:                                   // Машина в своем городе
						otherCity = "";
						tv_main_city.setVisibility(View.GONE);
						break;
					case 9:                                   // Поддельное местоположение
						if(!fakeGpsShown) {
							fakeGpsShown = true;
							showConfirm(getString(R.string.Attention), getString(R.string.main_fake_gps), null, null)
									.findViewById(R.id.btnConfirmCancel).setVisibility(View.GONE);
						}
						break;
				}
			}
		};

		// Marks this screen as the one in front: rows responded to are highlighted and the popup shows.
		AppPrefs.mClass = Main.class;
		// MyOrder switches the shared filter to its own order; LAST_ORDER_FILTER keeps Main's.
		setFilter(AppPrefs.LAST_ORDER_FILTER);
		doBindService();
	}

	@Override
	public void onBackPressed() {
		// Вместо выхода из экрана показываем меню
		showMenuDialog();
	}

	public void onClick(View v) {
		for(int i = 0; i < FILTER_IDS.length; i++) {
			if(v.getId() == FILTER_IDS[i]) setFilter(FILTERS[i]);
		}
		switch (v.getId()) {
			case R.id.btn_filter_custom:                  // Фильтр по районам
				// On closing the driver chooses whether to auto-respond to the regions chosen.
				showRegionsDialog(R.string.main_regions_title, 0, new Runnable() {
					public void run() {
						if(Region.from_regions_list.equals("")) return;
						showConfirm(getString(R.string.main_regions_title), getString(R.string.main_regions_autoresp), new Runnable() {
							public void run() {
								setRegionsAutorespond(true);
							}
						}, new Runnable() {
							public void run() {
								setRegionsAutorespond(false);
							}
						});
					}
				});
				break;
			case R.id.btn_main_menu:
				showMenuDialog();
				break;
			case R.id.img_non_stop:
				nonStopSwitch();
				break;
			case R.id.btn_main_cafe:                      // Код столовой
				open(CafeCode.class, true);
				break;
			case R.id.btn_main_bonus:
				showAboutBonus();
				break;
		}
	}

	/**
	 * Opens a screen. Screens that come back by starting Main again close it.
	 */
	private void open(Class cls, boolean closeMain) {
		startActivity(new Intent(this, cls));
		if(closeMain) finish();
	}

	/**
	 * Switches the shared list filter by its LAST_ORDER_FILTER name; an unknown name gives the
	 * current orders.
	 */
	private void enableFilter(String filter) {
		if(filter.equals("ORDERS_FILTER_NEAR")) mAdapter.enableFilterNear();
		else if(filter.equals("ORDERS_FILTER_PRED")) mAdapter.enableFilterPred();
		else if(filter.equals("ORDERS_FILTER_MY")) mAdapter.enableFilterMyOrders();
		else if(filter.equals("ORDERS_FILTER_CUSTOM")) mAdapter.enableFilterСustom();
		else if(filter.equals("ORDERS_FILTER_INFO")) mAdapter.enableFilterInfo();
		else mAdapter.enableFilterСurrent();
	}

	private void setFilter(String filter) {
		enableFilter(filter);
		// Выделяем кнопку выбранного фильтра
		for(int i = 0; i < FILTER_IDS.length; i++) {
			Button b = (Button) findViewById(FILTER_IDS[i]);
			if(FILTERS[i].equals(AppPrefs.LAST_ORDER_FILTER)) b.setTextColor(Color.rgb(0, 166, 0));
			else b.setTextColor(filterTextColors);
		}
		// ИНФО: вместо списка показываем данные водителя
		lv.setVisibility(AppPrefs.ORDERS_FILTER_INFO ? View.GONE : View.VISIBLE);
		la_main_info.setVisibility(AppPrefs.ORDERS_FILTER_INFO ? View.VISIBLE : View.GONE);
		showInfo();
		mAdapter.updateAdapter();
	}

	private void showInfo() {
		if(!AppPrefs.ORDERS_FILTER_INFO) return;
		tv_main_info.setText(getString(R.string.main_rating) + " " + AppPrefs.getRating() + "\n"
				+ getString(R.string.main_plan) + " " + AppPrefs.getPlan() + "\n"
				+ getString(R.string.main_bonus_count) + " " + AppPrefs.getBonus_count() + "\n"
				+ getString(R.string.main_canteen) + " " + AppPrefs.getCanteen() + "\n"
				+ getString(R.string.main_canteen_d) + " " + AppPrefs.getCanteen_d() + "\n\n"
				+ AppPrefs.BONUS_STRING);
	}

	/**
	 * Ручной отзыв на заказ (xtype "0", as Ether reads it back).
	 */
	private void respond(String orderId) {
		AppPrefs.setRespond(this, orderId, "0", "", "0");
		mAdapter.setResponded(mAdapter.getPos(orderId));
	}

	/**
	 * Dialog from R.layout.confirm. Both buttons close it; onOk and onCancel may be null.
	 */
	private Dialog showConfirm(String title, String message, final Runnable onOk, final Runnable onCancel) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm);
		dialog.setCancelable(false);
		dialog.show();
		((TextView) dialog.findViewById(R.id.txtConfirmTitle)).setText(title);
		((TextView) dialog.findViewById(R.id.txt_confirm_message)).setText(message);
		dialog.findViewById(R.id.btnConfirmOk).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(onOk != null) onOk.run();
			}
		});
		dialog.findViewById(R.id.btnConfirmCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(onCancel != null) onCancel.run();
			}
		});
		return dialog;
	}

	/**
	 * После поездки: оценка клиента последнего закрытого заказа без оценки.
	 */
	private void askClientRating() {
		final ArrayList<String> order = AppPrefs.getOrderByRating(this);
		if(order.size() == 0) return;
		Dialog dialog = showConfirm(getString(R.string.main_rate_client), order.get(1), new Runnable() {
			public void run() {
				AppPrefs.sendOrderRating(Main.this, order.get(0), "5", "", order.get(24), "");
			}
		}, new Runnable() {
			public void run() {
				AppPrefs.sendOrderRating(Main.this, order.get(0), "1", "", order.get(24), "");
			}
		});
		((Button) dialog.findViewById(R.id.btnConfirmOk)).setText(R.string.main_rate_good);
		((Button) dialog.findViewById(R.id.btnConfirmCancel)).setText(R.string.main_rate_bad);
	}

	/**
	 * Междугородний заказ, переданный водителю, пока программа была свернута.
	 */
	private void askTransOrder() {
		final String orderId = AppPrefs.getTransOrder(this, "trans_respond_confirm");
		if(orderId.equals("") || orderId.equals(transAsked)) return;
		transAsked = orderId;
		showConfirm(getString(R.string.order_trans), AppPrefs.getAddressByNumber(orderId) + "\n" + getString(R.string.main_trans_confirm), new Runnable() {
			public void run() {
				respond(orderId);
			}
		}, null);
	}

	private void showAboutBonus() {
		final Handler result = new Handler();
		Thread th = new Thread(new Runnable() {
			public void run() {
				// Network call; it also stores the text in the journal.
				AppPrefs.getAboutBonusString(Main.this);
				result.post(new Runnable() {
					public void run() {
						if(isFinishing()) return;
						showConfirm(getString(R.string.main_about_bonus), AppPrefs.ABOUT_BONUS_STRING, null, null)
								.findViewById(R.id.btnConfirmCancel).setVisibility(View.GONE);
					}
				});
			}
		});
		th.setDaemon(true);
		th.start();
	}

	/**
	 * A region list by its index: 0 from-regions, 1 to-regions, 2 dist-to-regions, 3 dist-to-home.
	 */
	private static String regionsList(int list) {
		return list == 0 ? Region.from_regions_list : list == 1 ? Region.to_regions_list
				: list == 2 ? Region.dist_to_regions_list : Region.dist_to_home_list;
	}

	/**
	 * Adds the region to the list or removes it from the list, through Region, which stores it.
	 */
	private static void toggleRegion(int list, String name) {
		Region r = AppPrefs.ORDERS_REGIONS;
		boolean in = (regionsList(list) + " ").indexOf(" " + name + " ") != -1;
		if(list == 0) { if(in) r.removeFromRegionsList(name); else r.addFromRegionsList(name); }
		else if(list == 1) { if(in) r.removeToRegionsList(name); else r.addToRegionsList(name); }
		else if(list == 2) { if(in) r.removeDistToRegionsList(name); else r.addDistToRegionsList(name); }
		else if(in) r.removeDistToHomeList(name); else r.addDistToHomeList(name);
	}

	/**
	 * Tapping a region adds it to or removes it from the list; the from- and to-regions lists drive
	 * the region filter. onClose runs when the dialog is closed and may be null.
	 */
	private void showRegionsDialog(int titleId, final int list, final Runnable onClose) {
		final Dialog alert = new Dialog(this);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.setContentView(R.layout.list_dialog);
		LinearLayout la = (LinearLayout) alert.findViewById(R.id.la_list_dialog);
		la.getLayoutParams().width = (int) (AppPrefs.DISPLAY_WIDTH * 0.94);
		((TextView) alert.findViewById(R.id.tv_list_title)).setText(titleId);
		alert.findViewById(R.id.rbtnCityGuide).setVisibility(View.GONE);
		alert.findViewById(R.id.rbtnWaze).setVisibility(View.GONE);
		alert.findViewById(R.id.rbtnGoogle).setVisibility(View.GONE);

		final ListAdapter adapter = new ListAdapter(this, regionsList(list));
		for(int i = 0; i < AppPrefs.ORDERS_REGIONS.count(); i++) adapter.addItem(AppPrefs.ORDERS_REGIONS.getName(i));
		ListView lv_items = (ListView) alert.findViewById(R.id.lv_items);
		lv_items.setAdapter(adapter);
		lv_items.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ether matches the lists against region names.
				toggleRegion(list, adapter.getItemData(position));
				if(list == 0) {
					AppPrefs.FILTER_REGION_ACTIVE = !(Region.from_regions_list + Region.to_regions_list).equals("");
					PreferenceManager.getDefaultSharedPreferences(Main.this).edit().putBoolean("filter_region_active", AppPrefs.FILTER_REGION_ACTIVE).commit();
				}
				adapter.check(regionsList(list));
			}
		});
		alert.findViewById(R.id.btn_close_nav).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				if(onClose != null) onClose.run();
			}
		});
		alert.show();
	}

	/**
	 * Автоотзыв и пользовательский фильтр: each rule's flags and thresholds, the switches and the
	 * region lists the rules match. Saved in the preferences, and so in force, by Сохранить.
	 */
	private void showFiltersDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.filters_dialog);
		dialog.findViewById(R.id.la_filters).setMinimumWidth((int) (AppPrefs.DISPLAY_WIDTH * 0.94));
		final SharedPreferences sim = PreferenceManager.getDefaultSharedPreferences(this);
		for(int i = 0; i < FILTER_CHECK_IDS.length; i++) {
			((CheckBox) dialog.findViewById(FILTER_CHECK_IDS[i])).setChecked(sim.getBoolean(FILTER_CHECK_KEYS[i], false));
		}
		for(int i = 0; i < FILTER_VALUE_IDS.length; i++) {
			((EditText) dialog.findViewById(FILTER_VALUE_IDS[i])).setText(Float.toString(sim.getFloat(FILTER_VALUE_KEYS[i], 1)));
		}
		regionsButton(dialog, R.id.btn_to_regions_list, R.string.filters_to_regions, 1);
		regionsButton(dialog, R.id.btn_dist_to_regions_list, R.string.filters_dist_to_regions, 2);
		regionsButton(dialog, R.id.btn_home_list, R.string.filters_home_regions, 3);
		dialog.findViewById(R.id.btn_filters_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = sim.edit();
				for(int i = 0; i < FILTER_CHECK_IDS.length; i++) {
					editor.putBoolean(FILTER_CHECK_KEYS[i], ((CheckBox) dialog.findViewById(FILTER_CHECK_IDS[i])).isChecked());
				}
				// A field that is no number keeps its value.
				for(int i = 0; i < FILTER_VALUE_IDS.length; i++) {
					String text = ((EditText) dialog.findViewById(FILTER_VALUE_IDS[i])).getText().toString();
					editor.putFloat(FILTER_VALUE_KEYS[i], ExtFloat.TryParse(text, sim.getFloat(FILTER_VALUE_KEYS[i], 1)));
				}
				editor.commit();
				loadFilters(sim);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void regionsButton(Dialog dialog, int buttonId, final int titleId, final int list) {
		dialog.findViewById(buttonId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegionsDialog(titleId, list, null);
			}
		});
	}

	/**
	 * The rules of auto-respond and of the custom filter as the filter dialog saved them (and as
	 * AppPrefs.offAutorespond cleared them).
	 */
	private static void loadFilters(SharedPreferences sim) {
		AppPrefs.FILTER_DIST_AUTORESP = sim.getBoolean("filter_dist_autoresp", false);
		AppPrefs.FILTER_DIST_ACTIVE = sim.getBoolean("filter_dist_active", false);
		AppPrefs.FILTER_DIST = sim.getFloat("filter_dist", 1);
		AppPrefs.FILTER_DIST_FRATIO_AUTORESP = sim.getBoolean("filter_dist_fratio_autoresp", false);
		AppPrefs.FILTER_DIST_FRATIO_ACTIVE = sim.getBoolean("filter_dist_fratio_active", false);
		AppPrefs.FILTER_DIST_FRATIO = sim.getFloat("filter_dist_fratio", 1);
		AppPrefs.FILTER_LENGTH_AUTORESP = sim.getBoolean("filter_length_autoresp", false);
		AppPrefs.FILTER_LENGTH_ACTIVE = sim.getBoolean("filter_length_active", false);
		AppPrefs.FILTER_LENGTH = sim.getFloat("filter_length", 1);
		AppPrefs.FILTER_LENGTH_DIST = sim.getFloat("filter_length_dist", 1);
		AppPrefs.FILTER_COST_AUTORESP = sim.getBoolean("filter_cost_autoresp", false);
		AppPrefs.FILTER_COST_ACTIVE = sim.getBoolean("filter_cost_active", false);
		AppPrefs.FILTER_COST = sim.getFloat("filter_cost", 1);
		AppPrefs.FILTER_COST_DIST = sim.getFloat("filter_cost_dist", 1);
		AppPrefs.FILTER_AVERAGE_PRICE_AUTORESP = sim.getBoolean("filter_average_price_autoresp", false);
		AppPrefs.FILTER_AVERAGE_PRICE = sim.getFloat("filter_average_price", 1);
		AppPrefs.FILTER_AVERAGE_PRICE_DIST = sim.getFloat("filter_average_price_dist", 1);
		AppPrefs.FILTER_DIST_TO_REGION_AUTORESP = sim.getBoolean("filter_dist_to_region_autoresp", false);
		AppPrefs.FILTER_DIST_TO_REGION_ACTIVE = sim.getBoolean("filter_dist_to_region_active", false);
		AppPrefs.FILTER_DIST_TO_REGION = sim.getFloat("filter_dist_to_region", 1);
		AppPrefs.FILTER_DIST_TO_HOME_AUTORESP = sim.getBoolean("filter_dist_to_home_autoresp", false);
		AppPrefs.FILTER_DIST_TO_HOME = sim.getFloat("filter_dist_to_home", 1);
		AppPrefs.FILTER_REGION_AUTORESP = sim.getBoolean("filter_region_autoresp", false);
		AppPrefs.FILTER_REGION_ACTIVE = sim.getBoolean("filter_region_active", false);
		AppPrefs.AUTORESPOND_CURRENT_REGION = sim.getBoolean("autoresp_current_region", false);
		AppPrefs.FILTER_AUTORESPOND_ALL_MINIVEN = sim.getBoolean("autoresp_all_miniven", false);
		AppPrefs.AUTORESPOND_ONLEY_MYBAS = sim.getBoolean("autoresp_only_mybas", false);
		// A new Region (at sign-in) empties the lists; as Region does when a list is emptied, the
		// rules that are on and match an empty list are switched off (and only those, so that
		// each start of Main writes no preferences).
		if(Region.from_regions_list.equals("") && (AppPrefs.FILTER_REGION_AUTORESP || AppPrefs.FILTER_REGION_ACTIVE)) AppPrefs.ORDERS_REGIONS.clearFromRegionsList();
		if(Region.dist_to_regions_list.equals("") && (AppPrefs.FILTER_DIST_TO_REGION_AUTORESP || AppPrefs.FILTER_DIST_TO_REGION_ACTIVE)) AppPrefs.ORDERS_REGIONS.clearDistToRegionsList();
		if(Region.dist_to_home_list.equals("") && AppPrefs.FILTER_DIST_TO_HOME_AUTORESP) AppPrefs.ORDERS_REGIONS.clearDistToHomeList();
	}

	private void setRegionsAutorespond(boolean on) {
		AppPrefs.FILTER_REGION_AUTORESP = on;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("filter_region_autoresp", on).commit();
	}

	/**
	 * Asks before switching non-stop auto-respond, as MyOrder and Taxometer do.
	 */
	public void nonStopSwitch() {
		showConfirm(getString(R.string.autorespond_non_stop_menu),
				getString(AppPrefs.FILTER_NON_STOP ? R.string.autorespond_non_stop_confirm_off : R.string.autorespond_non_stop_confirm_on),
				new Runnable() {
					public void run() {
						// The stored preference and the static flag change together.
						AppPrefs.FILTER_NON_STOP = !AppPrefs.FILTER_NON_STOP;
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("autoresp_non_stop", AppPrefs.FILTER_NON_STOP).commit();
						setStatusIcons();
					}
				}, null);
	}

	private void setStatusIcons() {
		// Показываем иконку нон стоп.
		if(AppPrefs.FILTER_NON_STOP) img_non_stop.setImageResource(R.drawable.nonstop_on);
		else img_non_stop.setImageResource(R.drawable.nonstop_off);

		// Показываем иконку спутников
		if(mBoundService != null && mBoundService.isProviderEnabled()) {
			img_satilites.setImageResource(R.drawable.satilites_on);
			tv_satilites_count.setText(Integer.toString(mBoundService.getFixedSattelitesCount()));
		} else {
			img_satilites.setImageResource(R.drawable.satilites_off);
			tv_satilites_count.setText("0");
		}
	}

	/**
	 * Text size of the list: steps pref_size and rebuilds the adapter with it.
	 */
	private void setFontSize(int step) {
		prefSize += step;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_size", Integer.toString(prefSize)).commit();
		mAdapter = new MyAdapter(this, prefSize);
		lv.setAdapter(mAdapter);
		mAdapter.updateAdapter();
	}

	private void startTickTimer() {
		final Handler hRefresh = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each tick: reapply Main's filter (MyOrder shares the flags), refresh the list,
				// the icons and the info, then ask about a passed intercity order.
				try {
					enableFilter(AppPrefs.LAST_ORDER_FILTER);
					mAdapter.updateAdapter();
					if(scrollToEnd && mAdapter.getCount() > listCount) lv.setSelection(mAdapter.getCount() - 1);
					listCount = mAdapter.getCount();
					setStatusIcons();
					showInfo();
					if(mainHandler != null) askTransOrder();
				} catch(Exception e) {
					LogCat.v(e.toString());
				}
			}
		};

		Thread tickTimer = new Thread(new Runnable() {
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

	void doBindService() {
		// Устанавливаем связь с сервисом
		bindService(new Intent(this, GpsTaxiService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Связь с сервисом установлена, получаем объект сервиса.
			mBoundService = ((GpsTaxiService.LocalBinder) service).getService();
			if(mBoundService != null) mBoundService.cancelNotification();    // Отключаем уведомление
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	/**
	 * Menu entry that opens a screen.
	 */
	private void menuButton(final Dialog dialog, View button, final Class cls, final boolean closeMain) {
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				open(cls, closeMain);
			}
		});
	}

	/**
	 * Adds an entry menu_item_dlg has no button for, just above ВЫХОД.
	 */
	private void addMenuButton(Dialog dialog, int textId, Class cls, boolean closeMain) {
		menuButton(dialog, newMenuButton(dialog, textId), cls, closeMain);
	}

	private Button newMenuButton(Dialog dialog, int textId) {
		View btnExit = dialog.findViewById(R.id.btnExitApp);
		ViewGroup parent = (ViewGroup) btnExit.getParent();
		Button button = new Button(this);
		button.setText(textId);
		parent.addView(button, parent.indexOfChild(btnExit));
		return button;
	}

	/**
	 * Показываем меню
	 */
	public void showMenuDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.menu_item_dlg);
		LinearLayout menuLayout = (LinearLayout) dialog.findViewById(R.id.la_btnMenu);   // основной LinearLayout в меню

		menuButton(dialog, dialog.findViewById(R.id.btn_menu_settings), Settings.class, true);        // НАСТРОЙКИ
		menuButton(dialog, dialog.findViewById(R.id.btnReport), Report.class, true);                  // ОТЧЕТ
		menuButton(dialog, dialog.findViewById(R.id.btnJournal), Journal.class, true);                // ЖУРНАЛ
		menuButton(dialog, dialog.findViewById(R.id.btnPayHistory), OrdersActivity.class, true);      // ИСТОРИЯ ОПЛАТЫ
		menuButton(dialog, dialog.findViewById(R.id.btnPriceTaxi), TariffsListActivity.class, false); // ТАРИФЫ
		menuButton(dialog, dialog.findViewById(R.id.btnHelpInfo), Help.class, true);                  // ПОМОЩЬ
		menuButton(dialog, dialog.findViewById(R.id.btnDriversMap), DriversMap.class, true);          // КАРТА ВОДИТЕЛЕЙ
		menuButton(dialog, dialog.findViewById(R.id.btnPayCard), PayCard.class, true);                // ОПЛАТА КАРТОЙ

		// Если есть заказ в таксометре, то активируем кнопку таксометра и надбавки к заказу
		Button btnTaxometer = (Button) dialog.findViewById(R.id.btnTaxometer);
		if(mBoundService != null && mBoundService.Order != null) {
			menuButton(dialog, btnTaxometer, Taxometer.class, true);
			OrderChargesActivity.Order = mBoundService.Order;
			addMenuButton(dialog, R.string.main_menu_order_charges, OrderChargesActivity.class, false);
		} else {
			btnTaxometer.setVisibility(View.GONE);
			// A running order the taximeter does not hold is closed by hand.
			if(AppPrefs.getOrderByStatus(this, "running").size() > 0) {
				addMenuButton(dialog, R.string.main_menu_mtaxometer, MTaxometer.class, true);
			}
		}
		addMenuButton(dialog, R.string.main_menu_charges, ChargeActivity.class, false);
		addMenuButton(dialog, R.string.main_menu_poi, Poi.class, true);
		addMenuButton(dialog, R.string.main_menu_preferences, Preferences.class, false);
		newMenuButton(dialog, R.string.main_menu_filters).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showFiltersDialog();
			}
		});

		dialog.findViewById(R.id.btnBigChars).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSize(1);
			}
		});
		dialog.findViewById(R.id.btnSmolChars).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSize(-1);
			}
		});

		Button btnSOS = (Button) dialog.findViewById(R.id.btnSOS);
		btnSOS.setBackgroundColor(getResources().getColor(R.color.menu_btn_06));
		btnSOS.setTextColor(getResources().getColor(R.color.white));
		btnSOS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ALARM();
			}
		});

		Button btnCallOperator = (Button) dialog.findViewById(R.id.btnCallOperator);
		btnCallOperator.setBackgroundColor(getResources().getColor(R.color.menu_btn_07));
		btnCallOperator.setTextColor(getResources().getColor(R.color.white));
		btnCallOperator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(ActivityCompat.checkSelfPermission(Main.this,
							Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(Main.this,
								new String[]{Manifest.permission.CALL_PHONE},
								1);
						return;
					}
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+380440000000"));
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(callIntent);
				} catch (Exception e) {
					LogCat.v("Call error: " + e.toString());
				}
			}
		});

		// ВЫХОД: останавливаем службы, как StopApp
		dialog.findViewById(R.id.btnExitApp).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AppPrefs.FLAG_EXIT = true;
				stopService(new Intent(Main.this, GpsTaxiService.class));
				stopService(new Intent(Main.this, OverlayService.class));
				stopService(new Intent(Main.this, OverMesService.class));
				finish();
			}
		});

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		ViewGroup.LayoutParams params = menuLayout.getLayoutParams();
		params.width = (int) (AppPrefs.DISPLAY_WIDTH * 0.94);

		dialog.show();
	}

	/**
	 * Окно: тревога!
	 */
	public void ALARM() {
		Dialog dialog = showConfirm(getString(R.string.alarm), getString(R.string.alarm_confirm), new Runnable() {
			public void run() {
				Thread th = new Thread(new Runnable() {
					public void run() {
						try {
							String lat = "0.0";
							String longit = "0.0";
							// Повторяем сигнал тревоги, пока сервер не ответит "ok"
							while (true) {
								LogCat.v("ALARM");
								if (mBoundService != null && mBoundService.isGpsEnabled()) {
									longit = Double.toString(mBoundService.LastLocation.getLongitude());
									lat = Double.toString(mBoundService.LastLocation.getLatitude());
								}
								try {
									Map<String, String> dataToSend = new HashMap<String, String>();
									dataToSend.put("xuuid", AppPrefs.getUUID(Main.this));
									dataToSend.put("xlat", lat);
									dataToSend.put("xlon", longit);

									String body = AppPrefs.getEncodedData(dataToSend);
									URL url = new URL(AppPrefs.toServer(Main.this, AppPrefs.DANGER));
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
									if (response.indexOf("ok") != -1) return;
								} catch (Exception error) {
									LogCat.v(error.toString());
								}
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
		}, null);
		TextView txtConfirmTitle = (TextView) dialog.findViewById(R.id.txtConfirmTitle);
		TextView txt_confirm_message = (TextView) dialog.findViewById(R.id.txt_confirm_message);
		txtConfirmTitle.setTextColor(Color.rgb(255, 0, 0));
		txtConfirmTitle.setTypeface(Typeface.DEFAULT_BOLD);
		txt_confirm_message.setTextColor(Color.rgb(255, 0, 0));
		txt_confirm_message.setTypeface(Typeface.DEFAULT_BOLD);
	}
}
