/*
 * Stand-in for the BannerLayout library (com.yyydjk.library): shows the image URLs. It holds one ImageView per URL,
 * loads each image through HttpUtil.url(...) on a worker thread, and shows them in turn every three seconds.
 */
package com.yyydjk.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import util.HttpUtil;

/**
 * Rotation is scheduled only while two or more images exist, and is cancelled on detach and at the
 * start of each setViewUrls; each downloaded bitmap is handed back to the UI thread through post.
 */
public class BannerLayout extends FrameLayout {
    private int current;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (getChildCount() > 1) {
                show((current + 1) % getChildCount());
                postDelayed(this, 3000);
            }
        }
    };

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewUrls(List<String> urls) {
        removeCallbacks(next);
        removeAllViews();
        for (final String url : urls) {
            final ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            new Thread(() -> {
                try (InputStream in = new URL(HttpUtil.url(url)).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    post(() -> image.setImageBitmap(bitmap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
        show(0);
        postDelayed(next, 3000);
    }

    private void show(int index) {
        current = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == index ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
