/*
 * Shows one of five member lists for the current AppConfig user, chosen by the "UserType" extra,
 * in a pull-to-refresh list paged 20 at a time. initViews reads the type, builds the action bar
 * and pager, and wires pull-down to loadData(true), which clears the rows and starts at offset 0,
 * and pull-up to loadData(false), which asks for the rows after those already held. loadData picks
 * the endpoint for the type and enqueues it; on success refreshListView appends the rows to
 * dataSource, the one list the adapter also holds, and ends the pull. For types 1 and 3 each row
 * also gets a button that unfollows or unblocks that member and then reloads from the start.
 */
package com.dradetra.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.MemberClient;
import com.dradetra.app.API.Paramter.PagerParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.AppConfig;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.MemberModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_user_list)
public class UserListActivity extends BaseActivity {
    /*
    0 我的粉丝
    1 我的关注
    2 我的来访
    3 黑名单
    4 我的喜赞
     */
    protected int mUserType;

    /**
     * Null until injection; initViews is the first place that may read it.
     */
    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshListView;
    /**
     * The plain ListView inside the pull-to-refresh wrapper; the adapter, divider and item clicks
     * are set on it rather than on the wrapper.
     */
    protected ListView mListView;
    protected UserAdapter mAdapter;

    /**
     * The same list object is handed to UserAdapter, so it must only be cleared or added to, never
     * reassigned, or the adapter would keep showing the old list.
     */
    protected List<MemberModel> dataSource;

    /**
     * Offset and page size sent with every list request; loadData rewrites the offset before each
     * call while the page size stays at 20.
     */
    protected PagerParameter parameter;

    @AfterViews
    protected void initViews(){
        // Read before initActionBar and before any load, since both switch on it; a missing extra
        // gives 0, the first list type.
        mUserType = getIntent().getIntExtra("UserType", 0);
        initActionBar();

        parameter = new PagerParameter();
        parameter.setOffset(0);
        parameter.setPagesize(20);

        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setDivider(null);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down starts over: the rows are cleared and the request asks from offset 0.
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up keeps the rows and asks for the next page, which is appended after them.
                loadData(false);
            }
        });

        // Created before the adapter and before the first load, which clears and fills it.
        dataSource = new ArrayList<>();
        mAdapter = new UserAdapter(this, dataSource);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are shifted by one against dataSource: position 1 reads index 0,
                // position 5 reads index 4.
                MemberModel model = dataSource.get(position - 1);

                // The detail screen receives the member's id and name as extras, the same pair the
                // comment screen sends.
                Intent intent = new Intent(UserListActivity.this, MemberDetailActivity_.class);
                intent.putExtra("UserId", model.getUserid());
                intent.putExtra("UserName", model.getUsername());
                startActivity(intent);
            }
        });

        // Nothing in initViews calls loadData directly; the first load relies on setRefreshing,
        // one second later, reaching onPullDownToRefresh through the listener above.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing();
            }
        }, 1000);
    }

    @UiThread
    protected void refreshListView(List<MemberModel> data) {
        // Appends rather than replaces; a reset has already emptied the list in loadData, so after
        // a pull-down only the new page remains.
        for(MemberModel member : data) {
            dataSource.add(member);
        }
        mAdapter.notifyDataSetChanged();

        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Runs on the UI thread, where the list is emptied. The rows themselves are added in refreshListView.
     */
    protected void loadData(boolean refresh) {
        if (refresh) {
            dataSource.clear();
            // Offset 0 matches the emptied list, so the next response becomes the first page.
            parameter.setOffset(0);
        } else {
            // The offset is the count held plus one: with 20 rows loaded the request asks from
            // offset 21, with 40 from 41.
            parameter.setOffset(dataSource.size() + 1);
        }

        MemberClient client = ServiceGenerator.createService(MemberClient.class);
        AppConfig config = AppConfig.sharedInstance();
        Call<List<MemberModel>> call = null;
        // Each type from 0 to 4 has its own endpoint, in the same order as the titles in
        // initActionBar; all get the same pager and user id.
        switch (mUserType) {
            case 0:
                call = client.getfollower(parameter, config.getUserId());
                break;
            case 1:
                call = client.getfollowing(parameter, config.getUserId());
                break;
            case 2:
                call = client.visitor(parameter, config.getUserId());
                break;
            case 3:
                call = client.getblock(parameter, config.getUserId());
                break;
            case 4:
                call = client.getzans(parameter, config.getUserId());
                break;
        }
        // The request runs asynchronously; loadData returns at once and the callback decides
        // whether rows are added or an error is shown.
        call.enqueue(new Callback<List<MemberModel>>() {
            @Override
            public void onResponse(Response<List<MemberModel>> response) {
                if (response.isSuccess()) {
                    List<MemberModel> data = response.body();
                    // Rows reach the list only through refreshListView, which also ends the pull.
                    refreshListView(data);
                } else {
                    // The pull ends and the server's message is shown, as for a network failure
                    // below.
                    mPullRefreshListView.onRefreshComplete();
                    showErrorMessage(APIErrorUtil.parseError(response).getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure ends the pull and shows a fixed message; rows already cleared
                // by a reset stay empty.
                mPullRefreshListView.onRefreshComplete();
                showErrorMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    /**
     * Replaces the standard action bar with a custom layout: a back arrow that finishes the
     * activity and a title chosen by mUserType, which must already be set.
     */
    protected void initActionBar() {
        View loginActionBar = getLayoutInflater().inflate(R.layout.action_bar_normal, null);
        ActionBar.LayoutParams actionBarParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ActionBar bar = getSupportActionBar();
        // With only DISPLAY_SHOW_CUSTOM set, the bar shows the custom view and hides its default
        // title and home parts.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(loginActionBar, actionBarParams);

        ImageView imgLeft = (ImageView)loginActionBar.findViewById(R.id.imgLeft);
        if (imgLeft != null) {
            imgLeft.setImageResource(R.drawable.icon_back);
            imgLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserListActivity.this.finish();
                }
            });
        }
        TextView actionBarTitle = (TextView)loginActionBar.findViewById(R.id.txtTitle);
        if(actionBarTitle != null) {
            // A type outside 0 to 4 leaves the title as the layout has it.
            switch (mUserType) {
                case 0:
                    actionBarTitle.setText("我的粉丝");
                    break;
                case 1:
                    actionBarTitle.setText("我的关注");
                    break;
                case 2:
                    actionBarTitle.setText("我的来访");
                    break;
                case 3:
                    actionBarTitle.setText("黑名单");
                    break;
                case 4:
                    actionBarTitle.setText("我的喜赞");
                    break;
            }
        }
    }


    /**
     * A non-static inner class, so it can read mUserType and call the activity's dialog, message
     * and loadData methods; it holds the same list as dataSource.
     */
    public class UserAdapter extends BaseAdapter {
        private Context context;
        private List<MemberModel> dataSource;

        public UserAdapter(Context context, List<MemberModel> dataSource) {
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem viewHolder;
            if(convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolderItem)convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Following (1) and block list (3) rows use the layout with an action button; the
                // other types use the plain row.
                if(mUserType == 1 || mUserType == 3) {
                    convertView = inflater.inflate(R.layout.list_member_item_action, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.list_member_item, parent, false);
                }

                viewHolder = new ViewHolderItem();
                viewHolder.profile = (CircleImageView)convertView.findViewById(R.id.profile_image);
                viewHolder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
                viewHolder.txtLoveSort = (TextView)convertView.findViewById(R.id.txtLoveSort);
                viewHolder.txtMonoLog = (TextView)convertView.findViewById(R.id.txtMonoLog);
                viewHolder.txtDetail = (TextView)convertView.findViewById(R.id.txtDetail);
                // btnDelete stays null for other types, and it is only touched under the same type
                // checks below.
                if(mUserType == 1 || mUserType == 3) {
                    viewHolder.btnDelete = (Button)convertView.findViewById(R.id.btnDelete);
                }
            }

            // A position past the end of the list returns the row unfilled.
            if(position < dataSource.size()) {
                final MemberModel model = dataSource.get(position);
                // Picasso fetches the avatar URL in the background and sets it into the image; an
                // empty URL shows the default picture instead.
                if(!ValidUtil.isEmpty(model.getAvatar())) {
                    Picasso.with(UserListActivity.this).load(model.getAvatar()).into(viewHolder.profile);
                } else {
                    viewHolder.profile.setImageResource(R.drawable.default_profile);
                }
                viewHolder.txtUserName.setText(model.getUsername());
                ConvertUtil.SetLoveSort(viewHolder.txtLoveSort, model.getLovesort());
                viewHolder.txtMonoLog.setText(model.getMonolog());
                // Age and the astro value share one field, separated by a single space.
                viewHolder.txtDetail.setText(String.format("%s %s", model.getAge(), model.getAstro()));

                // model is final, so the click acts on the member bound when the row was drawn.
                // The progress dialog is hidden on every outcome, and success reloads from offset
                // 0 so the list reflects the removal.
                if(mUserType == 1) {
                    viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProcessDialog("取消关注...");
                            MemberClient client = ServiceGenerator.createService(MemberClient.class);
                            Call<Void> call = client.unfollow(model.getUserid());
                            call.enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Response<Void> response) {
                                    hideProcessDialog();
                                    if(response.isSuccess()) {
                                        showSuccessMessage("取消关注成功");
                                        loadData(true);
                                    } else {
                                        APIErrorModel error = APIErrorUtil.parseError(response);
                                        showErrorMessage(error.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    hideProcessDialog();
                                    showErrorMessage("抱歉，网络连接失败，请重试");
                                }
                            });
                        }
                    });
                } else if(mUserType == 3) {
                    // Same flow as unfollow, but it removes the member from the block list.
                    viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProcessDialog("移除黑名单...");
                            MemberClient client = ServiceGenerator.createService(MemberClient.class);
                            Call<Void> call = client.removeblackuser(model.getUserid());
                            call.enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Response<Void> response) {
                                    hideProcessDialog();
                                    if(response.isSuccess()) {
                                        showSuccessMessage("移除成功");
                                        loadData(true);
                                    } else {
                                        APIErrorModel error = APIErrorUtil.parseError(response);
                                        showErrorMessage(error.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    hideProcessDialog();
                                    showErrorMessage("抱歉，网络连接失败，请重试");
                                }
                            });
                        }
                    });
                }
            }

            return convertView;
        }
    }

    /**
     * Static holder for one row's views; btnDelete is filled only for types 1 and 3.
     */
    static class ViewHolderItem {
        CircleImageView profile;
        TextView txtUserName;
        TextView txtLoveSort;
        TextView txtMonoLog;
        TextView txtDetail;
        Button btnDelete;
    }
}
