/*
 * Lets the user tick filters, grouped as the server sends them for one category, and returns the
 * ticked filter ids to the screen that started it. onCreate reads a category id and a
 * comma-separated filter string from the intent, then posts them with the API key and any saved
 * token. On reply it reverses the group order, counts every filter to size chks, then builds a
 * title row and a group of checkboxes per group, pre-ticking boxes whose id was passed in. Header
 * and content share indexes with the title tag, which onClickTitle uses to open one group at a
 * time. Apply joins the ticked ids and finishes with RESULT_OK; Clear unticks every box.
 */
package com.tallanor.starlink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterSelection extends AppCompatActivity {

    private LinearLayout filter;
    private SharedPreferences myPreferences ;
    private ExpandableListAdapter mAdapter;
    private ExpandableListView expand;
    /**
     * Parallel arrays, one slot per filter group: Header[i] is the title row and content[i] the
     * checkbox group below it, both replaced with arrays sized to the reply.
     */
    private LinearLayout[] Header = new LinearLayout[0];
    private LinearLayout[] content = new LinearLayout[0];
    private TextView tvHead;
    private TextView tvCount;
    /**
     * Total number of filters across all groups, summed in the first pass over the reply and used
     * to size chks.
     */
    private int chkCount =0;
    /**
     * Every checkbox across all groups in display order; Apply and Clear walk it from start to
     * end.
     */
    private CheckBox[] chks = new CheckBox[0];
    private Context context=this;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private Map<String, String> params;
    private RelativeLayout progressBarLoading;
    /**
     * Stays empty when the intent gives no usable value, and is sent as it is, empty or not.
     */
    private String category_id="";
    private LinearLayout btnApply;
    private LinearLayout btnClear;
    /**
     * Comma-separated filter ids from the caller, used only to pre-tick boxes.
     */
    private String received_filter="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
        TextView toolbar_title = (TextView)findViewById(R.id.main_toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.filter_heading));
        Bundle extras=getIntent().getExtras();
        if(extras!=null)
        {
            try
            {

                // Empty strings leave the defaults in place. A key present with a null value
                // throws on equals, and the catch then skips any extra not yet read.
                if(extras.containsKey("category_id"))
                {
                    String categoryId=extras.getString("category_id");
                    if(!categoryId.equals(""))
                        category_id=categoryId;

                }
                if(extras.containsKey("filter"))
                {                    String filter=extras.getString("filter");
                    if(!filter.equals(""))
                        received_filter=filter;


                }
            }catch (Exception e){

            }


        }
        myPreferences = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);
        LinearLayout.LayoutParams boxParams=
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams groupParams=
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        filter= (LinearLayout)findViewById(R.id.filter);
        // Must run before the button listeners are attached at the end of onCreate, since those
        // listeners use the fields it fills.
        initialise();
        progressBarLoading =(RelativeLayout)findViewById(R.id.progressBarLoading);
        params = new HashMap<String, String>();
        // Always sent, so with no category in the intent the server receives an empty category_id.
        params.put("category_id", category_id);
        params.put("key", AppConfig.API_KEY);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        // Expires any cache entry stored under the filter address, so the groups are fetched again
        // rather than read from the cache.
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL+AppConfig.FILTER_URL, true);


        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, AppConfig.BASE_URL+AppConfig.FILTER_URL,params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before parsing, so the spinner goes away even when the reply has
                        // no filter_groups key and nothing is built.
                        progressBarLoading.setVisibility(View.GONE);
                        try {
                            jsonObject = new JSONObject(response.toString());
                            if(jsonObject.has("filter_groups"))

                            {
                                jsonArray = jsonObject.getJSONArray("filter_groups");
                                // Groups are shown in reverse of the server's order, so the
                                // server's last group becomes the first one, opened at start.
                                jsonArray = reverseArray(jsonArray);



                                Header= new LinearLayout[jsonArray.length()];
                                content= new LinearLayout[jsonArray.length()];


                                // This first pass only counts, so chks can be sized before any
                                // checkbox exists; a group without a filter array adds nothing.
                                for(int i=0;i<jsonArray.length();i++)
                                {
                                    JSONObject jObj =jsonArray.getJSONObject(i);
                                    if(jObj.has("filter"))
                                    {
                                        JSONArray jArray = jObj.getJSONArray("filter");
                                        chkCount=chkCount+jArray.length();
                                    }

                                }

                                String[] separated =null;
                                chks=new CheckBox[chkCount];
                                // For example "12,7," splits to 12 and 7, since split drops
                                // trailing empty strings; with nothing received, separated stays
                                // null and no box is pre-ticked.
                                if(!received_filter.equals(""))
                                    separated = received_filter.split(",");

                                // Runs across every group, so a box's slot in chks is its position
                                // in the whole list, not within its group.
                                int chkIndex=0;
                                for(int i=0;i<jsonArray.length();i++)
                                {
                                    JSONObject jObj =jsonArray.getJSONObject(i);


                                    View header =getLayoutInflater().inflate(R.layout.sub_header , null, true);
                                    LinearLayout headerContainer=(LinearLayout)header.findViewById(R.id.headerContainer);
                                    headerContainer.setId(i);
                                    ImageView icon=(ImageView)header.findViewById(R.id.imIcon);
                                    // Only the first group starts open, so only its icon starts as
                                    // minus; the rest keep the layout's icon.
                                    if(i==0)
                                        icon.setImageResource(R.drawable.ic_minus);
                                    // The field is pointed at this group's title so that ticked
                                    // boxes below can colour it.
                                    tvHead=(TextView)header.findViewById(R.id.tvHeader);
                                    tvHead.setText(jObj.getString("name"));
                                    Log.e("starlink","header is ...."+jObj.getString("name"));
                                    // The index as a string; onClickTitle parses it back to pick
                                    // content[tag].
                                    headerContainer.setTag(i+"");
                                    headerContainer.setOnClickListener(onClickTitle);
                                    filter.addView(headerContainer);
                                    Header[i]=headerContainer;

                                    LinearLayout filterGroup =new LinearLayout(context);
                                    filterGroup.setOrientation(LinearLayout.VERTICAL);


                                    if(jObj.has("filter"))
                                    {
                                        JSONArray jArray = jObj.getJSONArray("filter");
                                        for(int j=0;j<jArray.length();j++)
                                        {
                                            JSONObject jsonFilter=jArray.getJSONObject(j);
                                            View headerContent =getLayoutInflater().inflate(R.layout.filter_box_content , null, true);
                                            LinearLayout boxContent=(LinearLayout)headerContent.findViewById(R.id.filterboxContent);
                                            CheckBox checkBox=(CheckBox) headerContent.findViewById(R.id.chkFilter);
                                            checkBox.setText(jsonFilter.getString("name"));
                                            // The filter id rides on the checkbox tag, and Apply
                                            // reads it back from there.
                                            checkBox.setTag(jsonFilter.getString("filter_id"));
                                            // Ids are compared as whole strings, so a received 7
                                            // does not tick the box for 17.
                                            if(separated!=null&&Arrays.asList(separated).contains(jsonFilter.getString("filter_id")))
                                            {
                                                checkBox.setChecked(true);
                                                // Marks the group title black when the group holds a
                                                // ticked filter.
                                                tvHead.setTextColor(getResources().getColor(R.color.black));
                                            }
                                            chks[chkIndex]=checkBox;
                                            tvCount=(TextView)headerContent.findViewById(R.id.tvCount);
                                            // Shows the server's count text beside the box as it
                                            // arrives.
                                            tvCount.setText(jsonFilter.getString("count"));

                                                filterGroup.addView(boxContent,boxParams);
                                            chkIndex++;

                                        }

                                    }


                                    // Every group but the first starts hidden.
                                    if(i!=0)
                                        filterGroup.setVisibility(View.GONE);
                                    // Stored after its title row at the same index, so the title
                                    // tag finds it.
                                    content[i]=filterGroup;
                                    filter.addView(filterGroup,groupParams);


                                }
                            }
                        }
                        catch (Exception e)
                        {}

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressBarLoading.setVisibility(View.GONE);

                showToast(getResources().getString(R.string.connection_error));

            }
        }) {
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<String, String>();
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
        // The first attempt waits socketTimeout; one retry follows with the timeout doubled by the
        // 1.0 backoff.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);

        // Joins the tags of ticked boxes in chks order, each followed by a comma: ticking 12 and 7
        // gives "12,7,", and nothing ticked gives an empty string. This is the same shape the
        // filter extra is split from on the way in.
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selected="";
                for(int i=0;i<chks.length;i++)
                {
                    // If the response failed partway, slots in chks may be empty.
                    if(chks[i] != null && chks[i].isChecked())
                        selected=selected+chks[i].getTag().toString()+",";
                }
                // The result goes back in the intent that started this screen, so its other
                // extras, such as category_id, come back with it.
                Intent intent=getIntent();
                intent.putExtra("filter",selected);
                setResult(RESULT_OK, intent);
                finish();

            }
        });
        // Only unticks boxes; titles turned black at load stay black, and nothing is returned
        // until Apply is tapped.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<chks.length;i++)
                {
                    if(chks[i] != null)
                        chks[i].setChecked(false);
                }

            }
        });
    }
    /**
     * Looks up the two buttons in the content view, so it must follow setContentView.
     */
    private void initialise() {
        btnClear=(LinearLayout)findViewById(R.id.btnClear);
        btnApply=(LinearLayout)findViewById(R.id.btnApply);

    }
    /**
     * Builds a new array from last to first, leaving the input unchanged; for example [A, B, C]
     * becomes [C, B, A].
     */
    public JSONArray reverseArray(JSONArray data)
    {

        JSONArray newJsonArray = new JSONArray();
        for (int i = data.length()-1; i >=0; i--) {
            try {


                // An element whose read throws is logged and skipped, so the result can be shorter
                // than the input.
                newJsonArray.put(data.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return  newJsonArray;

    }
    // Collapses every filter group and expands the tapped one
    OnClickListener onClickTitle=new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Every title row got its index as tag when built; a non-numeric tag would throw here.
            int tag=Integer.parseInt(v.getTag().toString());
            // A reply read only partly leaves the later groups without content.
            for(int i=0;i<Header.length && content[i] != null;i++)
            {
                // All groups are hidden first, so at most one is open after the tap, and tapping
                // the open group leaves it open.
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
                            ((ImageView)view1).setImageDrawable(getResources().getDrawable(R.drawable.ic_plus));
                            break;
                        }
                    }
                }
            }


                // The listener sits on the title row, so v is the tapped row; its icon turns to
                // minus after the reset so the reset does not undo it.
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
                // The tapped group is checked on its own, so a group that was never built is
                // simply not shown.
                if(content[tag] != null)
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

                // The toolbar's back arrow closes the screen without setting a result.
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
