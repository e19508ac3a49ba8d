package cn.talnono.pc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.talnono.AppTest;
import cn.talnono.PayConfig;
import cn.talnono.R;
import cn.talnono.course.SignAgreementAct;
import cn.talnono.domain.Vip;

public class TmpPaidDTest extends AppTest {
    @Test
    public void paid() {
        launchMain();
        Vip vip = new Vip();
        vip.setCourseid("101");
        vip.setCoursename("x");
        EightExamBuyVip buy = Robolectric.buildActivity(EightExamBuyVip.class, new Intent().putExtra("vip", vip)).setup().get();
        waitFor(() -> ((TextView) buy.findViewById(R.id.act_eight_exam_buy_vip_total)).getText().length() > 0);
        buy.findViewById(R.id.act_eight_exam_buy_vip_confirm).performClick();
        waitFor(() -> shadowOf(buy).peekNextStartedActivity() != null);
        PayConfig.wxAppId = null;
        PalyAct pay = next(buy, PalyAct.class);
        waitFor(() -> PayConfig.wxAppId != null);
        PayTask.answerPaid(true);
        pay.findViewById(R.id.lbl_Alipay).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        SignAgreementAct sign = next(pay, SignAgreementAct.class);
        PayTask.answerPaid(false);
        System.out.println("AGREEMENT " + ((TextView) sign.findViewById(R.id.agreement)).getText());
        assertTrue(((TextView) sign.findViewById(R.id.agreement)).getText().toString().contains("保过协议"));
    }
}
