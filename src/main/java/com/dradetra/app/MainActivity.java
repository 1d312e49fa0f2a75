/*
 * Runs the app's four-tab main screen and starts the push and chat services. Once the views are
 * bound, initView opens the local database, sends the push registration id to the server, builds
 * the tabs, sets up the chat client and registers a broadcast receiver, then draws the first tab's
 * action bar. Every tab change inflates a new shared action-bar view and re-attaches its click
 * listeners. The near and community bars also keep a sub-page index in mNearIndex and
 * mCommunityIndex. The activity supplies chat display names and avatars from AppConfig or the
 * local database, and a matching broadcast re-runs chat registration and refreshes the mine page.
 */
package com.dradetra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dradetra.app.API.Paramter.DeviceParameter;
import com.dradetra.app.API.Paramter.RongCloudParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.SystemClient;
import com.dradetra.app.Activity.AddDiaryActivity_;
import com.dradetra.app.Activity.AddResponseActivity_;
import com.dradetra.app.Activity.AddSupplyActivity_;
import com.dradetra.app.Activity.AddWeiboActivity_;
import com.dradetra.app.Activity.EditProfileActivity_;
import com.dradetra.app.Activity.LoginActivity_;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Bean.RongCloudUserBean;
import com.dradetra.app.Fragment.Chat.ChatFragment_;
import com.dradetra.app.Fragment.Community.CommunityFragment_;
import com.dradetra.app.Fragment.Mine.MineFragment_;
import com.dradetra.app.Fragment.Near.MemberFragment_;
import com.dradetra.app.Fragment.Near.MemberListFragment_;
import com.dradetra.app.Listener.LesConversationBehaviorListener;
import com.dradetra.app.Listener.LesReceiveMessageListener;
import com.dradetra.app.Model.RongCloudTokenModel;
import com.dradetra.app.Utils.DBHelper;
import com.dradetra.app.Utils.TabMenu;
import com.dradetra.app.Utils.ValidUtil;
import com.dradetra.app.Widget.AppFragmentTabHost;
import com.umeng.message.UmengRegistrar;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import retrofit2.Call;
import retrofit2.Response;

/**
 * As the RongIM user-info provider, this activity answers getUserInfo calls from the chat library
 * once registerRongClound has passed it to RongIM.setUserInfoProvider.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity implements RongIM.UserInfoProvider {

    /**
     * Bound from the layout before initView runs, so initTabs can call setup on it.
     */
    @ViewById(R.id.tabHost)
    protected AppFragmentTabHost mTabHost ;
    /**
     * Filled by initMenuList; entries 0 and 3 are read by initNearMemberFragment and
     * initMineFragment, so the order of the adds decides which fragment each lookup finds.
     */
    protected List<TabMenu> mMenuList ;


    /**
     * Taken from the action_bar_member layout and assigned again each time setNearActionBar
     * inflates a new bar.
     */
    protected TextView mMemberTxtNormal;
    protected TextView mMemberTxtStar;
    protected TextView mMemberTxtResponse;
    /**
     * Both fragment references are filled lazily by a lookup by tab tag and kept once the lookup
     * returns non-null.
     */
    protected MineFragment_ mMineFragment;
    protected MemberFragment_ mNearMemberFragment;
    

    /**
     * Sub-page index for the near tab, changed only by setNearActionBar: 0 shows the normal bar, 1
     * the star bar, and any other value the response bar.
     */
    protected int mNearIndex;
    /**
     * Sub-page index for the community tab: 2 hides the add button, while 0, 1 and 3 pick the
     * diary, supply and weibo editors.
     */
    protected int mCommunityIndex;
    /**
     * Opened in initView and queried by getUserInfo for other users' chat profiles.
     */
    DbManager db ;
    /**
     * Created in registerMessageReceiver and unregistered in onDestroy.
     */
    public MessageReceiver mMessageReceiver;
    /**
     * Action string that MessageReceiver checks; any broadcast carrying it triggers chat
     * re-registration and a refresh of the mine page.
     */
    public static String ACTION_INTENT_RECEIVER = "com.dradetra.broadcase.receiver";

    public AppFragmentTabHost getTabHost() {
        return mTabHost;
    }

    /**
     * The database is opened before registerRongClound makes this activity the user-info provider,
     * so getUserInfo does not find db null. The near bar is drawn explicitly at the end because
     * the tab-change listener is added only after the first tab is already current.
     */
    @AfterViews
    protected void initView(){
        this.mNearIndex = 0 ;
        this.mCommunityIndex = 0;
        db = x.getDb(DBHelper.getDaoConfig());

        initDeviceToken();
        initTabs();
        registerRongClound();
        registerMessageReceiver();
        setNearActionBar(mNearIndex);

    }

    /**
     * The ids 0–3 and the order of the adds set each tab's position; each title string also
     * becomes that tab's tag.
     */
    protected void initMenuList(){
        mMenuList = new ArrayList<TabMenu>();

        TabMenu memberMenu = new TabMenu(0 , R.string.tab_menu_near , R.drawable.tab_near_selector , MemberFragment_.class) ;
        TabMenu communityMenu = new TabMenu(1 , R.string.tab_menu_community , R.drawable.tab_community_selector , CommunityFragment_.class) ;
        TabMenu chatMenu = new TabMenu(2 , R.string.tab_menu_chat , R.drawable.tab_chat_selector , ChatFragment_.class) ;
        TabMenu mineMenu = new TabMenu(3 , R.string.tab_menu_mine , R.drawable.tab_mine_selector , MineFragment_.class) ;

        mMenuList.add(memberMenu);
        mMenuList.add(communityMenu);
        mMenuList.add(chatMenu);
        mMenuList.add(mineMenu);

    }

    /**
     * Each tab spec and its indicator view are tagged with the tab's title string. The touch
     * listener identifies tabs by that tag, the change listener by that tag id, and the fragments
     * are later found with findFragmentByTag using the same title.
     */
    protected void initTabs(){
        initMenuList();

        mTabHost.setup(this , getSupportFragmentManager() , R.id.frame_tab);

        for(TabMenu menu : mMenuList){
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getString(menu.getResourceForTitle()));
            View indicator = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_item , null);
            indicator.setTag(getString(menu.getResourceForTitle()));
            TextView title = (TextView)indicator.findViewById(R.id.txt_tab_title);
            title.setText(getString(menu.getResourceForTitle()));
            ImageView image = (ImageView)indicator.findViewById(R.id.img_tab_ico);
            image.setImageResource(menu.getResourceForSelector());

            tabSpec.setIndicator(indicator);

            mTabHost.addTab(tabSpec, menu.getCls(), null);
        }

        // Removes the divider lines between the tab indicators.
        mTabHost.getTabWidget().setDividerDrawable(null);
        for(int i=0 ; i< mTabHost.getTabWidget().getTabCount() ; i++){
            // One listener per tab child decides, on finger release, whether the tap may go on and
            // switch the tab.
            mTabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes the ACTION_UP, so the tab does not switch. For
                    // example, a logged-out user tapping the chat tab fails both title checks and
                    // the login check, so the login screen opens and the current tab stays
                    // selected.
                    boolean result = false ;
                    int action =  event.getAction();
                    switch (action){
                        case MotionEvent.ACTION_UP :
                            String clickedTabTag = (String)v.getTag();

                            //附近、社区、有权查看所有内容
                            if(clickedTabTag.equalsIgnoreCase(MainActivity.this.getString(R.string.tab_menu_near))){
                                break ;
                            }

                            // The near and community tabs break out with false for every user, so
                            // the normal tab switch goes ahead.
                            if(clickedTabTag.equalsIgnoreCase(MainActivity.this.getString(R.string.tab_menu_community))){
                                break ;
                            }

                            if(AppConfig.sharedInstance().isLogin()){
                                break ;
                            }

                            //未登录，禁止查看聊天、我的页面
                            Intent intent = new Intent(MainActivity.this , LoginActivity_.class);
                            MainActivity.this.startActivity(intent);
                            result = true ;
                            break ;
                    }
                    return result ;
                }
            });

        }

        // tabId is the title string given to newTabSpec and is compared case-insensitively; the
        // near and community bars are rebuilt with their remembered sub-page index.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(tabId.equalsIgnoreCase(getString(R.string.tab_menu_near))){
                    setNearActionBar(mNearIndex);
                }else if(tabId.equalsIgnoreCase(getString(R.string.tab_menu_community))){
                    setCommuityActionBar(mCommunityIndex);
                }else if(tabId.equalsIgnoreCase(getString(R.string.tab_menu_chat))){
                    setChatActionBar();
                }else if(tabId.equalsIgnoreCase(getString(R.string.tab_menu_mine))){
                    setMineActionBar();
                }
            }
        });

        mTabHost.setCurrentTab(0);
    }


    /**
     * The token is stored and saved to preferences before registerDevice, because registerDevice
     * reads it back from AppConfig rather than receiving it as an argument.
     */
    protected void initDeviceToken(){
        String device_token = UmengRegistrar.getRegistrationId(this);
        Log.e("Les998" , "Device Token ===========   " + device_token);
        AppConfig config = AppConfig.sharedInstance();
        config.setDeviceToken(device_token);
        config.savePreference();
        registerDevice();
    }



    /**
     * The action bar is inflated again on each call, so the left and right images and the three
     * text views are new objects and need their listeners attached again here.
     */
    public void setNearActionBar(int index){
        this.mNearIndex = index ;

        mActionBarView = instanceActionBar(R.layout.action_bar_member);
        mActionBarLeftImage = (ImageView)mActionBarView.findViewById(R.id.imgAdd);
        mActionBarRightImage = (ImageView)mActionBarView.findViewById(R.id.imgSearch) ;

        mMemberTxtNormal = (TextView)mActionBarView.findViewById(R.id.txtNear);
        mMemberTxtStar = (TextView)mActionBarView.findViewById(R.id.txtStar);
        mMemberTxtResponse = (TextView)mActionBarView.findViewById(R.id.txtResponse);

        // Each text switches the near fragment's pager to page 0, 1 or 2 and changes the bar's
        // buttons to match, without touching mNearIndex.
        mMemberTxtNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initNearMemberFragment();

                mNearMemberFragment.getViewPager().setCurrentItem(0);
                setNormalMemberActionBar();
            }
        });

        mMemberTxtStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initNearMemberFragment();

                mNearMemberFragment.getViewPager().setCurrentItem(1);
                setStarMemberActionBar();
            }
        });

        mMemberTxtResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initNearMemberFragment();

                mNearMemberFragment.getViewPager().setCurrentItem(2);
                setResponseActionBar();
            }
        });

        // Picks the bar for the stored index; for example, an index of 5 falls into the default
        // branch and shows the response bar.
        switch (index){
            case 0 :
                setNormalMemberActionBar();
                break ;
            case 1 :
                setStarMemberActionBar();
                break ;
            default:
                setResponseActionBar();
                break ;
        }

    }

    /**
     * The normal list shows only the search button, and each tap toggles the list's search area:
     * it opens when currently GONE and closes otherwise.
     */
    protected void setNormalMemberActionBar(){
        mActionBarLeftImage.setVisibility(View.GONE);
        mActionBarRightImage.setVisibility(View.VISIBLE);

        mActionBarRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the fragment just before use, because it may not exist until the near
                // tab has been added by the fragment manager.
                initNearMemberFragment();

                MemberListFragment_ mNormalList = mNearMemberFragment.getmNormalList();

                mNormalList.showSearch((mNormalList.getLayoutSearch().getVisibility() == View.GONE));
            }
        });
    }

    protected void setStarMemberActionBar(){
        mActionBarRightImage.setVisibility(View.GONE);
        mActionBarLeftImage.setVisibility(View.GONE);
    }

    /**
     * The response sub-page shows only the add button, which opens the login screen for logged-out
     * users and the response editor otherwise.
     */
    protected void setResponseActionBar(){
        mActionBarRightImage.setVisibility(View.GONE);
        mActionBarLeftImage.setVisibility(View.VISIBLE);

        mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig config = AppConfig.sharedInstance();

                if(!config.isLogin()){
                    Intent intent = new Intent(MainActivity.this , LoginActivity_.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(MainActivity.this , AddResponseActivity_.class);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * The index is stored and then captured by the click listener below, so the add button opens
     * the editor for the sub-page that was current when this bar was built.
     */
    public void setCommuityActionBar(int index){
        this.mCommunityIndex = index ;

        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView)mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView)mActionBarView.findViewById(R.id.txtTitle);
        mTxtActionBarTitle.setText("社区");
        mActionBarLeftImage.setImageResource(R.drawable.icon_add);
        // Sub-page 2 has no editor, so the add button is hidden there.
        if(index == 2){
            mActionBarLeftImage.setVisibility(View.GONE);
        }else{
            mActionBarLeftImage.setVisibility(View.VISIBLE);
        }

        mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig config = AppConfig.sharedInstance();

                if(!config.isLogin()){
                    Intent intent = new Intent(MainActivity.this , LoginActivity_.class);
                    startActivity(intent);
                }else{
                    // The switch has no case for 2 or any other value, so the button does nothing
                    // for them.
                    switch (index) {
                        case 0 :
                            Intent intentDiary = new Intent(MainActivity.this , AddDiaryActivity_.class);
                            startActivity(intentDiary);
                            break ;
                        case 1 :
                            Intent intentSupply = new Intent(MainActivity.this , AddSupplyActivity_.class);
                            startActivity(intentSupply);
                            break ;
                        case 3 :
                            Intent intentWeibo = new Intent(MainActivity.this , AddWeiboActivity_.class);
                            startActivity(intentWeibo);
                            break ;
                    }
                }
            }
        });
    }

    /**
     * The chat bar shows only a title and hides the left image.
     */
    protected void setChatActionBar(){
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView)mActionBarView.findViewById(R.id.txtTitle);

        mActionBarLeftImage.setVisibility(View.GONE);
        mTxtActionBarTitle.setText("消息");
    }

    /**
     * The mine bar adds a right-hand text that opens profile editing for the current user.
     */
    protected void setMineActionBar(){
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView)mActionBarView.findViewById(R.id.txtTitle);
        mTxtActionBarRightTitle = (TextView)mActionBarView.findViewById(R.id.txtRight) ;

        mActionBarLeftImage.setVisibility(View.GONE);
        mTxtActionBarTitle.setText("我的");
        mTxtActionBarRightTitle.setText("编辑");
        mTxtActionBarRightTitle.setVisibility(View.VISIBLE);

        mTxtActionBarRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this , EditProfileActivity_.class);
                intent.putExtra("UserId" , AppConfig.sharedInstance().getUserId());
                // The request code 10000 is matched in onActivityResult to reload the mine page.
                startActivityForResult(intent , 10000);
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 10000){

            initMineFragment();
            mMineFragment.initData();

        }
    }

    /**
     * The tag is the title of menu entry 0; if the fragment is not yet attached, the field stays
     * null and the lookup is tried again on the next call.
     */
    protected void initNearMemberFragment(){
        if(this.mNearMemberFragment == null){
            this.mNearMemberFragment = (MemberFragment_) getSupportFragmentManager()
                                                    .findFragmentByTag(getString(mMenuList.get(0).getResourceForTitle()));
        }
    }

    /**
     * Same lazy lookup as above, using the tag of menu entry 3 for the mine fragment.
     */
    protected void initMineFragment(){
        if(this.mMineFragment == null){
            this.mMineFragment = (MineFragment_) getSupportFragmentManager().findFragmentByTag(getString(mMenuList.get(3).getResourceForTitle()));
        }
    }

    /**
     * The logged-in user's own id is answered from AppConfig; other ids come from the first
     * matching RongCloudUserBean row. The method returns null for a null id, an id with no row, or
     * a database error.
     */
    @Override
    public UserInfo getUserInfo(String userId) {
        UserInfo user = null ;

        if(userId != null){
            AppConfig config = AppConfig.sharedInstance();

            if(userId.equals(config.getUserId())){
                user = new UserInfo(config.getUserId() , config.getUserName() , Uri.parse(config.getUserAvatar())) ;
            }else{
                try {
                    RongCloudUserBean rongCloudUser =  db.selector(RongCloudUserBean.class).where("userId" , "=" , userId).findFirst();
                    if (rongCloudUser != null) {
                        user = new UserInfo(rongCloudUser.getUserId(), rongCloudUser.getUserName(), Uri.parse(rongCloudUser.getUserProfile()));
                    }
                }catch(DbException dbe){
                }
            }

        }

        return user ;
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy so it is detached while the activity
        // still exists.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is acted on: the chat connection is registered again, and the mine
            // fragment redraws its views if it has been created.
            if (intent.getAction().equals(ACTION_INTENT_RECEIVER)) {
                registerRongClound();

                initMineFragment();
                if(mMineFragment != null){
                    mMineFragment.initViews();
                }
            }
        }
    }

    /**
     * Registered from initView and therefore paired with the unregister call in onDestroy.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INTENT_RECEIVER);
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Sends the saved push token to the server and ignores both the response and any failure.
     */
    protected void registerDevice(){
        AppConfig config = AppConfig.sharedInstance();
        DeviceParameter deviceParameter = new DeviceParameter();
        deviceParameter.setRegDevice(config.getDeviceToken());

        SystemClient systemClient = ServiceGenerator.createService(SystemClient.class);

        Call<Void> deviceCall = systemClient.registerdevice(deviceParameter);
        deviceCall.enqueue(new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Runs on a background thread through AndroidAnnotations. The provider is registered for every
     * user, but the token request and connection happen only when logged in. If the avatar is
     * empty, the current user info is not set here and the token request uses a default portrait
     * instead.
     */
    @Background
    protected void registerRongClound(){

        AppConfig appConfig = AppConfig.sharedInstance();

        // 注册用户信息提供者，使用cache缓存。
        RongIM.setUserInfoProvider(this, true);

        if(AppConfig.isLogin()) {

            if(!ValidUtil.isEmpty(appConfig.getUserAvatar())){
                RongIM.getInstance().setCurrentUserInfo(new UserInfo(appConfig.getUserId() , appConfig.getUserName() , Uri.parse(appConfig.getUserAvatar())));
            }

            // 获取融云秘钥Token
            RongCloudParameter parameter = new RongCloudParameter();
            parameter.setUserid(appConfig.getUserId());
            parameter.setUsername(appConfig.getUserName());
            parameter.setPortraitUri(appConfig.getUserAvatar());
            if (ValidUtil.isEmpty(parameter.getPortraitUri())) {
                parameter.setPortraitUri("http://app.example/tpl/static/images/gender_2.gif");
            }

            SystemClient client = ServiceGenerator.createService(SystemClient.class);
            Call<RongCloudTokenModel> tokenCall = client.rongcloudtoken(parameter);
            tokenCall.enqueue(new retrofit2.Callback<RongCloudTokenModel>() {
                @Override
                public void onResponse(Response<RongCloudTokenModel> response) {
                    // Only a successful response's token is passed to connect; a failed call or an
                    // unsuccessful response leaves the chat disconnected.
                    if (response.isSuccess()) {
                        RongCloudTokenModel rongCloudTokenModel = response.body();
                        // 连接融云
                        connect(rongCloudTokenModel.getToken());
                    }
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        }
    }

    /**
     * Connects only when the current process name equals the package name, so a second process of
     * the app does not open its own chat connection.
     */
    @Background
    protected void connect(String token) {

        if (getApplicationInfo().packageName.equals(AppContext.getCurProcessName(getApplicationContext()))) {

            RongIM.connect(token, new RongIMClient.ConnectCallback() {

                @Override
                public void onTokenIncorrect() {
                    Log.e("LoginActivity", "--onTokenIncorrect" );
                }

                @Override
                public void onSuccess(String userid) {
                    Log.e("LoginActivity", "--onSuccess" + userid);

                    AppConfig appConfig = AppConfig.sharedInstance();

                    // The local user info and message-attached user info are set only when the
                    // connected id matches the logged-in user; the conversation and message
                    // listeners are installed in either case.
                    if(userid.equals(appConfig.getUserId())){
                        RongIM.getInstance().setCurrentUserInfo(new UserInfo(appConfig.getUserId() , appConfig.getUserName() , Uri.parse(appConfig.getUserAvatar())));
                        RongIM.getInstance().setMessageAttachedUserInfo(true);
                    }
                    if (RongIM.getInstance() != null){
                        RongIM.setConversationBehaviorListener(new LesConversationBehaviorListener());
                        RongIM.setOnReceiveMessageListener(new LesReceiveMessageListener());
                    }

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.e("LoginActivity", "--onError" + errorCode);
                }
            });
        }
    }
}
