/*
 * Shows the answer, explanation, exam point, the user's note and the comments for one question,
 * taking the question from the parent fragment. refresh fills in the texts and then loads the
 * comments. The note and comment buttons start editor screens through the parent fragment with
 * request codes 1 and 2, and each reply button uses code 3. onActivityResult turns a returned
 * result into a note update, a posted comment or a comment reload. Both comment calls go through
 * request, whose reply either redraws the list or, when it has no list, fetches it again.
 */
package cn.talnono.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Comment;
import cn.talnono.domain.Question;
import cn.talnono.view.ToastUtil;
import util.HttpUtil;

/** 解析：答案、解析、考点、笔记和评论（可写笔记、评论，回复评论）。题目取自所在的做题页或解析页 */
public class ExplainFragment extends Fragment implements View.OnClickListener {
    private Question question;
    private TextView answerText, explainText, noteText;
    private LinearLayout commentList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Fragment parent = getParentFragment();
        // The parent must be a QuestionFragment or a SolutionFragment; any other parent fails this
        // cast.
        question = parent instanceof QuestionFragment ? ((QuestionFragment) parent).getQuestion() : ((SolutionFragment) parent).getQuestion();
        View view = inflater.inflate(R.layout.fragment_explain, container, false);
        answerText = (TextView) view.findViewById(R.id.explain_answer);
        explainText = (TextView) view.findViewById(R.id.explain_text);
        noteText = (TextView) view.findViewById(R.id.explain_note);
        commentList = (LinearLayout) view.findViewById(R.id.explain_comments);
        view.findViewById(R.id.explain_note_btn).setOnClickListener(this);
        view.findViewById(R.id.explain_comment_btn).setOnClickListener(this);
        // A hidden fragment does not fill its views until onHiddenChanged shows it.
        if (!isHidden()) refresh();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // getView is null before the view exists, so an unhide that comes early waits for
        // onCreateView.
        if (!hidden && getView() != null) refresh();
    }

    private void refresh() {
        answerText.setText("正确答案：" + question.getAnswerTxt() + "    你的答案：" + question.getUserAnswerTxt());
        StringBuilder text = new StringBuilder(String.valueOf(question.getExplanation()));
        // Sub-question explanations follow the main one, numbered from 1 as (1), (2) and so on,
        // each on its own HTML line.
        for (int i = 0; question.getBranchque() != null && i < question.getBranchque().size(); i++) {
            text.append("<br/>(").append(i + 1).append(") ").append(question.getBranchque().get(i).getExplanation());
        }
        if (question.getZhishidian() != null) text.append("<br/>考点：").append(question.getZhishidian());
        explainText.setText(Html.fromHtml(text.toString()));
        // A missing note shows an empty label, and a present one is trimmed.
        noteText.setText("笔记：" + (question.getNoteContent() == null ? "" : question.getNoteContent().trim()));
        loadComments();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.explain_note_btn) {
            // These screens are started through the parent fragment, so the result reaches the
            // parent first and gets to this onActivityResult only if the parent passes it on.
            getParentFragment().startActivityForResult(new Intent(getActivity(), NoteEditAct.class).putExtra("question", question)
                    .putExtra("learnType", getActivity().getIntent().getStringExtra("learnType")), 1);
        } else {
            getParentFragment().startActivityForResult(new Intent(getActivity(), PushCommentAct.class), 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled screen changes nothing. Code 1 saves the note locally and redraws, code 2
        // posts a comment, and any other code, such as 3 from a reply, just reloads the comments.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == 1) {
            question.setNoteContent(data.getStringExtra("content"));
            refresh();
        } else if (requestCode == 2) {
            HashMap<String, String> params = params();
            params.put("nickname", App.getUser(getActivity()).getNickname());
            params.put("content", data.getStringExtra("content"));
            request("http://api.school.example/App/pushcomment.ashx", params);
        } else {
            loadComments();
        }
    }

    /**
     * Common fields for both comment calls: the session, the user, the app's current course and
     * this question's id.
     */
    private HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(getActivity()).getSessionid());
        params.put("uid", App.getUser(getActivity()).getUid());
        params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
        params.put("qid", question.getqId());
        return params;
    }

    private void loadComments() {
        request("http://api.school.example/App/getcomments.ashx", params());
    }

    /** 评论列表与发表评论都回到最新的评论列表 */
    private void request(String url, HashMap<String, String> params) {
        HttpUtil.request(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Responses that arrive after the fragment has been removed are dropped, because
                // getActivity and the views may be gone.
                if (!isAdded()) return;
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optInt("errcode") != 0) {
                        ToastUtil.makeText(getActivity(), json.optString("errmsg"), Toast.LENGTH_SHORT).show();
                    } else if (json.has("list")) {
                        showComments(new Gson().fromJson(json.getJSONArray("list").toString(), Comment[].class));
                    } else {
                        loadComments();
                    }
                } catch (JSONException e) {
                    ToastUtil.makeText(getActivity(), getString(R.string.unknown_json), Toast.LENGTH_SHORT).show();
                }
            }
        }, null);
    }

    private void showComments(Comment[] comments) {
        // The whole list is rebuilt each time, and replies are added under their comment as
        // indented lines.
        commentList.removeAllViews();
        for (final Comment comment : comments) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.item_comment, commentList, false);
            StringBuilder text = new StringBuilder(comment.nickname + "：" + comment.content);
            for (int i = 0; comment.replylist != null && i < comment.replylist.size(); i++) {
                text.append("\n    ").append(comment.replylist.get(i).nickname).append("：").append(comment.replylist.get(i).content);
            }
            ((TextView) row.findViewById(R.id.comment_text)).setText(text);
            row.findViewById(R.id.comment_reply).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The question and comment are left in shared App fields for the reply screen;
                    // the intent itself carries only the nickname.
                    App.getInstance().currentQuestion = question;
                    App.getInstance().currentComment = comment;
                    getParentFragment().startActivityForResult(new Intent(getActivity(), CommentReplyAct.class)
                            .putExtra("nickname", comment.nickname), 3);
                }
            });
            commentList.addView(row);
        }
    }
}
