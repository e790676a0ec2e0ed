package com.tallanor.starlink.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the login flag in its own preferences file, so it survives restarts and every screen
 * reads the same state.
 */
public class SessionManager {

    private static final String PREF_NAME = "StarlinkLogin";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    private SharedPreferences pref;

    public SessionManager(Context context) {
        // One private file shared by every instance in the app, so all screens read the same flag.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        // commit() writes synchronously, so the next isLoggedIn call anywhere sees the new flag.
        editor.commit();
    }

    public boolean isLoggedIn() {
        // A flag never written reads as logged out.
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Deletes the stored user row. Callers clear the login flag with setLogin(false) right after.
     */
    public void logoutUser(Context context) {
        // The application context keeps the helper from holding an activity.
        DatabaseHandler db = new DatabaseHandler(context.getApplicationContext());
        db.deleteUsers();
    }

}
