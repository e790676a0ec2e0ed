/*
 * Shows a search screen with a query field in the toolbar and a list of past searches kept through
 * SharedPreferenceSearch. A non-empty query, sent with the keyboard's search action or the toolbar
 * search item, is added to that history and opens Products with the text in the "search_string"
 * extra. Tapping a history entry runs that search again and stores it as a new entry in place of
 * the old one. updateList reloads the history and rebuilds the list after each change.
 */
package com.tallanor.starlink;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallanor.starlink.adapters.SearchDataAdpater;
import com.tallanor.starlink.helpers.SharedPreferenceSearch;
import com.tallanor.starlink.models.SearchData;

import java.util.List;

public class SearchActivity extends AppCompatActivity {
    private Activity activity;
    private EditText toolbarSearchView;
    private ImageView searchClearButton;

    private ListView searchList;
    /**
     * The latest copy of the stored history, read again on every updateList call.
     */
    private List<SearchData> searches;
    private SearchDataAdpater searchListAdapter;

    private SharedPreferenceSearch sharedPreference;
    private SharedPreferences myPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_arrow_white);

        TextView toolbar_title = (TextView) findViewById(R.id.main_toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.search_heading));

        toolbarSearchView = (EditText) findViewById(R.id.search_view);
        searchClearButton = (ImageView) findViewById(R.id.search_clear);

        // The history is read and written through this helper, which takes the activity as its
        // context on each call.
        sharedPreference = new SharedPreferenceSearch();

        myPreferences = getSharedPreferences("ApiPreferences", MODE_PRIVATE);

        searchList = (ListView) findViewById(R.id.list_search);

        toolbarSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The clear button is visible only while the field holds text.
            @Override
            public void afterTextChanged(Editable s) {
                if (toolbarSearchView.getText().toString().equals("")) {
                    searchClearButton.setVisibility(View.GONE);
                } else {
                    searchClearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        toolbarSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is handled; any other action returns false and
                // gets the default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!toolbarSearchView.getText().toString().equals("")) {
                        // The cast keeps only the low 32 bits of the millisecond clock, so the id
                        // can be negative.
                        int unique_id = (int) System.currentTimeMillis();
                        String value = toolbarSearchView.getText().toString();

                        Intent intent = new Intent(getApplicationContext(), Products.class);
                        intent.putExtra("search_string", value);

                        // The history is saved and the list reloaded before Products starts, so
                        // the new query is already listed on return.
                        sharedPreference.addToSearch(SearchActivity.this, new SearchData(unique_id, value));
                        updateList();

                        // The text is cleared only after it has been copied into value and the
                        // intent.
                        toolbarSearchView.setText("");
                        startActivity(intent);
                        handled = true;
                    }
                }
                // Returns false for an empty query as well, so nothing is recorded or started.
                return handled;
            }
        });

        // Empties the field and hides the button at the same time.
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarSearchView.setText("");
                searchClearButton.setVisibility(View.GONE);
            }
        });

        updateList();
    }

    /**
     * Rebuilds the adapter and click listener from the stored history; when getSearchData returns
     * null, the list keeps its previous adapter.
     */
    private void updateList() {
        searches = sharedPreference.getSearchData(this);
        if (searches != null) {
            searchListAdapter = new SearchDataAdpater(this, searches);
            searchList.setAdapter(searchListAdapter);

            searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Looked up through the adapter, so the position matches the list that was
                    // shown when the tap happened.
                    final SearchData search_data = searchListAdapter
                            .getItem(position);

                    Intent intent = new Intent(getApplicationContext(), Products.class);
                    intent.putExtra("search_string", search_data.getName());

                    // The entry is saved again with a new id, and then the old one is removed, so
                    // the search keeps one stored copy under a fresh id.
                    int unique_id = (int) System.currentTimeMillis();
                    sharedPreference.addToSearch(SearchActivity.this, new SearchData(unique_id, search_data.getName()));

                    sharedPreference.removeFromSearch(SearchActivity.this, search_data);
                    updateList();

                    startActivity(intent);
                }
            });
            searchListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returning true makes the inflated menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_green_common, menu);
        return true;
    }

    /**
     * Returns true for the two handled items; all other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            // Follows the same steps as the keyboard search action, except that an empty field
            // shows a toast instead of doing nothing.
            case R.id.action_search:
                if (!toolbarSearchView.getText().toString().equals("")) {

                    int unique_id = (int) System.currentTimeMillis();
                    String value = toolbarSearchView.getText().toString();

                    Intent intent = new Intent(getApplicationContext(), Products.class);
                    intent.putExtra("search_string", value);

                    sharedPreference.addToSearch(SearchActivity.this, new SearchData(unique_id, value));
                    updateList();

                    toolbarSearchView.setText("");
                    startActivity(intent);
                } else {
                    showToast(getResources().getString(R.string.search_error));
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shows msg centred, for a short time, using the app's own toast layout, the same as on the
     * sign-up screen.
     */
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
