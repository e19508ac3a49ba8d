/* Stand-in for the Tencent IM SDK's TIMMessage: its elements, the sender and the conversation it went to. */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> elems = new ArrayList<TIMElem>();
    TIMConversation conversation;
    String sender, senderNickName;

    /** 0 when the element was added. */
    public int addElement(TIMElem elem) {
        return elem != null && elems.add(elem) ? 0 : 1;
    }

    public int getElementCount() {
        return elems.size();
    }

    public TIMElem getElement(int i) {
        return elems.get(i);
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderNickName() {
        return senderNickName;
    }

    @Override
    public String toString() {
        return "TIMMessage from " + sender + ", " + elems.size() + " elements";
    }
}
