/*
 * Keeps one gateway client and rebuilds it whenever the host that HttpUtil.url resolves to
 * changes, so later requests follow a switched server. Requests are sent asynchronously, and
 * response bodies are decoded as UTF-8.
 */
package api;

import com.alibaba.cloudapi.sdk.client.OkHttp3Client;
import com.alibaba.cloudapi.sdk.enums.Scheme;
import com.alibaba.cloudapi.sdk.model.ApiCallback;
import com.alibaba.cloudapi.sdk.model.ApiRequest;
import com.alibaba.cloudapi.sdk.model.ApiResponse;
import com.alibaba.cloudapi.sdk.model.HttpClientBuilderParams;

import java.nio.charset.StandardCharsets;

import util.HttpUtil;

/** API 网关的客户端；网关地址同样经 HttpUtil.url 换成 talnono.server 设置的主机 */
public class ApiClient extends OkHttp3Client {
    private static ApiClient instance;
    /**
     * The full URL the current instance was built for. When it no longer matches, getInstance
     * builds a new client.
     */
    private static String host;

    /**
     * Synchronized so that two threads cannot both see a stale host and each build a separate
     * client.
     */
    public static synchronized ApiClient getInstance() {
        String url = HttpUtil.url("http://api.gateway.example");
        if (instance == null || !url.equals(host)) {
            HttpClientBuilderParams params = new HttpClientBuilderParams();
            params.setAppKey("YOUR_APP_KEY");
            params.setAppSecret("YOUR_APP_SECRET");
            // The scheme follows the URL prefix. Any URL that does not start with https is treated
            // as HTTP.
            params.setScheme(url.startsWith("https") ? Scheme.HTTPS : Scheme.HTTP);
            params.setHost(url.replaceFirst("^\\w+://", ""));
            instance = new ApiClient();
            instance.init(params);
            host = url;
        }
        return instance;
    }

    public void sendRequest(ApiRequest request, ApiCallback callback) {
        sendAsyncRequest(request, callback);
    }

    public static String getBody(ApiResponse response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }
}
