/*
 * Hosts a three-page ViewPager with tabs for active, expired and frozen courses. The fragments
 * list fixes the page order 0, 1 and 2, and the tab clicks and updateTabs use the same indices.
 * Tab clicks move the pager, and page swipes call updateTabs through the page change listener, so
 * the tab highlight follows either input. A "type" extra of 1 opens on the expired page. An OK
 * result from any started activity is passed on to this activity's caller before it finishes.
 */
package cn.talnono.pc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class MyCourseActivity extends BaseActivity {
	private ViewPager viewPager;

	private android.support.v4.app.FragmentPagerAdapter pagerAdapter;

	private TextView tabCourses;// 有效课程
	private TextView tabExpired;// 过期
	private TextView tabFreeze;// 冻结

	private View lineCourses;
	private View lineExpired;
	private View lineFreeze;

	private ImageView backButton;

	private List<Fragment> fragments = new ArrayList<Fragment>();
	private Fragment coursesFragment;// 有效课程
	private Fragment expiredFragment;// 过期
	private Fragment freezeFragment;// 冻结

	/**
	 * Start page taken from the intent; only 1 changes the start, and any other value leaves page
	 * 0.
	 */
	private int tabType = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_course1);
		App.addActivity(this);
		initView();
	}

	private void initView() {
		tabType = getIntent().getIntExtra("type", 0);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		tabCourses = (TextView) findViewById(R.id.lbl_Mycourses);
		tabExpired = (TextView) findViewById(R.id.lbl_MyCourseExpired);
		tabFreeze = (TextView) findViewById(R.id.lbl_MyCourseFreeze);

		lineCourses = findViewById(R.id.line_lbl_Mycourses);
		lineExpired = findViewById(R.id.line_lbl_MyCourseExpired);
		lineFreeze = findViewById(R.id.line_lbl_MyCourseFreeze);

		backButton = (ImageView) findViewById(R.id.bkw_login_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				
				onBackPressed();
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		// 初始化三个Fragment
		initFragments();

		// Pages are served straight from fragments, so the count is 3 and position n is the nth
		// fragment added in initFragments.
		pagerAdapter = new android.support.v4.app.FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}
		};

		viewPager.setAdapter(pagerAdapter);

		TabClickListener clickListener = new TabClickListener();
		tabCourses.setOnClickListener(clickListener);
		tabExpired.setOnClickListener(clickListener);
		tabFreeze.setOnClickListener(clickListener);

		// Keeps the tabs in step when the user swipes. A tab click that changes the page also
		// triggers onPageSelected, which repeats updateTabs with the same result.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				NBSEventTraceEngine.onPageSelectedEnter(position, this);
			    
				updateTabs(position);
				
				NBSEventTraceEngine.onPageSelectedExit();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// performClick runs TabClickListener, which moves to page 1 and highlights its tab. With
		// type 0 no updateTabs call happens here, so the tabs keep their layout state until the
		// first page change or click.
		if (tabType == 1) {
			tabExpired.performClick();
		}

	}

	/**
	 * Resets all three tabs to enabled with the color_0 underline, then disables the selected tab
	 * and paints its underline "#900081ee". A position outside 0 to 2 leaves every tab in the
	 * reset state.
	 */
	private void updateTabs(int position) {
		tabCourses.setEnabled(true);
		tabExpired.setEnabled(true);
		tabFreeze.setEnabled(true);
		lineCourses.setBackgroundColor(getResources().getColor(R.color.color_0));
		lineExpired.setBackgroundColor(getResources().getColor(R.color.color_0));
		lineFreeze.setBackgroundColor(getResources().getColor(R.color.color_0));
		if (position == 0) {
			tabCourses.setEnabled(false);
			lineCourses.setBackgroundColor(Color.parseColor("#900081ee"));

		} else if (position == 1) {
			tabExpired.setEnabled(false);
			lineExpired.setBackgroundColor(Color.parseColor("#900081ee"));

		} else if (position == 2) {
			tabFreeze.setEnabled(false);
			lineFreeze.setBackgroundColor(Color.parseColor("#900081ee"));
		}
	}

	/**
	 * Add order defines the page indices: 0 is active, 1 is expired and 2 is frozen.
	 */
	private void initFragments() {
		// 已开通
		coursesFragment = new MyCoursesFragment();
		fragments.add(coursesFragment);
		// 已过期
		expiredFragment = new ExpiredCoursesFragment();
		fragments.add(expiredFragment);
		// 冻结
		freezeFragment = new FrozenCoursesFragment();
		fragments.add(freezeFragment);
	}

	private class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			NBSEventTraceEngine.onClickEventEnter(v, this);
			
			// Each tab sets the pager page and updates the tabs directly, so the highlight changes
			// even when the page is already current and onPageSelected does not fire.
			switch (v.getId()) {
			case R.id.lbl_Mycourses:
				viewPager.setCurrentItem(0);
				updateTabs(0);
				break;
			case R.id.lbl_MyCourseExpired:
				viewPager.setCurrentItem(1);
				updateTabs(1);
				break;
			case R.id.lbl_MyCourseFreeze:
				viewPager.setCurrentItem(2);
				updateTabs(2);
				break;
			}
			NBSEventTraceEngine.onClickEventExit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the returned Intent is forwarded as this activity's own result and the
		// screen closes. Other result codes leave it open.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
