/*
 * Drives the question screen through a paper of course 101, unit 1011, whose four questions are a
 * single choice, a multiple choice, a case question with two branches and a subjective question.
 * It checks answering, the timer, the answer card, self-scoring, the report, and solutions with
 * notes, comments, replies and collections. It also checks the pure scoring, parsing and unit-id
 * rules. openPaper() loads the paper straight from the server into App.testPaper and then starts
 * QuestionAct for learn type 31. Questions are answered by finding their page through its title
 * view and clicking option checkboxes by letter. result() runs a child screen to its end and hands
 * its result back.
 */
package cn.talnono.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import cn.talnono.App;
import cn.talnono.AppTest;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Question;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;
import util.HttpUtil;

public class QuestionTest extends AppTest {

    /** Logs in, picks course 101 / unit 1011, loads a new paper as the drill does and opens it. */
    private QuestionAct openPaper() throws Exception {
        Activity login = login();
        while (shadowOf(login).getNextStartedActivity() != null) ;
        App app = App.getInstance();
        app.currentCourse = new Course();
        app.currentCourse.setCourseId(101);
        app.currentUnit = new Unit();
        app.currentUnit.setUnitid(1011);
        app.currentUnit.setTitle("第一章 建筑构造");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(app).getSessionid());
        params.put("uid", App.getUser(app).getUid());
        params.put("courseid", "101");
        // With an empty learn type, the unit id is the unit's own, 1011, as
        // unitIdsFollowTheLearnType also checks.
        params.put("unitid", UnitUtil.getUnitId("", app.currentUnit));
        params.put("type", "31");
        final String[] body = new String[1];
        HttpUtil.request("http://localapi.examapp.example/App/loadpaper/loadinit_v3.2.ashx", params, r -> body[0] = r, null);
        waitFor(() -> body[0] != null);
        // The parsed paper is stored in App before the activity is built, and the screen gets the
        // same learn type 31 the paper was loaded with.
        app.testPaper = TestPaper.parse(new JSONObject(body[0]));
        return Robolectric.buildActivity(QuestionAct.class, new Intent(app, QuestionAct.class).putExtra("learnType", "31")).setup().get();
    }

    /** The page (title, options, answer box, submit) showing this question or branch. */
    private static View page(View root, String title) {
        // Searches depth-first for a page_title TextView with exactly this text and takes its
        // parent as the page. Null means no such page has been built yet.
        if (root.getId() == R.id.page_title && ((TextView) root).getText().toString().equals(title)) return (View) root.getParent();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = page(((ViewGroup) root).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    private static void answer(Activity act, Question q, String... letters) {
        waitFor(() -> page(act.getWindow().getDecorView(), q.getTitle()) != null);
        View page = page(act.getWindow().getDecorView(), q.getTitle());
        LinearLayout options = page.findViewById(R.id.page_options);
        for (String letter : letters) {
            for (int i = 0; i < options.getChildCount(); i++) {
                CheckBox box = (CheckBox) options.getChildAt(i);
                // Options are matched by their "A." style prefix, and each letter clicks every box
                // whose text starts with it.
                if (box.getText().toString().startsWith(letter + ".")) box.performClick();
            }
        }
        // A type 1 question is handed in by the option click alone; every other type needs the
        // page's submit button.
        if (q.getType() != 1) page.findViewById(R.id.page_submit).performClick();
    }

    private static void clickDialog(int button) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that the activity asked for, runs it to its result and hands the result back. */
    private interface Steps<T> {
        void run(T screen);
    }

    private static <T extends Activity> void result(Activity from, Class<T> type, Steps<T> steps) {
        T screen = next(from, type);
        steps.run(screen);
        waitFor(screen::isFinishing);
        // The child's own intent stands in for the request, and its result code and data are
        // passed on as they were set.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page of the question or solution pager that is shown. */
    private static View shown(Activity act, int pagerId) {
        ViewPager pager = act.findViewById(pagerId);
        // The cast ties this helper to pagers backed by QuestionPagerAdapter. getView() stays null
        // until the fragment has made its view, which is why callers wait for a non-null page.
        return ((adapter.QuestionPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    @Test
    public void answeringAPaperWithTimerCardAndSelfScoringHandsItInWithTheServersScore() throws Exception {
        QuestionAct act = openPaper();
        List<Question> qs = act.testPaper.getQuestionList();
        ViewPager pager = act.findViewById(R.id.view_pager_question);
        TextView time = act.findViewById(R.id.question_title_time);
        // The single-choice answer moves the pager on by itself, and the title counter then reads
        // 2/4.
        answer(act, qs.get(0), "B");
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals("2/4", ((TextView) act.findViewById(R.id.question_title_num)).getText().toString());
        answer(act, qs.get(1), "A", "B");
        waitFor(() -> pager.getCurrentItem() == 2);
        // The case question stays on page 2 after its first branch, so the wait is on currentIndex
        // rather than the pager. The second branch then moves on to page 3.
        answer(act, qs.get(2).getBranchque().get(0), "A");
        waitFor(() -> act.currentIndex == 2);
        answer(act, qs.get(2).getBranchque().get(1), "A", "B");
        waitFor(() -> pager.getCurrentItem() == 3);
        View subjective = page(act.getWindow().getDecorView(), qs.get(3).getTitle());
        ((EditText) subjective.findViewById(R.id.page_answer)).setText("增强整体刚度");
        // Submitting the last question cannot move on, so the screen shows 已经是最后一题.
        subjective.findViewById(R.id.page_submit).performClick();
        waitFor(() -> "已经是最后一题".equals(ShadowToast.getTextOfLatestToast()));

        String before = time.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The first three characters of the timer text are a prefix and the rest is seconds.
        // Idling the main looper for 5 simulated seconds must advance it by exactly 5.
        int seconds = Integer.parseInt(time.getText().toString().substring(3)) - Integer.parseInt(before.substring(3));
        assertEquals(5, seconds);

        // The explain button reveals the analysis on the current page, and that text ends with the
        // user's own answer.
        act.findViewById(R.id.question_title_explain).performClick();
        TextView explain = shown(act, R.id.view_pager_question).findViewById(R.id.explain_answer);
        waitFor(explain::isShown);
        assertTrue(explain.getText().toString().endsWith("你的答案：增强整体刚度"));

        act.findViewById(R.id.question_title_card).performClick();
        waitFor(() -> act.findViewById(R.id.card_grid) != null);
        // The card repeats the timer text after 用时 and has one cell for each of the 4 questions.
        // Tapping cell 0 returns to the first question and closes the card.
        assertEquals("用时 " + time.getText(), ((TextView) act.findViewById(R.id.card_time)).getText().toString());
        GridView grid = act.findViewById(R.id.card_grid);
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        waitFor(() -> pager.getCurrentItem() == 0 && act.findViewById(R.id.card_grid) == null);

        act.findViewById(R.id.question_title_card).performClick();
        waitFor(() -> act.findViewById(R.id.card_submit) != null);
        // Handing in from the card first opens self-scoring for the subjective answer. That screen
        // shows the answer and 5 in its score field, and 4 is entered.
        act.findViewById(R.id.card_submit).performClick();
        result(act, ScoreSubjectAct.class, s -> {
            assertEquals("增强整体刚度", ((TextView) s.findViewById(R.id.score_user_answer)).getText().toString());
            assertEquals("5", ((TextView) s.findViewById(R.id.score)).getText().toString());
            ((EditText) s.findViewById(R.id.score_edit_text)).setText("4");
            s.findViewById(R.id.score_save).performClick();
        });
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        ReportAct report = next(act, ReportAct.class);
        // 1 (single) + 1 (half of the multiple choice) + 1 + 2 (case question) + 4 (self-scored)
        assertEquals("9", server.papers.score(act.testPaper.getPaperId()));
        // The report's rate reads 75 once loaded.
        waitFor(() -> "75".equals(((TextView) report.findViewById(R.id.tvRate_activity_question_report)).getText().toString()));

        // Back from the report of a paper just answered uploads its time
        waitFor(() -> server.videos.studyTime.containsKey("1001|101|31"));
        int studied = server.videos.studyTime.get("1001|101|31");
        report.onBackPressed();
        waitFor(() -> server.videos.studyTime.get("1001|101|31") == studied + act.testPaper.getTiming());
    }

    @Test
    public void theReportOpensWrongAndAllSolutionsWithNotesCommentsAndReplies() throws Exception {
        QuestionAct act = openPaper();
        List<Question> qs = act.testPaper.getQuestionList();
        ViewPager questions = act.findViewById(R.id.view_pager_question);
        // Here the multiple choice gets C against the correct ABD, and the case question's first
        // branch gets B. Two questions are therefore wrong, and the subjective one is left
        // unanswered.
        answer(act, qs.get(0), "B");
        waitFor(() -> questions.getCurrentItem() == 1);
        answer(act, qs.get(1), "C");
        waitFor(() -> questions.getCurrentItem() == 2);
        answer(act, qs.get(2).getBranchque().get(0), "B");
        waitFor(() -> act.currentIndex == 2);
        answer(act, qs.get(2).getBranchque().get(1), "A", "B");
        waitFor(() -> questions.getCurrentItem() == 3);
        act.onBackPressed();
        // Back asks to hand in, the positive button confirms, and the report counts 3 answered.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        ReportAct report = next(act, ReportAct.class);
        waitFor(() -> "3道".equals(((TextView) report.findViewById(R.id.lbl_answer_totalnum)).getText().toString()));

        report.findViewById(R.id.view_error_explain).performClick();
        SolutionAct wrong = next(report, SolutionAct.class);
        ViewPager pager = wrong.findViewById(R.id.view_pager_solution);
        // Only the 2 wrong questions are in the wrong-solutions pager.
        assertEquals(2, pager.getAdapter().getCount());
        waitFor(() -> shown(wrong, R.id.view_pager_solution) != null && shown(wrong, R.id.view_pager_solution).findViewById(R.id.explain_answer) != null);
        View page = shown(wrong, R.id.view_pager_solution);
        // The answer line lists the correct letters and then the user's, separated by four spaces.
        waitFor(() -> ((TextView) page.findViewById(R.id.explain_answer)).getText().toString().equals("正确答案：ABD    你的答案：C"));

        page.findViewById(R.id.explain_note_btn).performClick();
        // The note is saved after a confirm dialog and then shows on the page. The server lists
        // question 10112 under type 13 for this user and course.
        result(wrong, NoteEditAct.class, note -> {
            ((EditText) note.findViewById(R.id.edit_text)).setText("变形缝不含施工缝");
            note.findViewById(R.id.title_bar_ok_btn).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("笔记：变形缝不含施工缝", ((TextView) page.findViewById(R.id.explain_note)).getText().toString());
        String uid = App.getUser(wrong).getUid();
        assertEquals("10112", server.papers.marked(uid, 101, "13").get(0).get("qid"));

        // A posted comment appears as one entry, and a reply to it is appended to the same text on
        // a new, indented line.
        page.findViewById(R.id.explain_comment_btn).performClick();
        result(wrong, PushCommentAct.class, c -> {
            ((EditText) c.findViewById(R.id.edit_text)).setText("好题");
            c.findViewById(R.id.title_bar_ok_btn).performClick();
        });
        LinearLayout comments = page.findViewById(R.id.explain_comments);
        waitFor(() -> comments.getChildCount() == 1);
        comments.getChildAt(0).findViewById(R.id.comment_reply).performClick();
        result(wrong, CommentReplyAct.class, r -> {
            ((EditText) r.findViewById(R.id.reply_edit_text)).setText("同意");
            r.findViewById(R.id.title_bar_ok_btn).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        });
        waitFor(() -> ((TextView) comments.getChildAt(0).findViewById(R.id.comment_text)).getText().toString().equals("小明：好题\n    小明：同意"));

        // Collect is tapped once on each page: the wrong multiple-choice question and the case
        // question. The server then lists 2 questions under type 12, the second being 10113.
        wrong.findViewById(R.id.question_bar_collect).performClick();
        pager.setCurrentItem(1);
        waitFor(() -> shown(wrong, R.id.view_pager_solution) != null && shown(wrong, R.id.view_pager_solution).findViewById(R.id.explain_answer) != null);
        // For a case question, the letters of each branch are numbered (1), (2).
        assertEquals("正确答案：(1)A (2)AB    你的答案：(1)B (2)AB",
                ((TextView) shown(wrong, R.id.view_pager_solution).findViewById(R.id.explain_answer)).getText().toString());
        wrong.findViewById(R.id.question_bar_collect).performClick();
        waitFor(() -> server.papers.marked(uid, 101, "12").size() == 2);
        assertEquals("10113", server.papers.marked(uid, 101, "12").get(1).get("qid"));

        report.findViewById(R.id.view_all_explain).performClick();
        SolutionAct all = next(report, SolutionAct.class);
        // The all-solutions pager holds every question of the paper, 4.
        assertEquals(4, ((ViewPager) all.findViewById(R.id.view_pager_solution)).getAdapter().getCount());
    }

    @Test
    public void oneIdleCounterRunsAndAnAnswerThatCannotBeSavedSaysSo() throws Exception {
        QuestionAct act = openPaper();
        // resumed twice more: the idle time still grows with the clock, not twice or thrice as fast
        act.sendBroadcast(new Intent("cn.talnono.question.COUNT_RESUME"));
        act.sendBroadcast(new Intent("cn.talnono.question.COUNT_RESUME"));
        shadowOf(Looper.getMainLooper()).idle();
        long start = System.nanoTime();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The counter is checked against real time measured with System.nanoTime, with half a
        // second of slack.
        assertTrue(act.idleSeconds + " s", act.idleSeconds <= (System.nanoTime() - start) / 1e9 + 0.5);

        // Pointing the server at port 1 on the local host makes saving the next answer fail, which
        // must show the network error toast.
        System.setProperty("talnono.server", "http://127.0.0.1:1");
        answer(act, act.testPaper.getQuestionList().get(0), "B");
        waitFor(() -> ShadowToast.showedToast(act.getString(R.string.network_error)));
    }

    private static Question question(int type, String ids, String right, String answer) {
        Question q = new Question();
        q.setType(type);
        q.setOptionID(ids);
        q.setAnswers(right);
        q.setUseranswer(answer);
        return q;
    }

    @Test
    public void scoringGivesFullHalfOrNoMarksAndSumsCaseQuestions() {
        HashMap<String, String> fenzhi = new HashMap<String, String>();
        fenzhi.put("1", "1");
        fenzhi.put("2", "2");
        // fenzhi maps question type to full marks: type 1 is worth 1 and type 2 is worth 2.
        // isRight gives "0" for unanswered, "1" for right and "2" for wrong.
        String[][] cases = { // type, answer, user answer, isRight, score
                {"1", "12", "", "0", "0"}, {"1", "12", "12", "1", "1"}, {"1", "12", "11", "2", "0"},
                {"2", "21,22,24", "24,21,22", "1", "2"}, {"2", "21,22,24", "21,22", "2", "1"}, {"2", "21,22,24", "21,23", "2", "0"}};
        for (String[] c : cases) {
            Question q = question(Integer.parseInt(c[0]), "11|12|21|22|23|24", c[1], c[2]);
            assertEquals(c[2], c[3], q.isRight());
            assertEquals(c[2], c[4], q.getScore(fenzhi));
        }
        Question subjective = question(4, "", "参考答案", "我的答案");
        // With engine mode 4, a subjective question's score is the one set on it, 3.5.
        subjective.setEnginemode(4);
        subjective.setScore("3.5");
        assertEquals("3.5", subjective.getScore(fenzhi));
        Question composite = question(10, "", "", "");
        // The branches score 1 for the right single choice plus 1 for half of the multiple choice,
        // giving 2. The partly right branch makes the whole question wrong, "2".
        composite.setBranchque(new java.util.ArrayList<Question>(java.util.Arrays.asList(
                question(1, "11|12", "12", "12"), question(2, "21|22|23", "21,22", "21"))));
        assertEquals("2", composite.isRight());
        assertEquals("2", composite.getScore(fenzhi));
        composite.getBranchque().get(1).setUseranswer("");
        // With one branch unanswered, the case question counts as unanswered, "0", even though the
        // other branch is right.
        assertEquals("0", composite.isRight());
    }

    @Test
    public void aPaperIsParsedWithItsQuestionsBranchesAndKnowledgePoints() throws Exception {
        // The content is a JSON string nested inside the list item, and its OptionList 71|73
        // becomes the answer 71,73.
        String content = "{\"QId\":\"7\",\"Title\":\"T\",\"Option\":\"x|y|z\",\"OptionID\":\"71|72|73\",\"OptionList\":\"71|73\"}";
        JSONObject json = new JSONObject().put("paperid", "9").put("lastqid", 1).put("fenzhi", new JSONObject().put("2", "2"))
                .put("list", new org.json.JSONArray().put(new JSONObject().put("qid", "7").put("quetype", 2).put("useranswer", "71")
                        .put("content", content).put("collectstate", "1")
                        .put("zhishidian", new org.json.JSONArray().put(new JSONObject().put("knowpoint", "a").put("knowpointcode", "k1"))
                                .put(new JSONObject().put("knowpoint", "b").put("knowpointcode", "k2")))
                        .put("branchque", new org.json.JSONArray().put(new JSONObject().put("content", content).put("useranswer", "73")))));
        TestPaper paper = TestPaper.parse(json);
        assertEquals("9", paper.getPaperId());
        assertEquals(1, paper.getLastqid());
        Question q = paper.getQuestionList().get(0);
        assertEquals("T", q.getTitle());
        assertEquals("71,73", q.getAnswers());
        // Letters come from positions in OptionID: 71 and 73 are the first and third options, AC,
        // and the user's 71 is A.
        assertEquals("AC", q.getAnswerTxt());
        assertEquals("A", q.getUserAnswerTxt());
        // Knowledge points are joined by their codes, one per line.
        assertEquals("k1\nk2", q.getKnowcontent());
        assertEquals("1", q.getCollectState());
        assertEquals("73", q.getBranchque().get(0).getUseranswer());
        // The user's 71 is a strict subset of 71,73, so the type-2 question earns half of its 2
        // marks, 1.
        assertEquals("1", paper.getQuestionList().get(0).getScore(paper.getFenzhi()));
        // A content without a video code parses to an empty videocode.
        assertEquals("", util.QuestionParser.parse(content).get("videocode"));
    }

    @Test
    public void unitIdsFollowTheLearnType() {
        Unit unit = new Unit();
        unit.setUnitid(1011);
        // Learn types 5, 6, 17 and 30 map to fixed negative ids, while 31 and an empty type fall
        // back to the unit's own id.
        String[][] cases = {{"5", "-1"}, {"6", "-2"}, {"17", "-3"}, {"30", "-5"}, {"31", "1011"}, {"", "1011"}};
        for (String[] c : cases) assertEquals(c[0], c[1], UnitUtil.getUnitId(c[0], unit));
        // With no unit, or with a unit whose id was never set, the result is "-1".
        assertEquals("-1", UnitUtil.getUnitId("31", null));
        assertEquals("-1", UnitUtil.getUnitId("31", new Unit()));
    }
}
