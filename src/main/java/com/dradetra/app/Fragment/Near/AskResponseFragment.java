/*
 * Lists responses fetched page by page from the response service, ordered by update_date, and each
 * row has a button that opens a private chat with the responder. initViews builds the shared
 * parameter and list and starts the first load. loadData queues an asynchronous call whose
 * callback either appends the page through refreshListView or runs hideProcess then showMessage.
 * showProcess stores a progress dialog in mProcess for hideProcess to dismiss. MemberFragment
 * calls loadData(true) each time this page is selected.
 */
package com.dradetra.app.Fragment.Near;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.Paramter.SearchResponseParameter;
import com.dradetra.app.API.ResponseClient;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.ResponseModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.rong.imkit.RongIM;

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

@EFragment(R.layout.fragment_ask_response)
public class AskResponseFragment extends Fragment {
    @ViewById(R.id.pull_refresh_list)
    protected PullToRefreshListView mPullRefreshLsitView;
    protected ListView mListView;
    protected ResponseAdapter adapter;
    private List<ResponseModel> dataSource;
    /**
     * Set to update_date once in initViews and copied into the parameter; nothing here changes it.
     */
    protected String mOrder;
    /**
     * Null until showProcess runs, which is why hideProcess checks it first.
     */
    protected ProgressDialog mProcess;
    protected SearchResponseParameter parameter;

    @AfterViews
    protected void initViews() {
        mOrder = "update_date";
        parameter = new SearchResponseParameter();
        parameter.setOrder(mOrder);
        parameter.setOffset(0);
        parameter.setPagesize(20);

        mListView = mPullRefreshLsitView.getRefreshableView();
        // Pulling down reloads from offset 0; pulling up appends the next page.
        mPullRefreshLsitView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
            }
        });

        // The adapter receives this same list instance, so later adds and clears reach it
        // directly.
        dataSource = new ArrayList<ResponseModel>();
        adapter = new ResponseAdapter(getActivity(), dataSource);
        mListView.setAdapter(adapter);
        loadData(true);
    }

    /**
     * Appends the page in server order, refreshes the rows, then stops the pull indicator; it is
     * skipped once the view is destroyed.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void refreshListView(List<ResponseModel> data) {
        for (ResponseModel model : data) {
            dataSource.add(model);
        }
        adapter.notifyDataSetChanged();
        mPullRefreshLsitView.onRefreshComplete();
    }

    /**
     * Skipped only when the fragment is detached, not merely when its view is destroyed.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.DETACHED)
    protected void showMessage(String msg) {
        Crouton.makeText(getActivity(), msg, Style.ALERT).show();
    }

    @UiThread
    protected void hideProcess() {
        if (mProcess != null) {
            mProcess.dismiss();
        }
        // The answer may come after the view is gone (the tab left or the screen turned).
        if (mPullRefreshLsitView != null) {
            mPullRefreshLsitView.onRefreshComplete();
        }
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.DETACHED)
    protected void showProcess(String msg) {
        // Indeterminate, with an empty title; passing false as cancelable means the Back key
        // cannot dismiss it, so hideProcess must.
        mProcess = ProgressDialog.show(getActivity(), "", msg, true, false);
    }

    /**
     * With refresh true, the list is cleared and the offset reset to 0; otherwise the offset is
     * the row count plus one, so 20 rows give offset 21.
     */
    protected void loadData(boolean refresh) {
        if (refresh) {
            dataSource.clear();
            parameter.setOffset(0);
        }
        else{
            parameter.setOffset(dataSource.size()+1);
        }
        // Each load creates a new service and a new call from the shared parameter.
        ResponseClient client = ServiceGenerator.createService(ResponseClient.class);
        Call<List<ResponseModel>> call = client.responselist(parameter);
        call.enqueue(new Callback<List<ResponseModel>>() {
            @Override
            public void onResponse(Response<List<ResponseModel>> response) {
                if (response.isSuccess()){
                    List<ResponseModel> data = response.body();
                    refreshListView(data);
                }
                else{
                    // The indicators are stopped, then the server's own error message is shown as
                    // an alert.
                    hideProcess();
                    APIErrorModel error = APIErrorUtil.parseError(response);
                    showMessage(error.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideProcess();
                // A network or conversion failure stops the indicators and shows a fixed retry
                // message.
                showMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    /**
     * An inner class, so it can use the fragment's getActivity for image loading and for opening
     * the chat.
     */
    public class ResponseAdapter extends BaseAdapter {
        private Context context;
        private List<ResponseModel> dataSource;

        public ResponseAdapter(Context c, List<ResponseModel> list) {
            context = c;
            dataSource = list;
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
            // Every item id is 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolderItem viewHolder;
            // A new row is inflated when there is no recycled view or it has no tag; otherwise the
            // holder is read from the tag.
            if (view == null || view.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_response_item, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.imgBackground = (RoundedImageView) view.findViewById(R.id.imgBackground);
                viewHolder.imgProfile = (CircleImageView) view.findViewById(R.id.profile_image);
                viewHolder.txtUserName = (TextView) view.findViewById(R.id.txtUserName);
                viewHolder.txtLoveSort = (TextView) view.findViewById(R.id.txtLoveSort);
                viewHolder.txtAge = (TextView) view.findViewById(R.id.txtAge);
                viewHolder.txtLocation = (TextView) view.findViewById(R.id.txtLocation);
                viewHolder.txtContent = (TextView) view.findViewById(R.id.txtContent);
                viewHolder.btnResponse = (Button) view.findViewById(R.id.btnResponse);
            } else {
                viewHolder = (ViewHolderItem) view.getTag();
            }

            if (position < dataSource.size()) {
                final ResponseModel model = dataSource.get(position);
                // Each image is requested only when its URL is non-empty; there is no fallback
                // drawable.
                if (!ValidUtil.isEmpty(model.getImageUrl())) {
                    Picasso.with(getActivity()).load(model.getImageUrl()).into(viewHolder.imgBackground);
                }
                if (!ValidUtil.isEmpty(model.getAvatar())) {
                    Picasso.with(getActivity()).load(model.getAvatar()).into(viewHolder.imgProfile);
                }
                viewHolder.txtUserName.setText(model.getUsername());
                ConvertUtil.SetLoveSort(viewHolder.txtLoveSort, model.getLovesort());
                viewHolder.txtAge.setText(String.format("%s", model.getAge()));
                // Province and city are joined with one space.
                viewHolder.txtLocation.setText(String.format("%s %s", model.getProvince(), model.getCity()));
                viewHolder.txtContent.setText(model.getRespondContent());

                // Set again on every bind so the listener captures this row's model.
                viewHolder.btnResponse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chat opens only when the IM client instance exists; otherwise the
                        // tap does nothing.
                        if (RongIM.getInstance() != null) {
                            RongIM.getInstance().startPrivateChat(getActivity(), model.getUserid(), model.getUsername());
                        }
                    }
                });
            }
            return view;
        }
    }

    static class ViewHolderItem {
        CircleImageView imgProfile;
        RoundedImageView imgBackground;
        TextView txtUserName, txtLoveSort, txtAge, txtLocation, txtContent;
        Button btnResponse;
    }
}
