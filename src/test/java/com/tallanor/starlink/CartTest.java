/*
 * Drives the cart screen end to end in Robolectric: products go into the cart through their
 * details screens, the cart is started, and its rows and total are read back as text. The static
 * helpers share one path: add must run before openCart so the cart has lines, and openCart waits
 * for a "Qty:" label, so it suits only non-empty carts. Removing a line makes the cart start a new
 * CartActivity, so later checks read that new instance.
 */
package com.tallanor.starlink;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallanor.starlink.models.ProductData;
import com.tallanor.starlink.util.PriceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.tallanor.starlink.ProductDetailsTest.addToCart;
import static com.tallanor.starlink.ProductDetailsTest.assertShown;
import static com.tallanor.starlink.ProductDetailsTest.click;
import static com.tallanor.starlink.ProductDetailsTest.find;
import static com.tallanor.starlink.ProductDetailsTest.open;
import static com.tallanor.starlink.ProductDetailsTest.toast;
import static com.tallanor.starlink.ProductDetailsTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CartTest extends ShopTest {

    @Test
    public void cartListsLinesRemovesOneAndChecksOut() {
        // Two products, one with options (32 GB) and one plain accessory, each added once.
        add("101", "32 GB", 1);
        add("301", "EM-FC", 1);
        CartActivity cart = openCart();
        // Each line gives its name, option rows, price, quantity and Remove label in that order,
        // and lines appends the total last: 699 + 29 = 728. The charger line has no option rows.
        assertEquals(Arrays.asList("Aster One", "Colour: Black", "Memory: 32 GB", "$699.00", "Qty: 1", "Remove",
                "Ember Fast Charger", "$29.00", "Qty: 1", "Remove", "$728.00"), lines(cart));

        // find returns the name's text view; climbing parents up to the child of the ListView
        // gives the whole row, so that row's own Remove is clicked and not the first Remove on
        // screen.
        View line = find(cart.getWindow().getDecorView(), "Ember Fast Charger");
        while (!(line.getParent() instanceof ListView)) {
            line = (View) line.getParent();
        }
        line.findViewById(R.id.cartRowRemove).performClick();
        // The removal is checked on the CartActivity the old one starts, so the test takes that
        // Intent and drives the new instance.
        waitForStart(cart);
        CartActivity after = start(CartActivity.class, nextStarted(cart, CartActivity.class));
        waitForText(after, "Aster One");
        // Only the phone is left, so the total drops to 699.
        assertEquals(Arrays.asList("Aster One", "Colour: Black", "Memory: 32 GB", "$699.00", "Qty: 1", "Remove",
                "$699.00"), lines(after));

        // bShop is the checkout button; with every line in stock it starts Checkout.
        after.findViewById(R.id.bShop).performClick();
        nextStarted(after, Checkout.class);
    }

    @Test
    public void stockErrorBlocksCheckout() {
        // Three taps ask for a quantity of three, and the row for that quantity shows the
        // out-of-stock label.
        add("302", "EM-PB10", 3);
        CartActivity cart = openCart();
        assertShown(cart, "Ember Power Bank 10000", "Qty: 3", cart.getString(R.string.cart_row_out_of_stock));
        cart.findViewById(R.id.bShop).performClick();
        // Checkout is refused with a toast, and no activity is started.
        assertEquals(cart.getString(R.string.cart_notavalable_text), toast());
        assertNull(Shadows.shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void emptyCartShowsTheEmptyView() {
        // Nothing was added, so openCart's wait for "Qty:" would never end; the test waits for the
        // empty view's button instead.
        CartActivity cart = start(CartActivity.class, new Intent(RuntimeEnvironment.getApplication(), CartActivity.class));
        waitForText(cart, "Shop now");
        assertShown(cart, cart.getString(R.string.cart_empty_text));
        // The bottom bar with the total and checkout button is hidden while the cart is empty.
        assertEquals(View.GONE, cart.findViewById(R.id.llBottom).getVisibility());
        click(cart, "Shop now");
        nextStarted(cart, MainActivity.class);
    }

    @Test
    public void linesOfOneProductWithOtherOptionsStayTwoRows() {
        ProductDetaills details = open("101", "Aster One");
        waitForText(details, "32 GB");
        addToCart(details);
        details.findViewById(R.id.rlColor).performClick();
        click(details, "Silver");
        // Waiting for the Silver price makes sure the new option price is applied before the
        // second add.
        waitForText(details, "$759.00");
        addToCart(details);
        CartActivity cart = openCart();
        // Both adds stay separate rows with their own options, and the total sums them: 699 + 759
        // = 1,458, shown with a thousands separator.
        assertEquals(Arrays.asList("Aster One", "Colour: Black", "Memory: 32 GB", "$699.00", "Qty: 1", "Remove",
                "Aster One", "Colour: Silver", "Memory: 64 GB", "$759.00", "Qty: 1", "Remove", "$1,458.00"), lines(cart));
    }

    /** A cart line is one line whatever name it shows; lines of one product stay apart. */
    @Test
    public void cartLinesAreToldApartByTheirCartId() {
        // Two lines share cart id 1 but differ in name, and one has cart id 2, all with product id
        // 101; a set size of 2 shows equality follows the cart id.
        Set<ProductData> lines = new HashSet<ProductData>(Arrays.asList(line(1, "Aster One"),
                line(1, "Aster One, Black"), line(2, "Aster One")));
        assertEquals(2, lines.size());
    }

    /**
     * Sets only the product id, cart id and name, the fields the equality check above needs.
     */
    static ProductData line(int cartId, String name) {
        ProductData line = new ProductData();
        line.setId(101);
        line.setCartId(cartId);
        line.setName(name);
        return line;
    }

    @Test
    public void priceTextHasTwoDecimals() {
        // A one-decimal price string is padded to two places: "699.5" becomes "699.50".
        assertEquals("699.50", new PriceHelper().TwoDecimalPrice("699.5"));
    }

    /** The texts of the cart lines, then the total. */
    static List<String> lines(CartActivity cart) {
        // Row texts of lvCartItems in list order; the total is appended last, which is why every
        // expected list ends with it.
        List<String> out = texts(cart.findViewById(R.id.lvCartItems));
        out.add(((TextView) cart.findViewById(R.id.tvTotalPrice)).getText().toString());
        return out;
    }

    /** Adds the product through its details screen, once per tap. */
    static void add(String slug, String loaded, int taps) {
        // An empty title is passed to open, so readiness is judged by the loaded text instead, and
        // taps start only after it shows.
        ProductDetaills details = open(slug, "");
        waitForText(details, loaded);
        for (int i = 0; i < taps; i++) {
            addToCart(details);
        }
    }

    /** The cart screen as the home toolbar's cart icon opens it, once its lines are shown. */
    static CartActivity openCart() {
        CartActivity cart = start(CartActivity.class, new Intent(RuntimeEnvironment.getApplication(), CartActivity.class));
        // "Qty:" appears only once a line is bound, so this never returns for an empty cart.
        waitForText(cart, "Qty:");
        return cart;
    }
}
