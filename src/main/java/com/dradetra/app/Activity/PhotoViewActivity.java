/*
 * Displays a single image full screen. onCreate builds a black, fit-to-center ImageView in code,
 * makes it the whole content view, closes the activity on a tap and has Picasso load the url extra
 * into it.
 */
package com.dradetra.app.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the one image of the "url" extra full screen. A tap closes it.
 * Started as PhotoViewActivity.class (not an AndroidAnnotations activity).
 */
public class PhotoViewActivity extends AppCompatActivity {

    protected ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mImageView = new ImageView(this);
        mImageView.setBackgroundColor(Color.BLACK);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(mImageView);

        String url = getIntent().getStringExtra("url");
        // A missing or empty extra leaves the black view blank instead of giving Picasso an empty
        // path.
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(this).load(url).into(mImageView);
        }
    }
}
