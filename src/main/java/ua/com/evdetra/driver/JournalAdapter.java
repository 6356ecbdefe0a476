/*
 * Turns journal cursor rows into list items by overriding getView directly, so newView and
 * bindView are never used. Each row shows the entry time and its content text, coloured and
 * prefixed according to words the content contains. Views are recycled through a ViewHolder tag,
 * and column indexes are cached in fields when a row is inflated.
 */
package ua.com.evdetra.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ua.com.evdetra.driver.common.AppPrefs;
import ua.com.evdetra.driver.common.Log;

public class JournalAdapter extends CursorAdapter {
    private static final String TAG = "TaxiLog";
    private LayoutInflater mInflater;
    private String secondLineFormat = null;
    private Context mContext;
    private int timeIndex = -1;
    private int contentIndex = -1;
    /**
     * Starts at 20 and is replaced by the pref_size preference, whose own default is "24"; if the
     * stored value is not an integer, 20 stays.
     */
    private int contentTextSize = 20;

    public JournalAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        String moneyFormat = AppPrefs.getMoneyFormat();
        String cS = mContext.getString(R.string.CurrencyShort);
        secondLineFormat = "%s \\ " + moneyFormat + cS + " (" + moneyFormat + cS + ")";
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            contentTextSize = Integer.parseInt(settings.getString("pref_size", "24"));
        } catch (Exception e) {
            LogCat.v(e.toString());

        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // getItem on a CursorAdapter moves the shared cursor to this position and returns it,
            // so the reads below refer to this row.
            SQLiteCursor cursor = (SQLiteCursor) this.getItem(position);
            ViewHolder holder;

            if (convertView == null) {
                // Indexes are looked up only when a row is inflated, which happens before any view
                // can be recycled; this adapter is built for one cursor, so they stay valid for
                // later rows.
                timeIndex = cursor.getColumnIndex("time");
                contentIndex = cursor.getColumnIndex("content");
                convertView = mInflater.inflate(R.layout.orderitem, parent, false);
                holder = new ViewHolder();
                holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
                TextView txtPayFromDriver = (TextView) convertView.findViewById(R.id.txtPayFromDriver);
                // Hidden once at inflation; nothing else shows it, so recycled rows keep it
                // hidden.
                txtPayFromDriver.setVisibility(View.GONE);
                holder.txtCost = (TextView) convertView.findViewById(R.id.txtCost);
                holder.txtCost.setTextSize((float) contentTextSize);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Parsed with the app's configured format first; if this parse fails, the outer catch
            // logs it and the view is returned as it stands.
            Date time = AppPrefs.getDateTimeFormat().parse(cursor.getString(timeIndex));
            String content = cursor.getString(contentIndex);
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                // Parses and reformats with the same pattern; if the stored text does not fit
                // "yyyy.MM.dd HH:mm:ss", the catch shows the app-format time instead.
                Date date = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(cursor.getString(timeIndex));
                String formattedDate = formatter.format(date);
                holder.txtTime.setText(formattedDate);
            } catch (Exception e) {
                LogCat.v(e.toString());
                holder.txtTime.setText(AppPrefs.getDateTimeString(time));
            }
            // Colour the row by entry type: balance, top-up or charge
            if (content.indexOf("текущий баланс") != -1) {
                // The balance check comes first, so a balance row that also contains a top-up or
                // charge word stays black.
                holder.txtTime.setBackgroundColor(Color.BLACK);
                holder.txtCost.setBackgroundColor(Color.BLACK);
                holder.txtCost.setText(content);
            } else {
                if (content.indexOf("пополнение") != -1) {
                    // Top-ups get a "(+) " prefix on green, and charges get "(-) " on red.
                    holder.txtCost.setText("(+) " + content);
                    holder.txtTime.setBackgroundResource(R.color.green_pay);
                    holder.txtCost.setBackgroundResource(R.color.green_pay);
                } else if (content.indexOf("списание") != -1) {
                    holder.txtCost.setText("(-) " + content);
                    holder.txtTime.setBackgroundResource(R.color.red_pay);
                    holder.txtCost.setBackgroundResource(R.color.red_pay);
                } else {
                    // Every branch sets both backgrounds because a recycled view would otherwise
                    // keep the previous row's colour.
                    holder.txtTime.setBackgroundColor(Color.BLACK);
                    holder.txtCost.setBackgroundColor(Color.BLACK);
                    holder.txtCost.setText(content);
                }
            }


        } catch (Exception e) {
            Log.e(mContext, e);
        }
        return convertView;
    }

    /**
     * Holds the two text views found at inflation, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView txtTime;
        TextView txtCost;
    }
}
