/*
 * Lets the user write a diary entry with a title and a body and posts it to the community service.
 * Submitting trims both fields and stops with an alert banner if either is empty. Otherwise it
 * shows a blocking progress dialog and sends both values through an asynchronous Retrofit call. On
 * success the screen closes; otherwise the dialog is dismissed and the banner shows the server's
 * error message or a network-failure text.
 */
package com.dradetra.app.Activity;

import android.app.ProgressDialog;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.AddDiaryParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ValidUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_add_diary)
public class AddDiaryActivity extends BaseActivity {
    @ViewById(R.id.etTitle)
    protected EditText etTitle;
    @ViewById(R.id.etContent)
    protected EditText etContent;
    /**
     * Set by showProcess and read by hideProcess. It stays null until the first submit, which is
     * why hideProcess checks it before dismissing.
     */
    protected ProgressDialog mProcess;


    @AfterViews
    protected void initView() {
        initActionBar();
    }

    @Click(R.id.btnSubmit)
    protected void onSubmitClick(){
        // Trimming makes whitespace-only input count as empty: "   " becomes "" and is rejected by
        // the check below.
        String title = etTitle.getText().toString().trim();
        String content = etContent.getText().toString().trim();
        if (ValidUtil.isEmpty(title) || ValidUtil.isEmpty(content)){
            showMessage("请输入内容");
            return;
        }
        // The dialog opens before the request, and both callbacks dismiss it, so every outcome of
        // the call closes it.
        showProcess("正在发布....");
        AddDiaryParameter parameter = new AddDiaryParameter();
        parameter.setTitle(title);
        parameter.setContent(content);
        CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
        Call<Void> call = client.adddiary(parameter);
        // enqueue returns at once. onResponse handles any HTTP reply, including error statuses,
        // while onFailure handles transport errors where no reply arrived.
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response) {
                hideProcess();
                if (response.isSuccess()){
                    finish();
                }else{
                    // A non-success status has its error body turned into an APIErrorModel, whose
                    // message is shown as-is and leaves the form open for another try.
                    APIErrorModel error = APIErrorUtil.parseError(response);
                    showMessage(error.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideProcess();
                showMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    @UiThread
    protected void showMessage(String msg){
        Crouton.makeText(AddDiaryActivity.this,msg,Style.ALERT).show();
    }

    @UiThread
    protected void hideProcess(){
        if (mProcess != null){
            mProcess.dismiss();
        }
    }
    @UiThread
    protected void showProcess(String msg){
        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it; only
        // hideProcess closes it.
        mProcess = ProgressDialog.show(this,"",msg,true,false);
    }

    /**
     * Replaces the default action bar content with the custom action_bar_normal view, filling the
     * bar and centred.
     */
    protected void initActionBar(){
        View loginActionBar = getLayoutInflater().inflate(R.layout.action_bar_normal,null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,ActionBar.LayoutParams.FILL_PARENT,Gravity.CENTER);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(loginActionBar,params);

        ImageView imgLeft = (ImageView) loginActionBar.findViewById(R.id.imgLeft);
        // The image and title views are each null-checked, so a layout without one of those ids
        // skips that step instead of throwing.
        if (imgLeft != null){
            imgLeft.setImageResource(R.drawable.icon_back);
            imgLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back image simply closes the screen, discarding whatever was typed.
                    finish();
                }
            });
        }
        TextView actionBarTitle = (TextView) loginActionBar.findViewById(R.id.txtTitle);
        if (actionBarTitle != null){
            actionBarTitle.setText("");
        }
    }

}
