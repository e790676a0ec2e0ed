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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.tallanor.starlink.models.AddressData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First checkout step: the customer (logged in first if needed) picks or adds an address; the
 * server takes it as payment and shipping address and answers the order total, which Payment
 * shows.
 */
public class Checkout extends AppCompatActivity {
    private static final int INTENT_CALL_LOGIN = 451;
    private static final int INTENT_ADD_ADDRESS = 1;

    private RadioGroup rgAddress;
    private TextView tvNoData;
    private Button btnNewAddress;
    private Button btnContinue;
    private RelativeLayout progressBarLoading;

    private ArrayList<AddressData> addresses = new ArrayList<AddressData>();
    // The address to check once the list is shown again (the one AddAddress returned).
    private String selectAddressId = null;
    private SharedPreferences myPreferences;
    private SessionManager session;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.checkout_heading));

        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        session = new SessionManager(getApplicationContext());

        rgAddress = (RadioGroup) findViewById(R.id.rgAddress);
        tvNoData = (TextView) findViewById(R.id.tvNodata);
        btnNewAddress = (Button) findViewById(R.id.btnNewAddress);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);

        btnNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddAddress.class);
                intent.putExtra("act_title", getResources().getString(R.string.checkout_new_address_title));
                startActivityForResult(intent, INTENT_ADD_ADDRESS);
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RadioButton ids are the list positions.
                int checked = rgAddress.getCheckedRadioButtonId();
                if (checked < 0 || checked >= addresses.size()) {
                    showToast(getResources().getString(R.string.checkout_select_address));
                } else {
                    checkout(addresses.get(checked).getId());
                }
            }
        });

        if (session.isLoggedIn()) {
            getAddresses();
        } else {
            startActivityForResult(new Intent(context, Login.class), INTENT_CALL_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_CALL_LOGIN) {
            // Without a login there is nothing to check out.
            if (resultCode == RESULT_OK) {
                getAddresses();
            } else {
                finish();
            }
        } else if (requestCode == INTENT_ADD_ADDRESS && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("address_id")) {
                selectAddressId = data.getStringExtra("address_id");
            }
            getAddresses();
        }
    }

    /**
     * The session is no longer a customer's: clear the local login and ask for it again.
     */
    private void loginAgain(String message) {
        showToast(message);
        session.logoutUser(context);
        session.setLogin(false);
        startActivityForResult(new Intent(context, Login.class), INTENT_CALL_LOGIN);
    }

    private void showAddresses() {
        // clearCheck first: RadioGroup keeps the old checked id across removeAllViews, and
        // check() ignores the id it already holds.
        rgAddress.clearCheck();
        rgAddress.removeAllViews();
        int toCheck = addresses.isEmpty() ? -1 : 0;
        for (int i = 0; i < addresses.size(); i++) {
            RadioButton rb = new RadioButton(context);
            rb.setId(i);
            rb.setText(Html.fromHtml(addresses.get(i).getName()));
            rb.setPadding(0, 16, 0, 16);
            rgAddress.addView(rb);
            if (addresses.get(i).getId().equals(selectAddressId)) {
                toCheck = i;
            }
        }
        if (toCheck >= 0) {
            rgAddress.check(toCheck);
        }
        tvNoData.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void getAddresses() {
        progressBarLoading.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.ADDRESSES_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.ADDRESSES_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarLoading.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());

                            if (jsonObject.has("error")) {
                                JSONObject jError = jsonObject.getJSONObject("error");
                                if (jError.has("login")) {
                                    loginAgain(jError.getString("login"));
                                } else {
                                    showToast(getResources().getString(R.string.error_text));
                                }
                                return;
                            }

                            addresses.clear();
                            if (jsonObject.has("addresses")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("addresses");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObj = jsonArray.getJSONObject(i);
                                    addresses.add(new AddressData(jObj.getString("address_id"), jObj.getString("address")));
                                }
                            }
                            showAddresses();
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
        int socketTimeout = AppConfig.TIMEOUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Sets the chosen address for the session's order; the reply's total goes on to Payment.
     */
    private void checkout(String address_id) {
        progressBarLoading.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        params.put("address_id", address_id);

        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.CHECKOUT_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.CHECKOUT_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarLoading.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());

                            if (jsonObject.has("error")) {
                                JSONObject jError = jsonObject.getJSONObject("error");
                                if (jError.has("login")) {
                                    loginAgain(jError.getString("login"));
                                } else if (jError.has("cart")) {
                                    showToast(jError.getString("cart"));
                                } else if (jError.has("stock")) {
                                    showToast(jError.getString("stock"));
                                } else if (jError.has("address")) {
                                    showToast(jError.getString("address"));
                                } else {
                                    showToast(getResources().getString(R.string.error_text));
                                }
                            } else {
                                Intent intent = new Intent(context, Payment.class);
                                intent.putExtra("total", jsonObject.getString("total"));
                                startActivity(intent);
                                finish();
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
        int socketTimeout = AppConfig.TIMEOUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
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
