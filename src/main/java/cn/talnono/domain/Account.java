package cn.talnono.domain;

/** 登录账号，字段名与登录接口返回的字段一致 */
public class Account {
    private String uid;
    private String sessionid;
    private String username;
    private String pwd;

    public String getUid() {
        return uid;
    }

    public String getSessionid() {
        return sessionid;
    }

    public String getUsername() {
        return username;
    }

    public String getPwd() {
        return pwd;
    }
}
