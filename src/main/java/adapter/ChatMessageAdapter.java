/*
 * Keeps chat messages in the order they are appended and renders each as a two-line row: the
 * sender on top and the message's joined text below. Callers add through addMessages or
 * addMessage, and each call refreshes the list view at once. The class itself offers no way to
 * remove a message, so positions only grow.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;

import java.util.ArrayList;
import java.util.List;

/** 聊天室消息：发送人（昵称）和文字 */
public class ChatMessageAdapter extends BaseAdapter {
    private final Context context;
    private final List<TIMMessage> messages = new ArrayList<TIMMessage>();

    public ChatMessageAdapter(Context context) {
        this.context = context;
    }

    public void addMessages(List<TIMMessage> list) {
        messages.addAll(list);
        notifyDataSetChanged();
    }

    public void addMessage(TIMMessage message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public TIMMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflates a row only when the list gives no recycled view to reuse.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TIMMessage message = messages.get(position);
        StringBuilder text = new StringBuilder();
        // Joins only the text elements and skips every other kind, so a message without text shows
        // an empty second line.
        for (int i = 0; i < message.getElementCount(); i++) {
            if (message.getElement(i) instanceof TIMTextElem) text.append(((TIMTextElem) message.getElement(i)).getText());
        }
        // Shows the sender id instead when the nickname is null or empty.
        String name = message.getSenderNickName();
        ((TextView) view.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(name) ? message.getSender() : name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(text);
        return view;
    }
}
