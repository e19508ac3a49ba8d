/*
 * Loads the unit list of the current course for one learning module, and opens one unit's test
 * paper for answering. Both requests send the same base parameters from params(). A reply counts
 * only when its errcode is 0; otherwise its errmsg is toasted. load hands the parsed items to a
 * ListLoadCallback. openUnit puts the paper, the unit and a new-paper flag on the App singleton
 * and then starts QuestionAct. The cancelled flag is set by cancel or stop and is checked first in
 * both reply handlers and in errorListener, so after it is set no toast, callback or screen start
 * follows; nothing sets it back to false.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Knowledge;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;
import cn.talnono.question.QuestionAct;
import cn.talnono.question.UnitUtil;
import cn.talnono.view.ToastUtil;

/**
 * 按学习模块加载当前课程的单元列表（知识点模块 "17" 为知识点单元 Knowledge，其余为 Unit），
 * 并打开某一单元的试卷进入答题。cancel/stop 之后不再回调。
 */
public class KnowledgeListLoader {
    private final Activity activity;
    private final String learnType;
    /**
     * One-way flag: only cancel assigns it, always to true, so a stopped loader cannot be reused.
     */
    private boolean cancelled;

    public interface ListLoadCallback {
        void onLoaded(List<Object> data);
    }

    public KnowledgeListLoader(Activity activity, String learnType) {
        this.activity = activity;
        this.learnType = learnType;
    }

    /**
     * Builds a new map on each call, so openUnit can add its own keys without affecting what load
     * sends. It reads the user and App.currentCourse at call time, so a course must already be
     * chosen; a null currentCourse fails with a NullPointerException here.
     */
    private HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(activity).getSessionid());
        params.put("uid", App.getUser(activity).getUid());
        params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
        params.put("type", learnType);
        return params;
    }

    public void load(final ListLoadCallback callback) {
        // One flag picks both the endpoint and the Gson target class, Knowledge for "17" and Unit
        // for every other type, so the two always match.
        final boolean knowledge = "17".equals(learnType);
        String url = knowledge ? "http://localapi.edu-app.example/app/showknowpoint/getknowpointunit.ashx"
                : "http://api.examapp.example/App/getunitlistbytype.ashx";
        HttpUtil.request(url, params(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (cancelled) return;
                List<Object> data = new ArrayList<Object>();
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt gives 0 when errcode is missing, so such a reply is treated as
                    // success. A nonzero code returns before the callback, so the caller gets no
                    // onLoaded at all, not an empty list.
                    if (json.optInt("errcode") != 0) {
                        toast(json.optString("errmsg"));
                        return;
                    }
                    // getJSONArray throws when unitlist is absent, which lands in the catch below.
                    JSONArray list = json.getJSONArray("unitlist");
                    Gson gson = new Gson();
                    for (int i = 0; i < list.length(); i++) {
                        data.add(gson.fromJson(list.getJSONObject(i).toString(), knowledge ? Knowledge.class : Unit.class));
                    }
                } catch (JSONException e) {
                    // After a parse failure the callback still runs, with the items added before
                    // the exception; if the first item fails, that list is empty.
                    toast(activity.getString(R.string.unknown_json));
                }
                callback.onLoaded(data);
            }
        }, errorListener);
    }

    /** 打开第 pos 个单元：加载该单元的试卷后进入答题（请求码 1） */
    public void openUnit(int pos, final Unit unit, Unit firstUnit) {
        HashMap<String, String> params = params();
        params.put("unitid", UnitUtil.getUnitId(learnType, unit));
        params.put("videosource", "aly");
        HttpUtil.request("http://localapi.edu-app.example/App/loadpaper/loadinit_v3.2.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (cancelled) return;
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optInt("errcode") != 0) {
                        toast(json.optString("errmsg"));
                        return;
                    }
                    // A paper with zero questions only shows a toast, and App is left unchanged.
                    TestPaper paper = TestPaper.parse(json);
                    if (paper.getQuestionList().size() == 0) {
                        toast("当前章节暂无试题");
                        return;
                    }
                    // The paper and the unit reach QuestionAct only through these App fields; the
                    // Intent carries just the learn type, under two keys.
                    App.getInstance().testPaper = paper;
                    App.getInstance().currentUnit = unit;
                    App.getInstance().newPaper = true;
                    activity.startActivityForResult(new Intent(activity, QuestionAct.class)
                            .putExtra("learnType", learnType).putExtra("fromLearnType", learnType), 1);
                } catch (JSONException e) {
                    toast(activity.getString(R.string.unknown_json));
                }
            }
        }, errorListener);
    }

    public void cancel() {
        cancelled = true;
    }

    public void stop() {
        cancel();
    }

    /**
     * Shared by both requests, so any network failure of load or openUnit gives the same toast
     * unless the loader was cancelled.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!cancelled) toast(activity.getString(R.string.network_error));
        }
    };

    private void toast(String text) {
        ToastUtil.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
