/*
 * Runs an SMS check for the signed-in account: it shows the masked phone number, asks the server
 * to send a code, and then submits the typed code together with the session id, user id and the
 * token from the starting intent. Both requests go through the base class's requestData, tagged 0
 * for sending and 1 for checking, and onRequestResult acts on type 1 by setting RESULT_OK and
 * closing after the dialog. A Handler-driven countdown locks the send button for 60 seconds after
 * each send and is removed in onDestroy.
 */
package cn.talnono.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Account;
import cn.talnono.view.AlertDialog;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONObject;

public class ValidateCodeAct extends BaseActivity implements View.OnClickListener {
  private TextView mobileText;
  private TextView sendCodeButton;
  private EditText codeInput;
  private Button sureButton;

  private String token;
  private Account account;

  /**
   * Seconds left before another code may be requested; sendCode resets it and each tick of
   * countdownTask lowers it by one.
   */
  private int countdown = 60;
  private Handler handler = new Handler();
  /**
   * Never scheduled on a Timer; it is only posted to the main-thread Handler, so its run method
   * updates the button on the UI thread.
   */
  private TimerTask countdownTask = new TimerTask() {
    @Override
    public void run() {
      // The next tick is queued before the decrement, so when updateCountdown reaches 0 it can
      // remove that pending tick and stop the loop.
      handler.postDelayed(this, 1000);
      countdown -= 1;
      updateCountdown();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_sms_verification);
    App.addActivity(this);

    token = getIntent().getStringExtra("token");
    account = App.getAccount(this);

    initViews();
  }

  private void initViews() {
    TitleHomeFragment titleHomeFragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title_act_change_time);
    if (titleHomeFragment != null) {
      titleHomeFragment.setTitleText("短信验证");
    }

    mobileText = (TextView) findViewById(R.id.tvMobile_act_sms_verification);
    mobileText.setText(String.format("您的手机号码： %s", maskTel(account.getTel())));
    sendCodeButton = (TextView) findViewById(R.id.btnValidate_act_sms_verification);
    sendCodeButton.setOnClickListener(this);
    codeInput = (EditText) findViewById(R.id.etCode_act_sms_verification);
    sureButton = (Button) findViewById(R.id.btnSure_act_sms_verification);
    sureButton.setOnClickListener(this);
  }

  private String maskTel(String tel) {
    if (!TextUtils.isEmpty(tel)) {
      // Keeps the first three and last four characters, so 13812345678 becomes 138****5678.
      return String.format("%s****%s", tel.substring(0, 3), tel.substring(tel.length() - 4));
    }

    return "";
  }

  private HashMap<String, String> buildParams() {
    HashMap<String, String> params = new HashMap<>();
    // Session id and user id are read fresh from the stored account on each request, while the
    // token is the one taken from the intent in onCreate.
    params.put("sessionid", App.getAccount(context).getSessionid());
    params.put("uid", App.getAccount(context).getUid());
    params.put("token", token);
    return params;
  }

  /*发送验证码*/
  private void sendCode() {
    showLoading(false);
    HashMap<String, String> params = buildParams();
    params.put("mobile", account.getTel());
    requestData("http://api2.example/Api/changekq/sendyzm.ashx", params, 0);

    // Set to 61 because the first tick runs at once and decrements before display, so the button
    // shows 60s straight away and is re-enabled after 61 ticks.
    countdown = 61;
    handler.post(countdownTask);
  }

  /* 提交验证*/
  private void verifyCode() {
    // Surrounding spaces are dropped before the empty check, so a code of only spaces is refused
    // without a request.
    String code = codeInput.getText().toString().trim();
    if (TextUtils.isEmpty(code)) {
      showToast("请输入验证码");
      return;
    }

    showLoading(false);
    HashMap<String, String> params = buildParams();
    params.put("yzm", code);
    requestData("http://api2.example/Api/changekq/checkyzm.ashx", params, 1);
  }

  @Override
  public void onClick(View v) {
    NBSEventTraceEngine.onClickEventEnter(v, this);
    switch (v.getId()) {
      case R.id.btnValidate_act_sms_verification:
        // 获取验证码
        sendCode();
        break;
      case R.id.btnSure_act_sms_verification:
        // 确认
        verifyCode();
        break;
      default:
        break;
    }
    NBSEventTraceEngine.onClickEventExit();
  }

  private void updateCountdown() {
    if (countdown == 0) {
      handler.removeCallbacks(countdownTask);
      sendCodeButton.setEnabled(true);
      sendCodeButton.setText("获取验证码");
    } else {
      sendCodeButton.setEnabled(false);
      sendCodeButton.setText(String.format("请稍候(%ss)", countdown));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (handler != null) {
      handler.removeCallbacks(countdownTask);
    }
  }

  @Override
  protected void onRequestResult(JSONObject response, int type) {
    super.onRequestResult(response, type);
    dismissLoading();

    // Type 0, the send request, only dismisses the loading indicator; type 1 is the reply to
    // verifyCode, so the caller gets RESULT_OK before the dialog button closes this screen.
    if (type == 1) {
      setResult(Activity.RESULT_OK);
      showMessage("更换考期成功", new AlertDialog.DialogButtonListener() {
        @Override
        public void onButtonClick(int which, View view) {
          finish();
        }
      });
    }
  }
}
