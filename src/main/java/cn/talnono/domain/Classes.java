/*
 * Holds one purchasable package of a course, built from a JSON object by parse. The owning Course
 * is not in the JSON and must be attached afterwards with setParent; until then getParent returns
 * null.
 */
package cn.talnono.domain;

import org.json.JSONObject;

import java.io.Serializable;

/** 课程的一个购买套餐：课程类型、价格和学时 */
public class Classes implements Serializable {
    private Course parent;
    /** title 为班型名称，open 为可以购买 */
    private String title, coursetype, xueshi;
    private boolean open;
    private double price;

    /**
     * Missing keys fall back to org.json defaults (empty strings, price 0, open false), so a bare
     * {} gives a package that cannot be bought and costs 0.
     */
    public static Classes parse(JSONObject json) {
        Classes classes = new Classes();
        classes.coursetype = json.optString("coursetype");
        classes.xueshi = json.optString("xueshi");
        classes.price = json.optDouble("price", 0);
        classes.title = json.optString("title");
        classes.open = json.optBoolean("open");
        return classes;
    }

    public Course getParent() {
        return parent;
    }

    public void setParent(Course parent) {
        this.parent = parent;
    }

    public String getCoursetype() {
        return coursetype;
    }

    public String getXueshi() {
        return xueshi;
    }

    public double getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public boolean getOpen() {
        return open;
    }
}
