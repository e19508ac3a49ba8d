/*
 * Opens an online chat for the current user. It first requests the user's member type. On success
 * it stores the result in ms and posts message 0. handleMessage then initialises the chat SDK,
 * logs in with a level derived from the member type, starts the chat and closes this activity. A
 * failed request or a non-zero errcode only shows a toast, and the activity stays open.
 */
package cn.talnono.pc;

import android.os.Bundle;
import android.os.Message;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Account;
import cn.talnono.domain.MemberSystem;
import cn.talnono.main.BaseActivity;
import cn.xiaoneng.uiapi.Ntalker;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import util.HttpUtil;
import util.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConsulting extends BaseActivity {
	/**
	 * Set only when the member type matches one of four known strings; otherwise it keeps its
	 * previous value, which is 0 on first use.
	 */
	private int memberLevel;
	private Account account;
	private MemberSystem ms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onlineconsulting);
		requestMemberType();
	}
	
	@Override
	protected void handleMessage(Message msg) {
		// Only message 0, sent after the member type has been parsed, is handled.
		switch (msg.what) {
		case 0:
			// The SDK must be initialised before login, and login runs before the chat starts.
			initXiaoneng();
			loginXiaoneng();
			startChat();
			finish();
			break;
		}
	}

	/**
	 * 请求当前用户的会员类型
	 */
	private void requestMemberType() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(this).getSessionid());
		params.put("uid", App.getAccount(this).getUid());
		HttpUtil.request("https://api.example/Api/member/mymembertype.ashx", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				parseMemberType(response);
			}

			public void parseMemberType(String response) {
				try {
					JSONObject data = NBSJSONObjectInstrumentation.init(response);
					// optInt returns 0 when errcode is missing, so a reply without that field is
					// treated as success.
					if (data.optInt("errcode") == 0) {
						ms = new MemberSystem();
						ms.setMembertype(data.optString("membertype"));
						ms.setTitle(data.optString("title"));
						ms.setDiscount(data.optDouble("discount"));
						ms.setExpirydate(data.optString("expirydate"));
						// ms is filled in before the message is posted, so loginXiaoneng can read
						// it in handleMessage.
						handler.sendEmptyMessage(0);
					} else {
						showToast(data.optString("errmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.unknown_json);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				showToast(R.string.network_error);
			}
		});
	}

	/**
	 * 开始聊天
	 */
	private void startChat() {
		Ntalker.getInstance().startChat(getApplicationContext(),
				"YOUR_SETTING_ID", "机器人", null, null, null);
	}

	/**
	 * 实现登录功能,根据不同的会员等级来划分
	 */
	private void loginXiaoneng() {
		account = App.getAccount(this);
		// Maps "ordinary" to 1, "senior" to 2, "goldmember" to 3 and "blackcard" to 4. For
		// example, "senior" logs in with level 2.
		if (ms.getMembertype().equals("ordinary")) {
			memberLevel = 1;
		} else if (ms.getMembertype().equals("senior")) {
			memberLevel = 2;
		} else if (ms.getMembertype().equals("goldmember")) {
			memberLevel = 3;
		} else if (ms.getMembertype().equals("blackcard")) {
			memberLevel = 4;
		}
		int resultCode = Ntalker.getInstance().login(
				account.getUid(), account.getUsername(),
				memberLevel);
		// The login result is only logged; startChat runs after this whether login succeeded or
		// not.
		if (resultCode == 0) {
			LogUtil.d("XiaoNenglogin", "登陆成功");
		} else {
			LogUtil.d("XiaoNenglogin", "登陆失败,错误码:" + resultCode);
		}
	}

	/**
	 * 初始化SDK,配置siteid和appkey。
	 */
	private void initXiaoneng() {
		Ntalker.getInstance().initSDK(
				getApplicationContext(), "YOUR_SITE_ID",
				"YOUR_SDK_KEY");
		Ntalker.getInstance().enableDebug(false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
