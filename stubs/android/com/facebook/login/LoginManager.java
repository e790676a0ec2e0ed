/*
 * Stand-in for the Facebook SDK, which cannot be had here: only the members the app calls.
 * Nothing leaves the device.
 */
package com.facebook.login;

/** Nobody signs in through the stand-in, so logging out only forgets that state. */
public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private boolean loggedIn;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        loggedIn = false;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
