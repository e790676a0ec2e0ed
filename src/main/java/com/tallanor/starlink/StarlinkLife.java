/*
 * Shows a static text page. onCreate sets the toolbar heading and the body from the string ids
 * that headingId and textId return. Subclasses override those two methods to reuse this layout and
 * its exit handling. The up arrow and the back key both finish the activity with the same slide
 * animation.
 */
package com.tallanor.starlink;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Text page of the home screen's More menu: life at Starlink, from a string resource. Services,
 * HRService and ContactUs are the same page with their own title and text.
 */
public class StarlinkLife extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);
        //setting up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden because the layout's own main_toolbar_title view carries
        // the heading.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        TextView mainToolbarTitle = (TextView) findViewById(R.id.main_toolbar_title);
        // headingId and textId run during super.onCreate, so an override must return a fixed
        // resource id and not read fields that a subclass sets later.
        mainToolbarTitle.setText(getResources().getString(headingId()));

        TextView pageText = (TextView) findViewById(R.id.pageText);
        pageText.setText(getString(textId()));
    }

    /**
     * These defaults give this page's own heading and text.
     */
    protected int headingId() {
        return R.string.starlink_life_heading;
    }

    protected int textId() {
        return R.string.starlink_life_text;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the options menu stays empty; only the home arrow is handled,
        // below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                // overridePendingTransition comes right after finish so this animation replaces
                // the default exit, and the back key uses the same pair.
                overridePendingTransition(R.anim.right_slide_out, R.anim.right_slide_in);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.right_slide_out, R.anim.right_slide_in);
    }
}
