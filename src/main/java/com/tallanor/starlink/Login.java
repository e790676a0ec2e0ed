package com.tallanor.starlink;

import android.app.Activity;
import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.tallanor.starlink.helpers.DatabaseHandler;
import com.tallanor.starlink.helpers.FormValidationChecks;
import com.tallanor.starlink.helpers.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-in screen: checks e-mail and password, posts them to the login endpoint and, on success,
 * leaves the same state as Register (stored token, local session, user row). Started for a result
 * it returns RESULT_OK; otherwise it opens the account screen.
 */
public class Login extends AppCompatActivity {
    private static final int INTENT_CALL_REGISTER = 452;

    private TextInputLayout input_layout_email;
    private TextInputLayout input_layout_password;
    private EditText input_email;
    private EditText input_password;
    private Button btnLogin;
    private TextView tvCreateAccount;
    private RelativeLayout progressBarLoading;

    private FormValidationChecks fvc;
    private SharedPreferences myPreferences;
    private SessionManager session;
    private DatabaseHandler db;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.login_heading));

        initialise();

        fvc = new FormValidationChecks(this);
        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        session = new SessionManager(getApplicationContext());
        db = new DatabaseHandler(getApplicationContext());

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (submitForm()) {
                    login();
                }
            }
        });

        tvCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Register returns RESULT_OK to a caller that started it for a result.
                Intent intent = new Intent(context, Register.class);
                startActivityForResult(intent, INTENT_CALL_REGISTER);
            }
        });
    }

    private boolean submitForm() {
        return fvc.validateNullFields(input_email, input_layout_email) &&
                fvc.validateEmail(input_email, input_layout_email) &&
                fvc.validateNullFields(input_password, input_layout_password);
    }

    private void login() {
        // A server message from an earlier try must not stay on the fields.
        input_layout_email.setError(null);
        input_layout_password.setError(null);
        progressBarLoading.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        params.put("email", input_email.getText().toString().trim());
        params.put("password", input_password.getText().toString());

        AppController.getInstance().getRequestQueue().getCache()
                .invalidate(AppConfig.BASE_URL + AppConfig.LOGIN_URL, true);

        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.LOGIN_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarLoading.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // As in Register, a token in the reply is stored whatever the outcome.
                            if (jsonObject.has("token")) {
                                SharedPreferences.Editor editor = myPreferences.edit();
                                editor.putString("ApiToken", jsonObject.getString("token"));
                                editor.commit();
                            }

                            if (jsonObject.has("error")) {
                                showError(jsonObject.getJSONObject("error"));
                            } else if (jsonObject.has("success")) {
                                session.setLogin(true);

                                String email = "";
                                String name = "";
                                int customer_id = 0;
                                if (jsonObject.has("customer")) {
                                    JSONObject customer = jsonObject.getJSONObject("customer");
                                    email = customer.getString("email");
                                    name = customer.getString("name");
                                    customer_id = Integer.parseInt(customer.getString("customer_id"));
                                }
                                db.addUser(customer_id, email, name);

                                loggedIn();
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

    /**
     * A wrong e-mail or password is shown on its field; any other error in a dialog.
     */
    private void showError(JSONObject error) throws Exception {
        if (error.has("email")) {
            input_layout_email.setError(error.getString("email"));
            input_email.requestFocus();
        } else if (error.has("password")) {
            input_layout_password.setError(error.getString("password"));
            input_password.requestFocus();
        } else {
            String msg = getResources().getString(R.string.error_text);
            if (error.has("key")) {
                msg = error.getString("key");
            } else if (error.has("token")) {
                msg = error.getString("token");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getResources().getString(R.string.starlink_text));
            builder.setMessage(msg);
            builder.setIcon(R.drawable.ic_icon);
            AlertDialog alert = builder.create();
            alert.show();
            alert.setCancelable(true);
        }
    }

    /**
     * Started for a result: hand RESULT_OK back to the caller; otherwise open the account screen.
     */
    private void loggedIn() {
        if (getCallingActivity() != null) {
            setResult(Activity.RESULT_OK, new Intent());
        } else {
            startActivity(new Intent(context, MyAccount.class));
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Register has already opened the session, so a new account counts as a login.
        if (requestCode == INTENT_CALL_REGISTER && resultCode == RESULT_OK) {
            loggedIn();
        }
    }

    private void initialise() {
        input_layout_email = (TextInputLayout) findViewById(R.id.input_layout_email);
        input_layout_password = (TextInputLayout) findViewById(R.id.input_layout_password);
        input_email = (EditText) findViewById(R.id.input_email);
        input_password = (EditText) findViewById(R.id.input_password);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        tvCreateAccount = (TextView) findViewById(R.id.tvCreateAccount);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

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
