package com.tallanor.starlink.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tallanor.starlink.models.SearchData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores the search history as one JSON array under FAVORITES in the SEARCH_CONTENTS preferences
 * file.
 */
public class SharedPreferenceSearch {

    public static final String PREFS_NAME = "SEARCH_CONTENTS";
    public static final String FAVORITES = "Product_Favorite";

    public SharedPreferenceSearch() {
        super();
    }

    // This four methods are used for maintaining favorites.
    public void saveFavorites(Context context, List<SearchData> searchList) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        editor = settings.edit();

        Gson gson = new Gson();
        // The whole list is rewritten each time, so the stored value always matches the list
        // passed in.
        String jsonFavorites = gson.toJson(searchList);

        editor.putString(FAVORITES, jsonFavorites);

        // commit() writes synchronously, so a getSearchData call right after sees the new list.
        editor.commit();
    }

    /**
     * Moves the search to the end of the history: earlier entries with the same name are dropped,
     * then the search is appended.
     */
    public void addToSearch(Context context, SearchData search) {
        List<SearchData> favorites = getSearchData(context);
        ArrayList<SearchData> rem = new ArrayList<>();
        try {

            // Throws if nothing is stored yet, since getSearchData then returns null; the catch
            // below lets that case fall through to a new list.
            for (SearchData s_data : favorites) {
                // A blank name never removes older entries, so blank searches can repeat in the
                // history.
                if (s_data.getName().equals(search.getName()) && !search.getName().trim().isEmpty()) {
                    rem.add(s_data);
                }
            }

            // Removal happens in a second loop because removing while iterating favorites would
            // throw ConcurrentModificationException.
            for (SearchData s_data : rem) {
                favorites.remove(s_data);
            }
            saveFavorites(context, favorites);
            favorites = getSearchData(context);
        } catch (Exception e) {

        }
        if (favorites == null)
            favorites = new ArrayList<SearchData>();
        favorites.add(search);
        saveFavorites(context, favorites);

    }

    public void removeFromSearch(Context context, SearchData search) {
        ArrayList<SearchData> favorites = getSearchData(context);
        if (favorites != null) {
            favorites.remove(search);
            saveFavorites(context, favorites);
        }
    }

    /**
     * Returns null, not an empty list, when nothing has been saved yet.
     */
    public ArrayList<SearchData> getSearchData(Context context) {
        SharedPreferences settings;
        List<SearchData> favorites = null;

        settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (settings.contains(FAVORITES)) {
            String jsonFavorites = settings.getString(FAVORITES, null);
            Gson gson = new Gson();
            SearchData[] favoriteItems = gson.fromJson(jsonFavorites,
                    SearchData[].class);

            favorites = Arrays.asList(favoriteItems);
            // Copied into an ArrayList because the list from Arrays.asList is fixed size and
            // cannot be added to or removed from.
            favorites = new ArrayList<SearchData>(favorites);
        }

        return (ArrayList<SearchData>) favorites;
    }


}
