/*
 * Turns a course-list response into the current user's stored course list, replacing any earlier
 * list.
 */
package net;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.talnono.App;

/** 把“我的课程”存为刷题主页的课程列表（user_&lt;uid&gt; 的 courseList：state、id、title） */
public class CourseStore {
    public static void save(Context context, JSONObject json) throws JSONException {
        JSONArray courses = new JSONArray();
        // The path val[0].data must exist, or JSONException is thrown.
        JSONArray data = json.getJSONArray("val").getJSONObject(0).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject c = data.getJSONObject(i);
            // Missing fields become id 0 and an empty title, and state is always 1; courseid 7
            // with coursename A gives state 1, id 7, title A.
            courses.put(new JSONObject().put("state", 1).put("id", c.optInt("courseid")).put("title", c.optString("coursename")));
        }
        context.getSharedPreferences("user_" + App.getUser(context).getUid(), Context.MODE_PRIVATE).edit()
                .putString("courseList", courses.toString()).commit();
    }
}
