/*
 * Shows a learner's performance report for one course over the last 30 days. onCreate binds the
 * views, then posts a request; onResult parses the JSON reply into a Report and sends message 0 to
 * the handler, which builds four chart fragments, attaches the pager adapter and shows the first
 * tab. Tab clicks and page swipes both refresh the shared progress circle, the average and rank
 * texts and the tip strings for the chosen tab, using one index order: 0 stats, 1 master, 2
 * answer, 3 accuracy. Tapping the average or rank area pops a small tip above it.
 */
package cn.talnono.question;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Report;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.AlertDialog;
import cn.talnono.view.CircleProgressView;
import cn.talnono.view.ToastUtil;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import util.IpUtil;
import util.LogUtil;

import org.json.JSONObject;

/**
 * 成绩报告
 */
public class PerformanceReportAct extends BaseActivity implements View.OnClickListener {

	private CircleProgressView progressView;
	private LinearLayout statsLayout, masterLayout, answerLayout, accuracyLayout;
	private View statsLine, masterLine, answerLine, accuracyLine;
	private Button statsButton, masterButton, answerButton, accuracyButton;
	private TextView rateText, rankText;
	private TipPopupWindow tipWindow;
	private ViewPager viewPager;
	private FragmentPagerAdapter adapter;
	private ArrayList<Fragment> fragments;
	/**
	 * Null until onResult parses the reply; the tab click handlers check it so taps before the
	 * data arrives do nothing.
	 */
	private Report report;
	/**
	 * Texts for the tip popup. They are set by whichever tab was last shown and read by onClick
	 * when the average or rank area is tapped.
	 */
	private String rateTip, rankTip;
	private String rateValue, rankValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_performance_newreport);
		initViews();
		// Views must be bound first, because the reply ends up in the handler, which writes to
		// them.
		requestData();
	}

	/**
	 * Builds the query from the logged-in user, the course id passed in the starting intent and a
	 * date window, then sends it with request code 0, which onResult matches.
	 */
	private void requestData() {
		String url = "https://api.reports.example/App/report/mystats.ashx";
		HashMap<String, String> map = new HashMap<>();
		map.put("sessionid", App.getUser(context).getSessionid());
		map.put("uid", App.getUser(context).getUid());
		map.put("courseid", getIntent().getStringExtra("courseid"));
		map.put("ip", IpUtil.getIp());
		map.put("from", "androidapp");
		// The window runs from 30 days before now to now.
		map.put("begintime", formatDate(true));
		map.put("endtime", formatDate(false));
		sendRequest(url, map, 0);
	}

	@Override
	protected void onResult(JSONObject response, int what) {
		switch (what) {
			case 0:
				Gson gson = new Gson();
				// The handler is bound to the thread that created the activity, so the views are
				// updated there by message 0 rather than directly in this callback.
				report = NBSGsonInstrumentation.fromJson(gson, response instanceof JSONObject?NBSJSONObjectInstrumentation.toString(response):response.toString(), Report.class);
				handler.sendEmptyMessage(0);
				break;
		}
	}

	/**
	 * True gives the moment 30 days before now, false gives now. Both use the pattern yyyy-MM-dd
	 * HH:mm:ss in the default time zone.
	 */
	private String formatDate(boolean isBegin) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		if (isBegin) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -30);// 30天前
			date = calendar.getTime();
		}
		return format.format(date);
	}

	private void initViews() {
		progressView = (CircleProgressView) findViewById(R.id.performance_circle_progress_view);
		statsLayout = (LinearLayout) findViewById(R.id.performance_layout_stats);
		masterLayout = (LinearLayout) findViewById(R.id.performance_layout_master);
		answerLayout = (LinearLayout) findViewById(R.id.performance_layout_answer);
		accuracyLayout = (LinearLayout) findViewById(R.id.performance_layout_accuracy);
		statsLayout.setOnClickListener(this);
		masterLayout.setOnClickListener(this);
		answerLayout.setOnClickListener(this);
		accuracyLayout.setOnClickListener(this);
		findViewById(R.id.performance_text_rate_layout).setOnClickListener(this);
		findViewById(R.id.performance_text_rank_layout).setOnClickListener(this);
		statsButton = (Button) findViewById(R.id.performance_button_stats);
		masterButton = (Button) findViewById(R.id.performance_button_master);
		answerButton = (Button) findViewById(R.id.performance_button_answer);
		accuracyButton = (Button) findViewById(R.id.performance_button_accuracy);
		statsLine = findViewById(R.id.performance_line_stats);
		masterLine = findViewById(R.id.performance_line_master);
		answerLine = findViewById(R.id.performance_line_answer);
		accuracyLine = findViewById(R.id.performance_line_accuracy);
		rateText = (TextView) findViewById(R.id.performance_text_rate);
		rankText = (TextView) findViewById(R.id.performance_text_rank);
		viewPager = (ViewPager) findViewById(R.id.performance_viewpager);
		tipWindow = new TipPopupWindow(this);

		// Reads the fragments field lazily, so the adapter should only be attached after
		// buildPages has filled the list, which the handler does.
		adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (fragments == null || fragments.size() == 0) {
					return null;
				}
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments == null ? null : fragments.size();
			}
		};
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				NBSEventTraceEngine.onPageSelectedEnter(position, this);
				resetTabColors();
				switch (position) {
					case 0:
						statsButton.setTextColor(getResources().getColor(R.color.lbl_blue));
						statsLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
						progressView.setProgress(Integer.parseInt(report.getStats().getScore()), "分");
						rateText.setText(report.getStats().getAvgscore());
						rankText.setText(report.getStats().getPaiming());
						rateTip = "全站平均能力值";
						rankTip = "全站能力值排名";
						rateValue = report.getStats().getAvgscore();
						rankValue = report.getStats().getPaiming();
						break;
					case 1:
						masterButton.setTextColor(getResources().getColor(R.color.lbl_blue));
						masterLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
						progressView.setProgress(Integer.parseInt(report.getMaster().getScore()), "分");
						rateText.setText(report.getMaster().getAvgscore());
						rankText.setText(report.getMaster().getPaiming());
						rateTip = "全站平均掌握情况";
						rankTip = "全站掌握情况排名";
						rateValue = report.getMaster().getAvgscore();
						rankValue = report.getMaster().getPaiming();
						break;
					case 2:
						answerButton.setTextColor(getResources().getColor(R.color.lbl_blue));
						answerLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
						// The answer tab fills the circle from the rank string as a percentage,
						// for example "30/120" gives 25, and passes the answer count as extra
						// text.
						progressView.setProgress(calculatePercent(report.getAnswer().getPaiming()), "道", report.getAnswer().getAnswertimes());
						rateText.setText(report.getAnswer().getAvgtimes());
						rankText.setText(report.getAnswer().getPaiming());
						rateTip = "全站平均答题次数";
						rankTip = "全站答题次数排名";
						rateValue = report.getAnswer().getAvgtimes();
						rankValue = report.getAnswer().getPaiming();
						break;
					case 3:
						accuracyButton.setTextColor(getResources().getColor(R.color.lbl_blue));
						accuracyLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
						progressView.setProgress(Integer.parseInt(report.getAccuracy().getAccuracy()), "%");
						rateText.setText(report.getAccuracy().getAvgaccuracy());
						rankText.setText(report.getAccuracy().getPaiming());
						rateTip = "全站平均正确率";
						rankTip = "全站正确率排名";
						rateValue = report.getAccuracy().getAccuracy();
						rankValue = report.getAccuracy().getPaiming();
						break;
				}
				NBSEventTraceEngine.onPageSelectedExit();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Adds one chart per tab in index order, so pager positions line up with onPageSelected and
	 * onClick. With no report it shows an error dialog whose button closes the activity.
	 */
	private void buildPages() {
		fragments = new ArrayList<Fragment>();
		if (report != null) {
			fragments.add(ChartFragment.newInstance(report.getStats().getTotal(), report.getStats().getScoreArray()));
			fragments.add(ChartFragment.newInstance(report.getMaster().getTotal(), report.getMaster().getScoreArray()));
			// The answer chart's top value is answer times divided by 50 in integer math, then
			// times 100. For example, 130 answers gives 2 * 100 = 200, and anything under 50 gives
			// 0, which is replaced by "100".
			fragments.add(ChartFragment.newInstance((Integer.parseInt(report.getAnswer().getAnswertimes()) / 50 * 100 == 0 ? "100" : Integer.parseInt(report.getAnswer()
					.getAnswertimes()) / 50 * 100 + ""), report.getAnswer().getTimesArray()));
			fragments.add(ChartFragment.newInstance(report.getAccuracy().getTotal(), report.getAccuracy().getArruracyArray()));
		} else{
			showDialog("数据错误", new AlertDialog.DialogButtonListener() {
				@Override
				public void onClick(int index, View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Grey text and a light underline for all four tabs, so that exactly one tab is highlighted
	 * after the caller's change.
	 */
	private void resetTabColors() {
		statsButton.setTextColor(Color.parseColor("#808080"));
		masterButton.setTextColor(Color.parseColor("#808080"));
		answerButton.setTextColor(Color.parseColor("#808080"));
		accuracyButton.setTextColor(Color.parseColor("#808080"));
		statsLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
		masterLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
		answerLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
		accuracyLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
	}

	/**
	 * The rate and rank areas show the tip text of the current tab. Tab clicks move the pager and
	 * then apply the same updates as onPageSelected. When the page actually changes,
	 * setCurrentItem also fires onPageSelected, so those updates run twice; clicking the tab
	 * already shown runs them only once, here.
	 */
	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.performance_text_rate_layout:
				showTip(findViewById(R.id.performance_text_rate_layout), rateTip);
				break;
			case R.id.performance_text_rank_layout:
				showTip(findViewById(R.id.performance_text_rank_layout), rankTip);
				break;
			case R.id.performance_layout_stats:
				if (report == null) break; // 报告未到
				viewPager.setCurrentItem(0);
				resetTabColors();
				statsButton.setTextColor(getResources().getColor(R.color.lbl_blue));
				statsLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
				progressView.setProgress(Integer.parseInt(report.getStats().getScore()), "分");
				rateText.setText(report.getStats().getAvgscore());
				rankText.setText(report.getStats().getPaiming());
				rateTip = "全站平均能力值";
				rankTip = "全站能力值排名";
				rateValue = report.getStats().getAvgscore();
				rankValue = report.getStats().getPaiming();
				break;
			case R.id.performance_layout_master:
				if (report == null) break; // 报告未到
				viewPager.setCurrentItem(1);
				resetTabColors();
				masterButton.setTextColor(getResources().getColor(R.color.lbl_blue));
				masterLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
				progressView.setProgress(Integer.parseInt(report.getMaster().getScore()), "分");
				rateText.setText(report.getMaster().getAvgscore());
				rankText.setText(report.getMaster().getPaiming());
				rateTip = "全站平均掌握情况";
				rankTip = "全站掌握情况排名";
				rateValue = report.getMaster().getAvgscore();
				rankValue = report.getMaster().getPaiming();
				break;
			case R.id.performance_layout_answer:
				if (report == null) break; // 报告未到
				viewPager.setCurrentItem(2);
				resetTabColors();
				answerButton.setTextColor(getResources().getColor(R.color.lbl_blue));
				answerLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
				progressView.setProgress(calculatePercent(report.getAnswer().getPaiming()), "道", report.getAnswer().getAnswertimes());
				rateText.setText(report.getAnswer().getAvgtimes());
				rankText.setText(report.getAnswer().getPaiming());
				rateTip = "全站平均答题次数";
				rankTip = "全站答题次数排名";
				rateValue = report.getAnswer().getAvgtimes();
				rankValue = report.getAnswer().getPaiming();
				break;
			case R.id.performance_layout_accuracy:
				if (report == null) break; // 报告未到
				viewPager.setCurrentItem(3);
				resetTabColors();
				accuracyButton.setTextColor(getResources().getColor(R.color.lbl_blue));
				accuracyLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
				progressView.setProgress(Integer.parseInt(report.getAccuracy().getAccuracy()), "%");
				rateText.setText(report.getAccuracy().getAvgaccuracy());
				rankText.setText(report.getAccuracy().getPaiming());
				rateTip = "全站平均正确率";
				rankTip = "全站正确率排名";
				rateValue = report.getAccuracy().getAvgaccuracy();
				rankValue = report.getAccuracy().getPaiming();
				break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * Turns "a/b" into a whole percent, for example "3/4" gives 75. A denominator of "0" leaves 0.
	 * A string with no slash has only one part, so arr[1] throws; the catch shows a toast and 0 is
	 * returned.
	 */
	private int calculatePercent(String value) {
		int result = 0;
		String arr[] = value.split("/");
		if (arr != null && arr.length != 0) {
			try {
				if (!arr[1].equals("0")) {
					result = (int) ((Float.parseFloat(arr[0]) / Float.parseFloat(arr[1])) * 100);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				ToastUtil.makeText(this, "数组越界异常", Toast.LENGTH_SHORT).show();
			}

		}
		return result;
	}

	/**
	 * Message 0 comes from onResult. Pages are built before the adapter is attached because
	 * getCount reads the fragments list. The stats tab is then shown by hand, because attaching
	 * the adapter does not run the page listener.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					buildPages();
					viewPager.setAdapter(adapter);
					resetTabColors();
					statsButton.setTextColor(getResources().getColor(R.color.lbl_blue));
					statsLine.setBackgroundColor(getResources().getColor(R.color.lbl_blue));
					progressView.setProgress(Integer.parseInt(report.getStats().getScore()), "分");
					rateText.setText(report.getStats().getAvgscore());
					rankText.setText(report.getStats().getPaiming());
					rateTip = "全站平均能力值";
					rankTip = "全站能力值排名";
					rateValue = report.getStats().getAvgscore();
					rankValue = report.getStats().getPaiming();
					break;
			}
		}
	};

	/**
	 * Any open tip is closed first so only one shows. The popup is centred horizontally on the
	 * view and placed just above it. For example, a view at (100, 800) with width 200 and a 120x60
	 * popup gives x = 100 + 100 - 60 = 140 and y = 800 - 60 = 740.
	 */
	private void showTip(View view, String tip) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		if (tipWindow != null) {
			if (tipWindow.isShowing()) {
				tipWindow.dismiss();
			}
			tipWindow.setTipText(tip);
			tipWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() / 2 - tipWindow.getWidth() / 2, location[1] - tipWindow.getHeight());
		}
	}

	/**
	 * A popup whose size is measured once, from the inflated layout, before any tip text is set.
	 */
	private class TipPopupWindow extends PopupWindow {

		private View contentView;
		private TextView textView;
		private int measuredHeight, measuredWidth;

		public TipPopupWindow(Context context) {
			super(context);
			// 加载popupWindow里定义的布局
			contentView = LayoutInflater.from(context).inflate(R.layout.performance_newreport_popupwindow, null);
			//测量高度
			contentView.measure(0, 0);
			measuredHeight = contentView.getMeasuredHeight();
			//测量宽度
			measuredWidth = contentView.getMeasuredWidth();
			textView = (TextView) contentView.findViewById(R.id.performance_report_popupwindow_text);
			setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// With a non-null background plus outside-touchable and focusable, a tap outside the
			// popup closes it.
			setOutsideTouchable(true);
			setFocusable(true);
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setContentView(contentView);
		}

		public void setTipText(String text) {
			if (textView != null) {
				textView.setText(text);
			}
		}

		@Override
		public int getHeight() {
			return measuredHeight;
		}

		@Override
		public int getWidth() {
			return measuredWidth;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts the thread the progress view returns, if there is one, once the activity is
		// destroyed.
		if(progressView.getThread()!=null){
			progressView.getThread().interrupt();
			LogUtil.log("成绩报告","isAlive");
		}
	}
}
