/*
 * Lets a logged-in user edit one saved address. onCreate binds the views through initialise and
 * reads address_id and position from the launching intent. It then calls getAddressFields, which
 * POSTs to the address-for-edit endpoint and fills the country and zone spinners and the text
 * fields from the reply. Pressing the submit button runs submitForm's checks and, if all pass,
 * POSTs the edited values; a successful reply sets RESULT_OK with position and, when present, the
 * first returned address, then closes the screen. Both requests send the API key, a stored token
 * when one exists and a Basic Authorization header, and both reuse the shared jsonObject and
 * jsonArray fields while parsing.
 */
package com.tallanor.starlink;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.tallanor.starlink.adapters.CustomSpinnerAdapter;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.helpers.DatabaseHandler;
import com.tallanor.starlink.helpers.FormValidationChecks;
import com.tallanor.starlink.helpers.SessionManager;
import com.tallanor.starlink.models.CustomSpinnerData;
import com.tallanor.starlink.models.MaterialSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditAddress extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous listeners below can pass it where a Context is
     * needed.
     */
    private Context context = this;
    private EditText input_fname, input_lname, input_company, input_address1, input_address2, input_city, input_pincode, input_phone;
    private TextInputLayout input_layout_fname, input_layout_lname, input_layout_city, input_layout_address1, input_layout_phone;
    private RelativeLayout progressBarLoading;
    private Button btnAd, btnCancel;
    private MaterialSpinner spnCountry, spnZone;
    /**
     * Backing lists for the two spinner adapters; index 0 of each is a placeholder with an empty
     * value, added in initialise, and server rows are appended after it.
     */
    private ArrayList<CustomSpinnerData> dataCountry, dataZone;
    private CustomSpinnerAdapter mCountry, mZone;
    private FormValidationChecks fvc;
    /**
     * Scratch values shared by both network callbacks; each callback overwrites them while walking
     * a reply, so their contents only mean something inside the callback that set them last.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private ProgressDialog pDialog;
    private DatabaseHandler db;
    private SessionManager session;
    private ScrollView scrollView;
    private SharedPreferences myPreferences;
    private String address_id = "";
    /**
     * Row index supplied by the caller, handed back untouched in the result intent so the caller
     * can tell which list entry to update.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here only because setSupportActionBar ran just above;
        // the title is hidden and the back arrow drawable replaces the default Up icon.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);

        // Must run first: it creates the spinner lists, adapters and scrollView that
        // FormValidationChecks and getAddressFields rely on.
        initialise();

        // Loaded before getAddressFields and before any submit, both of which look up the stored
        // ApiToken here.
        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        // session manager
        session = new SessionManager(getApplicationContext());
        // finish() does not stop onCreate, so setup stops here for a logged-out user.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }

        fvc = new FormValidationChecks(EditAddress.this, scrollView);

        //Fetching Bundle
        Bundle extras = getIntent().getExtras();
        // Both extras are optional; a missing address_id stays empty and is still sent to both
        // endpoints, and a missing position stays 0.
        if (extras != null) {
            if (extras.containsKey("address_id")) {
                address_id = extras.getString("address_id");
            }
            if (extras.containsKey("position")) {
                position = extras.getInt("position");
            }
        }

        // Starts the load request now; until its reply arrives, each spinner holds only its
        // placeholder.
        getAddressFields();

        btnAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless every check in submitForm passes.
                if (submitForm()) {
                    Map<String, String> params_add = new HashMap<String, String>();
                    params_add.put("address_id", address_id);
                    params_add.put("firstname", input_fname.getText().toString());
                    params_add.put("lastname", input_lname.getText().toString());
                    params_add.put("company", input_company.getText().toString());
                    params_add.put("address_1", input_address1.getText().toString());
                    params_add.put("address_2", input_address2.getText().toString());
                    params_add.put("city", input_city.getText().toString());
                    params_add.put("postcode", input_pincode.getText().toString());
                    params_add.put("telephone", input_phone.getText().toString());
                    // The selected items are CustomSpinnerData rows from dataCountry and dataZone,
                    // and getValue returns the country_id or zone_id stored when the list was
                    // filled; the placeholder row would give an empty string.
                    params_add.put("country_id", ((CustomSpinnerData) spnCountry.getSelectedItem()).getValue());
                    params_add.put("zone_id", ((CustomSpinnerData) spnZone.getSelectedItem()).getValue());
                    params_add.put("key", AppConfig.API_KEY);
                    // The token is added only when one was saved; without it the request carries
                    // the API key alone.
                    if (myPreferences.getString("ApiToken", null) != null) {
                        params_add.put("token", myPreferences.getString("ApiToken", null));
                    }

                    // A new non-cancelable dialog is created on each submit, so the back key
                    // cannot dismiss it while the request is in flight; hideDialog in both
                    // listeners closes it.
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage(getResources().getString(R.string.update_data_text));
                    pDialog.setCancelable(false);
                    showDialog();

                    // clear cache for current request url
                    AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.EDIT_ADDRESS_URL, true);

                    // Cache.invalidate with true marks the entry for this URL fully expired, so a
                    // stored copy is not served in place of a fresh reply. Volley delivers both
                    // listeners on the main thread, so they touch views directly.
                    CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, AppConfig.BASE_URL + AppConfig.EDIT_ADDRESS_URL, params_add,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    // Closed first so the dialog is gone on every branch below,
                                    // including those that finish the activity.
                                    hideDialog();
                                    try {
                                        jsonObject = new JSONObject(response.toString());
                                        // A reply holding an error object is handled here and
                                        // never returns RESULT_OK.
                                        if (jsonObject.has("error")) {
                                            String msg = getResources().getString(R.string.error_text);
                                            try {
                                                jsonObject = jsonObject.getJSONObject("error");
                                                // login and address errors end the screen at once;
                                                // the return skips the alert below. A login error
                                                // also ends the session before closing.
                                                if (jsonObject.has("login")) {
                                                    showToast(jsonObject.getString("login"));
                                                    session.logoutUser(context);
                                                    session.setLogin(false);
                                                    finish();
                                                    return;
                                                } else if (jsonObject.has("address")) {
                                                    showToast(jsonObject.getString("address"));
                                                    finish();
                                                    return;
                                                } else if (jsonObject.has("firstname")) {
                                                    msg = jsonObject.getString("firstname");
                                                } else if (jsonObject.has("lastname")) {
                                                    msg = jsonObject.getString("lastname");
                                                } else if (jsonObject.has("address_1")) {
                                                    msg = jsonObject.getString("address_1");
                                                } else if (jsonObject.has("city")) {
                                                    msg = jsonObject.getString("city");
                                                } else if (jsonObject.has("postcode")) {
                                                    msg = jsonObject.getString("postcode");
                                                } else if (jsonObject.has("country")) {
                                                    msg = jsonObject.getString("country");
                                                } else if (jsonObject.has("zone")) {
                                                    msg = jsonObject.getString("zone");
                                                } else if (jsonObject.has("telephone")) {
                                                    msg = jsonObject.getString("telephone");
                                                }
                                            } catch (Exception e) {
                                            }
                                            // The form stays open with its input intact, so the
                                            // user can correct it and press the button again.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                                            builder.setTitle(getResources().getString(R.string.starlink_text));
                                            builder.setMessage(msg);
                                            builder.setIcon(R.drawable.ic_icon);
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            alert.setCancelable(true);
                                        } else {
                                            try {
                                                // The success text is optional; a missing key only
                                                // skips the toast, and the result is still returned.
                                                showToast(jsonObject.getString("success"));
                                            } catch (Exception e) {
                                            }
                                            Intent returnIntent = new Intent();
                                            // Only the first entry of addresses is passed back;
                                            // when the key is absent the caller receives position
                                            // alone.
                                            if (jsonObject.has("addresses")) {
                                                jsonArray = jsonObject.getJSONArray("addresses");
                                                jsonObject = jsonArray.getJSONObject(0);
                                                returnIntent.putExtra("address_id", jsonObject.getString("address_id"));
                                                returnIntent.putExtra("address", jsonObject.getString("address"));
                                            }
                                            returnIntent.putExtra("position", position);
                                            setResult(RESULT_OK, returnIntent);
                                            finish();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    hideDialog();
                                    // A network failure keeps the form open with its input, so
                                    // submitting again resends the same values.
                                    showToast(getResources().getString(R.string.connection_error));
                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Volley calls getHeaders when it sends the request; each call builds
                            // a fresh map holding only the Authorization header.
                            return createBasicAuthHeader();
                        }

                        HashMap<String, String> createBasicAuthHeader() {
                            HashMap<String, String> headerMap = new HashMap<String, String>();
                            String credentials = AppConfig.API_CREDENTIALS;
                            // NO_WRAP keeps the encoded value on one line, since a line break
                            // inside a header value would split the header; getBytes uses the
                            // platform default charset.
                            String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                            headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                            return headerMap;
                        }
                    };

                    //Adding request to request queue
                    RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
                    // One retry with a backoff multiplier of 1.0 means a second attempt uses twice
                    // the timeout; with AppConfig.TIMEOUT of, say, 10000 ms, the worst case
                    // before the error listener runs is about 30 seconds.
                    RetryPolicy policy = new DefaultRetryPolicy(AppConfig.TIMEOUT, 1, 1.0f);
                    jsonObjReq.setRetryPolicy(policy);
                    // The request is queued and the click handler returns at once; everything
                    // after this happens in the listeners.
                    requestQueue.add(jsonObjReq);
                }
            }
        });

        // Closes without setResult, so the caller gets RESULT_CANCELED and no extras.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Loads the address together with the country and zone choices in one POST. The reply fills
     * the spinner lists first and only then selects the stored country_id and zone_id, because
     * getIndexByValue can only find values already added.
     */
    private void getAddressFields() {
        progressBarLoading.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        params.put("address_id", address_id);

        // clear cache for current request url
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.GET_ADDRESS_FOR_EDIT_URL, true);

        // The same full cache expiry as on submit applies to this URL before the request, so the
        // form is built from a fresh reply.
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, AppConfig.BASE_URL + AppConfig.GET_ADDRESS_FOR_EDIT_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before parsing so the loader disappears even if the reply cannot
                        // be read.
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            jsonObject = new JSONObject(response.toString());
                            // On an error reply the spinners and fields stay empty; login ends the
                            // session and address closes the screen, while any other error key
                            // changes nothing here.
                            if (jsonObject.has("error")) {
                                JSONObject jError = jsonObject.getJSONObject("error");
                                if (jError.has("login")) {
                                    showToast(jError.getString("login"));
                                    session.logoutUser(context);
                                    session.setLogin(false);
                                    finish();
                                } else if (jError.has("address")) {
                                    showToast(jError.getString("address"));
                                    finish();
                                }
                            } else {
                                if (jsonObject.has("countries")) {
                                    jsonArray = jsonObject.getJSONArray("countries");
                                    // Rows are appended after the placeholder and never cleared,
                                    // so each successful load adds to what is there;
                                    // notifyDataSetChanged makes the spinner show them.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jObj = jsonArray.getJSONObject(i);
                                        CustomSpinnerData countryItem = new CustomSpinnerData();
                                        countryItem.setValue(jObj.getString("country_id"));
                                        countryItem.setText(jObj.getString("name"));
                                        dataCountry.add(countryItem);
                                    }
                                    mCountry.notifyDataSetChanged();
                                }
                                if (jsonObject.has("zone")) {
                                    jsonArray = jsonObject.getJSONArray("zone");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jObj = jsonArray.getJSONObject(i);
                                        CustomSpinnerData zoneItem = new CustomSpinnerData();
                                        zoneItem.setValue(jObj.getString("zone_id"));
                                        zoneItem.setText(jObj.getString("name"));
                                        dataZone.add(zoneItem);
                                    }
                                    mZone.notifyDataSetChanged();
                                }
                                if (jsonObject.has("address")) {
                                    JSONObject jsData = jsonObject.getJSONObject("address");
                                    // Each field is set only when its key is present; otherwise it
                                    // keeps whatever the layout gave it.
                                    if (jsData.has("firstname")) {
                                        input_fname.setText(jsData.getString("firstname"));
                                    }
                                    if (jsData.has("lastname")) {
                                        input_lname.setText(jsData.getString("lastname"));
                                    }
                                    if (jsData.has("company")) {
                                        input_company.setText(jsData.getString("company"));
                                    }
                                    if (jsData.has("address_1")) {
                                        input_address1.setText(jsData.getString("address_1"));
                                    }
                                    if (jsData.has("address_2")) {
                                        input_address2.setText(jsData.getString("address_2"));
                                    }
                                    if (jsData.has("postcode")) {
                                        input_pincode.setText(jsData.getString("postcode"));
                                    }
                                    if (jsData.has("city")) {
                                        input_city.setText(jsData.getString("city"));
                                    }
                                    if (jsData.has("telephone")) {
                                        input_phone.setText(jsData.getString("telephone"));
                                    }
                                    if (jsData.has("country_id")) {
                                        // getIndexByValue is called twice, once for the test and
                                        // once for the value; -1 falls back to index 0, the
                                        // placeholder, e.g. a country_id of "99" that is not in
                                        // the list leaves the placeholder selected.
                                        int i = mCountry.getIndexByValue(jsData.getString("country_id")) == -1 ? 0 : mCountry.getIndexByValue(jsData.getString("country_id"));
                                        spnCountry.setSelection(i);
                                    }
                                    if (jsData.has("zone_id")) {
                                        // Zones come as one flat list from the reply rather than
                                        // per country, so the stored zone_id is looked up in the
                                        // full list the same way.
                                        int i = mZone.getIndexByValue(jsData.getString("zone_id")) == -1 ? 0 : mZone.getIndexByValue(jsData.getString("zone_id"));
                                        spnZone.setSelection(i);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBarLoading.setVisibility(View.GONE);
                        // The user has left the screen: no dialog for a closing window.
                        if (isFinishing()) {
                            return;
                        }
                        // This dialog is built only for a live screen, and it offers a new attempt
                        // instead of closing straight away. The lists are empty apart from their
                        // placeholders on this path, so a retried load does not duplicate rows.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(getResources().getString(R.string.starlink_text));
                        builder.setMessage(getResources().getString(R.string.connection_error));
                        builder.setIcon(R.drawable.ic_icon);
                        // Retry calls getAddressFields again.
                        builder.setPositiveButton(getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getAddressFields();
                            }
                        });
                        // Cancel closes the screen, because there is no address to edit.
                        builder.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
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

        //Adding request to request queue
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        // Same policy as the submit request: one retry after the first timeout.
        RetryPolicy policy = new DefaultRetryPolicy(AppConfig.TIMEOUT, 1, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Only looks up views and builds the adapters; it sends nothing and reads no intent data, so
     * it can run before the login check.
     */
    private void initialise() {
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        spnCountry = (MaterialSpinner) findViewById(R.id.spnCountry);
        dataCountry = new ArrayList<CustomSpinnerData>();
        // The placeholder has an empty value and a label made by wrapping the column_country
        // string in dashes; the zone placeholder below is built the same way from column_state.
        dataCountry.add(new CustomSpinnerData("", "- " + getResources().getString(R.string.column_country) + " -"));
        mCountry = new CustomSpinnerAdapter(context, android.R.layout.simple_spinner_item, dataCountry);
        spnCountry.setAdapter(mCountry);

        spnZone = (MaterialSpinner) findViewById(R.id.spnZone);
        dataZone = new ArrayList<CustomSpinnerData>();
        dataZone.add(new CustomSpinnerData("", "- " + getResources().getString(R.string.column_state) + " -"));
        mZone = new CustomSpinnerAdapter(context, android.R.layout.simple_spinner_item, dataZone);
        spnZone.setAdapter(mZone);

        input_layout_fname = (TextInputLayout) findViewById(R.id.input_layout_fname);
        input_layout_lname = (TextInputLayout) findViewById(R.id.input_layout_lname);
        input_layout_address1 = (TextInputLayout) findViewById(R.id.input_layout_address1);
        input_layout_city = (TextInputLayout) findViewById(R.id.input_layout_city);
        input_layout_phone = (TextInputLayout) findViewById(R.id.input_layout_phone);

        input_fname = (EditText) findViewById(R.id.input_fname);
        input_lname = (EditText) findViewById(R.id.input_lname);
        input_company = (EditText) findViewById(R.id.input_company);
        input_address1 = (EditText) findViewById(R.id.input_address1);
        input_address2 = (EditText) findViewById(R.id.input_address2);
        input_city = (EditText) findViewById(R.id.input_city);
        input_pincode = (EditText) findViewById(R.id.input_pincode);
        input_phone = (EditText) findViewById(R.id.input_phone);

        btnAd = (Button) findViewById(R.id.btnAd);
        btnCancel = (Button) findViewById(R.id.btnCancel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so an options menu is allowed, but nothing is inflated into it, so it has
        // no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like the Cancel button: the screen closes without a result.
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Checks run in this order and stop at the first failure, so only one problem is reported per
     * press; company, address_2 and postcode are not checked here.
     */
    private boolean submitForm() {
        if (!fvc.validateNullFields(input_fname, input_layout_fname)) {
            return false;
        }
        if (!fvc.validateNullFields(input_lname, input_layout_lname)) {
            return false;
        }
        if (!fvc.PhoneNumberValidation(input_phone, input_layout_phone)) {
            return false;
        }
        if (!fvc.validateNullFields(input_address1, input_layout_address1)) {
            return false;
        }
        if (!fvc.validateNullFields(input_city, input_layout_city)) {
            return false;
        }
        if (!fvc.validateNullSpinner(spnCountry, getResources().getString(R.string.error_country))) {
            return false;
        }
        if (!fvc.validateNullSpinner(spnZone, getResources().getString(R.string.error_state))) {
            return false;
        }
        return true;
    }

    // Show Dialog
    public void showDialog() {
        // The isShowing guards make repeated calls harmless. hideDialog needs pDialog to exist,
        // and both methods are only reached from the submit click, which creates it first.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    // Hide Dialog
    public void hideDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    private void showToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        // Builds the toast from the custom toast layout and puts the message into its text view;
        // the toast is then centered and shown for the short duration.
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
