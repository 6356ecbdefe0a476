/*
 * Screen for picking extra charges for the shared static Order. Each resume rebuilds two lists:
 * the charge catalogue from the 'charges' table and the order's current charges. A catalogue row's
 * add button copies it into the order list. Each pause reads the order list back into a new
 * Charges that replaces the order's charges, so the on-screen order list is the source of truth.
 * Order must be assigned before the activity resumes.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ua.com.evdetra.driver.common.ExtFloat;
import ua.com.evdetra.driver.common.Log;
import ua.com.evdetra.driver.tariffs.Charge;
import ua.com.evdetra.driver.tariffs.Charges;

public class OrderChargesActivity extends Activity {
	/**
	 * Assigned from outside; onResume and onPause dereference it, so it must be non-null while
	 * this screen is shown.
	 */
	protected static Order Order;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_charges);
	}

	private void loadOrderCharges(){
		for (Charge charge : Order.getCharges()) {
			addOrderCharge(charge.getId(), charge.getTitle(), charge.getPrice());
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		((LinearLayout) findViewById(R.id.llCharges)).removeAllViews();
		((LinearLayout) findViewById(R.id.llOrderCharges)).removeAllViews();
		loadCharges();
		loadOrderCharges();
	}

	@Override
	public void onPause(){
		// Reads each order row's id from its tag, with title and price from its text fields. Rows
		// with an empty title are dropped, and the price goes through ExtFloat.TryParse with
		// fallback 0.
		LinearLayout llCharges = (LinearLayout) findViewById(R.id.llOrderCharges);
		int chargesCount = llCharges.getChildCount();

		Charge charge;
		Charges charges = new Charges();

		for (int i = 0; i < chargesCount; i++) {
			View v = llCharges.getChildAt(i); //Charge

			// The tag is the long id boxed by setTag in addOrderCharge, turned back into text and
			// parsed.
			long id = Long.parseLong(v.getTag().toString());
			TextView txtName = (TextView)v.findViewById(R.id.txtChargeTitle);
			TextView txtValue  = (TextView)v.findViewById(R.id.txtChargePrice);

			String title = txtName.getText().toString();
			if(!TextUtils.isEmpty(title)){
				charge = new Charge();
				charge.setId(id);
				charge.setTitle(title);
				charge.setPrice(ExtFloat.TryParse(txtValue.getText().toString(), 0));

				charges.add(charge);
			}
		}

		// Replaces the order's whole charge list, so rows removed on screen disappear from the
		// order.
		Order.setCharges(charges);

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Opens ChargeActivity to edit the catalogue; when this screen resumes, both lists are
		// rebuilt from the table.
		menu.
		add(getString(R.string.Charges)).setIcon(android.R.drawable.ic_menu_preferences)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try{
					Intent intent = new Intent(getBaseContext(), ChargeActivity.class);
					startActivity(intent);
				}catch(Exception e){
					Log.e(OrderChargesActivity.this,e);
				}
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	private void loadCharges() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

			cursor = db.query("charges", null, null, null, null, null, null);

			// An empty table only shows a hint; the loop below then adds no rows.
			if(cursor.getCount() == 0){
				Toast.makeText(this, this.getString(R.string.NeedCreateChargesFromMainMenu), Toast.LENGTH_LONG).show();
			}

			while(cursor.moveToNext()){
				addCharge(
						cursor.getLong(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getFloat(cursor.getColumnIndex("value"))
				);
			}

		} catch (Exception e) {
			Log.e(this, e);
		}finally{
			if(db != null && cursor != null)
				cursor.close();
		}
	}

	/**
	 * Builds a catalogue row with only the add button visible. Add copies the row's current,
	 * possibly edited, name and price into the order list. Pressing it again adds another copy.
	 */
	private void addCharge(final long id, String aName, float aValue){
		try {

			final View charge = LayoutInflater.from(this).inflate(R.layout.charge, null);
			charge.setTag(id);

			final ImageButton btnApplyCharge = (ImageButton)charge.findViewById(R.id.btnApplyCharge);
			final ImageButton btnRemoveCharge = (ImageButton)charge.findViewById(R.id.btnDeleteCharge);
			final ImageButton btnAddCharge = (ImageButton)charge.findViewById(R.id.btnAddCharge);

			final TextView txtName = (TextView)charge.findViewById(R.id.txtChargeTitle);

			// Flags an empty name when the field loses focus, but does not block leaving it.
			txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						if(TextUtils.isEmpty(txtName.getText())){
							txtName.setError(OrderChargesActivity.this.getString(R.string.FieldCantBeEmpty));
						}
					}
				}
			});

			final TextView txtValue  = (TextView)charge.findViewById(R.id.txtChargePrice);

			txtName.setText(aName);
			txtValue.setText(Float.toString(aValue));

			btnApplyCharge.setVisibility(View.GONE);
			btnRemoveCharge.setVisibility(View.GONE);
			btnAddCharge.setVisibility(View.VISIBLE);
			btnAddCharge.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					addOrderCharge(id, txtName.getText().toString(), ExtFloat.TryParse(txtValue.getText().toString(), 0));
				}
			});

			// Takes the row off the screen only; the charges table is not changed.
			btnRemoveCharge.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					((LinearLayout) findViewById(R.id.llCharges)).removeView(charge);

					btnApplyCharge.setVisibility(View.GONE);
					btnRemoveCharge.setVisibility(View.VISIBLE);
				}
			});

			((LinearLayout) findViewById(R.id.llCharges)).addView(charge);
		} catch (Exception e) {
			Log.e(this, e);
		}
	}

	/**
	 * Builds an order row with only the remove button visible; removing it takes the row out of
	 * llOrderCharges, so the next onPause drops that charge from the order.
	 */
	private void addOrderCharge(final long id, String aName, float aValue){
		try {

			final View charge = LayoutInflater.from(this).inflate(R.layout.charge, null);
			charge.setTag(id);

			final ImageButton btnApplyCharge = (ImageButton)charge.findViewById(R.id.btnApplyCharge);
			final ImageButton btnRemoveCharge = (ImageButton)charge.findViewById(R.id.btnDeleteCharge);
			final ImageButton btnAddCharge = (ImageButton)charge.findViewById(R.id.btnAddCharge);

			final TextView txtName = (TextView)charge.findViewById(R.id.txtChargeTitle);

			txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						if(TextUtils.isEmpty(txtName.getText())){
							txtName.setError(OrderChargesActivity.this.getString(R.string.FieldCantBeEmpty));
						}
					}
				}
			});

			final TextView txtValue  = (TextView)charge.findViewById(R.id.txtChargePrice);

			txtName.setText(aName);
			// Float.toString shows 15 as "15.0", which onPause parses back to 15.
			txtValue.setText(Float.toString(aValue));

			btnApplyCharge.setVisibility(View.GONE);
			btnRemoveCharge.setVisibility(View.VISIBLE);
			btnAddCharge.setVisibility(View.GONE);

			btnRemoveCharge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((LinearLayout) findViewById(R.id.llOrderCharges)).removeView(charge);

					btnApplyCharge.setVisibility(View.GONE);
					btnRemoveCharge.setVisibility(View.VISIBLE);
				}
			});

			((LinearLayout) findViewById(R.id.llOrderCharges)).addView(charge);
		} catch (Exception e) {
			Log.e(this, e);
		}
	}
}
