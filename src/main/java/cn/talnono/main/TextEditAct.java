/*
 * Edits one line of text, taking its title, hint and optional save-button label from the launching
 * intent. Saving a non-blank value returns RESULT_OK with every extra of the launching intent plus
 * content, while back leaves without setting a result.
 */
package cn.talnono.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.talnono.R;

/**
 * 编辑一行文字：标题为 title，hint 为输入框的提示；保存时把 content 连同调用方传来的其他参数返回。
 */
public class TextEditAct extends BaseActivity {
    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_text_edit);
        ((TextView) findViewById(R.id.tvTitle_layout_login_title)).setText(getIntent().getStringExtra("title"));
        contentEdit = (EditText) findViewById(R.id.etContent_act_text_edit);
        contentEdit.setHint(getIntent().getStringExtra("hint"));
        findViewById(R.id.bkw_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getIntent().hasExtra("btnName")) ((TextView) findViewById(R.id.btnSave_act_text_edit)).setText(getIntent().getStringExtra("btnName"));
        findViewById(R.id.btnSave_act_text_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed first, so text made only of spaces counts as empty and is
                // refused.
                String content = contentEdit.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    showToast("内容不能为空");
                    return;
                }
                // Copying the launching extras lets the caller tell which field the content
                // belongs to; a content extra passed in is overwritten.
                setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("content", content));
                finish();
            }
        });
    }
}
