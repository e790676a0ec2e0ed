/*
 * Builds the app's home screen: onCreateView inflates the view, wires its buttons and sends one
 * POST to the home endpoint through Volley, then fills the screen from the JSON reply. A reply
 * with status "201" adds product tiles to the latest, popular and recently viewed strips, loads a
 * banner slider that a Timer advances every five seconds, and may log the user out. A notification
 * count read from SharedPreferenceAlerts drives a badge. The badge is refreshed on creation, on
 * resume and whenever a "notification" broadcast arrives. onDestroy undoes what onCreateView
 * started: it unregisters that receiver and cancels the slider timer if one was created.
 */
package com.tallanor.starlink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.helpers.ActionItem;
import com.tallanor.starlink.helpers.CustomTagObject;
import com.tallanor.starlink.helpers.QuickAction;
import com.tallanor.starlink.helpers.SessionManager;
import com.tallanor.starlink.helpers.SharedPreferenceAlerts;
import com.tallanor.starlink.helpers.SharedPreferenceRecent;
import com.tallanor.starlink.helpers.SliderFragmentAdapter;
import com.tallanor.starlink.models.AlertData;
import com.tallanor.starlink.models.DealData;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment
{

    /**
     * Action ids for the four items of the More pop-up; the item click listener switches on these
     * same values to pick the activity to open.
     */
    private static final int MENU_STARLIFE = 1;
    private static final int MENU_SERVICES = 2;
    private static final int MENU_HRSERVICES = 3;
    private static final int MENU_CONTACTUS = 4;
	private String imgUrl;
	private Context context;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private String[] coverImages;
	protected Handler handler;
	private ArrayList<AlertData> recent_data;
	private TextView alertBadgeCount;
	private SharedPreferenceRecent sharedPreferenceRecent;
	private SharedPreferences myPreferences;
    private SharedPreferenceAlerts myPreferencesAlert;

	private LinearLayout latest_arrivals, best_products, recently_viewed;
	private TextView LatTitle, tvLatest;
	/**
	 * Slides for the banner pager, filled from the "banners" array or with one fallback banner; a
	 * new list is created in each onCreateView.
	 */
	private List<DealData> cover_image_data;
	private JSONArray jsonArray;
	private JSONObject jsonObject;
	private RelativeLayout progressBarLoading;
	private LinearLayout ll_RecentlyViewdContainer;
	private CirclePageIndicator indicator;
	private SliderFragmentAdapter mAdapter;
	/**
	 * Created only once a successful reply builds the slider, so it stays null after an error or a
	 * non-201 status; onDestroy checks for that.
	 */
	private Timer swipeTimer;
	private LinearLayout btnCompare, btnAccessories, btnDeals, btnPaytv, btnTablets, btnMobile, btnFooterSettings, btnFooterLocation, btnFooterMore, btnFooterHome;
	private ImageView btnFloatSearch;
	private SessionManager session;

	/**
	 * Form fields posted to the home endpoint; built in onCreateView before the request is queued.
	 */
	private Map<String, String> params;
	/**
	 * Unread notification count last read from SharedPreferenceAlerts; onCreateView, onResume and
	 * the broadcast receiver each rewrite it before updating the badge.
	 */
	int alertCount = 0;
	/**
	 * Index of the next slide for the auto-advance runnable; it is a field so its value carries
	 * over from one timer tick to the next.
	 */
	int position = 0;
	private PopupMenu popupMenu;

	/**
	 * Empty public constructor; the framework recreates fragments through it.
	 */
	public HomeFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_home_fragment,
				container, false);
		
		// The hosting activity is kept as the context for receiver registration, preferences,
		// intents and the toast, and onDestroy uses it again to unregister.
		context = getActivity();
		
		mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Indicator dots use radius 5, white unselected pages and the primary colour for fill and
        // stroke; they are bound to the pager only after banners arrive.
        indicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
        indicator.setRadius(5);
        indicator.setPageColor(context.getResources().getColor(R.color.white));
        indicator.setFillColor(context.getResources().getColor(R.color.colorPrimary));
        indicator.setStrokeColor(context.getResources().getColor(R.color.colorPrimary));
        indicator.setStrokeWidth(0);

		latest_arrivals = (LinearLayout) rootView
				.findViewById(R.id.latest_arrivals);
		cover_image_data = new ArrayList<DealData>();

		// Registered here and unregistered in onDestroy, so the badge follows "notification"
		// broadcasts while the fragment exists.
		context.registerReceiver(broadcastReceiver, new IntentFilter(
				"notification"));

		myPreferencesAlert = new SharedPreferenceAlerts();

		sharedPreferenceRecent = new SharedPreferenceRecent();

		recent_data = new ArrayList<>();

		alertCount = myPreferencesAlert.countNotifications(context);

		progressBarLoading = (RelativeLayout) rootView
				.findViewById(R.id.progressBarLoading);
		best_products = (LinearLayout) rootView
				.findViewById(R.id.best_products);

		ll_RecentlyViewdContainer = (LinearLayout) rootView
				.findViewById(R.id.ll_RecentlyViewdContainer);

		recently_viewed = (LinearLayout) rootView
				.findViewById(R.id.recently_viewed);

		alertBadgeCount = (TextView) rootView
				.findViewById(R.id.alertBadgeCount);

		myPreferences = getActivity().getSharedPreferences("ApiPreferences",
				Context.MODE_PRIVATE);
		session = new SessionManager(context);

		// Badge rule: zero hides it, counts above nine collapse to "9+", and anything else shows
		// the number. For example, 0 hides it, 4 shows "4" and 12 shows "9+". onResume and the
		// receiver repeat this rule, so change all three together.
		if (alertCount == 0)
		{
			alertBadgeCount.setVisibility(View.GONE);
		} else if (alertCount > 9)
		{

			alertBadgeCount.setVisibility(View.VISIBLE);
			alertBadgeCount.setText("9+");
		} else
		{
			alertBadgeCount.setVisibility(View.VISIBLE);
			alertBadgeCount.setText("" + alertCount);
		}

            // id is always "1" and key comes from AppConfig; the token is added only when a value
            // is stored under "ApiToken" in the ApiPreferences file.
            params =new HashMap<>();
            params.put("id","1");
            params.put("key",  AppConfig.API_KEY);
			if (myPreferences.getString("ApiToken",null) != null)
			{
				params.put("token", myPreferences.getString("ApiToken",null));
			}

			sharedPreferenceRecent.countRecent(context);
			// The ids of the recently viewed items stored on the device are joined into the
			// dataIds field.
			recent_data = sharedPreferenceRecent.getRecentData(getActivity());
			if(recent_data!=null) {
				String data = "";
				// The list is reversed in place before joining, and every id gets a trailing
				// comma: stored ids 5 then 7 become "7,5,".
				Collections.reverse(recent_data);
				for (AlertData s_data : recent_data) {
					data += s_data.getId() + ",";
				}
				// A null or empty list leaves data as "", so dataIds is left out instead of sent
				// blank.
				if (!data.trim().isEmpty()) {
					params.put("dataIds", data);
				}
			}

        try
        {
            // Marks any cache entry keyed by the home URL as fully expired rather than just stale;
            // an exception here is swallowed and the request is still sent.
            AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.HOME_URL, true);
        }catch (Exception e){}
		// POSTs params with a Basic auth header; Volley calls one of the two listeners later on
		// the main thread, after onCreateView has wired the buttons below and returned the view.
		CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, AppConfig.BASE_URL+AppConfig.HOME_URL, params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The loading overlay is hidden first, whatever the reply contains.
				progressBarLoading.setVisibility(View.GONE);
				try {
					jsonObject = new JSONObject(response.toString());
					// Only status "201" fills the screen, and getString turns a numeric 201 into
					// "201" as well. Any other status adds nothing, starts no slider and skips the
					// login check.
					if(jsonObject.getString("status").equals("201")) {
						JSONObject home = jsonObject.getJSONObject("home");

						// latest_products and popular_products are read without a has check, so a
						// missing key throws and ends parsing there; recent_products and banners
						// are checked first.
						jsonArray = home.getJSONArray("latest_products");

						if (jsonArray.length() > 0)
						{
							latest_arrivals.setVisibility(View.VISIBLE);
							for (int i = 0; i < jsonArray.length(); i++)
							{
								JSONObject jObj = jsonArray.getJSONObject(i);
								// Spaces in the thumbnail URL are encoded before insertScroll
								// builds the tile, e.g. "big tv.jpg" becomes "big%20tv.jpg".
								latest_arrivals.addView(insertScroll(
										jObj.getString("thumb").replaceAll(" ", "%20"),
										jObj.getString("name"),
										jObj.getString("price"), jObj
												.getString("product_id")));
							}

							// To add view all button at the end of this
							// horizontal scroll view
							LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// A "view all" tile is appended after the product tiles only when the
							// strip has products; this one opens Products with no extras.
							View viewAllTile = vi.inflate(
									R.layout.z_single_scroll_all, null);
							LinearLayout BtnViewAll = (LinearLayout) viewAllTile
									.findViewById(R.id.BtnViewAll);

							BtnViewAll
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													context,
													Products.class);
											startActivity(intent);

										}
									});
							// Added with wrap-content width and match-parent height so the tile
							// takes the full height of the strip.
							latest_arrivals.addView(viewAllTile,
									new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.MATCH_PARENT));
						}

						jsonArray = home.getJSONArray("popular_products");

						if (jsonArray.length() > 0)
						{
							best_products.setVisibility(View.VISIBLE);
							for (int i = 0; i < jsonArray.length(); i++)
							{
								JSONObject jObj = jsonArray.getJSONObject(i);
								best_products.addView(insertScroll(
										jObj.getString("thumb").replaceAll(" ", "%20"),
										jObj.getString("name"),
										jObj.getString("price"),
										jObj.getString("product_id")));
							}

							// To add view all button at the end of this
							// horizontal scroll view
						LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View viewAllTile = vi.inflate(
								R.layout.z_single_scroll_all, null);
						LinearLayout BtnViewAll = (LinearLayout) viewAllTile
								.findViewById(R.id.BtnViewAll);
						BtnViewAll
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(context,
												Products.class);
										// This view all tile differs from the latest arrivals one
										// only by passing selected_sort "3" to Products.
										intent.putExtra("selected_sort", "3");
										startActivity(intent);

									}
								});
						best_products.addView(viewAllTile,
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.MATCH_PARENT));

					}

					/*
					 * Showing recently viewed products
					 */
					ll_RecentlyViewdContainer.setVisibility(View.GONE);
					// The recently viewed section was just hidden and is shown again only when the
					// reply has a non-empty recent_products array.
					if(home.has("recent_products"))
					{
						jsonArray = home.getJSONArray("recent_products");
						if (jsonArray.length() > 0)
						{
							ll_RecentlyViewdContainer.setVisibility(View.VISIBLE);
							recently_viewed.setVisibility(View.VISIBLE);

							for (int i = 0; i < jsonArray.length(); i++)
							{
								JSONObject jObj = jsonArray.getJSONObject(i);

								recently_viewed.addView(insertScroll( jObj.getString("thumb").replaceAll(" ", "%20"),
										jObj.getString("name"),
										jObj.getString("price"),
										jObj.getString("product_id")));
							}
						}
					}

					/*
                     * Showing top slider
                     */
					if(home.has("banners"))
					{
						jsonArray = home.getJSONArray("banners");
						if (jsonArray.length() > 0)
						{
							coverImages = new String[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++)
							{
								JSONObject jObj = jsonArray.getJSONObject(i);

								// Each banner becomes a DealData whose id holds the banner's link,
								// and the slider adapter receives it along with the image URL.
								DealData d_data = new DealData();
								d_data.setThumbnail(jObj.getString("image").replaceAll(" ", "%20"));
								d_data.setId(jObj.getString("link"));
								cover_image_data.add(d_data);
							}
						} else
						{
							// A missing or empty banners array falls back to one default banner
							// with an empty link, so a slider built here always has at least one
							// page.
							DealData d_data = new DealData();
							d_data.setThumbnail(AppConfig.BASE_URL + "/banner1.jpg");
							d_data.setId("");
							cover_image_data.add(d_data);
						}
					}else
					{
						DealData d_data = new DealData();
						d_data.setThumbnail(AppConfig.BASE_URL + "/banner1.jpg");
						d_data.setId("");
						cover_image_data.add(d_data);
					}

					// The adapter uses the fragment manager held in MainActivity.fm, not this
					// fragment's child manager.
					mAdapter = new SliderFragmentAdapter(MainActivity.fm, cover_image_data);
					mPager.setAdapter(mAdapter);
					mIndicator = indicator;
                    indicator.setViewPager(mPager);

                    // Number of slides shown, including the fallback banner
                    final int slideCount = cover_image_data.size();
                    final Handler slideHandler = new Handler();
                    final Runnable Update = new Runnable() {
                        public void run() {
                            // The counter wraps before use, so with slideCount = 3 the pager visits 0, 1,
                            // 2, 0, 1, ... and never asks for an item past the last slide.
                            if (position == slideCount) {
                                position = 0;
                            }
                            mPager.setCurrentItem(position++, true);
                        }
                    };
                    // The timer waits 5000 ms before its first tick and then repeats every 5000
                    // ms. Because position starts at 0, the first tick reselects the page already
                    // shown. With three slides, page 1 appears after about 10 s and page 2 after
                    // about 15 s.
                    swipeTimer = new Timer();
                    // The timer thread only posts to slideHandler, so the pager is always moved on the
                    // main thread that created slideHandler here. onDestroy cancels it.
                    swipeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            slideHandler.post(Update);
                        }
                    }, 5000, 5000);



					// A reply that sets login to false clears the stored session, while a missing
					// login key leaves the session alone.
					if(home.has("login") && !home.getBoolean("login"))
					{
                        session.logoutUser(context);
						session.setLogin(false);
					}
					}
				} catch (Exception e) {
				}
		}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP failures hide the overlay and show the connection error toast;
				// nothing is added to the strips and no slider timer starts.
				progressBarLoading.setVisibility(View.GONE);
				showToast(getResources().getString(R.string.connection_error));
			}}){
			@Override
			public Map<String,String> getHeaders() throws AuthFailureError {
				// Every attempt of this request, retries included, carries the same Authorization
				// header built below.
				return createBasicAuthHeader();
			}

			HashMap<String, String> createBasicAuthHeader() {
				HashMap<String, String> headerMap = new HashMap<String, String>();
				String credentials = AppConfig.API_CREDENTIALS;
				// NO_WRAP keeps the Base64 text on one line, as a single header value needs;
				// getBytes uses the platform default charset.
				String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
				headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
				return headerMap;
			}

		};
		// This request goes through AppController's queue, whose cache was invalidated above.
		RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
		// AppConfig.TIMEOUT is read in milliseconds as the initial socket timeout, and retries use
		// Volley's default retry count and backoff multiplier.
		int socketTimeout = AppConfig.TIMEOUT;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonObjReq.setRetryPolicy(policy);


		// Adding request to request queue
		requestQueue.add(jsonObjReq);

		tvLatest = (TextView) rootView.findViewById(R.id.tvLatest);
		// Starts the repeating visibility toggle of the latest arrivals label; see blink.
		blink();

        btnCompare = (LinearLayout) rootView.findViewById(R.id.btnCompare);
        btnCompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Compare.class);
                startActivity(intent);
            }
        });

        btnAccessories = (LinearLayout) rootView.findViewById(R.id.btnAccessories);
        btnAccessories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category buttons open Products with a title from resources, a category_id
                // ("3" here, "2" for tablets, "1" for handsets) and an empty manufacturer_id.
                Intent intent = new Intent(getActivity(), Products.class);
                intent.putExtra("actionbar_title", getResources().getString(R.string.home_text_accessories));
                intent.putExtra("category_id", "3");
                intent.putExtra("manufacturer_id","");
                startActivity(intent);
            }
        });

        btnDeals = (LinearLayout) rootView.findViewById(R.id.btnDeals);
        btnDeals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Deals.class);
                startActivity(intent);

            }
        });

        btnPaytv = (LinearLayout) rootView.findViewById(R.id.btnPaytv);
        btnPaytv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PayTV.class);
                startActivity(intent);
            }
        });

        btnTablets = (LinearLayout) rootView.findViewById(R.id.btnTablets);
        btnTablets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Products.class);
                intent.putExtra("actionbar_title", getResources().getString(R.string.home_text_tablets));
                intent.putExtra("category_id", "2");
                intent.putExtra("manufacturer_id","");
                startActivity(intent);
            }
        });

        btnMobile = (LinearLayout) rootView.findViewById(R.id.btnMobile);
        btnMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Products.class);
                intent.putExtra("actionbar_title", getResources().getString(R.string.home_text_handsets));
                intent.putExtra("category_id", "1");
                intent.putExtra("manufacturer_id","");
                startActivity(intent);
            }
        });

        btnFooterSettings = (LinearLayout) rootView.findViewById(R.id.btnFooterSettings);
        btnFooterSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The footer settings button leads to the Alerts screen, not a settings screen.
                Intent intent = new Intent(getActivity(), Alerts.class);
                startActivity(intent);
            }
        });

        btnFooterLocation = (LinearLayout) rootView.findViewById(R.id.btnFooterLocation);
        btnFooterLocation.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Location.class);
                startActivity(intent);
            }
        });


		btnFloatSearch = (ImageView) rootView.findViewById(R.id.btnFloatSearch);
		btnFloatSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
		});

        // The More pop-up is built once per view. On Lollipop and later, getDrawable receives the
        // context theme because that overload needs API 21; older versions use the one-argument
        // form.
        final QuickAction quickAction = new QuickAction(context, QuickAction.VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            quickAction.addActionItem(new ActionItem(MENU_STARLIFE, getResources().getString(R.string.starlink_life_heading), getResources().getDrawable(R.drawable.ic_more_starlink, context.getTheme())));
            quickAction.addActionItem(new ActionItem(MENU_SERVICES, getResources().getString(R.string.service_heading), getResources().getDrawable(R.drawable.ic_more_services, context.getTheme())));
            quickAction.addActionItem(new ActionItem(MENU_HRSERVICES, getResources().getString(R.string.hr_service_heading), getResources().getDrawable(R.drawable.ic_more_hr, context.getTheme())));
            quickAction.addActionItem(new ActionItem(MENU_CONTACTUS, getResources().getString(R.string.contact_heading), getResources().getDrawable(R.drawable.ic_more_contact, context.getTheme())));
        }else
        {
		 quickAction.addActionItem(new ActionItem(MENU_STARLIFE, getResources().getString(R.string.starlink_life_heading), getResources().getDrawable(R.drawable.ic_more_starlink)));
		 quickAction.addActionItem(new ActionItem(MENU_SERVICES, getResources().getString(R.string.service_heading), getResources().getDrawable(R.drawable.ic_more_services)));
		 quickAction.addActionItem(new ActionItem(MENU_HRSERVICES, getResources().getString(R.string.hr_service_heading), getResources().getDrawable(R.drawable.ic_more_hr)));
		 quickAction.addActionItem(new ActionItem(MENU_CONTACTUS, getResources().getString(R.string.contact_heading), getResources().getDrawable(R.drawable.ic_more_contact)));
        }


        btnFooterHome = (LinearLayout) rootView.findViewById(R.id.btnFooterHome);
		btnFooterMore = (LinearLayout) rootView.findViewById(R.id.btnFooterMore);
		btnFooterMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // While the pop-up is open, More takes the dark background and Home the light one;
                // onItemClick and onDismiss swap them back.
                btnFooterHome.setBackgroundColor(getResources().getColor(R.color.home_icon_bg));
                btnFooterMore.setBackgroundColor(getResources().getColor(R.color.home_icon_bg_dark));
				quickAction.show(v);
			}
		});
		//setup the action item click listener
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@SuppressWarnings("deprecation")
            @Override
			public void onItemClick(QuickAction source, int pos, int actionId)
			{
                btnFooterMore.setBackgroundColor(getResources().getColor(R.color.home_icon_bg));
                btnFooterHome.setBackgroundColor(getResources().getColor(R.color.home_icon_bg_dark));

				// actionId is the id given to each ActionItem above, not its position in the list;
				// an unknown id opens nothing.
				switch (actionId)
                {
					case MENU_STARLIFE:
						Intent starlinkLife = new Intent(context, StarlinkLife.class);
						startActivity(starlinkLife);
						break;
					case MENU_SERVICES:
						Intent services = new Intent(context, Services.class);
						startActivity(services);
						break;
					case MENU_HRSERVICES:
						Intent hrService = new Intent(context, HRService.class);
						startActivity(hrService);
						break;
                    case MENU_CONTACTUS:
                        Intent contactUs = new Intent(context, ContactUs.class);
                        startActivity(contactUs);
                        break;
					default:
						break;
				}
			}
		});

		//setup on dismiss listener,to change the background of more item in footer navigation
		//color is changed at onItemClick
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				btnFooterMore.setBackgroundColor(getResources().getColor(R.color.home_icon_bg));
                btnFooterHome.setBackgroundColor(getResources().getColor(R.color.home_icon_bg_dark));
			}
		});


		return rootView;

	}

	//Latest arrivals of products blinking text view
	private void blink()
	{
		// The handler is bound to the calling thread. blink is first called from onCreateView and
		// later only from the posted runnable, so that is always the main thread, and the label is
		// changed there.
		final Handler handler = new Handler();
		// Each cycle starts a new thread that sleeps 700 ms and then posts one toggle, so the
		// label flips about every 0.7 s: hidden at 0.7 s, shown again at 1.4 s.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				int timeToBlink = 700;
				try
				{
					Thread.sleep(timeToBlink);
				} catch (Exception e) {
				}
				handler.post(new Runnable() {
					@Override
                    public void run()
                    {
						// The loop ends with the fragment's view.
						if (getView() == null) {
							return;
						}
						if (tvLatest.getVisibility() == View.VISIBLE) {
							tvLatest.setVisibility(View.INVISIBLE);
						} else {
							tvLatest.setVisibility(View.VISIBLE);
						}
						// Calling blink again from the posted runnable schedules the next flip;
						// the chain stops only when the view check above returns early.
						blink();
					}
				});
			}
		}).start();
	}

	/* Home screen products listing - (Latest arrivals, Best products) */
	@SuppressLint("InflateParams")
	View insertScroll(String LImgUrl, String Ltitle, String LPrice, String LSlug) {


		// Builds one product tile. The slug and title go into a CustomTagObject tag on the
		// clickable container, and the listener reads them back from the clicked view, so no tile
		// data is captured in the listener itself.
		View retval = null;
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent, so the caller chooses the layout params when it adds the
		// tile to a strip.
		retval = vi.inflate(R.layout.z_single_scroll_item, null);

		NetworkImageView productImage = (NetworkImageView) retval
				.findViewById(R.id.imgLat);
		// LatTitle is a field that every new tile overwrites; this method only uses it to set this
		// tile's title.
		LatTitle = (TextView) retval.findViewById(R.id.tvTitle);
		TextView LatPrice = (TextView) retval.findViewById(R.id.tvPrice);
		LinearLayout lay_container = (LinearLayout) retval.findViewById(R.id.MainLay);
		//Here save slug ID
		CustomTagObject myTag = new CustomTagObject(LSlug , Ltitle);
		lay_container.setTag(myTag);

		lay_container.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CustomTagObject myTag = (CustomTagObject) v.getTag();
				//Here get the slug ID
				String id = myTag.getId();
				String name = myTag.getName();

				// ProductDetaills receives the slug under "slug" and the product name under
				// "title".
				Intent intent = new Intent(v.getContext(),ProductDetaills.class);
				intent.putExtra("slug",id);
				intent.putExtra("title",name);
				startActivity(intent);

			}
		});

		LatTitle.setText(Ltitle);
		LatPrice.setText(LPrice);

		// The shared AppController image loader fetches the thumbnail for the NetworkImageView.
		ImageLoader imageLoader = AppController.getInstance().getImageLoader();
		productImage.setImageUrl(LImgUrl, imageLoader);

		return retval;
	}

	

	@Override
	public void onResume()
	{

		super.onResume();
		// Read again on every resume so that alerts read or added while another screen was in
		// front are reflected; the badge rule matches onCreateView.
		alertCount = myPreferencesAlert.countNotifications(context);
		if (alertCount == 0)
		{
			alertBadgeCount.setVisibility(View.GONE);
		} else if (alertCount > 9)
		{

			alertBadgeCount.setVisibility(View.VISIBLE);
			alertBadgeCount.setText("9+");
		} else
		{
			alertBadgeCount.setVisibility(View.VISIBLE);
			alertBadgeCount.setText("" + alertCount);
		}
	}

	/**
	 * Handles "notification" broadcasts between registration in onCreateView and removal in
	 * onDestroy, and applies the badge rule to the new count.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The count is read with the context passed to onReceive.
			alertCount = myPreferencesAlert.countNotifications(context);
			if (alertCount == 0)
			{
				alertBadgeCount.setVisibility(View.GONE);
			} else if (alertCount > 9)
			{

				alertBadgeCount.setVisibility(View.VISIBLE);
				alertBadgeCount.setText("9+");
			} else
			{
				alertBadgeCount.setVisibility(View.VISIBLE);
				alertBadgeCount.setText("" + alertCount);
			}
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Both cleanups are needed: the receiver is registered on the activity context, and the
		// Timer thread would keep posting slide changes after the fragment is gone.
		super.onDestroy();
		context.unregisterReceiver(broadcastReceiver);
		// swipeTimer is null when no successful reply built the slider.
		if (swipeTimer != null) {
			swipeTimer.cancel();
		}
	}
	/**
	 * Function to show Toast with custom layout
	 * @param message
	 */
	private void showToast(String message) {
		// Shows the message in the custom toast_layout view, centered on screen for the short
		// toast duration.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
}
