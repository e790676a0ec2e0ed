package com.tallanor.starlink.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages over a product's images, one SingleSlider per image URL (the main image first, then the
 * gallery). The slides lead nowhere, since the product is already open.
 */
public class SliderFragmentAdapterProduct extends FragmentPagerAdapter {

    private String[] imageUrls;

    public SliderFragmentAdapterProduct(FragmentManager fm, String[] imageUrls) {
        super(fm);
        this.imageUrls = imageUrls;
    }

    @Override
    public Fragment getItem(int position) {
        // Id 0, so the slide has no click listener.
        return new SingleSlider(imageUrls[position], 0);
    }

    @Override
    public int getCount() {
        // An empty array gives no pages.
        return imageUrls.length;
    }

}
