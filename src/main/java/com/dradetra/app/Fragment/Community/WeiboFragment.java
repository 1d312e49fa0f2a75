/*
 * Shows a pull-to-refresh feed of posts, fetched page by page from the community service; each row
 * has an avatar, author details, the text, a photo grid and comment and like counts. initViews
 * builds the shared request parameter and the dataSource list, gives that same list to
 * WeiboAdapter and starts the first load. loadData sets the offset and queues an asynchronous
 * call. Its callback passes the page to refreshListView or an error text to showMessage; both run
 * on the UI thread and are skipped once the view is destroyed. Taps open the comment screen, the
 * photo pager or the member detail screen.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.SearchWeiboParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Activity.MemberDetailActivity_;
import com.dradetra.app.Activity.PhotoPagerActivity;
import com.dradetra.app.Activity.WeiboCommentActivity_;
import com.dradetra.app.Model.WeiboModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.dradetra.app.Widget.NoScrollGridView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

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

@EFragment(R.layout.fragment_weibo)
public class WeiboFragment extends Fragment{
    /**
     * Injected before initViews runs, so initViews can use it at once; mListView is the inner list
     * it wraps.
     */
    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshListView;
    protected ListView mListView;
    protected WeiboAdapter mAdapter;
    protected SearchWeiboParameter parameter;
    /**
     * The adapter holds this same list instance, so adding to it and calling notifyDataSetChanged
     * is how rows change; assigning a new list here would leave the adapter showing the old one.
     */
    protected List<WeiboModel> dataSource;

    @AfterViews
    protected void initViews(){
        // The parameter lives across loads and only its offset changes after this, with an empty
        // user id and 20 items per page.
        parameter = new SearchWeiboParameter();
        parameter.setUserid("");
        parameter.setOffset(0);
        parameter.setPagesize(20);

        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setDivider(null);
        // OnRefreshListener2 tells the two gestures apart: pulling down restarts from offset 0,
        // and pulling up appends the next page.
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

        dataSource = new ArrayList<WeiboModel>();
        mAdapter = new WeiboAdapter(getActivity(), dataSource);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is one higher than the row's index in dataSource, so position
                // 1 opens the post at index 0.
                WeiboModel model = dataSource.get(position - 1);
                Intent intent = new Intent(getActivity(), WeiboCommentActivity_.class);
                // The post id is sent as a String extra, made by concatenating it with an empty
                // string.
                intent.putExtra("WbId",""+model.getWbid());
                startActivity(intent);
            }
        });
        // The first load clears the list and requests offset 0.
        loadData(true);
    }

    /**
     * Ends the pull and shows why the list did not load.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void showMessage(String msg) {
        mPullRefreshListView.onRefreshComplete();
        Crouton.makeText(getActivity(), msg, Style.ALERT).show();
    }

    /**
     * Appends the page rather than replacing it; on a refresh, loadData has already cleared the
     * list before the request, so the new page ends up as the whole list.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void refreshListView(List<WeiboModel> data){
        for (WeiboModel model: data){
            dataSource.add(model);
        }
        mAdapter.notifyDataSetChanged();
        // The pull indicator is stopped only after the new rows are in the adapter.
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * With refresh true, the rows are cleared and the offset is 0; otherwise the offset is the row
     * count plus one, so with 20 rows loaded the next request asks for offset 21. The request is
     * queued with enqueue, so this returns before any data arrives.
     */
    protected void loadData(boolean refresh){
        if (refresh){
            dataSource.clear();
            parameter.setOffset(0);
        }
        else{
            parameter.setOffset(dataSource.size()+1);
        }
        // Each load creates a new service and a new call from the shared parameter.
        CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
        Call<List<WeiboModel>> call = client.weibo(parameter);
        call.enqueue(new Callback<List<WeiboModel>>() {
            @Override
            public void onResponse(Response<List<WeiboModel>> response) {
                // In Retrofit, isSuccess is true only for 2xx status codes; any other status goes
                // to the error branch.
                if (response.isSuccess()){
                    List<WeiboModel> data = response.body();
                    refreshListView(data);
                }
                else{
                    // parseError turns the error body into a model, and its message is shown to
                    // the user.
                    showMessage(APIErrorUtil.parseError(response).getMessage());
                }
            }
            @Override
            public void onFailure(Throwable t) {
                // Network or conversion failures show a fixed message asking the user to retry.
                showMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    /**
     * An inner class, so row listeners can call the fragment's getActivity and startActivity.
     */
    public class WeiboAdapter extends BaseAdapter {
        private Context context;
        private List<WeiboModel> dataSource;

        public WeiboAdapter(Context c, List<WeiboModel> dataSource) {
            this.context = c;
            this.dataSource = dataSource;
        }

        public int getCount() {
            return dataSource.size();
        }

        public Object getItem(int position) {
            return dataSource.get(position);
        }

        public long getItemId(int position) {
            // Every item id is 0, so nothing can rely on ids to tell rows apart.
            return 0;
        }

        public View getView(int position, View view, ViewGroup parent) {
            ViewHolderItem viewHolder;
            // A new row is inflated when there is no recycled view or it has no tag; otherwise the
            // holder is read from the tag.
            if (view == null || view.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_weibo_item, parent, false);

                viewHolder = new ViewHolderItem();
                viewHolder.profile = (CircleImageView) view.findViewById(R.id.profile_image);
                viewHolder.txtUserName = (TextView) view.findViewById(R.id.txtUserName);
                viewHolder.txtLoveSort = (TextView) view.findViewById(R.id.txtLoveSort);
                viewHolder.txtContent = (TextView) view.findViewById(R.id.txtContent);
                viewHolder.txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                viewHolder.gridPhoto = (NoScrollGridView) view.findViewById(R.id.gridImage);
                viewHolder.txtCommentCount = (TextView) view.findViewById(R.id.txtComment);
                viewHolder.txtZansCount = (TextView) view.findViewById(R.id.txtZans);
            } else {
                viewHolder = (ViewHolderItem) view.getTag();
            }

            // Guards against a position beyond the current list size, in which case the view is
            // returned unbound.
            if (position < dataSource.size()) {
                final WeiboModel model = dataSource.get(position);
                // An empty avatar gets the default drawable, so a reused row does not keep another
                // user's picture.
                if (!ValidUtil.isEmpty(model.getAvatar())) {
                    Picasso.with(getActivity()).load(model.getAvatar()).into(viewHolder.profile);
                } else {
                    viewHolder.profile.setImageResource(R.drawable.default_profile);
                }
                // A new grid adapter is built on every bind, over this post's photo list.
                ImageGridAdapter adapter = new ImageGridAdapter(getActivity(),model.getPhotolist());
                viewHolder.gridPhoto.setAdapter(adapter);
                viewHolder.gridPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Collects every photo path of this post so the pager can swipe through
                        // all of them, starting at the tapped cell. Tapping the third of four
                        // photos sends index 2 with an array of 4 paths.
                        String[] images = new String[model.getPhotolist().size()];
                        for (int i =0; i < images.length; i++){
                            images[i] = model.getPhotolist().get(i).getPhotopath();
                        }
                        Intent intent = new Intent(getActivity(), PhotoPagerActivity.class);
                        intent.putExtra("index", position);
                        intent.putExtra("imgs", images);
                        startActivity(intent);
                    }
                });
                viewHolder.txtUserName.setText(model.getUsername());
                ConvertUtil.SetLoveSort(viewHolder.txtLoveSort, model.getLovesort());
                viewHolder.txtContent.setText(model.getContent());
                // Age, astro, province and city are joined with single spaces into one line.
                viewHolder.txtDetail.setText(String.format("%s %s %s %s", model.getAge(), model.getAstro(), model.getProvince(), model.getCity()));
                // The counts are turned into text first, because TextView.setText with an int
                // would treat the number as a string resource id.
                viewHolder.txtCommentCount.setText(""+model.getCommentsCount());
                viewHolder.txtZansCount.setText(""+model.getZans());
                // The listener is set again on every bind so it captures the model of the row now
                // shown.
                viewHolder.profile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MemberDetailActivity_.class);
                        intent.putExtra("UserId", model.getUserid());
                        intent.putExtra("UserName", model.getUsername());
                        startActivity(intent);
                    }
                });
            }
            return view;
        }
    }

    static class ViewHolderItem {
        CircleImageView profile;
        TextView txtUserName, txtLoveSort, txtContent, txtDetail, txtCommentCount, txtZansCount;
        NoScrollGridView gridPhoto;
    }

    /**
     * Backs one post's photo grid, with one cell per photo in list order.
     */
    public class ImageGridAdapter extends BaseAdapter {
        private Context context;
        private List<WeiboModel.WeiboPhto> dataSource;
        public ImageGridAdapter(Context c, List<WeiboModel.WeiboPhto> list){
            context = c;
            dataSource = list;
        }

        public int getCount() {
            return dataSource.size();
        }

        public Object getItem(int position) {
            return dataSource.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup parent) {
            ViewHolderGridItem viewHolder;
            if (view == null || view.getTag() == null){
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.grid_image_item, parent, false);

                viewHolder = new ViewHolderGridItem();
                viewHolder.imageItem = (ImageView) view.findViewById(R.id.imageItem);
            }
            else{
                viewHolder = (ViewHolderGridItem) view.getTag();
            }

            if (position < dataSource.size()){
                WeiboModel.WeiboPhto photoUrl = dataSource.get(position);
                // An empty path shows the default drawable instead of loading an image.
                if(photoUrl.getPhotopath().length() > 0){
                    Picasso.with(this.context).load(photoUrl.getPhotopath()).into(viewHolder.imageItem);
                }
                else{
                    viewHolder.imageItem.setImageResource(R.drawable.default_profile);
                }
            }
            return view;
        }
    }

    static class ViewHolderGridItem{
        ImageView imageItem;
    }
}
