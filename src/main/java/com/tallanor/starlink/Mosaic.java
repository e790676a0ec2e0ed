package com.tallanor.starlink;

import com.tallanor.starlink.app.AppConfig;

/**
 * Static information screen for the Mosaic offer: the BeinSports screen with its own title, text,
 * header image and page.
 */
public class Mosaic extends BeinSports {

    @Override
    protected int headingId() {
        return R.string.mosaic_heading;
    }

    @Override
    protected int textId() {
        return R.string.mosaic;
    }

    @Override
    protected String imageName() {
        return "mosaic.png";
    }

    @Override
    protected String pageUrl() {
        return AppConfig.URL_MOSAIC;
    }
}
