/*
 * Binds this device to a driver account on a server chosen from a downloaded list. On start,
 * StartConnectionParam asks a fixed set of hosts, one after another, for a server list and stores
 * it in the local urls table, which then fills a spinner. Choosing a spinner item copies that
 * server's address and API port into edit fields. StartRegistration reads those fields together
 * with the key field, and a server must be found and selected before registration can use it. Both
 * tasks work off the UI thread and share one progress dialog field. On a successful login the UUID
 * goes into driver_card, every urls row except the selected one is deleted, and the Start screen
 * replaces this one.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Log;

public class CreateKey extends Activity implements OnClickListener {
   
	private static final String TAG = "TaxiLog";
	/**
	 * Hosts are tried in list order when no working URL is stored, and the first one that returns
	 * an ok server list ends the search. The list is static, so every instance of this activity
	 * shares it.
	 */
	public static ArrayList<String> url_connection_param = new ArrayList<String>();
	
	private EditText uuidKey;
	
	private Spinner spnr_connection_param;
	private EditText url_address;
	private EditText url_port;
	
	StartConnectionParam startConnectionParam;
	
	StartRegistration startTask;
	/**
	 * Both tasks use this field: each onPreExecute puts a new dialog here, and that task's
	 * onPostExecute dismisses whatever the field holds at that moment.
	 */
	private ProgressDialog progDialog;

	@Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.create_key);
      url_connection_param.add("orders-primary.example");
      url_connection_param.add("orders-secondary.example");
      url_connection_param.add("203.0.113.10");
      url_connection_param.add("203.0.113.11");
      url_connection_param.add("203.0.113.12");
      url_connection_param.add("203.0.113.13");
      url_connection_param.add("203.0.113.14");
      
      Button button_create = (Button)findViewById(R.id.create_key_button_create_key);
      Button button_exit = (Button)findViewById(R.id.create_key_button_exit);
      Button button_registration = (Button)findViewById(R.id.create_key_registration);
     
      uuidKey = (EditText)findViewById(R.id.create_uuid_key_et);
      url_address = (EditText)findViewById(R.id.ed_url_address);
      url_port = (EditText)findViewById(R.id.ed_url_port);
      
      spnr_connection_param = (Spinner) findViewById(R.id.spnr_connection_param);
      
      button_create.setOnClickListener(this);
      button_registration.setOnClickListener(this);
      button_exit.setOnClickListener(this);
      
      // The id received here is the _id of the urls row behind the chosen item, because a
      // SimpleCursorAdapter over that table backs the spinner.
      spnr_connection_param.setOnItemSelectedListener(new OnItemSelectedListener() {

		  
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			//спросить в БД название выбранного сервера и вывести в  ed_url_address, ed_url_port
			setConnectionParam(id);
		  	LogCat.v("spnr_connection_param.getSelectedItemId(): " + spnr_connection_param.getSelectedItemId());	
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
      });
      
      // Starts loading the server list at once. The three empty strings are never read by
      // doInBackground.
      startConnectionParam = new StartConnectionParam();
      startConnectionParam.execute("","","");
	}
	
	@Override
	public void onClick(View v) {
		System.out.println("CreateKey-onClick");
		switch(v.getId()){
		  case R.id.create_key_button_create_key:
			  startTask = new StartRegistration();
		      // If the key field is empty, doLogin falls back to the stored UUID. If the address
		      // or port field is empty, it uses AppPrefs.DO_LOGIN instead of the selected server.
		      startTask.execute(uuidKey.getText().toString(), url_address.getText().toString(), url_port.getText().toString());
			   break;
		  case R.id.create_key_button_exit:
			   finish();
			   break;
		  case R.id.create_key_registration:
			   // Opens the registration page in whichever app handles VIEW, after
			   // AppPrefs.toServer has processed the address.
			   startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppPrefs.toServer(this, "http://www.cab-service.example/driver.php#question-link"))));
			   break;
          
		}		
	}

    /**
     * Переходим на стартовый экран
     */
	private void Create() {
		
		// Runs only after a successful login. finish() removes this screen, so pressing Back on
		// Start does not return to key entry.
		Intent intent = new Intent();
        intent.setClass(this, Start.class);     
        startActivity(intent);  
        finish();
	
	    
	}
	
	/**
	 * Сохраняем уникальный ключ устройства UUID в БД
	 * @param uuid_key ключ UUID
	 * @return true, если ключ сохранен
	 */
	private boolean saveUUID(String uuid_key) {	  
		// driver_card is treated as a single-row table. The update has no where clause, so it
		// writes uuid_key into every existing row, and a row is inserted only when the update
		// touched none. Any exception is logged and returned as false.
		SQLiteDatabase db = DbHelper.getInstance(this.getApplicationContext()).getWritableDatabase(); 
	  try{
		  
			  ContentValues cv = new ContentValues();
		      cv.put("uuid_key", uuid_key);
		      
		      
		      
		          if (db.update("driver_card", cv, null, null) == 0){	
		            db.beginTransaction();
		            db.insertOrThrow("driver_card", null, cv);            
		        	db.setTransactionSuccessful();
		        	if(db!=null){db.endTransaction();}
		        	
		          }else{
		        	  
		        	  // Logs the value AppPrefs.getUUID reads back after the update.
		        	  LogCat.v("Ключ UUID успешно записан: "+AppPrefs.getUUID(this)); 
		          }
		          
		          return true;
		        
	  }catch(Exception e){
		  Log.e(this,e);
		  return false;
		  
	  }         
    }
	
	/**
	 * Сохраняем адреса серверов для AutoURL и параметры сервера
	 * @param context текущий контекст
	 * @param url_id
	 * @param url_name
	 * @param url_address
	 * @param url_port
	 * @param drv_port
	 * @param map_port
	 * @return true, если параметры сохранены
	 */
	public static boolean saveURL(Context context, String url_id, String url_name, String url_address, String url_port, String drv_port, String map_port) {
		LogCat.v("saveURL...start ");
		// Works as an upsert keyed on url_id: the update changes the row with that url_id, and a
		// row is inserted only when none matched. Saving the same index twice therefore leaves one
		// row. Exceptions are logged and returned as false.
		SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase(); 
	  try{		  
			  ContentValues cv = new ContentValues();
			  cv.put("url_id", url_id);
		      cv.put("url_name", url_name);
		      cv.put("url_address", url_address);
		      cv.put("url_port", url_port);
		      cv.put("drv_port", drv_port);
		      cv.put("map_port", map_port);		      
		      
		          if (db.update("urls", cv, "url_id=?", new String[]{url_id}) == 0){	
		        	  db.beginTransaction();
			          db.insertOrThrow("urls", null, cv);            
			      	  db.setTransactionSuccessful();
			      	  if(db!=null){db.endTransaction();}
		          }
		          return true;	        
	  }catch(Exception e){
		  LogCat.v(e.toString());
		  return false;
		  
	  }         
    }
	
	/**
	 * проверяем привязан ли данный телефон к АВТОПАРКУ (по UUID)
     * авторизуемся 
	 */
	    public boolean doLogin(String LoginField, String address, String port) {
	    	
	    	String returnedLoginResult="";
	    	
	    	// An empty field means the key already stored on the device is sent again.
	    	if(LoginField.equals(""))
	    		LoginField = AppPrefs.getUUID(this);    	
	    	
	    	String formatedUUID="";
	    	// Проверяем имеет ли поле LoginField() правильный формат для UUID
	    	if (LoginField.length() == 32) {
	    		formatedUUID = (LoginField.substring(0, 8) + "-"
	    				+ LoginField.substring(8, 12) + "-"
	    				+ LoginField.substring(12, 16) + "-"
	    				+ LoginField.substring(16, 20) + "-" + LoginField
                        .substring(20, 32)).toUpperCase();
	    	} else {
	    		formatedUUID = LoginField.toUpperCase();
	    	}
	    	String LOGIN_URL=AppPrefs.DO_LOGIN;
	    	
	    	// Both fields must be non-empty to override the default endpoint. If either is empty,
	    	// AppPrefs.DO_LOGIN is used.
	    	if(!address.equals("") && !port.equals("")){
	    		LOGIN_URL="http://"+address+":"+port+"/api/index.php/t6" ;
	    	  	LogCat.v("LOGIN_URL: " + LOGIN_URL);
	    	}
	    	
	    	// Any failure while connecting, writing or reading returns false. This includes HTTP
	    	// error statuses, because getInputStream throws an IOException for them.
	    	try {
	    		// Prepare data for HTTP POST request
	    		Map<String, String> dataToSend = new HashMap<String, String>();
	    		dataToSend.put("xuuid", formatedUUID);
	    		dataToSend.put("request", "do_login");
	    		// Encode the values so that spaces and special characters
	    		// are sent correctly
	    		String encodedData = AppPrefs.getEncodedData(dataToSend);
	    		
	    		// HTTP POST REQUEST
	    		// ------------------------------------------------------------------------------------------
	    		HttpURLConnection conn = (HttpURLConnection) new URL(AppPrefs.toServer(this, LOGIN_URL))
	    				.openConnection();
	    		conn.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
	    		conn.setReadTimeout(AppPrefs.READ_TIMEOUT);
	    		// Set the Request Method
	    		conn.setRequestMethod("POST");
	    		// Open a HTTP Output Stream
	    		conn.setDoOutput(true);
	    		// we need this to send the data through OutputStream
	    		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	    		// write the encoded string to the output stream
	    		wr.write(encodedData);
	    		wr.flush();
	    		// create a reader to read the response
	    		StringBuilder sb = new StringBuilder();
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(
		                conn.getInputStream()));
	    		// Response lines are joined back with newline separators. JSONObject ignores the
	    		// trailing whitespace this leaves.
	    		String line = "";
	    		// Read Server response
	    		while ((line = reader.readLine()) != null) {
		                        // Append server response in string
		                        sb.append(line + "\n");
		                    }
	    		
	    		returnedLoginResult = sb.toString();
	    		LogCat.v("response: " + returnedLoginResult);

	    	} catch (Exception e) {
	    		LogCat.v(e.toString());
	    		return false;
	    	}
	    	
	    	// the response must contain all driver fields, otherwise the login fails
	    	try {
		        // Each getString throws JSONException when its key is missing, so these calls only
		        // check that all eleven fields are present; their values are discarded. A body
		        // that is not a JSON object fails the same way and returns false.
		        JSONObject json = new JSONObject(returnedLoginResult);
		        json.getString("PARTNER_ID").toString();
		        json.getString("DRIVER_ID").toString();
		        json.getString("PARTNER").toString();
		        json.getString("NAME").toString();
		        json.getString("FIO").toString();
		        
		        json.getString("CAR").toString();
		        json.getString("CAR_TYPE").toString();
		        json.getString("CAR_GN").toString();
		        json.getString("CAR_ID").toString();
		        
		        json.getString("CITY_ID").toString();
		        json.getString("CITY").toString();    

		        
		        // Runs only after every field was found. It stores the formatted key, so later
		        // reads of the UUID get the dashed upper-case form.
		        saveUUID(formatedUUID);
		                      
		    } catch (JSONException e) {
		    	LogCat.v(e.toString());
		        return false;
		 }
	    	return true;    	
	      
	    }    
	     
	    /**
		 * Получение с сервера параметров подключения и сохранение их в локальную БД
		 * @return ответ сервера или пустая строка
		 */
		public String getConnectionParam(String url) { //QUERY  GET	   
			LogCat.v("[Start][getConnectionParam] Start");
			String result="";
			
			try {				
				//------------получение параметров подключения
			
					url="http://"+url+":15480/apk/servers.php";
					LogCat.v("getConnectionParam url: "+url);
					URL obj = new URL(AppPrefs.toServer(this, url));
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		 
					// optional default is GET
					con.setRequestMethod("GET");
		 
					//add request header
					con.setRequestProperty("User-Agent", "Mozilla/5.0");
					con.setReadTimeout(AppPrefs.READ_TIMEOUT);
					con.setConnectTimeout(AppPrefs.CONNECT_TIMEOUT);
									
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			        StringBuffer response = new StringBuffer();
			        String line;
			 
			        // Unlike in doLogin, lines are joined here with no separator.
			        while ((line = reader.readLine()) != null) {
			            response.append(line);
			        }
			        reader.close();		        
			       
				
					result	= response.toString();
							
							
					LogCat.v("response " + result);				
					JSONObject json = new JSONObject(result);				
					
				  // If result is not ok, the method returns an empty string, and the caller treats
				  // that like an unreachable host and tries the next one. If the result key is
				  // missing, getString throws, the outer catch handles it, and the method returns
				  // the same empty result.
				  if(json.getString("result").equals("ok")){
						
						SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase(); 
						// The old list is cleared only after an ok reply, so a host that fails
						// leaves the earlier rows untouched.
						db.delete("urls", null, null);
				
					    JSONArray serversArray;
					      try {					    	
					    	  serversArray = new JSONArray(json.getString("servers"));
					        
					        	// Each element maps index to url_id, name to url_name, dns to
					        	// url_address and api_port to url_port. A missing key in one
					        	// element ends the loop through the inner catch. Servers saved
					        	// before that element stay in the table, and the method still
					        	// returns the non-empty reply.
					        	for (int i = 0; i < serversArray.length(); i++){	
						          JSONObject serversObj = new JSONObject(serversArray.getString(i));
						         
							      LogCat.v("dns: " +serversObj.getString("dns")+" api_port: "+serversObj.getString("api_port")+" map_port: "+serversObj.getString("map_port")+" drv_port: "+serversObj.getString("drv_port"));
							      saveURL(this,serversObj.getString("index"), serversObj.getString("name"), serversObj.getString("dns"), serversObj.getString("api_port"), serversObj.getString("drv_port"), serversObj.getString("map_port"));
					        	}					        	
					      }catch (JSONException e) {
					        	LogCat.v(e.toString());
					      }
				  }
				  else{
					     return "";					    
				  }
							       
			   } catch (Exception e) {
				   LogCat.v(e.toString());
				   result = "";
				  
			   }   
			LogCat.v("[Start][getConnectionParam] Finish");
			// This is non-empty only when the reply parsed and its result was ok.
			return result;
		 }
		
		
		
		/**
		 * Fetches the server list off the UI thread and reports whether a list was obtained. The
		 * spinner is filled only when it reports true.
		 */
		class StartConnectionParam extends AsyncTask <String, String, Boolean> {
			
		    protected void onPreExecute() {
		    	super.onPreExecute();
		    	
		          progDialog = new ProgressDialog(CreateKey.this);
		          progDialog.setCancelable(false);
		          progDialog.setTitle(getString(R.string.wait_));
		          progDialog.show();
		    }
		    
		    protected Boolean doInBackground(String... urlParam) {
		    	try {
		    		// With no stored working URL, each host is tried in order, and the first
		    		// non-empty reply ends the search; false means every host failed. With a
		    		// stored URL, only that host is asked, and the task reports true whatever the
		    		// reply, so the spinner shows the rows already in the table.
		    		if(AppPrefs.WORK_URL.equals("")){
		    			
		    		
		    	        for (int k = 0; k < url_connection_param.size(); k++) { 
		    	        	if(!getConnectionParam(url_connection_param.get(k)).equals("")){
		    	        		return true;   	        		
		    	        	}		    	         
		    	         }
		    	        return false;
		    		}
		    		else{
		    			getConnectionParam(AppPrefs.WORK_URL);
		    		} 
		    		  
		    		
				} catch (Exception e) {
					LogCat.v(e.toString());
					return false;
				}
				 
				return true;		    	
		    	 
		    }
		 
		    protected void onProgressUpdate(String... progress) {
		         super.onProgressUpdate(progress);
		    }
		 
		    protected void onCancelled() {
		        super.onCancelled();
		    }
		 
		    protected void onPostExecute(Boolean result) {
		    	super.onPostExecute(result);
		    	
		    	try{
			    	progDialog.dismiss(); 
			    	// The cancel button is hidden and the dialog cannot be cancelled, so OK is the
			    	// only choice, and it closes the whole activity.
			    	if(!result) {
			    		try {
	
				         
							final Dialog ddialog = new Dialog(CreateKey.this);
							ddialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							ddialog.setContentView(R.layout.confirm);
							ddialog.setCancelable(false);
							ddialog.show();
							TextView txtdTitle = (TextView) ddialog.findViewById(R.id.txtConfirmTitle);
							txtdTitle.setText(R.string.start_dialog_title);
							txtdTitle.setText(getString(R.string.connection_error));
							TextView msgText = (TextView) ddialog.findViewById(R.id.txt_confirm_message);
				            msgText.setText(getString(R.string.check_internet));				   
							final Button confirmoutbtn = (Button) ddialog.findViewById(R.id.btnConfirmOk);							 
				           
							confirmoutbtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {							
									ddialog.dismiss(); //выходим
									CreateKey.this.finish();
								}
							});
							
							final Button confirmcancelbtn = (Button) ddialog.findViewById(R.id.btnConfirmCancel);
							confirmcancelbtn.setVisibility(View.GONE);
							
				      	} catch (Exception e) {
				      		LogCat.v(e.toString());
				      	}
			    	} else {	
			    		
			    		fillConnectionParamSpinner();
			    	}    	
			    	
		    	}catch (Exception e) {
		      		LogCat.v(e.toString());
		      	}
		    }         
		}
		
		
		
		
	
	/**
	 * Runs doLogin off the UI thread with the key, address and port read from the fields at click
	 * time.
	 */
	class StartRegistration extends AsyncTask <String, String, Boolean> {
		
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	
	          progDialog = new ProgressDialog(CreateKey.this);
	          progDialog.setCancelable(false);
	          progDialog.setTitle(getString(R.string.wait_));
	          progDialog.show();
	    }
	    
	    protected Boolean doInBackground(String... data) {
	    	try {		
	    		// Any exception thrown by doLogin is treated the same as a failed login.
	    		boolean doLoginResult =doLogin(data[0],data[1],data[2]);
	    		
	    		if(doLoginResult){
	    			return true;
		    	}
		    	else{
		    		return false;
		    	}  
				
			} catch (Exception e) {
				LogCat.v(e.toString());
				return false;
			}	    	 
	    }
	 
	    protected void onProgressUpdate(String... progress) {
	         super.onProgressUpdate(progress);
	    }
	 
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	 
	    protected void onPostExecute(Boolean result) {
	    	super.onPostExecute(result);
	    	
	    	try{
		    	progDialog.dismiss(); 
		    	// This error dialog only closes itself and leaves the screen open, so the key or
		    	// server can be changed and sent again.
		    	if(!result) {
		    		try {

			         
						final Dialog ddialog = new Dialog(CreateKey.this);
						ddialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						ddialog.setContentView(R.layout.confirm);
						ddialog.setCancelable(false);
						ddialog.show();
						TextView txtdTitle = (TextView) ddialog.findViewById(R.id.txtConfirmTitle);
						txtdTitle.setText(R.string.start_dialog_title);
						txtdTitle.setText(getString(R.string.connection_error));
						TextView msgText = (TextView) ddialog.findViewById(R.id.txt_confirm_message);
			            msgText.setText(getString(R.string.check_internet_2));				   
						final Button confirmoutbtn = (Button) ddialog.findViewById(R.id.btnConfirmOk);							 
			           
						confirmoutbtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {							
								ddialog.dismiss();
							}
						});
						
						final Button confirmcancelbtn = (Button) ddialog.findViewById(R.id.btnConfirmCancel);
						confirmcancelbtn.setVisibility(View.GONE);
						
			      	} catch (Exception e) {
			      		LogCat.v(e.toString());
			      	}
		    	} else {		    		
		    		try{
		    			LogCat.v("spnr_connection_param.getSelectedItemId(): " + spnr_connection_param.getSelectedItemId());
		    			SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();					
						// Keeps only the urls row selected in the spinner, identified by its _id,
						// and then moves on to Start.
						db.delete("urls", "_id<>"+spnr_connection_param.getSelectedItemId(), null);
						Create();	
		    			
		    		}catch (Exception e) {
			      		LogCat.v(e.toString());
			      	}		    								
					 								 
				}     	
		    	
	    	}catch (Exception e) {
	      		LogCat.v(e.toString());
	      	}
	    }         
	}
	
	
	/**
	 * Заполняет спинер со списком url подключения данными из БД
	 */
	private void fillConnectionParamSpinner(){				
		  // SimpleCursorAdapter needs an _id column, and that column supplies the id that
		  // onItemSelected passes to setConnectionParam. If the spinner already has an adapter,
		  // nothing is attached and the spinner keeps its earlier rows.
		  Cursor c = DbHelper.getInstance(getApplicationContext()).getReadableDatabase().query("urls",
			         null, null, null, null, null, "");		  
		 if (spnr_connection_param.getAdapter()==null) {
		        SimpleCursorAdapter sca = new SimpleCursorAdapter(this, R.layout.simple_spinner_item, c,
		          new String[] { "url_name" }, new int[] { R.id.row });		        
		        sca.setDropDownViewResource(R.layout.simple_spinner_item);		        
		        // Attaching an adapter with rows usually makes the spinner select its first item.
		        // That runs setConnectionParam and fills the address and port fields without any
		        // user action.
		        spnr_connection_param.setAdapter(sca);
	     }		 
	}
	
	
	/**
	 * При выборе элемента спинера устанавливаем параметры url подключения
	 */
	private void setConnectionParam(long itemId){
		 // The values start as empty strings, so an id with no matching row clears the address and
		 // port boxes.
		 String dns="";
	     String api_port="";
	     String map_port="";
	     String drv_port="";
		 try{     
			 SQLiteDatabase db = DbHelper.getInstance(this).getReadableDatabase();
			 Cursor c  = db.query("urls", 
					 new String[]{"url_address","map_port","drv_port","url_port"},
					 "_id = "+itemId,null,null,null,null);		 
		
			  if (c != null){  

				  if (c.moveToFirst()){ 			   		   
		        	  
		        	  dns=c.getString(c.getColumnIndex("url_address"));
				      // map_port and drv_port are read only for the log line. The edit fields
				      // receive url_address and url_port, and doLogin uses the latter as the API
				      // port.
				      map_port=c.getString(c.getColumnIndex("map_port"));
				      api_port=c.getString(c.getColumnIndex("url_port"));
				      drv_port=c.getString(c.getColumnIndex("drv_port"));
		        	 
				      LogCat.v("dns: " +dns+" api_port: "+api_port+" map_port: "+map_port+" drv_port: "+drv_port);	      
				  }
				  c.close();	  
				  
				  url_address.setText(dns);
				  url_port.setText(api_port);
			  }
	 
		  }catch (Exception e) {
		      		LogCat.v(e.toString());
		  }
	}    
}
