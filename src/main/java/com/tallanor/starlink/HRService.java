package com.tallanor.starlink;

/**
 * Text page of the home screen's More menu: HR services, from a string resource.
 */
public class HRService extends StarlinkLife {

    @Override
    protected int headingId() {
        return R.string.hr_service_heading;
    }

    @Override
    protected int textId() {
        return R.string.hr_service_text;
    }
}
