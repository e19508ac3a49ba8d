/*
 * The answer card for the solution screen. It reuses the answer-card layout with time and submit
 * hidden, and colors cells by right or wrong. In wrong-only mode the grid lists just the
 * activity's wrong indexes. A cell position is mapped back to the paper index before jumping, so
 * position 1 with wrong indexes [2, 7] jumps to index 7.
 */
package cn.talnono.question;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import cn.talnono.R;

/** 解析的答题卡：按对错着色（错题模式只列错题），点题号跳到该题的解析 */
public class QuestionSelectFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SolutionAct act = (SolutionAct) getActivity();
        final List<Integer> indexes = act.isWrong ? act.wrongIndexes : null;
        View view = inflater.inflate(R.layout.fragment_answer_card, container, false);
        view.findViewById(R.id.card_time).setVisibility(View.GONE);
        view.findViewById(R.id.card_submit).setVisibility(View.GONE);
        GridView grid = (GridView) view.findViewById(R.id.card_grid);
        grid.setAdapter(UnitUtil.cardAdapter(act, act.testPaper, indexes, true));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Pops this card off the back stack before jumping, so the solution pages are
                // visible again.
                getFragmentManager().popBackStack();
                act.jumpToQuestion(indexes == null ? position : indexes.get(position));
            }
        });
        return view;
    }
}
