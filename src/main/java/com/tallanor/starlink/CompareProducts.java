/*
 * Shows a side-by-side comparison table for the products whose IDs arrive in the starting intent.
 * onCreate posts those IDs, the API key and any saved token to the compare endpoint with a Basic
 * Authorization header. When the reply's status is "201", the response listener fills a
 * TableLayout one row at a time: images, names, prices, models, manufacturers, descriptions,
 * weights and dimensions, then a heading and attribute rows for each attribute group. Each data
 * row starts with a label cell and then walks the "products" object's keys again, so its cells
 * follow the same key order as the rows above it. The fields row_count and product_count carry
 * state between rows: the first picks alternating backgrounds through setRowColor, and the second
 * sets how wide group headings span. A network error hides the spinner and shows a centered custom
 * toast, and the toolbar's up arrow closes the screen.
 */
package com.tallanor.starlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareProducts extends AppCompatActivity {
    private TextView tvFirst;
    private SharedPreferences myPreferences;
    private NetworkImageView imView;
    private ImageLoader imageLoader;
    private int padding10,padding5;
    private TableRow row;
    private TableLayout compareDataTable;
    /**
     * Parsed pieces of the reply, kept as fields so the anonymous response listener can reach
     * them. They are assigned only inside onResponse.
     */
    private JSONObject jsonObject,jsonObjectCompare,jsonObjectProduct, jsonObjectAttrGroups,jsonObjectAttr;
    private JSONArray jsonArray;
    private RelativeLayout progressBarLoading;
    /**
     * Iterators are single-use, so iterProducts is taken again from jsonObjectProduct.keys()
     * before every row. The object is not changed between calls, so each pass sees the keys in the
     * same order.
     */
    private Iterator<String> iterAttrGroups,iterAttrs,iterProducts;
    private List<String> compareIds;
    /**
     * tableRowParams and tvParams are built once in onCreate. tvParams uses width 0 with weight 1,
     * so the label column and every product column take equal shares of the row.
     */
    private TableRow.LayoutParams tableRowParams,tvParams,imageParams;
    /**
     * Captured at construction because inside the anonymous listeners `this` would refer to the
     * listener, not the activity.
     */
    private Context context = this;
    /**
     * row_count numbers the rows as they are added and decides their colour. product_count is
     * counted while the name row is built and later sizes the group heading span. Both are fields,
     * so they keep their values across the listener callbacks.
     */
    private int row_count,compare_attr_size = 0,product_count = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_products);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.compare_heading));

        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);

        // The activity expects the "compareIds" string list extra to be present, because its size
        // is read right away to build the request body.
        compareIds = getIntent().getStringArrayListExtra("compareIds") ;
        imageLoader = AppController.getInstance().getImageLoader();

        Map<String, String> params = new HashMap<String, String>();
        // Sends the IDs as indexed form fields. For example, two IDs "12" and "40" become
        // ids[0]=12 and ids[1]=40, which lets the server read them as an array.
        for(int i=0;i<compareIds.size();i++) {
            params.put("ids[" + i + "]", compareIds.get(i));
        }
        compareDataTable = (TableLayout) findViewById(R.id.compareDataTable);
        tableRowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tvParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        imageParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        padding10 = (int) getResources().getDimension(R.dimen.padding_10);
        padding5 = (int) getResources().getDimension(R.dimen.padding_5);
        // Starts at 1, so after the uncoloured image row the name row is row 2 and gets the even
        // (white) background.
        row_count = 1;

        params.put("key", AppConfig.API_KEY);
        // The token field is sent only when a token has been saved earlier. Without one, the
        // request carries only the IDs and the key.
        if (myPreferences.getString("ApiToken",null)!=null) {
            params.put("token", myPreferences.getString("ApiToken",null));
        }

        // Marks any cached entry under the compare URL as fully expired, so the table is built
        // from a fresh server reply rather than stored data.
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL+AppConfig.COMPARE_PRODUCTS_URL, true);

        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,AppConfig.BASE_URL+AppConfig.COMPARE_PRODUCTS_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only status "201" builds the table. Any other status hides the spinner
                        // and leaves the table empty, with no message shown.
                        // The spinner is hidden before parsing starts, so it is gone even when
                        // parsing throws.
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            // Copies the reply into the field by re-parsing its text. A missing
                            // "status" key throws here or on the next line, which ends up in the
                            // outer catch and leaves the table empty.
                            jsonObject = new JSONObject(response.toString());

                            if (jsonObject.getString("status").equals("201")) {
                                jsonObjectCompare = jsonObject.getJSONObject("compare");
                                jsonObjectProduct = jsonObjectCompare.getJSONObject("products");
                                iterProducts = jsonObjectProduct.keys();
                                // The header row gets no setRowColor call, so it keeps the default
                                // background. Its blank first cell sits above the label column.
                                row = new TableRow(context);
                                row.setPadding(padding10,padding10,padding10,padding10);
                                tvFirst = new TextView(context);
                                tvFirst.setLayoutParams(tvParams);
                                tvFirst.setText("");
                                tvFirst.setPadding(padding10,0,padding10,0);
                                row.addView(tvFirst);
                                // A product whose "thumb" key is missing or not an object is
                                // skipped in this row only, so this row then has fewer cells than
                                // the rows below it.
                                while (iterProducts.hasNext()) {
                                    String key = iterProducts.next();
                                    try {
                                        JSONObject jsonProduct = jsonObjectProduct.getJSONObject(key);
                                        imView = new NetworkImageView(context);
                                        imView.setLayoutParams(imageParams);
                                        imView.setScaleType(ImageView.ScaleType.FIT_XY);
                                        imView.setPadding(padding5, 0, padding5, 0);
                                        // An empty thumb string falls back to the launcher icon.
                                        // Otherwise spaces are encoded as %20 so the image URL can
                                        // be requested; for example "a b.jpg" becomes "a%20b.jpg".
                                        if (!jsonProduct.getString("thumb").equals("")) {
                                            imView.setImageUrl(jsonProduct.getString("thumb").replaceAll(" ", "%20"), imageLoader);
                                        } else {
                                            imView.setImageResource(R.drawable.ic_launcher);
                                        }
                                        imView.setAdjustViewBounds(true);
                                        row.addView(imView);
                                    } catch (JSONException e) {

                                    }
                                }
                                compareDataTable.addView(row);
                                row_count++;
                                // From here on, every row follows the same pattern: colour it by
                                // row_count, add a label cell, add one cell per product key,
                                // append the row to the table, then increment row_count.
                                iterProducts = jsonObjectProduct.keys();
                                row = new TableRow(context);
                                row.setPadding(padding10, padding10, padding10, padding10);
                                setRowColor(row, row_count);
                                tvFirst = new TextView(context);
                                tvFirst.setLayoutParams(tvParams);
                                tvFirst.setText(getResources().getString(R.string.column_name_colon));
                                tvFirst.setPadding(padding5, 0, padding5, 0);
                                row.addView(tvFirst);
                                while (iterProducts.hasNext()) {
                                    String key = iterProducts.next();
                                    // Incremented before the try block, so every product key
                                    // counts toward the heading span, even one whose name fails to
                                    // parse. It is only increased in this loop, so it ends equal
                                    // to the number of product keys.
                                    product_count++;
                                    try {
                                        JSONObject jsonProduct = jsonObjectProduct.getJSONObject(key);

                                        tvFirst = new TextView(context);
                                        tvFirst.setLayoutParams(tvParams);
                                        // Converting the fromHtml result to a String strips any
                                        // markup and decodes entities, so the cell shows plain
                                        // text.
                                        tvFirst.setText(Html.fromHtml(jsonProduct.getString("name")).toString());
                                        tvFirst.setPadding(padding5, 0, padding5, 0);
                                        row.addView(tvFirst);
                                    } catch (JSONException e) {

                                    }
                                }
                                compareDataTable.addView(row);
                                row_count++;
                                iterProducts = jsonObjectProduct.keys();
                                row = new TableRow(context);
                                row.setPadding(padding10, padding10, padding10, padding10);
                                setRowColor(row, row_count);
                                tvFirst = new TextView(context);
                                tvFirst.setLayoutParams(tvParams);
                                tvFirst.setText(getResources().getString(R.string.column_price_colon));
                                tvFirst.setPadding(padding5, 0, padding5, 0);
                                row.addView(tvFirst);
                                while (iterProducts.hasNext()) {
                                    String key = iterProducts.next();
                                    try {
                                        JSONObject jsonProduct = jsonObjectProduct.getJSONObject(key);

                                        LinearLayout priceCell = new LinearLayout(context);
                                        // The price cell is a vertical LinearLayout with its own
                                        // weighted params. This lets it stack a struck-through
                                        // regular price above the special price while taking the
                                        // same column width as the other cells.
                                        priceCell.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
                                        priceCell.setOrientation(LinearLayout.VERTICAL);

                                        tvFirst = new TextView(context);
                                        tvFirst.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                                        // An empty price leaves the LinearLayout with no children.
                                        // It is still added below, which keeps this product's
                                        // column in line with the other rows.
                                        if (!jsonProduct.getString("price").equals("")) {
                                            if (!jsonProduct.getString("special").equals("")) {
                                                //Add striked price
                                                TextView tvRegularPrice = new TextView(context);
                                                tvRegularPrice.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                                                tvRegularPrice.setText(Html.fromHtml(jsonProduct.getString("price")));
                                                // ORing in the strike-through flag keeps the paint
                                                // flags the TextView already had.
                                                tvRegularPrice.setPaintFlags(tvRegularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                                tvRegularPrice.setPadding(padding5, 0, padding5, 0);
                                                priceCell.addView(tvRegularPrice);

                                                // The Spanned result of fromHtml is passed as-is
                                                // here, so any formatting in the price markup is
                                                // kept, unlike the name and model cells, which are
                                                // reduced to plain strings.
                                                tvFirst.setText(Html.fromHtml(jsonProduct.getString("special")));
                                                tvFirst.setPadding(padding5, 0, padding5, 0);
                                                priceCell.addView(tvFirst);
                                            } else {
                                                tvFirst.setText(Html.fromHtml(jsonProduct.getString("price")));
                                                tvFirst.setPadding(padding5, 0, padding5, 0);
                                                priceCell.addView(tvFirst);
                                            }
                                        }
                                        // This line is reached for every product whose JSON object
                                        // parsed, whether or not it has a price.
                                        row.addView(priceCell);
                                    } catch (JSONException e) {

                                    }
                                }
                                compareDataTable.addView(row);
                                row_count++;
                                iterProducts = jsonObjectProduct.keys();
                                row = new TableRow(context);
                                row.setPadding(padding10, padding10, padding10, padding10);
                                setRowColor(row, row_count);
                                tvFirst = new TextView(context);
                                tvFirst.setLayoutParams(tvParams);
                                tvFirst.setText(getResources().getString(R.string.column_model_colon));
                                tvFirst.setPadding(padding5, 0, padding5, 0);
                                row.addView(tvFirst);
                                while (iterProducts.hasNext()) {
                                    String key = iterProducts.next();
                                    try {
                                        JSONObject jsonProduct = jsonObjectProduct.getJSONObject(key);
                                        tvFirst = new TextView(context);
                                        tvFirst.setLayoutParams(tvParams);
                                        tvFirst.setText(Html.fromHtml(jsonProduct.getString("model")).toString());
                                        tvFirst.setPadding(padding5, 0, padding5, 0);
                                        row.addView(tvFirst);
                                    } catch (JSONException e) {

                                    }
                                }
                                compareDataTable.addView(row);
                                row_count++;
                                iterProducts = jsonObjectProduct.keys();
                                row = new TableRow(context);
                                row.setPadding(padding10, padding10, padding10, padding10);
                                setRowColor(row, row_count);
                                tvFirst = new TextView(context);
                                tvFirst.setLayoutParams(tvParams);
                                tvFirst.setText(getResources().getString(R.string.column_manufacturer_colon));
                                tvFirst.setPadding(padding5, 0, padding5, 0);
                                row.addView(tvFirst);
                                while (iterProducts.hasNext()) {
                                    String key = iterProducts.next();
                                    try {
                                        JSONObject jsonProduct = jsonObjectProduct.getJSONObject(key);

                                        tvFirst = new TextView(context);
                                        tvFirst.setLayoutParams(tvParams);
                                        // org.json's getString returns the text "null" for a JSON
                                        // null value, so that case leaves the cell empty while
                                        // still adding it to keep the column.
                                        if (!jsonProduct.getString("manufacturer").equals("null")) {
                                            tvFirst.setText(Html.fromHtml(jsonProduct.getString("manufacturer")).toString());
                                        }
                                        tvFirst.setPadding(padding5, 0, padding5, 0);
                                        row.addView(tvFirst);
                                    } catch (JSONException e) {

                                    }
                                }
                                compareDataTable.addView(row);
                                row_count++;
                                iterProducts = jsonObjectProduct.keys();
                                row = new TableRow(context);
                                row.setPadding(padding10, padding10, padding10, padding10);
                                setRowColor(row, row_count);
                                tvFirst = new TextView(context);
                                tvFirst.setLayoutParams(tvParams);
                                tvFirst.setText(getResources().getString(R.string.column_description_colon));
                                tvFirst.setPadding(padding5, 0, padding5, 0);
                                row.addView(tvFirst);
                                while (iterProducts.hasNext()) {
                                    String key = iterProducts.next();
                                    try {
                                        JSONObject jsonProduct = jsonObjectProduct.getJSONObject(key);

                                        tvFirst = new TextView(context);
                                        tvFirst.setLayoutParams(tvParams);
                                        // Any HTML in the description is reduced to plain text, so
                                        // only the text of the markup appears in the narrow
                                        // column.
                                        tvFirst.setText(Html.fromHtml(jsonProduct.getString("description")).toString());
                                        tvFirst.setPadding(padding5, 0, padding5, 0);
                                        row.addView(tvFirst);
                                    } catch (JSONException e) {

                                    }
                                }
                                compareDataTable.addView(row);
                                row_count++;
                                iterProducts = jsonObjectProduct.keys();
                                row = new TableRow(context);
                                row.setPadding(padding10, padding10, padding10, padding10);
                                setRowColor(row, row_count);
                                tvFirst = new TextView(context);
                                tvFirst.setLayoutParams(tvParams);
                                tvFirst.setText(getResources().getString(R.string.column_weight_colon));
                                tvFirst.setPadding(padding5, 0, 0, 0);
                                row.addView(tvFirst);
                                while (iterProducts.hasNext()) {
                                    String key = iterProducts.next();
                                    try {
                                        JSONObject jsonProduct = jsonObjectProduct.getJSONObject(key);

                                        tvFirst = new TextView(context);
                                        tvFirst.setLayoutParams(tvParams);
                                        tvFirst.setText(Html.fromHtml(jsonProduct.getString("weight")).toString());
                                        tvFirst.setPadding(padding5, 0, padding5, 0);
                                        row.addView(tvFirst);
                                    } catch (JSONException e) {

                                    }
                                }
                                compareDataTable.addView(row);
                                row_count++;
                                iterProducts = jsonObjectProduct.keys();
                                row = new TableRow(context);
                                row.setPadding(padding10, padding10, padding10, padding10);
                                setRowColor(row, row_count);
                                tvFirst = new TextView(context);
                                tvFirst.setLayoutParams(tvParams);
                                tvFirst.setText(getResources().getString(R.string.column_dimension_colon));
                                tvFirst.setPadding(padding5, 0, padding5, 0);
                                row.addView(tvFirst);
                                while (iterProducts.hasNext()) {
                                    String key = iterProducts.next();
                                    try {
                                        JSONObject jsonProduct = jsonObjectProduct.getJSONObject(key);

                                        tvFirst = new TextView(context);
                                        tvFirst.setLayoutParams(tvParams);
                                        // Joins the three sizes into a single cell; for example,
                                        // length 10, width 5 and height 2 show as "10 x 5 x 2". If
                                        // any of the three keys is missing, the whole cell is
                                        // skipped for that product.
                                        tvFirst.setText(Html.fromHtml(jsonProduct.getString("length")).toString()
                                                + " x " + Html.fromHtml(jsonProduct.getString("width")).toString()
                                                + " x " + Html.fromHtml(jsonProduct.getString("height")).toString());
                                        tvFirst.setPadding(padding5, 0, padding5, 0);
                                        row.addView(tvFirst);
                                    } catch (JSONException e) {

                                    }
                                }
                                compareDataTable.addView(row);
                                // After the eight fixed rows, row_count is 9, so the first
                                // attribute group heading gets an odd (grey) background.
                                row_count++;
                                //Set Attributes
                                if (jsonObjectCompare.has("attribute_groups")) {
                                    jsonObjectAttrGroups = jsonObjectCompare.getJSONObject("attribute_groups");
                                    iterAttrGroups = jsonObjectAttrGroups.keys();
                                    while (iterAttrGroups.hasNext()) {
                                        String key = iterAttrGroups.next();
                                        try {
                                            // Each group adds a heading row and then one row for
                                            // each of its attributes. If the group has no
                                            // "attribute" object, the exception is thrown after
                                            // the heading has been added, so the heading stays
                                            // with no rows under it.
                                            JSONObject jsonAttrGroup = jsonObjectAttrGroups.getJSONObject(key);
                                            row = new TableRow(context);
                                            row.setPadding(padding10, padding10, padding10, padding10);
                                            setRowColor(row,row_count);

                                            // These params apply only to the group heading. Their
                                            // weight gives it the row's width, since the columns
                                            // it spans are 0 wide before the weighted cells grow.
                                            TableRow.LayoutParams headingParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);
                                            // The extra 1 covers the label column. For example,
                                            // with 3 products the heading spans 4 columns, which
                                            // is the table's full width.
                                            headingParams.span = product_count + 1;

                                            tvFirst = new TextView(context);
                                            tvFirst.setLayoutParams(headingParams);
                                            // Wrapping the group name in a b tag before calling
                                            // fromHtml makes the heading bold.
                                            tvFirst.setText(Html.fromHtml("<b>" + jsonAttrGroup.getString("name") + "</b>"));
                                            tvFirst.setPadding(padding5, 0, padding5, 0);
                                            row.addView(tvFirst);
                                            compareDataTable.addView(row);
                                            row_count++;
                                            //If Attribute with Attribute Group
                                            JSONObject jsonAttr = jsonAttrGroup.getJSONObject("attribute");
                                            iterAttrs = jsonAttr.keys();
                                            while(iterAttrs.hasNext()) {
                                                String keyAttr = iterAttrs.next();
                                                try {
                                                    JSONObject jsonAttrNames = jsonAttr.getJSONObject(keyAttr);
                                                    row = new TableRow(context);
                                                    row.setPadding(padding10, padding10, padding10, padding10);
                                                    setRowColor(row,row_count);

                                                    tvFirst = new TextView(context);
                                                    tvFirst.setLayoutParams(tvParams);
                                                    // The attribute name is set as raw text, with no
                                                    // HTML conversion, unlike the product values in this
                                                    // row.
                                                    tvFirst.setText(jsonAttrNames.getString("name"));
                                                    tvFirst.setPadding(padding5, 0, padding5, 0);
                                                    row.addView(tvFirst);

                                                    // A product that fails to parse drops the whole attribute row
                                                    iterProducts = jsonObjectProduct.keys();
                                                    while (iterProducts.hasNext()) {
                                                        String keyP = iterProducts.next();
                                                        JSONObject jsonProductKey = jsonObjectProduct.getJSONObject(keyP);
                                                        tvFirst = new TextView(context);
                                                        tvFirst.setLayoutParams(tvParams);
                                                        tvFirst.setPadding(padding5, 0, padding5, 0);
                                                        // A product without an "attribute" object, or
                                                        // without this attribute's key, still gets an empty
                                                        // cell. This keeps its column in line under the
                                                        // product's image and name.
                                                        if (jsonProductKey.has("attribute")) {
                                                            JSONObject jsonProductAttr = null;
                                                            try {
                                                                // If "attribute" is present but not an object, the
                                                                // exception leaves jsonProductAttr null, and the
                                                                // check below then skips setting the text.
                                                                jsonProductAttr = jsonProductKey.getJSONObject("attribute");
                                                            }
                                                            catch(JSONException e) {

                                                            }
                                                            if(jsonProductAttr!=null && jsonProductAttr.has(keyAttr)) {
                                                                // Product values are looked up by the same key as
                                                                // the group's attribute entry, so the cell matches
                                                                // the row label.
                                                                tvFirst.setText(Html.fromHtml(jsonProductAttr.getString(keyAttr)).toString());
                                                            }
                                                        }
                                                        row.addView(tvFirst);
                                                    }
                                                    compareDataTable.addView(row);
                                                    row_count++;
                                                } catch (JSONException e) {

                                                }
                                            }
                                        }
                                        catch(JSONException e) {

                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the loading overlay before the toast appears, so it does not stay over the
                // empty table after a failure.
                progressBarLoading.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.connection_error));
            }
        }){@Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Replaces the request's headers with only the Authorization header built below.
            return createBasicAuthHeader();
        }
            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                String credentials = AppConfig.API_CREDENTIALS;
                // NO_WRAP keeps the encoded text on one line; a line break inside an HTTP header
                // value would corrupt the request. getBytes uses the platform's default charset.
                String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                // Standard HTTP Basic scheme: the word "Basic", one space, then the Base64 of the
                // credentials string.
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);

                return headerMap;
            }
        };
        // AppController's queue, to which the cache invalidation above was applied.
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();

        // Volley reads this value as the initial timeout in milliseconds. Retries use Volley's
        // default count and backoff multiplier.
        int socketTimeout = AppConfig.TIMEOUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Sends the request on a background thread. Volley delivers both listener callbacks on the
        // main thread, which makes it possible to add table views there.
        requestQueue.add(jsonObjReq);
    }

    /**
     * Even row numbers get white and odd ones grey. For example, rows 2, 3 and 4 show as white,
     * grey and white, giving the table alternating stripes.
     */
    public void setRowColor(TableRow tr,int row_count)
    {
        if(row_count%2==0)
            tr.setBackgroundColor(getResources().getColor(R.color.white));
        else
            tr.setBackgroundColor(getResources().getColor(R.color.grey));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so the toolbar shows no menu items, only
        // the up arrow.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // The home id is the toolbar's up arrow, enabled in onCreate. Finishing the activity
            // returns to the screen that started it.
            case android.R.id.home   :
                finish();
                return true;
        }
        // Other menu ids are passed to the superclass's default handling.
        return super.onOptionsItemSelected(item);
    }
    private void showToast(String toastMessage) {
        LayoutInflater inflater = getLayoutInflater();

        // Inflate the custom toast layout
        View layout = inflater.inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        // The message goes into the text view with id "text" inside the inflated toast layout.
        TextView text = (TextView) layout.findViewById(R.id.text);

        text.setText(toastMessage);
        // The toast uses the application context, with the inflated layout as its whole view. It
        // is centered on screen and shown for the short duration.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
