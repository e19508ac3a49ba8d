/*
 * Builds the answering area for the parent QuestionFragment's question. A composite question (type
 * 10 with branch questions) shows its title and stem above a pager with one page per branch; any
 * other question gets a single page and the stem area is hidden. Each page comes from
 * questionView, which renders options as check boxes, or a text field for enginemode 4. One
 * listener handles every answer: it measures the time since the parent's shownAt, resets it and
 * saves through QuestionAct. A branch answer moves the pager on until the last branch.
 * questionView is also used read-only, with a null listener.
 */
package cn.talnono.question;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.talnono.R;
import cn.talnono.domain.Question;

/** 一道题的作答区：合成大题上方为材料、下方逐页为支题，其余题目一页；单选点选即保存，多选与主观题点“确定”保存 */
public class OptionPagerFragment extends Fragment {
    private ViewPager viewPager;

    interface AnswerListener {
        void onAnswer(Question question, String answer);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent must be a QuestionFragment. The question is read from it, so both work on the
        // same Question object.
        final QuestionFragment parent = (QuestionFragment) getParentFragment();
        final Question question = parent.getQuestion();
        final List<Question> pages = question.getType() == 10 && question.getBranchque() != null
                ? question.getBranchque() : Collections.singletonList(question);
        View view = inflater.inflate(R.layout.fragment_option_pager, container, false);
        // An identity check: the single-page list holds the question itself, so this branch is
        // taken for non-composite questions.
        if (pages.get(0) == question) {
            view.findViewById(R.id.option_stem_scroll).setVisibility(View.GONE);
            view.findViewById(R.id.option_move).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.option_stem)).setText(Html.fromHtml(question.getTitle() + "<br/>" + question.getStem()));
        }
        final AnswerListener listener = new AnswerListener() {
            @Override
            public void onAnswer(Question answered, String answer) {
                QuestionAct act = (QuestionAct) getActivity();
                // Gives whole seconds since the page was shown or last answered; for example,
                // 12,900 ms gives 12. Resetting shownAt right after means each answer counts only
                // its own time.
                int useTime = (int) ((System.currentTimeMillis() - parent.shownAt) / 1000);
                parent.shownAt = System.currentTimeMillis();
                int index = parent.getArguments().getInt("index");
                // A whole question saves by its paper index. A branch answer is also stored on the
                // branch object, so a rebuilt page shows it again, and it saves by the branch qid.
                if (answered == question) {
                    act.saveAnswerSimple(answer, index, useTime, true);
                } else {
                    answered.setUseranswer(answer);
                    // Judged from the pager's current page. With 4 branches, page 3 is the last
                    // one, so it is saved as last and the pager does not advance.
                    boolean last = viewPager.getCurrentItem() == pages.size() - 1;
                    act.saveAnswerByQid(answer, answered.getqId(), index, useTime, last, false);
                    if (!last) viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        };
        viewPager = (ViewPager) view.findViewById(R.id.option_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key is the page view itself, which is what instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are rebuilt from their Question each time they are instantiated, so the
                // stored user answer is what restores their checked state.
                View page = questionView(inflater, container, pages.get(position), listener);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        return view;
    }

    /** 一道题（或支题）的题目、选项和作答；listener 为空时只显示用户的答案 */
    static View questionView(LayoutInflater inflater, ViewGroup parent, final Question question, final AnswerListener listener) {
        View view = inflater.inflate(R.layout.item_question_page, parent, false);
        ((TextView) view.findViewById(R.id.page_title)).setText(Html.fromHtml(question.getTitle()));
        final LinearLayout options = (LinearLayout) view.findViewById(R.id.page_options);
        final EditText answerEdit = (EditText) view.findViewById(R.id.page_answer);
        final boolean subjective = question.getEnginemode() == 4;
        // A null answer is treated as empty, so the split below marks no option as chosen.
        String useranswer = question.getUseranswer() == null ? "" : question.getUseranswer();
        if (subjective) {
            answerEdit.setVisibility(View.VISIBLE);
            answerEdit.setText(useranswer);
            answerEdit.setEnabled(listener != null);
        }
        String[] ids = question.getOptionIDs(), texts = question.getOptions();
        // A stored answer is a comma-joined list of option ids; "a,c" checks the boxes tagged a
        // and c.
        List<String> chosen = Arrays.asList(useranswer.split(","));
        // The loop never runs for subjective questions, so they show no option boxes.
        for (int i = 0; i < ids.length && !subjective; i++) {
            CheckBox box = new CheckBox(inflater.getContext());
            // Labels are letters by position. A missing text gives an empty label, so the third
            // option reads "C. " followed by its text or nothing.
            box.setText((char) ('A' + i) + ". " + (i < texts.length ? texts[i] : ""));
            // The tag holds the option id, which is the value saved, not the letter.
            box.setTag(ids[i]);
            box.setChecked(chosen.contains(ids[i]));
            box.setEnabled(listener != null);
            // Every type except 2 behaves as single choice: a click checks only that box and saves
            // at once. Type 2 boxes toggle freely and wait for the submit button.
            if (listener != null && question.getType() != 2) {
                box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int j = 0; j < options.getChildCount(); j++) {
                            ((CheckBox) options.getChildAt(j)).setChecked(options.getChildAt(j) == v);
                        }
                        listener.onAnswer(question, (String) v.getTag());
                    }
                });
            }
            options.addView(box);
        }
        View submit = view.findViewById(R.id.page_submit);
        // The submit button appears only when answering is allowed and the question is subjective
        // or type 2.
        if (listener != null && (subjective || question.getType() == 2)) {
            submit.setVisibility(View.VISIBLE);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> checked = new ArrayList<String>();
                    for (int j = 0; j < options.getChildCount(); j++) {
                        if (((CheckBox) options.getChildAt(j)).isChecked()) checked.add((String) options.getChildAt(j).getTag());
                    }
                    // Multiple choice joins the checked ids in option order, such as "b,d". An
                    // empty answer (nothing checked, or blank text) saves nothing.
                    String answer = subjective ? answerEdit.getText().toString().trim() : TextUtils.join(",", checked);
                    if (!TextUtils.isEmpty(answer)) listener.onAnswer(question, answer);
                }
            });
        }
        return view;
    }
}
