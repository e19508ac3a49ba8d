/*
 * Sends a heartbeat for the current course and learning module, once right after start and then
 * every 60 seconds. It runs on a main-looper Handler and reposts this object as the Runnable.
 * start first removes any pending run, so calling it twice does not double the rate. When a reply
 * carries errcode 40057 and the activity is not finishing, polling stops and a message is shown
 * whose button finishes the activity. The cast means the activity must be a BaseActivity.
 */
package util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import cn.talnono.App;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.AlertDialog;

/** 在线学习监测：start 后每分钟告诉后台正在学习；账号在别处登录学习时（errcode 40057）提示并关闭界面 */
public class LearnMonitor implements Runnable {
    private final Activity activity;
    private final String learnType;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LearnMonitor(Activity activity, String learnType) {
        this.activity = activity;
        this.learnType = learnType;
    }

    public void start() {
        stop();
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Returns before the reschedule at the end, so with no course chosen the loop ends until
        // start is called again.
        if (App.getInstance().currentCourse == null) return; // 未选课程时不监测
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(activity).getSessionid());
        params.put("uid", App.getUser(activity).getUid());
        params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
        params.put("type", learnType);
        HttpUtil.request("http://api.example/App/setonline.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (new JSONObject(response).optInt("errcode") == 40057 && !activity.isFinishing()) {
                        // The next run was already posted when this request was sent, so stop here
                        // removes that pending post.
                        stop();
                        ((BaseActivity) activity).showMessage("您的账号在其他地方登录学习，您将被迫退出",
                                new AlertDialog.DialogButtonListener() {
                                    @Override
                                    public void onButtonClick(int which, View view) {
                                        activity.finish();
                                    }
                                });
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON is only logged, and polling goes on.
                    e.printStackTrace();
                }
            }
        }, null);
        // Reposts whether or not the request succeeds, so a failed heartbeat does not end the
        // loop.
        handler.postDelayed(this, 60 * 1000);
    }
}
