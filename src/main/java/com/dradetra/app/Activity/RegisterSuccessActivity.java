/*
 * Shows the screen reached after registration. Its action bar has no back arrow and no title, and
 * it offers two buttons: one returns to the main screen, the other opens profile editing for the
 * stored user. The annotations generate the layout binding and the click wiring, and initView runs
 * once the views exist.
 */
package com.dradetra.app.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.AppConfig;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.MainActivity_;
import com.dradetra.app.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_register_success)
public class RegisterSuccessActivity extends BaseActivity {
    @AfterViews
    protected void initView() {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        mActionBarLeftImage.setVisibility(View.GONE);
        mTxtActionBarTitle.setText("");
    }

    @Click(R.id.btnSkip)
    protected void btnSkipClick() {
        Intent intent = new Intent(this, MainActivity_.class);
        // If the main screen is already in the task, every activity above it is closed, this one
        // included, so no second copy is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Click(R.id.btnEdit)
    protected void btnEditClick() {
        Intent intent = new Intent(this, EditProfileActivity_.class);
        // The profile editor is keyed by the user id held in the shared AppConfig instance.
        intent.putExtra("UserId", AppConfig.sharedInstance().getUserId());
        startActivity(intent);
    }
}
