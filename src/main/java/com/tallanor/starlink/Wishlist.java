/*
 * Loads and shows the customer's wishlist. getWishlist posts the API key and the stored token. On
 * success it rebuilds product_data from the products array and installs a fresh
 * ProductCompareDataAdapter in a two-column grid. A reply whose error object has a login entry
 * shows that message, logs the session out and closes the screen. Any other error only shows a
 * toast and leaves the list as it was. The load runs from onCreate and again from onRestart, and
 * each reply replaces the list rather than appending to it.
 */
package com.tallanor.starlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.tallanor.starlink.adapters.ProductCompareDataAdapter;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.helpers.SessionManager;
import com.tallanor.starlink.models.ProductData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged-in customer's wishlist, two products per row; reloaded whenever the screen comes
 * back, since a product page may have changed it.
 */
public class Wishlist extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    /**
     * Null until the first good reply sets an adapter, and replaced on each reload; the span
     * lookup always reads the current one.
     */
    private ProductCompareDataAdapter mAdapter;
    private TextView tvNoData;
    private RelativeLayout progressBarLoading;

    /**
     * Reassigned to a new list for each reply, and the adapter built with that list keeps using
     * it.
     */
    private List<ProductData> product_data = new ArrayList<>();
    private SharedPreferences myPreferences;
    private SessionManager session;
    /**
     * The activity itself, used inside the anonymous listeners where this would mean the listener.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.wishlist_heading));

        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        session = new SessionManager(getApplicationContext());

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        tvNoData = (TextView) findViewById(R.id.tvNodata);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);

        // Two columns, so a span of 2 fills a line and a span of 1 puts two products side by side.
        mLayoutManager = new GridLayoutManager(this, 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the loading row spans the full row, a product cell takes one column
                switch (mAdapter.getItemViewType(position)) {
                    case ProductCompareDataAdapter.VIEW_PROG:
                        return 2;
                    case ProductCompareDataAdapter.VIEW_ITEM:
                        return 1;
                    default:
                        return -1;
                }
            }
        });
        // The RecyclerView's own size does not depend on its items, which lets it skip a layout
        // pass when they change.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        getWishlist();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart does not run on the first start, so this does not repeat the load onCreate
        // made. It only runs when the stopped screen comes back.
        getWishlist();
    }

    private void getWishlist() {
        // Shown for every load, including reloads; both listeners hide it again.
        progressBarLoading.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        // Expires any cached reply for this URL so a reload always reaches the server.
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.WISHLIST_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.WISHLIST_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarLoading.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // The error check comes before product_data is reset, so an error
                            // reply returns early and leaves the shown list untouched.
                            if (jsonObject.has("error")) {
                                JSONObject jError = jsonObject.getJSONObject("error");
                                if (jError.has("login")) {
                                    showToast(jError.getString("login"));
                                    // The session is cleared through SessionManager and the login
                                    // flag set false before this screen closes.
                                    session.logoutUser(context);
                                    session.setLogin(false);
                                    finish();
                                } else {
                                    showToast(getResources().getString(R.string.error_text));
                                }
                                return;
                            }

                            // A fresh list for each reply makes a reload replace the rows. A reply
                            // without a products key gives an empty list and the no-data text.
                            product_data = new ArrayList<>();
                            if (jsonObject.has("products")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("products");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObj = jsonArray.getJSONObject(i);
                                    ProductData p_data = new ProductData();
                                    p_data.setName(Html.fromHtml(jObj.getString("name")).toString());
                                    // Spaces in the image URL are percent-encoded, e.g. "a b.jpg"
                                    // becomes "a%20b.jpg".
                                    p_data.setThumbnail(jObj.getString("thumb").replaceAll(" ", "%20"));
                                    // price_original must be a plain decimal string and product_id
                                    // an integer string; otherwise the parse throws and the whole
                                    // reply is reported as a connection error.
                                    p_data.setPrice(new BigDecimal(jObj.getString("price_original")));
                                    p_data.setId(Integer.parseInt(jObj.getString("product_id")));
                                    // price is the server's formatted text for display, kept apart
                                    // from the numeric value above.
                                    p_data.setPrice_display(jObj.getString("price"));
                                    // The slug holds the product id as text.
                                    p_data.setSlug(jObj.getString("product_id"));
                                    product_data.add(p_data);
                                }
                            }

                            // The adapter is rebuilt per reply instead of being updated in place,
                            // and the RecyclerView is handed to it as well.
                            mAdapter = new ProductCompareDataAdapter(product_data, context, mRecyclerView);
                            mRecyclerView.setAdapter(mAdapter);

                            // Exactly one of the grid and the no-data text is visible after a good
                            // reply.
                            if (product_data.isEmpty()) {
                                mRecyclerView.setVisibility(View.GONE);
                                tvNoData.setVisibility(View.VISIBLE);
                            } else {
                                mRecyclerView.setVisibility(View.VISIBLE);
                                tvNoData.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            // A reply that cannot be read is shown like a failed request.
                            showToast(getResources().getString(R.string.connection_error));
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
                // Volley calls this on every attempt, so the retry sends the same Basic
                // Authorization header.
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                String credentials = AppConfig.API_CREDENTIALS;
                // NO_WRAP keeps a line break out of the encoded value, which must fit on one
                // header line.
                String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                return headerMap;
            }
        };

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        // One retry with backoff multiplier 1. Volley adds timeout times multiplier to the timeout
        // before retrying, so a timeout of T ms becomes 2T for the retry.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only finish is called, with no slide animation, unlike the text pages.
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
        // The custom toast view is shown centered with zero offsets for the short duration.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
