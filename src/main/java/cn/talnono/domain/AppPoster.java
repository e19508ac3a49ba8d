/*
 * Holds a poster's title, link and image link. The class only has setters, so none of these values
 * is read back here.
 */
package cn.talnono.domain;

/** 刷题主页的广告图 */
public class AppPoster {
    private String title;
    private String link;
    private String imglink;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setImglink(String imglink) {
        this.imglink = imglink;
    }
}
