/*
 * Builds a post made of text plus one photo. On start it fetches a Qiniu upload token from the
 * system service and keeps it in mQiNiuToken. Tapping the add image offers the camera or the
 * gallery, and the chosen photo returns through onActivityResult, is re-encoded as JPEG at quality
 * 40 and uploaded to Qiniu under a random name. The returned key becomes a URL that is written
 * into the shared AddResponseParameter and previewed. The action bar's right-hand text then checks
 * that both content and image URL are set and posts the parameter.
 */
package com.dradetra.app.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.Paramter.AddResponseParameter;
import com.dradetra.app.API.ResponseClient;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.SystemClient;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.QiNiuTokenModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ValidUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_add_response)
public class AddResponseActivity extends BaseActivity {
    @ViewById(R.id.imgAdd)
    protected ImageView imageAdd;
    @ViewById(R.id.etContent)
    protected EditText etContent;
    @ViewById(R.id.imagePreview)
    protected ImageView imagePreview;
    /**
     * One parameter object serves the whole screen: refreshImageView fills imageurl, and the
     * publish click fills content and sends it.
     */
    protected AddResponseParameter parameter;
    /**
     * Filled by initQiniuToken and passed to every uploadToQiNiu call.
     */
    protected String mQiNiuToken;

    @AfterViews
    protected void initView() {
        // Created before initActionBar, so the publish listener and the upload callback always
        // find an object to fill.
        parameter = new AddResponseParameter();
        initActionBar();
        initQiniuToken();
    }

    @Click(R.id.imgAdd)
    protected void onAddClick(){
        // Builds a single-choice list dialog with two entries; the negative button only dismisses
        // it.
        AlertDialog.Builder builderSingle =new AlertDialog.Builder(AddResponseActivity.this);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(AddResponseActivity.this,R.layout.select_dialog_item_textview);
        arrayAdapter.add("拍照");
        arrayAdapter.add("从相册选取");
        builderSingle.setNegativeButton(
                "cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dispatch compares the tapped item's text with the labels added above, so
                        // each label must match its string here exactly or the tap does nothing.
                        String strName = arrayAdapter.getItem(which);
                        if (strName.equals("拍照")){
                            takePhotos();
                        }
                        else if (strName.equals("从相册选取")){
                            pickPhotos();
                        }
                    }
                });
        builderSingle.show();
    }

    /**
     * Requests the upload token as soon as the views are ready, with a progress dialog covering
     * the screen until the reply.
     */
    protected  void initQiniuToken(){
        showProcessDialog("加载数据....");
        SystemClient client = ServiceGenerator.createService(SystemClient.class);
        Call<QiNiuTokenModel> call = client.qiniutoken();
        call.enqueue(new Callback<QiNiuTokenModel>() {
            @Override
            public void onResponse(Response<QiNiuTokenModel> response) {
                hideProcessDialog();
                if (response.isSuccess()){
                    QiNiuTokenModel model =response.body();
                    // The token is kept for later uploads. On an error reply or network failure
                    // the field keeps its previous value and an error message is shown.
                    mQiNiuToken = model.getToken();
                }else{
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_TAKE_PHOTO reads the photo from the file at getCurrentPhotoPath.
        // REQUEST_PICK_PHOTO decodes it from the returned Intent. Any other result shows a failure
        // message, except a user cancel.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The camera result carries no bitmap here; the photo is read back from the file path
            // BaseActivity recorded for the capture.
            addPhotoToGallery();
            Bitmap bitmap = BitmapFactory.decodeFile(getCurrentPhotoPath());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality runs from 0 to 100. At 40 the upload is much smaller than the camera
            // original, and both branches produce the same byte array form.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
            byte[] photoBytes = baos.toByteArray();
            uploadToQiNiu(photoBytes);
        }else if(requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK){
            // A gallery pick is decoded from the returned Intent by the inherited helper, then
            // goes through the same compress-and-upload steps.
            Bitmap bitmap = getBitmapFromCameraData(data, AddResponseActivity.this);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
            byte[] photoBytes = baos.toByteArray();
            uploadToQiNiu(photoBytes);
        }else if(resultCode != Activity.RESULT_CANCELED){
            showErrorMessage("获取图片失败");
        }
    }

    protected void uploadToQiNiu(byte[] bitData){
        // A new dialog opens for the upload, and the completion handler always hides it first,
        // whatever the outcome.
        showProcessDialog("正在上传...");
        UploadManager uploadManager = new UploadManager();
        // Each upload is named with a fresh random UUID plus ".jpg", so repeated picks get
        // distinct names. The current mQiNiuToken is sent with it.
        uploadManager.put(bitData,UUID.randomUUID().toString()+".jpg",mQiNiuToken,new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                hideProcessDialog();
                // When info is not OK, the dialog closes with a failure message and any
                // previously set image URL is kept.
                if (info.isOK()) {
                    try {
                        // The uploaded file's name comes from the "key" field of Qiniu's JSON
                        // reply. For a base URL B and key k.jpg the stored URL is Bfiles/k.jpg. A
                        // reply without that field is treated as a failed upload.
                        String url = response.getString("key");
                        refreshImageView(ServiceGenerator.getBaseUrl() + "files/" + url);
                    } catch (JSONException e) {
                        showErrorMessage("抱歉，上传失败，请重试");
                    }
                } else {
                    showErrorMessage("抱歉，上传失败，请重试");
                }
            }
        },null);
    }

    @UiThread
    protected void refreshImageView(String url){
        // Setting imageurl here is what lets the publish check pass. A later upload replaces it,
        // so only the last successful photo is sent.
        parameter.setImageurl(url);
        imagePreview.setVisibility(View.VISIBLE);
        // The placeholder shows while Picasso loads the uploaded image from its new URL.
        Picasso.with(AddResponseActivity.this).load(url).placeholder(R.drawable.default_profile).into(imagePreview);
    }

    protected void initActionBar() {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        mTxtActionBarRightTitle = (TextView) mActionBarView.findViewById(R.id.txtRight);
        if (mActionBarLeftImage != null){
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (mTxtActionBarTitle != null){
            mTxtActionBarTitle.setText("发表求回应");
        }
        // The right-hand action bar text is turned into the publish button.
        mTxtActionBarRightTitle.setVisibility(View.VISIBLE);
        mTxtActionBarRightTitle.setText("发布");
        mTxtActionBarRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content= etContent.getText().toString().trim();
                // Content is checked before the photo, so only one message shows per tap, and
                // nothing is sent until both are present.
                if (ValidUtil.isEmpty(content)){
                    showErrorMessage("请输入内容");
                    return;
                }
                if (ValidUtil.isEmpty(parameter.getImageurl())){
                    showErrorMessage("请上传照片");
                    return;
                }
                showProcessDialog("正在发布....");
                // Content is copied into the shared parameter only after validation, next to the
                // image URL set by the last upload.
                parameter.setContent(content);
                ResponseClient client = ServiceGenerator.createService(ResponseClient.class);
                Call<Void> call = client.response(parameter);
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Response<Void> response) {
                        hideProcessDialog();
                        if (response.isSuccess()){
                            // On success the screen closes. On an error status the server's
                            // message is shown and the form stays open for another try.
                            finish();
                        }else{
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
        });
    }
}
