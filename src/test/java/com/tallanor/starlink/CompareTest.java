/*
 * Checks the compare flow: the product page opens Compare with its id, title and image, a second
 * product is picked from ProductCompareListing, and CompareProducts shows both in one table. The
 * listing is driven by its search field's IME search action and by the sort dialog; search clears
 * the results count first and waits for it to end in "Results", so each check reads the reply to
 * that search. The last test shows Compare opened empty from home refusing to start with fewer
 * than two products.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.tallanor.starlink.ProductDetailsTest.assertShown;
import static com.tallanor.starlink.ProductDetailsTest.click;
import static com.tallanor.starlink.ProductDetailsTest.find;
import static com.tallanor.starlink.ProductDetailsTest.open;
import static com.tallanor.starlink.ProductDetailsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CompareTest extends ShopTest {

    @Test
    public void compareProductWithOnePickedFromTheListing() {
        ProductDetaills details = open("101", "Aster One");
        // Waiting for the model code makes sure the page is loaded before Compare is tapped.
        waitForText(details, "AS-ONE");
        details.findViewById(R.id.btnCompare).performClick();
        Intent withProduct = nextStarted(details, Compare.class);
        assertEquals("Aster One", withProduct.getStringExtra("title"));
        assertEquals("101", withProduct.getStringExtra("id"));
        // The image extra is the test server's base URL plus the image path from the product
        // reply.
        assertEquals(server.baseUrl() + "/image/mobile_dark.png", withProduct.getStringExtra("img"));
        Compare compare = start(Compare.class, withProduct);
        assertShown(compare, "Aster One");

        compare.findViewById(R.id.btnCompareAdd).performClick();
        Intent pick = nextStarted(compare, ProductCompareListing.class);
        ProductCompareListing listing = start(ProductCompareListing.class, pick);
        // Started for a result, as Compare starts it.
        Shadows.shadowOf(listing).setCallingActivity(new ComponentName(compare, Compare.class));
        waitForText(listing, "Aster Tab 10");
        // A search replaces the list; "No products found" shows only while the list is empty.
        final View noData = listing.findViewById(R.id.tvNodata);
        search(listing, "Aster Tab");
        assertEquals(View.GONE, noData.getVisibility());
        search(listing, "no such phone");
        assertEquals(View.VISIBLE, noData.getVisibility());
        search(listing, "Aster Tab");
        // Tapping a product sets RESULT_OK with the pick, which is then handed to Compare by
        // receiveResult.
        click(listing, "Aster Tab 10");
        ShadowActivity picked = Shadows.shadowOf(listing);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        Shadows.shadowOf(compare).receiveResult(pick, Activity.RESULT_OK, picked.getResultIntent());
        assertShown(compare, "Aster One", "Aster Tab 10");

        compare.findViewById(R.id.btnCompareStart).performClick();
        Intent table = nextStarted(compare, CompareProducts.class);
        // Ids are in order: the product Compare opened with, then the picked one.
        assertEquals(Arrays.asList("101", "201"), table.getStringArrayListExtra("compareIds"));
        CompareProducts products = start(CompareProducts.class, table);
        waitForText(products, "Aster Tab 10");
        assertShown(products, "Aster One", "$699.00", "$599.00", "Screen Size", "5.5 inch", "10.1 inch");
        // An attribute group heading spans the whole table.
        View heading = find(products.findViewById(R.id.compareDataTable), "Display");
        View row = (View) heading.getParent();
        assertTrue(row.getWidth() > 0);
        // The heading's width equals the row's width less padding, so it spans the table rather
        // than one column.
        assertEquals(row.getWidth() - row.getPaddingLeft() - row.getPaddingRight(), heading.getWidth());
    }

    /**
     * The picker listing keeps to the user's last choice: Latest after a price sort, a search
     * typed while another is on its way; and a search before any page came does nothing.
     */
    @Test
    public void listingKeepsToTheLastSortAndSearch() {
        ProductCompareListing listing = start(ProductCompareListing.class, new Intent());
        final RecyclerView list = (RecyclerView) listing.findViewById(R.id.my_recycler_view);
        // More than two children means a page is laid out before its names are read.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 2);
        final List<String> latest = names(list);
        sort(listing, 1);
        waitFor(() -> !names(list).equals(latest));
        sort(listing, 0);
        waitForRequests();
        // After sort choice 1 changed the order, choice 0 must bring back the first order once all
        // requests are done, so a late reply to the earlier sort cannot be what stays shown.
        waitFor(() -> names(list).equals(latest));

        EditText field = (EditText) listing.findViewById(R.id.search_view);
        field.setText("Boreal");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        field.setText("Aster Tab");
        // The second search is sent without waiting for the first; after all requests only its 2
        // results remain.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForRequests();
        assertEquals(2, list.getAdapter().getItemCount());

        // With the server stopped, the new listing's first page fails, so the search runs before
        // any page arrived.
        server.stop();
        ProductCompareListing offline = start(ProductCompareListing.class, new Intent());
        waitForRequests();
        ((EditText) offline.findViewById(R.id.search_view)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(toast().contains(offline.getString(R.string.connection_error)));
    }

    static void sort(ProductCompareListing listing, int choice) {
        listing.findViewById(R.id.menuSort).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice is used as both position and id for the clicked item.
        sort.getListView().performItemClick(sort.getListView().getChildAt(choice), choice, choice);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = texts(list.getChildAt(i));
            // The row of a page on its way shows no text.
            if (!row.isEmpty()) {
                out.add(row.get(0));
            }
        }
        return out;
    }

    /** Searches the listing from its toolbar field and waits for the reply. */
    static void search(final ProductCompareListing listing, String text) {
        final TextView count = (TextView) listing.findViewById(R.id.tvFilterCount);
        // Clearing the count first keeps the wait from passing on the previous search's "Results"
        // text.
        count.setText("");
        EditText field = (EditText) listing.findViewById(R.id.search_view);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> count.getText().toString().endsWith("Results"));
    }

    @Test
    public void compareFromHomeStartsEmptyAndNeedsTwoProducts() {
        // Built directly rather than from an Intent, so the home compare button opens Compare with
        // no product.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCompare).performClick();
        Compare compare = start(Compare.class, nextStarted(main, Compare.class));
        assertShown(compare, compare.getString(R.string.compare_list_empty));
        compare.findViewById(R.id.btnCompareStart).performClick();
        assertEquals(compare.getString(R.string.compare_need_two), toast());
        // No started activity means CompareProducts was not opened.
        assertNull(Shadows.shadowOf(compare).getNextStartedActivity());
    }
}
