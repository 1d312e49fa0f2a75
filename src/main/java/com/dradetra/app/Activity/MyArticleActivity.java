/*
 * Shows a paged, pull-to-refresh list of one user's own articles in one category. initViews reads
 * the "UserID" and "Category" extras, builds a SearchArticleParameter with an empty title, offset
 * 0 and page size 20, and wires pull down to loadData(true) and pull up to loadData(false).
 * loadData sends that shared parameter to CommunityClient.hots, and refreshListView appends the
 * returned rows to dataSource, which HotAdapter reads directly. Tapping a row opens a diary detail
 * screen for article type 0 and a supply detail screen for any other type.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.SearchArticleParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.ArticleModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_my_article)
public class MyArticleActivity extends BaseActivity {

    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshListView;

    /**
     * Shared by the adapter and the click handler; rows are only appended, and the list is cleared
     * only on a pull-down refresh.
     */
    protected List<ArticleModel> dataSource;
    /**
     * The same parameter object is reused for every request; after setup only its offset changes.
     */
    protected SearchArticleParameter parameter;
    protected ListView mListView;
    protected HotAdapter mAdapter;

    /**
     * 0 selects the diary-station title, and any other value selects the market title.
     */
    protected int mCategory;

    @AfterViews
    protected void initViews(){
        Intent intent = getIntent();
        String userId = intent.getStringExtra("UserID");
        mCategory = intent.getIntExtra("Category", 0);

        initActionBar();

        parameter = new SearchArticleParameter();
        parameter.setUserid(userId);
        parameter.setCategory(mCategory);
        parameter.setTitle("");
        parameter.setOffset(0);
        parameter.setPagesize(20);

        // Divider, adapter and click listener go on the inner ListView that the pull-to-refresh
        // widget wraps.
        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setDivider(null);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
            }
        });

        dataSource = new ArrayList<ArticleModel>();
        mAdapter = new HotAdapter(MyArticleActivity.this, dataSource);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is one ahead of the data index here, so position 1 maps to
                // dataSource index 0.
                ArticleModel articleModel = dataSource.get(position-1);
                if(articleModel.getArticleType() == 0){
                    Intent intent = new Intent(MyArticleActivity.this, DiaryDetailActivity_.class);
                    // The article id is passed as a string extra, for example 42 becomes "42".
                    intent.putExtra("DiaryID", ""+articleModel.getArticleId());
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(MyArticleActivity.this, SupplyDetailActivity_.class);
                    intent.putExtra("SupplyID", ""+articleModel.getArticleId());
                    startActivity(intent);
                }
            }
        });

        // Puts the widget into its refreshing state after one second; nothing else in initViews
        // requests data, so the first page depends on this.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing();
            }
        }, 1000);

    }

    /**
     * Runs on the UI thread because it is called from the network callback, and it appends rather
     * than replaces, so earlier pages stay visible.
     */
    @UiThread
    protected void refreshListView(List<ArticleModel> data){
        for (ArticleModel model : data){
            dataSource.add(model);
        }
        mAdapter.notifyDataSetChanged();
        // A successful response ends the pull indicator here; an error or a failure ends it in
        // loadData.
        mPullRefreshListView.onRefreshComplete();
    }

    protected void loadData(boolean isRefresh){
        // A refresh empties the list and restarts at offset 0 before the request, so the list
        // shows no rows until the response arrives.
        if(isRefresh == true){
            dataSource.clear();
            parameter.setOffset(0);
        }else{
            // A load-more request sets the offset to the current row count plus one: with 20 rows
            // loaded, the next request asks from offset 21.
            parameter.setOffset(dataSource.size()+1);
        }

        CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
        Call<List<ArticleModel>> call = client.hots(parameter);
        call.enqueue(new Callback<List<ArticleModel>>() {
            @Override
            public void onResponse(Response<List<ArticleModel>> response) {
                if(response.isSuccess()){
                    List<ArticleModel> data = response.body();
                    refreshListView(data);
                }else{
                    mPullRefreshListView.onRefreshComplete();
                    // The shown text is the message parsed from the error response body.
                    showErrorMessage(APIErrorUtil.parseError(response).getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mPullRefreshListView.onRefreshComplete();
                showErrorMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    protected void initActionBar(){
        // The action bar is built here from its own inflated layout, with a back button and a
        // category title.
        View loginActionBar = getLayoutInflater().inflate(R.layout.action_bar_normal, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ActionBar actionBar = getSupportActionBar();
        // Only the custom view is shown, so the default title and icon are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(loginActionBar, lp);

        ImageView imgLeft = (ImageView) loginActionBar.findViewById(R.id.imgLeft);
        if(imgLeft != null){
            imgLeft.setImageResource(R.drawable.icon_back);

            imgLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        TextView actionBarTitle = (TextView) loginActionBar.findViewById(R.id.txtTitle);
        if(actionBarTitle != null){
            if(mCategory == 0){
                actionBarTitle.setText("我的情感驿站");
            }else{
                actionBarTitle.setText("我的赶集");
            }
        }
    }

    /**
     * Caches the five text views of a row.
     */
    static class ViewHolderItem {
        TextView txtTitle;
        TextView txtUserName;
        TextView txtDateTime;

        TextView txtContent;
        TextView txtLoveSort;
    }

    /**
     * Renders each ArticleModel as title, author, relative time, shortened content and love-sort
     * label.
     */
    public class HotAdapter extends BaseAdapter {
        private List<ArticleModel> dataSource;
        private Context context;

        public HotAdapter(Context context, List<ArticleModel> dataSource) {
            this.context=context;
            this.dataSource=dataSource;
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
            // Every row reports id 0; the click handler looks rows up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem viewHolder = null;
            // A new row is inflated whenever there is no recycled view or the recycled view
            // carries no tag.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_hot_item, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                viewHolder.txtLoveSort = (TextView) convertView.findViewById(R.id.txtLoveSort);
                viewHolder.txtUserName= (TextView) convertView.findViewById(R.id.txtUserName);
                viewHolder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
                viewHolder.txtDateTime= (TextView) convertView.findViewById(R.id.txtDateTime);


            } else {
                viewHolder = (ViewHolderItem) convertView.getTag();
            }

            if (position < dataSource.size()) {
                final ArticleModel articleModel = dataSource.get(position);
                viewHolder.txtTitle.setText(articleModel.getTitle());
                viewHolder.txtUserName.setText(articleModel.getUsername());
                // The creation time is shown through ConvertUtil.TimeSpanFormat, not as a raw
                // value.
                viewHolder.txtDateTime.setText(ConvertUtil.TimeSpanFormat(articleModel.getCreatedatetime()));

                String content = articleModel.getContent();
                // Content longer than 150 characters is cut to its first 150 and given "...", so a
                // 200-character body shows 153 characters.
                if(content.length() > 150){
                    content = content.substring(0, 150)+"...";
                }
                viewHolder.txtContent.setText(content);

                // ConvertUtil.SetLoveSort fills the label from the article's lovesort value.
                ConvertUtil.SetLoveSort(viewHolder.txtLoveSort, articleModel.getLovesort());
            }
            return convertView;
        }
    }
}
