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
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of stores: GET_STORE_DETAILS_URL with location_id "0" answers every store. A row
 * opens LocationDetails for its location_id.
 */
public class Location extends AppCompatActivity {

    private SharedPreferences myPreferences;
    private RelativeLayout progressBarLoading;
    private TextView tvNoData;
    private LinearLayout llLocations;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.locations_heading));

        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
        tvNoData = (TextView) findViewById(R.id.tvNodata);
        llLocations = (LinearLayout) findViewById(R.id.llLocations);
        imageLoader = AppController.getInstance().getImageLoader();

        Map<String, String> params = new HashMap<String, String>();
        // "0" asks for every store.
        params.put("location_id", "0");
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.GET_STORE_DETAILS_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.GET_STORE_DETAILS_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            JSONArray jsonArray = jsonObject.getJSONArray("locations");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                llLocations.addView(storeRow(jsonArray.getJSONObject(i)));
                            }
                        } catch (Exception e) {
                            // A reply that cannot be read is shown like a failed request.
                            showToast(getResources().getString(R.string.connection_error));
                        }
                        tvNoData.setVisibility(llLocations.getChildCount() == 0 ? View.VISIBLE : View.GONE);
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

    /**
     * One row: image, name and address of a store; a tap opens its details.
     */
    private View storeRow(JSONObject jObj) throws Exception {
        View row = getLayoutInflater().inflate(R.layout.location_row, llLocations, false);
        NetworkImageView image = (NetworkImageView) row.findViewById(R.id.ivStoreImage);
        // A store without an image ("") shows the app icon.
        image.setDefaultImageResId(R.drawable.ic_launcher);
        image.setErrorImageResId(R.drawable.ic_launcher);
        image.setImageUrl(jObj.optString("image", "").replaceAll(" ", "%20"), imageLoader);
        ((TextView) row.findViewById(R.id.tvStoreName)).setText(Html.fromHtml(jObj.getString("name")));
        ((TextView) row.findViewById(R.id.tvStoreAddress)).setText(Html.fromHtml(jObj.optString("address", "")));
        final String locationId = jObj.getString("location_id");
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LocationDetails.class);
                intent.putExtra("location_id", locationId);
                startActivity(intent);
            }
        });
        return row;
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
