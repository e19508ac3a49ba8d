/*
 * Shows every stored push message as a read-only list, in the reverse of the order MessageDao
 * returns them, with each row giving the time, title and content. initViews loads the messages
 * once and hands them to MessageContentAdapter, which binds each row through a cached view holder.
 */
package cn.talnono.pc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.R;
import cn.talnono.alipush.MessageDao;
import cn.talnono.alipush.MessageEntity;
import cn.talnono.main.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageActivityContent extends BaseActivity {

    private MessageDao messageDao;
    private ArrayList<MessageEntity> messages;
    private MessageContentAdapter contentAdapter;
    private ListView contentList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_message_content);
        initViews();
    }

    private void initViews() {
        contentList = (ListView) findViewById(R.id.act_message_content_listview);
        messageDao = new MessageDao(this);
        messages = messageDao.getAll();
        // Uses the same reversal as MessageActivity, so both screens list the messages in the same
        // order.
        Collections.reverse(messages);

        contentAdapter = new MessageContentAdapter(this, 0, messages);
        contentList.setAdapter(contentAdapter);
    }

    private class MessageContentAdapter extends ArrayAdapter<MessageEntity> {

        private ArrayList<MessageEntity> messages;

        public MessageContentAdapter(Context context, int textViewResourceId,
                                     List<MessageEntity> objects) {
            super(context, textViewResourceId, objects);
            // The cast requires the caller to pass an ArrayList; any other List type fails here
            // with a ClassCastException.
            messages = (ArrayList<MessageEntity>) objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MessageViewHolder viewHolder;
            // A row is inflated, and its three text views cached in the tag, only when there is no
            // recycled view to reuse.
            if (null == convertView) {
                viewHolder = new MessageViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.act_message_content_listview_item, null);
                viewHolder.timeView = (TextView) convertView
                        .findViewById(R.id.act_message_content_listview_time);
                viewHolder.titleView = (TextView) convertView
                        .findViewById(R.id.act_message_content_listview_title);
                viewHolder.contentView = (TextView) convertView
                        .findViewById(R.id.act_message_content_listview_content);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MessageViewHolder) convertView.getTag();
            }

            try {
                MessageEntity messageEntity = getItem(position);
                // Slashes in the stored time become dashes, so x/y/z is shown as x-y-z.
                viewHolder.timeView.setText(messageEntity.getCreateTime().replaceAll("/", "-"));
                viewHolder.titleView.setText(messageEntity.getMessageTitle());
                viewHolder.contentView.setText(messageEntity.getMessageContent());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class MessageViewHolder {
            private TextView titleView;
            private TextView timeView;
            private TextView contentView;
        }
    }
}
