/*
 * Gives page fragments helpers that forward toasts, loading dialogs and re-login to the host
 * BaseActivity. It also provides loadData, which posts a request and turns the reply into a call
 * to onPaperLoaded, a re-login or a toast. The host must be a BaseActivity.
 */
package cn.talnono.question;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.Map;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.ToastUtil;
import util.HttpUtil;

/**
 * 页面 Fragment 的基类：提示、加载框（交给所在的 BaseActivity）、会话失效时重新登录，以及试卷请求：
 * loadData 发出请求，errcode 为 0 时交给 onPaperLoaded。handler 收到 what 为 1000 的消息时提示其中的文字。
 */
public class BaseQuestionFragment extends Fragment {
    protected Context context, activityContext;
    /**
     * Holds the simple name of the runtime subclass, not of this base class.
     */
    protected String tag = getClass().getSimpleName();
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                showToast(String.valueOf(msg.obj));
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both fields hold the host activity from attach onward, so the helpers that use context
        // need the fragment to be attached.
        context = activityContext = activity;
    }

    private BaseActivity host() {
        return (BaseActivity) getActivity();
    }

    public void showToast(String text) {
        ToastUtil.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        showToast(context.getString(resId));
    }

    public void showLoading(boolean cancelable) {
        host().showLoading(cancelable);
    }

    public void showLoading(String message, boolean cancelable) {
        host().showLoading(message, cancelable);
    }

    public void hideLoading() {
        // Does nothing once the fragment is detached and getActivity returns null.
        if (host() != null) host().hideLoading();
    }

    public void hideProgress() {
        hideLoading();
    }

    public void dismissLoading() {
        hideLoading();
    }

    public void relogin(String sessionid) {
        if (host() != null) host().relogin(sessionid);
    }

    public void onSessionInvalid(String sessionid) {
        relogin(sessionid);
    }

    public void handleSessionExpired(String sessionid) {
        relogin(sessionid);
    }

    protected void loadData(String url, Map<String, String> params, final int reqCode) {
        HttpUtil.request(url, params, response -> {
            // The loading dialog is hidden first on both the success and error paths, so callers
            // may show it before calling loadData.
            hideLoading();
            try {
                JSONObject json = new JSONObject(response);
                // A missing errcode reads as 0 and counts as success; 40051 asks the host to log
                // in again with the stored session id.
                int errcode = json.optInt("errcode");
                if (errcode == 0) {
                    onPaperLoaded(json, reqCode);
                } else if (errcode == 40051) {
                    relogin(App.getUser(context).getSessionid());
                } else {
                    showToast(json.optString("errmsg"));
                }
            } catch (Exception e) {
                // This catch also receives any exception thrown by a subclass's onPaperLoaded,
                // which then shows the unknown-JSON toast.
                e.printStackTrace();
                showToast(R.string.unknown_json);
            }
        }, error -> {
            hideLoading();
            showToast(R.string.network_error);
        });
    }

    protected void onPaperLoaded(JSONObject json, int reqCode) throws Exception {
    }
}
