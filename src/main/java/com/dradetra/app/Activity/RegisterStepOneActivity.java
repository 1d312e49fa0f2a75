/*
 * Runs the first registration screen, where the user accepts the agreement switch and types a
 * mobile number. The number is checked locally, then by the server through UserClient.checkphone,
 * and only after both pass is an SMS code requested through SMSSDK. SDK events come back through a
 * Handler bound to the main thread and land in handleMessage. There, the mSmssSend flag lets the
 * first completed code request open RegisterStepTwoActivity_ with the number and makes later
 * events be ignored. The SMS callback is registered in onResume and unregistered in onPause and
 * onDestroy.
 */
package com.dradetra.app.Activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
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
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用户注册 第一步骤，输入手机号码
 */
@EActivity(R.layout.activity_register_step_one)
public class RegisterStepOneActivity extends BaseActivity implements Handler.Callback{

    @ViewById(R.id.etPhone)
    protected EditText   mPhone;

    @ViewById(R.id.switchAgree)
    protected Switch     mSwitch;

    /**
     * Captured from the text field in onBtnNextClick and then read by checkPhone, finishCheckPhone
     * and handleMessage, so the server check, the SMS request and the number handed to step two
     * all use the value validated at that click.
     */
    protected String     mMobileNum;

    //验证短信码是不是已经发送（短信连续发送 处理有效性处理）
    protected boolean    mSmssSend;

    /**
     * Replaced with a new instance on every onResume; the unregister calls pass whatever instance
     * the field holds at that moment, which is the one most recently registered.
     */
    protected EventHandler eventHandler;

    @AfterViews
    protected void initViews(){

        initActionBar();

        // Starts cleared so the first completed code request after the screen opens is acted on.
        mSmssSend =false;
        final Handler handler = new Handler(this);
        //注册短信回调函数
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
    }

    @Override
    public void onResume(){
        super.onResume();
        // A Handler built with the no-looper constructor binds to the current thread's looper,
        // here the main thread, so afterEvent can post from any thread and handleMessage still
        // runs where views and dialogs may be touched.
        final Handler handler = new Handler(this);
        //注册短信回调函数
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
        //注册
        SMSSDK.registerEventHandler(eventHandler); //注册短信回调
    }

    @Override
    public void onPause(){
        super.onPause();
        //注销短信回调
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销短信回调
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    /**
     * Runs only after the server accepted the number; clearing mSmssSend before the request lets
     * the coming GET_VERIFICATION_CODE completion open step two again, even if an earlier request
     * already did.
     */
    @UiThread
    protected void finishCheckPhone(){
        showProcessDialog("正在发送验证码");

        //向服务器发起验证码申请，新的申请重新处理短信回调
        mSmssSend = false;
        SMSSDK.getVerificationCode("86",mMobileNum);
    }

    protected void initActionBar(){
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);

        mActionBarLeftImage = (ImageView)mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle  = (TextView) mActionBarView.findViewById(R.id.txtTitle);

        if( mActionBarLeftImage !=null){
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    finish();
                }
            });
        }
        if( mTxtActionBarTitle != null){
            mTxtActionBarTitle.setText("注册");
        }
    }

    @Click(R.id.txtAgree)
    protected void onTxtAgreeClick(){

        Intent intent = new Intent(this, WebViewActivity_.class);
        // The WebViewActivity_ screen reads this extra; 0 is the value used from the agreement
        // link.
        intent.putExtra( "Type",0);
        startActivity(intent);

    }

    @Click(R.id.btnNext)
    protected void onBtnNextClick(){
        //首先判断是否同意证书协议
        if( !mSwitch.isChecked() ){
            Crouton.makeText(this, R.string.message_agree, Style.ALERT).show();
        }
        else{
            //判断电话号码是否正确
            mMobileNum = mPhone.getText().toString();
            // The agreement switch is checked first, so an unchecked switch shows its alert
            // without the number being read or validated.
            if( !ValidUtil.isPhoneNO(mMobileNum) ){
                Crouton.makeText(this, R.string.message_phone_valid, Style.ALERT).show();
            }
            else{
                showProcessDialog("正在验证手机号码");
                checkPhone();
            }
        }
    }


    /**
     * AndroidAnnotations runs this on a background thread; the Retrofit call is enqueued
     * asynchronously, and its callbacks hide the dialog opened in onBtnNextClick on both paths.
     */
    @Background
    protected void checkPhone(){
        UserClient userClient = ServiceGenerator.createService(UserClient.class);

        Call<Void> call = userClient.checkphone(mMobileNum);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response) {

                hideProcessDialog();
                if (response.isSuccess()) {
                    finishCheckPhone();
                } else {
                    // A non-success HTTP response is turned into an APIErrorModel, and its message
                    // is shown as the server sent it.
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

    @Override
    public boolean handleMessage(Message msg) {
        int event = msg.arg1;
        int result = msg.arg2;
        Object data = msg.obj;

        //短信验证码已经发送，不处理了
        if( mSmssSend ){
            // After step two has been opened, further events are dropped until finishCheckPhone
            // clears the flag for a new request.
            return false;
        }

        if (result == SMSSDK.RESULT_COMPLETE) {
            //回调完成
            if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
                hideProcessDialog();

                // Set before starting step two so a duplicate completion event cannot start the
                // next screen twice.
                mSmssSend = true;

                //已经验证
                Intent intent = new Intent(this, RegisterStepTwoActivity_.class);
                // RegisterStepTwoActivity reads the number back under this same "Mobile" key.
                intent.putExtra( "Mobile",mMobileNum);
                startActivity(intent);

            }
        }else if( result == SMSSDK.RESULT_ERROR){
            hideProcessDialog();
            showErrorMessage("抱歉,验证码发送失败，请重试!");

        }
        // Returning false lets the Handler's own handleMessage also run, which for a plain Handler
        // does nothing.
        return false;
    }
}
