/*
 * Serializable bean used both for a chapter (id, title, accuracy) and for a courseware video (vid,
 * videocode). It also carries two flags, free and selected, that are not serialized.
 */
package cn.talnono.domain;

import java.io.Serializable;

/** 章节 */
public class Unit implements Serializable {
    private Integer unitid;
    private String title;
    private int accuracy;

    /**
     * unitid is an Integer and stays null until set, so unboxing a null result into an int throws
     * NullPointerException.
     */
    public Integer getUnitid() {
        return unitid;
    }

    public void setUnitid(int unitid) {
        this.unitid = unitid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /** 课件视频：vid 换取播放地址 videocode */
    private String vid, videocode;
    /**
     * Both flags are transient, so after deserialization they are false and must be set again on
     * the receiving side.
     */
    private transient boolean free, selected;

    public String getVid() {
        return vid;
    }

    public String getVideoCode() {
        return videocode;
    }

    public void setVideoCode(String videoCode) {
        this.videocode = videoCode;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
