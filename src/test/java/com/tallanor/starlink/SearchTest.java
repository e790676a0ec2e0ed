/*
 * Checks the search screen under Robolectric. A query sent with the keyboard's search key opens
 * Products with the query in the search_string extra. Each query is kept once in a history that
 * outlives the screen, and an empty query opens nothing. History rows are read after idling the
 * main looper, and tapping a row searches again and moves that query to the end of the list.
 */
package com.tallanor.starlink;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The search screen, its history and the product list it opens. */
public class SearchTest extends ShopTest {

    /** Types the query and presses the keyboard's search key. */
    static void search(SearchActivity screen, String query) throws InterruptedException {
        // History entries are told apart by the time they were made; a user never searches twice
        // in the same millisecond.
        Thread.sleep(2);
        EditText field = (EditText) screen.findViewById(R.id.search_view);
        field.setText(query);
        // IME_ACTION_SEARCH goes to the field's editor-action listener, as a press of the
        // keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static List<String> history(SearchActivity screen) {
        // Idling first makes the list reflect any change queued on the main looper.
        Shadows.shadowOf(getMainLooper()).idle();
        return texts(screen.findViewById(R.id.list_search));
    }

    static Intent tapHistory(SearchActivity screen, int row) {
        ListView list = (ListView) screen.findViewById(R.id.list_search);
        // The row's view, position and adapter id are passed as a real tap passes them. The tap
        // starts Products, and that intent is returned.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        return nextStarted(screen, Products.class);
    }

    @Test
    public void searchShowsMatchingProductsAndHistorySearchesAgain() throws Exception {
        SearchActivity screen = start(SearchActivity.class, null);
        search(screen, "slate");
        Intent open = nextStarted(screen, Products.class);
        assertEquals("slate", open.getStringExtra("search_string"));
        Products products = start(Products.class, open);
        // Slate should match two products, and their names are compared in list order.
        CatalogueTest.waitForRows(products, 2);
        assertEquals(Arrays.asList("Dune Slate 12", "Dune Slate 8"), CatalogueTest.names(products));
        assertEquals(Collections.singletonList("slate"), history(screen));

        assertEquals("slate", tapHistory(screen, 0).getStringExtra("search_string"));
        // Searching again from history does not add a second slate entry.
        assertEquals(Collections.singletonList("slate"), history(screen));
    }

    @Test
    public void historyKeepsOneEntryPerQueryNewestLast() throws Exception {
        SearchActivity screen = start(SearchActivity.class, null);
        search(screen, "dune");
        search(screen, "aster");
        search(screen, "dune");
        // The repeated dune leaves a single dune entry, now after aster, so the rows read aster
        // then dune.
        assertEquals(Arrays.asList("aster", "dune"), history(screen));
        assertEquals("aster", tapHistory(screen, 0).getStringExtra("search_string"));
        // Tapping aster makes it the latest query, so it moves to the end.
        assertEquals(Arrays.asList("dune", "aster"), history(screen));
        // The history outlives the screen.
        assertEquals(Arrays.asList("dune", "aster"), history(start(SearchActivity.class, null)));
    }

    @Test
    public void emptySearchIsRefused() throws Exception {
        SearchActivity screen = start(SearchActivity.class, null);
        search(screen, "");
        // An empty query sent from the keyboard starts nothing.
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The toolbar's search action on the empty field shows the search_error toast instead.
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search));
        assertEquals(screen.getString(R.string.search_error), texts(ShadowToast.getLatestToast().getView()).get(0));
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        // Neither attempt stored a history entry.
        assertEquals(Collections.emptyList(), history(screen));
    }
}
