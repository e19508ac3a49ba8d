/*
 * A tab screen that sends the user to study tools for the selected course, and blocks each of them
 * with a toast when no course is held in the host activity's course holder. Most buttons start a
 * unit-selection, report or history screen directly. The "30" learn type first asks the server
 * whether the user may use the feature, then loads a paper itself instead of picking a unit. The
 * loaded paper and a synthetic unit with id -5 go to the App singleton before the question screen
 * opens, so that screen gets only the learn type through its Intent.
 */
package cn.talnono.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;
import cn.talnono.pc.EightExamVip;
import cn.talnono.question.BaseQuestionFragment;
import cn.talnono.question.PerformanceReportAct;
import cn.talnono.question.QuestionAct;
import cn.talnono.question.SelectUnitAct;
import cn.talnono.view.ChoiceListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindFragment extends BaseQuestionFragment implements View.OnClickListener{

    /**
     * Set only by the old-format branch of onPaperLoaded; the new-format branch writes the paper
     * to the App singleton alone.
     */
    private TestPaper testPaper;
    /**
     * Cast from the host in onCreate, so the fragment must be attached to a MainAct or that cast
     * throws ClassCastException.
     */
    private MainAct mainAct;
    private TextView titleView;
    /**
     * Static, so one setting applies to every instance; when true, an empty paper is dropped
     * silently instead of showing the no-questions toast.
     */
    public static boolean suppressEmptyToast = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done here because onCreateView and every click handler read mainAct.courseHolder, and
        // onCreate always runs before onCreateView.
        mainAct = (MainAct) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the layout's root element are ignored.
        View view = inflater.inflate(R.layout.act_find, null);
        view.findViewById(R.id.lyt_error).setOnClickListener(this);
        view.findViewById(R.id.lyt_collect).setOnClickListener(this);
        view.findViewById(R.id.lyt_note).setOnClickListener(this);
        view.findViewById(R.id.lyt_student_analysis).setOnClickListener(this);
        view.findViewById(R.id.lyt_study_record).setOnClickListener(this);
        view.findViewById(R.id.lyt_mock_test).setOnClickListener(this);
        view.findViewById(R.id.lyt_youwrong).setOnClickListener(this);
        titleView = (TextView) view.findViewById(R.id.act_find_fragmenttitle);
        // The title is chosen once per view creation, so a course picked later shows only after
        // the view is rebuilt.
        if (mainAct.courseHolder.course == null) {
            titleView.setText("发现");
        } else {
            titleView.setText((mainAct.courseHolder.course).getCourseName());
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every path out of this method, including each early return, calls onClickEventExit so
        // enter and exit stay paired; a click on an unlisted id falls through to the final exit.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.lyt_error:
                if ((mainAct.courseHolder.course != null)) {
                    // The learn type is passed as a string extra; the unit screen receives the
                    // title and this code and nothing about the course.
                    startActivity(new Intent(context, SelectUnitAct.class).putExtra("title", "错题").putExtra("LearnType", "7"));
                } else {
                    showToast("您还未选择课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                break;
            case R.id.lyt_collect:
                if ((mainAct.courseHolder.course != null)) {
                    startActivity(new Intent(context, SelectUnitAct.class).putExtra("title", "收藏").putExtra("LearnType", "12"));
                } else {
                    showToast("您还未选择课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                break;
            case R.id.lyt_note:
                if ((mainAct.courseHolder.course != null)) {
                    startActivity(new Intent(context, SelectUnitAct.class).putExtra("title", "笔记").putExtra("LearnType", "13"));
                } else {
                    showToast("您还未选择课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                break;
            case R.id.lyt_student_analysis:
                if ((mainAct.courseHolder.course != null)) {
                    // Both values go through String.valueOf, so the report screen receives text
                    // even for a numeric id and the text "null" for a null name.
                    startActivity(new Intent(context, PerformanceReportAct.class)
                            .putExtra("courseName", String.valueOf(mainAct.courseHolder.course.getCourseName()))
                            .putExtra("courseid", String.valueOf(mainAct.courseHolder.course.getCourseId())));
                } else {
                    showToast("您还未选择课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                break;
            case R.id.lyt_study_record:
                if ((mainAct.courseHolder.course != null)) {
                    startActivity(new Intent(context, StudyHistoryAct.class));
                } else {
                    showToast("您还未选择课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                break;
            case R.id.lyt_mock_test:
                if ((mainAct.courseHolder.course != null)) {
                    // Takes the unit-selection branch of openUnitList, since only "30" skips unit
                    // choice.
                    openUnitList("模拟测试", "5");
                } else {
                    showToast("您还未选择课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                break;
            case R.id.lyt_youwrong:
                if ((mainAct.courseHolder.course != null)) {
                    // Goes through the membership check first; only its success paths reach
                    // openUnitList.
                    checkMemberThenOpen("猜你会错", "30");
                } else {
                    showToast("您还未选择课程");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Shared by the mock-test click and by every allowing outcome of checkMemberThenOpen, so it is
     * the single place that decides between a direct paper load and the unit list.
     */
    private void openUnitList(String title, String learnType) {
        if(TextUtils.equals(learnType,"30")) { // 猜你会错-不选章节
            loadPaper(learnType, title);
        }else{
            Intent intent = new Intent(context, SelectUnitAct.class);
            intent.putExtra("title", title);
            intent.putExtra("LearnType", learnType);
            startActivity(intent);
        }
    }

    /**
     * Runs only after onClick has confirmed a course exists, since it reads the course id without
     * a null check; the loading indicator shown here is hidden on every callback path.
     */
    private void checkMemberThenOpen(final String title, final String learnType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", App.getUser(context).getUid());
        params.put("market", App.market);
        params.put("courseid", mainAct.courseHolder.course.getCourseId()+"");
        showLoading(false);
        HttpUtil.post("https://api3.quizserver.example:8080/member/isbuymember", params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // Hidden before parsing, so the indicator is dismissed even if the response is
                    // not valid JSON.
                    hideLoading();
                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                    int errcode = json.optInt("errcode");
                    String errmsg = json.optString("errmsg");
                    // optInt yields 0 when the key is missing, so an errcode of 1 with no
                    // remaining time shows the dialog rather than opening directly.
                    int remainingtime = json.optInt("remainingtime");
                    // errcode 0 opens at once; 1 depends on the remaining seconds; any other code
                    // only offers the purchase screen.
                    if (errcode == 0) {
                        openUnitList(title, learnType);
                    } else if (errcode == 1) {
                        // Example: 300 seconds or -1 opens directly, while 90 or 0 shows the
                        // dialog with a buy button and a free-trial button that still opens the
                        // feature.
                        if(remainingtime>120||remainingtime<0) { // 2分钟以上，0分钟以下
                            openUnitList(title, learnType);
                        }else{
                            mainAct.showChoiceDialog("提示", errmsg + "时间还剩" + remainingtime + "秒", "购买课程", new ChoiceListView.DialogClickListener() {

                                @Override
                                public void onButtonClick(int position, View view) {
                                    startActivity(new Intent(context, EightExamVip.class).putExtra("isBuy", true));
                                }
                            }, "免费试用", new ChoiceListView.DialogClickListener() {
                                @Override
                                public void onButtonClick(int position, View view) {
                                    openUnitList(title, learnType);
                                }
                            });
                        }
                    } else {
                        // The cancel button has a null listener, so it takes no action from this
                        // code.
                        mainAct.showChoiceDialog("提示", errmsg, "购买课程", new ChoiceListView.DialogClickListener() {

                            @Override
                            public void onButtonClick(int position, View view) {
                                startActivity(new Intent(context, EightExamVip.class).putExtra("isBuy", true));
                            }
                        }, "取消", null);
                    }
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                error.printStackTrace();
                // Network failures end with a toast and open nothing.
                showToast(R.string.network_error);
            }
        });
    }

    /**
     * The course id here comes from App.getInstance().currentCourse, not the course holder tested
     * in onClick, so both must point at the same course for the request to match the screen.
     */
    private void loadPaper(String learnType, String title) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", App.getUser(context).getUid());
        params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
        // Unit id -5 matches the synthetic Unit built in onPaperLoaded once questions arrive.
        params.put("unitid", "-5");
        params.put("type", learnType);
        params.put("videosource", "aly");
        // The static flag picks the endpoint here and the parsing branch in onPaperLoaded, so it
        // must not change while a request is in flight.
        if(MainAct.useNewQuestion){
            // Request code 30 is the only value the switch in onPaperLoaded acts on; any other
            // code is ignored there.
            loadData("https://api.quizsite.example/App/loadpaper/loadnewpaper.ashx", params, 30);
        }else{
            loadData("https://api.quizsite.example/App/loadpaper/loadinit_v3.2.ashx", params, 30);
        }
    }

    @Override
    protected void onPaperLoaded(JSONObject json, int reqCode) throws Exception {
        // The response can arrive after the fragment is detached; starting an activity from a
        // fragment that is not added throws IllegalStateException.
        if (!isAdded()) {
            return;
        }
        switch (reqCode) {
            case 30:
                if(MainAct.useNewQuestion){
                    // The chained assignment stores the parsed paper in the App singleton before
                    // the null and size checks, so an empty result still replaces the previous
                    // paper.
                    TestPaper newPaper = (App.getInstance()).testPaper = TestPaper.parse(json);
                    if (newPaper!= null && newPaper.getQuestionList().size() > 0) {
                        Intent intent = new Intent(context, QuestionAct.class);
                        Unit unit = new Unit();
                        unit.setUnitid(-5);
                        // The question screen gets only the learn type through its extras, so the
                        // unit and paper have to be set on App before startActivity.
                        App.getInstance().currentUnit=unit;
                        intent.putExtra("learnType", "30");
                        startActivity(intent);
                    } else {
                        if(!suppressEmptyToast) {
                            showToast("当前章节暂无试题");
                        }
                    }
                }else {
                    // Unlike the new-format branch, this one also keeps the paper in this
                    // fragment's field.
                    this.testPaper = (App.getInstance()).testPaper = TestPaper.parse(json);
                    if (testPaper.getQuestionList().size() > 0) {
                        Intent intent = new Intent(context, QuestionAct.class);
                        Unit unit = new Unit();
                        unit.setUnitid(-5);
                        App.getInstance().currentUnit=unit;
                        intent.putExtra("learnType", "30");

                        startActivity(intent);
                    } else {
                        if(!suppressEmptyToast) {
                            showToast("当前章节暂无试题");
                        }
                    }
                }
                break;
        }
    }
}
