/* Stand-in for the SlidingMenu library: the activity side. Without a behind view there is no drawer. */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu menu;

    /** Puts the layout behind the content, which must already be set. */
    public void setBehindContentView(int layoutResId) {
        ViewGroup frame = (ViewGroup) findViewById(android.R.id.content);
        View content = frame.getChildAt(0);
        frame.removeView(content);
        menu = new SlidingMenu(this);
        menu.attach(getLayoutInflater().inflate(layoutResId, menu, false), content);
        frame.addView(menu);
    }

    public SlidingMenu getSlidingMenu() {
        return menu;
    }
}
