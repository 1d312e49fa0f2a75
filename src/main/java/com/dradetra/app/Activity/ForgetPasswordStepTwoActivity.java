/*
 * Second step of password recovery: it takes the phone number passed by the first step, lets the
 * user request a new SMS code and checks the typed code through the SMS SDK before sending the new
 * password to the server. SDK results go from afterEvent through a Handler to handleMessage. A
 * completed code check calls validSuccess, which posts the reset and opens the success screen. A
 * countdown bound to the resend button starts on entry and again after each successful resend. The
 * mSmssValid flag is cleared before each SDK request and set once a code check passes, after which
 * SDK events are ignored.
 */
package com.dradetra.app.Activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.Paramter.FindPasswordParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.Md5;
import com.dradetra.app.Utils.UIUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.dradetra.app.Widget.AppCountTimer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.activity_forget_password_step_two)
public class ForgetPasswordStepTwoActivity extends BaseActivity implements Handler.Callback{

    @ViewById(R.id.btnValidNum)
    protected Button mBtnValid;
    protected boolean mSmssValid;
    /**
     * Holds the phone from the intent and, just before the code check, the hashed password; it is
     * the request body of the reset call.
     */
    protected FindPasswordParameter mParameter;
    @ViewById(R.id.etPassword)
    protected EditText mEtPassword;
    protected AppCountTimer appCountTimer;
    protected EventHandler eventHandler;
    @ViewById(R.id.etValidNum)
    protected EditText mEtValid;

    @AfterViews
    protected void initViews(){
        mSmssValid = false;
        initActionBar();
        mParameter = new FindPasswordParameter();

        Intent mIntent = getIntent();
        // The number arrives under the "Mobile" extra put by the first step and is used both for
        // resending and for checking the code.
        mParameter.setPhone(mIntent.getStringExtra("Mobile"));

        final Handler handler = new Handler(this);
        eventHandler = new EventHandler(){
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };

        // 60,000 ms in all with 1,000 ms ticks, that is sixty one-second steps, bound to the
        // resend button. It starts at once because the first step opens this screen only after a
        // code was sent.
        appCountTimer = new AppCountTimer(60*1000, 1000, mBtnValid, R.string.message_redo_getvalid_code);
        appCountTimer.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the handler made in initViews; this is the instance registered here and
        // unregistered in onPause.
        final Handler handler = new Handler(this);
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterEventHandler(eventHandler);
        // Cancels whichever countdown was started last, since handleMessage may have replaced the
        // first one.
        appCountTimer.cancel();
    }

    /**
     * 获取验证码
     */
    @Click(R.id.btnValidNum)
    protected void onBtnValidClick(){
        showProcessDialog("正在获取验证码");
        mSmssValid = false;
        SMSSDK.getVerificationCode("86", mParameter.getPhone());
    }


    /**
     * 提交手机验证码
     */
    @Click(R.id.btnRegister)
    protected void onBtnRegisterClick(){
        // Taps that UIUtil.isFastDoubleClick judges too close to the previous one are dropped.
        if(!UIUtil.isFastDoubleClick()) {
            //验证验证码
            String validNum = mEtValid.getText().toString().trim();
            if (ValidUtil.isEmpty(validNum)) {
                showErrorMessage("请输入验证码");
            } else {
                String password = mEtPassword.getText().toString().trim();
                if (ValidUtil.isEmpty(password)) {
                    showErrorMessage("请输入密码");
                } else {
                    // Only the MD5 digest from Md5.getEncrypted is kept in the parameter, and it
                    // waits there until the code check succeeds.
                    mParameter.setPassword(Md5.getEncrypted(password));
                    showProcessDialog("正在校验手机验证码");
                    mSmssValid = false;
                    // The result comes back asynchronously in handleMessage as
                    // EVENT_SUBMIT_VERIFICATION_CODE.
                    SMSSDK.submitVerificationCode("86", mParameter.getPhone(), validNum);
                }
            }
        }
    }

    @UiThread
    protected void validSuccess() {
        SMSSDK.registerEventHandler(eventHandler);
        showProcessDialog("修改密码...");
        //重置密码
        UserClient client = ServiceGenerator.createService(UserClient.class);
        // Sends the phone and hashed password. A success opens the success screen, a rejection
        // shows the message parsed from the error body, and a network failure shows a fixed retry
        // message.
        Call<Void> call = client.findpassword(mParameter);
        call.enqueue(new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response) {
                hideProcessDialog();
                if (response.isSuccess()) {
                    Intent mIntent = new Intent(ForgetPasswordStepTwoActivity.this, FindPasswordSuccessActivity_.class);
                    startActivity(mIntent);
                } else {
                    APIErrorModel errorModel = APIErrorUtil.parseError(response);
                    showErrorMessage(errorModel.getMessage());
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
     * 初始化魔板栏信息
     */
    protected void initActionBar() {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        if (mActionBarLeftImage != null) {
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (mTxtActionBarTitle != null) {
            mTxtActionBarTitle.setText("找回密码");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        int event = msg.arg1;
        int result = msg.arg2;
        Object data = msg.obj;
        // Once a code check has passed, later events are skipped until one of the buttons clears
        // the flag again.
        if(mSmssValid == false) {
            hideProcessDialog();
            if (result == SMSSDK.RESULT_COMPLETE) {
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    mSmssValid = true;
                    validSuccess();
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    // A successful resend restarts the countdown with the same 60-second setup as
                    // on entry.
                    appCountTimer = new AppCountTimer(60 * 1000, 1000, mBtnValid, R.string.message_redo_getvalid_code);
                    appCountTimer.start();
                }
            } else {
                if (result == SMSSDK.RESULT_ERROR) {
                    hideProcessDialog();
                    // The event tells which request failed, so the message names either the check
                    // or the send.
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        showErrorMessage("抱歉,验证码校验失败，请重试!");
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        showErrorMessage("抱歉,验证码发送失败，请重试!");
                    }
                }
            }
        }
        return false;
    }
}
