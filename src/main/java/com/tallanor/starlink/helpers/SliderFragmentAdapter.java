/*
 * Pager adapter that builds a SingleSlider page for each DealData, passing that deal's thumbnail
 * and id. The page count starts at the list's size and can later be set through setCount.
 */
package com.tallanor.starlink.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tallanor.starlink.models.DealData;

import java.util.List;

public class SliderFragmentAdapter extends FragmentPagerAdapter {

    private List<DealData> CONTENT;
    private int mCount;

    public SliderFragmentAdapter(FragmentManager fm, List<DealData> slides) {
        super(fm);
        CONTENT = slides;
        // The count is read once here, so later changes to slides do not change the page count
        // unless setCount is called.
        mCount = slides.size();
    }

    @Override
    public Fragment getItem(int position) {

        String imageUrl = CONTENT.get(position).getThumbnail();
        int id = CONTENT.get(position).getId();

        return new SingleSlider(imageUrl, id);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "title" + position;
    }

    public void setCount(int count) {
        // Counts outside 1 to 10 are ignored; notifyDataSetChanged makes the pager read getCount
        // again.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }
}
