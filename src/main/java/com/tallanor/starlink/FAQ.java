/*
 * Shows questions fetched from the server, each of which expands to its answer when tapped.
 * onCreate posts the API key, plus the saved token when one exists, with a Basic authorization
 * header. The response listener then inflates a question row and a hidden answer group for each
 * entry and appends both to the faq container. The two views for entry i sit at index i of Header
 * and content, and the row's tag holds i as a string, which onClickTitle parses to find the answer
 * to show. A failed request hides the spinner and shows a connection error toast.
 */
package com.tallanor.starlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAQ extends AppCompatActivity {

    /**
     * Read once in onCreate; only the stored token is taken from it.
     */
    private SharedPreferences myPreferences ;
    private LinearLayout faq;
    /**
     * Parallel arrays with one slot per FAQ entry: Header[i] is the tappable question row and
     * content[i] the answer group under it. Both start empty and are replaced with arrays sized to
     * the reply.
     */
    private LinearLayout[] Header = new LinearLayout[0];
    private LinearLayout[] content = new LinearLayout[0];
    private TextView tvHead;
    private TextView tvAnswer;
    /**
     * Kept as a field so the anonymous response listener can create views with the activity, since
     * inside the listener this refers to the listener.
     */
    private Context context=this;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private Map<String, String> params;
    private RelativeLayout progressBarLoading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        TextView toolbar_title = (TextView)findViewById(R.id.main_toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.faq_heading));
        myPreferences = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);
        // Both fill the width and wrap their height; boxParams places the answer box inside its
        // group, groupParams places the group in the list.
        LinearLayout.LayoutParams boxParams=
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams groupParams=
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        faq= (LinearLayout) findViewById(R.id.faq);
        progressBarLoading =(RelativeLayout)findViewById(R.id.progressBarLoading);
        params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        // The token is added only when one is stored; otherwise the request carries the key alone.
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        // Expires any cache entry stored under the FAQ address, so the list is fetched again
        // rather than served from the cache.
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL+AppConfig.FAQ_URL, true);


        // Volley delivers the reply on the main thread, so onResponse can build and add views
        // directly.
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, AppConfig.BASE_URL+AppConfig.FAQ_URL,params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before parsing, so the spinner also goes away when the reply
                        // holds no faq key and nothing is shown.
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            // Any other parse failure below is swallowed by the empty catch, so
                            // a malformed reply leaves the list empty or partly built with the
                            // spinner already hidden.
                            jsonObject = new JSONObject(response.toString());
                            // Without a faq array the screen stays empty and no message is shown.
                            if(jsonObject.has("faq"))

                            {
                                jsonArray = jsonObject.getJSONArray("faq");


                                // Sized to the reply so that index i in both arrays, the row id
                                // and the row tag all refer to entry i.
                                Header= new LinearLayout[jsonArray.length()];
                                content= new LinearLayout[jsonArray.length()];

                                for(int i=0;i<jsonArray.length();i++)
                                {
                                    JSONObject jObj =jsonArray.getJSONObject(i);


                                    View header =getLayoutInflater().inflate(R.layout.sub_header_faq , null, true);
                                    LinearLayout headerContainer=(LinearLayout)header.findViewById(R.id.headerContainer);
                                    // The entry index doubles as the view id, so ids run from 0 to
                                    // n-1.
                                    headerContainer.setId(i);
                                    tvHead=(TextView)header.findViewById(R.id.tvHeader);
                                    tvHead.setText(jObj.getString("question"));
                                    // The index as a string; onClickTitle parses it back to pick
                                    // content[tag].
                                    headerContainer.setTag(i+"");
                                    headerContainer.setOnClickListener(onClickTitle);
                                    faq.addView(headerContainer);
                                    Header[i]=headerContainer;

                                    // Built in code to wrap the inflated answer box, so the whole
                                    // answer is hidden and shown as one view.
                                    LinearLayout answerGroup =new LinearLayout(context);
                                    answerGroup.setOrientation(LinearLayout.VERTICAL);
                                    View headerContent =getLayoutInflater().inflate(R.layout.faq_box_content , null, true);
                                    LinearLayout boxContent=(LinearLayout)headerContent.findViewById(R.id.filterboxContent);
                                    tvAnswer=(TextView)headerContent.findViewById(R.id.tvAnswer);
                                    // Answers are rendered as HTML, so markup in the server text
                                    // becomes styling rather than literal tags. A missing answer is
                                    // empty, so every shown question has its answer slot.
                                    tvAnswer.setText(Html.fromHtml(jObj.optString("answer")));
                                    answerGroup.addView(boxContent,boxParams);

                                    // Every answer starts collapsed until its question is tapped.
                                    answerGroup.setVisibility(View.GONE);
                                    content[i]=answerGroup;
                                    // Added straight after its question, so the list alternates
                                    // question and answer.
                                    faq.addView(answerGroup,groupParams);
                                }

                            }
                        }
                        catch (Exception e)
                        {}

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is hidden on failure too, so it never stays on screen after either
                // outcome.
                progressBarLoading.setVisibility(View.GONE);

                showToast(getResources().getString(R.string.connection_error));

            }
        }) {
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                // Volley asks for headers when it sends the request, so the retry carries the same
                // Basic header as the first attempt.
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                // NO_WRAP keeps the encoded value on one line; a line break inside it would cut
                // the header short.
                String basicAuthCredentials = AppConfig.API_CREDENTIALS;
                //encode the plaintext credentials to base64
                String base64EncodedCredentials = Base64.encodeToString(basicAuthCredentials.getBytes(),Base64.NO_WRAP);
                //basic auth
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);

                return headerMap;
            }
        };

        // Adding request to request queue
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        // One retry with a backoff multiplier of 1.0, so the second attempt waits twice the timeout
        // of the first; for example a 10000 ms timeout allows about 30000 ms in total.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    // Collapses every answer and expands the one under the tapped question
    OnClickListener onClickTitle=new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Every row got its index as tag when built; a non-numeric tag would throw here.
            int tag=Integer.parseInt(v.getTag().toString());
            // Slots after an entry that could not be read stay empty.
            for(int i=0;i<Header.length && content[i] != null;i++)
            {
                // All answers are hidden first, so at most one is open after the tap, and tapping
                // the open one leaves it open.
                content[i].setVisibility(View.GONE);
                ViewGroup row=Header[i];
                // Each direct child of a row must be a ViewGroup or the cast throws; in each child
                // only the first ImageView found is reset to the plus icon.
                for(int itemPos = 0; itemPos < row.getChildCount(); itemPos++)
                {
                    ViewGroup rel_row=(ViewGroup)row.getChildAt(itemPos);
                    for( int pos = 0; pos < rel_row.getChildCount(); pos++)
                    {
                        View view1 = rel_row.getChildAt(pos);
                        if(view1 instanceof ImageView)
                        {
                            ((ImageView)view1).setImageResource(R.drawable.ic_plus);
                            break;
                        }
                    }
                }
            }


            // The listener sits on the row itself, so v is the tapped row; its icon turns to minus
            // after the reset so the reset does not undo it.
            ViewGroup row=(ViewGroup)v;
            for(int itemPos = 0; itemPos < row.getChildCount(); itemPos++)
            {
                ViewGroup rel_row=(ViewGroup)row.getChildAt(itemPos);
                for( int pos = 0; pos < rel_row.getChildCount(); pos++)
                {
                    View view1 = rel_row.getChildAt(pos);
                    if(view1 instanceof ImageView)
                    {
                        ((ImageView)view1).setImageResource(R.drawable.ic_minus);
                        break;
                    }
                }

            }
            // The tag indexes the answer group built for this row.
            content[tag].setVisibility(View.VISIBLE);



        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                // The toolbar's back arrow closes this screen.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a fresh custom toast on each call, centered on screen, for the short duration.
     */
    private void showToast(String msg) {

        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) toastLayout.findViewById(R.id.text);
        text.setText(msg);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);
        toast.show();

    }
}
