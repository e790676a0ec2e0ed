package com.tallanor.starlink.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.tallanor.starlink.models.CustomSpinnerData;

import java.util.ArrayList;

/**
 * Spinner adapter over the caller's own list: rows added to that list show after
 * notifyDataSetChanged. Each row shows its text.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<CustomSpinnerData> {

    /**
     * The same list object the ArrayAdapter shows, so an index found here is the spinner position
     * of that row.
     */
    private ArrayList<CustomSpinnerData> items;

    public CustomSpinnerAdapter(Context context, int resource, ArrayList<CustomSpinnerData> items) {
        super(context, resource, items);
        this.items = items;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * @return the index of the first row with this value, or -1 when no row has it
     */
    public int getIndexByValue(String value) {
        // A row whose value is null never matches, so a null argument always gives -1.
        for (int i = 0; i < items.size(); i++) {
            String itemValue = items.get(i).getValue();
            if (itemValue != null && itemValue.equals(value)) {
                return i;
            }
        }
        return -1;
    }

}
