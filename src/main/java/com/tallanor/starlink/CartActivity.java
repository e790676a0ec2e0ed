package com.tallanor.starlink;

import android.content.Context;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallanor.starlink.adapters.CartItemAdapter;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.model.Cart;
import com.tallanor.starlink.model.Saleable;
import com.tallanor.starlink.models.CartItem;
import com.tallanor.starlink.models.ProductData;
import com.tallanor.starlink.util.CartHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CartActivity will list items added to shopping cart,
 * redirects to Checkout activity if the shop button is pressed
 */
public class CartActivity extends AppCompatActivity  {

    // LogCat tag
    private static final String TAG = "ShoppingCartActivity";
    /**
     * Used as the Context for the Shop Now intent, where "this" inside the listener would be the
     * listener object rather than the activity.
     */
    private Context context = this;
    private JSONArray jsonArray;
    private JSONObject jsonObject, jObj;
    private Cart cart;
    private CartItem cartItem;
    private ProductData p_data;
    private SharedPreferences myPreferences;
    private ListView lvCartItems;
    private Button bShop;
    private LinearLayout cartEmpty, llBottom;
    private TextView btnShopNow;
    private RelativeLayout progressBarLoading;

    /**
     * Set only when the cart response reports a stock error. The checkout button then refuses to
     * leave the screen. Nothing clears it once set, so it holds for the life of this activity.
     */
    private boolean error = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // Initialise Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);

        // Set title bar
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.cart_heading));

        // Initialising UI components
        lvCartItems = (ListView) findViewById(R.id.lvCartItems);
        cartEmpty = (LinearLayout)findViewById(R.id.cartEmpty);
        llBottom = (LinearLayout)findViewById(R.id.llBottom);

        btnShopNow = (TextView) findViewById(R.id.btnShopNow);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);

        final TextView tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);

        // Get shared Stored Preferences
        myPreferences = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);

        // Action listener for Shop Now button
        btnShopNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so
                // Back from MainActivity cannot return to this cart.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        // Instance of Cart Class
        cart = CartHelper.getCart();
        // Clearing Cart
        cart.clear();

        final CartItemAdapter cartItemAdapter = new CartItemAdapter(this);

        // Setting parameters for POST request
        Map<String, String> params = new HashMap<String, String>();
        // Adding parameters to request
        params.put("key", AppConfig.API_KEY);
        // The token is sent only once one has been stored. On a first visit the request carries
        // just the API key, and the server may answer with a new token.
        if(myPreferences.getString("ApiToken", null) != null)
            params.put("token", myPreferences.getString("ApiToken", null));

        // Invalidate cache to allow POST request everytime
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.GET_CART_URL, true);

        // Making a request to get cart items using Custom Request file
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, AppConfig.BASE_URL + AppConfig.GET_CART_URL, params,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressBarLoading.setVisibility(View.GONE);
                    try {
                        // Copies the response into a field so later parsing works on a separate
                        // object.
                        jsonObject = new JSONObject(response.toString());

                        // A token in the response replaces the stored one. commit() writes
                        // synchronously, so the next request in this app reads the new value.
                        if (jsonObject.has("token")) {
                            // save this token in preferences
                            SharedPreferences.Editor editor = myPreferences.edit();
                            editor.putString("ApiToken", jsonObject.getString("token"));
                            editor.commit();
                        }

                        // Error checking to see if any out of stock items in cart
                        if (jsonObject.has("error")) {
                            // Only an error object with a "stock" entry blocks checkout. Other
                            // error entries are ignored here, and the products are still listed.
                            if (jsonObject.getJSONObject("error").has("stock")) {
                                error = true;
                            }
                        }

                        // Check if products were returned in query.
                        // Initialise product data and add to cart array list
                        if (jsonObject.has("products")) {
                            jsonArray = jsonObject.getJSONArray("products");
                            // An empty products array shows the empty-cart layout and keeps the
                            // bottom bar hidden. When the key is missing entirely, neither layout
                            // is shown.
                            if(jsonArray.length() < 1) { // If 0 items, show empty cart layout
                                cartEmpty.setVisibility(View.VISIBLE);
                            }else{
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jObj = jsonArray.getJSONObject(i);
                                    p_data = new ProductData();
                                    // Ids and quantities arrive as strings and are parsed with
                                    // Integer.parseInt. A non-numeric value throws, the catch
                                    // below swallows it, and items added so far stay in the cart
                                    // without ever being shown.
                                    p_data.setId(Integer.parseInt(jObj.getString("product_id")));
                                    p_data.setCartId(Integer.parseInt(jObj.getString("cart_id")));

                                    // Names may contain HTML entities; fromHtml decodes them to
                                    // plain text, for example "&amp;" becomes "&".
                                    p_data.setName(Html.fromHtml(jObj.getString("name")).toString());

                                    // Every item gets a price of 1, so any total the Cart computes
                                    // from prices is not a money amount. The screen shows the
                                    // server's formatted price and total text instead.
                                    p_data.setPrice(new BigDecimal("1")); // Dummy price
                                    p_data.setFormat_price(jObj.getString("price"));

                                    // Spaces in the image path are percent-encoded so the
                                    // thumbnail URL stays valid, e.g. "a b.jpg" becomes
                                    // "a%20b.jpg".
                                    p_data.setThumbnail(jObj.getString("image").replaceAll(" ", "%20"));
                                    p_data.setStock(jObj.getBoolean("stock"));

                                    // Initialise colour & variant
                                    p_data.setSize("NA");
                                    p_data.setColor("NA");
                                    // Check if has options, if so set size and color
                                    if (jObj.has("option")) {
                                        JSONArray jsonArrayOptions = jObj.getJSONArray("option");
                                        for (int j = 0; j < jsonArrayOptions.length(); j++) {
                                            JSONObject option = jsonArrayOptions.getJSONObject(j);

                                            // Option names are matched without regard to case.
                                            // Only "color" and "memory" are read, and "memory" is
                                            // stored as the size. When an option repeats, the last
                                            // value wins.
                                            if (option.getString("name").equalsIgnoreCase("color")) {
                                                p_data.setColor(option.getString("value"));
                                            }
                                            if (option.getString("name").equalsIgnoreCase("memory")) {
                                                p_data.setSize(option.getString("value"));
                                            }
                                        }
                                    }

                                    // Adding to instance of cart
                                    Cart cart = CartHelper.getCart();
                                    // The same product added again goes into the shared cart,
                                    // which decides how quantities combine. The list below shows
                                    // whatever the cart then holds.
                                    cart.add(p_data, Integer.parseInt(jObj.getString("quantity")));
                                }

                                // update the listview
                                cartItemAdapter.updateCartItems(getCartItems(cart));
                                lvCartItems.setAdapter(cartItemAdapter);

                                // set total price text if totals present in query
                                if (jsonObject.has("totals")) {
                                    // Only the first totals entry is shown. An empty totals array
                                    // throws here, which skips the bottom bar, although the list
                                    // has already been set.
                                    JSONObject firstTotal = jsonObject.getJSONArray("totals").getJSONObject(0);
                                    if (firstTotal.has("text"))
                                        tvTotalPrice.setText(firstTotal.getString("text"));
                                }

                                // Make bottom layout visible
                                llBottom.setVisibility(View.VISIBLE);
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBarLoading.setVisibility(View.GONE);
                // Showing error message if something goes wrong.
                showToast(getResources().getString(R.string.connection_error));
            }
        }) {

        /** Passing some request headers * */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Every request sends HTTP Basic auth built from the app's fixed credentials, separate
            // from the per-user token in the body.
            return createBasicAuthHeader();
        }

        HashMap<String, String> createBasicAuthHeader() {
            HashMap<String, String> headerMap = new HashMap<String, String>();
            String credentials = AppConfig.API_CREDENTIALS;
            // NO_WRAP keeps the Base64 output on one line; a line break would corrupt the header
            // value.
            String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            headerMap.put("Authorization", "Basic " + base64EncodedCredentials);

            return headerMap;
        }
        };
        // Adding request to request queue
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        // The timeout is AppConfig.TIMEOUT, with one retry and a backoff multiplier of 1.0. The
        // retry waits twice that timeout, so a failed request can take about three times TIMEOUT
        // before the error callback runs.
        DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(
                AppConfig.TIMEOUT,
                1,
                1.0f
        );
        jsonObjReq.setRetryPolicy(mRetryPolicy);
        requestQueue.add(jsonObjReq);

        bShop = (Button) findViewById(R.id.bShop);
        bShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Getting total items in cart and send to checkout activity
            Cart cart = CartHelper.getCart();
            // Counts the shared cart at tap time, so it reflects whatever the last response
            // managed to add.
            int cart_ct = cart.getTotalQuantity();

            // If no items in cart, don't redirect and show toast
            if(cart_ct != 0) {
                // If error - stock false, show toast
                if (!error) {
                    Intent intent = new Intent(CartActivity.this, Checkout.class);
                    startActivity(intent);
                } else
                    showToast(getResources().getString(R.string.cart_notavalable_text));
            }else{
                showToast(getResources().getString(R.string.cart_empty_text));
            }
            }
        });
    }

    /**
     * Getting cart items from cart instance
     * @param cart Cart instance
     * @return list of cart items
     */
    private List<CartItem> getCartItems(Cart cart){
        // Builds a new list each call; the order follows the cart's map iteration, not the
        // server's product order.
        List<CartItem> cartItems = new ArrayList<>();

        Map<Saleable, Integer> itemMap = cart.getItemWithQuantity();
        Set<Map.Entry<Saleable, Integer>> entrySet = itemMap.entrySet();

        for (Map.Entry<Saleable, Integer> entry : entrySet) {
            // Each CartItem has a product and quantity.
            cartItem = new CartItem();
            // The cast assumes every Saleable in the cart is a ProductData. That holds for what
            // this activity adds, but anything else in the shared cart would throw here.
            cartItem.setProduct((ProductData) entry.getKey());
            cartItem.setQuantity(entry.getValue());
            cartItems.add(cartItem);
        }

        return cartItems;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up button closes the activity
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Showing toast if something goes wrong
     * @param message message to show
     */
    private void showToast(String message){
        LayoutInflater inflater = getLayoutInflater();
        // The toast view is inflated against the toast root found in the current layout. When that
        // view is absent, the parent is null and the layout is inflated on its own.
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
