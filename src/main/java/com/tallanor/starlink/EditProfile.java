/*
 * Shows a form for the signed-in user's profile and sends changes back to the server. getProfile
 * posts the API key and any stored token to the edit-profile URL, then fills the text fields and
 * the two spinners from the JSON reply. Save runs submitForm and then editProfile, which posts
 * every field with action=edit to the same URL. A reply without "error" closes the screen, and a
 * "login" error logs the session out. The birth date moves between the EditText and a
 * DatePickerDialog as yyyy-MM-dd text, while a separate pick, crop and multipart upload path uses
 * imagePath and CropImagedUri.
 */
package com.tallanor.starlink;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.squareup.picasso.Picasso;
import com.tallanor.starlink.adapters.CustomSpinnerAdapter;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.helpers.DatabaseHandler;
import com.tallanor.starlink.helpers.FormValidationChecks;
import com.tallanor.starlink.helpers.SessionManager;
import com.tallanor.starlink.models.CustomSpinnerData;
import com.tallanor.starlink.models.MaterialSpinner;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nationality list is filled from getProfile's response, while the gender list is fixed in
 * initialise. Each adapter reads the list that is changed in place, so changes show after
 * notifyDataSetChanged.
 */
public class EditProfile extends AppCompatActivity {

    /**
     * Dialogs and adapters are built inside anonymous listeners, where this would mean the
     * listener, so they use this field instead.
     */
    private Context context = this;
    private SessionManager session;
    private DatabaseHandler db;
    /**
     * Holds each nationality entry in turn while getProfile copies the array into dataNationality.
     */
    private JSONObject jObj;

    private Button btnAd;
    private Button btnCancel;

    private EditText input_fname;
    private EditText input_lname;
    private EditText input_phone;
    private EditText input_fax;
    private EditText landLine;
    private EditText input_dob;

    /**
     * Backs mNationality. Index 0 is always the placeholder with an empty value, which
     * clearReinitialiseNationality keeps, so server entries start at index 1.
     */
    private ArrayList<CustomSpinnerData> dataNationality;
    /**
     * Holds three fixed entries: the placeholder, "Male" and "Female". The entry's value, not its
     * translated label, is what gets sent and matched.
     */
    private ArrayList<CustomSpinnerData> dataGender;

    private TextInputLayout input_layout_fname;
    private TextInputLayout input_layout_lname;
    private TextInputLayout input_layout_phone;
    private TextInputLayout input_layout_dob;
    private TextInputLayout input_layout_land_line;

    private MaterialSpinner spnNationality;
    private CustomSpinnerAdapter mNationality;

    private MaterialSpinner spnGender;
    private CustomSpinnerAdapter mGender;

    private SharedPreferences myPreferences;
    private ProgressDialog pDialog;
    /**
     * Set when Save is pressed, so the success callback writes the name that was actually sent
     * into the local database.
     */
    private String update_first_name = "";
    private RelativeLayout progressBarLoading;
    private FormValidationChecks fvc;
    private ScrollView scrollView;
    /**
     * Shared by both response callbacks. While an error is being read it is reassigned to the
     * inner "error" object.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private CircleImageView myProfilePic;
    private String imageUrl;
    private static int RESULT_LOAD_IMAGE = 1;
    private Uri selectedImageUri;
    private Bitmap bitmap;
    /**
     * Filesystem path of the cropped image. It is set when the crop result (request code 2)
     * returns, read by changeProfilePhoto, and deleted by ImageUploader after the upload.
     */
    private String imagePath;
    File file;
    private String mImageAsString;
    /**
     * Request code for the image-pick result; onActivityResult matches it before starting the
     * crop.
     */
    public static final int KITKAT_VALUE = 1002;

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together, so a single prompt covers reading picked images and
     * writing crop files.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * File URI the crop activity writes to. PerformCrop sets it before launching the crop, so it
     * already holds the target when result code 2 arrives.
     */
    private Uri CropImagedUri;

    /**
     * Requests both storage permissions if either one is missing. The request is asynchronous, so
     * the method returns before the user answers.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have storage permissions
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initialise, because every findViewById there needs this layout
        // inflated.
        setContentView(R.layout.activity_edit_profile);

        // permitAll turns off all StrictMode thread checks (disk, network) on the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden because main_toolbar_title below carries the heading text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);

        TextView main_toolbar_title = (TextView) findViewById(R.id.main_toolbar_title);
        main_toolbar_title.setText(getResources().getString(R.string.edit_profile_heading));

        // Must run before getProfile, because clearReinitialiseNationality reads
        // dataNationality.get(0), which only exists once initialise adds the placeholder.
        initialise();
        // Every request in this activity reads "ApiToken" from these preferences and sends it only
        // when it is present.
        myPreferences = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);
        session = new SessionManager(getApplicationContext());

        // finish() only schedules the close, so a logged-out session returns before getProfile.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }

        // The picture view stays hidden on this screen, although getProfile still loads the image
        // into it through Picasso.
        myProfilePic.setVisibility(View.GONE);

        // Built after initialise so that scrollView is already looked up when the validator
        // receives it.
        fvc = new FormValidationChecks(EditProfile.this, scrollView);


        //on load get profile information
        getProfile();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // submitForm stops at the first failing check, so editProfile runs only when every check
        // passes.
        btnAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (submitForm()) {
                    editProfile();
                }
            }
        });

        // Empty text opens the picker at the default date (id 999). Text that parses strictly as
        // yyyy-MM-dd opens the picker at that date (id 998). Anything else, such as "1990-13-01",
        // fails the parse and falls back to 999.
        input_dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input_dob.getText().toString().trim().isEmpty()) {
                    // Activity-managed dialogs are built by onCreateDialog the first time an id is
                    // shown; later calls with the same id reuse that dialog.
                    showDialog(999);
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // With lenient parsing off, a month of 13 or a day of 32 throws ParseException
                    // instead of rolling over into the next year or month.
                    dateFormat.setLenient(false);

                    try {
                        dateFormat.parse(input_dob.getText().toString().trim());
                        showDialog(998);
                    } catch (ParseException pe) {
                        showDialog(999);
                    }
                }

            }
        });
    }

    /**
     * Makes a blocking multipart POST of the file at imagePath as "avatar", plus the API key and
     * any stored token. It returns the response body as text, or "" if an IOException occurs.
     * Because it blocks, it is called from ImageUploader's background thread.
     */
    public String changeProfilePhoto() {
        HttpClient client = new DefaultHttpClient();
        // The connection timeout is given in milliseconds: 400000 ms is 400 seconds.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 400000);
        String resFromServer = "";
        HttpResponse response = null;
        HttpPost httppost = new HttpPost(AppConfig.BASE_URL + AppConfig.PROFILE_IMAGE_CHANGE);
        // new File(null) throws NullPointerException if imagePath has not been set; ImageUploader
        // catches that case.
        File file = new File(imagePath);
        // Sent as image/jpeg, matching the .jpg names that createNewFile gives crop files.
        ContentBody cbFile = new FileBody(file, "image/jpeg");

        try {
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("avatar", cbFile);
            Log.d("imageFile", "" + cbFile);
            reqEntity.addPart("key", new StringBody(AppConfig.API_KEY));

            // The token part is added only when a token is stored, so without one the request
            // carries just the avatar and the key.
            if (myPreferences.getString("ApiToken", null) != null) {
                reqEntity.addPart("token", new StringBody(myPreferences.getString("ApiToken", null)));
            }

            httppost.setEntity(reqEntity);
            httppost.addHeader("enctype", "multipart/form-data");
            response = client.execute(httppost);
            // Reads the whole response entity into a String, which ImageUploader later parses as
            // JSON.
            resFromServer = EntityUtils.toString(response.getEntity());
        } catch (IOException exp) {
            exp.printStackTrace();
        }
        return resFromServer;
    }

    /**
     * Sends every form field to the edit endpoint. The Save button checks them with submitForm
     * first.
     */
    private void editProfile() {
        Map<String, String> params_add = new HashMap<String, String>();

        // Captured separately from the map because the success callback needs it for the local
        // database update.
        update_first_name = input_fname.getText().toString();
        params_add.put("firstname", update_first_name);
        params_add.put("lastname", input_lname.getText().toString());
        params_add.put("telephone", input_phone.getText().toString());
        params_add.put("fax", input_fax.getText().toString());
        // "action" separates a save from getProfile's load, which posts to the same URL without
        // it.
        params_add.put("action", "edit");
        params_add.put("dob", input_dob.getText().toString());
        params_add.put("landline", landLine.getText().toString());
        // Sends the selected entry's value, not its label. Gender is not checked by submitForm, so
        // the placeholder's empty value can be sent here.
        params_add.put("gender", ((CustomSpinnerData) spnGender.getSelectedItem()).getValue());
        params_add.put("nationality", ((CustomSpinnerData) spnNationality.getSelectedItem()).getValue());
        params_add.put("key", AppConfig.API_KEY);

        if (myPreferences.getString("ApiToken", null) != null) {
            params_add.put("token", myPreferences.getString("ApiToken", null));
        }


        // Not cancelable, so the user cannot dismiss it while the request is pending; both
        // callbacks call hideDialog.
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(getResources().getString(R.string.update_data_text));
        pDialog.setCancelable(false);
        showDialog();

        // Marks any cached entry for this URL as fully expired, so Volley does not answer the save
        // from a stored reply.
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.EDIT_PROFILE_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.EDIT_PROFILE_URL,
                params_add, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("editProfileResponse", response.toString());
                hideDialog();

                try {
                    // Works on a copy, because the error branch reassigns jsonObject to the nested
                    // object.
                    jsonObject = new JSONObject(response.toString());

                    // Only the first key present in the error object is shown, checked in the
                    // order login, firstname, lastname, telephone, nationality. For example,
                    // {"error":{"lastname":"a","telephone":"b"}} shows "a". If none of these keys
                    // is present, the generic error_text stays.
                    if (jsonObject.has("error")) {
                        String msg = getResources().getString(R.string.error_text);
                        try {
                            jsonObject = jsonObject.getJSONObject("error");

                            // A login error shows the server's text as a toast, clears the session
                            // and closes the screen.
                            if (jsonObject.has("login")) {

                                showToast(jsonObject.getString("login"));
                                session.logoutUser(context);
                                session.setLogin(false);
                                finish();
                            } else if (jsonObject.has("firstname")) {
                                msg = jsonObject.getString("firstname");
                            } else if (jsonObject.has("lastname")) {
                                msg = jsonObject.getString("lastname");
                            } else if (jsonObject.has("telephone")) {
                                msg = jsonObject.getString("telephone");
                            } else if (jsonObject.has("nationality")) {
                                msg = jsonObject.getString("nationality");
                            }
                        } catch (Exception ex) {
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(getResources().getString(R.string.starlink_text));
                        builder.setMessage(msg);

                        builder.setIcon(R.drawable.ic_icon);
                        AlertDialog alert = builder.create();
                        alert.show();
                        alert.setCancelable(true);
                    } else {
                        // The local name update and the toast share one try block, so if the
                        // stored id does not parse as an int, neither happens, but the screen
                        // still closes.
                        if (jsonObject.has("success")) {
                            db = new DatabaseHandler(getApplicationContext());
                            HashMap<String, String> userDetails = db.getUserDetails();
                            try {
                                db.updateUser(Integer.parseInt(userDetails.get("id")), update_first_name);
                                showToast(jsonObject.getString("success"));
                            }
                            catch (Exception ex) {

                            }
                        }

                        // Runs for every reply without "error", including one that has no
                        // "success" key.
                        finish();
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.starlink_text));
                builder.setMessage("Connection error");

                builder.setIcon(R.drawable.ic_icon);
                builder.setPositiveButton(getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Re-entering editProfile creates a new ProgressDialog and shows it for
                        // the new attempt.
                        editProfile();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }) {
            // Each attempt sends an HTTP Basic Authorization header built from
            // AppConfig.API_CREDENTIALS.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headers = new HashMap<>();
                String credentials = AppConfig.API_CREDENTIALS;
                // NO_WRAP leaves out line breaks, so the encoded value fits on a single header
                // line.
                String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + auth);
                return headers;
            }
        };
        // The AppController queue, whose cache was invalidated above.
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        // The timeout is AppConfig.TIMEOUT milliseconds with one retry and a backoff multiplier of
        // 1, so the retry uses twice the timeout.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Results that are not RESULT_OK, and request codes other than KITKAT_VALUE and 2, are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == KITKAT_VALUE) {
                selectedImageUri = data.getData();
                // Starts the crop on the picked image; its result comes back here with request
                // code 2.
                PerformCrop();
                myProfilePic.setImageURI(CropImagedUri);
            } else if (requestCode == 2) {
                // Turns the crop output URI into the file path that changeProfilePhoto uploads.
                imagePath = getRealPathFromURI(CropImagedUri);
                return;
            }
        }
    }

    /**
     * Launches the crop activity for a square (aspect 1:1) crop scaled to 300 by 300, writing into
     * a new file from createNewFile. If no activity handles the crop action, a centred toast is
     * shown instead.
     */
    public void PerformCrop() {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(selectedImageUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("outputY", 300);
            cropIntent.putExtra("return-data", true);
            // The prefix gives names like CROP_ followed by System.currentTimeMillis() and .jpg,
            // inside the starlink folder on external storage.
            File f = createNewFile("CROP_");
            try {
                f.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            CropImagedUri = Uri.fromFile(f);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, CropImagedUri);
            // Request code 2 is the value onActivityResult matches to read the cropped file's
            // path.
            startActivityForResult(cropIntent, 2);

        } catch (ActivityNotFoundException e) {
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Returns the DATA column of the first row for the URI. managedQuery leaves the cursor's
     * lifecycle to the activity.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * A null cursor means the resolver has no row for this URI, so the URI's own path is returned.
     * Otherwise the DATA column of the first row is read, and the cursor is closed before
     * returning.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);

        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String result = cursor.getString(idx);
            cursor.close();
            return result;
        }
    }

    /**
     * A null or empty prefix becomes "IMG_". The method returns null when external storage is not
     * mounted, because directory then stays null.
     */
    private File createNewFile(String prefix) {
        if (prefix == null || "".equalsIgnoreCase(prefix)) {
            prefix = "IMG_";
        }
        File directory = null;
        File newFile = null;
        if (isExternalStorageWritable()) {
            directory = new File(Environment.getExternalStorageDirectory() + "/starlink/");
        }

        if (directory != null) {
            if (!directory.exists()) {
                // mkdir creates only the last level, starlink, under the external storage root.
                directory.mkdir();
            }
            newFile = new File(directory, prefix + System.currentTimeMillis() + ".jpg");

            // if the file already exists, recreate it
            if (newFile.exists()) {
                newFile.delete();
                try {
                    newFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return newFile;
    }

    /**
     * Writable here means the storage state is exactly MEDIA_MOUNTED; a read-only mount returns
     * false.
     */
    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Uploads the cropped profile photo in the background
    class ImageUploader extends AsyncTask<String, Void, String> {

        private String status = "";
        private JSONObject jsonResponse;

        /**
         * The varargs parameters are not used. If imagePath is null, the NullPointerException is
         * caught and the result stays "".
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                status = changeProfilePhoto();
            } catch (NullPointerException exp) {
                exp.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            try {
                jsonResponse = new JSONObject(status);
            } catch (JSONException exp) {
                exp.printStackTrace();
            } catch (NullPointerException exp) {
                exp.printStackTrace();
            }
            try {
                File file = new File(imagePath);
                file.delete();
            } catch (Exception e) {

            }
            try {
                if (jsonResponse != null && jsonResponse.has("success")) {
                    Log.d("success", "success");
                    try {
                        showToast(jsonResponse.getString("success"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {

            }
            try {
                AppController.getInstance().clearImageCache(jsonResponse.getString("image"));
            } catch (Exception e) {

            }

        }
    }

    /**
     * Resets the nationality list to its placeholder first, so a retry does not append the
     * server's list a second time. It shows the loading overlay and posts the key and any token
     * without "action". A reply without "error" fills the form.
     */
    private void getProfile() {
        clearReinitialiseNationality();
        progressBarLoading.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);

        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.EDIT_PROFILE_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.EDIT_PROFILE_URL,
                params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "" + response);
                progressBarLoading.setVisibility(View.GONE);

                try {
                    jsonObject = new JSONObject(response.toString());
                    // Stays the generic text unless one of the known error keys below replaces it.
                    String message = getResources().getString(R.string.error_text);

                    if (jsonObject.has("error")) {

                        try {
                            // Unlike the save path, the load path checks only login, firstname,
                            // lastname and telephone, in that order.
                            jsonObject = jsonObject.getJSONObject("error");

                            if (jsonObject.has("login")) {

                                message = jsonObject.getString("login");
                                showToast(message);
                                session.logoutUser(context);
                                session.setLogin(false);
                                finish();
                            } else if (jsonObject.has("firstname")) {
                                message = jsonObject.getString("firstname");
                            } else if (jsonObject.has("lastname")) {
                                message = jsonObject.getString("lastname");
                            } else if (jsonObject.has("telephone")) {
                                message = jsonObject.getString("telephone");
                            }
                        } catch (Exception ex) {
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(getResources().getString(R.string.starlink_text));
                        builder.setMessage(message);

                        builder.setIcon(R.drawable.ic_icon);
                        AlertDialog alert = builder.create();
                        alert.show();
                        alert.setCancelable(true);
                    } else {
                        // A field is set only when its key is present; any other field keeps its
                        // current text.
                        if (jsonObject.has("firstname")) {
                            input_fname.setText(jsonObject.getString("firstname"));
                        }

                        if (jsonObject.has("lastname")) {
                            input_lname.setText(jsonObject.getString("lastname"));
                        }

                        if (jsonObject.has("telephone")) {
                            input_phone.setText(jsonObject.getString("telephone"));
                        }

                        if (jsonObject.has("fax")) {
                            input_fax.setText(jsonObject.getString("fax"));
                        }

                        if (jsonObject.has("dob")) {
                            input_dob.setText(jsonObject.getString("dob"));
                        }

                        if (jsonObject.has("landline")) {
                            landLine.setText(jsonObject.getString("landline"));
                        }

                        // Entries are appended after the placeholder, so server entry i sits at
                        // adapter position i + 1. The adapter is notified once, after the loop.
                        if (jsonObject.has("nationalities")) {
                            jsonArray = jsonObject.getJSONArray("nationalities");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                jObj = jsonArray.getJSONObject(i);
                                dataNationality.add(new CustomSpinnerData(jObj.getString("nationality_id"), jObj.getString("nationality")));
                            }
                            mNationality.notifyDataSetChanged();
                        }

                        if (jsonObject.has("nationality")) {
                            // Must run after the list is filled, otherwise getIndexByValue cannot
                            // find the server value. A value not found (-1) selects the
                            // placeholder at 0.
                            int index = (mNationality.getIndexByValue(jsonObject.getString("nationality")) == -1) ? 0 : mNationality.getIndexByValue(jsonObject.getString("nationality"));
                            spnNationality.setSelection(index);
                        }

                        if (jsonObject.has("gender")) {
                            // Matches against the fixed values "Male" and "Female"; any other
                            // value, or none, selects the placeholder.
                            int index = (mGender.getIndexByValue(jsonObject.getString("gender")) == -1) ? 0 : mGender.getIndexByValue(jsonObject.getString("gender"));
                            spnGender.setSelection(index);
                        }

                        if (jsonObject.has("image")) {
                            try {
                                // The response carries only the image name, so the URL is
                                // AppConfig.IMAGE_URL followed by that name.
                                imageUrl = AppConfig.IMAGE_URL + jsonObject.getString("image");
                                Log.d("imageUrlEdit", imageUrl);
                            } catch (OutOfMemoryError exp) {
                                exp.printStackTrace();
                            } catch (NullPointerException exp) {
                                exp.printStackTrace();
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                            // ic_more_hr is shown while loading and again if Picasso fails to load
                            // the URL.
                            Picasso.with(getApplicationContext()).load(imageUrl).placeholder(R.drawable.ic_more_hr).error(R.drawable.ic_more_hr).into(myProfilePic);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressBarLoading.setVisibility(View.GONE);
                // The user has left the screen: no dialog for a closing window.
                if (isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.starlink_text));
                builder.setMessage(getResources().getString(R.string.connection_error));

                builder.setIcon(R.drawable.ic_icon);
                builder.setPositiveButton(getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retrying calls getProfile again, which first cuts the nationality list
                        // back to its placeholder.
                        getProfile();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                    @Override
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
                HashMap<String, String> headers = new HashMap<>();
                String credentials = AppConfig.API_CREDENTIALS;
                String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + auth);
                return headers;
            }
        };
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Looks up every view and builds both spinner adapters with a placeholder at index 0. onCreate
     * calls it before anything else reads these fields.
     */
    private void initialise() {
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        input_layout_fname = (TextInputLayout) findViewById(R.id.input_layout_fname);
        input_layout_lname = (TextInputLayout) findViewById(R.id.input_layout_lname);
        input_layout_phone = (TextInputLayout) findViewById(R.id.input_layout_phone);
        input_layout_dob = (TextInputLayout) findViewById(R.id.input_layout_dob);
        input_layout_land_line = (TextInputLayout) findViewById(R.id.land_line);
        input_fname = (EditText) findViewById(R.id.input_fname);
        input_lname = (EditText) findViewById(R.id.input_lname);
        input_phone = (EditText) findViewById(R.id.input_phone);
        input_fax = (EditText) findViewById(R.id.input_fax);

        input_dob = (EditText) findViewById(R.id.input_dob);
        landLine = (EditText) findViewById(R.id.land_line_edit);

        myProfilePic = (CircleImageView) findViewById(R.id.myProfilePic);

        btnAd = (Button) findViewById(R.id.btnAd);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        spnNationality = (MaterialSpinner) findViewById(R.id.spnNationality);

        dataNationality = new ArrayList<CustomSpinnerData>();

        // The placeholder carries an empty value and a label made from the nationality column name
        // between dashes.
        dataNationality.add(new CustomSpinnerData("", "- " + getResources().getString(R.string.column_nationality) + " -"));


        mNationality = new CustomSpinnerAdapter(context, android.R.layout.simple_spinner_item, dataNationality);
        spnNationality.setAdapter(mNationality);


        spnGender = (MaterialSpinner) findViewById(R.id.spnGender);

        dataGender = new ArrayList<CustomSpinnerData>();

        dataGender.add(new CustomSpinnerData("", "- " + getResources().getString(R.string.column_gender) + " -"));
        dataGender.add(new CustomSpinnerData("Male", getResources().getString(R.string.text_male)));
        dataGender.add(new CustomSpinnerData("Female", getResources().getString(R.string.text_female)));

        mGender = new CustomSpinnerAdapter(context, android.R.layout.simple_spinner_item, dataGender);
        spnGender.setAdapter(mGender);
    }

    /**
     * Requires at least one entry (the placeholder from initialise); otherwise get(0) throws
     * IndexOutOfBoundsException. It does not notify the adapter, since getProfile's response calls
     * notifyDataSetChanged after refilling the list.
     */
    public void clearReinitialiseNationality() {

        CustomSpinnerData placeholder = dataNationality.get(0);
        dataNationality.clear();
        dataNationality.add(placeholder);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the screen without saving, the same as Cancel.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks run in order: first name, last name, phone present, phone format, nationality,
     * date of birth. && stops at the first failure, so only that field reports an error. Fax,
     * landline and gender are not checked.
     */
    private boolean submitForm() {

        // validate fields
        return fvc.validateNullFields(input_fname, input_layout_fname)
                && fvc.validateNullFields(input_lname, input_layout_lname)
                && fvc.validateNullFields(input_phone, input_layout_phone)
                && fvc.PhoneNumberValidation(input_phone, input_layout_phone)
                && fvc.validateNullSpinner(spnNationality, getResources().getString(R.string.error_nationality))
                && fvc.validateDate(input_dob, input_layout_dob);
    }

    /**
     * Needs pDialog to exist already, which editProfile ensures. The isShowing guard keeps a
     * second call from showing it twice. This no-argument overload is separate from
     * Activity.showDialog(int) used for the date pickers.
     */
    public void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Needs pDialog to be non-null; both editProfile callbacks call this only after editProfile
     * has created it.
     */
    public void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        DatePickerDialog dpd;
        if (id == 999) {
            dpd = new DatePickerDialog(this, myDateListener, 1998, 0, 1);
        } else if (id == 998) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateFormat.setLenient(false);

            try {
                dateFormat.parse(input_dob.getText().toString().trim());
                // text is yyyy-MM-dd, so the first part is the year
                String[] dateParts = input_dob.getText().toString().split("-");
                String yearText = dateParts[0];
                String monthText = dateParts[1];
                String dayText = dateParts[2];
                int y = Integer.parseInt(yearText);
                int m = Integer.parseInt(monthText);
                int d = Integer.parseInt(dayText);
                // DatePickerDialog counts months from 0, so the text's month 7 becomes 6.
                dpd = new DatePickerDialog(this, myDateListener, y, m - 1, d);
            } catch (ParseException pe) {
                dpd = new DatePickerDialog(this, myDateListener, 1998, 0, 1);
            }
        } else {
            dpd = null;
        }
        return dpd;
    }

    /**
     * Writes the chosen date back as zero-padded yyyy-MM-dd, the format the parse checks above
     * expect. For example, year 1990, month index 6 and day 5 becomes "1990-07-05".
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String tyear = String.valueOf(year);
            // The listener receives months from 0, so 1 is added before formatting.
            String tmonth = String.valueOf(month + 1);
            String tday = String.valueOf(day);
            if (month + 1 < 10) {
                tmonth = "0" + tmonth;
            }
            if (day < 10) {
                tday = "0" + tday;
            }
            input_dob.setText(tyear + "-" + tmonth + "-" + tday);
        }
    };

    /**
     * Inflates toast_layout and shows the message in its text view as a short toast centred on the
     * screen. The toast is built on the application context, so it can still show when called just
     * before finish.
     */
    private void showToast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
