/*
 * Shows agreement text passed in the "agreement" extra inside a TextView through HtmlTextLoader,
 * with a progress dialog shown while the loader is built. An empty extra shows a message instead.
 * The title-bar button goes through onBackPressed, which also recycles the bitmap behind
 * background when that field is set.
 */
package cn.talnono.account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.pic.HtmlTextLoader;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 查看保过协议
 */
@SuppressLint("SetJavaScriptEnabled")
public class ViewAgreementAct extends BaseActivity implements
		View.OnClickListener {
	private ProgressDialog progressDialog;
	private Drawable background = null;

	private String agreement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		this.initViews();
	}

	private void initViews() {
		this.setContentView(R.layout.activity_view_agreement);
		this.findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		((TextView) this.findViewById(R.id.title_bar_name)).setText("查看保过协议");
		// Null and empty extras both take the empty-content branch below.
		agreement = getIntent().getStringExtra("agreement");
		if (!TextUtils.isEmpty(agreement)) {
			progressDialog = ProgressDialog.show(context, null, "加载中......");
			try {
				new HtmlTextLoader(ViewAgreementAct.this,
						(TextView) findViewById(R.id.agreement), agreement ,false);
				// Dismissed only when the loader constructor returns; if it throws, the exception
				// is printed and the dialog stays shown.
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Here the dialog has not been shown in this call, so the null check covers the first
			// pass.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			showMessage("保过协议内容为空");
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v,this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			this.onBackPressed();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// background must hold a BitmapDrawable for this cast; the isRecycled check keeps a second
		// back press from recycling the same bitmap twice.
		if (background != null) {
			Bitmap b = ((BitmapDrawable) background).getBitmap();
			if (!b.isRecycled()) {
				b.recycle();
				System.gc(); // 提醒系统及时回收
			}
		}
	}
}
