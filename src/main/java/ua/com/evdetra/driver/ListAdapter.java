/*
 * Backs a list of region names held as strings and highlights those found in one selection string.
 * Each mutator changes the backing list or the selection text and then calls notifyDataSetChanged,
 * so the attached list redraws. getView reuses recycled rows and works out the highlight again on
 * every bind.
 */
package ua.com.evdetra.driver;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ua.com.evdetra.driver.common.AppPrefs;

public class ListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater lInflater;

    /**
     * Row labels in display order; the positions given to getView, getItemData and deleteItem
     * index into this list.
     */
    private ArrayList<String> item = new ArrayList<String>();
    private ArrayList<Boolean> checked = new ArrayList<Boolean>();

    /**
     * Selection text searched by substring, so every row whose label occurs anywhere in it is
     * highlighted.
     */
    private String regions_list;

    public ListAdapter(Context context, String regions_list1) {
        regions_list = regions_list1;
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final String data)
    {
        item.add(data);
        notifyDataSetChanged();
    }

    /**
     * Replaces the selection text and makes rows bind again, so the highlighting follows the new
     * value.
     */
    public void check(String regions_list1)
    {
        regions_list = regions_list1;
        notifyDataSetChanged();
    }

    public int getCount()
    {
        return item.size();
    }

    public void deleteAllItem() {
        item.clear();
        notifyDataSetChanged();
    }

    public void deleteItem(int index)
    {
        // Like ArrayList.remove, throws IndexOutOfBoundsException for an index outside
        // 0..getCount()-1.
        item.remove(index);
        notifyDataSetChanged();
    }

    public String getItemData(int intIndex)
    {
        return item.get(intIndex);
    }

    // пункт списка
    @Override
    public Object getItem(int position) {
        return null;
    }

    // id пункта списка
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an earlier item is deleted.
        return position;
    }

    // пункт списка
    public View getView(int position, View convertView, ViewGroup parent) {

        // используем созданные, но не используемые view
        View view = convertView;

        // если View не используется
        if (view == null) {
            view = lInflater.inflate(R.layout.regions_listview_item, null);
        };

        TextView lv_szs = (TextView) view.findViewById(R.id.text_item);
        lv_szs.setText(item.get(position));
        lv_szs.setTextSize(AppPrefs.DIALOG_TEXT_SIZE);
        // Width is read from the parent on each bind so the row fills the list's current width.
        lv_szs.setWidth(parent.getWidth());

        // выбранные регионы подсвечиваются
        if (regions_list.toString().indexOf(getItemData(position)) != -1)
        {
            lv_szs.setBackgroundColor(Color.rgb(116, 243, 109));
            lv_szs.setTextColor(Color.rgb(0, 0, 0));
        }
        else
        {
            lv_szs.setBackgroundColor(Color.rgb(60, 60, 60));
            lv_szs.setTextColor(Color.rgb(160, 160, 160));
        }


        return view;
    }
}
