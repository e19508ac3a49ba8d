/*
 * Shows a titled text page built from the launching intent's "title" and "content" extras,
 * rendering the content into a text view with HtmlTextLoader. When the content is null or empty,
 * the text view is left as the layout defines it.
 */
package cn.talnono.question;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleBackFragment;
import cn.talnono.pic.HtmlTextLoader;

/**
 * 教材精要 内容
 */
public class UnitEbookAct extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
	}

	protected void initViews() {
		setContentView(R.layout.unit_ebook);
		TitleBackFragment fragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		// The title fragment is looked up by id and must be present in the unit_ebook layout.
		fragment.setTitleText(getIntent().getStringExtra("title"));

		TextView textView = (TextView) findViewById(R.id.lbl_ebook);
		String content = getIntent().getStringExtra("content");
		if (!TextUtils.isEmpty(content)) {
			try {
				// Any exception from the loader is printed and the text view keeps its previous
				// state.
				new HtmlTextLoader(this, textView, content, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
