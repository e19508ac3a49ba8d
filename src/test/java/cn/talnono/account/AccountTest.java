/*
 * Robolectric tests of the account screens against the StubServer: welcome pages on first start,
 * password and SMS login, password recovery, and agreement pages with images. Four tests start
 * from launch, which sets first_start to false and clears loginFlag so no welcome screen is
 * started. The checks read the app's views and toasts, and also the server's account store
 * (server.accounts), whose sessions, codes and passwords show what the server recorded.
 */
package cn.talnono.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.talnono.App;
import cn.talnono.AppTest;
import cn.talnono.R;
import cn.talnono.main.LogInActivity;
import cn.talnono.main.SmsLoginAct;
import cn.talnono.pic.ImageControl;
import cn.talnono.pic.ImageHolder;
import cn.talnono.pic.ImageViewActivity;

public class AccountTest extends AppTest {

    private LogInActivity launch() {
        // loginFlag is static and outlives each activity, so it is reset before every login
        // screen.
        LogInActivity.loginFlag = false;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("first_start", false).commit();
        return Robolectric.buildActivity(LogInActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void firstStartShowsTheWelcomePagesOnlyOnce() {
        // Built without launch, so first_start is unset and the login screen starts WelcomeAct.
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        WelcomeAct welcome = next(login, WelcomeAct.class);
        View open = welcome.findViewById(R.id.btn_open);
        assertEquals(View.GONE, open.getVisibility());
        ((ViewPager) welcome.findViewById(R.id.viewpager)).setCurrentItem(3);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        assertTrue(welcome.isFinishing());

        // A second login screen starts nothing, which shows that finishing the welcome pages
        // stored the first-start flag.
        LogInActivity again = Robolectric.buildActivity(LogInActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void passwordLoginRefusesAWrongPasswordAndLogsInAgainAtTheNextStart() {
        LogInActivity login = launch();
        type(login, R.id.etAccount_act_login, "student");
        type(login, R.id.etPwd_act_login, "wrong");
        login.findViewById(R.id.btnLogin_act_login).performClick();
        // The wrong password is refused by the server asynchronously, so the test waits for the
        // toast instead of asserting at once.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(LogInActivity.loginFlag);

        type(login, R.id.etPwd_act_login, "123456");
        login.findViewById(R.id.btnLogin_act_login).performClick();
        waitFor(() -> LogInActivity.loginFlag);
        String session = App.getAccount(login).getSessionid();
        assertEquals("1001", App.getAccount(login).getUid());
        assertEquals("student", server.accounts.session(session).get("username"));

        // With loginFlag cleared, a new login screen logs in by itself from the saved account, and
        // it gets a new session id.
        LogInActivity.loginFlag = false;
        LogInActivity next = Robolectric.buildActivity(LogInActivity.class).setup().get();
        waitFor(() -> LogInActivity.loginFlag);
        assertFalse(session.equals(App.getAccount(next).getSessionid()));
    }

    @Test
    public void smsLoginChecksTheCodeAndReturnsIsLogin() {
        LogInActivity login = launch();
        login.findViewById(R.id.tvSmsLogin_act_login).performClick();
        SmsLoginAct sms = next(login, SmsLoginAct.class);
        type(sms, R.id.etMobile_act_sms_login, "13800000001");
        sms.findViewById(R.id.btnLogin_act_sms_login).performClick();
        // An empty code is rejected locally with a toast, before any request is sent.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        sms.findViewById(R.id.btnCode_act_sms_login).performClick();
        waitFor(() -> server.accounts.lastCode("13800000001") != null);
        String code = server.accounts.lastCode("13800000001");
        // Picks a six-digit code that surely differs from the one the server sent.
        type(sms, R.id.etCode_act_sms_login, code.equals("000000") ? "111111" : "000000");
        sms.findViewById(R.id.btnLogin_act_sms_login).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sms.isFinishing());

        type(sms, R.id.etCode_act_sms_login, code);
        sms.findViewById(R.id.btnLogin_act_sms_login).performClick();
        waitFor(sms::isFinishing);
        assertTrue(shadowOf(sms).getResultIntent().getBooleanExtra("isLogin", false));
        // Delivers SmsLoginAct's result to the login screen as the system would; the login screen
        // then counts as logged in with uid 1001.
        shadowOf(login).receiveResult(sms.getIntent(), Activity.RESULT_OK, shadowOf(sms).getResultIntent());
        assertTrue(LogInActivity.loginFlag);
        assertEquals("1001", App.getAccount(login).getUid());
    }

    @Test
    public void retrievePasswordResetsItAfterTheSmsCheck() {
        LogInActivity login = launch();
        login.findViewById(R.id.tvForget_act_login).performClick();
        RetrievePasswordAct retrieve = next(login, RetrievePasswordAct.class);
        type(retrieve, R.id.tvAccount_activity_retrieve_password, "student");
        retrieve.findViewById(R.id.btnGetCode_activity_retrieve_password).performClick();
        // The server files the code under uid 1001, not under the name typed. The test waits both
        // for that and for the notice text to appear.
        waitFor(() -> server.accounts.lastCode("1001") != null
                && ((TextView) retrieve.findViewById(R.id.tvAuthNotice_activity_retrieve_password)).length() > 0);
        // The get-code button stays disabled after sending, so codes cannot be requested again at
        // once.
        assertFalse(retrieve.findViewById(R.id.btnGetCode_activity_retrieve_password).isEnabled());

        type(retrieve, R.id.tvAuthCode_activity_retrieve_password, server.accounts.lastCode("1001"));
        retrieve.findViewById(R.id.btnNext_activity_retrieve_password).performClick();
        // peek waits without consuming the start, so next can then take it.
        waitFor(() -> shadowOf(retrieve).peekNextStartedActivity() != null);
        ResetPasswordAct reset = next(retrieve, ResetPasswordAct.class);
        type(reset, R.id.etPwd_activity_reset_password, "newpass1");
        type(reset, R.id.etConfirm_activity_reset_password, "newpass1");
        reset.findViewById(R.id.btnSure_activity_reset_password).performClick();
        waitFor(reset::isFinishing);
        // ResetPasswordAct finishes with RESULT_OK and also starts SuccessTipAct, whose text shows
        // the new password.
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        SuccessTipAct tip = next(reset, SuccessTipAct.class);
        assertTrue(((TextView) tip.findViewById(R.id.text_desc)).getText().toString().contains("newpass1"));
        // The server's stored password proves the reset reached the server, not only the screen.
        assertEquals("newpass1", server.accounts.byName.get("student").get("pwd"));
    }

    @Test
    public void agreementsShowTheirTextAndImages() {
        LogInActivity login = launch();
        login.findViewById(R.id.tvAgreement_act_login).performClick();
        UserAgreementAct agreement = next(login, UserAgreementAct.class);
        // The user agreement page loads its page from the server address the app was pointed at.
        assertEquals(server.url() + "/api/statement_bdy.htm", shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl());

        ViewAgreementAct view = Robolectric.buildActivity(ViewAgreementAct.class, new android.content.Intent()
                .putExtra("agreement", "<p>保过协议</p><img src=\"http://img.example/img/picture.png\"/>")).setup().get();
        TextView text = view.findViewById(R.id.agreement);
        assertTrue(text.getText().toString().startsWith("保过协议"));
        // Waits until the image is downloaded into the cache directory and the ImageSpan's
        // drawable has been replaced by one more than one pixel wide.
        waitFor(() -> text.getText() != null && view.getCacheDir().list().length > 0 && !text.getText().toString().isEmpty()
                && ((Spanned) text.getText()).getSpans(0, text.length(), android.text.style.ImageSpan.class)[0].getDrawable().getIntrinsicWidth() > 1);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        assertNotNull(ImageHolder.imagePath);
        ImageViewActivity image = next(view, ImageViewActivity.class);
        // The image view gets its drawable only once the window has focus, so focus is given by
        // hand.
        image.onWindowFocusChanged(true);
        assertNotNull(((ImageControl) image.findViewById(R.id.common_imageview_imageControl1)).getDrawable());
    }
}
