/*
 * Shows one product's details, fetched by the slug in the launching intent, and lets the user
 * choose options, add to cart, buy now, toggle the wishlist, compare and share. onCreate binds the
 * views, records the slug as recent, registers listeners and posts the details request. A response
 * with status "201" fills the title, price, image slider, wishlist icon, option radio groups and
 * attribute table. Checking a color button clears the memory buttons and calls getMemoryData,
 * which loads that color's memory choices and checks the first one; checking a memory button shows
 * the price stored in its tag. Cart and buy-now do nothing until the details response has built
 * product, and every request sends the same Basic auth header and retry policy.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.helpers.AnimHelper;
import com.tallanor.starlink.helpers.CustomTagOption;
import com.tallanor.starlink.helpers.SharedPreferenceRecent;
import com.tallanor.starlink.helpers.SliderFragmentAdapterProduct;
import com.tallanor.starlink.models.AlertData;
import com.tallanor.starlink.models.ProductData;
import com.tallanor.starlink.models.ThreeSpinnerData;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are shared across the callbacks: the details response fills product, product_id,
 * price_original, optionColor and optionSize, and the button handlers later read them.
 */
public class ProductDetaills extends AppCompatActivity {
    /**
     * Toolbar title; stays "" unless the intent carries a non-empty "title" extra.
     */
    private String action_title = "";

    private SliderFragmentAdapterProduct mAdapter;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private ImageView imgSpec,imgDesc,btnLike;
    private TextView tvFirst, tvSecond,tvHeadDesc,tvHeadSpec;
    private TableLayout SpecTableData;
    private LinearLayout btnCart,SpecTableContainer,DescTableContainer,btnBuyNow;
    private RelativeLayout progressBarLoading,mainDataContainer,rlSize,rlColor;
    private TextView tvNoLoadData,tvModel,tvTitle,tvAvailability,tvPrice,tvSize,tvColor;
    private RadioGroup radioGroupSize,radioGroupColor;
    private LinearLayout optionContainer,radioGroupColorContainer,radioGroupSizeContainer;
    /**
     * Working variable for the memory button that getMemoryData is building; it holds the last one
     * built.
     */
    RadioButton sizeButton;
    /**
     * Set when the activity object is constructed, so listeners, dialogs and dynamically built
     * views all use this activity as their Context.
     */
    private Context context = this;
    /**
     * Reused: the details response stores "attribute_groups" here, and getMemoryData later
     * overwrites it with "options1".
     */
    private JSONArray jsonArray;
    /**
     * jsonObject is overwritten by every response handler, and the cart and wishlist handlers
     * narrow it to the "error" sub-object; jObj holds the "products" object of the details
     * response.
     */
    private JSONObject jsonObject,jObj;
    /**
     * The "ApiPreferences" file holds "ApiToken". Each request sends the token when one is stored,
     * and cart responses that carry "token" replace it.
     */
    private SharedPreferences myPreferences;
    /**
     * Null until the details response parses. While it is null, cart and buy-now clicks are
     * ignored and Compare opens without extras.
     */
    private ProductData product = null;
    /**
     * Pixel sizes read from dimension resources; dp10 is the padding of every cell in the
     * attribute table.
     */
    int dp10,dp6;
    private ProgressDialog pDialog;
    private ImageLoader imageLoader;
    private ThreeSpinnerData ct_option_data;
    /**
     * Slider URLs: index 0 is the main "popup" image and the rest follow the order of the "images"
     * array.
     */
    private String[] coverImages;
    private SharedPreferenceRecent sharedPreferenceRecent;
    private String value="1";
    /**
     * String form of the server "product_id". It is "" before the details response arrives and is
     * sent by the cart, buy-now and wishlist requests.
     */
    private String product_id="";
    /**
     * Local mirror of the wishlist state: set from the details response and flipped on each
     * successful wishlist response; it decides which like icon is drawn.
     */
    private Boolean wishlist=false;
    /**
     * Created on the first share tap and reused after that.
     */
    private MenuDialog customMenuDialog;
    /**
     * shareUrl starts as AppConfig.BASE_URL and is not reassigned in this class. slug comes from
     * the "slug" intent extra and is sent as product_id to both the details and options endpoints.
     */
    private String shareUrl=AppConfig.BASE_URL,slug;
    /**
     * Set true by the details response when it lists a color option with values or a "memory"
     * option. They decide whether option parameters are sent and whether getMemoryData fetches
     * anything.
     */
    private Boolean optionColor=false,optionSize=false;
    /**
     * price_original keeps the details "price" string so the price label can be reset whenever the
     * color changes.
     */
    private String selected_color="",price_original="";
    /**
     * Setup runs in a fixed order: bind views, register the radio listeners, then queue the
     * details request. The listeners must be in place first, because the response checks the first
     * color button and relies on onColorChangeListener to load the memory choices.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detaills);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Home-as-up makes the toolbar arrow deliver android.R.id.home, which
        // onOptionsItemSelected handles by finishing.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);

        sharedPreferenceRecent = new SharedPreferenceRecent();


        // With no extras, slug stays null and action_title stays "", yet the details request is
        // still sent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("title")) {
                String title = extras.getString("title");
                // An empty title leaves the toolbar title at "".
                if (!title.equals("")) {
                    action_title = title;
                }
            }

            // The slug is stored in the recent list as an AlertData. Any exception is swallowed so
            // that a recent-list failure does not stop the page from loading.
            try{
                slug = extras.getString("slug");
                sharedPreferenceRecent.addToRecent(this, new AlertData(slug, "", true));
                sharedPreferenceRecent.countRecent(context);
            }catch(Exception ex){
            }

        }
        ((TextView)findViewById(R.id.main_toolbar_title)).setText(action_title);

        myPreferences = getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);

        tvHeadSpec=(TextView)findViewById(R.id.tvHeadSpec);
        tvHeadDesc=(TextView)findViewById(R.id.tvHeadDesc);


        imgSpec=(ImageView) findViewById(R.id.imgSpec);
        imgDesc=(ImageView) findViewById(R.id.imgDesc);

        SpecTableContainer=(LinearLayout)findViewById(R.id.SpecTableContainer);

        DescTableContainer=(LinearLayout)findViewById(R.id.DescTableContainer);

        mainDataContainer=(RelativeLayout)findViewById(R.id.mainDataContainer);
        SpecTableData = (TableLayout) findViewById(R.id.SpecTableData);
        tvNoLoadData=(TextView)findViewById(R.id.tvNodata);
        btnLike=(ImageView)findViewById(R.id.btnLike);
        tvTitle=(TextView)findViewById(R.id.tvTitle);
        tvModel=(TextView)findViewById(R.id.tvModel);
        tvAvailability=(TextView)findViewById(R.id.tvAvailability);
        tvPrice=(TextView)findViewById(R.id.tvPrice);
        tvColor=(TextView)findViewById(R.id.tvColor);
        tvSize=(TextView)findViewById(R.id.tvSize);

        rlColor=(RelativeLayout)findViewById(R.id.rlColor);
        rlSize=(RelativeLayout)findViewById(R.id.rlSize);

        optionContainer=(LinearLayout)findViewById(R.id.optionContainer);
        radioGroupColor=(RadioGroup)findViewById(R.id.radioGroupColor);
        radioGroupSize=(RadioGroup)findViewById(R.id.radioGroupSize);

        radioGroupColorContainer=(LinearLayout)findViewById(R.id.radioGroupColorContainer);
        radioGroupSizeContainer=(LinearLayout)findViewById(R.id.radioGroupSizeContainer);
        // getDimension returns pixels as a float; the int cast drops the fraction, for example
        // 26.25 becomes 26.
        dp10 = (int) getResources().getDimension(R.dimen.padding_10);
        dp6 = (int) getResources().getDimension(R.dimen.dp_6);

        // The color row and the memory row each open their own button list and close the other, so
        // at most one list is visible.
        rlColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroupSizeContainer.setVisibility(View.GONE);
                radioGroupColorContainer.setVisibility(View.VISIBLE);
            }
        });

        rlSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroupSizeContainer.setVisibility(View.VISIBLE);
                radioGroupColorContainer.setVisibility(View.GONE);
            }
        });

        // Both listeners read the groups through findViewById on the checked id, so each button
        // must carry a distinct id within the activity's layout.
        radioGroupColor.setOnCheckedChangeListener(onColorChangeListener);
        radioGroupSize.setOnCheckedChangeListener(onSizeChangeListener);

        imageLoader = AppController.getInstance().getImageLoader();
        progressBarLoading=(RelativeLayout)findViewById(R.id.progressBarLoading);
        ImageView btnFloatSearch = (ImageView) findViewById(R.id.btnFloatSearch);
        btnFloatSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
            }
        });
        // Details parameters: the slug as product_id, the API key, and the stored token only when
        // one exists.
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", slug);
        params.put("key", AppConfig.API_KEY);
        if(myPreferences.getString("ApiToken", null) != null){
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        /** Invalidating the cached data **/
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL+AppConfig.PRODUCT_DETAILS_URL, true);

        // Volley delivers these callbacks on the main thread by default, which is why the handlers
        // can update views directly.
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL+AppConfig.PRODUCT_DETAILS_URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner is hidden for every delivered response, before the status is
                // checked.
                progressBarLoading.setVisibility(View.GONE);
                try {
                    jsonObject = new JSONObject(response.toString());

                    // Only the string status "201" counts as success. Any other status shows the
                    // server "message" and leaves the main container hidden.
                    if (!jsonObject.getString("status").equals("201")) {
                        tvNoLoadData.setText(jsonObject.getString("message"));
                        tvNoLoadData.setVisibility(View.VISIBLE);
                    } else {
                        mainDataContainer.setVisibility(View.VISIBLE);
                        jObj = jsonObject.getJSONObject("products");
                        // Html.fromHtml(...).toString() strips markup and entities, leaving plain
                        // text.
                        tvTitle.setText(Html.fromHtml(jObj.getString("heading_title")).toString());
                        tvModel.setText(jObj.getString("model"));
                        tvAvailability.setText(jObj.getString("stock"));
                        tvPrice.setText(jObj.getString("price"));
                        // Kept so the color and memory listeners can restore the base price.
                        price_original=jObj.getString("price");
                        TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
                        tvDescription.setText(Html.fromHtml(jObj.getString("description")).toString());
                        // A non-numeric "product_id" or "price_original" throws here, and the
                        // outer catch then skips everything after this line: product stays null,
                        // so cart and buy-now stay inert.
                        product = new ProductData(Integer.parseInt(jObj.getString("product_id")), Html.fromHtml(jObj.getString("heading_title")).toString(), new BigDecimal(jObj.getString("price_original")), jObj.getString("popup").replaceAll(" ", "%20"), "Blue", "S");
                        product_id = jObj.getString("product_id");
                        // Only spaces are escaped, for example "a b.jpg" becomes "a%20b.jpg";
                        // other characters pass unchanged.
                        String img=jObj.getString("popup").replaceAll(" ", "%20");
                        JSONArray jsArray = jObj.getJSONArray("images");
                        // The array is one slot larger than "images": with 3 images it has length
                        // 4, holding popup at 0 and the images at 1 to 3.
                        coverImages=new String[jsArray.length()+1];
                        coverImages[0]=img;
                        for (int i = 0; i < jsArray.length(); i++) {
                            JSONObject jsObj = jsArray.getJSONObject(i);
                            coverImages[i+1]=jsObj.getString("popup").replaceAll(" ", "%20");
                        }

                        mAdapter = new SliderFragmentAdapterProduct(getSupportFragmentManager(), coverImages);
                        mPager = (ViewPager)findViewById(R.id.pager);
                        mPager.setAdapter(mAdapter);

                        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
                        mIndicator = indicator;
                        // The indicator must be attached to the pager after the adapter is set so
                        // it knows the page count.
                        indicator.setViewPager(mPager);

                        indicator.setRadius(8.0f);
                        indicator.setPageColor(getResources().getColor(R.color.white));
                        indicator.setFillColor(getResources().getColor(R.color.orange));
                        indicator.setStrokeColor(getResources().getColor(R.color.orange));
                        indicator.setStrokeWidth(2.0f);


                        // If "wishlist" is missing or not a boolean, the flag stays false and the
                        // icon keeps its layout default.
                        if(jObj.has("wishlist")) {
                            try {
                                wishlist = jObj.getBoolean("wishlist");
                                if(jObj.getBoolean("wishlist")){
                                    btnLike.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_like_fill));
                                }else{
                                    btnLike.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_like));

                                }
                            } catch (Exception e) {
                            }
                        }

                        // Option names are matched case-insensitively: "color" fills the color
                        // group with buttons, and "memory" only enables the memory row, whose
                        // buttons come later from getMemoryData.
                        if(jObj.has("options")) {

                            JSONArray jsonArrayOptions = jObj.getJSONArray("options");

                            for(int i=0;i<jsonArrayOptions.length();i++) {
                                JSONObject jsonObjectOptionsTitle = jsonArrayOptions.getJSONObject(i);
                                if(jsonObjectOptionsTitle.getString("name").equalsIgnoreCase("color")){
                                    // The group tag holds product_option_id, which becomes the key
                                    // "option[<id>]" in cart and buy-now requests.
                                    radioGroupColor.setTag(jsonObjectOptionsTitle.getString("product_option_id"));

                                    if(jsonObjectOptionsTitle.has("product_option_value")) {
                                        optionColor=true;

                                        rlColor.setVisibility(View.VISIBLE);
                                        JSONArray jsonArrayOptionsValue = jsonObjectOptionsTitle.getJSONArray("product_option_value");
                                        for (int j = 0; j < jsonArrayOptionsValue.length(); j++) {
                                            JSONObject jsonObjectOptionsValue = jsonArrayOptionsValue.getJSONObject(j);

                                            View radioButtonView = getLayoutInflater().inflate(R.layout.radio,null);

                                            RadioButton radButton = (RadioButton) radioButtonView.findViewById(R.id.radId);
                                            radButton.setText(jsonObjectOptionsValue.getString("name"));
                                            // Color buttons take ids 0, 1, 2, ... in array order.
                                            // The listeners and cart handlers look them up again
                                            // with findViewById on these ids.
                                            radButton.setId(j);

                                            // The tag carries the server ids and name for this
                                            // value. Its getId is sent as the cart option value,
                                            // and its getDataId is what onColorChangeListener
                                            // passes to getMemoryData.
                                            CustomTagOption myTag = new CustomTagOption(jsonObjectOptionsValue.getString("product_option_value_id"), jsonObjectOptionsValue.getString("option_value_id"), jsonObjectOptionsValue.getString("name"));
                                            radButton.setTag(myTag);

                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            radButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rbtn_selector));
                                            radioGroupColor.addView(radButton, layoutParams);

                                        }
                                    }
                                }


                                // Only flags and tags the memory group here; its buttons are built
                                // per color in getMemoryData.
                                if(jsonObjectOptionsTitle.getString("name").equalsIgnoreCase("memory")){
                                    optionSize=true;
                                    radioGroupSize.setTag(jsonObjectOptionsTitle.getString("product_option_id"));
                                    rlSize.setVisibility(View.VISIBLE);
                                }

                            }

                            // Checking the first color button fires onColorChangeListener, which
                            // shows the color name and, for memory products, loads that color's
                            // memory list, so the page opens with the first color selected.
                            if(optionColor) {
                                int rbtnid = radioGroupColor.getChildAt(0).getId();
                                RadioButton rbtn = (RadioButton) findViewById(rbtnid);
                                rbtn.setChecked(true);
                            }
                            // Shown whenever "options" exists, even if no option matched "color"
                            // or "memory".
                            optionContainer.setVisibility(View.VISIBLE);
                        }



                        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                        TableRow.LayoutParams tvParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);

                        // "attribute_groups" is required; if it is missing, the catch silently
                        // ends filling and the spec table stays empty.
                        jsonArray = jObj.getJSONArray("attribute_groups");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject attrObj = jsonArray.getJSONObject(i);

                            // Each group adds a header row whose single cell spans both columns,
                            // but the row is set to GONE, so only attribute rows are visible.
                            TableRow groupRow = new TableRow(context);

                            tvFirst = new TextView(context);

                            TableRow.LayoutParams groupNameParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                            groupNameParams.span = 2;

                            tvFirst.setLayoutParams(groupNameParams);
                            tvFirst.setText(attrObj.getString("name"));
                            tvFirst.setPadding(dp10, dp10, dp10, dp10);
                            tvFirst.setTextColor(getResources().getColor(R.color.det_table_head));
                            groupRow.addView(tvFirst);

                            groupRow.setVisibility(View.GONE);
                            SpecTableData.addView(groupRow, tableRowParams);

                            JSONArray jsArrayAttrValues = attrObj.getJSONArray("attribute");

                            // Each attribute adds a two-cell name/text row followed by a ruler. A
                            // group with 2 attributes therefore adds 5 children: the hidden
                            // header, 2 rows and 2 rulers.
                            for (int j = 0; j < jsArrayAttrValues.length(); j++) {

                                JSONObject jObjAttrValues = jsArrayAttrValues.getJSONObject(j);

                                TableRow attributeRow = new TableRow(context);

                                tvFirst = new TextView(context);
                                tvFirst.setLayoutParams(tvParams);
                                tvFirst.setText(jObjAttrValues.getString("name"));
                                tvFirst.setPadding(dp10, dp10, dp10, dp10);
                                tvFirst.setTextColor(getResources().getColor(R.color.det_table_text));
                                attributeRow.addView(tvFirst);

                                tvSecond = new TextView(context);
                                tvSecond.setText(jObjAttrValues.getString("text"));
                                tvSecond.setLayoutParams(tvParams);
                                tvSecond.setPadding(dp10, dp10, dp10, dp10);
                                tvSecond.setGravity(Gravity.LEFT);
                                tvSecond.setTextColor(getResources().getColor(R.color.det_table_text));
                                attributeRow.addView(tvSecond);
                                SpecTableData.addView(attributeRow, tableRowParams);

                                // The ruler is a 1-pixel-high view spanning the table width,
                                // tinted with the separator color.
                                View ruler = new View(context);
                                ruler.setBackgroundColor(getResources().getColor(R.color.table_seperator));
                                SpecTableData.addView(ruler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

                            }

                        }

                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures only hide the spinner and toast; the main container
                // stays hidden and there is no retry beyond the policy.
                progressBarLoading.setVisibility(View.GONE);
                showToast(getResources().getString(R.string.connection_error));
            }
        }) {

            // Every request to this API sends a Basic Authorization header built from
            // AppConfig.API_CREDENTIALS.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return createBasicAuthHeader();
            }

            // Base64.NO_WRAP leaves out the line breaks Base64 would otherwise add, which would
            // break the single-line header value.
            HashMap<String, String> createBasicAuthHeader()
            {
                HashMap<String, String> headers = new HashMap<String, String>();

                // Adding basic authentication
                String credentials = AppConfig.API_CREDENTIALS;
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                headers.put("Authorization", auth);

                return headers;
            }
        };

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        // The socket timeout comes from AppConfig.TIMEOUT, with one retry and a backoff multiplier
        // of 1.0, so the retry uses twice the timeout.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);

        // Toggles the description section and always collapses the specification section, so at
        // most one of the two is open. View.isShown is also false while an ancestor is hidden, in
        // which case this branch expands.
        tvHeadDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(DescTableContainer.isShown()){
                    AnimHelper.slide_up(context, DescTableContainer,tvHeadDesc);
                    DescTableContainer.setVisibility(View.GONE);
                    imgDesc.setImageResource(R.drawable.ic_plus);
                    tvHeadDesc.setBackgroundColor(getResources().getColor(R.color.white));
                }else {
                    DescTableContainer.setVisibility(View.VISIBLE);
                    AnimHelper.slide_down(context, DescTableContainer,tvHeadDesc);
                    imgDesc.setImageResource(R.drawable.ic_minus);
                    tvHeadDesc.setBackgroundColor(getResources().getColor(R.color.desc_exp_content_bg));
                }
                // toggle_contents with false collapses the other section and resets its icon and
                // header color.
                toggle_contents(SpecTableContainer, false,imgSpec,tvHeadSpec);
            }
        });

        tvHeadSpec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is collapsed before the specification state is checked.
                toggle_contents(DescTableContainer, false,imgDesc,tvHeadDesc);
                if(SpecTableContainer.isShown()){
                    AnimHelper.slide_up(context, SpecTableContainer,tvHeadSpec);
                    SpecTableContainer.setVisibility(View.GONE);
                    imgSpec.setImageResource(R.drawable.ic_plus);
                    tvHeadSpec.setBackgroundColor(getResources().getColor(R.color.white));
                }else {
                    SpecTableContainer.setVisibility(View.VISIBLE);
                    AnimHelper.slide_down(context, SpecTableContainer,tvHeadSpec);
                    imgSpec.setImageResource(R.drawable.ic_minus);
                    tvHeadSpec.setBackgroundColor(getResources().getColor(R.color.desc_exp_content_bg));
                }
            }
        });

        btnCart = (LinearLayout) findViewById(R.id.btnCart);

        btnCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the details response has built product do nothing.
                if (product != null) {
                    // Each click makes a new dialog and stores it in pDialog; hideDialog later
                    // dismisses whichever dialog pDialog refers to at that time.
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage("Adding product to cart...");
                    pDialog.setCancelable(false);
                    showDialog();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("key", AppConfig.API_KEY);
                    params.put("product_id", product_id);
                    // Quantity is always 1 from this screen.
                    params.put("quantity", "1");
                    if (myPreferences.getString("ApiToken", null) != null) {
                        params.put("token", myPreferences.getString("ApiToken", null));
                    }
                    // A checked button adds "option[<group tag>]" = tag id; with group tag 227 and
                    // tag id 17 this sends option[227]=17. A group with nothing checked adds
                    // nothing.
                    if(optionColor) {
                        int selected = radioGroupColor.getCheckedRadioButtonId();
                        if(selected!=-1){
                            RadioButton rb = (RadioButton) findViewById(selected);
                            CustomTagOption mTag = (CustomTagOption) rb.getTag();
                            params.put("option[" + radioGroupColor.getTag().toString() + "]", mTag.getId());
                        }
                    }
                    // For memory buttons the tag id comes from the "value" field of
                    // getMemoryData's options1 entries.
                    if(optionSize) {
                        int selected = radioGroupSize.getCheckedRadioButtonId();
                        if(selected!=-1){
                            RadioButton rb = (RadioButton) findViewById(selected);
                            CustomTagOption mTag = (CustomTagOption) rb.getTag();
                            params.put("option[" + radioGroupSize.getTag().toString() + "]", mTag.getId());
                        }
                    }

                    CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                            AppConfig.BASE_URL + AppConfig.ADD_TO_CART_URL, params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    hideDialog();
                                    try {
                                        // A token in the response replaces the stored one; commit
                                        // writes synchronously so the next request reads it.
                                        jsonObject = new JSONObject(response.toString());
                                        String msg = "Error";
                                        if (jsonObject.has("token")) {
                                            SharedPreferences.Editor editor = myPreferences.edit();
                                            editor.putString("ApiToken", jsonObject.getString("token"));
                                            editor.commit();
                                        }
                                        // The first of "key", "token", "store", "option" and
                                        // "quantity" found in the error object supplies the
                                        // message; if none is present the message stays "Error".
                                        if (jsonObject.has("error")) {
                                            try {
                                                jsonObject = jsonObject.getJSONObject("error");
                                                if (jsonObject.has("key")) {
                                                    msg = jsonObject.getString("key");
                                                } else if (jsonObject.has("token")) {
                                                    msg = jsonObject.getString("token");
                                                } else if (jsonObject.has("store")) {
                                                    msg = jsonObject.getString("store");
                                                } else if (jsonObject.has("option")) {
                                                    msg = jsonObject.getString("option");
                                                } else if (jsonObject.has("quantity")) {
                                                    msg = jsonObject.getString("quantity");
                                                }
                                            } catch(Exception e) {}

                                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                            alertDialog.setTitle(getResources().getString(R.string.starlink_text));
                                            alertDialog.setMessage(getResources().getString(R.string.error_text) + ": " + msg);
                                            alertDialog.setIcon(R.drawable.ic_icon);
                                            alertDialog.show();

                                        } else if (jsonObject.has("success")) {
                                            showToast(getResources().getString(R.string.cart_add_success));
                                        }
                                    } catch (Exception e) {}
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideDialog();
                            showToast(getResources().getString(R.string.connection_error));
                        }
                    }) {

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return createBasicAuthHeader();
                        }

                        // Builds the same Basic header as the details request.
                        HashMap<String, String> createBasicAuthHeader() {
                            HashMap<String, String> headers = new HashMap<String, String>();

                            // Adding basic authentication
                            String credentials = AppConfig.API_CREDENTIALS;
                            String auth = "Basic "
                                    + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                            headers.put("Authorization", auth);

                            return headers;
                        }
                    };

                    RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
                    int socketTimeout = AppConfig.TIMEOUT;
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                    jsonObjReq.setRetryPolicy(policy);
                    requestQueue.add(jsonObjReq);
                }
            }
        });

        // Buy-now sends the same request as the cart button; on success it also opens
        // CartActivity.
        btnBuyNow = (LinearLayout) findViewById(R.id.btnBuyNow);

        btnBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (product != null) {
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage("Adding product to cart...");
                    pDialog.setCancelable(false);
                    showDialog();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("key", AppConfig.API_KEY);
                    params.put("product_id", product_id);
                    params.put("quantity", "1");
                    if (myPreferences.getString("ApiToken", null) != null) {
                        params.put("token", myPreferences.getString("ApiToken", null));
                    }

                    if(optionColor) {
                        int selected = radioGroupColor.getCheckedRadioButtonId();
                        if(selected!=-1){
                            RadioButton rb = (RadioButton) findViewById(selected);
                            CustomTagOption mTag = (CustomTagOption) rb.getTag();
                            params.put("option[" + radioGroupColor.getTag().toString() + "]", mTag.getId());
                        }
                    }
                    if(optionSize) {
                        int selected = radioGroupSize.getCheckedRadioButtonId();
                        if(selected!=-1){
                            RadioButton rb = (RadioButton) findViewById(selected);
                            CustomTagOption mTag = (CustomTagOption) rb.getTag();
                            params.put("option[" + radioGroupSize.getTag().toString() + "]", mTag.getId());
                        }
                    }

                    CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                            AppConfig.BASE_URL + AppConfig.ADD_TO_CART_URL, params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    hideDialog();
                                    try {
                                        jsonObject = new JSONObject(response.toString());
                                        String msg = "Error";
                                        if (jsonObject.has("token")) {
                                            SharedPreferences.Editor editor = myPreferences.edit();
                                            editor.putString("ApiToken", jsonObject.getString("token"));
                                            editor.commit();
                                        }
                                        if (jsonObject.has("error")) {
                                            try {
                                                jsonObject = jsonObject.getJSONObject("error");
                                                if (jsonObject.has("key")) {
                                                    msg = jsonObject.getString("key");
                                                } else if (jsonObject.has("token")) {
                                                    msg = jsonObject.getString("token");
                                                } else if (jsonObject.has("store")) {
                                                    msg = jsonObject.getString("store");
                                                } else if (jsonObject.has("option")) {
                                                    msg = jsonObject.getString("option");
                                                } else if (jsonObject.has("quantity")) {
                                                    msg = jsonObject.getString("quantity");
                                                }
                                            } catch(Exception e) {}

                                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                            alertDialog.setTitle(getResources().getString(R.string.starlink_text));
                                            alertDialog.setMessage(getResources().getString(R.string.error_text) + ": " + msg);
                                            alertDialog.setIcon(R.drawable.ic_icon);
                                            alertDialog.show();

                                        } else if (jsonObject.has("success")) {
                                            showToast(getResources().getString(R.string.cart_add_success));
                                            // CartActivity opens only after a success response;
                                            // errors show the alert and stay on this page.
                                            Intent intent = new Intent(ProductDetaills.this, CartActivity.class);
                                            startActivity(intent);
                                        }
                                    } catch (Exception e) {}
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideDialog();
                            showToast(getResources().getString(R.string.connection_error));
                        }
                    }) {

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return createBasicAuthHeader();
                        }

                        HashMap<String, String> createBasicAuthHeader() {
                            HashMap<String, String> headers = new HashMap<String, String>();

                            // Adding basic authentication
                            String credentials = AppConfig.API_CREDENTIALS;
                            String auth = "Basic "
                                    + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                            headers.put("Authorization", auth);

                            return headers;
                        }
                    };

                    RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
                    int socketTimeout = AppConfig.TIMEOUT;
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                    jsonObjReq.setRetryPolicy(policy);
                    requestQueue.add(jsonObjReq);
                }
            }
        });

             // Compare receives the product's name, numeric id as a string, and thumbnail URL. If
             // product is still null, Compare opens with no extras.
             RelativeLayout btnCompare = (RelativeLayout) findViewById(R.id.btnCompare);

        btnCompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Compare.class);
                if (product != null) {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("title", product.getName());
                    mBundle.putString("id", "" + product.getId());
                    mBundle.putString("img", product.getThumbnail());
                    intent.putExtras(mBundle);
                }
                startActivity(intent);
            }
        });

         // Sharing opens the icon popup built by MenuDialog.
         RelativeLayout btnShare = (RelativeLayout) findViewById(R.id.btnShare);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharePopup();
            }
        });

        // Each tap sends one wishlist request; the icon changes only when the response reports
        // success.
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wishlist();
            }
        });
    }

    /**
     * Posts the product to the wishlist endpoint. Unlike cart and buy-now it does not check
     * product, so before the details load it sends product_id "".
     */
    private void wishlist(){
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(getResources().getString(R.string.add_to_wishlist_loading));
        pDialog.setCancelable(false);
        showDialog();

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", AppConfig.API_KEY);
        params.put("product_id",product_id);
        if (myPreferences.getString("ApiToken", null) != null) {
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                AppConfig.BASE_URL + AppConfig.ADD_TO_WISHLIST_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideDialog();
                        try {
                            jsonObject = new JSONObject(response.toString());
                            // Default message if the error object has no "product" field.
                            String msg=getResources().getString(R.string.error_text);
                            if(jsonObject.has("error")) {
                                try {
                                    jsonObject = jsonObject.getJSONObject("error");
                                    if (jsonObject.has("product")) {
                                        msg = jsonObject.getString("product");
                                    }

                                } catch(Exception e) {}

                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle(getResources().getString(R.string.starlink_text));
                                alertDialog.setMessage(getResources().getString(R.string.error_text) + msg);
                                alertDialog.setIcon(R.drawable.ic_icon);
                                alertDialog.show();

                            } else if(jsonObject.has("login")) {
                                showToast(jsonObject.getString("login"));
                            }else if(jsonObject.has("success")) {
                                // The flag is flipped locally rather than read from the response:
                                // false becomes true and the filled icon is drawn.
                                wishlist = !wishlist;
                                if (wishlist) {
                                    btnLike.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_like_fill));
                                }else{
                                    btnLike.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_like));
                                }
                                showToast(jsonObject.getString("success"));
                            }
                        } catch (Exception e) {}
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                showToast(getResources().getString(R.string.connection_error));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headers = new HashMap<String, String>();

                // Adding basic authentication
                String credentials = AppConfig.API_CREDENTIALS;
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                headers.put("Authorization", auth);

                return headers;
            }
        };

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Shared helper for the two section headers: true shows the expanded look (minus icon, tinted
     * header), false the collapsed look (plus icon, white header). The header listeners call it
     * only with false.
     */
    public void toggle_contents(View container,boolean show,ImageView icon,TextView tvHead){
        if(show) {
            container.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.ic_minus);
            tvHead.setBackgroundColor(getResources().getColor(R.color.desc_exp_content_bg));
        } else {
            container.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.ic_plus);
            tvHead.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Returns true without inflating items, so the toolbar shows no option menu entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The up arrow finishes this activity; other ids go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id ){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * pDialog must already be assigned; the isShowing guard avoids showing the same dialog twice.
     */
    public void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Dismisses only if showing, so it works when the dialog was already closed.
     */
    public void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Builds the popup once and reuses it; the background is changed after show, once the dialog's
     * window has been set up.
     */
    public void showSharePopup() {
        if(!shareUrl.equals("")){
            if(customMenuDialog==null) {
                customMenuDialog = new MenuDialog(context);
            }
            customMenuDialog.show();
            // A transparent window background leaves only the share_popup layout visible.
            customMenuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }else{
            showToast("No data received for share");
        }
    }

    /**
     * Builds an ACTION_SEND text/plain intent carrying the share text and URL for each app that
     * can receive it, leaving out the package "com.facebook.katana", and shows them in a chooser.
     */
    public void showShareDialog(){
        List<Intent> targets = new ArrayList<Intent>();
        Intent template = new Intent(Intent.ACTION_SEND);
        template.setType("text/plain");
        // Flag 0 lists every activity matching the template; each match becomes a separate intent
        // pinned to its package with setPackage.
        List<ResolveInfo> candidates = getPackageManager().queryIntentActivities(template, 0);
        for (ResolveInfo candidate : candidates) {
            String packageName = candidate.activityInfo.packageName;
            if (!packageName.equals("com.facebook.katana")) {
                Intent target = new Intent(Intent.ACTION_SEND);
                target.setType("text/plain");
                target.putExtra(Intent.EXTRA_TEXT, "Check out this product on Starlink!\n" + shareUrl);
                target.setPackage(packageName);
                targets.add(target);
            }
        }
        // The first remaining target becomes the chooser's main intent. The rest are passed as
        // extra initial intents. With no target left, the chooser opens on the bare template.
        Intent chooser = Intent.createChooser(targets.isEmpty() ? template : targets.remove(0), "Share Via");
        // The remaining targets are added as an array; with one or zero targets the array is
        // empty.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[]{}));
        startActivity(chooser);
    }

    /**
     * Shows a short toast centred on screen, using the custom toast_layout with its text set to
     * the message.
     */
    private void showToast(String message){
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

    /**
     * Share popup with four icons. Each icon dismisses the popup before acting, so the popup is
     * closed even when the target app is missing.
     */
    private class MenuDialog extends android.support.v7.app.AlertDialog {
        public MenuDialog(Context context) {
            super(context);
            View cus_menu = getLayoutInflater().inflate(R.layout.share_popup, null);
            setView(cus_menu);
            ImageView facebook = (ImageView)cus_menu.findViewById(R.id.imFacebook);
            ImageView whatsapp = (ImageView)cus_menu.findViewById(R.id.imWhatsapp);
            ImageView twitter = (ImageView)cus_menu.findViewById(R.id.imTwitter);
            ImageView more = (ImageView)cus_menu.findViewById(R.id.imMore);

            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    PackageManager packageManager = context.getPackageManager();
                    try{
                        // getPackageInfo throws NameNotFoundException when the package is not
                        // installed; the catch shows an alert instead of starting the share.
                        packageManager.getPackageInfo("com.twitter.android", 0);
                        Intent oShareIntent = new Intent();
                        oShareIntent.setPackage("com.twitter.android");
                        oShareIntent.setType("text/plain");
                        oShareIntent.putExtra(Intent.EXTRA_TEXT, "Check out this product on Starlink!\n" + shareUrl);
                        startActivity(oShareIntent);
                    } catch (PackageManager.NameNotFoundException e){
                        e.printStackTrace();
                        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Starlink");
                        alertDialog.setMessage("Twitter not Installed \n\nTry other option");
                        alertDialog.show();
                    }
                }
            });

            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    PackageManager packageManager = context.getPackageManager();
                    try{
                        packageManager.getPackageInfo("com.facebook.katana", 0);
                        // The context here is the constructor parameter, which showSharePopup
                        // passes as this activity, so the cast to Activity holds. Mode.AUTOMATIC
                        // lets the SDK choose how to present the link.
                        ShareDialog shareDialog = new ShareDialog((Activity) context);
                        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareUrl)).build();
                        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                    } catch (PackageManager.NameNotFoundException e){
                        e.printStackTrace();
                        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(context).create();
                        alertDialog.setTitle(getResources().getString(R.string.starlink_text));
                        alertDialog.setMessage("Facebook not Installed \n\nTry other option");
                        alertDialog.show();
                    }
                }
            });

            whatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    PackageManager packageManager = context.getPackageManager();
                    try{
                        packageManager.getPackageInfo("com.whatsapp", 0);
                        // Targets a named component inside the package, so the intent starts that
                        // exact activity.
                        ComponentName name=new ComponentName("com.whatsapp","com.whatsapp.ContactPicker");
                        Intent oShareIntent = new Intent();
                        oShareIntent.setComponent(name);
                        oShareIntent.setType("text/plain");
                        oShareIntent.putExtra(Intent.EXTRA_TEXT, "Check out this product on Starlink!\n" + shareUrl);
                        startActivity(oShareIntent);
                    } catch (PackageManager.NameNotFoundException e){
                        e.printStackTrace();
                        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(context).create();
                        alertDialog.setTitle(getResources().getString(R.string.starlink_text));
                        alertDialog.setMessage("Whatsapp not Installed \n\nTry other option");
                        alertDialog.show();
                    }
                }
            });

            // Falls back to the system chooser built by showShareDialog.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    showShareDialog();
                }
            });
        }

        /**
         * The hardware Menu key closes the popup and is consumed; other keys use the default
         * handling.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                dismiss();
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * On a new color it resets the price to price_original, shows the color name, removes the
     * current memory buttons, clears the memory check and fetches the memory list for this color.
     */
    RadioGroup.OnCheckedChangeListener onColorChangeListener=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            tvPrice.setText(price_original);
            // clearCheck also fires this listener with no checked id; the guard makes that call
            // reset only the price.
            if (radioGroupColor.getCheckedRadioButtonId() != -1) {
                int selected = radioGroupColor.getCheckedRadioButtonId();
                RadioButton rb = (RadioButton) findViewById(selected);
                tvColor.setText(rb.getText());
                CustomTagOption mTag = (CustomTagOption) rb.getTag();
                String dataIdOption=mTag.getDataId();
                int count = radioGroupSize.getChildCount();

                if (count > 0) {

                    // Removes from the last index down so each removal does not shift children not
                    // yet visited: with count 3 it removes 2, then 1, then 0.
                    for(int i = count - 1;i >= 0;i--){
                        View child = radioGroupSize.getChildAt(i);
                        // Only RadioButton children are removed; any other child view in the group
                        // is kept.
                        if (child instanceof RadioButton)
                        {
                            radioGroupSize.removeViewAt(i);
                        }
                    }

                }
                // clearCheck fires onSizeChangeListener with no checked id, which it ignores, so
                // the price stays at price_original until a memory button is checked.
                radioGroupSize.clearCheck();
                getMemoryData(dataIdOption);
            }
        }

    };

    /**
     * On a memory choice it shows the button text in the size label and puts the tag's getDataId
     * string in the price label.
     */
    RadioGroup.OnCheckedChangeListener onSizeChangeListener=new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Skips the no-selection callback fired by clearCheck.
            if (radioGroupSize.getCheckedRadioButtonId() != -1) {

                int selected = radioGroupSize.getCheckedRadioButtonId();

                RadioButton rb = (RadioButton) findViewById(selected);

                tvSize.setText(rb.getText());

                CustomTagOption mTag = (CustomTagOption) rb.getTag();

                tvPrice.setText(mTag.getDataId());

            }
        }

    };
    /**
     * Only runs when the product has a memory option. It resets the price and size label, then
     * posts the slug as product_id and the color's data id as id, and turns each "options1" entry
     * into a memory button.
     */
    public void getMemoryData(final String colorDataId){
        tvPrice.setText(price_original);
        if(optionSize) {
            tvSize.setText("Select");
            // Expires any cached options response so each color change fetches fresh data.
            AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL+AppConfig.GET_PRODUCT_OPTIONS_URL, true);
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(getResources().getString(R.string.fetch_data_text));
            pDialog.setCancelable(false);
            showDialog();
            Map<String, String> params = new HashMap<String, String>();
            params.put("product_id",slug);
            params.put("id",colorDataId);

            CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
                    AppConfig.BASE_URL+AppConfig.GET_PRODUCT_OPTIONS_URL, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    hideDialog();
                    try {
                        jsonObject = new JSONObject(response.toString());
                        // Without "options1" the memory group stays empty and the size label stays
                        // "Select".
                        if (jsonObject.has("options1")) {

                            radioGroupSizeContainer.setVisibility(View.VISIBLE);
                            radioGroupColorContainer.setVisibility(View.GONE);
                            jsonArray = jsonObject.getJSONArray("options1");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObj = jsonArray.getJSONObject(i);
                                View sizeButtonView = getLayoutInflater().inflate(R.layout.radio,null);
                                // Padding is given in raw pixels, so it is not scaled by screen
                                // density.
                                sizeButtonView.setPadding(50, 50, 50, 50);
                                sizeButton = (RadioButton) sizeButtonView.findViewById(R.id.radId);
                                sizeButton.setText(jObj.getString("name"));
                                // Memory ids start at 9999 so they stay apart from the color ids
                                // 0, 1, 2, ...; 3 entries get 9999, 10000 and 10001.
                                sizeButton.setId(9999 + i);

                                // The tag carries "value", "option_price" and "name". The price
                                // that onSizeChangeListener shows comes from this tag's getDataId.
                                CustomTagOption myTag = new CustomTagOption(jObj.getString("value"), jObj.getString("option_price"), jObj.getString("name"));
                                sizeButton.setTag(myTag);
                                sizeButton.setPadding(50, 50, 50, 50);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                sizeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rbtn_selector));
                                radioGroupSize.addView(sizeButtonView, layoutParams);
                                // The first entry is checked as soon as it is added, which fires
                                // onSizeChangeListener and shows its price and name. The container
                                // is then hidden, so after the loop the list stays closed until
                                // the memory row is tapped.
                                if (i == 0) {
                                    int rbtnid = radioGroupSize.getChildAt(0).getId();
                                    RadioButton rbtn = (RadioButton) findViewById(rbtnid);
                                    rbtn.setChecked(true);
                                    radioGroupSizeContainer.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideDialog();
                    // Unlike the other error paths, this uses a plain Toast with fixed text rather
                    // than showToast.
                    Toast.makeText(context, "Connection error", Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return createBasicAuthHeader();
                }

                HashMap<String, String> createBasicAuthHeader() {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    // Adding basic authentication
                    String credentials = AppConfig.API_CREDENTIALS;
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Authorization", auth);

                    return headers;
                }
            };

            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            int socketTimeout = AppConfig.TIMEOUT;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            jsonObjReq.setRetryPolicy(policy);
            requestQueue.add(jsonObjReq);
        }
    }
}
