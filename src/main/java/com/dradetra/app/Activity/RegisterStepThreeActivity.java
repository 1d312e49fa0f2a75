/*
 * Runs the last registration screen: the user picks a profile picture by camera or gallery, and
 * the account is created with the RegisterParameter built in step two. The parameter arrives in
 * the intent under "Parameter" and is kept across recreation under "RegisterParameter". The picked
 * image is kept in mBitmap and shown in imgProfile. On register, it is encoded as Base64 PNG into
 * the parameter and sent with UserClient.register. A successful response is cached in AppConfig
 * and saved, a login broadcast is sent, and RegisterSuccessActivity_ is opened.
 */
package com.dradetra.app.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.Paramter.RegisterParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.AppConfig;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.MainActivity_;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.LoginModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 注册第三部，上传头像，并发送接口完成用户注册
 */
@EActivity(R.layout.activity_register_step_three)
public class RegisterStepThreeActivity extends BaseActivity{

    @ViewById(R.id.imgProfile)
    protected CircleImageView imgProfile;

    /**
     * Filled with the mobile, password hash, nickname, birth date and lovesort by step two; this
     * screen only adds the profile image and IP address before sending it.
     */
    protected RegisterParameter mParameter;

    /**
     * Stays null until onActivityResult decodes a picture, and onClickRegister refuses to register
     * while it is null.
     */
    protected Bitmap  mBitmap;


    @AfterViews
    protected void initViews(){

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
            mTxtActionBarTitle.setText("上传头像");
        }

        Intent intent = getIntent();
        // The key must match the "Parameter" key used in RegisterStepTwoActivity.validSuccess;
        // getExtras() is dereferenced directly, so this screen expects to be started with that
        // bundle.
        mParameter  = (RegisterParameter)intent.getExtras().getSerializable("Parameter");
        Log.e("Register"," init view ========= nickname is "+mParameter.getNickName());
    }

    /**
     * Only the parameter is written to the saved state; the picture in mBitmap is not.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        //保存数据
        savedInstanceState.putSerializable("RegisterParameter", mParameter);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){

        //恢复数据
        mParameter = (RegisterParameter)savedInstanceState.getSerializable("RegisterParameter");
        // initViews runs during creation, before this method, so on recreation the saved copy
        // replaces the one just read from the intent.
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Click(R.id.llBackgroundUpload)
    protected void clickUpload(){

        AlertDialog.Builder builderSingle = new AlertDialog.Builder( this);
        // The tap handler decides by the text of the tapped row, so the labels added here must
        // stay identical to the ones compared below.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,   R.layout.select_dialog_item_textview);
        arrayAdapter.add(  "拍照");
        arrayAdapter.add(  "从相册选取");

        builderSingle.setNegativeButton("cancel",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                if( strName.equals("拍照")){
                    takePhotos();
                }
                else if( strName.equals("从相册选取")){
                    pickPhotos();
                }
            }
        });
        builderSingle.show();
    }

    @Click(R.id.btnRegister)
    protected void onClickRegister(){
        // Without a picture, an alert is shown and nothing is sent.
        if( mBitmap==null){
            Crouton.makeText(this,R.string.message_upload_profile,Style.ALERT).show();
        }
        else{
            //处理图片base64
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            mBitmap.compress(Bitmap.CompressFormat.PNG,100,baos);

            // Base64.DEFAULT wraps output lines at 76 characters, so the string sent contains
            // newlines; the Base64 alphabet is ASCII, so decoding it with the default charset
            // keeps it intact.
            byte[] imgBytes = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            String profileBase64 = new String(imgBytes);

            mParameter.setProfile(profileBase64);
            mParameter.setIpaddress(SystemUtils.getIPAddress(true));

            showProcessDialog("正在注册...");
            UserClient client = ServiceGenerator.createService(UserClient.class);
            // The call is asynchronous; its callbacks close the "正在注册..." dialog on every outcome.
            Call<LoginModel>  call = client.register(mParameter);
            call.enqueue(new Callback<LoginModel>() {
                @Override
                public void onResponse(Response<LoginModel> response) {
                    hideProcessDialog();
                    if (response.isSuccess()) {
                        //成功
                        LoginModel loginModel = response.body();

                        //缓存登录信息
                        AppConfig config = AppConfig.sharedInstance();
                        // Each returned login field is copied into the shared AppConfig, and
                        // savePreference at the end writes them out together.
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

                        //发送登录消息
                        Intent mIntent=new Intent(MainActivity_.ACTION_INTENT_RECEIVER);
                        // The broadcast is sent after the config is filled and saved, so its
                        // receiver can read the new values.
                        sendBroadcast(mIntent);
                        //直接跳转到成功页面
                        Intent intent = new Intent(RegisterStepThreeActivity.this, RegisterSuccessActivity_.class);
                        startActivity(intent);
                    } else {
                        // A non-success HTTP response shows the server's error message and leaves
                        // the user on this screen to retry.
                        APIErrorModel error = APIErrorUtil.parseError(response);
                        showErrorMessage( error.getMessage() );
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    hideProcessDialog();
                    //网络链接失败
                    showErrorMessage( "抱歉，网络连接失败，请重试");
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results are handled separately. A cancel on either shows nothing,
        // while any other unsuccessful result, or a result for another request code, shows
        // "获取图片失败".
        super.onActivityResult(requestCode, resultCode, data);

        //拍照
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // The camera path wrote the photo to the file named by getCurrentPhotoPath, so the
            // bitmap is loaded and scaled from that file rather than taken from data.
            addPhotoToGallery();

            mBitmap = this.getScaledBitmap(this.getCurrentPhotoPath());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // 压缩文件
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            imgProfile.setImageBitmap(mBitmap);

        }
        else if(requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK){

            // The gallery path decodes the picked image from the returned intent.
            mBitmap = this.getBitmapFromCameraData(data,this);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // 压缩文件
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            // The preview and mBitmap now hold the same image, which onClickRegister encodes and
            // sends.
            imgProfile.setImageBitmap(mBitmap);
        }
        else if(resultCode != RESULT_CANCELED){
            //取消时不提示
            this.showErrorMessage("获取图片失败");
        }
    }
}
