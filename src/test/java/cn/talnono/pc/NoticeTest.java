/*
 * Checks the notice list and its read marks, feedback validation and submission, and the
 * online-consulting hand-off. All of these run against the test server as user 1001, starting from
 * the main menu. Reads, feedback and chat login are verified through server or chat-SDK state
 * rather than the UI alone.
 */
package cn.talnono.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.talnono.AppTest;
import cn.talnono.R;
import cn.talnono.domain.Notice;
import cn.xiaoneng.uiapi.Ntalker;

public class NoticeTest extends AppTest {

    @Test
    public void noticesAreListedReadAndThenMarkedRead() {
        NoticeListAct list = more(launchMain(), "通知", NoticeListAct.class);
        ListView notices = list.findViewById(R.id.list_notice);
        // Three notices come from the server. The first one starts unread, marked "0".
        waitFor(() -> notices.getCount() == 3);
        assertEquals("六月考期报名开始", ((Notice) notices.getItemAtPosition(0)).getTitle());
        assertEquals("0", ((Notice) notices.getItemAtPosition(0)).getIfread());

        notices.performItemClick(null, 0, 0);
        TextView content = next(list, NoticeAct.class).findViewById(R.id.lbl_notice);
        waitFor(() -> content.getText().toString().startsWith("六月考期网上报名已开始"));

        // A newly built list reloads from the server. Opening the first notice has marked it "1",
        // while the second stays "0".
        ListView reloaded = Robolectric.buildActivity(NoticeListAct.class).setup().get().findViewById(R.id.list_notice);
        waitFor(() -> reloaded.getCount() == 3);
        assertEquals("1", ((Notice) reloaded.getItemAtPosition(0)).getIfread());
        assertEquals("0", ((Notice) reloaded.getItemAtPosition(1)).getIfread());

        NoticeListAct none = Robolectric.buildActivity(NoticeListAct.class).setup().get();
        // The request code -1 is passed with an otherwise successful reply. The screen must then
        // show its empty-state view.
        none.onJsonResponse(new org.json.JSONObject(java.util.Map.of("errcode", 0)), -1); // a reply without "data"
        assertEquals(android.view.View.VISIBLE, none.findViewById(R.id.no_message).getVisibility());
    }

    @Test
    public void feedbackIsSentOnlyWithTextAndAValidPhoneOrEmail() {
        FeedbackAct feedback = more(launchMain(), "意见反馈", FeedbackAct.class);
        EditText content = feedback.findViewById(R.id.feedback_content), contact = feedback.findViewById(R.id.feedback_contact);
        // Each row holds the content, the contact and the expected dialog message. The refused
        // cases are: empty content, a 10-digit number, an 11-digit number not starting with 1, and
        // an email whose domain has no dot.
        String[][] refused = {{"", "13800000001", "反馈内容为空"}, {"解析太少", "1380000000", "联系方式格式不正确"},
                {"解析太少", "23800000001", "联系方式格式不正确"}, {"解析太少", "student@example", "联系方式格式不正确"}};
        for (String[] r : refused) {
            content.setText(r[0]);
            contact.setText(r[1]);
            feedback.findViewById(R.id.btn_submit).performClick();
            assertEquals(r[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // No refused attempt may reach the server.
        assertTrue(server.centre.feedback.isEmpty());

        contact.setText("student@example.com");
        feedback.findViewById(R.id.btn_submit).performClick();
        // The feedback is stored with the contact and user id 1001. Confirming the success dialog
        // then closes the screen.
        waitFor(() -> "意见反馈成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("student@example.com", server.centre.feedback.get(0).get("tel"));
        assertEquals("1001", server.centre.feedback.get(0).get("uid"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(feedback::isFinishing);
    }

    @Test
    public void consultingLogsIntoTheChatWithTheMemberTierThenCloses() {
        // Clearing the chat target first proves that the value checked below is set by this run.
        Ntalker.getInstance().chat = null;
        OnlineConsulting consulting = more(launchMain(), "在线咨询", OnlineConsulting.class);
        // The consulting screen only hands off to the chat SDK and finishes itself. The SDK must
        // hold the user id, member level 2 and the chat target.
        waitFor(consulting::isFinishing);
        assertEquals("1001", Ntalker.getInstance().uid);
        assertEquals(2, Ntalker.getInstance().level);
        assertEquals("YOUR_SETTING_ID/机器人", Ntalker.getInstance().chat);
    }
}
