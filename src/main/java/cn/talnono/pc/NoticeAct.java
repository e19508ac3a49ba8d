/*
 * Shows the text of a single notice. onCreate registers the activity with App, takes the Notice
 * passed as the "notice" extra, sets the layout and sends a request with the user id and the
 * notice id. onJsonResponse then writes the response's "content" field into the label.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Notice;
import cn.talnono.main.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class NoticeAct extends BaseActivity {
	private Notice notice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		loadNotice(getIntent());
		requestNoticeDetail();
	}

	private void loadNotice(Intent intent) {
		notice = (Notice) intent.getSerializableExtra("notice");
	}

	private void requestNoticeDetail() {
		// The layout is set before the request is sent, so the label exists when the response
		// arrives.
		setContentView(R.layout.activity_notice);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", App.getAccount(context).getUid());
		// The caller must pass a Notice as the "notice" extra, because its id is read here.
		params.put("mid", notice.getId());
		sendRequest("http://203.0.113.10:8080/app/message/getEditR", params);
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestCode) {
		super.onJsonResponse(response, requestCode);
		((TextView) findViewById(R.id.lbl_notice)).setText(response.optString("content"));
	}
}
