/*
 * Draws the network image clipped to a circle.
 */
package cn.talnono.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/** 圆形的网络图片 */
public class CircleNetworkImage extends NetworkImageView {
    private final Path clip = new Path();

    public CircleNetworkImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw from the current size, reusing one object. For a 100
        // by 80 view the circle is centred at 50, 40 with radius 40, half the smaller side.
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
