/*
 * Declares a text view that adds nothing to AppCompatTextView: each of its three constructors
 * hands its arguments straight to the matching superclass constructor, so both code and layout
 * inflation can create it.
 */
package com.minenor.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's TextView, used for tab labels and names.
 */
public class LollipopTextView extends AppCompatTextView {

    public LollipopTextView(Context context) {
        super(context);
    }

    public LollipopTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LollipopTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
