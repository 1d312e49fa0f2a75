/*
 * Subclass of the support FragmentTabHost that adds no behaviour. Its two constructors only pass
 * the context and the XML attributes to the parent.
 */
package com.dradetra.app.Widget;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The main screen's bottom tab host.
 */
public class AppFragmentTabHost extends FragmentTabHost {

    public AppFragmentTabHost(Context context) {
        super(context);
    }

    public AppFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
