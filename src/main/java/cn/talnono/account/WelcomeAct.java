/*
 * Shows an intro pager of full-screen images with a row of indicator dots. Selecting a page marks
 * only its dot and shows the open button only on the last page; that button leaves through
 * onBackPressed. Pages and dots are built in one loop over imageIds, so index i in imageIds, dots
 * and pages is the same page.
 */
package cn.talnono.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.talnono.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 程序欢迎界面
 */
public class WelcomeAct extends Activity {
	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	private List<ImageView> dots;
	private View openButton;
	private List<View> pages = new ArrayList<View>();

	/**
	 * Each id here adds one page and one dot; the length drives the dot count, getCount and which
	 * page counts as last.
	 */
	private int[] imageIds = { R.drawable.welcome_a, R.drawable.welcome_b, R.drawable.welcome_c, R.drawable.welcome_d };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initViews();
	}

	private void initViews() {
		this.setContentView(R.layout.activity_welcome);
		this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);
		this.dotsLayout = (LinearLayout) this.findViewById(R.id.lyt_dots);
		this.openButton = this.findViewById(R.id.btn_open);

		this.openButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v,this);
				WelcomeAct.this.onBackPressed();
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		dots = new ArrayList<ImageView>();
		// Dots and pages are built in the same order, which keeps their indexes matched for
		// onPageSelected.
		for (int i = 0; i < imageIds.length; i++) {
			final ImageView dot = new ImageView(this);
			dot.setBackgroundResource(R.drawable.base_indicator_dot_selector);
			dot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			dots.add(dot);
			dotsLayout.addView(dot);

			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			imageView.setImageResource(imageIds[i]);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			pages.add(imageView);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int index) {
				NBSEventTraceEngine.onPageSelectedEnter(index,this);
				for (int i = 0; i < dots.size(); i++) {
					dots.get(i).setSelected(i == index);
				}
				// With four ids the last index is 3, so the open button is visible only on the
				// fourth page.
				openButton.setVisibility(index == (dots.size() - 1) ? View.VISIBLE : View.GONE);
				NBSEventTraceEngine.onPageSelectedExit();
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});

		// Serves the prebuilt views: instantiateItem adds the view and returns it as the page key,
		// isViewFromObject compares by identity, and destroyItem removes the same view.
		viewPager.setAdapter(new PagerAdapter() {
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public int getCount() {
				return pages.size();
			}

			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pages.get(position));
			}

			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pages.get(position));
				return pages.get(position);
			}
		});

		viewPager.setCurrentItem(0);
		// The first dot is selected by hand because no page change is reported for the starting
		// page; this needs imageIds to hold at least one id.
		dots.get(0).setSelected(true);
	}
}
