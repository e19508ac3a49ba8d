/*
 * Shows a test paper's questions with their solutions in a swipeable pager, one SolutionFragment
 * per page, and lets the user mark the shown question as collected. The paper, course and unit
 * come from shared App state. Intent extras choose between every question in order and a "wrong"
 * subset given as question-list indexes, so pager positions and question-list positions can
 * differ. After each page change, currentIndex holds the question-list position. Collecting sends
 * a request whose success reaches the paper's question through a Handler. initViews must run
 * before initData, which uses the pager and checkbox.
 */
package cn.talnono.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Question;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.QuestionMenuPopup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import adapter.QuestionPagerAdapter;
import adapter.SolutionAdapter;
import util.HttpUtil;
import util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SolutionAct
 */
public class SolutionAct extends BaseActivity implements View.OnClickListener {
	public Course course;
	public Unit unit;
	public TestPaper testPaper;
	/**
	 * Question-list positions in pager order; only set in wrong mode.
	 */
	public ArrayList<Integer> wrongIndexes;
	public boolean isWrong = false;
	private SolutionAdapter solutionAdapter;
	private QuestionPagerAdapter pagerAdapter;
	private ArrayList<Fragment> fragments;
	private CheckBox collectBox;
	private Question currentQuestion;
	private ViewPager viewPager;

	private ObjectiveCaseFrameLayout objectiveLayout;
	/**
	 * Raw screen coordinates of the last touch down and up seen by dispatchTouchEvent;
	 * swipeDistance is the vertical distance between them.
	 */
	float downX = 0, upX = 0, downY = 0, upY = 0, swipeDistance = 0;
	private View backButton;
	/**
	 * Question-list position of the shown question; collect and the handler use it to pick which
	 * question to change.
	 */
	private int currentIndex = 0;
	/**
	 * Requested collect state, kept in a field because the network callback reads it rather than
	 * the parameter.
	 */
	private boolean collected;
	/**
	 * Pager page opened first in wrong mode; nothing shown changes it from 0.
	 */
	private int wrongStartIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
		// Runs after initViews because it binds the pager, adapter and checkbox created there.
		initData(getIntent().getExtras());
	}

	protected void initViews() {
		setContentView(R.layout.activity_question_solution);
		backButton = findViewById(R.id.topbar_back);
		backButton.setOnClickListener(this);
		collectBox = (CheckBox) findViewById(R.id.question_bar_collect);
		collectBox.setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.view_pager_solution);
		findViewById(R.id.question_bar_select).setOnClickListener(this);
		findViewById(R.id.btn_question_menu).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.topbar_back:
			onBackPressed();
			break;
		case R.id.question_bar_collect:
			// The checkbox has already toggled when the click arrives, so isChecked is the state
			// being requested.
			collect(collectBox.isChecked());
			break;
		case R.id.question_bar_select:
			// The overlay is added on the back stack, so Back removes it before onBackPressed
			// finishes the activity.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new QuestionSelectFragment())
					.addToBackStack(null).commit();
			break;
		case R.id.btn_question_menu:
			QuestionMenuPopup menuPopup = new QuestionMenuPopup(this, false, currentIndex,
					currentQuestion.getVideocode());
			menuPopup.menuMode = 0;
			menuPopup.showAsDropDown(findViewById(R.id.btn_question_menu));
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	public void onBackPressed() {
		// The caller always receives RESULT_OK with an empty data intent, whether the user used
		// the top bar or the Back key.
		Intent data =  new Intent();
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * In wrong mode index is a question-list position and is mapped to its pager page, e.g.
	 * wrongIndexes [2,5,9] with index 5 gives page 1; index must be in the list. Afterwards
	 * currentIndex is the question-list position of the page shown.
	 */
	public void jumpToQuestion(int index) {
		if (isWrong) {
			for (int i = 0; i < wrongIndexes.size(); i++) {
				if (index == wrongIndexes.get(i)) {
					currentIndex = i;
					break;
				}
			}
		} else {
			currentIndex = index;
		}

		viewPager.setCurrentItem(currentIndex);
		setCurrentIndex(viewPager.getCurrentItem());
	}

	/**
	 * Takes a pager position; in wrong mode it is mapped to its question-list position.
	 */
	public void setCurrentIndex(int index) {
		if (isWrong) {
			// Example: with wrongIndexes [2,5,9], pager position 1 gives currentIndex 5.
			currentIndex = wrongIndexes.get(index);
		} else {
			currentIndex = index;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 10:
				objectiveLayout.setVisibility(View.VISIBLE);
				solutionAdapter.notifyDataSetChanged();
				break;

			case 4: {
				boolean isCollect = (Boolean) msg.obj;
				// Stored as "1" or "0", the same encoding that showQuestion reads to check the
				// box.
				testPaper.getQuestionList().get(currentIndex)
						.setCollectState(isCollect ? "1" : "0");
				App.getInstance().testPaper.getQuestionList()
						.set(currentIndex, testPaper.getQuestionList().get(currentIndex));
			}
				break;

			case 1000:
				showMessage(String.valueOf(msg.obj));
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void initData(Bundle bundle) {
		// Read before the extras are examined, with currentIndex still 0, so the question list
		// must be non-empty here.
		testPaper = App.getInstance().testPaper;
		currentQuestion = testPaper.getQuestionList().get(currentIndex);

		if (bundle != null) {
			course = App.getInstance().currentCourse;
			unit = App.getInstance().currentUnit;

			String learnType = bundle.getString("learnType");
			String fromLearnType = bundle.getString("fromLearnType");

			// These fromLearnType values replace the unit with one whose id is -1, -3 or -5. That id
			// is passed to every fragment and sent as unitid when collecting.
			if (TextUtils.equals(fromLearnType, "5")) {
				unit = new Unit();
				unit.setUnitid(-1);
			}
			if (TextUtils.equals(fromLearnType, "17")) {
				unit = new Unit();
				unit.setUnitid(-3);
			}
			if (TextUtils.equals(fromLearnType, "30")) {
				unit = new Unit();
				unit.setUnitid(-5);
			}
			if (course == null || testPaper == null) {
				throw new IllegalArgumentException(
						"curCourse,testPaper must not be null");
			}
			fragments = new ArrayList<Fragment>();
			isWrong = bundle.getBoolean("isWrong", false);
			if (isWrong) {
				wrongIndexes = bundle.getIntegerArrayList("indexs");
				// Starts on the wrong question at wrongStartIndex, so the first page and
				// currentIndex refer to the same question.
				currentIndex = wrongIndexes.get(wrongStartIndex);
				for (int i = 0; i < wrongIndexes.size(); i++) {
					SolutionFragment f = new SolutionFragment();
					Bundle b = new Bundle();
					// "index" is the question-list position and "realIndexs" is the pager position
					// of the same page.
					b.putInt("index", wrongIndexes.get(i));
					b.putInt("realIndexs", i);
					b.putBoolean("isWrong", true);
					b.putSerializable("unit", unit);
					f.setArguments(b);
					fragments.add(f);
				}
			} else {// 顺序答题
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) bundle.getSerializable("map");
				if (map != null) {
					// ItemText is a 1-based question number, e.g. "3" gives currentIndex 2.
					// parseInt throws if the value is not numeric.
					currentIndex = Integer.parseInt(String.valueOf(map.get("ItemText"))) - 1;
				}
				for (int i = 0; i < testPaper.getQuestionList().size(); i++) {
					SolutionFragment f = new SolutionFragment();
					Bundle b = new Bundle();
					b.putInt("index", i);
					b.putBoolean("isWrong", false);
					b.putSerializable("unit", unit);
					f.setArguments(b);
					fragments.add(f);
				}
			}
			pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager(), fragments);
			viewPager.setAdapter(pagerAdapter);
			// Outside wrong mode, the pager page equals the question-list position.
			viewPager.setCurrentItem(isWrong ? wrongStartIndex : currentIndex);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					LogUtil.log(tag, "onPageScrollStateChanged, state="
							+ state);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					NBSEventTraceEngine.onPageSelectedEnter(position, this);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager()
							.beginTransaction();
					// Maps the page back to its question, using the same rule as setCurrentIndex.
					Question q = testPaper.getQuestionList().get(isWrong ? wrongIndexes.get(position) : position);
					setCurrentIndex(position);
					showQuestion(q);
					fragmentTransaction.commit();
					NBSEventTraceEngine.onPageSelectedExit();
				}

			});
			// The listener is attached after setCurrentItem and so misses the first page, so the
			// checkbox is synced for it here.
			showQuestion(testPaper.getQuestionList().get(currentIndex));
		}
	}

	public void showQuestion(Question q) {
		currentQuestion = q;
		// The box is checked only for state "1"; any other value, including null, leaves it
		// unchecked.
		collectBox.setChecked("1".equals(q.getCollectState()));
	}

	public void showExplain() {
		// The page number indexes fragments directly because the pager adapter was built from this
		// same list.
		SolutionFragment explainFragment = (SolutionFragment) fragments
				.get(viewPager.getCurrentItem());
		if (explainFragment == null) {
			LogUtil.log(tag, "explainFragment is null");
			return;
		} else
			explainFragment.showExplanation();
	}

	// 收藏
	private void collect(final boolean isCollect) {
		collected = isCollect;
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getUserInfo(context)
				.getSessionid());
		params.put("uid", App.getUserInfo(context).getUid());
		// Without a unit, -1 is sent as the unit id.
		if (unit == null) {
			params.put("unitid", "-1");
		} else {
			params.put("unitid", "" + unit.getUnitid());
		}
		params.put("courseid",
				"" + App.getInstance().currentCourse.getCourseId());
		// The question is taken from currentIndex when the request is built, not when the response
		// arrives.
		params.put("qid", testPaper.getQuestionList().get(currentIndex)
				.getqId());
		params.put("state", isCollect ? "1" : "0");
		String url = "https://api.exam-app.example/App/collect.ashx";
		HttpUtil.request(url, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				parseResponse(response);
			}

			public void parseResponse(String response) {
				try {
					JSONObject object = NBSJSONObjectInstrumentation.init(response);
					int errcode = object.optInt("errcode");
					// A non-zero errcode changes nothing, so the checkbox keeps its toggled state.
					if (errcode == 0) {
						handler.obtainMessage(4, collected).sendToTarget();
						// The success text gains a prefix when the request un-collects the
						// question.
						handler.obtainMessage(1000,
								(collected ? "" : "取消")
										+ "收藏试题成功").sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// Resets the checkbox from the question's stored state, undoing the toggle after a
				// failed request.
				showQuestion(currentQuestion);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			System.out.println("ACTION_DOWN");
			break;
		case MotionEvent.ACTION_UP: {
			upX = ev.getRawX();
			upY = ev.getRawY();
			int currentItem = viewPager.getCurrentItem();
			// Edge checks run only on the first or last page; other pages just pass the event on.
			if (currentItem <= 0 || currentItem >= testPaper.getQuestionList().size() - 1) {
				System.out.println("x2=" + upX);
				System.out.println("x1=" + downX);
				System.out.println("after" + (upX - downX));
				// Takes the absolute vertical movement, so the next test compares horizontal
				// travel against it.
				if (upY - downY > 0) {
					swipeDistance = upY - downY;
				} else {
					swipeDistance = downY - upY;
				}
				if (currentItem == 0) {
					// A rightward drag on the first page that is mostly horizontal shows a
					// message. Example: down (100,200), up (300,250) gives dx 200 > 50.
					if ((upX - downX > 0) && (upX - downX > swipeDistance)) {
						showMessage("已经是第一题");
					}
				} else if (currentItem == testPaper.getQuestionList().size() - 1) {
					if ((upX - downX < 0) && (downX - upX > swipeDistance)) {
							
					}
				}
			}

		}
			break;
		}
		// The event always reaches super, so the pager still handles every swipe.
		return super.dispatchTouchEvent(ev);
	}


}
