/*
 * Keeps notifications as Gson-serialised AlertData in private SharedPreferences. Every change
 * reads the whole stored list, changes it in memory and writes all of it back through
 * saveNotifications. Readers get null while the key has never been written. After
 * removeAllNotification they get an empty list, since that call stores an empty array.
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
 * Stores the received notifications as one JSON array under NOTIFICATIONS in the ALERT_CONTENTS
 * preferences file, oldest first.
 */
public class SharedPreferenceAlerts {

    private static final String PREFS_NAME = "ALERT_CONTENTS";
    private static final String NOTIFICATIONS = "Notifications";

    public SharedPreferenceAlerts() {
        super();
    }

    /**
     * Rewrites the whole stored list with the list passed in.
     */
    private void saveNotifications(Context context, List<AlertData> alertList) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        // The whole list is replaced as a single string, and an empty list is stored as "[]".
        editor.putString(NOTIFICATIONS, gson.toJson(alertList));

        // commit() writes synchronously, so a count or read right after sees the new list.
        editor.commit();
    }

    /**
     * Appends a notification after the ones already stored.
     */
    public void addNotification(Context context, AlertData alert) {
        // A null result means nothing was stored yet, so the first alert starts a new list; after
        // that the list only grows until removeAllNotification.
        ArrayList<AlertData> alerts = getNotificationData(context);
        if (alerts == null)
            alerts = new ArrayList<AlertData>();
        alerts.add(alert);
        saveNotifications(context, alerts);
    }

    /**
     * Stores an empty list, so a reload right after shows no rows.
     */
    public void removeAllNotification(Context context) {
        saveNotifications(context, new ArrayList<AlertData>());
    }

    /**
     * @return the number of stored notifications, 0 when none were ever stored
     */
    public int countNotifications(Context context) {
        ArrayList<AlertData> alerts = getNotificationData(context);
        if (alerts == null)
            return 0;
        return alerts.size();
    }

    /**
     * Returns null, not an empty list, when nothing has been saved yet.
     */
    public ArrayList<AlertData> getNotificationData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        ArrayList<AlertData> alerts = null;

        // Checked first, so a key that was never written returns null instead of parsing a
        // default.
        if (settings.contains(NOTIFICATIONS)) {
            String jsonAlerts = settings.getString(NOTIFICATIONS, null);
            Gson gson = new Gson();
            // Parsed as an array type so Gson builds AlertData objects, and the JSON order, oldest
            // first, is kept.
            AlertData[] alertItems = gson.fromJson(jsonAlerts, AlertData[].class);
            if (alertItems != null) {
                // Copied into an ArrayList, since the list from Arrays.asList is fixed size.
                alerts = new ArrayList<AlertData>(Arrays.asList(alertItems));
            }
        }

        return alerts;
    }

}
