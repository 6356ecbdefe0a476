/*
 * Renders each closed-order row of the cursor from OrdersActivity into the `orderitem` layout. All
 * the work is done in getView instead of newView/bindView. Column indexes are looked up when a
 * fresh row is inflated and cached in fields that recycled rows reuse. Money columns in hundredths
 * are divided by 100, length by 1000 and lowSpeedTime by 60 for display.
 */
package ua.com.evdetra.driver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;

import ua.com.evdetra.driver.common.AppPrefs;

public class OrdersAdapter extends CursorAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private static final String TAG = "DebugLog";



	public OrdersAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		final String moneyFmt = AppPrefs.getMoneyFormat();
		final String currencyShort = context.getString(R.string.CurrencyShort);
		secondLineFormat = "%s \\ " + moneyFmt + currencyShort + " ("
				+ moneyFmt + currencyShort + ")";
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// getView is overridden and does its own inflation and binding, so this and bindView are
		// not reached through it.
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	/**
	 * Holds the row's three TextViews in the view's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
        TextView txtTime;
        TextView txtPayFromDriver;
        TextView txtCost;
	}

	private String secondLineFormat = null;
	/**
	 * Each index is -1 until the first freshly inflated row looks it up.
	 */
	private int startTimeIndex = -1;
	private int stopTimeIndex = -1;
	private int costIndex = -1;
	private int fromAccIndex = -1;
	private int fDiscountDriverIndex = -1;
	private int realCostIndex = -1;
	private int clientNameIndex = -1;
	private int tariffNameIndex = -1;
	private int lengthIndex = -1;
	private int lowSpeedTimeIndex = -1;

	private int payFromDriverIndex = -1;
	private int payFromRegionIndex = -1;
	private int fratioIndex = -1;
	private int fratioCostIndex = -1;

	


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try {
			// CursorAdapter.getItem moves the shared cursor to `position` and returns it.
			final SQLiteCursor cursor = (SQLiteCursor) getItem(position);
			ViewHolder holder;

			if (convertView == null) {
				// Lookups run only for new rows; all rows share one cursor's columns, so the
				// cached indexes stay valid for recycled views.
				tariffNameIndex = cursor
					.getColumnIndex("TariffName");
				startTimeIndex = cursor
						.getColumnIndex("startTime");
				stopTimeIndex = cursor
						.getColumnIndex("stopTime");
				clientNameIndex = cursor
						.getColumnIndex("address");
				fromAccIndex = cursor
						.getColumnIndex("FromAcc");
				costIndex = cursor.getColumnIndex("cost");
				realCostIndex = cursor.getColumnIndex("RealCost");
				lengthIndex = cursor.getColumnIndex("length");
				lowSpeedTimeIndex = cursor.getColumnIndex("lowSpeedTime");
				payFromDriverIndex = cursor.getColumnIndex("fpay_from_driver");
				fDiscountDriverIndex=cursor.getColumnIndex("fdiscount_driver");
				payFromRegionIndex = cursor.getColumnIndex("fpay_region_driver");
				fratioIndex=cursor.getColumnIndex("FRatio");
				fratioCostIndex=cursor.getColumnIndex("FRatioCost");

				
				view = mInflater.inflate(R.layout.orderitem, parent, false);
				holder = new ViewHolder();
	            holder.txtTime =(TextView) view.findViewById(R.id.txtTime);
	            holder.txtPayFromDriver=(TextView) view.findViewById(R.id.txtPayFromDriver);
	            holder.txtCost = (TextView) view.findViewById(R.id.txtCost);
	            view.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			
			String tariffName = cursor.getString(tariffNameIndex);
			String clientName = cursor.getString(clientNameIndex);
			float Cost = cursor.getFloat(costIndex);
			float fRatioCost = cursor.getFloat(fratioCostIndex);
			// Bonus, driver discount and region payment fall back to 0 when the stored value is
			// zero or negative.
			float fromAccBonus=0;
			if(cursor.getFloat(fromAccIndex)>0)
				fromAccBonus=cursor.getFloat(fromAccIndex);
			
			float discountDriver=0;
			if(cursor.getFloat(fDiscountDriverIndex)>0)
				discountDriver=cursor.getFloat(fDiscountDriverIndex);
			
			float payFromRegion=0;
			if(cursor.getFloat(payFromRegionIndex)>0)
				payFromRegion=cursor.getFloat(payFromRegionIndex);

			float RealCost = cursor.getFloat(realCostIndex);
			float length = cursor.getFloat(lengthIndex);
			float lowSpeedTime = cursor.getFloat(lowSpeedTimeIndex);

			float summCommission = 0;
			
			String str_commis =mContext.getString(R.string.str_summ_commis);
			// Default text with a zero commission, "-0.0 грн.", which is replaced when
			// fpay_from_driver is non-null (12.5 shows "12.5 грн.").
			String summComm = str_commis + " -" + summCommission + " грн.";
			String str_commis2 ="";
			try {
				if (cursor.getString(payFromDriverIndex) != null) {
					str_commis =mContext.getString(R.string.str_summ_commis);
					summComm = str_commis + " " + cursor.getFloat(payFromDriverIndex) + " грн.";
				}
				// FRatio below 1 uses the str_fdiscount_driver_2 label and above 1 uses
				// str_fratio_; exactly 1 leaves `str_commis2` empty. For example 0 takes the first
				// label and 15 the second.
				if (cursor.getString(fratioIndex)!=null && !(cursor.getInt(fratioIndex)>=1)){
					str_commis2 =mContext.getString(R.string.str_fdiscount_driver_2)+" "+cursor.getInt(fratioIndex)+" %) "+String.format("%.2fгрн. / ", fRatioCost);
				}
				if (cursor.getString(fratioIndex) !=null && (cursor.getInt(fratioIndex)>1)){
					str_commis2 =mContext.getString(R.string.str_fratio_)+" "+cursor.getInt(fratioIndex)+" %) "+String.format("%.2fгрн. / ", fRatioCost);
				}

			
		   } catch (Exception e) {
		        // A failure while building the commission parts only logs, so the row keeps the
		        // default texts.
		        LogCat.v(e.toString());
		    }
			// 5400 gives "5.40км. / "; a lowSpeedTime of 90 gives "2мин. / " (1.5 rounded half
			// up).
			String length_str = String.format("%.2f", length / 1000f) + "км. / ";
			String time_str = String.format("%.0f", lowSpeedTime / 60f) + "мин. / ";

			String startTime = cursor.getString(startTimeIndex);
			// A null start shows an empty start time; stopTime is parsed unconditionally, which
			// the query's "stopTime NOT NULL" filter covers.
			Date timeStart = startTime != null ? AppPrefs.getDateTimeFormat().parse(startTime) : null;
			Date timeStop = AppPrefs.getDateTimeFormat().parse(cursor.getString(stopTimeIndex));

			holder.txtTime.setText((timeStart != null ? AppPrefs.getDateTimeString(timeStart) : "")
							+ "-" + AppPrefs.getTimeString(timeStop) + "\n"
							+ clientName);
			holder.txtPayFromDriver.setText(summComm);
			// Bonus, driver discount and total are divided by 100, and the region payment is
			// printed as stored. The bonus gets a leading minus: FromAcc 2500 shows "-25.00".
			holder.txtCost.setText(	tariffName
							+ " / "
							+ length_str
							+ time_str
							+ str_commis2
							+ mContext.getString(R.string.str_za_bonus)
							+ " "
							+ String.format("-%.2f", fromAccBonus / 100f)
							+ "грн."
							+ " / "
							+ mContext.getString(R.string.str_add_pay)
							+ " "
							+ String.format("%.2f", discountDriver / 100f)
							+ "грн."
							+ " / "
							+ mContext.getString(R.string.str_region_).toLowerCase()
							+ " "
							+ String.format("%.2f", payFromRegion)
							+ "грн."
							+ " / "
							+ mContext.getString(R.string.str_itogo)
							+ " "
							+ String.format("%.2f", RealCost / 100f)
							+ "грн.");
		} catch (Exception e) {
			// the row is returned as far as it could be filled
		}
		return view;
	}

		
}
