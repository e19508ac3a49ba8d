/*
 * Plays course videos in an activity whose chapter tree, purchase flow and study-time reporting
 * all depend on the "LearnType" intent extra. Startup fetches a chapter list: for type "14" it is
 * a node tree (chapter, section, knowledge point) whose points load per section, with a popup to
 * pick the chapter; otherwise chapters with their units fill one expandable list. The selection
 * lives in chapterIndex, unitIndex, kpIndex and kpGroupIndex. playCurrentChapter reads them and
 * plays a cached video code or requests one; videoCodeListener caches and plays the result or,
 * when refused, offers a purchase that chains a course lookup, an order, a payment screen and a
 * retry of the pending id. Study time is reported by a handler loop, a StatusPollScheduler task
 * and, for type "18" while playing, a Timer task.
 */
package cn.talnono.question;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapter.ChapterAdapter;
import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.domain.Chapter;
import cn.talnono.domain.Classes;
import cn.talnono.domain.Course;
import cn.talnono.domain.Unit;
import cn.talnono.pc.PalyAct;
import cn.talnono.view.AlivcMediaPlayer;
import cn.talnono.view.ChapterPopup;
import cn.talnono.view.CommonDialog;
import cn.talnono.view.TagListView;
import cn.talnono.view.xlist.ShareHelper;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CommonParams;
import util.HttpUtil;
import util.LogUtil;
import util.PaymentHelper;
import util.PriceFormatter;
import util.StatusPollScheduler;

public class ViewVideoAct1 extends BaseActivity  implements OnClickListener{
	private static final String TAG = ViewVideoAct1.class.getSimpleName();
	private String title;
	private String learnType;
	private int learnTypeId;
	private Course course;
	private List<Chapter> chapters;

	private ListView chapterListView;
	private ChapterAdapter chapterAdapter;
	private TagListView tagListView;

	private TextView titleView;
	private AlivcMediaPlayer player;
	private View unitLayout;
	private TextView unitTitleView;
	private ChapterPopup unitPopup;
	private LinearLayout rootLayout;
	private ImageView shareImage;
	private ShareHelper shareHelper;

	private PaymentHelper paymentHelper;

	private int screenWidth;
	private int screenHeight;
	private int videoHeight;

	/**
	 * Base request codes; onCreate adds learnTypeId to each, so type "14" gives 10014, 20014,
	 * 30014 and 40014, and onDataLoaded tells the replies apart by these sums.
	 */
	private int REQ_CHAPTERS = 10000;
	private int REQ_KP_LIST = 20000;
	private int REQ_VIDEO_CODE = 30000;
	private int REQ_COURSE_LIST = 40000;

	/**
	 * 章节索引.
	 */
	private int chapterIndex = -1;

	/**
	 * 单元索引.
	 */
	private int unitIndex = -1;

	/**
	 * Index of the knowledge point inside the selected section; stays -1 until the first chapter
	 * list or point list arrives.
	 */
	private int kpIndex = -1;

	/**
	 * Section whose knowledge points are being fetched; the point-list reply attaches its list to
	 * this section of the current chapter.
	 */
	private int kpGroupIndex = 0;

	/**
	 * Only set from pendingId after a video code request succeeds; until then reportTimerTask
	 * skips its report.
	 */
	private String currentVid;
	/**
	 * Id of the video or knowledge point whose code was last requested; it is cleared on success
	 * and kept on refusal, so onActivityResult can ask again after payment.
	 */
	private String pendingId;

	/**
	 * Set by both code loaders, so for ordinary chapters it holds a vid; the share URL sends it as
	 * kpid.
	 */
	private String currentKpid;
	private String currentDesc;

	/**
	 * Runs ReportTask for type "18"; onDestroy cancels it, after which it cannot schedule again.
	 */
	private Timer timer = new Timer();
	
	private TimerTask reportTask;

	private StatusPollScheduler studyTimeRecorder;

	/**
	 * Run by studyTimeRecorder; it sends nothing until one video code has been loaded and
	 * learnType is known.
	 */
	private TimerTask reportTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (!TextUtils.isEmpty(currentVid) && !TextUtils.isEmpty(learnType)) {
				studyTimeRecorder.report(currentVid, learnType);
			}
		}
	};
	
	/**
	 * Order matters here: learnType is parsed before the request codes are offset, the screen size
	 * is read before initPlayer sizes the player, and initViews runs before loadVideoList toggles
	 * those views. The handler loop starts one minute after creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("=============onCreate===============");
		App.addActivity(this);
		// Night mode state 2 dims the whole window to half opacity.
		if(BaseActivity.nightModeState==2){
			WindowManager.LayoutParams lp = getWindow().getAttributes();    
			lp.alpha = 0.5f; // 透明度 
			getWindow().setAttributes(lp);
		}

		// Asks before playing on mobile data; the confirm button does nothing, so the dialog just
		// closes and loading goes on, while the exit button finishes the activity.
		NetworkInfo mobileInfo = ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null && mobileInfo.isConnected()) {
			showDialog(getString(R.string.app_alert), "您正在使用移动网络,是否继续播放？", "确定", new CommonDialog.DialogButtonListener() {

				@Override
				public void onClick(int which, View v) {
					
				}
			}, "退出", new CommonDialog.DialogButtonListener() {

				@Override
				public void onClick(int which, View v) {
					finish();
				}
			});
		}
		
		studyTimeRecorder = new StatusPollScheduler(context);
		
		//注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, intentFilter);

		setContentView(R.layout.act_video);

		title = getIntent().getStringExtra("title");
		learnType = getIntent().getStringExtra("LearnType");
		// The extra must be a decimal integer string; a missing or non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		learnTypeId = Integer.valueOf(learnType);
		REQ_CHAPTERS += learnTypeId;
		REQ_KP_LIST += learnTypeId;
		REQ_VIDEO_CODE += learnTypeId;
		REQ_COURSE_LIST += learnTypeId;
		// Shared current course; buildCommonParams reads its id, so it must be set before this
		// screen opens.
		course = App.getInstance().currentCourse;

		chapters = new ArrayList<Chapter>();
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		initViews();
		initPlayer();
		loadVideoList();
		
		// Two reporting paths start together: the scheduler runs reportTimerTask, and
		// reportRunnable first fires after 60 seconds and then re-posts itself.
		studyTimeRecorder.start(reportTimerTask);
		handler.postDelayed(reportRunnable, 60000L);
	}

	/**
	 * The lock keeps the screen bright while the activity is visible; releaseWakeLock nulls it, so
	 * each resume builds a new one.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "SmsSyncService.sync() wakelock.");
		}
		wakeLock.acquire();
	}
	
	/**
	 * Assumes acquireWakeLock ran first; onPause always follows onResume, which keeps the lock
	 * non-null here.
	 */
	private void releaseWakeLock() {
		wakeLock.release();
		wakeLock = null;
	}

	private PowerManager.WakeLock wakeLock = null;
	/**
	 * 初始化.
	 */
	private void initViews() {
		rootLayout = (LinearLayout)findViewById(R.id.root_linearlayout);
		
		shareImage = (ImageView)findViewById(R.id.share_img);
		shareImage.setVisibility(View.VISIBLE);
		shareHelper = new ShareHelper(this);
		shareHelper.init();
		// Sharing needs a course with a non-zero id, a learnType and currentKpid, which is set
		// only once a video code has been requested. Types other than "14", "18" and "23" get an
		// empty title.
		shareImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(course != null && course.getCourseId() != 0){
					if(TextUtils.isEmpty(learnType)){
						showToast("内部格式错误");
						return;
					}
					if(TextUtils.isEmpty(currentKpid)){
						showToast("内部格式错误");
						return;
					}
					String categoryName;
					// Falls back to a fixed category name when no category is held.
					if(cn.talnono.main.CategoryHolder.category == null){
						categoryName = "建筑八大员岗位资格考试";
					} else {
						categoryName = cn.talnono.main.CategoryHolder.category.getTitle();
					}
					
					// The query carries cid, type and kpid; course 12, type "14" and kpid k7 give
					// cid=12&type=14&kpid=k7.
					String shareUrl = "http://h5.example/h5_zb/kdjj.html?cid=" + course.getCourseId() + "&type=" + learnType + "&kpid=" + currentKpid;
					String shareTitle = "";
					if (learnType.equals("14"))
						shareTitle = "[考点精讲]" + categoryName + "-" + currentDesc;
					else if (learnType.equals("18"))
						shareTitle = "[考前串讲]" + categoryName + "-" + currentDesc;
					else if (learnType.equals("23"))
						shareTitle = "[习题精讲]" + categoryName  + "-" + currentDesc;
					String shareContent = "示例平台致力于用人工智能让考试变得更简单，我在这里刷题通过了考试！";
					shareHelper.setShareContent(shareUrl, shareTitle, shareContent);
					shareHelper.show(R.id.act_video_root);
				}else{
					showToast("内部格式错误");
				}
			}
		});

		this.findViewById(R.id.bkw_login_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		titleView = (TextView) findViewById(R.id.tvTitle_layout_login_title);
		titleView.setText(title);
		player = (AlivcMediaPlayer) findViewById(R.id.mediaPlayer_act_video);

		unitPopup = new ChapterPopup(this);
		// Picking a chapter in the popup clears the old chapter's marks before chapterIndex
		// changes, because clearSelection only touches the current chapter. It then starts the new
		// chapter at its first section and point.
		unitPopup.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				tagListView.collapseAll();
				clearSelection();
				chapterIndex = position;
				unitIndex = 0;
				kpGroupIndex = 0;
				kpIndex = 0;
				playCurrentChapter(true);
				dismissPopup();
			}
		});

		unitTitleView = (TextView) findViewById(R.id.tvUnit_video_view);
		unitLayout = findViewById(R.id.layoutUnit_video_view);
		unitLayout.setOnClickListener(this);
		chapterListView = (ListView) findViewById(R.id.list_video_view);
		chapterAdapter = new ChapterAdapter(this);
		// Only unitIndex changes, so the unit is taken from the current chapter.
		chapterListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clearSelection();
				unitIndex = position;
				playCurrentChapter(true);
			}
		});
		chapterListView.setAdapter(chapterAdapter);

		tagListView = (TagListView) findViewById(R.id.expandLayout_video_view);
		// Acts only in node mode, which the visible unit picker marks. Expanding a section with no
		// points fetches them and records the section in kpGroupIndex for the reply.
		tagListView.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				if (unitLayout.getVisibility() != View.VISIBLE) {
					return;
				}

				Chapter chapter = chapters.get(chapterIndex);
				if (chapter.getChapterType() == 2) {
					kpGroupIndex = groupPosition;
					Chapter ch = chapter.getChildlist().get(groupPosition);
					if (ch.getChildlist() == null || ch.getChildlist().isEmpty()) {
						showLoading(false);
						loadKnowledgePoints(ch.getNodeId());
					}
				}
			}
		});

		// The groups differ by mode. For ordinary chapters the list shows every chapter, so group
		// is the chapter and child the unit; in node mode it shows the current chapter's sections,
		// so group is the section and child the point. The mode is read from the chapter selected
		// before this click.
		tagListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				clearSelection();

				Chapter chapter = chapters.get(chapterIndex);
				if (chapter.getChapterType() == 1) {
					chapterIndex = groupPosition;
					unitIndex = childPosition;
				} else {
					unitIndex = groupPosition;
					kpIndex = childPosition;
				}
				playCurrentChapter(true);
				// Returning false lets ExpandableListView run its own click handling as well.
				return false;
			}
		});
	}

	private void initPlayer() {
		// Sizes the player to 4:3 over the full width; a 1080-pixel width gives 1080 / 1.3333334,
		// rounded up to 810.
		videoHeight = (int)Math.ceil(screenWidth/1.3333334f);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				screenWidth, videoHeight);
		player.setLayoutParams(layoutParams);

		// For type "18" a finished video reports state 1 and stops the per-minute timer task.
		player.setMediaPlayerListener(new AlivcMediaPlayer.PlayerListener() {

			@Override
			public void onPrepared() {
			}

			@Override
			public void onCompleted() {
				if (TextUtils.equals(learnType, "18")) {
					reportPlayState(1);
					cancelReportTask();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The unit picker toggles its popup below the clicked view.
		switch (v.getId()) {
		case R.id.layoutUnit_video_view:
			if (unitPopup.isShowing()) {
				unitPopup.dismiss();
			} else {
				unitPopup.showAsDropDown(v);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// No layout changes while the activity is being torn down.
		if (isDestroyed() || isFinishing()) {
			return;
		}
		
		// The orientation is read from the current resources, not from the passed configuration.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			switchToLandscape();
		} else {
			switchToPortrait();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void reportPlayState(int flag) {
		HashMap<String, String> params = buildCommonParams();
		params.put("crosstalk_id", "");
		params.put("state", String.valueOf(flag));
		request("http://api.example/App/changecrosstalkstate.ashx", params, 0, false, false);
	}

	/**
	 * Cancels and nulls the task; a cancelled TimerTask cannot be scheduled again, so onResume
	 * makes a new one. A null reportTask also lets reportRunnable post its own report.
	 */
	private void cancelReportTask() {
		if (reportTask != null) {
			reportTask.cancel();
			reportTask = null;
		}
	}

	/**
	 * Each ReportTask run reports a fixed 60 seconds.
	 */
	private void reportStudyTime() {
		HashMap<String, String> params = buildCommonParams();
		params.put("times", String.valueOf(60));
		request("http://api.example/App/setremainder.ashx", params, 0, false, false);
	}

	/**
	 * Builds a new map each call, so callers can add keys freely. It needs a logged-in user and a
	 * non-null course, both read directly.
	 */
	private HashMap<String, String> buildCommonParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getUser(context).getSessionid());
		params.put("uid", App.getUser(context).getUid());
		params.put("courseid", String.valueOf(course.getCourseId()));
		params.put("type", learnType);
		params.put("videosource", "aly");
		params.putAll(CommonParams.getDeviceParams());
		return params;
	}

	/**
	 * Both modes hide the flat chapter list and show the expandable one; only type "14" shows the
	 * unit picker and uses the node-list endpoint. That visibility later tells the expand handler
	 * and onDataLoaded which mode is active.
	 */
	private void loadVideoList() {
		showLoading(false);
		HashMap<String, String> params = buildCommonParams();
		String url = "http://api.example/App/video/getvideolist.ashx";
		unitLayout.setVisibility(View.GONE);
		chapterListView.setVisibility(View.GONE);
		tagListView.setVisibility(View.VISIBLE);
		
		if (TextUtils.equals(learnType, "14")) {
			unitLayout.setVisibility(View.VISIBLE);
			url = "http://api.example/App/kpvideo/getnodelist.ashx";
		}
		request(url, params, REQ_CHAPTERS);
	}

	/**
	 * The reply is placed by kpGroupIndex, not by this nodeid, so callers must set kpGroupIndex to
	 * the matching section first.
	 */
	private void loadKnowledgePoints(String nodeid) {
		HashMap<String, String> params = buildCommonParams();
		params.put("nodeid", nodeid);
		request("http://api.example/App/kpvideo/getkplist.ashx", params, REQ_KP_LIST);
	}

	/**
	 * Both code loaders post through HttpUtil with the shared videoCodeListener, so their replies
	 * skip onDataLoaded. pendingId keeps the vid for a retry after payment.
	 */
	private void loadVideoCodeByVid(String vid) {
		showLoading(false);
		HashMap<String, String> params = buildCommonParams();
		params.put("vid", vid);
		currentKpid = vid;
		pendingId = vid;
		HttpUtil.post("http://api.example/App/video/getvideocode.ashx", params, videoCodeListener, errorListener);
	}

	private void loadVideoCodeByKpid(String kpid) {
		showLoading(false);
		HashMap<String, String> params = buildCommonParams();
		params.put("kpid", kpid);
		pendingId = kpid;
		currentKpid = kpid;
		HttpUtil.post("http://api.example/App/kpvideo/getvideocode.ashx", params, videoCodeListener, errorListener);
	}

	/**
	 * Dereferences CategoryHolder.category, so a category must be held. Types "14", "18" and "23"
	 * map to course types "8", "5" and "9"; any other type sends no coursetype.
	 */
	private void loadCoursesByCategory() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categoryid", cn.talnono.main.CategoryHolder.category.getId());
		String coursetype = null;
		if (TextUtils.equals(learnType, "14")) {
			coursetype = "8";
		} else if (TextUtils.equals(learnType, "18")) {
			coursetype = "5";
		} else if (TextUtils.equals(learnType, "23")) {
			coursetype = "9";
		}
		if (coursetype != null) {
			params.put("coursetype", coursetype);
		}
		request("http://api.example/App/getcoursebycategory_v3.ashx", params, REQ_COURSE_LIST);
	}

	/**
	 * Each package becomes one order line, with name, id and category taken from its parent
	 * course. The total is the sum of raw prices, formatted once; packages of 99.0 and 1.5 give
	 * 100.5. On success the payment screen opens with request code 1, which onActivityResult waits
	 * for.
	 */
	private void submitPurchase(final Course course) throws JSONException {
		JSONObject data = new JSONObject();
		data.put("sessionid", App.getUser(context).getSessionid());
		data.put("uid", App.getUser(context).getUid());

		JSONArray formArray = new JSONArray();
		double totalPrice = 0;
		for (Classes classes : course.getPackages()) {
			JSONObject formJo = new JSONObject();
			formJo.put("coursename", classes.getParent().getCourseName());
            formJo.put("courseid", classes.getParent().getCourseId());
            formJo.put("categoryid", classes.getParent().getCategoryid());
			formJo.put("coursetype", classes.getCoursetype());
			
			double price = classes.getPrice();
			totalPrice += price;
			formJo.put("price", PriceFormatter.format(price));
			formJo.put("studytime", classes.getXueshi());
			formArray.put(formJo);
		}

		data.put("totalprice", PriceFormatter.format(totalPrice));
		data.put("list", formArray);

		HttpUtil.postJson("http://api2.example/Api/buycourse.ashx", data, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						int code = response.optInt("errcode");
						String errMsg = response.optString("errmsg");
						if (code == 0) {
							String orderGuid = response.optString("orderguid");
							String orderId = response.optString("orderid");
							double orderPrice = response.optDouble("orderprice");
							Intent intent = new Intent(context, PalyAct.class);
							intent.putExtra("orderguid", orderGuid);
							intent.putExtra("orderid", orderId);
							intent.putExtra("orderprice", orderPrice);
							intent.putExtra("packages",
									(Serializable) course.getPackages());
							intent.putExtra("isSingleBuy", true);
							startActivityForResult(intent, 1);
						} else {
							showToast(errMsg);
						}
						// The loading indicator closes on both outcomes; the Volley error path
						// below closes it too.
						dismissLoading();

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoading();
						error.printStackTrace();
					}
				});
	}

	/**
	 * The shared result handler sees every result first. A successful payment (code 1) refreshes
	 * state and asks for the same pendingId again, using the kpid or vid endpoint by the current
	 * chapter's type.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (BaseActivity.resultHandler != null) {
			BaseActivity.resultHandler.onActivityResult(requestCode,
					resultCode, data);
		}
		if (resultCode == RESULT_OK && requestCode == 1) {
			paymentHelper = new PaymentHelper(this);
			paymentHelper.refresh(null, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							if (chapters.get(chapterIndex).getChapterType() == 2) {
								loadVideoCodeByKpid(pendingId);
							} else {
								loadVideoCodeByVid(pendingId);
							}
						}
					});
		}
		
	}

	@Override
	protected void onDataLoaded(JSONObject data, int requestType) {
		super.onDataLoaded(data, requestType);
		try {
			if (requestType == REQ_CHAPTERS) {
				Chapter chapter;
				// All indices reset to the first entry; parsed chapters are added to the list,
				// which is never cleared.
				if (data.has("list")) {
					JSONArray arr = data.getJSONArray("list");
					int len = arr.length();
					chapterIndex = 0;
					unitIndex = 0;
					kpIndex = 0;
					for (int i = 0; i < len; i++) {
						JSONObject json = arr.getJSONObject(i);
						chapter = null;
								
						// Node-mode chapters are parsed whole, and those whose child count is the
						// string "0" are dropped.
						if (TextUtils.equals(learnType, "14")) {
							// 考点精讲章节
							chapter = Chapter.loadJson(json instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(json) : json.toString());
							chapter.setChapterType(2);
							if (TextUtils.equals("0", chapter.getChlidcount())) {
								chapter = null;
							}
						} else {
							// 普通课程课件章节
							chapter = new Chapter();
							chapter.setChapterType(1);
							if (json.has("first")) {
								chapter.setTitle(json.getString("first"));
							}
							if (json.has("second")) {
								chapter.loadUnits(json.getString("second"));
							}
						}

						// The first unit of the first chapter is marked free. That needs "second"
						// with at least one unit; otherwise get(0) throws and the catch below
						// shows an error.
						if (i == 0 && chapter != null) {
							if (chapter.getChapterType() != 2) {
								chapter.getUnits().get(0).setFree(true);
							}
						}

						if (chapter != null) {
							chapters.add(chapter);
						}
					}

					// Only node mode fills the chapter popup.
					if (unitLayout.getVisibility() == View.VISIBLE) {
						unitPopup.setChapters(chapters);
					}
					// Starts the first item at once; in node mode this fetches the first section's
					// points.
					if (!chapters.isEmpty()) {
						clearSelection();
						playCurrentChapter(true);
					}
				}

				// In node mode with chapters, the loading indicator stays up for the point list or
				// video code that playCurrentChapter requested, and that reply closes it.
				if (!TextUtils.equals(learnType, "14") || chapters.isEmpty()) {
					dismissLoading();
				}
			} else if (requestType == REQ_KP_LIST) {
				if (data.has("list")) {
					// Covers a point list that arrives before any chapter list reset kpIndex.
					if (kpIndex == -1) {
						kpIndex = 0;
					}

					JSONArray arr = data.getJSONArray("list");
					int len = arr.length();
					List<Chapter> kps = new ArrayList<Chapter>();
					Chapter kp;
					for (int i = 0; i < len; i++) {
						JSONObject json = arr.getJSONObject(i);
						kp = Chapter.loadJson(json instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(json) : json
								.toString());
						// Only the first point of the first section of the first chapter is marked
						// free.
						if (chapterIndex == 0 && kpGroupIndex == 0 && i == 0) {
							kp.setFree(true);
						}
						kp.setChapterType(3);
						kps.add(kp);
					}
					// Replaces the point list of the section at kpGroupIndex.
					chapters.get(chapterIndex).getChildlist().get(kpGroupIndex).setChildlist(kps);
				}
				tagListView.setChapters(chapters.get(chapterIndex).getChildlist());
				tagListView.expand(kpGroupIndex);

				// Finishes the first load: the first section now has points, so playCurrentChapter
				// takes its play-or-fetch path instead of fetching points again.
				if (chapterIndex == 0 && kpGroupIndex == 0) {
					playCurrentChapter(true);
				}
				dismissLoading();
			} else if (requestType == REQ_VIDEO_CODE) {
				// optString returns an empty string when "videocode" is absent.
				playVideo(data.optString("videocode"));
				dismissLoading();
			} else if (requestType == REQ_COURSE_LIST) {
				// Looks up the current course by id in the category's course list and rebuilds it
				// with fresh packages, each linked to it as parent, as submitPurchase needs. The
				// first match ends the search; with no match nothing is submitted.
				if (data.has("courselist")) {
					JSONArray arr = data.getJSONArray("courselist");
					int len = arr.length();
					Course theCourse = null;
					for (int i = 0; i < len; i++) {
						JSONObject json = arr.getJSONObject(i);
						int id = json.optInt("id");
						if (id == course.getCourseId()) {
							theCourse = new Course();
							theCourse.setCategoryid(json.optString("categoryid"));
							theCourse.setCourseId(id);
							theCourse.setCourseName(json.optString("title"));
							JSONArray formArray = json.optJSONArray("package");
							if (formArray != null && formArray.length() > 0) {
								theCourse.getPackages().clear();
								for (int j = 0; j < formArray.length(); j++) {
									JSONObject packageJson = formArray.optJSONObject(j);
									Classes model = Classes.parse(packageJson);
									model.setParent(theCourse);
									theCourse.getPackages().add(model);
								}
							}
							break;
						}
					}
					if (theCourse != null) {
						submitPurchase(theCourse);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(getString(R.string.unknown_error));
		}
	}

	/**
	 * No-op until the player view has been found.
	 */
	private void playVideo(String videocode) {
		if (player != null) {
			player.setVideoPath(videocode);
		}
	}

	/**
	 * Marks the chapter, unit or section and point as selected, then plays a cached code or
	 * requests one. The refresh flag is not read. The indices must be in range for the current
	 * chapter; an out-of-range index throws.
	 */
	private void playCurrentChapter(boolean refresh) {
		Chapter chapter = chapters.get(chapterIndex);
		chapter.setSelected(true);
		switch (chapter.getChapterType()) {
		case 1:
			unitTitleView.setText(chapter.getTitle());
			Unit unit = chapter.getUnits().get(unitIndex);
			unit.setSelected(true);
			
			// In ordinary mode the list always shows every chapter with the current one expanded.
			tagListView.setChapters(chapters);
			tagListView.expand(chapterIndex);
			if (TextUtils.isEmpty(unit.getVideoCode())) {
				loadVideoCodeByVid(unit.getVid());
			} else {
				currentDesc = unit.getTitle();
				playVideo(unit.getVideoCode());
			}
			break;
			
		case 2:
			unitTitleView.setText(chapter.getNodeName());
			Chapter section = chapter.getChildlist().get(unitIndex);
			section.setSelected(true);
			List<Chapter> childlist = section.getChildlist();
			// A section with no points yet triggers a fetch and returns here after the reply; the
			// video starts only on that second pass.
			if (childlist == null || childlist.isEmpty()) {
				showLoading(false);
				loadKnowledgePoints(chapter.getChildlist().get(unitIndex).getNodeId());
			} else {
				Chapter kp = childlist.get(kpIndex);
				kp.setSelected(true);
				tagListView.setChapters(chapter.getChildlist());
				if (TextUtils.isEmpty(kp.getVideoCode())) {
					loadVideoCodeByKpid(kp.getKpid());
				} else {
					tagListView.expand(unitIndex);
					currentDesc = kp.getDesc();
					playVideo(kp.getVideoCode());
				}
			}
			break;
		}
	}

	/**
	 * Clears flags only under the current chapter, so callers run it before moving chapterIndex.
	 * It needs a loaded list; with chapterIndex -1 the get throws.
	 */
	private void clearSelection() {
		Chapter chapter = chapters.get(chapterIndex);
		chapter.setSelected(false);
		List<Chapter> childlist;
		if (chapter.getChapterType() == 2) {
			childlist = chapter.getChildlist();
			if (childlist != null) {
				for (Chapter section : childlist) {
					section.setSelected(false);
					if (section.getChildlist() != null) {
						for (Chapter kp : section.getChildlist()) {
							kp.setSelected(false);
						}
					}
				}
			}
		} else {
			List<Unit> units = chapter.getUnits();
			if (units != null) {
				for (Unit unit : units) {
					unit.setSelected(false);
				}
			}
		}
	}

	/**
	 * A gone root layout means landscape full screen, so back first leaves full screen through the
	 * player's own button instead of closing the screen.
	 */
	@Override
	public void onBackPressed() {
		if (rootLayout.getVisibility() == View.GONE) {
			player.fullScreenButton.performClick();
		} else {
			super.onBackPressed();
			hidePlayerAndPopup();
		}
	}

	/**
	 * Pairs with onPause: the wake lock and playback resume, and for type "18", if playback is
	 * running, a fresh ReportTask runs each minute after a one-minute delay.
	 */
	@Override
	public void onResume() {
		super.onResume();
		acquireWakeLock();
		if (player != null) {
			player.resumePlayback();
			if (TextUtils.equals(learnType, "18") && player.isPlaying()) {
				reportTask = new ReportTask();
				timer.schedule(reportTask, 60000L, 60000L);
			}
		}
	}

	/**
	 * Pauses playback, stops the minute task and drops the wake lock.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (player != null) {
			player.pausePlayback();
		}
		cancelReportTask();
		releaseWakeLock();
	}

	/**
	 * Tears down every source of background work: the receiver, the player, the timer, the
	 * scheduler, the payment helper and the handler loop. It then passes the code listener's hash
	 * code to HttpUtil.cancel.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(networkReceiver!=null){
			unregisterReceiver(networkReceiver);
		}
		hidePlayerAndPopup();
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		
		if (studyTimeRecorder != null) {
			studyTimeRecorder.stop();
		}
		
		if (paymentHelper != null) {
			paymentHelper.release();
			paymentHelper = null;
		}
		if (reportRunnable != null) {
			handler.removeCallbacks(reportRunnable);
		}
		
		if (videoCodeListener != null) {
			HttpUtil.cancel(videoCodeListener.hashCode());
		}
	}

	private void stopPlayer() {
		if (player != null) {
			player.saveAndStop();
		}
	}

	private void hidePlayerAndPopup() {
		stopPlayer();
		dismissPopup();
	}

	private void dismissPopup() {
		if (unitPopup != null) {
			unitPopup.dismiss();
		}
	}

	/**
	 * Swaps the stored portrait sizes, so a 1080 by 1920 screen gives a 1920 by 1080 player, and
	 * hides the root layout, which onBackPressed checks.
	 */
	public void switchToLandscape(){
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				screenHeight, screenWidth);
		player.setLayoutParams(layoutParams);
		rootLayout.setVisibility(View.GONE);
		setFullScreen(true);
	}
	
	/**
	 * Restores the 4:3 portrait size worked out in initPlayer.
	 */
	public void switchToPortrait(){
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				screenWidth, videoHeight);
		player.setLayoutParams(layoutParams);
		rootLayout.setVisibility(View.VISIBLE);
		setFullScreen(false);
	}
	
	/**
	 * A reply without errcode counts as -1 and takes the refusal path. On success the pending id
	 * becomes currentVid, and the code is cached on the unit or point so choosing it again plays
	 * without a request.
	 */
	private Listener<String> videoCodeListener = new Listener<String>() {

		@Override
		public void onResponse(String response) {
			dismissLoading();
			try {
				JSONObject json = NBSJSONObjectInstrumentation.init(response);
				int errCode = json.has("errcode") ? json.getInt("errcode") : -1;
				if (errCode == 0) {
					currentVid = pendingId;
					pendingId = null;
					String videoCode = json.optString("videocode");
					Chapter chapter = chapters.get(chapterIndex);
					if (chapter.getChapterType() == 2) {
						// Points not loaded yet: nothing is cached or played.
						if (chapter.getChildlist().get(unitIndex).getChildlist() == null)
							return;
						currentDesc = chapter.getChildlist().get(unitIndex).getChildlist().get(kpIndex).getDesc();
						chapter.getChildlist().get(unitIndex).getChildlist().get(kpIndex).setVideoCode(videoCode);
					} else {
						currentDesc = chapter.getUnits().get(unitIndex).getTitle();
						chapter.getUnits().get(unitIndex).setVideoCode(videoCode);
					}
					playVideo(videoCode);
				} else {
					// On refusal the screen jumps back to the first item, which the loaders mark
					// as free, plays it, and offers to buy; buying starts the course lookup.
					clearSelection();
					// 跳到第一个课程
					chapterIndex = 0;
					unitIndex = 0;
					kpIndex = 0;
					playCurrentChapter(true);
					showDialog(null, "你尚未购买此课程，是否立即购买", "立即购买",
							new CommonDialog.DialogButtonListener() {
								@Override
								public void onClick(int which, View v) {
									showLoading(false);
									loadCoursesByCategory();
								}
							}, "暂不购买", null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(getString(R.string.unknown_json));
			}
		}
	};

	/**
	 * Shared error path for both code loaders: logs, shows a network toast and closes the loading
	 * indicator.
	 */
	private ErrorListener errorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtil.error(TAG, error.getMessage());
			showToast(R.string.network_error);
			dismissLoading();
		}
	};

	/**
	 * Records that Wi-Fi was seen, so the mobile-data prompt only follows a switch from Wi-Fi to
	 * mobile and fires once for each switch.
	 */
	private boolean wifiConnected = false;
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = (ConnectivityManager)ViewVideoAct1.this.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// getNetworkInfo returns null for a network type the device lacks; the receiver then
			// does nothing.
			if(gprs==null || wifi==null){
				return;
			}
			Log.d(TAG, "mobile " + gprs.isConnected() + " wifi " + wifi.isConnected());
			if(!wifiConnected && wifi.isConnected()){
				wifiConnected = true;
			}
			
			// Wi-Fi lost with mobile data up: playback is released until the user confirms, and
			// confirming resets the player surface.
			if(wifiConnected && gprs.isConnected() && !wifi.isConnected()){
				wifiConnected = false;
				player.releasePlayer();
				showDialog(getString(R.string.app_alert),"您正在使用移动网络,是否继续播放？","确定", new CommonDialog.DialogButtonListener() {
					
					@Override
					public void onClick(int which, View v) {
						player.resetSurface();
					}
				},"退出",new CommonDialog.DialogButtonListener() {
					
					@Override
					public void onClick(int which, View v) {
						finish();
					}
				});
			}
		}
		
	};
	
	
	/**
	 * Failed posts since the last success; each one adds 60 seconds to the next report, and an
	 * errcode of 0 resets it.
	 */
	private int failedReportCount = 0;
	/**
	 * Runs on the handler every 60 seconds and reports only while playing. The early returns skip
	 * the re-post at the end, which ends the loop.
	 */
	private Runnable reportRunnable = new Runnable() {	
		@Override
		public void run() {
			
			if (player == null) {
				showToast("未知错误");
				return;
			}
			
			if(App.getInstance().currentCourse.getCourseType().equals("3")) return;
			
			if (player.isPlaying()) {
				HashMap<String,String> pars = new HashMap<String,String>();
				pars.put("sessionid",
						App.getUser(context).getSessionid());

				if(App.getInstance().currentCourse == null){
					showToast("当前课程为空");
					return;
				}
				pars.put("courseid", String.valueOf(App.getInstance()
						.currentCourse.getCourseId()));

				// seconds since the last report, capped at 60, plus one minute per failed report
				String diff = "" + ((System.currentTimeMillis() - lastReportTime) / 1000);
				reportTime = System.currentTimeMillis();
								
				// lastReportTime starts at 0, so the first gap is capped at 60. A 45-second gap
				// with two failures sends 45 + 2 × 60 = 165.
				pars.put("times",
						String.valueOf(Integer.parseInt(Integer.parseInt(diff)>60?"60":diff) + failedReportCount*60));
				pars.put("type", learnType);
				pars.put("uid",
						App.getUser(context).getUid());

				// Posts only when logged in, when the type is not "15", and when no ReportTask is
				// running, so type "18" playback is not counted twice.
				if (isLoggedIn() && !learnType.equals("15") && reportTask == null) {
					HttpUtil.post("http://api.example/App/setremainder.ashx",
							pars, new Response.Listener<String>() {

								@Override
								public void onResponse(
										String response) {
									try {
										if (NBSJSONObjectInstrumentation.init(response).optInt("errcode") == 0) {
											failedReportCount = 0;
										}
									} catch (JSONException e) {
										e.printStackTrace();
										handler
												.obtainMessage(
														1000,
														getString(R.string.unknown_json))
												.sendToTarget();
									}
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(
										VolleyError error) {
									error.printStackTrace();
									failedReportCount++;
								}
							});
				}

				// Moves forward even when nothing was posted, so unposted time is not carried into
				// the next report.
				lastReportTime = reportTime;
			}

			handler.postDelayed(reportRunnable,
					60000L);
		}
	};

	/**
	 * Scheduled by onResume on the shared timer for type "18" playback.
	 */
	private class ReportTask extends TimerTask {
		@Override
		public void run() {
			reportStudyTime();
		}
	}
	/**
	 * Start time of the report in progress; it is copied to lastReportTime so the next gap is
	 * measured from it.
	 */
	private long reportTime;
	private long lastReportTime;
	private boolean isActive = false;
}
