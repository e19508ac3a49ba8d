/*
 * Shows one knowledge point's intro and body text from Intent extras, lets the user mark it, and
 * starts a practice or wrong-question paper for it. onCreate builds the two popup listeners, reads
 * the extras, lays out the views, and then hands loadTask to dataLoader, which requests this
 * point's content for the current course until onDestroy stops it. The practice, wrong-question
 * and mark buttons each send a request with its own request code (1, 0 and 2), and onResponse
 * picks its branch by that code. When a parsed paper has questions it is stored on App and
 * QuestionAct is opened for a result. An OK result from QuestionAct is passed back to this
 * screen's caller.
 */
package cn.talnono.question;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.TestPaper;
import cn.talnono.main.BaseActivity;
import cn.talnono.pic.HtmlTextLoader;
import cn.talnono.view.MarkPopupWindow;
import cn.talnono.view.ReadPopupWindow;
import util.StatusPollScheduler;

import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 知识点内容
 */
public class KnowledgePointContentAct extends BaseActivity implements View.OnClickListener {

	private final int defaultFlag = 1;

	private TextView introView, contentView;// 简介，正文

	private View introContainer, solutionContainer, introLine;// 简介，解析外层容器，简介分割线

	private StatusPollScheduler dataLoader;// 知识点内容加载

	private ImageView practiceButton, wrongButton, markButton, readButton;// 练习，错题，标记,阅读按钮

	private String content;// 解析正文内容

	private String intro;// 考点简介内容

	private String title;// 标题

	private String knowPointId, nodeId;// 知识点ID

	private String learningTimes;// 阅读次数

	private String currentPage;// 当前页数

	private String countPage;// 总页数

	private String masterValue;// 标记属性

	private SharedPreferences prefs;// 阅读设置（夜间模式、字号）

	private String learnType;// 哪个学习模块调用此Activity

	private Course course;// 课程信息

	private View.OnClickListener markMenuListener, readMenuListener;// 标记按钮和阅读按钮，点击事件

	MarkPopupWindow markPopup;

	ReadPopupWindow readPopup;

	private Drawable backgroundDrawable = null;

	private TestPaper testPaper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// A nightModeState of 2 dims the whole window to half opacity by lowering its alpha,
		// before any view is set.
		if (BaseActivity.nightModeState == 2) {
			WindowManager.LayoutParams wl = this.getWindow().getAttributes();
			wl.alpha = 0.5f;
			this.getWindow().setAttributes(wl);
		}
		// Each mark option first records its value in masterValue, so onResponse can show the
		// matching label and return it once the server confirms. The request always uses type "2",
		// with the same value as typevalue.
		markMenuListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is dismissed before the request is sent, whatever item was tapped.
				markPopup.dismiss();
				switch (v.getId()) {
				case R.id.title_important:
					masterValue = "1";
					markKnowPoint("2", "1");
					break;
				case R.id.title_difficulty:
					masterValue = "2";
					markKnowPoint("2", "2");
					break;
				case R.id.title_no:
					masterValue = "3";
					markKnowPoint("2", "3");
					break;
				case R.id.title_cancelmark:
					masterValue = "0";
					markKnowPoint("2", "0");
					break;
				default:
					break;
				}
			}
		};

		// The read popup is dismissed for any tapped item; no item has its own action in this
		// listener.
		readMenuListener = new View.OnClickListener() {
			public void onClick(View v) {
				readPopup.dismiss();
				switch (v.getId()) {
				default:
					break;
				}
			}
		};

		dataLoader = new StatusPollScheduler(context);// 定时器，用来定时加载知识点内容

		// This must run before initViews, which reads the title, markState, learningTimes and page
		// strings filled here.
		initFromIntent(getIntent());// 获取课程信息

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		initViews();// 初始化控件

		// The loader is started last, so loadTask sees knowPointId and course already set from the
		// Intent.
		dataLoader.start(loadTask);

	}

	/**
	 * 请求定时器
	 */
	private TimerTask loadTask = new TimerTask() {
		@Override
		public void run() {
			// Without a point id or a course there is nothing to ask for, so this run ends without
			// a request.
			if (TextUtils.isEmpty(knowPointId) || null == course || TextUtils.isEmpty(course.getCourseId() + "")) {
				return;
			}
			// 知识点特有参数:知识点的courseId
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("courseid", String.valueOf(course.getCourseId()));
			// 请求数据
			dataLoader.loadContent(params, knowPointId);
		}
	};

	/**
	 * @function 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dataLoader != null) {
			// 关闭加载数据的服务
			dataLoader.stop();
		}
	}

	/**
	 * @function 从Intent里初始化数据
	 * @param intent
	 */
	private void initFromIntent(Intent intent) {
		// A null Intent leaves every field at its default, course included.
		if (null == intent) {
			return;
		}
		// The course comes from the app-wide current course rather than from the Intent.
		course = App.getInstance().currentCourse;
		content = intent.getStringExtra("content");
		intro = intent.getStringExtra("intro");
		title = intent.getStringExtra("title");
		knowPointId = intent.getStringExtra("kpid");
		nodeId = intent.getStringExtra("nodeid");
		learningTimes = intent.getStringExtra("learningtimes");
		// initViews maps the values "0" to "3" to a label; any other value leaves the label as the
		// layout defines it.
		markState = intent.getStringExtra("sign");
		currentPage = intent.getStringExtra("currentpage");
		countPage = intent.getStringExtra("countpage");
		learnType = intent.getStringExtra("learnType");
	}

	/**
	 * 标记状态
	 */
	private String markState;

	/**
	 * @function 初始化Views
	 */
	private void initViews() {

		setContentView(R.layout.activity_knowledge_point_content);

		introContainer = findViewById(R.id.introduce_act_knowledge_point_content);
		solutionContainer = findViewById(R.id.solution_act_knowledge_point_content);
		introLine = findViewById(R.id.knowledintroline);
		introView = (TextView) findViewById(R.id.knowledintro);
		contentView = (TextView) findViewById(R.id.content);

		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);// 返回

		((TextView) findViewById(R.id.title_bar_name)).setText(title);// 标题

		findViewById(R.id.knowledimage);

		((TextView) findViewById(R.id.knowledstudent)).setText("已学习" + learningTimes + "次");

		// These are the same four values and labels as the mark reply in onResponse: 0 clears the
		// label, 1 is important, 2 is difficult and 3 is not understood.
		if (markState.equals("0")) {
			((TextView) findViewById(R.id.knowledhold)).setText("");
		}
		if (markState.equals("1")) {
			((TextView) findViewById(R.id.knowledhold)).setText("标记为\"重点\"");
		}
		if (markState.equals("2")) {
			((TextView) findViewById(R.id.knowledhold)).setText("标记为\"难点\"");
		}
		if (markState.equals("3")) {
			((TextView) findViewById(R.id.knowledhold)).setText("标记为\"不懂\"");
		}
		((TextView) findViewById(R.id.knowledcount)).setText(currentPage);
		((TextView) findViewById(R.id.knowledcount1)).setText(countPage);
		// Both popups are lifted off the bottom edge by this view's measured height, which is read
		// at click time.
		View view = findViewById(R.id.bkw_point_night3);

		// 填充考点知识点简介
		boolean hasIntro = false;

		// Intro and content are rendered as HTML into their TextViews. A section with empty text
		// keeps the visibility set in the layout.
		if (!TextUtils.isEmpty(intro)) {
			introContainer.setVisibility(View.VISIBLE);
			introView.setVisibility(View.VISIBLE);
			new HtmlTextLoader(this, introView, intro, false);
			hasIntro = true;
		}
		// 填充考点知识点正文
		if (!TextUtils.isEmpty(content)) {
			// The divider appears only when both intro and content are present; hasIntro carries
			// that fact from the block above.
			if (hasIntro) {
				introLine.setVisibility(View.VISIBLE);
			}
			solutionContainer.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.VISIBLE);
			new HtmlTextLoader(this, contentView, content, false);
		}
		// 练习
		practiceButton = (ImageView) findViewById(R.id.shuati);
		practiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPractice();
			}
		});

		// 错题
		wrongButton = (ImageView) findViewById(R.id.cuoti);
		wrongButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startWrongQuestions();
			}
		});
		// 标记
		markButton = (ImageView) findViewById(R.id.biaoji);
		markButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on every click and kept in markPopup, so markMenuListener
				// can dismiss it.
				markPopup = new MarkPopupWindow(KnowledgePointContentAct.this, markMenuListener);
				markPopup.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, view.getMeasuredHeight());
			}
		});

		readButton = (ImageView) findViewById(R.id.yuedu);
		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This popup sits 20 to the right of the mark popup's position and 10 higher.
				readPopup = new ReadPopupWindow(KnowledgePointContentAct.this, readMenuListener);
				// 显示窗口
				readPopup.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 20, view.getMeasuredHeight() + 10);
			}
		});
		// 初始化UI
		ReadPopupWindow.applyNightMode(prefs.getBoolean("isnight", false), KnowledgePointContentAct.this, null);
		// The reading settings are applied after the views exist. When nothing has been saved, day
		// mode and text size 16 are used.
		ReadPopupWindow.applyTextSize(KnowledgePointContentAct.this, prefs.getInt("textSize", 16));
	}

	/**
	 * Only the title bar's back button is handled here. It goes through onBackPressed, so the
	 * bitmap cleanup there runs too.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			// 返回上一页
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * @function 开始练习，加载初始化试卷
	 */
	private void startPractice() {
		// Request code 1 sends the reply to the practice branch of onResponse. The paper is tied
		// to this point through kpid, with unit id "-3" and type "17".
		HashMap<String, String> params = new HashMap<String, String>();
		String sessionId = App.getAccount(context).getSessionid();
		String uid = App.getAccount(context).getUid();
		params.put("sessionid", sessionId);
		params.put("uid", uid);
		params.put("courseid", String.valueOf(course.getCourseId()));
		params.put("unitid", "-3");
		params.put("type", "17");
		params.put("kpid", knowPointId);
		// 平台
		params.put("videosource", "aly");
		sendRequest("https://localapi.courses.example/App/loadpaper/loadinit_v3.2.ashx", params, 1);
	}

	/**
	 * This sends the chosen mark for this point and node. Request code 2 lets onResponse update
	 * the label only after the server answers with errcode 0.
	 */
	private void markKnowPoint(String type, String typevalue) {
		HashMap<String, String> params = new HashMap<String, String>();
		String sessionId = App.getAccount(context).getSessionid();
		String uid = App.getAccount(context).getUid();
		params.put("sessionid", sessionId);
		params.put("uid", uid);
		params.put("courseid", String.valueOf(course.getCourseId()));
		params.put("type", type);
		params.put("typevalue", typevalue);
		params.put("kpid", knowPointId);
		params.put("nodeid", nodeId);
		sendRequest("https://localapi.courses.example/App/showknowpoint/markknowpoint_v2.ashx", params, 2);
	}

	/**
	 * @function 开始错题，加载初始化试卷
	 */
	private void startWrongQuestions() {
		// This is the same request as startPractice except for type "7" and request code 0, which
		// sends the reply to the wrong-question branch.
		HashMap<String, String> params = new HashMap<String, String>();
		String sessionId = App.getAccount(context).getSessionid();
		String uid = App.getAccount(context).getUid();
		params.put("sessionid", sessionId);
		params.put("uid", uid);
		params.put("courseid", String.valueOf(course.getCourseId()));
		params.put("unitid", "-3");
		params.put("type", "7");
		params.put("kpid", knowPointId);
		// 平台
		params.put("videosource", "aly");
		sendRequest("https://localapi.courses.example/App/loadpaper/loadinit_v3.2.ashx", params, 0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// If a background drawable was set, its bitmap is recycled unless it already has been, and
		// a collection is requested.
		if (null != backgroundDrawable) {
			// 释放bitmap占用的内存空间
			Bitmap tempBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
			if (!tempBitmap.isRecycled()) {
				tempBitmap.recycle();
				System.gc();
			}
		}
		finish();
	}

	/**
	 * @function 处理网络返回数据
	 * @param response
	 * @param type
	 */
	@Override
	protected void onResponse(JSONObject response, int type) {
		Intent intent;
		switch (type) {
		// 错题练习走这里
		case 0: {
			try {
				// The parsed paper is stored on App and newPaper is set before QuestionAct opens.
				// A paper with no questions only shows a toast saying this chapter has no
				// questions.
				App.getInstance().testPaper = TestPaper.parse(response);
				testPaper = App.getInstance().testPaper;
				if (testPaper.getQuestionList().size() > 0) {
					App.getInstance().newPaper = true;
					intent = new Intent(context, QuestionAct.class);
					intent.putExtra("fromLearnType", learnType);
					intent.putExtra("learnType", "7");// 学习模块类型，错题
					startActivityForResult(intent, 1);
				} else {
					showToast("当前章节暂无试题");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToastRes(R.string.unknown_json);
			}
			break;
		}
		// 答题练习走这里
		case 1: {
			try {
				App.getInstance().testPaper = TestPaper.parse(response);
				testPaper = App.getInstance().testPaper;
				if (testPaper.getQuestionList().size() > 0) {
					App.getInstance().newPaper = true;
					intent = new Intent(context, QuestionAct.class);
					intent.putExtra("fromLearnType", learnType);
					intent.putExtra("learnType", "2");// 学习模块类型，试题练习
					startActivityForResult(intent, 1);
				} else {
					showToast("当前章节暂无试题");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToastRes(R.string.unknown_json);
			}
			break;
		}
		case 2:// 标记知识点
			// Only errcode 0 updates the label and sets RESULT_OK with kpid and mastervalue, so
			// the caller receives the new mark when this screen closes. optInt returns 0 when
			// errcode is absent.
			if (response.optInt("errcode") == 0) {
				intent = new Intent();
				intent.putExtra("kpid", knowPointId);
				intent.putExtra("mastervalue", masterValue);
				if (masterValue.equals("0")) {
					((TextView) findViewById(R.id.knowledhold)).setText("");
				}
				if (masterValue.equals("1")) {
					((TextView) findViewById(R.id.knowledhold)).setText("标记为\"重点\"");
				}
				if (masterValue.equals("2")) {
					((TextView) findViewById(R.id.knowledhold)).setText("标记为\"难点\"");
				}
				if (masterValue.equals("3")) {
					((TextView) findViewById(R.id.knowledhold)).setText("标记为\"不懂\"");
				}
				showToast("标记成功");
				setResult(RESULT_OK, intent);
			}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from QuestionAct is forwarded unchanged to this screen's caller, and this
		// screen closes as well.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:// 从QuestionAct返回
				setResult(resultCode, data);
				finish();
				break;
			default:
				break;
			}
		}
	}

}
