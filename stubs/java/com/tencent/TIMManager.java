/*
 * Stand-in for the Tencent IM SDK's TIMManager: an in-process group chat. getInstance() is this app's client;
 * another client (another member, as a test makes one) is a new TIMManager. What one member sends to a group,
 * the message listeners of its other members get. Every callback arrives on the main thread.
 */
package com.tencent;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {
    static final List<TIMManager> clients = new CopyOnWriteArrayList<TIMManager>();
    private static final TIMManager instance = new TIMManager();
    final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<TIMMessageListener>();
    String loginUser = "", nickName;

    public TIMManager() {
        clients.add(this);
    }

    public static TIMManager getInstance() {
        return instance;
    }

    /** Empty until logged in. */
    public String getLoginUser() {
        return loginUser;
    }

    public void login(int sdkAppId, final TIMUser user, final String userSig, final TIMCallBack cb) {
        post(new Runnable() {
            @Override
            public void run() {
                if (userSig == null || userSig.isEmpty()) {
                    cb.onError(70001, "userSig is empty");
                } else {
                    loginUser = user.getIdentifier();
                    cb.onSuccess();
                }
            }
        });
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Member and group events are not raised by this stand-in. */
    public void setGroupAssistantListener(TIMGroupAssistantListener listener) {
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(this, type, peer);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
