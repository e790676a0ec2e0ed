/*
 * Drives MainActivity under Robolectric to check what the home screen shows and where its taps
 * lead. The static helpers reach into the live screen. One waits until both the sections and the
 * cart count have arrived. Others read the toolbar's cart icon and record the text its badge layer
 * draws, or pick the slide on screen or a product tile by its name. The main test runs as one
 * chain: open home, follow a slide and a tile to ProductDetaills, add that product to the cart,
 * then return home to see the new badge count and the recently viewed row.
 */
package com.tallanor.starlink;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tallanor.starlink.helpers.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The home screen of MainActivity: sections, slider, cart badge, footer, category buttons, drawer. */
public class HomeTest extends ShopTest {

    /** MainActivity once the home sections and the cart count have arrived. */
    static MainActivity loaded(final MainActivity main) {
        // Both conditions must hold together. A hidden progress bar marks the sections as drawn,
        // and a null action view on the cart item is taken as the cart count having arrived; with
        // either alone, the tests could read a half-loaded screen.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.progressBarLoading).getVisibility() == View.GONE
                        && cartItem(main).getActionView() == null;
            }
        });
        return main;
    }

    /**
     * The item is looked up afresh on every call, so polling in loaded and badge always sees the
     * item currently in the menu.
     */
    static MenuItem cartItem(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cart);
    }

    /** The texts the badge layer of the cart icon draws. */
    static List<String> drawnTexts(Drawable badge) {
        final List<String> out = new ArrayList<String>();
        // The drawable is given a 48 by 48 box before drawing, since draw works within the bounds
        // last set on it.
        badge.setBounds(0, 0, 48, 48);
        // This Canvas records each drawText call instead of painting, so the list holds exactly
        // the strings the badge drew, in order. An empty list means no number was drawn at all.
        badge.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }
        });
        return out;
    }

    static List<String> badge(MainActivity main) {
        // The cart icon is a LayerDrawable, and its ic_badge layer must be a Utils.BadgeDrawable,
        // or the assertion fails before anything is drawn.
        Drawable layer = ((LayerDrawable) cartItem(main).getIcon()).findDrawableByLayerId(R.id.ic_badge);
        assertTrue(layer instanceof Utils.BadgeDrawable);
        return drawnTexts(layer);
    }

    /** The slide of the pager that is on screen. */
    static View shownSlide(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A ViewPager lays its pages side by side and scrolls to the current one, so the child
            // whose left edge equals the scroll offset is the one on screen. For example, with
            // 1080-pixel pages and scrollX 1080, that is the page whose left edge is 1080.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Reached when no child lines up with the scroll offset, for instance part way through a
        // swipe.
        throw new AssertionError("no slide shown");
    }

    static View tile(LinearLayout row, String name) {
        for (int i = 0; i < row.getChildCount(); i++) {
            // The first child whose texts include the name wins, and its MainLay view is returned
            // as the part that takes the click. The failure message lists every text in the row.
            if (texts(row.getChildAt(i)).contains(name)) {
                return row.getChildAt(i).findViewById(R.id.MainLay);
            }
        }
        throw new AssertionError(name + " not in " + texts(row));
    }

    @Test
    public void homeShowsSectionsSliderAndCartBadge() {
        // The controller is kept so the same activity can later be taken through pause, stop and
        // restart.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = loaded(controller.get());
        LinearLayout latest = (LinearLayout) main.findViewById(R.id.latest_arrivals);
        // Only the first two texts of each section are compared: the first product's name and its
        // price.
        assertEquals(Arrays.asList("Aster One", "$699.00"), texts(latest).subList(0, 2));
        assertEquals(Arrays.asList("Aster Note", "$849.00"), texts(main.findViewById(R.id.best_products)).subList(0, 2));
        assertEquals(View.GONE, main.findViewById(R.id.ll_RecentlyViewdContainer).getVisibility());
        // A fresh start has nothing recently viewed and an empty cart, so the badge draws no text
        // at all rather than a 0.
        assertEquals(Collections.emptyList(), badge(main));

        ViewPager slider = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(2, slider.getAdapter().getCount());
        // The click goes to the image inside whichever slide is on screen, and the started intent
        // must carry that slide's slug.
        shownSlide(slider).findViewById(R.id.sliderImage).performClick();
        assertEquals("101", nextStarted(main, ProductDetaills.class).getStringExtra("slug"));

        tile(latest, "Fjord Studio Headphones").performClick();
        Intent open = nextStarted(main, ProductDetaills.class);
        assertEquals("304", open.getStringExtra("slug"));
        // The intent is started for real so the product can be added from its own page. Waiting
        // for the model code makes sure the product has loaded before the button is pressed.
        ProductDetaills details = start(ProductDetaills.class, open);
        waitForText(details, "FJ-SH");
        details.findViewById(R.id.btnCart).performClick();
        // The toast only appears once the add-to-cart reply is handled, so the test waits for any
        // toast before reading its first text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("Product added to cart", texts(ShadowToast.getLatestToast().getView()).get(0));

        // Back on the home screen the badge is redrawn with the new count.
        controller.pause().stop().restart().resume();
        // Each poll calls badge(main), which re-checks the layer type, until exactly one text,
        // "1", is drawn.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge(main).equals(Collections.singletonList("1"));
            }
        });

        // A second MainActivity builds the screen anew. It now lists the product opened above as
        // recently viewed, with its name and price after the section title.
        MainActivity again = loaded(start(MainActivity.class, null));
        assertEquals(Arrays.asList("Recently viewed", "Fjord Studio Headphones", "$149.00"),
                texts(again.findViewById(R.id.ll_RecentlyViewdContainer)));
    }

    /** Once the home screen is gone, its slider timer and its blinking label stop. */
    @Test
    public void closedHomeStopsItsSliderAndBlinking() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final View latest = loaded(controller.get()).findViewById(R.id.tvLatest);
        // Timer threads are counted once the screen has loaded. Destroying it must bring the count
        // below this figure; waiting for a drop rather than for zero keeps unrelated timers in the
        // JVM from blocking the wait.
        final int timers = timerThreads();
        controller.pause().stop().destroy();
        waitFor(() -> timerThreads() < timers);
        // The label's visibility right after destroy is the baseline. Over 1.5 s, more than two
        // blink periods, the main looper is idled every 50 ms so any pending blink would run, and
        // each check requires the visibility to stay unchanged.
        int shown = latest.getVisibility();
        // The label blinks every 0.7 s while the screen lives.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, latest.getVisibility());
        }
    }

    static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer- followed by a number by default. The count
            // covers every such live thread in the JVM, not only this screen's.
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void footerAndCategoryButtonsOpenTheirScreens() {
        MainActivity main = loaded(start(MainActivity.class, null));
        // The two arrays run in parallel: each click on button i is followed by nextStarted for
        // screen i.
        int[] buttons = {R.id.btnFooterLocation, R.id.btnFloatSearch, R.id.btnDeals, R.id.btnCompare, R.id.btnPaytv};
        Class<?>[] screens = {Location.class, SearchActivity.class, Deals.class, Compare.class, PayTV.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            nextStarted(main, screens[i]);
        }
        int[] categories = {R.id.btnMobile, R.id.btnTablets, R.id.btnAccessories};
        String[] titles = {"Handsets", "Tablets", "Accessories"};
        for (int i = 0; i < categories.length; i++) {
            main.findViewById(categories[i]).performClick();
            Intent products = nextStarted(main, Products.class);
            // Category ids count from 1 in button order, so Mobile gives "1", Tablets "2" and
            // Accessories "3". The manufacturer id must be the empty string, not missing.
            assertEquals(String.valueOf(i + 1), products.getStringExtra("category_id"));
            assertEquals("", products.getStringExtra("manufacturer_id"));
            assertEquals(titles[i], products.getStringExtra("actionbar_title"));
        }
        Class<?>[] more = {StarlinkLife.class, Services.class, HRService.class, ContactUs.class};
        for (int i = 0; i < more.length; i++) {
            main.findViewById(R.id.btnFooterMore).performClick();
            // The popup is opened anew on every pass and its latest instance is read from the
            // shadow application, so each entry is checked and tapped on a fresh popup.
            View popup = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
            assertEquals(Arrays.asList("Starlink Life", "Services", "HR Services", "Contact Us"), texts(popup));
            ((ViewGroup) popup.findViewById(R.id.quickActionTrack)).getChildAt(i).performClick();
            nextStarted(main, more[i]);
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity main = loaded(start(MainActivity.class, null));
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        assertEquals(Arrays.asList("Mobiles", "Tablets", "Accessories", "Pay TV", "Locations"), texts(drawer));
        Class<?>[] screens = {SubMenu.class, SubMenu.class, Products.class, PayTV.class, Location.class};
        // Only the first three entries carry a category id. Pay TV and Locations start screens
        // without that extra, so null is expected.
        String[] categories = {"1", "2", "3", null, null};
        for (int i = 0; i < screens.length; i++) {
            // The row view, its position, and the position again as the id are passed, as a real
            // tap on row i would report them.
            drawer.performItemClick(drawer.getChildAt(i), i, i);
            assertEquals(categories[i], nextStarted(main, screens[i]).getStringExtra("category_id"));
        }
    }

    @Test
    public void badgeIsHiddenAgainWhenTheCountFallsToZero() {
        Context context = RuntimeEnvironment.getApplication();
        // The cart icon is loaded straight from the application's resources, so the badge is
        // checked without any activity.
        LayerDrawable icon = (LayerDrawable) context.getResources().getDrawable(R.drawable.ic_menu_cart);
        Utils.setBadgeCount(context, icon, 12);
        Drawable badge = icon.findDrawableByLayerId(R.id.ic_badge);
        assertEquals(Collections.singletonList("12"), drawnTexts(badge));
        Utils.setBadgeCount(context, icon, 0);
        // Setting zero keeps the same layer object in place; that drawable simply draws no text
        // afterwards, while 12 was drawn as the string "12".
        assertSame(badge, icon.findDrawableByLayerId(R.id.ic_badge));
        assertEquals(Collections.emptyList(), drawnTexts(badge));
    }
}
