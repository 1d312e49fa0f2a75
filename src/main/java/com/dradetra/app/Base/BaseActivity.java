/*
 * Shared base for screens: it builds a custom action bar, keeps at most one progress dialog, shows
 * Crouton messages and runs the photo flow. takePhotos creates a file in the app's external
 * Pictures folder, records its path and starts the camera writing there; the subclass then reads
 * getCurrentPhotoPath in onActivityResult and decodes the file with getScaledBitmap. pickPhotos
 * starts a gallery pick, and getBitmapFromCameraData decodes the result from a file path or from
 * the content stream. Both decoders size the result through sampleSizeFor, and the saved-state
 * hooks keep mCurrentPhotoPath across recreation.
 */
package com.dradetra.app.Base;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every activity: the custom action bar, a progress dialog, Crouton messages and taking or
 * picking a photo. Dialog and message calls may come from any thread; they run on the UI thread.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 拍照的请求码 / 相册的请求码, as the subclasses' onActivityResult expect them.
     */
    protected static final int REQUEST_TAKE_PHOTO = 11111;
    /**
     * The two codes differ, so a single onActivityResult can tell a camera result from a gallery
     * result.
     */
    protected static final int REQUEST_PICK_PHOTO = 999;

    /**
     * Long side, in pixels, that getScaledBitmap decodes down to at most.
     */
    private static final int MAX_PHOTO_SIDE = 800;

    /**
     * Bundle key for mCurrentPhotoPath; the class-name prefix makes a clash with a subclass's own
     * state keys unlikely.
     */
    private static final String STATE_PHOTO_PATH = "BaseActivity.CurrentPhotoPath";

    /**
     * Set only by initNormalActionBar; this and the views below stay null until it runs.
     */
    protected View mActionBarView;
    protected ImageView mActionBarLeftImage;
    protected ImageView mActionBarRightImage;
    protected TextView mTxtActionBarTitle;
    protected TextView mTxtActionBarRightTitle;

    /**
     * The single dialog that showProcessDialog reuses; it is null when none is shown, so a second
     * hideProcessDialog call does nothing.
     */
    protected ProgressDialog mProcessDialog;
    /**
     * Absolute path of the last file handed to the camera; null until takePhotos runs, and kept
     * across recreation by the state hooks.
     */
    protected String mCurrentPhotoPath;

    /**
     * 自定义魔板栏：把布局设为 ActionBar 的 custom view，返回该 view
     */
    protected View instanceActionBar(int layoutResId) {
        // Inflated with no parent because setCustomView attaches it to the action bar.
        View actionBarView = getLayoutInflater().inflate(layoutResId, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the view is still inflated and returned, but it is not attached
        // anywhere.
        if (actionBar != null) {
            // This replaces all display options, so only the custom view shows and the default
            // title and home icon are hidden.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView, params);
        }
        return actionBarView;
    }

    /**
     * 普通魔板栏：返回箭头 + 标题
     */
    protected void initNormalActionBar(String title) {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        // Each lookup may return null if the layout lacks that id, hence the null checks below.
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        mTxtActionBarRightTitle = (TextView) mActionBarView.findViewById(R.id.txtRight);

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
            mTxtActionBarTitle.setText(title);
        }
    }

    /**
     * 显示等待框
     */
    protected void showProcessDialog(final String msg) {
        // Posted to the UI thread, so network callbacks on other threads can call this directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped once the activity is finishing, because a dialog attached to a closing
                // window may fail to show.
                if (isFinishing()) {
                    return;
                }
                // A dialog that is already showing only changes its text, so repeated calls never
                // stack dialogs.
                if (mProcessDialog != null && mProcessDialog.isShowing()) {
                    mProcessDialog.setMessage(msg);
                } else {
                    // Indeterminate and not cancelable: Back cannot close it, so every show needs
                    // a matching hideProcessDialog.
                    mProcessDialog = ProgressDialog.show(BaseActivity.this, "", msg, true, false);
                }
            }
        });
    }

    /**
     * 停止等待框
     */
    protected void hideProcessDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProcessDialog != null) {
                    try {
                        mProcessDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // the window is already gone
                    }
                    // Cleared even after a failed dismiss, so the next show creates a new dialog.
                    mProcessDialog = null;
                }
            }
        });
    }

    protected void showErrorMessage(final String msg) {
        showCrouton(msg, Style.ALERT);
    }

    protected void showSuccessMessage(final String msg) {
        showCrouton(msg, Style.CONFIRM);
    }

    private void showCrouton(final String msg, final Style style) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null becomes empty text, so Crouton always receives a string.
                Crouton.makeText(BaseActivity.this, msg == null ? "" : msg, style).show();
            }
        });
    }

    /**
     * 拍照：相机把照片写入 getCurrentPhotoPath()，结果以请求码 11111 返回
     */
    protected void takePhotos() {
        File photoFile;
        try {
            // The file must exist before the camera starts, because its Uri is passed to the
            // camera as the output target.
            photoFile = createImageFile();
        } catch (IOException e) {
            showErrorMessage("无法创建图片文件");
            return;
        }
        // Stored before the camera starts, so the path is already set when the result arrives.
        mCurrentPhotoPath = photoFile.getAbsolutePath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        try {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            showErrorMessage("没有可用的相机");
        }
    }

    /**
     * 从相册选取：结果以请求码 999 返回，用 getBitmapFromCameraData 解码
     */
    protected void pickPhotos() {
        // Picks from the shared external image collection; getBitmapFromCameraData reads the
        // returned data Uri.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        } catch (ActivityNotFoundException e) {
            showErrorMessage("没有可用的相册");
        }
    }

    private File createImageFile() throws IOException {
        // The app's own folder on external storage; null when that storage is not available.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            throw new IOException("no external files dir");
        }
        // Fails only when the folder is missing and mkdirs cannot create it; an existing folder
        // skips mkdirs.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("cannot create " + storageDir);
        }
        // Locale.US keeps the stamp in ASCII digits whatever the device language; createTempFile
        // then adds a unique part, so two photos taken in the same second still get different
        // files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * 把拍好的照片加入系统相册
     */
    protected void addPhotoToGallery() {
        // Nothing to scan before a photo has been taken.
        if (mCurrentPhotoPath == null) {
            return;
        }
        // The broadcast asks the media scanner to index the file so that gallery apps list it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(mCurrentPhotoPath)));
        sendBroadcast(mediaScanIntent);
    }

    protected String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    /**
     * Decodes the image file at path, sampled down so that its long side is at most 800 px.
     * Returns null when the file can't be decoded.
     */
    protected Bitmap getScaledBitmap(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        // An unreadable file leaves outWidth and outHeight at -1, which yields a sample size of 1;
        // the second decode then returns null.
        BitmapFactory.decodeFile(path, options);

        // For example, a 3000x2000 image gives inSampleSize 4 and decodes to about 750x500.
        options.inSampleSize = sampleSizeFor(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the image that a gallery pick returned in data (content Uri): from its file path when
     * the media store gives one, else from the content stream. Returns null when there is none.
     */
    protected Bitmap getBitmapFromCameraData(Intent data, Context context) {
        // A cancelled pick arrives with null data, which this returns as null.
        if (data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        ContentResolver resolver = context.getContentResolver();

        String path = null;
        Cursor cursor = null;
        try {
            // Asks the media store for the DATA column, the image's file path, when the provider
            // has one.
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the provider lacks the column, which leaves path
                // null.
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any query failure falls through to the stream branch below.
            path = null;
        } finally {
            // Closed in finally, so the cursor is released even when a read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // The path may name a file this app cannot read; canRead sends such a file to the stream
        // branch.
        if (path != null && new File(path).canRead()) {
            Bitmap bitmap = getScaledBitmap(path);
            // A null decode also falls through to the stream branch instead of returning.
            if (bitmap != null) {
                return bitmap;
            }
        }

        // No readable file: read the stream twice, first for the size, then to decode
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A stream cannot be rewound after the bounds pass, so each pass opens its own stream.
            InputStream boundsStream = resolver.openInputStream(uri);
            if (boundsStream == null) {
                return null;
            }
            try {
                BitmapFactory.decodeStream(boundsStream, null, options);
            } finally {
                boundsStream.close();
            }

            // Same rule as getScaledBitmap, so both branches decode a given image to the same
            // size.
            options.inSampleSize = sampleSizeFor(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            InputStream stream = resolver.openInputStream(uri);
            if (stream == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(stream, null, options);
            } finally {
                stream.close();
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Doubles the sample size until the long side divided by it is 800 or less. For example, 1000
     * px gives 2, 3200 gives 4, and 800 or less stays 1. BitmapFactory rounds inSampleSize down to
     * a power of two, so doubling gives values it uses exactly.
     */
    private static int sampleSizeFor(int width, int height) {
        int longSide = Math.max(width, height);
        int sampleSize = 1;
        while (longSide / sampleSize > MAX_PHOTO_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The camera app may cause this activity to be recreated; keep the photo path across that.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null is stored too when no photo was taken, and the restore below then keeps null.
        outState.putString(STATE_PHOTO_PATH, mCurrentPhotoPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A path already set in this instance takes precedence over the saved one.
        if (mCurrentPhotoPath == null) {
            mCurrentPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
        }
    }
}
