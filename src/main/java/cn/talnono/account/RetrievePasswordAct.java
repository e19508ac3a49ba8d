/*
 * Runs password recovery as three chained server requests whose replies return through
 * handleResponse by request code: account lookup (4), sending an SMS code (5) and checking the
 * entered code (6). The lookup reply stores infoid, mobile and email, then posts message 0 so the
 * handler sends the SMS request. The SMS reply posts message 1, which shows the notice and starts
 * a countdown on the get-code button driven by countdownTask. A code-check reply opens
 * ResetPasswordAct with the stored infoid, and a RESULT_OK from it closes this screen.
 */
package cn.talnono.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleHomeFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import util.KeyboardUtil;
import util.PriceFormatter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class RetrievePasswordAct extends BaseActivity implements View.OnClickListener {
	/**
	 * Filled from the lookup reply; infoId is then sent with both the SMS request and the code
	 * check, so those depend on a lookup having run first.
	 */
	private String mobile, email, infoId;
	private EditText accountEdit, authCodeEdit;
	private Button getCodeButton;
	private TextView authNoticeText;
	/**
	 * Seconds left before the get-code button is enabled again; 0 means no countdown is running,
	 * which onResume checks.
	 */
	private int countdown = 0;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				sendSmsCode();
				break;
			case 1:// 验证码已发送，开始倒计时
				authNoticeText.setText(String.format(
						getString(R.string.auth_code_notice), mobile));
				getCodeButton.setEnabled(false);
				if ("建筑八大员岗位资格考试".equals("建筑八大员岗位资格考试")) {
					
				} else {
					getCodeButton.setTextColor(getResources().getColor(
							R.color.text_hint));
				}
				// Posting at once makes the first run drop 60 to 59 and show "重新获取(59s)"; after 59
				// more one-second runs countdown reaches 0 and the button is reset.
				countdown = 60;
				handler.post(countdownTask);
				break;
			case 1000:
				showMessage(String.valueOf(msg.obj));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Reposts itself every 1000 ms until countdown reaches 0, updating the button text each time.
	 */
	private Runnable countdownTask = new Runnable() {
		public void run() {
			countdown--;
			if (countdown == 0) {
				resetGetCodeButton();
			} else {
				getCodeButton.setText(String.format("重新获取(%ss)", countdown));
				handler.postDelayed(this, 1000);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		this.initViews();
	}

	private void initViews() {
		this.setContentView(R.layout.activity_retrieve_password);
		if ("建筑八大员岗位资格考试".equals("建筑八大员岗位资格考试")) {
			TitleHomeFragment titleHomeFragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
			titleHomeFragment.setTitleBarColor(Color.TRANSPARENT);
			titleHomeFragment.setTitleVisibility(View.GONE);
			
		}
		this.accountEdit = (EditText) this
				.findViewById(R.id.tvAccount_activity_retrieve_password);
		this.authCodeEdit = (EditText) this
				.findViewById(R.id.tvAuthCode_activity_retrieve_password);
		this.getCodeButton = (Button) this
				.findViewById(R.id.btnGetCode_activity_retrieve_password);
		this.authNoticeText = (TextView) this
				.findViewById(R.id.tvAuthNotice_activity_retrieve_password);

		this.getCodeButton.setOnClickListener(this);
		this.findViewById(R.id.btnNext_activity_retrieve_password)
				.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A running countdown keeps its disabled button across pause and resume; otherwise the
		// button gets its default text and an empty notice.
		if (countdown == 0) resetGetCodeButton();
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v,this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			this.onBackPressed();
			break;
		case R.id.btnGetCode_activity_retrieve_password:// 发送短信验证码
			KeyboardUtil.hideKeyboard(context);
			String user = accountEdit.getText().toString().trim();
			if (TextUtils.isEmpty(user)) {
				if ("建筑八大员岗位资格考试".equals("建筑八大员岗位资格考试")) {
					showMessage("请输入账号");
				}else{
					showMessage("请输入示例网账号");
				}
				
			} else {
				// Starts the chain; the SMS code is only requested once this lookup replies.
				findUser(user);// 查询用户信息
			}
			break;
		case R.id.btnNext_activity_retrieve_password:
			KeyboardUtil.hideKeyboard(context);
			String authCode = this.authCodeEdit.getText().toString()
					.trim();
			if (TextUtils.isEmpty(authCode)) {
				showMessage("请输入短信验证码");
			} else if (!PriceFormatter.isValidCode(authCode)) {
				showMessage("验证码位数不正确");
			} else {
				checkCode(authCode);
			}
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/** 查询用户信息 */
	private void findUser(String username) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("username", username));
		// Request code 4 routes the reply to the lookup case in handleResponse.
		sendRequest("http://api.app.example/Api/finduser.ashx", nvps, 4);
	}

	@Override
	protected void handleResponse(JSONObject json, int requestCode) {
		super.handleResponse(json, requestCode);
		switch (requestCode) {
		case 4:
			this.infoId = json.optString("infoid");
			this.mobile = json.optString("mobile");
			this.email = json.optString("email");
			// Hands the next step to the handler, whose message 0 sends the SMS request with the
			// infoId stored just above.
			handler.obtainMessage(0, accountEdit.getText().toString().trim())
					.sendToTarget();
			break;
		case 5:
			handler.obtainMessage(1).sendToTarget();
			break;
		case 6:
			Intent intent = new Intent(context, ResetPasswordAct.class);
			intent.putExtra("infoid", infoId);
			// Request code 1 is not checked in onActivityResult; any RESULT_OK from a started
			// activity closes this screen.
			startActivityForResult(intent, 1);
			break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			this.finish();		
		}
	}
	
	/**
	 * 通过infoid获取验证码
	 */
	private void sendSmsCode() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("infoid", infoId));
		nvps.add(new BasicNameValuePair("type", "mobile"));
		sendRequest("http://api.app.example/Api/sendinfo.ashx", nvps, 5);
	}

	/**
	 * 验证验证码
	 */
	private void checkCode(String authCode) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("infoid", infoId));
		nvps.add(new BasicNameValuePair("code", authCode));
		sendRequest("http://api.app.example/Api/checkcode.ashx", nvps, 6);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending countdown step so it cannot run and touch the views after the activity
		// is destroyed.
		if (handler != null && countdownTask != null)
			handler.removeCallbacks(countdownTask);
	}

	/** 恢复获取验证码按钮 */
	private void resetGetCodeButton() {
		getCodeButton.setEnabled(true);
		if ("建筑八大员岗位资格考试".equals("建筑八大员岗位资格考试")) {
			
		} else {
			getCodeButton.setTextColor(getResources().getColor(R.color.lbl_blue));
		}
		getCodeButton.setText("获取验证码");
		authNoticeText.setText("");
		// Removing the task and zeroing countdown lets this serve both the end of a countdown and
		// an early reset from onResume.
		handler.removeCallbacks(countdownTask);
		countdown = 0;
	}
}
