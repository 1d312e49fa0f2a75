/*
 * Shows every comment on one post, whose id arrives as the "WbId" extra, in a pull-to-refresh
 * list. initView builds the action bar, shares dataSource with the adapter and starts the first
 * load behind a progress dialog; loadData fetches the whole list, and refreshListView adds it and
 * ends the pull. Both pull directions reload from scratch. The "发布评论" action opens login when
 * nobody is logged in, or else the add-comment screen for a result, and a return with request code
 * 100 reloads the list. Tapping an avatar opens that member's detail page.
 */
package com.dradetra.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.AppConfig;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.WeiboCommentModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * AndroidAnnotations sets this layout, injects the views and then calls initView.
 */
@EActivity(R.layout.activity_weibo_comment)
public class WeiboCommentActivity extends BaseActivity {
    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshListView;

    protected ListView mListView;
    protected WeiboCommentAdapter mAdapter;
    protected List<WeiboCommentModel> dataSource;
    /**
     * Post id read once in initView; sent with every comments request and passed on to the
     * add-comment screen.
     */
    protected String mCurrentId;

    @AfterViews
    protected void initView(){
        initActionBar();

        // Read after the action bar is built, but the right action reads mCurrentId only when
        // tapped, by which time it is set.
        mCurrentId = getIntent().getStringExtra("WbId");

        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setDivider(null);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down clears the rows before the new list arrives.
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The comments come in one list, so a pull-up reloads them all.
                loadData(true);
            }
        });

        // The same list object goes to the adapter, so it is only cleared and added to.
        dataSource = new ArrayList<>();
        mAdapter = new WeiboCommentAdapter(this, dataSource);
        mListView.setAdapter(mAdapter);

        // The dialog is shown only here, but both callbacks in loadData hide it, so later pulls
        // call hide as well.
        showProcessDialog("加载数据...");
        // Unlike the pull paths, this first load is called directly rather than through the
        // refresh listener.
        loadData(true);
    }

    @UiThread
    protected void refreshListView(List<WeiboCommentModel> data) {
        // Appends the response; the reset in loadData has already emptied the list, so the rows
        // equal the latest response.
        for(WeiboCommentModel comment : data) {
            dataSource.add(comment);
        }
        mAdapter.notifyDataSetChanged();
        mPullRefreshListView.onRefreshComplete();
    }

    protected void loadData(boolean reset) {
        // The request carries only mCurrentId and answers every comment, so both pulls reset the
        // rows and the response replaces them.
        if (reset) {
            dataSource.clear();
        }
        CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
        // A new client per call; the request carries only the post id, with no paging.
        Call<List<WeiboCommentModel>> call = client.weibocomments(mCurrentId);
        call.enqueue(new Callback<List<WeiboCommentModel>>() {
            @Override
            public void onResponse(Response<List<WeiboCommentModel>> response) {
                // Hidden first in both branches, so the dialog does not outlast the request.
                hideProcessDialog();
                if (response.isSuccess()) {
                    List<WeiboCommentModel> data = response.body();
                    refreshListView(data);
                } else {
                    // On a server error the pull ends and the message parsed from the response is
                    // shown; a list emptied by the reset stays empty.
                    mPullRefreshListView.onRefreshComplete();
                    APIErrorModel error = APIErrorUtil.parseError(response);
                    showErrorMessage(error.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideProcessDialog();
                mPullRefreshListView.onRefreshComplete();
                showErrorMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels all pending and showing Crouton messages once the screen is destroyed.
        Crouton.cancelAllCroutons();
    }

    /**
     * Uses the base class's instanceActionBar and keeps the bar views in fields inherited from
     * BaseActivity.
     */
    protected void initActionBar() {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView)mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView)mActionBarView.findViewById(R.id.txtTitle);
        mTxtActionBarRightTitle = (TextView)mActionBarView.findViewById(R.id.txtRight);

        if (mActionBarLeftImage != null) {
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeiboCommentActivity.this.finish();
                }
            });
        }
        if (mTxtActionBarTitle != null) {
            // The title is left empty; only the back arrow and the right action show.
            mTxtActionBarTitle.setText("");
        }
        if(mTxtActionBarRightTitle != null) {
            mTxtActionBarRightTitle.setText("发布评论");
            mTxtActionBarRightTitle.setVisibility(View.VISIBLE);
            mTxtActionBarRightTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfig config = AppConfig.sharedInstance();
                    // A logged-out user goes to login without a request code, so coming back from
                    // there does not reload.
                    if(!config.isLogin()) {
                        Intent loginIntent = new Intent(WeiboCommentActivity.this, LoginActivity_.class);
                        startActivity(loginIntent);
                    } else {
                        Intent intent = new Intent(WeiboCommentActivity.this, AddWeiboCommentActivity_.class);
                        intent.putExtra("WbId", mCurrentId);
                        // Request code 100 ties the return to the reload in onActivityResult.
                        startActivityForResult(intent, 100);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on request code 100 whatever the result code, so returning from the add screen
        // refetches the list whether or not a comment was posted.
        switch (requestCode) {
            case 100:
                loadData(true);
                break;
            default:
                break;
        }
    }

    public class WeiboCommentAdapter extends BaseAdapter {
        private Context context;
        private List<WeiboCommentModel> dataSource;

        public WeiboCommentAdapter(Context context, List<WeiboCommentModel> dataSource) {
            this.context = context;
            this.dataSource = dataSource;
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; nothing here uses item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem viewHolder;
            if(convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolderItem)convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_weibo_comment_item, parent, false);

                viewHolder = new ViewHolderItem();
                viewHolder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
                viewHolder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
                viewHolder.txtLoveSort = (TextView)convertView.findViewById(R.id.txtLoveSort);
                viewHolder.txtContent = (TextView)convertView.findViewById(R.id.txtContent);
                viewHolder.txtAge = (TextView)convertView.findViewById(R.id.txtAge);
                viewHolder.txtLocation = (TextView)convertView.findViewById(R.id.txtLocation);
            }

            // A position past the end of the list returns the row unfilled.
            if(position < dataSource.size()) {
                final WeiboCommentModel model = dataSource.get(position);
                if(!ValidUtil.isEmpty(model.getAvatar())) {
                    Picasso.with(WeiboCommentActivity.this).load(model.getAvatar()).into(viewHolder.imgProfile);
                } else {
                    // With no avatar URL a placeholder image is shown instead.
                    viewHolder.imgProfile.setImageResource(R.drawable.image_place_party);
                }
                viewHolder.txtUserName.setText(model.getUsername());
                ConvertUtil.SetLoveSort(viewHolder.txtLoveSort, model.getLovesort());
                viewHolder.txtContent.setText(model.getCmcontent());
                // Concatenating with an empty string makes the age text, so setText receives a
                // CharSequence.
                viewHolder.txtAge.setText(""+model.getAge());
                // Province and city are joined by one space.
                viewHolder.txtLocation.setText(model.getProvince() + " " + model.getCity());

                // The listener captures this row's model, so a tap opens the detail page of that
                // comment's author with the same extras the member list sends.
                viewHolder.imgProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WeiboCommentActivity.this, MemberDetailActivity_.class);
                        intent.putExtra("UserId", model.getUserid());
                        intent.putExtra("UserName", model.getUsername());
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Static holder for one comment row's views.
     */
    static class ViewHolderItem {
        ImageView imgProfile;
        TextView txtUserName;
        TextView txtLoveSort;
        TextView txtContent;
        TextView txtAge;
        TextView txtLocation;
    }
}
