/*
 * Mutable bean, filled through setters, that serves both a catalogue course (id, name, state,
 * category, purchasable packages) and a purchased-course record (end time, agreement, study time
 * and the other string fields below). Only the catalogue fields have getters here; the
 * purchase-record fields are written but never read inside this class.
 */
package cn.talnono.domain;

import java.io.Serializable;

/** 课程 */
public class Course implements Serializable {
    private int courseId;
    private String courseName;
    /** 1 为显示在刷题主页 */
    private int state;

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    private String categoryid;
    /** 课程类型：为 "3" 的课程看视频不计学习时间 */
    private String courseType = "";
    /** 购买时的套餐 */
    private java.util.ArrayList<Classes> packages = new java.util.ArrayList<Classes>();

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    /**
     * Defaults to the empty string, so a comparison such as "3".equals(getCourseType()) works
     * before setCourseType is called; it still returns null if null is set.
     */
    public String getCourseType() {
        return courseType;
    }

    /**
     * Returns the stored list itself, not a copy, so callers add packages to it directly. It
     * starts empty and has no setter.
     */
    public java.util.List<Classes> getPackages() {
        return packages;
    }

    /** 已购课程的记录（我的课程） */
    private String endTime, agreementId, curState, studyTime, remainderTime, isvideo, isyearsquestion;

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setAgreementId(String agreementId) {
        this.agreementId = agreementId;
    }

    public void setCurState(String curState) {
        this.curState = curState;
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public void setRemainderTime(String remainderTime) {
        this.remainderTime = remainderTime;
    }

    public void setIsvideo(String isvideo) {
        this.isvideo = isvideo;
    }

    public void setIsyearsquestion(String isyearsquestion) {
        this.isyearsquestion = isyearsquestion;
    }
}
