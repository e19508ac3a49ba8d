/*
 * Shows one image full screen in an ImageControl. The image is decoded from ImageHolder.imagePath
 * once the window has focus and no live bitmap is held. Raw touch actions are forwarded to the
 * control. The bitmap is recycled on pause or on close, and the next focus gain loads it again.
 */
package cn.talnono.pic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.talnono.R;
import cn.talnono.view.ToastUtil;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ImageViewActivity extends Activity {
    private RelativeLayout closeButton;
    private Bitmap bitmap;
    ImageControl imageControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_test);
        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // By the time focus arrives, the window is shown and the visible display frame used in
        // loadImage reports the status bar height. The recycled check reloads the image after
        // onPause has freed it.
        if (hasFocus && (bitmap == null || bitmap.isRecycled())) loadImage();
    }

    private void initViews() {
        imageControl = (ImageControl) findViewById(R.id.common_imageview_imageControl1);
        closeButton = (RelativeLayout) findViewById(R.id.btn_img_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                finish();
                // The view's bitmap is cleared before recycling so the view is not left drawing a
                // recycled bitmap.
                if (bitmap != null && !bitmap.isRecycled()) {
                    imageControl.setImageBitmap(null);
                    bitmap.recycle();
                    System.gc();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

    }

    private void loadImage() {
        bitmap = NBSBitmapFactoryInstrumentation.decodeFile(ImageHolder.imagePath);
        Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is the status bar height. It is passed as offsetTop and
        // subtracted from the usable height.
        int statusBarHeight = rect.top;
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                imageControl.showBitmap(bitmap, width, height, statusBarHeight, null);
            } else {
                ToastUtil.makeText(this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastUtil.makeText(this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer index, so POINTER_DOWN matches for any extra finger.
        // POINTER_UP and CANCEL are not forwarded.
        int touchState = event.getAction() & MotionEvent.ACTION_MASK;
        switch (touchState) {
            case MotionEvent.ACTION_DOWN:
                imageControl.onTouchDown(event);
                break;
            case MotionEvent.ACTION_UP:
                imageControl.onTouchUp();
                break;
            case MotionEvent.ACTION_MOVE:
                imageControl.onTouchMove(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                imageControl.onPointerDown(event);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing frees the bitmap, and onWindowFocusChanged decodes it again when the activity
        // returns.
        if (bitmap != null && !bitmap.isRecycled()) {
            imageControl.setImageBitmap(null);
            bitmap.recycle();
            System.gc();
        }
    }
}
