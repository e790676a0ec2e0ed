/*
 * Fills one reusable row per CartItem, keeping each row's views in a ViewHolder stored as the
 * view's tag, and handles removal. A Remove tap disables its control and posts the line's cart_id
 * with the API key, the stored token if any and a Basic Authorization header. On success it
 * restarts the cart Activity; otherwise it shows a centred toast with the server's or a generic
 * message. getView and the request callbacks share the adapter's context, and the refresh only
 * happens when that context is an Activity.
 */
package com.tallanor.starlink.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.tallanor.starlink.CartActivity;
import com.tallanor.starlink.R;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.models.CartItem;
import com.tallanor.starlink.models.ProductData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The cart lines: image, name, colour and memory (when not "NA"), the server's price text and
 * the quantity. A line's Remove control asks the server to drop its cart_id and, once the server
 * agrees, opens the cart screen afresh so it shows the server's new cart.
 */
public class CartItemAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 until updateCartItems supplies lines.
     */
    private List<CartItem> cartItems = new ArrayList<CartItem>();

    public CartItemAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Shows these lines in place of the previous ones.
     */
    public void updateCartItems(List<CartItem> cartItems) {
        // The list is kept by reference; later changes the caller makes to it show only after
        // another notify.
        this.cartItems = cartItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cartItems.size();
    }

    @Override
    public CartItem getItem(int position) {
        return cartItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a line when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views found once; a reused row brings its ViewHolder back
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cart_line_row, parent, false);
            holder = new ViewHolder();
            holder.image = (NetworkImageView) convertView.findViewById(R.id.cartRowImage);
            holder.tvName = (TextView) convertView.findViewById(R.id.cartRowName);
            holder.tvColour = (TextView) convertView.findViewById(R.id.cartRowColour);
            holder.tvMemory = (TextView) convertView.findViewById(R.id.cartRowMemory);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.cartRowPrice);
            holder.tvQuantity = (TextView) convertView.findViewById(R.id.cartRowQuantity);
            holder.tvStock = (TextView) convertView.findViewById(R.id.cartRowStock);
            holder.tvRemove = (TextView) convertView.findViewById(R.id.cartRowRemove);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CartItem cartItem = getItem(position);
        final ProductData product = cartItem.getProduct();

        // Placeholder and error images are set before the URL, so a reused row shows the
        // placeholder rather than the previous line's picture while loading or after a failure.
        holder.image.setDefaultImageResId(R.drawable.image_loading_box);
        holder.image.setErrorImageResId(R.drawable.image_loading_box);
        holder.image.setImageUrl(product.getThumbnail(), AppController.getInstance().getImageLoader());
        holder.tvName.setText(product.getName());
        // Visibility is set on every bind because a reused row keeps whatever the last line left;
        // for example, a size of "NA" hides the memory line.
        showOption(holder.tvColour, R.string.cart_row_colour, product.getColor());
        showOption(holder.tvMemory, R.string.cart_row_memory, product.getSize());
        holder.tvPrice.setText(product.getFormat_price());
        holder.tvQuantity.setText(context.getString(R.string.cart_row_quantity, cartItem.getQuantity()));
        // The out-of-stock notice shows only when isStock() is false.
        holder.tvStock.setVisibility(product.isStock() ? View.GONE : View.VISIBLE);

        // Re-enabled on every bind, since a reused row may come from a line whose Remove control
        // was left disabled.
        holder.tvRemove.setEnabled(true);
        holder.tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // product is final and captured per bind, so the tap sends the cart_id of the line
                // this row currently shows.
                removeFromCart(v, product.getCartId());
            }
        });

        return convertView;
    }

    /**
     * Shows "label: value", or hides the line when the value is missing or "NA".
     */
    private void showOption(TextView textView, int labelId, String value) {
        if (value == null || value.trim().isEmpty() || value.equals("NA")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(context.getString(labelId, value));
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the line's cart_id to the remove endpoint. The control stays disabled while the request
     * is out, so one tap sends one request.
     */
    private void removeFromCart(final View removeControl, int cartId) {
        removeControl.setEnabled(false);

        SharedPreferences myPreferences = context.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        // The token is sent only when one was stored; without it the request carries just the key
        // and cart_id.
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        params.put("cart_id", String.valueOf(cartId));

        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.REMOVE_FROM_CART_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Re-enabled first on every reply, so the control works again whatever the
                        // outcome.
                        removeControl.setEnabled(true);
                        String msg;
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            // Any reply without an "error" member counts as success. An "error"
                            // that is not an object throws and reaches the catch, which shows the
                            // generic text.
                            if (!jsonObject.has("error")) {
                                reloadCart();
                                return;
                            }
                            // error.cart: the line is no longer in the session's cart.
                            JSONObject jError = jsonObject.getJSONObject("error");
                            msg = jError.has("cart") ? jError.getString("cart") : context.getString(R.string.error_text);
                        } catch (Exception e) {
                            msg = context.getString(R.string.error_text);
                        }
                        showToast(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                removeControl.setEnabled(true);
                // Network failures and timeouts land here, after the one retry, instead of in
                // onResponse.
                showToast(context.getString(R.string.connection_error));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                String credentials = AppConfig.API_CREDENTIALS;
                // NO_WRAP keeps the Base64 text on one line, as an HTTP header value must.
                String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                return headerMap;
            }
        };

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        // One retry after a timeout of AppConfig.TIMEOUT milliseconds; a backoff multiplier of 1.0
        // gives the retry the same timeout.
        RetryPolicy policy = new DefaultRetryPolicy(AppConfig.TIMEOUT, 1, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        // Volley sends the request off the main thread and calls both listeners back on the main
        // thread, where touching views is allowed.
        requestQueue.add(jsonObjReq);
    }

    /**
     * Replaces the cart screen with a new one, which loads the cart from the server again.
     */
    private void reloadCart() {
        // With a context that is not an Activity, the server still drops the line but this screen
        // is not refreshed.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivity(new Intent(activity, CartActivity.class));
            activity.finish();
            // Zero animations after finish make the new cart screen replace the old one without a
            // visible transition.
            activity.overridePendingTransition(0, 0);
        }
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Centred on screen instead of the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static class ViewHolder {
        NetworkImageView image;
        TextView tvName;
        TextView tvColour;
        TextView tvMemory;
        TextView tvPrice;
        TextView tvQuantity;
        TextView tvStock;
        TextView tvRemove;
    }

}
