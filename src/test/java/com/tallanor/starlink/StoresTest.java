/*
 * Opens a store's details the ways a user would, from the home footer or from the drawer's
 * Locations row, then checks what LocationDetails shows. Two things are checked: the label and
 * value rows of its data table, and the markers on its map. The GoogleMap the map fragment returns
 * keeps every marker added to it, so a test can read them back after the screen has drawn them.
 * The map is fetched through the same getMapAsync call the screen uses.
 */
package com.tallanor.starlink;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The store list and a store's details with its map marker. */
public class StoresTest extends ShopTest {

    /** The map the details screen's map fragment hands out. */
    private static GoogleMap map(LocationDetails details) {
        // A one-element array lets the anonymous callback hand out the map it receives.
        final GoogleMap[] map = new GoogleMap[1];
        ((WorkaroundMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // The callback may run only after later main-looper work, so the map is returned only once
        // it has arrived.
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Opens the store list from the home footer or the drawer's Locations entry, then the details
     * of the row at the index.
     */
    private static LocationDetails openStore(boolean fromDrawer, int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (fromDrawer) {
            ListView drawer = (ListView) main.findViewById(R.id.drawerList);
            // Row 4 is checked to be Locations before it is clicked, so a reordered drawer fails
            // here instead of opening some other screen.
            assertEquals("Locations", drawer.getAdapter().getItem(4));
            // Position and id 4 select that row; no child view is passed.
            drawer.performItemClick(null, 4, 4);
        } else {
            main.findViewById(R.id.btnFooterLocation).performClick();
        }
        final Location location = start(Location.class, nextStarted(main, Location.class));
        final LinearLayout rows = (LinearLayout) location.findViewById(R.id.llLocations);
        // The three store rows appear only once the store list has loaded.
        waitFor(() -> rows.getChildCount() == 3);
        assertTrue(texts(rows).containsAll(Arrays.asList(
                "Starlink City Center", "Starlink Villaggio", "Starlink Al Khor")));
        // The tests below rely on row 0 being City Center and row 2 being Al Khor.
        rows.getChildAt(index).performClick();
        final LocationDetails details = start(LocationDetails.class, nextStarted(location, LocationDetails.class));
        // The details table gets rows only once the store's data has arrived.
        waitFor(() -> ((ViewGroup) details.findViewById(R.id.locTableData)).getChildCount() > 0);
        return details;
    }

    @Test
    public void storeRowOpensItsDetailsAndMarker() {
        LocationDetails details = openStore(false, 0);
        assertEquals(View.VISIBLE, details.findViewById(R.id.mainDataContainer).getVisibility());
        // Each row gives a label followed by its value, and multi-line values keep their newline.
        assertEquals(Arrays.asList("Address", "City Center Mall, Ground Floor\nWest Bay, Doha",
                "Telephone", "+974 4400 0101", "Email", "citycenter@starlink.example",
                "Working hours", "Sat-Thu 10:00-22:00\nFri 14:00-22:00"),
                texts(details.findViewById(R.id.locTableData)));
        List<Marker> markers = map(details).getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Starlink City Center", markers.get(0).getTitle());
        // The tolerance of 1e-9 means the marker must carry exactly the store's coordinates.
        assertEquals(25.3259, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(51.5302, markers.get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void storeWithoutEmailOrGeocodeHasNoSuchRowAndNoMarker() {
        LocationDetails details = openStore(true, 2);
        // The Email row is left out when the store has no email.
        assertEquals(Arrays.asList("Address", "Al Khor Mall\nAl Khor", "Telephone", "+974 4400 0303",
                "Working hours", "Sat-Thu 09:00-21:00"), texts(details.findViewById(R.id.locTableData)));
        // A store without a geocode gets no marker.
        assertTrue(map(details).getMarkers().isEmpty());
    }
}
