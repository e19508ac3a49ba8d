/*
 * Saves the title and content of each incoming push message as a new unread row through
 * MessageDao.
 */
package cn.talnono.alipush;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;

/** 收到推送消息时保存到本地，供“我的消息”查看 */
public class PushMessageReceiver extends MessageReceiver {
    @Override
    protected void onMessage(Context context, String title, String content) {
        new MessageDao(context).add(title, content);
    }
}
