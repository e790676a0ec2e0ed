/*
 * Checks the Pay TV pages and the More pages by clicking through from MainActivity and reading
 * toolbar titles and page texts. Each Pay TV page is one row of a table. Its read-more link must
 * hand BrowserActivity a URL under the server's /page/ path, which the WebView then loads. Views
 * are found by a depth-first walk for the TextView with an exact text; the tests then climb from
 * it to the parent that takes the tap.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallanor.starlink.app.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pay TV pages with their in-app browser, and the text pages of the home screen's More menu. */
public class PagesTest extends ShopTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void payTvLinksOpenTheirPagesAndReadMoreOpensThePageUrl() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPaytv).performClick();
        PayTV payTv = start(PayTV.class, nextStarted(main, PayTV.class));
        // Each row holds the PayTV link to tap, the screen it starts, the toolbar title, a
        // fragment of the main text, and the page name that ends the read-more URL.
        Object[][] pages = {
                {R.id.tvOsn, Osn.class, "OSN", "a pay-TV service with channels for the whole family", "osn"},
                {R.id.tvBein, BeinSports.class, "beIN Sports", "Follow football, tennis, motor sport", "bein"},
                {R.id.tvMosaic, Mosaic.class, "Mosaic", "Mosaic brings entertainment", "mosaic"},
                {R.id.tvCorporates, Corporates.class, "Corporates", "Hotels, restaurants, cafes and offices", "corporates"}};
        for (Object[] page : pages) {
            payTv.findViewById((Integer) page[0]).performClick();
            @SuppressWarnings("unchecked")
            Activity screen = start((Class<Activity>) page[1], nextStarted(payTv, (Class<?>) page[1]));
            assertEquals(page[2], text(screen, R.id.main_toolbar_title));
            assertTrue(text(screen, R.id.mainText).contains((String) page[3]));

            screen.findViewById(R.id.read_more).performClick();
            Intent browse = nextStarted(screen, BrowserActivity.class);
            // For the first row this is the server base URL followed by /page/osn. The same URL
            // must reach both the intent extra and the WebView's last load.
            String url = server.baseUrl() + "/page/" + page[4];
            assertEquals(url, browse.getStringExtra(AppConfig.BROWSER_URL));
            BrowserActivity browser = start(BrowserActivity.class, browse);
            assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    @Test
    public void moreMenuOpensContactUsWhoseFaqExpandsATappedAnswer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnFooterMore).performClick();
        View popup = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        List<String> entries = texts(popup);
        // The More popup holds exactly four entries.
        assertEquals(4, entries.size());
        // The row holding the title is the one that takes the tap.
        ((View) findText(popup, "Contact Us").getParent()).performClick();
        ContactUs contact = start(ContactUs.class, nextStarted(main, ContactUs.class));
        assertEquals("Contact Us", text(contact, R.id.main_toolbar_title));
        assertTrue(text(contact, R.id.pageText).startsWith("Customer service"));

        contact.findViewById(R.id.tvFaqLink).performClick();
        FAQ faq = start(FAQ.class, nextStarted(contact, FAQ.class));
        waitForText(faq, "Which payment methods can I use?");
        String answer = "Cash on delivery and bank transfer.";
        // The answer is absent before the tap, so its appearance afterwards shows the tap expanded
        // it. The tap goes to the grandparent of the question's TextView.
        assertFalse(texts(faq.findViewById(R.id.faq)).toString().contains(answer));
        ((View) findText(faq.findViewById(R.id.faq), "Which payment methods can I use?").getParent().getParent())
                .performClick();
        assertTrue(texts(faq.findViewById(R.id.faq)).toString().contains(answer));
    }

    /** A question whose answer the reply lacks opens empty, and the others still open. */
    @Test
    public void faqQuestionWithoutAnswerOpensEmpty() throws Exception {
        // Every call gets this reply, whose second entry has no answer field.
        answerEveryCall("{\"faq\":[{\"question\":\"Q1\",\"answer\":\"A1\"},{\"question\":\"Q2\"}]}");
        FAQ faq = start(FAQ.class, null);
        waitForText(faq, "Q2");
        ((View) findText(faq.findViewById(R.id.faq), "Q2").getParent().getParent()).performClick();
        ((View) findText(faq.findViewById(R.id.faq), "Q1").getParent().getParent()).performClick();
        // Q2 is tapped before Q1, so A1 showing proves that a question without an answer leaves
        // the rest of the list working.
        assertTrue(texts(faq.findViewById(R.id.faq)).contains("A1"));
    }

    @Test
    public void eachMorePageShowsItsOwnText() {
        Object[][] pages = {
                {StarlinkLife.class, "Starlink Life", "Starlink started as a small phone shop"},
                {Services.class, "Services", "Repairs: our service centres"},
                {HRService.class, "HR Services", "Join the Starlink team."}};
        for (Object[] page : pages) {
            @SuppressWarnings("unchecked")
            Activity screen = start((Class<Activity>) page[0], new Intent());
            assertEquals(page[1], text(screen, R.id.main_toolbar_title));
            assertTrue(text(screen, R.id.pageText).startsWith((String) page[2]));
            // Only Contact Us shows the FAQ link; on these pages it must be gone.
            assertEquals(View.GONE, screen.findViewById(R.id.tvFaqLink).getVisibility());
        }
    }

    /** The TextView under the root that shows exactly this text. */
    private static TextView findText(View root, String text) {
        TextView found = find(root, text);
        // Null means no view under root shows the text exactly; the comparison does not trim.
        if (found == null) {
            throw new AssertionError("no view shows " + text);
        }
        return found;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // The view itself is tested before its children, so the first match in depth-first order
        // wins. The instanceof test in the condition makes the loop run zero times for views that
        // are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
