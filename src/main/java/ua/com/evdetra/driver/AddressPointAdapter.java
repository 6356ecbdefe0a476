/*
 * Backs a list view of route points by keeping four parallel lists (address, latitude string,
 * longitude string, point number) that addItem always appends to together, so one index names the
 * same point in each. getView shows only the address, and every row uses the text size read from
 * preferences once in the constructor.
 */
package ua.com.evdetra.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AddressPointAdapter extends BaseAdapter {
	Context context;
	LayoutInflater lInflater;
	private int font = 17;
	private ArrayList<String> item = new ArrayList<>();
	private ArrayList<String> latitude = new ArrayList<>();
	private ArrayList<String> longitude = new ArrayList<>();
	private ArrayList<Integer> order_point = new ArrayList<>();

	public AddressPointAdapter(Context context) {
		this.context = context;

		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		String strFont = preferences.getString("pref_size", "24");
		// With the default "24" the row text size is 29; a value that is not a whole number makes
		// parseInt throw, so the constructor fails.
		font = Integer.parseInt(strFont) + 5;
	}

	public void addItem(String address, String s_latitude, String s_longitude,
			int point) {
		// Upper-casing happens at insertion, so getView shows the stored text unchanged.
		item.add(address.toUpperCase());
		latitude.add(s_latitude);
		longitude.add(s_longitude);
		order_point.add(point);
		this.notifyDataSetChanged();
	}

	/**
	 * pos must be below getCount(), or the list throws IndexOutOfBoundsException; the same applies
	 * to getLongitude.
	 */
	public String getLatitude(int pos) {
		return latitude.get(pos);
	}

	public String getLongitude(int pos) {
		return longitude.get(pos);
	}

	@Override
	public int getCount() {
		return item.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A row is inflated only when no recycled view is given; a recycled row gets its text
			// and size overwritten below.
			view = lInflater.inflate(R.layout.order_point_item, null);
		}
		TextView tv1 = (TextView) view.findViewById(R.id.text_item);

		tv1.setText(item.get(pos));

		tv1.setTextSize(font);
		return view;
	}
}
