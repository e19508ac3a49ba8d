/*
 * Asks the server for the logged-in account's membership type and passes the raw reply string to
 * the caller's listener. cancel and release set the same one-way flag, after which replies are
 * dropped; refresh simply repeats request.
 */
package util;

import android.app.Activity;

import com.android.volley.Response;

import java.util.HashMap;

import cn.talnono.App;

/** 支付完成后向后台查询当前账号的会员状态，结果交给 listener；cancel 后不再回调 */
public class PaymentHelper {
    private final Activity activity;
    private boolean cancelled;

    public PaymentHelper(Activity activity) {
        this.activity = activity;
    }

    public void request(Object tag, final Response.Listener<String> listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(activity).getSessionid());
        params.put("uid", App.getUser(activity).getUid());
        HttpUtil.request("http://api.example/Api/member/mymembertype.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null listener is allowed; the reply is then discarded.
                if (!cancelled && listener != null) listener.onResponse(response);
            }
        }, null);
    }

    public void cancel() {
        cancelled = true;
    }

    public void refresh(Object tag, Response.Listener<String> listener) {
        request(tag, listener);
    }

    public void release() {
        cancel();
    }
}
