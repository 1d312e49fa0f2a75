/*
 * Posts a comment on one diary entry whose id arrives in the launching Intent under the "DiaryID"
 * extra. Submit trims the text and shows the message_input_content alert when it is empty.
 * Otherwise it sends the id and text through a Retrofit call while the inherited progress dialog
 * is shown. A successful reply closes the screen with result code 100, and the back image closes
 * it with result code 1, so the caller can tell the two exits apart.
 */
package com.dradetra.app.Activity;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.AddDiaryCommentParameter;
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

@EActivity(R.layout.activity_add_diary_comment)
public class AddDiaryCommentActivity extends BaseActivity {
    @ViewById(R.id.etContent)
    protected EditText etContent;
    protected ProgressDialog mProcess;
    /**
     * Read once in initViews from the Intent and copied into every comment request sent from this
     * screen.
     */
    protected String mCurrentId;
    @AfterViews
    protected void initViews() {
        initActionBar();
        mCurrentId = getIntent().getStringExtra("DiaryID");
    }

    @Click(R.id.btnSubmit)
    protected void onSubmitClick(){
        String content = etContent.getText().toString().trim();
        // The text was trimmed first, so a comment of only spaces is treated as empty and nothing
        // is sent.
        if (content.length() == 0){
            Crouton.makeText(AddDiaryCommentActivity.this,R.string.message_input_content,Style.ALERT).show();
        }else{
            showProcessDialog("发表中...");
            AddDiaryCommentParameter parameter = new AddDiaryCommentParameter();
            parameter.setDiaryid(mCurrentId);
            parameter.setContent(content);
            CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
            Call<Void> call = client.adddiarycomment(parameter);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Response<Void> response) {
                    // The dialog is dismissed on any reply before the status is checked.
                    hideProcessDialog();
                    if (response.isSuccess()){
                        // Result code 100 is what the launching activity receives in
                        // onActivityResult when the comment was accepted.
                        setResult(100);
                        finish();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    hideProcessDialog();
                    // Reached only when no HTTP reply arrived; the screen stays open with the text
                    // intact.
                    showErrorMessage("抱歉，网络连接失败，请重试");
                }
            });
        }
    }

    protected void initActionBar() {
        // instanceActionBar and the three view fields come from BaseActivity; the views are looked
        // up inside the inflated action bar, not the content layout.
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        if (mActionBarLeftImage != null){
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Result code 1 marks a back exit, distinct from the 100 used after a
                    // successful post.
                    setResult(1);
                    finish();
                }
            });
        }
        if (mTxtActionBarTitle != null){
           mTxtActionBarTitle.setText("");
        }
    }

}
