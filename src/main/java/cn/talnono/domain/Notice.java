/*
 * Serializable bean for one notice. ifread stays a string, so an unread check compares it with
 * "0", not with a number.
 */
package cn.talnono.domain;

import java.io.Serializable;

/** 通知：id（接口的 mid）、标题、是否已读（"0" 未读） */
public class Notice implements Serializable {
    private String id;
    private String title;
    private String ifread;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIfread() {
        return ifread;
    }

    public void setIfread(String ifread) {
        this.ifread = ifread;
    }
}
