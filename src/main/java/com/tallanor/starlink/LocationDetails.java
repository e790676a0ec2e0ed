/*
 * Shows the details of one location fetched from a server. On creation the activity takes a
 * location id from the launching intent and posts it with an API key, plus any saved token. From
 * the first entry of the returned "locations" array it fills a header image, a title and a
 * two-column table. A Google map in a WorkaroundMapFragment is requested asynchronously:
 * onMapReady applies its UI settings and keeps the surrounding ScrollView from taking touches over
 * the map. A second map callback adds a green marker and moves the camera when the response has a
 * geocode. A network error hides the spinner and shows a centered custom toast, and the toolbar's
 * up arrow closes the screen.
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own OnMapReadyCallback, so initilizeMap passes this, and the map instance
 * reaches the googleMap field only inside onMapReady.
 */
public class LocationDetails extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * "0" is what gets posted when the intent gives no usable id: a missing bundle, a missing key
     * or an empty string all leave this default in place.
     */
    private String location_id = "0";
    private TextView tvTitle, tvCell, tvNoLoadData, toolbar_title;
    /**
     * Parsed response state; only the success listener assigns these fields.
     */
    private JSONObject jObj;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    /**
     * Handle on the "ApiPreferences" file, read once in onCreate for the optional ApiToken.
     */
    private SharedPreferences myPreferences;
    private RelativeLayout progressBarLoading, mainDataContainer;
    private TableLayout locTableData;
    /**
     * Kept as a field because inside the anonymous response listener this refers to the listener,
     * so table rows are built with this context instead.
     */
    private Context context = this;
    private ImageLoader imageLoader;
    private NetworkImageView loc_image;
    ScrollView scrollView;

    /**
     * Stays null until onMapReady runs; initilizeMap relies on that to request the map only once.
     */
    private GoogleMap googleMap;
    double latitude;
    double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);

        toolbar_title = (TextView) findViewById(R.id.main_toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.location_heading));

        // The extras are read before the request parameters are built, so location_id already
        // holds its final value when it is posted.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("location_id")) {
                String locationId = extras.getString("location_id");
                if (!locationId.equals("")) {
                    location_id = locationId;
                }
            }
        }

        // Private preferences file, readable only by this app, where a token may have been stored
        // under ApiToken.
        myPreferences = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);

        loc_image = (NetworkImageView) findViewById(R.id.loc_image);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        locTableData = (TableLayout) findViewById(R.id.locTableData);
        tvNoLoadData = (TextView) findViewById(R.id.tvNodata);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
        mainDataContainer = (RelativeLayout) findViewById(R.id.mainDataContainer);

        // Shared loader from AppController that loc_image later uses to fetch the header picture.
        imageLoader = AppController.getInstance().getImageLoader();

        scrollView = (ScrollView)findViewById(R.id.scrollView);

        // The map arrives later, in onMapReady, which applies these settings; until then the
        // failure here is printed and otherwise ignored, so the details request below is still
        // sent.
        try {
            initilizeMap();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // POST body: location_id and key always, token only when one has been saved.
        Map<String, String> params = new HashMap<String, String>();
        params.put("location_id", location_id);
        params.put("key", AppConfig.API_KEY);

        // The null default means an absent token leaves the token parameter out of the body
        // altogether, rather than sending it empty.
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        /***
         * Invalidate the cached response so fresh data is loaded
         */
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        // Passing true expires the entry fully, so Volley cannot deliver a cached copy of this
        // URL's response before the network result.
        cache.invalidate(AppConfig.BASE_URL + AppConfig.GET_STORE_DETAILS_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, AppConfig.BASE_URL + AppConfig.GET_STORE_DETAILS_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hiding the spinner before parsing means it disappears even when the
                        // parsing below throws and the exception is swallowed.
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            jsonObject = new JSONObject(response.toString());
                            jsonArray = jsonObject.getJSONArray("locations");
                            // Only index 0 is shown. An empty array shows the no-data text
                            // instead, and mainDataContainer is made visible only in this branch.
                            if (jsonArray.length() > 0) {
                                mainDataContainer.setVisibility(View.VISIBLE);
                                JSONObject jObj = jsonArray.getJSONObject(0);
                                // Only spaces are escaped, e.g. "shop front.jpg" becomes
                                // "shop%20front.jpg"; an empty image string skips the load and
                                // leaves the view as laid out.
                                if (!jObj.getString("image").equals("")) {
                                    loc_image.setImageUrl(jObj.getString("image").replaceAll(" ", "%20"), imageLoader);
                                }
                                // The name is rendered through Html.fromHtml so entities and tags
                                // in it display as text, and it also replaces the static heading
                                // set in the toolbar.
                                tvTitle.setText(Html.fromHtml(jObj.getString("name")));
                                toolbar_title.setText(Html.fromHtml(jObj.getString("name")));

                                // One pair of layout params is shared by every row and cell: rows
                                // fill the table width, cells wrap their text.
                                TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                                TableRow.LayoutParams tvParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                                // getDimension returns pixels as a float, which the cast
                                // truncates, e.g. 10.5 becomes 10.
                                int padding10 = (int) getResources().getDimension(R.dimen.padding_10);
                                int padding5 = (int) getResources().getDimension(R.dimen.padding_5);

                                // Each field gets a row only when its value is non-empty, in the
                                // fixed order address, telephone, fax, open. getString throws if a
                                // key is absent, which skips every later row and the map through
                                // the catch below.
                                if (!jObj.getString("address").equals("")) {
                                    TableRow row = new TableRow(context);
                                    row.setPadding(padding10, padding10, padding10, padding10);
                                    // The tvCell field is reused: each row first gets a bold label
                                    // cell, then a value cell with the same padding and color.
                                    tvCell = new TextView(context);
                                    tvCell.setLayoutParams(tvParams);
                                    tvCell.setText(Html.fromHtml("<b>Address</b>"));
                                    tvCell.setPadding(padding5, 0, padding5, 0);
                                    tvCell.setTextColor(getResources().getColor(R.color.det_table_text));
                                    row.addView(tvCell);

                                    tvCell = new TextView(context);
                                    tvCell.setLayoutParams(tvParams);
                                    tvCell.setText(Html.fromHtml(jObj.getString("address")));
                                    tvCell.setPadding(padding5, 0, padding5, 0);
                                    tvCell.setTextColor(getResources().getColor(R.color.det_table_text));
                                    row.addView(tvCell);
                                    locTableData.addView(row, tableRowParams);
                                }
                                if (!jObj.getString("telephone").equals("")) {
                                    TableRow row = new TableRow(context);
                                    row.setPadding(padding10, padding10, padding10, padding10);
                                    tvCell = new TextView(context);
                                    tvCell.setLayoutParams(tvParams);
                                    tvCell.setText(Html.fromHtml("<b>Telephone</b>"));
                                    tvCell.setPadding(padding5, 0, padding5, 0);
                                    tvCell.setTextColor(getResources().getColor(R.color.det_table_text));
                                    row.addView(tvCell);

                                    tvCell = new TextView(context);
                                    tvCell.setLayoutParams(tvParams);
                                    tvCell.setText(Html.fromHtml(jObj.getString("telephone")));
                                    tvCell.setPadding(padding5, 0, padding5, 0);
                                    tvCell.setTextColor(getResources().getColor(R.color.det_table_text));
                                    row.addView(tvCell);
                                    locTableData.addView(row, tableRowParams);
                                }
                                if (!jObj.getString("fax").equals("")) {
                                    TableRow row = new TableRow(context);
                                    row.setPadding(padding10, padding10, padding10, padding10);
                                    tvCell = new TextView(context);
                                    tvCell.setLayoutParams(tvParams);
                                    tvCell.setText(Html.fromHtml("<b>Email</b>"));
                                    tvCell.setPadding(padding5, 0, padding5, 0);
                                    tvCell.setTextColor(getResources().getColor(R.color.det_table_text));
                                    row.addView(tvCell);

                                    tvCell = new TextView(context);
                                    tvCell.setLayoutParams(tvParams);
                                    // Unlike the other rows, this value is set as plain text, so
                                    // any markup in it is shown literally.
                                    tvCell.setText(jObj.getString("fax"));
                                    tvCell.setPadding(padding5, 0, padding5, 0);
                                    tvCell.setTextColor(getResources().getColor(R.color.det_table_text));
                                    row.addView(tvCell);
                                    locTableData.addView(row, tableRowParams);
                                }
                                if (!jObj.getString("open").equals("")) {
                                    TableRow row = new TableRow(context);
                                    row.setPadding(padding10, padding10, padding10, padding10);
                                    tvCell = new TextView(context);
                                    tvCell.setLayoutParams(tvParams);
                                    tvCell.setText(Html.fromHtml("<b>Working hours</b>"));
                                    tvCell.setPadding(padding5, 0, padding5, 0);
                                    tvCell.setTextColor(getResources().getColor(R.color.det_table_text));
                                    row.addView(tvCell);

                                    tvCell = new TextView(context);
                                    tvCell.setLayoutParams(tvParams);
                                    // Rendering the hours through Html.fromHtml lets tags such as
                                    // <br> in the value become line breaks.
                                    tvCell.setText(Html.fromHtml(jObj.getString("open")));
                                    tvCell.setPadding(padding5, 0, padding5, 0);
                                    tvCell.setTextColor(getResources().getColor(R.color.det_table_text));
                                    row.addView(tvCell);
                                    locTableData.addView(row, tableRowParams);
                                }

                                /*Map data */
                                if (jObj.has("geocode") && !jObj.getString("geocode").trim().equals("")) {
                                    // Expected form is "lat,lng", e.g. "40.71,-74.00" yields 40.71
                                    // and -74.00. A value without a comma or with a non-number
                                    // throws, and the catch then drops the marker.
                                    String latlong[] = jObj.getString("geocode").trim().split(",");
                                    double latitude = Double.parseDouble(latlong[0]);
                                    double longitude = Double.parseDouble(latlong[1]);

                                    // Declared final so the anonymous map callback below can
                                    // capture it; the marker's title is the raw name, not
                                    // HTML-rendered.
                                    final MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude)).title(jObj.getString("name"));
                                marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                                // Zoom 12 is centered on the same point as the marker.
                                final CameraPosition cameraPosition = new CameraPosition.Builder().target(
                                        new LatLng(latitude, longitude)).zoom(12).build();
                                // The map may not be ready yet: it takes the marker and the camera
                                // once it is.
                                ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap map) {
                                        // Runs on the map once it is available, independent of
                                        // onMapReady's own setup; animateCamera moves smoothly to
                                        // the target instead of jumping.
                                        map.addMarker(marker);
                                        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                    }
                                });
                                }
                            } else {
                                tvNoLoadData.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the spinner is hidden and a connection message is shown; the title,
                // table and map stay empty.
                progressBarLoading.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.connection_error));
            }
        }
        ) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Called by Volley when the request is sent, so every attempt, retries included,
                // carries the Basic authorization header.
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<>();
                String credentials = AppConfig.API_CREDENTIALS;
                // NO_WRAP keeps the encoded credentials on one line; a line break inside a header
                // value would split the header.
                String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                return headerMap;
            }
        };
        // The request goes on the AppController queue, whose cache was invalidated above.
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        // Timeout comes from AppConfig, while the retry count and backoff multiplier are Volley's
        // defaults.
        RetryPolicy policy = new DefaultRetryPolicy(AppConfig.TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Queued last, after the headers and retry policy are set, so the first attempt already
        // uses them.
        requestQueue.add(jsonObjReq);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the menu stays empty; returning true still lets it be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            // The toolbar's back arrow finishes this activity, returning to whatever screen
            // launched it.
            case android.R.id.home:
                finish();
                break;
            default:
                // Other items go to the superclass, and its answer is returned as this method's
                // result.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Starts the asynchronous map request and returns at once; the map is delivered later to
     * onMapReady on the main thread. After googleMap is set, calls do nothing.
     */
    private void initilizeMap() {

        if (googleMap == null) {
            try {

                WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);

            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds a toast from the custom toast_layout instead of the default look, writes msg into its
     * text view and shows it centered with no offset for the short duration.
     */
    private void showToast(String msg) {
        // Inflate the layout for initializing the Custom Toast Layout
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {

            this.googleMap = googleMap;
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
            this.googleMap.getUiSettings().setCompassEnabled(true);
            this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
            this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
            this.googleMap.getUiSettings().setZoomGesturesEnabled(true);

            WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // Each touch on the fragment calls onTouch, which stops the ScrollView from
            // intercepting the current gesture. Pinches and drags over the map then reach the map
            // instead of scrolling the page; the parent intercepts again from the next gesture.
            mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
            });

            // Checked after the assignment above, so the message appears only when the framework
            // hands over a null map.
            if (this.googleMap == null) {
                Toast toast = Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (final Exception e) {

        }

    }


}
