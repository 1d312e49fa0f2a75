/*
 * Shows every comment on one diary, identified by the "DiaryID" extra, in a pull-to-refresh list.
 * initView wires both pull directions and the first load to loadData(true), which empties
 * dataSource and fetches the full list asynchronously. On success, refreshListView appends the
 * response on the UI thread and ends the refresh animation. dataSource is one list shared by the
 * activity and DiaryCommentAdapter, so clearing or appending to it changes what the adapter shows
 * after notifyDataSetChanged. The action bar's right button opens the login screen or the
 * add-comment screen, and any return from the latter reloads the list.
 */
package com.dradetra.app.Activity;

import android.app.ProgressDialog;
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
import com.dradetra.app.Model.DiaryCommentModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_diary_comment)
public class DiaryCommentActivity extends BaseActivity {
    /**
     * Created by showProcess and dismissed by hideProcess; null until showProcess first runs.
     */
    protected ProgressDialog mProcess;
    protected DiaryCommentAdapter mAdapter;
    /**
     * Same list instance the adapter holds, so it is changed in place; assigning a new list here
     * would leave the adapter showing the old one.
     */
    protected List<DiaryCommentModel> dataSource;
    protected ListView mListView;

    protected String mCurrentId;

    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshListView;

    @AfterViews
    protected void initView() {
        initActionBar();

        mCurrentId = getIntent().getStringExtra("DiaryID");

        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setDivider(null);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The request carries only the diary id and answers every comment, so a pull-up
                // reloads them all.
                loadData(true);
            }
        });

        dataSource = new ArrayList<DiaryCommentModel>();
        mAdapter = new DiaryCommentAdapter(this, dataSource);
        mListView.setAdapter(mAdapter);

        // The blocking dialog is shown only for this first load; later pulls rely on the list's
        // own refresh indicator, though their callbacks still call hideProcess.
        showProcess("加载数据...");
        loadData(true);
    }

    @UiThread
    protected void refreshListView(List<DiaryCommentModel> data) {
        // Appends rather than replaces, so the result is correct only because loadData cleared the
        // list first; without that, each reload would add a second copy of the comments.
        for (DiaryCommentModel entity : data) {
            dataSource.add(entity);
        }

        mAdapter.notifyDataSetChanged();
        // Ends the pull animation on the success path; the error paths in loadData call it
        // themselves.
        mPullRefreshListView.onRefreshComplete();
    }

    protected void loadData(final boolean refresh) {
        // Only a refresh empties the list; both pulls ask for one.
        if (refresh) {
            // The clear happens when the request starts, not when it returns, and the adapter is
            // not told until refreshListView runs.
            dataSource.clear();
        }

        CommunityClient service = ServiceGenerator.createService(CommunityClient.class);
        // enqueue returns at once, so this method only starts the call and the callbacks do the rest.
        Call<List<DiaryCommentModel>> callAsync = service.diarycomments(mCurrentId);
        callAsync.enqueue(new Callback<List<DiaryCommentModel>>() {
            @Override
            public void onResponse(Response<List<DiaryCommentModel>> response) {
                hideProcess();
                // On an HTTP error the body is parsed into an APIErrorModel and its message shown,
                // while the list stays empty after the clear.
                if (response.isSuccess()) {
                    List<DiaryCommentModel> result = response.body();
                    refreshListView(result);
                } else {
                    mPullRefreshListView.onRefreshComplete();
                    APIErrorModel error = APIErrorUtil.parseError(response);
                    showMessage(error.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideProcess();
                mPullRefreshListView.onRefreshComplete();
                showMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any alerts still queued so none appear after this activity is gone.
        Crouton.cancelAllCroutons();
    }

    @UiThread
    protected void showProcess(String message) {
        // Indeterminate and not cancelable, so the user waits until a callback runs hideProcess.
        mProcess = ProgressDialog.show(this, "", message, true, false);
    }

    @UiThread
    protected void hideProcess() {
        // The null check covers a call made before any dialog has been shown.
        if (mProcess != null) {
            mProcess.dismiss();
        }
    }

    @UiThread
    protected void showMessage(String message) {
        Crouton.makeText(this, message, Style.ALERT).show();
    }

    protected void initActionBar() {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        mTxtActionBarRightTitle = (TextView) mActionBarView.findViewById(R.id.txtRight);
        if (mActionBarLeftImage != null) {
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (mTxtActionBarTitle != null) {
            mTxtActionBarTitle.setText("");
        }

        if (mTxtActionBarRightTitle != null) {
            mTxtActionBarRightTitle.setText("发布评论");
            mTxtActionBarRightTitle.setVisibility(View.VISIBLE);
            mTxtActionBarRightTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posting a comment requires a logged-in user
                    if (!AppConfig.sharedInstance().isLogin()) {
                        Intent intent = new Intent(DiaryCommentActivity.this, LoginActivity_.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(DiaryCommentActivity.this, AddDiaryCommentActivity_.class);
                        intent.putExtra("DiaryID", mCurrentId);
                        // Request code 100 is the only one onActivityResult acts on; login is
                        // started without a result, so returning from login does not reload.
                        startActivityForResult(intent, 100);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The reload runs for any result code, including when the add screen is left without
        // posting.
        if (requestCode == 100) {
            loadData(true);
        }
    }

    /**
     * Adapter over the activity's dataSource; it keeps the reference it was given, so changes to
     * that list show up after notifyDataSetChanged.
     */
    public class DiaryCommentAdapter extends BaseAdapter {
        private Context context;
        private List<DiaryCommentModel> dataSource;

        public DiaryCommentAdapter(Context context, List<DiaryCommentModel> data) {
            this.context = context;
            this.dataSource = data;
        }

        @Override
        public int getCount() {
            return this.dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return this.dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; every position reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem holder = null;
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_diary_comment_item, parent, false);
                holder = new ViewHolderItem();
                holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
                holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
                holder.txtLoveSort = (TextView) convertView.findViewById(R.id.txtLoveSort);
                holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
                holder.txtAge = (TextView) convertView.findViewById(R.id.txtAge);
                holder.txtLocation = (TextView) convertView.findViewById(R.id.txtLocation);
            } else {
                holder = (ViewHolderItem) convertView.getTag();
            }

            // Checking the position against the list size means a position past the end returns
            // the row unfilled rather than throwing.
            if (position < dataSource.size()) {
                final DiaryCommentModel model = dataSource.get(position);
                // Rows without an avatar URL get the placeholder set explicitly, so the image view
                // is always given an image.
                if (!ValidUtil.isEmpty(model.getAvatar())) {
                    Picasso.with(DiaryCommentActivity.this).load(model.getAvatar()).into(holder.imgProfile);
                } else {
                    holder.imgProfile.setImageResource(R.drawable.image_place_party);
                }

                holder.txtUserName.setText(model.getUsername());
                ConvertUtil.SetLoveSort(holder.txtLoveSort, model.getLovesort());
                holder.txtContent.setText(model.getContent());
                // Appending "" turns the age into text for setText.
                holder.txtAge.setText(model.getAge() + "");
                // Location is province and city joined by a single space.
                holder.txtLocation.setText(model.getProvince() + " " + model.getCity());

                // The listener captures this row's model, so tapping the avatar opens that
                // commenter's profile by user id and name.
                holder.imgProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DiaryCommentActivity.this, MemberDetailActivity_.class);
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
     * Holds one row's views; filled when the row layout is inflated in getView.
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
