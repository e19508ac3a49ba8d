/*
 * Read-only record: with no setters or constructor, its private fields stay null or 0 unless
 * something sets them by reflection, as a JSON mapper does.
 */
package cn.talnono.domain;

/** 一条学习记录（练习或报告），字段名与接口返回的一致 */
public class StudyHistory {
    private String type;
    private int unitid;
    private String title;
    private String paperid;
    private String createtime;

    public String getType() {
        return type;
    }

    public int getUnitid() {
        return unitid;
    }

    public String getTitle() {
        return title;
    }

    public String getPaperid() {
        return paperid;
    }

    public String getCreatetime() {
        return createtime;
    }
}
