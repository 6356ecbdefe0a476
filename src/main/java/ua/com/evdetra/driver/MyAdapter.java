/*
 * Keeps the driver's order list as dozens of parallel lists, one entry per row at the same index,
 * and feeds them to a list view: getView draws a row from the entries at its position, and
 * getOrder, getOrderNotOptions and getOrderOptions compose the same fields into text.
 * updateAdapter refills the lists from a snapshot taken from AppPrefs.etherOrders. With the near
 * or custom filter it rebuilds them sorted by distance, with the pre-order filter sorted by
 * pre-order time, and otherwise it drops vanished orders, moves updated ones to the end and
 * appends new ones. addOrder, removeItem and removeAllItem add or drop an entry in every list
 * together, so positions stay aligned. Distances are computed on worker threads and delivered
 * through Handlers created on the calling thread; a road distance from the OSRM route service can
 * open setRejectOrder, which posts a refusal to the server.
 */
package ua.com.evdetra.driver;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Log;

/**
 * Row data is stored column-wise: the value for row n of each field sits at index n of that
 * field's list, and getCount reads the size of mData, so every list must keep the same length as
 * mData.
 */
public class MyAdapter extends BaseAdapter {

    // Font
    private int font = 17;

	/**
	 * Day theme switch read from the "option_day" preference in the constructor; getView and
	 * getColorAdapter pick the light palette when it is true and the dark one otherwise.
	 */
	public boolean optDay = false;
	/**
	 * Set by updateAdapter when an added order lies closer than nearKm; Sound reads it to choose
	 * the near-order sound and then clears it.
	 */
	private boolean isNear = false;
	/**
	 * Set by updateAdapter when at least one order was added or is fresh; Sound plays only while
	 * it is true and clears it first, so one refresh gives at most one sound.
	 */
	private boolean isAdded = false;
	/**
	 * Radius in km under which an order counts as near: it bolds rows in getView and sets isNear
	 * in updateAdapter. The constructor overwrites the 2.0 default from the "near_km" preference.
	 */
	private double nearKm = 2.0;
	/**
	 * Context used for inflating, string and color resources, the database helper, the preference
	 * store and the refusal dialog.
	 */
	Context ctx;	
    LayoutInflater lInflater;    
    public boolean SCROLL_STATE  = false;
	
	/**
	 * Driver position at the last bulk distance refresh in setOrdersDistanse. It starts at 0,0, so
	 * the first call with a real fix is always far enough away to pass the 50 m check.
	 */
	private double last_lat = 0;
	private double last_lon = 0;
    
	/**
	 * When false, getView hides the intermediate route stops and shows only a counter icon;
	 * setPointsVisible switches it.
	 */
	private boolean pointsVisible = false;
	
    /**
     * One empty-string placeholder per row; getCount and getItem use it, so it sets the row count
     * the list view sees.
     */
    private ArrayList<String> mData = new ArrayList<String>();
    /**
     * Order numbers. Lookups by number (getPos, getSecretPhone, the distance Handlers) go through
     * indexOf here and take the first match.
     */
    ArrayList<String> id = new ArrayList<String>(); 
    /**
     * Owner of the order; getOrder and setOrder compare it with AppPrefs.getDriverID() to treat
     * the driver's own orders differently.
     */
    private ArrayList<String> owned = new ArrayList<String>();
    /**
     * addOrder always stores "0" here; isUpdated scans for that value.
     */
    private ArrayList<String> fresh = new ArrayList<String>();
    private ArrayList<String> source = new ArrayList<String>();
    private ArrayList<String> date_pred = new ArrayList<String>();
    private ArrayList<String> date_open = new ArrayList<String>();
    private ArrayList<String> date_assigned = new ArrayList<String>();
    private ArrayList<String> trans = new ArrayList<String>();
    private ArrayList<String> notify = new ArrayList<String>();     
	private ArrayList<String> options = new ArrayList<String>();
	/**
	 * Price label; getColorAdapter paints the row orange for the values "(эконом)", "(лайт)" and
	 * "економ".
	 */
	private ArrayList<String> price = new ArrayList<String>();
	private ArrayList<String> tariff = new ArrayList<String>();
	private ArrayList<String> horin = new ArrayList<String>();
	private ArrayList<String> conditioner = new ArrayList<String>();
	private ArrayList<String> price_static_enabled = new ArrayList<String>();
	private ArrayList<String> did = new ArrayList<String>();
	/**
	 * Order cost in hundredths of the currency unit; getOrder and getView divide it by 100 for
	 * display.
	 */
	private ArrayList<String> cost = new ArrayList<String>();
	private ArrayList<String> discount = new ArrayList<String>();	
	private ArrayList<String> fdiscount_driver = new ArrayList<String>();
	private ArrayList<String> fromacc = new ArrayList<String>();	
	private ArrayList<String> fratio = new ArrayList<String>();
	/**
	 * Trip length in metres as a string; "" or "0" means none, and the text builders divide it by
	 * 1000 for km.
	 */
	private ArrayList<String> distance = new ArrayList<String>();	
	/**
	 * Call-back state; "done" and "fail" pick different labels in the text builders and different
	 * journal entries in setOrder.
	 */
	private ArrayList<String> redial = new ArrayList<String>();
	private ArrayList<String> bonus_long = new ArrayList<String>();
	private ArrayList<String> bonus_far = new ArrayList<String>();	
	private ArrayList<String> furgent = new ArrayList<String>();
	private ArrayList<String> furgent_price = new ArrayList<String>();		
	private ArrayList<String> point_a = new ArrayList<String>();
	private ArrayList<String> point_b = new ArrayList<String>();
	private ArrayList<String> client = new ArrayList<String>();
	private ArrayList<String> car = new ArrayList<String>();	
	private ArrayList<String> count_exec = new ArrayList<String>();
	private ArrayList<String> phone = new ArrayList<String>();
	private ArrayList<String> phone_secret = new ArrayList<String>();	
	private ArrayList<String> note = new ArrayList<String>();
	/**
	 * Coordinates as "lat,lon" pairs separated by ";", the first pair being the pickup point and
	 * the last the final stop; getYlat, getYlon and the route button in getView split it.
	 */
	private ArrayList<String> locations = new ArrayList<String>();
	private ArrayList<String> addr = new ArrayList<String>();
	private ArrayList<String> extension = new ArrayList<String>();
	/**
	 * Destinations separated by ";"; the last entry is the final stop (getAddressTo) and the
	 * earlier ones are intermediate stops (getAddressDest).
	 */
	private ArrayList<String> dest = new ArrayList<String>();
	/**
	 * Regions separated by ";"; entry 0 belongs to the pickup point and entry i to destination
	 * i-1, which is how getAddressDest pairs them.
	 */
	private ArrayList<String> region = new ArrayList<String>();	
    /**
     * Either "" or "+" after setResponded; the value is prefixed to the row text, so it also
     * shifts the span offsets computed in getView.
     */
    private ArrayList<String> responded = new ArrayList<String>();
    /**
     * Empty when a row is added and changed only through setStatus; setOrder leaves it alone.
     */
    private ArrayList<String> status = new ArrayList<String>();
    /**
     * Straight-line distance from the driver in km with one decimal. Checks throughout the class
     * treat values not above -1 as unknown.
     */
    ArrayList<Double> dist = new ArrayList<Double>();
    /**
     * Always true when a row is added; it is only printed by getItem.
     */
    private ArrayList<Boolean> visible = new ArrayList<Boolean>();
    private ArrayList<String> date_feed = new ArrayList<String>();
    private ArrayList<String> phone_rating = new ArrayList<String>();
    private ArrayList<String> phone_invalid = new ArrayList<String>();
    private ArrayList<String> discont_buttons = new ArrayList<String>();

    /**
     * Reads the day theme and the near radius from the default preferences. "near_km" is parsed
     * with Double.parseDouble, so a stored value that is not a number makes the constructor throw.
     */
    public MyAdapter(Context context, int font) {
        ctx = context;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.font = font;
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        optDay = mPrefs.getBoolean("option_day", false);
        nearKm = Double.parseDouble(mPrefs.getString("near_km", "2.0"));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Logs every field of the row and returns the placeholder from mData, which is always "".
     * Exceptions from a list shorter than mData are logged and swallowed, but the final mData.get
     * still throws for a position outside the list.
     */
    @Override
    public Object getItem(int position) {    
    	try{
    	  if(mData.size() > 0){
    		LogCat.v("\n[SOC]**************** ORDER LINE ****************" 
          +"\n              номер заказа: "       +id.get(position)
          +"\n0 новый заказ 1 свой заказ: "  +owned.get(position)
          +"\n0 новый заказ 1 стар заказ: "       +fresh.get(position)
          +"\n           источник заказа: "      +source.get(position)         
          +"\n     дата предварительного: "  +date_pred.get(position)      
          +"\n     дата видимости заказа: "  +date_open.get(position)
          +"\n    дата назначения заказа: "  +date_assigned.get(position)
          +"\n   город для междугородних: "  +trans.get(position)
          +"\n               уведомление: "           +notify.get(position)
          +"\n                     опции: "                 +options.get(position)
          +"\n          индекс цены 0..n: "    +price.get(position)
          +"\n                     тариф: "  +tariff.get(position)
          +"\n          хорошая иномарка: " +horin.get(position)
          +"\n               кондиционер: " +conditioner.get(position)
          +"\n включена оплата за районы: " +price_static_enabled.get(position)
          +"\n           просят позывной: "       +did.get(position)
          +"\n               сумма итого: "            +cost.get(position)
          +"\n              сумма скидки: "           +discount.get(position)
          +"\n             сумма доплаты: "            +fdiscount_driver.get(position)
          +"\n    сумма со счёта клиента: "     +fromacc.get(position)  
          +"\n        коэффициент тарифа: "     +fratio.get(position)                
          +"\n        дистанция в метрах: " +distance.get(position)
          +"\n  состояние дозвона 0 || 1: "  +redial.get(position)
          +"\n   состояние долгий 0 || 1: " +bonus_long.get(position)
          +"\n  состояние дальний 0 || 1: " +bonus_far.get(position)
          +"\n  состояние срочный 0 || 1: " +furgent.get(position)
          +"\n дата на месте 0 || 123132: " +point_a.get(position)
          +"\n дата работаю 0 || 1231323: " +point_b.get(position)
          +"\n  безналичный клиент || '': "          +client.get(position)
          +"\n                  тип авто: "                +car.get(position)
          +"\n  кол-во заказов у клиента: "    +count_exec.get(position)
          +"\n           рейтинг клиента: "    +phone_rating.get(position)
          +"\n                    ложных: "    +phone_invalid.get(position)
          +"\n             кнопки скидки: "    +discont_buttons.get(position)
          +"\n                   телефон: "    +phone.get(position)
          +"\n            телефон секрет: "    +phone_secret.get(position)
          +"\n                примечание: " +note.get(position)
          +"\n                координаты: " +locations.get(position)
          +"\n              адрес заказа: " +addr.get(position)
          +"\n         номер дома заказа: " +extension.get(position)
          +"\n           адреса доставки: " +dest.get(position)
          +"\n                   регионы: " +region.get(position)         
          +"\n         отметка об отзыве: " +responded.get(position)
          +"\n      дата закрытия заказа: " +status.get(position)
          +"\n             расстояние до: " +String.valueOf(dist.get(position))
          +"\n        видимость элемента: " +String.valueOf(visible.get(position))
          +"\n**************** count: "+getCount()+" ****************");
    	  }    	  
    	} catch(Exception e){
    		LogCat.v("!!!!!"+e.toString());
    	}             
        return mData.get(position);
    }

    /**
     * Region of the pickup point: the first ";"-separated entry. Splitting "" yields one empty
     * entry, so a row without regions returns "".
     */
    public String getFromRegion(int x){
    	String [] ydest = region.get(x).split(";");
		if(ydest.length > 0){
		   return ydest[0];	
		} else {
		   return "";			
		}    	
    }

    /**
     * Region of the final stop: the last ";"-separated entry, but only when there are at least
     * two, so a lone "Center" gives "" and "Center;Airport" gives "Airport".
     */
    public String getToRegion(int x){
    	String [] ydest = region.get(x).split(";");
		if(ydest.length > 1){
		   return ydest[ydest.length-1];	
		} else {
		   return "";			
		}    	
    }    
    
    /**
     * Returns intermediate stop i (1-based) with its region in brackets. Stop i is ydest[i-1] and
     * exists only when a later destination follows it, so the final stop never comes back here.
     * For dest "A;B;C" and region "R0;R1;R2;R3", i=1 gives "A (R1)", i=2 gives "B (R2)" and i=3
     * gives "".
     */
    public String getAddressDest(int x, int i){
    	String [] ydest = dest.get(x).split(";");
    	String [] yregion = region.get(x).split(";");
    	if(ydest.length > i){
    	  if(yregion.length > i){
    	    return ydest[i-1] + " (" + yregion[i] + ")";	
    	  } else {
    		return ydest[i-1];	  
    	  }
    	} else {
    	  return "";
    	}
    }
    
    /**
     * Final destination, the last ";"-separated entry; a single address without separators is
     * returned whole and "" stays "".
     */
    public String getAddressTo(int x){
    	String [] ydest = dest.get(x).split(";");
    	if(ydest.length > 0){
    	  return ydest[ydest.length-1];	
    	} else {
    	  return "";			
    	}    	
    }    
    
    // Запись события в журнал
    private void addItemJournal(String ivent, String content){
      // Writes one row to the local "journal" table inside its own transaction; any failure is
      // logged and nothing is inserted, since setTransactionSuccessful is skipped.
      LogCat.v("[MSG] content: "+content);
      SQLiteDatabase database = null;
      try {
        database = DbHelper.getInstance(ctx).getWritableDatabase();
        database.beginTransaction();
        ContentValues values = new ContentValues();
        // The timestamp is the device clock shifted by AppPrefs.getTimeCorrect() seconds: a
        // correction of 120 stamps the entry two minutes later than the phone clock.
        values.put("time", new SimpleDateFormat("yyyy.MM.dd HH:mm").format(Long.valueOf(System.currentTimeMillis()+AppPrefs.getTimeCorrect()*1000L)));
        values.put("ivent", ivent);
        values.put("content", content);
        values.put("notify", Integer.valueOf(0));
        values.put("status", Integer.valueOf(0));
        database.insertOrThrow("journal", null, values);
        database.setTransactionSuccessful();
      } catch(Exception e){
        Log.e(MyApp.getContext(), e);
      } finally {
        // endTransaction runs in finally even after an exception, committing only when
        // setTransactionSuccessful was reached; the null check covers failures in
        // getWritableDatabase.
        if(database != null){
          database.endTransaction();
        }
      }
    }
    
    /**
     * Empties every parallel list and then notifies the list and the main screen of the new count
     * (0). updateAdapter calls it before a sorted rebuild.
     */
    public void removeAllItem(){    
      try {	
    	mData.clear();
    	id.clear();
    	owned.clear();
    	fresh.clear();
    	source.clear();
    	date_pred.clear();
    	date_open.clear();   
    	date_assigned.clear();
    	trans.clear();
    	notify.clear();
    	options.clear();
        price.clear();
        tariff.clear();
        horin.clear();
        conditioner.clear();
        price_static_enabled.clear();
    	did.clear();
    	cost.clear();
    	discount.clear();
    	fdiscount_driver.clear();
    	fromacc.clear();    	
    	fratio.clear();
    	distance.clear(); 
    	redial.clear();
    	bonus_long.clear();
    	bonus_far.clear();
    	furgent.clear();    	
    	furgent_price.clear();    	
    	point_a.clear();
    	point_b.clear();
    	client.clear(); 
        car.clear();
        count_exec.clear();
    	phone.clear();
    	phone_secret.clear();
    	note.clear();
        locations.clear();
        addr.clear();
        extension.clear();
        dest.clear();
        region.clear();  
        responded.clear();
        status.clear();
        dist.clear();
        visible.clear();
        date_feed.clear();
        phone_rating.clear();
        phone_invalid.clear();
        discont_buttons.clear();
        // Notifying inside the try means that if a clear fails, the list view is not told about
        // the change.
        notifySetChanged();
      }
      catch(Exception e){
  	    LogCat.v(e.toString());
  	  }	
    }

    /**
     * Drops row x from every list so positions stay aligned. An out-of-range x throws on the first
     * list, so nothing is removed; notifySetChanged runs either way because it sits after the
     * catch.
     */
    public void removeItem(int x){
      try {	
    	mData.remove(x);
    	id.remove(x);
    	owned.remove(x);
    	fresh.remove(x);
    	source.remove(x);
    	date_pred.remove(x);
    	date_open.remove(x);   
    	date_assigned.remove(x);
    	trans.remove(x);
    	notify.remove(x);
    	options.remove(x);
        price.remove(x);
        tariff.remove(x);
        horin.remove(x);
        conditioner.remove(x);
        price_static_enabled.remove(x);
    	did.remove(x);
    	cost.remove(x);
    	discount.remove(x);
    	fdiscount_driver.remove(x);
    	fromacc.remove(x);    	
    	fratio.remove(x);
    	distance.remove(x); 
    	redial.remove(x);
    	bonus_long.remove(x);
    	bonus_far.remove(x);
    	furgent.remove(x);    	
    	furgent_price.remove(x);    	
    	point_a.remove(x);
    	point_b.remove(x);
    	client.remove(x); 
        car.remove(x);
        count_exec.remove(x);
    	phone.remove(x);
    	phone_secret.remove(x);    	
    	note.remove(x);
        locations.remove(x);
        addr.remove(x);
        extension.remove(x);
        dest.remove(x);
        region.remove(x);  
        responded.remove(x);
        status.remove(x);
        dist.remove(x);
        visible.remove(x);
        date_feed.remove(x);
        phone_rating.remove(x);
        phone_invalid.remove(x);
        discont_buttons.remove(x);
      }
      catch(Exception e){
  	    LogCat.v(e.toString());
  	  }	  
      notifySetChanged();
    }    
    
    /**
     * Picks the color used for a popup entry: red when the note contains "ВОДИТЕЛЬ В БЕДЕ", green
     * for bonus or pre-order rows, blue for cashless clients, orange for the economy price labels,
     * else the theme's plain color. The checks run in that order, so the first match wins.
     */
    public int getColorAdapter(int x){
    	// A note containing "ВОДИТЕЛЬ В БЕДЕ" overrides every other state; getView uses the same
    	// text to paint the row background red.
    	if(note.get(x).indexOf("ВОДИТЕЛЬ В БЕДЕ") != -1)return Color.rgb(255, 0, 0); 
    	else if( !getYbonus_que(x).equals("0") || !getYpred(x).equals("0") || (!getYbonus_far(x).equals("0") && AppPrefs.getHorin().equals("1")) || (!getYbonus_far(x).equals("0") && getYdist(x) > 2.0 && getYdist(x)>-1) ){return Color.rgb(116,243,109);   	
    	} else if( !(getYclient(x).equals("") || getYclient(x).equals("0")) ){
    	  return Color.rgb(0,163,240);
    	} else if( getYprice(x).equals("(эконом)") || getYprice(x).equals("(лайт)") || getYprice(x).equals("економ") ){
    	  return Color.rgb(255, 128, 0);
    	} else {
    	  // No special state: white in the day theme, black at night.
    	  if(optDay){
    	     return Color.rgb(255,255,255);	
    	  } else {
    		 return Color.rgb(0,0,0);  
    	  }
    	}
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }
    
    public String getYnum(int x){
    	return phone.get(x);
    }
    
    /**
     * Finds the row by order number and returns its hidden phone, or "" when the number is not
     * listed.
     */
    public String getSecretPhone(String x){
    	int id_n = id.indexOf(x);
    	if(id_n > -1){
    	  return phone_secret.get(id_n);
    	} else {
    	  return "";	
    	}
    }
    
    public String getDiscount(int x){
    	return discount.get(x);
    }

    public String getDiscountDriver(int y){
    	return fdiscount_driver.get(y);
    }

    public String getDiscontButtons(int y){
    	return discont_buttons.get(y);
    }    
    
    public String getDistance(int x){
    	return distance.get(x).toString();
    }    

    public String getCost(int x){
    	return cost.get(x).toString();
    }	
    
    public String getYowned(int x){
    	return owned.get(x).toString();
    }    
    
    /**
     * Looks the row up by order number; an unknown number gives -1 from getPos and makes
     * date_feed.get throw.
     */
    public String getDateFeed(String a){
    	return date_feed.get(getPos(a));
    }    
    
    public String getNote(int x){
    	return note.get(x);
    }
    
    public String getExtension(int x){
    	return extension.get(x);
    }        
    
    /**
     * Position of the first row with this order number, or -1.
     */
    public int getPos(String a){
    	return id.indexOf(a);
    }
    
    /**
     * Builds the full one-line description of row x used for popups: distance, pre-order time,
     * call sign, car and tariff, options, money, address, phone, regions and client history.
     * Pieces that do not apply stay empty strings and the joined text is trimmed. Any exception,
     * such as a non-numeric fdiscount_driver in Integer.parseInt, makes the method return "".
     */
    public String getOrder(int x){
        String featuresSource = "";        	
        String def = "";        
        String qq5 = "";
        String clientCash = "";        
        String fCost = "0";
        String numberPart = "";
        String clientPart = "";
        String distPart = "";
        String addressPart = "";
        String redialOrder = "";        
        String discountDriver = "";
        String notifyPart = "";  
        String notePart = "";  
        String optionsPart = "";
        String fromRegion = "";
        String toRegion = "";         
        String horinPart = "";
        String transPart = "";
        String addressFromPart = "";
        String carPart = ""; 
        String sourcePart = "";
        String didPart = "";        
        String conditionerPart = "";        
        try {	
        // Money taken from the client's account is shown only on the driver's own orders and only
        // when it is a non-zero number; amounts are in hundredths, so 12550 becomes 125.5 before
        // AppPrefs.round.
        if(owned.get(x).equals(AppPrefs.getDriverID()) && AppPrefs.isDigit(fromacc.get(x)) && Integer.parseInt(fromacc.get(x)) != 0){
 		   clientCash = ctx.getString(R.string.str_fromacc)+" "+AppPrefs.round(Integer.parseInt(fromacc.get(x))/100.0,2)+"грн) ";
 		}
 		// A positive driver supplement and a negative one get different labels; zero adds nothing.
 		// The value is parsed without an isDigit guard, so a non-number ends the method through
 		// the catch.
 		if(Integer.parseInt(fdiscount_driver.get(x)) != 0 && Integer.parseInt(fdiscount_driver.get(x)) > 0){
 		   discountDriver = ctx.getString(R.string.str_fdiscount_driver_)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(x))/100.0,2)+"грн) ";
 		} 
 		if(Integer.parseInt(fdiscount_driver.get(x)) != 0 && Integer.parseInt(fdiscount_driver.get(x)) < 0){
		   discountDriver = ctx.getString(R.string.str_fdiscount_driver_2)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(x))/100.0,2)+"грн) ";
		} 
 		
 		
 		// A ratio above 1 uses the markup label and one below 1 (other than 0) uses the second
 		// label; exactly 0 or 1 adds nothing. The raw string is printed with a "%" sign.
 		if(AppPrefs.isDigit(fratio.get(x)) && Float.parseFloat(fratio.get(x)) != 0 && Float.parseFloat(fratio.get(x)) > 1){
		   qq5 = ctx.getString(R.string.str_fratio_)+" "+fratio.get(x)+"%) ";				   
	    } 
	    if(AppPrefs.isDigit(fratio.get(x)) && Float.parseFloat(fratio.get(x)) != 0 && Float.parseFloat(fratio.get(x)) < 1){
		   qq5 = ctx.getString(R.string.str_fratio_2)+" "+fratio.get(x)+"%) ";				   
	    } 	    
	    			
 		// A requested call sign is shown upper-cased after its label.
 		if(!did.get(x).equals(""))didPart = ctx.getString(R.string.str_did)+did.get(x).toUpperCase()+") ";  		
 		                                                                                                    
 		// The trip part appears only for a non-empty, non-"0" distance: 5300 metres prints as
 		// "(5.3км/…)", with the cost, divided by 100, after the slash. When the cost is empty the
 		// slot after the slash stays empty.
 		if(!distance.get(x).equals("") && distance.get(x).equals("0") == false){
 			
 		   fCost = "";
 		   if(!cost.get(x).equals("") && distance.get(x).equals("0") == false){
 			  fCost = String.valueOf(AppPrefs.round(Double.parseDouble(cost.get(x))/100,1))+"грн"; 
 		   }
           distPart = "("+String.valueOf(AppPrefs.round(Double.parseDouble(distance.get(x))/1000,1))+"км/"+fCost+") ";
 		}        
 		
 		// Only the values "done" and "fail" produce a call-back label; any other non-empty value
 		// leaves it empty.
 		if(!redial.get(x).equals("")){
 		   redialOrder = ""; 
 		   if(redial.get(x).equals("done"))redialOrder = ctx.getString(R.string.str_redial_)+" ";
 		   if(redial.get(x).equals("fail"))redialOrder = ctx.getString(R.string.str_redial_2)+" ";
 		}     	
        if(!notify.get(x).equals("")){
 		   notifyPart = "(!)"+notify.get(x).toUpperCase()+" ";
 		}         
        // The source is printed unless it is empty or "(интернет)"; internet orders get an icon in
        // getView instead.
        if(!source.get(x).equals("") && source.get(x).equals("(интернет)") == false){
 		   sourcePart = source.get(x)+" ";
 		} 
        // Straight-line distance to the pickup, e.g. "(1.5км)"; unknown values (not above -1) are
        // skipped.
        if((dist.get(x) > -1)){   	
         addressPart = "(" + String.valueOf(dist.get(x)) + "км)";
        }
        if(!note.get(x).trim().equals("")){
     	   notePart = "::"+note.get(x).trim()+" ";
        }
        if(!trans.get(x).equals("")){
          transPart = trans.get(x)+" ";
        }     
        // An empty car type or "лег" shows only the tariff name; any other type is shown
        // upper-cased before it, as "(TYPE/tariff)".
        if((!car.get(x).equals("") && car.get(x).equals("лег") == false)){
		  carPart = "("+car.get(x).toUpperCase()+"/"+AppPrefs.getTariffName(ctx,getTariff(x))+") ";          	
        } else carPart = "("+AppPrefs.getTariffName(ctx,getTariff(x))+") ";            
        
        
        // getDate returns "" for a zero or non-numeric pre-order time, so only real pre-orders get
        // the "ПРЕДВ.: " prefix.
        String datePrint = getDate(date_pred.get(x));  
        if(!datePrint.equals("")){
          datePrint = "ПРЕДВ.: "+datePrint;
        }
        
        // Client history: the execution count (if any) with a slash, then "Л=" with the
        // invalid-call count and "Р=" with the rating from AppPrefs.getClientRating; e.g. "5" and
        // "0" give "5/Л=0/Р=…".
        String count_cl = count_exec.get(x).toUpperCase();

        String yinvalids = phone_invalid.get(x);        
        if(!count_cl.equals("")){
           count_cl = count_cl+"/";   
        }

        count_cl = count_cl+"Л="+yinvalids+"/Р="+AppPrefs.getClientRating(phone_rating.get(x))+" "; 
        
        // The flag is shown unless it is a number equal to 0, so an empty or non-numeric value
        // also prints "(хорин) ". The conditioner check below follows the same rule.
        if(AppPrefs.isDigit(horin.get(x)) && Integer.parseInt(horin.get(x))==0){
     	 horinPart = "";
        } else {
     	 horinPart = "(хорин) ";
        }
        
        if(AppPrefs.isDigit(conditioner.get(x)) && Integer.parseInt(conditioner.get(x))==0){
     	 conditionerPart = "";
        } else {
     	 conditionerPart = ctx.getString(R.string.str_kondicioner)+" ";
        }      
        
        // Regions: with a destination region the text gets "-> (region)". A missing pickup region
        // then falls back to the str_region_from label; without a destination region only a known
        // pickup region is printed.
        if(!getToRegion(x).equals("")){
          toRegion = "-> ("+getToRegion(x)+") ";
        }

        if(!toRegion.equals("") && getFromRegion(x).equals("")){
          fromRegion = ctx.getString(R.string.str_region_from)+" ";
        } else if(!getFromRegion(x).equals("")){
          fromRegion = "("+getFromRegion(x)+") ";  
        }                          

        
        // Destinations and client names of up to two characters are treated as absent.
        if(dest.get(x).length() > 2){
        addressFromPart = ctx.getString(R.string.str_dest)+" "+dest.get(x).toUpperCase()+" ";   
        }
        if(client.get(x).length() > 2){
           clientPart = "Б/Н ("+client.get(x).toUpperCase()+") ";
        }         
        // A 12-digit phone is reformatted by printPhone; other phones longer than two characters
        // are printed as stored after the phone symbol.
        if(phone.get(x).length() == 12){
         numberPart = "\u2706"+printPhone(phone.get(x))+" ";
        } else if(phone.get(x).length() > 2){
         numberPart = "\u2706"+phone.get(x).toUpperCase()+" ";        
        }   
        if(options.get(x).length() > 2){
         optionsPart =   options.get(x)+" ";         
        } 
        // The concatenation order is the order the driver reads; def is always empty here.
        featuresSource = responded.get(x)+addressPart+datePrint+didPart+transPart+carPart+horinPart+conditionerPart+clientPart+distPart+addr.get(x)+" "+notePart+numberPart
                        +addressFromPart+fromRegion+toRegion+clientCash+qq5+discountDriver+optionsPart+def+count_cl+sourcePart
                        +redialOrder+notifyPart;    

        featuresSource = featuresSource.trim();
        return featuresSource;
        }catch(Exception e){    		
  	    LogCat.v("Error "+e.toString());
  	    return "";
  	  } 

    }
    
    /**
     * Builds the route half of the row text, with the same field rules as getOrder: responded
     * mark, distance to pickup, pre-order time, car and tariff, trip length and cost, address,
     * destinations, regions and the tariff ratio. Many pieces are computed but only those joined
     * at the end appear in the result; exceptions return "".
     */
    public String getOrderNotOptions(int x){
        String featuresSource = "";        	
        String qq5 = "";
        String clientCash = "";        
        String fCost = "0";
        String numberPart = "";
        String clientPart = "";
        String distPart = "";
        String addressPart = "";
        String redialOrder = "";        
        String discountDriver = "";
        String notifyPart = "";  
        String optionsPart = "";
        String fromRegion = "";
        String toRegion = "";         
        String horinPart = "";
        String transPart = "";
        String addressFromPart = "";
        String carPart = ""; 
        String sourcePart = "";
        String didPart = "";        
        String conditionerPart = "";        
        try {	
        if(owned.get(x).equals(AppPrefs.getDriverID()) && AppPrefs.isDigit(fromacc.get(x)) && Integer.parseInt(fromacc.get(x)) != 0){
 		   clientCash = ctx.getString(R.string.str_fromacc)+" "+AppPrefs.round(Integer.parseInt(fromacc.get(x))/100.0,2)+"грн) ";
 		}
 		if(Integer.parseInt(fdiscount_driver.get(x)) != 0 && Integer.parseInt(fdiscount_driver.get(x)) > 0){
 		   discountDriver = ctx.getString(R.string.str_fdiscount_driver_)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(x))/100.0,2)+"грн) ";
 		} 
 		if(Integer.parseInt(fdiscount_driver.get(x)) != 0 && Integer.parseInt(fdiscount_driver.get(x)) < 0){
		   discountDriver = ctx.getString(R.string.str_fdiscount_driver_2)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(x))/100.0,2)+"грн) ";
		} 
 		
		if(AppPrefs.isDigit(fratio.get(x)) && Float.parseFloat(fratio.get(x)) != 0 && Float.parseFloat(fratio.get(x)) > 1){
		   qq5 = ctx.getString(R.string.str_fratio_)+" "+fratio.get(x)+"%) ";				   
	    } 
	    if(AppPrefs.isDigit(fratio.get(x)) && Float.parseFloat(fratio.get(x)) != 0 && Float.parseFloat(fratio.get(x)) < 1){
		   qq5 = ctx.getString(R.string.str_fratio_2)+" "+fratio.get(x)+"%) ";				   
	    } 	    
	    			
 		if(!did.get(x).equals(""))didPart = ctx.getString(R.string.str_did)+did.get(x).toUpperCase()+") ";  		
 		                                                                                                    
 		if(!distance.get(x).equals("") && distance.get(x).equals("0") == false){
 			
 		   fCost = "";
 		   if(!cost.get(x).equals("") && distance.get(x).equals("0") == false){
 			  fCost = String.valueOf(AppPrefs.round(Double.parseDouble(cost.get(x))/100,1))+"грн"; 
 		   }
           distPart = "("+String.valueOf(AppPrefs.round(Double.parseDouble(distance.get(x))/1000,1))+"км/"+fCost+") ";
 		}        
 		
 		if(!redial.get(x).equals("")){
 		   redialOrder = ""; 
 		   if(redial.get(x).equals("done"))redialOrder = ctx.getString(R.string.str_redial_)+" ";
 		   if(redial.get(x).equals("fail"))redialOrder = ctx.getString(R.string.str_redial_2)+" ";
 		}     	
        if(!notify.get(x).equals("")){
 		   notifyPart = "(!)"+notify.get(x).toUpperCase()+" ";
 		}         
        if(!source.get(x).equals("") && source.get(x).equals("(интернет)") == false){
 		   sourcePart = source.get(x)+" ";
 		} 
        if((dist.get(x) > -1)){   	
         addressPart = "(" + String.valueOf(dist.get(x)) + "км)";
        }
        if(!note.get(x).trim().equals("")){
     	   notifyPart = "::"+note.get(x).trim()+" ";
        }
        if(!trans.get(x).equals("")){
          transPart = trans.get(x)+" ";
        }     
        if((!car.get(x).equals("") && car.get(x).equals("лег") == false)){
		  carPart = "("+car.get(x).toUpperCase()+"/"+AppPrefs.getTariffName(ctx,getTariff(x))+") ";          	
        } else carPart = "("+AppPrefs.getTariffName(ctx,getTariff(x))+") ";            
        
               
        String datePrint = getDate(date_pred.get(x));  
        if(!datePrint.equals("")){
          datePrint = "ПРЕДВ.: "+datePrint;
        }
        
        String count_cl = count_exec.get(x).toUpperCase();
        String yinvalids = phone_invalid.get(x);        
        if(!count_cl.equals("")){
           count_cl = count_cl+"/";   
        }

        count_cl = count_cl+"Л="+yinvalids+"/Р="+AppPrefs.getClientRating(phone_rating.get(x))+" "; 
        
        if(AppPrefs.isDigit(horin.get(x)) && Integer.parseInt(horin.get(x))==0){
     	 horinPart = "";
        } else {
     	 horinPart = "(хорин) ";
        }
        if(AppPrefs.isDigit(conditioner.get(x)) && Integer.parseInt(conditioner.get(x))==0){
     	 conditionerPart = "";
        } else {
     	 conditionerPart = ctx.getString(R.string.str_kondicioner)+" ";
        }        
        
              
        
        if(!getToRegion(x).equals("")){
          toRegion = "-> ("+getToRegion(x)+") ";
        }
        
        if(!toRegion.equals("") && getFromRegion(x).equals("")){
          fromRegion = ctx.getString(R.string.str_region_from)+" ";
        } else if(!getFromRegion(x).equals("")){
          fromRegion = "("+getFromRegion(x)+") ";  
        }         
                
        
        
        if(dest.get(x).length() > 2){
          addressFromPart = ctx.getString(R.string.str_dest)+" "+dest.get(x).toUpperCase()+" ";
        } 
        
        if(client.get(x).length() > 2){
           clientPart = "Б/Н ("+client.get(x).toUpperCase()+") ";
        }
         
        if(phone.get(x).length() == 12){
         numberPart = "\u2706"+printPhone(phone.get(x))+" ";
        } else if(phone.get(x).length() > 2){
         numberPart = "\u2706"+phone.get(x).toUpperCase()+" ";        
        }
   
        if(options.get(x).length() > 2){
         optionsPart = options.get(x)+" ";         
        } 

        // Unlike getOrder, the call sign, options, phone, money and client history are left out of
        // this text.
        featuresSource = responded.get(x)+addressPart+datePrint+carPart+distPart+addr.get(x)+" "
                       +addressFromPart+fromRegion+toRegion+qq5;

        featuresSource = featuresSource.trim();

        return featuresSource;
        }catch(Exception e){
  	    LogCat.v("Error "+e.toString());
  	    return "";
  	  } 
    }
    
    /**
     * Builds the details half of the row text: phone, call sign, intercity city, car extras,
     * cashless client, note, money, options, client history, source, call-back state and
     * notification. getView appends it at the end of the row and measures span offsets from its
     * length, so the result must stay the same between calls for unchanged data.
     */
    public String getOrderOptions(int x){
        String featuresSource = "";           
        String clientCash = "";
        String numberPart = "";
        String clientPart = "";
        String redialOrder = "";        
        String discountDriver = "";
        String notifyPart = "";  
        String notePart = "";  
        String optionsPart = "";
        String horinPart = "";
        String transPart = "";
        String sourcePart = "";        
        String didPart = "";        
        String conditionerPart = "";
        try {	
        if(owned.get(x).equals(AppPrefs.getDriverID()) && AppPrefs.isDigit(fromacc.get(x)) && Integer.parseInt(fromacc.get(x)) != 0){
 		   clientCash = ctx.getString(R.string.str_fromacc)+" "+AppPrefs.round(Integer.parseInt(fromacc.get(x))/100.0,2)+"грн) ";
 		}
 		if(Integer.parseInt(fdiscount_driver.get(x)) != 0 && Integer.parseInt(fdiscount_driver.get(x)) > 0){
 		   discountDriver = ctx.getString(R.string.str_fdiscount_driver_)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(x))/100.0,2)+"грн) ";
 		} 
 		if(Integer.parseInt(fdiscount_driver.get(x)) != 0 && Integer.parseInt(fdiscount_driver.get(x)) < 0){
		   // A negative driver supplement uses the str_discont_from_driver label here, a different
		   // one from getOrder and getOrderNotOptions.
		   discountDriver = ctx.getString(R.string.str_discont_from_driver)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(x))/100.0,2)+"грн) ";
		} 
 		
 		if(!did.get(x).equals("")){
 		   didPart = ctx.getString(R.string.str_did)+did.get(x).toUpperCase()+") ";  
 		} 			
        
 				
 		if(!redial.get(x).equals("")){
 		   redialOrder = "";
 		   if(redial.get(x).equals("done")){
 		     redialOrder = ctx.getString(R.string.str_redial_)+" ";
 		   }
 		   if(redial.get(x).equals("fail")){
 		     redialOrder = ctx.getString(R.string.str_redial_2)+" ";
 		   }
 		}     	
        if(!notify.get(x).equals("")){
 		   notifyPart = "(!)"+notify.get(x).toUpperCase()+" ";
 		}         
        if(!source.get(x).equals("") && source.get(x).equals("(интернет)") == false){
 		   sourcePart = source.get(x)+" ";
 		}      
  
        if(!note.get(x).trim().equals("")){
     	   notePart = "::"+note.get(x).trim()+" ";
        }
        if(!trans.get(x).equals("")){
          transPart = trans.get(x)+" ";
        }     
        
        
        String count_cl = count_exec.get(x).toUpperCase();

        String yinvalids = phone_invalid.get(x);        
        if(!count_cl.equals("")){
           count_cl = count_cl+"/";   
        }

        count_cl = count_cl+"Л="+yinvalids+"/Р="+AppPrefs.getClientRating(phone_rating.get(x))+" "; 
        
        if(AppPrefs.isDigit(horin.get(x)) && Integer.parseInt(horin.get(x))==0){
     	 horinPart = "";
        } else {
     	 horinPart = "(хорин) ";
        }
        if(AppPrefs.isDigit(conditioner.get(x)) && Integer.parseInt(conditioner.get(x))==0){
     	 conditionerPart = "";
        } else {
     	 conditionerPart = ctx.getString(R.string.str_kondicioner)+" ";
        }        
        if(client.get(x).length() > 2){
           clientPart = "Б/Н ("+client.get(x).toUpperCase()+") ";
        }
         
        if(phone.get(x).length() == 12){
         numberPart = "\u2706"+printPhone(phone.get(x))+" ";
        } else if(phone.get(x).length() > 2){
         numberPart = "\u2706"+phone.get(x).toUpperCase()+" ";        
        } 
        
        if(options.get(x).length() > 2){
         optionsPart = options.get(x)+" ";         
        } 

        // numberPart comes first, so when a phone is present the text starts with the phone
        // symbol; getView relies on that when it colors the phone.
        featuresSource = numberPart+didPart+transPart+horinPart+conditionerPart+clientPart+notePart
                        +clientCash+discountDriver+optionsPart
                        +count_cl+sourcePart+redialOrder+notifyPart;    

        featuresSource = featuresSource.trim();
        return featuresSource;
        }catch(Exception e){    		
  	    LogCat.v("Error "+e.toString());
  	    return "";
  	  } 
    }    
    
  /**
   * Turns a Unix time in seconds into "dd-MM k:mm " with a trailing space, hours 1 to 24; "0" or a
   * non-numeric value gives "".
   */
  public String getDate(String timestamp){
      String results = "";
      if(AppPrefs.isDigit(timestamp) && !timestamp.equals("0")){
         Calendar cal = Calendar.getInstance(Locale.ENGLISH);
         // Seconds are multiplied by 1000 because Calendar works in milliseconds.
         cal.setTimeInMillis(Long.parseLong(timestamp)*1000);
         return  DateFormat.format("dd-MM k:mm", cal).toString()+" "; 
      }
      return results;
  }    
    
    /**
     * Splits a phone into groups of 2, 3, 3 and the rest of the digits: "123456789012" becomes
     * "12(345)-678-9012". Input without that digit pattern comes back unchanged, and an exception
     * also returns it unchanged.
     */
    private String printPhone(String t){
    	String ts = "";
    	try {
    		ts = t.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d+)", "$1($2)-$3-$4");
    	  }  catch(Exception e){
    		  LogCat.v(e.toString());
    		  ts = t;
    	  }
    	return ts;
    }
    
    public String getNumber(int pos) {
        return id.get(pos).toString();
    }
    
    public String getYcarType(int pos) {
        return car.get(pos).toString();
    }   
    
    public String getAdds(int pos) {
        return addr.get(pos).toString();
    }          
    
    /**
     * Always returns "0" regardless of the row.
     */
    public String getYinvalid(int pos) {
        return "0";
    }    
    
    public String getYpred(int pos) {
        return date_pred.get(pos).toString();
    }

    public String getYprice(int pos) {
        return price.get(pos).toString();
    }

    public String getTariff(int pos) {
        return tariff.get(pos).toString();
    }

    public String getYclient(int pos) {
        return client.get(pos).toString();
    }

    public String getYpoint_a(int pos) {
        return point_a.get(pos).toString();
    }  

    public String getHorin(int pos) {
        return horin.get(pos).toString();
    }
    
    public String getSource(int pos) {
        return source.get(pos).toString();
    }    

    public String getCondicioner(int pos) {
        return conditioner.get(pos).toString();
    }
    
    public String getPriceStaticEnabled(int pos) {
        return price_static_enabled.get(pos).toString();
    }    
    
    public String getYbonus_que(int pos) {
        return bonus_long.get(pos).toString();
    }

    public String getYbonus_far(int pos) {
        return bonus_far.get(pos).toString();
    }

    public String getFurgent(int pos) {
        return furgent.get(pos).toString();
    }

    public String getFurgentPrice(int pos) {
        return furgent_price.get(pos).toString();
    }    

    public String getYcity(int pos) {
        return trans.get(pos).toString();
    }
    
    public String getYreq(int pos) {
        return did.get(pos).toString();
    }   
    
    /**
     * Latitude of the pickup point: the first part of the first "lat,lon" pair in locations; a
     * pair without a comma gives "".
     */
    public String getYlat(int x){
    	String [] ylat = locations.get(x).split(";");
		if(ylat.length > 0){
		  String [] ylat2 = ylat[0].split(","); 
		  if(ylat2.length > 1){
		    return ylat2[0];	
		  } else {
		    return "";			
		  }
		} else {
		   return "";			
		}  
    }
    
    /**
     * Longitude of the pickup point, taken from the same pair as getYlat.
     */
    public String getYlon(int x){
    	String [] ylat = locations.get(x).split(";");
		if(ylat.length > 0){
		  String [] ylat2 = ylat[0].split(","); 
		  if(ylat2.length > 1){
			 return  ylat2[1];	
		  } else {
		     return "";			
		  }
		} else {
		   return "";			
		}  
    }  

    public String getNotify(int pos) {
        return notify.get(pos).toString();
    }

    public String getStatus(int pos) {
        return status.get(pos).toString();
    }     
    
    public void setStatus(int i, String status2){
    	status.set(i, status2);
    }
    
    /**
     * Only stored; getView reads it on the next redraw, so callers must also notify the list for
     * the change to show.
     */
    public void setPointsVisible(boolean p){
    	pointsVisible = p;
    }
    
    /**
     * Marks the row with "+", which getView and the text builders put at the front of the row
     * text; a bad index is logged and ignored.
     */
    public void setResponded(int x){
	      try {
		    responded.set(x, "+");
	      }
	      catch(Exception e){
		  	LogCat.v(e.toString());
		  }
	}    

    // GET DISTANCE
	public double getYdist(int x){
	    try {
		  return dist.get(x);
		} catch(Exception e){
			LogCat.v(e.toString());
			return -1000;
		}			
	}
	
	// GET DEST
	public String getYdest(int x){
	  return dest.get(x);
	}    
    
    /**
     * Fills a row view from the lists at position. Views are recycled through convertView, so
     * every visibility, text, color and typeface that one row can change has to be set again for
     * every row, in both branches.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;    
        if (view == null) {
          // Inflating with a null parent ignores the layout's root layout parameters.
          view = lInflater.inflate(R.layout.orders, null);
        }                                              
        LinearLayout la_parent = (LinearLayout) view.findViewById(R.id.la_parent);
        
        LinearLayout la_order = (LinearLayout) view.findViewById(R.id.la_order);
        LinearLayout la_order_cost = (LinearLayout) view.findViewById(R.id.la_order_cost);
        LinearLayout la_line = (LinearLayout) view.findViewById(R.id.la_line);
        LinearLayout la_point_line = (LinearLayout) view.findViewById(R.id.la_point_line);
        LinearLayout la_point_line_2 = (LinearLayout) view.findViewById(R.id.la_point_line_2);
        LinearLayout la_point_to = (LinearLayout) view.findViewById(R.id.la_point_to);
        LinearLayout la_points_plus = (LinearLayout) view.findViewById(R.id.la_points_plus);
        LinearLayout la_dist_to = (LinearLayout) view.findViewById(R.id.la_dist_to);
        LinearLayout la_cost_to = (LinearLayout) view.findViewById(R.id.la_cost_to);
        LinearLayout la_show_route = (LinearLayout) view.findViewById(R.id.la_show_route);
        LinearLayout la_client = (LinearLayout) view.findViewById(R.id.la_client);
        LinearLayout la_fratio = (LinearLayout) view.findViewById(R.id.la_fratio);
        RelativeLayout la_bonus = (RelativeLayout) view.findViewById(R.id.la_bonus);
        RelativeLayout la_furgent = (RelativeLayout) view.findViewById(R.id.la_furgent);
        LinearLayout la_xban = (LinearLayout) view.findViewById(R.id.la_xban);
        LinearLayout la_internet = (LinearLayout) view.findViewById(R.id.la_internet);
        LinearLayout la_img_pred = (LinearLayout) view.findViewById(R.id.la_img_pred);
        LinearLayout la_point_finish = (LinearLayout) view.findViewById(R.id.la_point_finish);
        LinearLayout la_point_01 = (LinearLayout) view.findViewById(R.id.la_point_01);
        TextView address_p01 = (TextView) view.findViewById(R.id.address_p01);
        ImageView point_01 = (ImageView) view.findViewById(R.id.point_01);
        LinearLayout la_point_02 = (LinearLayout) view.findViewById(R.id.la_point_02);
        TextView address_p02 = (TextView) view.findViewById(R.id.address_p02);
        ImageView point_02 = (ImageView) view.findViewById(R.id.point_02);
        LinearLayout la_point_03 = (LinearLayout) view.findViewById(R.id.la_point_03);
        TextView address_p03 = (TextView) view.findViewById(R.id.address_p03);
        ImageView point_03 = (ImageView) view.findViewById(R.id.point_03);
        LinearLayout la_point_04 = (LinearLayout) view.findViewById(R.id.la_point_04);
        TextView address_p04 = (TextView) view.findViewById(R.id.address_p04);
        ImageView point_04 = (ImageView) view.findViewById(R.id.point_04);
        LinearLayout la_point_05 = (LinearLayout) view.findViewById(R.id.la_point_05);
        TextView address_p05 = (TextView) view.findViewById(R.id.address_p05);
        ImageView point_05 = (ImageView) view.findViewById(R.id.point_05);
        ImageView img_point_plus = (ImageView) view.findViewById(R.id.img_point_plus);

        
          

        
        TextView address_from = (TextView) view.findViewById(R.id.address_from);          
        TextView note_from = (TextView) view.findViewById(R.id.note_from);
        TextView address_to = (TextView) view.findViewById(R.id.address_to);
          
        TextView tv_dist_from = (TextView) view.findViewById(R.id.tv_dist_from);
        TextView tv_dist_to = (TextView) view.findViewById(R.id.tv_dist_to);
        TextView order_cost = (TextView) view.findViewById(R.id.order_cost);
        TextView order_route = (TextView) view.findViewById(R.id.order_route);
        
        TextView tv_bonus_count = (TextView) view.findViewById(R.id.tv_bonus_count);
        TextView tv_fratio = (TextView) view.findViewById(R.id.tv_fratio); 
        TextView tv_client = (TextView) view.findViewById(R.id.tv_client);         
        TextView txt_furgent = (TextView) view.findViewById(R.id.txt_furgent); 
        
        ImageView img_order = (ImageView) view.findViewById(R.id.img_order);
        ImageView point_from = (ImageView) view.findViewById(R.id.point_from);
        ImageView point_to = (ImageView) view.findViewById(R.id.point_to);
        ImageView dist_from = (ImageView) view.findViewById(R.id.dist_from);
        ImageView dist_to = (ImageView) view.findViewById(R.id.dist_to);
        ImageView img_bonus_count = (ImageView) view.findViewById(R.id.img_bonus_count);
        ImageView img_internet = (ImageView) view.findViewById(R.id.img_internet);
        ImageView img_pred = (ImageView) view.findViewById(R.id.img_pred);
        ImageView img_show_route = (ImageView) view.findViewById(R.id.img_show_route);
        ImageView img_xban = (ImageView) view.findViewById(R.id.img_xban);            
        
            
            
            // The note and the distance labels and icons are hidden for every row.
            note_from.setVisibility(View.GONE);
            tv_dist_from.setVisibility(View.GONE);
            tv_dist_to.setVisibility(View.GONE);
            dist_from.setVisibility(View.GONE);
            dist_to.setVisibility(View.GONE);
            
            
            // Address texts use the configured font size; secondary labels are 2 or 4 points
            // smaller.
            address_from.setTextSize(font);
            address_to.setTextSize(font);
            address_p01.setTextSize(font);
            address_p02.setTextSize(font);
            address_p03.setTextSize(font);
            address_p04.setTextSize(font);
            address_p05.setTextSize(font);
            
            note_from.setTextSize(font-2);
            tv_dist_from.setTextSize(font-4);
            tv_dist_to.setTextSize(font-4);
            order_route.setTextSize(font-4);
             
        
        // Day theme: light backgrounds, dark icons and black address text; the else branch sets
        // the same widgets to the night palette.
        if(optDay){
          la_parent.setBackgroundColor(ctx.getResources().getColor(R.color.white));
          point_from.setImageResource(R.drawable.point_to_dark);
          la_point_line.setBackgroundColor(ctx.getResources().getColor(R.color.menu_btn_19));
          la_point_line_2.setBackgroundColor(ctx.getResources().getColor(R.color.menu_btn_19));          
          la_point_to.setBackgroundColor(ctx.getResources().getColor(R.color.menu_btn_19));
          point_to.setImageResource(R.drawable.point_to_dark);   
          point_01.setImageResource(R.drawable.point_to_dark);
          point_02.setImageResource(R.drawable.point_to_dark);
          point_03.setImageResource(R.drawable.point_to_dark);
          point_04.setImageResource(R.drawable.point_to_dark);  
          point_05.setImageResource(R.drawable.point_to_dark);
          img_order.setImageResource(R.drawable.flag_green_dark);
          img_pred.setImageResource(R.drawable.full_time_green_dark);
          dist_from.setImageResource(R.drawable.dist_from_dark);
          dist_to.setImageResource(R.drawable.dist_to_dark);
          tv_bonus_count.setTextColor(Color.BLACK);
          tv_dist_from.setTextColor(ctx.getResources().getColor(R.color.menu_btn_19));
          tv_dist_to.setTextColor(ctx.getResources().getColor(R.color.menu_btn_19));
          // A hidden phone found in AppPrefs.blackListPhones colors the addresses with the warning
          // palette.
          if(AppPrefs.blackListPhones.indexOf(phone_secret.get(position)) != -1){
            address_from.setTextColor(ctx.getResources().getColor(R.color.menu_btn_09)); 
            address_to.setTextColor(ctx.getResources().getColor(R.color.menu_btn_09));
            address_p01.setTextColor(ctx.getResources().getColor(R.color.menu_btn_15));
            address_p02.setTextColor(ctx.getResources().getColor(R.color.menu_btn_15));
            address_p03.setTextColor(ctx.getResources().getColor(R.color.menu_btn_15));
            address_p04.setTextColor(ctx.getResources().getColor(R.color.menu_btn_15)); 
            address_p05.setTextColor(ctx.getResources().getColor(R.color.menu_btn_15));            
          } else {
            address_from.setTextColor(ctx.getResources().getColor(R.color.black));   
            address_to.setTextColor(ctx.getResources().getColor(R.color.black));
            address_p01.setTextColor(ctx.getResources().getColor(R.color.black));
            address_p02.setTextColor(ctx.getResources().getColor(R.color.black));
            address_p03.setTextColor(ctx.getResources().getColor(R.color.black));
            address_p04.setTextColor(ctx.getResources().getColor(R.color.black)); 
            address_p05.setTextColor(ctx.getResources().getColor(R.color.black));
          }
          // Background priority: distress note first, then an order already responded to while the
          // current screen is Main, then the plain theme background.
          if(note.get(position).indexOf("ВОДИТЕЛЬ В БЕДЕ")!=-1){
             la_order.setBackgroundColor(ctx.getResources().getColor(R.color.red_pay));	
          } else if(AppPrefs.getRespondedOrder(ctx,id.get(position)) && AppPrefs.mClass.equals(Main.class)){
             la_order.setBackgroundColor(ctx.getResources().getColor(R.color.menu_btn_21));
          }else {               
             la_order.setBackgroundColor(ctx.getResources().getColor(R.color.white));
          }  
          txt_furgent.setTextColor(ctx.getResources().getColor(R.color.black));
        } else {        	
          la_parent.setBackgroundColor(ctx.getResources().getColor(R.color.black)); 
          point_from.setImageResource(R.drawable.point_to);
          la_point_line.setBackgroundColor(ctx.getResources().getColor(R.color.menu_btn_16));
          la_point_line_2.setBackgroundColor(ctx.getResources().getColor(R.color.menu_btn_16));
          la_point_to.setBackgroundColor(ctx.getResources().getColor(R.color.menu_btn_16));
          point_to.setImageResource(R.drawable.point_to);  
          point_01.setImageResource(R.drawable.point_to);
          point_02.setImageResource(R.drawable.point_to);
          point_03.setImageResource(R.drawable.point_to);
          point_04.setImageResource(R.drawable.point_to);  
          point_05.setImageResource(R.drawable.point_to);
          img_order.setImageResource(R.drawable.flag_green);
          img_pred.setImageResource(R.drawable.full_time_green);
          dist_from.setImageResource(R.drawable.dist_from);
          dist_to.setImageResource(R.drawable.dist_to);
          tv_bonus_count.setTextColor(Color.WHITE);
          tv_dist_from.setTextColor(ctx.getResources().getColor(R.color.menu_btn_16));
          tv_dist_to.setTextColor(ctx.getResources().getColor(R.color.menu_btn_16));
          // At night the warning colors depend on AppPrefs.getXBan for the hidden phone returning
          // "2", not on the blacklist check used by the day theme.
          if(AppPrefs.getXBan(phone_secret.get(position)).equals("2")){
            address_from.setTextColor(ctx.getResources().getColor(R.color.menu_btn_09)); 
            address_to.setTextColor(ctx.getResources().getColor(R.color.menu_btn_09));
            address_p01.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21));
            address_p02.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21));
            address_p03.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21));
            address_p04.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21)); 
            address_p05.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21));
          } else {
            address_from.setTextColor(ctx.getResources().getColor(R.color.white));    
            address_to.setTextColor(ctx.getResources().getColor(R.color.white));
            address_p01.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21));
            address_p02.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21));
            address_p03.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21));
            address_p04.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21)); 
            address_p05.setTextColor(ctx.getResources().getColor(R.color.menu_btn_21));
          }
          if(note.get(position).indexOf("ВОДИТЕЛЬ В БЕДЕ")!=-1){
              la_order.setBackgroundColor(ctx.getResources().getColor(R.color.red_pay));
          } else if(AppPrefs.getRespondedOrder(ctx,id.get(position)) && AppPrefs.mClass.equals(Main.class)){
              la_order.setBackgroundColor(ctx.getResources().getColor(R.color.menu_btn_17));
          }else {                  
              la_order.setBackgroundColor(ctx.getResources().getColor(R.color.black));
          }
          txt_furgent.setTextColor(ctx.getResources().getColor(R.color.white));
        }
                
        img_bonus_count.setImageResource(R.drawable.bonus_meny);
        img_internet.setImageResource(R.drawable.internet);
        img_show_route.setImageResource(R.drawable.show_route);
        
        // Pre-order time text, "" when the order has none; it gets its prefix and icon further
        // down.
        String date = getDate(date_pred.get(position));
        
        String fromRegion = getFromRegion(position);
        String toRegion = getToRegion(position);
        
        // The route button opens the maps app with the first coordinate pair as start and the last
        // as destination. With fewer than two pairs both parameters stay empty; failures such as
        // no app to handle the intent are logged.
        la_show_route.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v) {
            try {
            String [] ylat = locations.get(position).split(";");
        		String yFroms = "";
        		String yTos   = "";
        		if(ylat.length > 1){
        		  String [] ylat2 = ylat[0].split(","); 
        		  if(ylat2.length > 1){
        		    yFroms =  ylat[0];
        		    yTos = ylat[ylat.length-1];
        		  }
        		}             
              // saddr and daddr receive the pairs as they are stored, "lat,lon".
              Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?saddr="+yFroms+"&daddr="+yTos);
              Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
              // setPackage limits the intent to the Google Maps app, so without it installed
              // startActivity throws and the catch logs it.
              mapIntent.setPackage("com.google.android.apps.maps");
              ctx.startActivity(mapIntent);  
            }catch(Exception e){
        	  LogCat.v(e.toString());
        	}            
          }
        });
        
        // order_dist is the straight-line distance to the pickup ("1.5км "), order_dist_km the
        // trip length from metres ("5.3км "); each stays "" when unknown.
        String order_dist = "";          
        if(dist.get(position) >= 0){
          order_dist = String.valueOf(dist.get(position))+"км ";         	
        } 
        
        String order_dist_km = "";
        if(!distance.get(position).equals("") && distance.get(position).equals("0") == false){
           order_dist_km = String.valueOf(AppPrefs.round(Double.parseDouble(distance.get(position))/1000,1))+"км ";
        }

        
          // Same car and tariff text as in getOrder; it is placed into the row text and colored by
          // tariff below.
          String carPart = "";
          if((!car.get(position).equals("") && car.get(position).equals("лег") == false)){
     		carPart = "("+car.get(position).toUpperCase()+"/"+AppPrefs.getTariffName(ctx,getTariff(position))+") ";          	
          } else carPart = "("+AppPrefs.getTariffName(ctx,getTariff(position))+") ";
          
          
          // The ratio badge uses the same thresholds as getOrder: above 1 shows a blue markup
          // badge, below 1 (not 0) an orange tariff badge, otherwise the badge is hidden.
          if(AppPrefs.isDigit(fratio.get(position)) && Float.parseFloat(fratio.get(position)) != 0 && Float.parseFloat(fratio.get(position)) > 1){
          tv_fratio.setText("наценка "+fratio.get(position)+"%");
          la_fratio.setBackgroundResource(R.drawable.button_light_blue);
          la_fratio.setVisibility(View.VISIBLE);  
          
         } else if(AppPrefs.isDigit(fratio.get(position)) && Float.parseFloat(fratio.get(position)) != 0 && Float.parseFloat(fratio.get(position)) < 1){
          tv_fratio.setText("тариф "+fratio.get(position)+"%");
          la_fratio.setBackgroundResource(R.drawable.button_orange);
          la_fratio.setVisibility(View.VISIBLE);    
         } else {
          la_fratio.setVisibility(View.GONE);
        } 
          
          if(!date.equals("")){
            date = "ПРЕДВ.: "+date;
            img_pred.setVisibility(View.VISIBLE);
            la_img_pred.setVisibility(View.VISIBLE);
          } else {
        	img_pred.setVisibility(View.GONE);
        	la_img_pred.setVisibility(View.GONE);
          }  
          
          // Client values longer than two characters count as cashless and show the "Б/Н" badge.
          if (client.get(position).length() > 2){
              tv_client.setText("Б/Н");
              la_client.setVisibility(View.VISIBLE); 
          } else {
        	  tv_client.setText("");
              la_client.setVisibility(View.GONE);
          }      
          // A missing region, pickup or destination, falls back to the str_region_from label, so
          // both region texts are always non-empty.
          String fromRegionText = "";
          String toRegionText = "";
          if(!fromRegion.equals("")){
            fromRegionText = " ("+fromRegion+") ";
          } else {
        	fromRegionText = " "+ctx.getString(R.string.str_region_from) + " ";  
          }
          if(!toRegion.equals("")){
            toRegionText = " ("+toRegion+") ";
          } else {
        	toRegionText = " "+ctx.getString(R.string.str_region_from) + " ";  
          } 
     
          
          // Orders with a known distance under nearKm are drawn in bold with the flag icon; the
          // else branch resets to normal, which recycled views need.
          if(getYdist(position) > -1 && getYdist(position) < this.nearKm){
        	  tv_dist_from.setTypeface(null, Typeface.BOLD);
        	  address_from.setTypeface(null, Typeface.BOLD);
        	  address_to.setTypeface(null, Typeface.BOLD);
        	  address_p01.setTypeface(null, Typeface.BOLD);
        	  address_p02.setTypeface(null, Typeface.BOLD);
        	  address_p03.setTypeface(null, Typeface.BOLD);
        	  address_p04.setTypeface(null, Typeface.BOLD);
        	  address_p05.setTypeface(null, Typeface.BOLD);
        	  img_order.setVisibility(View.VISIBLE);
          } else {
        	  tv_dist_from.setTypeface(null, Typeface.NORMAL);
        	  address_from.setTypeface(null, Typeface.NORMAL);
        	  address_to.setTypeface(null, Typeface.NORMAL);
        	  address_p01.setTypeface(null, Typeface.NORMAL);
        	  address_p02.setTypeface(null, Typeface.NORMAL);
        	  address_p03.setTypeface(null, Typeface.NORMAL);
        	  address_p04.setTypeface(null, Typeface.NORMAL);
        	  address_p05.setTypeface(null, Typeface.NORMAL);
        	  img_order.setVisibility(View.GONE);
          }    
          
          // Cost and cost per km are shown only when both cost and trip length are non-zero
          // numbers. cost/distance*1000/100 gives currency per km: 15000 hundredths over 5000 m is
          // 30.0 ₴/км, next to 150.0 ₴.
          if(AppPrefs.isDigit(cost.get(position)) && cost.get(position).equals("0") == false && AppPrefs.isDigit(distance.get(position)) && distance.get(position).equals("0") == false){
            String lp = String.valueOf( AppPrefs.round(Double.parseDouble(cost.get(position))/Double.parseDouble(distance.get(position))*1000/100 ,1))+" ₴/км";
            order_cost.setText(String.valueOf( AppPrefs.round(Double.parseDouble(cost.get(position))/100 ,1))+" ₴  "+lp);
            la_order_cost.setVisibility(View.VISIBLE);
            la_show_route.setVisibility(View.VISIBLE);
          } else {
            la_order_cost.setVisibility(View.GONE); 
            la_show_route.setVisibility(View.GONE);
          }    
          
          // POINTS
          la_points_plus.setVisibility(View.GONE);
          // No destinations: all stop rows, the final stop, the connecting line and the trip
          // labels are hidden.
          if(dest.get(position).trim().equals("") || dest.get(position).trim().equals("")){
             la_point_01.setVisibility(View.GONE);	
             la_point_02.setVisibility(View.GONE);
             la_point_03.setVisibility(View.GONE);
             la_point_04.setVisibility(View.GONE);
             la_point_05.setVisibility(View.GONE); 
             la_point_finish.setVisibility(View.GONE);
             address_to.setVisibility(View.GONE);
             la_line.setVisibility(View.GONE);
             la_dist_to.setVisibility(View.GONE);
             la_cost_to.setVisibility(View.GONE);
          } else {
        	 // Up to five intermediate stops are shown; more entries in dest are not shown here.
        	 String yt1 = getAddressDest(position,1);
        	 String yt2 = getAddressDest(position,2);
        	 String yt3 = getAddressDest(position,3);
        	 String yt4 = getAddressDest(position,4);
        	 String yt5 = getAddressDest(position,5);   
        	 // With pointsVisible each stop gets its own row. Otherwise the rows are hidden and
        	 // the plus icon shows, and since each later non-empty stop overwrites the icon, three
        	 // stops leave point_day_03 or point_night_03.
        	 if(!yt1.equals("")){
        		if(pointsVisible){
        		  la_points_plus.setVisibility(View.GONE);	
        	      la_point_01.setVisibility(View.VISIBLE);
        	      address_p01.setText(yt1);
        		} else {
        		  LogCat.v("[POINTS] pointsVisible: "+pointsVisible);	
        		  la_point_01.setVisibility(View.GONE);
        		  address_p01.setText("");
        		  la_points_plus.setVisibility(View.VISIBLE);	
        		  if(optDay){
        		    img_point_plus.setImageResource(R.drawable.point_day_01);  
        		  } else {
        		    img_point_plus.setImageResource(R.drawable.point_night_01);    
        		  }        		  
        	    }
        	 } else {
        	   la_point_01.setVisibility(View.GONE);
       	       address_p01.setText("");        		
        	 }
        	 if(!yt2.equals("")){
         		if(pointsVisible){	        		
 	              la_points_plus.setVisibility(View.GONE);	
       	          la_point_02.setVisibility(View.VISIBLE);
       	          address_p02.setText(yt2);
         		} else {
         		  la_point_02.setVisibility(View.GONE);
         		  address_p02.setText("");
         		  la_points_plus.setVisibility(View.VISIBLE);
         		  if(optDay){
        		    img_point_plus.setImageResource(R.drawable.point_day_02);  
        		  } else {
        		    img_point_plus.setImageResource(R.drawable.point_night_02);    
        		  }
         		}
        	  } else {
        		la_point_02.setVisibility(View.GONE);
       	        address_p02.setText("");     
        	  } 
         	 if(!yt3.equals("")){
        		if(pointsVisible){	        		
      	          la_points_plus.setVisibility(View.GONE);	
      	          la_point_03.setVisibility(View.VISIBLE);
     	          address_p03.setText(yt3);
        		} else {
        		  la_point_03.setVisibility(View.GONE);
        		  address_p03.setText("");	
        		  la_points_plus.setVisibility(View.VISIBLE);
        		  if(optDay){
          		    img_point_plus.setImageResource(R.drawable.point_day_03);  
          		  } else {
          		    img_point_plus.setImageResource(R.drawable.point_night_03);    
          		  }
        		}
        	  } else {
         		la_point_03.setVisibility(View.GONE);
        	    address_p03.setText("");     
         	  } 
         	 if(!yt4.equals("")){
         		if(pointsVisible){	        		
       	          la_points_plus.setVisibility(View.GONE);	
       	          la_point_04.setVisibility(View.VISIBLE);
      	          address_p04.setText(yt4);
         		} else {
         		  la_point_04.setVisibility(View.GONE);
         		  address_p04.setText("");	
         		  la_points_plus.setVisibility(View.VISIBLE);
         		  if(optDay){
           		    img_point_plus.setImageResource(R.drawable.point_day_04);  
           		  } else {
           		    img_point_plus.setImageResource(R.drawable.point_night_04);    
           		  }
         		}
         	  } else {
         		la_point_04.setVisibility(View.GONE);
        	    address_p04.setText("");     
         	  } 
         	 if(!yt5.equals("")){
          		if(pointsVisible){	        		
        	       la_points_plus.setVisibility(View.GONE);
        		   la_point_05.setVisibility(View.VISIBLE);
       	           address_p05.setText(yt5);
          		} else {
          		  la_point_05.setVisibility(View.GONE);
          		  address_p05.setText(""); 	
          		  la_points_plus.setVisibility(View.VISIBLE);
          		if(optDay){
              	    img_point_plus.setImageResource(R.drawable.point_day_05);  
              	} else {
               	    img_point_plus.setImageResource(R.drawable.point_night_05);    
             	}
          		}
        	  } else {
        		 la_point_05.setVisibility(View.GONE);
       	         address_p05.setText("");  
        	  } 
         	 
         	 	                          
           // With any destination, the final stop, the line and the trip labels are shown,
           // whatever the number of stops.
           la_point_finish.setVisibility(View.VISIBLE);
           address_to.setVisibility(View.VISIBLE);
           la_line.setVisibility(View.VISIBLE);
           la_dist_to.setVisibility(View.VISIBLE);
           la_cost_to.setVisibility(View.VISIBLE);          	  
          }
          
          // The bonus badge shows bonus_long unless it is "" or "0".
          if(!getYbonus_que(position).equals("") && !getYbonus_que(position).equals("0")){
        	tv_bonus_count.setText(getYbonus_que(position));
        	la_bonus.setVisibility(View.VISIBLE);  
          } else {
        	la_bonus.setVisibility(View.GONE);  
          }
          
          // The urgent badge needs furgent "1" and a known distance. For the driver's own order
          // while point_b is still "0" it shows the stored urgent price; otherwise it computes a
          // payment from distance.
          if(getFurgent(position).equals("1") && getYdist(position)>-1){
        	 la_furgent.setVisibility(View.VISIBLE);  
        	 if(owned.get(position).equals(AppPrefs.getDriverID()) && point_b.get(position).equals("0")){
        		 txt_furgent.setText(String.valueOf(getFurgentPrice(position)));
        	 } else {
        		 // The payment is round(distance × city rate / 100), capped at the city maximum /
        		 // 100. With 2.4 km, rate 750 and maximum 5000 this is 18.0 against 50.0, so 18.0
        		 // shows. The maximum is divided as an int, so 5050 also gives 50.
        		 double x1 = dist.get(position);
        		 double x2 = Integer.parseInt(AppPrefs.CITIES_REGIONS.getSpecialPaymentByID(AppPrefs.getCityID()));
        		 double x3 = Math.round((x1*x2)/100);  
        		 double x4 = (Integer.parseInt(AppPrefs.CITIES_REGIONS.getSpecialMAXByID(AppPrefs.getCityID())))/100;
        		 if(x3 < x4){
        		   txt_furgent.setText(String.valueOf(x3));	 
        		 } else {
        		   txt_furgent.setText(String.valueOf(x4));	  
        		 }        		 
        	 }	
          } else {
        	 la_furgent.setVisibility(View.GONE);  
          }  
          
          // Internet orders show an icon instead of the source text used in getOrder.
          if(getSource(position).equals("(интернет)")){
        	img_internet.setVisibility(View.VISIBLE);  
        	la_internet.setVisibility(View.VISIBLE);  
          } else {
            img_internet.setVisibility(View.GONE);  
            la_internet.setVisibility(View.GONE);  
          }  
          
          // AppPrefs.getXBan values "1", "2" and "3" pick an icon. "0" hides the icon and its
          // container, and any other value shows the container.
          if(AppPrefs.getXBan(phone_secret.get(position)).equals("1")){
        	img_xban.setImageResource(R.drawable.angry);
        	img_xban.setVisibility(View.VISIBLE);
          } 
          if(AppPrefs.getXBan(phone_secret.get(position)).equals("2")){
          	img_xban.setImageResource(R.drawable.order_lock);
          	img_xban.setVisibility(View.VISIBLE);
          } 
          if(AppPrefs.getXBan(phone_secret.get(position)).equals("3")){
            img_xban.setImageResource(R.drawable.smiley);
            img_xban.setVisibility(View.VISIBLE);
          } if(AppPrefs.getXBan(phone_secret.get(position)).equals("0")){
        	img_xban.setVisibility(View.GONE);  
        	la_xban.setVisibility(View.GONE);
          }  else {
          	la_xban.setVisibility(View.VISIBLE);	
          }   
  
         
          
        // The row text is built and colored inside this try; any failure, such as a span outside
        // the text, is logged and leaves the texts as they were set before.
        try {             
          tv_dist_from.setText(String.valueOf(dist.get(position)));
          tv_dist_to.setText(order_dist_km);
          
          LogCat.v("[tariff] _car: "+carPart.toLowerCase());
          
          if(optDay){
        	  // Row text layout: responded mark, distance, car and tariff, pre-order time,
        	  // address, pickup region and then the options text. Span positions below are
        	  // computed from these piece lengths, so changing the order means changing those
        	  // offsets too.
        	  String myCellTextContent = responded.get(position)+order_dist+carPart+date+addr.get(position)+fromRegionText+getOrderOptions(position);
        	  Spannable spannable = new SpannableString(myCellTextContent);
        	  // The options text at the end gets its own color.
        	  spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_20)), spannable.length()-getOrderOptions(position).length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        	  
              try {
            	  // sub is the index where the address begins, so sub-6..sub colors the six
            	  // characters before it; for a pre-order ending in "14:30 " that is the time.
            	  // When sub is below 6 the exception is ignored.
            	  int sub = myCellTextContent.length()-getOrderOptions(position).length()-fromRegionText.length()-addr.get(position).length();
                  spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_13)),sub-6,sub,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              } catch(Exception e){}
        	  // The distance is colored in two spans, its number and then its last three
        	  // characters "км "; responded is included because it comes first.
        	  if(!order_dist.equals("")){
        	     spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_19)),0,responded.get(position).length()+order_dist.length()-3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	     spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_19)),responded.get(position).length()+order_dist.length()-3,responded.get(position).length()+order_dist.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	  }
        	  // For a 12-digit phone the span covers the phone symbol plus the 16 characters
        	  // printPhone produces (12 digits and 4 separators); the next span covers the symbol
        	  // plus the raw phone length.
        	  if(phone.get(position).length() == 12){
           	   spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_19)),spannable.length()-getOrderOptions(position).length(),spannable.length()-(getOrderOptions(position).length()-phone.get(position).length()-5),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }            
              if(phone.get(position).length() > 2){
           	    spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_19)),spannable.length()-getOrderOptions(position).length(),spannable.length()-(getOrderOptions(position).length()-phone.get(position).length()-1),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }  
              // The car and tariff text is colored by tariff name: economy and light names,
              // minivan and everything else each get their own color.
              if(carPart.length() > 2){            
               if(carPart.toLowerCase().indexOf("эконом") != -1 || carPart.toLowerCase().indexOf("лайт") != -1 || carPart.toLowerCase().indexOf("економ") != -1){
                  spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_13)), responded.get(position).length()+order_dist.length(),responded.get(position).length()+order_dist.length()+carPart.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
               } else if(carPart.toLowerCase().indexOf("миниван") != -1){ 
            	  spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_09)), responded.get(position).length()+order_dist.length(),responded.get(position).length()+order_dist.length()+carPart.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    	                    	  
               } else {
              	  spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_20)), responded.get(position).length()+order_dist.length(),responded.get(position).length()+order_dist.length()+carPart.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);               	  
               }         	  
              }
              // The final stop line is trip length, last destination and its region text: the
              // length in the distance color and the rest in the address color.
              if(!getAddressTo(position).equals("")){
            	 Spannable spannable2 = new SpannableString(order_dist_km+getAddressTo(position)+toRegionText); 
            	 if(!order_dist_km.equals("")){
                	 spannable2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_19)),0,order_dist_km.length()-3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                	 spannable2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_19)),order_dist_km.length()-3,order_dist_km.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                 }   
            	 spannable2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_15)),order_dist_km.length(),spannable2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
            	 try {
                	 // Letters after the first "Д " up to the next space are colored, so in "… Д
                	 // 12А (…)" only "А" is; without a following space substring throws and the
                	 // catch keeps the base colors.
                	 String dom = order_dist_km+getAddressTo(position)+toRegionText;
                	 String wrds = "Д ";
                	 int pos1 = dom.indexOf(wrds);
                	 if(pos1 > -1){
                		 String wrds2 = " ";
                		 int pos2 = dom.indexOf(wrds2,pos1+2);
                		 String cool = dom.substring(pos1+2,pos2);
                		 char [] ch = dom.toCharArray();
                		 for(int h = pos1+2;h<pos2;++h){ 
                			if(Character.isLetter(ch[h])){
                               spannable2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_20)),h,h+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
                			}  
                		 }    	                	   	                	   
                	 }
        		} catch(Exception e){
        			LogCat.v(e.toString());
        	    }                      	  
            	 address_to.setText(spannable2, BufferType.SPANNABLE);
              }
              // In the day theme the house extension is found as "Д " plus extension in the row
              // text. startEx ends at the last non-digit in the extension, and that single
              // character is colored: "12А" gives startEx 2, coloring "А". An extension whose only
              // non-digit is its first character gets no color.
              if(!extension.get(position).trim().equals("")){
            	  
            	  String wrd2 = "Д "+extension.get(position);
            	  String wrd3 = extension.get(position);
            	  int startEx = 0;
            	  if(myCellTextContent.lastIndexOf(wrd2) > -1){
            		 char [] ch2 = wrd3.toCharArray();  
            		 for(int d = 0;d < ch2.length; ++d){ 
            		    if(!AppPrefs.isDigit(String.valueOf(ch2[d]))) startEx = d;
            		 } 
            	  }
            	  LogCat.v("[EXT] extension: "+extension.get(position)+"\nsource: "+myCellTextContent+"\nstart: "+myCellTextContent.indexOf(extension.get(position)));
            	  if(startEx > 0){
            		spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_20)),myCellTextContent.indexOf(wrd2)+startEx+2,myCellTextContent.indexOf(wrd2)+startEx+3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	  }                        	  
              }
              address_from.setText(spannable, BufferType.SPANNABLE);
          } else {
        	  // Night theme: the same row text and offsets as the day branch, with the night
        	  // palette.
        	  String myCellTextContent = responded.get(position)+order_dist+carPart+date+addr.get(position)+fromRegionText+getOrderOptions(position);
        	  Spannable spannable = new SpannableString(myCellTextContent);
        	  spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_14)), spannable.length()-getOrderOptions(position).length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	  
        	  try {
            	  // Same six-character span before the address as in the day branch.
            	  int sub = myCellTextContent.length()-getOrderOptions(position).length()-fromRegionText.length()-addr.get(position).length();
                  spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_13)),sub-6,sub,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              } catch(Exception e){}
        	  if(!order_dist.equals("")){
        		 spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_16)), 0, responded.get(position).length()+order_dist.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	     spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_16)),responded.get(position).length()+order_dist.length()-3,responded.get(position).length()+order_dist.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	  }
        	  
        	  // At night the two phone spans are exclusive: the 12-digit width applies first, else
        	  // the raw width.
        	  if(phone.get(position).length() == 12){
           	   spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_16)),spannable.length()-getOrderOptions(position).length(),spannable.length()-(getOrderOptions(position).length()-phone.get(position).length()-5),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              } else  if(phone.get(position).length() > 2){
           	    spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_16)),spannable.length()-getOrderOptions(position).length(),spannable.length()-(getOrderOptions(position).length()-phone.get(position).length()-1),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }  
              if(carPart.length() > 2){            
               if(carPart.toLowerCase().indexOf("эконом") != -1 || carPart.toLowerCase().indexOf("лайт") != -1 || carPart.toLowerCase().indexOf("економ") != -1){
                  spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_13)), responded.get(position).length()+order_dist.length(),responded.get(position).length()+order_dist.length()+carPart.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
               } else if(carPart.toLowerCase().indexOf("миниван") != -1){ 
            	   spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_09)), responded.get(position).length()+order_dist.length(),responded.get(position).length()+order_dist.length()+carPart.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
               }  else {
              	   spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_14)), responded.get(position).length()+order_dist.length(),responded.get(position).length()+order_dist.length()+carPart.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        	  
               }         	  
              }
              // Final stop line in the night palette, with the same house-number letter coloring.
              if(!getAddressTo(position).equals("")){
            	 Spannable spannable2 = new SpannableString(order_dist_km+getAddressTo(position)+toRegionText); 
            	 if(!order_dist_km.equals("")){
            	   spannable2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_16)), 0,order_dist_km.length()-3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	   spannable2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_16)), order_dist_km.length()-3,order_dist_km.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
            	 }  
            	 spannable2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_21)),order_dist_km.length(),spannable2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	 try {
                	 String dom = order_dist_km+getAddressTo(position)+toRegionText;
                	 String wrds = "Д ";
                	 int pos1 = dom.indexOf(wrds);
                	 if(pos1 > -1){
                		 String wrds2 = " ";
                		 int pos2 = dom.indexOf(wrds2,pos1+2);
                		 String cool = dom.substring(pos1+2,pos2);
                		 char [] ch = dom.toCharArray();
                		 for(int h = pos1+2;h<pos2;++h){ 
                			if(Character.isLetter(ch[h])){
                               spannable2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_14)),h,h+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
                			}  
                		 }    	                	   	                	   
                	 }
        		} catch(Exception e){
        			LogCat.v(e.toString());
        	    }                      	  
            	 address_to.setText(spannable2, BufferType.SPANNABLE);
              }  
              // At night the extension is found as a space plus the extension, and every letter in
              // it is colored: " 12А" colors "А". The search finds the first occurrence in the row
              // text.
              try {
                  if(!extension.get(position).trim().equals("")){
                	  String wrd2 = " "+extension.get(position);
                	  String wrd3 = extension.get(position);
                	  if(myCellTextContent.indexOf(wrd2) > -1){	  
           		         char [] ch2 = wrd3.toCharArray();  
           		         for(int d = 0;d < ch2.length; ++d){ 
           		    	   if(Character.isLetter(ch2[d])){
           		    		  spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.menu_btn_14)),myCellTextContent.indexOf(wrd2)+d+1,myCellTextContent.indexOf(wrd2)+d+2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           		    	   }
           		         }                        		  
                	  } 
                  }
              } catch(Exception e){
            	  LogCat.v(e.toString());
              }

            address_from.setText(spannable, BufferType.SPANNABLE);              
          }
          
          
          
		} catch(Exception e){
			LogCat.v(e.toString());
		}  
          
        return view;
    }
    
    
    /**
     * Asks the OSRM route service for the road distance from the driver to the order's pickup on a
     * daemon thread, and opens the refusal dialog when it beats the stored straight-line distance
     * by 1 km or more. The Handler binds to the calling thread's Looper, so this must be called on
     * a thread that has one, normally the main thread.
     */
    public void setOrderArrival(final String order_number){
      	final String lon0          = String.valueOf(AppPrefs.MY_LON);           
      	final String lat0          = String.valueOf(AppPrefs.MY_LAT);
      	// Coordinates are captured before the thread starts; for an unknown order getPos gives -1
      	// and getYlat throws here, on the caller's thread.
      	final String lon1          = String.valueOf(getYlon(getPos(order_number)));           
      	final String lat1          = String.valueOf(getYlat(getPos(order_number)));
        Handler addrHandler = new Handler() {
            public void handleMessage(Message msg) {                        
            	// The order may have left the list while the request was running, so the reply is
            	// ignored unless the number is still present; the position is looked up again for
            	// the same reason.
            	if(id.contains(order_number)){
            	   try {
            	    // проверяем расстояние
            		float filter_dist = AppPrefs.getOrderFilterDist(ctx, order_number);  
            		LogCat.v("[CDIST] filter_dist: "+filter_dist);
            		// Rejection needs a known stored distance, no per-order filter distance (0),
            		// and a road distance at least 1 km longer: stored 1.8 and road 3.0 differ by
            		// 1.2, so the dialog opens.
            		if( (getYdist(getPos(order_number)) >= 0) && (filter_dist == 0) && ((Double)msg.obj-getYdist(getPos(order_number)) >= 1) ){	
            	      AppPrefs.changeOrderRefusalCause(ctx, ctx.getString(R.string.str_incorrect_distance)+" "+msg.obj+"км)", order_number);
            		  setRejectOrder(order_number, (Double)msg.obj);            		   
            		} 	
            	   } catch(Exception e){
            		 LogCat.v(e.toString());
            	   }	
            	}
            }
        };
        Thread thread = new Thread(new Runnable() {
		  public void run() {	
	        try {
      		  
              String pathReq = AppPrefs.OSRM_API_URL; 
              // The route service takes lon,lat pairs separated by ";", driver first and pickup
              // second; AppPrefs.toServer produces the final address.
              String url = pathReq+lon0+","+lat0+";"+lon1+","+lat1;
	          URL aURL = new URL(AppPrefs.toServer(ctx, url));
	          HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
	          conn.setRequestMethod("GET");
	          conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
              conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
              conn.connect();
             
              BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
              StringBuilder sb = new StringBuilder();
              String line = null;
              while ((line = reader.readLine()) != null){
                sb.append(line + "\n");                    
              }
              String response = sb.toString();
              LogCat.v("[OSRM API] ROUTE: "+response);
              JSONObject jsonResponse;                   	              
        	  jsonResponse = new JSONObject(response);
        	  JSONArray routes = jsonResponse.getJSONArray("routes");
        	  // Only the first route is used; a reply without routes throws a JSONException, which
        	  // is logged and no message is sent.
        	  JSONObject route = routes.getJSONObject(0);
	          String order_dist = route.getString("distance");
              if(AppPrefs.isDigit(order_dist)){   
              	// Metres are rounded to two places, converted to km, multiplied by 1.2 and rounded
              	// to one place: 2500 m gives 2.5 km, then 3.0. The 0.001f literal is a float, and
              	// its tiny error disappears in the final rounding.
              	BigDecimal distance = new BigDecimal(order_dist).setScale(2,RoundingMode.HALF_UP);
                double km = Double.valueOf(distance.doubleValue()*0.001f);   
                km = km*1.2;
                final double ddistance = new BigDecimal(km).setScale(1,RoundingMode.HALF_UP).doubleValue();
                Message msg = addrHandler.obtainMessage(1,0,0,ddistance);  
                addrHandler.sendMessage(msg);
              } 
	        } catch(Exception e){  
	    	  LogCat.v(e.toString());             	    	 
	        }  	 
           }
        });  
            
     
        // As a daemon thread it does not keep the process alive while waiting on the network.
        thread.setDaemon(true);
        thread.start();
    }  

    
    /**
     * Reads order rows from the local "orders" table, either the one with this number or, for "",
     * every row with Status 'active'. Each matching row whose number is also in this adapter
     * appends 15 values in a fixed order, onspot_time and startTime each appearing twice. Several
     * rows simply follow each other, so callers read by offset, and an exception returns whatever
     * was collected so far.
     */
    ArrayList<String> getActiveOrder(String order_number){    	
    	LogCat.v("getActiveOrder order_id: "+order_number);
    	
    	ArrayList<String> order_line = new ArrayList<String>();
    	
    	try {
  		  SQLiteDatabase database = DbHelper.getInstance(ctx).getReadableDatabase();
   	      Cursor c = null;
          
          // The selection and its argument are chosen together, so an empty number queries without
          // arguments.
          c = database.query("orders", new String[] { "_id", "OrderID",  "clientId", "startTime", "redial", "length", "RealCost", "stopTime", "cost", "predTime", "phone", "phone_scr", "address", "onspot_time", "date_feed" }, 
                order_number.equals("") ? "Status = 'active'" : "OrderID = ?", 
                order_number.equals("") ? null : new String[] { order_number }, null, null, null);           
          if(c != null){               	
            if (c.moveToFirst()) {
        	  do{
        		 // Rows for orders that are not currently listed are skipped.
        		 if(id.contains(c.getString(c.getColumnIndex("OrderID")))){
        	       order_line.add(c.getString(c.getColumnIndex("OrderID")));
        		   order_line.add(c.getString(c.getColumnIndex("clientId")));
            	   order_line.add(c.getString(c.getColumnIndex("startTime")));
            	   order_line.add(c.getString(c.getColumnIndex("onspot_time")));	
            	   order_line.add(c.getString(c.getColumnIndex("redial")));
            	   order_line.add(c.getString(c.getColumnIndex("length")));
            	   order_line.add(c.getString(c.getColumnIndex("RealCost")));
            	   order_line.add(c.getString(c.getColumnIndex("onspot_time")));
            	   order_line.add(c.getString(c.getColumnIndex("startTime")));
            	   order_line.add(c.getString(c.getColumnIndex("stopTime")));
            	   order_line.add(c.getString(c.getColumnIndex("cost")));
            	   order_line.add(c.getString(c.getColumnIndex("predTime")));
            	   order_line.add(c.getString(c.getColumnIndex("phone")));
            	   order_line.add(c.getString(c.getColumnIndex("address")));   
            	   order_line.add(c.getString(c.getColumnIndex("date_feed")));   
        	     }      	
                } while (c.moveToNext()); 
            }
            c.close();
          }            
        } catch(Exception e){
  	      LogCat.v(e.toString());
        }     	
        return order_line;
    }  
    
    
    /**
     * Asks the OSRM route service for the driving distance between driver and order, and rejects
     * the order when that distance exceeds the stored one by 1 km or more.
     */
    public void setOrdersOSMDistanse(final String order_number){
        final String driver_lon = String.valueOf(AppPrefs.MY_LON);
        final String driver_lat = String.valueOf(AppPrefs.MY_LAT);
        final String order_lon = String.valueOf(getYlon(getPos(order_number)));
        final String order_lat = String.valueOf(getYlat(getPos(order_number)));

        // Receives a road distance in km (a Double in message.obj) for one order.
        final Handler distOSMHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (id.contains(order_number)) {
                    try {
                        float orderFilterDist = AppPrefs.getOrderFilterDist(ctx, order_number);
                        LogCat.v("[CDIST] filter_dist: " + orderFilterDist);
                        // Same rejection rule as setOrderArrival, but the stored distance is read
                        // by indexOf each time instead of through getYdist.
                        if (dist.get(id.indexOf(order_number)) >= 0.0d && orderFilterDist == 0.0f && (Double) message.obj - dist.get(id.indexOf(order_number)) >= 1.0d) {
                            AppPrefs.changeOrderRefusalCause(ctx, ctx.getString(R.string.str_incorrect_distance) + " " + message.obj + "км)", order_number);
                            setRejectOrder(order_number, (Double) message.obj);
                        }
                    } catch (Exception e) {
                        LogCat.v(e.toString());
                    }
                }
            }
        };

        // The result is posted to distOSMHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder urlString = new StringBuilder();
                urlString.append(AppPrefs.OSRM_API_URL);
                urlString.append(driver_lon);
                urlString.append(",");
                urlString.append(driver_lat);
                urlString.append(";");
                urlString.append(order_lon);
                urlString.append(",");
                urlString.append(order_lat);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(AppPrefs.toServer(ctx, urlString.toString())).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
                    connection.setReadTimeout(AppPrefs.READ_TIMEOUT);
                    connection.connect();
                    java.io.InputStream in = connection.getInputStream();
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
                    String distance = object.getJSONArray("routes").getJSONObject(0).getString("distance");
                    if (AppPrefs.isDigit(distance)) {
                        double converted = new BigDecimal(distance).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        // meters to kilometers
                        double round_engine_dist_coef = converted * 0.001f;
                        // The 1.2 factor matches setOrderArrival, so both paths compare the same
                        // inflated road distance.
                        double map_result = new BigDecimal(round_engine_dist_coef * 1.2).setScale(1, RoundingMode.HALF_UP).doubleValue();
                        // The message carries the km value as a Double in obj; the Handler was
                        // created on the calling thread, so that thread needs a Looper.
                        distOSMHandler.sendMessage(distOSMHandler.obtainMessage(1, 0, 0, Double.valueOf(map_result)));
                    }
                } catch (Exception e) {
                    LogCat.v(e.toString());
                }
            }
        }).start();
    }        
    
    /**
     * Computes the straight-line distance from the driver to row i's pickup on a worker thread and
     * stores it through a Handler on the calling thread. Nothing happens until a GPS fix exists
     * and the row has numeric coordinates.
     */
    public void setOrderDistanse(final int i){ 
      final String order_number = id.get(i);
        Handler distHandler = new Handler() {
            public void handleMessage(Message msg) {            	
            	// The guard only checks that the order number is still listed; the value is
            	// written at index i as captured when the calculation started.
            	if(id.contains(order_number)){ 
            	  try {
            	   // Redraws the list and updates the stored ether copy, so later refreshes that
            	   // copy getDist start from this value.
            	   dist.set(i, (Double)msg.obj);
          	       LogCat.v("dist: "+String.valueOf(dist.get(i))+" addr: "+(Double)msg.obj);
                   notifyDataSetChanged();
                   AppPrefs.etherOrders.setDist(AppPrefs.etherOrders.isOrderExist(order_number), (Double)msg.obj);
            	  } catch (Exception e){
            		LogCat.v(e.toString());
            	  }	
        	      try {
        		    AppPrefs.etherOrders.setDist(AppPrefs.etherOrders.isOrderExist(order_number), (Double)msg.obj);
            	  } catch(Exception e){
            		LogCat.v("update dist on ether "+e.toString());   
            	  }           	      
            	}
            }
        };

        try {
     	     if( (AppPrefs.MY_LAT != 0 && AppPrefs.MY_LON !=0) && AppPrefs.isDigit(getYlat(i)) && AppPrefs.isDigit(getYlon(i))){
                final double lat = Double.parseDouble(getYlat(i));
                final double lon = Double.parseDouble(getYlon(i));                
                Thread thread = new Thread(new Runnable() {
                	public void run() {                       
                  	   // calculateDistance returns metres; they are rounded to two places,
                  	   // converted to km and rounded to one place, so 1534.27 m becomes 1.5.
                  	   double km = calculateDistance(AppPrefs.MY_LAT, AppPrefs.MY_LON, lat, lon);                	          	                	     	  
           	    	   BigDecimal distance = new BigDecimal(km).setScale(2,RoundingMode.HALF_UP);
                       km = Double.valueOf(distance.doubleValue()*0.001f);                    
                       final double ddistance = new BigDecimal(km).setScale(1,RoundingMode.HALF_UP).doubleValue();
                       LogCat.v("# координаты расч.: "+String.valueOf(ddistance));
                       Message msg = distHandler.obtainMessage(1,0,0,ddistance);  
                       distHandler.sendMessage(msg);                         
                	}
                });
                thread.start();     
     	    } 
        } catch(Exception e){
      	    LogCat.v(e.toString());       	
        }    	
    } 
    
    /**
     * Recomputes every row's distance, but only with a GPS fix and only after the driver has moved
     * more than 50 m (calculateDistance returns metres) since the last run. The last position is
     * updated right after the requests start, not when their results come back.
     */
    public void setOrdersDistanse(){    	
    	if( (AppPrefs.MY_LAT != 0 && AppPrefs.MY_LON != 0) && calculateDistance(last_lat, last_lon, AppPrefs.MY_LAT, AppPrefs.MY_LON) > 50){
    	  for(int c = 0;c < getCount(); ++c) setOrderDistanse(c);
    	   last_lat = AppPrefs.MY_LAT;
    	   last_lon = AppPrefs.MY_LON;
    	}
    }
    
    /**
     * Haversine great-circle distance in metres on a sphere of radius 6371 km. One degree of
     * latitude gives about 111195 m, and identical points give 0.
     */
    public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {  
        double earthRadius = 6371.0d;
        // Absolute differences are enough because only squared sines of the half angles are used.
        double dLat = Math.toRadians(Math.abs(lat1-lat2));  
        double dLng = Math.toRadians(Math.abs(lng1-lng2)); 
        double sindLat = Math.sin(dLat / 2);  
        double sindLng = Math.sin(dLng / 2);  
        double a = Math.pow(sindLat, 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))  
                * Math.pow(sindLng, 2);  
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));  
        double dist = earthRadius * c*1000;  
        return dist;  
    }   
    
    /**
     * Plays one notification after a refresh added orders, when AppPrefs.PLAY_SOUND_NEW_ORDERS
     * allows it. The near sound wins when it is enabled and a near order arrived; otherwise the
     * new-order sound plays if enabled. A custom sound path from preferences is used when set,
     * else the bundled raw sound.
     */
    private void Sound(){
      if(isAdded && AppPrefs.PLAY_SOUND_NEW_ORDERS){    	       	
    	// isAdded is cleared before playing, so a failure below does not repeat the attempt on the
    	// next refresh.
    	isAdded = false;
    	try {
    		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this.ctx);
    		boolean play_new = mPrefs.getBoolean("play_sound_new_orders", true);
    		boolean play_near = mPrefs.getBoolean("play_sound_near_orders", false);
    		String new_sound = mPrefs.getString("new_orders_sound_path", "");
    		String near_sound = mPrefs.getString("near_orders_sound_path", "");

    	    if(play_near && isNear){
    	      if(!near_sound.equals("")){
    	        MediaPlayer sound = MediaPlayer.create(this.ctx, Uri.parse(near_sound));
    	        sound.start();
		        // Each player releases itself on completion; a player created each time is never
		        // reused.
		        sound.setOnCompletionListener(new OnCompletionListener() {
	   			  @Override
	   			  public void onCompletion(MediaPlayer mp) {
	   				mp.release();
	   			  }
	   		    });    		    
    	      } else {  
    	        MediaPlayer sound = MediaPlayer.create(this.ctx, R.raw.near);
	            sound.start();
		    	sound.setOnCompletionListener(new OnCompletionListener() {
				  @Override
				  public void onCompletion(MediaPlayer mp) {
					mp.release();
				  }
			    });   
    	      }       		
    	    } else if(play_new){ 
    		  if(!new_sound.equals("")){
        	    MediaPlayer sound = MediaPlayer.create(this.ctx, Uri.parse(new_sound));
        	    sound.start();
    		    sound.setOnCompletionListener(new OnCompletionListener() {
     			  @Override
     			  public void onCompletion(MediaPlayer mp) {
    				mp.release();
    			  }
    			});    		    
    		  } else {
     	        MediaPlayer sound = MediaPlayer.create(this.ctx, R.raw.add_order);
     		    sound.start();
    		    sound.setOnCompletionListener(new OnCompletionListener() {
     		      @Override
     		      public void onCompletion(MediaPlayer mp) {
    			    mp.release();
    		      }
    		    });
    		  }  		
    	    }  	
    		
    	} catch(Exception e){
    		LogCat.v("Sound error: "+e.toString());
    	}
    	// isNear is cleared only inside this block, so a near flag set while isAdded stays false
    	// survives until the next sound.
    	isNear = false;
      }	
    }
    
    
    /**
     * True when any row has fresh "0".
     */
    private boolean isUpdated(){
    	for(int c=0;c<getCount();++c){
    		if(fresh.get(c).equals("0")) return true;
    	}
    	return false;
    }
    
    /**
     * Fills a fresh Ether snapshot through AppPrefs.etherOrders for this order number and appends
     * the first entry whose number matches, then notifies the list. It does not check whether the
     * order is already listed, so repeated calls add duplicates.
     */
    public void setOrderByNumber(String order_id){
    	try {
    	  Ether orderSet =  new Ether(ctx);
          AppPrefs.etherOrders.getOrderSet(orderSet,order_id);
    	  for(int i=0;i<orderSet.getCount();++i){
    		if(orderSet.getOrderNumber(i).equals(order_id)){
    		  LogCat.v("[OBN] orderSet: "+orderSet.getOrderNumber(i)+" order_id: "+order_id);
        	  addOrder( orderSet.getOrderNumber(i)  ,
                      orderSet.getOwned(i), 
                      orderSet.getSourse(i)         ,
                      orderSet.getDatePred(i)       ,
                      orderSet.getDateOpen(i)       ,
                      orderSet.getDateAssigned(i)   ,
                      orderSet.getTrans(i)          ,        		
                      orderSet.getNotify(i)         ,
                      orderSet.getOptions(i)        ,
                      orderSet.getPrice(i)          ,
                      orderSet.getTariff(i)         ,
                      orderSet.getHorin(i)          ,
                      orderSet.getConditioner(i)    ,
                      orderSet.getPriceStaticEnabled(i) ,
                      orderSet.getDid(i)            ,
                      orderSet.getCost(i)           ,      
                      orderSet.getDiscont(i)   ,
                      orderSet.getFdiscountDriver(i)   ,
                      orderSet.getFromacc(i)   ,
                      orderSet.getFratio(i)   ,
                      orderSet.getDistance(i)       ,
                      orderSet.getRedial(i)         ,
                      orderSet.getBonusLong(i)      ,
                      orderSet.getBonusFar(i)       ,
                      orderSet.getPoint_a(i)        ,
                      orderSet.getPoint_b(i)        ,
                      orderSet.getClient(i)         ,
                      orderSet.getCar(i)            ,
                      orderSet.getCountExec(i)      ,
                      orderSet.getPhone(i)          ,
                      orderSet.getPhoneSecret(i)    ,
                      orderSet.getNote(i)           ,
                      orderSet.getLocations(i)      ,
                      orderSet.getAddress(i)        ,
                      orderSet.getDest(i)           ,
                      orderSet.getRegion(i)          ,        		
                      orderSet.getDist(i)           ,
                      orderSet.getDateFeed(i)       ,
                      orderSet.getPhoneRating(i)    ,
                      orderSet.getPhoneInvalid(i)   ,
                      orderSet.getDiscontButtons(i) , 
                      orderSet.getExtension(i),
                      orderSet.getFurgent(i),
                      orderSet.getFurgentPrice(i));
        	  notifySetChanged();        		        	
        	  break;
    		}	
    	  }
        } catch(Exception e){  
          LogCat.v(e.toString());
        }
      }    
    
    /**
     * Brings the list in line with the current ether snapshot. The near or custom filter and the
     * pre-order filter each rebuild the whole list in their own order and return early. Without
     * them, rows are synced in place. Every path ends with the distance refresh, the sound and the
     * list notification, also after an exception in the outer block.
     */
    public void updateAdapter() {
        try {
          Ether orderSet =  new Ether(ctx);
          AppPrefs.etherOrders.getOrderSet(orderSet);
          
          try {
        	// Фильтр ближайших заказов    
            if(AppPrefs.ORDERS_FILTER_NEAR || AppPrefs.ORDERS_FILTER_CUSTOM){
              // Near or custom filter: the list is rebuilt from scratch, inserting each order
              // before the first listed row with a known, larger distance.
              removeAllItem();                               
              for(int i=0;i<orderSet.getCount();++i){
            	// Fresh orders ("1") arm the sound, and a fresh order with a known distance under
            	// nearKm also arms the near sound.
            	if(orderSet.getFreshOrder(i).equals("1")){
            	  isAdded = true;  
            	  if( (orderSet.getDist(i)>-1) && (orderSet.getDist(i)<nearKm) ) isNear = true;
            	  LogCat.v("[NEAR] FreshOrder: "+orderSet.getFreshOrder(i)+" dist: "+orderSet.getDist(i)+" address: "+orderSet.getAddress(i));
            	}
                // Orders with distance -1, and the first order when the list is empty, go straight
                // to the end. So [0.5, 2.0] plus 1.2 gives [0.5, 1.2, 2.0], while unknown
                // distances keep arrival order at the back.
                if(orderSet.getDist(i) != -1 && getCount() != 0){
                 	int d2 = 0;
                 	for(int d=0;d<getCount();++d){                 		
                	  // Rows with unknown distance are passed over in the search, so an order can
                	  // land after such a row.
                	  if( getYdist(d)>-1 && (orderSet.getDist(i) < getYdist(d)) ) { addOrder(d, orderSet.getOrderNumber(i)  ,
                        orderSet.getOwned(i), 
                        orderSet.getSourse(i)         ,
                        orderSet.getDatePred(i)       ,
                        orderSet.getDateOpen(i)       ,
                        orderSet.getDateAssigned(i)   ,
                        orderSet.getTrans(i)          ,        		
                        orderSet.getNotify(i)         ,
                        orderSet.getOptions(i)        ,
                        orderSet.getPrice(i)          ,
                        orderSet.getTariff(i)         ,
                        orderSet.getHorin(i)          ,
                        orderSet.getConditioner(i)    ,
                        orderSet.getPriceStaticEnabled(i) ,
                        orderSet.getDid(i)            ,
                        orderSet.getCost(i)           ,      
                        orderSet.getDiscont(i)   ,
                        orderSet.getFdiscountDriver(i)   ,
                        orderSet.getFromacc(i)   ,
                        orderSet.getFratio(i)   ,
                        orderSet.getDistance(i)       ,
                        orderSet.getRedial(i)         ,
                        orderSet.getBonusLong(i)      ,
                        orderSet.getBonusFar(i)       ,
                        orderSet.getPoint_a(i)        ,
                        orderSet.getPoint_b(i)        ,
                        orderSet.getClient(i)         ,
                        orderSet.getCar(i)            ,
                        orderSet.getCountExec(i)      ,
                        orderSet.getPhone(i)          ,
                        orderSet.getPhoneSecret(i)    ,
                        orderSet.getNote(i)           ,
                        orderSet.getLocations(i)      ,
                        orderSet.getAddress(i)        ,
                        orderSet.getDest(i)           ,
                        orderSet.getRegion(i)          ,        		
                        orderSet.getDist(i)           ,
                        orderSet.getDateFeed(i)       ,
                        orderSet.getPhoneRating(i)    ,
                        orderSet.getPhoneInvalid(i)   ,
                        orderSet.getDiscontButtons(i) , 
                        orderSet.getExtension(i),
	                    orderSet.getFurgent(i),
	                    orderSet.getFurgentPrice(i));
             	        // Setting d2 to the new count marks the order as inserted, so the append
             	        // below is skipped; break ends the search.
             	        d2 = getCount();
                        d = d2; 
                        break;
                      }    
                    } 
                    // No listed row was farther away, so the order is appended.
                    if(d2==0){
                      addOrder(  orderSet.getOrderNumber(i)  ,
                        orderSet.getOwned(i), 
                        orderSet.getSourse(i)         ,
                        orderSet.getDatePred(i)       ,
                        orderSet.getDateOpen(i)       ,
                        orderSet.getDateAssigned(i)   ,
                        orderSet.getTrans(i)          ,        		
                        orderSet.getNotify(i)         ,
                        orderSet.getOptions(i)        ,
                        orderSet.getPrice(i)          ,
                        orderSet.getTariff(i)         ,
                        orderSet.getHorin(i)          ,
                        orderSet.getConditioner(i)    ,
                        orderSet.getPriceStaticEnabled(i) ,
                        orderSet.getDid(i)            ,
                        orderSet.getCost(i)           ,      
                        orderSet.getDiscont(i)   ,
                        orderSet.getFdiscountDriver(i)   ,
                        orderSet.getFromacc(i)   ,
                        orderSet.getFratio(i)   ,
                        orderSet.getDistance(i)       ,
                        orderSet.getRedial(i)         ,
                        orderSet.getBonusLong(i)      ,
                        orderSet.getBonusFar(i)       ,
                        orderSet.getPoint_a(i)        ,
                        orderSet.getPoint_b(i)        ,
                        orderSet.getClient(i)         ,
                        orderSet.getCar(i)            ,
                        orderSet.getCountExec(i)      ,
                        orderSet.getPhone(i)          ,
                        orderSet.getPhoneSecret(i)    ,
                        orderSet.getNote(i)           ,
                        orderSet.getLocations(i)      ,
                        orderSet.getAddress(i)        ,
                        orderSet.getDest(i)           ,
                        orderSet.getRegion(i)          ,        		
                        orderSet.getDist(i)           ,
                        orderSet.getDateFeed(i)       ,
                        orderSet.getPhoneRating(i)    ,
                        orderSet.getPhoneInvalid(i)   ,
                        orderSet.getDiscontButtons(i) , 
                        orderSet.getExtension(i),
	                    orderSet.getFurgent(i),
	                    orderSet.getFurgentPrice(i));
                    } 
                }  else {                
                    addOrder(  orderSet.getOrderNumber(i)  ,
                      orderSet.getOwned(i), 
                      orderSet.getSourse(i)         ,
                      orderSet.getDatePred(i)       ,
                      orderSet.getDateOpen(i)       ,
                      orderSet.getDateAssigned(i)   ,
                      orderSet.getTrans(i)          ,        		
                      orderSet.getNotify(i)         ,
                      orderSet.getOptions(i)        ,
                      orderSet.getPrice(i)          ,
                      orderSet.getTariff(i)         ,
                      orderSet.getHorin(i)          ,
                      orderSet.getConditioner(i)    ,
                      orderSet.getPriceStaticEnabled(i) ,
                      orderSet.getDid(i)            ,
                      orderSet.getCost(i)           ,      
                      orderSet.getDiscont(i)   ,
                      orderSet.getFdiscountDriver(i)   ,
                      orderSet.getFromacc(i)   ,
                      orderSet.getFratio(i)   ,
                      orderSet.getDistance(i)       ,
                      orderSet.getRedial(i)         ,
                      orderSet.getBonusLong(i)      ,
                      orderSet.getBonusFar(i)       ,
                      orderSet.getPoint_a(i)        ,
                      orderSet.getPoint_b(i)        ,
                      orderSet.getClient(i)         ,
                      orderSet.getCar(i)            ,
                      orderSet.getCountExec(i)      ,
                      orderSet.getPhone(i)          ,
                      orderSet.getPhoneSecret(i)    ,
                      orderSet.getNote(i)           ,
                      orderSet.getLocations(i)      ,
                      orderSet.getAddress(i)        ,
                      orderSet.getDest(i)           ,
                      orderSet.getRegion(i)          ,        		
                      orderSet.getDist(i)           ,
                      orderSet.getDateFeed(i)       ,
                      orderSet.getPhoneRating(i)    ,
                      orderSet.getPhoneInvalid(i)   ,
                      orderSet.getDiscontButtons(i) , 
                      orderSet.getExtension(i),
	                  orderSet.getFurgent(i),
	                  orderSet.getFurgentPrice(i));
                }  
              }
              // Returning here keeps the remove, update and append sync below from running on the
              // sorted list.
              setOrdersDistanse();
              notifySetChanged();	   
        	  Sound();	            
              return;
            }
          } catch(Exception e){
        	LogCat.v("[NEAR] "+e.toString()); 
          }	
          
          // Предварительные заказы, сортировка по дате
          try {
          // Pre-order filter: rebuilt by ascending pre-order time. A new order goes before the
          // first row whose time is equal or later, so ties land in front; existing [1000, 3000]
          // plus 2000 gives [1000, 2000, 3000].
          if(AppPrefs.ORDERS_FILTER_PRED){   
            removeAllItem();   
            for(int c=0;c<orderSet.getCount();++c){
            	 // The first order goes in unconditionally.
            	 if(getCount()==0){
                   addOrder( orderSet.getOrderNumber(c)  ,
                   orderSet.getOwned(c), 
                   orderSet.getSourse(c)         ,
                   orderSet.getDatePred(c)       ,
                   orderSet.getDateOpen(c)       ,
                   orderSet.getDateAssigned(c)   ,
                   orderSet.getTrans(c)          ,        		
                   orderSet.getNotify(c)         ,
                   orderSet.getOptions(c)        ,
                   orderSet.getPrice(c)          ,
                   orderSet.getTariff(c)         ,
                   orderSet.getHorin(c)          ,
                   orderSet.getConditioner(c)    ,
                   orderSet.getPriceStaticEnabled(c) ,
                   orderSet.getDid(c)            ,
                   orderSet.getCost(c)           ,      
                   orderSet.getDiscont(c)   ,
                   orderSet.getFdiscountDriver(c)   ,
                   orderSet.getFromacc(c)   ,
                   orderSet.getFratio(c)   ,
                   orderSet.getDistance(c)       ,
                   orderSet.getRedial(c)         ,
                   orderSet.getBonusLong(c)      ,
                   orderSet.getBonusFar(c)       ,
                   orderSet.getPoint_a(c)        ,
                   orderSet.getPoint_b(c)        ,
                   orderSet.getClient(c)         ,
                   orderSet.getCar(c)            ,
                   orderSet.getCountExec(c)      ,
                   orderSet.getPhone(c)          ,
                   orderSet.getPhoneSecret(c)    ,
                   orderSet.getNote(c)           ,
                   orderSet.getLocations(c)      ,
                   orderSet.getAddress(c)        ,
                   orderSet.getDest(c)           ,
                   orderSet.getRegion(c)          ,        		
                   orderSet.getDist(c)           ,
                   orderSet.getDateFeed(c)       ,
                   orderSet.getPhoneRating(c)    ,
                   orderSet.getPhoneInvalid(c)   ,
                   orderSet.getDiscontButtons(c) , 
                   orderSet.getExtension(c),
                   orderSet.getFurgent(c),
            	   orderSet.getFurgentPrice(c));
            	 } else {    
            	   int sort = 0;
            	   for(int x=0;x<getCount();++x){
            		 LogCat.v("[PRED SORT] \ngetDatePred(x): "+orderSet.getDatePred(c)+"\ngetYpred(c): "+getYpred(x)+"\ngetCount(): "+getCount()+"\norderSet.getCount(): "+orderSet.getCount());
            		 // Both times must be numeric for the comparison; orders with non-numeric
            		 // times are never inserted and fall through to the append below.
            		 if(AppPrefs.isDigit(orderSet.getDatePred(c)) && AppPrefs.isDigit(getYpred(x)) && (Long.parseLong(orderSet.getDatePred(c)) <= Long.parseLong(getYpred(x))) ){
                	  addOrder( x                     ,
                      orderSet.getOrderNumber(c)  ,
                      orderSet.getOwned(c), 
                      orderSet.getSourse(c)         ,
                      orderSet.getDatePred(c)       ,
                      orderSet.getDateOpen(c)       ,
                      orderSet.getDateAssigned(c)   ,
                      orderSet.getTrans(c)          ,        		
                      orderSet.getNotify(c)         ,
                      orderSet.getOptions(c)        ,
                      orderSet.getPrice(c)          ,
                      orderSet.getTariff(c)         ,
                      orderSet.getHorin(c)          ,
                      orderSet.getConditioner(c)    ,
                      orderSet.getPriceStaticEnabled(c) ,
                      orderSet.getDid(c)            ,
                      orderSet.getCost(c)           ,      
                      orderSet.getDiscont(c)   ,
                      orderSet.getFdiscountDriver(c)   ,
                      orderSet.getFromacc(c)   ,
                      orderSet.getFratio(c)   ,
                      orderSet.getDistance(c)       ,
                      orderSet.getRedial(c)         ,
                      orderSet.getBonusLong(c)      ,
                      orderSet.getBonusFar(c)       ,
                      orderSet.getPoint_a(c)        ,
                      orderSet.getPoint_b(c)        ,
                      orderSet.getClient(c)         ,
                      orderSet.getCar(c)            ,
                      orderSet.getCountExec(c)      ,
                      orderSet.getPhone(c)          ,
                      orderSet.getPhoneSecret(c)    ,
                      orderSet.getNote(c)           ,
                      orderSet.getLocations(c)      ,
                      orderSet.getAddress(c)        ,
                      orderSet.getDest(c)           ,
                      orderSet.getRegion(c)          ,        		
                      orderSet.getDist(c)           ,
                      orderSet.getDateFeed(c)       ,
                      orderSet.getPhoneRating(c)    ,
                      orderSet.getPhoneInvalid(c)   ,
                      orderSet.getDiscontButtons(c) , 
                      orderSet.getExtension(c),
	                  orderSet.getFurgent(c),
	                  orderSet.getFurgentPrice(c));
                	  // Setting x to the new count ends the loop after insertion, and a non-zero
                	  // sort tells the code below not to append.
                	  sort  = getCount();
                	  x     = sort;        		                		
            		}
                  }            	   
            	  // No listed row was later, so the order goes to the end.
            	  if(sort==0){
            		addOrder( orderSet.getOrderNumber(c)  ,
            		orderSet.getOwned(c), 
            		orderSet.getSourse(c)         ,
      		        orderSet.getDatePred(c)       ,
      		        orderSet.getDateOpen(c)       ,
      		        orderSet.getDateAssigned(c)   ,
      		        orderSet.getTrans(c)          ,        		
      		        orderSet.getNotify(c)         ,
      		        orderSet.getOptions(c)        ,
      		        orderSet.getPrice(c)          ,
      		        orderSet.getTariff(c)         ,
      		        orderSet.getHorin(c)          ,
      		        orderSet.getConditioner(c)    ,
                    orderSet.getPriceStaticEnabled(c) ,
      		        orderSet.getDid(c)            ,
      		        orderSet.getCost(c)           ,      
      		        orderSet.getDiscont(c)   ,
      		        orderSet.getFdiscountDriver(c)   ,
      		        orderSet.getFromacc(c)   ,
      		        orderSet.getFratio(c)   ,
      		        orderSet.getDistance(c)       ,
      		        orderSet.getRedial(c)         ,
      		        orderSet.getBonusLong(c)      ,
      		        orderSet.getBonusFar(c)       ,
      		        orderSet.getPoint_a(c)        ,
      		        orderSet.getPoint_b(c)        ,
      		        orderSet.getClient(c)         ,
      		        orderSet.getCar(c)            ,
      		        orderSet.getCountExec(c)      ,
      		        orderSet.getPhone(c)          ,
      		        orderSet.getPhoneSecret(c)    ,
      		        orderSet.getNote(c)           ,
      		        orderSet.getLocations(c)      ,
      		        orderSet.getAddress(c)        ,
      		        orderSet.getDest(c)           ,
      		        orderSet.getRegion(c)          ,        		
      		        orderSet.getDist(c)           ,
      		        orderSet.getDateFeed(c)       ,
      		        orderSet.getPhoneRating(c)    ,
      		        orderSet.getPhoneInvalid(c)   ,
      		        orderSet.getDiscontButtons(c) , 
      		        orderSet.getExtension(c),		
	                orderSet.getFurgent(c),
	                orderSet.getFurgentPrice(c));
            		  }
            	   }
            }
            // This path does not set isAdded, so Sound plays here only if an earlier refresh left
            // it set.
            setOrdersDistanse();   
            notifySetChanged();
        	Sound();
           return;
          }          
          } catch(Exception e){
          	LogCat.v(e.toString());
          }
           
          // Удаляем заказы, которых больше нет в эфире
          int i;
          // Rows whose number no longer appears in the snapshot are removed. After each removal
          // the index is reset to -1 so the loop restarts at 0, since later rows have shifted
          // down.
          for(i=0;i<getCount();++i){
            try {
              if( orderSet.isOrderExist(id.get(i))==-1 ){
                removeItem(i);	
                i = -1; 
              }
            } catch(Exception e){
            	LogCat.v("[NEAR] "+e.toString());	
            	// Any exception stops the removal pass, keeping the rows not yet checked.
            	break;
            }
          }
          // Обновлённые заказы переносятся в конец списка, новые добавляются
          for (i=0;i<orderSet.getCount(); ++i){   
            int a = id.indexOf(orderSet.getOrderNumber(i));
            // An order that is listed and marked fresh is updated and then moved to the end of the
            // list.
            if(a != -1 && orderSet.getFreshOrder(i).equals("1")){
              // setOrder runs first so its comparisons against the stored row write journal
              // entries for changes to the driver's own orders. The row is then replaced by a new
              // copy, which also clears its responded and status marks. The 14th argument here is
              // getPrice, where the other calls pass getPriceStaticEnabled.
              setOrder( a, orderSet.getOrderNumber(i) , orderSet.getOwned(i), orderSet.getSourse(i) , orderSet.getDatePred(i) , 
                orderSet.getDateOpen(i) , orderSet.getDateAssigned(i) , orderSet.getTrans(i) , orderSet.getNotify(i) 
                , orderSet.getOptions(i) , orderSet.getPrice(i)  , orderSet.getTariff(i) , orderSet.getHorin(i) , orderSet.getConditioner(i) 
                , orderSet.getPrice(i)      , orderSet.getDid(i)          , orderSet.getCost(i) , orderSet.getDiscont(i) , orderSet.getFdiscountDriver(i) , orderSet.getFromacc(i) , orderSet.getFratio(i) , orderSet.getDistance(i)  , orderSet.getRedial(i)
                , orderSet.getBonusLong(i) , orderSet.getBonusFar(i) , orderSet.getPoint_a(i) , orderSet.getPoint_b(i)  , orderSet.getClient(i) , orderSet.getCar(i)
                , orderSet.getCountExec(i) , orderSet.getPhone(i)  , orderSet.getPhoneSecret(i) , orderSet.getNote(i) , orderSet.getLocations(i) , orderSet.getAddress(i)
                , orderSet.getDest(i) , orderSet.getRegion(i) , orderSet.getDist(i)  , orderSet.getDateFeed(i)
                , orderSet.getPhoneRating(i), orderSet.getPhoneInvalid(i), orderSet.getDiscontButtons(i), orderSet.getExtension(i)
                , orderSet.getFurgent(i), orderSet.getFurgentPrice(i));                             
              // The updated copy is appended before the old row is removed, so index a still
              // points at the old row when removeItem runs.
              addOrder( orderSet.getOrderNumber(i) , orderSet.getOwned(i), orderSet.getSourse(i) , orderSet.getDatePred(i) , 
                orderSet.getDateOpen(i) , orderSet.getDateAssigned(i) , orderSet.getTrans(i) , orderSet.getNotify(i) 
                , orderSet.getOptions(i) , orderSet.getPrice(i)  , orderSet.getTariff(i) , orderSet.getHorin(i) , orderSet.getConditioner(i) 
                , orderSet.getPriceStaticEnabled(i) , orderSet.getDid(i)          , orderSet.getCost(i) , orderSet.getDiscont(i) , orderSet.getFdiscountDriver(i) , orderSet.getFromacc(i) , orderSet.getFratio(i) , orderSet.getDistance(i)  , orderSet.getRedial(i)
                , orderSet.getBonusLong(i) , orderSet.getBonusFar(i) , orderSet.getPoint_a(i) , orderSet.getPoint_b(i)  , orderSet.getClient(i) , orderSet.getCar(i)
                , orderSet.getCountExec(i) , orderSet.getPhone(i)  , orderSet.getPhoneSecret(i) , orderSet.getNote(i) , orderSet.getLocations(i) , orderSet.getAddress(i)
                , orderSet.getDest(i) , orderSet.getRegion(i) , orderSet.getDist(i)  , orderSet.getDateFeed(i)
                , orderSet.getPhoneRating(i) , orderSet.getPhoneInvalid(i) , orderSet.getDiscontButtons(i), orderSet.getExtension(i)
                , orderSet.getFurgent(i) , orderSet.getFurgentPrice(i));
              removeItem(a);
            } else if(a == -1){
              // Orders not yet listed are appended and arm the sound, and the near sound as well
              // when closer than nearKm.
              addOrder( orderSet.getOrderNumber(i) , orderSet.getOwned(i), orderSet.getSourse(i) , orderSet.getDatePred(i) , 
                orderSet.getDateOpen(i) , orderSet.getDateAssigned(i) , orderSet.getTrans(i) , orderSet.getNotify(i) 
                , orderSet.getOptions(i) , orderSet.getPrice(i)  , orderSet.getTariff(i) , orderSet.getHorin(i) , orderSet.getConditioner(i) 
                , orderSet.getPriceStaticEnabled(i) , orderSet.getDid(i)          , orderSet.getCost(i) , orderSet.getDiscont(i) , orderSet.getFdiscountDriver(i) , orderSet.getFromacc(i) , orderSet.getFratio(i) , orderSet.getDistance(i)  , orderSet.getRedial(i)
                , orderSet.getBonusLong(i) , orderSet.getBonusFar(i) , orderSet.getPoint_a(i) , orderSet.getPoint_b(i)  , orderSet.getClient(i) , orderSet.getCar(i)
                , orderSet.getCountExec(i) , orderSet.getPhone(i)  , orderSet.getPhoneSecret(i) , orderSet.getNote(i) , orderSet.getLocations(i) , orderSet.getAddress(i)
                , orderSet.getDest(i) , orderSet.getRegion(i) , orderSet.getDist(i)  , orderSet.getDateFeed(i)
                , orderSet.getPhoneRating(i) , orderSet.getPhoneInvalid(i) , orderSet.getDiscontButtons(i), orderSet.getExtension(i)
                , orderSet.getFurgent(i) , orderSet.getFurgentPrice(i));		
              isAdded = true;            		  
              if( (orderSet.getDist(i)>-1) && (orderSet.getDist(i)<nearKm) ) isNear = true;
            }
          }
        }  catch(Exception e){ 
          // On failure the list is still redrawn so the screen shows whatever was synced.
          LogCat.v("[NEAR] "+e.toString());
          setOrdersDistanse();
          Sound();            
          notifySetChanged();   
          return; 
        }
        setOrdersDistanse();
        Sound();
        notifySetChanged();
    }
    
    /**
     * Appends one row, adding a value to every parallel list so positions stay aligned. responded
     * and status start empty, fresh "0" and visible true, whatever the source data says.
     */
    private void addOrder( String id, String owned, String source, String date_pred, 
    		String date_open, String date_assigned, String trans, String notify
            , String options, String price, String tariff, String horin, String conditioner, String price_static_enabled 
            , String did, String cost, String discount, String fdiscount_driver, String fromacc, String fratio, String distance, String redial
            , String bonus_long, String bonus_far, String point_a, String point_b, String client, String car
            , String count_exec, String phone, String phone_secret, String note, String locations, String addr
            , String dest, String region, double yDist, String ydate_feed, String phone_rating, String phone_invalid, String discont_buttons, String extension
            , String furgent, String furgent_price)   {
       // mData gets a placeholder first; getCount follows its size.
       mData.add("");
       this.id.add(id);
       this.owned.add(owned);
       this.source.add(source);
       this.date_pred.add(date_pred); 
       this.date_open.add(date_open);         
       this.date_assigned.add(date_assigned);
       this.trans.add(trans);        	   
       this.notify.add(notify); 
       this.options.add(options);  
       this.price.add(price);
       this.tariff.add(tariff);
       this.horin.add(horin);
       this.conditioner.add(conditioner);
       this.price_static_enabled.add(price_static_enabled);   
       this.did.add(did);
       this.cost.add(cost);
       this.discount.add(discount);
       this.fdiscount_driver.add(fdiscount_driver);
       this.fromacc.add(fromacc); 
       this.fratio.add(fratio); 
       this.distance.add(distance);   
       LogCat.v("[DIST] address: "+addr+" distance: "+distance);
       this.redial.add(redial);
       this.bonus_long.add(bonus_long);
       this.bonus_far.add(bonus_far);
       this.furgent.add(furgent);
       this.furgent_price.add(furgent_price);
       this.point_a.add(point_a);
       this.point_b.add(point_b);
       this.client.add(client);
       this.car.add(car);
       this.count_exec.add(count_exec);
       this.phone.add(phone);
       this.phone_secret.add(phone_secret);       
       this.note.add(note);    
       this.locations.add(locations);
       this.addr.add(addr);
       this.extension.add(extension);
       this.dest.add(dest);
       this.region.add(region);    
       responded.add("");
       status.add("");
       fresh.add("0");
       dist.add(yDist);  
       this.visible.add(true);
       this.date_feed.add(ydate_feed);
       this.phone_rating.add(phone_rating);
       this.phone_invalid.add(phone_invalid);
       this.discont_buttons.add(discont_buttons);
       // Logs the new row through getItem.
       getItem(getCount()-1);
       // With popups enabled, a line "number<!>text<!>color" goes into AppPrefs.ordersBuffer.
       // getOrder and getColorAdapter read every list at the new index, so this must come after
       // all the adds.
       if(AppPrefs.showPopup){
         AppPrefs.ordersBuffer.add(this.id.get(this.id.size()-1)+"<!>"+getOrder(this.id.size()-1).trim()+"<!>"+Integer.toString(getColorAdapter(this.id.size()-1)));
       }
    } 
    
    /**
     * Same as the appending addOrder but inserts at index i, shifting later rows down by one; i
     * may equal getCount() to append. The popup line is built from position i, so all lists must
     * already hold the new value there.
     */
    private void addOrder( int i, String id, String owned, String source, String date_pred, 
    		String date_open, String date_assigned, String trans, String notify
            , String options, String price, String tariff, String horin, String conditioner, String price_static_enabled
            , String did, String cost, String discount, String fdiscount_driver, String fromacc, String fratio, String distance, String redial
            , String bonus_long, String bonus_far, String point_a, String point_b, String client, String car
            , String count_exec, String phone, String phone_secret, String note, String locations, String addr
            , String dest, String region, double yDist, String ydate_feed, String phone_rating, String phone_invalid, String discont_buttons, String extension
            , String furgent, String furgent_price) {  
      mData.add(i, "");
      this.id.add(i, id);
      this.owned.add(i, owned);
      this.source.add(i, source);
      this.date_pred.add(i, date_pred); 
      this.date_open.add(i, date_open);         
      this.date_assigned.add(i, date_assigned);
      this.trans.add(i, trans);        	   
      this.notify.add(i, notify); 
      this.options.add(i, options);  
      this.price.add(i, price);
      this.tariff.add(i, tariff);
      this.horin.add(i, horin);
      this.conditioner.add(i, conditioner);
      this.price_static_enabled.add(i, price_static_enabled);
      this.did.add(i, did);
      this.cost.add(i, cost);
      this.discount.add(i, discount);
      this.fdiscount_driver.add(i, fdiscount_driver);
      this.fromacc.add(i, fromacc); 
      this.fratio.add(i, fratio); 
      this.distance.add(i, distance);   
      LogCat.v("[DIST] address: "+addr+" distance: "+distance);
      this.redial.add(i, redial);
      this.bonus_long.add(i, bonus_long);
      this.bonus_far.add(i, bonus_far);
      this.furgent.add(i, furgent);
      this.furgent_price.add(i, furgent_price);
      this.point_a.add(i, point_a);
      this.point_b.add(i, point_b);
      this.client.add(i, client);
      this.car.add(i, car);
      this.count_exec.add(i, count_exec);
      this.phone.add(i, phone);
      this.phone_secret.add(i, phone_secret);
      this.note.add(i, note);    
      this.locations.add(i, locations);
      this.addr.add(i, addr);
      this.extension.add(i, extension);
      this.dest.add(i, dest);
      this.region.add(i, region); 
      responded.add(i, "");
      status.add(i, "");
      fresh.add(i, "0");
      dist.add(i, yDist);   
      this.visible.add(i, true);
      this.date_feed.add(i, ydate_feed);
      this.phone_rating.add(i, phone_rating);
      this.phone_invalid.add(i, phone_invalid);
      this.discont_buttons.add(i, discont_buttons);
      getItem(i);	
      if(AppPrefs.showPopup){
    	AppPrefs.ordersBuffer.add(this.id.get(i)+"<!>"+getOrder(i).trim()+"<!>"+Integer.toString(getColorAdapter(i)));
      }
    } 
    
    /**
     * Overwrites row i with new values. Changes to pre-order time, call-back state, address or
     * note on the driver's own order are written to the journal before the stored value is
     * replaced. set never changes list sizes, so an exception part-way, which is logged, leaves a
     * row that mixes old and new values but keeps positions aligned.
     */
    private void setOrder(int i, String id, String owned, String source, String date_pred, 
    		String date_open, String date_assigned, String trans, String notify
            , String options, String price, String tariff, String horin, String conditioner, String price_static_enabled
            , String did, String cost, String discount, String fdiscount_driver, String fromacc, String fratio, String distance, String redial
            , String bonus_long, String bonus_far, String point_a, String point_b, String client, String car
            , String count_exec, String phone, String phone_secret, String note, String locations, String addr
            , String dest, String region, double yDist, String ydate_feed, String phone_rating, String phone_invalid, String discont_buttons, String extension
            , String furgent, String furgent_price){
      try {
       mData.set(i, "");
       this.id.set(i, id); 
       this.owned.set(i, owned);
       this.source.set(i, source); 
       // The comparison has to run before date_pred.set below, since it reads the old value; the
       // entry holds the new time and the address from AppPrefs.getAddressByNumber.
       if( !date_pred.equals(this.date_pred.get(i)) && owned.equals(AppPrefs.getDriverID())){
    	  addItemJournal("message", ctx.getString(R.string.time_changed)+"\n"+getDate(date_pred)+" "+AppPrefs.getAddressByNumber(id));   
       }
       this.date_pred.set(i, date_pred);
       this.date_open.set(i, date_open);
       this.date_assigned.set(i, date_assigned);
       this.trans.set(i, trans);
       this.dist.set(i, yDist);
       this.notify.set(i, notify);
       this.options.set(i, options);
       this.price.set(i, price);
       this.tariff.set(i, tariff);
       this.horin.set(i, horin);
       this.conditioner.set(i, conditioner);
       this.price_static_enabled.set(i, price_static_enabled);
       this.did.set(i, did);
       this.cost.set(i, cost);
       this.discount.set(i, discount);
       this.fdiscount_driver.set(i, fdiscount_driver);
       this.fromacc.set(i, fromacc); 
       this.fratio.set(i, fratio); 
       this.distance.set(i, distance); 
       LogCat.v("[DIST] address: "+addr+" distance: "+distance);       
       // Only a change to "done" or "fail" is journaled; other new call-back values are stored
       // silently.
       if( !redial.equals(this.redial.get(i)) && owned.equals(AppPrefs.getDriverID())){
      	  if(redial.equals("done")){      	    
      	    addItemJournal("message", ctx.getString(R.string.str_redial_)+"\n"+AppPrefs.getAddressByNumber(id));    
      	  } else if(redial.equals("fail")){
      	    addItemJournal("message", ctx.getString(R.string.str_redial_2)+"\n"+AppPrefs.getAddressByNumber(id));
      	  }  
       }       
       this.redial.set(i, redial);
       this.bonus_long.set(i, bonus_long);
       this.bonus_far.set(i, bonus_far);
       this.furgent.set(i, furgent);     
       this.furgent_price.set(i, furgent_price);
       this.point_a.set(i, point_a);
       this.point_b.set(i, point_b);
       this.client.set(i, client);
       this.car.set(i, car);
       this.count_exec.set(i, count_exec);
       this.phone.set(i, phone);
       this.phone_secret.set(i, phone_secret);
       this.locations.set(i, locations); 
       // Address and note are compared case-insensitively, so a change only in letter case writes
       // no entry.
       if(!addr.toUpperCase().equals(this.addr.get(i).toUpperCase()) && owned.equals(AppPrefs.getDriverID())){
    	 addItemJournal("message", ctx.getString(R.string.address_changed)+" \n"+AppPrefs.getAddressByNumber(id)); 
       }
       if(!note.toUpperCase().equals(this.note.get(i).toUpperCase()) && owned.equals(AppPrefs.getDriverID())){
     	 addItemJournal("message", ctx.getString(R.string.note_changed)+" \n"+AppPrefs.getAddressByNumber(id)); 
       }
       this.note.set(i, note);
       this.addr.set(i, addr);
       this.extension.set(i, extension);
       this.dest.set(i, dest);
       this.region.set(i, region); 
       this.date_feed.set(i, ydate_feed);
       this.phone_rating.set(i, phone_rating);
       this.phone_invalid.set(i, phone_invalid);
       this.discont_buttons.set(i, discont_buttons);
       // Logs the updated row.
       getItem(i);        
      } catch(Exception e){
    	LogCat.v(e.toString());  
      }
    }
    
    /**
     * The enable methods each turn one filter flag on and the others off, and most record their
     * choice in AppPrefs.LAST_ORDER_FILTER; updateAdapter reads the near, custom and pre-order
     * flags on its next run.
     */
    public void enableFilterMyOrders(){
    	AppPrefs.LAST_ORDER_FILTER = "ORDERS_FILTER_MY";
    	AppPrefs.ORDERS_FILTER_MY = true;
    	AppPrefs.ORDERS_FILTER_MY_СURRENT = false;
    	AppPrefs.ORDERS_FILTER_СURRENT = false;
    	AppPrefs.ORDERS_FILTER_NEAR = false;
    	AppPrefs.ORDERS_FILTER_PRED = false;
    	AppPrefs.ORDERS_FILTER_CUSTOM = false;
    	AppPrefs.ORDERS_FILTER_INFO = false;
    }
    
    public void enableFilterСurrent(){
    	AppPrefs.LAST_ORDER_FILTER = "ORDERS_FILTER_\u0421URRENT";
    	AppPrefs.ORDERS_FILTER_СURRENT = true;
    	AppPrefs.ORDERS_FILTER_MY_СURRENT = false;
    	AppPrefs.ORDERS_FILTER_NEAR = false;
    	AppPrefs.ORDERS_FILTER_PRED = false;
    	AppPrefs.ORDERS_FILTER_MY = false;
    	AppPrefs.ORDERS_FILTER_CUSTOM = false;
    	AppPrefs.ORDERS_FILTER_INFO = false;
    }
    
    public void enableFilterСustom(){
    	AppPrefs.LAST_ORDER_FILTER = "ORDERS_FILTER_CUSTOM";
    	AppPrefs.ORDERS_FILTER_CUSTOM = true;
      	AppPrefs.ORDERS_FILTER_СURRENT = false;
      	AppPrefs.ORDERS_FILTER_MY_СURRENT = false;
      	AppPrefs.ORDERS_FILTER_NEAR = false;
      	AppPrefs.ORDERS_FILTER_PRED = false;
      	AppPrefs.ORDERS_FILTER_MY = false;
      	AppPrefs.ORDERS_FILTER_INFO = false;
    }
    
    public void enableFilterInfo(){
    	AppPrefs.LAST_ORDER_FILTER = "ORDERS_FILTER_INFO";  
    	AppPrefs.ORDERS_FILTER_INFO = true;
    	AppPrefs.ORDERS_FILTER_CUSTOM = false;
      	AppPrefs.ORDERS_FILTER_СURRENT = false;
      	AppPrefs.ORDERS_FILTER_MY_СURRENT = false;
      	AppPrefs.ORDERS_FILTER_NEAR = false;
      	AppPrefs.ORDERS_FILTER_PRED = false;
      	AppPrefs.ORDERS_FILTER_MY = false;
    }
    
    /**
     * Unlike the other enable methods, this one does not change AppPrefs.LAST_ORDER_FILTER.
     */
    public void enableFilterMyСurrent(){
      AppPrefs.ORDERS_FILTER_NEAR = false;
      AppPrefs.ORDERS_FILTER_PRED = false;
      AppPrefs.ORDERS_FILTER_MY = false;
      AppPrefs.ORDERS_FILTER_СURRENT = false;
      AppPrefs.ORDERS_FILTER_MY_СURRENT = true;
      AppPrefs.ORDERS_FILTER_CUSTOM = false;
      AppPrefs.ORDERS_FILTER_INFO = false;
    } 
    
    public void enableFilterPred(){
      AppPrefs.LAST_ORDER_FILTER = "ORDERS_FILTER_PRED";	
      AppPrefs.ORDERS_FILTER_NEAR = false;
      AppPrefs.ORDERS_FILTER_СURRENT = false;
      AppPrefs.ORDERS_FILTER_MY_СURRENT = false;
      AppPrefs.ORDERS_FILTER_MY = false;
      AppPrefs.ORDERS_FILTER_PRED = true;
      AppPrefs.ORDERS_FILTER_CUSTOM = false;
      AppPrefs.ORDERS_FILTER_INFO = false;
    } 
    
    /**
     * The near filter turns on ORDERS_FILTER_СURRENT together with ORDERS_FILTER_NEAR, so both are
     * true afterwards.
     */
    public void enableFilterNear(){
      AppPrefs.ORDERS_FILTER_СURRENT = true;
      AppPrefs.LAST_ORDER_FILTER = "ORDERS_FILTER_NEAR";
      AppPrefs.ORDERS_FILTER_MY_СURRENT = false;
      AppPrefs.ORDERS_FILTER_PRED = false;
      AppPrefs.ORDERS_FILTER_MY = false;      
      AppPrefs.ORDERS_FILTER_NEAR = true;
      AppPrefs.ORDERS_FILTER_CUSTOM = false;
      AppPrefs.ORDERS_FILTER_INFO = false;
    }
    
    /**
     * Sends the row count as a string to Main.mainHandler when the main screen has set it, then
     * tells the list view to redraw. Errors are logged, so a failed send also skips the redraw.
     */
    public void notifySetChanged(){
      try {
    	if(Main.mainHandler != null){ 
    	  Message msg = Main.mainHandler.obtainMessage(1,0,0,String.valueOf(getCount()));  
          Main.mainHandler.sendMessage(msg); 
    	}  
  	    notifyDataSetChanged();
      } catch(Exception e){
    	LogCat.v(e.toString());    
      }
    }
    
    // Shows the refusal dialog again on the main thread when sending did not succeed.
    private void retryReject(final String order_number, final double dist){
      // Failures happen on the network thread, but the dialog must be built on the main thread, so
      // the retry goes through the main Looper. Each failed send shows the dialog again, with no
      // retry limit.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          try {
            setRejectOrder(order_number, dist);
          } catch(Exception e){
            LogCat.v(e.toString());
          }
        }
      });
    }

    // ВНИМАНИЕ ВЫ СЛИШКОМ ДАЛЕКО ОТ ЗАКАЗА, ОТКАЗАТЬСЯ?
    public void setRejectOrder(final String order_number, final double dist){	  
      // Shows a non-cancelable dialog warning that the order is dist km away. The confirm button
      // keeps the order and only writes a journal entry; the refusal button journals and then
      // sends the refusal on a worker thread. ctx must be able to host a dialog, and the method
      // runs on the main thread through the Handlers and retryReject.
      final Dialog dialog_reject = new Dialog(ctx);
      dialog_reject.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog_reject.setContentView(R.layout.confirm);
      // Not cancelable, so back or an outside tap cannot close it; the driver has to pick one of
      // the two buttons.
      dialog_reject.setCancelable(false);    
      
      dialog_reject.show();  
      
      
      // Views are looked up after show(); setContentView has already attached them, so the lookup
      // works either way.
      TextView txtConfirmTitle = (TextView)dialog_reject.findViewById(R.id.txtConfirmTitle);
      txtConfirmTitle.setText(ctx.getString(R.string.my_order_confirm_refusal)+"?");
      txtConfirmTitle.setTextColor(Color.rgb(255, 0, 0)); 	
      txtConfirmTitle.setTypeface(Typeface.DEFAULT_BOLD);
      
      TextView t = (TextView) dialog_reject.findViewById(R.id.txt_confirm_message);
      // The address comes from AppPrefs.etherOrders by order number, not from this adapter's
      // lists.
      t.setText(ctx.getString(R.string.str_attention_dist_to_order)+" "+dist+" км!\n"+ctx.getString(R.string.str_attention_dist_to_order_2)+"\n"+ctx.getString(R.string.str_address)+" "+AppPrefs.etherOrders.getAddress(order_number));
      t.setTypeface(Typeface.DEFAULT_BOLD);
      t.setTextColor(Color.rgb(255, 0, 0));
      
      Button btnConfirmOk = (Button)dialog_reject.findViewById(R.id.btnConfirmOk);
      btnConfirmOk.setText(ctx.getString(R.string.my_order_button_confirm3));
      // Keeping the order: the dialog closes and the journal records the distance warning; no
      // request is sent.
      btnConfirmOk.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            dialog_reject.dismiss();
            try {
          	// Journal failures are ignored so they cannot block closing the dialog.
          	AppPrefs.addItemJournal(ctx, "response", ctx.getString(R.string.jrn_cancel_response_order_7)+" "+AppPrefs.getAddressByNumber(order_number)+" "+ctx.getString(R.string.str_incorrect_distance)+" "+dist+"км)", "");
            } catch(Exception e){}
      
          }
      });
      
      Button btnConfirmCancel = (Button)dialog_reject.findViewById(R.id.btnConfirmCancel);
      btnConfirmCancel.setText(ctx.getString(R.string.my_order_confirm_refusal));
      // The refusal button sends set_reject. xreason is "1" when a refusal cause is stored for the
      // order and "0" otherwise. The order status becomes "reject" only when the reply has RESULT
      // "ok". On network or JSON errors the dialog is shown again.
      btnConfirmCancel.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            dialog_reject.dismiss(); 
            
            try {
          	AppPrefs.addItemJournal(ctx, "response", ctx.getString(R.string.jrn_cancel_response_order_8)+" "+AppPrefs.getAddressByNumber(order_number)+ctx.getString(R.string.str_incorrect_distance)+" "+dist+"км)", "");
            } catch(Exception e){}

            Thread thread = new Thread(new Runnable() {
              public void run() {
           	    try {
           		 
           	      // The form fields are the request name, the order number, the device UUID and
           	      // the reason flag; AppPrefs.getEncodedData turns them into the POST body.
           	      HashMap<String, String> dataToSend = new HashMap<String, String>();
           	      dataToSend.put("request", "set_reject");
           	      dataToSend.put("xorder", order_number);
	              dataToSend.put("xuuid", AppPrefs.getUUID(ctx));
	              if(AppPrefs.getRefusalCauseByOrderNumber(ctx, order_number).equals("")){
	              dataToSend.put("xreason", "0");
	              } else {
	              dataToSend.put("xreason", "1");	  
	              }              
	              LogCat.v("[RJ] dataToSend: "+dataToSend);	              
           		  String encodedData;
           		  try {
           		    encodedData = AppPrefs.getEncodedData(dataToSend);
           		  } catch (Exception e) {            		  
           		    LogCat.v(e.toString());
           		    retryReject(order_number, dist);
           		    return;
           		  }
           		
           		  URL myURL;
           		  HttpURLConnection myURLConnection;
           		
  				  // The POST goes to AppPrefs.SET_REJECT through AppPrefs.toServer, with the
  				  // shared connect and read timeouts.
  				  myURL = new URL(AppPrefs.toServer(ctx, AppPrefs.SET_REJECT));
  				  myURLConnection = (HttpURLConnection) myURL.openConnection();
  				  myURLConnection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
  				  myURLConnection.setReadTimeout(AppPrefs.READ_TIMEOUT);
        		  myURLConnection.setRequestMethod("POST");
        		  myURLConnection.setDoOutput(true);
        		
        		  OutputStreamWriter wr = new OutputStreamWriter(myURLConnection.getOutputStream());
        		  wr.write(encodedData);
        		  wr.flush();        		
        		  StringBuilder sb = new StringBuilder();
        		  BufferedReader reader = new BufferedReader(new InputStreamReader(myURLConnection.getInputStream()));
        		  
        		  String line = null;
        		  while ((line = reader.readLine()) != null)
        		  {
        		    sb.append(line + "\n");
        		  }        		
        		  String inputLine = sb.toString();
        		  LogCat.v("response reject: "+inputLine);
        			try {
        		      String mykey = "";
        			  // The driver's coordinates go into the success journal entry only when a GPS
        			  // fix exists.
        			  if(AppPrefs.MY_LAT != 0 && AppPrefs.MY_LON != 0) mykey = AppPrefs.MY_LAT+" "+AppPrefs.MY_LON;
        			  JSONObject jsonObject = null;
        			  jsonObject = new JSONObject(inputLine);
        		  
        			  // A reply whose RESULT is anything other than "ok" changes nothing and does
        			  // not retry; only malformed JSON, or a missing RESULT, brings the dialog
        			  // back.
        			  if(jsonObject.getString("RESULT").toString().equals("ok")){
        		      AppPrefs.addItemJournal(ctx, "response", ctx.getString(R.string.str_reject_order)+" "+AppPrefs.getAddressByNumber(order_number)+" "+ctx.getString(R.string.str_incorrect_distance)+" "+dist+"км) "+ctx.getString(R.string.str_successfully_accepted)+" "+mykey, "");
        		      AppPrefs.changeOrderStatus(ctx,"reject",order_number);
        			  }
        			} catch(JSONException e) {
        			  LogCat.v(e.toString());
        			  retryReject(order_number, dist);
        			} 		

	        	  } catch(Exception e){   	  
	        	    LogCat.v(e.toString());
	        	    retryReject(order_number, dist);
  	              } 	
               }          	  
              });
              // The request runs off the main thread, since network access is not allowed there.
              thread.start(); 
           
          }
      });
            
    }  
}
