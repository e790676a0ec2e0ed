/*
 * Runs the app's main screen: it sets up the toolbar and navigation drawer, shows the home
 * fragment, and sends drawer picks either to a fragment swap or to a new activity. The toolbar
 * menu opens the cart or a user popup whose rows depend on login state, and its logout row posts
 * to the server and on success clears the session and restarts this activity. updateCartBadge, run
 * on create and on restart, fetches the cart count; its listeners set the static cartCount and
 * clear the refreshing flag, then invalidateOptionsMenu makes onPrepareOptionsMenu redraw the
 * badge. Both server calls send the API key, the stored token and a Basic auth header, and save
 * any token the server returns under "ApiToken".
 */
package com.tallanor.starlink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.tallanor.starlink.adapters.ListPopupWindowAdapter;
import com.tallanor.starlink.app.AppConfig;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.app.CustomRequest;
import com.tallanor.starlink.helpers.DatabaseHandler;
import com.tallanor.starlink.helpers.SessionManager;
import com.tallanor.starlink.helpers.Utils;
import com.tallanor.starlink.models.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the drawer listener lets drawer taps reach displayView through
 * onDrawerItemSelected, once onCreate has passed this activity to setDrawerListener.
 */
public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener{
    /**
     * Shared by displayView and the guest popup; each use overwrites it with a new Intent before
     * starting the activity.
     */
    Intent intent;
    private static String TAG = MainActivity.class.getSimpleName();
    private Context context =this;
    private Toolbar mToolbar = null;
    private FragmentDrawer drawerFragment;
    /**
     * Static and assigned in onCreate, so it holds the fragment manager of the most recently
     * created instance.
     */
    static FragmentManager fm;
    private SharedPreferences myPreferences=null;
    /**
     * Rebuilt on each updateCartBadge call, so a token saved by an earlier response is picked up
     * by the next request.
     */
    private Map<String, String> params;
    /**
     * Only the logout branch of the user popup creates this dialog, so showDialog and hideDialog
     * need that branch to have run first.
     */
    private ProgressDialog pDialog;
    protected Handler handler;
    /**
     * Overwritten by both response handlers; the logout handler replaces it with the nested
     * "error" object when there is one.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    /**
     * True until a cart-count request answers or fails; while true, onPrepareOptionsMenu puts a
     * progress view on the cart item instead of its icon.
     */
    private boolean refreshing = true;
    /**
     * Public and static, so the count outlives this instance; it becomes 0 when the cart-count
     * request fails.
     */
    public static int cartCount = 0;

    private DatabaseHandler db;
    //Declare a session manager for keeping the session of the user Logged in
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised here so that LoginManager.logOut in the logout flow runs against
        // an initialised SDK.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        setContentView(R.layout.activity_main);

        // toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Init
        fm = getSupportFragmentManager();
        // The "ApiToken" entry in this file is sent with each request and
        // replaced whenever a response carries a new token.
        myPreferences = this.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE);
        // Session
        session = new SessionManager(getApplicationContext());
        //Fragment
        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // setUp needs the drawer fragment found by id and the DrawerLayout from the layout just
        // set, so it must follow setContentView.
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        drawerFragment.setDrawerListener(this);

        // Starts the cart-count request at once; refreshing is still true, so the badge shows a
        // spinner until the response arrives.
        updateCartBadge();

        // -1 is not a drawer row; it selects the home case, which puts HomeFragment into
        // container_body at startup.
        displayView(-1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the cart and user items; only other ids fall through to the superclass
        // result.
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.action_cart) {
            Intent intent = new Intent(getApplicationContext(), CartActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_user) {
            // Uses the toolbar view of the user item as the popup anchor, so the list opens under
            // that icon.
            View menuItemView = findViewById(R.id.action_user);
            onListPopUp(menuItemView);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    /**
     * Only -1 builds a fragment and changes the title; 0 to 4 start activities with their own
     * extras, and any other position does nothing. For example, position 2 opens Products with
     * category_id "3" and manufacturer_id "", while position 0 opens SubMenu with category_id "1".
     */
    private void displayView(int position) {
        Fragment fragment = null;
        String title = getString(R.string.app_name);
        switch (position) {
            case -1:
                fragment = new HomeFragment();
                title = getString(R.string.title_home);
                break;
            case 0:
                this.intent = new Intent(getApplicationContext(),SubMenu.class);
                this.intent.putExtra("actionbar_title", getResources().getString(R.string.home_text_mobile));
                this.intent.putExtra("category_id", "1");
                startActivity(this.intent);
                break;
            case 1:
                this.intent = new Intent(getApplicationContext(),SubMenu.class);
                this.intent.putExtra("actionbar_title", getResources().getString(R.string.home_text_tablets));
                this.intent.putExtra("category_id", "2");
                startActivity(this.intent);
                break;
            case 2:
                this.intent = new Intent(getApplicationContext(),Products.class);
                this.intent.putExtra("actionbar_title", getResources().getString(R.string.home_text_accessories));
                this.intent.putExtra("category_id", "3");
                // Passed as an empty string rather than left out of the extras.
                this.intent.putExtra("manufacturer_id", "");
                startActivity(this.intent);
                break;
            case 3:
                this.intent = new Intent(getApplicationContext(),PayTV.class);
                startActivity(this.intent);
                break;
            case 4:
                this.intent = new Intent(getApplicationContext(),Location.class);
                startActivity(this.intent);
                break;
            default:
                break;
        }

        // Non-null only for the -1 case, so picks that start activities leave the current fragment
        // and title as they are.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace drops whatever fragment is in container_body, and with no back stack entry
            // Back does not return to it.
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();

            // set the toolbar title
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Builds a modal popup anchored to the given view: three rows when logged in (account,
     * wishlist, logout), one login row otherwise, each with its own click listener.
     */
    public void onListPopUp(View anchor) {
        if(session.isLoggedIn()){
            ArrayList<Person> personItem=new ArrayList<>();
            // SQLite database handler
            db = new DatabaseHandler(getApplicationContext());
            // Row order must match the switch positions in the listener below: 0 account, 1
            // wishlist, 2 logout.
            personItem.add(new Person(R.drawable.ic_user, getResources().getString(R.string.my_account_heading)));
            personItem.add(new Person(R.drawable.ic_wish, getResources().getString(R.string.wishlist_heading)));
            personItem.add(new Person(R.drawable.ic_logout, getResources().getString(R.string.logout_heading)));
            ListPopupWindowAdapter mListPopUpAdapter = new ListPopupWindowAdapter(this, personItem);
            final ListPopupWindow pop = new ListPopupWindow(this);
            pop.setAdapter(mListPopUpAdapter);
            pop.setAnchorView(anchor);
            pop.setModal(true);
            // The dimension comes back as a float in pixels; the int cast truncates it.
            pop.setContentWidth((int) getResources().getDimension(R.dimen.pop_up_width));
            pop.setHeight(ListPopupWindow.WRAP_CONTENT);
            pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The popup closes before any action, so it is gone even when the login check
                    // below fails.
                    pop.dismiss();
                    switch (position) {
                        case 0:
                            // Login is checked again at click time rather than only when the popup
                            // was built.
                            if(session.isLoggedIn()) {
                                Intent account = new Intent(context, MyAccount.class);
                                startActivity(account);
                            }
                            break;
                        case 1:
                            if(session.isLoggedIn()) {
                                Intent wishlist = new Intent(context, Wishlist.class);
                                startActivity(wishlist);
                            }
                            break;
                        case 2:
                            if(session.isLoggedIn()) { // Check if user is already logged in or not
                                // Made non-cancelable so it stays up until a listener calls
                                // hideDialog, on success or on network error.
                                pDialog = new ProgressDialog(context);
                                pDialog.setMessage(getResources().getString(R.string.please_wait_text));
                                pDialog.setCancelable(false);
                                showDialog();
                                // Post params
                                Map<String, String> params = new HashMap<>();
                                params.put("key", AppConfig.API_KEY);
                                // The token is added only when one is stored; otherwise only the
                                // key is sent.
                                if (myPreferences.getString("ApiToken", null) != null) {
                                    params.put("token", myPreferences.getString("ApiToken", null));
                                }
                                // Passing true fully expires the cached entry for the logout URL,
                                // so Volley cannot answer from its cache.
                                AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL + AppConfig.LOGOUT_URL, true);
                                CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, AppConfig.BASE_URL + AppConfig.LOGOUT_URL, params, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // hide the progress dialog
                                        hideDialog();
                                        // Extracting json
                                        try {
                                            // Parses the response's string form into a new object
                                            // held in the shared jsonObject field.
                                            jsonObject = new JSONObject(response.toString());

                                            // Shown when the error object has neither "key" nor
                                            // "token" or cannot be read.
                                            String msg = getResources().getString(R.string.error_text);

                                            // An "error" member means the logout failed; its "key"
                                            // text wins over "token", so {"error":{"token":"x"}}
                                            // shows "x". The session is left unchanged and only an
                                            // alert is shown.
                                            if(jsonObject.has("error")) {
                                                try {
                                                    jsonObject = jsonObject.getJSONObject("error");
                                                    if(jsonObject.has("key")){
                                                        msg = jsonObject.getString("key");
                                                    }else{
                                                        if(jsonObject.has("token")) {
                                                            msg = jsonObject.getString("token");
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // catch exception
                                                }
                                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                                // Setting Dialog Title
                                                alertDialog.setTitle(getResources().getString(R.string.starlink_text));
                                                // Setting Dialog Message
                                                alertDialog.setMessage(msg);
                                                // Setting Icon to Dialog
                                                alertDialog.setIcon(R.drawable.ic_icon);
                                                // Showing Alert Message
                                                alertDialog.show();
                                            } else {
                                                // Success path: save any new token, end the app and
                                                // Facebook sessions, then return to a fresh home
                                                // screen.
                                                if(jsonObject.has("token")) {
                                                    SharedPreferences.Editor editor = myPreferences.edit();
                                                    editor.putString("ApiToken", jsonObject.getString("token"));
                                                    editor.commit();
                                                }
                                                //Update the user session
                                                session.logoutUser(context);
                                                //Update the user session
                                                session.setLogin(false);
                                                LoginManager.getInstance().logOut();

                                                //When logout go to Home
                                                Intent home = new Intent(context, MainActivity.class);
                                                // MainActivity is already in the task, so CLEAR_TOP
                                                // removes activities above it and, without
                                                // SINGLE_TOP, recreates it so onCreate builds the
                                                // logged-out state.
                                                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(home);
                                            }
                                        } catch (Exception e) {
                                            // catch exception
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // hide the progress dialog
                                        hideDialog();
                                        // Reached on network or HTTP failure; server-reported
                                        // errors arrive in onResponse as JSON instead.
                                        showToast(getResources().getString(R.string.connection_error));
                                    }
                                }) {

                                    /**
                                     * Adds the basic auth header
                                     * */
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        // Volley calls this for each attempt, so retries carry the
                                        // same Basic header.
                                        return createBasicAuthHeader();
                                    }

                                    HashMap<String, String> createBasicAuthHeader() {
                                        HashMap<String, String> headerMap = new HashMap<>();
                                        String credentials = AppConfig.API_CREDENTIALS;
                                        // NO_WRAP keeps the encoded value on one line; the default
                                        // flags add line breaks that would corrupt the header
                                        // value.
                                        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                                        headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                                        return headerMap;
                                    }
                                };

                                // Adding request to request queue
                                RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
                                int socketTimeout = AppConfig.TIMEOUT;
                                // Timeout per attempt comes from AppConfig; retry count and
                                // backoff use Volley's defaults.
                                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                                jsonObjReq.setRetryPolicy(policy);
                                requestQueue.add(jsonObjReq);
                            }
                            break;
                    }
                }
            });
            pop.show();
        } else {
            // Guest popup: a single login row at position 0.
            ArrayList<Person> personItem=new ArrayList<>();
            personItem.add(new Person(R.drawable.ic_user, getResources().getString(R.string.login_heading)));
            ListPopupWindowAdapter mListPopUpAdapter = new ListPopupWindowAdapter(this, personItem);
            final ListPopupWindow pop = new ListPopupWindow(this);
            pop.setAdapter(mListPopUpAdapter);
            pop.setAnchorView(anchor);
            pop.setModal(true);
            pop.setContentWidth((int) getResources().getDimension(R.dimen.pop_up_width));
            pop.setHeight(ListPopupWindow.WRAP_CONTENT);
            pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pop.dismiss();
                    switch (position) {
                        case 0:
                            // Reuses the activity's shared intent field.
                            intent = new Intent(getApplicationContext(),Login.class);
                            startActivity(intent);
                            break;
                    }
                }
            });
            pop.show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is inflated on every prepare pass, so each invalidateOptionsMenu rebuilds the
        // items before the badge is drawn.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        final MenuItem item = menu.findItem(R.id.action_cart);
        // The cart icon must be a LayerDrawable; any other drawable makes this cast throw.
        LayerDrawable icon = (LayerDrawable) item.getIcon();

        if (item != null) {
            // While refreshing is true the cart item shows the progress layout; once cleared, the
            // icon returns with its badge.
            if (refreshing)
                item.setActionView(R.layout.actionbar_indeterminate_progress);
            else
                item.setActionView(null);
        }

        // Draws the static cartCount on the icon layers, e.g. 3 after a response of
        // {"cart_count":"3"}.
        Utils.setBadgeCount(this, icon, cartCount);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Posts id "1", the key and any stored token, and returns before the response. On success the
     * listener saves cart_count and any new token; on failure it sets the count to 0. Both paths
     * clear refreshing and invalidate the menu so the badge is redrawn.
     */
    public final void updateCartBadge() {
        // Post params
        params = new HashMap<>();
        params.put("id", "1");
        params.put("key", AppConfig.API_KEY);
        if(myPreferences.getString("ApiToken", null)!=null){
            params.put("token", myPreferences.getString("ApiToken", null));
        }
        AppController.getInstance().getRequestQueue().getCache().invalidate(AppConfig.BASE_URL+AppConfig.GET_CART_COUNT_URL, true);
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST,AppConfig.BASE_URL+AppConfig.GET_CART_COUNT_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared first, so the spinner goes away even if parsing below throws.
                        refreshing =false;
                        try {
                            jsonObject = new JSONObject(response.toString());
                            if(jsonObject.has("cart_count")) {
                                // The count arrives as a string; a non-numeric value throws and is
                                // caught, keeping the previous cartCount.
                                cartCount = Integer.parseInt(jsonObject.getString("cart_count"));
                            }
                            // Keeps the token rotating: the next request reads this value from
                            // preferences.
                            if(jsonObject.has("token")) {
                                SharedPreferences.Editor editor = myPreferences.edit();
                                editor.putString("ApiToken", jsonObject.getString("token"));
                                editor.commit();
                            }
                        } catch (Exception e) {
                            // catch exception
                        }

                        // Outside the try, so the menu is redrawn whatever happened while parsing.
                        invalidateOptionsMenu();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshing =false;
                // A failed request shows an empty badge rather than a stale count.
                cartCount = 0;
                invalidateOptionsMenu();
            }
        }) {

            /**
             * Adds the basic auth header
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader();
            }

            HashMap<String, String> createBasicAuthHeader() {
                HashMap<String, String> headerMap = new HashMap<>();
                String credentials = AppConfig.API_CREDENTIALS;
                String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
                return headerMap;
            }
        };

        // Adding request to request queue
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        int socketTimeout = AppConfig.TIMEOUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        requestQueue.add(jsonObjReq);

        // Runs before any response, so the menu redraws with refreshing still true and the spinner
        // appears while the request is pending.
        invalidateOptionsMenu();
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Currently when come back to this page
        // Check for coming from another page and updateCartBadge
        refreshing = true;
        updateCartBadge();
    }

    /**
     * The checks keep show and dismiss from being repeated on a dialog already in that state.
     */
    public void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    public void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Shows the message for a short time, centred on screen, in the custom toast_layout view,
     * writing it into the TextView with id text.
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
