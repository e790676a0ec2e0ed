/*
 * Collects a new postal address from a logged-in user, posts it to the server and returns the new
 * address id to the calling screen. In onCreate, initialise binds the views and puts a placeholder
 * row in each spinner, and the session is checked. Then getAddressFields fetches the country and
 * zone lists, plus a prefilled name and phone, into those spinners and fields. On Add, submitForm
 * validates the inputs in order, and only then is the POST built from the fields and the selected
 * spinner values. Its response either shows a server error, logs the user out, or sets RESULT_OK
 * with the address id and closes. Both requests send the API key, the stored token when there is
 * one, and a Basic Authorization header, and both use the jsonObject field as scratch.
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

public class AddAddress extends AppCompatActivity {
    /**
     * The activity
     */
    private Context context = this;

    /**
     * Loading overlay that getAddressFields shows before sending and hides in both of its
     * callbacks.
     */
    private RelativeLayout progressBarLoading;
    /**
     * Passed to FormValidationChecks together with the activity when the validator is created.
     */
    private ScrollView scrollView;

    /**
     * Scratch JSON state shared by both response handlers; jsonObject is overwritten with each
     * parsed response and, in the submit handler, with its nested error object.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private JSONObject jObj;

    private MaterialSpinner spnCountry, spnZone;
    // Zone spinner adapter
    private CustomSpinnerAdapter  mZone;
    // Country spinner adapter
    private CustomSpinnerAdapter  mCountry;
    //************ Spinner data
    private ArrayList<CustomSpinnerData> dataCountry;
    /**
     * Each list starts with a placeholder row whose value is an empty string, added in initialise,
     * and server rows follow from index 1; the adapters hold these same list objects, so
     * notifyDataSetChanged is enough to show the appended rows.
     */
    private ArrayList<CustomSpinnerData> dataZone;

    /**
     * Reused as the row being built in each parsing loop; every iteration assigns a new instance
     * before adding it, so the list entries are distinct objects.
     */
    private CustomSpinnerData spinnerItem;

    private EditText input_fname, input_lname, input_company, input_address1, input_address2, input_city, input_pincode, input_phone;
    private TextInputLayout input_layout_fname, input_layout_lname, input_layout_address1, input_layout_city, input_layout_phone;

    //************ Sharedpreferences
    private SharedPreferences myPreferences;

    //Action buttons
    private Button btnAd, btnCancel;

    private DatabaseHandler db;

    /**
     * Created anew on each Add click just before showDialog, so showDialog and hideDialog depend
     * on that click having run first.
     */
    private ProgressDialog pDialog;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);


        //setting up custom toolbar here
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.address_heading));


        // An optional act_title extra replaces the default heading when it is not empty; a null
        // value makes title.equals throw, the empty catch absorbs it, and the default heading
        // stays.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            try {
                if (extras.containsKey("act_title")) {
                    String title = extras.getString("act_title");
                    if (!title.equals("")) {
                        ((TextView) findViewById(R.id.main_toolbar_title)).setText(title);
                    }
                }
            } catch (Exception e){}
        }

        // Must run before getAddressFields, because the response handler appends to the lists and
        // notifies the adapters that initialise creates.
        initialise();
        // Both requests read the token from this file under ApiToken and add it only when it is
        // present.
        myPreferences = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);
        session = new SessionManager(getApplicationContext());
        // finish() only schedules the close, so setup stops here when the user is not logged in.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        // Created after the login check; submitForm is reachable only through the Add listener set
        // below, so fvc is always set by the time it runs.
        fvc = new FormValidationChecks(this, scrollView);
        getAddressFields();

        btnAd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Nothing is sent unless every check in submitForm passes.
                if (submitForm()) {
                    Map<String, String> params_add = new HashMap<String, String>();
                    params_add.put("firstname", input_fname.getText().toString());
                    params_add.put("lastname", input_lname.getText().toString());
                    params_add.put("company", input_company.getText().toString());
                    params_add.put("address_1", input_address1.getText().toString());
                    params_add.put("address_2", input_address2.getText().toString());
                    params_add.put("telephone", input_phone.getText().toString());
                    params_add.put("city", input_city.getText().toString());
                    params_add.put("postcode", input_pincode.getText().toString());
                    // The cast holds because both adapter lists contain only CustomSpinnerData
                    // rows; getValue returns the server id stored while parsing, and submitForm
                    // has already run its spinner checks.
                    params_add.put("country_id", ((CustomSpinnerData) spnCountry.getSelectedItem()).getValue());
                    params_add.put("zone_id", ((CustomSpinnerData) spnZone.getSelectedItem()).getValue());

                    // Without a stored token, the request carries only the key for authentication
                    // at this level.
                    params_add.put("key", AppConfig.API_KEY);
                    if(myPreferences.getString("ApiToken" , null) != null) {
                        params_add.put("token", myPreferences.getString("ApiToken" , null));
                    }

                    /*
                    ************************ Progress Dialogue **************************
                     */
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage(getResources().getString(R.string.post_data_text));
                    // Non-cancelable, so Back cannot dismiss it; only hideDialog in one of the
                    // response callbacks closes it.
                    pDialog.setCancelable(false);

                    /*
                    ************************ JSON request **************************
                     */
                    showDialog();
                    // Marks any cached entry stored under this URL as fully expired, so the result
                    // of the submission comes from the network.
                    AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.ADD_ADDRESS_URL, true);
                    CustomRequest jsonObjReq = new CustomRequest(
                            Request.Method.POST, AppConfig.BASE_URL + AppConfig.ADD_ADDRESS_URL, params_add,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    // Hidden first, so every path below, including the error
                                    // dialog and finish, starts with the progress dialog already
                                    // gone.
                                    hideDialog();
                                    try {
                                        jsonObject = new JSONObject(response.toString());
                                        // Check for error node in json
                                        if (jsonObject.has("error")) {
                                            // Keys are checked in the order below, and only the
                                            // first one present supplies the message. For example,
                                            // {"error":{"city":"A","telephone":"B"}} shows A. If
                                            // the error value is not an object or none of the keys
                                            // appear, the message stays empty.
                                            String error = "";
                                            try{
                                                jsonObject = jsonObject.getJSONObject("error");
                                                // A "login" error means the session has ended. The
                                                // user is logged out and the screen closes with no
                                                // error dialog.
                                                if (jsonObject.has("login")) { // iff session expired
                                                    showToast(jsonObject.getString("login"));
                                                    session.logoutUser(context);
                                                    session.setLogin(false);
                                                    finish();
                                                    return;
                                                }
                                                else if (jsonObject.has("firstname")) {
                                                    error = jsonObject.getString("firstname");
                                                }
                                                else if (jsonObject.has("lastname")) {
                                                    error = jsonObject.getString("lastname");
                                                }
                                                else if (jsonObject.has("address_1")) {
                                                    error = jsonObject.getString("address_1");
                                                }
                                                else if (jsonObject.has("city")) {
                                                    error = jsonObject.getString("city");
                                                }
                                                else if (jsonObject.has("postcode")) {
                                                    error = jsonObject.getString("postcode");
                                                }
                                                else if (jsonObject.has("country")) {
                                                    error = jsonObject.getString("country");
                                                }
                                                else if (jsonObject.has("zone")) {
                                                    error = jsonObject.getString("zone");
                                                }
                                                else if (jsonObject.has("telephone")) {
                                                    error = jsonObject.getString("telephone");
                                                }

                                            } catch (Exception ig) {}

                                            // The dialog can be dismissed, and the form keeps its
                                            // input, so the user can correct it and press Add
                                            // again.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                                            builder.setTitle(getResources().getString(R.string.starlink_text));
                                            builder.setMessage(error);
                                            builder.setIcon(R.drawable.ic_icon);
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            alert.setCancelable(true);
                                        }
                                        else {
                                            // If address_id is absent, getString throws, and the
                                            // outer catch leaves the screen open with no message.
                                            String address_id = jsonObject.getString("address_id");
                                            Intent returnIntent = new Intent();
                                            Bundle mBundle = new Bundle();
                                            mBundle.putString("address_id", address_id);
                                            returnIntent.putExtras(mBundle);
                                            // The caller receives RESULT_OK with the id under
                                            // address_id in the extras; finish follows so that the
                                            // result is delivered.
                                            setResult(RESULT_OK, returnIntent);

                                            finish();
                                        }
                                    } catch (final Exception e) {
                                        // JSON error
                                    }
                                }
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Any Volley failure lands here, such as a timeout after the
                                    // retry, no connection or an error status; the form stays
                                    // filled for another attempt.
                                    hideDialog();
                                    showToast(getResources().getString(R.string.connection_error));
                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return createBasicAuthHeader();
                        }
                        // The credentials are Base64-encoded with NO_WRAP, so no line break ends
                        // up inside the header value.
                        HashMap<String, String> createBasicAuthHeader() {
                            HashMap<String, String> headerMap = new HashMap<String, String>();
                            String credentials = AppConfig.API_CREDENTIALS;
                            String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                            headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                            return headerMap;
                        }
                    };
                    // change default time out of the request
                    RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
                    int socketTimeout = AppConfig.TIMEOUT;
                    // AppConfig.TIMEOUT is used as the initial timeout in ms, with 1 retry and a
                    // backoff multiplier of 1. For example, a TIMEOUT of 20000 allows a first attempt
                    // of about 20 s and a retry of about 40 s.
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
                    jsonObjReq.setRetryPolicy(policy);
                    // Volley performs the request off the main thread and delivers both callbacks
                    // on the main thread, which is why the handlers can touch views directly.
                    requestQueue.add(jsonObjReq);
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * Loads countries, zones and prefilled user details
     */
    private void getAddressFields(){
        // getAddressFields is called from onCreate and from the Retry button of its own error
        // dialog, so each call shows the overlay again.
        progressBarLoading.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if(myPreferences.getString("ApiToken" , null) != null) {
            params.put("token", myPreferences.getString("ApiToken" , null));
        }

        /*
        ************************ JSON request **************************
         */
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL+AppConfig.GET_ADDRESS_FIELDS_URL, true);

        // Same key, token, Basic header and retry policy as the submission, but it uses the inline
        // overlay instead of a progress dialog.
        CustomRequest jsonObjReq = new CustomRequest(
                Request.Method.POST, AppConfig.BASE_URL+AppConfig.GET_ADDRESS_FIELDS_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before parsing, so a parse failure still removes the overlay.
                        progressBarLoading.setVisibility(View.GONE);

                        try {
                            jsonObject = new JSONObject(response.toString());

                            // Rows are appended after the placeholder at index 0.
                            if(jsonObject.has("countries")) {
                                // For example, entries {country_id:"5", name:"A"} and
                                // {country_id:"7", name:"B"} give a list of three: the
                                // placeholder, then A with value 5, then B with value 7.
                                jsonArray = jsonObject.getJSONArray("countries");
                                for(int i=0; i<jsonArray.length(); i++)
                                {

                                    jObj = jsonArray.getJSONObject(i);
                                    spinnerItem = new CustomSpinnerData();
                                    spinnerItem.setValue(jObj.getString("country_id"));
                                    spinnerItem.setText(jObj.getString("name"));
                                    dataCountry.add(spinnerItem);
                                }
                                mCountry.notifyDataSetChanged();
                            }
                            // Zones come from the same response as the countries; if this key is
                            // missing, only the placeholder remains in the zone spinner.
                            if(jsonObject.has("zone")) {
                                jsonArray = jsonObject.getJSONArray("zone");
                                for(int i=0; i<jsonArray.length(); i++)
                                {
                                    jObj = jsonArray.getJSONObject(i);
                                    spinnerItem = new CustomSpinnerData();
                                    spinnerItem.setValue(jObj.getString("zone_id"));
                                    spinnerItem.setText(jObj.getString("name"));
                                    dataZone.add(spinnerItem);
                                }
                                mZone.notifyDataSetChanged();
                            }
                            // Only the fields the response supplies are prefilled; the others stay
                            // empty for the user.
                            if(jsonObject.has("fname")) {
                                // A JSON null arrives from getString as the word "null".
                                input_fname.setText(jsonObject.getString("fname"));
                            }
                            if(jsonObject.has("lname")) {
                                input_lname.setText(jsonObject.getString("lname"));
                            }
                            if(jsonObject.has("telephone")) {
                                input_phone.setText(jsonObject.getString("telephone"));
                            }
                        } catch (final Exception e) {
                            // JSON error
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Hidden even when the screen is closing, because this comes before the
                        // isFinishing check.
                        progressBarLoading.setVisibility(View.GONE);
                        // The user has left the screen: no dialog for a closing window.
                        if (isFinishing()) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(getResources().getString(R.string.starlink_text));
                        builder.setMessage(getResources().getString(R.string.connection_error));
                        builder.setIcon(R.drawable.ic_icon);
                        // Retry dismisses the dialog and calls getAddressFields again, which shows
                        // the overlay and sends a fresh request.
                        builder.setPositiveButton(getResources().getString(R.string.retry_text),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getAddressFields();
                                        return;
                                    }
                                });
                        // Cancel just dismisses the dialog, leaving only the placeholder row in
                        // both spinners.
                        builder.setNegativeButton(getResources().getString(R.string.cancel_text),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        return;
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }) {
            // The same header as the submit request, built anew on each getHeaders call.
            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                String credentials = AppConfig.API_CREDENTIALS;
                String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                return headerMap;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader();
            }
        };
        // change default time out of the request
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }
    //************* Initialisation
    private void initialise() {
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        spnCountry = (MaterialSpinner) findViewById(R.id.spnCountry);
        dataCountry = new ArrayList<>();
        // The value is an empty string, so the placeholder carries no id; its text is the
        // column_country string between "- " and " -".
        dataCountry.add(new CustomSpinnerData("", "- " + getResources().getString(R.string.column_country) + " -" ));
        mCountry = new CustomSpinnerAdapter(context, android.R.layout.simple_spinner_item, dataCountry);
        spnCountry.setAdapter(mCountry);

        spnZone = (MaterialSpinner) findViewById(R.id.spnZone);
        dataZone = new ArrayList<>();
        dataZone.add(new CustomSpinnerData("", "- " + getResources().getString(R.string.column_state) + " -" ));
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
        //************** Action buttons
        btnAd = (Button) findViewById(R.id.btnAd);
        btnCancel = (Button) findViewById(R.id.btnCancel);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating any items, so the action bar shows only the Up arrow,
        // which onOptionsItemSelected handles.
        return true;
    }

    //option menu items click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        int itemClicked = item.getItemId();
        // Up closes the screen the same way Cancel does, with no result set.
        if (itemClicked == android.R.id.home) {
            /**
             * The navigation icon Home as Up is clicked
             * */
            finish();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }
    /**
     * Validating form
     */
    private FormValidationChecks fvc;
    private boolean submitForm() {
        return fvc.validateNullFields(input_fname, input_layout_fname) &&
                fvc.validateNullFields(input_lname, input_layout_lname) &&
                fvc.PhoneNumberValidation(input_phone, input_layout_phone) &&
                fvc.validateNullFields(input_address1, input_layout_address1) &&
                fvc.validateNullFields(input_city, input_layout_city) &&
                fvc.validateNullSpinner(spnCountry, getResources().getString(R.string.error_country)) &&
                fvc.validateNullSpinner(spnZone, getResources().getString(R.string.error_state));
    }

    /**
     * Loader functions
     */
    public void showDialog() {
        // The isShowing checks make repeated calls do nothing extra.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    public void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

/*
||==========================================================||
||======================== Toast layout ==================||
||==========================================================||
 */
    private void showToast(String msg){
        // Builds a centered short toast from the toast_layout view with msg in its text view; it
        // uses the application context, and the login path calls finish right after showing it.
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
