/*
 * Coupon values are created only through parse and have no setters, so they cannot change after
 * parsing.
 */
package cn.talnono.domain;

import org.json.JSONObject;

/** 优惠券：名称、适用的课程类型、金额和有效期 */
public class Coupon {
    private String title, type, validtime;
    private double price;

    /**
     * Missing keys give empty strings and price 0, so a malformed entry yields a coupon worth 0
     * rather than an exception.
     */
    public static Coupon parse(JSONObject json) {
        Coupon coupon = new Coupon();
        coupon.title = json.optString("title");
        coupon.type = json.optString("type");
        coupon.price = json.optDouble("price", 0);
        coupon.validtime = json.optString("validtime");
        return coupon;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public double getPrice() {
        return price;
    }

    public String getValidtime() {
        return validtime;
    }
}
