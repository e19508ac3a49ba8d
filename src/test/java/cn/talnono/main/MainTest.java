/*
 * Robolectric tests of the main screen, its tabs, the drawer and the study history, run against
 * the StubServer after logging in through AppTest. Helpers handle the waiting that async replies
 * need: clickItem waits until an adapter position exists, started waits for an activity start
 * before next takes it, records waits for a history page to hold a count, and dialogWith waits for
 * an alert with a given positive button. call posts form requests straight to the server as the
 * logged-in user, and paper uses it to seed answered papers.
 */
package cn.talnono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yyydjk.library.BannerLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.talnono.App;
import cn.talnono.AppTest;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.pc.EightExamVip;
import cn.talnono.question.PerformanceReportAct;
import cn.talnono.question.QuestionAct;
import cn.talnono.question.ReportAct;
import cn.talnono.question.KnowledgePointUnitAct;
import cn.talnono.view.xlist.XListView;

public class MainTest extends AppTest {

    @After
    public void resetStatics() {
        // These statics are changed by the drawer and by night mode and would otherwise carry over
        // into the next test.
        MainAct.menuOpen = MainAct.nightModeChanged = false;
        BaseActivity.nightModeState = 0;
    }

    private static List<String> courses(MainAct main) {
        AdapterView<?> grid = main.findViewById(R.id.gridview_brush);
        List<String> names = new ArrayList<>();
        // The grid items are Course objects, so names are compared as the drill home shows them.
        for (int i = 0; i < grid.getCount(); i++) names.add(((Course) grid.getItemAtPosition(i)).getCourseName());
        return names;
    }

    private static void clickItem(Activity a, int listId, int position) {
        waitFor(() -> a.findViewById(listId) != null && ((AdapterView<?>) a.findViewById(listId)).getCount() > position);
        ((AdapterView<?>) a.findViewById(listId)).performItemClick(null, position, 0);
        // A condition that is already true runs the main looper once, so the work posted by the
        // click completes before the caller goes on.
        waitFor(() -> true);
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    /** The record list of a study-history page (0 practice, 1 reports) once it holds n records. */
    private static XListView records(StudyHistoryAct history, int page, int n) {
        // This is the tag FragmentPagerAdapter gives the fragment of each page of
        // study_history_pager.
        String tag = "android:switcher:" + R.id.study_history_pager + ":" + page;
        // The list counts two extra rows besides the records, so n records show as n + 2; with 10
        // records, position 1 is the first record and 11 is the load-more row.
        waitFor(() -> history.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((ListView) history.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list)).getCount() == n + 2);
        return (XListView) history.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list);
    }

    private static AlertDialog dialogWith(String button) {
        // An earlier dialog may still be the latest one, so the wait also checks that it is
        // showing and compares its positive button's text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && button.equals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks a course on the drill home, then random or in order; BrushSecondFragment shows its units. */
    private static void openCourse(MainAct main, int position, int mode) {
        // The drill home shows three courses plus "添加更多" before a course is picked.
        waitFor(() -> courses(main).size() == 4);
        clickItem(main, R.id.gridview_brush, position);
        // mode is the row index in the chooser dialog; row 1 gives "顺序练习", as the first test
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        waitFor(() -> main.findViewById(R.id.list_brush_second) != null);
    }

    /** Sends a request to the stub server as the logged-in user and returns the reply. */
    private JSONObject call(Context c, String path, String... params) throws Exception {
        // Session and uid are sent unencoded; the extra params must come as name, value pairs, and
        // only the values are URL-encoded.
        StringBuilder body = new StringBuilder("sessionid=" + App.getUser(c).getSessionid() + "&uid=" + App.getUser(c).getUid());
        for (int i = 0; i < params.length; i += 2) body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A paper of unit 1011 with one answer, handed in or left midway. */
    private void paper(Context c, boolean handIn) throws Exception {
        // Starts a paper of unit 1011 with type 31 in order, and then answers its first question
        // with "x".
        JSONObject paper = call(c, "/App/loadpaper/loadinit_v3.2.ashx", "courseid", "101", "unitid", "1011", "type", "31", "isorder", "1");
        String id = paper.getString("paperid");
        call(c, "/App/saveanswerinfo.ashx", "paperid", id, "qid", paper.getJSONArray("list").getJSONObject(0).getString("qid"), "useranswer", "x", "wastetime", "3");
        // Without the hand-in the paper stays midway. The study history lists midway papers on the
        // practice page and handed-in ones on the report page.
        if (handIn) call(c, "/App/handinpaper.ashx", "paperid", id, "state", "1", "accuracy", "0");
    }

    @Test
    public void loginOpensTheMainScreenWhichLoadsTheAccountAndLeavesOnTheSecondBack() {
        // Set to 5 so that the wait below proves the account load changed it to 10.
        MainAct.brushQuestionNumber = 5;
        LogInActivity login = login();
        assertTrue(login.isFinishing());
        // The server account is edited after login but before MainAct starts, so the names can
        // only reach the screen if the main screen loads the account again.
        server.accounts.byName.get("student").put("nickname", "明明");
        server.accounts.byName.get("student").put("linkman", "王小明");
        MainAct main = next(login, MainAct.class);
        waitFor(() -> "明明".equals(App.getUser(main).getNickname()) && "王小明".equals(App.getUser(main).getLinkman())
                && MainAct.brushQuestionNumber == 10 && App.getInstance().projectExists);
        assertEquals(2, MainAct.brushQuestionMode);

        String session = App.getUser(main).getSessionid();
        // The first back press only toasts. The second finishes the screen and kills the process,
        // and the server then drops the session.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        waitFor(() -> server.accounts.session(session) == null);
    }

    @Test
    public void drillHomePractisesAUnitAndAddsCourses() throws Exception {
        LogInActivity login = login();
        // One handed-in paper makes the answer counter read "累计答题： 1道".
        paper(login, true);
        MainAct main = next(login, MainAct.class);
        BannerLayout banner = main.findViewById(R.id.banner);
        // Waits until the banner holds two images and the first has its picture loaded.
        waitFor(() -> banner.getChildCount() == 2 && ((ImageView) banner.getChildAt(0)).getDrawable() != null);
        TextView count = main.findViewById(R.id.user_answer_number);
        waitFor(() -> count.getText().toString().equals("累计答题： 1道"));
        waitFor(() -> courses(main).equals(Arrays.asList("通用与基础知识", "岗位知识与专业技能", "建设工程法规", "添加更多")));

        // Course 1 in order mode: the header shows its name and the mode name is set to "顺序练习".
        openCourse(main, 1, 1);
        assertEquals("岗位知识与专业技能", ((TextView) main.findViewById(R.id.brush_name)).getText().toString());
        assertEquals("顺序练习", HomeFragment.unitTypeName);
        clickItem(main, R.id.list_brush_second, 0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        QuestionAct question = next(main, QuestionAct.class);
        assertEquals("31", question.getIntent().getStringExtra("learnType"));
        assertEquals(4, App.getInstance().testPaper.getQuestionList().size());
        // Opening the first unit loads its four-question paper into App and records unit 1021 as
        // the current unit.
        assertEquals(1021, (int) App.getInstance().currentUnit.getUnitid());

        main.findViewById(R.id.brush_back).performClick();
        waitFor(() -> courses(main).size() == 4);
        ((AdapterView<?>) main.findViewById(R.id.gridview_brush)).performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, ((ListView) main.findViewById(R.id.list_brush_second)).getCount()); // not the last course's units
        main.findViewById(R.id.brush_back).performClick();
        waitFor(() -> courses(main).size() == 4);
        // Position 3 is "添加更多", which opens BrushHomeAct. Row 2 there changes the chosen courses
        // and sets RESULT_OK. The result is delivered by hand, and the drill home then lists two
        // courses.
        clickItem(main, R.id.gridview_brush, 3);
        BrushHomeAct add = next(main, BrushHomeAct.class);
        clickItem(add, R.id.list_brush_add, 2);
        waitFor(() -> shadowOf(add).getResultCode() == Activity.RESULT_OK);
        add.findViewById(R.id.brush_add_back).performClick();
        shadowOf(main).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> courses(main).equals(Arrays.asList("通用与基础知识", "岗位知识与专业技能", "添加更多")));
    }

    @Test
    public void findTabOpensTheCourseToolsOnceACourseIsChosen() throws Exception {
        MainAct main = launchMain();
        main.findViewById(R.id.main_findbar).performClick();
        // With no course chosen, the find tab has the generic title, and tapping the error book
        // only toasts and starts nothing.
        waitFor(() -> main.findViewById(R.id.lyt_error) != null);
        assertEquals("发现", ((TextView) main.findViewById(R.id.act_find_fragmenttitle)).getText().toString());
        main.findViewById(R.id.lyt_error).performClick();
        assertEquals("您还未选择课程", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(main).getNextStartedActivity() == null);

        // Seeds one handed-in and one midway paper, so each history page below holds one record.
        paper(main, true);
        paper(main, false);
        main.findViewById(R.id.main_pagebar).performClick();
        clickItem(main, R.id.gridview_brush, 0);
        // Picking a course in the grid sets the current course; the mode chooser is dismissed
        // unused.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        main.findViewById(R.id.main_findbar).performClick();
        waitFor(() -> "通用与基础知识".equals(((TextView) main.findViewById(R.id.act_find_fragmenttitle)).getText().toString()));
        int[] ids = {R.id.lyt_error, R.id.lyt_collect, R.id.lyt_note, R.id.lyt_mock_test};
        String[] types = {"7", "12", "13", "5"};
        // Each tool starts its screen with its own LearnType extra; getNextStartedActivity
        // consumes each start, so each pass reads the one just made.
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals(types[i], shadowOf(main).getNextStartedActivity().getStringExtra("LearnType"));
        }
        main.findViewById(R.id.lyt_student_analysis).performClick();
        assertEquals("101", next(main, PerformanceReportAct.class).getIntent().getStringExtra("courseid"));
        main.findViewById(R.id.lyt_youwrong).performClick();
        // This entry is not part of the course, so it offers a purchase that opens EightExamVip
        // with isBuy set.
        dialogWith("购买课程").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(started(main, EightExamVip.class).getIntent().getBooleanExtra("isBuy", false));

        main.findViewById(R.id.lyt_study_record).performClick();
        StudyHistoryAct history = next(main, StudyHistoryAct.class);
        // Position 1 is the first record; the midway paper reopens as practice with type 31, and
        // the handed-in one opens its report.
        records(history, 0, 1).performItemClick(null, 1, 0);
        assertEquals("31", started(history, QuestionAct.class).getIntent().getStringExtra("learnType"));
        history.findViewById(R.id.tab_report).performClick();
        records(history, 1, 1).performItemClick(null, 1, 0);
        started(history, ReportAct.class);
    }

    @Test
    public void drawerChoosesTheCourseForEveryTabAndSwitchesNightMode() {
        MainAct main = launchMain();
        main.getSlidingMenu().showMenu();
        assertTrue(MainAct.menuOpen);
        assertEquals("建筑八大员岗位资格考试", ((TextView) main.findViewById(R.id.category_exam)).getText().toString());
        // Picking drawer row 1 closes the drawer and makes course 102 current for every tab: the
        // knowledge entry opens with LearnType "17" and the find tab shows that course's name.
        clickItem(main, R.id.category_courses, 1);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertEquals(102, App.getInstance().currentCourse.getCourseId());
        main.findViewById(R.id.category_knowledge).performClick();
        assertEquals("17", next(main, KnowledgePointUnitAct.class).getIntent().getStringExtra("LearnType"));
        main.findViewById(R.id.main_findbar).performClick();
        waitFor(() -> main.findViewById(R.id.act_find_fragmenttitle) != null);
        assertEquals("岗位知识与专业技能", ((TextView) main.findViewById(R.id.act_find_fragmenttitle)).getText().toString());
        main.findViewById(R.id.main_pagebar).performClick();
        clickItem(main, R.id.gridview_brush, 0);
        // Choosing on the drill home also checks drawer row 0, so both views share a single course
        // choice.
        assertEquals(0, ((ListView) main.findViewById(R.id.category_courses)).getCheckedItemPosition());
        assertEquals(101, main.courseHolder.course.getCourseId());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        main.getSlidingMenu().showMenu();
        // The night switch stores inNight as 2 and replaces MainAct with a new one in night mode,
        // and in that one the switch is checked.
        main.findViewById(R.id.category_night).performClick();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("inNight", 0));
        MainAct night = next(main, MainAct.class);
        assertTrue(night.nightMode);
        waitFor(() -> night.findViewById(R.id.category_night) != null);
        assertTrue(((android.widget.CheckBox) night.findViewById(R.id.category_night)).isChecked());
    }

    @Test
    public void theChosenExamsCoursesComeFirstOnTheDrillHome() {
        // With a default exam saved in the per-user preferences, "建设工程法规" moves to the front of
        // the drill home and the drawer lists a single course.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_1001", Context.MODE_PRIVATE).edit()
                .putString("default_exam", "{'id':'1230','smallclass':[],'title':'二级建造师'}").commit();
        MainAct main = launchMain();
        waitFor(() -> courses(main).equals(Arrays.asList("建设工程法规", "通用与基础知识", "岗位知识与专业技能", "添加更多")));
        assertEquals(1, ((ListView) main.findViewById(R.id.category_courses)).getCount());
    }

    @Test
    public void membershipCheckOffersTheTrialOrThePurchase() {
        MainAct main = launchMain();
        openCourse(main, 0, 0);
        clickItem(main, R.id.list_brush_second, 0);
        AlertDialog trial = dialogWith("购买课程");
        // Course 0 is in trial: the message counts the seconds left, and the negative button
        // starts the free trial and opens unit 1011.
        assertTrue(shadowOf(trial).getMessage().toString().matches("试用中，时间还剩\\d+秒"));
        assertEquals("免费试用", trial.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        trial.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        started(main, QuestionAct.class);
        assertEquals(1011, (int) App.getInstance().currentUnit.getUnitid());

        main.findViewById(R.id.brush_back).performClick();
        // Course 2 has no trial: the negative button only cancels, and the positive one opens the
        // purchase screen.
        openCourse(main, 2, 0);
        clickItem(main, R.id.list_brush_second, 0);
        AlertDialog none = dialogWith("购买课程");
        assertEquals("取消", none.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(started(main, EightExamVip.class).getIntent().getBooleanExtra("isBuy", false));
    }

    @Test
    public void studyHistoryPagesByTen() throws Exception {
        MainAct main = launchMain();
        // Eleven handed-in papers give no practice records and eleven reports, of which the first
        // page shows ten.
        for (int i = 0; i < 11; i++) paper(main, true);
        clickItem(main, R.id.gridview_brush, 0);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        main.findViewById(R.id.main_findbar).performClick();
        waitFor(() -> main.findViewById(R.id.lyt_study_record) != null);
        main.findViewById(R.id.lyt_study_record).performClick();
        StudyHistoryAct history = next(main, StudyHistoryAct.class);
        records(history, 0, 0);
        history.findViewById(R.id.tab_report).performClick();
        XListView reports = records(history, 1, 10);
        // With ten records, row 11 is the load-more row; tapping it loads the eleventh record and
        // hides the row again.
        View more = reports.getAdapter().getView(11, null, reports);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(11, records(history, 1, 11).getAdapter().getCount() - 2);
        assertEquals(View.GONE, more.getVisibility());
        assertEquals("加载更多", ((TextView) more).getText().toString());

        // Once the session ends on the server, tapping a report sends the user to LogInActivity
        // and does not show the empty-paper toast.
        call(main, "/App/loginout.ashx");
        reports.performItemClick(null, 1, 0);
        started(history, LogInActivity.class);
        assertFalse(ShadowToast.showedToast("当前章节暂无试题"));
    }
}
