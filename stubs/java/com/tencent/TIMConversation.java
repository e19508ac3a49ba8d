/* Stand-in for the Tencent IM SDK's TIMConversation: one client's view of a group's messages. */
package com.tencent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TIMConversation {
    private final TIMManager client;
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMManager client, TIMConversationType type, String peer) {
        this.client = client;
        this.type = type;
        this.peer = peer;
    }

    public String getIdentifer() {
        return peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    /** Up to count messages sent before last (or the latest ones), newest first; members only. */
    public void getMessage(final int count, final TIMMessage last, final TIMValueCallBack<List<TIMMessage>> cb) {
        // The page is cut from the in-process group list, whereas the real SDK reads messages from
        // its local store and server.
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                TIMGroupManager.Group g = group();
                if (g == null) {
                    cb.onError(10007, "not a group member");
                    return;
                }
                int to = last == null ? g.messages.size() : g.messages.indexOf(last);
                List<TIMMessage> page = new ArrayList<TIMMessage>(g.messages.subList(Math.max(0, to - count), Math.max(0, to)));
                Collections.reverse(page);
                cb.onSuccess(page);
            }
        });
    }

    /** Keeps the message in the group and hands it to the other members' listeners; members only. */
    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
        msg.conversation = this;
        msg.sender = client.loginUser;
        msg.senderNickName = client.nickName;
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                TIMGroupManager.Group g = group();
                if (g == null) {
                    cb.onError(10007, "not a group member");
                    return;
                }
                g.messages.add(msg);
                for (TIMManager other : TIMManager.clients) {
                    if (other != client && g.members.contains(other.loginUser)) {
                        for (TIMMessageListener l : other.listeners) l.onNewMessages(Collections.singletonList(msg));
                    }
                }
                cb.onSuccess(msg);
            }
        });
    }

    private TIMGroupManager.Group group() {
        TIMGroupManager.Group g = TIMGroupManager.groups.get(peer);
        return g != null && g.members.contains(client.loginUser) ? g : null;
    }
}
