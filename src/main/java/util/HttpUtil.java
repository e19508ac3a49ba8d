/*
 * Sends POST requests through one shared Volley queue, rebuilt whenever App.getInstance changes,
 * and passes every URL through url for optional host replacement. Form requests are tagged with
 * their listener's hash so that cancel can drop them later; JSON requests carry no tag.
 */
package util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.Map;

import cn.talnono.App;

/**
 * 网络请求：所有后台地址都经此发出。系统属性 talnono.server 设置时，地址的主机部分换成它。
 */
public class HttpUtil {
    private static RequestQueue queue;
    private static App queueApp;

    public static String url(String url) {
        String server = System.getProperty("talnono.server");
        // Replaces the scheme and host part, up to the first slash after ://, with the property
        // value and keeps the path. A null url or an unset property returns the url untouched,
        // without trimming.
        return server == null || url == null ? url : url.trim().replaceFirst("^\\w+://[^/]+", server);
    }

    public static void request(String url, final Map<String, String> params, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(Request.Method.POST, url(url),
                listener != null ? listener : response -> { }, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setShouldCache(false);
        // A 10 s timeout, no retries and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        // Left untagged when the listener is null, so such requests cannot be cancelled by tag.
        if (listener != null) request.setTag(listener.hashCode());
        getQueue().add(request);
    }

    /** 取消以回调的 hashCode 为标记的请求 */
    public static void cancel(final Object tag) {
        // tag must be non-null; passing the same listener's hashCode matches because it compares
        // equal as an Integer.
        getQueue().cancelAll(request -> tag.equals(request.getTag()));
    }

    public static void post(String url, Map<String, String> params, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        request(url, params, listener, errorListener);
    }

    public static void postForm(String url, Map<String, String> params, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        request(url, params, listener, errorListener);
    }

    /** 以 JSON 为请求体 */
    public static void postJson(String url, JSONObject json, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url(url), json, listener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        getQueue().add(request);
    }

    private static synchronized RequestQueue getQueue() {
        if (queueApp != App.getInstance()) {
            // Stops the old queue's dispatch threads before replacing it.
            if (queue != null) queue.stop();
            queueApp = App.getInstance();
            queue = Volley.newRequestQueue(queueApp);
        }
        return queue;
    }
}
