/*
 * Drives ProductDetaills through its options, cart, buy-now, wishlist and share actions, and
 * checks what the screen, toasts and dialogs show. The static helpers at the end are also used by
 * other test classes. They open the page with a slug and title, sign in through the Login screen,
 * and poll for toasts, dialogs or started activities. Text lookup skips views that are not
 * visible. Taps climb from the found text to its nearest clickable ancestor, so they land on rows
 * the way a finger would.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProductDetailsTest extends ShopTest {

    @Test
    public void homeProductOptionsAddToCartAndBuyNow() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = home.get();
        waitForText(main, "Aster One");
        // The page is opened from the home tile, so it receives the intent the home screen builds.
        click(main, "Aster One");
        final ProductDetaills details = start(ProductDetaills.class, nextStarted(main, ProductDetaills.class));
        // 32 GB is the first memory option for Black, and its appearance marks the options as
        // loaded.
        waitForText(details, "32 GB");
        assertShown(details, "Aster One", "AS-ONE", "In Stock", "$699.00", "Black");
        // The spec and description texts are only found after their heads are tapped, since find
        // skips views that are not visible.
        details.findViewById(R.id.tvHeadSpec).performClick();
        assertShown(details, "Screen Size", "5.5 inch", "Capacity", "3000 mAh");
        details.findViewById(R.id.tvHeadDesc).performClick();
        assertShown(details, "A 5.5 inch Android phone with a bright display and a full day battery.");

        // Black offers 32 GB and 64 GB; the price follows the memory choice.
        details.findViewById(R.id.rlSize).performClick();
        click(details, "64 GB");
        assertShown(details, "$749.00");
        // Silver reloads the memory values (64 GB only, at its own price).
        details.findViewById(R.id.rlColor).performClick();
        click(details, "Silver");
        // Waiting on the new price covers the reply that brings Silver's memory values.
        waitForText(details, "$759.00");
        assertShown(details, "Silver", "64 GB");
        // Null here means no visible view shows 32 GB any more.
        assertTrue(find(details.getWindow().getDecorView(), "32 GB") == null);

        addToCart(details);
        assertEquals("Product added to cart", toast());
        home.pause().stop().restart().start().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // This class's badge returns the first drawn text as a string, so the wait ends
                // once the badge draws "1".
                return badge(main).equals("1");
            }
        });

        details.findViewById(R.id.btnBuyNow).performClick();
        waitForStart(details);
        CartActivity cart = start(CartActivity.class, nextStarted(details, CartActivity.class));
        waitForText(cart, "Aster One");
        // Buy now adds the same Silver 64 GB product again, so the cart shows quantity 2 at
        // $759.00 each, $1,518.00 in all.
        assertShown(cart, "Colour: Silver", "Memory: 64 GB", "$759.00", "Qty: 2", "$1,518.00");
    }

    @Test
    public void missingMemoryChoiceShowsServerMessage() {
        ProductDetaills details = open("101", "Aster One");
        waitForText(details, "32 GB");
        details.findViewById(R.id.rlColor).performClick();
        // Tapped before the memory values of the new colour have arrived: no memory is chosen.
        click(details, "Silver");
        // The click follows the colour tap without any wait, so the request carries no memory
        // choice and the server's message appears in a dialog.
        details.findViewById(R.id.btnCart).performClick();
        waitForDialog("Something went wrong: Memory required!");
    }

    @Test
    public void wishlistAsGuestThenAsCustomer() {
        ProductDetaills guest = open("103", "Aster Note");
        waitForText(guest, "AS-NOTE");
        guest.findViewById(R.id.btnLike).performClick();
        // waitForToast compares against the total shown so far, so 1 here and 2 below count this
        // test's toasts.
        waitForToast(1);
        assertEquals("You must log in or create an account to save Aster Note to your wish list!", toast());
        // Nothing was saved: the heart stays empty.
        assertEquals(R.drawable.ic_like, Shadows.shadowOf(guest.findViewById(R.id.btnLike).getBackground()).getCreatedFromResId());

        login();
        ProductDetaills customer = open("103", "Aster Note");
        waitForText(customer, "AS-NOTE");
        View like = customer.findViewById(R.id.btnLike);
        // After login the filled heart shows that the product is already on the customer's wish
        // list, so the tap below removes it.
        assertEquals(R.drawable.ic_like_fill, Shadows.shadowOf(like.getBackground()).getCreatedFromResId());
        like.performClick();
        waitForToast(2);
        assertEquals("Success: You have removed Aster Note from your wish list!", toast());
        assertEquals(R.drawable.ic_like, Shadows.shadowOf(like.getBackground()).getCreatedFromResId());
    }

    @Test
    public void shareFacebookWithoutAndWithTheApp() {
        ProductDetaills details = open("301", "Ember Fast Charger");
        waitForText(details, "EM-FC");
        details.findViewById(R.id.btnShare).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.imFacebook).performClick();
        waitForDialog("Facebook not Installed \n\nTry other option");

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // With a package of that name in the shadow package manager, the second tap takes the
        // share path instead of showing the dialog.
        Shadows.shadowOf(details.getPackageManager()).installPackage(facebook);
        details.findViewById(R.id.btnShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imFacebook).performClick();
        // The tap starts a chooser that wraps a send intent, whose text must be the server's base
        // URL.
        Intent chooser = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.baseUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- helpers shared with CompareTest and CartTest ----

    /** ProductDetaills opened the way the home screen opens it. */
    static ProductDetaills open(String slug, String title) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProductDetaills.class);
        // The slug selects the product the page loads.
        intent.putExtra("slug", slug);
        intent.putExtra("title", title);
        return start(ProductDetaills.class, intent);
    }

    /** Taps "Add to cart" and waits for the reply's toast or dialog. */
    static void addToCart(ProductDetaills details) {
        // The count is read before the tap, so the wait needs one toast more than were already
        // shown.
        final int toasts = ShadowToast.shownToastCount();
        details.findViewById(R.id.btnCart).performClick();
        waitForToast(toasts + 1);
    }

    /** Logs the demo customer in through the login screen. */
    static void login() {
        final Login login = start(Login.class, new Intent());
        ((EditText) login.findViewById(R.id.input_email)).setText(LoginTest.EMAIL);
        ((EditText) login.findViewById(R.id.input_password)).setText(LoginTest.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Login finishing itself is taken as the sign that the credentials were accepted.
                return login.isFinishing();
            }
        });
    }

    static void waitForToast(final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() >= count;
            }
        });
    }

    static void waitForStart(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so nextStarted can still take it afterwards.
                return Shadows.shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
    }

    /** The text of the latest toast, plain or with the app's own toast layout. */
    static String toast() {
        View view = ShadowToast.getLatestToast().getView();
        // A toast built with its own view yields the first text in that view. When there is no
        // view, ShadowToast supplies the plain text.
        return view == null ? ShadowToast.getTextOfLatestToast() : texts(view).get(0);
    }

    /** Waits until the latest dialog shows the text. */
    static void waitForDialog(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The dialog must be showing as well as latest, and the text must match one of its
                // texts whole, not as a substring.
                return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** The number drawn on the cart badge of the home toolbar ("" when none). */
    static String badge(MainActivity main) {
        Toolbar bar = (Toolbar) main.findViewById(R.id.toolbar);
        LayerDrawable icon = (LayerDrawable) bar.getMenu().findItem(R.id.action_cart).getIcon();
        // Unlike HomeTest's version, this draws onto a real 60 by 60 bitmap canvas and reads
        // Robolectric's record of it. Only the first drawn text is returned, or "" when nothing
        // was drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        icon.findDrawableByLayerId(R.id.ic_badge).setBounds(0, 0, 60, 60);
        icon.findDrawableByLayerId(R.id.ic_badge).draw(canvas);
        ShadowCanvas drawn = Shadows.shadowOf(canvas);
        return drawn.getTextHistoryCount() == 0 ? "" : drawn.getDrawnTextEvent(0).text;
    }

    static void assertShown(Activity activity, String... expected) {
        assertShown(activity.getWindow().getDecorView(), expected);
    }

    static void assertShown(View root, String... expected) {
        List<String> shown = new ArrayList<String>();
        for (String text : texts(root)) {
            // Shown texts are trimmed before comparing, so a label padded with spaces still
            // matches an expected string.
            shown.add(text.trim());
        }
        for (String text : expected) {
            assertTrue(text + " not in " + shown, shown.contains(text));
        }
    }

    /** Taps the clickable view around the first shown text. */
    static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        // If the text is not shown, find returns null and this loop throws a NullPointerException.
        // Otherwise it climbs until a clickable ancestor is reached.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static View find(View view, String text) {
        // A view that is not visible is skipped together with all its children, so texts inside
        // collapsed or hidden sections are never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
