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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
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
 * The customer's address book: one row per address (formatted text from the server). "Add" opens
 * AddAddress and reloads the list; a row opens EditAddress and shows the edited text in place.
 */
public class MyAddresses extends AppCompatActivity {
    private static final int INTENT_ADD_ADDRESS = 1;
    private static final int INTENT_EDIT_ADDRESS = 2;

    private ListView lvAddresses;
    private TextView tvNoData;
    private Button btnAddAddress;
    private RelativeLayout progressBarLoading;

    private ArrayList<AddressData> addresses = new ArrayList<AddressData>();
    private AddressAdapter mAdapter;
    private SharedPreferences myPreferences;
    private SessionManager session;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_addresses);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.addresses_heading));

        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        session = new SessionManager(getApplicationContext());

        lvAddresses = (ListView) findViewById(R.id.lvAddresses);
        tvNoData = (TextView) findViewById(R.id.tvNodata);
        btnAddAddress = (Button) findViewById(R.id.btnAddAddress);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);

        mAdapter = new AddressAdapter(context, addresses);
        lvAddresses.setAdapter(mAdapter);

        lvAddresses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, EditAddress.class);
                intent.putExtra("address_id", addresses.get(position).getId());
                intent.putExtra("position", position);
                startActivityForResult(intent, INTENT_EDIT_ADDRESS);
            }
        });

        btnAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, AddAddress.class), INTENT_ADD_ADDRESS);
            }
        });

        getAddresses();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == INTENT_ADD_ADDRESS) {
            getAddresses();
        } else if (requestCode == INTENT_EDIT_ADDRESS && data != null && data.hasExtra("address")) {
            // EditAddress echoes the row position it was given.
            int position = data.getIntExtra("position", -1);
            if (position >= 0 && position < addresses.size()) {
                AddressData address = addresses.get(position);
                address.setId(data.getStringExtra("address_id"));
                address.setName(data.getStringExtra("address"));
                mAdapter.notifyDataSetChanged();
            }
        }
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
                                    showToast(jError.getString("login"));
                                    session.logoutUser(context);
                                    session.setLogin(false);
                                    finish();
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
                            mAdapter.notifyDataSetChanged();
                            tvNoData.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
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
     * One row per address; the server's text holds HTML line breaks.
     */
    private static class AddressAdapter extends ArrayAdapter<AddressData> {

        AddressAdapter(Context context, ArrayList<AddressData> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.address_list_row, parent, false);
            }
            TextView tvAddressText = (TextView) convertView.findViewById(R.id.tvAddressText);
            tvAddressText.setText(Html.fromHtml(getItem(position).getName()));
            return convertView;
        }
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
