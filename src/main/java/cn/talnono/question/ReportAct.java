/*
 * Shows the result report for a finished test paper. readArguments takes the shared paper, unit
 * and course from the App singleton and the intent extras, and both later steps depend on it.
 * loadReport requests the server report and, for each composite question (type 10), its
 * branch-question detail, writing both into that same paper. initViews builds the screen from the
 * paper. Both initViews and the report response refresh the score through messageHandler's message
 * 98. Grid taps and the two explain buttons open SolutionAct with the shared extras bundle;
 * picking another unit returns its index to the caller through setResult.
 */
package cn.talnono.question;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Knowledge;
import cn.talnono.domain.Question;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.HomeFragment;
import cn.talnono.main.MainAct;
import cn.talnono.view.ReportGridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import adapter.ItemListAdapter;
import adapter.UnitAdapter;
import util.HttpUtil;
import util.LogUtil;
import util.PriceFormatter;
import util.QuestionParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportAct extends BaseActivity implements View.OnClickListener {
	/**
	 * The intent's extras. The click handlers change this bundle and pass it on as the extras for
	 * SolutionAct, so values set by one tap remain for the next.
	 */
	private Bundle argBundle; // 传递的参数

	private Unit selectedUnit; // 选择的科目
	private TestPaper testPaper; // 做题信息
	private String learnType;
	/**
	 * "17" makes initViews list knowledge points instead of ordinary units.
	 */
	private String fromLearnType;// 跳转来的类型

	// 答对数
	private String rightCount;
	// 答题总数
	private String answerCount;
	/**
	 * Lists the other units or knowledge points the user can practise next; it is hidden when that
	 * list is empty.
	 */
	private ListView practiceListView;
	private TextView tagView, rateView, unitView;
	private Course course;
	/**
	 * Handles only message 98, which sets rateView from the paper's current accuracy. initViews
	 * sends it after rightCount is set, and the report response sends it again once the server
	 * accuracy is stored.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String accuracy = testPaper.getCurrentaccuracy();

			// Any other message code is ignored.
			switch (msg.what) {
				case 98:
					// An empty server value is treated as zero so the checks below can run.
					if (TextUtils.isEmpty(accuracy))
						accuracy = "0";
					// Strips "%" so only the number is shown; unitView supplies the unit symbol.
					if (accuracy.contains("%"))
						accuracy = accuracy.replaceAll("%", "");
					try {
						// Learn types 3, 5 and 6 show a score, so their value is never recomputed.
						// For other types a zero accuracy is replaced by right answers divided by
						// question count times 100: 7 right of 10 gives 70.0, which PriceFormatter
						// then formats.
						if (("3".equals(testPaper.getLearnType())
								|| "5".equals(testPaper.getLearnType())
								|| "6".equals(testPaper.getLearnType())) == false) {
							if (accuracy.equals("0"))
								accuracy = PriceFormatter.formatDecimal(Double.valueOf(Double.parseDouble(rightCount)/Double.parseDouble(testPaper.getQuestionList().size() + "") * 100));
						}
					} catch (Exception e) {
						// A failed parse, for example of a non-numeric rightCount, falls back to
						// showing 0.
						accuracy = "0";
						e.printStackTrace();
					}
					// The message may be handled before initViews has bound rateView, so the text
					// is only set once the view exists.
					if (rateView != null) {
						rateView.setText(accuracy);
					}
					break;

				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// 读取传递的参数
		readArguments(getIntent().getExtras());
		// 加载报告数据
		loadReport();
		// 载入布局
		initViews();
	}

	/**
	 * super.onBackPressed runs first, so the activity is already finishing when the quit report is
	 * built.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Only runs while a learning session is flagged. Learn type 2 leaves the flag set and
		// sends nothing. Every other type posts a quit-learning record with the course, the unit
		// id derived from the learn type, the type itself and the elapsed timing.
		if (App.getInstance().isLearning) {
			if (testPaper.getLearnType().equals("2")) {
				App.getInstance().isLearning = true;
			} else {
				// 上传中途退出
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("sessionid", App.getUser(context).getSessionid());
				params.put("uid", App.getUser(context).getUid());
				params.put("courseid", course.getCourseId() + "");
				String unitId = UnitUtil.getUnitId(testPaper.getLearnType(), selectedUnit);
				params.put("unitid", unitId);
				params.put("type", testPaper.getLearnType());
				params.put("times", testPaper.getTiming() + "");
				sendRequest("http://api.studyapp.example/App/quitlearning.ashx", params, 0);
			}
		}
	}

	/**
	 * 读取传递过来的参数
	 */
	private void readArguments(Bundle arg) {
		// The paper is shared through App rather than passed in extras. arg must be non-null,
		// because containsKey is called on it directly.
		testPaper = App.getInstance().testPaper; // 获取试卷
		argBundle = arg;
		if (arg.containsKey("learnType")) {
			learnType = arg.getString("learnType");
			// 来回做题时有learnType为“7”
			if (!TextUtils.equals("7", learnType)) {
				testPaper.setLearnType(learnType);
			}
		}
		// The current unit from App is stored here; it supplies the unit id that loadReport and
		// onBackPressed send.
		selectedUnit = App.getInstance().currentUnit; // 获取单元
		// 跳转过来的类型
		fromLearnType = arg.getString("fromLearnType");
		// 获取科目
		course = App.getInstance().currentCourse;
	}

	/**
	 * button view
	 */
	@Override
	public void onClick(View v) {
		// The enter and exit hooks bracket the whole handler for event tracing, so the exit call
		// must stay after the switch.
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.title_bar_menu_btn:
				onBackPressed();
				break;
			// Collects the 0-based indexes of wrong questions. A composite question (type 10)
			// counts when its own result is "2", or when any branch result is "2". A composite
			// question with no branch list counts only on its own result. Other questions count
			// when their result is "2". For example, question 0 right, question 1 a composite with
			// its second branch wrong and question 2 wrong give indexs [1, 2].
			case R.id.view_error_explain:
				// 查错题
				int count = testPaper.getQuestionList().size();
				ArrayList<Integer> indexs = new ArrayList<Integer>();
				for (int i = 0; i < count; i++) {
					if (String.valueOf(testPaper.getQuestionList().get(i).getType()).equals("10")) {
						Question que = testPaper.getQuestionList().get(i);
						if (que.getBranchque() != null) {
							//合成大题第一级没错，第二级错
							if (!"2".equals(que.isRight())) {
								for (int j = 0; j < que.getBranchque().size(); j++) {
									if ("2".equals(que.getBranchque().get(j).isRight())) {
										indexs.add(i);
										break;
									}
								}
							} else {
								indexs.add(i);
							}
						} else {
							if ("2".equals(que.isRight())) {
								indexs.add(i);
							}
						}
					} else if ("2".equals(testPaper.getQuestionList().get(i).isRight())) {
						indexs.add(i);
					}
				}
				// SolutionAct receives the indexes with isWrong true. With no wrong answers it
				// shows a toast and opens nothing.
				if (indexs.size() > 0) {
					argBundle.putBoolean("isWrong", true);
					argBundle.putIntegerArrayList("indexs", indexs);
					openSolution(argBundle);
				} else {
					showToast("暂无错题");
				}
				break;
			// Removes "map" so a grid item left in the shared bundle by an earlier tap is not
			// passed to the full explanation.
			case R.id.view_all_explain:
				argBundle.putBoolean("isWrong", false);
				argBundle.remove("map");
				openSolution(argBundle);
				break;
			default:
				break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		// Must run after readArguments, because every label below reads testPaper.
		setContentView(R.layout.activity_question_report);
		// 试卷名
		((TextView) findViewById(R.id.unit_name)).setText(testPaper.getUnitname());
		((TextView) findViewById(R.id.unit_type)).setText(HomeFragment.unitTypeName);
		((TextView) findViewById(R.id.submit_time)).setText(PriceFormatter.formatNow("yyyy.MM.dd HH:mm"));

		// 做对题数
		rightCount = String.valueOf(testPaper.getRightNum());
		((TextView) findViewById(R.id.lbl_right_number)).setText(rightCount);
		// tagView and unitView are filled in later by the report response, which checks them for
		// null.
		tagView = (TextView) findViewById(R.id.tvTag_activity_question_report);
		rateView = (TextView) findViewById(R.id.tvRate_activity_question_report);
		// Sent only after rightCount and rateView are set, since the handler reads both.
		messageHandler.sendEmptyMessage(98);
		unitView = (TextView) findViewById(R.id.tvUnit_activity_question_report);
		// 答题详情
		ReportGridView gridView = (ReportGridView) findViewById(R.id.reportGridView);
		// The grid gives up focus and gets a transparent selector, so tapping a cell shows no
		// highlight and only the circle styles from GridAdapter show.
		gridView.setFocusable(false);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Each grid cell wraps one question from the paper's list as it is when initViews runs.
		gridView.setAdapter(new GridAdapter(buildGridData(testPaper)));
		// A tap passes the tapped cell's map (the question under "Item", its number under
		// "ItemText") as "map" with isWrong false, so SolutionAct opens at that question.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				@SuppressWarnings("unchecked")
				HashMap<String, ?> item = (HashMap<String, ?>) parent.getItemAtPosition(position);
				argBundle.putSerializable("map", item);
				argBundle.putBoolean("isWrong", false);
				openSolution(argBundle);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
		// button
		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		findViewById(R.id.title_bar_share_btn).setOnClickListener(this);
		findViewById(R.id.view_error_explain).setOnClickListener(this);
		findViewById(R.id.view_all_explain).setOnClickListener(this);

		// 单元适配器
		BaseAdapter adapter;
		practiceListView = (ListView) findViewById(R.id.listView_activity_question_report);
		practiceListView.setFocusable(false);
		// The shared list is copied into a new ArrayList before the current entry is removed, so
		// the shared list itself stays unchanged.
		if (TextUtils.equals("17", fromLearnType)) { // 知识点模式单元
			List<Knowledge> knowledges = new ArrayList<Knowledge>(KnowledgePointUnitAct.getKnowledgeList());
			// 去掉当前选择的单元
			if (!knowledges.isEmpty()) {
				Knowledge selectedKnowledge = KnowledgePointUnitAct.getSelectedKnowledge();
				// remove takes out the first element equal to the selected knowledge point; if
				// none matches, the list is unchanged.
				knowledges.remove(selectedKnowledge);
			}

			adapter = new UnitAdapter(context, R.layout.item_select_unit, knowledges);
		} else { // 普通模式单元
			List<Unit> units = new ArrayList<Unit>(SelectUnitAct.getUnits());
			// 去掉当前选择的单元
			if (!units.isEmpty()) {
				// Same removal for ordinary units, using the unit held in App.
				units.remove(App.getInstance().currentUnit);
			}

			adapter = new ItemListAdapter(this, R.layout.item_select_unit, units, true);
		}

		View practiceLayout = findViewById(R.id.layoutPractice_activity_question_report);
		// An empty list hides the whole practice section, and no adapter or listener is attached.
		if (adapter.isEmpty()) {
			practiceLayout.setVisibility(View.GONE);
		} else {
			practiceLayout.setVisibility(View.VISIBLE);
			practiceListView.setAdapter(adapter);
			practiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					NBSEventTraceEngine.onItemClickEnter(view, position, this);
					// Adapter positions are shifted because the current entry was removed, so the
					// tapped item is looked up by reference in the full shared list. With units
					// [A, B, C] and B current, the list shows [A, C]; tapping C (position 1)
					// returns pos 2. An item that is not found returns 0.
					Object item = parent.getItemAtPosition(position);
					int selectedUnit = 0;
					if (item instanceof Unit) { // 选择的是普通模式单元
						Unit unit = (Unit) item;
						for (int i = 0; i < SelectUnitAct.getUnits().size(); i++) {
							Unit tempUnit = SelectUnitAct.getUnits().get(i);
							if (tempUnit == unit) {
								selectedUnit = i;
								break;
							}
						}
					} else if (item instanceof Knowledge) { // 选择的是知识点模式单元
						Knowledge knowledge = (Knowledge) item;
						for (int i = 0; i < KnowledgePointUnitAct.getKnowledgeList().size(); i++) {
							Knowledge tempKnowledge = KnowledgePointUnitAct.getKnowledgeList().get(i);
							if (knowledge == tempKnowledge) {
								selectedUnit = i;
								break;
							}
						}
					}

					// The caller gets the chosen index as "pos" with RESULT_OK, and the report
					// closes.
					Intent intent = new Intent();
					intent.putExtra("pos", selectedUnit);
					setResult(RESULT_OK, intent);
					finish();
					NBSEventTraceEngine.onItemClickExit();
				}
			});
		}
	}

	/**
	 * 转换数据为gridview列表
	 */
	private List<? extends Map<String, ?>> buildGridData(TestPaper testPaper) {
		// Builds one map per question: the Question object under "Item" and its 1-based number
		// under "ItemText".
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int count = testPaper.getQuestionList().size();
		for (int i = 0; i < count; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Item", testPaper.getQuestionList().get(i));
			// Numbers start at 1 for display. Grid positions and SolutionAct indexes stay 0-based.
			map.put("ItemText", String.valueOf(i + 1));
			list.add(map);
		}
		return list;
	}

	/**
	 * gridview适配器
	 */
	public class GridAdapter extends BaseAdapter {
		/**
		 * The maps built by buildGridData. Each getView reads the question from the "Item" key.
		 */
		private List<? extends Map<String, ?>> items;

		public GridAdapter(List<? extends Map<String, ?>> items) {
			this.items = items;
		}


		@Override
		public int getCount() {
			return items.size();
		}

		public Map<String, ?> getEntry(int i) {
			return items.get(i);
		}

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public long getItemId(int i) {
			// Ids are 1-based; getView shows this value as the cell number.
			return i + 1;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			ViewHolder holder;
			// New cells are inflated as fixed squares sized from the report_grid_item dimension.
			// Their text views are cached in a ViewHolder kept in the view's tag, so recycled
			// cells skip the lookups.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.item_question_report, null);
				int width = getResources().getDimensionPixelSize(R.dimen.report_grid_item);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, width);
				view.setLayoutParams(params);
				holder.itemText = (TextView) view.findViewById(R.id.ItemText);
				holder.recordText = (TextView) view.findViewById(R.id.report_item_record);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.itemText.setText(getItemId(i) + "");
			// The blue and white text colours are resolved from the current theme on each call.
			// Only their resourceId is used below, to load the colour.
			TypedValue blueValue = null, whiteValue = null;
			try {
				// 获取属性
				if (blueValue == null) {
					blueValue = new TypedValue();
					getTheme().resolveAttribute(R.attr.text_color_lbl_blue, blueValue, true);
				}
				if (whiteValue == null) {
					whiteValue = new TypedValue();
					getTheme().resolveAttribute(R.attr.text_color_white, whiteValue, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 获取样式设置
			Question question = null;
			try {
				// Takes the question back out of the cell's map.
				question = (Question) getEntry(i).get("Item");
			} catch (ClassCastException e) {
			}
			int engineMode = question.getEnginemode();
			// Composite questions never show a score. A result of "2" on the question itself, or
			// on any branch, marks it wrong, and the scan stops at the first wrong branch.
			// Otherwise a "0" on the question or on a branch scanned before that marks it
			// unanswered; anything else marks it right. Branch results ["1", "0", "2"] give wrong,
			// because wrong takes precedence over unanswered.
			if ("10".equals(String.valueOf(question.getType()))) {
				holder.recordText.setVisibility(View.GONE);
				int unansweredState = 0;
				int wrong = 0;
				if ("2".equals(question.isRight())) {
					wrong = 2;
				} else {
					if ("0".equals(question.isRight())) { //当第一支是0
						unansweredState = 1;
					}
					if (question.getBranchque() != null) {
						for (int m = 0; m < question.getBranchque().size(); m++) {
							if ("2".equals(question.getBranchque().get(m).isRight())) {
								wrong = 2;
								break;
							} else if ("0".equals(question.getBranchque().get(m).isRight())) { //2支为0
								unansweredState = 1;
							}
						}
					}
				}
				if (wrong == 2) {
					holder.itemText.setTextColor(
							getResources()
									.getColor(
											whiteValue.resourceId));
					holder.itemText.setBackgroundResource(
							R.drawable.circle_question_wrong);
				} else if (unansweredState == 1) {
					holder.itemText.setTextColor(
							getResources()
									.getColor(
											blueValue.resourceId));
					holder.itemText.setBackgroundResource(
							R.drawable.circle_question_noanswer);
				} else {
					holder.itemText.setTextColor(
							getResources()
									.getColor(
											whiteValue.resourceId));
					holder.itemText.setBackgroundResource(
							R.drawable.circle_question_right);
				}
			} else if (engineMode == 4) { // 主观题
				if ("0".equals(question.isRight())) { // 未答
					holder.itemText.setTextColor(
							getResources()
									.getColor(
											blueValue.resourceId));
					holder.itemText.setBackgroundResource(
							R.drawable.circle_question_noanswer);
					holder.recordText.setVisibility(View.GONE);
				} else { // 已答
					holder.itemText.setTextColor(
							getResources()
									.getColor(
											whiteValue.resourceId));
					holder.itemText.setBackgroundResource(
							R.drawable.circle_subject_question_answer);
					String score = question
							.getScore(App.getInstance().testPaper.getFenzhi());
					holder.recordText.setText(score + "分");
					holder.recordText.setVisibility(View.VISIBLE);
				}
			} else {
				// For all other questions: "0" is drawn as unanswered, "1" as right, and any other
				// value as wrong.
				holder.recordText.setVisibility(View.GONE);
				if ("0".equals(question.isRight())) { // 未答
					holder.itemText.setTextColor(
							getResources()
									.getColor(
											blueValue.resourceId));
					holder.itemText.setBackgroundResource(
							R.drawable.circle_question_noanswer);
				} else if ("1".equals(question.isRight())) {// 正确
					holder.itemText.setTextColor(
							getResources()
									.getColor(
											whiteValue.resourceId));
					holder.itemText.setBackgroundResource(
							R.drawable.circle_question_right);
				} else { // 错误
					holder.itemText.setTextColor(
							getResources()
									.getColor(
											whiteValue.resourceId));
					holder.itemText.setBackgroundResource(
							R.drawable.circle_question_wrong);
				}
			}
			return view;
		}

		class ViewHolder {
			TextView itemText;
			TextView recordText;
		}
	}

	/**
	 * 解析答案页面
	 */
	private void openSolution(Bundle arg) {
		// Passes the whole bundle on, including any isWrong, indexs and map values set by the
		// caller.
		Intent intent = new Intent(context, SolutionAct.class);
		intent.putExtras(arg);
		// Request code 1. onActivityResult below takes no action on any code.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			default:
				break;
		}
	}

	/**
	 * 用户做某门课的统计数据，里面包含了做某门课整个流程的详情
	 */
	private void loadReport() {
		// Identifies the user session, course, unit, learn type and paper for the report request.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getUser(context).getSessionid());
		map.put("uid", App.getUser(context).getUid());
		map.put("courseid", App.getInstance().currentCourse.getCourseId() + "");
		map.put("unitid", UnitUtil.getUnitId(testPaper.getLearnType(), selectedUnit));
		map.put("type", testPaper.getLearnType());
		map.put("paperid", testPaper.getPaperId());
		map.put("videosource", "aly");
		HttpUtil.request("http://api.studyapp.example/App/loadinitbylidcid_v2.ashx", map,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						parseReport(result);
					}

					public void parseReport(String result) {
						try {
							// Fields missing from the response fall back to the opt* defaults: 0
							// for numbers and "" for strings.
							JSONObject res = NBSJSONObjectInstrumentation.init(result);
							res.optInt("errcode");
							// 本次做题用时
							testPaper.setWastetime(res.optInt("wastetime"));
							// 准确率
							testPaper.setCurrentaccuracy(res
									.optString("currentaccuracy"));
							// Refreshes the score now that the server accuracy is stored; the
							// handler recomputes it when the value is "0".
							messageHandler.sendEmptyMessage(98);
							JSONArray jsonAry = res
									.optJSONArray("list");
							// When the response has a list, the paper's questions are cleared and
							// rebuilt from it. Each question gets its id, answer, user answer,
							// time spent, question type and engine mode.
							if (jsonAry != null) {
								testPaper.getQuestionList().clear();

								for (int i = 0; i < jsonAry.length(); ++i) {
									JSONObject obj = jsonAry
											.optJSONObject(i);

									Question question = new Question();
									question.setqId(obj
											.optString("qid"));

									question.setAnswers(obj.optString("answer"));
									question.setUseranswer(obj
											.optString("useranswer"));
									if (obj.optString("wastetime") != null) {
										question.setQwastetime(obj.optString("wastetime"));
									}
									int type = Integer
											.parseInt(obj
													.optString("quetype"));
									question.setEnginemode(Integer.parseInt(obj.optString("enginemode")));
									question.setType(type);
									testPaper.getQuestionList().add(question);
								}

								//支题列表
								JSONArray jsonbranchlist = res.optJSONArray("branchlist");
								// Kept so that branch-detail responses can match each branch
								// question's user answer by qid.
								testPaper.setBranchlist(jsonbranchlist);
							}
							// Learn types 3, 5 and 6 label the value as a score (分数) with "分".
							// Every other type labels it as an accuracy rate with "%".
							if (tagView != null && unitView != null) {
								if ("16".equals(testPaper.getLearnType())
										|| "2".equals(testPaper.getLearnType())
										|| "7".equals(testPaper.getLearnType())
										|| "11".equals(testPaper.getLearnType())
										|| "17".equals(testPaper.getLearnType())
										|| "30".equals(testPaper.getLearnType())
								) {
									tagView.setText("正确率");
									unitView.setText("%");
								} else if ("3".equals(testPaper.getLearnType())
										|| "5".equals(testPaper.getLearnType())
										|| "6".equals(testPaper.getLearnType())) {
									tagView.setText("分数");
									unitView.setText("分");
								} else {
									tagView.setText("正确率");
									unitView.setText("%");
								}
							}
							// The answered count and the time spent come from the paper, after
							// wastetime was updated above.
							answerCount = String.valueOf(testPaper.getAnsewrNum());
							((TextView) findViewById(R.id.lbl_answer_totalnum))
									.setText(
											answerCount + "道");
							((TextView) findViewById(R.id.lyt_question_time))
									.setText(formatDuration(String
											.valueOf(testPaper
													.getWastetime())));

						} catch (JSONException e) {
							e.printStackTrace();

						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});

		// For each composite question whose detail is not loaded yet, requests its branch
		// questions. The loop walks the question list as it stands when loadReport runs.
		for (int i = 0; i < testPaper.getQuestionList().size(); i++) {
			Question question = testPaper.getQuestionList().get(i);
			if (question.getType() == 10) {
				// 若已经加载本题详情则跳过
				if (question.isHasLoadDetail()) {
					continue;
				}
				final Question parentQuestion = question;
				HashMap<String, String> qmap = new HashMap<String, String>();

				qmap.put("sessionid", App.getUser(context).getSessionid());
				qmap.put("courseid", App.getInstance().currentCourse.getCourseId() + "");
				// Sends "-1" as the unit id when App has no current unit.
				qmap.put("unitid", (App.getInstance().currentUnit == null ? "-1" : (App
						.getInstance().currentUnit.getUnitid() + "")));
				qmap.put("qid", parentQuestion.getqId());
				qmap.put("uid", App.getUser(context).getUid());
				qmap.put("paperid", testPaper.getPaperId());
				// The question-type rule is looked up under "case" plus the question type, so type
				// 10 uses the "case10" entry.
				qmap.put("tixingguize", testPaper.getTixingguize().get("case" + parentQuestion.getType()));
				qmap.put("videosource", "aly");
				// Sends the screen size as twice the width and height stored in MainAct.
				qmap.put("screenwidth", String.valueOf(MainAct.screenWidthDp * 2));
				qmap.put("screenheight", String.valueOf(MainAct.screenHeightDp * 2));
				// 获取支题列表
				HttpUtil.request("http://localapi.studyapp.example/APP/loadpaper/loadquestion_v2.2.ashx",
						qmap, new Response.Listener<String>() {
							@Override
							public void onResponse(String result) {
								parseQuestionDetail(result);
							}

							public void parseQuestionDetail(String result) {
								try {
									JSONObject res = NBSJSONObjectInstrumentation.init(result);
									int code = res.optInt("errcode");
									res.optString("errmsg");
									// Branches are parsed only when errcode is 0 and branchque is
									// a non-empty array. Any other response leaves the parent
									// question unchanged.
									if (code == 0) {
										JSONArray jsonAry = res
												.optJSONArray("branchque");

										if (jsonAry != null
												&& jsonAry.length() > 0) {
											LogUtil.debug(tag, "branchque:" + jsonAry);
											ArrayList<Question> list = new ArrayList<Question>();
											for (int i = 0; i < jsonAry
													.length(); i++) {
												JSONObject questionJson = jsonAry
														.optJSONObject(i);
												Question question = new Question();
												// 收藏状态
												question.setCollectState(questionJson
														.optString("collectstate"));
												// 笔记内容
												question.setNoteContent(questionJson
														.optString("notecontent"));
												// 难度
												question.setStatistics(questionJson
														.optString("statistics"));

												// 知识点名称
												try {
													JSONArray zhishidian = questionJson.optJSONArray("zhishidian");
													if (zhishidian != null) {
														// Knowledge-point names and codes are joined with
														// newlines, so two entries A and B give "A\nB". A
														// failure here is caught, so the branch question is
														// still built without knowledge points.
														StringBuffer knowpoint = new StringBuffer();
														StringBuffer knowpointcode = new StringBuffer();
														int size = zhishidian
																.length();
														for (int j = 0; j < size; j++) {
															JSONObject jsonKnowpoint = zhishidian.getJSONObject(j);
															if (jsonKnowpoint.has("knowpoint")) {
																knowpoint.append(jsonKnowpoint.optString("knowpoint"));// name
																if (j < size - 1) {
																	knowpoint.append("\n");
																}
															}
															if (jsonKnowpoint.has("knowpointcode")) {
																knowpointcode.append(jsonKnowpoint.optString("knowpointcode"));// id
																if (j < size - 1) {
																	knowpointcode.append("\n");
																}
															}
														}
														question.setZhishidian(knowpoint.toString());// name
														question.setKnowcontent(knowpointcode.toString());// id
													}
												} catch (Exception e) {
													e.printStackTrace();
												}

												// Most branch fields come from the parsed content
												// map. String.valueOf turns a missing key into the
												// text "null", not a null reference.
												Map<String, ?> map = QuestionParser
														.parse(questionJson
																.optString("content"));//支题的content
												LogUtil.debug(tag, "支题题干:" + (i + 1) + map.get("Title"));//支题的题干
												question.setTitle(String
														.valueOf(map
																.get("Title")));

												question.setUnitId(String
														.valueOf(map
																.get("UnitId")));
												question.setqGuid(String
														.valueOf(map
																.get("QGuid")));
												//设置支题的题干
												question.setStem(String
														.valueOf(map
																.get("Stem")));
												question.setExtent(String
														.valueOf(map
																.get("Extent")));
												question.setThisType(String
														.valueOf(map
																.get("ThisType")));
												question.setPageCode(String
														.valueOf(map
																.get("PageCode")));
												question.setExplanation(String
														.valueOf(map
																.get("Explanation")));
												question.setOption(String
														.valueOf(map
																.get("Option")));
												question.setOptionID(String
														.valueOf(map
																.get("OptionID")));
												question.setqId(String
														.valueOf(map
																.get("QId")));
												question.setOptionList(String
														.valueOf(map
																.get("OptionList")));

												// 用逗号拼接选项列表作为答案
												String answers = "";
												for (int j = 0; j < question
														.getOptionList().length; j++) {
													answers += question
															.getOptionList()[j];
													if (j <= question
															.getOptionList().length - 2
															&& j >= 0) {
														answers += ",";
													}
												}
												question.setAnswers(answers);
												question.setVideocode(String
														.valueOf(map.get("videocode")).trim());

												// 设置支题用户答案
												JSONArray branchList = testPaper.getBranchlist();
												if (branchList != null && branchList.length() > 0) {
													for (int k = 0; k < branchList.length(); k++) {
														String branchqid = branchList.optJSONObject(k).getString("qid");
														String branchAnswer = branchList.optJSONObject(k).getString("useranswer");

														if (branchqid.equals(map.get("QId"))) {
															question.setUseranswer(branchAnswer);
														}
													}
												}
												list.add(question);
											}
											// Attaching the branches here lets the grid and the
											// wrong-answer filter judge composite questions by
											// their branches.
											parentQuestion.setBranchque(list);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									showToastRes(R.string.unknown_json);
								}
								// Each branch response, including one whose parsing failed,
								// dismisses the loading indicator.
								dismissLoading();
							}

						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
								showToastRes(R.string.network_error);
								dismissLoading();
							}
						});
			}
		}
	}

	/**
	 * 格式化时间的秒数，去掉为0的分和秒，如：1小时0分2秒显示为1小时2秒。
	 */
	private String formatDuration(String duration) {
		String durationText = "0秒";
		if (duration == null || "".equals(duration)) {
			durationText = "0秒";
		} else {
			// A non-numeric string makes parseInt throw NumberFormatException, which is not caught
			// here.
			final int totalSeconds = Integer.parseInt(duration);
			if (totalSeconds > 0 && totalSeconds < 60) {
				durationText = String.format("%s秒", duration);
			} else if (totalSeconds >= 60 && totalSeconds < 3600) {
				int mins = (Integer.parseInt(duration) / 60);
				int secs = Integer.parseInt(duration) % 60;
				if (secs == 0) {
					durationText = String.format("%s分", mins);
				} else {
					durationText = String.format("%s分%s秒", mins, secs);
				}
			} else if (totalSeconds >= 3600) {
				int hour = (Integer.parseInt(duration) / 3600);
				int mins = (Integer.parseInt(duration) % 3600) / 60;
				int secs = Integer.parseInt(duration) % 60;
				// Only the non-zero parts are shown: 3660 gives 1小时1分, and 3661 gives 1小时1分1秒.
				if (mins != 0 && secs == 0) {
					durationText = String.format("%s小时%s分", hour, mins);
				} else if (mins == 0 && secs != 0) {
					durationText = String.format("%s小时%s秒", hour, secs);
				} else if (mins == 0 && secs == 0) {
					durationText = String.format("%s小时", hour);
				} else {
					durationText = String.format("%s小时%s分%s秒", hour, mins, secs);
				}
			}
		}
		return durationText;
	}
}
