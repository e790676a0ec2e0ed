/*
 * Backs the search history list. getView inflates search_history_row only when no recycled row is
 * passed in, then sets the row's text from the SearchData at that position.
 */
package com.tallanor.starlink.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallanor.starlink.R;
import com.tallanor.starlink.models.SearchData;

import java.util.List;

/**
 * The search history list: one row per stored search, showing its text, in the stored order.
 */
public class SearchDataAdpater extends BaseAdapter {

    private LayoutInflater inflater;
    private List<SearchData> searchList;

    public SearchDataAdpater(Context context, List<SearchData> searchList) {
        this.inflater = LayoutInflater.from(context);
        this.searchList = searchList;
    }

    @Override
    public int getCount() {
        return searchList.size();
    }

    @Override
    public SearchData getItem(int position) {
        return searchList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each record's own id is returned, so click listeners receive the stored search's id
        // rather than its position.
        return searchList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false so the list attaches the row itself.
            convertView = inflater.inflate(R.layout.search_history_row, parent, false);
        }
        // No holder is cached, so the text view is looked up again on every bind, including for
        // recycled rows.
        TextView name = (TextView) convertView.findViewById(R.id.searchRowName);
        name.setText(getItem(position).getName());
        return convertView;
    }

}
