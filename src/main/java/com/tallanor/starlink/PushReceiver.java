package com.tallanor.starlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallanor.starlink.helpers.SharedPreferenceAlerts;
import com.tallanor.starlink.models.AlertData;

/**
 * Receives push messages (action com.google.android.c2dm.intent.RECEIVE), stores each one for the
 * Alerts screen and sends the "notification" broadcast on which HomeFragment refreshes its badge.
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * The alert is stored before the broadcast goes out, so a receiver that reloads the stored
     * alerts on the broadcast already finds the new one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // GCM delivers the payload as string extras: "message", and "title" when the sender set one.
        String message = intent.getStringExtra("message");
        // Service messages (e.g. "deleted_messages") carry no text and are not stored.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        String title = intent.getStringExtra("title");
        // The alert rows show only the message, so a title goes on the line above it.
        if (title != null && !title.trim().isEmpty()) {
            message = title + "\n" + message;
        }
        // The arrival time in milliseconds serves as the notification's id.
        AlertData alert = new AlertData(String.valueOf(System.currentTimeMillis()), message, true);
        new SharedPreferenceAlerts().addNotification(context, alert);

        // An implicit broadcast with the bare action "notification"; any receiver registered for
        // that action gets it, whether or not an alert screen is open.
        context.sendBroadcast(new Intent("notification"));
    }
}
