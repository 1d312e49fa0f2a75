/*
 * Login screen: it checks that name and password are filled in and posts the name with an MD5
 * digest of the password. On success it copies the returned profile and access token into the
 * AppConfig singleton, saves it, broadcasts MainActivity_.ACTION_INTENT_RECEIVER and closes
 * itself. It keeps its own ProgressDialog in mProcess instead of the base class's dialog. It also
 * links to the registration and password recovery flows.
 */
package com.dradetra.app.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.Paramter.LoginParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.AppConfig;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.MainActivity_;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.LoginModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.Md5;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewById(R.id.etName)
    protected EditText etUserName;
    @ViewById(R.id.etPassword)
    protected EditText etPassword;
    /**
     * Holds the dialog made by the latest showProcess call; hideProcess and onDestroy dismiss only
     * this one.
     */
    protected ProgressDialog mProcess;
    /**
     * Created once in initViews and refilled on each login attempt.
     */
    protected LoginParameter loginParameter;

    @AfterViews
    protected void initViews(){
        loginParameter = new LoginParameter();
        initActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A login reply may still be pending, so the dialog can be open when the screen is
        // destroyed; Crouton.cancelAllCroutons then clears alerts still queued or on screen.
        if(mProcess != null){
            mProcess.dismiss();
        }
        Crouton.cancelAllCroutons();
    }

    /**
     * 停止等待框
     */
    @UiThread
    protected void hideProcess(){
        if(mProcess != null){
            mProcess.dismiss();
        }
    }

    /**
     * 显示等待框
     *
     * @param msg
     */
    @UiThread
    protected void showProcess(String msg){
        // Indeterminate and not cancelable, with an empty title, so the user cannot dismiss it;
        // only hideProcess or onDestroy closes it.
        mProcess = ProgressDialog.show(this,"",msg,true,false);
    }

    @UiThread
    protected void showMessage(String msg){
        Crouton.makeText(this,msg,Style.ALERT).show();
    }

    /**
     * 登录
     */
    @Click(R.id.btnLogin)
    protected void btnLoginClick(){
        String userName = etUserName.getText().toString();
        String password = etPassword.getText().toString();
        // Lengths are tested without trimming, so a name made only of spaces passes this check.
        if(userName.length() == 0){
            Crouton.makeText(this, R.string.message_input_name, Style.ALERT).show();
            return;
        }
        if(password.length() == 0){
            Crouton.makeText(this, R.string.message_input_password, Style.ALERT).show();
            return;
        }
        showProcess("登录中...");
        loginParameter.setUsername(userName);
        // The request carries the MD5 digest from Md5.getEncrypted, not the typed password.
        loginParameter.setPassword(Md5.getEncrypted(password));
        UserClient client = ServiceGenerator.createService(UserClient.class);
        Call<LoginModel> call = client.login(loginParameter);
        call.enqueue(new retrofit2.Callback<LoginModel>() {
            @Override
            public void onResponse(Response<LoginModel> response) {
                hideProcess();
                if(response.isSuccess()){
                    LoginModel loginModel = response.body();
                    //在App单例中，保存当前用户的信息
                    AppConfig config = AppConfig.sharedInstance();
                    config.setUserId(loginModel.getUserid());
                    config.setUserName(loginModel.getUsername());
                    config.setUserEmail(loginModel.getEmail());
                    config.setUserAvatar(loginModel.getAvatar());
                    config.setUserMobile(loginModel.getMobile());
                    config.setUserRealname(loginModel.getRealname());
                    config.setAccessToken(loginModel.getAccessToken());
                    config.setLoveSort(loginModel.getLovesort());
                    config.setUserGroup(loginModel.getGroupid());
                    config.savePreference();
                    //发送一个广播到接收器
                    Intent mIntent = new Intent(MainActivity_.ACTION_INTENT_RECEIVER);
                    sendBroadcast(mIntent);
                    finish();
                }else{
                    APIErrorModel errorModel = APIErrorUtil.parseError(response);
                    // Server rejections use the base class's showErrorMessage with the parsed
                    // message, while network failures use this class's showMessage.
                    showErrorMessage(errorModel.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideProcess();
                showMessage("抱歉，网络连接失败，请重试");
            }
        });
    }

    /**
     * 跳转到注册
     */
    @Click(R.id.btnRegister)
    protected void btnGoToRegister(){
        Intent mIntent = new Intent(this,RegisterStepOneActivity_.class);
        startActivity(mIntent);
    }

    /**
     * 找回密码
     */
    @Click(R.id.btnForget)
    protected void btnForgetClick(){
        Intent mIntent = new Intent(this,ForgetPasswordStepOneActivity_.class);
        startActivity(mIntent);
    }

    /**
     * 初始化魔板栏信息
     */
    protected void initActionBar() {
        // Builds the action bar by hand rather than through instanceActionBar. The
        // action_bar_normal layout is set as a custom view filling the bar, and passing only
        // DISPLAY_SHOW_CUSTOM turns off the standard title and home display.
        LayoutInflater inflater = getLayoutInflater();
        View loginActionBar = inflater.inflate(R.layout.action_bar_normal, null);
        int width = ActionBar.LayoutParams.MATCH_PARENT;
        int height = ActionBar.LayoutParams.MATCH_PARENT;
        int gravity = Gravity.CENTER;
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(width, height, gravity);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(loginActionBar, params);
        ImageView _left = (ImageView) loginActionBar.findViewById(R.id.imgLeft);
        // findViewById returns null when the layout lacks the view, so the back arrow and the
        // title are each set only if present.
        if (_left != null) {
            _left.setImageResource(R.drawable.icon_back);
            _left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        TextView _title = (TextView) loginActionBar.findViewById(R.id.txtTitle);
        if (_title != null) {
            _title.setText("登录");
        }
    }
}
