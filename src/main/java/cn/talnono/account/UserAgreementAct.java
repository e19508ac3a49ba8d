/*
 * Shows the user agreement page in a WebView, with a progress dialog that the WebViewClient
 * dismisses when a page finishes loading; the back image simply finishes the activity.
 */
package cn.talnono.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cn.talnono.R;
import cn.talnono.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import util.HttpUtil;

/**
 * 用户使用协议
 */
public class UserAgreementAct extends BaseActivity {
	WebView webView = null;
	ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_useragreement);
		ImageView imageView = (ImageView) findViewById(R.id.bkw_agreement_back);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v,this);
				UserAgreementAct.this.finish();
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		webView = (WebView) this.findViewById(R.id.webView);
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// progressDialog is assigned in loadUrl during onCreate on the main thread, so
					// it is set before this callback can run there.
					progressDialog.dismiss();
				}
			});
			if ("建筑八大员岗位资格考试".equals("建筑八大员岗位资格考试")) {
				loadUrl("http://api.app.example/api/statement_bdy.htm");
			} else {
				loadUrl("http://api.app.example/api/statement.htm");
			}
		}
	}

	private void loadUrl(String url) {
		if (webView != null) {
			// The address passes through HttpUtil.url before loading, and the dialog is shown
			// right after loading starts.
			webView.loadUrl(HttpUtil.url(url));
			progressDialog = ProgressDialog
					.show(this, null, "页面加载中，请稍后..");
			webView.reload();
		}
	}
}
