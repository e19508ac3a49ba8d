/*
 * Reports the user's current study activity, a video, a live channel or a knowledge point, through
 * sync, which adds session, uid and type to the given map. start runs a caller-supplied TimerTask
 * at once and every 30 seconds on a daemon Timer thread, after stopping any earlier timer. The
 * task, not this class, calls the report methods. stop cancels the timer.
 */
package util;

import android.content.Context;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import cn.talnono.App;

/** 学习状态同步：start 后每 30 秒运行一次任务，任务用 sync 把当前的学习状态发给后台；stop 结束 */
public class StatusPollScheduler {
    private final Context context;
    private Timer timer;

    public StatusPollScheduler(Context context) {
        this.context = context;
    }

    public void start(TimerTask task) {
        stop();
        // A cancelled Timer cannot be reused, so each start makes a new one. A TimerTask can be
        // scheduled only once, so a restart needs a fresh task object. Daemon means the thread
        // does not keep the process alive.
        timer = new Timer(true);
        timer.schedule(task, 0, 30 * 1000);
    }

    /**
     * Writes into the caller's map, so the same map should not be reused for another type.
     */
    public void sync(HashMap<String, String> params, String type) {
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", App.getUser(context).getUid());
        params.put("type", type);
        HttpUtil.request("http://api.school.example/App/setstudystatus.ashx", params, null, null);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** 正在看的视频 */
    public void report(String vid, String type) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("vid", vid);
        sync(params, type);
    }

    /** 正在看的直播频道 */
    public void poll(String channelnumber, String type) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channelnumber", channelnumber);
        sync(params, type);
    }

    /** 正在学的知识点（知识点模块 17） */
    public void loadContent(HashMap<String, String> params, String kpid) {
        // Adds to the caller's map and always sends type "17".
        params.put("knowpointid", kpid);
        sync(params, "17");
    }
}
