/*
 * Reports zero pages and matches a page to its key by identity, so an attached pager shows no
 * pages.
 */
package adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/** 解析页合成大题的支题分页（SolutionAct 只刷新它） */
public class SolutionAdapter extends PagerAdapter {
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
