/*
 * One class covers three kinds of record, so for any one record only some fields are filled and
 * the rest stay null. Every amount and state is kept as a string, so any arithmetic needs parsing
 * by the caller.
 */
package cn.talnono.domain;

/** 返利明细、邀请明细或提现记录的一条；提现记录的收款人为 truename、卡号为 bankcardnumber */
public class Rebate {
    private String amount, events, addtime, recommenduser;
    private String exchangeamount, exchangetype, bankname, bankaddress, bankcardnumber, truename, state, remark;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getRecommenduser() {
        return recommenduser;
    }

    public void setRecommenduser(String recommenduser) {
        this.recommenduser = recommenduser;
    }

    public String getExchangeamount() {
        return exchangeamount;
    }

    public void setExchangeamount(String exchangeamount) {
        this.exchangeamount = exchangeamount;
    }

    public String getExchangetype() {
        return exchangetype;
    }

    public void setExchangetype(String exchangetype) {
        this.exchangetype = exchangetype;
    }

    public String getBankname() {
        return bankname;
    }

    public void setBankname(String bankname) {
        this.bankname = bankname;
    }

    public String getBankaddress() {
        return bankaddress;
    }

    public void setBankaddress(String bankaddress) {
        this.bankaddress = bankaddress;
    }

    public String getBankcardnumber() {
        return bankcardnumber;
    }

    public void setBankcardnumber(String bankcardnumber) {
        this.bankcardnumber = bankcardnumber;
    }

    public String getTruename() {
        return truename;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * remark can only be set; this class has no getter for it.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /** 收款人姓名 */
    public String getRealName() {
        return truename;
    }

    /** 收款卡号 */
    public String getRealcardnumber() {
        return bankcardnumber;
    }
}
