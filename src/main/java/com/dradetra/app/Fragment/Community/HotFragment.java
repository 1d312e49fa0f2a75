/*
 * Shows a pull-to-refresh list of articles that mixes diary and supply posts, loaded in pages.
 * initViews builds a reusable search parameter and a list that the fragment and HotAdapter share,
 * then schedules the first refresh one second later. loadData sets the offset and queues a
 * Retrofit call. The callback passes the result to refreshListView or showMessage, which run on
 * the UI thread and are skipped once the view is gone. Tapping a row opens a detail screen chosen
 * by the article's type.
 */
package com.dradetra.app.Fragment.Community;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.SearchArticleParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Activity.DiaryDetailActivity_;
import com.dradetra.app.Activity.SupplyDetailActivity_;
import com.dradetra.app.Model.ArticleModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EFragment(R.layout.fragment_hot)
public class HotFragment extends Fragment {

    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshListView;
    protected ListView mListView;
    protected HotAdapter mAdapter;
    protected List<ArticleModel> dataSource;
    /**
     * Kept for the fragment's lifetime so that loadData only has to change the offset before each
     * request.
     */
    protected SearchArticleParameter parameter;

    @AfterViews
    protected void initViews() {
        // The search starts at offset 0 with a page size of 20. The category is set to -1, and the
        // user id and title are set once here and never changed.
        parameter = new SearchArticleParameter();
        parameter.setUserid("");
        parameter.setCategory(-1);
        parameter.setTitle("");
        parameter.setOffset(0);
        parameter.setPagesize(20);

        // Item clicks are handled on this inner ListView. Its positions run one ahead of
        // dataSource, which is why the click handler subtracts 1.
        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setDivider(null);

        // Pulling down reloads from the start, and pulling up appends the next page.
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

        // The same list object is given to the adapter. Replacing it with a new list would leave
        // the adapter showing the old one.
        dataSource = new ArrayList<ArticleModel>();
        mAdapter = new HotAdapter(getActivity(), dataSource);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 maps to dataSource index 0.
                final int index = position - 1;
                ArticleModel model = dataSource.get(index);
                // Article type 0 opens the diary detail screen, and every other type opens the
                // supply detail screen. Each receives the id as a string under the key it reads.
                if (model.getArticleType() == 0) {
                    Intent intent = new Intent(getActivity(), DiaryDetailActivity_.class);
                    intent.putExtra("DiaryID", "" + model.getArticleId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), SupplyDetailActivity_.class);
                    intent.putExtra("SupplyID", "" + model.getArticleId());
                    startActivity(intent);
                }
            }
        });

        // initViews never calls loadData directly. This delayed setRefreshing, posted through a
        // Handler on the current thread 1000 ms after the views are bound, starts the refresh
        // state that leads to the first load.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.setRefreshing();
            }
        }, 1000);
    }

    /**
     * Ends the pull and shows why the list did not load.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void showMessage(String msg) {
        // Stops the refresh indicator so the user can pull again.
        mPullRefreshListView.onRefreshComplete();
        Crouton.makeText(getActivity(), msg, Style.ALERT).show();
    }

    /**
     * Runs on the UI thread and is skipped after the view is destroyed, because it touches the
     * list and the adapter.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void refreshListView(List<ArticleModel> data) {
        // Rows are appended in the order the server returned them. On a refresh, loadData has
        // already emptied the list, so the new page replaces the old rows.
        for (ArticleModel m : data) {
            dataSource.add(m);
        }
        mAdapter.notifyDataSetChanged();
        // The refresh indicator stops only after the adapter has been notified.
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Runs on the UI thread, which owns the list, and returns once the request is queued. The
     * result arrives through the callback.
     */
    protected void loadData(boolean refresh) {
        // A refresh clears the rows and restarts at offset 0.
        if (refresh) {
            dataSource.clear();
            parameter.setOffset(0);
        } else {
            // For the next page the offset is the row count plus one. For example, after a first
            // page of 20 rows the next request asks for offset 21.
            parameter.setOffset(dataSource.size() + 1);
        }
        // A new service instance is created for each request, which goes to the hots endpoint.
        CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
        Call<List<ArticleModel>> call = client.hots(parameter);
        call.enqueue(new Callback<List<ArticleModel>>() {
            @Override
            public void onResponse(Response<List<ArticleModel>> response) {
                // Only a successful response reaches the list. An error response or a failure ends
                // the pull and shows why, leaving the list unchanged.
                if (response.isSuccess()) {
                    List<ArticleModel> data = response.body();
                    refreshListView(data);
                } else {
                    // APIErrorUtil turns the error response into the message shown to the user.
                    showMessage(APIErrorUtil.parseError(response).getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A transport failure shows a fixed network-error message instead.
                showMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    /**
     * Caches the five text views of one row. Unlike the diary rows, there are no comment or view
     * counts.
     */
    static class ViewHolderItem {
        TextView txtTitle;
        TextView txtLoveSort;
        TextView txtUserName;
        TextView txtContent;
        TextView txtDateTime;
    }

    /**
     * Draws rows from the shared list using the list_hot_item layout.
     */
    public class HotAdapter extends BaseAdapter {

        private Context context;
        private List<ArticleModel> dataSource;

        public HotAdapter(Context context, List<ArticleModel> data) {
            this.context = context;
            dataSource = data;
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
            // Every row reports id 0. The click handler uses only the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem viewHolder;
            // A new row is inflated when no view is offered for reuse or the offered view has no
            // tag. Otherwise the holder is taken from the tag.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_hot_item, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                viewHolder.txtLoveSort = (TextView) convertView.findViewById(R.id.txtLoveSort);
                viewHolder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
                viewHolder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
                viewHolder.txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
            } else
                viewHolder = (ViewHolderItem) convertView.getTag();

            // Positions beyond the list size leave the row's text as it was.
            if (position < dataSource.size()) {
                ArticleModel model = dataSource.get(position);
                viewHolder.txtTitle.setText(model.getTitle());
                viewHolder.txtUserName.setText(model.getUsername());
                viewHolder.txtDateTime.setText(ConvertUtil.TimeSpanFormat(model.getCreatedatetime()));
                String content = model.getContent();
                // Text longer than 150 characters is cut. For example, 200 characters become the
                // first 150 plus "...".
                if (content.length() > 150) content = content.substring(0, 150) + "...";
                viewHolder.txtContent.setText(content);
                // ConvertUtil fills in the love-sort label from the model's value.
                ConvertUtil.SetLoveSort(viewHolder.txtLoveSort, model.getLovesort());
            }
            return convertView;
        }
    }
}
