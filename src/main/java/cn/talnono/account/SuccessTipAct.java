/*
 * Shows the outcome of a password reset: reads the "title" and "tip" extras, puts the title in the
 * title bar when usable, and renders tip highlighted inside an HTML message telling the user to
 * log in and change it.
 */
package cn.talnono.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleHomeFragment;

/*** 密码重置成功提示 ***/
public class SuccessTipAct extends BaseActivity {
	private String title;
	private String tip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		this.loadExtras(getIntent());
		this.initViews();
	}

	private void loadExtras(Intent intent) {
		// With a null intent both fields stay null.
		if (intent != null) {
			this.title = intent.getStringExtra("title");
			this.tip = intent.getStringExtra("tip");
		}
	}

	private void initViews() {
		setContentView(R.layout.activity_success_tip);
		// An empty title or the text "null" in any case leaves the layout's own title in place.
		if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {
			((TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title))
					.setTitleText(title);
		}
		((TextView) findViewById(R.id.text_desc))
				.setText(Html
						.fromHtml("<b><font size=\"4\">已将您的密码重置为："
								+ "</font><font size=\"4\" color=\"#3399ff\">"
								+ tip
								+ "</font><font size=\"4\">，请尽快登录系统修改密码。</font></b>"));
	}
}
