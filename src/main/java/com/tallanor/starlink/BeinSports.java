package com.tallanor.starlink;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;

/**
 * Static information screen for the beIN Sports offer, laid out like Osn: a header image from the
 * server, text from resources and a link that opens the offer's page in the in-app browser. Mosaic
 * and Corporates are the same screen with their own title, text, image and page.
 */
public class BeinSports extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osn);
        //setting up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        TextView mainToolbarTitle = (TextView) findViewById(R.id.main_toolbar_title);
        mainToolbarTitle.setText(getResources().getString(headingId()));

        NetworkImageView image = (NetworkImageView) findViewById(R.id.image);
        // Get the shared ImageLoader.
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        // Set the URL of the image that should be loaded into this view, and
        // specify the ImageLoader that will be used to make the request.
        image.setImageUrl(AppConfig.IMAGE_URL + imageName(), imageLoader);

        TextView myText = (TextView) findViewById(R.id.mainText);
        // The string resource holds HTML markup, which fromHtml renders as styled text.
        myText.setText(Html.fromHtml(getString(textId())));
        TextView readMore = (TextView) findViewById(R.id.read_more);
        readMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(
                        getApplicationContext(), BrowserActivity.class);
                browserIntent.putExtra(AppConfig.BROWSER_URL,
                        pageUrl());
                startActivity(browserIntent);
            }
        });
    }

    protected int headingId() {
        return R.string.bein_heading;
    }

    protected int textId() {
        return R.string.bein;
    }

    protected String imageName() {
        return "bein.png";
    }

    protected String pageUrl() {
        return AppConfig.URL_BEIN;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                // Called right after finish so the slide animation replaces the default close
                // transition.
                overridePendingTransition(R.anim.right_slide_out, R.anim.right_slide_in);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back is handled here instead of by super so that it uses the same slide-out animation as
        // the toolbar arrow.
        finish();
        overridePendingTransition(R.anim.right_slide_out, R.anim.right_slide_in);
    }
}
