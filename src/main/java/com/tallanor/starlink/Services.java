package com.tallanor.starlink;

/**
 * Text page of the home screen's More menu: the services offered, from a string resource.
 */
public class Services extends StarlinkLife {

    /**
     * Only the heading and the body text differ; layout, toolbar and back navigation come from
     * StarlinkLife.
     */
    @Override
    protected int headingId() {
        return R.string.service_heading;
    }

    @Override
    protected int textId() {
        return R.string.services_text;
    }
}
