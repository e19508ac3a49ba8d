/*
 * Runs a question-answering session over the shared TestPaper held by App: it builds one
 * QuestionFragment page per question in a ViewPager, saves each answer to the server, and on exit
 * either hands the paper in midway or finishes it, with optional self-scoring, before opening
 * ReportAct. Two runnables on the base-class handler report study time and online presence every
 * minute, and a StatusPollScheduler syncs the question on screen. A TimeCounter thread ticks idle
 * time that touches reset, broadcasting a pause after about 300 seconds. onCreate must call
 * readIntent before initViewPager, because the pager sizes itself from testPaper; onDestroy, the
 * exit paths and the report hand-off cancel the repeating work.
 */
package cn.talnono.question;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import adapter.QuestionPagerAdapter;
import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Question;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import util.DensityUtil;
import util.HttpUtil;
import util.LogUtil;
import util.PaymentHelper;
import util.StatusPollScheduler;

/**
 * 做题activity
 *
 */
public class QuestionAct extends BaseActivity {

    protected ImageView fullImage;
    /**
     * Taken from App's shared paper in readIntent. Its question list sets the page count, and its
     * learn type selects the hand-in and reporting rules.
     */
    public TestPaper testPaper;
    private Course course;
    private Unit unit;
    private String learnType;
    private String fromLearnType;
    /**
     * Written only through setFlag.
     */
    private boolean flag;
    /**
     * Seconds since the last touch. Each TimeCounter tick adds 0.23, ACTION_DOWN and ACTION_UP
     * reset it to 0, and passing 300 pauses counting.
     */
    public double idleSeconds = 0;
    /**
     * Volatile because the TimeCounter loop reads it on its own thread; setting it false ends that
     * loop at its next check.
     */
    public volatile boolean counting = true;
    private Thread counter; // 唯一的计数线程，新开前先停掉旧的
    /**
     * currentIndex is set from a successful save and from message 0. totalWasteTime adds every
     * save's useTime, including saves whose request later fails, and is sent as totalwastetime.
     */
    public int currentIndex = 0, totalWasteTime;
    /**
     * Pages whose question was removed from the incorrect list. It is read by isIncorrectMode and
     * compared to the question count to finish.
     */
    public List<Integer> removedIndexes = new ArrayList<Integer>();
    public boolean paused = false;
    public String pendingText = "";
    public boolean countable = true;
    /**
     * Sets paused and countable as opposites from the "countable" extra. A missing extra counts as
     * true, which leaves countable true and paused false.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            paused = !intent.getBooleanExtra("countable", true);
            countable = intent.getBooleanExtra("countable", true);
        }
    };
    private BroadcastReceiver resumeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            restartCounting();

        }
    };
    /**
     * startTime marks the start of the current study-time window; remainderRunnable and
     * saveStudyTime measure from it and then move it to lastTime.
     */
    private long startTime = 0, lastTime = 0;
    /**
     * Minute reports that failed on the network. Each one adds 60 seconds to the next report, and
     * only an errcode 0 reply clears the count.
     */
    private int failedSyncCount = 0;
    /**
     * Reports study time once a minute. Example: 75 s since startTime is capped to 60, and with
     * failedSyncCount 2 the request sends 60 + 2*60 = 180. Nothing is sent when offline, when not
     * countable or for learn type "15", but the window still advances, so that minute is not
     * carried over.
     */
    private Runnable remainderRunnable = new Runnable() {
        @Override
        public void run() {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getUserInfo(context).getSessionid());
            params.put("courseid", String.valueOf(course.getCourseId()));
            // Integer division of milliseconds gives whole seconds, so 59 999 ms reports 59.
            String times = "" + (System.currentTimeMillis() - startTime) / 1000;
            lastTime = System.currentTimeMillis();
            int ts = Integer.parseInt(times);
            if (ts > 60) {
                times = "60";
                ts = Integer.parseInt(times);
            }
            // 网络异常导致未发送次数，补充到本次
            ts += failedSyncCount * 60;
            params.put("times", String.valueOf(ts));
            params.put("type", learnType);
            params.put("uid", App.getUserInfo(context).getUid());
            if (isNetworkAvailable() && countable && !learnType.equals("15")) {
                HttpUtil.request("http://api.school.example/App/setremainder.ashx", params,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                handleResponse(s);
                            }

                            public void handleResponse(String response) {
                                try {
                                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                                    int errCode = json.optInt("errcode");
                                    // Any other errcode leaves the failed count as it is, so the
                                    // backlog is sent again next minute.
                                    if (errCode == 0) {
                                        failedSyncCount = 0;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Message 1000 carries a text for the base class handler to
                                    // show.
                                    handler.obtainMessage(1000, getString(R.string.unknown_json)).sendToTarget();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                // 同步发送状态至服务器，若失败将次数累加
                                failedSyncCount++;
                            }
                        });
            }
            // The window restarts whether or not a request went out.
            startTime = lastTime;
            // Reposting itself keeps this running every minute until removeCallbacks is called.
            handler.postDelayed(this, 60 * 1000);
        }
    };
    /**
     * Heartbeat sent every minute. Errcode 40057 shows a forced-exit dialog whose button stops
     * both repeating runnables and finishes the activity.
     */
    private Runnable onlineRunnable = new Runnable() {
        @Override
        public void run() {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getUserInfo(context).getSessionid());
            params.put("courseid", String.valueOf(course.getCourseId()));
            params.put("type", learnType);
            params.put("uid", App.getUserInfo(context).getUid());
            if (isNetworkAvailable()) {
                HttpUtil.request("http://api.school.example/App/setonline.ashx", params,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                handleResponse(s);
                            }

                            public void handleResponse(String response) {
                                try {
                                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                                    int errCode = json.optInt("errcode");
                                    if (errCode == 40057) {
                                        showAlertDialog("您的账号在其他地方登录学习，您将被迫退出", new AlertDialog.DialogButtonListener() {

                                            @Override
                                            public void onClick(int which, View ignored) {
                                                handler.removeCallbacks(remainderRunnable);
                                                handler.removeCallbacks(onlineRunnable);
                                                finish();
                                            }
                                        });
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.obtainMessage(1000, getString(R.string.unknown_json)).sendToTarget();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                            }
                        });
            }
            // Reposts even when offline, so the heartbeat resumes once the network returns.
            handler.postDelayed(this, 60 * 1000);
        }
    };
    /**
     * Created when request code 32767 returns OK; cancelled and cleared in onDestroy.
     */
    private PaymentHelper paperTask;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;
    private TitleFragment titleFragment;
    private GestureDetector gestureDetector;
    /**
     * Horizontal fling threshold: 70 dp converted to pixels for this screen.
     */
    private int flingDistance;
    /**
     * Set by showQuestion for the page on screen. syncTask does nothing until questionId is
     * non-empty.
     */
    private String questionId, knowpointId;
    /**
     * 更新同步策略调度器
     */
    private StatusPollScheduler scheduler;
    /**
     * Run by the scheduler. It uses fromLearnType instead of learnType when that is non-empty and
     * different. A unit id of null or 0 is sent as "-1", and with no unit the unitid key is left
     * out.
     */
    private TimerTask syncTask = new TimerTask() {

        @Override
        public void run() {
            if (testPaper != null && !TextUtils.isEmpty(questionId)) {
                String type = learnType;
                if (!TextUtils.isEmpty(fromLearnType) && !TextUtils.equals(learnType, fromLearnType)) {
                    type = fromLearnType;
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("paperid", testPaper.getPaperId());
                params.put("questionid", questionId);
                params.put("knowpointid", knowpointId);
                if (unit != null) {
                    if (unit.getUnitid() == null || unit.getUnitid() == 0) {
                        params.put("unitid", "-1");
                    } else {
                        params.put("unitid", String.valueOf(unit.getUnitid()));
                    }
                }
                scheduler.sync(params, type);
            }
        }
    };

    /**
     * Ignores calls for a page that is not current, so fragments loaded off screen cannot
     * overwrite the tracked question. The title fragment is looked up first. If it is missing, a
     * new one is added already holding this question; because commit runs asynchronously,
     * titleFragment stays null and the next call looks it up again.
     */
    public void showQuestion(Question question, int position) {
        if (viewPager.getCurrentItem() == position) {
            questionId = question.getqId();
            if (question.getKnowcontent() != null) {
                knowpointId = question.getKnowcontent();
            } else {
                knowpointId = "";
            }
            if (titleFragment == null) {
                titleFragment = (TitleFragment) fragmentManager.findFragmentById(R.id.fragment_title);
                if (titleFragment == null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.fragment_title,
                            TitleFragment.newInstance(unit, course, question, learnType, fromLearnType));
                    fragmentTransaction.commit();
                }
            }
            if (titleFragment != null) {
                titleFragment.setQuestion(question);
            }
        }
    }

    /**
     * Both minute runnables first fire 60 s after creation. The guide dialog shows once, after
     * which the "showGuide" preference is cleared.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getUserInfo(this);
        fragmentManager = this.getSupportFragmentManager();
        scheduler = new StatusPollScheduler(context);
        QuestionFragment.resumeEnabled = true;
        App.getInstance().isLearning = true;
        readIntent(getIntent());
        initViewPager();
        registerReceiver(pauseReceiver, new IntentFilter("cn.talnono.question.COUNT_CHANGED"));
        registerReceiver(resumeReceiver, new IntentFilter("cn.talnono.question.COUNT_RESUME"));
        startTime = System.currentTimeMillis();
        handler.postDelayed(remainderRunnable, 60 * 1000);
        handler.postDelayed(onlineRunnable, 60 * 1000);
        flingDistance = DensityUtil.dip2px(this, 70);
        gestureDetector = new GestureDetector(this, flingListener);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean("showGuide", true)) {
            new GuideDialog(this).show();
            sp.edit().putBoolean("showGuide", false).apply();
        }
        // 开始同步学习状态
        scheduler.start(syncTask);
    }

    /**
     * Stops every repeating task started in onCreate and cancels any payment request, so none
     * outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().isLearning = false;
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(resumeReceiver);
        if (paperTask != null) {
            paperTask.cancel();
            paperTask = null;
        }
        if (remainderRunnable != null) {
            handler.removeCallbacks(remainderRunnable);
        }
        if (onlineRunnable != null) {
            handler.removeCallbacks(onlineRunnable);
        }
        // 强制结束同步学习状态
        if (scheduler != null) {
            scheduler.stop();
        }
    }

    /**
     * Learn types "5", "17" and "30" replace the current unit with a new Unit whose id is -1, -3
     * or -5. Any exception, for example from setLearnType on a null paper, is printed and
     * swallowed, so fields assigned before it keep their values.
     */
    private void readIntent(Intent intent) {
        testPaper = App.getInstance().testPaper;
        try {
            course = App.getInstance().currentCourse;
            fromLearnType = intent.getStringExtra("fromLearnType");
            learnType = intent.getStringExtra("learnType");
            unit = App.getInstance().currentUnit;
            if (TextUtils.equals(learnType, "5")) {
                unit = new Unit();
                unit.setUnitid(-1);
            }

            if (TextUtils.equals(learnType, "17")) {
                unit = new Unit();
                unit.setUnitid(-3);
            }

            if (TextUtils.equals(learnType, "30")) {
                unit = new Unit();
                unit.setUnitid(-5);
            }
            testPaper.setLearnType(learnType);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates one fragment per question, each given the activity intent and an "index" argument
     * that ties it to its position in the question list.
     */
    private void initViewPager() {
        setContentView(R.layout.activity_question);
        fullImage = (ImageView) findViewById(R.id.full_img);
        viewPager = (ViewPager) findViewById(R.id.view_pager_question);
        int size = testPaper.getQuestionList().size();
        fragments = new ArrayList<Fragment>();
        for (int i = 0; i < size; i++) {
            Fragment f = QuestionFragment.newInstance(getIntent());
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            f.setArguments(bundle);
            fragments.add(f);
        }
        QuestionPagerAdapter questionPagerAdapter = new QuestionPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(questionPagerAdapter);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                NBSEventTraceEngine.onPageSelectedEnter(position, this);
                System.gc();
                // The adapter returns the fragment object from the list; a fragment whose question
                // is not loaded yet is skipped.
                QuestionFragment fragment = (QuestionFragment) ((QuestionPagerAdapter) viewPager.getAdapter()).getItem(position);
                if (fragment != null && fragment.getQuestion() != null) {
                    showQuestion(fragment.getQuestion(), position);
                }
                LogUtil.log(tag, "onPageSelected, pos=" + position);
                NBSEventTraceEngine.onPageSelectedExit();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                System.gc();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                System.gc();
            }
        };
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Restores the last answered position. Selecting index 0 does not change the page, so no
        // page-selected callback arrives, and the first question is shown directly.
        int position = testPaper.getLastqid();
        viewPager.setCurrentItem(position);
        if (position == 0) {
            showQuestion(testPaper.getQuestionList().get(position), position);
        }
    }

    /**
     * 查看解析
     */
    public void showExplain() {
        final QuestionFragment currentFragment = (QuestionFragment) fragments
                .get(viewPager.getCurrentItem());
        ExplainFragment explainFragment = (ExplainFragment) currentFragment.getChildFragmentManager().findFragmentById(R.id.lyt_explain);
        if (explainFragment == null) {
            LogUtil.log(tag, "explainFragment is null");
        } else {
            if (explainFragment.isVisible()) {
                currentFragment.hideExplain();
            } else {
                currentFragment.showExplain();
            }
        }
    }

    /**
     * 返回当前题目索引
     */
    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    /**
     * 是否是错题模式
     */
    public boolean isIncorrectMode() {
        return TextUtils.equals(testPaper.getLearnType(), "7") && !removedIndexes.contains(getCurrentIndex());
    }

    /**
     * Message 0 is posted after a successful save: arg1 is the saved index, arg2 is 1 to move on,
     * and obj is the done flag. Message 3 opens the report with request code 6. Only non-special
     * learn types stop the minute runnables here.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                currentIndex = msg.arg1;
                boolean done = msg.obj == null ? false : (Boolean) msg.obj;
                gotoQuestion(1 == msg.arg2, currentIndex, done, false);
                break;
            case 3:
                // 跳转到报告界面
                Intent intent = new Intent();
                intent.setClass(context, ReportAct.class);
                intent.putExtra("learnType", learnType);
                intent.putExtra("fromLearnType", fromLearnType);
                App.getInstance().needExitDialog = true;
                startActivityForResult(intent, 6);
                if (!isSpecialLearnType()) {
                    handler.removeCallbacks(remainderRunnable);
                    handler.removeCallbacks(onlineRunnable);
                }
                break;
        }
    }

    /**
     * 跳至指定题目
     */
    public void gotoQuestion(boolean gotoNext, int index, boolean showEndText, boolean finish) {
        if (gotoNext) {
            index++;
        }
        // 未显示提示信息
        if (!showEndText) {
            if (index < testPaper.getQuestionList().size()) {
                viewPager.setCurrentItem(index);
            } else if (index >= testPaper.getQuestionList().size() && finish) {
                handler.obtainMessage(1).sendToTarget();
            } else {
                handler.obtainMessage(1000, "已经是最后一题").sendToTarget();
            }
        }
    }

    /**
     * 跳至下一题
     */
    public void nextQuestion() {
        // ViewPager clamps an index past the last page, so on the last page this stays put.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * 保存答案
     */
    public void saveAnswerAt(final String sUserAnswer, final int index, final int useTime, final boolean gotoNext, final boolean done) {

        Question question = testPaper.getQuestionList().get(index);
        question.setUseranswer(sUserAnswer);// 设置答案
        testPaper.getQuestionList().set(index, question);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUserInfo(this.context).getSessionid());
        params.put("uid", App.getUserInfo(this.context).getUid());
        params.put("paperid", testPaper.getPaperId());
        params.put("qid", testPaper.getQuestionList().get(index).getqId());
        params.put("courseid", "" + course.getCourseId());
        params.put("wastetime", "" + useTime);
        totalWasteTime += useTime;
        params.put("useranswer", sUserAnswer);
        params.put("isright", question.isRight());
        params.put("score", question.getScore(testPaper.getFenzhi()));
        params.put("rightnum", testPaper.getRightNum());
        params.put("wrongnum", testPaper.getWrongNum());
        params.put("accuracy", testPaper.getAccuracy());
        params.put("totalwastetime", "" + totalWasteTime);
        params.put("kaoqi", testPaper.getKaoqi());
        params.put("type", learnType);
        params.put("suff", testPaper.getSuff());
        // A missing unit is replaced by a Unit with id -1 and kept, so later calls send the same
        // "-1".
        String unitId;
        if (unit != null) {
            if (unit.getUnitid() != null) {
                unitId = String.valueOf(unit.getUnitid());
            } else {
                unitId = "-1";
            }
        } else {
            unit = new Unit();
            unit.setUnitid(-1);
            unitId = "-1";
        }
        params.put("unitid", unitId);
        params.put("lastqid", String.valueOf(index));
        String letter = buildLetters(sUserAnswer, question);
        params.put("letter", letter);
        HttpUtil.request("http://api.school.example/App/saveanswerinfo.ashx", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        handleResponse(s);
                    }

                    public void handleResponse(String response) {
                        try {
                            JSONObject json = NBSJSONObjectInstrumentation.init(response);
                            int errcode = json.optInt("errcode");
                            if (errcode == 0) {
                                currentIndex = index;
                                final Message msg = handler.obtainMessage(0, currentIndex,
                                        gotoNext ? 1 : -1);
                                msg.obj = done;
                                msg.sendToTarget();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        handler.obtainMessage(1000, getString(R.string.network_error)).sendToTarget();
                    }
                });
    }

    /**
     * 保存答案
     */

    public void saveAnswerByQid(final String sUserAnswer, final String qid, final int index, final int useTime, final boolean gotoNext, final boolean done) {
        Question question = testPaper.getQuestionList().get(index);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUserInfo(this.context).getSessionid());
        params.put("uid", App.getUserInfo(this.context).getUid());
        params.put("paperid", testPaper.getPaperId());
        params.put("qid", qid);
        params.put("courseid", "" + course.getCourseId());
        params.put("wastetime", "" + useTime);
        totalWasteTime += useTime;
        params.put("useranswer", sUserAnswer);
        params.put("isright", question.isRight());
        params.put("score", question.getScore(testPaper.getFenzhi()));
        params.put("rightnum", testPaper.getRightNum());
        params.put("wrongnum", testPaper.getWrongNum());
        params.put("accuracy", testPaper.getAccuracy());
        params.put("totalwastetime", "" + totalWasteTime);
        params.put("kaoqi", testPaper.getKaoqi());
        params.put("type", learnType);
        params.put("suff", testPaper.getSuff());
        String unitId;
        if (unit != null) {
            if (unit.getUnitid() != null) {
                unitId = String.valueOf(unit.getUnitid());
            } else {
                unitId = "-1";
            }
        } else {
            unit = new Unit();
            unit.setUnitid(-1);
            unitId = "-1";
        }
        params.put("unitid", unitId);
        params.put("lastqid", String.valueOf(index));
        String letter = buildLetters(sUserAnswer, question);
        params.put("letter", letter);
        HttpUtil.request("http://api.school.example/App/saveanswerinfo.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                handleResponse(s);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                    int errcode = json.optInt("errcode");
                    if (errcode == 0) {
                        currentIndex = index;
                        final Message msg = handler.obtainMessage(0, currentIndex, gotoNext ? 1 : -1);
                        msg.obj = done;
                        msg.sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                handler.obtainMessage(1000, getString(R.string.network_error)).sendToTarget();
            }
        });
    }

    /**
     * 保存答案
     */
    public void saveAnswerSimple(final String sUserAnswer, final int index, final int useTime,
                                 final boolean gotoNext) {
        saveAnswerAt(sUserAnswer, index, useTime, gotoNext, false);
    }

    /**
     * Acts only on the first and last page, once the horizontal travel passes flingDistance. On
     * the first page, a rightward fling faster than 300 shows a toast unless a NoticeFragment
     * overlay is up. On the last page, a leftward fling faster than 300 first lets an inner option
     * pager that is not on its last page take it; otherwise it adds a UnitUtil overlay on the
     * content view, with back-stack support, unless one is already shown.
     */
    private GestureDetector.SimpleOnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(e1.getX() - e2.getX()) > flingDistance) {
                int index = viewPager.getCurrentItem();
                if (index > 0 && index < testPaper.getQuestionList().size() - 1) {
                    return true;
                }
                if (index == 0) {
                    Fragment f = fragmentManager.findFragmentById(android.R.id.content);
                    if (velocityX > 300 && (f == null || !(f instanceof NoticeFragment))) {
                        showToast("已经是第一题");
                    }
                } else if (index == testPaper.getQuestionList().size() - 1) {
                    if (velocityX < -300) {
                        // find fragment within viewpager
                        if (fragments != null && fragments.size() > index) {
                            Fragment questionFragment = fragments.get(index);
                            Fragment optionFragment = questionFragment.getChildFragmentManager().findFragmentById(R.id.lyt_title_option);
                            if (optionFragment instanceof OptionPagerFragment
                                    && ((OptionPagerFragment) optionFragment).getViewPager().getCurrentItem() + 1 != ((OptionPagerFragment) optionFragment).getViewPager().getAdapter()
                                    .getCount()) {
                                return true;
                            }
                        }

                        Fragment f = fragmentManager.findFragmentById(android.R.id.content);
                        if (f == null || !(f instanceof UnitUtil)) {
                            Bundle data = new Bundle();
                            data.putString("time", TitleFragment.elapsedTimeText);
                            data.putSerializable("testPaper", testPaper);
                            data.putSerializable("course", course);
                            data.putSerializable("unit", unit);
                            data.putString("learnType", learnType);
                            data.putString("fromLearnType", fromLearnType);
                            fragmentManager.beginTransaction()
                                    .add(android.R.id.content, UnitUtil.newInstance(data))
                                    .addToBackStack(null).commit();
                        }
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    /**
     * A result from the report (request code 6) is passed up and finishes this activity whatever
     * its code. Otherwise only RESULT_OK acts: code 5, from self-scoring, submits the paper, and
     * code 32767 starts a PaymentHelper request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 6) {
            setResult(resultCode, intent);
            finish();
        } else if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 5:
                    submitPaper();
                    break;
                case 32767:
                    paperTask = new PaymentHelper(this);
                    paperTask.request(null, null);
                    break;
            }
        }
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * An overlay on the content view is popped first. Without one, the first back press after
     * needExitDialog is cleared leaves directly and sets the flag again; otherwise a dialog offers
     * finishing the paper or handing it in midway.
     */
    @Override
    public void onBackPressed() {
        Fragment f = fragmentManager.findFragmentById(android.R.id.content);
        if (f != null) {
            super.onBackPressed();
            LogUtil.log(tag, "SelectFragment is show and close it");
        } else {
            LogUtil.log(tag, "SelectFragment is not show");
            if (!App.getInstance().needExitDialog) {
                App.getInstance().needExitDialog = true;
                super.onBackPressed();
                handler.removeCallbacks(remainderRunnable);
                handler.removeCallbacks(onlineRunnable);
            } else {
                showAlertDialog(getString(R.string.app_alert),
                        "您即将退出本次学习？",
                        "已经完成",
                        new AlertDialog.DialogButtonListener() {

                            @Override
                            public void onClick(int which, View ignored) {
                                finishPaper();
                            }
                        }, "中途退出",
                        new AlertDialog.DialogButtonListener() {

                            @Override
                            public void onClick(int which, View ignored) {
                                saveStudyTime();
                                handInMidway();
                                counting = false;
                                idleSeconds = 0;
                            }
                        }, true);
            }
        }
    }

    /** 已经完成：保存学习时间并交卷（主观题先自评） */
    public void finishPaper() {
        saveStudyTime();
        handInFinished();
        counting = false;
        idleSeconds = 0;
    }

    /**
     * Hands in with state "2". Learn types "5" and "6" send getRightRecord as accuracy, others
     * getAccuracy. It finishes at once without waiting for the reply.
     */
    private void handInMidway() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUserInfo(this).getSessionid());
        params.put("uid", App.getUserInfo(this).getUid());
        params.put("state", "2");
        TestPaper paper = App.getInstance().testPaper;
        if (TextUtils.equals("5", paper.getLearnType())
                || TextUtils.equals("6", paper.getLearnType())) {
            params.put("accuracy", String.valueOf(paper.getRightRecord()));
        } else {
            params.put("accuracy", paper.getAccuracy());
        }
        params.put("paperid", paper.getPaperId());
        sendRequest("http://api.school.example/App/handinpaper.ashx", params);

        handler.removeCallbacks(remainderRunnable);
        handler.removeCallbacks(onlineRunnable);
        finish();
    }

    /**
     * Sends state "1" here only for special learn types. Other types are handed in by submitPaper,
     * which submitWithScores reaches directly or after self-scoring.
     */
    private void handInFinished() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUserInfo(this).getSessionid());
        params.put("uid", App.getUserInfo(this).getUid());
        params.put("state", "1");
        TestPaper paper = App.getInstance().testPaper;
        if (TextUtils.equals("5", paper.getLearnType())
                || TextUtils.equals("6", paper.getLearnType())) {
            params.put("accuracy", String.valueOf(paper.getRightRecord()));
        } else {
            params.put("accuracy", paper.getAccuracy());
        }
        params.put("paperid", paper.getPaperId());
        // 普通试卷由 submitPaper 交卷，这里只交它不交的
        if (isSpecialLearnType()) sendRequest("http://api.school.example/App/handinpaper.ashx", params);
        handler.removeCallbacks(remainderRunnable);
        handler.removeCallbacks(onlineRunnable);

        submitWithScores();
    }

    /**
     * loadInitData only starts a request, so the wastetime it sets may arrive after this method
     * continues. Questions with engine mode 4 and an isRight other than "0" are passed through App
     * to ScoreSubjectAct; its RESULT_OK on request code 5 calls submitPaper.
     */
    private void submitWithScores() {
        // load question init data
        loadInitData();

        List<Question> questions = testPaper.getQuestionList();
        List<Question> scoreQuestions = new ArrayList<>();
        for (Question question : questions) {
            int engineMode = question.getEnginemode();
            if (!"0".equals(question.isRight()) && engineMode == 4) {
                scoreQuestions.add(question);
            }
        }
        if (scoreQuestions.size() == 0) {
            // directly submit
            submitPaper();
        } else {
            App.getInstance().scoreQuestions = scoreQuestions;
            Intent intent = new Intent(context, ScoreSubjectAct.class);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * 交卷
     */
    public void submitPaper() {
        if (isSpecialLearnType()) {
            handler.sendEmptyMessage(3);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getUserInfo(this.context).getSessionid());
            params.put("uid", App.getUserInfo(this.context).getUid());
            params.put("state", "1");
            if (TextUtils.equals("5", testPaper.getLearnType())
                    || TextUtils.equals("6", testPaper.getLearnType())) {
                params.put("accuracy", String.valueOf(testPaper.getRightRecord()));
            } else {
                params.put("accuracy", testPaper.getAccuracy());
            }
            params.put("paperid", testPaper.getPaperId());
            sendRequest("http://api.school.example/App/handinpaper.ashx", params, 4);
        }
    }

    /**
     * Maps the positions of the chosen option ids to letters A–F in option order, comma-separated.
     * Example: options [11,12,13,14] and answer "13,11" give "A,C". Positions past the sixth add
     * nothing, and a null option array gives "".
     */
    private String buildLetters(String sUserAnswer, Question question) {
        String str = "";
        // 组织letters 字段
        String oids[] = question.getOptionIDs();

        String answerIds[] = sUserAnswer.split(",");
        if (oids != null && answerIds != null) {
            for (int i = 0; i < oids.length; i++) {
                for (int j = 0; j < answerIds.length; j++) {
                    if (oids[i].equals(answerIds[j])) {
                        if (i == 0) {
                            str = str + "A";
                        }
                        if (i == 1) {
                            if ("".equals(str)) {
                                str = str + "B";
                            } else {
                                str = str + ",B";
                            }
                        }
                        if (i == 2) {
                            if ("".equals(str)) {
                                str = str + "C";
                            } else {
                                str = str + ",C";
                            }
                        }
                        if (i == 3) {
                            if ("".equals(str)) {
                                str = str + "D";
                            } else {
                                str = str + ",D";
                            }
                        }
                        if (i == 4) {
                            if ("".equals(str)) {
                                str = str + "E";
                            } else {
                                str = str + ",E";
                            }
                        }
                        if (i == 5) {
                            if ("".equals(str)) {
                                str = str + "F";
                            } else {
                                str = str + ",F";
                            }
                        }
                    }
                }
            }
        }

        return str;
    }

    /**
     * Stores the server's wastetime in the paper, 0 when the key is absent. Errcode 40051 triggers
     * relogin with the current session id.
     */
    private void loadInitData() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUserInfo(this.context).getSessionid());
        params.put("uid", App.getUserInfo(this.context).getUid());
        params.put("paperid", testPaper.getPaperId());
        params.put("courseid", String.valueOf(course.getCourseId()));
        params.put("type", testPaper.getLearnType());
        params.put("unitid", UnitUtil.getUnitId(testPaper.getLearnType(), unit));
        params.put("videosource", "aly");
        HttpUtil.request("http://api.school.example/App/loadinitbylid_v2.ashx", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        handleResponse(s);
                    }

                    public void handleResponse(String response) {
                        try {
                            JSONObject obj = NBSJSONObjectInstrumentation.init(response);
                            if (40051 == obj.optInt("errcode")) {
                                relogin(App.getUserInfo(QuestionAct.this.context).getSessionid());
                            }
                            testPaper.setWastetime(obj.optInt("wastetime"));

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

    }

    /**
     * Removes the current question from the incorrect list; the reply is handled as request id 2.
     */
    public void removeIncorrect() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUserInfo(this.context).getSessionid());
        params.put("uid", App.getUserInfo(this.context).getUid());
        params.put("kaoqi", testPaper.getKaoqi());
        params.put("qid", testPaper.getQuestionList().get(getCurrentIndex()).getqId());
        params.put("suff", testPaper.getSuff());
        sendRequest("http://api.school.example/App/removeincorrect.ashx", params, 2);
    }

    /**
     * For request 2, the page is recorded as removed, the pager advances, and the activity
     * finishes once the removed count reaches the question count.
     */
    @Override
    protected void onRequestSuccess(JSONObject obj, int requestId) {
        super.onRequestSuccess(obj, requestId);
        if (requestId == 2) {
            removedIndexes.add(getCurrentIndex());
            nextQuestion();
            showToast("已经将本题从错题库中移除");
            if (testPaper.getQuestionList().size() <= removedIndexes.size()) {
                finish();
            }
        } else if (requestId == 4) {
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * True for learn types "2", "12", "7", "13", "15" and "16". These types are handed in by
     * handInFinished, go straight to the report from submitPaper, and keep the minute runnables
     * running when the report opens.
     */
    public boolean isSpecialLearnType() {
        return (TextUtils.equals("2", testPaper.getLearnType())
                || TextUtils.equals("12", testPaper.getLearnType())
                || TextUtils.equals("7", testPaper.getLearnType())
                || TextUtils.equals("13", testPaper.getLearnType())
                || TextUtils.equals("15", testPaper.getLearnType())
                || TextUtils.equals("16", testPaper.getLearnType()));
    }

    /**
     * Every event goes to the fling detector before normal dispatch, and the detector's result is
     * ignored.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                idleSeconds = 0;
                break;
            case MotionEvent.ACTION_UP:
                idleSeconds = 0;
                break;
        }
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * One-off version of remainderRunnable: the same 60-second cap and gating, but without the
     * failed-minute backlog and without reposting; the window still restarts.
     */
    public void saveStudyTime() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUserInfo(this.context).getSessionid());
        params.put("courseid", String.valueOf(course.getCourseId()));
        String times = "" + (System.currentTimeMillis() - startTime) / 1000;
        lastTime = System.currentTimeMillis();
        int ts = Integer.parseInt(times);
        if (ts > 60) {
            times = "60";
            ts = Integer.parseInt(times);
        }
        params.put("times", String.valueOf(ts));
        params.put("type", learnType);
        params.put("uid", App.getUserInfo(this.context).getUid());
        if (isNetworkAvailable() && countable && !learnType.equals("15")) {
            HttpUtil.request("http://api.school.example/App/setremainder.ashx", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    handleResponse(s);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = NBSJSONObjectInstrumentation.init(response);
                        json.optInt("errcode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.obtainMessage(1000, getString(R.string.unknown_json)).sendToTarget();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
        }
        startTime = lastTime;
    }

    /**
     * Interrupting the old thread makes its sleep throw InterruptedException, which breaks its
     * loop. The new TimeCounter is built here, so its Handler binds to the calling thread's
     * looper.
     */
    public void restartCounting() {
        counting = true;
        idleSeconds = 0;
        if (counter != null) counter.interrupt();
        counter = new Thread(new TimeCounter());
        counter.start();
    }

    @Override
    public void onResume() {
        restartCounting();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Clearing counting ends the loop after its current sleep; onResume starts a fresh
        // counter.
        counting = false;
        super.onPause();
    }

    /**
     * 自动挂起 计数器
     *
     */
    class TimeCounter implements Runnable {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        idleSeconds += 0.23; // 只在主线程累加
                        if (idleSeconds > 300) {
                            counting = false;
                            idleSeconds = 0;
                            sendBroadcast(new Intent("cn.talnono.question.COUNT_PASUE"));
                        }
                }
            }
        };

        @Override
        public void run() {
            // Exits when counting turns false, checked after each tick, or when interrupted.
            while (counting) {
                try {
                    Thread.sleep(230);
                    handler.sendEmptyMessage(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}
