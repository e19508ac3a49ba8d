/*
 * Schedule entry parsed from JSON with Gson. It carries a channel number, title, date and time
 * range, remark, and chat room id. Entries can nest: a group's list holds its child entries, which
 * ExpandableCourseAdapter shows as child rows.
 */
package cn.talnono.domain;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 直播课程表中的一项：预告、直播（LiveCourse）或回放（ReplayCourse）；分组时 list 为组内课程 */
public class BaseMediaCourse implements Serializable {
    private String channelnumber, title, date, starttime, endtime, remark, chatroomid;
    /**
     * Starts as an empty list, so an entry without the field has no children. An explicit null in
     * the JSON would replace it with null.
     */
    private List<BaseMediaCourse> list = new ArrayList<BaseMediaCourse>();

    public static BaseMediaCourse parseJson(String json) {
        // Always builds the base type, never LiveCourse or ReplayCourse, so CourseText tags the
        // result, and every nested entry, as a preview.
        return new Gson().fromJson(json, BaseMediaCourse.class);
    }

    public String getChannelnumber() {
        return channelnumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public String getStarttime() {
        return starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getRemark() {
        return remark;
    }

    public String getChatroomid() {
        return chatroomid;
    }

    public List<BaseMediaCourse> getList() {
        return list;
    }
}
