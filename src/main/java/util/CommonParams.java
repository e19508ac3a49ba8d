/*
 * Builds request parameter maps; each call returns a new mutable HashMap that the caller may
 * extend.
 */
package util;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** 每个请求都带的公共参数 */
public class CommonParams {
    public static HashMap<String, String> getAppParams(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appname", context.getPackageName());
        params.put("platform", "android");
        return params;
    }

    public static Map<String, String> getDeviceParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("model", Build.MODEL);
        params.put("osversion", Build.VERSION.RELEASE);
        return params;
    }

    public static HashMap<String, String> create() {
        // Holds the device params plus platform, without appname.
        HashMap<String, String> params = new HashMap<String, String>(getDeviceParams());
        params.put("platform", "android");
        return params;
    }
}
