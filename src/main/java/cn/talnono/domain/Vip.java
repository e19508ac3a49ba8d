/*
 * Serializable bean for one member course. id, price and expirationdate are parallel lists, where
 * index i of each describes the same purchasable term; getText joins two of these lists for
 * display.
 */
package cn.talnono.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 会员课程：课程、到期时间（毫秒）及可购买的会员期限（id、价格、期限一一对应） */
public class Vip implements Serializable {
    private String courseid;
    private String coursename;
    private long endtime;
    private ArrayList<String> id;
    private ArrayList<String> price;
    private ArrayList<String> expirationdate;

    public String getCourseid() {
        return courseid;
    }

    public void setCourseid(String courseid) {
        this.courseid = courseid;
    }

    public String getCoursename() {
        return coursename;
    }

    public void setCoursename(String coursename) {
        this.coursename = coursename;
    }

    public long getEndtime() {
        return endtime;
    }

    public List<String> getId() {
        return id;
    }

    public void setId(ArrayList<String> id) {
        this.id = id;
    }

    public List<String> getPrice() {
        return price;
    }

    public void setPrice(ArrayList<String> price) {
        this.price = price;
    }

    public void setExpirationdate(ArrayList<String> expirationdate) {
        this.expirationdate = expirationdate;
    }

    /** 第 i 个会员期限的文字，如 “12个月  198.00元” */
    public String getText(int i) {
        // i must be within both expirationdate and price: a shorter list throws
        // IndexOutOfBoundsException, and an unset list throws NullPointerException.
        return expirationdate.get(i) + "  " + price.get(i) + "元";
    }
}
