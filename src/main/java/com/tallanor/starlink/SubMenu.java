/*
 * Lists the manufacturers of one category. onCreate reads the title and category id from the
 * intent, binds an ArrayAdapter to makerNames and calls loadManufacturers once. That method posts
 * the category id, API key and any stored token. The reply handler fills makerIds and makerNames
 * in step, so one position in both lists describes one maker. It then refreshes the adapter and
 * shows the no-data text when no names arrived. Failed requests and unreadable replies show a
 * centered custom toast.
 */
package com.tallanor.starlink;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The makers of one category (extras actionbar_title, category_id), read from
 * MANUFACTURERS_URL. A row opens Products for that category and maker.
 */
public class SubMenu extends AppCompatActivity {

    /**
     * Holds ApiToken, which is added to the request when present.
     */
    private SharedPreferences myPreferences;
    private RelativeLayout progressBarLoading;
    private TextView tvNoData;
    /**
     * Stays empty when no extra supplies it, and the empty value is still sent to the server.
     */
    private String category_id = "";
    /**
     * makerIds and makerNames are parallel: index i in each refers to the same maker, and the
     * click listener relies on that.
     */
    private final ArrayList<String> makerIds = new ArrayList<>();
    private final ArrayList<String> makerNames = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_menu);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        TextView toolbar_title = (TextView) findViewById(R.id.main_toolbar_title);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("actionbar_title") != null) {
                toolbar_title.setText(extras.getString("actionbar_title"));
            }
            if (extras.getString("category_id") != null) {
                category_id = extras.getString("category_id");
            }
        }

        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
        tvNoData = (TextView) findViewById(R.id.tvNodata);

        ListView lvMakers = (ListView) findViewById(R.id.lvMakers);
        // The adapter wraps makerNames itself, so names added to that list show once
        // notifyDataSetChanged runs.
        mAdapter = new ArrayAdapter<String>(this, R.layout.sub_menu_row, makerNames);
        lvMakers.setAdapter(mAdapter);
        lvMakers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), Products.class);
                intent.putExtra("actionbar_title", makerNames.get(position));
                intent.putExtra("category_id", category_id);
                intent.putExtra("manufacturer_id", makerIds.get(position));
                startActivity(intent);
            }
        });

        loadManufacturers();
    }

    private void loadManufacturers() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("category_id", category_id);
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        // Marks any cached entry for this URL as fully expired so Volley fetches the list again
        // instead of serving a stored reply.
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.MANUFACTURERS_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.MANUFACTURERS_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            // A reply without a manufacturers array throws here and is reported as
                            // a connection error.
                            JSONArray jsonArray = jsonObject.getJSONArray("manufacturers");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObj = jsonArray.getJSONObject(i);
                                makerIds.add(jObj.getString("manufacturer_id"));
                                // Html.fromHtml turns entities in the name into plain characters,
                                // e.g. "A &amp; B" becomes "A & B".
                                makerNames.add(Html.fromHtml(jObj.getString("name")).toString());
                            }
                        } catch (Exception e) {
                            // A reply that cannot be read is shown like a failed request.
                            showToast(getResources().getString(R.string.connection_error));
                        }
                        // This runs after the try/catch, so the list and the no-data text update
                        // on a parse failure too.
                        mAdapter.notifyDataSetChanged();
                        // With no names, from an empty array or a failed parse, only the no-data
                        // text explains the blank list.
                        tvNoData.setVisibility(makerNames.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loader is hidden on failure as well, so the screen does not stay busy.
                progressBarLoading.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.connection_error));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers on every attempt, so a retry carries the same
                // Authorization header.
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                String credentials = AppConfig.API_CREDENTIALS;
                // The credentials string is Base64 encoded with NO_WRAP so no line break ends up
                // inside the header value, then prefixed with "Basic ".
                String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                return headerMap;
            }
        };

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        // The timeout comes from AppConfig; the retry count and backoff keep Volley's defaults.
        RetryPolicy policy = new DefaultRetryPolicy(AppConfig.TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        // The toast is centered with zero offsets and shown for the short duration.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
