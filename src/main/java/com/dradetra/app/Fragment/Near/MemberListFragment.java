/*
 * Shows a pull-to-refresh grid of nearby members of one group and pages through them with Retrofit
 * calls driven by a shared SearchMemberParameter. The search panel's sort labels, user id box and
 * reset button edit that parameter, and the advance search screen can replace it through
 * onActivityResult. loadData sends the parameter, and its callback goes through hideProcess into
 * refreshGridView or showMessage. refreshGridView appends members to the list the adapter reads
 * and upserts each member's name and avatar into the local database. A grid tap opens the member's
 * detail screen.
 */
package com.dradetra.app.Fragment.Near;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.MemberClient;
import com.dradetra.app.API.Paramter.SearchMemberParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Activity.AdvanceSearchActivity_;
import com.dradetra.app.Activity.MemberDetailActivity_;
import com.dradetra.app.Bean.RongCloudUserBean;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.MemberModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.DBHelper;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EFragment(R.layout.fragment_member_list)
public class MemberListFragment extends Fragment {

    /**
     * Group value read from the arguments; resetSearchParameter copies it into every fresh
     * parameter object.
     */
    protected int mType;

    @ViewById(R.id.layoutSearch)
    protected LinearLayout layoutSearch;

    protected MemberGridAdapter adapter;

    @ViewById(R.id.txtT)
    protected TextView txtT;

    @ViewById(R.id.txtP)
    protected TextView txtP;

    @ViewById(R.id.txtH)
    protected TextView txtH;

    public LinearLayout getLayoutSearch() {
        return layoutSearch;
    }

    @ViewById(R.id.etUserId)
    protected TextView etUserId;

    /**
     * Builds the generated subclass and stores the group under "Type", the key onCreate reads
     * back.
     */
    public static final MemberListFragment_ newInstance(int type) {
        MemberListFragment_ fragment = new MemberListFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("Type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on newInstance having set the arguments.
        mType = getArguments().getInt("Type");
    }

    @Click(R.id.txtT)
    protected void onTClick(){
        // A sort label only changes the parameter and highlights itself; no request is sent until
        // the search OK button, a pull or another reload.
        parameter.setLovesort(1);
        txtT.setTextColor(getActivity().getResources().getColor(R.color.colorLight));
        txtP.setTextColor(getActivity().getResources().getColor(R.color.closeBlack));
        txtH.setTextColor(getActivity().getResources().getColor(R.color.closeBlack));
    }

    @Click(R.id.txtP)
    protected void onPClick(){
        parameter.setLovesort(2);
        txtT.setTextColor(getActivity().getResources().getColor(R.color.closeBlack));
        txtP.setTextColor(getActivity().getResources().getColor(R.color.colorLight));
        txtH.setTextColor(getActivity().getResources().getColor(R.color.closeBlack));
    }

    @Click(R.id.txtH)
    protected void onHClick(){
        parameter.setLovesort(3);
        txtT.setTextColor(getActivity().getResources().getColor(R.color.closeBlack));
        txtP.setTextColor(getActivity().getResources().getColor(R.color.closeBlack));
        txtH.setTextColor(getActivity().getResources().getColor(R.color.colorLight));
    }

    @Click(R.id.layoutReset)
    protected void onResetClick(){
        // Clears the highlights and the id box, rebuilds the parameter so the sort, region and age
        // filters return to -1, then reloads from the first page.
        txtT.setTextColor(getActivity().getResources().getColor(R.color.closeBlack));
        txtP.setTextColor(getActivity().getResources().getColor(R.color.closeBlack));
        txtH.setTextColor(getActivity().getResources().getColor(R.color.closeBlack));
        etUserId.setText("");
        resetSearchParameter();
        showSearch(false);
        loadData(true);
    }

    @Click(R.id.layoutSearchOK)
    protected void onSearchClick(){
        // Sets only the user id; any sort chosen from the labels stays in the same parameter
        // object.
        String userId = etUserId.getText().toString().trim();
        parameter.setUserid(userId);
        loadData(true);
        showSearch(false);
    }

    @Click(R.id.btnAdvanceSearch)
    protected void onAdvanceSearchClick(){
        Intent intent = new Intent(getActivity(), AdvanceSearchActivity_.class);
        // Request code 100 is the one onActivityResult checks before taking the returned
        // parameter.
        startActivityForResult(intent, 100);
    }

    @ViewById(R.id.pull_refresh_grid)
    protected PullToRefreshGridView mPullRefreshGridView;
    protected GridView mGridView;

    protected ProgressDialog mProcess;
    /**
     * Shared request state, edited by the click handlers and loadData and replaced whole by
     * resetSearchParameter or the advance search result.
     */
    protected SearchMemberParameter parameter;
    private List<MemberModel> dataSource;

    @AfterViews
    protected void initViews(){
        // The parameter must exist before loadData runs, because loadData dereferences it, and
        // dataSource must exist before the last call because a refresh clears it.
        resetSearchParameter();
        showSearch(false);
        mGridView = mPullRefreshGridView.getRefreshableView();
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadData(false);
            }
        });

        dataSource = new ArrayList<>();
        adapter = new MemberGridAdapter(getActivity(), dataSource);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter reads this same list, so a grid position maps straight to the member
                // drawn there.
                MemberModel memberModel = dataSource.get(position);

                Intent intent = new Intent(getActivity(), MemberDetailActivity_.class);
                intent.putExtra("UserId", memberModel.getUserid());
                intent.putExtra("UserName", memberModel.getUsername());
                startActivity(intent);
            }
        });
        loadData(true);
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.DETACHED)
    protected void showMessage(String msg){
        // Skipped once the fragment is detached, so a late callback raises no alert on a missing
        // activity.
        Crouton.makeText(getActivity(), msg, Style.ALERT).show();
    }

    @UiThread
    protected void hideProcess() {
        if(mProcess != null) {
            mProcess.dismiss();
        }
        // The answer may come after the view is gone (the tab left or the screen turned).
        if(mPullRefreshGridView != null) {
            mPullRefreshGridView.onRefreshComplete();
        }
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.DETACHED)
    protected void showProcess(String msg){
        // Indeterminate and not cancelable, so only hideProcess dismisses it.
        mProcess = ProgressDialog.show(getActivity(), "", msg, true, false);
    }

    public void showSearch(boolean isShow){
        layoutSearch.setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void refreshGridView(List<MemberModel> data){

        // Runs on the UI thread and is skipped once the view is destroyed, so a reply that arrives
        // after the tab is left touches neither grid nor adapter.
        DbManager db = x.getDb(DBHelper.getDaoConfig());
        for(MemberModel model : data){
            dataSource.add(model);

            // Each member is upserted by userId. An existing row only gets its userProfile
            // replaced, so the stored name stays as first saved. A DbException is swallowed inside
            // the loop, so the next member is still saved.
            try{
                RongCloudUserBean rongCloudUserBean = db.selector(RongCloudUserBean.class).where("userId", "=", model.getUserid()).findFirst();
                if(rongCloudUserBean != null){
                    rongCloudUserBean.setUserProfile(model.getAvatar());
                    db.update(rongCloudUserBean, "userProfile");
                }else{
                    RongCloudUserBean newUser = new RongCloudUserBean();
                    newUser.setUserId(model.getUserid());
                    newUser.setUserName(model.getUsername());
                    newUser.setUserProfile(model.getAvatar());
                    db.save(newUser);
                }
            }catch(DbException xe){

            }
        }

        // The fragment and adapter share one list, so this redraws the grid with the appended
        // rows.
        adapter.notifyDataSetChanged();
        mPullRefreshGridView.onRefreshComplete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 999, or no data (the Back key), keeps the current parameters.
        if(resultCode == 999 || data == null){

        }else{
            // The returned object replaces the whole parameter, so its values decide the sort, the
            // user id and every filter.
            if(requestCode == 100) {
                parameter = (SearchMemberParameter)data.getSerializableExtra("SearchValue");
                loadData(true);
            }
        }
    }

    protected void loadData(boolean refresh){
        // A refresh shows the dialog, empties the list and starts at offset 0. Paging instead sets
        // the offset from the rows already shown.
        showSearch(false);

        if(refresh) {
            showProcess("加载数据...");
            dataSource.clear();
            parameter.setOffset(0);
        }else{
            // With 20 rows loaded, the next request asks for offset 21.
            parameter.setOffset(dataSource.size() + 1);
        }

        MemberClient client = ServiceGenerator.createService(MemberClient.class);
        // enqueue returns at once, and the reply comes through the callback.
        Call<List<MemberModel>> call = client.nearbymembers(parameter);
        call.enqueue(new Callback<List<MemberModel>>() {
            @Override
            public void onResponse(Response<List<MemberModel>> response) {
                hideProcess();
                // A successful body goes to refreshGridView; an error body is parsed into a
                // message, and a network failure gets a fixed message.
                if (response.isSuccess()) {
                    List<MemberModel> data = response.body();
                    refreshGridView(data);
                }else{
                    APIErrorModel error = APIErrorUtil.parseError(response);
                    showMessage(error.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideProcess();
                showMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void stopRefresh(){
        // Ends the pull indicator on the UI thread, skipped after the view is destroyed.
        mPullRefreshGridView.onRefreshComplete();
    }

    protected void resetSearchParameter(){
        // A new object each time, so a parameter taken from advance search is dropped here.
        parameter = new SearchMemberParameter();
        parameter.setGroup(mType);

        parameter.setLovesort(-1);//-1 all 1 T 2 P 3 H
        parameter.setUserid("");
        parameter.setProvinceid(-1);
        parameter.setCityid(-1);

        parameter.setStartage(-1);

        parameter.setEndage(-1);

        parameter.setOffset(0);
        // Pages hold 20 members, and the paging offset in loadData counts from this.
        parameter.setPagesize(20);
    }

    /**
     * Caches the four child views of one grid cell.
     */
    static class ViewHolderItem {
        ImageView imgProfile;
        TextView txtName;
        TextView txtDistance;
        TextView txtLoveSort;
    }

    /**
     * Reads the list it is given without copying it, so the fragment's appends and clears show up
     * after notifyDataSetChanged.
     */
    public class MemberGridAdapter extends BaseAdapter {
        private Context context;
        private List<MemberModel> dataSource;

        public MemberGridAdapter(Context context, List<MemberModel> dataSource){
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
            // Every row reports id 0, so code needing stable row ids cannot use it.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem viewHolder;
            // A view is inflated whenever the recycled one is missing or carries no tag, and the
            // holder is then filled from the new view.
            if(convertView == null || convertView.getTag() == null) {

                LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.member_grid_item, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
                viewHolder.txtLoveSort = (TextView) convertView.findViewById(R.id.txtLoveSort);
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                viewHolder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
            }else{
                viewHolder = (ViewHolderItem) convertView.getTag();
            }

            // Skips binding when the position is past the list, for example after a refresh has
            // cleared it.
            if(position < dataSource.size()) {
                MemberModel memberModel = dataSource.get(position);
                // An empty avatar string falls back to the bundled default picture instead of a
                // Picasso load.
                if(memberModel.getAvatar().length() > 0){
                    Picasso.with(context).load(memberModel.getAvatar()).into(viewHolder.imgProfile);
                }else{
                    viewHolder.imgProfile.setImageResource(R.drawable.default_profile);
                }
                viewHolder.txtName.setText(memberModel.getUsername());
                // 4007600 marks a member whose distance is unknown
                if(memberModel.getDistance() == 4007600) {
                    viewHolder.txtDistance.setText("未知");
                }else{
                    // Rounds to whole kilometres, so a distance of 3.6 shows as "4 km".
                    viewHolder.txtDistance.setText(Math.round(memberModel.getDistance()) + " km");
                }
                // ConvertUtil maps the lovesort code to the label text.
                ConvertUtil.SetLoveSort(viewHolder.txtLoveSort, memberModel.getLovesort());
            }

            return convertView;
        }

    }
}
