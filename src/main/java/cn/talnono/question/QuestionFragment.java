/*
 * One page of the question pager. It looks up its question in the app's test paper by the "index"
 * argument and hosts the answer area plus an explanation fragment that starts hidden. shownAt
 * marks when answering time starts. OptionPagerFragment reads and resets it, and becoming visible
 * resets it when resumeEnabled is set. Activity results are passed on to the explanation.
 */
package cn.talnono.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Question;

/** 做题的一页：题目与选项（OptionPagerFragment）和可显示、隐藏的解析（ExplainFragment），题序号在参数 "index" */
public class QuestionFragment extends Fragment {
    /** 为 true 时，翻到本题即重新计本题用时 */
    public static boolean resumeEnabled;
    /**
     * Set when the fragment is built. It is package-private so OptionPagerFragment can compute and
     * reset the time spent.
     */
    long shownAt = System.currentTimeMillis();

    public static Fragment newInstance(Intent intent) {
        return new QuestionFragment();
    }

    public Question getQuestion() {
        // Reads the shared paper on every call instead of caching, so it always reflects the paper
        // the app holds now.
        return App.getInstance().testPaper.getQuestionList().get(getArguments().getInt("index"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question, container, false);
        // Stops the children being added twice when the view is recreated while the child manager
        // still holds them.
        if (getChildFragmentManager().findFragmentById(R.id.lyt_explain) == null) {
            ExplainFragment explain = new ExplainFragment();
            getChildFragmentManager().beginTransaction().add(R.id.lyt_title_option, new OptionPagerFragment())
                    .add(R.id.lyt_explain, explain).hide(explain).commit();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && resumeEnabled) {
            shownAt = System.currentTimeMillis();
        }
    }

    public void showExplain() {
        showExplain(true);
    }

    public void hideExplain() {
        showExplain(false);
    }

    /**
     * Uses show and hide rather than add and remove, so the explanation fragment and its state are
     * kept.
     */
    private void showExplain(boolean show) {
        Fragment explain = getChildFragmentManager().findFragmentById(R.id.lyt_explain);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        (show ? ft.show(explain) : ft.hide(explain)).commit();
    }

    /** 解析里打开的笔记、评论界面的结果 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for requests started from the explanation arrive here, so they are passed to the
        // fragment in the explanation container.
        getChildFragmentManager().findFragmentById(R.id.lyt_explain).onActivityResult(requestCode, resultCode, data);
    }
}
