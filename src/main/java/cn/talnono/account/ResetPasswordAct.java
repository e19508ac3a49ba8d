/*
 * Checks the new password on the device, then sends it together with the infoid passed in the
 * intent. When a response comes back, it opens a success screen, returns RESULT_OK and closes. It
 * registers with App, so finishActivities also closes it.
 */
package cn.talnono.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import java.util.HashMap;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;

/** 设置新密码：成功后显示提示，并返回 RESULT_OK */
public class ResetPasswordAct extends BaseActivity implements View.OnClickListener {
    private EditText pwdInput, confirmInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.activity_reset_password);
        pwdInput = (EditText) findViewById(R.id.etPwd_activity_reset_password);
        confirmInput = (EditText) findViewById(R.id.etConfirm_activity_reset_password);
        findViewById(R.id.btnSure_activity_reset_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String pwd = pwdInput.getText().toString();
        // The length check runs first, so a short password is reported as too short even when the
        // two entries also differ.
        if (pwd.length() < 6) {
            showMessage("密码至少6位");
        } else if (!pwd.equals(confirmInput.getText().toString())) {
            showMessage("两次输入的密码不一致");
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            // The caller supplies infoid; if the extra is missing, the map holds null.
            params.put("infoid", getIntent().getStringExtra("infoid"));
            params.put("pwd", pwd);
            // Request code 7 comes back as what, and handleResponse does not check it.
            sendRequest("http://api.app.example/Api/resetpwd.ashx", params, 7);
        }
    }

    @Override
    protected void handleResponse(JSONObject json, int what) {
        Intent intent = new Intent(context, SuccessTipAct.class);
        intent.putExtra("title", "重置密码");
        intent.putExtra("tip", pwdInput.getText().toString());
        startActivity(intent);
        // The result is set before finish, so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
