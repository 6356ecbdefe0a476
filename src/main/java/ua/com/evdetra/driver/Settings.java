/*
 * Shows the driver's settings screen. onCreate binds the views, fills them from the default
 * SharedPreferences through getPreferences, and registers a receiver for "order_response"
 * broadcasts that can move the user to StopApp or MyOrder. Edits live only in the widgets and the
 * two sound-path fields until the exit button, also triggered by Back, calls setPreferences and
 * returns to Main. The sound check boxes open the system ringtone picker, whose answer comes back
 * in onActivityResult under request code 0 or 1. The navigation dialog checks installed packages
 * and can call downloadFile, which streams an APK on a background task and then hands it to the
 * package installer.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import ua.com.evdetra.driver.common.AppPrefs;

public class Settings extends Activity implements OnClickListener
{
	private static final String TAG = "TaxiLog";
	/**
	 * Labels showing the sound state for new orders (soundTitle) and near orders (soundTitle2);
	 * each holds the mute, standard or current-sound string, chosen in getPreferences, onClick and
	 * onActivityResult.
	 */
	private TextView soundTitle, soundTitle2;
	private CheckBox scrollListOrders, playSoundNewOrders, playSoundNearOrders, showPopup, showLounchPanel, optDay;
	/**
	 * Picked ringtone URIs as strings, where "" means no custom sound; they are written to
	 * preferences only when setPreferences runs at exit.
	 */
	public String newOrderSoundPath, nearOrderSoundPath;
	private Button exit, btn_navi_methods;
	private EditText ed_near_km, editSummControl, edit_font_size;
	/**
	 * Started or stopped at once by the launch panel check box, not when settings are saved.
	 */
	private Intent overlayService = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// установка названия версии
		try
		{
			// Appends the installed version name to the title; any failure is ignored and the
			// default title stays.
			setTitle(getString(R.string.version_title) + getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName);
		}
		catch(Exception e) { }
		// интент сервиса плавающей панели
		overlayService = new Intent(this, OverlayService.class);
		// кнопка выход
		exit = (Button) findViewById(R.id.btn_settings_exit);
		exit.setOnClickListener(this);
		btn_navi_methods = (Button) findViewById(R.id.btn_navi_methods);
		btn_navi_methods.setOnClickListener(this);
		// текстовые поля
		edit_font_size = (EditText) findViewById(R.id.editFSize);
		editSummControl = (EditText) findViewById(R.id.editSummControl);
		ed_near_km = (EditText) findViewById(R.id.ed_near_km);
		// чек боксы
		scrollListOrders = (CheckBox) findViewById(R.id.checkBoxScrollListOrders);
		playSoundNewOrders = (CheckBox) findViewById(R.id.checkBoxPlaySoundNewOrders);
		playSoundNearOrders = (CheckBox) findViewById(R.id.checkBoxPlaySoundNearOrders);
		showPopup = (CheckBox) findViewById(R.id.checkBoxShowPopUp);
		showLounchPanel = (CheckBox) findViewById(R.id.checkBoxShowLounchPanel);
		// названия звуков
		soundTitle = (TextView) findViewById(R.id.tv_sound_title);
		soundTitle2 = (TextView) findViewById(R.id.tv_sound_title2);
		optDay = (CheckBox) findViewById(R.id.checkBoxOptDay);
		// отключаем автовсплытие клавиатуры
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Установка настроек
		getPreferences();
		IntentFilter filter;				
		br =  new BroadcastReceiver()
				{
					public void onReceive(Context context, Intent intent)
					{
						if(intent!=null||intent.getAction()!=null)
						{
							
							// получение идентификатора запроса
							String id=intent.getStringExtra("id");		
							// ЗАБАНЕН, идет выход из приложения
							if(id.equals("exit")) 
							{
								String text = intent.getStringExtra("message");
								Intent new_intent = new Intent();
								new_intent.setClass(Settings.this, StopApp.class);
								new_intent.putExtra("message", text);
								// запускаем активити ругани
								startActivity(new_intent);
								finish();						
							}

							// Opens MyOrder and closes this screen, likewise without saving the
							// current edits.
							if(id.equals("confirm_order")) 
							{
								Intent new_intent = new Intent();
								new_intent.setClass(Settings.this, MyOrder.class);
								startActivity(new_intent);
								finish();							
							}
						}
					}
				};
				// настраиваем фильтр
				filter = new IntentFilter("order_response");
				// регистрируем
				registerReceiver(br, filter, AppPrefs.ORDER_RESPONSE_PERMISSION, null);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( (resultCode != RESULT_OK)&&(requestCode==0)){ 
			soundTitle.setText(getString(R.string.mute));
			return;
		}
		if( (resultCode != RESULT_OK)&&(requestCode==1)){ 
			soundTitle2.setText(getString(R.string.mute));
			return;
		}
		if (requestCode == 0) {
			Uri uri = data .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				playSoundNewOrders.setChecked(true);
				String path = uri.toString();
				Ringtone rt = RingtoneManager.getRingtone(this, uri);
				// Logs the picked URI and its ringtone title for debugging only.
				System.out.println("Uri path: " + path + "\n Uri title: " + rt.getTitle(this));
				soundTitle.setText(getString(R.string.currient_sound));
				newOrderSoundPath = uri.toString();
			} else {
				soundTitle.setText(getString(R.string.mute));
				newOrderSoundPath = "";
			}
		}
		if (requestCode == 1) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				playSoundNearOrders.setChecked(true);
				String path = uri.toString();
				Ringtone rt = RingtoneManager.getRingtone(this, uri);
				System.out.println("Uri path: " + path + "\n Uri title: " + rt.getTitle(this));
				soundTitle2.setText(getString(R.string.currient_sound));
				nearOrderSoundPath = uri.toString();
			} else {
				soundTitle2.setText(getString(R.string.mute));
				nearOrderSoundPath = "";
			}
		}
	}
	@Override
	public void onBackPressed()
	{
		// Back goes through the exit button so settings are saved and Main is started, instead of
		// the default finish.
		exit.performClick();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	BroadcastReceiver br;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Records this class in AppPrefs.mClass on every resume; MyApp.activityResumed is paired
		// with MyApp.activityPaused in onPause.
		AppPrefs.mClass = getClass();
		LogCat.v("[G] onResume");
		MyApp.activityResumed();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		LogCat.v("[G] onPause");
		MyApp.activityPaused();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The null check and reset keep a repeated call from unregistering the same receiver
		// twice.
		if(br != null)
		{
			unregisterReceiver(br);
			br = null;
		}
		
	}
	
	/**
	 * Text fields are stored as strings, with defaults of "24" for font size, "10" for
	 * summ_control and "2" for near_km. The sound labels follow two inputs. Ticked with a path
	 * shows current, and ticked with an empty path shows standard. Unticked with a path still
	 * shows current, and unticked and empty shows mute.
	 */
	private void getPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String str_font_size = prefs.getString("pref_size", "24");
		edit_font_size.setText(str_font_size);
		
		String summControl = prefs.getString("summ_control", "10");
		editSummControl.setText(summControl);
		
		String near_km = prefs.getString("near_km", "2");
		ed_near_km.setText(near_km);
	
		scrollListOrders.setChecked(prefs.getBoolean("scroll_list_to_end", true));

		playSoundNewOrders.setChecked(prefs
				.getBoolean("play_sound_new_orders", true));
		
		playSoundNearOrders.setChecked(prefs
				.getBoolean("play_sound_near_orders", false));
		
		showPopup.setChecked(prefs.getBoolean("show_popup", false));
				
		showLounchPanel.setChecked(prefs.getBoolean("show_lounch_panel", true));
		
		newOrderSoundPath = prefs.getString("new_orders_sound_path", "");
		
		nearOrderSoundPath = prefs.getString("near_orders_sound_path", "");
		
		if (playSoundNewOrders.isChecked()) {
			if (!newOrderSoundPath.equals("")) {
				soundTitle.setText(getString(R.string.currient_sound));
			} else {
				soundTitle.setText(getString(R.string.standart_sound));
			}
		} else {
			if (!newOrderSoundPath.equals("")) {
				// The returned Ringtone is not kept; only the label changes here.
				RingtoneManager.getRingtone(this, Uri.parse(newOrderSoundPath));
				soundTitle.setText(getString(R.string.currient_sound));
			} else {
				soundTitle.setText(getString(R.string.mute));
			}
		}
		if (playSoundNearOrders.isChecked()) {
			if (!nearOrderSoundPath.equals("")) {
				soundTitle2.setText(getString(R.string.currient_sound));
			} else {
				soundTitle2.setText(getString(R.string.standart_sound));
			}
		} else {
			if (!nearOrderSoundPath.equals("")) {
				RingtoneManager.getRingtone(this, Uri.parse(nearOrderSoundPath));
				soundTitle2.setText(getString(R.string.currient_sound));
			} else {
				soundTitle2.setText(getString(R.string.mute));
			}
		}
		optDay.setChecked(prefs.getBoolean("option_day", false));
	}
	
	/**
	 * Empty fields are replaced before saving: font size with "24", summ_control with "0" (not the
	 * "10" used when reading) and near_km with "2". Non-empty text is stored exactly as typed,
	 * without numeric checks. Each key gets its own editor and a synchronous commit.
	 */
	private void setPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		
		String font_size = "24";
		if (!edit_font_size.getText().toString().equals("")) {
			font_size = edit_font_size.getText().toString();
		}
		prefs.edit().putString("pref_size", font_size).commit();
		
		String summControl = "0";
		if (!editSummControl.getText().toString().equals("")) {
			summControl = editSummControl.getText().toString();
		}
		prefs.edit().putString("summ_control", summControl).commit();
		
		String near_km = "2";
		if (!ed_near_km.getText().toString().equals("")) {
			near_km = ed_near_km.getText().toString();
		}
		prefs.edit().putString("near_km", near_km).commit();

		prefs.edit().putBoolean("scroll_list_to_end", scrollListOrders.isChecked()).commit();
		
		prefs.edit().putBoolean("play_sound_new_orders", playSoundNewOrders.isChecked()).commit();
		prefs.edit().putBoolean("play_sound_near_orders", playSoundNearOrders.isChecked()).commit();
		prefs.edit().putBoolean("show_popup", showPopup.isChecked()).commit();
		prefs.edit().putBoolean("show_lounch_panel", showLounchPanel.isChecked()).commit();
		prefs.edit().putString("new_orders_sound_path", newOrderSoundPath).commit();
		prefs.edit().putString("near_orders_sound_path", nearOrderSoundPath).commit();
		prefs.edit().putBoolean("option_day", optDay.isChecked()).commit();

	}
	
	@Override
	public void onClick(View v)
	{
		// For check boxes this runs after the box has toggled, so isChecked() already gives the
		// new state.
		switch(v.getId())
		{
			case R.id.btn_settings_exit:
		    	System.out.println("Start-onCreate - направляемся в Main");
		    	Intent intent = new Intent();
		    	intent.setClass(this, Main.class);
		    	intent.putExtra("st", "1");
		    	setPreferences();
		    	startActivity(intent);
		    	finish();
				break;
			case R.id.checkBoxPlaySoundNewOrders:
				// Ticking resets to the standard sound. Unticking opens the picker with request
				// code 0, and picking a sound there ticks the box again in onActivityResult.
				if (playSoundNewOrders.isChecked()) {
					soundTitle.setText(getString(R.string.standart_sound));
					newOrderSoundPath = "";
				} else {
					try {
						Intent intentTune = new Intent(
								RingtoneManager.ACTION_RINGTONE_PICKER);
						// The picker lists both ringtones and notifications and offers a default
						// entry pointing at the system default notification sound.
						intentTune.putExtra(
								RingtoneManager.EXTRA_RINGTONE_TYPE,
								RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION);
						intentTune
								.putExtra(
										RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
										true);
						intentTune
								.putExtra(
										RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
										RingtoneManager
												.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

						this.startActivityForResult(intentTune, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.checkBoxPlaySoundNearOrders:
				// Same flow as the new-order box, for the near-order sound, using request code 1
				// and soundTitle2.
				if (playSoundNearOrders.isChecked()) {
					soundTitle2.setText(getString(R.string.standart_sound));
					nearOrderSoundPath = "";
				} else {
					try {
						Intent intentTune = new Intent(
								RingtoneManager.ACTION_RINGTONE_PICKER);
						intentTune.putExtra(
								RingtoneManager.EXTRA_RINGTONE_TYPE,
								RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION);
						intentTune
								.putExtra(
										RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
										true);
						intentTune
								.putExtra(
										RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
										RingtoneManager
												.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

						this.startActivityForResult(intentTune, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.checkBoxShowLounchPanel:
				// Toggles the overlay service immediately, independent of the saved
				// "show_lounch_panel" value, which is written only on exit.
				if(showLounchPanel.isChecked())
				{
					startService(overlayService);
				}
				else
					stopService(overlayService);
				
				System.out.println("checkBoxShowLounchPanel onClick");
				break;
			case R.id.btn_navi_methods:
				routingMethodDialog();
				break;
		}
	}

	/**
	 * Builds a dialog of navigation apps. The first two buttons are enabled only when their
	 * package is missing, so a click leads to installing it. The third button is disabled in both
	 * cases and gets no listener. The dialog is shown before its layout width is adjusted.
	 */
	void routingMethodDialog()
	{
		// Создаем объект диалога
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.navi_methods_dialog);
        dialog.show();
        // Определим объекты диалога
        LinearLayout la_navi_method = (LinearLayout)dialog.findViewById(R.id.la_navi_method);
        final TextView tv_title = (TextView)dialog.findViewById(R.id.tv_navi_methods_title);
        final Button btn_cityguide = (Button)dialog.findViewById(R.id.btn_cityguide);
        Button btn_yandex = (Button)dialog.findViewById(R.id.btn_yandex);
        Button btn_google = (Button)dialog.findViewById(R.id.btn_google);
        Button btn_close = (Button)dialog.findViewById(R.id.btn_close_navi_dialog);
        // Установка Заголовка
        tv_title.setText(getString(R.string.navigation_apps));
        // проверка установки Waze
        if(!isInstallPackage("com.waze"))
        {
        	btn_yandex.setEnabled(true);
        	btn_yandex.setText(getString(R.string.waze_no_instulled));
        }
        else
        {
        	btn_yandex.setEnabled(false);
        	btn_yandex.setText(getString(R.string.waze_instulled));
        }
        // проверка установки Google
        if(!isInstallPackage("com.google.android.apps.maps"))
        {
        	btn_google.setEnabled(true);
        	btn_google.setText(getString(R.string.google_no_instulled));
        }
        else
        {
        	btn_google.setEnabled(false);
        	btn_google.setText(getString(R.string.google_instulled));
        }
        // проверка установки Cityguide
        if(isInstallPackage("cityguide.probki.net")||isInstallPackage("net.probki.geonet"))
        {
        	btn_cityguide.setEnabled(false);
        	btn_cityguide.setText(getString(R.string.cityGuide_instulled));
        }
        else
        {
        	btn_cityguide.setEnabled(false);
        	btn_cityguide.setText(getString(R.string.cityGuide_no_instulled));
        }
        
        btn_yandex.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
				try
				{
					// Tries the store app's market: URI first and falls back to the web store page
					// when no activity can handle it.
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.waze")));
				} catch(ActivityNotFoundException e)
				{
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.waze")));
				}
			}
        });
        
        btn_google.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
				// Downloads the APK from AppPrefs.GOOGLE_URL through downloadFile instead of
				// opening a store page.
				downloadFile(Settings.this, AppPrefs.GOOGLE_URL);
			}
        });
        
        
        // устанавливаем ширину разметки диалога, равную 90% ширины экрана
        ViewGroup.LayoutParams la_params =  la_navi_method.getLayoutParams();
        int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        // Sets the layout to 90% of the screen width; for example, 1080 px wide gives (int)(1080 ×
        // 0.9) = 972 px.
        la_params.width = (int)((double)width * 0.9);
        btn_close.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
        });
        
	}
	
	/**
	 * Walks every installed application and returns true on the first case-insensitive
	 * package-name match. It returns false when nothing matches or when any exception is thrown.
	 */
	boolean isInstallPackage(String name)
	{
        try 
        {
             PackageManager packageManager = getApplicationContext().getPackageManager();
             Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
             mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

             List<ApplicationInfo> list = 
            		 packageManager.getInstalledApplications(PackageManager.GET_META_DATA);     
             for (ApplicationInfo aInfo : list) 
             {
            	 // Logs every package name seen, so one call writes a log line for each installed
            	 // app up to the match.
            	 LogCat.v("[PNM] PackageName: " + aInfo.packageName);
            	 if (name.equalsIgnoreCase(aInfo.packageName)) return true;
             }
             return false;

         }
		catch (Exception e) 
		{
         LogCat.v(e.toString());
         return false;
		}

	}
	
	// Also used by Upload to fetch and install a new version of the app.
	static void downloadFile(final Activity activity, String url)
	{
		// Created on the caller's thread and shown in onPreExecute. Because it is not cancelable,
		// the user waits until onPostExecute hides or dismisses it.
		final android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(activity);	
		//создаем экземпляр организуемой задачи для потока
		AsyncTask<String, Integer, File> downloadTask = new AsyncTask<String, Integer, File>() 
				{
					// Set on the background thread when a download fails, and read in
					// onPostExecute to skip the installer step.
					private Exception m_error = null;
				    // выполняется перед началом задачи
				    @Override
				    protected void onPreExecute() 
				    {
				      progressDialog.setMessage("Идет загрузка ...");
				      progressDialog.setCancelable(false);
				      progressDialog.setMax(100);
				      progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
				      progressDialog.show();
				    }
				    
				    // выполняем в отдельном потоке
				    @Override
				    protected File doInBackground(String... args) 
				    {
				        try 
				        {
				            // The request URL comes from AppPrefs.toServer applied to the URL
				            // passed to execute.
				            URL url = new URL(AppPrefs.toServer(activity, args[0]));
				            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				            connection.setRequestMethod("GET");
				            connection.setDoOutput(false);
				            connection.connect();
				             
				            // Uses a fixed file name in the app's external files directory, so
				            // each download overwrites the previous one.
				            File file = new File(activity.getExternalFilesDir(null), "taxi1544.apk");
				            FileOutputStream fos = new FileOutputStream(file);
				            
				            InputStream is = connection.getInputStream();
				 
				            // The reported length is passed with each chunk's running total so
				            // onProgressUpdate can compute a percentage.
				            int fileLenght = connection.getContentLength();
				            byte[] buffer = new byte[1024];
				            int len1 = 0, total = 0;
				            
				            // Reads in 1024-byte chunks until read returns 0 or -1, publishing
				            // progress after every chunk.
				            while ((len1 = is.read(buffer)) > 0) 
				            {
				                 fos.write(buffer, 0, len1);
				                 total+=len1;
				                 // обновляем progressBar, передавая процент выполнения
				                 publishProgress(total, fileLenght);
				            }
				            fos.close();
				            is.close();
				            return file;
				        } catch (MalformedURLException e) {
				            e.printStackTrace();
				           m_error = e;
				           System.out.println(e.toString());
				        } catch (IOException e) {
				           e.printStackTrace();
				           m_error = e;
				           System.out.println(e.toString());
				        }
				        return null;
				    }
				    
				    // обновление progressBar
				    @Override
				    protected void onProgressUpdate(Integer... progress) 
				    {
				      // Converts bytes read over total length into a percentage. For example,
				      // 51200 of 102400 bytes gives 0.5 × 100 = 50.
				      progressDialog.setProgress((int)(((float)progress[0]/progress[1])*100));
				    }
				    
				    // действие по завершении
				    @Override
				    protected void onPostExecute(File file) 
				    {
				        // On a recorded error the dialog is dismissed and no install is started.
				        if(m_error != null)
				        {
				        	m_error.printStackTrace();				    	
				        	progressDialog.dismiss();
				        	return;
				        }
				        
				      progressDialog.hide();  
				      // приступаем к установке apk-файла 
				      Intent intent = new Intent(Intent.ACTION_VIEW);
				      // A file:// address is refused from API 24 on: the installer reads it through the app's FileProvider.
				      intent.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(activity, "ua.com.evdetra.driver.files", file), "application/vnd.android.package-archive");
				      // The installer receives a content URI for the file under the authority
				      // given above, and the read grant lets it open that URI.
				      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				      activity.startActivity(intent);
				    }
				  };
				  // запускаем в отдельном потоке    
				  downloadTask.execute(url);
	}
}
