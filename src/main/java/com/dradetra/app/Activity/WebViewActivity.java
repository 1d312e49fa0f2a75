/*
 * Loads one of two static HTML pages from the server into a WebView, picked by the "Type" extra: 0
 * the terms of use, 1 the about page. initViews chooses the title and URL first, then builds the
 * action bar, which shows that title beside a back arrow that closes the screen.
 */
package com.dradetra.app.Activity;

import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_web_view)
public class WebViewActivity extends BaseActivity {

    @ViewById(R.id.webView)
    protected WebView webView;

    protected String mTitle;
    protected String mUrl;

    @AfterViews
    protected void initViews(){
        // A missing extra gives 0, the terms page; any value other than 0 or 1 leaves mTitle and
        // mUrl null.
        int type = getIntent().getIntExtra("Type", 0);

         /*
        0 使用条款
        1 关于我们
         */
        if (type == 0) {
            mTitle = "使用条款";
            // The URL is the service base URL with the page path appended, e.g. the base followed
            // by "html/agree.html".
            mUrl = ServiceGenerator.getBaseUrl() + "html/agree.html";
        } else if (type == 1) {
            mTitle = "关于我们";
            mUrl = ServiceGenerator.getBaseUrl() + "html/about.html";
        }

        // Must come after the title is chosen, since initActionBar copies mTitle into the bar.
        initActionBar();
        if (webView != null) {
            webView.loadUrl(mUrl);
        }
    }

    protected void initActionBar() {
        View loginActionBar = getLayoutInflater().inflate(R.layout.action_bar_normal, null);
        ActionBar.LayoutParams actionBarParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(loginActionBar, actionBarParams);

        ImageView imgLeft = (ImageView)loginActionBar.findViewById(R.id.imgLeft);
        if (imgLeft != null) {
            imgLeft.setImageResource(R.drawable.icon_back);
            imgLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.this.finish();
                }
            });
        }
        TextView txtTitle = (TextView)loginActionBar.findViewById(R.id.txtTitle);
        if(txtTitle != null) {
            txtTitle.setText(mTitle);
        }
    }
}
