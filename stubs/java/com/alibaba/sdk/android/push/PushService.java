/* Stand-in for the Aliyun mobile push service: delivers a message to the app's MessageReceiver. */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.Intent;

public class PushService {
    public static void deliver(Context context, String title, String content) {
        context.sendBroadcast(new Intent(MessageReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra("title", title).putExtra("content", content));
    }
}
