package cn.talnono.domain;

import java.io.Serializable;

/** 章节 */
public class Unit implements Serializable {
    private Integer unitid;
    private String title;
    private int accuracy;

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
}
