/*
 * Keeps the recently viewed products, held as AlertData, in private SharedPreferences as one Gson
 * JSON array. addToRecent reads the stored list, drops any entry with the product's id, appends
 * the product and writes the whole list back. Each non-null id therefore appears at most once, and
 * the last viewed product is at the end. Readers get null until the first write.
 */
package com.tallanor.starlink.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tallanor.starlink.models.AlertData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores the recently viewed products as one JSON array under RECENT in the RECENT_CONTENTS
 * preferences file, the latest viewed last.
 */
public class SharedPreferenceRecent {

    private static final String PREFS_NAME = "RECENT_CONTENTS";
    private static final String RECENT = "Product_Recent";

    public SharedPreferenceRecent() {
        super();
    }

    /**
     * Rewrites the whole stored list with the list passed in.
     */
    private void saveRecent(Context context, List<AlertData> recentList) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        editor.putString(RECENT, gson.toJson(recentList));

        // commit() writes synchronously, so a read right after sees the new list.
        editor.commit();
    }

    /**
     * Moves the product to the end of the list: an earlier entry with the same id is dropped, then
     * the product is appended.
     */
    public void addToRecent(Context context, AlertData product) {
        ArrayList<AlertData> recent = getRecentData(context);
        if (recent == null)
            recent = new ArrayList<AlertData>();

        ArrayList<AlertData> toRemove = new ArrayList<AlertData>();
        // Stored ids [A, B, C] with product B leave [A, C, B], and a new id D gives [A, B, C, D].
        // Entries with a null id are never matched, and a product with a null id matches nothing.
        for (AlertData r_data : recent) {
            if (r_data.getId() != null && r_data.getId().equals(product.getId())) {
                toRemove.add(r_data);
            }
        }
        // Removed after the loop, since removing while iterating would throw
        // ConcurrentModificationException.
        recent.removeAll(toRemove);

        // Appended even when nothing was removed; no entry is ever dropped for length.
        recent.add(product);
        saveRecent(context, recent);
    }

    /**
     * @return the number of stored products, 0 when none were ever stored
     */
    public int countRecent(Context context) {
        ArrayList<AlertData> recent = getRecentData(context);
        if (recent == null)
            return 0;
        return recent.size();
    }

    /**
     * Returns null, not an empty list, when nothing has been saved yet.
     */
    public ArrayList<AlertData> getRecentData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        ArrayList<AlertData> recent = null;

        if (settings.contains(RECENT)) {
            String jsonRecent = settings.getString(RECENT, null);
            Gson gson = new Gson();
            // Parsed as an array type so Gson builds AlertData objects, and the JSON order, oldest
            // view first, is kept.
            AlertData[] recentItems = gson.fromJson(jsonRecent, AlertData[].class);
            if (recentItems != null) {
                // Copied into an ArrayList, since the list from Arrays.asList is fixed size.
                recent = new ArrayList<AlertData>(Arrays.asList(recentItems));
            }
        }

        return recent;
    }

}
