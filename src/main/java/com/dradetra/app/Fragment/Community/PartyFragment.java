/*
 * Shows a paged, pull-to-refresh list of party entries from the community API, and opens a detail
 * screen when a row is tapped. initViews builds the search parameter, the pull listener and the
 * adapter, then calls loadData(true). Pulling down calls loadData(true) again and pulling up calls
 * loadData(false). loadData sets the offset and enqueues a Retrofit call, and the callback passes
 * the result to refreshListView or to showMessage. Both of those run on the UI thread and end the
 * pull animation. The fragment's dataSource is the same list object the adapter reads, so clearing
 * or appending to it and then notifying the adapter is how the rows change.
 */
package com.dradetra.app.Fragment.Community;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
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
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.SearchPartyParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Activity.PartyDetailActivity_;
import com.dradetra.app.AppContext;
import com.dradetra.app.Model.PartyItemModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ValidUtil;
import com.squareup.picasso.Picasso;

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

@EFragment(R.layout.fragment_party)
public class PartyFragment extends Fragment {

    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshListView;

    protected ListView mListView;
    /**
     * The adapter holds this same list by reference. loadData clears it on refresh,
     * refreshListView appends to it, and its size sets the offset of the next page.
     */
    protected  List<PartyItemModel> dataSource;
    /**
     * Reused for every request. After initViews only its offset changes, and the page size stays
     * 20.
     */
    protected SearchPartyParameter parameter;
    protected  PartyAdapter mAdapter;

    /**
     * Runs once the injected views exist, so mPullRefreshListView is non-null here. The parameter,
     * inner list, data list and adapter are all created in this method.
     */
    @AfterViews
    protected void initViews(){
        parameter = new SearchPartyParameter();
        parameter.setOffset(0);
        parameter.setPagesize(20);

        // The adapter and the click listener go on the inner ListView that the pull-to-refresh
        // wrapper hosts.
        mListView = mPullRefreshListView.getRefreshableView();

        mListView.setDivider(null);

        // OnRefreshListener2 splits the gesture: pulling down reloads from the start, and pulling
        // up fetches the next page.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                PartyFragment.this.loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                PartyFragment.this.loadData(false);
            }
        });

        // Must exist before the loadData call at the end of this method, which clears it and then
        // appends to it.
        dataSource = new ArrayList<PartyItemModel>();
        mAdapter = new PartyAdapter(getActivity(),dataSource);
        
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is lowered by one before indexing, so tapping row 1 opens
                // dataSource item 0. The list is treated as having one row ahead of the data.
                PartyItemModel model = dataSource.get(position - 1);
                Intent intent = new Intent(getActivity(), PartyDetailActivity_.class);
                // The id is passed as a String extra under the key PartyId, built by concatenating
                // it to an empty string.
                intent.putExtra("PartyId", ""+model.getPartyid());
                PartyFragment.this.startActivity(intent);
            }
        });

        // Starts the first page load at once, without waiting for a pull gesture.
        loadData(true);
    }

    /**
     * Ends the pull and shows why the list did not load.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void showMessage(String msg) {
        // Stops the refresh indicator so that another pull can start, even though no rows were
        // added.
        mPullRefreshListView.onRefreshComplete();
        Crouton.makeText(getActivity(), msg, Style.ALERT).show();
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void refreshListView(List<PartyItemModel> data){
        // Rows are only appended here. A refresh relies on loadData having already cleared the
        // list.
        for (PartyItemModel model : data) {
            dataSource.add(model);
        }
        mAdapter.notifyDataSetChanged();
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * Runs on the main thread, which owns the list; the request is enqueued asynchronously.
     */
    protected void loadData(boolean refresh){
        // A refresh empties the list and restarts at offset 0. Loading more keeps the rows and
        // sets the offset from their count: for example, 20 rows loaded gives offset 21.
        if (refresh)
        {
            dataSource.clear();
            parameter.setOffset(0);
        }
        else
            parameter.setOffset(dataSource.size()+1);

        // A new client is created for each request.
        CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
        Call<List<PartyItemModel>> call = client.partys(parameter);
        call.enqueue(new Callback<List<PartyItemModel>>() {
            @Override
            public void onResponse(Response<List<PartyItemModel>> response) {
                // A non-success response carries an error body, which APIErrorUtil turns into the
                // message shown to the user.
                if (response.isSuccess()) {
                    List<PartyItemModel> data = response.body();
                    refreshListView(data);
                } else {
                    showMessage(APIErrorUtil.parseError(response).getMessage());

                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failure at the network level shows a fixed message instead.
                showMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    /**
     * Holds the child views of one list_party_item row, so getView can fill them without looking
     * each one up again.
     */
    static class ViewHolderItem {
        ImageView imgUpload;
        TextView txtTitle;
        TextView txtJoin;
        TextView txtFee;
        TextView txtViewCount;
        TextView txtLocation;
        TextView txtCalendar;
        Button btnStatus;
    }

    /**
     * Reads the same list instance as the fragment, so getCount follows every add or clear made on
     * dataSource.
     */
    public class PartyAdapter extends BaseAdapter {

        private Context context;
        private List<PartyItemModel> dataSource;

        public PartyAdapter(Context context, List<PartyItemModel> dataSource) {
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
            // Every row reports id 0. The click listener works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PartyFragment.ViewHolderItem viewHolder;
            // Inflates a fresh row and looks up its child views whenever no recycled view is given
            // or the recycled view carries no holder tag.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_party_item, parent, false);
                viewHolder = new PartyFragment.ViewHolderItem();
                viewHolder.imgUpload = (ImageView)convertView.findViewById(R.id.imgUpload);
                viewHolder.txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
                viewHolder.txtJoin = (TextView)convertView.findViewById(R.id.txtJoinCount);
                viewHolder.txtFee = (TextView)convertView.findViewById(R.id.txtFee);
                viewHolder.txtViewCount = (TextView)convertView.findViewById(R.id.txtViewCount);
                viewHolder.txtLocation = (TextView)convertView.findViewById(R.id.txtLocation);
                viewHolder.txtCalendar = (TextView)convertView.findViewById(R.id.txtCalendar);
                viewHolder.btnStatus = (Button)convertView.findViewById(R.id.btnStatus);
            } else {
                viewHolder = (PartyFragment.ViewHolderItem) convertView.getTag();
            }

            // Only fills the row when the position is inside the current list. Otherwise the row
            // is returned as it stands.
            if (position < dataSource.size()) {
                PartyItemModel model = dataSource.get(position);
                // With an upload URL, Picasso loads the image and shows the placeholder until it
                // arrives. Without one, the placeholder is set directly.
                if (!ValidUtil.isEmpty(model.getUploadfiles())){
                    Picasso.with(getActivity()).load(model.getUploadfiles()).placeholder(R.drawable.image_place_party).into(viewHolder.imgUpload);
                }else {
                    viewHolder.imgUpload.setImageResource(R.drawable.image_place_party);
                }
                viewHolder.txtTitle.setText(model.getTitle());
                viewHolder.txtJoin.setText("已报名: "+model.getSignupcount()+"人");
                viewHolder.txtFee.setText(model.getFee());
                viewHolder.txtViewCount.setText(""+model.getHits());
                // Province, city and address are joined with no separator between them.
                viewHolder.txtLocation.setText(model.getProvince()+model.getCity()+model.getPartyaddress());
                viewHolder.txtCalendar.setText(model.getPartytime());

                // The status sets the button's look. Status 0 (ended) and status 1 (login needed)
                // give a disabled grey button. Status 2 gives an enabled green sign-up button. Any
                // other value shows "already signed up" and stays disabled.
                switch (model.getStatus()){
                    //活动时间结束
                    case 0:
                        viewHolder.btnStatus.setEnabled(false);
                        viewHolder.btnStatus.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.colorLine));
                        viewHolder.btnStatus.setTextColor(AppContext.getInstance().getResources().getColor(R.color.closeBlack));
                        viewHolder.btnStatus.setText("已经结束");
                        break;
                    //还没登录
                    case 1:
                        viewHolder.btnStatus.setEnabled(false);
                        viewHolder.btnStatus.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.colorLine));
                        viewHolder.btnStatus.setTextColor(AppContext.getInstance().getResources().getColor(R.color.closeBlack));
                        viewHolder.btnStatus.setText("请先登录");
                        break;
                    case 2:
                        viewHolder.btnStatus.setEnabled(true);
                        viewHolder.btnStatus.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.greenBg));
                        viewHolder.btnStatus.setTextColor(AppContext.getInstance().getResources().getColor(R.color.colorWhite));
                        viewHolder.btnStatus.setText("我要报名");
                        break;
                    //已经报名
                    default:
                        viewHolder.btnStatus.setEnabled(false);
                        viewHolder.btnStatus.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.colorLine));
                        viewHolder.btnStatus.setTextColor(AppContext.getInstance().getResources().getColor(R.color.closeBlack));
                        viewHolder.btnStatus.setText("已报名");
                        break;
                }
            }

            return convertView;
        }
    }
}
