/*
 * The account screen for a logged-in user. It shows the name and email stored in the local
 * DatabaseHandler, then posts to the profile endpoint to load the profile photo, and each row
 * opens its own screen for addresses, password, orders, profile editing or the photo. getProfile
 * runs from onCreate and again from every onResume, which also follows onCreate. A JSON "error"
 * object in the reply raises a dialog, and a "login" error also logs the session out and closes
 * the screen. A network failure offers Retry or Cancel. onRestart checks the login again and
 * refreshes the name from the database.
 */
package com.tallanor.starlink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.squareup.picasso.Picasso;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.helpers.DatabaseHandler;
import com.tallanor.starlink.helpers.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAccount extends AppCompatActivity {
    private TextView tvEmail, tvName, tvEdit;
    private DatabaseHandler db;
    /**
     * Set when the instance is built, so it is the activity itself. The click listeners and
     * dialogs use it where a bare this would mean the anonymous class.
     */
    private Context context = this;
    private LinearLayout llAccountSettings, llMyAddress, llMyOrders;
    private SessionManager session;
    private SharedPreferences myPreferences;
    /**
     * Shared by each response: it holds the parsed reply, and on the error path it is replaced by
     * the inner "error" object.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private CircleImageView ivProfilePic;
    private ImageLoader imageLoader;
    private String  imageUrl;
    private static int RESULT_LOAD_IMAGE = 1;

    private Bitmap bitmap;
    private File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The default title is hidden and the up arrow is swapped for a white icon. Taps on it
        // reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);

        // Must come right after setContentView: every later line writes to or adds listeners on
        // the views it looks up.
        initialise();
        // The store whose "ApiToken" entry getProfile sends as the token.
        myPreferences = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);
        session = new SessionManager(getApplicationContext());
        // finish() does not stop onCreate, so setup stops here for a logged-out user.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }

        db = new DatabaseHandler(getApplicationContext());
        // The name and email come from the local database, not the server. The reply handled in
        // getProfile only sets the photo.
        HashMap<String, String> userDetails = db.getUserDetails();
        // String.valueOf shows a missing entry as the text "null".
        tvName.setText(String.valueOf(userDetails.get("first_name")));
        tvEmail.setText(String.valueOf(userDetails.get("email")));

        getProfile();

        // All four rows and the photo open their own activities. This screen stays on the back
        // stack underneath them.
        llMyAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, MyAddresses.class);
                startActivity(i);
            }
        });

        llAccountSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ChangePassword.class);
                startActivity(i);
            }
        });

        llMyOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, MyOrders.class);
                startActivity(i);
            }
        });

        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, EditProfile.class);
                startActivity(i);
            }
        });

        ivProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyAccount.this, ProfilePhotoActivity.class);
                startActivity(i);
            }
        });
    }

    private void getProfile(){
        Map<String, String> params = new HashMap<>();
        params.put("key", AppConfig.API_KEY);
        // Without a stored token, only the API key is posted.
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        // The true flag marks any cache entry kept under the profile URL key as fully expired.
        // That way a stored copy is not used in place of a fresh reply.
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.EDIT_PROFILE_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, AppConfig.BASE_URL + AppConfig.EDIT_PROFILE_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("getProfile", response.toString());
                try {
                    // Parsed again from its text so the field can be reassigned freely below.
                    jsonObject = new JSONObject(response.toString());
                    // The fallback text. It is shown when the error object has none of the known
                    // keys, or when reading it throws.
                    String message = getResources().getString(R.string.error_text);
                    if(jsonObject.has("error"))
                    {
                        try {
                            jsonObject = jsonObject.getJSONObject("error");
                            // The keys are checked in this order, and only the first one present
                            // supplies the message. A "login" error ends the session and closes
                            // the screen before the dialog is built.
                            if (jsonObject.has("login")) {
                                message = jsonObject.getString("login");
                                session.logoutUser(context);
                                session.setLogin(false);
                                finish();
                            } else if (jsonObject.has("firstname")) {
                                message = jsonObject.getString("firstname");
                            } else if(jsonObject.has("lastname"))
                            {
                                message = jsonObject.getString("lastname");
                            } else if(jsonObject.has("telephone"))
                            {
                                message = jsonObject.getString("telephone");
                            }
                        }
                        catch(Exception e)
                        {
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(getResources().getString(R.string.starlink_text));
                        builder.setMessage(message);
                        builder.setIcon(R.drawable.ic_icon);
                        AlertDialog alert = builder.create();
                        alert.show();
                        alert.setCancelable(true);
                    }
                    else if (jsonObject.has("image")) {
                        try {
                            // The server gives a path that is appended to IMAGE_URL. For example,
                            // "p/7.jpg" becomes IMAGE_URL + "p/7.jpg". If reading it throws,
                            // imageUrl keeps the value from an earlier reply.
                            imageUrl = AppConfig.IMAGE_URL + jsonObject.getString("image");
                            Log.d("imageUrl", imageUrl);
                        }  catch (OutOfMemoryError exp) {
                            exp.printStackTrace();
                        }
                        catch (NullPointerException exp) {
                            exp.printStackTrace();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        // ic_more_hr stays in the circle view while the image loads and also
                        // replaces it if the load fails.
                        Picasso.with(getApplicationContext()).load(imageUrl).placeholder(R.drawable.ic_more_hr).error(R.drawable.ic_more_hr).into(ivProfilePic);
                    }

                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The user has left the screen: no dialog for a closing window.
                if (isFinishing()) {
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.starlink_text));
                builder.setMessage(getResources().getString(R.string.connection_error));
                builder.setIcon(R.drawable.ic_icon);
                // Retry issues a fresh request; repeated failures keep stacking
                // dialogs until the user cancels.
                builder.setPositiveButton(getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        getProfile();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Cancel gives up on the screen entirely instead of showing it without the
                        // photo.
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every attempt, retries included, builds the header again from
                // AppConfig.API_CREDENTIALS.
                return createBasicAuthHeader();
            }
            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                String userCredentials = AppConfig.API_CREDENTIALS;
                // NO_WRAP keeps the Base64 text on a single line with no trailing newline, which
                // an HTTP header value requires. getBytes uses the platform default charset.
                String base64EncodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                return headerMap;
            }
        };
        // The AppController queue, whose cache was invalidated above.
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        // AppConfig.TIMEOUT is the first attempt's timeout in milliseconds. It is used with
        // Volley's default retry count and backoff multiplier. With a TIMEOUT of 10000, Volley's
        // defaults of one retry and multiplier 1 give the retry 20000 ms before the error listener
        // runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the photo again each time the screen returns to the front, for example after
        // coming back from ProfilePhotoActivity.
        getProfile();
    }

    /**
     * Only looks up views. The layout must already be set, or each findViewById returns null.
     */
    private void initialise() {
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        tvName = (TextView) findViewById(R.id.tvName);
        tvEdit = (TextView) findViewById(R.id.tvEdit);
        llAccountSettings = (LinearLayout) findViewById(R.id.llAccountSettings);
        llMyAddress = (LinearLayout) findViewById(R.id.llMyAddress);
        llMyOrders = (LinearLayout) findViewById(R.id.llMyOrders);
        ivProfilePic = (CircleImageView)findViewById(R.id.myProfilePic);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items, only the
        // home arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar arrow closes this screen, as the system back key does.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A fresh SessionManager reads the login state again, since it may have changed on the
        // screens opened from here.
        session = new SessionManager(getApplicationContext());
        if (!session.isLoggedIn()) {
            // finish() does not end this method, so the name below is still refreshed before the
            // screen closes.
            finish();
        }
        // db is always set here: an activity that stopped at the login check in onCreate was
        // finished and cannot be restarted.
        HashMap<String, String> userDetails = db.getUserDetails();
        // Only the first name is refreshed here; the email keeps the text set in onCreate.
        tvName.setText(String.valueOf(userDetails.get("first_name")));
    }
}
