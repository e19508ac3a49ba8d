/*
 * Shows two pages of study history in a ViewPager, each a StudyHistoryFragment built from one
 * state value. Two tab views stay in step with the pager both ways: tapping a tab moves the pager,
 * and a page change re-marks the tabs.
 */
package cn.talnono.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.talnono.App;
import cn.talnono.R;

/** 学习记录：练习记录（state 2）和报告记录（state 1）两页 */
public class StudyHistoryAct extends BaseActivity {
    /**
     * Page i uses STATES[i], and tabs holds one view per page.
     */
    private static final int[] STATES = {2, 1};
    private final View[] tabs = new View[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_study_history);
        findViewById(R.id.study_history_back).setOnClickListener(v -> finish());
        final ViewPager pager = (ViewPager) findViewById(R.id.study_history_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return StudyHistoryFragment.newInstance(STATES[position]);
            }

            @Override
            public int getCount() {
                return STATES.length;
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        tabs[0] = findViewById(R.id.tab_practice);
        tabs[1] = findViewById(R.id.tab_report);
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            // The loop index is copied into the final page because the lambda needs an effectively
            // final variable.
            tabs[i].setOnClickListener(v -> pager.setCurrentItem(page));
        }
        // The page change listener is not called for the starting page, so the first tab is marked
        // here.
        selectTab(0);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
    }
}
