package com.dradetra.app.Fragment.Mine;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.Activity.MyArticleActivity_;
import com.dradetra.app.Activity.MyWeiboActivity_;
import com.dradetra.app.Activity.UserListActivity_;
import com.dradetra.app.Activity.WebViewActivity_;
import com.dradetra.app.AppConfig;
import com.dradetra.app.MainActivity;
import com.dradetra.app.Model.UserProfileModel;
import com.dradetra.app.R;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The "mine" tab: the logged-in user, the profile loaded from the server, and the rows to the
 * user's own lists. MainActivity calls initViews after a login and initData after the profile
 * was edited.
 */
@EFragment(R.layout.fragment_mine)
public class MineFragment extends Fragment {

    @ViewById(R.id.imgProfile)
    protected ImageView mImgProfile;
    @ViewById(R.id.txtUserName)
    protected TextView mTxtUserName;
    @ViewById(R.id.txtUserId)
    protected TextView mTxtUserId;
    @ViewById(R.id.txtProfile)
    protected TextView mTxtProfile;

    @AfterViews
    protected void afterViews() {
        initViews();
        initData();
    }

    /**
     * 显示 AppConfig 中的当前用户。The views are gone while the tab is detached; then nothing
     * is drawn, and the next attach draws again.
     */
    public void initViews() {
        if (getView() == null || mTxtUserName == null) {
            return;
        }
        AppConfig config = AppConfig.sharedInstance();
        mTxtUserName.setText(config.getUserName());
        mTxtUserId.setText(TextUtils.isEmpty(config.getUserId()) ? "" : "ID: " + config.getUserId());

        String avatar = config.getUserAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(getActivity()).load(avatar).placeholder(R.drawable.default_profile).into(mImgProfile);
        } else {
            mImgProfile.setImageResource(R.drawable.default_profile);
        }
    }

    /**
     * 加载用户资料
     */
    public void initData() {
        if (!AppConfig.isLogin()) {
            return;
        }
        UserClient client = ServiceGenerator.createService(UserClient.class);
        Call<UserProfileModel> call = client.userprofile(AppConfig.sharedInstance().getUserId());
        call.enqueue(new Callback<UserProfileModel>() {
            @Override
            public void onResponse(Response<UserProfileModel> response) {
                if (response.isSuccess() && response.body() != null) {
                    showProfile(response.body());
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    protected void showProfile(UserProfileModel profile) {
        // the answer may come after the tab was left
        if (getView() == null || mTxtProfile == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append("所在地：").append(nonNull(profile.getProvince())).append(" ").append(nonNull(profile.getCity()));
        text.append("\n内心独白：").append(nonNull(profile.getMonolog()));
        mTxtProfile.setText(text.toString());
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    @Click(R.id.txtMyDiary)
    protected void onMyDiaryClick() {
        startMyArticle(0);
    }

    @Click(R.id.txtMySupply)
    protected void onMySupplyClick() {
        startMyArticle(1);
    }

    /**
     * @param category 0 日记, 1 供求
     */
    protected void startMyArticle(int category) {
        Intent intent = new Intent(getActivity(), MyArticleActivity_.class);
        intent.putExtra("UserID", AppConfig.sharedInstance().getUserId());
        intent.putExtra("Category", category);
        startActivity(intent);
    }

    @Click(R.id.txtMyWeibo)
    protected void onMyWeiboClick() {
        startActivity(new Intent(getActivity(), MyWeiboActivity_.class));
    }

    @Click(R.id.txtFans)
    protected void onFansClick() {
        startUserList(0);
    }

    @Click(R.id.txtFollowing)
    protected void onFollowingClick() {
        startUserList(1);
    }

    @Click(R.id.txtVisitors)
    protected void onVisitorsClick() {
        startUserList(2);
    }

    @Click(R.id.txtBlacklist)
    protected void onBlacklistClick() {
        startUserList(3);
    }

    @Click(R.id.txtZans)
    protected void onZansClick() {
        startUserList(4);
    }

    /**
     * @param userType 0 粉丝, 1 关注, 2 访客, 3 黑名单, 4 赞过我的
     */
    protected void startUserList(int userType) {
        Intent intent = new Intent(getActivity(), UserListActivity_.class);
        intent.putExtra("UserType", userType);
        startActivity(intent);
    }

    @Click(R.id.txtAbout)
    protected void onAboutClick() {
        Intent intent = new Intent(getActivity(), WebViewActivity_.class);
        intent.putExtra("Type", 1);
        startActivity(intent);
    }

    /**
     * 退出登录: the server is told first (the request still carries the token), then the login
     * state is cleared whatever it answered, and the near tab is shown.
     */
    @Click(R.id.txtLogout)
    protected void onLogoutClick() {
        UserClient client = ServiceGenerator.createService(UserClient.class);
        Call<Void> call = client.logout();
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response) {
                afterLogout();
            }

            @Override
            public void onFailure(Throwable t) {
                afterLogout();
            }
        });
    }

    protected void afterLogout() {
        AppConfig.sharedInstance().clearLogin();
        // The chat and mine tabs ask for a login again from now on
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getTabHost().setCurrentTab(0);
        }
    }
}
