/*
 * Lets the user write a reply to a comment on a question and post it. The question, comment and
 * course come from the shared App instance, and an optional nickname comes from the intent. The
 * editor is capped at 1000 characters with a live counter, and the OK button posts the trimmed
 * text together with session and user details. The base class delivers the JSON response to
 * onJsonResult, which passes request 0 to the handler; the success alert then returns the text to
 * the caller with RESULT_OK.
 */
package cn.talnono.question;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommentReplyAct extends BaseActivity implements View.OnClickListener {

	private EditText replyEdit;
	private TextView countText;
	/**
	 * Guards against re-entry: setText inside onTextChanged fires onTextChanged again, and the
	 * flag makes that nested call do nothing.
	 */
	private boolean isCountingText = false;

	private Course course;
	private String qId;
	private String commentId;
	private String nickname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.addActivity(this);

		loadIntentData(getIntent());
		initViews();
	}

	private void loadIntentData(Intent intent) {
		// App's currentQuestion, currentComment and currentCourse must already be set by the
		// opening screen; they are read once here.
		qId = App.getInstance().currentQuestion.getqId();
		commentId = App.getInstance().currentComment.commentid;
		course = App.getInstance().currentCourse;
		nickname = intent.getStringExtra("nickname");
	}

	private void initViews() {
		setContentView(R.layout.activity_comment_reply);

		replyEdit = (EditText) findViewById(R.id.reply_edit_text);
		if (!TextUtils.isEmpty(nickname)) {
			// The hint becomes "@" plus the nickname only when a non-empty nickname was passed.
			replyEdit.setHint("@" + nickname);
		}
		countText = (TextView) findViewById(R.id.reply_text_count);
		countText.setText(String.format(getString(R.string.comment_reply_length), 0));
		replyEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!isCountingText) {
					isCountingText = true;

					// Text longer than 1000 characters is cut to its first 1000; pasting 1200
					// keeps 1000 and the counter shows 1000.
					if (s.length() > 1000) {
						replyEdit.setText(s.toString().substring(0, 1000));
						countText.setText(String.format(getString(R.string.comment_reply_length), 1000));
					} else {
						countText.setText(String.format(getString(R.string.comment_reply_length), s.length()));
					}
					isCountingText = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		findViewById(R.id.title_bar_ok_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		case R.id.title_bar_ok_btn:
			// Whitespace-only input counts as empty and only shows a toast.
			String content = replyEdit.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				showToast("内容不能为空");
			} else {
				submitReply(content);
			}
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private void submitReply(String content) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionid", App.getUser(context).getSessionid()));
		params.add(new BasicNameValuePair("courseid", String.valueOf(course.getCourseId())));
		params.add(new BasicNameValuePair("qid", qId));
		params.add(new BasicNameValuePair("uid", App.getUser(context).getUid()));
		params.add(new BasicNameValuePair("commentid", commentId));
		params.add(new BasicNameValuePair("nickname", App.getUser(context).getNickname()));
		params.add(new BasicNameValuePair("content", content));
		// Request code 0 is the value onJsonResult matches to show the success alert.
		postRequest("https://api.example/App/pushcommentreply.ashx", params, 0);
	}

	@Override
	protected void onJsonResult(JSONObject json, int what) {
		super.onJsonResult(json, what);

		switch (what) {
		case 0:
			// Only request 0 is handled; it is passed to the handler so onHandleMessage shows the
			// alert.
			handler.obtainMessage(0).sendToTarget();
			break;
		}
	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);

		switch (msg.what) {
		case 0:
			showAlert("回复成功",
					new cn.talnono.view.AlertDialog.DialogButtonListener() {

						@Override
						public void onClick(int which, View v) {
							Intent intent = new Intent();
							// Re-reads and trims the editor text when the dialog button is clicked
							// and returns it as the content extra.
							intent.putExtra("content", replyEdit.getText()
									.toString().trim());
							setResult(RESULT_OK, intent);
							finish();
						}
					});
			break;
		}
	}

}
