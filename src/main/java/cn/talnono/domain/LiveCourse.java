/*
 * Parsed from JSON with Gson, which fills the three private fields by name. getLiveAddress joins
 * them, so a missing field shows up as the text "null" inside the address.
 */
package cn.talnono.domain;

import com.google.gson.Gson;

/** 正在直播的课程：推流地址由域名、应用名和流名组成 */
public class LiveCourse extends BaseMediaCourse {
    private String aly_domain, aly_appname, aly_streamname;

    public static LiveCourse parseJson(String json) {
        return new Gson().fromJson(json, LiveCourse.class);
    }

    public String getLiveAddress() {
        return "rtmp://" + aly_domain + "/" + aly_appname + "/" + aly_streamname;
    }
}
