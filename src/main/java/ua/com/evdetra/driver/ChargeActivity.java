/*
 * Edits a list of charges (title and value) kept in the SQLite table "charges". onCreate shows the
 * saved rows, then one blank row for a new entry. Each row is a view in llCharges whose tag holds
 * its database id, or -1 if unsaved. onPause rewrites the whole table from the rows on screen, so
 * adding, applying and deleting touch only the layout until then.
 */
package ua.com.evdetra.driver;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.com.evdetra.driver.common.Log;

public class ChargeActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charges);
        loadCharges();
		addCharge();			
    }
	@Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps edits when the user leaves the screen.
        saveToDb();
    }
	private void saveToDb() {
		SQLiteDatabase db = null;
		try {
			db = DbHelper.getInstance(getApplicationContext())
					.getReadableDatabase();
			// The delete and inserts form one transaction: if any insert throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back, so the old rows
			// remain.
			db.beginTransaction();
			// The table is cleared and fully rewritten, which is how rows removed from the layout
			// disappear from storage.
			db.delete("charges", null, null);
			LinearLayout linearCharges = (LinearLayout) findViewById(R.id.llCharges);
			int linearChargesItem = linearCharges.getChildCount();
			for(int i=0;i<linearChargesItem;i++){
				View charge=linearCharges.getChildAt(i);
				// The tag is the id set in addCharge; -1 means the database assigns a new _ID on
				// insert.
				long id = Long.parseLong(charge.getTag().toString());
				TextView txtChargeTitel=(TextView)charge.findViewById(R.id.txtChargeTitle);
				TextView txtChargeSumm=(TextView)charge.findViewById(R.id.txtChargePrice);
				String title = txtChargeTitel.getText().toString();
				// Rows with a blank title, such as the trailing empty row, are not stored.
				if(!TextUtils.isEmpty(title))
				{
					ContentValues values = new ContentValues();
					if(id != -1)
						values.put(BaseColumns._ID,Long.toString(id));
					values.put("title",txtChargeTitel.getText().toString());
					// The value is stored as the field's text, for example "12.5".
					values.put("value",txtChargeSumm.getText().toString());
					db.insertOrThrow("charges", null, values);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(this,e);
		} finally {
			if(db!=null)db.endTransaction();
		}
	}
    private void loadCharges() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = DbHelper.getInstance(getApplicationContext())
				.getReadableDatabase();

			cursor = db.query("charges", null, null, null, null, null, null);

			while (cursor.moveToNext()) {
				// Saved rows are shown with a delete button; a stored "12.5" is read as the float
				// 12.5 and shown as "12.5".
				addCharge(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getFloat(cursor.getColumnIndex("value")), false);
			}
		} catch (Exception e) {
			Log.e(this,e);
		} finally {
			if (db != null && cursor != null)
				cursor.close();
		}
	}
    private void addCharge() {
		// A blank unsaved row: id -1, empty title, price shown as "0.0".
		addCharge(-1,"",0,true);
	}
    private void addCharge(long id,String title,float summ,boolean newExtraCharge) {
		try {
			final View row = LayoutInflater.from(this).inflate(
					R.layout.charge, null);
			row.setTag(id);
			final ImageButton btnApplyCharge=(ImageButton)row.findViewById(R.id.btnApplyCharge);
			final ImageButton btnDeleteCharge=(ImageButton)row.findViewById(R.id.btnDeleteCharge);
			final TextView txtTitle=(TextView)row.findViewById(R.id.txtChargeTitle);
			// Marks the title with an error when it loses focus while empty.
			txtTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus&&TextUtils.isEmpty(txtTitle.getText()))
						txtTitle.setError(getString(R.string.FieldCantBeEmpty));
				}
			});
			final TextView txtPrice=(TextView)row.findViewById(R.id.txtChargePrice);
			txtTitle.setText(title);
			txtPrice.setText(Float.toString(summ));
			// New rows offer apply; saved ones offer delete.
			if(newExtraCharge){
				btnApplyCharge.setVisibility(View.VISIBLE);
				btnDeleteCharge.setVisibility(View.GONE);
			} else {
				btnApplyCharge.setVisibility(View.GONE);
				btnDeleteCharge.setVisibility(View.VISIBLE);
			}
			btnApplyCharge.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					btnApplyCharge.setVisibility(View.GONE);
					btnDeleteCharge.setVisibility(View.VISIBLE);
					// Applying only swaps the buttons and adds another blank row; nothing is
					// written until onPause.
					addCharge();
				}
			});
			btnDeleteCharge.setOnClickListener(new OnClickListener() {
				// Removing the row from the layout is enough to drop it from the table on the next
				// save.
				public void onClick(View v) {
					((LinearLayout)findViewById(R.id.llCharges)).removeView(row);
					btnApplyCharge.setVisibility(View.GONE);
					btnDeleteCharge.setVisibility(View.VISIBLE);
				}
			});
			((LinearLayout)findViewById(R.id.llCharges)).addView(row);
		} catch (Exception e) {
			// Any failure is logged and the row is not added.
			Log.e(this,e);
		}
	}
}
