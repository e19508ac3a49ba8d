/*
 * The title bar of the answering screen. A handler runs a tick every second while the fragment is
 * resumed. The tick advances the seconds and the paper's timing only while the activity is
 * counting and not paused, but always refreshes the shared elapsedTimeText. A broadcast receiver
 * registered for the view's lifetime shows an inactivity alert, and its button restarts counting.
 * Clicks lead to back, the explanation, removing a wrong question, or opening the answer card on
 * top of the content.
 */
package cn.talnono.question;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Question;
import cn.talnono.domain.Unit;
import cn.talnono.view.AlertDialog;

/** 做题标题栏：返回、单元名、题号、计时（长时间未操作时暂停）、移出错题（错题模式）、答题卡、解析 */
public class TitleFragment extends Fragment implements View.OnClickListener {
    /** 当前计时，如 "05:12"（答题卡显示） */
    public static String elapsedTimeText = "00:00";
    private String title;
    private Question question;
    private TextView numText, timeText, removeText;
    /**
     * Starts at 0 for each instance; each counted tick also writes it to the paper's timing.
     */
    private int seconds;
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            QuestionAct act = (QuestionAct) getActivity();
            if (act.counting && !act.paused) {
                act.testPaper.setTiming(++seconds);
            }
            // Formats minutes and seconds, so 312 seconds gives "05:12". The text is refreshed
            // even while counting is stopped.
            elapsedTimeText = String.format("%02d:%02d", seconds / 60, seconds % 60);
            timeText.setText(elapsedTimeText);
            // The tick reposts itself. onPause removes it, and onResume starts a new chain, so
            // only one chain runs at a time.
            handler.postDelayed(this, 1000);
        }
    };
    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final QuestionAct act = (QuestionAct) getActivity();
            act.showAlertDialog("您已长时间未操作，计时已暂停", new AlertDialog.DialogButtonListener() {
                @Override
                public void onClick(int which, View view) {
                    // Counting restarts whichever button is pressed.
                    act.restartCounting();
                }
            });
        }
    };

    /**
     * The title is the unit's title when present, otherwise the course name. Fields are set
     * directly rather than through arguments.
     */
    public static TitleFragment newInstance(Unit unit, Course course, Question question, String learnType, String fromLearnType) {
        TitleFragment fragment = new TitleFragment();
        fragment.title = unit != null && !TextUtils.isEmpty(unit.getTitle()) ? unit.getTitle() : course.getCourseName();
        fragment.question = question;
        return fragment;
    }

    public void setQuestion(Question question) {
        this.question = question;
        // showNumber does nothing until the view exists; onCreateView calls it again.
        showNumber();
    }

    private void showNumber() {
        if (numText != null) {
            QuestionAct act = (QuestionAct) getActivity();
            // The number is the question's indexOf position plus one, so the third of 20 shows
            // "3/20"; a question not found shows "0/20".
            numText.setText((act.testPaper.getQuestionList().indexOf(question) + 1) + "/" + act.testPaper.getQuestionList().size());
            removeText.setVisibility(act.isIncorrectMode() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_title, container, false);
        ((TextView) view.findViewById(R.id.question_title_name)).setText(title);
        numText = (TextView) view.findViewById(R.id.question_title_num);
        timeText = (TextView) view.findViewById(R.id.question_title_time);
        removeText = (TextView) view.findViewById(R.id.question_title_remove);
        removeText.setOnClickListener(this);
        view.findViewById(R.id.question_title_back).setOnClickListener(this);
        view.findViewById(R.id.question_title_card).setOnClickListener(this);
        view.findViewById(R.id.question_title_explain).setOnClickListener(this);
        showNumber();
        // Paired with the unregister in onDestroyView, so the receiver lives exactly as long as
        // the view.
        getActivity().registerReceiver(pauseReceiver, new IntentFilter("cn.talnono.question.COUNT_PASUE"));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(pauseReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(tick);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    @Override
    public void onClick(View v) {
        QuestionAct act = (QuestionAct) getActivity();
        if (v.getId() == R.id.question_title_back) {
            act.onBackPressed();
        } else if (v.getId() == R.id.question_title_explain) {
            act.showExplain();
        } else if (v.getId() == R.id.question_title_remove) {
            act.removeIncorrect();
        } else if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            Bundle data = new Bundle();
            data.putString("time", elapsedTimeText);
            data.putSerializable("testPaper", act.testPaper);
            getFragmentManager().beginTransaction().add(android.R.id.content, UnitUtil.newInstance(data)).addToBackStack(null).commit();
        }
    }
}
