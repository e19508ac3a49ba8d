/*
 * Signs the user in with account and password, or through SMS login, then opens MainAct and closes
 * itself. The first launch only shows the welcome screen; later launches refill the fields from
 * saved credentials and log in at once when login_state is set. A successful reply is parsed into
 * an Account and stored via App, and its username and password are saved with login_state so the
 * next start logs in automatically.
 */
package cn.talnono.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.account.RetrievePasswordAct;
import cn.talnono.account.UserAgreementAct;
import cn.talnono.account.WelcomeAct;
import cn.talnono.domain.Account;
import util.CommonParams;

/**
 * 登录：首次启动先看欢迎页；保存过账号的，启动时自动登录。
 */
public class LogInActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Raised on every successful login, whether by password or by SMS.
     */
    public static boolean loginFlag;
    /** 为 true 时刷题主页把默认考试和课程列表恢复为初始值 */
    public static boolean isSinaEnabled;
    private EditText accountInput, pwdInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_login);
        accountInput = (EditText) findViewById(R.id.etAccount_act_login);
        pwdInput = (EditText) findViewById(R.id.etPwd_act_login);
        findViewById(R.id.btnLogin_act_login).setOnClickListener(this);
        findViewById(R.id.tvSmsLogin_act_login).setOnClickListener(this);
        findViewById(R.id.tvForget_act_login).setOnClickListener(this);
        findViewById(R.id.tvAgreement_act_login).setOnClickListener(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // first_start defaults to true, so only the first launch sees the welcome screen; it is
        // cleared before that screen opens, and auto-login does not run on that launch.
        if (sp.getBoolean("first_start", true)) {
            sp.edit().putBoolean("first_start", false).apply();
            startActivity(new Intent(this, WelcomeAct.class));
        } else if (sp.getBoolean("login_state", false)) {
            accountInput.setText(sp.getString("account_user", ""));
            pwdInput.setText(sp.getString("account_pwd", ""));
            // Auto-login goes through the same checks as the button, so empty saved values just
            // show the toast.
            login();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin_act_login:
                login();
                break;
            case R.id.tvSmsLogin_act_login:
                // The request code is 1, but onActivityResult does not check it and looks only at
                // the isLogin extra.
                startActivityForResult(new Intent(this, SmsLoginAct.class), 1);
                break;
            case R.id.tvForget_act_login:
                startActivity(new Intent(this, RetrievePasswordAct.class));
                break;
            case R.id.tvAgreement_act_login:
                startActivity(new Intent(this, UserAgreementAct.class));
                break;
        }
    }

    private void login() {
        // The account is trimmed; the password is sent as typed.
        String username = accountInput.getText().toString().trim();
        String pwd = pwdInput.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
            showToast("请输入账号和密码");
            return;
        }
        // hideLoading in handleResponse ends this loading state.
        showLoading(false);
        HashMap<String, String> map = CommonParams.getAppParams(this);
        map.putAll(CommonParams.getDeviceParams());
        map.put("market", "");
        map.put("username", username);
        map.put("pwd", pwd);
        sendRequest("http://api.learning.example/Api/login.ashx", map, 1);
    }

    @Override
    protected void handleResponse(JSONObject json, int what) {
        hideLoading();
        // The whole reply is mapped onto Account with Gson, and the saved username and password
        // come from that Account, not from the input fields.
        Account account = new Gson().fromJson(json.toString(), Account.class);
        App.saveAccount(context, account);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("login_state", true)
                .putString("account_user", account.getUsername()).putString("account_pwd", account.getPwd()).apply();
        onLoggedIn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getBooleanExtra("isLogin", false)) {
            onLoggedIn();
        }
    }

    private void onLoggedIn() {
        loginFlag = true;
        showToast("登录成功");
        startActivity(new Intent(this, MainAct.class));
        // finish removes the login screen, so going back from MainAct does not return here.
        finish();
    }
}
