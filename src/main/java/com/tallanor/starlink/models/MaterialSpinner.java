package com.tallanor.starlink.models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The form spinner used in layouts. It adds no row of its own: the lists handed to it already
 * start with their placeholder row, and selections use the adapter's own indexes.
 */
public class MaterialSpinner extends Spinner {

    public MaterialSpinner(Context context, AttributeSet attrs) {
        // The only constructor, the one layout inflation calls, so creating one in code needs an
        // AttributeSet.
        super(context, attrs);
    }

}
