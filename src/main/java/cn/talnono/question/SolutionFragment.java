/*
 * Shows one question of the solution screen: the question at the "index" argument in the
 * activity's paper and the user's answers. The answers are drawn read-only by
 * OptionPagerFragment.questionView with a null listener, with an ExplainFragment below. If the
 * question's detail is not loaded yet, it requests it by qid and fills the Question through
 * QuestionParser before drawing. showExplanation scrolls to the explanation, and activity results
 * are passed to it.
 */
package cn.talnono.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Question;
import cn.talnono.domain.Unit;
import util.HttpUtil;
import util.QuestionParser;

/** 解析页的一题：用户的作答和解析。试题详情未加载时先按 qid 加载 */
public class SolutionFragment extends Fragment {
    private Question question;
    private ScrollView scrollView;

    public Question getQuestion() {
        return question;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the paper's own object, so details filled in by loadDetail are stored in the paper
        // itself.
        question = ((SolutionAct) getActivity()).testPaper.getQuestionList().get(getArguments().getInt("index"));
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_solution, container, false);
        if (question.isHasLoadDetail()) {
            show();
        } else {
            loadDetail();
        }
        return scrollView;
    }

    private void show() {
        LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.solution_question);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A composite question shows its stem once, then all branches stacked in one scroll rather
        // than paged.
        if (question.getType() == 10 && question.getBranchque() != null) {
            TextView stem = new TextView(getActivity());
            stem.setText(Html.fromHtml(question.getTitle() + "<br/>" + question.getStem()));
            layout.addView(stem);
            for (Question branch : question.getBranchque()) {
                layout.addView(OptionPagerFragment.questionView(inflater, layout, branch, null));
            }
        } else {
            layout.addView(OptionPagerFragment.questionView(inflater, layout, question, null));
        }
        // Stops a second explanation being added when show runs on a recreated view whose child
        // was restored.
        if (getChildFragmentManager().findFragmentById(R.id.solution_explain) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.solution_explain, new ExplainFragment()).commit();
        }
    }

    private void loadDetail() {
        SolutionAct act = (SolutionAct) getActivity();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(act).getSessionid());
        params.put("uid", App.getUser(act).getUid());
        params.put("courseid", String.valueOf(act.course.getCourseId()));
        // learnType is null here, so the value is the unit's id, or "-1" when there is no unit or
        // unit id.
        params.put("unitid", UnitUtil.getUnitId(null, (Unit) getArguments().getSerializable("unit")));
        params.put("paperid", act.testPaper.getPaperId());
        params.put("qid", question.getqId());
        // The rule string is looked up by "case" plus the question type; type 2 uses the key
        // "case2".
        params.put("tixingguize", act.testPaper.getTixingguize().get("case" + question.getType()));
        params.put("videosource", "aly");
        HttpUtil.request("http://localapi.studyapp.example/APP/loadpaper/loadquestion_v2.2.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing errcode reads as 0. isAdded skips filling and drawing if the
                    // fragment was detached while the request was running.
                    if (json.optInt("errcode") == 0 && isAdded()) {
                        QuestionParser.fill(question, json);
                        show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /** 滚到解析处 */
    public void showExplanation() {
        // scrollView is null before onCreateView, so an earlier call does nothing.
        if (scrollView != null) {
            // Scrolls to the top of the explanation container within the scroll content.
            scrollView.smoothScrollTo(0, scrollView.findViewById(R.id.solution_explain).getTop());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getChildFragmentManager().findFragmentById(R.id.solution_explain).onActivityResult(requestCode, resultCode, data);
    }
}
