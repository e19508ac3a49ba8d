/*
 * Opens a fixed web address, held in the url field, in a WebView with JavaScript enabled, loading
 * it once when the activity is created.
 */
package cn.talnono.question;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;

public class VideoTutorialAct extends BaseActivity {

	private String url = "http://www.exam-app.example/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_video_tutorial);
		WebView webview = (WebView) findViewById(R.id.webView);
		WebSettings setting = webview.getSettings();
		setting.setJavaScriptEnabled(true);
		webview.loadUrl(url);
		
	}

}
