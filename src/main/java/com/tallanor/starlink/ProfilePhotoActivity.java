package com.tallanor.starlink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.squareup.picasso.Picasso;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.helpers.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.json.JSONObject;

/**
 * The profile photo: shows the current avatar, lets the user pick an image and uploads it the way
 * EditProfile.changeProfilePhoto does (multipart "avatar" with key and token), off the main thread.
 */
public class ProfilePhotoActivity extends AppCompatActivity {
    private static final int INTENT_PICK_IMAGE = 1002;

    private CircleImageView myProfilePic;
    private Button btnChoosePhoto;
    private RelativeLayout progressBarLoading;

    private SharedPreferences myPreferences;
    private SessionManager session;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getResources().getString(R.string.profile_photo_heading));

        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
        session = new SessionManager(getApplicationContext());

        myProfilePic = (CircleImageView) findViewById(R.id.myProfilePic);
        btnChoosePhoto = (Button) findViewById(R.id.btnChoosePhoto);
        progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);

        btnChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    startActivityForResult(intent, INTENT_PICK_IMAGE);
                } catch (ActivityNotFoundException e) {
                    showToast(getResources().getString(R.string.profile_photo_no_picker));
                }
            }
        });

        getProfile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            progressBarLoading.setVisibility(View.VISIBLE);
            new ImageUploader().execute(data.getData());
        }
    }

    private void showAvatar(String image) {
        Picasso.with(getApplicationContext()).load(AppConfig.IMAGE_URL + image).placeholder(R.drawable.ic_more_hr).error(R.drawable.ic_more_hr).into(myProfilePic);
    }

    /**
     * Reads the profile as MyAccount does, for its "image".
     */
    private void getProfile() {
        progressBarLoading.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }

        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.EDIT_PROFILE_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.EDIT_PROFILE_URL, params,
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
                            } else if (jsonObject.has("image")) {
                                showAvatar(jsonObject.getString("image"));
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
     * Copies the picked content into a cache file, since the upload needs a file.
     */
    private File copyToCache(Uri uri) throws IOException {
        File file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no content at " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /**
     * Blocking multipart upload, the same request as EditProfile.changeProfilePhoto. Returns the
     * reply body, or "" when the upload fails.
     */
    private String uploadPhoto(File file) {
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), AppConfig.TIMEOUT);
        String resFromServer = "";
        HttpPost httppost = new HttpPost(AppConfig.BASE_URL + AppConfig.PROFILE_IMAGE_CHANGE);
        ContentBody cbFile = new FileBody(file, "image/jpeg");

        try {
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("avatar", cbFile);
            reqEntity.addPart("key", new StringBody(AppConfig.API_KEY));
            if (myPreferences.getString("ApiToken", null) != null) {
                reqEntity.addPart("token", new StringBody(myPreferences.getString("ApiToken", null)));
            }

            httppost.setEntity(reqEntity);
            httppost.addHeader("enctype", "multipart/form-data");
            HttpResponse response = client.execute(httppost);
            resFromServer = EntityUtils.toString(response.getEntity());
        } catch (IOException exp) {
            exp.printStackTrace();
        }
        return resFromServer;
    }

    // Copies and uploads the picked image in the background
    class ImageUploader extends AsyncTask<Uri, Void, String> {

        @Override
        protected String doInBackground(Uri... uris) {
            File file = null;
            try {
                file = copyToCache(uris[0]);
                return uploadPhoto(file);
            } catch (IOException exp) {
                exp.printStackTrace();
                return "";
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(String reply) {
            progressBarLoading.setVisibility(View.GONE);

            if (reply == null || reply.isEmpty()) {
                showToast(getResources().getString(R.string.connection_error));
                return;
            }
            try {
                JSONObject jsonResponse = new JSONObject(reply);
                if (jsonResponse.has("success")) {
                    showToast(jsonResponse.getString("success"));
                }
                if (jsonResponse.has("image")) {
                    String image = jsonResponse.getString("image");
                    // Evicts the cached copy of the returned image name so the new picture is fetched.
                    AppController.getInstance().clearImageCache(image);
                    showAvatar(image);
                } else if (!jsonResponse.has("success")) {
                    showToast(getResources().getString(R.string.error_text));
                }
            } catch (Exception exp) {
                showToast(getResources().getString(R.string.error_text));
            }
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
