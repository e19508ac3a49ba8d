/*
 * Tree of exam categories: each Exam holds sub-categories of the same type in smallclass. That
 * list starts empty, and getSmallclass returns the stored list rather than a copy.
 */
package cn.talnono.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 考试类别，smallclass 为其下的小类 */
public class Exam implements Serializable {
    private String id;
    private String title;
    private List<Exam> smallclass = new ArrayList<Exam>();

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

    public List<Exam> getSmallclass() {
        return smallclass;
    }
}
