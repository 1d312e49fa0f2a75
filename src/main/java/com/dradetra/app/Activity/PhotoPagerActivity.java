/*
 * Shows the image URLs from the launching Intent as swipeable full-screen pages. onCreate reads
 * the array and the start index, guards both, and then gives the ViewPager an inner PagerAdapter.
 * The adapter reads mImages from the enclosing activity, so the array must be set before
 * setAdapter. Each page is a fresh ImageView that Picasso fills and that is removed from the pager
 * when the page is destroyed.
 */
package com.dradetra.app.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dradetra.app.R;
import com.squareup.picasso.Picasso;

/**
 * Full-screen photo viewer: swipe through the "imgs" URLs, starting at "index". A tap closes it.
 * Started as PhotoPagerActivity.class (not an AndroidAnnotations activity).
 */
public class PhotoPagerActivity extends AppCompatActivity {

    protected ViewPager mViewPager;
    protected String[] mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pager);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mImages = getIntent().getStringArrayExtra("imgs");
        // A missing extra becomes an empty array, so getCount and the index check below never
        // touch null; the pager then shows no pages.
        if (mImages == null) {
            mImages = new String[0];
        }
        int index = getIntent().getIntExtra("index", 0);
        // A start index outside the array falls back to the first page. For example, index 5 with
        // three images becomes 0, and with no images any index becomes 0.
        if (index < 0 || index >= mImages.length) {
            index = 0;
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setBackgroundColor(Color.BLACK);
        mViewPager.setAdapter(new PhotoAdapter());
        mViewPager.setCurrentItem(index);
    }

    public class PhotoAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, because instantiateItem returns the view
            // it added.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String url = mImages[position];
            // A null or empty URL leaves the page blank instead of being handed to Picasso.
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(PhotoPagerActivity.this).load(url).into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
