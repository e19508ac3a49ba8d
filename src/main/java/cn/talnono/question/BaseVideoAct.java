/*
 * Keeps a video player sized to the screen: three quarters of the screen width tall in portrait,
 * and full screen in landscape. It pauses, resumes and saves-and-stops the player along with the
 * activity's lifecycle. Request results go to onJsonParsed after the loading dialog is hidden.
 */
package cn.talnono.question;

import android.content.res.Configuration;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.HashMap;

import cn.talnono.main.BaseActivity;
import cn.talnono.view.AlivcMediaPlayer;

/**
 * 带播放器的界面：竖屏时播放器高为屏宽的 3/4，横屏时占满屏幕，并回调 onEnterFullScreen / onExitFullScreen；
 * 界面暂停时暂停播放，回来时继续，关闭时记下进度并停止。requestJson 的结果（errcode 为 0）交给 onJsonParsed。
 */
public class BaseVideoAct extends BaseActivity {
    protected AlivcMediaPlayer mediaPlayer;

    protected void initPlayer() {
        // The height uses integer arithmetic: a screen 1080 pixels wide gives 810. mediaPlayer
        // must be assigned before this runs.
        resizePlayer(getResources().getDisplayMetrics().widthPixels * 3 / 4);
    }

    private void resizePlayer(int height) {
        ViewGroup.LayoutParams lp = mediaPlayer.getLayoutParams();
        lp.height = height;
        mediaPlayer.setLayoutParams(lp);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onEnterFullScreen();
        } else {
            onExitFullScreen();
        }
    }

    public void onEnterFullScreen() {
        resizePlayer(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void onExitFullScreen() {
        initPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subclass must set mediaPlayer before the first onResume, because these lifecycle
        // calls use it without a null check.
        mediaPlayer.resumePlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        mediaPlayer.pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.saveAndStop();
    }

    protected void requestJson(String url, HashMap<String, String> params, int what) {
        sendRequest(url, params, what);
    }

    @Override
    protected void onJsonResult(JSONObject json, int what) {
        super.onJsonResult(json, what);
        hideLoading();
        onJsonParsed(json, what);
    }

    protected void onJsonParsed(JSONObject json, int what) {
    }
}
