/*
 * Lets the user type up to 500 characters and hands the trimmed text back to the caller. onCreate
 * builds the views and registers the activity as its own TextWatcher, which keeps a counter in
 * step with the text and cuts off any excess. The title bar's ok button runs submit, which returns
 * the text as the "content" extra with RESULT_OK and closes the activity. An empty text only shows
 * a toast and leaves the activity open.
 */
package cn.talnono.question;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import util.KeyboardUtil;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class PushCommentAct extends BaseActivity implements TextWatcher, View.OnClickListener {

    private EditText contentEdit;

    private TextView countText;

    /**
     * Guards onTextChanged against re-entry. The setText call that truncates the text fires
     * onTextChanged again, and this flag makes that nested call do nothing.
     */
    private boolean textUpdating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);

        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        setContentView(R.layout.activity_note_edit);

        findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
        findViewById(R.id.title_bar_ok_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_bar_name)).setText("我要提问");

        countText = (TextView) findViewById(R.id.text_text_count);
        // The counter starts at 0 of 500 before anything is typed.
        countText.setText(String.format(getString(R.string.limit_input), 0, 500));

        contentEdit = (EditText) findViewById(R.id.edit_text);
        contentEdit.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                onBackPressed();
                break;
            case R.id.title_bar_ok_btn:
                submit();
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: pasting text that reaches 520 characters shows 500 of 500 and replaces the text
        // with its first 500 characters. It then moves the cursor to the end of the kept text.
        if (!textUpdating) {
            textUpdating = true;
            if (s.length() <= 500) {
                countText.setText(String.format(getString(R.string.limit_input), s.length(), 500));
            } else {
                countText.setText(String.format(getString(R.string.limit_input), 500, 500));
                contentEdit.setText(s.toString().substring(0, 500));
                contentEdit.setSelection(500);
            }
            textUpdating = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * 提交
     */
    private void submit() {
        KeyboardUtil.hideKeyboard(context);
        // Trimming comes first, so text made only of spaces counts as empty and is rejected. The
        // trimmed value is also what the caller receives.
        String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("内容不能为空");
        } else {
            setResult(RESULT_OK, new Intent().putExtra("content", content));
            finish();
        }
    }

}
