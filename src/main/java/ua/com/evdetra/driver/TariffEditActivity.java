/*
 * Edits one tariff in a form and either saves or deletes it. onCreate loads the tariff named by
 * the TariffId extra, or builds a new kilometer tariff when that id is not positive. init binds
 * the views and listeners, setTariff copies the tariff's fields into them, and
 * setStateByTariffType shows the field groups for the selected type; the spinner listener re-runs
 * it on each type change. The Save menu item checks the errors left on views, copies the values
 * back into the shared Tariff object with putValues and calls saveToDb. Delete removes the row by
 * Tariff.Id, and both actions close the activity on success.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import ua.com.evdetra.driver.common.DiffKmCosts;
import ua.com.evdetra.driver.common.ExtFloat;
import ua.com.evdetra.driver.common.Log;
import ua.com.evdetra.driver.tariffs.TariffBase;
import ua.com.evdetra.driver.tariffs.TariffKilometers;

public class TariffEditActivity extends Activity implements OnItemSelectedListener{
		
	/**
	 * Tariff being edited, shared by every step: setTariff reads from it, putValues writes into
	 * it, and the Save and Delete menu items persist or remove it.
	 */
	private TariffBase Tariff;
	ToggleButton tglbtnDiffKilometersCost; 
	EditText txtTariffName;
	EditText txtKilometerCost;
	EditText txtMinuteCost;
	EditText txtMaxLowSpeed;
	EditText txtLowSpeedMinutes;
	EditText txtSupply;
	EditText txtMinCost;
	EditText txtFreeKilometers;
	EditText txtFreeMinutes;
	EditText txtFreeDowntimeMinutes;
	EditText txtDowntimeCost;
	EditText txtIntermediateDowntimeCost;
	Spinner spnrTariffType;
	EditText txtDiffKilometersCost;
	/**
	 * Type names in spinner order; a spinner position indexes this array and the name is then
	 * mapped to an Enums.TariffType.
	 */
	String[] tariffTypeValues;
	LinearLayout grpCombineTariff;
	LinearLayout grpKilometersTariff;
	LinearLayout grpMinutesTariff;
	ToggleButton tglDefault;
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
	        setContentView(R.layout.tariffedit);
	        // With no extras, getExtras() returns null and the failure lands in the catch below;
	        // an id of zero or less means a new tariff.
	        long TariffId = getIntent().getExtras().getLong("TariffId");
	        if (TariffId>0)
	        	  Tariff = TariffBase.loadTariff(this, TariffId);
	          else 
	        	  Tariff = new TariffKilometers(this); 
	        // Order matters: init binds the views that setTariff fills, and setStateByTariffType
	        // reads the spinner position that setTariff has just set.
	        init();
	        setTariff();
	      	setStateByTariffType();
			} catch (Exception ex) {
				Log.e(this,ex);
	    }    
        Toast.makeText(this, getString(R.string.edit_tarif_hint), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onStart(){
		super.onStart();
    }
    
    /**
     * Parses the differentiated per-kilometer text into Tariff.DiffKmCosts, creating that object
     * on first use. On IllegalArgumentException the message is shown both as a toast and as the
     * field's error, which checkErrors later finds and which then blocks saving. Returns whether
     * the text was accepted.
     */
    private boolean checkDiffKilometersCost(){
    	try {
    		if (Tariff.DiffKmCosts == null)
    			Tariff.DiffKmCosts = new DiffKmCosts();
			Tariff.DiffKmCosts.checkDiffKilometersCost(txtDiffKilometersCost.getText().toString().trim());
			return true;
		} catch (IllegalArgumentException ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			txtDiffKilometersCost.setError(ex.getMessage());
			return false;
		}
    }

	/**
	 * Looks up every view and attaches listeners; it must run after setContentView and before
	 * setTariff, because all other methods use these fields.
	 */
	private void init (){
		spnrTariffType = (Spinner)findViewById(R.id.spnrTariffType);
		spnrTariffType.setOnItemSelectedListener(this);
		tariffTypeValues = getResources().getStringArray(R.array.TariffTypeValues);
		
		grpCombineTariff = (LinearLayout)findViewById(R.id.grpCombineTariff);
		grpKilometersTariff = (LinearLayout)findViewById(R.id.grpKilometersTariff);
		grpMinutesTariff = (LinearLayout)findViewById(R.id.grpMinutesTariff);
				
		txtTariffName = (EditText)findViewById(R.id.txtTariffName);
		txtTariffName.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				// Flags an empty name only when focus leaves the field; the error stays on the
				// view so checkErrors can refuse the save.
				if (!hasFocus && TextUtils.isEmpty(txtTariffName.getText()))
					txtTariffName.setError(getString(R.string.TariffNameCantBeEmpty));
				
			}
		});
		txtKilometerCost = (EditText)findViewById(R.id.txtKilometerCost);
		
		txtDiffKilometersCost = (EditText) findViewById(R.id.txtDiffKilometersCost);
		txtDiffKilometersCost.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Validates only on losing focus, so text that never lost focus is first parsed by
				// putValues at save time, where a bad value throws into the Save handler.
				if (!hasFocus)
					checkDiffKilometersCost();
			}
		});
				
		tglDefault = (ToggleButton)findViewById(R.id.tglDefault);
	
		tglbtnDiffKilometersCost = (ToggleButton)findViewById(R.id.tglbtnDiffKilometersCost);
		tglbtnDiffKilometersCost.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The toggle swaps which kilometer-cost field is visible: the plain cost when
				// unchecked, the differentiated text when checked.
				txtKilometerCost.setVisibility(tglbtnDiffKilometersCost.isChecked()?View.GONE:View.VISIBLE);
				txtDiffKilometersCost.setVisibility(tglbtnDiffKilometersCost.isChecked()?View.VISIBLE:View.GONE);
				
				// The explanation dialog appears only when the user switches differentiated
				// pricing on, not when switching it off.
				if (tglbtnDiffKilometersCost.isChecked()){
					AlertDialog alert = new AlertDialog.Builder(TariffEditActivity.this).create();
					alert.setTitle(getString(R.string.DifferentiatedPrice));
					alert.setMessage(getString(R.string.DifferentiatedPriceDetails));
					alert.show();
				}
			}
		});
			
		txtMinuteCost = (EditText)findViewById(R.id.txtMinuteCost);
		txtMaxLowSpeed = (EditText)findViewById(R.id.txtMaxLowSpeed);
		txtLowSpeedMinutes = (EditText)findViewById(R.id.txtLowSpeedMinutes);
		txtSupply = (EditText)findViewById(R.id.txtSupply);
		txtMinCost = (EditText)findViewById(R.id.txtMinCost);
		txtFreeKilometers = (EditText)findViewById(R.id.txtFreeKilometers);
		txtFreeMinutes = (EditText)findViewById(R.id.txtFreeMinutes);
		txtFreeDowntimeMinutes = (EditText)findViewById(R.id.txtFreeDowntimeMinutes);
		txtDowntimeCost = (EditText)findViewById(R.id.txtDowntimeCost);
		txtIntermediateDowntimeCost = (EditText)findViewById(R.id.txtIntermediateDowntimeCost);
		
		setHelps();
	}
	
	/**
	 * A long press on a field opens a dialog with that field's title and hint; each listener
	 * returns true to consume the press. txtSupply, txtMinCost and txtDiffKilometersCost get no
	 * help dialog.
	 */
	private void setHelps(){
		spnrTariffType.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.TariffType), getString(R.string.tariffTypeHint));
				return true;
			}
		});
		
		txtTariffName.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.TariffName), getString(R.string.TariffNameHint));
				return true;
			}
		});
		
		txtKilometerCost.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.KilometerCost), getString(R.string.KilometerCostHint));
				return true;
			}
		});
		
		txtMinuteCost.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.MinuteCost), getString(R.string.MinuteCostHint));
				return true;
			}
		});
		
		txtMaxLowSpeed.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.MaxLowSpeed), getString(R.string.MaxLowSpeedHint));
				return true;
			}
		});
		
		txtLowSpeedMinutes.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.LowSpeedMinutes), getString(R.string.LowSpeedMinutesHint));
				return true;
			}
		});
		
		txtFreeKilometers.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.FreeKilometers), getString(R.string.FreeKilometersHint));
				return true;
			}
		});
		
		txtFreeMinutes.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.FreeMinutes), getString(R.string.FreeMinutesHint));
				return true;
			}
		});
		
		txtFreeDowntimeMinutes.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.FreeDowntimeMinutes), getString(R.string.FreeDowntimeMinutesHint));
				return true;
			}
		});
		
		txtDowntimeCost.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.DowntimeCost), getString(R.string.DowntimeCostHint));
				return true;
			}
		});
	
		txtIntermediateDowntimeCost.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showHelp(getString(R.string.IntermediateDowntimeCost), getString(R.string.IntermediateDowntimeCostHint));
				return true;
			}
		});
		
	}
	
	/**
	 * Dialog with no buttons, so the user leaves it with the back key.
	 */
	private void showHelp(String header, String Hint){
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(header);
		alert.setMessage(Hint);
		alert.show();
	}
	
	/**
	 * The spinner position is set from the enum ordinal, while putValues and setStateByTariffType
	 * turn a position back into a type through tariffTypeValues, so that array must list the types
	 * in enum order. The two kilometer-cost fields get their visibility set here directly because
	 * setChecked does not fire the toggle's click listener.
	 */
	private void setTariff(){
		spnrTariffType.setSelection(Tariff.TariffType.ordinal());
		txtTariffName.setText(Tariff.Name);
		tglbtnDiffKilometersCost.setChecked(Tariff.IsDiffKilometerCost);
		txtKilometerCost.setVisibility(Tariff.IsDiffKilometerCost?View.GONE:View.VISIBLE);
		txtKilometerCost.setText(Float.toString(Tariff.KilometerCost));
		
		txtDiffKilometersCost.setVisibility(Tariff.IsDiffKilometerCost?View.VISIBLE:View.GONE);
		txtDiffKilometersCost.setText(Tariff.DiffKmCostsStr);

		txtMinuteCost.setText(Float.toString(Tariff.MinuteCost));
		txtMaxLowSpeed.setText(Float.toString(Tariff.MaxLowSpeed));
		txtLowSpeedMinutes.setText(Float.toString(Tariff.LowSpeedMinutes));
		txtSupply.setText(Float.toString(Tariff.Supply));
		txtMinCost.setText(Float.toString(Tariff.MinCost));
		txtFreeKilometers.setText(Float.toString(Tariff.FreeKilometers));
		txtFreeMinutes.setText(Float.toString(Tariff.FreeMinutes));
		txtFreeDowntimeMinutes.setText(Float.toString(Tariff.FreeDowntimeMinutes));
		txtDowntimeCost.setText(Float.toString(Tariff.DowntimeCost));
		txtIntermediateDowntimeCost.setText(Float.toString(Tariff.IntermediateDowntimeCost));
		tglDefault.setChecked(Tariff.IsDefault);
	}
	
	/**
	 * Reverse of setTariff: the selected type, the name, every numeric field, both toggles and the
	 * differentiated prices go back into Tariff. Numeric fields are read through TryParse.
	 */
	private void putValues(){
		Tariff.TariffType = Enums.getTariffTypeByName(tariffTypeValues[spnrTariffType.getSelectedItemPosition()]);
		Tariff.Name = txtTariffName.getText().toString();
		Tariff.KilometerCost = TryParse(txtKilometerCost);
		Tariff.MinuteCost = TryParse(txtMinuteCost);
		Tariff.MaxLowSpeed = TryParse(txtMaxLowSpeed);
		Tariff.LowSpeedMinutes = TryParse(txtLowSpeedMinutes);
		Tariff.Supply = TryParse(txtSupply);
		Tariff.MinCost = TryParse(txtMinCost);
		Tariff.FreeKilometers = TryParse(txtFreeKilometers);
		Tariff.FreeMinutes = TryParse(txtFreeMinutes);	
		Tariff.FreeDowntimeMinutes = TryParse(txtFreeDowntimeMinutes);		
		Tariff.DowntimeCost = TryParse(txtDowntimeCost);		
		Tariff.IntermediateDowntimeCost = TryParse(txtIntermediateDowntimeCost);

		// Parsed whether or not the toggle is on, and without the trim that
		// checkDiffKilometersCost applies; an IllegalArgumentException here leaves the Save
		// handler before saveToDb.
		Tariff.DiffKmCosts.checkDiffKilometersCost(txtDiffKilometersCost.getText().toString());
		
		Tariff.IsDiffKilometerCost = tglbtnDiffKilometersCost.isChecked(); 
		Tariff.IsDefault = tglDefault.isChecked();
	}
		
	/**
	 * Reads a field as a float through ExtFloat.TryParse, passing 0 as its second argument.
	 */
	private static float TryParse(final EditText txt){
		return ExtFloat.TryParse(txt.getText().toString(), 0);
	}
	/**
	 * Shows the groups for the spinner's type. Kilometers shows only the kilometer group and the
	 * differentiated toggle. Minutes shows only the minutes group. KmMnPayment shows all three
	 * groups with differentiated pricing switched off. KmPlusMinuesPayment shows kilometers and
	 * minutes without the combine group. Any other type throws IllegalArgumentException.
	 */
	private void setStateByTariffType() throws IllegalArgumentException{
		Enums.TariffType ttype = Enums.getTariffTypeByName(tariffTypeValues[spnrTariffType.getSelectedItemPosition()]);
		switch (ttype) {
		case KilometersPayment:
			grpCombineTariff.setVisibility(View.GONE);
			grpMinutesTariff.setVisibility(View.GONE);
			grpKilometersTariff.setVisibility(View.VISIBLE);
			tglbtnDiffKilometersCost.setVisibility(View.VISIBLE);
			break;
		case MinutesPayment:
			grpCombineTariff.setVisibility(View.GONE);
			grpKilometersTariff.setVisibility(View.GONE);
			grpMinutesTariff.setVisibility(View.VISIBLE);
			break;
		case KmMnPayment:
			// combined tariff does not support differentiated kilometer cost
			tglbtnDiffKilometersCost.setChecked(false);
			// setChecked does not run the toggle's click listener, so the visibilities that
			// listener would set are applied by hand.
			txtKilometerCost.setVisibility(View.VISIBLE);
			txtDiffKilometersCost.setVisibility(View.GONE);
			tglbtnDiffKilometersCost.setVisibility(View.GONE);
			

			grpMinutesTariff.setVisibility(View.VISIBLE);
			grpKilometersTariff.setVisibility(View.VISIBLE);
			grpCombineTariff.setVisibility(View.VISIBLE);
			grpCombineTariff.refreshDrawableState();
			break;
		case KmPlusMinuesPayment:
			grpCombineTariff.setVisibility(View.GONE);
			grpMinutesTariff.setVisibility(View.VISIBLE);
			grpKilometersTariff.setVisibility(View.VISIBLE);
			tglbtnDiffKilometersCost.setVisibility(View.VISIBLE);
			break;
		default:
			throw new IllegalArgumentException(getString(R.string.UnknownTariffType));
		}
	}

	/**
	 * The spinner calls this for programmatic selections too, such as the one in setTariff, so the
	 * visible groups follow every type change.
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		if (parent == spnrTariffType) {
			setStateByTariffType();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {}
	
	/**
	 * Checks only the errors already set on the name and differentiated-price fields by their
	 * focus listeners. It toasts the first field with an error and returns false.
	 */
	private boolean checkErrors(){
		if (!TextUtils.isEmpty(txtTariffName.getError())){
			Toast.makeText(this, getString(R.string.NeedFixErrorsInField) + ": '" + getString (R.string.TariffName) + "'",Toast.LENGTH_LONG).show();
			return false;
		}
		if (!TextUtils.isEmpty(txtDiffKilometersCost.getError())){
			Toast.makeText(this, getString(R.string.NeedFixErrorsInField) + ": '" + getString(R.string.DifferentiatedPrice) + "'",Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// Save: when checkErrors fails, it returns false, leaving the click unhandled.
			// Otherwise it copies the views into Tariff, writes it and closes. An exception is
			// logged and the editor stays open.
			menu.add(getString(R.string.Save)).setIcon(android.R.drawable.ic_menu_save).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						try {
							if (!checkErrors())
								return false;
							
							putValues();
							Tariff.saveToDb();
							finish();
						} catch (Exception e) {
							Log.e(TariffEditActivity.this,e);
						}
						return true;
					}
				}
			);
			menu.add(getString(R.string.Delete)).setIcon(android.R.drawable.ic_menu_delete).setOnMenuItemClickListener(
					new OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							try {
								// Deletes the row whose _ID equals Tariff.Id straight from the
								// tariffs table, with the id concatenated into the where clause
								// and no selection args, then closes the editor.
								DbHelper.getInstance(getApplicationContext()).getWritableDatabase().delete("tariffs"
										, "_ID=" + Tariff.Id, null);
								finish();
							} catch (Exception e) {
								Log.e(TariffEditActivity.this,e);
							}
							return true;
						}
					}
			);
			return true;
	}
	
}
