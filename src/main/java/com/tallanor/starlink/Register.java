/*
 * Runs the sign-up screen: it validates the form, posts the new account to the registration
 * endpoint and, on success, marks the session logged in and stores the customer locally. At
 * creation it also requests the nationality list and fills the nationality spinner from the reply.
 * Its two network calls share the same pattern: a fresh progress dialog is stored in pDialog, a
 * POST carries the API key and any saved ApiToken with a Basic auth header, and the reply
 * callbacks hide that dialog again. The screen closes at once if a user is already logged in.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the view references, helpers and reply objects that the anonymous listeners below read and
 * overwrite across callbacks.
 */
public class Register extends AppCompatActivity {
    private TextInputLayout input_layout_name;
    private TextInputLayout input_layout_email;
    private TextInputLayout input_layout_password;
    private TextInputLayout input_layout_repeat_password;
    private TextInputLayout input_layout_dob;
    private TextInputLayout input_layout_phone;

    private EditText input_name;
    private EditText input_email;
    private EditText input_password;
    private EditText input_repeat_password;
    private EditText input_dob;
    private EditText input_phone;

    private MaterialSpinner spnGender;
    private MaterialSpinner spnNationality;
    
    private Button btn_signUp;

    private FormValidationChecks fvc;
    private SharedPreferences myPreferences;
    private SessionManager session;
    private DatabaseHandler db;

    private ProgressDialog pDialog;
    /**
     * Kept as a field so the anonymous listeners, where this means the listener, can still reach
     * the activity as a Context.
     */
    private Context context = this;
    private TextView tvRefresh;
    private FrameLayout btnTerms;

    /**
     * These three are shared by both reply handlers and are overwritten on each reply, so they
     * hold only the most recently parsed data.
     */
    private JSONObject jsonObject;
    private JSONObject jObj;
    private JSONArray jsonArray;

    private CustomSpinnerAdapter mNationality;
    /**
     * Index 0 is always a placeholder with an empty value; clearReinitialiseNationality depends on
     * it being there.
     */
    private ArrayList<CustomSpinnerData> dataNationality;
    private CustomSpinnerAdapter mGender;
    private ArrayList<CustomSpinnerData> dataGender;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The views must be bound before anything below sets listeners on them or reads them.
        initialise();

        fvc = new FormValidationChecks(this);

        // The ApiToken stored here is read before every request and replaced whenever a reply
        // carries a new token.
        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);

        session = new SessionManager(getApplicationContext());
        db = new DatabaseHandler(getApplicationContext());

        // finish() does not stop onCreate, so setup stops here for a logged-in user.
        if (session.isLoggedIn()) {
            finish();
            return;
        }

        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TermsOfService.class);
                startActivity(intent);
            }
        });

        // Starts the nationality request as soon as the screen opens, so the spinner can fill
        // while the user types.
        loadNationality();

        input_dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the activity's built-in showDialog(int), not the no-argument helper
                // below; it leads to onCreateDialog with id 999, which builds the date picker.
                showDialog(999);
            }
        });

        btn_signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is sent unless every check in submitForm passes.
                if (submitForm()) {

                    // Replaces any earlier dialog in pDialog, so hideDialog in this request's
                    // callbacks closes this one.
                    pDialog = new ProgressDialog(context);

                    pDialog.setMessage("Please wait...");
                    pDialog.setCancelable(false);

                    showDialog();

                    Map<String, String> params = new HashMap<String, String>();
                    // The API key is always sent; the token is added only when an earlier reply
                    // has stored one.
                    params.put("key", AppConfig.API_KEY);
                    if (myPreferences.getString("ApiToken", null) != null) {
                        params.put("token", myPreferences.getString("ApiToken", null));
                    }
                    params.put("firstname", input_name.getText().toString());
                    params.put("lastname", input_name.getText().toString());
                    params.put("email", input_email.getText().toString());
                    params.put("password", input_password.getText().toString());
                    params.put("telephone", input_phone.getText().toString());
                    params.put("dob", input_dob.getText().toString());
                    // Each spinner sends the value of its selected item rather than its label, so
                    // the gender placeholder sends an empty string and a nationality sends its
                    // nationality_id.
                    params.put("gender", ((CustomSpinnerData) spnGender.getSelectedItem()).getValue());
                    params.put("nationality", ((CustomSpinnerData) spnNationality.getSelectedItem()).getValue());




                    // Marks any cached entry for this URL as fully expired, so the reply cannot
                    // come from Volley's cache.
                    AppController.getInstance().getRequestQueue().getCache()
                            .invalidate(AppConfig.BASE_URL + AppConfig.REGISTER_URL, true);

                    CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                            AppConfig.BASE_URL + AppConfig.REGISTER_URL, params,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    hideDialog();

                                    try {

                                        // Parses a new copy of the reply into the shared field,
                                        // which the branches below then reassign to nested
                                        // objects.
                                        jsonObject = new JSONObject(response.toString());

                                        // A generic message that stays in use when the reply has
                                        // no recognised error key.
                                        String errorMsg = getResources().getString(R.string.error_text);

                                        // The token is saved before the error check, so it is kept
                                        // whether the registration succeeds or fails.
                                        if (jsonObject.has("token")) {
                                            SharedPreferences.Editor editor = myPreferences.edit();
                                            editor.putString("ApiToken", jsonObject.getString("token"));
                                            editor.commit();
                                        }

                                        if (jsonObject.has("error")) {

                                            try {
                                                jsonObject = jsonObject.getJSONObject("error");

                                                // Only the first key found in this fixed order is
                                                // shown; for example, a reply with both error_email
                                                // and error_password shows only the email message.
                                                if (jsonObject.has("key")) {
                                                    errorMsg = jsonObject.getString("key");
                                                } else if (jsonObject.has("token")) {
                                                    errorMsg = jsonObject.getString("token");
                                                } else if (jsonObject.has("error_warning")) {
                                                    errorMsg = jsonObject.getString("error_warning");
                                                } else if (jsonObject.has("error_firstname")) {
                                                    errorMsg = jsonObject.getString("error_firstname");
                                                } else if (jsonObject.has("error_email")) {
                                                    errorMsg = jsonObject.getString("error_email");
                                                } else if (jsonObject.has("error_password")) {
                                                    errorMsg = jsonObject.getString("error_password");
                                                } else if (jsonObject.has("error_telephone")) {
                                                    errorMsg = jsonObject.getString("error_telephone");
                                                } else if (jsonObject.has("error_nationality")) {
                                                    errorMsg = jsonObject.getString("error_nationality");
                                                }

                                            } catch (Exception e) {
                                            }

                                            AlertDialog alertDialog = new AlertDialog.Builder(
                                                    context).create();

                                            // Setting Dialog Title
                                            alertDialog.setTitle(getResources().getString(R.string.starlink_text));

                                            // Setting Dialog Message
                                            alertDialog.setMessage(errorMsg);

                                            // Setting Icon to Dialog
                                            alertDialog.setIcon(R.drawable.ic_icon);

                                            // Showing Alert Message
                                            alertDialog.show();

                                        } else if (jsonObject.has("success")) {

                                            // If the reply has no customer object, these defaults
                                            // are what addUser receives: id 0 with an empty email
                                            // and name.
                                            String email = "";
                                            String name = "";
                                            int customer_id = 0;

                                            if (jsonObject.has("customer")) {
                                                jsonObject = jsonObject.getJSONObject("customer");
                                                email = jsonObject.getString("email");
                                                name = jsonObject.getString("name");
                                                // customer_id comes back as a string and is parsed
                                                // here; a non-numeric value throws and is caught
                                                // below, skipping the login, addUser and finish.
                                                customer_id = Integer.parseInt(jsonObject.getString("customer_id"));
                                            }

                                            // The login flag is set only once the customer fields
                                            // have been read.
                                            session.setLogin(true);
                                            db.addUser(customer_id, email, name);

                                            // getCallingActivity is non-null only when this screen
                                            // was started for a result, so the caller gets
                                            // RESULT_OK; otherwise the account screen opens.
                                            if (getCallingActivity() != null) {
                                                Intent returnIntent = new Intent();
                                                setResult(Activity.RESULT_OK, returnIntent);
                                            } else {
                                                Intent intent = new Intent(context,
                                                        MyAccount.class);
                                                startActivity(intent);
                                            }

                                            // Closes the sign-up screen in both cases, so going
                                            // back does not return to the form.
                                            finish();

                                        }

                                    } catch (Exception e) {
                                        // Any exception while reading the reply, including a
                                        // missing key or a bad customer_id, ends up here as one
                                        // generic toast.
                                        showToast(getResources().getString(R.string.error_text));
                                    }

                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Volley calls this after the retry policy gives up, or on an error
                            // response; the dialog must be hidden here too, because onResponse
                            // will not run.
                            hideDialog();

                            showToast(getResources().getString(R.string.connection_error));

                        }

                    }) {

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Every attempt, retries included, carries the same Basic auth header.
                            return createBasicAuthHeader();
                        }

                        HashMap<String, String> createBasicAuthHeader() {
                            HashMap<String, String> headerMap = new HashMap<String, String>();

                            String credentials = AppConfig.API_CREDENTIALS;
                            // NO_WRAP keeps the encoded value on one line, because a line break
                            // would corrupt the header.
                            final String base64EncodedCredentials = Base64.encodeToString(
                                    credentials.getBytes(),
                                    Base64.NO_WRAP);

                            headerMap.put("Authorization", "Basic "
                                    + base64EncodedCredentials);

                            return headerMap;
                        }

                    };

                    // Adding request to request queue
                    RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
                    // The retry comment below also applies to the nationality request, which uses
                    // the same policy.
                    int socketTimeout = AppConfig.TIMEOUT;
                    // With a max retry count of 1 and a backoff multiplier of 1, a timed-out
                    // request is sent once more with twice the timeout.
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
                    jsonObjReq.setRetryPolicy(policy);
                    requestQueue.add(jsonObjReq);
                }
            }
        });

        // The refresh link is only made visible after the nationality request fails or its reply
        // cannot be read.
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNationality();
            }
        });
    }

    /**
     * Shows a progress dialog, resets the spinner list to its placeholder and posts for the
     * nationality list. The reply appends one spinner entry per nationality, and a failed or
     * unreadable reply shows the refresh link, which calls this method again.
     */
    private void loadNationality() {

        pDialog = new ProgressDialog(context);

        pDialog.setMessage(getResources().getString(R.string.please_wait_text));
        pDialog.setCancelable(false);

        showDialog();

        // The list is cleared before the request, so a reload through the refresh link does not
        // add the nationalities a second time.
        clearReinitialiseNationality();

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        AppController.getInstance().getRequestQueue().getCache()
                .invalidate(AppConfig.BASE_URL + AppConfig.GET_NATIONALITY_URL, true);

        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.GET_NATIONALITY_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Any response, even one without "nationalities", hides the refresh link
                        // until it turns out unreadable.
                        tvRefresh.setVisibility(View.GONE);

                        // This dialog is the one this method stored, unless a sign-up started in
                        // the meantime and replaced pDialog.
                        hideDialog();

                        try {
                            jsonObject = new JSONObject(response.toString());

                            if (jsonObject
                                    .has("nationalities")) {

                                jsonArray = jsonObject
                                        .getJSONArray("nationalities");

                                // Each element needs both nationality_id and nationality; a
                                // missing key throws part-way through, leaving the entries added
                                // so far without a spinner refresh, and the catch shows the
                                // refresh link.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jObj = jsonArray.getJSONObject(i);
                                    dataNationality.add(new CustomSpinnerData(jObj.getString("nationality_id"), jObj.getString("nationality")));
                                }

                                // Tells the spinner adapter that the shared list changed, so the
                                // new entries appear.
                                mNationality.notifyDataSetChanged();
                            }

                        } catch (Exception e) {
                            // A reply that cannot be read offers the refresh link, as a failed
                            // request does.
                            tvRefresh.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                hideDialog();

                // Lets the user retry after a network failure.
                tvRefresh.setVisibility(View.VISIBLE);


            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();

                String credentials = AppConfig.API_CREDENTIALS;
                final String base64EncodedCredentials = Base64.encodeToString(
                        credentials.getBytes(),
                        Base64.NO_WRAP);

                headerMap.put("Authorization", "Basic "
                        + base64EncodedCredentials);

                return headerMap;
            }

        };

        // Adding request to request queue
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Keeps only the placeholder at index 0 and drops every loaded entry; it throws if the list is
     * empty, so it relies on initialise having added the placeholder.
     */
    public void clearReinitialiseNationality() {
        CustomSpinnerData placeholder = dataNationality.get(0);
        dataNationality.clear();
        dataNationality.add(placeholder);
    }

    /**
     * The checks run in this order and && stops at the first failure, so only the first invalid
     * field gets its error, and later fields are not checked until it is fixed.
     */
    private boolean submitForm() {
        return fvc.validateNullFields(input_name, input_layout_name) &&
                fvc.validateNullFields(input_email, input_layout_email) &&
                fvc.validateEmail(input_email, input_layout_email) &&
                fvc.validateNullFields(input_password, input_layout_password) &&
                fvc.PhoneNumberValidation(input_phone, input_layout_phone) &&
                fvc.PasswordEqualCheck(input_password, input_repeat_password, input_layout_repeat_password) &&
                fvc.validateNullSpinner(spnNationality, getResources().getString(R.string.error_nationality)) &&
                fvc.validateDate(input_dob, input_layout_dob);
    }

    /**
     * Shows the dialog currently stored in pDialog unless it is already visible; pDialog must
     * already have been created.
     */
    public void showDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    /**
     * Dismisses only if showing, so a second call from another callback does nothing.
     */
    public void hideDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Binds every view and builds both spinner adapters over lists that start with a placeholder
     * entry.
     */
    private void initialise() {
        input_layout_name = (TextInputLayout) findViewById(R.id.input_layout_name);
        input_layout_email = (TextInputLayout) findViewById(R.id.input_layout_email);
        input_layout_password = (TextInputLayout) findViewById(R.id.input_layout_password);
        input_layout_repeat_password = (TextInputLayout) findViewById(R.id.input_layout_repeat_password);
        input_layout_dob = (TextInputLayout) findViewById(R.id.input_layout_dob);
        input_layout_phone = (TextInputLayout) findViewById(R.id.input_layout_phone);

        input_name = (EditText) findViewById(R.id.input_name);
        input_email = (EditText) findViewById(R.id.input_email);
        input_password = (EditText) findViewById(R.id.input_password);
        input_repeat_password = (EditText) findViewById(R.id.input_repeat_password);
        input_dob = (EditText) findViewById(R.id.input_dob);
        input_phone = (EditText) findViewById(R.id.input_phone);

        btn_signUp = (Button) findViewById(R.id.btn_signUp);

        spnNationality = (MaterialSpinner) findViewById(R.id.spnNationality);
        dataNationality = new ArrayList<CustomSpinnerData>();
        // The placeholder has an empty value and a label such as "- Nationality -", and loaded
        // nationalities are added after it.
        dataNationality.add(new CustomSpinnerData("", "- " + getResources().getString(R.string.column_nationality) + " -"));
        mNationality = new CustomSpinnerAdapter(context, android.R.layout.simple_spinner_item, dataNationality);
        spnNationality.setAdapter(mNationality);

        spnGender = (MaterialSpinner) findViewById(R.id.spnGender);
        dataGender = new ArrayList<CustomSpinnerData>();
        dataGender.add(new CustomSpinnerData("", "- " + getResources().getString(R.string.column_gender) + " -"));
        // The first string is the value sent to the server; the second is the label shown.
        dataGender.add(new CustomSpinnerData("Male", getResources().getString(R.string.column_male)));
        dataGender.add(new CustomSpinnerData("Female", getResources().getString(R.string.column_female)));
        mGender = new CustomSpinnerAdapter(context, android.R.layout.simple_spinner_item, dataGender);
        spnGender.setAdapter(mGender);

        tvRefresh = (TextView) findViewById(R.id.tvRefresh);

        btnTerms = (FrameLayout) findViewById(R.id.btnTerms);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Only id 999 builds a dialog, a date picker that opens on 1 November 1998; any other id
        // returns null.
        switch (id) {

            case 999:
                //DOB
                return new DatePickerDialog(this, myDateListener, 1998, Calendar.NOVEMBER, 1);
        }

        return null;
    }

    /**
     * Writes the chosen date into the date-of-birth field as year-month-day with two-digit month
     * and day.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

        // The picker gives a zero-based month.
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            String year = String.valueOf(selectedYear);
            String month = String.valueOf(selectedMonth + 1);
            String day = String.valueOf(selectedDay);

            // For example, month index 2 and day 5 become "03" and "05", giving "2001-03-05";
            // month index 10 with day 21 stays "11" and "21".
            if ((selectedMonth + 1) < 10) {
                month = "0" + month;
            }

            if (selectedDay < 10) {
                day = "0" + day;
            }

            input_dob.setText(year + "-" + month + "-" + day);

        }
    };

    /**
     * Shows msg centred, for a short time, using the app's own toast layout.
     */
    private void showToast(String msg) {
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
}
