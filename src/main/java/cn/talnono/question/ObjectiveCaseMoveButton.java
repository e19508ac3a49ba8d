/*
 * Draws a fixed drawable as a handle that the user drags up and down inside its parent. Each move
 * event shifts the view by the vertical distance since the previous event and clamps it to the
 * parent's size minus the margins. The view is then laid out there and the bounds are recorded in
 * the last* fields. ObjectiveCaseFrameLayout reads those fields to restore the position after a
 * relayout and to place its pager under the handle.
 */
package cn.talnono.question;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.talnono.R;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;

public class ObjectiveCaseMoveButton extends View {
    private int downX, downY;
    /**
     * These stay -1 until the first drag; ObjectiveCaseFrameLayout checks lastTop against -1.
     */
    private int lastLeft = -1, lastRight = -1, lastTop = -1, lastBottom = -1;
    /**
     * Decoded once per instance. It is drawn at the top-left corner without padding and gives the
     * natural size in measureSize.
     */
    private Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.objectivecase_movebutton);

    public ObjectiveCaseMoveButton(Context context) {
        super(context);
    }

    public ObjectiveCaseMoveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLastLeft() {
        return lastLeft;
    }

    public int getLastRight() {
        return lastRight;
    }

    public int getLastTop() {
        return lastTop;
    }

    public int getLastBottom() {
        return lastBottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        // Only ACTION_MOVE changes the position; other actions just record the pointer.
        switch (action) {
            case MotionEvent.ACTION_UP:
                downX = rawX;
                downY = rawY;
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = rawX - downX;
                int moveY = rawY - downY;
                // Left and right come from the current position and only moveY is applied, so the
                // handle moves vertically only.
                int left = getLeft();
                int right = getRight();
                int top = getTop() + moveY;
                int bottom = getBottom() + moveY;
                int marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;
                if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    marginLeft = params.leftMargin;
                    marginRight = params.rightMargin;
                    marginTop = params.topMargin;
                    marginBottom = params.bottomMargin;
                }
                if (getParent() != null && (getParent() instanceof ViewGroup)) {
                    ViewGroup parent = (ViewGroup) getParent();
                    int screenWidth = parent.getWidth();
                    int screenHeight = parent.getHeight();
                    // Each edge is clamped and the opposite edge moved to keep the size. For
                    // example, with a parent height of 800, no margins and a view height of 60, a
                    // proposed bottom of 830 becomes bottom 800 and top 740.
                    if (left < marginLeft) {
                        left = marginLeft;
                        right = left + getWidth();
                    }
                    if (right > (screenWidth - marginRight)) {
                        right = screenWidth - marginRight;
                        left = right - getWidth();
                    }
                    if (top < marginTop) {
                        top = marginTop;
                        bottom = top + getHeight();
                    }
                    if (bottom > screenHeight - marginBottom) {
                        bottom = screenHeight - marginBottom;
                        top = bottom - getHeight();
                    }
                    layout(left, top, right, bottom);
                    // The recorded bounds let the parent frame layout restore this position on its
                    // next layout pass.
                    lastLeft = left;
                    lastRight = right;
                    lastTop = top;
                    lastBottom = bottom;
                }
                break;
        }
        // The reference point is reset after every event, so the next move measures only the
        // distance since this one.
        downX = (int) event.getRawX();
        downY = (int) event.getRawY();
        // Returning true consumes every event, so this view keeps receiving the whole gesture.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureSize(widthMeasureSpec, true), measureSize(heightMeasureSpec, false));
    }

    /**
     * EXACTLY uses the given size. Otherwise the size is the bitmap plus padding, capped by the
     * limit under AT_MOST. For example, a 40-pixel-wide bitmap with 4 pixels of padding on each
     * side gives 48, or 30 under AT_MOST 30.
     */
    private int measureSize(int measureSpec, boolean isWidth) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding;
        int realSize;
        if (isWidth) {
            padding = getPaddingLeft() + getPaddingRight();
        } else {
            padding = getPaddingTop() + getPaddingBottom();
        }
        if (mode == MeasureSpec.EXACTLY) {
            realSize = size;
        } else {
            if (isWidth) {
                realSize = padding + bitmap.getWidth();
            } else {
                realSize = padding + bitmap.getHeight();
            }
            if (mode == MeasureSpec.AT_MOST) {
                realSize = Math.min(realSize, size);
            }
        }
        return realSize;
    }
}
