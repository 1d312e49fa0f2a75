package com.dradetra.app.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The party detail's web view for the party's HTML content.
 */
public class LessWebView extends WebView {

    public LessWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
