/*
 * Supplies a list view with one row per store map, showing that map's StoreName and DisplayID
 * values as the row's text. The session data's selected store decides which rows are drawn as
 * selected, so the list highlights the current store. The adapter keeps the list it was given and
 * reads from it directly, without copying it.
 */
package com.norbelor.second.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbelor.second.R;
import com.norbelor.second.utils.DataSingleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MenuAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<LinkedHashMap<String, String>> data;
    private DataSingleton dataSingleton;

    public MenuAdapter(Context context, ArrayList<LinkedHashMap<String, String>> d) {
        data = d;
        this.context = context;
        // Looked up once here; getView compares each row's store name against this object's
        // selected store.
        dataSingleton = DataSingleton.getSessionData(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public LinkedHashMap<String, String> getItem(int arg0) {
        return data.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The row position is also its id, so ids shift if the list changes order.
        return arg0;
    }

    @Override
    public View getView(int listPos, View arg1, ViewGroup root) {
        LinkedHashMap<String, String>sData = getItem(listPos);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.custom_row, null);
        TextView nameTV = (TextView) rowView.findViewById(R.id.nameTV);
        rowView.setTag(nameTV);
        // Selection is cleared first and set only on a match, so each row whose StoreName equals
        // the selected store is highlighted. The comparison is case-sensitive.
        nameTV.setSelected(false);
        // The text is the store name and the display id joined by a space: a StoreName of North
        // with DisplayID 12 shows as North 12.
        nameTV.setText(String.format("%s %s", sData.get("StoreName"), sData.get("DisplayID")));
        if (sData.get("StoreName").equals(dataSingleton.getSelectedStore())) {
            nameTV.setSelected(true);
        }
        return rowView;
    }
}
