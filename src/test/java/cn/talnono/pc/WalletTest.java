/*
 * Drives the app's course-buying, my-courses, coupon, wallet and exam-choice screens through
 * Robolectric, and checks both what they show and what the server state held by the AppTest base
 * records. Each test starts from the main screen, opens a screen from its menu by label, and
 * follows the activities each click starts. Loads that finish later are awaited with waitFor
 * before any assertion. The money checks read and seed server.members.balances and the order
 * records for user 1001, so the worked totals below depend on the seeded prices. Small static
 * helpers find lists, row texts and tab fragments, so each test reads as a path of taps.
 */
package cn.talnono.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.talnono.AppTest;
import cn.talnono.R;
import cn.talnono.account.AccountChargeAct;
import cn.talnono.course.SelectExamAct;
import cn.talnono.domain.Course;
import cn.talnono.main.MainAct;

public class WalletTest extends AppTest {

    private static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list of the course tab (0 valid, 1 expired, 2 frozen) of the my-courses screen. */
    private static ListView tab(FragmentActivity a, int index) {
        // Relies on the fragment manager listing the tab fragments in tab order, so index 2 exists
        // only after the frozen tab has been opened.
        Fragment f = a.getSupportFragmentManager().getFragments().get(index);
        return (ListView) f.getView().findViewById(R.id.listView_fragment_list);
    }

    private Map<String, Object> order(PalyAct pay) {
        // The pay screen carries the order id in its "orderid" extra, so this returns the server's
        // record of that very order.
        return server.members.orders.get(pay.getIntent().getStringExtra("orderid"));
    }

    @Test
    public void myCoursesShowTheValidExpiredAndFrozenOnes() {
        MainAct main = launchMain();
        MyCourseAct mine = more(main, "已购课程", MyCourseAct.class);
        // Both lists are checked for null because findViewById can return null until the layout
        // holding them is in place. The wait ends with 3 courses available and 1 unavailable.
        waitFor(() -> list(mine, R.id.list_available_course) != null && list(mine, R.id.list_available_course).getCount() == 3
                && list(mine, R.id.list_unavailable_course) != null && list(mine, R.id.list_unavailable_course).getCount() == 1);
        ListView available = list(mine, R.id.list_available_course);
        // Builds a fresh row for position 0 from the adapter rather than reading a laid-out child,
        // so it works without a layout pass. An available course's title is drawn in black.
        assertEquals(Color.BLACK, ((TextView) available.getAdapter().getView(0, null, available).findViewById(R.id.itemTitle)).getCurrentTextColor());
        assertEquals("岗位知识与专业技能", ((Course) list(mine, R.id.list_unavailable_course).getItemAtPosition(0)).getCourseName());

        MyCourseActivity tabs = more(main, "我的课程", MyCourseActivity.class);
        // The valid tab holds 2 courses and the expired tab holds 1. The frozen tab fills only
        // after its label is tapped, and after that the label is disabled.
        waitFor(() -> tab(tabs, 0).getCount() == 2 && tab(tabs, 1).getCount() == 1);
        tabs.findViewById(R.id.lbl_MyCourseFreeze).performClick();
        waitFor(() -> tab(tabs, 2).getCount() == 1);
        assertEquals("建设工程法规", text(tab(tabs, 2).getAdapter().getView(0, null, tab(tabs, 2)), R.id.itemTitle));
        assertFalse(tabs.findViewById(R.id.lbl_MyCourseFreeze).isEnabled());
    }

    /** Picks the exam 建筑八大员 for buying courses, and gets its courses to choose classes from. */
    private ClassesListAct classes(MainAct main) {
        ExamTypeListAct types = more(main, "选课", ExamTypeListAct.class);
        waitFor(() -> list(types, R.id.list_exam).getCount() == 2);
        // The bottom title stays hidden when the exam list is opened from the course-buying menu.
        assertEquals(View.GONE, types.findViewById(R.id.bottom_title).getVisibility());
        list(types, R.id.list_exam).performItemClick(null, 0, 0);
        SelectExamAct exams = next(types, SelectExamAct.class);
        list(exams, R.id.listView_act_select_exam).performItemClick(null, 0, 0);
        // Waits until the exam screen has started its next activity, since next() needs one to
        // take.
        waitFor(() -> shadowOf(exams).peekNextStartedActivity() != null);
        return next(exams, ClassesListAct.class);
    }

    /** Taps a class cell of a course row; a recycled cell may be passed in. */
    private static View tap(ClassesListAct act, int course, int cls, View recycled) {
        ListView courses = list(act, R.id.list_course);
        // A new row view is made for the course on each call, so the grid comes from that fresh
        // row. Only the cell may be recycled, which exercises the adapter's convertView path.
        GridView grid = courses.getAdapter().getView(course, null, courses).findViewById(R.id.gridView);
        View cell = grid.getAdapter().getView(cls, recycled, grid);
        cell.performClick();
        return cell;
    }

    @Test
    public void choosesClassesSeesThemOrdersAndPaysFromTheBalance() {
        MainAct main = launchMain();
        ClassesListAct act = classes(main);
        assertEquals(2, list(act, R.id.list_course).getCount());
        // Course 0, class 2 costs 68.0. The returned cell is then passed back as a recycled view
        // for course 1, class 1. That class is drawn in the hint colour, and tapping it leaves the
        // total at 68.0. Course 1, class 0 then adds 98.0, giving 166.0.
        View cell = tap(act, 0, 2, null);
        assertEquals("68.0", ((TextView) act.findViewById(R.id.total_price)).getText().toString());
        tap(act, 1, 1, cell);
        assertEquals("68.0", ((TextView) act.findViewById(R.id.total_price)).getText().toString());
        assertEquals(act.getResources().getColor(R.color.text_hint), ((TextView) cell).getCurrentTextColor());
        tap(act, 1, 0, null);
        assertEquals("166.0", ((TextView) act.findViewById(R.id.total_price)).getText().toString());

        act.findViewById(R.id.btn_classes_detail).performClick();
        ClassesDetailAct detail = next(act, ClassesDetailAct.class);
        assertEquals(2, list(detail, R.id.list_detail_course).getCount());

        // Checking out creates an unpaid order of 166.0 and opens the pay screen.
        act.findViewById(R.id.btn_check).performClick();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        PalyAct pay = next(act, PalyAct.class);
        assertEquals(166.0, pay.getIntent().getDoubleExtra("orderprice", 0), 0.001);
        assertEquals(Boolean.FALSE, order(pay).get("paid"));
        // The balance is raised to 200.0 so the order can be paid from it. Paying 166.0 leaves
        // 34.0, and the pay screen finishes once payment succeeds.
        server.members.balances.put("1001", 200.0);
        pay.findViewById(R.id.lbl_balance).performClick();
        waitFor(pay::isFinishing);
        assertEquals(Boolean.TRUE, order(pay).get("paid"));
        assertEquals(34.0, server.members.balances.get("1001"), 0.001);
        // Each bought course is recorded for user 1001 under its course id, with the class type
        // chosen for it.
        assertEquals("视频精讲班", server.wallet.courses.get("1001").get("102").get("coursetype"));
        assertEquals("习题精讲班", server.wallet.courses.get("1001").get("101").get("coursetype"));
    }

    @Test
    public void anOrderOverTheBalanceIsRefused() {
        ClassesListAct act = classes(launchMain());
        // Only the 68.0 class is chosen, which exceeds the seeded balance of 20.5. Payment is
        // refused with a toast starting 余额不足, the pay screen stays open, the order stays unpaid
        // and the balance is untouched.
        tap(act, 0, 2, null);
        act.findViewById(R.id.btn_check).performClick();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        PalyAct pay = next(act, PalyAct.class);
        pay.findViewById(R.id.lbl_balance).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("余额不足"));
        assertFalse(pay.isFinishing());
        assertEquals(Boolean.FALSE, order(pay).get("paid"));
        assertEquals(20.5, server.members.balances.get("1001"), 0.001);
    }

    @Test
    public void addsHoursToACourseAndPaysFromTheBalance() {
        MainAct main = launchMain();
        MyCourseActivity tabs = more(main, "我的课程", MyCourseActivity.class);
        waitFor(() -> tab(tabs, 0).getCount() == 2);
        ListView valid = tab(tabs, 0);
        // The row is found by its title rather than assumed, so the test does not depend on the
        // order in which the valid courses are listed.
        int row = "通用与基础知识".equals(text(valid.getAdapter().getView(0, null, valid), R.id.itemTitle)) ? 0 : 1;
        valid.performItemClick(null, row, 0);
        // Item 1 of the dialog the row opens leads to the course-type choice, which offers a
        // single option priced 20.0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ChooseCourseTypeAct choose = next(tabs, ChooseCourseTypeAct.class);
        ListView options = list(choose, R.id.listView_act_course_type);
        assertEquals(1, options.getCount());
        options.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(choose).peekNextStartedActivity() != null);
        PalyAct pay = next(choose, PalyAct.class);
        assertEquals(20.0, pay.getIntent().getDoubleExtra("orderprice", 0), 0.001);
        pay.findViewById(R.id.lbl_balance).performClick();
        waitFor(pay::isFinishing);
        // Paying 20.0 from the seeded 20.5 leaves 0.5.
        assertEquals(0.5, server.members.balances.get("1001"), 0.001);

        // Results are handed back step by step with receiveResult: from the pay screen to the
        // chooser, then from the chooser to my-courses. Each receiving screen finishes, and the
        // course row then shows 22 hours left.
        shadowOf(choose).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), null);
        assertTrue(choose.isFinishing());
        shadowOf(tabs).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), null);
        waitFor(() -> text(tab(tabs, 0).getAdapter().getView(row, null, tab(tabs, 0)), R.id.itemType).contains("剩余22学时"));
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void onlyUnusedCouponsInTimeAreOfferedTheOthersAreInvalid() {
        MainAct main = launchMain();
        CouponListAct all = more(main, "我的优惠券", CouponListAct.class);
        // The coupon list offers only the one unused, in-date coupon, a 20.0 new-user coupon. The
        // valid view also shows 1 coupon and the expired view shows 2.
        waitFor(() -> list(all, R.id.listView).getCount() == 1);
        View row = list(all, R.id.listView).getAdapter().getView(0, null, list(all, R.id.listView));
        assertEquals("新用户", text(row, R.id.lbl_name));
        assertEquals("20.0元", text(row, R.id.lbl_amount));
        MyCouponFragment1 valid = more(main, "可用优惠券", MyCouponFragment1.class);
        waitFor(() -> list(valid, R.id.listView).getCount() == 1);
        MyCouponFragment2 expired = more(main, "过期优惠券", MyCouponFragment2.class);
        waitFor(() -> list(expired, R.id.listView).getCount() == 2);

        // Marking the seeded coupon used in the server's seed data removes it from a freshly
        // opened coupon list, which then shows none.
        server.seed.getAsJsonArray("coupons").get(0).getAsJsonObject().addProperty("used", true);
        CouponListAct none = more(main, "我的优惠券", CouponListAct.class);
        waitFor(() -> list(none, R.id.listView).getCount() == 0);
    }

    @Test
    public void walletShowsBalanceCoinsAndCouponsAndRechargesThroughThePayScreen() {
        MainAct main = launchMain();
        MyWalletAct wallet = more(main, "我的钱包", MyWalletAct.class);
        // The balance of 20.5 and the 30 coins are shown with the currency sign and two decimals.
        assertEquals("￥ 20.50", ((TextView) wallet.findViewById(R.id.tvBalance_act_my_wallet)).getText().toString());
        assertEquals("￥ 30.00", ((TextView) wallet.findViewById(R.id.tvCoin_act_my_wallet)).getText().toString());

        // Switching to the coupon view hides the wallet layout and lists the 1 usable coupon. Its
        // "more" link opens the 2 invalid ones.
        wallet.findViewById(R.id.btnCoupon_act_my_wallet).performClick();
        assertEquals(View.GONE, wallet.findViewById(R.id.layoutWallet_act_my_wallet).getVisibility());
        waitFor(() -> ((ListView) wallet.findViewById(R.id.listView_fragment_list)).getCount() == 1);
        wallet.findViewById(R.id.tvMore_fragment_list).performClick();
        InvalidCouponAct invalid = next(wallet, InvalidCouponAct.class);
        waitFor(() -> ((ListView) invalid.findViewById(R.id.listView_fragment_list)).getCount() == 2);

        wallet.findViewById(R.id.tvCharge_act_my_wallet).performClick();
        AccountChargeAct charge = next(wallet, AccountChargeAct.class);
        ((EditText) charge.findViewById(R.id.etAmount_act_account_charge)).setText("50");
        charge.findViewById(R.id.btnCharge_act_account_charge).performClick();
        PalyAct pay = next(charge, PalyAct.class);
        assertTrue(pay.getIntent().getBooleanExtra("accountRecharge", false));
        assertEquals("50.0", String.valueOf(pay.getIntent().getExtras().get("orderprice")));
        assertEquals(View.GONE, pay.findViewById(R.id.lbl_balance).getVisibility());
    }

    @Test
    public void choosesAnExamTypeAndMakesTheExamTheDefault() {
        MainAct main = launchMain();
        ExamTypeListAct types = more(main, "考试类型", ExamTypeListAct.class);
        ListView list = list(types, R.id.list_exam);
        // The list holds two exam types, the first titled 建造师、造价工程师.
        waitFor(() -> list.getCount() == 2);
        assertEquals("建造师、造价工程师", text(list.getAdapter().getView(0, null, list), R.id.child_itemTitle));
        list.performItemClick(null, 0, 0);
        SelectExamAct exams = next(types, SelectExamAct.class);
        // Choosing item 1 finishes the exam screen and saves the choice as default_exam in the
        // per-user preferences file user_1001.
        list(exams, R.id.listView_act_select_exam).performItemClick(null, 1, 0);
        assertTrue(exams.isFinishing());
        assertTrue(exams.getSharedPreferences("user_1001", Context.MODE_PRIVATE).getString("default_exam", "").contains("二级建造师"));
        Intent result = shadowOf(exams).getResultIntent();
        // The result is handed back to the type list, which then finishes too.
        shadowOf(types).receiveResult(exams.getIntent(), Activity.RESULT_OK, result);
        assertTrue(types.isFinishing());
    }
}
