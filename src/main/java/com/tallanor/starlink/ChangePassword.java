/*
 * Lets a logged-in user change their password. onCreate binds the views, closes the screen when
 * the session is not logged in, and wires the change button to validate the three fields and POST
 * the current, new and repeated password, with the API key and any stored token, to the
 * change-password endpoint. A non-cancelable progress dialog is shown before the request and
 * hidden in both callbacks. Inside an "error" object, the first key found in the order login,
 * password, confirm, current_password is shown as a toast, and "login" also ends the session and
 * closes the screen; "success" closes it silently.
 */
package com.tallanor.starlink;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.helpers.FormValidationChecks;
import com.tallanor.starlink.helpers.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Change password activity, used to change a user's password
 */
public class ChangePassword extends AppCompatActivity {
    /**
     * Holds the activity itself so the anonymous listeners can hand it to ProgressDialog and to
     * session.logoutUser.
     */
    private Context context = this;
    /**
     * Stays null until the change button passes validation; showDialog and hideDialog dereference
     * it, so they must only run after a click has built it.
     */
    private ProgressDialog pDialog;
    private Button btnChange, btnCancel;
    private SessionManager session;
    /**
     * Read for "ApiToken" from the "ApiPreferences" file; this class never writes to it.
     */
    private SharedPreferences myPreferences;
    private EditText input_password, input_repeat_password, input_current_password;
    /**
     * Reused: the response handler first stores the whole response here, then replaces it with the
     * nested "error" object.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private TextInputLayout input_layout_password, input_layout_repeat_password, input_layout_current_password;
    /**
     * Built after initialise() so submitForm can check the bound fields.
     */
    private FormValidationChecks fvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        // Initialise Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        // Set title bar
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.change_password_heading));

        // Initialise UI components
        initialise();

        // Must exist before the first click, because submitForm calls it on every click of the
        // change button.
        fvc = new FormValidationChecks(this);

        // Getting stored shared preferences
        myPreferences = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);

        // Session manager
        session = new SessionManager(getApplicationContext());

        // finish() does not return from onCreate, so the button listeners below are still attached
        // before the activity closes.
        if(!session.isLoggedIn()){
            finish();
        }

        // If change button is selected
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking form validation
                if(submitForm()) {
                    // A new dialog is built on each valid click and replaces the previous
                    // reference.
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage(getResources().getString(R.string.please_wait_text));
                    // Not cancelable, so the back key cannot dismiss it while the request is
                    // pending; only hideDialog in a callback closes it.
                    pDialog.setCancelable(false);
                    showDialog();

                    // POST parameters to send to url
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("key", AppConfig.API_KEY);

                    // The token is sent only when one is stored; without it the request carries
                    // the key and the three password fields alone.
                    if(myPreferences.getString("ApiToken", null) != null)
                        params.put("token", myPreferences.getString("ApiToken", null));

                    // Field text is sent as typed, with no trimming, so leading or trailing spaces
                    // become part of the password.
                    params.put("old_password", input_current_password.getText().toString());
                    params.put("password", input_password.getText().toString());
                    params.put("confirm", input_repeat_password.getText().toString());

                    // Invalidate cache to allow POST request everytime
                    AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.CHANGE_PASSWORD_URL, true);

                    // Request to change password
                    CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                            AppConfig.BASE_URL + AppConfig.CHANGE_PASSWORD_URL, params,
                            new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            hideDialog();
                            try {
                                jsonObject = new JSONObject(response.toString());
                                String message = getResources().getString(R.string.error_text);

                                // When "error" is present but holds none of the four keys checked
                                // below, only the dialog is hidden and no message appears.
                                if (jsonObject.has("error")){
                                    jsonObject = jsonObject.getJSONObject("error");
                                    // A "login" error means the server rejected the session: the
                                    // message is shown, the session is cleared and flagged logged
                                    // out, and the screen closes.
                                    if (jsonObject.has("login")) {
                                        message = jsonObject.getString("login");
                                        showToast(message);
                                        // deleting session on log out
                                        session.logoutUser(context);
                                        // Change login to false
                                        session.setLogin(false);
                                        finish();
                                    }else if(jsonObject.has("password")) {
                                        message = jsonObject.getString("password");
                                        showToast(message);
                                    }else if(jsonObject.has("confirm")) {
                                        message = jsonObject.getString("confirm");
                                        showToast(message);
                                    }else if(jsonObject.has("current_password")){
                                        message = jsonObject.getString("current_password");
                                        showToast(message);
                                    }
                                }else if (jsonObject.has("success")){
                                    finish();
                                }
                            } catch (Exception e) {
                                // Any parse failure or missing or mistyped field in the response
                                // lands here and shows the generic error text.
                                showToast(getResources().getString(R.string.error_text));
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // With a retry count of zero this runs after the first timeout or
                            // network failure, about one AppConfig.TIMEOUT after sending.
                            hideDialog();
                            // Toast to show error
                            showToast(getResources().getString(R.string.connection_error));
                        }
                    }) {

                /** Passing some request headers * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Basic auth from the app credentials is added to the request.
                    return createBasicAuthHeader();
                }

                // The header is "Basic " plus the Base64 of the app credentials; NO_WRAP keeps the
                // encoding on one line, since a line break inside a header value would split the
                // header.
                HashMap<String, String> createBasicAuthHeader() {
                    HashMap<String, String> headerMap = new HashMap<String, String>();
                    String credentials = AppConfig.API_CREDENTIALS;
                    // getBytes() uses the platform default charset, so the encoded bytes depend on
                    // it for any non-ASCII credentials.
                    String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headerMap.put("Authorization", "Basic " + base64EncodedCredentials);

                    return headerMap;
                }
                    };
                    // Adding request to request queue
                    RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
                    // No retry: this POST changes the password, so a timed-out attempt that reached
                    // the server is not sent again with the old password.
                    DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(
                            AppConfig.TIMEOUT,
                            0,
                            1.0f
                    );
                    jsonObjReq.setRetryPolicy(mRetryPolicy);

                    requestQueue.add(jsonObjReq);
                }
            }
        });

        // If cancel button is selected
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // Shows loading circle
    public void showDialog() {
        // The isShowing guard keeps a second call from showing the same dialog twice.
        if (!pDialog.isShowing())
            pDialog.show();
    }
    // Hides loading circle
    public void hideDialog() {
        // Dismisses only a visible dialog, so a callback arriving after the dialog is gone does
        // nothing.
        if (pDialog.isShowing())
                pDialog.dismiss();
    }

    // Form validation for fields
    private boolean submitForm() {
        // The && chain stops at the first false check, so the current password is checked for
        // emptiness first, then the new password, and the match with the repeated field last.
        return fvc.validateNullFields(input_current_password, input_layout_current_password) &&
                fvc.validateNullFields(input_password, input_layout_password) &&
                fvc.PasswordEqualCheck(input_password, input_repeat_password, input_layout_repeat_password);
    }

    // Initialise UI components
    private void initialise(){
        // Must run after setContentView, since findViewById searches the layout set there.
        input_layout_password = (TextInputLayout) findViewById(R.id.input_layout_password);
        input_layout_repeat_password = (TextInputLayout) findViewById(R.id.input_layout_repeat_password);
        input_layout_current_password = (TextInputLayout) findViewById(R.id.input_layout_current_password);
        input_password = (EditText) findViewById(R.id.input_password);
        input_repeat_password = (EditText) findViewById(R.id.input_repeat_password);
        input_current_password = (EditText) findViewById(R.id.input_current_password);
        btnChange = (Button) findViewById(R.id.btnChange);
        btnCancel = (Button) findViewById(R.id.btnCancel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no items while the Up arrow
        // is still handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up button closes the activity
        int id = item.getItemId();
        // android.R.id.home is the toolbar's Up arrow enabled in onCreate.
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
        // Inflates the shared custom toast layout; the text view inside it receives the message.
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        // Built on the application context, so the toast is not tied to this activity and still
        // shows when finish() follows right after, as in the login error case.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
