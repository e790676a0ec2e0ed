package com.tallanor.starlink;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tallanor.starlink.app.AppConfig;

/**
 * In-app browser: loads the page passed under AppConfig.BROWSER_URL. Links followed on the page
 * open in the same view; the toolbar shows the page title once the page has loaded.
 */
public class BrowserActivity extends AppCompatActivity {

    private TextView mainToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        //setting up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        mainToolbarTitle = (TextView) findViewById(R.id.main_toolbar_title);
        // The app name stands in until the page reports a title of its own.
        mainToolbarTitle.setText(getResources().getString(R.string.app_name));

        WebView webView = (WebView) findViewById(R.id.webView);
        // With a WebViewClient set, links open in this view instead of an outside browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = view.getTitle();
                if (title != null && !title.trim().isEmpty()) {
                    mainToolbarTitle.setText(title);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra(AppConfig.BROWSER_URL));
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
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
