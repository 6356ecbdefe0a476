/*
 * Lists the tariffs from the tariffs table, sorted by name, and opens TariffEditActivity for a
 * tapped row or for a new tariff. Each onStart shows a blocking progress dialog and runs the query
 * on a worker thread. It then posts back through a Handler to bind the cursor, hide the dialog
 * and, when there are no rows, offer to create one. The cursor field c is shared by that thread,
 * the adapter, isTariffsCountEnough and onStop, which closes it.
 */
package ua.com.evdetra.driver;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ua.com.evdetra.driver.common.Functions;
import ua.com.evdetra.driver.common.Log;

public class TariffsListActivity extends ListActivity{
	
	/**
	 * Filled on the worker thread in onStart() and closed in onStop(). Each onStart() runs a new
	 * query.
	 */
	Cursor c; 	
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread, where views may be touched.
	 */
	final Handler transThreadHandler = new Handler();
	private ProgressDialog progDialog;
	private ListAdapter adap;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.tariffslist);
    }
	
	@Override
	public void onStop(){
		super.onStop();
		if (c!=null && !c.isClosed())
			c.close();
	}
	
	@Override
	public void onStart()
	{
		try {
			super.onStart();
			// Indeterminate and not cancelable, so only the posted runnable below dismisses it.
			progDialog = ProgressDialog.show(this, getString(R.string.InProgress_), 
				getString(R.string.TariffsListGetting), true, false);
			
			new Thread(
				new Runnable(){

					public void run() {
						try {
							DbHelper dbh = DbHelper.getInstance(getApplicationContext());
							SQLiteDatabase db = dbh.getReadableDatabase();
							c = db.query("tariffs", null, null, null, null, null, "NAME");
							// Binding the adapter and dismissing the dialog touch views, so they
							// run on the UI thread through the handler rather than on this worker.
							transThreadHandler.post(new Runnable(){
								public void run(){
									adap = new TariffsListAdapter(TariffsListActivity.this, android.R.layout.simple_list_item_2,
											c, new String[]{"NAME","TariffType"},
													new int[]{android.R.id.text1,android.R.id.text2});
									setListAdapter(adap);
									progDialog.dismiss();
									// With no rows, the user is asked to create a tariff;
									// declining closes this list.
									if (c.getCount()==0) 
										showNeedCreateTariffDialog();
								}
							});
						}
						catch (Exception ex){
							Log.e(TariffsListActivity.this, ex);
						}
					}
				}
			).start();
		} catch (Exception ex) {
			Log.e(this, ex);
		}	
	}
	
	/**
	 * Shows NAME on the first line and TariffType on the second, turning the stored type into
	 * display text.
	 */
	private class TariffsListAdapter extends SimpleCursorAdapter {
		
		public TariffsListAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
			super(ctx, layout, c, from, to);
		}
		
		@Override
		public void setViewText(TextView v, String text)
		{
			// The adapter's cursor is already moved to the row being bound, so IsDefault comes
			// from the same row as the text.
			Cursor c = getCursor();
			int id = v.getId();
			switch (id) {
				case android.R.id.text2:
					text = Enums.getTariffTextByName(TariffsListActivity.this, text);
					// A stored 1 marks the default tariff, which gets the localized Default label
					// appended in parentheses after its type text.
					boolean ifdefault = c.getInt(c.getColumnIndex("IsDefault"))==1; 
					if (ifdefault)
						text += " (" + getString(R.string.Default) + ")";
					break;
			 }
			super.setViewText(v, text);
		} 
	}
	
	/**
	 * Create opens the editor with TariffId -1, a new tariff; both Close and cancelling the dialog
	 * finish this activity.
	 */
	private void showNeedCreateTariffDialog(){
		AlertDialog alert = new AlertDialog.Builder(TariffsListActivity.this)
			.setTitle(getString(R.string.ListIsEmpty))
			.setMessage(getString(R.string.IsCreateNewTariff))
			.setPositiveButton(getString(R.string.Create), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(TariffsListActivity.this.getBaseContext(), TariffEditActivity.class);
					intent.putExtra("TariffId", -1);
					startActivity(intent);
				}
			})
			.setNegativeButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).create();
		alert.show();
	}
	
	private void showNeedByProVersion(){
		Toast.makeText(this, getString(R.string.NeedProVersion), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * A true result blocks creating a tariff. It returns false at once when Functions.isProVersion
	 * holds; otherwise the answer comes from the row count of cursor c.
	 */
	private boolean isTariffsCountEnough(){
		
		if (Functions.isProVersion(this))
			return false;
		
		DbHelper dbh = DbHelper.getInstance(this.getApplicationContext());
		SQLiteDatabase db = dbh.getReadableDatabase();
		db.query("tariffs", null, null, null, null, null, "NAME", "1");
		return c.getCount()>0;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(getString(R.string.NewTariff)).setIcon(android.R.drawable.ic_menu_add).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						try {
							if (isTariffsCountEnough())
								showNeedByProVersion();
							else {
								Intent intent = new Intent(TariffsListActivity.this.getBaseContext(), TariffEditActivity.class);
								intent.putExtra("TariffId", -1);
								startActivity(intent);
							}
						} catch (Exception e) {
							Log.e(TariffsListActivity.this,e);
						}
						return true;
					}
				});
	    return true;
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			Intent intent = new Intent(this.getBaseContext(), TariffEditActivity.class);
			// For a cursor-backed list, id is the row's _id column, which the editor uses to load
			// that tariff.
			intent.putExtra("TariffId", id);
			startActivity(intent);
		} catch (Exception ex) {
			Log.e(this, ex);
		}
	}
		 
}
