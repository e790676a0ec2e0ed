/*
 * Checks the account screens that list orders and wishlist entries, driving the activities under
 * Robolectric against the backend at AppConfig.BASE_URL. Orders are placed in one of two ways. One
 * chains the cart and checkout helpers of CheckoutTest with AddressTest's login and user menu. The
 * other, orderElsewhere, posts the login, cart, checkout and order calls directly over HTTP with
 * the app's credentials. Both order lists and wishlists use the same RecyclerView id, and rows are
 * read by flattening a bound row's texts into one string for substring checks.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tallanor.starlink.app.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static com.tallanor.starlink.AddressTest.logIn;
import static com.tallanor.starlink.AddressTest.toast;
import static com.tallanor.starlink.AddressTest.userMenu;
import static com.tallanor.starlink.CheckoutTest.buyNow;
import static com.tallanor.starlink.CheckoutTest.checkoutFromCart;
import static com.tallanor.starlink.CheckoutTest.pay;
import static com.tallanor.starlink.CheckoutTest.toPayment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The account's lists: MyOrders and OrderDetails after an order, and the wishlist kept from the
 * product page.
 */
public class OrdersTest extends ShopTest {

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.my_recycler_view);
    }

    static String rowText(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so callers wait for
        // the holder first; otherwise this throws a NullPointerException.
        return texts(list.findViewHolderForAdapterPosition(position).itemView).toString();
    }

    @Test
    public void placedOrderInMyOrdersAndDetails() {
        Intent cart = buyNow("101");
        logIn();
        // Each checkout helper takes the intent from the step before: cart, then checkout, then
        // payment with option 0. The final intent starts MainActivity.
        MainActivity main = start(MainActivity.class, pay(toPayment(checkoutFromCart(cart)), 0));
        userMenu(main, 0);
        MyAccount account = start(MyAccount.class, nextStarted(main, MyAccount.class));
        account.findViewById(R.id.llMyOrders).performClick();
        final MyOrders orders = start(MyOrders.class, nextStarted(account, MyOrders.class));
        final RecyclerView list = list(orders);
        // The adapter is attached only after the reply, and the first row must also be bound
        // before its texts can be read.
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        String row = rowText(list, 0);
        assertTrue(row, row.contains("Order #1") && row.contains("Status: Pending") && row.contains("Date: ")
                && row.contains("Aster One") && row.contains("Color : Black"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detailsIntent = nextStarted(orders, OrderDetails.class);
        // OrderDetails is addressed by the order id, passed as a string extra.
        assertEquals("1", detailsIntent.getStringExtra("order_id"));
        final OrderDetails details = start(OrderDetails.class, detailsIntent);
        // A hidden progress bar on the details screen marks the reply as shown, so every text
        // checked below is in place.
        waitFor(() -> details.findViewById(R.id.progressBarLoading).getVisibility() == View.GONE);
        String shown = texts(details.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("12 Corniche Street") && shown.contains("Cash On Delivery")
                && shown.contains("Aster One") && shown.contains("Qty: 1") && shown.contains("Total:")
                && shown.contains("Pending "));
    }

    /** Places an order as the demo customer from another device, straight through the protocol. */
    static void orderElsewhere(int count) throws Exception {
        // Logs in once and reuses the returned token for every call. Each round adds one unit of
        // product 106, checks out to address 1 and places a cash-on-delivery order, so count
        // rounds give count orders.
        String token = new JSONObject(post("/api/login", "email=demo%40starlink.example&password=demo1234")).getString("token");
        for (int i = 0; i < count; i++) {
            post("/api/cart/add", "product_id=106&quantity=1&token=" + token);
            post("/api/checkout", "address_id=1&token=" + token);
            post("/api/order/add", "payment_method=cod&token=" + token);
        }
    }

    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.BASE_URL + path).openConnection();
        c.setDoOutput(true);
        // Every request is a form POST with Basic authorization built from
        // AppConfig.API_CREDENTIALS. The API key is appended to the caller's form, so that form
        // must already be URL-encoded.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(AppConfig.API_CREDENTIALS.getBytes()));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write((form + "&key=" + AppConfig.API_KEY).getBytes("UTF-8"));
        try (InputStream in = c.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes Scanner return the whole body as one token. An empty body
            // would make next throw, and an error status makes getInputStream throw an
            // IOException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Scrolls to the last row and lets the list's 2 s paging delay pass. */
    static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Idling the main looper for 2.1 s lets the 2 s delay run before the caller checks the
        // list.
        Shadows.shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void ordersPageUntilOrderTotal() throws Exception {
        // With 11 orders and pages of 10 rows, the first page holds orders 11 down to 2 and the
        // second holds only order 1.
        orderElsewhere(11);
        logIn();
        final MyOrders orders = start(MyOrders.class, new Intent());
        final RecyclerView list = list(orders);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertTrue(rowText(list, 0).contains("Order #11"));
        scrollToEnd(list);
        waitFor(() -> {
            list.scrollToPosition(10);
            // Row 10 is the eleventh row, order 1; the comma after #1 keeps #10 and #11 from
            // matching. The scroll is repeated inside the wait so the new row gets laid out once
            // it arrives.
            return list.findViewHolderForAdapterPosition(10) != null && rowText(list, 10).contains("Order #1,");
        });
        scrollToEnd(list);
        // Scrolling at the end again must not load anything more: all 11 orders are already
        // listed.
        assertEquals(11, list.getAdapter().getItemCount());
    }

    @Test
    public void ordersNeedLoginAndUnknownOrder() throws Exception {
        MyOrders orders = start(MyOrders.class, new Intent());
        waitFor(() -> Shadows.shadowOf(orders).peekNextStartedActivity() != null);
        // With no login, MyOrders starts Login. Waiting with peek leaves the intent queued for
        // nextStarted to take and check.
        nextStarted(orders, Login.class);

        logIn();
        final OrderDetails details = start(OrderDetails.class, new Intent().putExtra("order_id", "99"));
        // For an unknown order id the details screen finishes itself, after the server's warning
        // has been shown as a toast.
        waitFor(details::isFinishing);
        assertEquals("[Warning: This order could not be found!]", toast());

        // A login error that carries no order total asks for the login too.
        answerEveryCall("{\"error\":{\"login\":\"Warning: You must be logged in to use this function!\"}}");
        MyOrders expired = start(MyOrders.class, new Intent());
        waitFor(() -> Shadows.shadowOf(expired).peekNextStartedActivity() != null);
        nextStarted(expired, Login.class);
    }

    @Test
    public void wishlistFollowsTheLikeButton() {
        logIn();
        likeOnPage(new Intent().putExtra("slug", "105"));
        assertTrue(toast().contains("added Boreal X3"));
        MainActivity main = start(MainActivity.class, new Intent());
        userMenu(main, 1);
        ActivityController<Wishlist> controller = Robolectric.buildActivity(Wishlist.class, nextStarted(main, Wishlist.class)).setup();
        final Wishlist wishlist = controller.get();
        final RecyclerView list = list(wishlist);
        // Two rows are expected: the product the account already holds, then the one just liked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && list.findViewHolderForAdapterPosition(1) != null);
        assertTrue(rowText(list, 0).contains("Aster Note"));
        assertTrue(rowText(list, 1).contains("Boreal X3"));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent page = nextStarted(wishlist, ProductDetaills.class);
        assertEquals("105", page.getStringExtra("slug"));
        // The wishlist is stopped while the product page unlikes the item, then brought back; the
        // list must then shrink to one row.
        controller.pause().stop();
        likeOnPage(page);
        assertTrue(toast().contains("removed Boreal X3"));
        controller.restart().start().resume();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(rowText(list, 0).contains("Aster Note"));
    }

    /** Opens the product page and taps its like button once the product has loaded. */
    static void likeOnPage(Intent intent) {
        final ProductDetaills product = start(ProductDetaills.class, intent);
        waitFor(() -> ((TextView) product.findViewById(R.id.tvTitle)).getText().length() > 0);
        // The toast count is read before the tap, so the wait ends on the reply's own toast and
        // not on an earlier one.
        final int toasts = ShadowToast.shownToastCount();
        product.findViewById(R.id.btnLike).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }
}
