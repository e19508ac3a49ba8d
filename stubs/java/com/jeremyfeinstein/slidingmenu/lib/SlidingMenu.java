/*
 * Stand-in for the SlidingMenu library: a small left drawer. The behind view lies under the activity's content;
 * showMenu() slides the content right by the behind width, showContent() slides it back, and a swipe from the
 * left edge opens it while the touch mode is TOUCHMODE_FULLSCREEN; the listeners hear of each opening and closing.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private View behind, above;
    private int behindWidth;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private float downX;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public SlidingMenu(Context context) {
        super(context);
    }

    /** Puts the behind view under the content. */
    public void attach(View behindView, View content) {
        behind = behindView;
        above = content;
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
    }

    public void setMode(int mode) {
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        behind.getLayoutParams().width = width;
    }

    public void setFadeDegree(float degree) {
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowDrawable(int resId) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setBehindScrollScale(float scale) {
    }

    public boolean isMenuShowing() {
        return behind.getVisibility() == VISIBLE;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void showMenu() {
        behind.setVisibility(VISIBLE);
        above.setTranslationX(behindWidth);
        if (openedListener != null) openedListener.onOpened();
    }

    public void showContent() {
        behind.setVisibility(INVISIBLE);
        above.setTranslationX(0);
        if (closedListener != null) closedListener.onClosed();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            if (!isMenuShowing() && touchModeAbove == TOUCHMODE_FULLSCREEN && dx > behindWidth / 3f) {
                showMenu();
                return true;
            }
            if (isMenuShowing() && -dx > behindWidth / 3f) {
                showContent();
                return true;
            }
        }
        return false;
    }
}
