/*
 * Lists the notifications kept by SharedPreferenceAlerts in a one-column RecyclerView, in the
 * reverse of their stored order. getAllAlerts reads the stored list and attaches a fresh adapter.
 * It runs on create, again in onRestart when the user comes back to this screen, and after the
 * delete action clears every stored notification.
 */
package com.tallanor.starlink;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.tallanor.starlink.adapters.AlerttDataAdapter;
import com.tallanor.starlink.helpers.SharedPreferenceAlerts;
import com.tallanor.starlink.models.AlertData;

import java.util.ArrayList;
import java.util.Collections;

public class Alerts extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    public AlerttDataAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    private ArrayList<AlertData> dataArray = new ArrayList<>();
    private Context context = this;

    private SharedPreferenceAlerts sharedPreferenceAlerts;
    public ArrayList<AlertData> alert_data;
    AlertData p_data;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);


        //setting up custom toolbar here
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);

        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.inbox_heading));

        initialise();

        // Both objects are created before getAllAlerts, which depends on them; the single layout
        // manager is reused by every reload.
        sharedPreferenceAlerts = new SharedPreferenceAlerts();
        mLayoutManager  = new GridLayoutManager(this, 1);

        getAllAlerts();
    }

    private void getAllAlerts(){
        // Reversed in place, so the last stored alert appears at the top; when storage returns
        // null, no adapter is attached by this call.
        alert_data = sharedPreferenceAlerts.getNotificationData(this);
        if(alert_data != null) {
            Collections.reverse(alert_data);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new AlerttDataAdapter(alert_data, context, mRecyclerView);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getAllAlerts();
    }

    //************* Initialisation
    private void initialise() {
        mRecyclerView       = (RecyclerView) findViewById(R.id.my_recycler_view);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alerts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_delete:
                // Clears storage first, then reloads the list from it.
                sharedPreferenceAlerts.removeAllNotification(getApplicationContext());
                Toast.makeText(getApplicationContext(), "All Notifications cleared",Toast.LENGTH_SHORT).show();
                getAllAlerts();
                break;
            case android.R.id.home:
                /**
                 * The navigation icon Home as Up is clicked
                 * */
                finish();
                return true;
        }

        // Delete reaches this line through break; Up has already returned true above.
        return super.onOptionsItemSelected(item);
    }
}
