/*
 * Shows the signed-in user's own posts in a pull-to-refresh list, pages them from the community
 * service, and lets each post be deleted or its photos opened full screen. initViews builds one
 * shared SearchWeiboParameter from the stored user id. It wires pull-down to a reset-and-reload
 * and pull-up to an append, then starts the first refresh a second later. loadData changes that
 * parameter object and the shared dataSource list before each request, and refreshListView appends
 * the results and ends the spinner. WeiboAdapter renders each post and gives it its own
 * ImageGridAdapter for its photos.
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
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.SearchWeiboParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.AppConfig;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.WeiboModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.dradetra.app.Widget.NoScrollGridView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.activity_my_weibo)
public class MyWeiboActivity extends BaseActivity {

    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshListView;
    
        
    /**
     * Inner ListView taken from the pull-to-refresh wrapper; the adapter and divider are set on
     * this view, not on the wrapper.
     */
    protected ListView mListView;
    protected WeiboAdapter mAdapter;
    /**
     * The same list instance is handed to WeiboAdapter, so adding to or clearing it here and then
     * calling notifyDataSetChanged is what changes the rows shown.
     */
    protected List<WeiboModel> dataSource;
    /**
     * Reused for every page request; after initViews only its offset is changed, by loadData.
     */
    protected SearchWeiboParameter parameter;

    @AfterViews
    protected void initViews(){
        initActionBar();
        AppConfig config = AppConfig.sharedInstance();
        
        parameter = new SearchWeiboParameter();
        parameter.setUserid(config.getUserId());
        parameter.setOffset(0);
        // Each request asks for at most 20 posts, starting at offset 0.
        parameter.setPagesize(20);
        
        mListView =  mPullRefreshListView.getRefreshableView();
        mListView.setDivider(null);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉刷新
                loadData(true);
                
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉加载更多
                loadData(false);
            }});
        
        // The list and adapter are created before the delayed first refresh can fire, so loadData
        // never sees a null dataSource.
        dataSource = new ArrayList<>();
        mAdapter = new WeiboAdapter(this, dataSource);
        mListView.setAdapter(mAdapter);
        
        // load data!
        new Handler().postDelayed(new Runnable() {  
            @Override
            public void run() {
                // The pull-to-refresh library shows its spinner and calls the refresh listener,
                // which runs loadData(true) for the first page.
                mPullRefreshListView.setRefreshing();
            }
        }, 1000);  
        
       
    }
    
    /**
     * AndroidAnnotations runs this on the main thread, as the adapter's data and
     * notifyDataSetChanged must be touched there. Items are appended in response order. An empty
     * list adds nothing but still stops the spinner.
     */
    @UiThread
    protected void refreshListView(List<WeiboModel> data){
        for(WeiboModel model:data){
            dataSource.add(model);
        }
        
        mAdapter.notifyDataSetChanged();
        // Call onRefreshComplete when the list has been refreshed.
        mPullRefreshListView.onRefreshComplete();
    }

    /**
     * A refresh clears the list right away and resets the offset to 0. Loading more takes the
     * offset from the current item count, so with 20 items loaded the next offset sent is 21.
     */
    protected void loadData(boolean refresh) {
        if(refresh){
            dataSource.clear();
            parameter.setOffset(0);
        }else{
            parameter.setOffset(dataSource.size() + 1);
        }
	    // A new service instance is created for each request; the call is asynchronous, and
	    // results arrive through the callback.
	    CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
		Call<List<WeiboModel>> call = client.weibo(parameter);
		
        call.enqueue(new retrofit2.Callback<List<WeiboModel>>(){
			@Override
			public void onResponse(Response<List<WeiboModel>> response) {
				// isSuccess is true for a 2xx HTTP status; other statuses have their error body
				// parsed into a message.
				if(response.isSuccess()){
				    List<WeiboModel> data = response.body();
					refreshListView(data);
				}else{
					// ops error happen
					mPullRefreshListView.onRefreshComplete();
					showErrorMessage(APIErrorUtil.parseError(response).getMessage());
				}
			}

			@Override
			public void onFailure(Throwable t) {
				// network fail
				mPullRefreshListView.onRefreshComplete();
				showErrorMessage("抱歉，网络连接失败，请重试");
			}});
       
    }
    
    /**
     * Replaces the action bar with a custom layout whose left image acts as a back button that
     * finishes the activity. The null checks let the layout leave out either view.
     */
    protected void initActionBar() {
        View loginActionBar = getLayoutInflater().inflate(R.layout.action_bar_normal, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(loginActionBar, params);

        ImageView imgLeft = (ImageView 
                ) loginActionBar.findViewById(R.id.imgLeft);

        if(imgLeft != null) {
            imgLeft.setImageResource(R.drawable.icon_back);
            imgLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        TextView actionBarTitle = (TextView
                ) loginActionBar.findViewById(R.id.txtTitle);
        if(actionBarTitle != null) actionBarTitle.setText("我的碎碎念");
    }
	
	/**
	 * Caches the child views of one post row, so they are looked up only when a row is inflated.
	 */
	static class ViewHolderItem {
		CircleImageView profile;
		TextView txtUserName;
		TextView txtLoveSort;
		TextView txtContent;
		TextView txtDetail;
		TextView txtComment;
		TextView txtZans;
		Button btnDelete;
		NoScrollGridView gridPhoto;
	}
	
	/**
	 * Holds the same list instance as the activity, so getCount and getItem always read the
	 * activity's current data.
	 */
	public class WeiboAdapter extends BaseAdapter {

		private Context context;
		private List<WeiboModel> dataSource;
		
		public WeiboAdapter(Context context, List<WeiboModel> source) {
			this.context = context;
			this.dataSource = source;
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
			// Row ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderItem viewHolder = null;
			// A holder is reused only when the recycled view carries one as its tag; otherwise the
			// row is inflated fresh and its child views are looked up.
			if (convertView != null && convertView.getTag() != null) {
				viewHolder = (ViewHolderItem) convertView.getTag();
			} else {
				LayoutInflater li = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.list_weibo_item, parent, false);

				viewHolder = new ViewHolderItem();
				viewHolder.profile = (CircleImageView) convertView
						.findViewById(R.id.profile_image);
				viewHolder.txtUserName = (TextView) convertView
						.findViewById(R.id.txtUserName);
				viewHolder.txtLoveSort = (TextView) convertView
						.findViewById(R.id.txtLoveSort);
				viewHolder.txtContent = (TextView) convertView
						.findViewById(R.id.txtContent);
				viewHolder.txtDetail = (TextView) convertView
						.findViewById(R.id.txtDetail);
				viewHolder.txtComment = (TextView) convertView
						.findViewById(R.id.txtComment);
				viewHolder.txtZans = (TextView) convertView
						.findViewById(R.id.txtZans);
				viewHolder.btnDelete = (Button) convertView
						.findViewById(R.id.btnDelete);
				
				viewHolder.gridPhoto = (NoScrollGridView) convertView
						.findViewById(R.id.gridImage);
			}
			
			// Positions past the end of the list return the row without binding any data.
			if (position < dataSource.size()) {
				final WeiboModel model = dataSource.get(position);
				
				// A non-empty avatar URL is loaded with Picasso; otherwise the default drawable is
				// set, which also replaces any image left over from an earlier binding.
				if (!ValidUtil.isEmpty(model.getAvatar())) {
					Picasso.with(MyWeiboActivity.this)
							.load(model.getAvatar())
							.into(viewHolder.profile);
				} else {
					viewHolder.profile
							.setImageResource(R.drawable.default_profile);
				}

				viewHolder.txtUserName.setText(model.getUsername());
				ConvertUtil.SetLoveSort(viewHolder.txtLoveSort, model.getLovesort());
				viewHolder.txtContent.setText(model.getContent());
				// Age, astro, province and city are joined with single spaces in that fixed order;
				// a null value prints as "null".
				viewHolder.txtDetail.setText(String.format("%s %s %s %s",
						model.getAge(),model.getAstro(),
						model.getProvince(),model.getCity()));
				
				// Concatenating with "" turns the count into text; passing a bare int to setText
				// would treat it as a string resource id.
				viewHolder.txtComment.setText(""+model.getCommentsCount());
				viewHolder.txtZans.setText(""+model.getZans());
				
				// The listener captures this row's model, so a click deletes that post by its
				// wbid. Each bind replaces the listener from the previous binding.
				viewHolder.btnDelete.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						showProcessDialog("删除...");
						
		        	    CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
		        		Call<Void> call = client.delweibo("" + model.getWbid());
		        		
		                call.enqueue(new retrofit2.Callback<Void>(){
		        			@Override
		        			public void onResponse(Response<Void> response) {
		        				hideProcessDialog();
		        				if(response.isSuccess()){
		        					showSuccessMessage("删除成功");
		        					// After a successful delete the list reloads from offset 0, so
		        					// the removed post disappears and paging starts over.
		        					loadData(true);
		        				}else{
		        					// ops error happen
		        					APIErrorModel error = APIErrorUtil.parseError(response);
		        					showErrorMessage(error.getMessage());
		        				}
		        			}

		        			@Override
		        			public void onFailure(Throwable t) {
		        				// network fail
		        				hideProcessDialog();
		        				showErrorMessage("抱歉，网络连接失败，请重试");
		        			}});
						
					}});
				
				// A new grid adapter is built on every bind, holding this post's photo list.
				ImageGridAdapter adapter = new ImageGridAdapter(MyWeiboActivity.this, model.getPhotolist());
				viewHolder.gridPhoto.setAdapter(adapter);
				viewHolder.gridPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Collects every photo path of the post. The tapped position is sent as
						// "index" so the pager opens on that photo; tapping the third of four
						// photos sends index 2 with four paths.
						String[] images = new String[model.getPhotolist().size()];
						for(int i=0;i<images.length;i++){
							images[i] = model.getPhotolist().get(i).getPhotopath();
						}
						
						Intent intent = new Intent(MyWeiboActivity.this, PhotoPagerActivity.class);
						intent.putExtra("index", position);
						intent.putExtra("imgs", images);
						startActivity(intent);
						
					}});
			}

			return convertView;
		}

	}
	
	/**
	 * Caches the single image view of one grid cell.
	 */
	static class ViewHolderGridItem{
		ImageView imageItem;
	}
	
	/**
	 * Shows one post's photos as grid cells; it shares the photo list it was given.
	 */
	public class ImageGridAdapter extends BaseAdapter {
		private Context context;
		private List<WeiboModel.WeiboPhto> dataSource;

		public ImageGridAdapter(Context context, List<WeiboModel.WeiboPhto> dataSource) {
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
			ViewHolderGridItem viewHolder = null;
			if (convertView != null && convertView.getTag() != null) {
				viewHolder = (ViewHolderGridItem) convertView.getTag();
			} else {
				LayoutInflater li = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li
						.inflate(R.layout.grid_image_item, parent, false);

				viewHolder = new ViewHolderGridItem();
				viewHolder.imageItem = (ImageView) convertView
						.findViewById(R.id.imageItem);
			}

			if (position < dataSource.size()) {
				
				WeiboModel.WeiboPhto photoUrl = dataSource.get(position);
				// An empty path shows the default drawable instead of starting a load.
				if (photoUrl.getPhotopath().length() > 0) {
					Picasso.with(context)
							.load(photoUrl.getPhotopath())
							.into(viewHolder.imageItem);
				} else {
					viewHolder.imageItem
							.setImageResource(R.drawable.default_profile);
				}
			}
			return convertView;
		}
	}
}
