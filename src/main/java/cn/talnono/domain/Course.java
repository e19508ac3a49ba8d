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
}
