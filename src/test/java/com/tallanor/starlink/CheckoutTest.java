/*
 * Runs the buying path through Robolectric activities that the test starts one by one: buyNow
 * gives the cart Intent, checkoutFromCart starts the cart and then Checkout, toPayment continues
 * once an address is checked, and pay places the order and returns the home Intent. Each helper
 * takes the Intent the previous screen fired and starts it itself, so they must run in that order,
 * and results from Login and AddAddress are handed back to Checkout by returnResult. The tests
 * then check the placed order's retry policy, the emptied cart, and the toasts for a cancelled
 * login, a missing address and a lost session.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.helpers.SessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static com.tallanor.starlink.AddressTest.choose;
import static com.tallanor.starlink.AddressTest.logIn;
import static com.tallanor.starlink.AddressTest.returnResult;
import static com.tallanor.starlink.AddressTest.toast;
import static com.tallanor.starlink.AddressTest.type;
import static com.tallanor.starlink.AddressTest.userMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Checkout: cart → Checkout (login, address) → Payment → order placed; and the errors Checkout
 * and Payment read.
 */
public class CheckoutTest extends ShopTest {

    /** Adds the product to the cart from its page with Buy Now; returns the Intent that opens the cart. */
    static Intent buyNow(String productId) {
        ProductDetaills product = start(ProductDetaills.class, new Intent().putExtra("slug", productId));
        // The title fills only once the product reply has arrived, so Buy Now is not tapped on an
        // unloaded page.
        waitFor(() -> ((TextView) product.findViewById(R.id.tvTitle)).getText().length() > 0);
        product.findViewById(R.id.btnBuyNow).performClick();
        // The cart is started only after Buy Now has done its work, so the test polls with peek,
        // which leaves the Intent for nextStarted to take.
        waitFor(() -> Shadows.shadowOf(product).peekNextStartedActivity() != null);
        return nextStarted(product, CartActivity.class);
    }

    /** The started screen's calling activity, as startActivityForResult would set it. */
    static <T extends Activity> T startForResult(Activity caller, Class<T> type) {
        T started = start(type, nextStarted(caller, type));
        // Without a calling activity the started screen looks as if it was not started for a
        // result; setting the caller makes its result go back to that caller.
        Shadows.shadowOf(started).setCallingActivity(new ComponentName(caller, caller.getClass()));
        return started;
    }

    /** Opens the cart and taps its checkout button; returns the Checkout it opens. */
    static Checkout checkoutFromCart(Intent cartIntent) {
        final CartActivity cart = start(CartActivity.class, cartIntent);
        // llBottom turns visible only when the cart has lines, so the checkout tap comes after
        // they are loaded.
        waitFor(() -> cart.findViewById(R.id.llBottom).getVisibility() == View.VISIBLE);
        cart.findViewById(R.id.bShop).performClick();
        return start(Checkout.class, nextStarted(cart, Checkout.class));
    }

    /** Continues with the checked address; returns Payment once its methods are shown. */
    static Payment toPayment(Checkout checkout) {
        final RadioGroup addresses = (RadioGroup) checkout.findViewById(R.id.rgAddress);
        // A checked id of -1 means no radio is checked; the address list must load and check one
        // before Continue.
        waitFor(() -> addresses.getCheckedRadioButtonId() >= 0);
        checkout.findViewById(R.id.btnContinue).performClick();
        // Checkout finishes itself on Continue, and the test waits for that before taking the
        // Payment Intent.
        waitFor(checkout::isFinishing);
        Payment payment = start(Payment.class, nextStarted(checkout, Payment.class));
        final RadioGroup methods = (RadioGroup) payment.findViewById(R.id.rgPayment);
        // Two children means both payment methods have been added to the group.
        waitFor(() -> methods.getChildCount() == 2);
        return payment;
    }

    /** Chooses the method and places the order; returns the Intent to MainActivity that the success dialog starts. */
    static Intent pay(final Payment payment, int method) {
        ((RadioButton) ((RadioGroup) payment.findViewById(R.id.rgPayment)).getChildAt(method)).performClick();
        payment.findViewById(R.id.btnOrder).performClick();
        // The success dialog appears only after the order reply, so the test polls for a showing
        // AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(done.getWindow().getDecorView()).contains("Your order has been placed successfully."));
        // Confirming the dialog starts MainActivity, which the test waits for before taking the
        // Intent.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Shadows.shadowOf(payment).peekNextStartedActivity() != null);
        return nextStarted(payment, MainActivity.class);
    }

    @Test
    public void checkoutAndPayAsGuestWhoLogsIn() {
        final Checkout checkout = checkoutFromCart(buyNow("102"));

        // A guest's Checkout opens Login straight away; the Intent is peeked, not taken, so
        // startForResult can still take it and returnResult can match it.
        Intent loginIntent = Shadows.shadowOf(checkout).peekNextStartedActivity();
        Login login = startForResult(checkout, Login.class);
        type(login, R.id.input_email, LoginTest.EMAIL);
        type(login, R.id.input_password, LoginTest.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // After login, Checkout loads the saved addresses, here exactly one.
        returnResult(checkout, loginIntent, login);
        final RadioGroup addresses = (RadioGroup) checkout.findViewById(R.id.rgAddress);
        waitFor(() -> addresses.getChildCount() == 1);

        checkout.findViewById(R.id.btnNewAddress).performClick();
        Intent addIntent = Shadows.shadowOf(checkout).peekNextStartedActivity();
        final AddAddress add = startForResult(checkout, AddAddress.class);
        // Country and zone must be filled before saving, so the test waits until the zone spinner
        // holds more than one entry.
        waitFor(() -> ((Spinner) add.findViewById(R.id.spnZone)).getCount() > 1);
        type(add, R.id.input_address1, "3 Pearl Boulevard");
        type(add, R.id.input_city, "Lusail");
        choose(add, R.id.spnCountry, "Qatar");
        choose(add, R.id.spnZone, "Al Khor");
        add.findViewById(R.id.btnAd).performClick();
        returnResult(checkout, addIntent, add);
        // The saved address joins the list, making two.
        waitFor(() -> addresses.getChildCount() == 2);
        // The new address is the one chosen.
        RadioButton chosen = (RadioButton) checkout.findViewById(addresses.getCheckedRadioButtonId());
        assertTrue(chosen.getText().toString().contains("3 Pearl Boulevard"));

        Payment payment = toPayment(checkout);
        assertEquals("$504.00", ((TextView) payment.findViewById(R.id.tvTotalPrice)).getText().toString());
        RadioGroup methods = (RadioGroup) payment.findViewById(R.id.rgPayment);
        assertEquals("[Cash On Delivery, Bank Transfer]", texts(methods).toString());
        // Ordering with no method chosen shows a toast and stays on Payment.
        payment.findViewById(R.id.btnOrder).performClick();
        assertEquals("[Please select a payment method]", toast());

        // Index 1 is Bank Transfer, going by the method order asserted above.
        Intent home = pay(payment, 1);
        // The home Intent carries FLAG_ACTIVITY_CLEAR_TOP, so it clears the screens above
        // MainActivity.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // An order whose reply times out is not sent again: the server may have placed it.
        Request<?> order = null;
        // The recorded requests are scanned for the place-order URL, keeping the last match.
        for (Request<?> request : requested) {
            if (request.getUrl().equals(AppConfig.BASE_URL + AppConfig.PLACE_ORDER_URL)) {
                order = request;
            }
        }
        try {
            // Volley's retry throws once the policy has no attempt left; returning normally would
            // mean the order is sent again, so the test fails.
            order.getRetryPolicy().retry(new TimeoutError());
            fail("a timed-out order would be sent again");
        } catch (VolleyError expected) {
            // no attempt left
        }
        // The badge count is kept in a static field; the test sets -1 so the wait below sees when the count request has been answered.
        MainActivity.cartCount = -1;
        // Starting home with its Intent makes it ask for the cart count, which must come back as 0
        // after the order.
        start(MainActivity.class, home);
        waitFor(() -> MainActivity.cartCount == 0);
        final CartActivity after = start(CartActivity.class, new Intent());
        // The cart then shows its empty view, so the ordered lines are gone.
        waitFor(() -> after.findViewById(R.id.cartEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loginRequiredAndPaymentErrors() {
        // One cart Intent serves both checkouts below, since the cart is not emptied by them.
        Intent cartIntent = buyNow("102");
        // A guest who gives up the login has nothing to check out.
        Checkout guest = checkoutFromCart(cartIntent);
        Intent loginIntent = nextStarted(guest, Login.class);
        // A cancelled login with null data makes Checkout finish.
        Shadows.shadowOf(guest).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        assertTrue(guest.isFinishing());

        // Payment without the checkout step: no address for the order.
        logIn();
        // Payment gets only a total, with no chosen address, so it finishes with a warning.
        Payment skipped = start(Payment.class, new Intent().putExtra("total", "$504.00"));
        waitFor(skipped::isFinishing);
        assertEquals("[Warning: Please choose a delivery address first!]", toast());

        // Logged out elsewhere while Payment is open: the order asks for a login again.
        final Payment payment = toPayment(checkoutFromCart(cartIntent));
        MainActivity main = start(MainActivity.class, new Intent());
        // The user menu's third item is used; the wait below confirms the session is logged out.
        userMenu(main, 2);
        waitFor(() -> !new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        ((RadioButton) ((RadioGroup) payment.findViewById(R.id.rgPayment)).getChildAt(0)).performClick();
        // The order tap now finds no login and Payment finishes with the login warning.
        payment.findViewById(R.id.btnOrder).performClick();
        waitFor(payment::isFinishing);
        assertEquals("[Warning: You must be logged in to use this function!]", toast());
    }
}
