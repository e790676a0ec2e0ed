/*
 * Adapts a list of Person entries to the user menu popup. Each new row inflates user_popup_row
 * once and caches its icon and title views in a ViewHolder stored as the view's tag. A recycled
 * row only has those views refilled from the Person at its position.
 */
package com.tallanor.starlink.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallanor.starlink.R;
import com.tallanor.starlink.models.Person;

import java.util.ArrayList;

/**
 * Rows of the user menu popup: an icon and a title each, in list order.
 */
public class ListPopupWindowAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list is kept as given, so changes to it appear after notifyDataSetChanged.
     */
    private ArrayList<Person> items;

    public ListPopupWindowAdapter(Context context, ArrayList<Person> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Person getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Entries have no ids of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the list adds the row itself; parent only supplies
            // layout params.
            convertView = inflater.inflate(R.layout.user_popup_row, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.userPopupIcon);
            holder.title = (TextView) convertView.findViewById(R.id.userPopupTitle);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so the findViewById lookups are skipped.
            holder = (ViewHolder) convertView.getTag();
        }

        Person person = getItem(position);
        holder.icon.setImageResource(person.getIconResId());
        holder.title.setText(person.getTitle());
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
    }

}
