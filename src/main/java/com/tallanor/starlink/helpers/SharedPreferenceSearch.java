/*
 * Stores the search history as one JSON array of SearchData under a single key in a private
 * preferences file. getSearchData parses that string back into a list. addToSearch and
 * removeFromSearch each read the list, change it and write the whole list back through
 * saveSearches, so each write replaces what was stored.
 */
package com.tallanor.starlink.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tallanor.starlink.models.SearchData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreferenceSearch {

    public static final String PREFS_NAME = "SEARCH_CONTENTS";
    public static final String FAVORITES = "Product_Favorite";

    public SharedPreferenceSearch() {
        super();
    }

    // These four methods maintain the search history.
    public void saveSearches(Context context, List<SearchData> searchList) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        String jsonSearches = gson.toJson(searchList);

        editor.putString(FAVORITES, jsonSearches);

        // commit writes synchronously before returning, so a getSearchData call right after it
        // reads the new list.
        editor.commit();
    }

    /**
     * Moves the search to the end of the history: earlier entries with the same name are dropped,
     * then the search is appended.
     */
    public void addToSearch(Context context, SearchData search) {
        List<SearchData> searches = getSearchData(context);
        ArrayList<SearchData> toRemove = new ArrayList<>();
        try {

            for (SearchData s_data : searches) {
                // Entries match by name only, and a blank or whitespace-only name never removes
                // anything. For example, with history [a, b, a], adding a removes both a entries,
                // saves [b] and then gives [b, a].
                if (s_data.getName().equals(search.getName()) && !search.getName().trim().isEmpty()) {
                    toRemove.add(s_data);
                }
            }

            // Removal happens in a second loop because removing while iterating searches would
            // throw ConcurrentModificationException.
            for (SearchData s_data : toRemove) {
                searches.remove(s_data);
            }
            saveSearches(context, searches);
            searches = getSearchData(context);
        } catch (Exception e) {

        }
        // With nothing stored, getSearchData returns null, so the loop throws and the empty catch
        // swallows it; this check then starts a new list.
        if (searches == null)
            searches = new ArrayList<SearchData>();
        searches.add(search);
        saveSearches(context, searches);

    }

    public void removeFromSearch(Context context, SearchData search) {
        ArrayList<SearchData> searches = getSearchData(context);
        if (searches != null) {
            // remove drops only the first entry equal to search. With no stored history, nothing
            // is written.
            searches.remove(search);
            saveSearches(context, searches);
        }
    }

    public ArrayList<SearchData> getSearchData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        ArrayList<SearchData> searches = null;

        // When the key has never been written this returns null, not an empty list, so callers
        // must check for null.
        if (settings.contains(FAVORITES)) {
            String jsonSearches = settings.getString(FAVORITES, null);
            Gson gson = new Gson();
            SearchData[] searchItems = gson.fromJson(jsonSearches,
                    SearchData[].class);

            searches = new ArrayList<SearchData>(Arrays.asList(searchItems));
        }

        return searches;
    }


}
