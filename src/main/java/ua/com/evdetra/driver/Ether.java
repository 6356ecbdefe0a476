/*
 * Keeps the live list of taxi orders for the driver app and decides which ones to answer
 * automatically. Each order is one index across many parallel ArrayLists. updateItems parses a
 * JSON socket message, then removes, adds (addItem) or overwrites (setItem) rows. Both add and
 * overwrite run setAutoRespond, which tries a fixed chain of rules and, on the first match,
 * records a response and queues the order in orders_arrival_list. getOrderSet later copies
 * filtered rows into another Ether for display and, for queued orders, starts setOrderArrival,
 * which asks a route service on a background thread and posts the result back through Handlers.
 * Orders that belong to the driver are also written to the SQLite "orders" and "locations" tables.
 */
package ua.com.evdetra.driver;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Log;

public class Ether{
	
   /**
    * Order numbers that an auto-respond rule accepted and that still wait for a road-distance
    * check. setAutoRespond appends to it; getOrderSet starts the check; the result Handlers remove
    * the entry. It is public, so other classes read it directly.
    */
   public ArrayList<String> orders_arrival_list = new ArrayList<String>();
   /**
    * Order numbers for which a system alert was already posted. updateItems checks it so the
    * driver's own open order is alerted only once across repeated messages. removeItem takes an
    * order's number out of it.
    */
   private ArrayList<String> my_orders = new ArrayList<String>();
   /**
    * Order numbers collected after a distance check, whether it passed or failed. Only
    * clearRejectedOrders empties it; getRejectedOrdersCount reports its size.
    */
   private ArrayList<String> rejected_orders = new ArrayList<String>();
   /**
    * Millisecond timestamp that throttles route-service requests: a request is made only when more
    * than 300000 ms (5 min) have passed since it. A result that comes back within 3000 ms resets
    * it to 0, so the next check can ask again at once; a slower result sets it to the current
    * time.
    */
   private long controll_dist_timer = 0L;
   boolean update_flag = true;
   /**
    * Used for preferences, database access, string resources and system alerts; set once by the
    * constructor.
    */
   Context context;
   
	  /**
	   * Each list from here to discont_buttons is one column. Index i in every column describes
	   * the same order, so every add, set and remove must touch all of them at the same position.
	   * Otherwise getters return values from different orders.
	   */
	  private ArrayList<String> id = new ArrayList<String>();
      /**
       * "1" when the order came in an "order" event and "0" when it came in an "all orders"
       * snapshot; getOrderSet resets it to "0" after copying, so a "1" is handed out once.
       */
      private ArrayList<String> fresh = new ArrayList<String>();
	  private ArrayList<String> owned = new ArrayList<String>();
	  /**
	   * "0" on add; filterNearOrders sets "1" on the nearest rows it keeps.
	   */
	  private ArrayList<String> near = new ArrayList<String>();
	  private ArrayList<String> source = new ArrayList<String>();
	  private ArrayList<String> date_pred = new ArrayList<String>();
	  private ArrayList<String> date_assigned = new ArrayList<String>(); // FDATE_ASSIGN
	  private ArrayList<String> date_open = new ArrayList<String>();
	  private ArrayList<String> trans = new ArrayList<String>();
	  private ArrayList<String> notify = new ArrayList<String>();
	  private ArrayList<String> options = new ArrayList<String>();
	  private ArrayList<String> price = new ArrayList<String>();
	  private ArrayList<String> price_idx = new ArrayList<String>();
	  private ArrayList<String> tariff = new ArrayList<String>();
	  private ArrayList<String> horin = new ArrayList<String>();
	  private ArrayList<String> conditioner = new ArrayList<String>();
	  private ArrayList<String> price_static_enabled = new ArrayList<String>();
	  private ArrayList<String> did = new ArrayList<String>();
	  private ArrayList<String> cost = new ArrayList<String>();
	  private ArrayList<String> discount = new ArrayList<String>();
	  /**
	   * FCOST_FROMACC, with FDISCOUNT_PHONE added when both are integer text (see updateItems).
	   */
	  private ArrayList<String> fromacc = new ArrayList<String>();
	  /**
	   * addItem stores FRATIO divided by 100 and truncated to int, so "150" is kept as "1" and
	   * "250" as "2"; filterCustom and getOrder see this reduced value.
	   */
	  private ArrayList<String> fratio = new ArrayList<String>();
	  private ArrayList<String> fstand = new ArrayList<String>();
	  /**
	   * Filled from FPARAM_CHARGE; getOrder and getOrderOptions show it divided by 100 and need it
	   * to be integer text.
	   */
	  private ArrayList<String> fdiscount_driver = new ArrayList<String>();
	  private ArrayList<String> distance = new ArrayList<String>();
	  private ArrayList<String> redial = new ArrayList<String>();
	  private ArrayList<String> bonus_long = new ArrayList<String>();
	  private ArrayList<String> bonus_far = new ArrayList<String>();
	  private ArrayList<String> furgent = new ArrayList<String>();
	  /**
	   * Starts empty; getOrderSet fills it with the urgent price for the driver's own unloaded
	   * orders.
	   */
	  private ArrayList<String> furgent_price = new ArrayList<String>();
	  /**
	   * Filled from FDATE_POINT; "0" means the driver has not yet reached the pickup point.
	   */
	  private ArrayList<String> point_a = new ArrayList<String>();
	  /**
	   * Filled from FDATE_LOAD by updateItems, so "0" means the order has not been loaded yet; the
	   * filters treat "0" here as still open.
	   */
	  private ArrayList<String> point_b = new ArrayList<String>();
	  private ArrayList<String> client = new ArrayList<String>();
	  private ArrayList<String> car = new ArrayList<String>();
	  /**
	   * Filled from FPHONE_TYPE.
	   */
	  private ArrayList<String> count_exec = new ArrayList<String>();
	  private ArrayList<String> phone = new ArrayList<String>();
	  private ArrayList<String> phone_secret = new ArrayList<String>();
	  private ArrayList<String> note = new ArrayList<String>();
	  /**
	   * One "lat,lon;" pair per address, the pickup first; getFromLat/getFromLon read the first
	   * pair, getToLat/getToLon the second.
	   */
	  private ArrayList<String> locations = new ArrayList<String>();
	  private ArrayList<String> addr = new ArrayList<String>();
	  private ArrayList<String> extension = new ArrayList<String>();
	  private ArrayList<String> dest = new ArrayList<String>();
	  /**
	   * Region names joined with ";", one per address; getFromRegion takes the first and
	   * getToRegion the last.
	   */
	  private ArrayList<String> region = new ArrayList<String>();
	  /**
	   * Always "" when added; getOrder prints it before the rest of the order text.
	   */
	  private ArrayList<String> responded = new ArrayList<String>();
	  private ArrayList<String> date_close = new ArrayList<String>();
	  /**
	   * Straight-line distance in km, rounded to 0.1, from the driver's GPS fix to the pickup
	   * point, or -1 when there is no fix or no coordinates. Many rules test dist > -1 before
	   * using it.
	   */
	  private ArrayList<Double> dist = new ArrayList<Double>();
	  private ArrayList<String> date_feed = new ArrayList<String>();
	  private ArrayList<String> phone_rating = new ArrayList<String>();
	  private ArrayList<String> phone_invalid = new ArrayList<String>();
	  private ArrayList<String> discont_buttons = new ArrayList<String>();
	  
	  // показ системного уведомления по заказу
	  final Handler alertHandler = new Handler() {
		   // A Handler built with no arguments delivers to the Looper of the thread that created
		   // this Ether, so background threads can post order numbers here. msg.obj must be the
		   // order number String.
		   public void handleMessage(Message msg) {
			   try{
				   AppPrefs.showSystemAlert(context, (String)msg.obj);
		       }catch(Exception err){
		    	   LogCat.v(err.toString());   
		    	}   
		    }};
		    								    
	/**
	 * Only stores the context; every column starts empty.
	 */
	public Ether(Context context){ this.context = context;
	    	   
       }
           				   
	/**
	 * Empties every order column but leaves my_orders, rejected_orders and orders_arrival_list
	 * alone, so alert and check bookkeeping survives an "all orders" snapshot that rebuilds the
	 * rows.
	 */
	public void clear(){ try{ id.clear();
 			 			  fresh.clear();
 			 			  owned.clear();
 			 			  near.clear();
 			 			  source.clear();
 			 			  date_pred.clear();
 			 			  date_open.clear();
 			 			  date_assigned.clear();
 			 			  trans.clear();
 			 			  notify.clear();
 			 			  options.clear();
 			 			  price.clear();
 			 			  price_idx.clear();
 			 			  tariff.clear();
 			 			  horin.clear();
 			 			  conditioner.clear();
 			 			  price_static_enabled.clear(); 
 			 			  did.clear();
 			 			  cost.clear();
 			 			  discount.clear();
 			 			  fromacc.clear();
 			 			  fratio.clear();
 			 			  fstand.clear();
 			 			  fdiscount_driver.clear();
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
 			 			  date_close.clear(); 
		 			      dist.clear();
		 		 		  date_feed.clear();
		 		 		  phone_rating.clear();
		 		 		  phone_invalid.clear();
		 		 		  discont_buttons.clear();
 						}
 				    catch(Exception err){LogCat.v(err.toString());}	   
 						}
	
/**
 * Only way the rejected_orders list is emptied.
 */
public void clearRejectedOrders(){ try{ rejected_orders.clear();   }
catch(Exception err){LogCat.v(err.toString());}	   
	}
	
/**
 * Appends one order at the end of every column and runs the auto-respond rules for it. The pickup
 * distance is worked out first so the same value goes into dist and into setAutoRespond. A few
 * columns get derived values: fratio is scaled, a phone of "0" becomes "", and near, responded and
 * furgent_price get fixed start values.
 */
private void addItem(String _order_number,String _state,String _owned,String _source,String _date_pred,String _date_open,
		     String _date_assigned,String _trans,String _param_notify,String _param_options,
		     String _param_price,String _param_price_idx,String _param_tariff,String _param_horin,String _param_conditioner,
		     String _price_static_enable,String _param_did,String _cost_total,String _discount,String _cost_fromacc,String _FRATIO,
		     String _fdiscount_driver,String _distance,String _redial,String _bonus_long,String _bonus_far,
		     String _point_a,String _point_b,String _obj_client,String _car,String _count_exec,
		     String _obj_phone,String _fphone_secret,String _note,String _locations,String _address,
		     String _destination,String _region,String _date_feed,String _date_close, String _phone_rating,
		     String _phone_invalid,String _discont_buttons,String _fstand,String _extension,String _furgent){ 
	      
	            // Gives -1 when there is no GPS fix or the first locations pair is not numeric.
	            double order_distanse = getOrderDistanse(_locations, _address);
	        	// Порядок добавления заказа
	        			id.add(_order_number);
				 		fresh.add(_state);
	 			 		owned.add(_owned);
	 			 		source.add(_source);
	 			 		date_pred.add(_date_pred);
	 			 		date_open.add(_date_open);
	 			 		date_assigned.add(_date_assigned);
	 			 		trans.add(_trans);
	 			 		notify.add(_param_notify);
	 			 		options.add(_param_options);
	 			 		price.add(_param_price);
	 			 		price_idx.add(_param_price_idx);
	 			 		tariff.add(_param_tariff);
	 			 		horin.add(_param_horin);
	 			 		conditioner.add(_param_conditioner);
	 			 		price_static_enabled.add(_price_static_enable);
	 			 		did.add(_param_did);
	 			 		cost.add(_cost_total);
	 			 		discount.add(_discount);
	 			 		fromacc.add(_cost_fromacc);
	 			 		
	 			 		// Example: FRATIO "150" gives 1.5f, cast to int 1, stored as "1"; "-1500"
	 			 		// gives "-15"; non-numeric text is stored as "0".
	 			 		if(AppPrefs.isDigit(_FRATIO)){ fratio.add(String.valueOf((int)(Float.parseFloat(_FRATIO)/100f))); }
						else fratio.add("0");
	 			 		
	 			 		fstand.add(_fstand);	
	 			 		fdiscount_driver.add(_fdiscount_driver);
	 			 		distance.add(_distance);
	 			 		redial.add(_redial);
	 			 		bonus_long.add(_bonus_long);
	 			 		bonus_far.add(_bonus_far);
	 			 		furgent.add(_furgent);
	 			 		// Stays empty until getOrderSet computes the urgent price.
	 			 		furgent_price.add("");
	 			 		point_a.add(_point_a);
	 			 		point_b.add(_point_b);
	 			 		client.add(_obj_client);
	 			 		car.add(_car);
	 			 		count_exec.add(_count_exec);
                    	// Телефон! 							 			  
	 			 		if(_obj_phone.equals("0")) phone.add("");
						else phone.add(_obj_phone); 
						// -------------
						phone_secret.add(_fphone_secret);
	 			 		note.add(_note);
	 			 		
	 			 		locations.add(_locations);
	 			 		
	 			 		addr.add(_address);
	 			 		extension.add(_extension);
	 			 		dest.add(_destination);
	 			 		
	 		 			if(AppPrefs.getCityID().equals(AppPrefs.KOD_ODESSA)||
	 		 					AppPrefs.getCityID().equals(AppPrefs.KOD_KIEV))
	 		 			{ 	
	                   		region.add(_region); 
	 		 			}
	 		 			else region.add(_region);
	                    
	                    // Start value for the prefix getOrder prints; nothing in this class fills
	                    // it later.
	                    responded.add("");
	 			 		date_close.add(_date_close);  
	 			 		// Every new row starts as not near; filterNearOrders marks rows on the
	 			 		// copy it works on.
	 			 		near.add("0");
	 			 		dist.add(order_distanse);
	                    date_feed.add(_date_feed);
	 			 		phone_rating.add(_phone_rating);  
	 			 		phone_invalid.add(_phone_invalid);
	 			 		discont_buttons.add(_discont_buttons);
         		   
         		    	    getItem(id.size()-1); 
         		    	    
         		    	    // ===============================
         		 	        // Автоотзыв
         		    	               	            	        
         		    	        setAutoRespond (_order_number,
         		    	        		        _owned,
         		                                _source,
         		 	                            _point_b,
         		 	                            _date_close,
         		 	                            _date_pred,
         		 	                            _date_open, 
         		                                _trans,
         		 	                            _car,
           		                                _param_did, 
          		 	                            order_distanse,
          		                                _region,
         			 	                        _distance,
         			 	                        _cost_total,
         			 	                        _address,	
         			 	                        _param_price,
         			 	                        _param_price_idx,
         			 	                        _FRATIO,
         			 	                        _fphone_secret,
         		 	        					    _fdiscount_driver,
         		 	        					    _param_options,
         		 	        					    _param_tariff,
         		 	        					    _furgent,
         		 	        					    _locations);    
         		    
	 }
	
	/**
	 * Overwrites row index in every column with fresh values. The order number comes after the
	 * state here, unlike in addItem, so keep call sites in step. dist is recomputed only when the
	 * locations text changes, so a driver moving with an unchanged order keeps the old distance.
	 * setAutoRespond then gets the stored value via getDist. An index out of range is caught, and
	 * the remaining columns keep their old values.
	 */
	private void setItem(int index,String _state,String _order_number,String _owned,String _source,String _date_pred,String _date_open,
	            String _date_assigned,String _trans,String _param_notify,String _param_options,
			    String _param_price,String _param_price_idx,String _param_tariff,String _param_horin,String _param_conditioner,
			    String _price_static_enable,String _param_did,String _cost_total,String _discount,String _cost_fromacc,String _FRATIO,
			    String _fdiscount_driver,String _distance,String _redial,String _bonus_long,String _bonus_far,
			    String _point_a,String _point_b,String _obj_client,String _car,String _count_exec,
			    String _obj_phone,String _fphone_secret,String _note,String _locations,String _address,
			    String _destination,String _region,String _date_feed,String _date_close, String _phone_rating,
			    String _phone_invalid,String _discont_buttons,String _fstand,String _extension,String _furgent){ 
			      try{
			        	
			    		  	id.set(index,_order_number);
			    		  	fresh.set(index,_state);
			    		  	owned.set(index,_owned);
			    		  	source.set(index,_source);  
			    		  	date_pred.set(index,_date_pred);  
			    		  	date_open.set(index,_date_open);
			    		  	date_assigned.set(index,_date_assigned);	
			    		  	trans.set(index,_trans);	
			    		  	notify.set(index,_param_notify);   
			    		  	options.set(index,_param_options);
			    		  	price.set(index,_param_price);
			    		  	price_idx.set(index,_param_price_idx);
			    		  	tariff.set(index,_param_tariff);  
			    		  	horin.set(index,_param_horin);
			    		  	conditioner.set(index,_param_conditioner);  
			    		  	price_static_enabled.set(index,_price_static_enable);   
			    		  	did.set(index,_param_did);
			    		  	cost.set(index,_cost_total);
			    		  	discount.set(index,_discount);
			    		  	fromacc.set(index,_cost_fromacc);
			    		  	
			    		  	// Unlike addItem, non-numeric FRATIO is stored as is here rather than
			    		  	// as "0".
			    		  	if(AppPrefs.isDigit(_FRATIO)){ fratio.set(index,String.valueOf((int)(Float.parseFloat(_FRATIO)/100f))); }
							else fratio.set(index,_FRATIO);
			    		  	
			    		  	fstand.set(index,_fstand);
			    		  	fdiscount_driver.set(index,_fdiscount_driver);
			    		  	distance.set(index,_distance);   
			    		  	redial.set(index,_redial); 
			    		  	bonus_long.set(index,_bonus_long);
			    		  	bonus_far.set(index,_bonus_far); 
			    		  	furgent.set(index,_furgent); 
			    		  	furgent_price.set(index,""); 
			    		  	point_a.set(index,_point_a); 
			    		  	point_b.set(index,_point_b); 
			    		  	client.set(index,_obj_client);  
			    		  	car.set(index,_car); 
			    		  	count_exec.set(index,_count_exec);
			    		  	// Телефон! 
			    		  	phone.set(index,_obj_phone);
			    		  	phone_secret.set(index,_fphone_secret);	
			    		  	// Overrides the phone.set just above so that "0" is stored as "", the
			    		  	// same as addItem.
			    		  	if(_obj_phone.equals("0")) phone.set(index,"");
							else phone.set(index,_obj_phone); 
			    		  	// -------------
			    		  	note.set(index,_note);	 
			    		  	
			    		  	region.set(index,_region);					
					 		// Recomputing only on a change of coordinates avoids a distance
					 		// calculation on every update of the same order.
					 		if(!locations.get(index).equals(_locations))
					 	    {
					 		locations.set(index,_locations);	
					 		dist.set(index,getOrderDistanse(_locations,_address));
					 	    }	
			    
			    		  addr.set(index,_address);
			    		  extension.set(index,_extension);
			    		  dest.set(index,_destination);	
			    		  date_feed.set(index,_date_feed);
			    		  date_close.set(index,_date_close);
			    		  phone_rating.set(index,_phone_rating);
			    		  phone_invalid.set(index,_phone_invalid);
			    		  discont_buttons.set(index,_discont_buttons);
			    		  // ===============================
	        		      // Автоотзыв
	        		    	               	            	        
	        		    	        setAutoRespond (_order_number,
	        		    	        		        _owned,
	        		                                _source,
	        		 	                            _point_b,
	        		 	                            _date_close,
	        		 	                            _date_pred,
	        		 	                            _date_open, 
	        		                                _trans,
	        		 	                            _car,
	          		                                _param_did, 
	         		 	                            getDist(_order_number), 
	         		                                _region,
	        			 	                        _distance,
	        			 	                        _cost_total,
	        			 	                        _address,	
	        			 	                        _param_price,
	        			 	                        _param_price_idx,
	        			 	                        _FRATIO,
	        			 	                        _fphone_secret,
	        		 	        					    _fdiscount_driver,
	        		 	        					    _param_options,
	        		 	        					    _param_tariff,
	        		 	        					    _furgent,
	        		 	        					    _locations);  
	        		 	        					    
	        		      // ===============================  
			    		   
			      }
	    	   catch(Exception err){LogCat.v(err.toString());}	      	   
	    	   
	     // Finishes with a call to getItem for this row.
	     getItem(index);
	  }
	
	// удаление свободного заказа
	public void removeItem(int index){
		
		// A negative index, such as -1 from an indexOf miss in updateItems, is ignored, so
		// deleting an unknown order is a no-op.
		if(index>=0){
	
        // Removes by value (the order number String), in its own try, so a failure here does not
        // stop the columns from being removed.
        try{ my_orders.remove(id.get(index));}
        catch(Exception err){LogCat.v(err.toString());}
        
		try{
			id.remove(index);
	        fresh.remove(index);
	    	owned.remove(index);
	    	near.remove(index);
	    	source.remove(index);
	 			 		date_pred.remove(index);
	 			 		date_open.remove(index);
	 			 		date_assigned.remove(index);
	 			 		trans.remove(index);
	 			 		notify.remove(index);
	 			 		options.remove(index);
	 			 		price.remove(index);
	 			 		price_idx.remove(index);
	 			 		tariff.remove(index);
	 			 		horin.remove(index);
	 			 		conditioner.remove(index);
	 			 		price_static_enabled.remove(index);
	 			 		did.remove(index);
	 			 		cost.remove(index);
	 			 		discount.remove(index);
	 			 		fromacc.remove(index);
	 			 		fratio.remove(index); 
	 			 		fstand.remove(index);
	 			 		fdiscount_driver.remove(index);
	 			 		distance.remove(index);
	 			 		redial.remove(index);
	 			 		bonus_long.remove(index);
	 			 		bonus_far.remove(index);
	 			 		furgent.remove(index);
	 			 		furgent_price.remove(index);
	 			 		point_a.remove(index);
	 			 		point_b.remove(index);
	 			 		client.remove(index);
	 			 		car.remove(index);
    					count_exec.remove(index);
						phone.remove(index);
	 			 		phone_secret.remove(index);
						// ---------------
						note.remove(index);   
	 			 		locations.remove(index);
                        addr.remove(index);     
                        extension.remove(index);
	 			 		dest.remove(index);
	 			 		region.remove(index);
	 			 		responded.remove(index); 
	 			 		date_close.remove(index);
	 			 		// dist holds Doubles, but the int argument picks remove(int), so this
	 			 		// removes by position like the other columns.
	 			 		dist.remove(index);
	 			 		date_feed.remove(index);
	 			 		phone_rating.remove(index);
	 			 		phone_invalid.remove(index);
	 			 		discont_buttons.remove(index);
	 }
			catch(Exception err){LogCat.v(err.toString());}
		}
	}
	
	public void getItem(int index){}
	
	/**
	 * The id column's size stands for the row count; this holds only while all columns stay the
	 * same length.
	 */
	public int getCount(){ return id.size(); }
	
	public int getRejectedOrdersCount(){ return rejected_orders.size();}
	
	// проверяем существует ли такой заказ
	public int isOrderExist(String order_number){ 
	// Returns the row index, or -1 when absent, not a boolean.
	return id.indexOf(order_number); 
	                         	}
	
	//// НОВАЯ ИНФОРМАЦИЯ В СПИСКЕ 
	public void updateItems(String _data){
		
		// Entry point for socket messages. "deleted" removes the listed FIDs. "order" merges the
		// listed orders in with state "1". "all orders" clears the list and reloads it with state
		// "0". Any other event is ignored. For each order it builds address, region and location
		// strings, alerts the driver about their own due order, adds or updates the row, and
		// writes the driver's own loaded or unloaded order to the database. A missing key throws
		// and ends the whole message, keeping rows already handled.
		try{
			  
		    // Parses once only to reject malformed text quietly; the real parse follows.
		    try {new JSONObject(_data);}
            catch (JSONException ex){ LogCat.v("[SOC-MSG] "+ex.toString()); 
            return;}
			
		    // инициализация
		    JSONObject jObject = new JSONObject(_data);
		    // A missing "event" key throws and is logged by the outer catch.
		    String _event = jObject.getString("event");
		    JSONArray order_data;
		    
		   // Each element of "data" is read as a string and parsed again, so elements may be JSON
		   // objects or JSON text; an FID not in the list gives -1, which removeItem ignores.
		   if(_event.equals("deleted")){
		    order_data = jObject.getJSONArray("data"); 
		    JSONObject _deepJobj;
            for (int i = 0; i < order_data.length(); i++) {
                _deepJobj = new JSONObject(order_data.getString(i));
                removeItem(id.indexOf(_deepJobj.getString("FID"))); }
		    return;
		   }
		   
		   // Any event other than the three handled ones leaves the list unchanged.
		   if(!(_event.equals("order")||_event.equals("all orders"))) return;
		   
           // A full snapshot replaces the list, so rows missing from it disappear.
           if(_event.equals("all orders")){ 
           clear();   
                                          }
           
           // получаем новые заказы
           order_data = jObject.getJSONArray("data"); 
      
    JSONObject _deepJobj;
    // декодируем информацию
    
     for (int i = 0; i < order_data.length(); i++) {
    	 
    	        _deepJobj = new JSONObject(order_data.getString(i));
            	String locations = "";
                String address = "";
                String extension = "";
            	String destination = "";
            	String region = "";
            	
            	// Marks rows from incremental "order" events as fresh ("1"), and rows from a
            	// snapshot as not fresh ("0").
            	String _state = (_event.equals("order"))?"1":"0";
            	// ------------ 
             	String _order_number = _deepJobj.getString("FID").toString();
             	// All these getString calls throw JSONException when a key is absent, which aborts
             	// the rest of the message.
             	String _owned = _deepJobj.getString("FOBJ_DRIVER");   
             	String _source = _deepJobj.getString("FSOURCE");
             	String _date_pred = _deepJobj.getString("FDATE_PRED");
             	String _date_open = _deepJobj.getString("FDATE_OPEN");
             	String _date_assigned = _deepJobj.getString("FDATE_ASSIGN");
             	String _trans = _deepJobj.getString("FTRANS");
             	String _param_notify = _deepJobj.getString("FPARAM_NOTIFY");
             	String _param_options = _deepJobj.getString("FPARAM_OPTIONS");
            	String _param_price = _deepJobj.getString("FPARAM_PRICE");
             	String _param_price_idx = _deepJobj.getString("FPARAM_PRICE_IDX");
            	String _param_tariff = _deepJobj.getString("FPARAM_TARIFF").toString();
            	String _param_horin = _deepJobj.getString("FPARAM_HORIN").toString();
                String _param_conditioner = _deepJobj.getString("FPARAM_CONDITIONER").toString(); 
            	String _price_static_enable = _deepJobj.getString("FPRICE_STATIC_ENABLED").toString();
            	String _param_did = _deepJobj.getString("FPARAM_DID").toString();
            	String _cost_total = _deepJobj.getString("FCOST_TOTAL").toString();
            	String _discount = _deepJobj.getString("FDISCOUNT_PHONE").toString();
                String _fromacc = _deepJobj.getString("FCOST_FROMACC").toString();
                
               	// A non-empty FTRANS is registered in the preferences' trans-order store only when
               	// the driver's trans setting is "1".
               	try{ if(!_trans.equals("")&&AppPrefs.getTrans().equals("1"))
   						{
            		         AppPrefs.addTransOrder(context, _order_number);
            		         LogCat.v("[FTRANS] add: "+_order_number); 
       						    }
								}
    					catch(Exception err){LogCat.v(err.toString());}
               	
                // к оплате со счёта прибавляем скидку
						try{ if(AppPrefs.isDigit(_discount)&&AppPrefs.isDigit(_fromacc)){
						        	// Example: FDISCOUNT_PHONE "500" and FCOST_FROMACC "1000" give
						        	// "1500"; if either is not integer text the original fromacc
						        	// is kept.
						        	_fromacc = String.valueOf((Integer.parseInt(_discount)+Integer.parseInt(_fromacc)));
						                               	   }
									}
						catch(Exception err){LogCat.v(err.toString());}
						
						                 // FRATIO is passed on raw; addItem, setItem and the
						                 // database writers divide it by 100 themselves.
						                 String _fratio = _deepJobj.getString("FRATIO").toString();
									     String _fstand = _deepJobj.getString("FSTAND");
									     String _fdiscount_driver = _deepJobj.getString("FPARAM_CHARGE").toString();
						            	String _distance = _deepJobj.getString("FDISTANCE").toString();
						                String _redial = _deepJobj.getString("FSTATE_REDIAL").toString(); 
						            	String _bonus_long = _deepJobj.getString("FSTATE_LONG").toString();
						            	String _bonus_far = _deepJobj.getString("FSTATE_FAR").toString();  
						            	 // срочный заказ
						            	 String _furgent = _deepJobj.getString("FURGENT").toString();
						                 String _date_close = _deepJobj.getString("FDATE_CLOSE").toString();
						                 String _date_feed = _deepJobj.getString("FDATE_FEED").toString();
						            	 // FDATE_POINT ends up in the point_a column.
						            	 String _point_a = _deepJobj.getString("FDATE_POINT").toString();
						                 // FDATE_LOAD is passed where the row methods expect
						                 // point_b, so "0" means not loaded in every later check.
						                 String _date_load = _deepJobj.getString("FDATE_LOAD").toString();
						                 String _obj_client = _deepJobj.getString("FOBJ_CLIENT").toString();   	
						            	String _car = _deepJobj.getString("FPARAM_CAR").toString();
						            	// FPHONE_TYPE is stored in count_exec.
						            	String _count_exec = _deepJobj.getString("FPHONE_TYPE").toString();
						            	String _obj_phone = _deepJobj.getString("FOBJ_PHONE").toString();
						            	String _fphone_secret = _deepJobj.getString("FPHONE_SECRET");
						            	String _note = _deepJobj.getString("FNOTE").toString();    
						            	String _phone_rating = _deepJobj.getString("FPHONE_RATING").toString();
						            	String _phone_invalid = _deepJobj.getString("FPHONE_INVALID").toString();	
						            	String _discont_buttons = _deepJobj.getString("FDISCOUNT_BUTTONS");
						            	String _city = "";
						            	
		      		   // ADDRESSES is walked in order; the first entry is the pickup, the rest are
		      		   // destinations.
		      		   JSONArray _order_addr = _deepJobj.getJSONArray("ADDRESSES");
		      		   JSONObject _deepAddrObj;
		      		     		 
		      		      // Example for two addresses: locations "50.1,30.2;50.3,30.4;", address
		      		      // holds the first name plus suffixes, destination holds the second name
		      		      // followed by ";", region holds "RegionA;RegionB;".
		      		      for (int i1 = 0; i1 < _order_addr.length(); i1++) {  
		      		    	  
		      		    	 _deepAddrObj = new JSONObject(_order_addr.getString(i1));
		                    
		      		    	 // Дополнение
		                    String _extension = "";
		                    // Only the first address feeds the extension column; each address also
		                    // gets its own suffix in its text.
		                    if(!_deepAddrObj.getString("FEXTENSION").equals("")){
		                      if(i1==0) extension =	_deepAddrObj.getString("FEXTENSION").toLowerCase();
		                       // Suffix is a fixed literal followed by the lower-cased FEXTENSION.
		                       _extension = ", \u0414 "+_deepAddrObj.getString("FEXTENSION").toLowerCase();
		                                             	    }
		                    
		                    String _destination = "";
		                    if(!_deepAddrObj.getString("FPOD").toString().equals("")){
		                       // Suffix is a fixed literal followed by FPOD; empty FPOD adds
		                       // nothing.
		                       _destination = ", \u041f\u041e "+_deepAddrObj.getString("FPOD");
		                                           	   		}
		      			   		  // The trailing ";" is harmless because String.split drops
		      			   		  // trailing empty strings when the text is split later.
		      			   		  locations = locations+_deepAddrObj.getString("FLAT")+ ","+_deepAddrObj.getString("FLON").toString()+";";
                     LogCat.v("[OLOC] order_locations: "+locations+" ");
		                    
		      			     		  // Names are upper-cased; destinations are ";"-terminated so
		      			     		  // updateActiveOrderLocations can pair dest entry k-1 with
		      			     		  // location point k.
		      			     		  if(i1==0){ address =_deepAddrObj.getString("FNAME").toString().toUpperCase()+_extension+_destination; }
		      			     		  else { destination = destination+_deepAddrObj.getString("FNAME").toString().toUpperCase()+_extension+_destination+";"; }
						      				                    	  
		      			   // Looks up the name for the FREGION id in the preferences' region
		      			   // table; when it has none (empty name) the server-sent FREGION_NAME is
		      			   // used.
		      			   String _region_name = AppPrefs.ORDERS_REGIONS.getNameByID(_deepAddrObj.getString("FREGION"));
		      			   if(_region_name.equals("")) _region_name =  _deepAddrObj.getString("FREGION_NAME");	
		    		        region = region+_region_name+";";
		                    // Ends up holding the city of the last address; it is only logged.
		                    _city = _deepAddrObj.getString("FCITY").toString();
				    }
				    
                    LogCat.v("order_city: "+_city+" id: "+AppPrefs.getCityID()+" == "+AppPrefs.getCity().toLowerCase());
                     
				    // Alerts the driver once about an own order whose open time has passed (after
				    // time-zone conversion) and that is not loaded yet; my_orders stops repeats on
				    // later messages.
				    if(_owned.equals(AppPrefs.getDriverID())&&
				       AppPrefs.getTimeTimeZone(Long.parseLong(_date_open))<AppPrefs.getTimestamp("")&&
				        _date_load.equals("0")&&
				        !my_orders.contains(_order_number)
					  )
					{
				            my_orders.add(_order_number);
					        // Message what=1 with the order number as obj; alertHandler shows the
					        // system alert on its own thread.
					        alertHandler.sendMessage(alertHandler.obtainMessage(1,0,0,_order_number)); 
					}
                    
                    // Ищем заказ, если не нашли добавляем в список
                    int index = isOrderExist(_order_number);
                   
                    // посылаем информацию если заказ существует
                    if(index!=-1){ setItem(index,_state,_order_number,_owned,_source,_date_pred,_date_open,_date_assigned,_trans,_param_notify,_param_options,
        			                         _param_price,_param_price_idx,_param_tariff,_param_horin,_param_conditioner,_price_static_enable,
        			                         _param_did,_cost_total,_discount,_fromacc,_fratio,_fdiscount_driver,
        			                         _distance,_redial,_bonus_long,_bonus_far,_point_a,_date_load,_obj_client,	
        			                         _car,_count_exec,_obj_phone,_fphone_secret,_note,
        			                         locations,address,destination,region,_date_feed,_date_close,_phone_rating,_phone_invalid,_discont_buttons,
        			                         _fstand,extension,_furgent);
                                 } 
        			                 else{ 
        			                	 
        			                 // The row for an existing order number is overwritten with
        			                 // setItem; an unknown one is appended here. Both calls pass
        			                 // FDATE_LOAD as point_b, and both run setAutoRespond.
        			                 addItem(_order_number,_state,_owned,_source,_date_pred,_date_open,_date_assigned,_trans,
        			                                       _param_notify,_param_options,_param_price,_param_price_idx,_param_tariff,_param_horin,_param_conditioner,
        			                                       _price_static_enable,_param_did,_cost_total,_discount,_fromacc,_fratio,_fdiscount_driver,
        			                                       _distance,_redial,_bonus_long,_bonus_far,_point_a,_date_load,_obj_client,	            
					                                       _car,_count_exec,_obj_phone,_fphone_secret,_note,locations,
					                                       address,destination,region,_date_feed,_date_close,_phone_rating,_phone_invalid,_discont_buttons,
					                                       _fstand,extension,_furgent);
        			                     }
                    
       		   // An own order that is loaded and not closed is stored as running;
       		   // updateRunningOrder does its database work on a new thread.
       		   if(_owned.equals(AppPrefs.getDriverID())&&!_date_load.equals("0")&&_date_close.equals("0"))
       		   {
                                 // The address comes from the preferences by order number, not
                                 // from the address built above.
                                 updateRunningOrder(    _order_number, AppPrefs.getAddressByNumber(_order_number), _obj_phone, _date_pred, _date_assigned, 
					                                    _point_a, _date_load, _date_feed, _param_tariff, _redial, _discount,
					                                    _fromacc,_fratio, _fdiscount_driver, _price_static_enable, _cost_total, _trans, 
					                                    _obj_client, locations,destination,_fstand);
               }
       		   
       		  // An own order that is neither loaded nor closed is stored as active, synchronously
       		  // on this thread.
       		  if(_owned.equals(AppPrefs.getDriverID())&&_date_load.equals("0")&&_date_close.equals("0"))
     		   {
     			  updateActiveOrder(_order_number, AppPrefs.getAddressByNumber(_order_number), _obj_phone, _date_pred, _date_assigned, 
				                    _point_a, _date_load, _date_feed, _param_tariff, _redial, _discount,
				                    _fromacc,_fratio, _fdiscount_driver, _price_static_enable, _cost_total, _trans, 
				                    _obj_client, locations,destination,_fstand);
			   }
              } // for
			             
      } 
	 	          catch (Exception err) {LogCat.v(err.toString());}
     		  	}
	
	/**
	 * Returns "no_sourse" when the order is not in the list.
	 */
	public String getSourseByOrderNumbet(String _order_number){
		try{
        
		int index = isOrderExist(_order_number);
		if (index>-1) return source.get(index);   
		} 
			    	 catch(Exception err){LogCat.v(err.toString());} 
			         return "no_sourse";
			                	}
	

	  /**
	   * Only the first row owned by the driver is examined, since indexOf stops at the first
	   * match. Its address is returned when there is no feed time, the driver has not reached the
	   * pickup and the open time has passed; otherwise "".
	   */
	  public String getOwnedOrder(){	   
		   int index = owned.indexOf(AppPrefs.getDriverID());
		   if (index>-1) try{  
			   if(date_feed.get(index).equals("0")&&point_a.get(index).equals("0")&&AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(index)))<=AppPrefs.getTimestamp("")) return addr.get(index);  
		  	   }
			    	 catch(Exception err){LogCat.v(err.toString());}   
				 return "";	   
	                                                            } 
	  
	    /**
	     * Scans AppPrefs.etherOrders, a shared instance, not this one. Returns true as soon as any
	     * order owned by the driver has a feed time other than "0".
	     */
	    public boolean isOwnedOrder(){
	    	try{
	    	for(int i=0;i<AppPrefs.etherOrders.getCount();i++)
			{			  
			  if(AppPrefs.etherOrders.getOwned(i).equals(AppPrefs.getDriverID())&&!AppPrefs.etherOrders.getDateFeed(i).equals("0")) return true; 
			}
	   	      } catch(Exception err){LogCat.v(err.toString());}	
	    	return false;
	   }  
	        
		  
	  /**
	   * Like getOwnedOrder but only checks that the open time has passed.
	   */
	  public String getOwnedActiveOrder(){	   
		   int index = owned.indexOf(AppPrefs.getDriverID());
		   if (index>-1) try{     
			   if(AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(index)))<=AppPrefs.getTimestamp("")) return addr.get(index);  
		  	   }
			    	 catch(Exception err){LogCat.v(err.toString());}   
				 return "";	   
	                                                        } 
	    /**
	     * Same test as getOwnedOrder, but returns the order number.
	     */
	    public String getOwnedOrderNumber(){	   
	       int index = owned.indexOf(AppPrefs.getDriverID());
		   if (index>-1) try{  
		   if(date_feed.get(index).equals("0")&&point_a.get(index).equals("0")&&AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(index)))<=AppPrefs.getTimestamp("")) return id.get(index);  
		  	   }
			    	 catch(Exception err){LogCat.v(err.toString());}   
				         return "";	   
	                                                            } 
	  
	/**
	 * Walks every row. For the driver's own unloaded order it fixes the urgent price, updates the
	 * driver status and may start the arrival check. It then runs the filters and copies each row
	 * that passes into inst. Once all rows are done, the status goes back to "green" if no active
	 * order was seen, and the copy is narrowed by selectMyCurrentOrder and filterNearOrders.
	 * Returns the same inst, filled.
	 */
	public Ether getOrderSet(Ether inst){	
		
		// Set by either active-order branch below; decides whether the status is reset after the
		// loop.
		boolean is_ActiveOrder = false;
	    for(int i=0;i<getCount();i++)	
		{  			 
			 // Own orders with point_b "0", that is, not loaded yet.
			 if(owned.get(i).equals(AppPrefs.getDriverID())&&point_b.get(i).equals("0"))
				{
				 // Example: dist 4.3 km and a city special payment of "250" give 4.3*250/100 =
				 // 10.75, rounded to 11.0. Parsing the rounded long back into a double keeps whole
				 // numbers only.
				 double _km_traveled_price = Double.parseDouble(String.valueOf(Math.round(dist.get(i)*Integer.parseInt(AppPrefs.CITIES_REGIONS.getSpecialPaymentByID(AppPrefs.getCityID()))/100D)));
 	             // Integer division before the cast: a maximum of "4999" gives 49.0, not 49.99.
 	             double _km_traveled_price_max = (double)(Integer.parseInt(AppPrefs.CITIES_REGIONS.getSpecialMAXByID(AppPrefs.getCityID()))/100);
                 // Caps the urgent price at the city maximum.
                 if(_km_traveled_price>_km_traveled_price_max) _km_traveled_price = _km_traveled_price_max;                
				 
				 // Цена срочного заказа
				 String _furgent_price = AppPrefs.getFurgentPriceByOrderNumber(context, id.get(i));
				    
				    // A stored price wins. The first price computed from a known distance is saved,
				    // so the price stays fixed afterwards even as dist changes.
				    if(AppPrefs.isDigit(_furgent_price)){ 
				    	// A price already stored for this order number replaces the computed one.
				    	_km_traveled_price = Double.parseDouble(_furgent_price); }
				     else if(dist.get(i)>-1){
						    AppPrefs.setFurgentPrice(context, 
						    		                 String.valueOf(_km_traveled_price),
						    		                 id.get(i));
				         	}
					 
					 // Leaves furgent_price as "" when there is neither a stored price nor a known
					 // distance.
					 if(AppPrefs.isDigit(_furgent_price)||dist.get(i)>-1) furgent_price.set(i,String.valueOf(_km_traveled_price));
						 	 	
				   // A closed trans order skips the rest of the loop, so it is neither filtered
				   // nor copied.
				   if(AppPrefs.isCloseTransOrder(context, id.get(i))) continue;				    
			       }
		  
		  if(date_pred.equals("0")&&owned.get(i).equals(AppPrefs.getDriverID())&&point_b.get(i).equals("0")&&AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&date_close.get(i).equals("0"))
			{ is_ActiveOrder = true;	
              // Status is "blue" until the driver reaches the pickup (point_a "0"), then "orange";
              // activeOrderNum tracks this row.
              if(point_a.get(i).equals("0")) AppPrefs.statusDriver = "blue"; else AppPrefs.statusDriver="orange";		
			  AppPrefs.activeOrderNum = id.get(i);
			           		
			  // An active order still waiting in orders_arrival_list, with no feed time and a
			  // known distance, gets its road-distance check now.
			  if(orders_arrival_list.contains(getOrderNumber(i))&&date_feed.get(i).equals("0")&&dist.get(i)>-1)
			  {
				  setOrderArrival(getOrderNumber(i));
			  }
			  else 
			  {
			   // Otherwise it leaves the arrival queue and the main screen is woken with message
			   // what=2.
			   LogCat.v("[CDIST] address: "+(String)addr.get(i));
			   if(orders_arrival_list.contains(getOrderNumber(i))) orders_arrival_list.remove(orders_arrival_list.indexOf(getOrderNumber(i)));    
			  // wakeup activity or timer
              if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null));
                }
			  				 
			 }
		  else
		  if(!date_pred.equals("0")&&owned.get(i).equals(AppPrefs.getDriverID())&&point_b.get(i).equals("0")&&AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&date_close.get(i).equals("0"))
			{ is_ActiveOrder = true;	
              // Same status handling as the branch above.
              if(point_a.get(i).equals("0")) AppPrefs.statusDriver = "blue"; else AppPrefs.statusDriver="orange";		
			  AppPrefs.activeOrderNum = id.get(i);
			           		
			  // Same arrival-check start as above.
			  if(orders_arrival_list.contains(getOrderNumber(i))&&date_feed.get(i).equals("0")&&dist.get(i)>-1)
			  {
				  setOrderArrival(getOrderNumber(i));
			  }
			  else 
			  {
			   // Same dequeue and wake-up as above.
			   LogCat.v("[CDIST] address: "+(String)addr.get(i));
			   if(orders_arrival_list.contains(getOrderNumber(i))) orders_arrival_list.remove(orders_arrival_list.indexOf(getOrderNumber(i)));    
			  // wakeup activity or timer
              if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null));
                }
			  				 
			 }
		 			 
		// ФИЛЬТРЫ ===========================================
		  
		  if(filterMyOrder(i)) continue; 
		  
		  // Each filter returns true to hide the row; the first that does skips the copy, so the
		  // later filters are not evaluated.
		  if(filterCurrentOrders(i)) continue;
		  
		  if(filterPred(i)) continue; 
		  
		  if(filterMyCurrentOrder(i)) continue; 
		  
		  if(filterCustom(i)) continue; 
		  
		  // Copies every column of row i into inst, keeping inst's columns in step.
		  inst.id.add(id.get(i));
		  // The source row's fresh flag is cleared right after copying, so a new order is reported
		  // as fresh once.
		  inst.fresh.add(fresh.get(i)); fresh.set(i, "0");
		  inst.owned.add(owned.get(i));
		  inst.source.add(source.get(i));
		  inst.date_pred.add(date_pred.get(i));
		  inst.date_open.add(date_open.get(i));
		  inst.date_assigned.add(date_assigned.get(i));
		  inst.trans.add(trans.get(i));
		  inst.notify.add(notify.get(i));
		  inst.options.add(options.get(i));
		  inst.price.add(price.get(i));
		  inst.price_idx.add(price_idx.get(i));
		  inst.tariff.add(tariff.get(i));
		  inst.horin.add(horin.get(i));
		  inst.conditioner.add(conditioner.get(i));
		  inst.price_static_enabled.add(price_static_enabled.get(i));
		  inst.did.add(did.get(i));
		  inst.cost.add(cost.get(i));
		  inst.discount.add(discount.get(i));
		  inst.fromacc.add(fromacc.get(i));
		  inst.fratio.add(fratio.get(i));
		  inst.fstand.add(fstand.get(i));
		  inst.fdiscount_driver.add(fdiscount_driver.get(i));
		  inst.distance.add(distance.get(i));   
		  inst.redial.add(redial.get(i));
		  inst.bonus_long.add(bonus_long.get(i));
		  inst.bonus_far.add(bonus_far.get(i));
		  inst.furgent.add(furgent.get(i));
		  inst.furgent_price.add(furgent_price.get(i));
		  inst.point_a.add(point_a.get(i));
		  inst.point_b.add(point_b.get(i));
		  inst.client.add(client.get(i));
		  inst.car.add(car.get(i));
		  inst.count_exec.add(count_exec.get(i));
		  inst.phone.add(phone.get(i));
		  inst.phone_secret.add(phone_secret.get(i));
		  inst.note.add(note.get(i));
		  inst.locations.add(locations.get(i));
		  inst.addr.add(addr.get(i));
		  inst.extension.add(extension.get(i));
		  inst.dest.add(dest.get(i));
		  inst.region.add(region.get(i));
		  inst.responded.add(responded.get(i));
		  inst.date_close.add(date_close.get(i));
		  inst.near.add(near.get(i));
		  inst.dist.add(dist.get(i));
		  inst.date_feed.add(date_feed.get(i));
		  inst.phone_rating.add(phone_rating.get(i));
		  inst.phone_invalid.add(phone_invalid.get(i));
		  inst.discont_buttons.add(discont_buttons.get(i));

	         }
		
	    // With no active own order the driver is shown as "green", and the MyOrder screen is told
	    // (what=1) only when it is the current screen.
	    if(is_ActiveOrder==false)
		  { AppPrefs.statusDriver = "green";		
		    AppPrefs.activeOrderNum = "";
		    if(MyOrder.myOrderHandler!=null&&AppPrefs.mClass.equals(MyOrder.class)) MyOrder.myOrderHandler.sendMessage(MyOrder.myOrderHandler.obtainMessage(1,0,0,null));
		  }
	   
	    // These two run on the copy and remove rows from it, never from this list: first only the
	    // current own order is kept (when that filter is on), then only the ten nearest
	    // known-distance orders.
	    inst.selectMyCurrentOrder(); 	
	    
	    // Фильтруем заказы по близости
	    
	    inst.filterNearOrders(); 	
		
		// Returns the argument itself.
		return inst;
		                                                
                                                    }
	
	/**
	 * Copies one order, looked up by number, into inst and clears its fresh flag here. For an
	 * unknown number the first get(-1) throws, the error is logged and inst is returned unchanged.
	 * Each column is found again with indexOf, which is linear in the row count.
	 */
	public Ether getOrderSet(Ether inst,String _order_number){
		try{
		    inst.id.add(id.get(id.indexOf(_order_number)));
		    inst.fresh.add(fresh.get(id.indexOf(_order_number))); fresh.set(id.indexOf(_order_number), "0");
		    inst.owned.add(owned.get(id.indexOf(_order_number)));
		    inst.source.add(source.get(id.indexOf(_order_number)));
		    inst.date_pred.add(date_pred.get(id.indexOf(_order_number)));
		    inst.date_open.add(date_open.get(id.indexOf(_order_number)));
		    inst.date_assigned.add(date_assigned.get(id.indexOf(_order_number)));
		    inst.trans.add(trans.get(id.indexOf(_order_number)));
		    inst.notify.add(notify.get(id.indexOf(_order_number)));
		    inst.options.add(options.get(id.indexOf(_order_number)));
		    inst.price.add(price.get(id.indexOf(_order_number)));
		    inst.price_idx.add(price_idx.get(id.indexOf(_order_number)));
		    inst.tariff.add(tariff.get(id.indexOf(_order_number)));
		    inst.horin.add(horin.get(id.indexOf(_order_number)));
		    inst.conditioner.add(conditioner.get(id.indexOf(_order_number)));
		    inst.price_static_enabled.add(price_static_enabled.get(id.indexOf(_order_number)));
		    inst.did.add(did.get(id.indexOf(_order_number)));
		    inst.cost.add(cost.get(id.indexOf(_order_number)));
		    inst.discount.add(discount.get(id.indexOf(_order_number)));
		    inst.fromacc.add(fromacc.get(id.indexOf(_order_number)));
		    inst.fratio.add(fratio.get(id.indexOf(_order_number)));
		    inst.fstand.add(fstand.get(id.indexOf(_order_number)));
		    inst.fdiscount_driver.add(fdiscount_driver.get(id.indexOf(_order_number)));
		    inst.distance.add(distance.get(id.indexOf(_order_number)));   
		    inst.redial.add(redial.get(id.indexOf(_order_number)));
		    inst.bonus_long.add(bonus_long.get(id.indexOf(_order_number)));
		    inst.bonus_far.add(bonus_far.get(id.indexOf(_order_number)));
		    inst.furgent.add(furgent.get(id.indexOf(_order_number)));
		    inst.furgent_price.add(furgent_price.get(id.indexOf(_order_number)));
		    inst.point_a.add(point_a.get(id.indexOf(_order_number)));
		    inst.point_b.add(point_b.get(id.indexOf(_order_number)));
		    inst.client.add(client.get(id.indexOf(_order_number)));
		    inst.car.add(car.get(id.indexOf(_order_number)));
		    inst.count_exec.add(count_exec.get(id.indexOf(_order_number)));
		    inst.phone.add(phone.get(id.indexOf(_order_number)));
		    inst.phone_secret.add(phone_secret.get(id.indexOf(_order_number)));
		    inst.note.add(note.get(id.indexOf(_order_number)));
		    inst.locations.add(locations.get(id.indexOf(_order_number)));
		    inst.addr.add(addr.get(id.indexOf(_order_number)));
		    inst.extension.add(extension.get(id.indexOf(_order_number)));
		    inst.dest.add(dest.get(id.indexOf(_order_number)));
		    inst.region.add(region.get(id.indexOf(_order_number)));
		    inst.responded.add(responded.get(id.indexOf(_order_number)));
		    inst.date_close.add(date_close.get(id.indexOf(_order_number)));
		    inst.near.add(near.get(id.indexOf(_order_number)));
		    inst.dist.add(dist.get(id.indexOf(_order_number)));
		    inst.date_feed.add(date_feed.get(id.indexOf(_order_number)));
		    inst.phone_rating.add(phone_rating.get(id.indexOf(_order_number)));
		    inst.phone_invalid.add(phone_invalid.get(id.indexOf(_order_number)));
		    inst.discont_buttons.add(discont_buttons.get(id.indexOf(_order_number)));
				
          }catch(Exception err){LogCat.v(err.toString());}	
	
		// Returns the argument itself.
		return inst;
		
	}
	
// -------------------------------------------------------------------------------------------------------------------------------

// Автоотзыв!
public void setAutoRespond(String _order_number, String _owned, String _source, String _point_b,
		        String _date_close, String _date_pred,String _date_open,String _trans,
		        String _car,String _param_did, double _dist, String _region,
		        String _distance, String _cost, String _address, String _price,
		        String _price_idx,String _fratio,String _fphone_secret,String _fdiscount_driver,
		        String _param_options,String _param_tariff,String _furgent,String _locations){
	
	    // Decides whether to answer an order automatically. A series of guards returns early.
	    // Then, for a free order that is neither loaded nor closed, rules are tried in a fixed
	    // order: chain order, urgent order, distance to home, current region, minivan, named
	    // dispatcher, city radius, plain distance, distance with surge, distance to region, trip
	    // length, cost, average price, region direction. The first match calls addRespondedOrder
	    // and setRespond with its code, queues the order in orders_arrival_list and stores the
	    // distance limit that the road-distance check later enforces. Holds the reason text passed
	    // to setRespond and setOrderFilterDist.
	    String data_externalStorage;
	    
	    // When this is true, only the urgent-order rule can still answer; the check after that
	    // rule returns, and the chain-order rule requires it to be false.
	    boolean notResponded = AppPrefs.getRespondedOrder(context, _order_number);
	    
	    // Both values are in seconds. Example: AppPrefs.timeFurgent was set 120000 ms ago on the
	    // elapsedRealtime clock, giving 120; with a city idle timer of "60" an urgent order
	    // qualifies.
	    long idelTimer = Long.parseLong(AppPrefs.CITIES_REGIONS.getIdealTimerByID(AppPrefs.getCityID())); // таймер на получение СРОЧНОГО заказа
        long timeLongFurgent = (SystemClock.elapsedRealtime()-AppPrefs.timeFurgent)/1000;
      
	    LogCat.v("[ARESP] AppPrefs.getRespondedOrder(context,id.get(index)): "+notResponded);
	    
	    // With the flag true, continue only for an urgent order not yet marked urgent in the
	    // preferences, when urgent answering is on, the car field is not the fixed minivan literal
	    // and the idle time has run out; otherwise stop.
	    if(notResponded)
		   { LogCat.v("[ARESP] AppPrefs.getRespondedOrder(context,id.get(index)): "+notResponded);
		     LogCat.v("[ARESP] AppPrefs.getFurgentByOrderNumber(context,_id): "+AppPrefs.getFurgentByOrderNumber(context,_order_number));		   
		   if(!AppPrefs.getFurgentByOrderNumber(context,_order_number).equals("1")&&AppPrefs.enableFurgent&&_furgent.equals("1")&&!_car.equals("\u043c\u0438\u043d\u0438\u0432")&&timeLongFurgent>=idelTimer)
		      {
		       LogCat.v("[ARESP] RespondedFurgentOrder: "+_address);			          
		      }    
		   else
		   { LogCat.v("[ARESP] \u0423\u0416\u0415 \u041e\u0422\u0417\u042b\u0412\u0410\u041b\u0418\u0421\u042c \u041d\u0410 \u042d\u0422\u041e\u0422 \u0417\u0410\u041a\u0410\u0417!"); return; }
		     	    
		   }
		       
		   
	    // Lower-cased so the fixed prefix test below ignores case.
	    String _addr = _address.toLowerCase();
		
		// Addresses starting with a fixed prefix are never answered.
		if(_addr.startsWith("\u0442\u0435\u0441\u0442")) { LogCat.v("[ARESP] AAAA!!! \u041d\u0415\u041b\u042c\u0417\u042f \u041e\u0422\u0417\u042b\u0412\u0410\u0422\u042c\u0421\u042f \u041d\u0410 \u0422\u0415\u0421\u0422!"); return;}	    
	    
	    
	    // All three are in the same time base after getTimeTimeZone, so _diff below is the time
	    // left until the preliminary time.
	    long _time_now = AppPrefs.getTimestamp("");
   		long _time_pred = AppPrefs.getTimeTimeZone(Long.parseLong(_date_pred));
   		long _date_open_long = AppPrefs.getTimeTimeZone(Long.parseLong(_date_open));
   		long _diff = 0;
   		// No automatic answer while the location source is flagged as fake.
   		if(AppPrefs.fakeGPS) { LogCat.v("[ARESP] OFF AutoRespond! fakeGPS!"); return;}
      	// X-бан "1" или "2" - без автоотзыва
   		if(AppPrefs.getXBan(_fphone_secret).equals("2")||
   				AppPrefs.getXBan(_fphone_secret).equals("1")) { LogCat.v("[ARESP] OFF AutoRespond! XBan!"); return;}
   		
   	// When the order's options contain a fixed literal and the driver's car name contains any of
   	// five fixed literals, the order is not answered.
   	if(_param_options.toLowerCase().indexOf("\u0438\u043d\u043e\u043c\u0430\u0440\u043a\u0430")>-1)
   	    {   if(AppPrefs.getCar().toLowerCase().indexOf("\u0432\u0430\u0437")>-1 || 
   	    		AppPrefs.getCar().toLowerCase().indexOf("\u0433\u0430\u0437")>-1 ||
   	    		AppPrefs.getCar().toLowerCase().indexOf("\u0432\u043e\u043b\u0433\u0430")>-1 ||
   	    		AppPrefs.getCar().toLowerCase().indexOf("\u043b\u0430\u0434\u0430")>-1 ||
   	    		AppPrefs.getCar().toLowerCase().indexOf("\u0434\u0435\u0443")>-1) 
              {
               // Each guard from here on logs its reason and leaves without touching the
               // preferences.
               LogCat.v("[ARESP] OFF AutoRespond! NO INOMARKA!");  
               return;
                     }
   	     }
           	    
    // Orders whose tariff name matches one of several fixed names, by equality or by substring,
    // are not answered.
    LogCat.v("[ARESP] \u0422\u0430\u0440\u0438\u0444: "+AppPrefs.getTariffName(context, _param_tariff)); 
   	// Filtre of Dostavka
   	if(AppPrefs.getTariffName(context, _param_tariff).toLowerCase().equals("\u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0430")||
   	   AppPrefs.getTariffName(context, _param_tariff).toLowerCase().indexOf("5\u0447\u0435\u043b\u043e\u0432\u0435\u043a")>-1||
   	   AppPrefs.getTariffName(context, _param_tariff).toLowerCase().equals("\u0431\u0443\u043a\u0441\u0438\u0440\u043e\u0432\u043a\u0430")||
   	   AppPrefs.getTariffName(context, _param_tariff).toLowerCase().equals("\u0434\u0435\u0442\u0441\u043a\u043e\u0435 \u043a\u0440\u0435\u0441\u043b\u043e")||
   	   AppPrefs.getTariffName(context, _param_tariff).toLowerCase().equals("\u043f\u0440\u043e\u0434\u0443\u043a\u0442\u043e\u0432\u044b\u0439 \u0437\u0430\u043a\u0430\u0437")||
   	   AppPrefs.getTariffName(context, _param_tariff).toLowerCase().equals("\u043f\u0440\u0438\u043a\u0443\u0440\u0438\u0442\u044c"))
   	{ LogCat.v("[ARESP] \u0422\u0430\u0440\u0438\u0444: OFF AutoRespond! \u0414\u041e\u0421\u0422\u0410\u0412\u041a\u0410 \u0438 \u0442\u0434!"); return;}
   	
   	
   	// An order whose car field is the minivan literal is skipped when the driver's car type is a
   	// fixed cargo literal.
   	if(_car.equals("\u043c\u0438\u043d\u0438\u0432")&&AppPrefs.getCar_type().toLowerCase().equals("\u0433\u0440\u0443\u0437"))
   	   { LogCat.v("[ARESP] \u0422\u0430\u0440\u0438\u0444: OFF AutoRespond! \u0413\u0440\u0443\u0437\u043e\u0432\u0438\u043a\u0438 \u043d\u0435 \u0430\u0432\u0442\u043e-\u043e\u0442\u0437\u044b\u0432\u0430\u044e\u0442\u0441\u044f \u043d\u0430 \u041c\u0438\u043d\u0438\u0432\u044d\u043d");  return;}
   	
   	// The following lines only log inputs for diagnosis.
   	LogCat.v("[ARESP] setAutoRespond");
   	LogCat.v("[ARESP] AppPrefs.getRespondedOrder Address: "+_address);
   	LogCat.v("[ARESP] AppPrefs.getStQue: "+AppPrefs.getStQue());
   	LogCat.v("[ARESP] owned: "+_owned);
   	LogCat.v("[ARESP] point_b: "+_point_b);
   	LogCat.v("[ARESP] date_close: "+_date_close);
   	LogCat.v("[ARESP] source: "+_source);
   	LogCat.v("[ARESP] getPrice: "+AppPrefs.getPrice());
   	LogCat.v("[ARESP] _price: "+_price);
   	LogCat.v("[ARESP] _cost: "+_cost);
   	LogCat.v("[ARESP] _distance: "+_distance);
   	
   	// проверка source
   	if(_source.indexOf("\u0431\u0430\u0437\u0430")!=-1&&AppPrefs.AUTORESPOND_ONLEY_MYBAS) { LogCat.v("[ARESP] AUTORESPOND_ONLEY_MYBAS: "+_source); LogCat.v("[ARESP] AUTORESPOND_ONLEY_MYBAS: "+AppPrefs.AUTORESPOND_ONLEY_MYBAS); return; }
   	
   	// заказы эвоса в Киеве и Одессе - без автоотзыва
	if((_source.indexOf("4100")!=-1||_source.indexOf("5100")!=-1)&&(AppPrefs.getCityID().equals(AppPrefs.KOD_KIEV)||AppPrefs.getCityID().equals(AppPrefs.KOD_ODESSA))) { 
		
		// Orders whose source contains "4100" or "5100" are skipped when the current city is one
		// of the two listed codes.
		LogCat.v("[ARESP] \u042d\u0412\u041e\u0421 \u041d\u0415\u0422 \u0410\u0412\u0422\u041e \u041e\u0422\u0417\u042b\u0412\u0410: "+_source); return;
		
	}
		
	// Stops when either the queue setting or the limit setting is "0".
	if(AppPrefs.getStQue().equals("0")||AppPrefs.getStLimit().equals("0"))  return;

	// Проверяем коэфф surge
	try
	{ 
		// Surge guard. FRATIO is divided by 100 and truncated: "-1500" gives -15, which is below
		// -10, so the method returns. "-1000" gives -10 and goes on. A parse error is only logged
		// and the checks continue.
		String _order_fratio;
		if(AppPrefs.isDigit(_fratio)){

			 _order_fratio = String.valueOf((int)(Float.parseFloat(_fratio)/100f));
			 LogCat.v("[ARESPX] _fratio: "+_order_fratio+" addr: "+_address);
           	                            
              // This return leaves the whole method, not just the try block.
              if(Integer.parseInt(_order_fratio)<-10) return;    
		       }    		    					 
		 
	}
		catch(Exception err){LogCat.v(err.toString());} 
	// Проверяем цену заказа
	
		try
		{ 
	    		 	     // Price guard. The order's price index must be within one step of the
	    		 	     // driver's price. Example: driver price 3 accepts 2, 3 and 4 and returns
	    		 	     // on 5. A non-numeric price index skips the guard, and a parse error is
	    		 	     // only logged.
	    		 	     int _driver_price = 0;
	    		 	     int _order_p = 0;

	                  if(AppPrefs.isDigit(_price_idx)){
	 		  										 		 
	                	  _driver_price = Integer.parseInt(AppPrefs.getPrice());
	 		  			  _order_p = Integer.parseInt(_price_idx);
   
	 		  			LogCat.v("[ARESPX] _addr: "+_address+" order_p: "+_order_p+" driver_p: "+_driver_price); 

	                  // The return leaves setAutoRespond even though it sits inside a try.
	                  if(_order_p>_driver_price+1||_order_p<_driver_price-1) return;
	                  }
								}
					catch(Exception err){LogCat.v("[ARESPX] order_p: "+err.toString());} 
			
	// блокируем заказ, если ставят больше 15 минут
	
	_diff = _time_pred-_time_now;
    // Orders due more than 900 time units ahead are not answered.
    if(_diff > 900) return; 
    
    // Every rule below applies only to free orders (owner "0") that are not loaded or closed;
    // other orders fall through and nothing is recorded.
    if(_owned.equals("0")&&_point_b.equals("0")&&_date_close.equals("0"))
    {   
    	// No automatic answer while the MyOrder or OrderReceiptActivity screen is the current one.
    	if(AppPrefs.mClass.equals(MyOrder.class)||AppPrefs.mClass.equals(OrderReceiptActivity.class))
    	{
    		LogCat.v("[ARESP] !NO Responded"); return;
    	}
    	
    	// Chain rule. While a running order exists, a new order may be taken if both the driver
    	// and the new pickup are within the city's chain distance of the running order's last
    	// point. All errors in this block are swallowed, and the method goes on to the next
    	// checks.
    	if(AppPrefs.FILTER_NON_STOP)
    	{
    		LogCat.v("[ARESP] NonStop AppPrefs.taxoEtap: "+AppPrefs.taxoEtap);
    		
    		// Skipped when the flag from getRespondedOrder is true or when the current stage is
    		// Pause.
    		if(!notResponded&&AppPrefs.taxoEtap!=Enums.OrderEtap.Pause)
    		try {
   
	    		 	ArrayList<String> orderItem = new ArrayList<String>();    	
	    			
	            	// The returned row is read by position; element 29 is expected to hold the
	            	// last point as "lat,lon".
	            	orderItem = AppPrefs.getOrderByStatus(context,"running");
	            	
	            	 // With no running order the chain rule does nothing.
	            	 if(orderItem.size()>0)
	            	 {
	            	 // Throwing here jumps to the empty catch and skips the chain rule.
	            	 if(orderItem.get(29).equals("")) throw new Exception("нет второй точки!");
	            	 LogCat.v("[ARESP] NonStop newOrder: "+_dist+" "+_address); 
	            	 LogCat.v("[ARESP] NonStop pointB: "+orderItem.get(29));
	            	 
	            	 // Element 29 is "lat,lon", so _c[0] is latitude and _c[1] is longitude.
	            	 String[] _c = orderItem.get(29).split(",");
					 if(_c.length>1){
						
						 // Both parts must pass AppPrefs.isDigit before they are parsed.
						 if(!AppPrefs.isDigit(_c[0])||!AppPrefs.isDigit(_c[1])) throw new Exception("не корректная точка назначения!");
						 
                         // The city setting is in metres: "1500" gives 1.5 km.
                         double chain_distance = Float.parseFloat(AppPrefs.CITIES_REGIONS.getChainDistanceByID(AppPrefs.getCityID()))/1000.0f;
						 
						 // расчитываем расстояние до последней точки отвезённого заказа
					     
                         double dist_to_point_b = calculateDistance(AppPrefs.MY_LAT, AppPrefs.MY_LON, 
				        		                                    Double.parseDouble(_c[0]), Double.parseDouble(_c[1]))/1000D;
                         
                         LogCat.v("[ARESP] NonStop specialDistance: "+chain_distance);                         
                         LogCat.v("[ARESP] NonStop distToPointB: "+dist_to_point_b);
                         
                         // The driver must be within the chain distance of the running order's
                         // last point.
                         if(dist_to_point_b<=chain_distance) 
                         {
                            
                         // The new order's pickup must have coordinates; an empty locations string
                         // gives "" from both readers.
                         if(!getFromLat(_locations).equals("")&&!getFromLon(_locations).equals(""))
                          {
                        	 // рассчитываем расстояние между точками
                        	 
                        	 double dist_to_order = calculateDistance(
                        			                                   Double.parseDouble(_c[0]),
                        			                                   Double.parseDouble(_c[1]),
                        			                                   Double.parseDouble(getFromLat(_locations)),// точка А 
                        			                                   Double.parseDouble(getFromLon(_locations))
                        			                                 )/1000D;
                        	 
                        	 LogCat.v("[ARESP] NonStop distToOrder: "+dist_to_order);                         
                        	 
                        	 // The new pickup must also lie within the chain distance of that last
                        	 // point.
                        	 if(dist_to_order<=chain_distance)
                        	 {
                        		 LogCat.v("[ARESP] NonStop Send OSM Dis: ----------->");
                        		 
                        		 // Code "2" with the chain-order reason text.
                        		 AppPrefs.addRespondedOrder(context,_order_number);                      
    		   	                 AppPrefs.setRespond(context,_order_number,"1", context.getString(R.string.autorespond_non_stop_order),"2"); 
    		   	                 orders_arrival_list.add(_order_number);
    		   	                 // The allowed road distance is twice the chain distance, e.g. 1.5
    		   	                 // km gives 3.0 km for the later check.
    		   	                 AppPrefs.setOrderFilterDist(context, _order_number, (float)chain_distance*2, context.getString(R.string.autorespond_non_stop_order));
    		   	            	 return;
                        	 }
                                          }
                         }
					           }
	                     }
               	                     } catch(Exception err){}
    	
    	}// non-stop!
                
    	// No further rule answers while any running order is stored.
    	if(AppPrefs.getOrderByStatus(context,"running").size()>0) { LogCat.v("[ARESP] OFF AutoRespond! running"); return;}
    	
    	// Also stops while this list shows an own order not yet reached.
    	if(!getOwnedOrder().equals("")){LogCat.v("[ARESP] OFF AutoRespond! getOwnedOrder!"); return;}
    	   	
    	// And while the shared order list shows an own order with a feed time.
    	if(isOwnedOrder()){LogCat.v("[ARESP] OFF AutoRespond! isOwnedOrder!"); return;}
    		
    	LogCat.v("[ARESP] \u0441\u0440\u043e\u0447\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 idelTimer: "+idelTimer+" timeLongFurgent: "+timeLongFurgent);
    	
    	// Urgent rule. It needs urgent answering on, FURGENT "1", a car field other than the
    	// minivan literal and the idle time run out.
    	if(AppPrefs.enableFurgent&&_furgent.equals("1")&&!_car.equals("\u043c\u0438\u043d\u0438\u0432")&&timeLongFurgent>=idelTimer)
     	{
     		// The city special distance is in metres, e.g. "2000" gives 2.0 km.
     		double _filter_dist_ = Float.parseFloat(AppPrefs.CITIES_REGIONS.getSpecialDistanceByID(AppPrefs.getCityID()))/1000.0f; 
      		 
      		 LogCat.v("[ARESP] \u0441\u0440\u043e\u0447\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 AutoRespond! specialDistance: "+_filter_dist_+" _dist: "+_dist);      			
      		
      		 // A -1 distance never matches, since the pickup distance must be known.
      		 if(_dist>-1&&_dist<=_filter_dist_)
	           {
      			   	 // Marking the order as urgent in the preferences makes the check near the top
      			   	 // of this method stop a second answer for the same order.
      			   	 AppPrefs.changeOrderFurgentStatus(context, "1", _order_number);
  			         AppPrefs.addRespondedOrder(context,_order_number);                      
  		   	         AppPrefs.setRespond(context,_order_number,"1", context.getString(R.string.autorespond_furgent_order),"13");
                     orders_arrival_list.add(_order_number);
                     AppPrefs.setOrderFilterDist(context, _order_number, (float)_filter_dist_, context.getString(R.string.autorespond_furgent_order));                     
                     return;
	           }
     	} // isFurgent
    	
	   // Если уже отзывались то прекращаем автоотзыв
		   if(notResponded) return;
    	
         	// Distance-to-home rule. The order must be within FILTER_DIST_TO_HOME km and its last
         	// region must be listed in dist_to_home_list. The list test is a case-insensitive
         	// substring match.
         	if(AppPrefs.FILTER_DIST_TO_HOME_AUTORESP&&_dist>-1&&_dist<=AppPrefs.FILTER_DIST_TO_HOME)
     	       {
     	        	  
     	        	  // Ищем в обработанных Регионах, совпадения
     	          String _to_region = getToRegion(_region);
     	          
     	          	       	   // An order with fewer than two regions has no destination region
     	          	       	   // and skips this rule.
     	          	       	   if(!_to_region.equals(""))
     	        	                                           	  
     	        	  if(AppPrefs.ORDERS_REGIONS.dist_to_home_list.toLowerCase().indexOf(_to_region.toLowerCase())!=-1)
     	        	  {
     	        	       // Unlike the other rules, setRespond gets "3" in the third argument and
     	        	       // "1" in the last.
     	        	       LogCat.v("[ARESP] FILTER_DIST_TO_HOME_AUTORESP: TRUE");	
     	        		    // Reason text built from resource strings, the distance limit and the
     	        		    // region name.
     	        		    data_externalStorage = context.getString(R.string.filter_dist_to_home)+" "+AppPrefs.FILTER_DIST_TO_HOME+" "+context.getString(R.string.filter_dist_to_home_2)+" "+_to_region;
     	        	    
     	        		    AppPrefs.addRespondedOrder(context,_order_number);                      
         		   	        AppPrefs.setRespond(context,_order_number,"3", data_externalStorage,"1"); 
         		   	        orders_arrival_list.add(_order_number);
                            AppPrefs.setOrderFilterDist(context, _order_number, AppPrefs.FILTER_DIST_TO_HOME, data_externalStorage);
         		   	        return;
         	              }
     	        	  LogCat.v("[ARESP] FILTER_DIST_TO_HOME_AUTORESP: FALSE");
     	                }
         	
           	// Stops when limitRejectedOrders returns false.
           	if(!AppPrefs.limitRejectedOrders(context))
         		{
         		
         		 		LogCat.v("[ARESP] OFF AutoRespond! limitRejectedOrders!");
         			
         		return;
         		}
         	
          	// Any parse error below, such as non-numeric distance or cost text, ends all remaining
          	// rules with only a log line.
          	try{
          	            String _to_region = "";
              	        String _from_region = "";
                     
              	
                     LogCat.v("[ARESP] _time_now: "+_time_now);
                      LogCat.v("[ARESP] _time_pred: "+_time_pred);
                       LogCat.v("[ARESP] _date_open: "+_date_open);
                     
                       LogCat.v("[ARESP] getTrans: "+_trans);
                       LogCat.v("[ARESP] AppPrefs.getTrans: "+AppPrefs.getTrans());
                     
                     
                     LogCat.v("[ARESP] (_time_pred - _time_now): "+_diff);
             
                   
                    // ==============================================================
        		   	// Автоотзыв на текущий регион, заказ только в пределах своего района!
                    // ==============================================================
                     if(AppPrefs.AUTORESPOND_CURRENT_REGION)
                      { 
                      // Current-region rule. It applies when the order has region text and its
                      // first region matches, case-insensitively, the name of the driver's own
                      // region.
                      if(!_region.equals(""))
                       {
                        	
	                    // The first ";"-separated name is the pickup region.
	                    _from_region = getFromRegion(_region); // Текущий регион конкретного заказа!		
	                    if(AppPrefs.ORDERS_REGIONS.getNameByID(AppPrefs.getRegionID()).toLowerCase().equals(_from_region.toLowerCase())) 
	                   {
	                      AppPrefs.addRespondedOrder(context,_order_number);
	                      AppPrefs.setRespond(context,_order_number,"1", context.getString(R.string.autorespond_current_region)+" "+_from_region,"4");
	                      orders_arrival_list.add(_order_number); 
                          // 100 km is used as the allowed road distance for this rule.
                          AppPrefs.setOrderFilterDist(context, _order_number, 100f, context.getString(R.string.autorespond_current_region)+" "+_from_region);                          
	                      return;
                        	 }
                    
                      	 }
                          }
                    
                     // ==============================================================
                    // *** все минивэны
                    // ==============================================================
                   if(AppPrefs.FILTER_AUTORESPOND_ALL_MINIVEN && _car.equals("\u043c\u0438\u043d\u0438\u0432")&&_diff<900){	
                   
                   // Minivan rule. With the all-minivan filter on, every order whose car field is
                   // the minivan literal and that is due in under 900 is answered with code "3".
                   LogCat.v("[ARESP] FILTER_AUTORESPOND_ALL_MINIVEN : TRUE");
               	   LogCat.v("[ARESP] setRespond");
                   
                   // Отзыв на минивэн
               	   AppPrefs.addRespondedOrder(context,_order_number);
               	   AppPrefs.setRespond(context,_order_number,"1", context.getString(R.string.filter_miniven),"3"); 
               	   orders_arrival_list.add(_order_number); 
               	   AppPrefs.setOrderFilterDist(context, _order_number, 100f, context.getString(R.string.filter_miniven));   
               	   
               	   return;
                                                          }// ALL MINIVEN
                   
              
                   // ==============================================================
        		   	// ФИЛЬТР на did "ПОЛУЧИТЬ"
                   // ==============================================================
                   
                   LogCat.v("[ARESP] did.get(index): "+_param_did);
                   LogCat.v("[ARESP] AppPrefs.getName: "+AppPrefs.getName());
                                             
                    // Named-dispatcher rule. It matches when the order's did field equals the
                    // driver's configured name exactly; an empty name never matches.
                    if(!AppPrefs.getName().equals("")&&_param_did.equals(AppPrefs.getName()))
       				{ LogCat.v("[ARESP] did setRespond"); 
       				  AppPrefs.addRespondedOrder(context,_order_number);
       				  AppPrefs.setRespond(context, _order_number, "1", context.getString(R.string.get_driver)+" "+AppPrefs.getName(), "14"); 
                      orders_arrival_list.add(_order_number);
                      
                      AppPrefs.setOrderFilterDist(context, _order_number, 100f, context.getString(R.string.get_driver)+" "+AppPrefs.getName());   
                      return;
       						    }
                    
                    LogCat.v("[ARESP] AppPrefs.mClass: "+AppPrefs.mClass.toString());
                    LogCat.v("[ARESP] date_pred: "+_time_pred);
                    LogCat.v("[ARESP] date_open: "+_date_open);
                    LogCat.v("[ARESP] time_now: "+_time_now);
                    LogCat.v("[ARESP] (_time_pred - _time_now): "+_diff);
                    LogCat.v("[ARESP] setAutoRespond continue...");
                    
         	// ==============================================================
        	// Фильтр на код области
         	// ==============================================================
         			
         				try
         				{
     	    				// City-radius rule. It needs a GPS fix (both coordinates non-zero) and
     	    				// a city in the listed codes; pickups up to 3 km away are answered
     	    				// with code "12" and a 3 km limit.
     	    				if(AppPrefs.MY_LAT !=0.0 && AppPrefs.MY_LON != 0.0)
     	    				{ 
     	                       if (AppPrefs.getCityID().equals(AppPrefs.KOD_POLTAVA)||
     	                    	   AppPrefs.getCityID().equals(AppPrefs.KOD_KRIVOY_ROG)||
     	                    	   AppPrefs.getCityID().equals(AppPrefs.KOD_KIEV)||
     	                    	   AppPrefs.getCityID().equals(AppPrefs.KOD_CHERNOVCY)||
     	                    	   AppPrefs.getCityID().equals(AppPrefs.KOD_ROVNO)||
     	                    	   AppPrefs.getCityID().equals(AppPrefs.KOD_UZHGOROD)||
     	                    	   AppPrefs.getCityID().equals(AppPrefs.KOD_VINNICA)||
     	                    	   AppPrefs.getCityID().equals(AppPrefs.KOD_ODESSA))
     	                       {	
     	                    	   // Отзыв до 3км по городу
     	                    	   if(_dist>-1&&_dist<=3)  
     	                    	   {
     	                    	   LogCat.v("[ARESP] KOD_POLTAVA: TRUE");
     	    			                                    	   data_externalStorage = context.getString(R.string.autorespond_kod_region);
     	    			                                    	   
     	    			                                    	   AppPrefs.addRespondedOrder(context,_order_number);                      
     	    				        		   	               AppPrefs.setRespond(context,_order_number,"1",data_externalStorage,"12"); 
     	    				        		   	               orders_arrival_list.add(_order_number);
                                                               AppPrefs.setOrderFilterDist(context, _order_number, 3f, data_externalStorage);                               
     	    				        		   	                return;
     	                    	   }
     	                       }
     	    				}
     	    				
     	    				} catch(Exception err){LogCat.v(err.toString());}
         	
         				
         	// ==============================================================
            // ФИЛЬТР НА УДАЛЕННОСТЬ ОТ ТЕКУЩЕГО ГОРОДА
            // ==============================================================
         				
         				if(AppPrefs.FILTER_DIST_AUTORESP&&_dist>-1&&_dist<=AppPrefs.FILTER_DIST)
        	            {
        				    // Distance rule. Pickups within FILTER_DIST km are answered with code
        				    // "6".
        				    LogCat.v("[ARESP] FILTER_DIST_AUTORESP: TRUE");
        				    data_externalStorage = context.getString(R.string.filter_dist_to_home)+" "+AppPrefs.FILTER_DIST+" "+context.getString(R.string.filter_dist_);
        					                                    	      
        					AppPrefs.addRespondedOrder(context,_order_number);                      
        					AppPrefs.setRespond(context,_order_number,"1", data_externalStorage,"6"); 
        					orders_arrival_list.add(_order_number);
                            AppPrefs.setOrderFilterDist(context, _order_number, AppPrefs.FILTER_DIST, data_externalStorage);  
        					return;
        							} else LogCat.v("[ARESP] FILTER_DIST_AUTORESP: FALSE");
         				
         			// ==============================================================
            	    // Автоотзыв на заказ по расстоянию от города и по fratio
             		// ==============================================================      
         				
     				if(AppPrefs.FILTER_DIST_FRATIO_AUTORESP&&_dist>-1&&_dist<=AppPrefs.FILTER_DIST_FRATIO&&AppPrefs.isDigit(_fratio)&&Float.parseFloat(_fratio)>1.0f
     						||AppPrefs.FILTER_DIST_FRATIO_AUTORESP&&_dist>-1&&_dist<=AppPrefs.FILTER_DIST_FRATIO&&AppPrefs.isDigit(_fdiscount_driver)&&AppPrefs.isDigit(_fratio)&&
     						Float.parseFloat(_fratio)>=1.0f && Float.parseFloat(_fdiscount_driver)>0.0f)
     				    {
     				
     				       // Surge rule. && binds before ||, so each half carries its own flag and
     				       // distance test. The first half needs raw FRATIO above 1.0; the second
     				       // needs FRATIO of at least 1.0 and a positive driver charge. FRATIO is
     				       // not divided by 100 here, so "150" passes.
     				       LogCat.v("[ARESP] FILTER_DIST_FRATIO_AUTORESP: TRUE _fratio: "+_fratio);
     				       LogCat.v("[ARESP] FILTER_DIST_FRATIO_AUTORESP: TRUE _fdiscount_driver: "+_fdiscount_driver);
     				       LogCat.v("[ARESP] FILTER_DIST_FRATIO_AUTORESP: TRUE _fdiscount_driver: "+_fdiscount_driver);
     				    
     				    // Code "11"; the limit passed on is FILTER_DIST_FRATIO.
     				    data_externalStorage = context.getString(R.string.filter_dist_ratio)+" "+AppPrefs.FILTER_DIST_FRATIO+" "+context.getString(R.string.filter_dist_);
  					                                    	      
  					    AppPrefs.addRespondedOrder(context,_order_number);                      
  					    AppPrefs.setRespond(context,_order_number,"1",
     				      	        		      data_externalStorage,"11");  
                        orders_arrival_list.add(_order_number);

                        AppPrefs.setOrderFilterDist(context, _order_number, AppPrefs.FILTER_DIST_FRATIO, data_externalStorage);   
  					     return;
     				           }    
     				
                    // ==============================================================
               	    // Автоотзыв на заказ по расстоянию від регіонального центру
                	// ==============================================================	
         				   				
         				if(AppPrefs.FILTER_DIST_TO_REGION_AUTORESP&&_dist>-1&&_dist<=AppPrefs.FILTER_DIST_TO_REGION)
     	                 {
     				            // Ищем в обработанных Регионах, совпадения
     	                       _to_region = getToRegion(_region);
     	                       
     	                       	 // Distance-to-region rule. The pickup must be within
     	                       	 // FILTER_DIST_TO_REGION km and the last region listed in
     	                       	 // dist_to_regions_list, matched case-insensitively as a
     	                       	 // substring.
     	                       	 if(!_to_region.equals(""))
     	        	                                           	  
     	                       	 if(AppPrefs.ORDERS_REGIONS.dist_to_regions_list.toLowerCase().indexOf(_to_region.toLowerCase())!=-1)
     	        	               {
     	        	                  LogCat.v("[ARESP] FILTER_DIST_TO_REGION_AUTORESP: TRUE");
                                      data_externalStorage = context.getString(R.string.filter_dist_to_home)+" "+AppPrefs.FILTER_DIST_TO_REGION+" "+context.getString(R.string.filter_dist_)+" "+
     	                    			        				          context.getString(R.string.filter_region_2)+" "+_to_region; 
     	        		  
      	            		 	    	        AppPrefs.addRespondedOrder(context,_order_number);                      
      		   	                            AppPrefs.setRespond(context,_order_number,"1", data_externalStorage,"7"); 
      		   	                            orders_arrival_list.add(_order_number); 
                                            AppPrefs.setOrderFilterDist(context, _order_number, AppPrefs.FILTER_DIST_TO_REGION, data_externalStorage);   

      		   	                         return;
     							                        } 
     	                       	               LogCat.v("[ARESP] FILTER_DIST_TO_REGION_AUTORESP: FALSE");    
     	                                       } else  LogCat.v("[ARESP] FILTER_DIST_TO_REGION_AUTORESP: FALSE");             
         				
         			// ==============================================================
             	    // Автоотзыв на заказ по длинне
                	// ==============================================================	
         				
         				if(AppPrefs.FILTER_LENGTH_AUTORESP&&_dist>-1&&_dist<=AppPrefs.FILTER_LENGTH_DIST&&Float.parseFloat(_distance)/1000.0f>=AppPrefs.FILTER_LENGTH)
    	                 {
    				             // Length rule. FDISTANCE is in metres: "12500" gives 12.5 km,
    				             // which must be at least FILTER_LENGTH while the pickup is within
    				             // FILTER_LENGTH_DIST.
    				             LogCat.v("[ARESP] DISTANCE: "+_distance); 
        	                     LogCat.v("[ARESP] FILTER_LENGTH: "+AppPrefs.FILTER_LENGTH);
        	                     LogCat.v("[ARESP] DIST: "+_dist);  
                            	                               
    	        	             LogCat.v("[ARESP] FILTER_LENGTH_AUTORESP: TRUE");
                                 // Code "9"; the reason includes both limits.
                                 data_externalStorage = context.getString(R.string.filter_dist_to_home)+" "+AppPrefs.FILTER_LENGTH_DIST+" "+context.getString(R.string.filter_lenght_dist)+
     	                    			                           " "+AppPrefs.FILTER_LENGTH+" \u043a\u043c.";
     	        		  
     	            		 	    	        AppPrefs.addRespondedOrder(context,_order_number);                      
     		   	                            AppPrefs.setRespond(context,_order_number,"1", 
     		   	                            		                 data_externalStorage,
     		   	                            		                 "9");
     		   	                            orders_arrival_list.add(_order_number);
                                            AppPrefs.setOrderFilterDist(context, _order_number, AppPrefs.FILTER_LENGTH_DIST, data_externalStorage); 

     		   	                            return;
    							                        } else LogCat.v("[ARESP] FILTER_LENGTH_AUTORESP: FALSE");
        				
         				
                  // ==============================================================
         	      // Автоотзыв на заказ по стоимости
         			// ==============================================================	
         				
         				if(AppPrefs.FILTER_COST_AUTORESP&&_dist>-1&&_dist<=AppPrefs.FILTER_COST_DIST&&Float.parseFloat(_cost)/100f>=AppPrefs.FILTER_COST)
       	                 {
       	        	            // Cost rule. Cost is in hundredths: "25000" gives 250.0, which
       	        	            // must be at least FILTER_COST. Code "8".
       	        	            data_externalStorage = context.getString(R.string.filter_dist_to_home)+" "+AppPrefs.FILTER_COST_DIST+" "+context.getString(R.string.filter_cost_)+
   	                    			                              " "+AppPrefs.FILTER_COST+" \u0433\u0440\u043d.";
   	        		  
   	            		 	    	       AppPrefs.addRespondedOrder(context,_order_number);                      
   		   	                           AppPrefs.setRespond(context,_order_number,"1", data_externalStorage,"8"); 
   		   	                           orders_arrival_list.add(_order_number); 
                                          AppPrefs.setOrderFilterDist(context, _order_number, AppPrefs.FILTER_COST_DIST,data_externalStorage);
   		   	                           return;
   							                                  } else LogCat.v("[ARESP] FILTER_COST_AUTORESP: FALSE");
   				
 
             			// ==============================================================
             	    	// Автоотзыв на средней заказ по стоимости
              			// ==============================================================	
             				
             		if(AppPrefs.FILTER_AVERAGE_PRICE_AUTORESP&&
             		   _dist>-1&&    
             		   _dist<=AppPrefs.FILTER_AVERAGE_PRICE_DIST&&
             		   AppPrefs.round((Double.parseDouble(_cost)/Double.parseDouble(_distance))*1000.0/100.0,1)>=AppPrefs.FILTER_AVERAGE_PRICE)
           	                 {
                   	        // Average-price rule. Cost divided by distance, times 1000 and divided
                   	        // by 100, rounded to one decimal, is the price per km. Example: cost
                   	        // "25000" and distance "12500" give 2.0*1000/100 = 20.0. Code "10".
                   	        LogCat.v("[ARESP] FILTER_AVERAGE_PRICE_AUTORESP: TRUE");
                   	        
                   	        LogCat.v("[ARESP] FILTER_AVERAGE_PRICE_AUTORESP: FILTER_AVERAGE_PRICE: "+AppPrefs.FILTER_AVERAGE_PRICE);
                   	        LogCat.v("[ARESP] FILTER_AVERAGE_PRICE_AUTORESP: FILTER_AVERAGE_PRICE: "+AppPrefs.round((Double.parseDouble(_cost)/Double.parseDouble(_distance))*1000.0/100.0,1));
                   	        
              	            data_externalStorage = context.getString(R.string.filter_dist_to_home)+" "+AppPrefs.FILTER_AVERAGE_PRICE_DIST+" "+context.getString(R.string.filter_average_price2)+
   	                    			                              " "+AppPrefs.FILTER_AVERAGE_PRICE+" \u0433\u0440\u043d.";
   	        		          		 	        		    
   	            		 	    	       AppPrefs.addRespondedOrder(context,_order_number);                      
   		   	                           AppPrefs.setRespond(context,_order_number,"1", data_externalStorage,"10"); 
   		   	                           orders_arrival_list.add(_order_number); 
                                          AppPrefs.setOrderFilterDist(context, _order_number, AppPrefs.FILTER_AVERAGE_PRICE_DIST, data_externalStorage);
   		   	                        return;
   							                                  } else LogCat.v("[ARESP] FILTER_AVERAGE_PRICE_AUTORESP: FALSE");
   				                      			    
                         				    // ==============================================================                       	     
                    		                // Автоотзыв на заказ в пределах района по направлению
                    		                
                         if(AppPrefs.FILTER_REGION_AUTORESP&&!_region.equals(""))  
      				     {
                        	// Region-direction rule. The first and last regions are checked
                        	// against the from and to lists; an empty list allows anything.
                        	_from_region = getFromRegion(_region);
                        	_to_region = getToRegion(_region);	
      				   		    							
  						    // When the from list is not empty this starts false and becomes true
  						    // only for a listed, non-empty pickup region.
  						    boolean _from_region_enable = AppPrefs.ORDERS_REGIONS.from_regions_list.equals("")?true:false; 
  						    // So an order without a pickup region fails a non-empty from list.
  						    if(!AppPrefs.ORDERS_REGIONS.from_regions_list.equals("")) if(!_from_region.equals("")) { if(AppPrefs.ORDERS_REGIONS.from_regions_list.toLowerCase().indexOf(_from_region.toLowerCase())!=-1) _from_region_enable = true; else _from_region_enable = false; }	
                        	boolean _to_region_enable = AppPrefs.ORDERS_REGIONS.to_regions_list.equals("")?true:false;
  						    if(!AppPrefs.ORDERS_REGIONS.to_regions_list.equals("")) if(!_to_region.equals("")) { if(AppPrefs.ORDERS_REGIONS.to_regions_list.toLowerCase().indexOf(_to_region.toLowerCase())!=-1) _to_region_enable = true; else _to_region_enable = false; } 
  				
                      		// The non-short-circuit & gives the same result as && for two
                      		// booleans.
                      		if(_from_region_enable&_to_region_enable)
                    	   {
                    		data_externalStorage = context.getString(R.string.filter_region_)+" "+_from_region+" "+context.getString(R.string.filter_region_2)+" "+_to_region; 
              		 	        		    
              		 	    AppPrefs.addRespondedOrder(context,_order_number);                       
              		 	    AppPrefs.setRespond(context,_order_number,"1", data_externalStorage,"5"); 
              		 	    orders_arrival_list.add(_order_number); 
                            // Limit of 100.1 km for the later road-distance check.
                            AppPrefs.setOrderFilterDist(context, _order_number, 100.1f, data_externalStorage);  
              		 	      return;
                    	  				   }
                     	else  LogCat.v("[ARESP][REG] f_reg/t_reg: "+_from_region_enable+"/"+_to_region_enable);
      				     } else LogCat.v("[ARESP] FILTER_REGION_AUTORESP: FALSE");
            				
          	} catch(Exception err){ LogCat.v(err.toString()); }
        }//(_owned.equals("0")&&_point_b.equals("0")&&_date_close.equals("0"))
		          
         }

/**
 * "My orders" filter. When on, it hides every row except the driver's own orders that are neither
 * loaded nor closed; an index error keeps the row shown.
 */
private boolean filterMyOrder(int i)
{    
	                      if(!AppPrefs.ORDERS_FILTER_MY)    return false;
	                        
                          try{	  			 			    
                            // By De Morgan this is owned by the driver and point_b "0" and
                            // date_close "0", and then the row is kept.
                            if(!(!owned.get(i).equals(AppPrefs.getDriverID())||!point_b.get(i).equals("0")||!date_close.get(i).equals("0"))) return false;	
                             
			                   }catch(Exception err){LogCat.v(err.toString());return false;}
 			             
			                	   return true;
                           } 

/**
 * "Current orders" filter. When on, it shows only free, unloaded, unclosed orders whose open time
 * has passed, and hides the rest.
 */
private boolean filterCurrentOrders(int i)
{
	             if(!AppPrefs.ORDERS_FILTER_СURRENT) return false;
	
	             try{	  
                 	 // Drivers whose car type equals either of two fixed literals also see free
                 	 // preliminary orders, whatever their open time.
                 	 if((AppPrefs.getCar_type().toLowerCase().equals("\u0433\u0440\u0443\u0437")||AppPrefs.getCar_type().toLowerCase().equals("\u043c/\u0430"))&&
                		owned.get(i).toString().equals("0")&&point_b.get(i).equals("0")&&
                		!date_pred.get(i).equals("0")&&date_close.get(i).equals("0")) return false; 
                	 
                	 
                	 if(owned.get(i).toString().equals("0")&&point_b.get(i).equals("0")&&
                			           AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&
                			          date_close.get(i).equals("0")
          					      ) return false;
 			           }catch(Exception err){LogCat.v(err.toString());return false;}	
	             
	               // Any other row is hidden, including the driver's own orders.
	               return true;
                      }     

/**
 * Runs on the copy from getOrderSet. It marks up to ten rows with the smallest known distance, no
 * more than 500 km, as near, then removes every other row with a known distance. Rows with
 * distance -1 stay. Example: 12 rows with known distances leave the 10 nearest.
 */
private void filterNearOrders()
{
	if(!AppPrefs.ORDERS_FILTER_NEAR) return;
	
	try{
	// ==============================
	// РЕЖИМ СОРТИРОВКА ПО РАССТОЯНИЮ =
	// ==============================
	
	// 1 отмечаем десять ближайших заказов
	for(int g=0;g<10;g++){	
	// Ten passes; each marks the nearest row not yet marked, and a pass that finds none marks
	// nothing.
	int pos = -1;
	// The local dist is the current best distance and shadows the field, hence this.dist below;
	// the 500 start drops rows farther than 500 km.
	double dist = 500;
	for(int i=0;i<getCount();i++)
	{
		// <= lets a later row with an equal distance replace an earlier one.
		if(this.dist.get(i)>-1&&this.dist.get(i)<=dist&&near.get(i).equals("0"))
	    {
		dist = this.dist.get(i);
	    pos = i;
	    }
	}
 
	if(pos>-1) near.set(pos,"1");
		  
	        }
	
	// 2 удаляем остальные заказы с известным расстоянием
    
	for(int i=0;i<getCount();i++)
	{
		// Here dist is the field again, since the local variable went out of scope with the loop
		// above.
		if(dist.get(i)>-1&&near.get(i).equals("0"))
		{
		// Setting i to -1 restarts the scan at 0 after the columns shift left.
		removeItem(i); i=-1;
		}
									}
		
	} catch(Exception err){LogCat.v(err.toString());}               
    
    }   
     			                        
private void sortByDist()
{
	// ==============================
	// РЕЖИМ СОРТИРОВКА ПО РАССТОЯНИЮ =
	// ==============================
    
		for(int i=0;i<getCount();i++)
		{ 
			if(dist.get(i)>-1)		  
		  {        
			for(int i1=0;i1<getCount();i1++)		
			{	 
		      if(dist.get(i)>dist.get(i1))
			  {
			  	id.add(i, id.get(i1)); // order_number;
	        	fresh.add(i, fresh.get(i1)); // state;
	        	owned.add(i, owned.get(i1)); // owned;
	        	source.add(i, source.get(i1)); // source;
	        	date_pred.add(i, date_pred.get(i1)); // date_pred;
	        	date_open.add(i, date_open.get(i1)); // date_open;
	        	date_assigned.add(i, date_assigned.get(i1)); // date_assigned;
	        	trans.add(i, trans.get(i1)); // trans;
	        	notify.add(i, notify.get(i1)); // param_notify;
	        	options.add(i, options.get(i1)); // param_options;

	        	price.add(i, price.get(i1)); // param_price;
	        	price_idx.add(i, price_idx.get(i1)); // param_price_idx;
	        	tariff.add(i, tariff.get(i1)); // param_tariff;
	        	horin.add(i, horin.get(i1)); // param_horin;
	        	conditioner.add(i, conditioner.get(i1)); // param_conditioner;
	        	price_static_enabled.add(i, price_static_enabled.get(i1)); // price_static_enable;
	        	did.add(i, did.get(i1)); // param_did;
	        	cost.add(i, cost.get(i1)); // cost_total;
	        	discount.add(i, discount.get(i1)); // discount;
	        	fromacc.add(i, fromacc.get(i1)); // cost_fromacc;
	        	fratio.add(i, fratio.get(i1)); // FRATIO;
	        	fstand.add(i, fstand.get(i1)); // FSTAND;
	        	fdiscount_driver.add(i, fdiscount_driver.get(i1)); //fdiscount_driver;

		        distance.add(i, distance.get(i1)); // distance;
	        	redial.add(i, redial.get(i1));  // redial;
	        	bonus_long.add(i, bonus_long.get(i1)); // bonus_long;
	        	bonus_far.add(i, bonus_far.get(i1)); // bonus_far;
	        	furgent.add(i, furgent.get(i1)); // urgent;
	        	furgent_price.add(i, furgent_price.get(i1)); // urgent price;
	        	point_a.add(i, point_a.get(i1)); // point_a;
	        	point_b.add(i, point_b.get(i1)); // point_b;
	        	client.add(i, client.get(i1)); // client;
	        	car.add(i, car.get(i1)); // car;
	        	count_exec.add(i, count_exec.get(i1)); // count_exec;  
	        	phone.add(i, phone.get(i1)); // phone; 
	        	phone_secret.add(i, phone_secret.get(i1)); // FPHONE_SECRET
	        	note.add(i, note.get(i1)); // note;
	        	
	        	locations.add(i, locations.get(i1)); // locations;
	        	
	        	addr.add(i, addr.get(i1)); // addr;
	        	extension.add(i, extension.get(i1)); // extension;
	        	dest.add(i, dest.get(i1)); // destination;
	          
	        	region.add(i, region.get(i1)); // region;	  
	        	responded.add(i, responded.get(i1)); // responded;  
	        	date_close.add(i, date_close.get(i1)); // date_close;  
                near.add(i, "1");

                dist.add(i, dist.get(i1)); // dist; 
                date_feed.add(i, date_feed.get(i1)); // FDATE_FEED;
                phone_rating.add(i, phone_rating.get(i1)); // phone rating;
                phone_invalid.add(i, phone_invalid.get(i1)); // fphone_invalid;
                discont_buttons.add(i, discont_buttons.get(i1)); // fdiscont;
			  	
			  	LogCat.v("[ROT] pos_old address: "+(String)addr.get(i));
			  
                // Удаляем старые
			  				
                removeItem(i1+1);
			  	
			  	i1 = getCount(); // завершить!  	
			  	
	    }
			          }
	}
	} 
		
}

//============================================
// ФИЛЬТР ЗАКАЗЫ НА ПРЕДОПРЕДЕЛЁННОЕ ВРЕМЯ!
//============================================

private boolean filterPred(int i)
{   if(!AppPrefs.ORDERS_FILTER_PRED) return false;
    
	   // Preliminary-orders filter. When on, it shows only free, unloaded, unclosed orders whose
	   // preliminary time is set, and hides everything else.
	   try{	  
		   if(owned.get(i).equals("0")&&point_b.get(i).equals("0")&&
		           !date_pred.get(i).equals("0")&&
		             date_close.get(i).equals("0")
	          ) 
		   {
			return false;
		   }
	        }catch(Exception err){LogCat.v(err.toString());return false;}
		   
		 return true;
          }

//============================================
// Ещё один фильтр МОИ ЗАКАЗЫ
//============================================
private void selectMyCurrentOrder()
{
	// Runs on the copy. It keeps only the driver's own unloaded, unclosed order with the earliest
	// open time not after now, and removes every other row. If there is no such order, every row
	// is removed.
	if(!AppPrefs.ORDERS_FILTER_MY_СURRENT) return; 
	
	try{
		
		   String order_number_current = "";
		    
	       // Starts at now and only moves earlier, so each later match must open no later than the
	       // best so far.
	       long currentOrderDate = AppPrefs.getTimestamp("");

		   for(int i=0;i<getCount();i++){		   
			   // <= lets a later row with the same open time take over.
			   if(owned.get(i).equals(AppPrefs.getDriverID())&&point_b.get(i).equals("0")&&
				  AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=currentOrderDate&&
				  date_close.get(i).equals("0")
				) 
	            {
	             		currentOrderDate = AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)));
		        	    order_number_current = id.get(i);
	               }
 	       
         }// for 
		   
		   // After each removal the scan restarts from 0 because the indexes shift.
		   for(int i=0;i<getCount();i++)		
		      if(!id.get(i).equals(order_number_current)){removeItem(i); i = -1;}
	        
	} catch(Exception err){LogCat.v(err.toString());}           

    }    
//============================================
// Ещё один фильтр МОИ ЗАКАЗЫ
//============================================

private boolean filterMyCurrentOrder(int i)
{
	// Row-level form of the same rule. When on, it shows only the driver's own unloaded, unclosed
	// orders whose open time has passed.
	if(!AppPrefs.ORDERS_FILTER_MY_СURRENT) return false; 
	 
	   try{	  
		   if(owned.get(i).equals(AppPrefs.getDriverID())&&point_b.get(i).equals("0")&&
		 			                AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&
		 			                date_close.get(i).equals("0")
					             ) 
		   {
			return false;
		   }
		        }catch(Exception err){LogCat.v(err.toString());return false;}      
	   return true;
 }     
  
//============================================
// ПОЛЬЗОВАТЕЛЬСКИЙ ФИЛЬТР =
//============================================

private boolean filterCustom(int i)
{
	   // Custom filter. A row is shown when any enabled sub-rule matches it and hidden otherwise.
	   // The sub-rules mirror the auto-respond rules on distance, length, surge, driver charge,
	   // cost, region list and region direction. A parse error shows the row.
	   if(!AppPrefs.ORDERS_FILTER_CUSTOM) return false;
	   
	   try{	  
			
 		  // Free, due, unclosed orders within FILTER_DIST km.
 		  if(AppPrefs.FILTER_DIST_ACTIVE&&
   			 dist.get(i)>-1&&dist.get(i)<=AppPrefs.FILTER_DIST&&
   			 owned.get(i).toString().equals("0")&&point_b.get(i).equals("0")&&
   			 AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&
   			 date_close.get(i).equals("0"))
 		    return false;
         
 		 // Trip length in metres divided by 1000 against FILTER_LENGTH, with the pickup within
 		 // FILTER_LENGTH_DIST.
 		 if(AppPrefs.FILTER_LENGTH_ACTIVE&&
    				 dist.get(i)>-1&&
    				 Float.parseFloat(distance.get(i))/1000f>=AppPrefs.FILTER_LENGTH&&
    				 dist.get(i)<=AppPrefs.FILTER_LENGTH_DIST&&
    				 owned.get(i).toString().equals("0")&&
    				 point_b.get(i).equals("0")&&
    				 AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&
    				 date_close.get(i).equals("0"))
 		       return false;	
 		 
 		 // fratio here is the stored value, already divided by 100, so "150" becomes "1" and
 		 // fails, while "250" becomes "2" and passes.
 		 if(AppPrefs.FILTER_DIST_FRATIO_ACTIVE&&
    				 dist.get(i)>-1&&
    				 dist.get(i)<=AppPrefs.FILTER_DIST_FRATIO&&
    				 owned.get(i).toString().equals("0")&&
    				 point_b.get(i).equals("0")&&
    				 AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&
    				 date_close.get(i).equals("0")&&
    				 	AppPrefs.isDigit(fratio.get(i))&&
    				    Float.parseFloat(fratio.get(i))>1.0f
  		       ) return false;
 		 
 		 // Same window, with a positive driver charge instead of the surge test.
 		 if(AppPrefs.FILTER_DIST_FRATIO_ACTIVE&&
   				 dist.get(i)>-1&&
   				 dist.get(i)<=AppPrefs.FILTER_DIST_FRATIO&&
   				 owned.get(i).toString().equals("0")&&
   				 point_b.get(i).equals("0")&&
   				 AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&
   				 date_close.get(i).equals("0")&&
   				 	AppPrefs.isDigit(fdiscount_driver.get(i))&&
   				 	Float.parseFloat(fdiscount_driver.get(i))>0.0f
 		       ) return false;
 		 
 		// Cost in hundredths: "25000" is 250.0 against FILTER_COST.
 		if(AppPrefs.FILTER_COST_ACTIVE&&
   				 dist.get(i)>-1&&
   				 Float.parseFloat(cost.get(i))/100f>=AppPrefs.FILTER_COST&&
   				 dist.get(i)<=AppPrefs.FILTER_COST_DIST&&
   				 owned.get(i).toString().equals("0")&&
   				 point_b.get(i).equals("0")&&
   				 AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&
   				 date_close.get(i).equals("0"))
 		        return false;
		
    	 // This sub-rule does not check owner, load or open time; a listed destination region
    	 // within FILTER_DIST_TO_REGION is enough.
    	 if(AppPrefs.FILTER_DIST_TO_REGION_ACTIVE&&
    			 dist.get(i)>-1&&
    			 dist.get(i)<=AppPrefs.FILTER_DIST_TO_REGION&&
    			 !getToRegion(i).equals("")){		  
    			    if(AppPrefs.ORDERS_REGIONS.dist_to_regions_list.toLowerCase().indexOf(getToRegion(i).toLowerCase())!=-1)
    			    return false;
    		       }
	  
       // Region-direction sub-rule for free, due, unclosed orders.
       if(AppPrefs.FILTER_REGION_ACTIVE)  
  		{
      	  if(owned.get(i).toString().equals("0")&&
    	  point_b.get(i).equals("0")&&
     	 	AppPrefs.getTimeTimeZone(Long.parseLong(date_open.get(i)))<=AppPrefs.getTimestamp("")&&
     	 	date_close.get(i).equals("0")){
   	 				
   	 			// An order with no region text is shown.
   	 			if(region.get(i).equals("")) return false;
  		  	  
  		  	    String from_region = getFromRegion(i); // Текущий регион конкретного заказа!                         	 
  		  	    String to_region = getToRegion(i); // Текущий регион конкретного заказа!
  		  	
  		  	  boolean _from_region_enable = true;
  		  	  boolean _to_region_enable = true;	
         	
  		  	  // Unlike setAutoRespond, an empty pickup region passes a non-empty from list here.
  		  	  if(!AppPrefs.ORDERS_REGIONS.from_regions_list.equals("")) if(!from_region.equals("")) { if(AppPrefs.ORDERS_REGIONS.from_regions_list.toLowerCase().indexOf(from_region.toLowerCase())==-1) _from_region_enable = false;  }
  					        						
  	                  if(!AppPrefs.ORDERS_REGIONS.to_regions_list.equals("")) if(!to_region.equals("")) { if(AppPrefs.ORDERS_REGIONS.to_regions_list.toLowerCase().indexOf(to_region.toLowerCase())==-1) _to_region_enable = false;  }

         	  // Shown only when both ends are allowed.
         	  if(_from_region_enable&&_to_region_enable) {	 return false; }  
        	    	}
  		
  		}
 		      }catch(Exception err){LogCat.v(err.toString()); return false;}
        
              	// Reached when no enabled sub-rule matched, so the row is hidden.
              	return true;  
	 
	 }

/**
 * Returns the live list itself; callers change this object's state if they modify it.
 */
public ArrayList<String> getMyOrders(){ return my_orders;}

public String getOrderNumber(int index){ return id.get(index); }

public String getFreshOrder(int index){ return fresh.get(index); }

public String getOwned(int index){ return owned.get(index); }

public String getSourse(int index){ return source.get(index); }

/**
 * Returns "" for an unknown order number.
 */
public String getSourse(String _order_number){ int index = id.indexOf(_order_number); if (index>-1) return source.get(index); return "";}

public String getDiscontButtons(String _order_number){ int index = id.indexOf(_order_number); if (index>-1) return discont_buttons.get(index); return "";}

public String getDatePred(int index){ return date_pred.get(index); }

/**
 * Counts rows whose preliminary time is not "0".
 */
public int getAmountOrdersPred() {
	
	int pred_orders = 0;
	
	try{
	
		for(int i=0;i<date_pred.size();i++)
	      {
	    	if(!date_pred.get(i).equals("0")) pred_orders++;
	         }
	
	        }catch(Exception err){LogCat.v(err.toString());}
	
	return pred_orders;
}

public String getDateOpen(int index){ return date_open.get(index); }

public String getDateAssigned(int index){ return date_assigned.get(index); }

public String getTrans(int index){ return trans.get(index); }

public String getNotify(int index){ return notify.get(index); }

public String getOptions(int index){ return options.get(index); }

public String getPrice(int index){ return price.get(index); }

public String getPriceIdx(int index){ return price_idx.get(index); }

public String getTariff(int index){ return tariff.get(index); }

public String getOrderTariff(String _order_number){ int index = id.indexOf(_order_number); if (index>-1) return tariff.get(index); return "";}

public String getHorin(int index){ return horin.get(index); }

public String getConditioner(int index){ return conditioner.get(index); }

public String getPriceStaticEnabled(int index){ return price_static_enabled.get(index); }

public String getDid(int index){ return did.get(index); }

public String getCost(int index){ return cost.get(index); }

public String getDiscont(int index){ return discount.get(index); }

/**
 * Returns "0" for an unknown order number.
 */
public String getDiscontByNumber(String _order_number){ int index = id.indexOf(_order_number); 
 if (index>-1) return discount.get(index);
 return "0";}

public String getFromacc(int index){ return fromacc.get(index); }

public String getFratio(int index){ return fratio.get(index); }

public String getFstand(int index){ return fstand.get(index); }

/**
 * Returns the stored, already divided by 100 value, or "0" when absent.
 */
public String getFratioByNumber(String _order_number){ int index = id.indexOf(_order_number); 

if (index>-1) return fratio.get(index);

return "0";}

public String getFstandByNumber(String _order_number){ int index = id.indexOf(_order_number); 

if (index>-1) return fstand.get(index);   

return "0";}

public String getFurgentByNumber(String _order_number){ int index = id.indexOf(_order_number); 

if (index>-1) return furgent.get(index);   
 
return "0";}

public String getFdiscountDriver(int index){ return fdiscount_driver.get(index); }

public String getDistance(int index){ return distance.get(index); }

/**
 * Returns 999999 for an unknown order number; setItem passes this value to setAutoRespond.
 */
public double getDist(String _order_number){ int index = id.indexOf(_order_number); 
 if (index>-1) return dist.get(index);
 return (double)999999;
}

public String getRedial(int index){ return redial.get(index); }

public String getBonusLong(int index){ return bonus_long.get(index); }

public String getBonusFar(int index){ return bonus_far.get(index); }

public String getFurgent(int index){ return furgent.get(index); }

public String getFurgentPrice(int index){ return furgent_price.get(index); }

public String getPoint_a(int index){ return point_a.get(index); }

public String getPoint_b(int index){ return point_b.get(index); }

public String getClient(int index){ return client.get(index); }

public String getCar(int index){ return car.get(index); }

public String getCountExec(int index){ return count_exec.get(index); }

public String getPhone(int index){ return phone.get(index); }

public String getPhoneSecret(int index){ return phone_secret.get(index); }

public String getNote(int index){ return note.get(index); }

public String getLocations(int index){ return locations.get(index); }

public String getAddress(int index){ return addr.get(index); }

public String getAddress(String str){int index = id.indexOf(str); 
if (index>-1) return addr.get(index); return ""; }

public String getExtension(int index){ return extension.get(index); }

public String getDest(int index){ return dest.get(index); }

public String getRegion(int index){ return region.get(index); }

public String getNear(int index){ return near.get(index); }

public Double getDist(int index){ return dist.get(index); }

/**
 * Writes the value as is; nothing here keeps it at -1 or rounds it to 0.1 km.
 */
public void setDist(int index, double dist){ this.dist.set(index,dist); }

public void setFurgentPrice(int index, String price){ furgent_price.set(index,price);  }

/**
 * Unknown order numbers are ignored.
 */
public void setDistCorrect(String _order_number, double _dist){ int index = id.indexOf(_order_number); 
if (index>-1) dist.set(index,_dist); }

public String getDateFeed(int index){ return date_feed.get(index); }

/**
 * Returns "0" for an unknown order number.
 */
public String getDateFeed(String _order_number){ int index = id.indexOf(_order_number); 
 if (index>-1) return date_feed.get(index);
 return "0";
 }

public String getDateClose(int index){ return date_close.get(index); }

public String getPhoneRating(int index){ return phone_rating.get(index); }

public String getPhoneInvalid(int index){ return phone_invalid.get(index); }

public String getDiscontButtons(int index){ return discont_buttons.get(index); }

/**
 * Distance in km from the driver to the order's second point, not the pickup, rounded to 0.1.
 * Returns -1 without a GPS fix, without a second pair or on any error.
 */
public double getOrderDistanse(int index) { 
    double _dist = -1.0d;
    try{
    
    if(AppPrefs.MY_LAT !=0.0 && AppPrefs.MY_LON != 0.0) if(AppPrefs.isDigit(getToLat(index))&&AppPrefs.isDigit(getToLon(index))){

	// Расстояние до объекта
    _dist = calculateDistance(AppPrefs.MY_LAT, AppPrefs.MY_LON, Double.parseDouble(getToLat(index)), Double.parseDouble(getToLon(index)));	 	
  	 							  			        			 
        // Two roundings: metres to 2 decimals, then km to 1 decimal. Example: 4321.456 m gives
        // 4321.46, times 0.001f is about 4.32146, which rounds to 4.3.
        BigDecimal a = new BigDecimal(_dist);
        BigDecimal b =  a.setScale(2, RoundingMode.HALF_UP);
  	 	
  	     a = new BigDecimal(b.doubleValue()*0.001f);
	     b =  a.setScale(1, RoundingMode.HALF_UP);
  	 	
		LogCat.v("# \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b \u0440\u0430\u0441\u0447.: "+String.valueOf(b.doubleValue())+" \u0430\u0434\u0440.: "+addr.get(index));

  	    _dist = b.doubleValue();
  	    
  	    return _dist;
           }
    
    return -1.0d;    	
    	
    } catch(Exception err){LogCat.v(err.toString());}
    
     return -1.0d;
	        							        	 		
	 }

/**
 * Same as above, but measured to the first pair of the given locations string, that is, the
 * pickup; addItem and setItem use this form.
 */
public double getOrderDistanse(String _locations, String address) { 
    
    double _dist = -1.0d;
    
    try{
    
      if(AppPrefs.MY_LAT !=0.0 && AppPrefs.MY_LON != 0.0) if(AppPrefs.isDigit(getFromLat(_locations))&&AppPrefs.isDigit(getFromLon(_locations))){

	// Расстояние до объекта
    _dist = calculateDistance(AppPrefs.MY_LAT, AppPrefs.MY_LON, Double.parseDouble(getFromLat(_locations)), Double.parseDouble(getFromLon(_locations)));	 	
  	 							  			        			 
        BigDecimal a = new BigDecimal(_dist);
        BigDecimal b =  a.setScale(2, RoundingMode.HALF_UP);
  	 	
  	     a = new BigDecimal(b.doubleValue()*0.001f);
	     b =  a.setScale(1, RoundingMode.HALF_UP);
  	 	
		LogCat.v("# \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b \u0440\u0430\u0441\u0447.: "+String.valueOf(b.doubleValue())+" \u0430\u0434\u0440.: "+address);

  	    _dist = b.doubleValue();
  	    
  	    return _dist;
           }
    
    return -1.0d;    	
    	
    } catch(Exception err){LogCat.v(err.toString());}
    
     return -1.0d;
	        							        	 		
	 }

// расстояние по формуле гаверсинусов, в метрах
public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
	 
	  // Haversine distance in metres. Example: 0.01 degrees of latitude gives 6371 km times
	  // 0.01*pi/180, about 1.112 km, returned as about 1112 m.
	  double earthRadius = 6371; //km
	  // The absolute value does not change the result, since only the squared sines of the
	  // half-differences are used.
	  double dLat = Math.toRadians(Math.abs(lat1-lat2));
	  double dLng = Math.toRadians(Math.abs(lng1-lng2));
	  double sindLat = Math.sin(dLat / 2);
	  double sindLng = Math.sin(dLng / 2);
	  double a = Math.pow(sindLat, 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
	          * Math.pow(sindLng, 2);
	  double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	  double dist = earthRadius * c;
	  dist = dist*1000;
	  
	  return dist;
	  }


/**
 * First "lat,lon" pair's latitude; an empty or malformed pair gives "".
 */
public String getFromLat(int index){ 
	String[] _c = locations.get(index).split(";");
	if(_c.length>0)
	{
	String[] _p = _c[0].split(",");
	if(_p.length>1) return _p[0]; else return "";
	} else return "";
}

public String getFromLat(String _location){ 
	String[] _c = _location.split(";");
	if(_c.length>0)
	{
	String[] _p = _c[0].split(",");
	if(_p.length>1) return _p[0]; else return "";
	} else return "";
}

public String getFromLon(int index){ 
	String[] _c = locations.get(index).split(";");
	if(_c.length>0)
	{
	String[] _p = _c[0].split(",");
	if(_p.length>1) return _p[1]; else return ""; 
	} else return "";
}

public String getFromLon(String locations){ 
	String[] _c = locations.split(";");
	if(_c.length>0)
	{
	String[] _p = _c[0].split(",");
	
	if(_p.length>1) return _p[1]; else return ""; 
	} else return "";
}

/**
 * Reads the second pair only, not the last, so a three-point order still gives the first
 * destination.
 */
public String getToLat(int index){ 
	String[] _c = locations.get(index).split(";");
	if(_c.length>1)
	{
	String[] _p = _c[1].split(",");
	if(_p.length>1) return _p[0]; else return  "";}
	return "";
}

public String getToLon(int index){ 
	String[] _c = locations.get(index).split(";");
	if(_c.length>1)
	{
	String[] _p = _c[1].split(",");
	if(_p.length>1) return _p[1]; else return  "";} 
	return "";
}

/**
 * Stores the driver's own unloaded order as "active" in the orders table, unless it is already
 * running. It then rewrites its points in the locations table. Runs on the caller's thread. Errors
 * are passed to Log.e.
 */
private void updateActiveOrder(     String _id, String _address, String _phone, String _date_pred, String _date_assigned, 
		                            String _point_a, String _date_load, String _date_feed, String _param_tariff, String _redial, String _discount,
		                            String _fromacc,String _fratio, String _fdiscount_driver, String _price_static_enabled, String _cost_total, String _trans, 
		                            String _obj_client, String _locations,String _dest,String _fstand){
	
		// An order that is already running is left alone.
		if(AppPrefs.isRunningOrder(context, _id)) return;
		
	    LogCat.v("[UPD ACTIVE] _id: "+_id+" _address: "+_address);
	
	 try {
		  	    
        // Takes the database from DbHelper.getInstance.
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
	    
	    //--------------------------------------
	    ContentValues cv = new ContentValues();
        cv.put("OrderID",_id); 
    	cv.put("address",_address); // Адрес
    	cv.put("phone",_phone);
    	    	
    	LogCat.v("[DA] DATE_ASSIGNED: "+_date_assigned);
    	
    	 // Times arrive as Unix seconds; times 1000 gives milliseconds, formatted as "yyyy.MM.dd
    	 // HH:mm:ss" in the device's default time zone. "0" means not set, and the column is left
    	 // out, or written as "" for onspot_time and date_feed.
    	 if (!_date_pred.equals("0"))	cv.put("predTime",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_date_pred)*1000));     	 
    	 if (!_date_assigned.equals("0"))	cv.put("startTime",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_date_assigned)*1000));     	
     	 if (!_point_a.equals("0"))	  cv.put("onspot_time",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_point_a)*1000));
     	  else cv.put("onspot_time","");
    	 if (!_date_feed.equals("0"))	  cv.put("date_feed",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_date_feed)*1000));
    	  else cv.put("date_feed","");
     	 if (!_date_load.equals("0"))     cv.put("loadTime",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_date_load)*1000));
	   	 cv.put("clientId","1");         
	     // IdTariff is looked up from the tariff parameter; TariffId stores the parameter itself.
	     cv.put("IdTariff", AppPrefs.getTariff_id(context,_param_tariff)); // ВНУТРЕННИЙ КОД ТАРИФА!
	     cv.put("TariffId", _param_tariff);  // id 
	     cv.put("redial", _redial); 
         cv.put("TariffName",AppPrefs.getTariffName(context,_param_tariff));     
         cv.put("Discount", _discount);
     	 cv.put("FromAcc",_fromacc);
     	 
        
     	 // Raw FRATIO divided by 100 and truncated, e.g. "150" becomes "1"; non-numeric text
     	 // becomes "0".
     	 if(AppPrefs.isDigit(_fratio)){
     		 
    	     int _fratio_ = (int)(Float.parseFloat(_fratio)/100f); 		 
    		 cv.put("FRatio", String.valueOf(_fratio_));
   
		    }
   		else cv.put("FRatio", "0");
     	
     	 cv.put("FStand",_fstand);
     	 cv.put("fdiscount_driver",_fdiscount_driver);
     	 cv.put("fprice_static_enable",_price_static_enabled);
     	 cv.put("cost",_cost_total);
    	 cv.put("ftrans",_trans);
    	 cv.put("fobj_client",_obj_client);
    	 // The status is what marks this row as active rather than running.
    	 cv.put("Status","active"); 
        
        // Первоначальное обновление и запись
        int updCount = db.update("orders", cv, "OrderID=? AND Status<>'running'", new String[]{_id});
        // The update skips rows already marked running, so an active write never downgrades one.
        // When nothing was updated a new row is inserted, which throws on a constraint failure and
        // is logged.
        if (updCount == 0 ){
        	db.beginTransaction();
        	try{
    	    db.insertOrThrow("orders",null, cv);
    	    db.setTransactionSuccessful();
        	} finally {
        if (db != null) db.endTransaction();
        	}
                           }

    	    // Points are rewritten after the order row.
    	    updateActiveOrderLocations(_id,_locations,_dest,_address);
	         	  		  		  
	           } catch (Exception err) { Log.e(context, err); }   	
		     	 
			}

/**
 * Stores the driver's own loaded order on a new thread. Orders marked completed are skipped.
 * Status is "running" when the load time is less than 48 hours ago and "closed" after that. The
 * update leaves rows with status completed alone, and an insert happens only when no row was
 * updated.
 */
private void updateRunningOrder(     final String _id, final String _address, final String _phone, final String _date_pred, final String _date_assigned, 
		                            final String _point_a, final String _date_load, final String _date_feed, final String _param_tariff, final String _redial, final String _discount,
		                            final String _fromacc, final String _fratio, final String _fdiscount_driver, final String _price_static_enabled, final String _cost_total, final String _trans, 
		                            final String _obj_client, final String _locations, final String _dest, final String _fstand){
	
	Runnable myRunnable= new Runnable() {
	    public void run() {
	    	
	 try {
		 // Checked on the worker thread, just before writing.
		 if(AppPrefs.isCompletedOrder(context, _id)) return;
		 
	     LogCat.v("[UPD RUNNING] _id: "+_id+" _address: "+_address);
		 
		 SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();		    
		  	    
		 //--------------------------------------
		  	    
		 ContentValues cv = new ContentValues();
		 cv.put("OrderID",_id); 
	     cv.put("address",_address); // Адрес
	     cv.put("phone",_phone);
	     
	    	    	 if (!_date_pred.equals("0"))	cv.put("predTime",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_date_pred)*1000));     	 
	    	    	 if (!_date_assigned.equals("0"))	cv.put("startTime",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_date_assigned)*1000));     	
	     	    	 if (!_point_a.equals("0"))	  cv.put("onspot_time",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_point_a)*1000));
	    	    	 if (!_date_feed.equals("0"))	  cv.put("date_feed",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_date_feed)*1000));
	    	     	else cv.put("date_feed","");
	     	    	 if (!_date_load.equals("0"))     cv.put("loadTime",new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Long.parseLong(_date_load)*1000));
		     	   	 cv.put("clientId","1");         
		    	     cv.put("IdTariff", AppPrefs.getTariff_id(context,_param_tariff)); // ВНУТРЕННИЙ КОД ТАРИФА!
		     	     cv.put("TariffId", _param_tariff);  // id 
		     	     cv.put("redial", _redial); 
		     	     cv.put("TariffName",AppPrefs.getTariffName(context,_param_tariff));     
		     	     cv.put("Discount", _discount);
		        	 cv.put("FromAcc",_fromacc);
		        	 
		        	 if(AppPrefs.isDigit(_fratio)){
		        		 
		    	     int _fratio_ = (int)(Float.parseFloat(_fratio)/100f); 		 
		    		 cv.put("FRatio", String.valueOf(_fratio_));
				    }
		   		    else cv.put("FRatio", "0");
		     	     
		        	cv.put("FStand",_fstand);
		        	
		        	LogCat.v("[PR] FSTAND: "+_fstand);
		     	    cv.put("fdiscount_driver",_fdiscount_driver);
		     	    cv.put("fprice_static_enable",_price_static_enabled);
		     	    
		     	    LogCat.v("[PR] FPRICE_STATIC_ENABLED: "+_price_static_enabled);
		     	    
		     	    cv.put("cost",_cost_total);
		        	cv.put("ftrans",_trans);
		    	    cv.put("fobj_client",_obj_client);
		    	   	
		    	    // Current time in milliseconds.
		    	    long time_now = new GregorianCalendar().getTimeInMillis();
		    	    
		    	    // FDATE_LOAD in seconds; a non-numeric value throws and skips the write.
		    	    long _time_close = Long.parseLong(_date_load);
		    	    
		    	    // закрытый более двух суток назад заказ - в архив
		    	    if(time_now-_time_close*1000<172800000) 
		    	       cv.put("Status","running");
		    	    else cv.put("Status","closed");
		       
		        // Первоначальное обновление и запись
		        int updCount = db.update("orders", cv, "OrderID=? AND Status<>'completed'", new String[]{_id});
		        // 172800000 ms is 48 h. Example: an order loaded 50 h ago is written as "closed",
		        // one loaded 10 h ago as "running".
		        if (updCount == 0 ){
		        	db.beginTransaction();
		    	    db.insertOrThrow("orders",null, cv);
		    	    db.setTransactionSuccessful();
		        if (db != null) db.endTransaction();
		                           }

		    // Points are rewritten on the same worker thread.
		    updateActiveOrderLocations(_id,_locations,_dest,_address);
		         	  		  		  
		   } catch (Exception err) { Log.e(context, err); }  
	    
	    }
	 };
	 
   // A new thread for every call, so two updates for one order can overlap.
   Thread resThread = new Thread(myRunnable); 
   resThread.start();
	     
	}

/**
 * Rewrites an order's points in the locations table. It first zeroes every stored point of the
 * order, then writes each point by its position. Point 0 gets the address from this list and point
 * k gets destination entry k-1. Each point is updated by Order_Id and Order_Point, or inserted
 * when no row matched. Stored points beyond the current count stay zeroed.
 */
private void updateActiveOrderLocations(final String _id, final String _locations, final String _dest, final String _address ){
	
		try{
		SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
	    	        	    	
    	 ContentValues cvLoc = new ContentValues();  
    	 // Zeroing first means a point no longer in the order keeps 0,0 instead of stale
    	 // coordinates.
    	 cvLoc.put("Latitude", 0.0d ); 
    	 cvLoc.put("Longitude", 0.0d ); 
     	 long cnt = db.update("locations", cvLoc, "Order_Id=?", new String[]{_id});
    	 LogCat.v("[LOC] db.update "+cnt);
         
    	 // Example: "50.1,30.2;50.3,30.4;" with dest "B;" gives point 0 with the order's address
    	 // and point 1 with "B".
    	 String[] mLocat = _locations.split(";");
    	 String[] mDest = _dest.split(";");
     	    
    	// A parse error on any pair ends the loop through the outer catch, and later points are
    	// not written.
    	for(int lc=0;lc<mLocat.length;lc++)
    	{
     	String[] mCoord = mLocat[lc].split(",");
     	    
     	ContentValues cv2 = new ContentValues();
     	cv2.put("Order_Id", _id);
     	    
     	// getAddress returns "" when the order is not in this list.
     	if(lc==0) cv2.put("Info",getAddress(_id));
     	else cv2.put("Info",mDest[lc-1]);
     	        	       	        	    
     	cv2.put("Order_Point",lc);
     	    
     	// split always returns at least one element, so an element without a comma reaches
     	// parseDouble and the index 1 read.
     	if(mCoord.length>0)
     	{
     	cv2.put("Latitude", Double.parseDouble(mCoord[0]));
         cv2.put("Longitude", Double.parseDouble(mCoord[1]));
      	 } 
     	else
     	{
         	cv2.put("Latitude", 0.0d);
            cv2.put("Longitude", 0.0d);
            }              
                       
     	// The point index is joined into the where clause; the order id is bound as a parameter.
     	int upd2 = db.update("locations", cv2, "Order_Id=? AND Order_Point="+lc, new String[]{_id});
      	if (upd2 == 0 ){
     	db.beginTransaction();
     	try{
     	db.insertOrThrow("locations",null, cv2);
     	db.setTransactionSuccessful();
     	} finally {
     	if (db != null) db.endTransaction();
     	}
            }
        } 
    	
	} catch(Exception err){LogCat.v(err.toString());}
}

/**
 * First ";"-separated name; an empty region text gives "".
 */
public String getFromRegion(int order_index){
							
	    LogCat.v("[ARESP] getFromRegion: "+region.get(order_index));
		String[] _c = region.get(order_index).split(";"); 
		if(_c.length>0) return _c[0]; else return "";
	}

/**
 * Same split on a region string passed in.
 */
public String getFromRegion(String _region_order){
	
    LogCat.v("[ARESP] getFromRegion: "+_region_order);
	String[] _c = _region_order.split(";");
	
	if(_c.length>0) return _c[0]; else return "";
}

/**
 * Returns "" for an unknown order number.
 */
public String getFromRegionByOrderNumber(String _order_number){
	
		LogCat.v("[ARESP] order_id: "+_order_number);
        int index = id.indexOf(_order_number);
		if(index>-1) return getFromRegion(index);
		
		return "";
	}

/**
 * Last name only when there are at least two: "A;B;" gives "B", while "A;" gives "".
 */
public String getToRegion(int order_index){
		
		String[] _c = region.get(order_index).split(";"); 
		if(_c.length>1) return _c[_c.length-1]; else return "";
	}

public String getToRegion(String _region){
		
	String[] _c = _region.split(";"); 
	if(_c.length>1) return _c[_c.length-1]; else return "";
}

public String getCost(String _order_number) {
	
	int index = id.indexOf(_order_number);
	
	if(index<0) { return "";	}
	
	return cost.get(index);		
}

public String getRatio(String _order_number) {	
	int index = id.indexOf(_order_number);	
	if(index<0) { return "";	}
	return fratio.get(index);		
}

public String getDateFeedByNumber(String _order_number){
		
	try{
	int index = id.indexOf(_order_number);
	if(index<0) { return "";	}		
    return date_feed.get(index);
       }catch(Exception err){}
	
       return "";
}

public String getDatePredByNumber(String _order_number){		
	try{
        int index = id.indexOf(_order_number);		
	    if(index<0) { return "";	}		
        return date_pred.get(index);
       }catch(Exception err){}		
       return "";
}

public String getDiscontDriver(String _order_number){
		
	int index = id.indexOf(_order_number);		
	if(index<0) { return "";	}		
    return fdiscount_driver.get(index);
}

/**
 * Builds the one-line text for an order from its stored fields, in a fixed order of segments. Each
 * optional segment is "" when its field is empty or zero. A parse error in any segment, such as a
 * non-integer driver charge, leaves the text empty, so the method returns "". Unknown order
 * numbers also give "".
 */
public String getOrder(String _order_number){
	
	int index = id.indexOf(_order_number);
	
	if(index<0) { return "";	}
	
	// Stays "" unless every segment below is built without an exception.
	String _break = "";
	
	try{ String fratio_order = "";
	     String fdiscount_driver_order = "";
	     String did_order = "";
	     String dist_time_order = ""; 
	     String fromacc_order = "";
	     String redial_order = "";
	     String notify_order = "";
	     String source_order = "";
	     String dist_order = "";
	     String note_order = "";
	     String trans_order = "";
	     String car_order = "";
	     String date_pred_order = "";
	     String horin_order = "";
	     String kondicioner_order = "";
	     String from_region = "";
	     String to_region = "";
	     String destination_order = "";
	     String client_order = "";
	     String phone_order = "";
	     String options_order = "";
	     String light_order_options = "";
	     
	     // ----------------------------------------- | ---------------------------------------------
	     
	     if(AppPrefs.isDigit(fratio.get(index))) if(Float.parseFloat(fratio.get(index))!=0&&Float.parseFloat(fratio.get(index))>1) fratio_order = context.getString(R.string.str_fratio_)+" "+fratio.get(index)+"%) ";
		 // The stored fratio is already divided by 100, so above 1 selects the first text and
		 // below 1 (but not 0) the second.
		 if(AppPrefs.isDigit(fratio.get(index))) if(Float.parseFloat(fratio.get(index))!=0&&Float.parseFloat(fratio.get(index))<1) fratio_order = context.getString(R.string.str_fratio_2)+" "+fratio.get(index)+"%) ";
	     // The amount from the account is shown only on the driver's own orders, divided by 100
	     // and rounded to 2 decimals: "1500" shows 15.0.
	     if(owned.get(index).equals(AppPrefs.getDriverID()))
	        	if(AppPrefs.isDigit(fromacc.get(index))) if(Integer.parseInt(fromacc.get(index))!=0) fromacc_order = context.getString(R.string.str_fromacc)+" "+AppPrefs.round(Integer.parseInt(fromacc.get(index))/100.0,2)+"\u0433\u0440\u043d) ";
		    // Driver charge in hundredths; positive and negative values use different resource
		    // texts.
		    if(Integer.parseInt(fdiscount_driver.get(index))!=0&&Integer.parseInt(fdiscount_driver.get(index))>0) fdiscount_driver_order = context.getString(R.string.str_fdiscount_driver_)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(index))/100.0,2)+"\u0433\u0440\u043d) ";
			if(Integer.parseInt(fdiscount_driver.get(index))!=0&&Integer.parseInt(fdiscount_driver.get(index))<0) fdiscount_driver_order = context.getString(R.string.str_fdiscount_driver_2)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(index))/100.0,2)+"\u0433\u0440\u043d) ";
		    // Dispatcher name, upper-cased, after a resource prefix.
		    if(!did.get(index).equals("")) did_order = context.getString(R.string.str_did)+did.get(index).toUpperCase()+") ";
		    // Example: distance "12500" and cost "25000" give 12.5 and 250.0 in this segment.
		    if(!distance.get(index).equals("")&&!distance.get(index).equals("0")) 
        	{String cost_dist = "";
        	 if(!cost.get(index).equals("")&&!distance.get(index).equals("0")) cost_dist = String.valueOf(AppPrefs.round(Double.parseDouble(cost.get(index))/100,1))+"\u0433\u0440\u043d";
        	 dist_time_order = "("+String.valueOf(AppPrefs.round(Double.parseDouble(distance.get(index))/1000,1))+"\u043a\u043c/"+cost_dist+") "; }
        		// Only the values "done" and "fail" produce text.
        		if(!redial.get(index).equals("")){
        			
        			if(redial.get(index).equals("done")) redial_order = context.getString(R.string.str_redial_)+" ";
        	        if(redial.get(index).equals("fail")) redial_order = context.getString(R.string.str_redial_2)+" ";
        		 }
        	// The notify field, upper-cased, after "(!)".
        	if(!notify.get(index).equals("")) notify_order = "(!)"+notify.get(index).toUpperCase()+" ";
		    if(!source.get(index).equals("")) source_order = source.get(index)+" ";
		    // Pickup distance from the dist column, shown only when known.
		    if(dist.get(index)>-1) dist_order = "("+String.valueOf(dist.get(index))+"\u043a\u043c)";
			if(!note.get(index).trim().equals("")) note_order = "::"+note.get(index).trim()+" ";
			if(!trans.get(index).equals("")) trans_order = trans.get(index)+" ";
			// The car field is shown with the tariff name unless it is empty or equals a fixed
			// literal; then only the tariff name is shown.
			if(!car.get(index).equals("")&&!car.get(index).equals("\u043b\u0435\u0433")) car_order = "("+car.get(index).toUpperCase()+"/"+AppPrefs.getTariffName(context,getTariff(index))+") ";
			else car_order = "("+AppPrefs.getTariffName(context,getTariff(index))+") ";
			
			// Empty when the preliminary time is "0" or not numeric.
			date_pred_order = getDate(date_pred.get(index));
			if(!date_pred_order.equals("")) date_pred_order = "\u041f\u0420\u0415\u0414\u0412.: "+date_pred_order;
			// Phone type, invalid mark and client rating, always present.
			light_order_options = count_exec.get(index).toUpperCase()+"/\u041b="+phone_invalid.get(index)+"/\u0420="+AppPrefs.getClientRating(phone_rating.get(index))+" ";
			// Shown unless the field is the number 0; empty or non-numeric text also shows it.
			if(!(AppPrefs.isDigit(horin.get(index))&&Integer.parseInt(horin.get(index))==0)) horin_order = "(\u0445\u043e\u0440\u0438\u043d) ";
		    if(!(AppPrefs.isDigit(conditioner.get(index))&&Integer.parseInt(conditioner.get(index))==0)) kondicioner_order = context.getString(R.string.str_kondicioner)+" ";
		    // Destination region only for orders with two or more regions.
		    if(!getToRegion(index).equals("")) to_region = "-> ("+getToRegion(index)+") ";
		    // When there is a destination region but no pickup region, a resource text stands in
		    // for it.
		    if(!to_region.equals("")&&getFromRegion(index).equals("")) from_region = context.getString(R.string.str_region_from)+" ";
			else if(!getFromRegion(index).equals("")) from_region = "("+getFromRegion(index)+") "; 
			// The length tests > 2 skip near-empty values.
			if(dest.get(index).length()>2) destination_order = context.getString(R.string.str_dest)+" "+dest.get(index).toUpperCase()+" ";
		    if(client.get(index).length()>2) client_order = "\u0411/\u041d ("+client.get(index).toUpperCase()+") ";
		    if(phone.get(index).length()>2) phone_order = "\u0442\u0435\u043b:"+phone.get(index).toUpperCase()+" ";
			if(options.get(index).length()>2) options_order = options.get(index)+" ";
			
			// Segments are joined in this order, and trim() removes the trailing space.
			_break = responded.get(index)+dist_order+date_pred_order+did_order+trans_order+car_order+horin_order+kondicioner_order+client_order+dist_time_order+addr.get(index)+" "+note_order+phone_order+destination_order+from_region+to_region+fromacc_order+fratio_order+fdiscount_driver_order+options_order+light_order_options+source_order+redial_order+notify_order;
			  
    // ----------------------------------------- | ---------------------------------------------		
			
		}catch(Exception err){LogCat.v("Error "+err.toString());}
		
		 return _break.trim();
		 }

/**
 * Shorter options text for row index. It leaves out distance, times, regions and address, but adds
 * the rating. Returns "" on any parse error.
 */
public String getOrderOptions(int index){
	
	try{
	     String fdiscount_driver_order = "";
	     String did_order = "";
	     String fromacc_order = "";
	     String redial_order = "";
	     String notify_order = "";
	     String source_order = "";	
	     String note_order = "";
	     String trans_order = "";
	     String car_order = "";
	     String rating_order = "";
	     String horin_order = "";
	     String kondicioner_order = "";
	     String client_order = "";
	     String phone_order = "";
	     String options_order = "";
	     String light_order_options = "";
	     
	     // ----------------------------------------------  ---------------------------------------------------
	     
	     if(owned.get(index).equals(AppPrefs.getDriverID()))
	        	if(AppPrefs.isDigit(fromacc.get(index))) if(Integer.parseInt(fromacc.get(index))!=0) fromacc_order = context.getString(R.string.str_fromacc)+" "+AppPrefs.round(Integer.parseInt(fromacc.get(index))/100.0,2)+"\u0433\u0440\u043d) ";
		    // Same hundredths handling as getOrder.
		    if(Integer.parseInt(fdiscount_driver.get(index))!=0&&Integer.parseInt(fdiscount_driver.get(index))>0) fdiscount_driver_order = context.getString(R.string.str_fdiscount_driver_)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(index))/100.0,2)+"\u0433\u0440\u043d) ";
			if(Integer.parseInt(fdiscount_driver.get(index))!=0&&Integer.parseInt(fdiscount_driver.get(index))<0) fdiscount_driver_order = context.getString(R.string.str_fdiscount_driver_2)+" "+AppPrefs.round(Integer.parseInt(fdiscount_driver.get(index))/100.0,2)+"\u0433\u0440\u043d) ";
		    if(!did.get(index).equals("")) did_order = context.getString(R.string.str_did)+did.get(index).toUpperCase()+") ";
		    if(!redial.get(index).equals("")){
    			if(redial.get(index).equals("done")) redial_order = context.getString(R.string.str_redial_)+" ";
    	        if(redial.get(index).equals("fail")) redial_order = context.getString(R.string.str_redial_2)+" ";
    		 }
    	    if(!notify.get(index).equals("")) notify_order = "(!)"+notify.get(index).toUpperCase()+" ";
		    if(!source.get(index).equals("")) source_order = source.get(index)+" ";
		    	
			if(!note.get(index).trim().equals("")) note_order = "::"+note.get(index).trim()+" ";
			
			if(!trans.get(index).equals("")) trans_order = trans.get(index)+" ";
			
			// Upper-cased car field in brackets, but the next line blanks it when it equals a
			// fixed literal.
			if(!car.get(index).equals("")) car_order = "("+car.get(index).toUpperCase()+") ";
			if(car.get(index).equals("\u043b\u0435\u0433")) car_order = " ";  
					
			light_order_options = count_exec.get(index).toUpperCase()+" ";
			
			// Rating always shown, via getClientRating.
			rating_order = "(\u0420."+AppPrefs.getClientRating(phone_rating.get(index))+") ";
			
			if(!(AppPrefs.isDigit(horin.get(index))&&Integer.parseInt(horin.get(index))==0)) horin_order = "(\u0445\u043e\u0440\u0438\u043d) ";
		    if(!(AppPrefs.isDigit(conditioner.get(index))&&Integer.parseInt(conditioner.get(index))==0)) kondicioner_order = context.getString(R.string.str_kondicioner)+" ";
		    if(client.get(index).length()>2) client_order = "\u0411/\u041d ("+client.get(index).toUpperCase()+") ";
		    if(phone.get(index).length()>2) phone_order = "\u0442\u0435\u043b:"+phone.get(index).toUpperCase()+" ";
		    if(options.get(index).length()>2) options_order = options.get(index)+" ";
			 																		     					      		
			// Phone first here, unlike getOrder.
			return (phone_order+did_order+trans_order+car_order+horin_order+kondicioner_order+client_order+note_order+fromacc_order+fdiscount_driver_order+options_order+light_order_options+rating_order+source_order+redial_order+notify_order).trim();
    // ----------------------------------------- | ---------------------------------------------		
			
		}catch(Exception err){LogCat.v("Error "+err.toString());}
		
		 return "";
		 }

/**
 * Turns Unix seconds into "dd-MM k:mm " in the default time zone, with a trailing space; "0" or
 * non-numeric text gives "".
 */
private String getDate(String _date){
	if(!AppPrefs.isDigit(_date)||_date.equals("0")) return "";		
	Calendar cal = Calendar.getInstance(Locale.ENGLISH);
    cal.setTimeInMillis(Long.parseLong(_date)*1000);
	String date = DateFormat.format("dd-MM k:mm", cal).toString()+" ";
	return date;	
   }  

// =================================================================================================
// ======== Корректировка расстояния и сброс времени ожидания! =====================================
// =================================================================================================
 
public void setOrderArrival(final String order_number){
   
	
	// Checks the road distance for an auto-answered order. The driver's coordinates and the
	// order's pickup are read now, on the calling thread. Both Handlers are created on that thread
	// too, so it needs a Looper. Outside the throttle window, a background request goes to
	// ARRIVAL_API_URL; a good answer goes to resultOk, anything else to resultError. resultError
	// falls back to setOrdersOSMDistanse. Inside the window it goes straight to the fallback.
	String driver_lon = String.valueOf(AppPrefs.MY_LON);
    String driver_lat = String.valueOf(AppPrefs.MY_LAT);
    
    
    final String order_lon = String.valueOf(getFromLon(id.indexOf(order_number)));
    final String order_lat = String.valueOf(getFromLat(id.indexOf(order_number))); 
      
    final long _controll_dist_timer = System.currentTimeMillis();
     
    // Runs on the caller's Looper with msg.obj as the road distance in km (a Float). It acts only
    // while the order is still in the list, and always tries to remove the order from
    // orders_arrival_list at the end.
    final Handler resultOk = new Handler() {
    	public void handleMessage(Message msg) {
    		// The order may have been removed while the request was running; then nothing happens.
    		if(id.contains(order_number))
    		{ try
          	{
    			
    		   LogCat.v("[CDIST] order_number: "+order_number);		 
               LogCat.v("[CDIST] address: "+getAddress(order_number));  
               LogCat.v("[CDIST] dist: "+String.valueOf(dist.get(id.indexOf(order_number))));
               LogCat.v("[CDIST] google_dist: "+msg.obj);
               
               // The limit stored by the auto-respond rule that answered this order.
               float _filter_dist = AppPrefs.getOrderFilterDist(context, order_number);
               LogCat.v("[CDIST] filter_dist: "+_filter_dist);
               
               // Pass when the straight-line distance is known and the road distance is within the
               // limit. Example: limit 3.0, road 2.8 passes; road 3.4 takes the reject branches.
               if(dist.get(id.indexOf(order_number))>-1&&(_filter_dist>=(Float)msg.obj))
               {                  
               LogCat.v("[CDIST] address: "+getAddress(order_number)+" \u0423\u041a\u0410\u0416\u0418\u0422\u0415 \u0412\u0420\u0415\u041c\u042f");
               // wakeup activity
               if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null)); 
               my_orders.add(order_number);
               alertHandler.sendMessage(alertHandler.obtainMessage(1,0,0,order_number)); 
               
               // Example: a result 1200 ms after the request started sets the timer to 0, so the
               // next check may ask again at once; one after 3500 ms sets it to now, and checks in
               // the next 5 minutes go straight to the fallback.
               if(System.currentTimeMillis()-_controll_dist_timer<=3000) controll_dist_timer = 0L;
               else controll_dist_timer = System.currentTimeMillis();
                           
               // Passed orders are also recorded here.
               rejected_orders.add(order_number);
               
               }
               else
            	   if(AppPrefs.getRespondXType(context,order_number).equals("1")){
     					                    				  	// Response type "1": the refusal cause is saved, a
     					                    				  	// reject is sent to the server and the row is
     					                    				  	// removed from this list.
     					                    				  	AppPrefs.changeOrderRefusalCause(context, context.getString(R.string.str_incorrect_distance)+" "+msg.obj+"\u043a\u043c) "+context.getString(R.string.str_google), order_number); 
     					                       				  setAutoRejectOrder(order_number,AppPrefs.getAddressByNumber(order_number)+"\n "+context.getString(R.string.str_incorrect_distance)+" "+msg.obj+"\u043a\u043c) "+context.getString(R.string.str_google));
     					                    				  // убираем заказ из списка
     					                    				  removeItem(id.indexOf(order_number));
                                  }
                    else
                    if(AppPrefs.getRespondXType(context,order_number).equals("0")){ 
  			                        // Response type "0": the refusal cause is saved, but the
  			                        // driver is still alerted as for a pass; any other type does
  			                        // nothing.
  			                        AppPrefs.changeOrderRefusalCause(context, context.getString(R.string.str_incorrect_distance)+" "+msg.obj+"\u043a\u043c) "+context.getString(R.string.str_google), order_number);
                   	              // wakeup activity
      					          if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null)); 
                   	              my_orders.add(order_number);
                   	              
                   	              alertHandler.sendMessage(alertHandler.obtainMessage(1,0,0,order_number)); 
                   	              
                   	             if(System.currentTimeMillis()-_controll_dist_timer<=3000) controll_dist_timer = 0L;
                   	              else controll_dist_timer = System.currentTimeMillis();
                   	              
                   	              rejected_orders.add(order_number);
                               }
    			         				
    		    }catch(Exception err)
    		      {
    			   // On any error the order is treated as passed, so the driver is still alerted.
    			   LogCat.v("[CDIST] "+err.toString());
    			   // wakeup activity
			        if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null)); 
			        rejected_orders.add(order_number);
		            my_orders.add(order_number);
		            alertHandler.sendMessage(alertHandler.obtainMessage(1,0,0,order_number)); 
                  }
    	
    		    try{
    				// indexOf gives -1 when the entry is gone, and remove(-1) throws, which is
    				// logged.
    				orders_arrival_list.remove(orders_arrival_list.indexOf(order_number));
    		    }catch(Exception err){LogCat.v(err.toString());LogCat.v("[CDIST] "+err.toString());}
    		}   	
         
    	}
    	};
    	
    	// Runs on the caller's Looper when the request failed or was skipped, and hands the check
    	// to setOrdersOSMDistanse.
    	final Handler resultError = new Handler() {
        	public void handleMessage(Message msg) {
     	       	 
        		try{
        		LogCat.v("[CDIST] address: "+getAddress(order_number));
   				// The fallback creates its own Handlers on this same thread.
   				setOrdersOSMDistanse(order_number);
   				}catch(Exception err){LogCat.v("[CDIST] "+err.toString());
                    // wakeup activity
   				    if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null));
   				    rejected_orders.add(order_number);
   				    my_orders.add(order_number);
   				    alertHandler.sendMessage(alertHandler.obtainMessage(1,0,0,order_number)); 
                  }
        	}
        };

  // запрос к сервису только если с последней проверки прошло больше 5 минут, иначе сразу OSRM
   		  if(System.currentTimeMillis()-controll_dist_timer>300000) 	
    	{  
	  // The request runs only when more than 300000 ms (5 min) have passed since
	  // controll_dist_timer.
	  Thread thread = new Thread(new Runnable(){
	             
	          public void run(){ 
	        	  
	        	  // Optional middle point for the route: the last point of a running order while
	        	  // the chain filter is on.
	        	  String chain_lon = ""; // текущая точка для расчёта
	        	  String chain_lat = ""; // текущая точка для расчёта
	        	  
	         try
	          {  if(AppPrefs.FILTER_NON_STOP){
	        	  
					 String _c = "";
					 String[] _p;
					 
					 // The running order's row is read by position; element 29 is expected to be
					 // "lat,lon".
					 ArrayList<String> orderItem = AppPrefs.getOrderByStatus(context,"running");
        			
	        		         	if(orderItem.size()>0)
	                        	 {
	        		         	  // When element 29 is empty, _c stays "", and split gives one
	        		         	  // element, so no middle point is added.
	        		         	  if(!orderItem.get(29).equals(""))
					               _c = orderItem.get(29);
					        		 // Swapped into lon,lat order for the URL below.
					        		 _p = _c.split(",");
					             if(_p.length>1){						
					           		if(AppPrefs.isDigit(_p[0])&&AppPrefs.isDigit(_p[1]))
		                     	    {
		          	                 chain_lon = _p[1];
		                             chain_lat = _p[0];
		                            	   }
					                     }
	                                 }
		                      }//FILTER_NON_STOP
	          } catch(Exception err){ chain_lon = ""; }
	                        	    	
	        	    		// The URL is the base followed by "lon,lat;" for the driver, an
	        	    		// optional "lon,lat;" middle point, then "lon,lat" for the pickup.
	        	    		final StringBuilder sb = new StringBuilder();    
	                    	sb.append(AppPrefs.ARRIVAL_API_URL); 
	                    	sb.append(driver_lon);
	                    	sb.append(","); 
	                    	sb.append(driver_lat);sb.append(";");

	                    	if(!chain_lon.equals("")&&!chain_lat.equals(""))
	           	             {
	           	                sb.append(chain_lon);
	            	            sb.append(","); 
	            	            sb.append(chain_lat);sb.append(";");
		            	         }
	                    	
	                    	sb.append(order_lon);
	                    	sb.append(","); 
	                    	sb.append(order_lat);
	                    	
	         try
	          {
	                    	URL url = null;
	                    	HttpURLConnection urlConnection = null;
	                    	
	                    	     // The assembled address is passed through AppPrefs.toServer
	                    	     // before opening.
	                    	     url = new URL(AppPrefs.toServer(context, sb.toString()));
	                    	     urlConnection = (HttpURLConnection) url.openConnection();
	                    	    
	                    	     urlConnection.setRequestMethod("GET");
	                    	     // Three-second connect and read limits; a timeout throws and goes
	                    	     // to resultError.
	                    	     urlConnection.setConnectTimeout(3000);
	                    	     urlConnection.setReadTimeout(3000);
	                    	     
	                                urlConnection.connect();
	            
	                                // The whole body is read line by line before parsing.
	                                BufferedReader buffIn = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                 
	                                StringBuilder builderData = new StringBuilder();
                                 
	                                String str = "";
                                 
	                                while ((str = buffIn.readLine()) != null) {
	                                	builderData.append(str + "\n"); }
                                 
	                                final String responseap = builderData.toString();
                                 
	                             LogCat.v("[CDIST] Arrival: "+responseap);		 
                               
	                            JSONObject jObject = new JSONObject(responseap);
                          
	                            // Anything but "ok" in "result" goes to the fallback.
	                            if(!jObject.getString("result").equals("ok")) { LogCat.v("[CDIST] errorHandler"); resultError.sendMessage(resultError.obtainMessage(1,0,0,0)); return; }
                            
	                            String _duration = jObject.getString("duration");
                            
	                            String _distance = jObject.getString("distance");
                            
	                            // Duration in seconds becomes whole minutes. Example: "754.6"
	                            // rounds to 755, divided by 60 gives 12.58, which rounds to 13.
	                            if(AppPrefs.isDigit(_duration))
	                            {
	                      				  BigDecimal a = new BigDecimal(_duration);
	                      				  BigDecimal b =  a.setScale(0, BigDecimal.ROUND_HALF_UP);  
	                      				  float _time = b.floatValue();
	                      				  _time = _time/60; // считаем в минутах!
				 						  // округление 
	                      				  a = new BigDecimal(_time);
									      b =  a.setScale(0, BigDecimal.ROUND_HALF_UP);
										  _time = b.floatValue();
	                      				 
				 						  // сохраняем время в минутах
	                      				  AppPrefs.setOrderOnspotDuration(context, order_number, _time);
                                      }
                            
	                           // Distance in metres becomes km to 0.1. Example: "2849.7" gives
	                           // 2.8497 km, stored as 2.8.
	                           if(AppPrefs.isDigit(_distance))
	                             {
	                                    // В МЕТРАХ
                      					BigDecimal a = new BigDecimal(_distance);
                      					BigDecimal b =  a.setScale(2, BigDecimal.ROUND_HALF_UP);  

	                      				 float _dist = b.floatValue();
			                      		  
			                      		  // Multiplying by 0.001f adds float error, which the next
			                      		  // rounding removes.
			                      		  _dist = _dist*0.001f; // переводим в км 
			                      		   
			                      		  a = new BigDecimal(_dist);
                      				      b =  a.setScale(1, BigDecimal.ROUND_HALF_UP);  

                      				      _dist = b.floatValue();
                      				     
						 				  // сохраняем расстояние
	                      				  AppPrefs.setOrderOnspotDistance(context, order_number, _dist);
								           
				 						    // The Float is autoboxed into msg.obj for resultOk.
				 						    resultOk.sendMessage(resultOk.obtainMessage(1,0,0,b.floatValue()));
                      					   }
								          else {  LogCat.v("[CDIST] errorHandler"); resultError.sendMessage(resultError.obtainMessage(1,0,0,0)); }
						           
	                               }  catch(Exception err){LogCat.v("[CDIST] "+err.toString());  resultError.sendMessage(resultError.obtainMessage(1,0,0,0)); }
						           
	        				     }
			          });
		                              // A daemon thread does not keep the process alive.
		                              thread.setDaemon(true);
		                              thread.start(); // Запускаем поток
   		                    // The fallback below runs only when the request was skipped.
   		                    return;
	}
	
     				  // Inside the throttle window the route-service check is used directly.
     				  resultError.sendMessage(resultError.obtainMessage(1,0,0,0));
}// setOrderArrival

/**
 * Fallback road-distance check against OSRM_API_URL, read from routes[0].distance. It is built
 * like setOrderArrival, but is more lenient. An unknown straight-line distance passes, and a
 * failed or skipped request alerts the driver as if the order passed. A slow failure also empties
 * orders_arrival_list. The same 5-minute throttle applies.
 */
public void setOrdersOSMDistanse(final String order_number){
	   
	String driver_lon = String.valueOf(AppPrefs.MY_LON);
    String driver_lat = String.valueOf(AppPrefs.MY_LAT);
   
    
    final String order_lon = String.valueOf(getFromLon(id.indexOf(order_number)));
    final String order_lat = String.valueOf(getFromLat(id.indexOf(order_number))); 
  
    final long _controll_dist_timer = System.currentTimeMillis();
     
    // Runs on the caller's Looper with msg.obj as the road distance in km (a Float).
    final Handler resultOk = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		// Nothing happens if the order has left the list meanwhile.
    		if(id.contains(order_number))
    		{ try
          	{
    			LogCat.v("[ARESP] NonStop order_number: "+order_number);
                LogCat.v("[ARESP] NonStop address: "+getAddress(order_number));  
                LogCat.v("[ARESP] NonStop dist: "+String.valueOf(dist.get(id.indexOf(order_number))));
                LogCat.v("[ARESP] NonStop osm_dist: "+msg.obj);
                
                float _filter_dist = AppPrefs.getOrderFilterDist(context, order_number);
                LogCat.v("[ARESP] NonStop filter_dist: "+_filter_dist);
                                
            	// Passes when the straight-line distance is unknown or the road distance is within
            	// the stored limit.
            	if((dist.get(id.indexOf(order_number))<0)||(_filter_dist>=(Float)msg.obj))
                { 
                  LogCat.v("[CDIST] address: "+getAddress(order_number)+" \u0423\u041a\u0410\u0416\u0418\u0422\u0415 \u0412\u0420\u0415\u041c\u042f");
                  // wakeup activity
                  if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null)); 
                  my_orders.add(order_number);
                  alertHandler.sendMessage(alertHandler.obtainMessage(1,0,0,order_number)); 
                  // Same 3000 ms timer rule as in setOrderArrival.
                  if(System.currentTimeMillis()-_controll_dist_timer<=3000) controll_dist_timer = 0L;
                  else controll_dist_timer = System.currentTimeMillis();
                  rejected_orders.add(order_number);
                  
                 }
                 else
                {
                    // Response type "1" saves the refusal cause, sends a reject and removes the
                    // row; type "0" saves the cause and still alerts.
                    if(AppPrefs.getRespondXType(context,order_number).equals("1")){
                    	AppPrefs.changeOrderRefusalCause(context, context.getString(R.string.str_incorrect_distance)+" "+msg.obj+"\u043a\u043c) "+context.getString(R.string.str_osrm), order_number);
			            setAutoRejectOrder(order_number,AppPrefs.getAddressByNumber(order_number)+"\n "+context.getString(R.string.str_incorrect_distance)+" "+msg.obj+"\u043a\u043c) "+context.getString(R.string.str_osrm));
			            // убираем заказ из списка
			            removeItem(id.indexOf(order_number));
                                 }
                      else
                      if(AppPrefs.getRespondXType(context,order_number).equals("0")){
 				                        AppPrefs.changeOrderRefusalCause(context, context.getString(R.string.str_incorrect_distance)+" "+msg.obj+"\u043a\u043c) "+context.getString(R.string.str_osrm), order_number);
                    	              // wakeup activity
         					          if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null)); 
         					         
         					          my_orders.add(order_number);
         					          alertHandler.sendMessage(alertHandler.obtainMessage(1,0,0,order_number)); 
         					          
         					         if(System.currentTimeMillis()-_controll_dist_timer<=3000) controll_dist_timer = 0L;
         					          else controll_dist_timer = System.currentTimeMillis();
	         					         rejected_orders.add(order_number);
                                   }
                }
    		 } catch(Exception err){  if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null));
    		                          // An error while handling the result is treated like a pass.
    		                          rejected_orders.add(order_number);
    	                              my_orders.add(order_number);
    	                              alertHandler.sendMessage(alertHandler.obtainMessage(1,0,0,order_number)); 
    	     
                                      LogCat.v("[CDIST] "+err.toString());	}
    		
    		    // remove(-1) throws when the entry is already gone, and that is logged.
    		    try{ orders_arrival_list.remove(orders_arrival_list.indexOf(order_number)); } catch(Exception err){LogCat.v(err.toString());}
    		}
    		
         
    	}
    	};
    	
    	// There is no further fallback: the driver is alerted and the order recorded as if it
    	// passed.
    	final Handler resultError = new Handler() {
        	public void handleMessage(Message msg) {
     	       	 
        		try{
         		 LogCat.v("[CDIST] address: "+getAddress(order_number));

				 // Wakes the main screen with what=2.
				 if(Main.mainHandler!=null) Main.mainHandler.sendMessage(Main.mainHandler.obtainMessage(2,0,0,null));
         		 rejected_orders.add(order_number);
	             my_orders.add(order_number);
	             alertHandler.sendMessage(alertHandler.obtainMessage(1,0,0,order_number));
         		 
	             // A slow failure sets the throttle to now and drops every queued check; a fast
	             // one resets the throttle to 0.
	             if(System.currentTimeMillis()-_controll_dist_timer<=3000) controll_dist_timer = 0L;
	             else
	              {
	               controll_dist_timer = System.currentTimeMillis();
	               // Clearing the whole queue also drops checks for other orders.
	               orders_arrival_list.clear();
                  }

        		  }catch(Exception err){LogCat.v(err.toString());}
        	}
        };

  // запрос к OSRM только если с последней проверки прошло больше 5 минут
   		  if(System.currentTimeMillis()-controll_dist_timer>300000) 	
    	{  
	  // The request runs only outside the 5-minute throttle window.
	  Thread thread = new Thread(new Runnable(){
	             
	          public void run(){  
	        	  
	        	  String chain_lon = ""; // текущая точка для расчёта
	        	  String chain_lat = ""; // текущая точка для расчёта
	        	  
	         try
	          {  if(AppPrefs.FILTER_NON_STOP){
	        	  
					 String _c = "";
					 String[] _p;
					 
					 // Same middle-point lookup as in setOrderArrival.
					 ArrayList<String> orderItem = AppPrefs.getOrderByStatus(context,"running");
   			
	        		         	if(orderItem.size()>0)
	                        	 {
	        		         	  if(!orderItem.get(29).equals(""))
					               _c = orderItem.get(29);
					        		 _p = _c.split(",");
					             if(_p.length>1){						
					           		if(AppPrefs.isDigit(_p[0])&&AppPrefs.isDigit(_p[1]))
		                     	    {
		          	                 chain_lon = _p[1];
		                             chain_lat = _p[0];
		                            	   }
					                     }
	                                 }
		                      }//FILTER_NON_STOP
	          } catch(Exception err){ chain_lon = ""; }
	                        	    	
	        	    		final StringBuilder sb = new StringBuilder();    
	                    	// Same URL layout as setOrderArrival, with the other base address.
	                    	sb.append(AppPrefs.OSRM_API_URL); 
	                    	sb.append(driver_lon);
	                    	sb.append(","); 
	                    	sb.append(driver_lat);sb.append(";");

	                    	if(!chain_lon.equals("")&&!chain_lat.equals(""))
	           	             {
	           	                sb.append(chain_lon);
	            	            sb.append(","); 
	            	            sb.append(chain_lat);sb.append(";");
		            	         }
	                    	
	                    	sb.append(order_lon);
	                    	sb.append(","); 
	                    	sb.append(order_lat);
	                    	
	         try
	          {
	                    	URL url = null;
	                    	HttpURLConnection urlConnection = null;
	                    	
	                    	     url = new URL(AppPrefs.toServer(context, sb.toString()));
	                    	     urlConnection = (HttpURLConnection) url.openConnection();
	                    	    
	                    	     urlConnection.setRequestMethod("GET");
	                    	     urlConnection.setConnectTimeout(3000);
	                    	     urlConnection.setReadTimeout(3000);
	                    	     
	                                urlConnection.connect();
	            
	                                BufferedReader buffIn = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                 
	                                StringBuilder builderData = new StringBuilder();
                                 
	                                String str = "";
                                 
	                                while ((str = buffIn.readLine()) != null) {
	                                	builderData.append(str + "\n"); }
                                 
	                                final String responseap = builderData.toString();
                                 
	                             LogCat.v("[CDIST] ROUTE: "+responseap);		 
                               
	                            JSONObject jObject = new JSONObject(responseap);
	                            
	                            // A missing or empty "routes" array throws and goes to
	                            // resultError.
	                            JSONArray _routes = jObject.getJSONArray("routes");
	                            
	                            // Only the first route is used.
	                            JSONObject routesObj = _routes.getJSONObject(0);
                                
	                            String _distance = routesObj.getString("distance");
	                            
 	                            // Metres to km to 0.1, the same rounding as setOrderArrival.
 	                            if(AppPrefs.isDigit(_distance))
	                             {
	                                    // В МЕТРАХ
                      					BigDecimal a = new BigDecimal(_distance);
                      					BigDecimal b =  a.setScale(2, BigDecimal.ROUND_HALF_UP);  

	                      				 float _dist = b.floatValue();
			                      		  
			                      		  _dist = _dist*0.001f; // переводим в км 
			                      		   
			                      		  a = new BigDecimal(_dist);
                      				      b =  a.setScale(1, BigDecimal.ROUND_HALF_UP);  

                      				      _dist = b.floatValue();
                      				     
						 				  // сохраняем расстояние
	                      				  AppPrefs.setOrderOnspotDistance(context, order_number, _dist);
								           
				 						    // Float road distance for resultOk.
				 						    resultOk.sendMessage(resultOk.obtainMessage(1,0,0,b.floatValue()));
                      					   }
								          else { resultError.sendMessage(resultError.obtainMessage(1,0,0,0)); }
						           
	                               }  catch(Exception err){LogCat.v(err.toString());  resultError.sendMessage(resultError.obtainMessage(1,0,0,0)); }
						           
	        				     }
			          });
		                              // Daemon thread, started once per call.
		                              thread.setDaemon(true);
		                              thread.start(); // Запускаем поток
   		                    return;
	}
	
     				  // Inside the throttle window no request is made and the error handler
     				  // decides.
     				  resultError.sendMessage(resultError.obtainMessage(1,0,0,0));
	   								
}// setOrdersOSMDistanse

// ============================================================================

boolean isContainsArrivalOrder(String _order){
	
	// True while the order waits for its road-distance check.
	return orders_arrival_list.contains(_order);
	
}

/**
 * Sends a reject for the order on a new thread as a POST form with request, xuuid, xorder and
 * xreason. The outcome goes to the preferences journal with the reason text. Any failure,
 * including a malformed reply, is written to the journal as an error.
 */
private void setAutoRejectOrder(final String _order_number, final String type_reject){
	Thread resThread = new Thread(new Runnable(){
        public void run(){  
        	try {
            
        		// ------------------------
    			// Переменные
    			HttpURLConnection urlConnection = null; 
    			// Form fields are encoded by AppPrefs.getEncodedData.
    			Map<String,String> dataToSend = new HashMap<String,String>();
    			dataToSend.put("request", "set_reject");
    			dataToSend.put("xuuid", AppPrefs.getUUID(context));
    			dataToSend.put("xorder", _order_number);	
    			
       			// xreason is "0" when no refusal cause is stored for the order and "1" otherwise.
       			if(AppPrefs.getRefusalCauseByOrderNumber(context, _order_number).equals("")) dataToSend.put("xreason", "0"); else dataToSend.put("xreason", "1");	
       			
       			LogCat.v("[RJ] dataToSend: xorder="+_order_number+" xreason="+dataToSend.get("xreason"));
       			
    			String encodedData = AppPrefs.getEncodedData(dataToSend);
    		   
    			// Posts to the SET_REJECT address, passed through AppPrefs.toServer.
    			URL url = new URL(AppPrefs.toServer(context, AppPrefs.SET_REJECT));               
    			urlConnection = (HttpURLConnection) url.openConnection();                
    			urlConnection.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);                
    			urlConnection.setReadTimeout(AppPrefs.READ_TIMEOUT);                
    			urlConnection.setRequestMethod("POST");                
    			urlConnection.setDoOutput(true);                

    			// Send data
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                // Flushing sends the body before the response is read.
                wr.write(encodedData);
                wr.flush();

                // Get response            
                StringBuilder sb = new StringBuilder();

                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                
                String str="";
                
                while((str = rd.readLine()) != null)
                { sb.append(str + "\n"); }
                
                final String answer =  sb.toString();
                LogCat.v("response reject: "+answer);
	        		
                try{
                	String coords = "";
                	// Coordinates are added to the success note only with a GPS fix.
                	if(AppPrefs.MY_LAT !=0.0 && AppPrefs.MY_LON != 0.0) { coords = AppPrefs.MY_LAT+" "+AppPrefs.MY_LON; }
	        		
                	// The reply must be JSON with a "RESULT" key; otherwise the catch below logs
                	// an error entry.
                	JSONObject jObject = new JSONObject(answer);
					String status = jObject.getString("RESULT").toString();
					// Only "ok" counts as success; any other value is written as an error.
					if(status.equals("ok")) {
						
						AppPrefs.addItemJournal(context, "response", context.getString(R.string.str_auto_reject_order)+" "+type_reject+" "+coords, "");
			        				
			       }else AppPrefs.addItemJournal(context, "response", context.getString(R.string.str_error_auto_reject_order)+" "+type_reject, "");

                   }catch (JSONException ex){ AppPrefs.addItemJournal(context, "response", context.getString(R.string.str_error_auto_reject_order)+" "+type_reject, "");}
                
                
			  }catch(Exception err){
				   
				     // Network and stream errors also end up as an error entry in the journal.
				     AppPrefs.addItemJournal(context, "response", context.getString(R.string.str_error_auto_reject_order)+" "+type_reject, "");
      	             
                     }           
				
              }
             });                                               
          // The thread is not kept, so nothing waits for it to finish.
          resThread.start();		// Запускаем поток
}
                         
}
