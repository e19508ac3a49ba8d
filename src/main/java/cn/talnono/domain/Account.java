/*
 * Account record that App stores as JSON through Gson. It has profile fields, a balance and a coin
 * count, plus per-session lists. The transient coupon list, the two course lists and coursecount
 * are skipped by Gson. Because the implicit constructor runs the field initializers, an account
 * reloaded from preferences starts with empty lists and a count of zero.
 */
package cn.talnono.domain;

import java.util.ArrayList;
import java.util.List;

/** 登录账号（App.getUser/getAccount/getUserInfo/getInstance(Context) 都是它），字段名与接口返回的字段一致 */
public class Account {
    /**
     * SelectExamAct uses it to key preferences per user. It is null on the empty account that
     * stands for a logged-out user.
     */
    private String uid;
    private String sessionid;
    private String username;
    private String pwd;
    private String nickname;
    private String linkman;
    private String tel;
    private String email;
    private String qq;
    private String area;
    private String weixin;
    private String idcard;
    private String address;
    private String icon;
    private List<Vip> vipCourse;
    private double balance;
    private int bkgold;

    public String getUid() {
        return uid;
    }

    /**
     * There are no setters for uid, sessionid, username or pwd, so these come only from parsed
     * JSON.
     */
    public String getSessionid() {
        return sessionid;
    }

    public String getUsername() {
        return username;
    }

    public String getPwd() {
        return pwd;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLinkman() {
        return linkman;
    }

    public void setLinkman(String linkman) {
        this.linkman = linkman;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    /**
     * Reads the idcard field. Gson matches the JSON key idcard, not the name of this accessor.
     */
    public String getIdCard() {
        return idcard;
    }

    public void setIdCard(String idcard) {
        this.idcard = idcard;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setVipCourse(List<Vip> vipCourse) {
        this.vipCourse = vipCourse;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setBkgold(int bkgold) {
        this.bkgold = bkgold;
    }

    /** 优惠券与可用、过期的课程：本次登录内的列表，不存盘 */
    private transient List<Coupon> couponList = new ArrayList<Coupon>();
    private transient List<Course> availableCourses = new ArrayList<Course>(), unAvailableCourses = new ArrayList<Course>();
    private transient int coursecount;

    public double getBalance() {
        return balance;
    }

    public int getBkgold() {
        return bkgold;
    }

    /**
     * Returns the list itself, so a coupon a caller adds goes straight into this account's list.
     */
    public List<Coupon> getCouponList() {
        return couponList;
    }

    public void setCoursecount(int coursecount) {
        this.coursecount = coursecount;
    }

    /**
     * Both course lists are returned as the lists themselves, not copies, and each starts empty.
     */
    public List<Course> getAvailableCourses() {
        return availableCourses;
    }

    public List<Course> getUnAvailableCourses() {
        return unAvailableCourses;
    }
}
