/*
 * Runs the second registration screen, where the user enters the SMS code, password, nickname,
 * birthday and a lovesort choice. These are collected into a RegisterParameter that starts with -1
 * markers for the unset fields. Register validates the fields in order, stores the hashed password
 * and submits the code to SMSSDK. SDK events come back through a main-thread Handler into
 * handleMessage. A successful submit sets mSmssValid and passes the parameter to
 * RegisterStepThreeActivity_, and the resend button requests another code and restarts the
 * AppCountTimer when that request completes.
 */
package com.dradetra.app.Activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.dradetra.app.API.Paramter.RegisterParameter;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.R;
import com.dradetra.app.Utils.Md5;
import com.dradetra.app.Utils.UIUtil;
import com.dradetra.app.Utils.ValidUtil;
import com.dradetra.app.Widget.AppCountTimer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 注册 填写手机验证码，用户昵称，密码，性别，生日等
 */

@EActivity(R.layout.activity_register_step_two)
public class RegisterStepTwoActivity extends BaseActivity implements Handler.Callback{

    //R.string.message_redo_getvalid_code
    //如果出现错误，则提示重新获取验证码
    protected AppCountTimer appCountTimer;

    /**
     * Replaced in every onResume; onPause and onDestroy unregister the instance currently held.
     */
    protected EventHandler eventHandler;

    @ViewById(R.id.etValidNum)
    protected EditText mEtValid;

    @ViewById(R.id.btnValidNum)
    protected Button   mBtnValid;

    @ViewById(R.id.etPassword)
    protected EditText   mEtPassword;

    @ViewById(R.id.etNickName)
    protected EditText   mEtNickName;

    @ViewById(R.id.etBirthday)
    protected EditText   mEtBirday;

    @ViewById(R.id.txtT)
    protected TextView mTxtT;

    @ViewById(R.id.txtH)
    protected TextView mTxtH;

    @ViewById(R.id.txtP)
    protected TextView mTxtP;

    protected Calendar mCalendar;
    protected DatePickerDialog.OnDateSetListener mDate;

    /**
     * Shared state for the whole form: the click handlers and updateLabel write into it,
     * onBtnRegisterClick checks it, and validSuccess hands it to step three.
     */
    protected RegisterParameter mParameter;

    //验证短信码是否有效
    protected boolean    mSmssValid;

    @AfterViews
    protected void initViews(){

        // Cleared so the first completed submit after opening is acted on.
        mSmssValid =false;

        initActionBar();

        //初始化日期控件
        mCalendar = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar.MONTH, so for 15 March 1990 monthOfYear
        // is 2 and is stored as given.
        mDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,  int dayOfMonth) {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, monthOfYear);
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };
        mEtBirday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(!UIUtil.isFastDoubleClick()){
                    // The dialog opens on the date currently in mCalendar, which is today until
                    // the user has picked once; a fast second tap is ignored so only one dialog
                    // opens.
                    new DatePickerDialog(RegisterStepTwoActivity.this, mDate,mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH),mCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        //初始化参数
        mParameter = new RegisterParameter();
        // -1 means "not chosen"; onBtnRegisterClick rejects any value below zero, and the three
        // text views set 1, 2 or 3.
        mParameter.setLovesort(-1);

        // Year, month and day all start at -1, and updateLabel always sets all three together, so
        // checking only the year proves a date was picked.
        mParameter.setYear(-1);
        mParameter.setMonth(-1);
        mParameter.setDay(-1);

        Intent intent = getIntent();
        // The number comes from step one under "Mobile" and is used for both the resend and the
        // code submit.
        mParameter.setMobile(intent.getStringExtra("Mobile"));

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

        //直接开启计时
        appCountTimer = new AppCountTimer(60000, 1000, mBtnValid,R.string.message_redo_getvalid_code);
        // Step one only opens this screen after a code request has completed, so the timer starts
        // at once instead of waiting for a request from here.
        appCountTimer.start();
    }


    @Override
    public void onResume(){
        super.onResume();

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
    public void onDestroy(){
        // The timer is cancelled through the field, which holds the most recently started timer.
        super.onDestroy();

        //注销短信回调
        SMSSDK.unregisterEventHandler(eventHandler);
        //停止计时
        appCountTimer.cancel();
    }

    private void updateLabel() {
        // For the March example, Calendar.getTime formats as "1990-03-15" in the field, while the
        // parameter keeps year 1990, month 2 and day 15.
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.CHINA);
        mEtBirday.setText(sdf.format(mCalendar.getTime()));

        mParameter.setYear(  mCalendar.get(Calendar.YEAR) );
        mParameter.setMonth( mCalendar.get(Calendar.MONTH ));
        mParameter.setDay(   mCalendar.get(Calendar.DAY_OF_MONTH));
    }

    @Click(R.id.btnValidNum)
    protected void onBtnValidClick(){

        //获取验证码
        showProcessDialog("正在获取验证码");
        //向服务器发起验证码申请
        mSmssValid = false;
        // Clears the flag so the completion of this request is handled and restarts the timer in
        // handleMessage.
        SMSSDK.getVerificationCode("86", mParameter.getMobile());

    }

    @Click(R.id.txtT)
    protected void onTxtTClick(){
        // The choice is stored as a number, and the chosen label is coloured colorLight while the
        // other two turn gray.
        mParameter.setLovesort(1);
        mTxtT.setTextColor(getResources().getColor(R.color.colorLight));

        mTxtH.setTextColor(getResources().getColor(R.color.gray));
        mTxtP.setTextColor(getResources().getColor(R.color.gray));
    }


    @Click(R.id.txtP)
    protected void onTxtPClick(){
        mParameter.setLovesort(2);

        mTxtT.setTextColor(getResources().getColor(R.color.gray));
        mTxtH.setTextColor(getResources().getColor(R.color.gray));
        mTxtP.setTextColor(getResources().getColor(R.color.colorLight));
    }

    @Click(R.id.txtH)
    protected void onTxtHClick(){

        mParameter.setLovesort(3);

        mTxtT.setTextColor(getResources().getColor(R.color.gray));
        mTxtH.setTextColor(getResources().getColor(R.color.colorLight));
        mTxtP.setTextColor(getResources().getColor(R.color.gray));
    }


    @Click(R.id.btnRegister)
    protected void onBtnRegisterClick(){
        //立即注册
        if(UIUtil.isFastDoubleClick()){
            return;
        }

        // The fields are checked in a fixed order, code, password, nickname, birthday, then
        // lovesort, and the first failure shows its message and stops.
        String validNum = mEtValid.getText().toString().trim();
        if( ValidUtil.isEmpty(validNum)){
            this.showErrorMessage("请输入验证码");
            return;
        }

        String password = mEtPassword.getText().toString().trim();
        if( ValidUtil.isEmpty(password)){
            this.showErrorMessage("请输入密码");
            return;
        }

        //昵称
        String nickName = mEtNickName.getText().toString().trim();

        if( ValidUtil.isEmpty( nickName )){
            this.showErrorMessage("请输入昵称");
            return;
        }

        if( mParameter.getYear()<0  ){
            this.showErrorMessage("请选择出生年月");
            return;
        }

        if( mParameter.getLovesort()<0){
            this.showErrorMessage("请选择会员类型");
            return;
        }

        // Only the Md5.getEncrypted result of the trimmed password is put in the parameter that
        // step three sends.
        mParameter.setPassword(Md5.getEncrypted(password));
        mParameter.setNickName(nickName);

        //以上信息没问题，则校验验证码是否正确？
        showProcessDialog("正在校验手机验证码");
        mSmssValid = false;
        // The submit result arrives in handleMessage as EVENT_SUBMIT_VERIFICATION_CODE, which
        // decides whether step three opens.
        SMSSDK.submitVerificationCode("86",mParameter.getMobile(),validNum);
    }

    @UiThread
    protected void validSuccess(){
        //验证成功
        SMSSDK.registerEventHandler(eventHandler);

        // "Parameter" is the key RegisterStepThreeActivity reads; the object travels as a
        // Serializable extra.
        Bundle bundle = new Bundle();
        bundle.putSerializable("Parameter", mParameter);
        Intent intent = new Intent(this,RegisterStepThreeActivity_.class);
        intent.putExtras(bundle);
        startActivity(intent);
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

    @Override
    public boolean handleMessage(Message msg) {
        int event = msg.arg1;
        int result = msg.arg2;
        Object data = msg.obj;

        //短信验证码已经校验成功，不处理了
        if( mSmssValid ){
            // After a successful submit, further events are dropped so validSuccess runs once per
            // submission; both buttons clear the flag before a new request.
            return false;
        }

        // Any handled event closes the progress dialog, whichever request opened it.
        hideProcessDialog();
        if (result == SMSSDK.RESULT_COMPLETE) {
            //回调完成
            if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {

                //提交验证码成功
                mSmssValid = true;
                // validSuccess is marked @UiThread, so AndroidAnnotations makes it run on the UI
                // thread.
                validSuccess();
            }
            else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){

                //启动定时
                appCountTimer= new AppCountTimer(60000, 1000, mBtnValid,R.string.message_redo_getvalid_code);
                // A new timer is created and started for each completed resend.
                appCountTimer.start();
            }
        }else if( result == SMSSDK.RESULT_ERROR){
            hideProcessDialog();

            // The error message depends on which request failed, so the user knows whether the
            // code was wrong or was not sent.
            if( event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE ){
                showErrorMessage("抱歉,验证码校验失败，请重试!");
            }
            else if( event == SMSSDK.EVENT_GET_VERIFICATION_CODE ){
                showErrorMessage("抱歉,验证码发送失败，请重试!");

            }
        }
        // Returning false lets the Handler's default handleMessage also run, which for a plain
        // Handler does nothing.
        return false;
    }
}
