/*
 * A checkout screen that pays a course order, or tops up the account balance, through Alipay,
 * WeChat Pay or the balance already held. On creation it asks the server for encrypted gateway
 * settings and decrypts them into static config and fields; handler message 4 then builds the
 * WeChat API object and the request holder. A tap chooses a path. The server creates a recharge or
 * payment order first. Alipay gets a signed order string paid on a worker thread, with the result
 * returned as handler message 3. WeChat gets a signed PayReq built from a prepay id. On success
 * the screen refreshes the balance or opens the agreement screen, then finishes with a result for
 * its caller.
 */
package cn.talnono.pc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import api.ApiClient;

import cn.talnono.App;
import cn.talnono.PayConfig;
import cn.talnono.R;
import cn.talnono.course.SignAgreementAct;
import cn.talnono.domain.PayParameters;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.MainAct;
import cn.talnono.view.ToastUtil;
import cn.talnono.wxapi.EncodeUtil;

import com.alibaba.cloudapi.sdk.enums.HttpMethod;
import com.alibaba.cloudapi.sdk.enums.ParamPosition;
import com.alibaba.cloudapi.sdk.model.ApiCallback;
import com.alibaba.cloudapi.sdk.model.ApiRequest;
import com.alibaba.cloudapi.sdk.model.ApiResponse;
import com.alipay.msp.Keys;
import com.alipay.msp.Result;
import com.alipay.msp.Rsa;
import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.CryptoUtil;
import net.FormatUtil;
import util.HttpUtil;
import util.LogUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalyAct extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "isSingleBuy" extra. When true, success returns RESULT_OK to the caller; when
     * false, MainAct is opened instead.
     */
    private boolean isSingleBuy;
    /**
     * Read from the "accountRecharge" extra. When true, the Alipay and WeChat buttons top up the
     * balance by orderPrice instead of paying the order.
     */
    private boolean isAccountRecharge = false;
    /**
     * Set only when an Alipay recharge starts, so the Alipay result handler can tell a recharge
     * (refresh balance) from an order payment (agreement screen).
     */
    private boolean rechargePaid = false;
    /**
     * orderId, orderGuid and orderPrice come from the launching intent and are sent unchanged to
     * the order and balance-payment endpoints.
     */
    private String orderId;
    private String orderGuid;
    private String orderPrice;
    /**
     * Filled from DEFAULT_PARTNER in the decrypted Alipay settings and written as the partner
     * field of the order string.
     */
    private String partner;
    // 商户PID

    private String seller;
    // 商户收款账号

    private String alipayGateway;
    /**
     * Filled from android_notifyurl; it is URL-encoded into notify_url when the Alipay order
     * string is built.
     */
    private String notifyUrl;
    /**
     * wxApi, logBuffer and payReq stay null until handler message 4 runs, which happens only after
     * the settings list loads with at least one entry; the WeChat path uses all three.
     */
    private IWXAPI wxApi;
    private StringBuffer logBuffer;
    private PayReq payReq;
    private SharedPreferences prefs;
    /**
     * wxGateway and alipayGateway hold the gateway value of each settings entry and are sent as
     * the "gateway" parameter when an order or recharge is created.
     */
    private String wxGateway;

    /**
     * Endpoint for the WeChat prepay request, taken from "unifiedorderurl" in the decrypted WeChat
     * settings.
     */
    private String unifiedOrderUrl;

    /**
     * The order matters: initViews must come before readIntentExtras, which looks up lbl_balance,
     * and prefs must be set before it, because readIntentExtras writes orderguid. loadRechargeInfo
     * only queues a request, so the gateway settings arrive later through its callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.init(this);
        loadRechargeInfo();
        initViews();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        readIntentExtras(getIntent());
    }

    /**
     * A pipe-separated list of payment types to fetch. Each entry matches a case in
     * applyPayConfigs.
     */
    private String payTypes = "android_bdy_weixinpay|android_bdy_alipay";

    /**
     * Posts uid, sessionid and the type list. The response is applied only when errcode is 0 (a
     * missing errcode also reads as 0) and "list" is a non-empty array. Any failure is only
     * printed, so the gateway fields and keys stay null.
     */
    private void loadRechargeInfo() {
        ApiRequest apiRequest = new ApiRequest(HttpMethod.POST_FORM, "/user/getrechargeinfo");
        apiRequest.addParam("uid", App.getInstance(context).getUid(), ParamPosition.BODY, false);
        apiRequest.addParam("sessionid", App.getInstance(context).getSessionid(), ParamPosition.BODY, false);
        apiRequest.addParam("type", payTypes, ParamPosition.BODY, false);
        ApiClient.getInstance().sendRequest(apiRequest, new ApiCallback() {
            @Override
            public void onFailure(ApiRequest request, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(ApiRequest request, ApiResponse response) {
                try {
                    JSONObject jsonObject = NBSJSONObjectInstrumentation.init(ApiClient.getBody(response));
                    if (jsonObject.optInt("errcode") == 0 && jsonObject.has("list")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            applyPayConfigs(jsonArray);
                            // Message 4 makes the handler build the WeChat objects on the main
                            // thread, using the wxAppId just written.
                            handler.sendEmptyMessage(4);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each list element is parsed into PayParameters with Gson, and its parameter string is
     * decrypted into JSON. An entry that fails to decrypt is skipped, and a type not in the switch
     * is ignored. If two entries share a type, the later one overwrites the earlier values.
     */
    private void applyPayConfigs(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            Gson gson = new Gson();
            PayParameters payParameters = (PayParameters) NBSGsonInstrumentation.fromJson(gson, object instanceof JSONObject?NBSJSONObjectInstrumentation.toString((JSONObject) object):object.toString(), PayParameters.class);
            JSONObject params = null;
            try {
                params = NBSJSONObjectInstrumentation.init(CryptoUtil.decrypt(payParameters.getParameter(), "YOUR_PARAMETER_KEY"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (params != null) {
                switch (payParameters.getType()) {
                    case "android_bdy_weixinpay":
                        // These are static PayConfig fields shared beyond this screen. wxParentKey
                        // is later used both as the WeChat partnerId and as the signing key.
                        PayConfig.wxAppId = params.optString("WX_APP_ID");
                        PayConfig.wxSecret = params.optString("WX_SECRET");
                        PayConfig.wxParentKey = params.optString("app_wx_parent_key");
                        PayConfig.txParentKey = params.optString("app_tx_parent_key");
                        unifiedOrderUrl = params.optString("unifiedorderurl");
                        wxGateway = payParameters.getGateway();
                        break;
                    case "android_bdy_alipay":
                        // Keys.PRIVATE is the key Rsa.sign uses in payAlipay. Both keys are static
                        // and shared process-wide.
                        Keys.PRIVATE = params.optString("PRIVATE");
                        Keys.PUBLIC = params.optString("PUBLIC");
                        notifyUrl = params.optString("android_notifyurl");
                        partner = params.optString("DEFAULT_PARTNER");
                        seller = params.optString("DEFAULT_SELLER");
                        alipayGateway = payParameters.getGateway();
                        break;
                }
            }
        }
    }

    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            isSingleBuy = intent.getBooleanExtra("isSingleBuy", false);
            orderId = intent.getStringExtra("orderid");
            orderGuid = intent.getStringExtra("orderguid");
            // The order guid is persisted to default preferences. commit writes synchronously
            // before the method continues.
            prefs.edit().putString("orderguid", orderGuid).commit();
            // String.valueOf accepts a numeric or a string extra alike, so 98.5 becomes "98.5".
            // orderPrice stays null when the extra is absent.
            orderPrice = intent.hasExtra("orderprice") ? String.valueOf(intent.getExtras().get("orderprice")) : null;
            isAccountRecharge = intent.getBooleanExtra("accountRecharge", false);
            // 余额只付课程订单：选班型（packages）、升级与增加学时（course）
            findViewById(R.id.lbl_balance).setVisibility(intent.hasExtra("packages") || intent.hasExtra("course") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * setContentView must run before the findViewById calls that follow it.
     */
    private void initViews() {
        setContentView(R.layout.activity_play);
        findViewById(R.id.lbl_Alipay).setOnClickListener(this);
        findViewById(R.id.lbl_weixin).setOnClickListener(this);
        findViewById(R.id.lbl_balance).setOnClickListener(this);
        // The back button finishes without calling setResult.
        findViewById(R.id.bkw_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                finish();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    /**
     * The NBS enter and exit calls bracket the whole switch. The recharge branches parse
     * orderPrice as a double and pass flag "2" for WeChat and "1" for Alipay, as the
     * rechargeAccount doc states.
     */
    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.lbl_weixin:
                if (isAccountRecharge) {
                    rechargeAccount(Double.valueOf(Double.parseDouble(orderPrice)), wxGateway, "2");
                } else {
                    createWxOrder(wxGateway);
                }
                break;
            case R.id.lbl_Alipay:
                if (isAccountRecharge) {
                    rechargeAccount(Double.valueOf(Double.parseDouble(orderPrice)), alipayGateway, "1");
                } else {
                    createAlipayOrder(alipayGateway);
                }
                break;
            case R.id.lbl_balance:
                payByBalance();
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * 充值
     *
     * @param price
     * @param flag  1 支付宝  2微信支付
     */
    private void rechargeAccount(double price, final String gateway, final String flag) {
        // Posts the amount, formatted by FormatUtil, together with the gateway. On errcode 0 the
        // Alipay flag marks rechargePaid and pays the returned order JSON. The WeChat flag stores
        // the "flag" preference and requests a prepay id for the returned out_trade_no. Otherwise
        // the server's errmsg is shown.
        showLoading("页面加载中.....");
        String url = "http://api2.exam-pay.example/Api/accountrecharge.ashx";
        Map<String, String> params = new HashMap<>();
        params.put("sessionid", App.getInstance(context).getSessionid());
        params.put("uid", App.getInstance(context).getUid());
        params.put("price", FormatUtil.formatPrice(Double.valueOf(price)));
        params.put("gateway", gateway);
        HttpUtil.post(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                    final int errcode = jsonObject.optInt("errcode");
                    final String errmsg = jsonObject.optString("errmsg");
                    if (errcode == 0) {
                        if (flag.equals("1")) {
                            rechargePaid = true;
                            payAlipay(jsonObject);
                        } else {
                            String out_trade_no = jsonObject.optString("out_trade_no");
                            // The "flag" preference is written only here, just before a WeChat
                            // recharge begins.
                            prefs.edit().putBoolean("flag", true).commit();
                            requestWxPrepay(out_trade_no);
                        }
                    } else {
                        showToast(errmsg);
                    }
                    dismissLoading();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                error.printStackTrace();
            }
        });
    }

    /** 用余额支付订单，成功后同支付宝付款成功一样刷新我的课程与余额 */
    private void payByBalance() {
        // On success the loader stays up, because refreshBalance dismisses it after the balance
        // reloads. On failure it is dismissed right away and errmsg is shown.
        showLoading("页面加载中.....");
        Map<String, String> params = new HashMap<>();
        params.put("sessionid", App.getInstance(context).getSessionid());
        params.put("uid", App.getInstance(context).getUid());
        params.put("orderguid", orderGuid);
        params.put("orderid", orderId);
        params.put("orderprice", orderPrice);
        HttpUtil.post("http://api2.exam-pay.example/Api/balancepay.ashx", params, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optInt("errcode") == 0) {
                    showToast("支付成功");
                    saveMyCourseTime();
                    refreshBalance();
                } else {
                    dismissLoading();
                    showToast(jsonObject.optString("errmsg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            dismissLoading();
            error.printStackTrace();
        });
    }

    /**
     * 支付宝
     */
    public void createAlipayOrder(final String gateway) {
        // Posts the order ids, price and Alipay gateway. The response JSON supplies out_trade_no,
        // subject, body and total_fee, which buildAlipayOrderInfo copies into the order string.
        String url = "http://api2.exam-pay.example/Api/createpayorder.ashx";
        Map<String, String> params = new HashMap<>();
        params.put("sessionid", App.getInstance(context).getSessionid());
        params.put("uid", App.getInstance(context).getUid());
        params.put("orderguid", orderGuid);
        params.put("orderid", orderId);
        params.put("orderprice", orderPrice);
        params.put("gateway", gateway);
        HttpUtil.post(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                    final int errcode = jsonObject.optInt("errcode");
                    final String errmsg = jsonObject.optString("errmsg");
                    if (errcode == 0) {
                        payAlipay(jsonObject);
                    } else {
                        showToast(errmsg);
                    }
                    dismissLoading();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                error.printStackTrace();
            }
        });
    }

    /**
     * Builds the order string, RSA-signs it with Keys.PRIVATE and appends the URL-encoded
     * signature and the sign type. The signature covers only the fields before "&sign=".
     */
    public void payAlipay(JSONObject jsonObject) {
        try {
            String info = buildAlipayOrderInfo(jsonObject);
            String sign = Rsa.sign(info, Keys.PRIVATE);
            // The one-argument URLEncoder.encode uses the platform default charset.
            sign = URLEncoder.encode(sign);
            info += "&sign=" + "\"" + sign + "\"&" + getAlipaySignType();
            LogUtil.i(tag, "info = " + info);
            final String orderInfo = info;
            // PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its
            // result map reaches the main thread as handler message 3.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(PalyAct.this);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    LogUtil.i(tag, "result = " + result);
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (Exception e) {
            // An exception while building or signing shows the remote_call_failed toast, and no
            // payment starts.
            e.printStackTrace();
            ToastUtil.makeText(context, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds key="value" pairs joined by '&'. Each append closes the previous value's quote and
     * opens the next one, giving for example partner="P"&out_trade_no="T"&...&it_b_pay="1m".
     * service, _input_charset, payment_type and it_b_pay are fixed values. The field order here is
     * the exact text that gets signed.
     */
    private String buildAlipayOrderInfo(JSONObject jsonObject) {
        StringBuilder builder = new StringBuilder();
        builder.append("partner=\"");
        builder.append(partner);
        builder.append("\"&out_trade_no=\"");
        builder.append(jsonObject.optString("out_trade_no"));
        builder.append("\"&subject=\"");
        builder.append(jsonObject.optString("subject"));
        builder.append("\"&body=\"");
        builder.append(jsonObject.optString("body"));
        builder.append("\"&total_fee=\"");
        builder.append(jsonObject.optString("total_fee"));
        builder.append("\"&notify_url=\"");
        builder.append(URLEncoder.encode(notifyUrl));
        builder.append("\"&service=\"mobile.securitypay.pay");
        builder.append("\"&_input_charset=\"UTF-8");
        builder.append("\"&return_url=\"");
        builder.append(URLEncoder.encode("http://m.alipay.com"));
        builder.append("\"&payment_type=\"1");
        builder.append("\"&seller_id=\"");
        builder.append(seller);
        builder.append("\"&it_b_pay=\"1m");
        builder.append("\"");
        return new String(builder);

    }

    /**
     * Appended after the signature, so it lies outside the signed text.
     */
    private String getAlipaySignType() {
        return "sign_type=\"RSA\"";
    }

    /**
     * 微信支付
     */
    public void createWxOrder(final String gateway) {
        // Uses the same order-creation call as Alipay, but passes out_trade_no on to
        // requestWxPrepay. The loader is dismissed as soon as that request is queued, not when it
        // completes.
        showLoading("页面加载中.....");
        String url = "http://api2.exam-pay.example/Api/createpayorder.ashx";
        Map<String, String> params = new HashMap<>();
        params.put("sessionid", App.getInstance(context).getSessionid());
        params.put("uid", App.getInstance(context).getUid());
        params.put("orderguid", orderGuid);
        params.put("orderid", orderId);
        params.put("orderprice", orderPrice);
        params.put("gateway", gateway);
        HttpUtil.post(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                    final int errcode = jsonObject.optInt("errcode");
                    final String errmsg = jsonObject.optString("errmsg");
                    if (errcode == 0) {
                        String out_trade_no = jsonObject.optString("out_trade_no");
                        requestWxPrepay(out_trade_no);
                    } else {
                        showToast(errmsg);
                    }
                    dismissLoading();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                error.printStackTrace();
            }
        });
    }

    /**
     * 通知后台获取微信支付信息
     */
    public void requestWxPrepay(String orderId) {
        // The parameter carries the payment order's out_trade_no and shadows the orderId field. On
        // errcode 0 the prepay_id is signed into payReq and then sent. Signing must come first,
        // because sendReq ships payReq together with its sign field.
        Map<String, String> params = new HashMap<>();
        params.put("sessionid",App.getInstance(context).getSessionid());
        params.put("uid",App.getInstance(context).getUid());
        params.put("orderid",orderId);
        HttpUtil.post(unifiedOrderUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                    int errcode = jsonObject.optInt("errcode");
                    String errmsg = jsonObject.optString("errmsg");
                    if (errcode == 0) {
                        String prepayId = jsonObject.optString("prepay_id");
                        logBuffer.append("prepay_id\n" + prepayId + "\n\n");
                        signWxPayReq(prepayId);
                        sendWxPayReq();
                    } else {
                        showToast(errmsg);
                    }
                    dismissLoading();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                error.printStackTrace();
            }
        });
    }

    /**
     * 签名微信支付信息
     */
    public void signWxPayReq(String prepayId) {
        // Fills payReq, using wxParentKey as partnerId, the fixed package "Sign=WXPay", a fresh
        // nonce and a timestamp in seconds. The sign pairs are listed in ascending key order
        // (appid, noncestr, package, partnerid, prepayid, timestamp), and signWxParams joins them
        // in exactly that order.
        payReq.appId = PayConfig.wxAppId;
        payReq.partnerId = PayConfig.wxParentKey;
        payReq.prepayId = prepayId;
        payReq.packageValue = "Sign=WXPay";
        payReq.nonceStr = genNonceStr();
        payReq.timeStamp = String.valueOf(getTimestamp());
        List<NameValuePair> signParams = new LinkedList<>();
        signParams.add(new BasicNameValuePair("appid", payReq.appId));
        signParams.add(new BasicNameValuePair("noncestr", payReq.nonceStr));
        signParams.add(new BasicNameValuePair("package", payReq.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", payReq.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", payReq.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", payReq.timeStamp));
        payReq.sign = signWxParams(signParams);
        logBuffer.append("sign\n" + payReq.sign + "\n\n");
        Log.e("orion", signParams.toString());
    }

    /**
     * Draws a random int from 0 to 9999, takes its decimal text (42 gives "42") and passes the
     * bytes through EncodeUtil to form the nonce.
     */
    private String genNonceStr() {
        Random random = new Random();
        return EncodeUtil.encode(String.valueOf(random.nextInt(10000)).getBytes());
    }

    /**
     * Whole seconds since the epoch; for example 12345678 ms gives 12345.
     */
    private long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Joins the pairs as name=value& in list order, appends key=wxParentKey, then encodes with
     * EncodeUtil and upper-cases the result. For example appid=A&noncestr=N&...&timestamp=T&key=K.
     * Values are inserted raw, without URL encoding.
     */
    private String signWxParams(List<NameValuePair> params) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            builder.append(params.get(i).getName());
            builder.append('=');
            builder.append(params.get(i).getValue());
            builder.append('&');
        }
        builder.append("key=");
        builder.append(PayConfig.wxParentKey);
        logBuffer.append("sign str\n" + builder.toString() + "\n\n");
        String appSign = EncodeUtil.encode(builder.toString().getBytes()).toUpperCase();
        Log.e("orion", appSign);
        return appSign;
    }

    /**
     * 执行支付操作
     */
    private void sendWxPayReq() {
        // The app id is registered before sendReq. The WeChat payment result is not handled in
        // this class.
        wxApi.registerApp(PayConfig.wxAppId);
        wxApi.sendReq(payReq);
    }

    /**
     * 保存我的课程请求时间
     */
    private void saveMyCourseTime() {
        // Writes the current time in ms under "mycourse" in the per-user preferences file
        // "user_<uid>". The local prefs shadows the default-preferences field.
        SharedPreferences prefs = getSharedPreferences("user_" + App.getInstance(this).getUid(), MODE_PRIVATE);
        prefs.edit().putLong("mycourse", System.currentTimeMillis()).commit();
    }

    /**
     * Runs after a successful Alipay order payment. On errcode 0 a non-single purchase first opens
     * MainAct. It then starts SignAgreementAct with request code 1, passing isSingleBuy and the
     * response JSON with orderguid added.
     */
    private void fetchAgreementParams() {
        String url = "http://localapi2.exam-pay.example/Api/getxieyiparameter.ashx";
        Map<String, String> params = new HashMap<>();
        params.put("sessionid", App.getInstance(context).getSessionid());
        params.put("orderguid", orderGuid);
        params.put("uid", App.getInstance(context).getUid());
        HttpUtil.post(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                    final int errcode = jsonObject.optInt("errcode");
                    final String errmsg = jsonObject.optString("errmsg");
                    if (errcode == 0) {
                        if (!isSingleBuy) {
                            App.openActivity(MainAct.class);
                        }
                        Intent intent = new Intent(context, SignAgreementAct.class);
                        try {
                            jsonObject.put("orderguid", orderGuid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("isSingleBuy", isSingleBuy);
                        intent.putExtra("jsonObject", jsonObject instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(jsonObject) : jsonObject.toString());
                        startActivityForResult(intent, 1);
                    } else {
                        showToast(errmsg);
                    }
                    dismissLoading();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                error.printStackTrace();
            }
        });
    }

    /**
     * Any returned result code is forwarded to this screen's caller. Only request code 1, the
     * agreement screen, also finishes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        if (requestCode == 1) {
            finish();
        }
    }

    /**
     * Reloads the balance and bkgold into App, then closes the screen: a single purchase returns
     * RESULT_OK to its caller, and anything else opens MainAct first.
     */
    private void refreshBalance() {
        String url = "http://api2.exam-pay.example/Api/mybalance.ashx";
        Map<String, String> params = new HashMap<>();
        params.put("sessionid", App.getInstance(context).getSessionid());
        params.put("uid", App.getInstance(context).getUid());
        HttpUtil.post(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                    final int errcode = jsonObject.optInt("errcode");
                    final String errmsg = jsonObject.optString("errmsg");
                    if (errcode == 0) {
                        App.getInstance(context).setBalance(jsonObject.optDouble("balance"));
                        // bkgold keeps only its integer part: "12.50" split on "." gives "12",
                        // which is stored as 12.
                        App.getInstance(context).setBkgold(Integer.parseInt(jsonObject.optString("bkgold").split("\\.")[0]));
                        if (isSingleBuy) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            App.openActivity(MainAct.class);
                            finish();
                        }
                    } else {
                        showToast(errmsg);
                    }
                    dismissLoading();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                error.printStackTrace();
            }
        });
    }

    /**
     * Created during activity construction with the no-argument constructor, so it runs on the
     * main thread. It receives the Alipay result (3), a text toast (1000) and the WeChat setup
     * signal (4).
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 3: {
                    // The memo is shown for every result. Only status "9000" continues, to a
                    // balance refresh after a recharge, or to the agreement request and
                    // course-time save after an order payment.
                    Result resultInfo = new Result((Map<String, String>) message.obj);
                    String resultStatus = resultInfo.getResultStatus();
                    showToast(resultInfo.getMemo());
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (rechargePaid) {
                            showToast("充值成功");
                            refreshBalance();
                        } else {
                            fetchAgreementParams();
                            saveMyCourseTime();
                        }
                    }
                    break;
                }
                case 1000:
                    showToast(String.valueOf(message.obj));
                    break;
                case 4:
                    // Each message 4 replaces wxApi, payReq and logBuffer with new instances bound
                    // to the current wxAppId.
                    wxApi = WXAPIFactory.createWXAPI(PalyAct.this, PayConfig.wxAppId);
                    payReq = new PayReq();
                    logBuffer = new StringBuffer();
                    break;
            }
            super.handleMessage(message);
        }
    };

}
