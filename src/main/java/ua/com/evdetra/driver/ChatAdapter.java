/*
 * Feeds a chat ListView from its own six parallel lists, one entry per message. updateAdapter
 * merges AppPrefs.chatOrder into these lists by stamp and reports whether a new incoming message
 * arrived, so the caller can play a sound. makeViewedMessage and isViewedMessage set and test the
 * read flags. getView draws each row either as a driver bubble (self "1") or as a client bubble.
 */
package ua.com.evdetra.driver;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ua.com.evdetra.driver.common.AppPrefs;

public class ChatAdapter extends BaseAdapter {		
	private int font = 17;
	
	private ArrayList<String> YID = new ArrayList<String>();
	private ArrayList<String> YDATE = new ArrayList<String>();
	private ArrayList<String> YSELF = new ArrayList<String>();
	private ArrayList<String> YTEXT = new ArrayList<String>();
	private ArrayList<String> NEW_MESSAGE = new ArrayList<String>();
	private ArrayList<String> YSTAMP = new ArrayList<String>();

	Context context;
	LayoutInflater lInflater;		

	public ChatAdapter(Context context) {
		this.context = context;
		// The preference is stored as a string; a non-numeric value makes parseInt throw here and
		// stops construction.
		String YS_FONT = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_size", "24");
		font = Integer.parseInt(YS_FONT.toString());		
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends without checking the stamp, so calling it twice with the same stamp shows the
	 * message twice; each call refreshes the list.
	 */
	public void addItem(String yid, String ydate, String yself, String ytext,
			String new_message, String ystamp) {
		YID.add(yid);
		YDATE.add(ydate);
		YSELF.add(yself);
		YTEXT.add(ytext);
		NEW_MESSAGE.add(new_message);
		YSTAMP.add(ystamp);		
		notifyDataSetChanged();
	}
	
	/**
	 * Marks every row as read with "1", so isViewedMessage returns true until updateAdapter
	 * appends a new incoming message.
	 */
	public void makeViewedMessage() {
		for (int i = 0; i < this.getCount(); ++i) { 
			NEW_MESSAGE.set(i, "1");
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns true when no row is flagged "0", which includes an empty list.
	 */
	public boolean isViewedMessage() {
		for (int i = 0; i < this.getCount(); ++i) { 
			if (NEW_MESSAGE.get(i).equals("0")) return false;
		}
		return true;
	}

	/**
	 * Skips source entries whose id is empty. If a stamp is already shown, that row is overwritten
	 * and marked read; otherwise the message is appended, and a client message ("0") starts unread
	 * and sets the returned flag. An exception stops the merge partway, but rows merged so far and
	 * the flag are kept.
	 */
	public boolean updateAdapter() {
		int index = -1;
		boolean isRingtone = false;
		
		try {			
			for (int i = 0; i < AppPrefs.chatOrder.getSize(); ++i) { 
				if (!AppPrefs.chatOrder.getYID(i).equals("")) {
					index = YSTAMP.indexOf(AppPrefs.chatOrder.getYSTAMP(i));
					if (index != -1) {
						YID.set(index, AppPrefs.chatOrder.getYID(i));
						YDATE.set(index, AppPrefs.chatOrder.getYDATE(i));
						YSELF.set(index, AppPrefs.chatOrder.getYSELF(i));
						YTEXT.set(index, AppPrefs.chatOrder.getYTEXT(i));
						NEW_MESSAGE.set(index, "1");
					} else if (YSTAMP.indexOf(AppPrefs.chatOrder.getYSTAMP(i)) == -1) {
						YID.add(AppPrefs.chatOrder.getYID(i));
						YDATE.add(AppPrefs.chatOrder.getYDATE(i));
						YSELF.add(AppPrefs.chatOrder.getYSELF(i));
						YTEXT.add(AppPrefs.chatOrder.getYTEXT(i));
						YSTAMP.add(AppPrefs.chatOrder.getYSTAMP(i));
						if (AppPrefs.chatOrder.getYSELF(i).equals("0")) {
							NEW_MESSAGE.add("0");
							isRingtone = true;
						} else {
							NEW_MESSAGE.add("1");
						}
					}
					// Runs once for each non-empty source entry, not once per merge.
					notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			LogCat.v(e.toString());
		}		
		return isRingtone;
	}

	@Override
	public int getCount() {
		return YID.size();
	}

	@Override
	public Object getItem(int position) {
		// Row data is read by position straight from the lists in getView, so no item object is
		// needed.
		return null;
	}

	public void deleteAllItem() {
		YID.clear();
		YDATE.clear();
		YSELF.clear();
		YTEXT.clear();
		NEW_MESSAGE.clear();
		YSTAMP.clear();
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it refers to a different message after deleteAllItem or a
		// reorder.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			// Recycled views are safe to reuse because every branch below resets both layouts'
			// visibility, the icon and the visible texts.
			view = lInflater.inflate(R.layout.chat_listview_item, null);
		}
		
		LinearLayout la_client = (LinearLayout) view.findViewById(R.id.la_client);
		TextView iv_client = (TextView) view.findViewById(R.id.tv_message_client);
		TextView iv_time_client = (TextView) view.findViewById(R.id.tv_time_client);
		
		LinearLayout la_driver = (LinearLayout) view.findViewById(R.id.la_driver);
		TextView iv_driver = (TextView) view.findViewById(R.id.tv_message_driver);
		TextView iv_time_driver = (TextView) view.findViewById(R.id.tv_time_driver);
		
		// Example: the row at position 3 shows the icon when row 2 has self "1" (a driver
		// message). It hides the icon when row 2 has self "0", which keeps consecutive client
		// messages grouped.
		ImageButton imageButton = (ImageButton) view.findViewById(R.id.img_chat_client);
		// the client icon is shown only on the first message of a client block
		if (position == 0 || (position > 0 && YSELF.get(position - 1).equals("1"))) {	
			imageButton.setVisibility(View.VISIBLE);
		} else {
			imageButton.setVisibility(View.INVISIBLE);
		}

		iv_client.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
		iv_driver.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);

		if (YSELF.get(position).equals("1")) {
			la_client.setVisibility(View.GONE); 
			la_driver.setVisibility(View.VISIBLE);
			iv_driver.setText(YTEXT.get(position));
			// Driver dates may be epoch numbers, which are formatted, or ready-made text, which is
			// shown unchanged.
			if (AppPrefs.isDigit(YDATE.get(position))) { 
				iv_time_driver.setText(AppPrefs.getDate(Long.parseLong(YDATE.get(position)))); 
			} else {
				iv_time_driver.setText(YDATE.get(position));
			}
		} else { 
			la_client.setVisibility(View.VISIBLE); 
			la_driver.setVisibility(View.GONE);
			iv_client.setText(YTEXT.get(position));
			// Client rows expect a numeric date, because the value goes straight to
			// Long.parseLong.
			iv_time_client.setText(AppPrefs.getDate(Long.parseLong(YDATE.get(position))));
		}
		return view;
	}
}
