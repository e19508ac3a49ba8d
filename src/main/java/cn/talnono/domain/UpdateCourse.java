/*
 * One upgrade option, created only through parse and with no setters, so its values are fixed
 * after parsing.
 */
package cn.talnono.domain;

import org.json.JSONObject;

import java.io.Serializable;

/** 已购课程的升级或增加学时的一个选项 */
public class UpdateCourse implements Serializable {
    private String courseid, coursename, typeid;
    private double price;

    /**
     * Missing keys give empty strings and price 0, so an incomplete entry does not make parse
     * throw.
     */
    public static UpdateCourse parse(JSONObject json) {
        UpdateCourse course = new UpdateCourse();
        course.courseid = json.optString("courseid");
        course.coursename = json.optString("coursename");
        course.typeid = json.optString("typeid");
        course.price = json.optDouble("price", 0);
        return course;
    }

    public String getCourseid() {
        return courseid;
    }

    public String getCoursename() {
        return coursename;
    }

    public String getTypeid() {
        return typeid;
    }

    public double getPrice() {
        return price;
    }
}
