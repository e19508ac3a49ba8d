/*
 * Every request funnels into one sendRequest, which passes the parameters to HttpUtil. On a reply
 * with errcode 0 it calls eight empty success hooks in a fixed order, so a subclass may override
 * whichever name it uses; any other outcome hides the loading dialog and shows a toast. All the
 * message, alert and dialog overloads reduce to one private dialog builder, with adapters that
 * convert each listener type. The loading dialog is a single field that showLoading replaces and
 * hideLoading clears. nightModeState and resultHandler are static, so all activities share them.
 */
package cn.talnono.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.view.AlertDialog;
import cn.talnono.view.ChoiceListView;
import cn.talnono.view.CommonDialog;
import cn.talnono.view.CustomDialog;
import cn.talnono.view.PromptDialog;
import cn.talnono.view.ToastUtil;
import util.HttpUtil;

/**
 * 所有界面的基类：请求后台，errcode 为 0 时回调结果（handleResponse 等同名回调），否则提示 errmsg。
 * handler 收到 what 为 1000 的消息时提示其中的文字，其余交给 handleMessage。
 */
public class BaseActivity extends SlidingFragmentActivity {
    /** 夜间模式：2 为夜间 */
    public static int nightModeState;
    /**
     * Set to this in onCreate, so it is null if read earlier, for example from a field
     * initializer.
     */
    protected Context context;
    /**
     * getClass() returns the runtime subclass, so the tag names the concrete screen. TAG is
     * assigned after tag in field order and holds the same value.
     */
    protected String tag = getClass().getSimpleName();
    protected final String TAG = tag;
    private ProgressDialog loading;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity, normally the main thread; messages posted to it are handled there.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                showToast(String.valueOf(msg.obj));
            } else {
                BaseActivity.this.handleMessage(msg);
            }
        }
    };
    /**
     * messageHandler and uiHandler are the same object as handler, so a message sent through any
     * of them takes the same path.
     */
    protected Handler messageHandler = handler;
    protected Handler uiHandler = handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    /**
     * Only forwards to onHandleMessage, so a subclass can override either method; an override of
     * handleMessage that does not call super skips onHandleMessage.
     */
    protected void handleMessage(Message msg) {
        onHandleMessage(msg);
    }

    protected void onHandleMessage(Message msg) {
    }

    protected void sendRequest(String url, List<? extends NameValuePair> params, int what) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Duplicate names keep the last value because the map overwrites earlier puts: [a=1, a=2]
        // is sent as a=2.
        for (NameValuePair pair : params) {
            map.put(pair.getName(), pair.getValue());
        }
        sendRequest(url, map, what);
    }

    protected void postRequest(String url, List<? extends NameValuePair> params, int what) {
        sendRequest(url, params, what);
    }

    protected void sendRequest(String url, HashMap<String, String> params) {
        // Passes what -1 to the hooks, so a subclass can tell these requests apart from numbered
        // ones.
        sendRequest(url, params, -1);
    }

    protected void request(String url, HashMap<String, String> params, int what) {
        sendRequest(url, params, what);
    }

    protected void sendRequest(String url, HashMap<String, String> params, final int what) {
        HttpUtil.request(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt returns 0 for a missing or non-numeric errcode, so a reply without
                    // that key counts as a success.
                    if (json.optInt("errcode") == 0) {
                        // All eight hooks run in this order on every success. A subclass that
                        // overrides several gets each one called, and the loading dialog stays up
                        // until one of them hides it.
                        handleResponse(json, what);
                        onRequestSuccess(json, what);
                        BaseActivity.this.onResponse(json, what);
                        onResult(json, what);
                        onJsonResult(json, what);
                        onDataLoaded(json, what);
                        onRequestResult(json, what);
                        onJsonResponse(json, what);
                    } else {
                        hideLoading();
                        // The error text is posted as message 1000, so the handler above shows it
                        // as a toast.
                        handler.obtainMessage(1000, json.optString("errmsg")).sendToTarget();
                    }
                } catch (JSONException e) {
                    // Reached when the body is not a JSON object; no hook is called.
                    hideLoading();
                    showToast(R.string.unknown_json);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server failures reported by Volley end here, also without calling
                // any hook.
                hideLoading();
                showToast(R.string.network_error);
            }
        });
    }

    /** 请求成功（errcode 为 0）时的回调；以下几个是同一回调的不同名字 */
    protected void handleResponse(JSONObject json, int what) {
    }

    protected void onRequestSuccess(JSONObject json, int what) {
    }

    protected void onResponse(JSONObject json, int what) {
    }

    protected void onResult(JSONObject json, int what) {
    }

    protected void onJsonResult(JSONObject json, int what) {
    }

    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 会话失效（在别处登录）：回到登录页，用保存的账号重新登录 */
    public void relogin(String sessionid) {
        // Calls App.finishActivities first, then opens the login screen in a new task with the old
        // task cleared, so back does not return to a screen from the ended session.
        App.finishActivities();
        startActivity(new Intent(this, LogInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    public void showToast(String text) {
        ToastUtil.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToastRes(int resId) {
        showToast(getString(resId));
    }

    public void showError(String text) {
        showToast(text);
    }

    public void showError(int resId) {
        showToast(resId);
    }

    private interface ButtonListener {
        void onClick(int which, View view);
    }

    /** 提示框：标题、内容和至多两个按钮，按钮文字为空时不显示该按钮 */
    private void dialog(String title, String message, String text1, final ButtonListener l1, String text2,
                        final ButtonListener l2, boolean cancelable) {
        // Skips showing while the activity is finishing, because a dialog on a finishing
        // activity's window can fail to attach.
        if (isFinishing()) return;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setCancelable(cancelable);
        // A null button text leaves the button out. A null listener still shows the button, and
        // pressing it only dismisses the dialog. The lambda looks up the pressed Button by which
        // and passes it on.
        if (text1 != null) builder.setPositiveButton(text1, l1 == null ? null : (d, which) ->
                l1.onClick(which, ((android.app.AlertDialog) d).getButton(which)));
        if (text2 != null) builder.setNegativeButton(text2, l2 == null ? null : (d, which) ->
                l2.onClick(which, ((android.app.AlertDialog) d).getButton(which)));
        builder.show();
    }

    private static ButtonListener of(final AlertDialog.DialogButtonListener l) {
        // Calls both onClick and onButtonClick, in that order, so an implementation that fills in
        // either method is reached.
        return l == null ? null : (which, view) -> {
            l.onClick(which, view);
            l.onButtonClick(which, view);
        };
    }

    private static ButtonListener of(final ChoiceListView.DialogClickListener l) {
        // Works the same way with three names: onClick, onButtonClick and onDialogClick are all
        // called, in that order.
        return l == null ? null : (which, view) -> {
            l.onClick(which, view);
            l.onButtonClick(which, view);
            l.onDialogClick(which, view);
        };
    }

    public void showMessage(String message) {
        // Cancelable and with no listener. The overloads that take a listener pass false, so the
        // user must press the button and the listener cannot be skipped by back or an outside tap.
        dialog(null, message, "确定", null, null, null, true);
    }

    public void showMessage(String message, AlertDialog.DialogButtonListener listener) {
        dialog(null, message, "确定", of(listener), null, null, false);
    }

    public void showAlert(String message, AlertDialog.DialogButtonListener listener) {
        showMessage(message, listener);
    }

    public void showAlert(String message, PromptDialog.OnButtonClickListener listener) {
        dialog(null, message, "确定", listener == null ? null : listener::onButtonClick, null, null, false);
    }

    public void showAlert(String message, ChoiceListView.DialogClickListener listener) {
        dialog(null, message, "确定", of(listener), null, null, false);
    }

    public void showAlertDialog(String message, AlertDialog.DialogButtonListener listener) {
        showMessage(message, listener);
    }

    public void showDialog(String message, AlertDialog.DialogButtonListener listener) {
        showMessage(message, listener);
    }

    public void showAlertDialog(String title, String message, String text1, AlertDialog.DialogButtonListener l1,
                                String text2, AlertDialog.DialogButtonListener l2, boolean cancelable) {
        dialog(title, message, text1, of(l1), text2, of(l2), cancelable);
    }

    public void showDialog(String title, String message, String text1, ChoiceListView.DialogClickListener l1,
                           String text2, ChoiceListView.DialogClickListener l2) {
        dialog(title, message, text1, of(l1), text2, of(l2), true);
    }

    public void showChoiceDialog(String title, String message, String text1, ChoiceListView.DialogClickListener l1,
                                 String text2, ChoiceListView.DialogClickListener l2) {
        showDialog(title, message, text1, l1, text2, l2);
    }

    public void showLoading(boolean cancelable) {
        showLoading("加载中......", cancelable);
    }

    public void showLoading(String message) {
        showLoading(message, false);
    }

    public void showLoading(String message, boolean cancelable) {
        // Hides any earlier dialog first, so only one progress dialog is tracked. If the activity
        // is finishing, no new dialog is shown and loading stays null.
        hideLoading();
        if (!isFinishing()) loading = ProgressDialog.show(this, null, message, false, cancelable);
    }

    public void hideLoading() {
        // Can be called when nothing is showing: a null or hidden dialog is skipped, and the field
        // is cleared either way.
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        loading = null;
    }

    public void dismissLoading() {
        hideLoading();
    }


    /** 分享等需要界面 onActivityResult 的对象，设置时由播放界面转交 */
    public interface ResultHandler {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Static, so a single handler is shared by all activities and stays referenced until it is
     * replaced.
     */
    public static ResultHandler resultHandler;

    protected void sendRequest(String url, HashMap<String, String> params, int what, boolean loading, boolean cancelable) {
        // Shows the loading dialog before sending. The response path hides it only on errors, so
        // success hooks must call hideLoading.
        if (loading) showLoading(cancelable);
        sendRequest(url, params, what);
    }

    protected void request(String url, HashMap<String, String> params, int what, boolean loading, boolean cancelable) {
        sendRequest(url, params, what, loading, cancelable);
    }

    protected void onDataLoaded(JSONObject json, int what) {
    }

    public void setFullScreen(boolean full) {
        if (full) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public boolean isLoggedIn() {
        // Logged in means the stored user's session id is non-empty; TextUtils.isEmpty also treats
        // null as empty.
        return !TextUtils.isEmpty(App.getUser(this).getSessionid());
    }

    public void showDialog(String title, String message, String text1, CommonDialog.DialogButtonListener l1,
                           String text2, CommonDialog.DialogButtonListener l2) {
        // The CommonDialog and CustomDialog listeners are passed straight through by method
        // reference, and both overloads give a cancelable dialog.
        dialog(title, message, text1, l1 == null ? null : l1::onClick, text2, l2 == null ? null : l2::onClick, true);
    }

    public void showAlertDialog(String title, String message, String text1, CustomDialog.DialogButtonListener l1,
                                String text2, CustomDialog.DialogButtonListener l2) {
        dialog(title, message, text1, l1 == null ? null : l1::onClick, text2, l2 == null ? null : l2::onClick, true);
    }


    protected void requestData(String url, HashMap<String, String> params, int what) {
        sendRequest(url, params, what);
    }

    protected void sendFormRequest(String url, HashMap<String, String> params) {
        sendRequest(url, params);
    }

    protected void onRequestResult(JSONObject json, int what) {
    }

    protected void onJsonResponse(JSONObject json, int what) {
    }

    public void showAlert(String message, CommonDialog.OnButtonClickListener listener) {
        // Shows a single OK button that cannot be cancelled, with the listener's onButtonClick
        // bound directly.
        dialog(null, message, "确定", listener == null ? null : listener::onButtonClick, null, null, false);
    }
}
