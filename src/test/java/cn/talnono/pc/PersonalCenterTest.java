/*
 * Exercises the personal centre: account, bought and buyable courses, phone help, pushed messages,
 * settings and logout. It also covers the payment screen and the received-message list with its
 * selection and deletion. The order() helper takes a buy screen through order creation to the pay
 * screen. Pushed messages are delivered through the push service into MessageDao, and the tests
 * read that store directly.
 */
package cn.talnono.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.PushService;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.talnono.AppTest;
import cn.talnono.PayConfig;
import cn.talnono.R;
import cn.talnono.account.AccountInfoAct;
import cn.talnono.alipush.MessageDao;
import cn.talnono.alipush.MessageEntity;
import cn.talnono.domain.Vip;
import cn.talnono.main.LogInActivity;
import cn.talnono.main.MainAct;
import cn.talnono.main.TitleBackFragment;

public class PersonalCenterTest extends AppTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the buy screen for course 101 and confirms its first period: the order goes to the pay screen. */
    private PalyAct order(EightExamBuyVip buy) {
        // The total must show 98.00 before confirming, or the order would be placed before the
        // price is loaded.
        waitFor(() -> text(buy, R.id.act_eight_exam_buy_vip_total).equals("总计98.00元"));
        buy.findViewById(R.id.act_eight_exam_buy_vip_confirm).performClick();
        // The order is created by a server call. The pay screen starts only after that call
        // replies, so the test waits for it.
        waitFor(() -> shadowOf(buy).peekNextStartedActivity() != null);
        return next(buy, PalyAct.class);
    }

    @Test
    public void personalCentreShowsTheAccountMembershipsPagesMessagesAndSettings() {
        // An icon is set on the account so the header image has something to download.
        server.accounts.byName.get("student").put("icon", "http://img.example/img/picture.png");
        MainAct main = launchMain();
        android.widget.GridView grid = main.findViewById(R.id.gridview_brush);
        waitFor(() -> grid.getCount() == 4);
        grid.performItemClick(null, 0, 0);
        main.findViewById(R.id.main_personal_centerbar).performClick();
        waitFor(() -> main.findViewById(R.id.lyt_account) != null);
        android.widget.ImageView head = main.findViewById(R.id.head_personal_center);
        // Each poll advances the main looper by 100 ms so the loader's delayed reply is delivered.
        // The check passes once a 40-pixel-wide bitmap is shown.
        waitFor(() -> { // the image loader hands its replies on after 100 ms
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return head.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 40;
        });

        main.findViewById(R.id.lyt_account).performClick();
        assertEquals("student", text(next(main, AccountInfoAct.class), R.id.account_info_username));

        main.findViewById(R.id.lyt_my_course).performClick();
        EightExamVip mine = next(main, EightExamVip.class);
        ListView list = mine.findViewById(R.id.act_eight_exam_vip_listview);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        EightExamVipContent detail = next(mine, EightExamVipContent.class);
        assertEquals("岗位知识与专业技能", text(detail, R.id.act_eight_exam_vip_content_title));
        // A cancelled result from the course detail must leave the course list open.
        shadowOf(mine).receiveResult(detail.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(mine.isFinishing());
        // Entering study closes the detail and records one showing of course 102 on the server.
        // Result code 99 then makes the course list finish too.
        detail.findViewById(R.id.tv_studyinto).performClick();
        waitFor(detail::isFinishing);
        assertEquals(1, (int) server.members.shownCourses("1001").get("102"));
        shadowOf(mine).receiveResult(detail.getIntent(), 99, shadowOf(detail).getResultIntent());
        assertTrue(mine.isFinishing());

        main.findViewById(R.id.lyt_my_buycourse).performClick();
        EightExamVip buyList = next(main, EightExamVip.class);
        ListView courses = buyList.findViewById(R.id.act_eight_exam_vip_listview);
        waitFor(() -> courses.getCount() == 2);
        courses.performItemClick(null, 0, 0);
        PalyAct pay = order(next(buyList, EightExamBuyVip.class));
        // The order reaches the pay screen at 98.00.
        assertEquals("98.00", pay.getIntent().getStringExtra("orderprice"));

        main.findViewById(R.id.lyt_my_wchat).performClick();
        next(main, WeChatMyAct.class);
        main.findViewById(R.id.lyt_my_phone).performClick();
        // The phone entry asks first. Only the positive button dials, through a tel: intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("tel:0255550100", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.lyt_my_help).performClick();
        next(main, EightExamFunction.class);
        PushService.deliver(main, "开课通知", "直播今晚开始");
        // Delivery is asynchronous, so the test waits until the message is stored before opening
        // the message screen.
        waitFor(() -> new MessageDao(main).getAll().size() == 1);
        main.findViewById(R.id.lyt_my_message).performClick();
        assertEquals(1, ((ListView) next(main, MessageActivity.class).findViewById(R.id.act_message_listview)).getCount());

        main.findViewById(R.id.lyt_my_setting).performClick();
        PersonalSettings settings = next(main, PersonalSettings.class);
        // Logging out opens the login screen and finishes the main screen. It also writes
        // login_state false, which the default of true proves.
        settings.findViewById(R.id.settings_logout).performClick();
        next(settings, LogInActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("login_state", true));
    }

    @Test
    public void anUnpaidOrderStaysUnpaidWhicheverWayItIsPaid() {
        launchMain();
        Vip vip = new Vip();
        vip.setCourseid("101");
        vip.setCoursename("通用与基础知识");
        EightExamBuyVip buy = Robolectric.buildActivity(EightExamBuyVip.class, new Intent().putExtra("vip", vip)).setup().get();
        // The WeChat app id is cleared so the wait below proves that placing the order fetches it
        // again.
        PayConfig.wxAppId = null;
        PalyAct pay = order(buy);
        Map<String, Object> order = server.members.orders.get(pay.getIntent().getStringExtra("orderid"));
        // The stored order keeps the market price 399 next to the 98.00 it charges.
        assertEquals("399", order.get("market"));
        waitFor(() -> "wx00000000000000a1".equals(PayConfig.wxAppId));

        pay.findViewById(R.id.lbl_Alipay).performClick();
        waitFor(() -> "用户中途取消".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PayTask.lastOrder.contains("total_fee=\"98.00\"") && PayTask.lastOrder.contains("&sign=\""));
        pay.findViewById(R.id.lbl_weixin).performClick();
        waitFor(() -> !WXAPIFactory.sent.isEmpty());
        PayReq req = WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        // The WeChat request's prepay id must match a trade the server created. Neither route
        // opens a success screen or marks the order paid.
        assertTrue(server.members.trades.values().stream().anyMatch(t -> req.prepayId.equals(t.get("prepay_id"))));
        assertNull(shadowOf(pay).peekNextStartedActivity());
        assertFalse((Boolean) order.get("paid"));
    }

    @Test
    public void receivedMessagesAreSelectedAndDeleted() {
        Context app = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 3; i++) PushService.deliver(app, "通知" + i, "内容" + i);
        waitFor(() -> new MessageDao(app).getAll().size() == 3);
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity act = controller.get();
        ListView list = act.findViewById(R.id.act_message_listview);
        // Messages are listed newest first, so the third one delivered is at position 0.
        assertEquals("通知3", ((MessageEntity) list.getItemAtPosition(0)).getMessageTitle());
        // The title fragment's right-hand text toggles edit mode and shows the bottom action bar.
        TextView edit = ((TitleBackFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_title)).getRightText();
        edit.performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.act_message_bottom).getVisibility());
        act.findViewById(R.id.act_message_btn_all_select).performClick();
        // Select-all checks every row and relabels itself as deselect-all.
        assertEquals("全不选", text(act, R.id.act_message_btn_all_select));
        // Idling lets the list lay out its rows so getChildAt can find them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((CheckBox) list.getChildAt(1).findViewById(R.id.item_message_check)).performClick();
        act.findViewById(R.id.act_message_btn_delete).performClick();
        assertEquals(1, new MessageDao(app).getAll().size());
        assertEquals("通知2", new MessageDao(app).getAll().get(0).getMessageTitle());
        assertEquals("全选", text(act, R.id.act_message_btn_all_select));

        PushService.deliver(app, "通知4", "内容4");
        waitFor(() -> new MessageDao(app).getAll().size() == 2);
        // Opening the newest message shows both stored messages in the content list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        MessageActivityContent content = next(act, MessageActivityContent.class);
        assertEquals(2, ((ListView) content.findViewById(R.id.act_message_content_listview)).getCount());
        // Pausing and resuming reloads the list from the store. The opened message then reads as
        // read.
        controller.pause().resume();
        assertEquals(2, list.getCount());
        assertTrue(new MessageDao(app).getAll().get(0).isRead());
        act.findViewById(R.id.act_message_btn_all_select).performClick();
        act.findViewById(R.id.act_message_btn_delete).performClick();
        assertEquals(0, new MessageDao(app).getAll().size());
        // Once every message is deleted, the title text is back to its edit label.
        assertEquals("编辑", edit.getText().toString());
    }
}
