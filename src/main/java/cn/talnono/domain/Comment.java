/*
 * Plain data holder with public fields; each reply is itself a Comment, so replies can nest to any
 * depth.
 */
package cn.talnono.domain;

import java.io.Serializable;
import java.util.List;

/** 试题评论及其回复，字段名与接口返回的字段一致 */
public class Comment implements Serializable {
    public String commentid;
    public String nickname;
    public String content;
    public List<Comment> replylist;
}
