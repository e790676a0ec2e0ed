package com.tallanor.starlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Text page of the home screen's More menu: contact details from a string resource, with a link
 * to the FAQ screen.
 */
public class ContactUs extends StarlinkLife {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The FAQ link is hidden in the shared layout; only this screen shows it.
        TextView faqLink = (TextView) findViewById(R.id.tvFaqLink);
        faqLink.setVisibility(View.VISIBLE);
        faqLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ContactUs.this, FAQ.class));
            }
        });
    }

    @Override
    protected int headingId() {
        return R.string.contact_heading;
    }

    @Override
    protected int textId() {
        return R.string.contact_text;
    }
}
