/*
 * First step of password recovery: it checks that the typed phone number is well-formed and asks
 * the server whether a password may be reset for it. If so, it has the SMS SDK send a code. SDK
 * results arrive in afterEvent, are copied into a Message and pass through a Handler to
 * handleMessage, which opens the second step with the number once the code is sent. The mSmssSend
 * flag is cleared before each send request and set when the send completes, so later events cannot
 * open the second step again.
 */
package com.dradetra.app.Activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ValidUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.activity_forget_password_step_one)
public class ForgetPasswordStepOneActivity extends BaseActivity implements Handler.Callback{

    protected EventHandler eventHandler;
    /**
     * False while a code request is awaited; handleMessage acts on SDK events only in that state.
     */
    protected boolean mSmssSend;
    protected String mMobileNum;
    @ViewById(R.id.etPhone)
    protected EditText mPhone;

    @AfterViews
    protected void initViews(){
        initActionBar();
        mSmssSend = false;
        //初始化短信验证码
        final Handler handler = new Handler(this);
        // Built here, but onResume replaces it before registering, so the instance the SDK sees is
        // the one made in onResume.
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
    }


    @Override
    public void onResume() {
        super.onResume();
        // The Handler is created on the thread running onResume, so handleMessage runs there
        // whatever thread the SDK calls afterEvent on.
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
        // Unregisters the same instance onResume registered, so no events are delivered while
        // paused.
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    /**
     * 获取短信验证码
     */
    @UiThread
    protected void finishCheckPhone(){
        showProcessDialog("正在发送验证码");
        mSmssSend = false;
        // Clearing the flag first lets the completion event for this request be handled; the
        // region argument is fixed to "86".
        SMSSDK.getVerificationCode("86", mMobileNum);
    }

    /**
     * 初始化魔板栏信息
     */
    protected void initActionBar(){
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        if(mActionBarLeftImage != null){
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if(mTxtActionBarTitle != null){
            mTxtActionBarTitle.setText("找回密码");
        }
    }

    @Click(R.id.txtAgree)
    protected void onTxtAgreeClick() {
        Intent intent = new Intent(this, WebViewActivity_.class);
        intent.putExtra("Type", 0);
        startActivity(intent);
    }

    @Click(R.id.btnNext)
    protected void onBtnNextClick(){
        mMobileNum = mPhone.getText().toString();
        // An invalid number stops here with an alert, and nothing is sent to the server.
        if(ValidUtil.isPhoneNO(mMobileNum) == false){
            Crouton.makeText(this, R.string.message_phone_valid, Style.ALERT).show();
        }else{
            //验证手机号是否已经注册
            showProcessDialog("正在验证手机号码");
            checkPhone();
        }
    }

    /**
     * 验证手机是否已经注册
     */
    @Background
    protected void checkPhone(){
        // Runs on a background thread; the request itself is queued asynchronously, and its
        // outcome decides whether an SMS is requested.
        UserClient client = ServiceGenerator.createService(UserClient.class);
        Call<Void> call = client.checkphoneforpassword(mMobileNum);
        call.enqueue(new retrofit2.Callback<Void>(){
            @Override
            public void onResponse(Response<Void> response) {
                hideProcessDialog();
                if(response.isSuccess()){
                    // finishCheckPhone is marked to run on the UI thread, where it shows its own
                    // dialog after the one hidden above.
                    finishCheckPhone();
                }else{
                    //服务器拒绝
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

    @Override
    public boolean handleMessage(Message msg) {
        int event = msg.arg1;
        int result = msg.arg2;
        Object data = msg.obj;
        // Events are ignored once a send has completed, until finishCheckPhone clears the flag for
        // the next request.
        if(mSmssSend == false){
            if(result == SMSSDK.RESULT_COMPLETE){
                if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
                    hideProcessDialog();
                    mSmssSend = true;
                    Intent intent = new Intent(this, ForgetPasswordStepTwoActivity_.class);
                    intent.putExtra("Mobile", mMobileNum);
                    startActivity(intent);
                }
            }else{
                if(result == SMSSDK.RESULT_ERROR){
                    hideProcessDialog();
                    showErrorMessage("抱歉,验证码发送失败，请重试!");
                }
            }
        }
        // Returning false lets the Handler's own handleMessage also receive the message.
        return false;
    }
}
