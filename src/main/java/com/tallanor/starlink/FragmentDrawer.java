package com.tallanor.starlink;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The navigation drawer of MainActivity, declared in activity_main. Its entries come from
 * R.array.nav_drawer_labels in the order MainActivity.displayView expects (0 Mobiles, 1 Tablets,
 * 2 Accessories, 3 Pay TV, 4 Locations). A tap closes the drawer and reports the position.
 */
public class FragmentDrawer extends Fragment {

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View containerView;
    private FragmentDrawerListener drawerListener;

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_drawer, container, false);
        ListView drawerList = (ListView) layout.findViewById(R.id.drawerList);
        String[] titles = getResources().getStringArray(R.array.nav_drawer_labels);
        drawerList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.drawer_list_row, titles));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDrawerLayout != null && containerView != null) {
                    mDrawerLayout.closeDrawer(containerView);
                }
                if (drawerListener != null) {
                    drawerListener.onDrawerItemSelected(view, position);
                }
            }
        });
        return layout;
    }

    /**
     * Called by the activity once its toolbar is the action bar: fragmentId is the id of the
     * drawer's fragment tag, whose view is the drawer panel inside drawerLayout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // The toggle icon is drawn from the drawer state once the layout has run.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }
}
