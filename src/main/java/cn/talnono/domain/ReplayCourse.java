/*
 * Parsed from JSON with Gson, which fills videocode by field name; a missing key leaves it null.
 */
package cn.talnono.domain;

import com.google.gson.Gson;

/** 直播的回放：videocode 为回放视频地址 */
public class ReplayCourse extends BaseMediaCourse {
    private String videocode;

    public static ReplayCourse parseJson(String json) {
        return new Gson().fromJson(json, ReplayCourse.class);
    }

    public String getVideocode() {
        return videocode;
    }
}
