/*
 * Shows the order total passed in the launching intent, fetches the available payment methods from
 * the server and lists them as radio buttons, then posts the chosen method's code and the delivery
 * notes to the place-order endpoint. Both requests go through the shared AppController Volley
 * queue with the API key, the stored ApiToken when present, and a Basic Authorization header. A
 * server reply carrying an "error" object becomes a toast and, for most error keys, closes the
 * screen. A successful order shows a confirmation dialog that leads back to MainActivity. The
 * order button only sends once a method button is checked, so loadPaymentMethods must have filled
 * the group first.
 */
package com.tallanor.starlink;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.tallanor.starlink.helpers.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends AppCompatActivity{
    private RadioGroup rgPayment;
    private Button btnOrder;
    private TextView tvTotal;
    private EditText deliveryNotes;
    private ProgressDialog pDialog;
    private RelativeLayout progressBarLoading;

    private JSONArray jsonArray;
    /**
     * Both response handlers reuse this field. After a successful payment-method load it holds the
     * inner payment_methods object, not the whole reply.
     */
    private JSONObject jsonObject;

    private Context context = this;
    private SharedPreferences myPreferences;
    private SessionManager session;

    /**
     * Stays empty unless the launching intent supplies a "total" extra. The value is only shown in
     * tvTotal and is never sent with the order.
     */
    private String total = "" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);

        TextView title = (TextView) findViewById(R.id.main_toolbar_title);
        title.setText(getResources().getString(R.string.payment_heading));


        // The ApiToken stored in this private preference file is added to both requests as the
        // token parameter, but only when it is set.
        myPreferences = this.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);
        session = new SessionManager(getApplicationContext());
        // initialise must run before the extras are read, because it binds tvTotal and the other
        // views used below.
        initialise();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("total")) {
                total = extras.getString("total");
                tvTotal.setText(total);
            }
        }

        // The fetch is asynchronous, so the radio group stays empty until the reply arrives. A tap
        // on the order button before then takes the NO_ID branch and shows the selection error.
        loadPaymentMethods();

        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_ID means no radio button is checked; the order is only sent once the user has
                // picked a payment method.
                if(rgPayment.getCheckedRadioButtonId() == View.NO_ID){
                    showToast(getResources().getString(R.string.payment_select_error));
                }else{
                    // Each button's tag holds the method's server code. For example, a method
                    // {"title":"Cash","code":"cod"} becomes a button labelled Cash, and choosing
                    // it sends payment_method=cod.
                    RadioButton checkedButton = (RadioButton) findViewById(rgPayment.getCheckedRadioButtonId());
                    placeOrder(checkedButton.getTag().toString());
                }
            }
        });
    }


    /**
     * Posts the order with the chosen method code. A non-cancelable progress dialog covers the
     * screen until one of the listeners hides it, so a second tap cannot send another order while
     * this one is pending.
     */
    public void placeOrder(String payment_method) {
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(getResources().getString(R.string.please_wait_text));
        pDialog.setCancelable(false);
        this.showDialog(pDialog);
        Map<String, String> params = new HashMap<String, String>();

        params.put("key", AppConfig.API_KEY);
        // The delivery notes go in the comment field even when empty.
        params.put("comment", deliveryNotes.getText().toString());

        if(myPreferences.getString("ApiToken", null) != null){
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        params.put("payment_method", payment_method);

        // Drop any cached response for this URL
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.PLACE_ORDER_URL, true);

        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.PLACE_ORDER_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hideDialog(pDialog);

                        try {
                            jsonObject = new JSONObject(response.toString());
                            // Error keys are checked in a fixed order and only the first one
                            // present is shown. A "method" error keeps the screen open so another
                            // method can be picked. A "login" error also logs out and clears the
                            // login flag, and every other listed key closes the screen after its
                            // toast.
                            if(jsonObject.has("error")) {
                                JSONObject jError = jsonObject.getJSONObject("error");
                                if(jError.has("login")){
                                    session.logoutUser(context);
                                    session.setLogin(false);
                                    showToast(jError.getString("login"));
                                    finish();
                                }else if(jError.has("address")){
                                    showToast(jError.getString("address"));
                                    finish();
                                }else if(jError.has("method")){
                                    showToast(jError.getString("method"));
                                }else if(jError.has("shipping")){
                                    showToast(jError.getString("shipping"));
                                    finish();
                                }else if(jError.has("shipping_method")){
                                    showToast(jError.getString("shipping_method"));
                                    finish();
                                }else if(jError.has("stock")){
                                    showToast(jError.getString("stock"));
                                    finish();
                                }else if(jError.has("product")){
                                    showToast(jError.getString("product"));
                                    finish();
                                }
                            }else{
                                // A reply without an "error" key counts as a placed order. The
                                // dialog is made non-cancelable below, so OK is the only way to
                                // leave it.
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                                builder.setTitle(getResources().getString(R.string.starlink_text));
                                builder.setMessage(getResources().getString(R.string.order_success));
                                builder.setIcon(R.drawable.ic_icon);
                                builder.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent home = new Intent(context, MainActivity.class);
                                        // If MainActivity is already in the task, CLEAR_TOP
                                        // finishes the activities above it, this one included,
                                        // instead of stacking a new home screen on top.
                                        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(home);

                                    }
                                });

                                android.support.v7.app.AlertDialog alert = builder.create();
                                alert.setCancelable(false);
                                alert.show();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog(pDialog);
                showToast(getResources().getString(R.string.connection_error));
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader();
            }

            // NO_WRAP keeps the encoded credentials on one line, because the default Base64 flags
            // append line breaks that are not allowed inside a header value.
            HashMap<String, String> createBasicAuthHeader() {

                final HashMap<String, String> headerMap = new HashMap<String, String>();
                final String credentials = AppConfig.API_CREDENTIALS ;
                final String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
                headerMap.put("Authorization","Basic "+base64EncodedCredentials);
                return headerMap;
            }

        };

        // The AppController queue, whose cache was invalidated above.
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();

        int socketTimeout = AppConfig.TIMEOUT;
        // AppConfig.TIMEOUT is the socket timeout in milliseconds. No retry: an order that reached
        // the server before the timeout would be placed twice.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        requestQueue.add(jsonObjReq);
    }

    /**
     * The isShowing guard makes a repeated call harmless instead of showing the same dialog twice.
     */
    public void showDialog(ProgressDialog dialog){
        if(!dialog.isShowing()){
            dialog.show();
        }
    }

    /**
     * Dismisses only a dialog that is showing, so both listeners can call this without checking
     * the state first.
     */
    public void hideDialog(ProgressDialog dialog){
        if(dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Fills rgPayment from the server's payment_methods object. It sends the same key, token and
     * auth header as placeOrder but no payment data.
     */
    private void loadPaymentMethods() {
        progressBarLoading.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if(myPreferences.getString("ApiToken", null) != null){
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        // Drop any cached response for this URL
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.GET_PAYMENT_METHODS_URL, true);

        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.GET_PAYMENT_METHODS_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            jsonObject = new JSONObject(response.toString());
                            // Here both handled error keys close the screen, because no order can
                            // be placed without an address or a usable method list.
                            if(jsonObject.has("error")) {
                                JSONObject jError = jsonObject.getJSONObject("error");
                                if(jError.has("address")){
                                    showToast(jError.getString("address"));
                                    finish();
                                }else if(jError.has("method")){
                                    showToast(jError.getString("method"));
                                    finish();
                                }
                            }else{
                                jsonObject = jsonObject.getJSONObject("payment_methods");
                                int i = 0;
                                // Buttons follow the key order of the JSON object, so the ids 0,
                                // 1, 2 are given by position and not by any field of the method.
                                Iterator<String> iterMethods = jsonObject.keys();
                                while(iterMethods.hasNext()){
                                    String key = iterMethods.next();
                                    // An entry without a title or a code throws a JSONException
                                    // here. It is skipped and the loop goes on to the next key, so
                                    // only complete methods get a button.
                                    try {
                                        JSONObject method = jsonObject.getJSONObject(key);
                                        addRadioButtons(i++,method.getString("title"),method.getString("code"));
                                    }catch (JSONException e) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBarLoading.setVisibility(View.GONE);
                // Hiding the order button on a network failure leaves no way to submit with an
                // empty method list; the user can only go back.
                btnOrder.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.connection_error));
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {

                final HashMap<String, String> headerMap = new HashMap<String, String>();
                final String credentials = AppConfig.API_CREDENTIALS ;
                final String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
                headerMap.put("Authorization","Basic "+base64EncodedCredentials);
                return headerMap;
            }

        };

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();

        int socketTimeout = AppConfig.TIMEOUT;
        // Unlike placeOrder, this read is retried using Volley's default retry count.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        requestQueue.add(jsonObjReq);
    }

    /**
     * The id lets the RadioGroup track which button is checked and lets onClick find it again with
     * findViewById. The tag carries the code that placeOrder sends.
     */
    public void  addRadioButtons(int id,String text,String tag) {

        RadioButton radioButton = new RadioButton(this);
        radioButton.setId(id);

        radioButton.setText(text);

        radioButton.setTag(tag);
        rgPayment.addView(radioButton);
    }

    /**
     * Binds the views used by onCreate, the click handler and both request callbacks, so it must
     * run right after setContentView.
     */
    private void initialise(){
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
        rgPayment =(RadioGroup)findViewById(R.id.rgPayment);
        btnOrder =(Button)findViewById(R.id.btnOrder);
        tvTotal =(TextView)findViewById(R.id.tvTotalPrice);
        deliveryNotes =(EditText)findViewById(R.id.deliveryNotes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the toolbar shows no menu entries and only
        // the home arrow is active.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's back arrow closes this screen without placing an order.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds a toast from the custom toast_layout, centred on the screen with the short duration.
     * All error messages and server error strings in this class are shown through it.
     */
    private void showToast(String msg) {
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
