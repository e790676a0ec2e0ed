/*
 * Loads one order from the server and shows it on this screen. onCreate reads the order id from
 * the launching intent, binds the header views and the history table settings, then calls
 * loadOrderDetails, which sends a single POST through the shared Volley queue. The response
 * listener fills the header fields, inflates one layout per product and per total into two linear
 * layouts, and adds one three-column table row per history entry. An error object in the reply
 * shows a toast and closes the screen, logging the user out first when the error concerns login.
 * Every view and layout-param field must be set before loadOrderDetails runs, because the listener
 * writes through them.
 */
package com.tallanor.starlink;

import android.content.Context;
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
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.tallanor.starlink.helpers.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetails extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous listeners can reach it for the logout call and
     * for building table rows, since inside them `this` is the listener.
     */
    private Context context = this;
    private SessionManager session;
    private TextView tvAddress,tvOrderId,tvPayment,tvDate;
    private RelativeLayout progressBarLoading;
    private LinearLayout productData;
    /**
     * Stays empty when the intent carries no "order_id" extra, and is still sent as the order_id
     * parameter in that case.
     */
    private String order_id = "";
    private SharedPreferences myPreferences;
    private JSONArray jsonArray;
    /**
     * Reassigned during parsing: first the whole reply, then only its "details" object.
     */
    private JSONObject jsonObject;
    private TableLayout tbl;
    /**
     * tr and tvRow are reused for every history row; each new row and cell replaces the previous
     * reference.
     */
    private TableRow tr;
    private TextView tvRow;
    private TableRow.LayoutParams tvParams,tvParamsRow;
    private ScrollView scrollView;
    private LinearLayout productTotals;
    /**
     * Pixel sizes read from dimension resources; getDimension returns a float and the cast drops
     * the fraction, so 13.5 becomes 13.
     */
    private int dpHistory,dp16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        //setting up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        TextView mainToolbarTitle = (TextView) findViewById(R.id.main_toolbar_title);
        mainToolbarTitle.setText(getResources().getString(R.string.my_orders_heading));
        //get intent values
        Bundle extras = getIntent().getExtras();
        // Only a string extra keyed "order_id" is read; any exception thrown while reading it is
        // ignored and the empty default stays.
        if (extras != null) {
            try {
                if (extras.containsKey("order_id")) {
                    order_id = extras.getString("order_id");
                }
            }catch (Exception e) {
            }
        }
        // The token is read from this private preferences file on each request, so it must be
        // stored under "ApiToken" in a file with this same name.
        myPreferences = this.getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        // Session Manager
        session = new SessionManager(getApplicationContext());
        // Binds the loading overlay and the four header text views; the overlay is looked up again
        // below under the same id.
        initialise();
        //table initialisation
        tbl = (TableLayout)findViewById(R.id.tblOrderStatus);
        // tvParams wraps both width and height and is used for the status and comment cells.
        // tvParamsRow fills the parent's height and is used for the date cell and for adding each
        // row to the table.
        tvParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        tvParamsRow = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // init view
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
        dpHistory = (int) getResources().getDimension(R.dimen.padding_5);
        dp16 = (int) getResources().getDimension(R.dimen.dp_16);
        productData = (LinearLayout)findViewById(R.id.productData);
        productTotals = (LinearLayout)findViewById(R.id.productTotals);
        //load order details
        loadOrderDetails();
    }

    /**
     * Shows the loading overlay, builds the POST form and queues the request, then returns; every
     * view update happens later in the listeners. The fixed id "1", the API key and order_id are
     * always sent.
     */
    private void loadOrderDetails(){
        progressBarLoading.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "1");
        params.put("key", AppConfig.API_KEY);
        // The token is added only when one is stored; without it no token field is sent.
        if(myPreferences.getString("ApiToken", null) != null){
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        params.put("order_id", order_id);
        //On clearing cache..

        AppController.getInstance().getRequestQueue().getCache().
                invalidate(AppConfig.BASE_URL + AppConfig.ORDER_DETAILS_URL, true);

        // Just before this, the cache entry stored under the endpoint URL is marked fully expired.
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL+AppConfig.ORDER_DETAILS_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //hiding progress dialog
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            // The reply is parsed again from its string form into the jsonObject
                            // field, which the steps below keep narrowing.
                            jsonObject = new JSONObject(response.toString());
                            // An "error" object with neither a "login" nor an "order" key leaves
                            // the screen open and empty. A reply with neither "error" nor
                            // "details" also only hides the overlay.
                            if(jsonObject.has("error")){
                                JSONObject jError = jsonObject.getJSONObject("error");
                                if(jError.has("login")){
                                    showToast(jError.getString("login"));
                                    //logout
                                    session.logoutUser(context);
                                    // Clears the stored login flag after logoutUser, then finish
                                    // closes this screen.
                                    session.setLogin(false);
                                    finish();
                                }
                                else if(jError.has("order")){
                                    showToast(jError.getString("order"));
                                    finish();
                                }
                            }
                            else if(jsonObject.has("details")){
                                // From here on, jsonObject is the details object. Each header
                                // field is filled only when its key exists, and HTML in the value
                                // is rendered through Html.fromHtml.
                                jsonObject = jsonObject.getJSONObject("details");
                                //Payment address
                                if(jsonObject.has("payment_address"))
                                tvAddress.setText(Html.fromHtml(jsonObject.getString("payment_address")));
                                //order id
                                if(jsonObject.has("order_id"))
                                tvOrderId.setText(Html.fromHtml(jsonObject.getString("order_id")));
                                //Payment method
                                if(jsonObject.has("payment_method"))
                                tvPayment.setText(Html.fromHtml(jsonObject.getString("payment_method")));
                                //date_added
                                if(jsonObject.has("date_added"))
                                tvDate.setText(Html.fromHtml(jsonObject.getString("date_added")));
                                //Product Details
                                ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                                if(jsonObject.has("products")) {
                                    jsonArray = jsonObject.getJSONArray("products");
                                    // Each product layout is inflated with no parent and appended
                                    // to productData in reply order. A product missing thumb,
                                    // name, price, quantity or total throws a JSONException, which
                                    // jumps to the catch below, so later products, totals and
                                    // histories are not shown. Spaces in the thumb address are
                                    // replaced by %20, so "a b.jpg" becomes "a%20b.jpg".
                                    if (jsonArray.length() >= 1) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jObj = jsonArray.getJSONObject(i);
                                            View product_layout = getLayoutInflater().inflate(R.layout.z_order_detail_view, null);
                                            //finding views
                                            NetworkImageView iconImage = (NetworkImageView)
                                                    product_layout.findViewById(R.id.iconImage);
                                            TextView tvCartItemName = (TextView)
                                                    product_layout.findViewById(R.id.tvCartItemName);
                                            TextView tvCartItemPrice = (TextView)
                                                    product_layout.findViewById(R.id.tvCartItemPrice);
                                            TextView tvCartItemQuantity = (TextView)
                                                    product_layout.findViewById(R.id.tvCartItemQuantity);
                                            TextView tvCartItemOption = (TextView)
                                                    product_layout.findViewById(R.id.tvCartItemOption);
                                            TextView tvCartItemTotal = (TextView)
                                                    product_layout.findViewById(R.id.tvCartItemTotal);

                                            //setting values
                                            iconImage.setImageUrl(jObj.getString("thumb").replaceAll(" ","%20"), imageLoader);
                                            // Html.fromHtml decodes entities in the name, so "A
                                            // &amp; B" is shown as "A & B".
                                            tvCartItemName.setText(Html.fromHtml(jObj.getString("name")).toString());
                                            tvCartItemPrice.setText(jObj.getString("price"));
                                            tvCartItemQuantity.setText("Qty: "+jObj.getString("quantity"));
                                            // Each option adds "name : value" and a newline;
                                            // Color/Red and Size/L give "Color : Red\nSize : L\n",
                                            // with a trailing newline. Without an "option" key the
                                            // option view keeps whatever text its layout gives it.
                                            if(jObj.has("option")) {
                                                JSONArray jOptionArray = jObj.getJSONArray("option");
                                                String opt = "";
                                                for(int k=0;k < jOptionArray.length();k++){
                                                    JSONObject jOption = jOptionArray.getJSONObject(k);
                                                    opt = opt + jOption.getString("name")+" : "+jOption.getString("value")+"\n";
                                                }
                                                tvCartItemOption.setText(opt);
                                            }
                                            tvCartItemTotal.setText(jObj.getString("total"));
                                            productData.addView(product_layout);
                                        }
                                    }
                                }
                                //Product totals
                                if(jsonObject.has("totals")){
                                    // Each total gets its own inflated layout. The title is
                                    // HTML-decoded and given a colon, so "Sub-Total" shows as
                                    // "Sub-Total:", while the text value is shown unchanged.
                                    JSONArray jArray = jsonObject.getJSONArray("totals");
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jObj = jArray.getJSONObject(i);
                                        View total_layout = getLayoutInflater().inflate(R.layout.z_order_total, null);
                                        //finding views
                                        TextView tvTotalText = (TextView)
                                                total_layout.findViewById(R.id.tvTotalTitle);
                                        TextView tvTotalValue = (TextView)
                                                total_layout.findViewById(R.id.tvTotalValue);
                                        //setting values
                                        tvTotalText.setText(Html.fromHtml(jObj.getString("title")).toString()+":");
                                        tvTotalValue.setText(jObj.getString("text"));
                                        productTotals.addView(total_layout);
                                    }
                                }
                                //order Status
                                if(jsonObject.has("histories")){
                                    // One table row per history entry, in reply order, with cells
                                    // for date, status and comment. Each value gets a trailing
                                    // space. Every cell is a new TextView because one view can
                                    // belong to only one parent.
                                    JSONArray jArray = jsonObject.getJSONArray("histories");
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jObj = jArray.getJSONObject(i);
                                        tr= new TableRow(context);
                                        tvRow = new TextView(context);
                                        tvRow.setLayoutParams(tvParamsRow);

                                        //column 1: date
                                        tr.setPadding(dp16, dpHistory, dp16, dpHistory);
                                        tvRow.setText(jObj.getString("date_added")+" ");
                                        tr.addView(tvRow);
                                        //column 2: status
                                        tvRow = new TextView(context);
                                        tvRow.setText(jObj.getString("status")+" ");
                                        tvRow.setLayoutParams(tvParams);
                                        // The status cell is padded by dpHistory on both sides,
                                        // while the comment cell below is padded only on its
                                        // right, so the cells stay separated.
                                        tvRow.setPadding(dpHistory, 0, dpHistory, 0);
                                        tr.addView(tvRow);
                                        //column 3: comment
                                        tvRow = new TextView(context);
                                        tvRow.setText(jObj.getString("comment")+" ");
                                        tvRow.setLayoutParams(tvParams);
                                        tvRow.setPadding(0, 0, dpHistory, 0);
                                        tr.addView(tvRow);
                                        //add the row to the table
                                        tbl.addView(tr,tvParamsRow);
                                    }
                                }
                            }
                        }catch (Exception e){
                        }
                    }
                }, new Response.ErrorListener() {
            // Runs on network failure, or when the timeout is hit after the retries. It hides the
            // overlay and shows a generic connection message, and the screen stays open.
            @Override
            public void onErrorResponse(VolleyError error) {
                // hide the progress dialog
                progressBarLoading.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.connection_error));
            }
        }){
            // Every attempt of this request carries a Basic Authorization header built from
            // AppConfig.API_CREDENTIALS.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return this.createBasicAuthHeader();
            }
            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();

                String credentials =  AppConfig.API_CREDENTIALS;
                // NO_WRAP keeps the encoded value on one line, as a header value must. getBytes
                // uses the platform's default charset.
                String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                return headerMap;
            }
        };
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        //adding constant socket time
        int socketTimeout = AppConfig.TIMEOUT;
        // The first attempt waits AppConfig.TIMEOUT ms and is retried Volley's default number of
        // times. DefaultRetryPolicy grows the timeout by timeout × multiplier after each attempt,
        // so a 10000 ms timeout with multiplier 1 gives the retry 20000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        //sending request to queue
        requestQueue.add(jsonObjReq);
    }

    /**
     * Binds the overlay and header views; it must run after setContentView and before
     * loadOrderDetails, whose listener writes into these views.
     */
    private void initialise(){
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
        //tvAddress
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        //Order id
        tvOrderId = (TextView) findViewById(R.id.tvOrderId);
        tvPayment = (TextView) findViewById(R.id.tvPayment);
        //tvDate
        tvDate = (TextView) findViewById(R.id.tvDate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow simply finishes this activity; any other item goes to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //displaying Toast
    private void showToast(String msg){
        LayoutInflater inflater = getLayoutInflater();
        // Inflates the custom toast layout, passing the view found under toast_layout_root as the
        // root argument.
        View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
        // set a message
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        // Toast...
        Toast toast = new Toast(getApplicationContext());
        // The custom view is shown centered on screen for the short duration.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
