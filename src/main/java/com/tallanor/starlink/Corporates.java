package com.tallanor.starlink;

import com.tallanor.starlink.app.AppConfig;

/**
 * Static information screen for the Corporates offer: the BeinSports screen with its own title, text,
 * header image and page.
 */
public class Corporates extends BeinSports {

    @Override
    protected int headingId() {
        return R.string.corporates_heading;
    }

    @Override
    protected int textId() {
        return R.string.corporates;
    }

    @Override
    protected String imageName() {
        return "corporates.png";
    }

    @Override
    protected String pageUrl() {
        return AppConfig.URL_CORPORATES;
    }
}
