/*
 * Shows one supply post. The id from the "SupplyID" extra is fetched through CommunityClient, the
 * result is stored in model, and refreshView copies its fields into the labels and the avatar. A
 * progress dialog covers the request and is dismissed on every outcome, while errors appear as
 * Crouton alerts. Tapping the author block opens that member's detail once model is set.
 */
package com.dradetra.app.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.SupplyModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_supply_detail)
public class SupplyDetailActivity extends BaseActivity {
    @ViewById(R.id.txtSupplyTitle)
    protected TextView txtTitle;
    @ViewById(R.id.txtUserName)
    protected TextView txtUserName;
    @ViewById(R.id.txtAddDate)
    protected TextView txtAddDate;
    @ViewById(R.id.txtLoveSort)
    protected TextView txtLoveSort;
    @ViewById(R.id.txtViewCount)
    protected TextView txtViewCount;
    @ViewById(R.id.txtContent)
    protected TextView txtContent;
    @ViewById(R.id.txtContract)
    protected TextView txtContract;
    @ViewById(R.id.txtPhone)
    protected TextView txtPhone;
    @ViewById(R.id.txtPrice)
    protected TextView txtPrice;
    @ViewById(R.id.txtQQ)
    protected TextView txtQQ;

    @ViewById(R.id.profile_image)
    protected CircleImageView profile;

    protected ProgressDialog mProcess;
    protected String mCurrentID;
    /**
     * Null until the request succeeds; onAuthorClick checks it before use.
     */
    protected SupplyModel model;

    @AfterViews
    protected void initViews() {
        initActionBar();
        // The id is read as a string and passed to the request as it is; it is null if the extra
        // is missing.
        mCurrentID = getIntent().getStringExtra("SupplyID");
        showProcess("加载数据...");
        txtTitle = (TextView) findViewById(R.id.txtSupplyTitle);
        loadData();
    }

    @Background
    protected void loadData() {
        CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
        Call<SupplyModel> call = client.supply(mCurrentID);
        call.enqueue(new Callback<SupplyModel>() {
            @Override
            public void onResponse(Response<SupplyModel> response) {
                hideProcess();
                if (response.isSuccess()) {
                    model = response.body();
                    refreshView();
                } else {
                    // A non-success status is parsed into an APIErrorModel, and its message is
                    // shown as an alert.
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

    @Click(R.id.layoutInfo)
    protected void onAuthorClick() {
        // Nothing to open until the supply has been loaded
        if (model == null) {
            return;
        }
        Intent intent = new Intent(this, MemberDetailActivity_.class);
        intent.putExtra("UserId", model.getUserid());
        intent.putExtra("UserName", model.getUsername());
        startActivity(intent);
    }

    @UiThread
    protected void showMessage(String msg) {
        Crouton.makeText(this, msg, Style.ALERT).show();
    }

    @UiThread
    protected void refreshView() {
        // Called only after model has been assigned from a successful response.
        txtTitle.setText(model.getTitle());
        // The avatar is loaded only for a non-empty URL; otherwise the image view keeps whatever
        // the layout gives it.
        if (!ValidUtil.isEmpty(model.getAvatar())) {
            Picasso.with(this).load(model.getAvatar()).into(profile);
        }
        ConvertUtil.SetLoveSort(txtLoveSort, model.getLovesort());
        txtContent.setText(model.getContent());
        txtUserName.setText(model.getUsername());
        txtAddDate.setText(ConvertUtil.TimeSpanFormat(model.getCreatedatetime()));
        // Appending "" turns the count into a string, so setText never reads a numeric value as a
        // resource id.
        txtViewCount.setText(model.getHits() + "");
        txtContract.setText(model.getContact());
        txtPhone.setText(model.getMobile());
        txtPrice.setText(model.getMoney());
        txtQQ.setText(model.getQq());
    }

    @UiThread
    protected void hideProcess() {
        // The null check covers a dismiss that comes before showProcess has created the dialog.
        if (mProcess != null) {
            mProcess.dismiss();
        }
    }

    @UiThread
    protected void showProcess(String msg) {
        // The dialog is indeterminate and not cancelable, so the user waits until hideProcess
        // dismisses it.
        mProcess = ProgressDialog.show(this, "", msg, true, false);
    }

    protected void initActionBar() {
        View loginActionBar = getLayoutInflater().inflate(R.layout.action_bar_normal, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Setting only DISPLAY_SHOW_CUSTOM hides the default title and home views and leaves the
        // custom bar filling the whole width.
        actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(loginActionBar, params);

        ImageView imgLeft = (ImageView) loginActionBar.findViewById(R.id.imgLeft);
        if (imgLeft != null) {
            imgLeft.setImageResource(R.drawable.icon_back);
            imgLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back arrow only closes the screen; no result is set.
                    finish();
                }
            });
        }
        TextView txtTitle = (TextView) loginActionBar.findViewById(R.id.txtTitle);
        if (txtTitle != null) {
            txtTitle.setText("");
        }
    }
}
