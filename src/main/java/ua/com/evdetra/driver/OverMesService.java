/*
 * Shows a floating, draggable overlay window with the order at the head of the shared
 * AppPrefs.ordersBuffer. onCreate builds the window, hidden, and wires its listeners. Each
 * onStartCommand starts a reader thread that polls the buffer, posts a UI refresh through a
 * Handler, waits 4 or 20 seconds and then posts removal of the head entry, so entries are shown
 * one after another. Tapping the order text broadcasts a response carrying the order id and opens
 * Main. onDestroy sets flagExit to end the reader loops, clears the buffer and removes the window.
 */
package ua.com.evdetra.driver;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.com.evdetra.driver.common.AppPrefs;

public final class OverMesService extends Service {
	private static final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
	
	/**
	 * Written by onDestroy and polled by every reader and sound loop as their stop condition.
	 */
	private boolean flagExit = false;

	private WindowManager windowManager;

	TextView messageTitle;
	TextView messageText;
	private LinearLayout la_title;

	private View.OnClickListener clickListener;

	private View.OnTouchListener touchListener;

	private View layoutView;
	private LayoutInflater inflater;
	private WindowManager.LayoutParams params;

	private Display mDisplay;
	
	/**
	 * Fields of the buffer entry currently shown, split on "<!>": index 0 is the id sent on tap, 1
	 * the text, 2 the title colour as a decimal int.
	 */
	private String[] order;

	private DisplayMetrics calculateDisplayMetrics() {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.mDisplay.getMetrics(displayMetrics);

		return displayMetrics;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		LogCat.v("### OverMesService onCreate >>>>>>>");
		
        // Android O and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows, so
        // older releases use the phone-priority type instead.
        int type = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}else{
			type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		}

		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, 
				type,
				LayoutParamFlags, 
				PixelFormat.TRANSLUCENT);

		// With BOTTOM|LEFT gravity, params.x is measured from the left edge and params.y upward
		// from the bottom edge, which the drag code depends on.
		params.gravity = Gravity.BOTTOM | Gravity.LEFT;

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		this.mDisplay = this.windowManager.getDefaultDisplay();

		inflater = LayoutInflater.from(this);
		layoutView = (View) inflater.inflate(R.layout.toast, null);

		// Kept hidden until the reader thread finds a buffered order while Main is the current
		// activity class.
		layoutView.setVisibility(View.GONE);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The text size comes from the string preference "pref_size"; a missing or non-numeric
		// value falls back to 24, and the title uses size-5 (19 by default).
		int size = 24;
		try {
			size = Integer.parseInt(sharedPref.getString("pref_size", "24"));
		} catch (Exception e) {
			LogCat.v(e.toString());
			size = 24;
		}
		try {
			windowManager.addView(layoutView, params);
		} catch (Exception e) {
			LogCat.v(e.toString());
			// If the window cannot be added, the service asks to stop itself.
			this.stopSelf();
		}

		la_title = (LinearLayout) layoutView.findViewById(R.id.la_title);

		messageTitle = (TextView) layoutView.findViewById(R.id.toast_title);
		messageTitle.setTextSize(size-5);		
		messageTitle.setText("Новый заказ (Идеальный водитель)");

		messageText = (TextView) layoutView.findViewById(R.id.toast_text);
		messageText.setTextSize(size);
		messageText.setText("Текст нового заказа тел: 023");

		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (layoutView.findViewById(R.id.toast_text) == v) {
										
					try {

						// An entry without a separator splits into one element, so only entries
						// with an id part send the broadcast.
						if(order.length>1){
							
							Intent intent = new Intent("order_response");
							intent.putExtra("id","resp_order:"+order[0].toString());
							
							sendBroadcast(intent);
							
							// Until the next refresh replaces the order array, another tap sends
							// "resp_order:-1" instead of the same id again.
							order[0]="-1";
							
						}
						
						Intent intent = new Intent();
						intent.setClass(OverMesService.this, Main.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					} catch (Exception exception) {
					}
				}

				if (layoutView.findViewById(R.id.toggle_zello) == v) {
					try {

						Intent intent = getPackageManager().getLaunchIntentForPackage("com.loudtalks");
						intent.setAction(Intent.ACTION_MAIN);
						intent.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP 
								| Intent.FLAG_ACTIVITY_SINGLE_TOP 
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						
						startActivity(intent);

					} catch (Exception exception) {
					}
				}

			}
		};

		touchListener = new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			private long downTime;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_DOWN returns true so this listener receives the rest of the gesture; the
				// click listener runs only through performClick below.
				final int action = event.getAction();

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					downTime = SystemClock.elapsedRealtime();
					initialX = params.x;
					initialY = params.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();

					return true;

				case MotionEvent.ACTION_UP:

					// A press shorter than 200 ms counts as a tap; a longer one is treated as the
					// end of a drag and snaps the window sideways.
					if ((SystemClock.elapsedRealtime() - downTime) < 200) {
						v.performClick();
					} else {
						this.updateViewLocation();
					}

					return true;

				case MotionEvent.ACTION_MOVE:
					params.x = initialX + (int) (event.getRawX() - initialTouchX);
					
					// Raw screen y grows downward while params.y grows upward from the bottom, so
					// the finger delta is subtracted; dragging down by 50 px lowers params.y by
					// 50.
					params.y = initialY 
							- (int) (event.getRawY() - initialTouchY);

					try {
						windowManager.updateViewLayout(layoutView, params);
					} catch (Exception e) {
						LogCat.v(e.toString());
					}
					return true;
				}
				return false;
			}

			private void updateViewLocation() {

				// Snaps to one side by comparing params.x with half the screen width; with a width
				// of 1080, middle is 540, x=600 becomes 1070 and x=300 becomes 10.
				int middle = calculateDisplayMetrics().widthPixels / 2;

				if (params.x >= middle) {
					params.x = (2 * middle) - 10;
				} else if (params.x <= middle) {
					params.x = 10;
				}
						
				windowManager.updateViewLayout(layoutView, params);
			}
			
		};

		messageText.setOnClickListener(clickListener);
		
		// Returning false leaves touches on the container unconsumed; dragging and tapping work
		// only on the message text.
		layoutView.setOnTouchListener(new View.OnTouchListener() {
				
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	
		messageText.setOnTouchListener(touchListener);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startReaderThread();
		// Every start command launches another reader thread.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		flagExit = true;
		AppPrefs.ordersBuffer.clear();

		try {
			windowManager.removeView(layoutView);
		} catch (Exception e) {
			LogCat.v(e.toString());
		}
	}

	@SuppressLint("InlinedApi")
	void startReaderThread(){
		
		// Created on the thread calling startReaderThread, which for onStartCommand is the main
		// thread, so posted runnables may touch the views.
		final Handler handler = new Handler();
		
		Thread ReaderThread = new Thread(new Runnable() {
			final Runnable updateTextMessage = new Runnable() {

				public void run() {
					try {
						// Shows the head entry only while AppPrefs.mClass is Main; otherwise the
						// window is hidden even if orders are waiting.
						if(AppPrefs.ordersBuffer.size()>0 && AppPrefs.mClass.equals(Main.class)){
							
							layoutView.setVisibility(View.VISIBLE);

							messageTitle.setText("Идеальный водитель - Новых заказов: "+AppPrefs.ordersBuffer.size());
							
							layoutView.setMinimumWidth(calculateDisplayMetrics().widthPixels);
							
							order = AppPrefs.ordersBuffer.get(0).split("<!>");
									
							if(order.length > 2){

								messageText.setText(order[1]);
	
								// A black colour value, e.g. "7<!>text<!>-16777216" where
								// -16777216 equals Color.rgb(0,0,0), is drawn as grey
								// (170,170,170) instead.
								if (Integer.parseInt(order[2]) == Color.rgb(0,0,0) ){
									la_title.setBackgroundColor(Color.rgb(170,170,170));
								} else {
									la_title.setBackgroundColor(Integer.parseInt(order[2]));
								}
							}
									
						}else{
							layoutView.setVisibility(View.GONE);
						}
						
					} catch (Exception e) {
						System.out.println( e.toString());
					}
				}
			};
			
			// Posted to the same Handler as the refresh, so removing the head entry runs on the
			// same thread as reading it.
			final Runnable clearBuffer = new Runnable() {

				public void run() {
					try {
						if(AppPrefs.ordersBuffer.size()>0){
							AppPrefs.ordersBuffer.remove(0);
						}
						
					} catch (Exception e) {
						System.out.println( e.toString());
					}
				}
			};
			
			public void run() {
				try {
					LogCat.v("### [OverMesService][ReaderThread] Start");
					
					while (!flagExit) {
						if(AppPrefs.ordersBuffer.size()>0){
							
							handler.post(updateTextMessage);

							// The head entry stays on screen 20 seconds when the city id equals
							// KOD_HERSON, otherwise 4 seconds, before it is removed.
							if(AppPrefs.getCityID().equals(AppPrefs.KOD_HERSON)){
								Thread.sleep(20000);
							}else{
								Thread.sleep(4000);
							}
							
							handler.post(clearBuffer); 
						}else{
							// An empty buffer is polled every 500 ms until flagExit is set.
							Thread.sleep(500);
						}
						
					}

				} catch (InterruptedException e) {
					LogCat.v("### [OverMesService][ReaderThread] Finish");
				}
				LogCat.v("### [OverMesService][ReaderThread] Finish");
			}
		});

		ReaderThread.start();
	}
	
	/**
	 * Posts soundLoop twice, 4 seconds apart, stopping early once flagExit is set; the Handler
	 * runs Sound on the calling thread.
	 */
	void startSoundThread(){
		final Handler handler = new Handler();
			
		Thread SoundThread = new Thread(new Runnable() {

			final Runnable soundLoop = new Runnable() {
				public void run() {
					try {
						
						Sound();
						
					} catch (Exception e) {
						System.out
								.println("[startSoundThread] : " + e.toString());
					}

				}
			};

			public void run() {
				try {
					System.out.println("[OverMesService][startSoundThread] Start");

					int n = 2; // 2 time

					while (n > 0 && !flagExit) {
						Thread.sleep(4000);
						handler.post(soundLoop);
						n--;
					}

				} catch (InterruptedException e) {
					System.out
							.println("[OverMesService][startSoundThread] Finish");
				}
			}
		});

		SoundThread.start();
	}

	private void Sound(){
	}
}
