/*
 * Shows one member's profile. initViews reads the member id and name from the launching intent,
 * builds the action bar and calls getUserDetail. A successful response is stored in
 * mCurrentDetailModel and handed to loadData, which fills the text fields, photo grid, diary list
 * and supply list, and sets mDetail. Follow, like, blacklist and chat act on mCurrentDetailModel,
 * while the avatar and photo taps read mDetail, so each action does nothing until the detail
 * request has succeeded. The activity also registers itself as the chat library's user info
 * provider and answers with the loaded member's id, name and avatar.
 */
package com.dradetra.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.MemberClient;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.AppConfig;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.MemberDetailModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ConvertUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_member_detail)
public class MemberDetailActivity extends BaseActivity implements RongIM.UserInfoProvider {

    /**
     * AndroidAnnotations binds these view fields before initViews runs; loadData writes each
     * profile value into the matching text view.
     */
    @ViewById(R.id.imgProfile)
    protected ImageView mImgProfile;
    @ViewById(R.id.txtMonoLog)
    protected TextView mTxtMonoLog;
    @ViewById(R.id.txtDetail)
    protected TextView mTxtDetail;
    @ViewById(R.id.txtHeight)
    protected TextView mTxtHeight;
    @ViewById(R.id.txtEducation)
    protected TextView mTxtEducation;
    @ViewById(R.id.txtMarry)
    protected TextView mTxtMarry;
    @ViewById(R.id.txtNational)
    protected TextView mTxtNational;
    @ViewById(R.id.txtJobs)
    protected TextView mTxtJobs;
    @ViewById(R.id.txtHousing)
    protected TextView mTxtHousing;
    @ViewById(R.id.txtCaring)
    protected TextView mTxtCaring;
    @ViewById(R.id.txtSalary)
    protected TextView mTxtSalary;
    @ViewById(R.id.txtCity)
    protected TextView mTxtCity;
    @ViewById(R.id.txtWeight)
    protected TextView mTxtWeight;
    @ViewById(R.id.txtChildrenStatus)
    protected TextView mTxtChildrenStatus;
    @ViewById(R.id.txtBlood)
    protected TextView mTxtBlood;
    @ViewById(R.id.txtCompanytype)
    protected TextView mTxtCompanytype;
    @ViewById(R.id.txtLunar)
    protected TextView mTxtLunar;
    @ViewById(R.id.txtFaith)
    protected TextView mTxtFaith;
    @ViewById(R.id.txtLanguage)
    protected TextView mTxtLanguage;
    @ViewById(R.id.txtSmoking)
    protected TextView mTxtSmoking;
    @ViewById(R.id.txtDrinking)
    protected TextView mTxtDrinking;
    @ViewById(R.id.txtFood)
    protected TextView mTxtFood;
    @ViewById(R.id.txtTravel)
    protected TextView mTxtTravel;
    @ViewById(R.id.txtSports)
    protected TextView mTxtSports;
    @ViewById(R.id.txtInterest)
    protected TextView mTxtInterest;
    @ViewById(R.id.scrollPhoto)
    protected GridView mScrollPhoto;
    @ViewById(R.id.txtLoveSort)
    protected TextView mTxtLoveSort;
    @ViewById(R.id.layoutDiary)
    protected LinearLayout mLayoutDiary;
    @ViewById(R.id.layoutSupply)
    protected LinearLayout mLayoutSupply;
    @ViewById(R.id.layoutAction)
    protected LinearLayout mLayoutAction;

    /**
     * Both come from the UserId and UserName intent extras. userId is the key sent to the detail
     * request and is compared with the logged-in user's id.
     */
    protected String userId;
    protected String userName;
    /**
     * Set from the detail response body just before loadData runs. Follow, like, blacklist, chat
     * and getUserInfo all treat null as not loaded yet.
     */
    protected MemberDetailModel mCurrentDetailModel;
    /**
     * Holds the same model, but it is assigned inside loadData; the avatar tap and the photo-grid
     * click handler read this field.
     */
    protected MemberDetailModel mDetail;


    /**
     * Runs once the views are bound. For a logged-in user viewing their own id, the action row is
     * hidden, so follow, like and message are not offered on their own profile. The provider is
     * registered before the request is sent.
     */
    @AfterViews
    protected void initViews() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("UserId");
        userName = intent.getStringExtra("UserName");

        AppConfig config = AppConfig.sharedInstance();
        if (AppConfig.isLogin()) {
            // The extra can be missing, which leaves userId null; the null check keeps equals from
            // being called on it.
            if (userId != null && userId.equals(config.getUserId())) {
                mLayoutAction.setVisibility(View.GONE);
            }
        }

        RongIM.setUserInfoProvider(this, true);

        initActionBar();
        getUserDetail();
    }

    /**
     * Inflates the custom action bar. The back arrow finishes the activity, and the settings image
     * is shown and given the popup menu only for a logged-in user.
     */
    protected void initActionBar() {
        mActionBarView = instanceActionBar(R.layout.action_bar_member_detail);

        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        mActionBarRightImage = (ImageView) mActionBarView.findViewById(R.id.imgSetting);

        // The title uses the name passed in the intent, so it shows before the network detail
        // arrives.
        mTxtActionBarTitle.setText(userName);

        if (mActionBarLeftImage != null) {
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MemberDetailActivity.this.finish();
                }
            });
        }

        if (AppConfig.isLogin()) {
            mActionBarRightImage.setVisibility(View.VISIBLE);
            mActionBarRightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(MemberDetailActivity.this, mActionBarRightImage);
                    popup.getMenuInflater().inflate(R.menu.detail_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The item is matched by its displayed title text, so changing that
                            // title in the menu resource would stop onBlackClick from being
                            // reached. Every item click returns true, whichever item it is.
                            if (menuItem.getTitle().equals("黑名单")) {
                                onBlackClick();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        } else {
            mActionBarRightImage.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the full avatar only when the avatar path is non-empty. mDetail is set in loadData,
     * and until then a tap does nothing.
     */
    @Click(R.id.imgProfile)
    protected void onClickImageProfile() {
        if (mDetail != null && !ValidUtil.isEmpty(mDetail.getAvatar())) {
            Intent intent = new Intent(this, PhotoViewActivity.class);
            intent.putExtra("url", mDetail.getAvatar());
            startActivity(intent);
        }
    }

    /**
     * Reached only from the popup menu. It blacklists the member currently shown and reports
     * success or the server's error message. Before the detail has loaded it does nothing.
     */
    protected void onBlackClick() {
        if (mCurrentDetailModel == null) {
            return;
        }
        showProcessDialog("正在处理...");
        MemberClient client = ServiceGenerator.createService(MemberClient.class);
        // Retrofit runs the call asynchronously. Both callbacks hide the progress dialog first, so
        // the dialog closes on success, HTTP error and network failure alike.
        Call<Void> call = client.blackuser(mCurrentDetailModel.getUserid());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response) {
                hideProcessDialog();
                if (response.isSuccess()) {
                    showSuccessMessage("拉黑成功");
                } else {
                    // On an HTTP error the body is parsed into APIErrorModel, and its message is
                    // shown as given by the server.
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

    @UiThread
    protected void loadData(MemberDetailModel model) {

        // An empty avatar path leaves the layout's default image in place.
        if (!ValidUtil.isEmpty(model.getAvatar())) {
            Picasso.with(this).load(model.getAvatar()).into(mImgProfile);
        }

        mDetail = model;

        ConvertUtil.SetLoveSort(mTxtLoveSort, model.getLovesort());

        // Example: age 28, astro A, height 170, province P, city C, zans 5 and charms 12 give "28
        // A 170cm P-C 5赞 魅力值 12". A null getter is printed as the text null.
        mTxtDetail.setText(String.format("%s %s %scm %s-%s %s赞 魅力值 %s", model.getAge(), model.getAstro(), model.getHeight(), model.getProvince(), model.getCity(), model.getZans(), model.getCharms()));

        // An empty monolog shows a prompt to add one instead of a blank line.
        if (ValidUtil.isEmpty(model.getMonolog())) {
            mTxtMonoLog.setText("添加内心独白，让更多的人认识你！");
        } else {
            mTxtMonoLog.setText(model.getMonolog());
        }

        mTxtHeight.setText(String.format("%scm", model.getHeight()));
        mTxtEducation.setText(model.getEducation());
        mTxtMarry.setText(model.getMarrystatus());
        mTxtNational.setText(model.getNational());
        mTxtJobs.setText(model.getJobs());
        mTxtHousing.setText(model.getHousing());
        mTxtCaring.setText(model.getCaring());
        mTxtSalary.setText(model.getSalary());
        mTxtCity.setText(String.format("%s %s", model.getProvince(), model.getCity()));
        mTxtWeight.setText(model.getWeight());
        mTxtLunar.setText(model.getLunar());
        mTxtFaith.setText(model.getFaith());
        mTxtBlood.setText(model.getBlood());
        mTxtCompanytype.setText(model.getCompanytype());
        mTxtChildrenStatus.setText(model.getChildrenstatus());
        mTxtLanguage.setText(model.getLanguage());
        mTxtSmoking.setText(model.getSmoking());
        mTxtDrinking.setText(model.getDrinking());
        mTxtFood.setText(model.getFood());
        mTxtTravel.setText(model.getTravel());
        mTxtSports.setText(model.getSports());
        mTxtInterest.setText(model.getInterest());

        // The adapter keeps the same list reference as dataSource. With no photos the grid is
        // hidden and no click listener is attached.
        dataSource = model.getPhotolist();
        adapter = new ImageGridAdpater(this, dataSource);
        mScrollPhoto.setAdapter(adapter);

        if (dataSource.size() == 0) {
            mScrollPhoto.setVisibility(View.GONE);
        } else {
            mScrollPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The pager gets the full uploadfiles paths of all photos, while the grid
                    // cells show thumbfiles. The tapped position i becomes the pager's starting
                    // index. Example: tapping the third of five photos sends index 2 and an array
                    // of five paths.
                    String[] images = new String[mDetail.getPhotolist().size()];
                    for (int k = 0; k < images.length; k++) {
                        images[k] = (mDetail.getPhotolist().get(k)).getUploadfiles();
                    }
                    Intent intent = new Intent(MemberDetailActivity.this, PhotoPagerActivity.class);
                    intent.putExtra("index", i);
                    intent.putExtra("imgs", images);
                    startActivity(intent);
                }
            });
        }

        // Each diary title becomes a gray TextView of 12sp with 20-pixel margins on all sides,
        // appended to mLayoutDiary in list order.
        for (MemberDetailModel.Diary item : model.getDiarylist()) {
            TextView txt = new TextView(MemberDetailActivity.this);
            txt.setText(item.getTitle());
            txt.setTextColor(getResources().getColor(R.color.gray));
            txt.setTextSize(12);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(20, 20, 20, 20);
            txt.setLayoutParams(param);
            mLayoutDiary.addView(txt);
        }

        // Supply titles are built the same way and appended to mLayoutSupply.
        for (MemberDetailModel.Supply item : model.getSupplylist()) {
            TextView txt = new TextView(MemberDetailActivity.this);
            txt.setText(item.getTitle());
            txt.setTextColor(getResources().getColor(R.color.gray));
            txt.setTextSize(12);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(20, 20, 20, 20);
            txt.setLayoutParams(param);
            mLayoutSupply.addView(txt);
        }

    }

    /**
     * Follow, like and message all share one pattern. A logged-out user gets a login prompt and no
     * request is sent; before the detail has loaded a tap does nothing.
     */
    @Click(R.id.imgFollow)
    protected void onClickFollow() {
        if (!AppConfig.isLogin()) {
            Crouton.makeText(MemberDetailActivity.this, R.string.message_login_first, Style.ALERT).show();
        } else if (mCurrentDetailModel != null) {
            showProcessDialog("正在关注...");
            MemberClient client = ServiceGenerator.createService(MemberClient.class);
            // The follow request targets the user id from the loaded detail, not the id from the
            // intent.
            Call<Void> call = client.follow(mCurrentDetailModel.getUserid());
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Response<Void> response) {
                    hideProcessDialog();
                    if (response.isSuccess()) {
                        showSuccessMessage("关注成功");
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
    }

    @Click(R.id.imgZans)
    protected void onClickZans() {
        if (!AppConfig.isLogin()) {
            Crouton.makeText(MemberDetailActivity.this, R.string.message_login_first, Style.ALERT).show();
        } else if (mCurrentDetailModel != null) {
            showProcessDialog("正在赞...");
            MemberClient client = ServiceGenerator.createService(MemberClient.class);
            // Follows the same request and callback pattern as follow, against the zan endpoint,
            // with its own progress and success texts.
            Call<Void> call = client.zan(mCurrentDetailModel.getUserid());
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Response<Void> response) {
                    hideProcessDialog();
                    if (response.isSuccess()) {
                        showSuccessMessage("赞成功");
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
    }


    @Click(R.id.imgMessage)
    protected void onClickMessage() {
        if (!AppConfig.isLogin()) {
            Crouton.makeText(MemberDetailActivity.this, R.string.message_login_first, Style.ALERT).show();
        } else if (mCurrentDetailModel != null) {
            // The chat opens only when the chat library instance exists. It is given the loaded
            // member's id and username.
            if (RongIM.getInstance() != null)
                RongIM.getInstance().startPrivateChat(MemberDetailActivity.this, mCurrentDetailModel.getUserid(), mCurrentDetailModel.getUsername());
        }
    }

    /**
     * Called once, from initViews. On an HTTP error or a network failure mCurrentDetailModel stays
     * null and only an error message appears, so every action on the screen stays inert.
     */
    @Background
    protected void getUserDetail() {
        showProcessDialog("获取数据...");
        MemberClient client = ServiceGenerator.createService(MemberClient.class);
        Call<MemberDetailModel> call = client.memberDetail(userId);
        call.enqueue(new Callback<MemberDetailModel>() {
            @Override
            public void onResponse(Response<MemberDetailModel> response) {
                hideProcessDialog();
                if (response.isSuccess()) {
                    mCurrentDetailModel = response.body();
                    loadData(mCurrentDetailModel);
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

    /**
     * Answers only for the member loaded here, when the chat library asks about that id. Returns
     * null for other ids and until the detail response has set mCurrentDetailModel.
     */
    @Override
    public UserInfo getUserInfo(String userId) {
        if (userId != null && mCurrentDetailModel != null && userId.equals(mCurrentDetailModel.getUserid())) {
            // The returned record carries the loaded member's id, username and avatar path, parsed
            // into a Uri.
            return new UserInfo(mCurrentDetailModel.getUserid(), mCurrentDetailModel.getUsername(), Uri.parse(mCurrentDetailModel.getAvatar()));
        }

        return null;
    }

    /**
     * Photo list from the last loadData call; the grid adapter reads this same list.
     */
    private List<MemberDetailModel.Photo> dataSource;
    protected ImageGridAdpater adapter;

    /**
     * Grid adapter for the member's photos. It creates one cell per list entry and loads each
     * entry's thumbnail into it.
     */
    public class ImageGridAdpater extends BaseAdapter {
        private Context context;
        private List<MemberDetailModel.Photo> dataSource;


        public ImageGridAdpater(Context context, List<MemberDetailModel.Photo> dataSource) {
            this.context = context;
            this.dataSource = dataSource;
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int i) {
            return dataSource.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, so the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolderItem viewHolder = null;

            // A cell is inflated from image_grid_item when the given view is null or carries no
            // holder tag.
            if (view == null || view.getTag() == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.image_grid_item, viewGroup, false);

                viewHolder = new ViewHolderItem();
                viewHolder.imgView = (ImageView) view.findViewById(R.id.imgView);
            } else {
                viewHolder = (ViewHolderItem) view.getTag();
            }

            // The position is checked against the list size before it is read. A thumbnail path of
            // length zero leaves the cell's image unchanged.
            if (i < dataSource.size()) {
                MemberDetailModel.Photo model = dataSource.get(i);

                if (model.getThumbfiles().length() > 0) {
                    Picasso.with(context).load(model.getThumbfiles()).into(viewHolder.imgView);
                }
            }

            return view;
        }
    }

    /**
     * Holds the image view of one grid cell.
     */
    static class ViewHolderItem {
        ImageView imgView;
    }

}
