/*
 * Shows a two-column grid of products fetched by POST from the product list endpoint, filtered by
 * category and manufacturer ids from the intent, a typed search text and a sort choice. onCreate
 * builds the shared params map and sends the first request, and only a successful first response
 * creates the adapter and installs a load-more listener. That listener waits 2 seconds, then
 * fetches the next page from offset equal to the current list size while fewer items are held than
 * the server total. loadMoreData reuses the same params, appends a null entry while the page is in
 * flight, and on response removes it and appends the parsed products. Searching from the keyboard,
 * the menu or the sort dialog cancels tagged page requests, clears the list and reloads from
 * offset 0.
 */
package com.tallanor.starlink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import com.tallanor.starlink.adapters.ProductCompareDataAdapter;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.models.ProductData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductCompareListing extends AppCompatActivity {
	private RecyclerView mRecyclerView;
	private GridLayoutManager mLayoutManager;
	private SharedPreferences myPreferences;
	private RelativeLayout progressBarLoading;
	private TextView tvNoData, tvFilterCount, tvSortData;
	private ImageView searchClearButton;
	protected Handler handler;
	/**
	 * Both hold the most recent parsed response and are overwritten by every successful reply,
	 * first page or later page.
	 */
	private JSONObject jsonObject;
	private JSONArray jsonArray;
	private Context context = this;
	/**
	 * Set by loadMoreData and cleared by its response or error; while set, the delayed load-more
	 * runnable does not start another page request.
	 */
	public boolean load_call = false;
	private ProductCompareDataAdapter mAdapter;
	private EditText toolbarSearchView;
	private String category_id = "";
	private String manufacturer_id = "";
	/**
	 * Shared with the adapter, so every change here needs a notify call; its size, taken before
	 * the trailing null is added, is the offset of the next page.
	 */
	private List<ProductData> product_data;
	/**
	 * Comes from products_total in the last status 201 reply, so paging stops once the list holds
	 * that many items.
	 */
	int total_data_count = 0;
	/**
	 * Index into choiceList; 0 ("Latest") and any value outside 1 to 5 put no sort or order keys
	 * into the request.
	 */
	int selected = 0;
	private String mSearchText = "";
	/**
	 * Order matches the switch cases: index 2, "Highest Price", sends sort p.price with order
	 * DESC.
	 */
	private final CharSequence[] choiceList = {"Latest", "Lowest Price", "Highest Price", "Popularity", "Name (A-Z)", "Name (Z-A)" };
	/**
	 * Created once in onCreate and then changed in place by loadMoreData, so later pages inherit
	 * every key that is not rewritten.
	 */
	private Map<String, String> params;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_compare_listing);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);
		toolbarSearchView = (EditText) findViewById(R.id.search_view);
		searchClearButton = (ImageView) findViewById(R.id.search_clear);

		myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);
		product_data = new ArrayList<>();

		tvNoData = (TextView) findViewById(R.id.tvNodata);
		progressBarLoading = (RelativeLayout) findViewById(R.id.progressBarLoading);
		mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
		handler = new Handler();
		tvFilterCount = (TextView) findViewById(R.id.tvFilterCount);
		tvSortData = (TextView) findViewById(R.id.tvSortData);

		// Empty strings are ignored and the defaults stay; if selected_sort is not a number,
		// parseInt throws and the catch keeps whatever was read before it.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				if(extras.containsKey("category_id")){
					String categoryId = extras.getString("category_id");
					if (!categoryId.equals("")) {
						category_id = categoryId;
					}
				}
				if(extras.containsKey("manufacturer_id")){
					String manufacturerId = extras.getString("manufacturer_id");
					if (!manufacturerId.equals("")) {
						manufacturer_id = manufacturerId;
					}
				}
				if(extras.containsKey("selected_sort")){
					String selectedSort = extras.getString("selected_sort");
					if (!selectedSort.equals("")) {
						selected = Integer.parseInt(selectedSort);
					}
				}

			} catch (Exception exception) {
			}
		}

		// Two spans per row: a product cell takes one, while the loading row takes both and fills
		// the full width.
		mLayoutManager = new GridLayoutManager(this, 2);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// the loading row spans the full row, a product cell takes one column
				switch (mAdapter.getItemViewType(position)) {
					case ProductCompareDataAdapter.VIEW_PROG:
						return 2;
					case ProductCompareDataAdapter.VIEW_ITEM:
						return 1;
					default:
						return -1;
				}

			}
		});

		toolbarSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only records the text; typing never sends a request, and the new text is sent
				// with the next search or page.
				mSearchText =toolbarSearchView.getText().toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				mSearchText = toolbarSearchView.getText().toString();
				if (mSearchText.equals("")){
					searchClearButton.setVisibility(View.GONE);
				}else {
					searchClearButton.setVisibility(View.VISIBLE);
				}
			}
		});

		toolbarSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's Search action runs a search; any other action returns false,
				// so the default handling still applies.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearchAction();
					handled = true;
				}
				return handled;
			}
		});

		searchClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the field does not reload: the grid keeps the old results until the
				// next search, which then sends an empty search_text.
				toolbarSearchView.setText("");
				searchClearButton.setVisibility(View.GONE);
			}
		});

		// First-page parameters; no offset key is sent here, so the first page starts wherever the
		// server begins by default.
		params = new HashMap<String,String>();
		params.put("id", "1");
		params.put("category_id", category_id);
		params.put("manufacturer_id", manufacturer_id);
		params.put("search_text", mSearchText);
		// Here selected can only come from the selected_sort extra; case 0 adds no sort keys.
		switch (selected) {
			case 1: params.put("sort", "p.price");
					params.put("order", "ASC");
				break;
			case 2: params.put("sort", "p.price");
				params.put("order", "DESC");
				break;
			case 3: params.put("sort", "p.viewed");
				params.put("order", "DESC");
				break;
			case 4: params.put("sort", "pd.name");
				params.put("order", "ASC");
				break;
			case 5: params.put("sort", "pd.name");
				params.put("order", "DESC");
				break;
		}
		// key and token are written only here and stay in the shared map, so every later page
		// sends them too; token is added only when ApiPreferences holds one.
		params.put("key", AppConfig.API_KEY);
		if(myPreferences.getString("ApiToken", null) != null){
			params.put("token", myPreferences.getString("ApiToken", null));
		}
		// Drops the queue's cached entry for the product list URL, so an earlier cached reply is
		// not used for this first page.
		AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.PRODUCT_LIST_URL, true);
		CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
				AppConfig.BASE_URL + AppConfig.PRODUCT_LIST_URL, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The spinner is hidden whatever the status; a reply that fails to parse
						// leaves the grid and the no-data text as they were.
						progressBarLoading.setVisibility(View.GONE);

						try {
							jsonObject = new JSONObject(response.toString());
							// Only status "201" counts as success; any other status shows the
							// no-data text, mAdapter stays null and later searches return at once.
							if (jsonObject.getString("status").equals("201")) {
								// Example: products_total "48" shows "48 Results" and lets paging
								// continue until the list holds 48 items.
								total_data_count = Integer.parseInt(jsonObject.getString("products_total"));
								tvFilterCount.setText(total_data_count+" Results");
								jsonArray = jsonObject.getJSONObject("products").getJSONArray("products");

								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jObj = jsonArray.getJSONObject(i);
										ProductData p_data = new ProductData();
										p_data.setName(Html.fromHtml(jObj.getString("name")).toString());
										// Spaces in thumbnail URLs are escaped as %20; no other
										// characters are changed.
										p_data.setThumbnail(jObj.getString("thumb").replaceAll(" ", "%20"));
										// price_original becomes an exact BigDecimal, while price
										// is kept as the server's display string.
										p_data.setPrice(new BigDecimal(jObj.getString("price_original")));
										p_data.setId(Integer.parseInt(jObj.getString("product_id")));
										p_data.setPrice_display(jObj.getString("price"));
										// The slug is set to the product id string as well.
										p_data.setSlug(jObj.getString("product_id"));
										product_data.add(p_data);
									}
								}else{
									mRecyclerView.setVisibility(View.GONE);
									tvNoData.setVisibility(View.VISIBLE);
								}

								mRecyclerView.setHasFixedSize(true);
								mRecyclerView.setLayoutManager(mLayoutManager);

								// mAdapter is only assigned here, in the first successful
								// response. Code that calls notify on it relies on that response
								// having arrived; a search before it does nothing.
								mAdapter = new ProductCompareDataAdapter(product_data, context, mRecyclerView);
								mRecyclerView.setAdapter(mAdapter);
								mAdapter.notifyDataSetChanged();

								// Checked after the loop so that an empty first page shows the
								// no-data text and not an empty grid.
								if (product_data.isEmpty()) {
									mRecyclerView.setVisibility(View.GONE);
									tvNoData.setVisibility(View.VISIBLE);
								} else {
									mRecyclerView.setVisibility(View.VISIBLE);
									tvNoData.setVisibility(View.GONE);
								}
								//get more data user scroll
								mAdapter.setOnLoadMoreListener(new ProductCompareDataAdapter.OnLoadMoreListener() {
									@Override
									public void onLoadMore() {
										// Example: with 20 items and a total of 48, this calls
										// loadMoreData(20); at 48 items it sends nothing.
										// setLoaded runs in either case, so the adapter can ask
										// again.
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												int start = product_data.size();
												if (!load_call) {
													if (total_data_count > start) {
														loadMoreData(start);
													}
												}
												mAdapter.setLoaded();

											}
										}, 2000);
									}
								});

							} else {
								tvNoData.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure mAdapter is never created, so the grid stays empty and every later
				// search returns without a request.
				progressBarLoading.setVisibility(View.GONE);
				showToast(getResources().getString(R.string.connection_error));
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Every request carries HTTP Basic auth built from AppConfig.API_CREDENTIALS;
				// NO_WRAP keeps the encoded value free of line breaks, which a header value cannot
				// contain.
				return createBasicAuthHeader();
			}

			HashMap<String,String> createBasicAuthHeader() {
				HashMap<String,String> headerMap= new HashMap<String,String>();
				String credentials = AppConfig.API_CREDENTIALS;
				String base64EncodedCredentials =  Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
				headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
				return headerMap;
			}
		};

		// The first request is not tagged, so performSearchAction's cancelAll(this) leaves it
		// running.
		RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
		int socketTimeout = AppConfig.TIMEOUT;
		// Each request uses AppConfig.TIMEOUT as its timeout, allows one retry, and doubles the
		// timeout on retry (multiplier 1).
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
		jsonObjReq.setRetryPolicy(policy);
		requestQueue.add(jsonObjReq);

		// The sort bar opens the choice dialog, and confirming a choice starts a new search.
		LinearLayout menuSort = (LinearLayout) findViewById(R.id.menuSort);
		menuSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogButtonClick();
			}
		});
	}

	/**
	 * offset is the item count before the null entry is appended, e.g. 20 items send offset 20
	 * while the list briefly holds 21 entries.
	 */
	private void loadMoreData(int offset){
		load_call = true;
		// The trailing null marks a page in flight; both response paths remove the last element on
		// the assumption that it is still this null.
		product_data.add(null);
		mAdapter.notifyItemInserted(product_data.size() - 1);
		mAdapter.notifyDataSetChanged();

		// id, category, manufacturer, offset and search text are rewritten for each page; the ids
		// never change after onCreate.
		params.put("id", "1");
		params.put("category_id", category_id);
		params.put("manufacturer_id", manufacturer_id);
		params.put("offset", String.valueOf(offset));
		params.put("search_text", mSearchText);
		// The same params map is reused for every request. A key not written here keeps its
		// earlier value, as key and token from onCreate do; sort and order are dropped first, so
		// selected 0 ("Latest") sends none.
		params.remove("sort");
		params.remove("order");
		switch (selected) {
			case 1: params.put("sort", "p.price");
				params.put("order", "ASC");
				break;
			case 2: params.put("sort", "p.price");
				params.put("order", "DESC");
				break;
			case 3: params.put("sort", "p.viewed");
				params.put("order", "DESC");
				break;
			case 4: params.put("sort", "pd.name");
				params.put("order", "ASC");
				break;
			case 5: params.put("sort", "pd.name");
				params.put("order", "DESC");
				break;
		}

		CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,
				AppConfig.BASE_URL + AppConfig.PRODUCT_LIST_URL, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The null entry is removed before new products are appended, so the new
						// page follows directly after the old items.
						mAdapter.notifyDataSetChanged();
						try {
							product_data.remove(product_data.size() - 1);
							mAdapter.notifyItemRemoved(product_data.size());
						} catch (Exception e) {
						}
						mAdapter.notifyDataSetChanged();
						// Cleared before parsing, so even a reply that fails to parse lets the
						// next scroll request a page.
						load_call = false;

						try {
							jsonObject = new JSONObject(response.toString());
							// A status other than "201" leaves the list and total unchanged, apart
							// from the removed null entry.
							if (jsonObject.getString("status").equals("201")) {
								// The total is refreshed from every page, so after a new search it
								// follows the count for the current query.
								total_data_count = Integer.parseInt(jsonObject.getString("products_total"));
								tvFilterCount.setText(total_data_count+" Results");
								jsonArray = jsonObject.getJSONObject("products").getJSONArray("products");
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jObj = jsonArray.getJSONObject(i);
										ProductData p_data = new ProductData();
										p_data.setName(Html.fromHtml(jObj.getString("name")).toString());
										p_data.setThumbnail(jObj.getString("thumb").replaceAll(" ", "%20"));
										p_data.setPrice(new BigDecimal(jObj.getString("price_original")));
										p_data.setId(Integer.parseInt(jObj.getString("product_id")));
										p_data.setPrice_display(jObj.getString("price"));
										p_data.setSlug(jObj.getString("product_id"));
										product_data.add(p_data);
									}
									mAdapter.notifyDataSetChanged();
								}
							}
						} catch (Exception e) {
						}

						// The list size is checked once the new page is parsed.
						if (product_data.size() == 0) {
							tvNoData.setVisibility(View.VISIBLE);
							// A search with no matches shows the no-data text and sets the count
							// label to "0 Results".
							tvFilterCount.setText("0 Results");
						} else {
							tvNoData.setVisibility(View.GONE);
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed page only drops the null entry and clears the flag; the loaded items
				// stay, and scrolling again retries from the same offset.
				product_data.remove(product_data.size() - 1);
				mAdapter.notifyItemRemoved(product_data.size());
				mAdapter.notifyDataSetChanged();
				load_call = false;
				showToast(getResources().getString(R.string.connection_error));
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return createBasicAuthHeader();
			}

			HashMap<String,String> createBasicAuthHeader() {
				HashMap<String,String> headerMap= new HashMap<String,String>();
				String credentials = AppConfig.API_CREDENTIALS;
				String base64EncodedCredentials =  Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
				headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
				return headerMap;
			}
		};

		RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
		int socketTimeout = AppConfig.TIMEOUT;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
		jsonObjReq.setRetryPolicy(policy);
		// Tagged, so that a new search can cancel a page still on its way.
		jsonObjReq.setTag(this);
		requestQueue.add(jsonObjReq);
		// Notifies once more after queueing, so the grid shows the appended null entry while the
		// request is in flight.
		mAdapter.notifyDataSetChanged();
	}

	private void showDialogButtonClick(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("SORT BY");
		// The choice takes effect only with OK; a cancelled dialog keeps the current sort.
		final int[] choice = {selected};
		builder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the local copy changes while the user taps; selected stays as it was until
				// OK is pressed.
				choice[0]=which;
			}
		}).setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						selected=choice[0];
						// The label shows the chosen name, and the search that follows sends the
						// matching sort keys from offset 0.
						tvSortData.setText(choiceList[selected]);
						performSearchAction();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies action_search, which runs the same search as the keyboard's
		// Search action.
		getMenuInflater().inflate(R.menu.menu_green_common, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){
			case R.id.action_search: performSearchAction(); return true;
			// The toolbar's back arrow closes the screen.
			case android.R.id.home: finish(); return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The list is emptied first, so loadMoreData(0) fetches the first page and the results replace
	 * the old ones. A page still on its way belongs to the old query and is cancelled. Until the
	 * first page has arrived there is no list to search.
	 */
	public void performSearchAction() {
		if (mAdapter == null) {
			return;
		}
		// Only page requests from loadMoreData carry this tag, so a page for the old query never
		// lands in the new list.
		AppController.getInstance().getRequestQueue().cancelAll(this);
		product_data.clear();
		// Sent after clearing, so the position given is 0.
		mAdapter.notifyItemRemoved(product_data.size());
		loadMoreData(0);
	}

	/**
	 * Shows message for a short time in the middle of the screen, using the custom toast_layout in
	 * place of the plain toast.
	 */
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
