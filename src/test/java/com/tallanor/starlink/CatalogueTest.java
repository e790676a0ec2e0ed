/*
 * Covers the browsing screens: the maker list opened from the home drawer, the product list with
 * its sort dialog, paging and filter screen, the filter screen given a partly readable reply, and
 * the deals pager. The helpers read the Products RecyclerView: waitForRows polls until the adapter
 * count matches and load_call is false, so no check runs while a page request is outstanding, and
 * names reads the first text of each attached row. fromHome starts the home screen, taps a button
 * and returns the Intent it fired, which each test then starts itself.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.tallanor.starlink.adapters.ProductCompareDataAdapter;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Maker list, product list (sort, paging, filter) and deals. */
public class CatalogueTest extends ShopTest {

    static RecyclerView list(Products products) {
        return (RecyclerView) products.findViewById(R.id.my_recycler_view);
    }

    /** Waits until the list holds that many rows and no request is pending. */
    static void waitForRows(final Products products, final int rows) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts are needed: the count could match while a request is still running
                // that would change it.
                return !products.load_call && list(products).getAdapter().getItemCount() == rows;
            }
        });
    }

    /** Scrolls the list to its last row, as a user's swipe to the end does. */
    static void scrollToEnd(RecyclerView list) {
        // Going to the top first and idling the main looper after each jump lets each scroll be
        // handled, so a repeat call reaches the last row again.
        list.scrollToPosition(0);
        Shadows.shadowOf(getMainLooper()).idle();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Shadows.shadowOf(getMainLooper()).idle();
    }

    static List<String> names(Products products) {
        List<String> out = new ArrayList<String>();
        RecyclerView list = list(products);
        // Only attached children are read, so this lists the rows laid out on screen, not every
        // adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(texts(list.getChildAt(i)).get(0));
        }
        return out;
    }

    static Intent fromHome(int button, Class<?> screen) {
        // The home screen is waited on until loaded before the button is tapped, so the tap
        // reaches a ready screen.
        MainActivity main = HomeTest.loaded(start(MainActivity.class, null));
        main.findViewById(button).performClick();
        return nextStarted(main, screen);
    }

    @Test
    public void makerListOpensProductsOfAMaker() {
        MainActivity main = HomeTest.loaded(start(MainActivity.class, null));
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        // The first drawer entry opens the maker list.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        SubMenu makers = start(SubMenu.class, nextStarted(main, SubMenu.class));
        waitForText(makers, "Dune");
        ListView rows = (ListView) makers.findViewById(R.id.lvMakers);
        assertEquals(Arrays.asList("Aster", "Boreal", "Corvo", "Dune"), texts(rows));
        // Tapping the second maker row, Boreal, sends manufacturer_id "2" as a string extra.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent open = nextStarted(makers, Products.class);
        assertEquals("2", open.getStringExtra("manufacturer_id"));
        Products products = start(Products.class, open);
        waitForRows(products, 3);
        assertEquals(Arrays.asList("Boreal X5", "Boreal X3", "Boreal Lite"), names(products));
    }

    @Test
    public void productListSortsPagesAndFilters() {
        final Products products = start(Products.class, fromHome(R.id.btnMobile, Products.class));
        // The first page holds 10 of the 12 results the header reports.
        waitForRows(products, 10);
        waitForText(products, "12 Results");
        assertEquals("Aster One", names(products).get(0));

        // The end of the first page loads the second one, two seconds later.
        scrollToEnd(list(products));
        // idleFor moves the looper clock 2000 ms forward, so the delayed second page request runs.
        Shadows.shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        // 10 from the first page plus 2 from the second gives 12.
        waitForRows(products, 12);
        // All 12 are there: the end of the list asks for nothing more.
        scrollToEnd(list(products));
        Shadows.shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        // With every result loaded, the second scroll to the end leaves load_call false: no third
        // request is made.
        assertFalse(products.load_call);
        assertEquals(12, list(products).getAdapter().getItemCount());
        assertTrue(names(products).containsAll(Arrays.asList("Corvo Flip", "Dune Classic")));

        products.findViewById(R.id.menuSort).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = sort.getListView();
        // The second sort choice is picked and confirmed; the list reloads to a first page of 10,
        // headed by the cheapest, and the sort label reads Lowest Price.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(products, 10);
        assertEquals(Arrays.asList("Corvo Flip", "Boreal Lite", "Corvo Go"), names(products).subList(0, 3));
        waitForText(products, "Lowest Price");

        products.findViewById(R.id.menuFilter).performClick();
        Intent filterIntent = nextStarted(products, FilterSelection.class);
        FilterSelection filters = start(FilterSelection.class, filterIntent);
        waitForText(filters, "iOS");
        ArrayList<View> found = new ArrayList<View>();
        // The iOS option view is found by its text inside the filter group; tapping it selects
        // that filter.
        filters.findViewById(R.id.filter).findViewsWithText(found, "iOS", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        filters.findViewById(R.id.btnApply).performClick();
        Intent result = Shadows.shadowOf(filters).getResultIntent();
        // Chosen filter ids come back as a comma-terminated list, so the single id 2 gives "2,".
        assertEquals("2,", result.getStringExtra("filter"));
        // Products gets the result through receiveResult, standing in for the return from
        // FilterSelection.
        Shadows.shadowOf(products).receiveResult(filterIntent, Activity.RESULT_OK, result);
        // The filter cuts the list to 2 rows and the header shows "2 Results" and "Filter (on)".
        waitForRows(products, 2);
        assertEquals(Arrays.asList("Dune S", "Dune S Plus"), names(products));
        assertTrue(texts(products.getWindow().getDecorView()).containsAll(Arrays.asList("2 Results", "Filter (on)")));
    }

    /** A filter reply that could be read only in part still clears and applies what is shown. */
    @Test
    public void partlyReadFiltersStillWork() throws Exception {
        // Shown in reverse: OS, then Brand, whose filter has no name.
        answerEveryCall("{\"filter_groups\":[{\"name\":\"Brand\",\"filter\":[{\"filter_id\":\"3\"}]},"
                + "{\"name\":\"OS\",\"filter\":[{\"filter_id\":\"2\",\"name\":\"iOS\",\"count\":\"2\"}]}]}");
        // Only category_id is passed; every request gets the reply set above.
        FilterSelection filters = start(FilterSelection.class, new Intent().putExtra("category_id", "1"));
        waitForText(filters, "iOS");
        View group = filters.findViewById(R.id.filter);
        ArrayList<View> ios = new ArrayList<View>();
        group.findViewsWithText(ios, "iOS", View.FIND_VIEWS_WITH_TEXT);
        // The view tagged "1" and iOS are both tapped before Clear, so both are selected and then
        // cleared.
        group.findViewWithTag("1").performClick();
        ios.get(0).performClick();
        filters.findViewById(R.id.btnClear).performClick();
        ios.get(0).performClick();
        filters.findViewById(R.id.btnApply).performClick();
        // Only the iOS tap made after Clear remains, so the result is "2," alone.
        assertEquals("2,", Shadows.shadowOf(filters).getResultIntent().getStringExtra("filter"));
    }

    @Test
    public void loadMoreFiresOnceUntilThePageHasLoaded() {
        Intent mobiles = new Intent().putExtra("category_id", "1");
        Products products = start(Products.class, mobiles);
        waitForRows(products, 10);
        // The adapter is cast so the test can set its own load-more listener and call setLoaded.
        ProductCompareDataAdapter adapter = (ProductCompareDataAdapter) list(products).getAdapter();
        final int[] fired = {0};
        // The test's listener counts calls, so the number of load-more triggers can be checked
        // directly.
        adapter.setOnLoadMoreListener(new ProductCompareDataAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                fired[0]++;
            }
        });
        scrollToEnd(list(products));
        scrollToEnd(list(products));
        // Two scrolls to the end fire the listener once: until setLoaded, the adapter holds back
        // further calls.
        assertEquals(1, fired[0]);
        adapter.setLoaded();
        scrollToEnd(list(products));
        // After setLoaded the next scroll to the end fires it again, making 2.
        assertEquals(2, fired[0]);
    }

    @Test
    public void dealSlideOpensItsProduct() {
        Deals deals = start(Deals.class, fromHome(R.id.btnDeals, Deals.class));
        final ViewPager slides = (ViewPager) deals.findViewById(R.id.pager);
        // Waits until the adapter is set and two slide views are attached, so a shown slide exists
        // to tap.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return slides.getAdapter() != null && slides.getChildCount() == 2;
            }
        });
        assertEquals(2, slides.getAdapter().getCount());
        HomeTest.shownSlide(slides).findViewById(R.id.sliderImage).performClick();
        // Tapping the shown slide's image opens ProductDetaills with slug "103".
        assertEquals("103", nextStarted(deals, ProductDetaills.class).getStringExtra("slug"));
    }
}
