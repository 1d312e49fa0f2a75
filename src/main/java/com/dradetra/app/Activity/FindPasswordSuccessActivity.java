/*
 * Confirmation screen shown after a password reset: it hides the action bar's left image, blanks
 * the title and offers one button that leads back to the main screen.
 */
package com.dradetra.app.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.MainActivity_;
import com.dradetra.app.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_find_password_success)
public class FindPasswordSuccessActivity extends BaseActivity {

    @AfterViews
    protected void initView(){
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        mActionBarLeftImage.setVisibility(View.GONE);
        mTxtActionBarTitle.setText("");
    }

    /**
     * 跳转到主页
     */
    @Click(R.id.btnSkip)
    protected void btnSkipClick(){
        Intent mIntent = new Intent(this,MainActivity_.class);
        // With CLEAR_TOP, if the main activity is already in the task, the activities above it are
        // closed instead of staying behind it. That includes this screen and the reset steps.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
    }
}
