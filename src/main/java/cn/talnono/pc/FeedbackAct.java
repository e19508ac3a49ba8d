/*
 * Collects feedback text and a contact, which can be a phone number or an email, checks both, and
 * posts them as a form request together with the current user's uid. The reply brings up a success
 * alert whose button closes the screen. The two focus listeners only recolour the underline
 * beneath each field.
 */
package cn.talnono.pc;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.CommonDialog;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import util.PriceFormatter;

import java.util.HashMap;

import org.json.JSONObject;

public class FeedbackAct extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_feedback);
        ((EditText) findViewById(R.id.feedback_content)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, and each time colours this field's
                // underline blue and the other field's grey.
                findViewById(R.id.feedback_content_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
                findViewById(R.id.feedback_contact_line).setBackgroundColor(Color.parseColor("#bababa"));
            }
        });
        ((EditText) findViewById(R.id.feedback_contact)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                findViewById(R.id.feedback_content_line).setBackgroundColor(Color.parseColor("#bababa"));
                findViewById(R.id.feedback_contact_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                String content = ((EditText) findViewById(R.id.feedback_content)).getText().toString();
                String contact = ((EditText) findViewById(R.id.feedback_contact)).getText().toString();
                // Checks run in order: empty content first, then the contact must pass
                // PriceFormatter.isMobile or isEmail. A failing check shows its message and sends
                // nothing.
                if (TextUtils.isEmpty(content)) {
                    showMessage("反馈内容为空");
                } else if (PriceFormatter.isMobile(contact)||PriceFormatter.isEmail(contact)) {
                    submitFeedback(content, contact);
                } else {
                    showMessage("联系方式格式不正确");
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    protected void submitFeedback(String content, String contact) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The contact goes under tel whether it is a phone number or an email.
        params.put("uid", App.getUser(context).getUid());
        params.put("content", content);
        params.put("tel", contact);
        sendFormRequest("http://api.courses.example/App/feedback.ashx", params);
    }

    @Override
    protected void handleResponse(JSONObject result, int requestCode) {
        super.handleResponse(result, requestCode);
        // Any response that reaches this override is treated as success; the screen closes only
        // once a dialog button is pressed.
        showAlert("意见反馈成功", new CommonDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(int which, View view) {
                finish();
            }
        });
    }

}
