/*
 * Edits the note attached to one question and saves it to the server. loadArguments reads the
 * serialized question and the learnType, along with the app-wide current unit and course, before
 * initViews fills the editor. A TextWatcher keeps a live character count and cuts input off at
 * 1000 characters. Saving posts the note with code 0. handleResponse then sends a message to the
 * handler, which shows a success alert and returns the saved text as the activity result.
 */
package cn.talnono.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import cn.talnono.domain.Question;
import cn.talnono.domain.Unit;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.AlertDialog;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import util.KeyboardUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 笔记编辑
 */
public class NoteEditAct extends BaseActivity implements TextWatcher, View.OnClickListener {
  private Bundle extras;
  private Question question;
  private Unit unit;
  private Course course;
  private String learnType;
  private EditText editText;
  private TextView countView;
  /**
   * Re-entrancy guard. Calling setText inside onTextChanged fires onTextChanged again, and this
   * flag makes that nested call do nothing.
   */
  private boolean updatingText = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    App.addActivity(this);
    loadArguments(getIntent());
    initViews();
  }

  private void initViews() {
    setContentView(R.layout.activity_note_edit);
    // 标题操作
    findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
    findViewById(R.id.title_bar_ok_btn).setOnClickListener(this);

    findViewById(R.id.btn_take_photo).setOnClickListener(this);
    findViewById(R.id.btn_select_photo).setOnClickListener(this);

    countView = (TextView) findViewById(R.id.text_text_count);
    countView.setText(String.format(getString(R.string.limit_input), 0, 1000));

    editText = (EditText) findViewById(R.id.edit_text);
    // The listener is added before any existing note is set, so loaded text also goes through the
    // count and length limit.
    editText.addTextChangedListener(this);

    if (question != null && question.getNoteContent() != null
            && !TextUtils.isEmpty(question.getNoteContent())) {

      editText.setText(question.getNoteContent());
    }

  }

  private void loadArguments(Intent intent) {
    extras = getIntent().getExtras();
    question = (Question) extras.getSerializable("question");
    // A missing question or learnType shows an alert whose button finishes the activity. Setup is
    // not stopped while the alert is shown.
    if (question == null) {
      showAlert("获取不到问题信息!", new AlertDialog.DialogButtonListener() {

        @Override
        public void onButtonClick(int id, View view) {
          finish();
        }
      });
    }
    unit = App.getInstance().currentUnit;
    course = App.getInstance().currentCourse;
    learnType = extras.getString("learnType");
    if (TextUtils.isEmpty(learnType)) {
      showAlert("学习类型有误!", new AlertDialog.DialogButtonListener() {

        @Override
        public void onButtonClick(int id, View view) {
          finish();
        }
      });
    }
  }

  @Override
  public void onClick(View v) {
    NBSEventTraceEngine.onClickEventEnter(v, this);
    switch (v.getId()) {
      case R.id.title_bar_menu_btn:
        onBackPressed();
        break;
      case R.id.title_bar_ok_btn:
        onSaveClicked();
        break;
    }
    NBSEventTraceEngine.onClickEventExit();
  }

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          final String content = msg.obj.toString();
          showAlert("保存成功", new AlertDialog.DialogButtonListener() {
            @Override
            public void onButtonClick(int id, View view) {
              // The caller receives the trimmed editor text under "content".
              setResult(Activity.RESULT_OK, new Intent().putExtra("content", content));
              finish();
            }
          });
          break;
        case 1000:
          showToast(String.valueOf(msg.obj));
          break;
        default:
          break;
      }
      super.handleMessage(msg);
    }
  };

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    if (!updatingText) {
      updatingText = true;
      // Over the limit, the text is cut back to its first 1000 characters and the cursor moved to
      // the end. For example, a paste that reaches 1005 characters shows 1000/1000 and drops the
      // last 5.
      if (s.length() <= 1000) {
        countView.setText(String.format(getString(R.string.limit_input), s.length(), 1000));
      } else {
        countView.setText(String.format(getString(R.string.limit_input), 1000, 1000));
        editText.setText(s.toString().substring(0, 1000));
        editText.setSelection(1000);
      }
      updatingText = false;
    }
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  private void onSaveClicked() {
    KeyboardUtil.hideKeyboard(context);
    final String noteContent = editText.getText().toString().trim();
    // A blank or whitespace-only note is sent as a single space rather than as an empty value.
    if (TextUtils.isEmpty(noteContent)) {
      submitNote(" ");
    } else {
      submitNote(noteContent);
    }
  }

  private void submitNote(String noteContent) {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("sessionid", App.getUser(context).getSessionid()));
    params.add(new BasicNameValuePair("uid", App.getUser(context).getUid()));
    String unitid = "";
    // learnType "5" sends unitid "-1" and "6" sends "-2"; any other type sends the current unit's
    // id. Appending to "" turns the number into text.
    if ("5".equals(learnType)) {
      unitid += -1;
    } else if ("6".equals(learnType)) {
      unitid += -2;
    } else {
      unitid += unit.getUnitid();
    }
    params.add(new BasicNameValuePair("unitid", unitid));
    params.add(new BasicNameValuePair("courseid", "" + course.getCourseId()));
    params.add(new BasicNameValuePair("qid", question.getqId()));
    params.add(new BasicNameValuePair("content", noteContent));
    String url = "https://api.edu-app.example/App/savenotes.ashx";
    postRequest(url, params, 0);
  }

  @Override
  protected void handleResponse(JSONObject response, int code) {
    super.handleResponse(response, code);
    // The editor text is read again and trimmed for the result. A blank save therefore returns ""
    // to the caller, even though a single space was sent.
    handler.obtainMessage(0, editText.getText().toString().trim()).sendToTarget();
  }
}
