/*
 * Bean for the member level. Only membertype has a getter; title, discount and expirydate can be
 * set but are never read inside this class.
 */
package cn.talnono.domain;

/** 会员等级（mymembertype 接口）：membertype 为 ordinary、senior、goldmember 或 blackcard */
public class MemberSystem {
    private String membertype;
    private String title;
    private double discount;
    private String expirydate;

    public String getMembertype() {
        return membertype;
    }

    public void setMembertype(String membertype) {
        this.membertype = membertype;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setExpirydate(String expirydate) {
        this.expirydate = expirydate;
    }
}
