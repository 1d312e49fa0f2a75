/*
 * Shows a paged, pull-to-refresh list of supply entries from the community API, and opens their
 * detail screen when a row is tapped. initViews builds a search parameter with an empty user id
 * and title, and wires up the pull listener, the adapter and the click handler. It then starts the
 * refresh gesture one second later, and the registered listener turns that into the first load.
 * The pull listener calls loadData, whose Retrofit callback passes results to refreshListView, or
 * errors to showMessage, on the UI thread. dataSource is the list the adapter reads, so loadData's
 * clear and refreshListView's appends change what is shown.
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
import com.dradetra.app.API.Paramter.SearchSupplyParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Activity.SupplyDetailActivity_;
import com.dradetra.app.Model.SupplyItemModel;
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

/**
 * AndroidAnnotations generates a subclass that inflates fragment_supply and injects the list view
 * before it calls initViews.
 */
@EFragment(R.layout.fragment_supply)
public class SupplyFragment extends Fragment {

    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshListView;

    protected ListView mListView;
    protected  List<SupplyItemModel> dataSource;
    protected SearchSupplyParameter parameter;
    protected  SupplyAdapter mAdapter;

    @AfterViews
    protected void initViews(){

        parameter = new SearchSupplyParameter();
        // The user id and title filters start as empty strings, and this class does not change
        // them afterwards.
        parameter.setUserid("");
        parameter.setTitle("");
        parameter.setOffset(0);
        parameter.setPagesize(20);

        mListView = mPullRefreshListView.getRefreshableView();

        mListView.setDivider(null);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                SupplyFragment.this.loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                SupplyFragment.this.loadData(false);
            }
        });

        dataSource = new ArrayList<SupplyItemModel>();
        mAdapter = new SupplyAdapter(getActivity(),dataSource);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is lowered by one before indexing, so tapping row 1 opens
                // dataSource item 0.
                SupplyItemModel model = dataSource.get(position - 1);
                Intent intent = new Intent(getActivity(), SupplyDetailActivity_.class);
                // The id is passed as a String extra under the key SupplyID.
                intent.putExtra("SupplyID", ""+model.getSupid());
                SupplyFragment.this.startActivity(intent);
            }
        });

        // The first load is not called directly. After 1000 ms, setRefreshing puts the pull view
        // into its refreshing state, which fires onPullDownToRefresh and so calls loadData(true).
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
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
        // Ends the indicator on error as well, so the user can pull again.
        mPullRefreshListView.onRefreshComplete();
        Crouton.makeText(getActivity(), msg, Style.ALERT).show();
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void refreshListView(List<SupplyItemModel> data) {
        // Appends only. On a refresh, loadData has already cleared the earlier rows.
        for (SupplyItemModel model : data) {
            dataSource.add(model);
        }
        mAdapter.notifyDataSetChanged();
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Runs on the UI thread, which owns the list; the call is enqueued asynchronously.
     */
    protected void loadData(boolean refresh) {
        // A refresh starts again at offset 0 with an empty list. Loading more sets the offset to
        // the row count plus one: for example, 40 rows gives offset 41.
        if (refresh) {
            dataSource.clear();
            parameter.setOffset(0);
        }
        else
            parameter.setOffset(dataSource.size() + 1);

        // A new client is built for each request.
        CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
        Call<List<SupplyItemModel>> call = client.supplys(parameter);
        call.enqueue(new Callback<List<SupplyItemModel>>() {
            @Override
            public void onResponse(Response<List<SupplyItemModel>> response) {
                // A non-success response is turned into a user message by APIErrorUtil. A network
                // failure shows a fixed message instead.
                if (response.isSuccess()) {
                    List<SupplyItemModel> data = response.body();
                    refreshListView(data);
                } else {
                    showMessage(APIErrorUtil.parseError(response).getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                showMessage("抱歉，网络连接失败，请重试");
            }
        });

    }

    /**
     * Caches the four text views of one list_supply_item row for reuse.
     */
    static class ViewHolderItem {
        TextView txtTitle;
        TextView txtMoney;
        TextView txtDateTime;
        TextView txtViewCount;
    }

    /**
     * Shares the fragment's list instance, so getCount reflects every change made by loadData and
     * refreshListView.
     */
    public class SupplyAdapter extends BaseAdapter {

        private Context context;
        private List<SupplyItemModel> dataSource;

        public SupplyAdapter(Context context, List<SupplyItemModel> dataSource) {
            this.context = context;
            this.dataSource = dataSource;
        }

        @Override
        public int getCount() {
            return this.dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SupplyFragment.ViewHolderItem viewHolder;
            // A new row is inflated and its views are looked up when no recycled view is given or
            // the recycled view has no holder tag.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_supply_item, parent, false);
                viewHolder = new SupplyFragment.ViewHolderItem();
                viewHolder.txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
                viewHolder.txtMoney = (TextView)convertView.findViewById(R.id.txtMoney);
                viewHolder.txtDateTime = (TextView)convertView.findViewById(R.id.txtDateTime);
                viewHolder.txtViewCount = (TextView)convertView.findViewById(R.id.txtViewCount);
            } else {
                viewHolder = (SupplyFragment.ViewHolderItem) convertView.getTag();
            }

            // Rows at a position past the end of the list are returned without filling.
            if (position < dataSource.size()) {
                SupplyItemModel model = dataSource.get(position);
                viewHolder.txtTitle.setText(model.getTitle());
                // The amount is shown after a yuan sign, and the creation time goes through
                // ConvertUtil.TimeSpanFormat.
                viewHolder.txtMoney.setText("¥ "+model.getMoney());
                viewHolder.txtDateTime.setText(ConvertUtil.TimeSpanFormat(model.getCreatedatetime()));
                viewHolder.txtViewCount.setText(""+model.getHits());

            }

            return convertView;
        }
    }
}
