package cn.talnono.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import cn.talnono.R;
import cn.talnono.view.ToastUtil;
import util.HttpUtil;

/**
 * 所有界面的基类：请求后台，errcode 为 0 时回调 handleResponse，否则提示 errmsg。
 */
public class BaseActivity extends FragmentActivity {
    protected Context context;
    private ProgressDialog loading;

    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                showMessage(String.valueOf(msg.obj));
            } else {
                BaseActivity.this.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    protected void handleMessage(Message msg) {
    }

    protected void sendRequest(String url, List<? extends NameValuePair> params, int what) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (NameValuePair pair : params) {
            map.put(pair.getName(), pair.getValue());
        }
        sendRequest(url, map, what);
    }

    protected void sendRequest(String url, HashMap<String, String> params, final int what) {
        HttpUtil.request(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optInt("errcode") == 0) {
                        handleResponse(json, what);
                    } else {
                        hideLoading();
                        handler.obtainMessage(1000, json.optString("errmsg")).sendToTarget();
                    }
                } catch (JSONException e) {
                    hideLoading();
                    showToast(getString(R.string.unknown_json));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                showToast(getString(R.string.network_error));
            }
        });
    }

    /** 请求成功（errcode 为 0）时的回调 */
    protected void handleResponse(JSONObject json, int what) {
    }

    public void showToast(String text) {
        ToastUtil.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton("确定", null).show();
        }
    }

    public void showLoading(boolean cancelable) {
        hideLoading();
        loading = ProgressDialog.show(this, null, "加载中......", false, cancelable);
    }

    public void hideLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        loading = null;
    }
}
