/*
 * Composes a short text post with up to nine images and publishes it to the community service. On
 * start it fetches an upload token that every image upload needs. Images come from the camera
 * through inherited helpers or from a photo picker. They are scaled, JPEG-compressed and uploaded
 * to Qiniu storage, and each resulting URL is appended to dataSource, the list the grid adapter
 * shows. Submitting sends those URLs with the trimmed text in one Retrofit call, while a batch
 * counter shared by onActivityResult and the upload callbacks decides when the progress dialog
 * hides.
 */
package com.dradetra.app.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.dradetra.app.API.APIErrorUtil;
import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.AddWeiboParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.SystemClient;
import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.Model.APIErrorModel;
import com.dradetra.app.Model.QiNiuTokenModel;
import com.dradetra.app.R;
import com.dradetra.app.Utils.ValidUtil;
import com.dradetra.app.Widget.NoScrollGridView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.iwf.photopicker.utils.PhotoPickerIntent;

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

@EActivity(R.layout.activity_add_weibo)
public class AddWeiboActivity extends BaseActivity {

    /**
     * Request code for the photo picker. Camera shots come back with REQUEST_TAKE_PHOTO instead.
     */
    static int REQUEST_CODE = 1000;

    /**
     * Cap on images per post; the add dialog refuses further images once dataSource reaches it,
     * and the picker is asked only for the slots still free.
     */
    static int PHOTO_MAX_SIZE = 9;

    @ViewById(R.id.etContent)
    protected EditText etContent;

    @ViewById(R.id.imgAdd)
    protected ImageView imgAdd;

    @ViewById(R.id.gridImage)
    protected NoScrollGridView gridImage;

    /**
     * Uploaded image URLs in grid order; the adapter holds this same list, so an append followed
     * by notifyDataSetChanged is enough to redraw the grid.
     */
    private List<String> dataSource;

    protected ImageGridAdapter adapter;
    /**
     * Filled by the response to initQiniuToken and passed to every upload as its authorization.
     */
    protected String mQiNiuToken;

    /**
     * mUploadTotalCount is the size of the current picker batch, and mUploadIndex is the 1-based
     * number of the next completion; uploadToQiNiu compares the two.
     */
    private int mUploadTotalCount = 0;
    private int mUploadIndex = 0;

    @AfterViews
    protected void initView() {
        initNormalActionBar("发布碎碎念");

        // Started here so the token is usually present before the user picks images; a failed
        // request only shows a message and leaves the token unset.
        initQiniuToken();

        dataSource = new ArrayList<String>();
        adapter = new ImageGridAdapter(this, dataSource);
        gridImage.setAdapter(adapter);
    }

    protected void initQiniuToken() {
        showProcessDialog("加载数据....");
        SystemClient client = ServiceGenerator.createService(SystemClient.class);
        Call<QiNiuTokenModel> call = client.qiniutoken();
        call.enqueue(new Callback<QiNiuTokenModel>() {
                         @Override
                         public void onResponse(Response<QiNiuTokenModel> response) {
                             hideProcessDialog();
                             if (response.isSuccess()) {
                                 QiNiuTokenModel model = response.body();
                                 mQiNiuToken = model.getToken();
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
                     }
        );
    }

    @Click(R.id.imgAdd)
    protected void onImageAddClick() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.select_dialog_item_textview);
        arrayAdapter.add("拍照");
        arrayAdapter.add("从相册选取");

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);

                // The limit is tested when an option is chosen, not when the dialog opens, so both
                // the camera and the picker are refused once nine images exist.
                if (dataSource.size() >= PHOTO_MAX_SIZE) {
                    showErrorMessage("最多添加" + PHOTO_MAX_SIZE + "张图片");
                } else if (strName.equals("拍照")) {
                    takePhotos();
                } else if (strName.equals("从相册选取")) {
                    PhotoPickerIntent intent = new PhotoPickerIntent(AddWeiboActivity.this);
                    // Example: with 3 images already added the picker allows 6 more, so the total
                    // cannot pass PHOTO_MAX_SIZE.
                    intent.setPhotoCount(PHOTO_MAX_SIZE - dataSource.size());
                    intent.setShowCamera(true);
                    intent.setShowGif(true);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });
        builderSingle.show();
    }

    @Click(R.id.btnSubmit)
    protected void onSubmitClick() {
        String content = etContent.getText().toString().trim();
        if (ValidUtil.isEmpty(content)) {
            showErrorMessage("请输入内容");
        } else {

            // Each stored URL becomes one WeiboPhoto; an empty grid sends an empty list, so posts
            // with text only are accepted.
            List<AddWeiboParameter.WeiboPhoto> photoList = new ArrayList<>();
            for (String url : dataSource) {
                // WeiboPhoto is an inner class and needs an enclosing instance, hence the extra
                // AddWeiboParameter created only for construction.
                AddWeiboParameter.WeiboPhoto photo = (new AddWeiboParameter()).new WeiboPhoto();
                photo.setUrl(url);
                photoList.add(photo);
            }

            AddWeiboParameter parameter = new AddWeiboParameter();
            parameter.setContent(content);
            parameter.setPhoto(photoList);

            showProcessDialog("正在发布....");
            CommunityClient client = ServiceGenerator.createService(CommunityClient.class);
            Call<Void> call = client.addweibo(parameter);
            call.enqueue(new Callback<Void>() {
                             @Override
                             public void onResponse(Response<Void> response) {
                                 hideProcessDialog();
                                 // Success closes the screen; any other status is parsed into the
                                 // server's error message.
                                 if (response.isSuccess()) {
                                     finish();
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
                         }
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // photo taken with the camera
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            addPhotoToGallery();

            // The camera image is read from the file path kept by the inherited capture helpers,
            // not from the Intent, and is compressed at quality 100 before its single upload.
            Bitmap scaledBitMap = getScaledBitmap(getCurrentPhotoPath());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaledBitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            byte[] bitData = baos.toByteArray();
            uploadToQiNiu(bitData);
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data != null) {
                ArrayList<String> photos =
                        data.getStringArrayListExtra("SELECTED_PHOTOS");
                // Set before any upload is enqueued so every completion compares against this
                // batch size; mUploadIndex starts at 1 to count the first completion.
                mUploadTotalCount = photos.size();
                mUploadIndex = 1;

                Log.e("Les998", "" + photos.size());
                showProcessDialog("正在上传...");
                for (String photo: photos) {
                    Bitmap scaledBitMap = getScaledBitmap(photo);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Picker images are compressed at quality 40, lower than the camera's 100.
                    scaledBitMap.compress(Bitmap.CompressFormat.JPEG, 40, baos);

                    byte[] bitData = baos.toByteArray();
                    // Uploads start back to back without waiting on each other; completions may
                    // arrive in any order, and only their count decides when progress hides.
                    uploadToQiNiu(bitData);
                }
            }
        } else if (resultCode != RESULT_CANCELED) {
            // Any other result but a cancelled camera or picker shows the failure message.
            showErrorMessage("获取图片失败");
        }
    }

    protected void uploadToQiNiu(byte[] bitData) {
        UploadManager uploadManager = new UploadManager();
        // A random UUID is the storage key of each upload, so two uploads do not share a key.
        uploadManager.put(bitData, UUID.randomUUID().toString(), mQiNiuToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(
                            String key, ResponseInfo info, JSONObject response) {
                        // hide the progress once the last upload of the batch has finished
                        if(mUploadIndex >= mUploadTotalCount) {
                            // Example: for a batch of 3, completions see mUploadIndex 1, 2 and 3,
                            // and only the third hides the dialog.
                            hideProcessDialog();
                        }

                        // A failed upload adds nothing to the grid and says so, but still
                        // advances mUploadIndex, so the batch can reach its end.
                        if (info.isOK()) {
                            try {
                                // The key returned in the response JSON names the stored file; the
                                // grid URL is the API base URL followed by files/ and that key.
                                String url = response.getString("key");
                                refreshPhtoGrid(ServiceGenerator.getBaseUrl() + "files/" + url);
                            } catch (JSONException e) {
                                showErrorMessage("抱歉，上传失败，请重试");
                            }
                        } else {
                            showErrorMessage("抱歉，上传失败，请重试");
                        }
                        mUploadIndex++;
                    }
                }, null);
    }

    @UiThread
    protected void refreshPhtoGrid(String url) {
        dataSource.add(url);
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches the cell's ImageView so a reused cell skips findViewById.
     */
    static class ViewHolderItem {
        ImageView imageItem;
    }

    /**
     * Binds each URL in the shared list to one grid cell and loads it with Picasso; an empty
     * string shows the default image instead.
     */
    public class ImageGridAdapter extends BaseAdapter {
        private Context context;
        private List<String> dataSource;

        public ImageGridAdapter(Context localContext, List<String> source) {
            context = localContext;
            dataSource = source;
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View gridView = convertView;
            ViewHolderItem viewHolder;

            // A recycled view is reused only if it carries a holder in its tag; otherwise a fresh
            // cell is inflated and its image view looked up.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                gridView = inflater.inflate(R.layout.grid_image_item, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.imageItem = (ImageView) gridView.findViewById(R.id.imageItem);
            } else {
                viewHolder = (ViewHolderItem)convertView.getTag();
            }

            // Guard so a position beyond the current list leaves the cell unbound rather than
            // throwing.
            if (position < dataSource.size()) {
                String photoUrl = dataSource.get(position);
                if (photoUrl.length() > 0) {
                    Picasso.with(context).load(photoUrl).into(viewHolder.imageItem);
                } else {
                    viewHolder.imageItem.setImageResource(R.drawable.default_profile);
                }
            }
            return gridView;
        }
    }
}
