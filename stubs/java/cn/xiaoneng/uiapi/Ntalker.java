/*
 * Stands in for the Xiaoneng customer-service chat SDK (cn.xiaoneng.uiapi.Ntalker): only the members the app calls.
 * It keeps who logged in (uid, member level) and which chat was opened, instead of opening the vendor's chat.
 */
package cn.xiaoneng.uiapi;

import android.content.Context;

public class Ntalker {
    private static final Ntalker instance = new Ntalker();
    private String siteId;
    public String uid, chat;
    public int level;

    public static Ntalker getInstance() {
        return instance;
    }

    public void initSDK(Context context, String siteId, String sdkKey) {
        this.siteId = siteId;
    }

    public void enableDebug(boolean debug) {
    }

    /** 0 on success; -1 before initSDK */
    public int login(String uid, String userName, int level) {
        if (siteId == null) return -1;
        this.uid = uid;
        this.level = level;
        return 0;
    }

    public void startChat(Context context, String settingId, String groupName, Object a, Object b, Object c) {
        chat = settingId + "/" + groupName;
    }
}
