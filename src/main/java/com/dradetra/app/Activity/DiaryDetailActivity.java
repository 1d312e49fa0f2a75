/*
 * Shows one diary, identified by the "DiaryID" extra, and links to its author and its comments.
 * initViews shows a progress dialog and calls loadData, which requests the diary asynchronously. A
 * successful response stores it in model, and refreshView then fills the title, avatar, content,
 * date and counters on the UI thread. model is shared by the callback, refreshView and
 * onAuthorClick, and stays null until the first successful load. A failure or HTTP error only
 * closes the dialog, leaving the views as laid out.
 */
package com.dradetra.app.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.DiaryModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_diary_detail)
public class DiaryDetailActivity extends BaseActivity {
    protected ProgressDialog mProcess;
    /**
     * Last loaded diary, set only by a successful response; null before that.
     */
    protected DiaryModel model;
    /**
     * Read once in initViews and reused both for the request and for opening the comments screen.
     */
    protected String mCurrentId;

    @ViewById(R.id.imgProfile)
    protected CircleImageView imgProfile;

    @ViewById(R.id.txtUserName)
    protected TextView txtUserName;

    @ViewById(R.id.txtLoveSort)
    protected TextView txtLoveSort;

    @ViewById(R.id.txtTitle)
    protected TextView txtTitle;

    @ViewById(R.id.txtContent)
    protected TextView txtContent;

    @ViewById(R.id.txtAddDate)
    protected TextView txtAddDate;

    @ViewById(R.id.txtViewCount)
    protected TextView txtViewCount;

    @ViewById(R.id.txtCommentCount)
    protected TextView txtCommentCount;

    @AfterViews
    protected void initViews() {
        initActionBar();

        mCurrentId = getIntent().getStringExtra("DiaryID");
        showProcess("加载数据...");
        loadData();
    }

    @Background
    protected void loadData() {
        CommunityClient service = ServiceGenerator.createService(CommunityClient.class);
        Call<DiaryModel> callAsync = service.diary(mCurrentId);
        callAsync.enqueue(new Callback<DiaryModel>() {
            @Override
            public void onResponse(Response<DiaryModel> response) {
                hideProcess();
                // A non-success response leaves model null, so the author row stays inert and the
                // fields keep their layout text.
                if (response.isSuccess()) {
                    model = response.body();
                    refreshView();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // On failure nothing is retried and no message is shown; only the dialog closes.
                hideProcess();
            }
        });
    }

    @Click(R.id.layoutCommentCount)
    protected void onCommentCountClick() {
        // The comments screen needs only the id, so it opens even before the diary has loaded.
        Intent intent = new Intent(DiaryDetailActivity.this, DiaryCommentActivity_.class);
        intent.putExtra("DiaryID", mCurrentId);
        startActivity(intent);
    }

    @Click(R.id.layoutNick)
    protected void onAuthorClick() {
        // model is set only after a successful load; before that a tap does nothing.
        if (model == null) {
            return;
        }
        Intent intent = new Intent(DiaryDetailActivity.this, MemberDetailActivity_.class);
        intent.putExtra("UserId", model.getUserid());
        intent.putExtra("UserName", model.getUsername());
        startActivity(intent);
    }

    @UiThread
    protected void refreshView() {
        txtTitle.setText(model.getTitle());
        // Without an avatar URL the image view keeps whatever the layout gives it.
        if (!ValidUtil.isEmpty(model.getAvatar())) {
            Picasso.with(this).load(model.getAvatar()).into(imgProfile);
        }

        ConvertUtil.SetLoveSort(txtLoveSort, model.getLovesort());
        txtContent.setText(model.getContent());
        txtUserName.setText(model.getUsername());
        txtAddDate.setText(ConvertUtil.TimeSpanFormat(model.getCreatedatetime()));
        // Counts are appended to "" so setText receives text.
        txtViewCount.setText(model.getHits() + "");
        txtCommentCount.setText(model.getCommentcount() + "");
    }

    @UiThread
    protected void hideProcess() {
        if (mProcess != null) {
            mProcess.dismiss();
        }
    }

    @UiThread
    protected void showProcess(String message) {
        // Not cancelable, so it stays up until a callback runs hideProcess.
        mProcess = ProgressDialog.show(this, "", message, true, false);
    }

    protected void initActionBar() {
        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.action_bar_normal, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(mCustomView, lp);

        ImageView imgLeft = (ImageView) mCustomView.findViewById(R.id.imgLeft);
        if (imgLeft != null) {
            imgLeft.setImageResource(R.drawable.icon_back);
            imgLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back arrow finishes without setting a result.
                    finish();
                }
            });
        }

        TextView mTxtTitle = (TextView) mCustomView.findViewById(R.id.txtTitle);
        if (mTxtTitle != null) {
            mTxtTitle.setText("");
        }
    }
}
