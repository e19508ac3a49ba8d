/*
 * Logs the user in with an SMS code. The send-code button checks the mobile number, requests a
 * code and starts a countdown that runs on the shared handler and locks the button until it
 * reaches zero. The login button sends the entered code, together with the common app and device
 * parameters, under a separate request mark. handleResponse acts only on the login reply: when
 * errcode is 0 it maps the JSON onto an Account, records it in analytics and preferences, and
 * finishes with RESULT_OK and isLogin set to true.
 */
package cn.talnono.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Account;

import com.alibaba.sdk.android.man.MANServiceProvider;
import com.google.gson.Gson;

import util.CommonParams;

import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONObject;

public class SmsLoginAct extends BaseActivity implements View.OnClickListener {

    /**
     * Both marks are passed to sendRequest and come back in handleResponse to tell the two replies
     * apart.
     */
    private final int requestSendCode = 1;
    private final int requestLogin = 2;

    private EditText mobileInput, codeInput;
    private Button sendCodeButton, loginButton;
    /**
     * Seconds left before a new code can be requested.
     */
    private int countdown;

    /**
     * Run only through handler posts, never a Timer. Each run schedules itself one second later,
     * then counts down and refreshes the button; removeCallbacks at zero drops the run that is
     * already queued.
     */
    private TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            countdown--;
            updateCountdown();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sms_login);

        App.getAccount(this);
        ((TextView) findViewById(R.id.tvTitle_layout_login_title)).setText("短信登录");
        if ("建筑八大员岗位资格考试".equals("建筑八大员岗位资格考试")) {
            findViewById(R.id.tittle_bar).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.tvTitle_layout_login_title).setVisibility(View.GONE);
        }
        findViewById(R.id.bkw_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow also returns RESULT_OK, but without the isLogin extra that a
                // successful login adds.
                setResult(RESULT_OK);
                finish();
            }
        });
        bindViews();
    }

    private void bindViews() {
        mobileInput = (EditText) findViewById(R.id.etMobile_act_sms_login);
        codeInput = (EditText) findViewById(R.id.etCode_act_sms_login);
        sendCodeButton = (Button) findViewById(R.id.btnCode_act_sms_login);
        sendCodeButton.setSelected(true);
        sendCodeButton.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.btnLogin_act_sms_login);
        loginButton.setOnClickListener(this);
        findViewById(R.id.tvLogin_act_sms_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCode_act_sms_login:
                onSendCodeClick();
                break;
            case R.id.btnLogin_act_sms_login:
                onLoginClick();
                break;
            // Closes this screen and sets no result.
            case R.id.tvLogin_act_sms_login://普通登陆
                this.finish();
                break;
        }
    }

    private void onSendCodeClick() {
        String mobile = mobileInput.getText().toString().trim();
        // Only empty input and input shorter than 11 characters are rejected; the digits are not
        // checked.
        if (TextUtils.isEmpty(mobile) || mobile.length() < 11) {
            showToast("请输入正确手机号码");
        } else {
            sendSmsCode(mobile);
            // Starts at 61 because the first run happens at once and counts down before showing
            // anything, so the button first reads 60s and reaches 0 sixty runs later.
            countdown = 60 + 1;
            handler.post(countdownTask);
        }
    }

    private void sendSmsCode(String mobile) {
        showLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        sendRequest("http://api.learning.example/Api/yzmlogin/sendyzm.ashx", params, requestSendCode);
    }

    private void verifyCode(String code) {
        showLoading(false);
        String mobile = mobileInput.getText().toString().trim();
        // The mobile number and code are put in after the common parameters, so they replace any
        // entries with the same key.
        HashMap<String, String> map = CommonParams.getAppParams(this);
        map.putAll(CommonParams.getDeviceParams());
        map.put("market", "");
        map.put("mobile", mobile);
        map.put("yzm", code);
        sendRequest("http://api.learning.example/Api/yzmlogin/checkyzm.ashx", map, requestLogin);
    }

    private void updateCountdown() {
        // At zero the button is enabled again and the queued run is cancelled; above zero it stays
        // disabled, so no second countdown can start.
        if (countdown == 0) {
            sendCodeButton.setText("获取验证码");
            sendCodeButton.setEnabled(true);
            handler.removeCallbacks(countdownTask);
        } else {
            sendCodeButton.setText(String.format("请稍候(%ss)", countdown));
            sendCodeButton.setEnabled(false);
        }
    }

    private void onLoginClick() {
        String verifyCode = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode)) {
            showToast("请输入验证码");
            return;
        }
        verifyCode(verifyCode);
    }

    @Override
    protected void handleResponse(JSONObject jsonObject, int mark) {
        super.handleResponse(jsonObject, mark);
        // The loading indicator is hidden for every reply, including the send-code one, even
        // though only the login reply is processed further.
        hideLoading();
        if (mark == requestLogin) {
            // A missing errcode defaults to -1 and counts as a failure; any non-zero code leaves
            // the screen open without a message.
            int errcode = jsonObject.optInt("errcode", -1);
            if (errcode == 0) {
                // The whole response object is mapped onto Account by Gson field names.
                Account account = new Gson().fromJson(jsonObject.toString(), Account.class);
                MANServiceProvider.getService().getMANAnalytics().updateUserAccount(account
                        .getUsername(), account.getUid());
                // The login flag, username and password go into the default preferences, the
                // Account is saved through App.saveAccount, and apply() writes the preferences
                // asynchronously.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("login_state", true);
                App.saveAccount(context, account);
                editor.putString("account_user", account.getUsername());
                editor.putString("account_pwd", account.getPwd());
                editor.apply();
                Intent intent = new Intent();
                intent.putExtra("isLogin", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
