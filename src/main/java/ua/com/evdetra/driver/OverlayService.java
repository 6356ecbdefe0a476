/*
 * Shows a small floating bar on the right edge of the screen with a taxi button and a second
 * toggle_zello button, both draggable. The taxi button reopens the activity class in
 * AppPrefs.mClass when MyApp reports no visible activity; the second button launches the package
 * named by AppPrefs.zello_app and is shown only if getInstallPackges finds that package installed
 * during onCreate. Both buttons share one click listener and one drag listener, so a short press
 * acts as a click and a longer one snaps the bar to a side. onDestroy removes the window.
 */
package ua.com.evdetra.driver;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import ua.com.evdetra.driver.common.AppPrefs;

public final class OverlayService extends Service{
	private WindowManager windowManager;
	
	private boolean ZELLO = false; // Признак наличия Zello
	
	private View.OnClickListener clickListener;
	
	private View.OnTouchListener touchListener;

	private static final int LayoutParamFlags =
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | 
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
	
	private View layoutView;
	private LayoutInflater inflater;
	private WindowManager.LayoutParams params;
	private Display mDisplay;

	private DisplayMetrics calculateDisplayMetrics(){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mDisplay.getMetrics(displayMetrics);
		return displayMetrics;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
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

			// With RIGHT gravity params.x is measured leftward from the right edge, which is why
			// the drag code subtracts the horizontal delta.
			params.gravity = Gravity.RIGHT;
			
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mDisplay = windowManager.getDefaultDisplay();
			
			inflater = LayoutInflater.from(this);
			layoutView = (View) inflater.inflate(R.layout.app_button, null);
			
				try{
					windowManager.addView(layoutView, params);
				} catch(Exception e){ 
					LogCat.v(e.toString());
				}
				
				// Must run before the visibility check below, because it sets ZELLO, which decides
				// whether the second button is shown.
				getInstallPackges();
				
				ImageButton taxi = (ImageButton) layoutView.findViewById(R.id.toggle_taxi);
				ImageButton zello = (ImageButton) layoutView.findViewById(R.id.toggle_zello);
				
				if(ZELLO){
					zello.setVisibility(View.VISIBLE);
				}else{
					zello.setVisibility(View.GONE);
				}
				
				
				clickListener = new View.OnClickListener() {

			    	@Override
			    	public void onClick(View v) {

			    	  if (layoutView.findViewById(R.id.toggle_taxi) == v){

				    		  // Nothing is started while an app activity is already visible, so a
				    		  // tap then has no effect.
				    		  if (!MyApp.isActivityVisible()){
		    		  
				      			try {
									Intent intent = new Intent();
									
									intent.setClass(OverlayService.this, AppPrefs.mClass);
									intent.setAction(Intent.ACTION_MAIN);
									intent.setFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP
											|Intent.FLAG_ACTIVITY_SINGLE_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK );
									startActivity(intent);
				      			} catch (Exception exception) {
				      			}
				    		  }
			    		  
			    	  }
					  
			    		   if (layoutView.findViewById(R.id.toggle_zello) == v){
		    		  
			    		      try {

									// If the package has no launch intent this returns null, and
									// the resulting exception is swallowed by the empty catch.
									Intent intent = getPackageManager().getLaunchIntentForPackage(AppPrefs.zello_app);
									intent.setAction(Intent.ACTION_MAIN);
									intent.setFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP
											|Intent.FLAG_ACTIVITY_SINGLE_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK );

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

				    	if(ZELLO){
	 			    		if(ZELLO){
	 			    			zello.setVisibility(View.VISIBLE);
	 			    		}else{
	 			    			zello.setVisibility(View.GONE);
	 			    		}
			    	}
			    		
			    	switch (event.getAction()) {
			    	    case MotionEvent.ACTION_DOWN:
			    	    	downTime = SystemClock.elapsedRealtime();
			    	    	initialX = params.x;
			    	    	initialY = params.y;
			    	        initialTouchX = event.getRawX();
			    	        initialTouchY = event.getRawY();
				    		  
			    	        return true;
			    	    case MotionEvent.ACTION_UP:
			    	    	//Обработка клика
			    	    	if((SystemClock.elapsedRealtime()-downTime) < 250){
			    	    		v.performClick();
			    	    	}else{
			    	    		updateViewLocation();
			    	    	}

			    	    	return true;
			    	    case MotionEvent.ACTION_MOVE:
 							// Dragging right by 30 px lowers params.x by 30, moving the bar right
 							// because x counts from the right edge; y counts from the top, so its
 							// delta is added.
 							params.x = initialX - (int)(event.getRawX()	- initialTouchX);
			    	        params.y = initialY	+ (int)(event.getRawY()	- initialTouchY);
				    	        windowManager.updateViewLayout(layoutView, params);
			    	        return true;
			    	}
			    	return false;
			    }
		    	
		    	private void updateViewLocation(){
		       		// With a width of 720, middle is 360, so x=400 becomes 710 and x=100 becomes
		       		// 10, measured from the right edge.
		       		int middle = calculateDisplayMetrics().widthPixels/2;

		    		if(params.x >= middle){
			    		params.x = (2*middle) - 10;
		    		}else if (params.x <= middle){  
			    		params.x = 10;
	    			}
		    		
		    		windowManager.updateViewLayout(layoutView, params);
		    	}
			};
					
			taxi.setOnClickListener(clickListener);	
			
		// Returning false leaves touches on the container unconsumed; only the two buttons react
		// to taps and drags.
		layoutView.setOnTouchListener(new View.OnTouchListener() {
				
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
			
		taxi.setOnTouchListener(touchListener);
		
		zello.setOnClickListener(clickListener);
		layoutView.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	
		zello.setOnTouchListener(touchListener);
			
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			windowManager.removeView(layoutView);
		} catch (Exception e) {
			LogCat.v(e.toString());
		}
	}

	private boolean getInstallPackges(){
  			
  			try {
  				
  				// ZELLO only becomes true here; the method returns false only when the package
  				// check throws.
  				if(AppPrefs.isInstallPackage(getApplicationContext(), AppPrefs.zello_app)){
 	    	    	ZELLO = true;
  				}
  				
  				return true;
  			} catch (Exception e) {
  				System.out.println("[Main][getInstallPackges] Ex-Finish");
  			}
  			
  		return false;	
  	}
	  
	  
}
