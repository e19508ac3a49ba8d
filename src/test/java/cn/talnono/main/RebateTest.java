/*
 * Drives the rebate screens end to end against the in-process test server, with user 1001 logged
 * in. The tests cover the rebate total, the paged details and invitations, rules and sharing,
 * withdrawal with payee choice and balance checks, and the SMS-guarded exam-period change. Screens
 * are reached from the main activity's menu or by building them directly. Each step then waits on
 * the UI or on server state, because replies arrive asynchronously. The rebate() helper is the
 * common entry: it opens the rebate screen and returns once its total has loaded.
 */
package cn.talnono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.talnono.App;
import cn.talnono.AppTest;
import cn.talnono.R;
import cn.talnono.view.xlist.XListView;

public class RebateTest extends AppTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows of a rebate list (header and footer left out). */
    private static int rows(XListView list) {
        // Header and footer views count as adapter positions, so they are subtracted. This leaves
        // only the data rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The text a row shows in one of its views. */
    private static String row(XListView list, int row, int id) {
        // The position is row + 1 because the list's header occupies position 0. With this offset,
        // row 0 is the first data row. A fresh view is built for that position and the given text
        // view is read from it.
        return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(id)).getText().toString();
    }

    private static RecommendedRebate rebate() {
        RecommendedRebate rebate = more(launchMain(), "推荐返利", RecommendedRebate.class);
        // The total only reads 247.60 once the server reply has been bound. Returning earlier
        // would let callers click buttons on an unloaded screen.
        waitFor(() -> text(rebate, R.id.recommender_rebate_money).equals("247.60"));
        return rebate;
    }

    @Test
    public void rebateShowsItsTotalDetailsInvitationsRulesAndSharesTheInvitation() {
        RecommendedRebate rebate = rebate();
        rebate.findViewById(R.id.recommender_rebate_detail).performClick();
        XListView details = next(rebate, RebateDetail.class).findViewById(R.id.rebatedetail_listview);
        // Ten rows is one full first page of rebate details.
        waitFor(() -> rows(details) == 10);
        assertEquals("￥ 29.80", row(details, 0, R.id.rebatedetail_item_amount));
        assertEquals("2025-03-12日", row(details, 0, R.id.rebatedetail_item_addtime));

        rebate.findViewById(R.id.recommender_rebate_invite_detail).performClick();
        XListView invites = next(rebate, RebateDetail.class).findViewById(R.id.rebatedetail_listview);
        waitFor(() -> rows(invites) == 2);
        assertEquals("邀请138****0012注册成功", row(invites, 0, R.id.rebatedetail_item_events));

        rebate.findViewById(R.id.recommender_rebate_rules).performClick();
        next(rebate, RebateRules.class);
        rebate.findViewById(R.id.recommender_rebate_invite_friend).performClick();
        // The invite button starts a chooser, so the actual share intent is nested in its
        // EXTRA_INTENT. Its text must end with the rebate page path carrying user id 1001.
        Intent share = shadowOf(rebate).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/rebate.jsp?uId=1001"));
    }

    @Test
    public void rebateDetailsLoadTheLastPageAndRefreshFromTheFirst() {
        login();
        RebateDetail detail = Robolectric.buildActivity(RebateDetail.class).setup().get();
        XListView list = detail.findViewById(R.id.rebatedetail_listview);
        waitFor(() -> rows(list) == 10);
        // The footer is the last adapter position. While more pages remain, it is visible and
        // loads the next page when clicked.
        TextView footer = (TextView) list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        // The second page adds 2 rows (10 + 2 = 12), which is the last page. That is why the
        // footer is then expected to be gone.
        waitFor(() -> rows(list) == 12);
        assertEquals("2025-01-06日", row(list, 11, R.id.rebatedetail_item_addtime));
        assertEquals(View.GONE, footer.getVisibility());
        // Refreshing reloads from the first page. The list should drop back to 10 rows and show
        // the footer again.
        detail.onRefresh();
        // Growing the width by one pixel makes the list run a fresh layout pass before the wait
        // polls it.
        list.layout(0, 0, list.getWidth() + 1, list.getHeight());
        waitFor(() -> rows(list) == 10 && footer.getVisibility() == View.VISIBLE);
    }

    @Test
    public void withdrawalTakesAnEarlierPayeeRefusesMoreThanTheBalanceAndAcceptsAllOfIt() {
        RecommendedRebate rebate = rebate();
        rebate.findViewById(R.id.recommender_rebate_apply_withdrawal).performClick();
        WithDrawal withdrawal = next(rebate, WithDrawal.class);
        // The withdrawable amount is shown without its fraction, and the ID card comes from the
        // account.
        assertEquals("￥ 147", text(withdrawal, R.id.rebate_withdrawal_money));
        assertEquals("130602199001010011", text(withdrawal, R.id.rebate_withdrawal_idcard));

        withdrawal.findViewById(R.id.rebate_withdrawal_img).performClick();
        RebateDetail payees = next(withdrawal, RebateDetail.class);
        ListView list = payees.findViewById(R.id.rebatedetail_listview);
        waitFor(() -> list.getCount() == 3);
        // Picking position 1 of the three earlier payees makes the screen finish with result code
        // 5.
        list.performItemClick(null, 1, 0);
        assertEquals(5, shadowOf(payees).getResultCode());
        // Robolectric does not pass results back by itself. The payee screen's result is handed to
        // the withdrawal screen by hand, and the name, account number and bank are then checked
        // there.
        shadowOf(withdrawal).receiveResult(payees.getIntent(), 5, shadowOf(payees).getResultIntent());
        assertEquals("王小明", text(withdrawal, R.id.rebate_withdrawal_name));
        assertEquals("6222020000000001", text(withdrawal, R.id.rebate_withdrawal_alipaynumber));
        assertEquals("中国工商银行河北保定大学支行", text(withdrawal, R.id.rebate_withdrawal_accounttype));

        EditText amount = withdrawal.findViewById(R.id.rebate_withdrawal_gold);
        amount.setText("148");
        // 148 exceeds the shown 147. The refusal toast appears at once, without waiting, so this
        // check runs on the client.
        withdrawal.findViewById(R.id.rebate_withdrawal_button).performClick();
        assertEquals("输入金额超出可提现金额", ShadowToast.getTextOfLatestToast());
        amount.setText("147");
        withdrawal.findViewById(R.id.rebate_withdrawal_button).performClick();
        waitFor(() -> "提现申请已提交".equals(ShadowToast.getTextOfLatestToast()));
        // After withdrawing 147 the server balance is 0.6, and the payee name is stored with the
        // request.
        assertEquals(0.6, server.centre.balance("1001"), 0.001);
        assertEquals("王小明", server.centre.withdrawals.get("1001").get(0).get("truename"));

        amount.setText("1");
        // The screen still shows the old balance, so an amount of 1 passes the client check and
        // goes to the server. The server's reply brings back the over-balance toast, while its
        // list now holds two entries.
        withdrawal.findViewById(R.id.rebate_withdrawal_button).performClick();
        waitFor(() -> "输入金额超出可提现金额".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.centre.withdrawals.get("1001").size());

        withdrawal.findViewById(R.id.rebate_withdrawal_payees).performClick();
        SelectPayee saved = next(withdrawal, SelectPayee.class);
        ListView savedList = saved.findViewById(R.id.rebate_selectpayee_listview);
        assertEquals(1, savedList.getCount());
        // Clearing the saved payees hides the list.
        saved.findViewById(R.id.rebate_selectpayee_listview_clear).performClick();
        assertEquals(View.GONE, savedList.getVisibility());
        // The saved payees are comma-joined parallel lists. Here there are two names and two
        // numbers but only one non-empty bank, and the rebuilt screen then lists a single payee.
        saved.getSharedPreferences("selectPayee1001", Context.MODE_PRIVATE).edit().putString("getPayName", "王小明,李四")
                .putString("getAccountNumber", "6222020000000001,6222020000000002").putString("getAccountType", "中国工商银行,").commit();
        savedList = Robolectric.buildActivity(SelectPayee.class).setup().get().findViewById(R.id.rebate_selectpayee_listview);
        assertEquals(1, savedList.getCount());

        // A freshly built withdrawal screen has no loaded balance. Even with every field filled
        // with 1, the request is refused with the over-balance toast.
        WithDrawal noBalance = Robolectric.buildActivity(WithDrawal.class).setup().get();
        for (int id : new int[]{R.id.rebate_withdrawal_gold, R.id.rebate_withdrawal_name, R.id.rebate_withdrawal_alipaynumber, R.id.rebate_withdrawal_accounttype}) {
            ((EditText) noBalance.findViewById(id)).setText("1");
        }
        noBalance.findViewById(R.id.rebate_withdrawal_button).performClick();
        assertEquals("输入金额超出可提现金额", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void examPeriodChangesOnlyWithTheSmsCode() {
        MainAct main = launchMain();
        GridView courses = main.findViewById(R.id.gridview_brush);
        waitFor(() -> courses.getCount() > 1);
        courses.performItemClick(null, 0, 0);
        ValidateCodeAct validate = more(main, "更换考期", ValidateCodeAct.class);
        // The SMS screen receives the current course id as its "token" extra.
        String course = validate.getIntent().getStringExtra("token");
        assertEquals(String.valueOf(App.getInstance().currentCourse.getCourseId()), course);
        assertEquals("您的手机号码： 138****0001", text(validate, R.id.tvMobile_act_sms_verification));
        validate.findViewById(R.id.btnValidate_act_sms_verification).performClick();
        // Sending a code is asynchronous, so the test waits until the server has issued one for
        // this user.
        waitFor(() -> server.accounts.lastCode("kq1001") != null);
        String code = server.accounts.lastCode("kq1001");

        ((EditText) validate.findViewById(R.id.etCode_act_sms_verification)).setText(code.equals("000000") ? "111111" : "000000");
        validate.findViewById(R.id.btnSure_act_sms_verification).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code must leave the exam period unchanged on the server.
        assertEquals("202506", server.centre.examPeriod("1001", course));

        ((EditText) validate.findViewById(R.id.etCode_act_sms_verification)).setText(code);
        validate.findViewById(R.id.btnSure_act_sms_verification).performClick();
        // The correct code changes the period and sets RESULT_OK. Confirming the dialog then
        // finishes the screen.
        waitFor(() -> shadowOf(validate).getResultCode() == Activity.RESULT_OK);
        assertEquals("202511", server.centre.examPeriod("1001", course));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(validate::isFinishing);
    }
}
