/*
 * Sends GCM-style broadcasts to the app under Robolectric and checks what they change on screen:
 * the home screen's alert badge, the rows of the Alerts list, and both after the list is cleared.
 * Each push is followed by idling the main looper, so anything the receiver queued has run before
 * a test reads a view. The Alerts screen is reached the way a user reaches it, through the home
 * footer, and started from the intent MainActivity fired.
 */
package com.tallanor.starlink;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: the badge on the home screen, the Alerts list and its clearing. */
public class AlertsTest extends ShopTest {

    /** A push message as GCM delivers it, sent to the receiver the manifest declares. */
    private static void push(MainActivity main, String title, String message) {
        // The action and the category together address the app's receiver. The title extra is left
        // out entirely when title is null, so the receiver gets a message with no title key at
        // all.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory("com.tallanor.starlink");
        if (title != null) {
            intent.putExtra("title", title);
        }
        intent.putExtra("message", message);
        main.sendBroadcast(intent);
        // Runs whatever the broadcast queued on the main looper before the caller reads any view.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pushShowsOnBadgeAndInAlertsUntilCleared() {
        // The controller is kept so the home screen can be paused and resumed later. The badge
        // starts hidden because no message has arrived yet.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView badge = (TextView) main.findViewById(R.id.alertBadgeCount);
        assertEquals(View.GONE, badge.getVisibility());

        push(main, null, "Weekend sale: 20% off tablets");
        assertEquals(View.VISIBLE, badge.getVisibility());
        // One untitled push gives a count of 1.
        assertEquals("1", badge.getText().toString());

        // The footer's settings button is what opens the Alerts screen.
        main.findViewById(R.id.btnFooterSettings).performClick();
        Alerts alerts = start(Alerts.class, nextStarted(main, Alerts.class));
        waitForText(alerts, "Weekend sale: 20% off tablets");

        // The toolbar's delete action, through the menu the screen inflated.
        ((Toolbar) alerts.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        shadowOf(getMainLooper()).idle();
        // After the delete action, the list shows no text at all.
        assertTrue(texts(alerts.findViewById(R.id.my_recycler_view)).isEmpty());

        // The badge is checked only after a pause and resume, so the home screen has been through
        // onResume since the alerts were cleared.
        controller.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void badgeCountsUpToNineAndListShowsNewestFirst() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = (TextView) main.findViewById(R.id.alertBadgeCount);
        // A service message without text is not stored.
        push(main, null, "");
        assertEquals(View.GONE, badge.getVisibility());
        // Nine stored messages give counts 1 to 9. The tenth, a titled one, makes the badge read
        // 9+ instead of 10.
        for (int i = 1; i <= 9; i++) {
            push(main, null, "Offer " + i);
        }
        assertEquals("9", badge.getText().toString());
        push(main, "New store", "Opening on Thursday");
        assertEquals("9+", badge.getText().toString());

        main.findViewById(R.id.btnFooterSettings).performClick();
        Alerts alerts = start(Alerts.class, nextStarted(main, Alerts.class));
        // A titled message shows as title, newline, message. The push made last comes first,
        // followed by Offer 9 and Offer 8. Only the first three rows are compared.
        assertEquals(Arrays.asList("New store\nOpening on Thursday", "Offer 9", "Offer 8"),
                texts(alerts.findViewById(R.id.my_recycler_view)).subList(0, 3));
    }
}
