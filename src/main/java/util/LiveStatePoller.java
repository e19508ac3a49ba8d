/*
 * Records 60 seconds of study time for the current course and module once a minute while running.
 * The first report comes one minute after start, not at once. Each run reposts itself on the
 * main-looper Handler, and start clears any pending post first, so repeated start calls keep a
 * single schedule.
 */
package util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.talnono.App;

/** 直播课的学习计时：start 后每分钟向后台记一分钟学习时间，stop 停止 */
public class LiveStatePoller implements Runnable {
    private final Activity activity;
    private final String learnType;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LiveStatePoller(Activity activity, String learnType) {
        this.activity = activity;
        this.learnType = learnType;
    }

    public void start() {
        stop();
        handler.postDelayed(this, 60 * 1000);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(activity).getSessionid());
        params.put("uid", App.getUser(activity).getUid());
        params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
        params.put("type", learnType);
        // This value matches the 60 * 1000 ms repost delay; change both together or the time
        // recorded drifts from the time elapsed.
        params.put("times", "60");
        HttpUtil.request("http://api.example/App/setremainder.ashx", params, null, null);
        handler.postDelayed(this, 60 * 1000);
    }
}
