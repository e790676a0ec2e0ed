/*
 * Acts as a menu screen: four text views each open a different activity through an explicit
 * intent, and this screen stays in the back stack underneath. The context field lets the click
 * listeners build those intents, since inside them `this` is the listener. Leaving through the up
 * arrow or the back key finishes the activity and plays the same slide animation.
 */
package com.tallanor.starlink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class PayTV extends AppCompatActivity {

    /**
     * Refers to the activity itself, so the anonymous click listeners below can pass it to the
     * Intent constructor.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_tv);
        //setting up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        TextView mainToolbarTitle = (TextView) findViewById(R.id.main_toolbar_title);
        mainToolbarTitle.setText(getResources().getString(R.string.paytv_heading));

        TextView tvBein = (TextView) findViewById(R.id.tvBein);
        // Each listener starts its target activity on top of this one without finishing this
        // screen, so back returns here.
        tvBein.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BeinSports.class);
                startActivity(intent);
            }
        });

        TextView tvOSN = (TextView) findViewById(R.id.tvOsn);
        tvOSN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Osn.class);
                startActivity(intent);
            }
        });

        TextView tvMosaic = (TextView) findViewById(R.id.tvMosaic);
        tvMosaic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Mosaic.class);
                startActivity(intent);
            }
        });

        TextView tvCorporates = (TextView) findViewById(R.id.tvCorporates);
        tvCorporates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Corporates.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu with no items of its
        // own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                // Applied right after finish so closing uses these slide animations instead of the
                // default.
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
