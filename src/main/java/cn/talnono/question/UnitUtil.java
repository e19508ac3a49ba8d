/*
 * The answer-card fragment for the answering screen, plus static helpers shared with the solution
 * screen. The card shows the elapsed time and a grid of question numbers colored by whether each
 * is answered. Tapping a number or submitting first pops the card off the back stack, then asks
 * QuestionAct to go to that question or finish the paper. cardAdapter builds the grid for both
 * screens, and getUnitId maps learning types to the unit id sent in requests.
 */
package cn.talnono.question;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import cn.talnono.R;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;

/** 答题卡（参数 "time"、"testPaper"）：点题号跳到该题，可交卷；getUnitId 为各学习类型请求后台时的单元 id */
public class UnitUtil extends Fragment {

    /** 模拟考试 "5"→-1，"6"→-2，知识点 "17"→-3，"30"→-5；其余为单元的 id，没有单元时为 -1 */
    public static String getUnitId(String learnType, Unit unit) {
        // For these four types the learning type wins and the unit is not looked at.
        if ("5".equals(learnType)) return "-1";
        if ("6".equals(learnType)) return "-2";
        if ("17".equals(learnType)) return "-3";
        if ("30".equals(learnType)) return "-5";
        // Otherwise the unit id is turned into a string: learnType "3" with unit id 12 gives "12".
        return unit == null || unit.getUnitid() == null ? "-1" : String.valueOf(unit.getUnitid());
    }

    /**
     * Arguments carry the "time" text and the serializable "testPaper".
     */
    public static Fragment newInstance(Bundle data) {
        UnitUtil fragment = new UnitUtil();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_answer_card, container, false);
        ((TextView) view.findViewById(R.id.card_time)).setText("用时 " + getArguments().getString("time"));
        GridView grid = (GridView) view.findViewById(R.id.card_grid);
        grid.setAdapter(cardAdapter(getActivity(), (TestPaper) getArguments().getSerializable("testPaper"), null, false));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No index list is used here, so the grid position is the paper index itself.
                getFragmentManager().popBackStack();
                ((QuestionAct) getActivity()).gotoQuestion(false, position, false, false);
            }
        });
        view.findViewById(R.id.card_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                ((QuestionAct) getActivity()).finishPaper();
            }
        });
        return view;
    }

    /** 题号格子：indexes 为空时为全部题目；result 为 true 时按对错着色，否则按是否已答 */
    static BaseAdapter cardAdapter(final Context context, final TestPaper paper, final List<Integer> indexes, final boolean result) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                // Counts the whole paper, or only the listed indexes.
                return indexes == null ? paper.getQuestionList().size() : indexes.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Maps a grid cell to its paper index: indexes [2, 7] at position 1 gives index 7,
                // labelled "8".
                int index = indexes == null ? position : indexes.get(position);
                TextView text = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(context).inflate(R.layout.item_answer_card, parent, false));
                text.setText(String.valueOf(index + 1));
                String right = paper.getQuestionList().get(index).isRight();
                // An isRight of "0" gets the no-answer style, blue text on the no-answer circle,
                // in both modes.
                boolean none = "0".equals(right);
                text.setTextColor(context.getResources().getColor(none ? R.color.lbl_blue : R.color.white));
                // Other cells get white text. Answer-card mode uses one answered background;
                // result mode uses the right circle for "1" and the wrong circle for any other
                // value.
                text.setBackgroundResource(none ? R.drawable.circle_question_noanswer : !result ? R.drawable.circle_subject_question_answer
                        : "1".equals(right) ? R.drawable.circle_question_right : R.drawable.circle_question_wrong);
                return text;
            }
        };
    }
}
