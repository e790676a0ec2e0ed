/*
 * Stand-in for the Google Maps Android API, which cannot be had here: only the members the app
 * calls. It draws no map and contacts no server.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
