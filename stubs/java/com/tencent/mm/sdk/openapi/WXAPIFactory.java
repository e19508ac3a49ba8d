/* Stand-in for the WeChat SDK's factory (billing): sendReq records the request in `sent`; nothing pays. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the real SDK, sendReq opens no WeChat app; it only appends to sent and returns true.
 */
public class WXAPIFactory {
    public static final List<PayReq> sent = new CopyOnWriteArrayList<PayReq>();

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null;
            }

            @Override
            public boolean sendReq(PayReq req) {
                sent.add(req);
                return true;
            }

            @Override
            public void unregisterApp() {
            }
        };
    }
}
