/*
 * Sends a plain-text share through the system chooser titled “分享到”. The intent is only created in
 * init, so calls must run init, then setShareContent, then show.
 */
package cn.talnono.view.xlist;

import android.app.Activity;
import android.content.Intent;

/** 分享：把标题、内容和链接交给系统的分享选择框 */
public class ShareHelper {
    private final Activity activity;
    private Intent intent;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
    }

    public void setShareContent(String url, String title, String content) {
        // The body is the content, a space, then the link.
        intent.putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, content + " " + url);
    }

    /** rootViewId 为分享框所在界面的根视图 */
    public void show(int rootViewId) {
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }

    public void showShareWindow(int rootViewId) {
        show(rootViewId);
    }
}
