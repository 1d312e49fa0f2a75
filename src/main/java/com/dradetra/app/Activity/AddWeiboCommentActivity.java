/*
 * Lets a user type a comment on a post identified by the "WbId" intent extra and send it to the
 * community service. initViews runs once the views are bound: it sets up the action bar and reads
 * the id. onSubmitClick rejects blank input with an alert; otherwise it shows a progress dialog
 * and posts the id and text asynchronously. The result code tells the starting activity what
 * happened: 100 after a successful post, 1 when the user leaves through the action-bar back arrow.
 */
package com.dradetra.app.Activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.AddWeiboCommentParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_add_weibo_comment)
public class AddWeiboCommentActivity extends BaseActivity {
    /**
     * Post id read from the launching intent and sent with every submitted comment; it is null if
     * the extra was absent.
     */
    protected String mCurrentId;

    @ViewById(R.id.etContent)
    protected EditText etContent;

    @AfterViews
    protected void initViews() {
        initActionBar();
        mCurrentId = getIntent().getStringExtra("WbId");
    }

    @Click(R.id.btnSubmit)
    protected void onSubmitClick() {
        // Trimming first means input made only of spaces counts as empty, e.g. "   " becomes
        // length 0 and triggers the alert instead of a request.
        String content = etContent.getText().toString().trim();
        if (content.length() == 0) {
            Crouton.makeText(this, R.string.message_input_content, Style.ALERT).show();
        } else {
            showProcessDialog("发表中...");
            AddWeiboCommentParameter param = new AddWeiboCommentParameter();
            param.setWbid(mCurrentId);
            param.setContent(content);

            CommunityClient service = ServiceGenerator.createService(CommunityClient.class);
            Call<Void> call = service.addweibocomment(param);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Response<Void> response) {
                    hideProcessDialog();
                    // A non-success HTTP response only hides the dialog: the activity stays open,
                    // no message is shown and no result is set.
                    if (response.isSuccess()) {
                        // 100 tells the caller that a comment was posted
                        setResult(100);
                        finish();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // The screen stays open after a network failure, so the typed text is kept for
                    // another submit.
                    hideProcessDialog();
                    showErrorMessage("抱歉，网络连接失败，请重试");
                }
            });
        }
    }

    protected void initActionBar() {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        if (mActionBarLeftImage != null) {
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Result 1 marks leaving without posting, distinct from the 100 set after a
                    // successful post.
                    setResult(1);
                    finish();
                }
            });
        }

        if (mTxtActionBarTitle != null) {
            mTxtActionBarTitle.setText("");
        }
    }
}
