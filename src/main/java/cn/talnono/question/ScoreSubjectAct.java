/*
 * Shows one question at a time from App's shared scoring list so a grader can enter a score for
 * each answer. onCreate takes the course, unit and list from App, then showQuestion fills the
 * views for index. Saving checks the score against the shown full score and posts it; onResponse
 * then records the score on the question and advances. The next button advances without saving.
 * Both paths raise index and call showQuestion, which ends the activity once index runs past the
 * list.
 */
package cn.talnono.question;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Question;
import cn.talnono.domain.Unit;
import cn.talnono.main.BaseActivity;
import cn.talnono.pic.HtmlTextLoader;
import util.LogUtil;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Steps through the question list held by App so each answer can be scored. Moving past the last
 * question, or opening with an empty list, finishes with RESULT_OK.
 */
public class ScoreSubjectAct extends BaseActivity implements View.OnClickListener {

    /**
     * Zero-based position in questions. It is only ever raised, by the next button and by a
     * successful save.
     */
    public int index = 0; // 题号(从0开始)

    private Question question; // 当前题目
    private Unit unit; // 单元

    private TextView unitNameText; // 标题
    private TextView curQuestionText; // 当前题号
    private TextView fullScoreText; // 该道题的分值
    private EditText scoreEdit; // 该题的最终评分
    private LinearLayout stemLayout; // 题干布局
    private LinearLayout stemTitleLayout; // 题目布局

    // 题库
    private Course course;
    private List<Question> questions;

    /**
     * Kept between onClick and onResponse so the saved value can be written to the question once
     * the request returns.
     */
    private double inputScore; // 输入的分数
    private double fullScore; // 满分

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);

        setContentView(R.layout.activity_subject);

        // Must run before the size lookup below, because questions is read from App here; a null
        // list there throws NullPointerException.
        loadData();// 加载数据

        unitNameText = (TextView) findViewById(R.id.score_unit_name);
        scoreEdit = (EditText) findViewById(R.id.score_edit_text);
        TextView totalText = (TextView) findViewById(R.id.score_total_question);

        totalText.setText(String.valueOf(questions.size())); // 总题数

        // An empty list makes showQuestion take its out-of-range branch, so the activity finishes
        // right away.
        showQuestion(index);

        LogUtil.d("zhangsan", "第" + (index + 1) + "题,onAttach");

    }

    /**
     * 加载数据
     */
    private void loadData() {
        course = App.getInstance().currentCourse;
        unit = App.getInstance().currentUnit;
        questions = App.getInstance().scoreQuestions;
    }

    /***
     * 刷新该界面
     *
     * @param index （下标0开始）
     */
    private void showQuestion(int index) {
        // Views are looked up again on every call, so curQuestionText and fullScoreText always
        // hold the views from the latest call.
        if (index >= 0 && index < questions.size()) {
            question = questions.get(index);

            String unitName = ""; // 单元名称

            // The header falls back to the course name when the unit is missing or has an empty
            // title. With neither, it stays empty.
            if (unit != null && !TextUtils.isEmpty(unit.getTitle())) {
                unitName = unit.getTitle();
            } else if (course != null) {
                unitName = course.getCourseName();
            }

            unitNameText.setText(unitName);

            curQuestionText = (TextView) findViewById(R.id.score_cur_question);
            curQuestionText.setText(String.valueOf(index + 1)); // 当前题数

            TextView userAnswerText = (TextView) findViewById(R.id.score_user_answer); // 用户答案
            TextView rightAnswerText = (TextView) findViewById(R.id.score_right_answer); // 正确答案

            fullScoreText = (TextView) findViewById(R.id.score);
            userAnswerText.setText(question.getUserAnswerTxt());
            rightAnswerText.setText(question.getAnswerTxt());
            // The save handler reads this text back to get fullScore, so this view is the only
            // source of the full score.
            fullScoreText.setText(question.getQuestionScore(App.getInstance().testPaper.getFenzhi()));

            // Clears the previous question's score so it is not saved again for this one.
            scoreEdit.setText("");

            // stem题干
            stemLayout = (LinearLayout) this.findViewById(R.id.score_lyt_stem);
            // The stem and title blocks are hidden when their HTML is empty. A failure in
            // HtmlTextLoader is caught and printed so the rest of the question still shows.
            if (TextUtils.isEmpty(question.getStem())) {
                stemLayout.setVisibility(View.GONE);
            } else {
                stemLayout.setVisibility(View.VISIBLE);
                try {
                    new HtmlTextLoader(this, (TextView) this.findViewById(R.id.score_question_stem), question.getStem(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // title
            stemTitleLayout = (LinearLayout) this.findViewById(R.id.score_lyt_title);
            if (TextUtils.isEmpty(question.getTitle())) {
                stemTitleLayout.setVisibility(View.GONE);
            } else {
                stemTitleLayout.setVisibility(View.VISIBLE);
                try {
                    new HtmlTextLoader(this, (TextView) this.findViewById(R.id.score_question_title), question.getTitle(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ((Button) this.findViewById(R.id.score_save)).setOnClickListener(this);
            ((Button) this.findViewById(R.id.score_next)).setOnClickListener(this);

        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.score_save: // 保存
                // 没有输入分数，则不进行操作！
                if (TextUtils.isEmpty(scoreEdit.getText().toString().trim())) {
                    showToast("请输入评分");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                try {
                    inputScore = Double.parseDouble(scoreEdit.getText().toString().trim());
                    // An empty full-score view counts as 0, so any positive score is then rejected
                    // as too large. Example: with a full score of 10, an input of 12 gives the
                    // too-large toast, while an input of 10 passes.
                    fullScore = Double.parseDouble(TextUtils.isEmpty(fullScoreText.getText().toString().trim()) ? "0" : fullScoreText.getText().toString()
                            .trim());
                } catch (NumberFormatException e) {
                    inputScore = 0;
                    fullScore = 0;
                    showToast("请输入评分");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                if (inputScore > fullScore) {
                    showToast("输入的分值过大");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }

                // The request pairs the session and user ids with the paper and question ids. The
                // score is sent as the typed text, not as the parsed double.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("sessionid", App.getUser(context).getSessionid());
                map.put("uid", App.getUser(context).getUid());
                map.put("paperid", App.getInstance().testPaper.getPaperId());
                map.put("qid", question.getqId());
                map.put("score", scoreEdit.getText().toString().trim());

                // Tag 1 is matched in onResponse, so the question only advances after the reply
                // arrives.
                request("https://api.example/App/rating.ashx", map, 1);
                break;

            case R.id.score_next: // 下一题
                showQuestion(++index);
                break;

            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();

    }

    @Override
    protected void onResponse(JSONObject response, int what) {
        super.onResponse(response, what);
        switch (what) {
            case 1: // 保存成功
                // Stores the parsed double as text, so an input of 8 is recorded as 8.0.
                question.setScore("" + inputScore);
                showQuestion(++index);
                break;

            default:
                break;
        }

    }

}
