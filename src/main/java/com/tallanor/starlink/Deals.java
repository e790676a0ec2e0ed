package com.tallanor.starlink;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.tallanor.starlink.helpers.SliderFragmentAdapter;
import com.tallanor.starlink.models.DealData;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current deals from DEALS_URL, shown as slides like the home banners; a slide whose link is a
 * product id opens that product.
 */
public class Deals extends AppCompatActivity {

    private SharedPreferences myPreferences;
    private RelativeLayout progressBarLoading;
    private TextView tvNoData;
    private LinearLayout llDeals;
    private ViewPager mPager;
    private CirclePageIndicator indicator;
    private final ArrayList<DealData> deal_data = new ArrayList<DealData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.deals_heading));

        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
        tvNoData = (TextView) findViewById(R.id.tvNodata);
        llDeals = (LinearLayout) findViewById(R.id.llDeals);
        mPager = (ViewPager) findViewById(R.id.pager);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setRadius(5);
        indicator.setPageColor(getResources().getColor(R.color.white));
        indicator.setFillColor(getResources().getColor(R.color.colorPrimary));
        indicator.setStrokeColor(getResources().getColor(R.color.colorPrimary));
        indicator.setStrokeWidth(2);

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.DEALS_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.DEALS_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            JSONArray jsonArray = jsonObject.getJSONArray("deals");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObj = jsonArray.getJSONObject(i);
                                DealData d_data = new DealData();
                                d_data.setThumbnail(jObj.getString("image").replaceAll(" ", "%20"));
                                // The link is a product id, or "" for a deal that opens nothing.
                                d_data.setId(jObj.getString("link"));
                                deal_data.add(d_data);
                            }
                        } catch (Exception e) {
                            // A reply that cannot be read is shown like a failed request.
                            showToast(getResources().getString(R.string.connection_error));
                        }
                        if (deal_data.isEmpty()) {
                            llDeals.setVisibility(View.GONE);
                            tvNoData.setVisibility(View.VISIBLE);
                        } else {
                            mPager.setAdapter(new SliderFragmentAdapter(getSupportFragmentManager(), deal_data));
                            indicator.setViewPager(mPager);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBarLoading.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.connection_error));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                String credentials = AppConfig.API_CREDENTIALS;
                String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                return headerMap;
            }
        };

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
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
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
