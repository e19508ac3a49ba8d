/* Stand-in for the Aliyun mobile push SDK's message receiver: PushService (the push service stand-in)
 * broadcasts a message, and this receiver hands its title and content to the app's onMessage. */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.alibaba.sdk.android.push.MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        onMessage(context, intent.getStringExtra("title"), intent.getStringExtra("content"));
    }

    protected abstract void onMessage(Context context, String title, String content);
}
