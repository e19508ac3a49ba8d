/*
 * Exercises the knowledge-point, wrong-question, unit-list and performance-report screens of
 * course 101 against the test server, mixing direct API calls with activities driven by
 * Robolectric. start() logs in and sets App's current course the way the main screen would.
 * answer() then records answers on the server through the paper-loading and answer-saving
 * endpoints, so each test builds the server history it needs before opening a screen. Screens are
 * built from intents captured with startedIntent, and results between screens are delivered by
 * hand with receiveResult. Some tests point the talnono.server system property at port 1 on the
 * local host so that requests fail.
 */
package cn.talnono.question;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.talnono.App;
import cn.talnono.AppTest;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.view.CircleProgressView;
import util.HttpUtil;

public class KnowledgeTest extends AppTest {

    /** Logs in and picks course 101, as choosing it on the main screen does. */
    private static String start() {
        login();
        App.getInstance().currentCourse = new Course();
        App.getInstance().currentCourse.setCourseId(101);
        // The session id is returned because the direct API calls below must send it themselves.
        return App.getUser(App.getInstance()).getSessionid();
    }

    private static JSONObject call(String path, String... kv) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        // kv holds key and value pairs in turn; an odd count runs past the end of the array.
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        // The one-element array lets the callback lambda store the response body, and the method
        // waits until it is set before parsing it as JSON.
        final String[] body = new String[1];
        HttpUtil.request("http://api.example" + path, params, r -> body[0] = r, null);
        waitFor(() -> body[0] != null);
        return new JSONObject(body[0]);
    }

    /** Answers one question of course 101 in a new paper of its unit or knowledge point ("unitid" or "kpid"). */
    private static void answer(String session, String key, String value, String qid, String useranswer) throws Exception {
        // Type 2 loads a paper of the given unit or knowledge point. The answer is saved against
        // that paper, and the save must return errcode 0.
        String paperid = call("/App/loadpaper/loadinit_v3.2.ashx", "sessionid", session, "courseid", "101", "type", "2", key, value).getString("paperid");
        assertEquals(0, call("/App/saveanswerinfo.ashx", "sessionid", session, "paperid", paperid, "qid", qid, "useranswer", useranswer).getInt("errcode"));
    }

    /** The intent of the next screen of that type that the app started, once it has. */
    private static Intent startedIntent(Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so intents of other types met
            // on the way are dropped. The loop stops at the first match, so later intents stay
            // queued.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String row(ListView list, int position, int id) {
        // A fresh row view is built from the adapter, so its text is read without a layout pass.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void knowledgePointUnitsSectionsPointsAndPractice() throws Exception {
        String session = start();
        // Learn type 17 opens the knowledge-point unit list, which loads two units.
        KnowledgePointUnitAct units = Robolectric.buildActivity(KnowledgePointUnitAct.class, new Intent()
                .putExtra("title", "知识点").putExtra("LearnType", "17")).setup().get();
        ListView unitList = units.findViewById(R.id.list_unit);
        waitFor(() -> unitList.getAdapter().getCount() == 2);
        assertEquals("第一章 建筑构造", row(unitList, 0, R.id.itemTitle));
        unitList.performItemClick(null, 0, 0);

        KnowledgePointUnitSectionAct sections = next(units, KnowledgePointUnitSectionAct.class);
        // The chosen unit has 2 sections with 3 points in all, and none of the first section's 2
        // points is mastered yet.
        assertEquals("共2节", ((TextView) sections.findViewById(R.id.point_left_txt)).getText().toString());
        assertEquals("3个考点", ((TextView) sections.findViewById(R.id.point_right_txt)).getText().toString());
        ListView sectionList = sections.findViewById(R.id.list_unit);
        assertEquals("掌握：0/2", row(sectionList, 0, R.id.lbl_hlod));
        sectionList.performItemClick(null, 0, 0);

        // The points screen is built from the intent the section screen started, so it gets the
        // same extras a real launch would.
        KnowledgeExaminationPointAct points = Robolectric.buildActivity(KnowledgeExaminationPointAct.class,
                startedIntent(sections, KnowledgeExaminationPointAct.class)).setup().get();
        ListView pointList = points.findViewById(R.id.list_unit);
        assertEquals("圈梁", row(pointList, 1, R.id.itemTitle));
        assertEquals("未掌握", row(pointList, 1, R.id.item_detail));
        pointList.performItemClick(null, 1, 1);
        // The content screen is never run. Its intent is kept only so the points screen can be
        // given a result for it.
        Intent content = startedIntent(points, KnowledgePointContentAct.class);

        // the point's subjective question answered: the point is mastered, and the section learns of it
        answer(session, "kpid", "kp10114", "10114", "增强整体刚度");
        // On return, the points screen shows the point as mastered and sets a result whose count
        // extra is 1. Fed to the section screen, that moves its mastery to 1/2.
        shadowOf(points).receiveResult(content, Activity.RESULT_CANCELED, null);
        waitFor(() -> "已掌握".equals(row(pointList, 1, R.id.item_detail)));
        Intent result = shadowOf(points).getResultIntent();
        assertEquals(1, result.getIntExtra("count", 0));
        shadowOf(sections).receiveResult(points.getIntent(), Activity.RESULT_OK, result);
        assertEquals("掌握：1/2", row(sectionList, 0, R.id.lbl_hlod));

        // the unit test: a paper of the unit's questions
        sections.findViewById(R.id.text_unit_test).performClick();
        // The unit test starts the question screen with learn type 2 and stores a paper of 4
        // questions in App.
        assertEquals("2", startedIntent(sections, QuestionAct.class).getStringExtra("learnType"));
        assertEquals(4, App.getInstance().testPaper.getQuestionList().size());

        // the section screen again without a course (the process was restored): the unit test does not crash
        App.getInstance().currentCourse = null;
        // Rebuilt from the same intent with no current course, tapping the unit test shows
        // 当前章节暂无试题 instead of loading a paper.
        KnowledgePointUnitSectionAct restored = Robolectric.buildActivity(KnowledgePointUnitSectionAct.class, sections.getIntent()).setup().get();
        restored.findViewById(R.id.text_unit_test).performClick();
        waitFor(() -> ShadowToast.showedToast("当前章节暂无试题"));
    }

    @Test
    public void wrongQuestionsListTheirUnitsAndOpenOne() throws Exception {
        String session = start();
        // Answer 101212 to question 10121 of unit 1012 is counted wrong. Learn type 7 therefore
        // lists that one unit at 0% accuracy. Opening it puts unit 1012 and question 10121 into
        // App for the question screen.
        answer(session, "unitid", "1012", "10121", "101212");
        SelectUnitAct act = Robolectric.buildActivity(SelectUnitAct.class, new Intent()
                .putExtra("title", "错题").putExtra("LearnType", "7")).setup().get();
        ListView list = act.findViewById(R.id.list_unit);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("第二章 建筑材料", row(list, 0, R.id.itemTitle));
        assertEquals("正确率0%", row(list, 0, R.id.item_detail));
        list.performItemClick(null, 0, 0);
        assertEquals("7", startedIntent(act, QuestionAct.class).getStringExtra("learnType"));
        assertEquals(1012, (int) App.getInstance().currentUnit.getUnitid());
        assertEquals("10121", App.getInstance().testPaper.getQuestionList().get(0).getqId());
    }

    @Test
    public void performanceReportShowsTheServersFigures() throws Exception {
        String session = start();
        // Two questions are answered and one of them is right, so the accuracy tab later shows 1
        // of 2, which is 50%.
        answer(session, "unitid", "1011", "10111", "101112");
        answer(session, "unitid", "1012", "10121", "101212");
        // a tab tapped before the report has come (here it never comes) does nothing
        System.setProperty("talnono.server", "http://127.0.0.1:1");
        // This screen is built while the server property points at port 1, so its report request
        // fails. Tapping the master tab must then do nothing rather than act on missing data.
        PerformanceReportAct early = Robolectric.buildActivity(PerformanceReportAct.class, new Intent().putExtra("courseid", "101")).setup().get();
        early.findViewById(R.id.performance_layout_master).performClick();
        // The property is restored before the second screen is built, so that screen's request
        // reaches the server.
        System.setProperty("talnono.server", server.url());
        PerformanceReportAct act = Robolectric.buildActivity(PerformanceReportAct.class, new Intent()
                .putExtra("courseName", "通用与基础知识").putExtra("courseid", "101")).setup().get();
        TextView rate = act.findViewById(R.id.performance_text_rate), rank = act.findViewById(R.id.performance_text_rank);
        CircleProgressView circle = act.findViewById(R.id.performance_circle_progress_view);
        // The rank text is set only once the report arrives, so a non-empty rank marks the data as
        // loaded.
        waitFor(() -> rank.getText().length() > 0);
        assertEquals(4, ((ViewPager) act.findViewById(R.id.performance_viewpager)).getAdapter().getCount());
        // 1 of the course's 10 answerable questions right; none of its 7 points mastered (kp10111 also has a case question)
        assertEquals("10分", circle.getText());
        // With one account on the server, the rank is 1 of 1.
        assertEquals("1/1", rank.getText().toString());
        act.findViewById(R.id.performance_layout_master).performClick();
        assertEquals("0分", circle.getText());
        act.findViewById(R.id.performance_layout_answer).performClick();
        // Two questions were answered, shown as 2道 in the circle and 2 in the rate text. One right
        // out of 2 gives 50%.
        assertEquals("2道", circle.getText());
        assertEquals("2", rate.getText().toString());
        act.findViewById(R.id.performance_layout_accuracy).performClick();
        assertEquals("50%", circle.getText());
    }

    @Test
    public void unitListsFollowTheLearnType() throws Exception {
        String session = start();
        // Question 10121 is answered wrong and 10122 right, which puts unit 1012 at 50% accuracy.
        // Question 10111 of unit 1011 is only collected, not answered, so that unit lists at 0.
        answer(session, "unitid", "1012", "10121", "101212");
        answer(session, "unitid", "1012", "10122", "101221,101222,101224");
        call("/App/collect.ashx", "sessionid", session, "qid", "10111", "state", "1");
        Map<String, String> expected = new LinkedHashMap<String, String>();
        // Each learn type maps to its expected unitid:accuracy pairs, each followed by a space.
        // The LinkedHashMap keeps the types in this order, and the key serves as the failure
        // message. Type 5 lists both units, type 7 only the unit with a wrong answer, type 12 only
        // the unit with the collected question, and type 13 none.
        expected.put("5", "1011:0 1012:50 ");
        expected.put("7", "1012:50 ");
        expected.put("12", "1011:0 ");
        expected.put("13", "");
        for (Map.Entry<String, String> e : expected.entrySet()) {
            JSONArray list = call("/App/getunitlistbytype.ashx", "sessionid", session, "courseid", "101", "type", e.getKey()).getJSONArray("unitlist");
            StringBuilder units = new StringBuilder();
            for (int i = 0; i < list.length(); i++) units.append(list.getJSONObject(i).getInt("unitid")).append(':').append(list.getJSONObject(i).getInt("accuracy")).append(' ');
            assertEquals(e.getKey(), e.getValue(), units.toString());
        }

        // the filter switches from wrong questions to the empty favourites: the list empties and shows the empty image
        SelectUnitAct act = Robolectric.buildActivity(SelectUnitAct.class, new Intent().putExtra("title", "错题")
                .putExtra("LearnType", "7").putExtra("fromPage", "PersonCenter")).setup().get();
        ListView list = act.findViewById(R.id.list_unit);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Uncollecting 10111 on the server before switching makes the next list come back empty.
        call("/App/collect.ashx", "sessionid", session, "qid", "10111", "state", "0");
        act.findViewById(R.id.title_txt_nopadding).performClick();
        // The filter is picked from the popup window the title opens, found as the app's latest
        // popup.
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.act_error_collect_note_collect_popwindow).performClick();
        waitFor(() -> act.findViewById(R.id.select_unit_no_data_img_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getCount());
    }

    @Test
    public void reportRanksAndAveragesOverAllAccounts() throws Exception {
        String session = start();
        // A second account, uid 1002, is put straight into the server's accounts and logged in
        // through the login API to get its own session.
        Map<String, Object> other = new HashMap<String, Object>();
        other.put("uid", "1002");
        other.put("username", "other");
        other.put("pwd", "654321");
        server.accounts.byName.put("other", other);
        String session2 = call("/Api/login.ashx", "username", "other", "pwd", "654321").getString("sessionid");
        // This account answers 1 question, wrong, while the other account answers 3. The answer
        // count is therefore 1 against an average of 2, and this account ranks 2 of 2 on count,
        // accuracy and score.
        answer(session, "unitid", "1011", "10111", "101111");
        answer(session2, "unitid", "1011", "10111", "101112");
        answer(session2, "unitid", "1012", "10121", "101211");
        answer(session2, "unitid", "1012", "10122", "101221");
        JSONObject report = call("/App/report/mystats.ashx", "sessionid", session, "courseid", "101",
                "begintime", "2000-01-01 00:00:00", "endtime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        JSONObject answers = report.getJSONObject("answer"), accuracy = report.getJSONObject("accuracy"), stats = report.getJSONObject("stats");
        assertEquals("1", answers.getString("answertimes"));
        assertEquals("2", answers.getString("avgtimes"));
        assertEquals("2/2", answers.getString("paiming"));
        assertEquals(1, answers.getJSONArray("timesArray").getInt(29));
        assertEquals("0", accuracy.getString("accuracy"));
        assertEquals("33", accuracy.getString("avgaccuracy"));
        assertEquals("2/2", accuracy.getString("paiming"));
        assertEquals("0", stats.getString("score"));
        assertEquals("10", stats.getString("avgscore"));
        assertEquals("2/2", stats.getString("paiming"));
    }
}
