/*
 * Lets the user pick a membership term for the course passed in as a Vip and place an order for
 * it. On creation the course's member options are fetched with request code 0 and stored back into
 * that same Vip as parallel id, price and expiry lists. Message 1 then fills a single-choice list
 * and preselects its first row. Confirm posts a buy request with the checked member id, and a
 * success chains into checkOrder, whose reply arrives as message 2. That message either returns to
 * the main screen or opens the payment screen with the order values saved in the fields.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Vip;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.MainAct;
import cn.talnono.main.TitleBackFragment;
import cn.talnono.view.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import net.FormatUtil;
import util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人中心——购买VIP
 *
 */
public class EightExamBuyVip extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    /**
     * Set together by checkOrder before its request goes out, and read by the handler when it
     * forwards the order to the payment screen.
     */
    private String orderGuid, orderId, orderPrice;
    /**
     * Forwarded as-is to the payment screen; nothing in this class changes it.
     */
    private boolean isSingleBuy = false;
    /**
     * Read from the launching intent in loadMemberList and later given its id, price and expiry
     * lists by the member-list reply, where one index refers to the same member option in all
     * three.
     */
    private Vip vip;


    /**
     * Stamps the current time in milliseconds under key mycourse in a preferences file private to
     * this user, e.g. uid 42 writes to user_42; commit writes synchronously before returning.
     */
    private void recordCourseTime() {
        SharedPreferences sp = getSharedPreferences("user_" + App.getUser(this).getUid(), MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putLong("mycourse", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there, where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 1 follows a parsed member list; what 2 carries the checkOrder response object.
            switch (msg.what) {
                case 1:
                    showCourseInfo();
                    break;
                case 2:
                    JSONObject object = ((JSONObject) msg.obj);
                    String step = object.optString("step");
                    // Step qianyue ends the purchase: after the toast the main screen opens, this
                    // screen finishes and App.finishActivities is called.
                    if ("qianyue".equals(step)) {
                        ToastUtil.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(context, MainAct.class);
                        startActivity(intent);
                        finish();
                        App.finishActivities();

                    } else if ("zhifu".equals(step)) {
                        Intent intent = new Intent(context, PalyAct.class);
                        intent.putExtra("orderid", orderId);
                        intent.putExtra("orderguid", orderGuid);
                        intent.putExtra("orderprice", orderPrice);
                        intent.putExtra("isSingleBuy", isSingleBuy);
                        startActivityForResult(intent, 4);
                    }
                    // Runs for every message 2 whatever the step, including a step matching
                    // neither branch.
                    recordCourseTime();
            }
        }
    };

    /**
     * Builds one row per member id, labelled by vip.getText(i), so a row position is also the
     * index into the id and price lists read later.
     */
    private void showCourseInfo() {
        ((TextView) findViewById(R.id.act_eight_exam_buy_vip_title)).setText("课程名称：" + vip.getCoursename());
        ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).getActionView().setVisibility(View.GONE);
        List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
        // A missing id list leaves the list with no rows.
        if (vip != null && vip.getId() != null) {
            for (int i = 0; i < vip.getId().size(); i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("text", vip.getText(i));

                listData.add(map);
            }
        }

        listView = (ListView) findViewById(R.id.act_eight_exam_buy_vip_listview);
        SimpleAdapter adapter = new SimpleAdapter(context, listData, android.R.layout.simple_list_item_single_choice, new String[]{"text"},
                new int[]{android.R.id.text1});
        listView.setAdapter(adapter);
        // Single choice mode lets submitBuyRequest read the selected row through
        // getCheckedItemPosition, which is negative when nothing is checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The enter and exit calls bracket the handler for tracing; the total parses the
                // price string at the clicked position, e.g. position 1 with prices 98 and 168
                // shows 168 formatted between 总计 and 元.
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                ((TextView) findViewById(R.id.act_eight_exam_buy_vip_total)).setText("总计" + FormatUtil.formatPrice(Double.parseDouble((vip.getPrice().get(position)))) + "元");
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        // Simulates a click on row 0 so a total shows and row 0 counts as checked; skipped when
        // empty because there is no row 0 or price to read.
        if (!listData.isEmpty()) listView.performItemClick(null, 0, 0);
        // Confirm is wired only after listView is assigned, since submitBuyRequest reads it.
        findViewById(R.id.act_eight_exam_buy_vip_confirm).setOnClickListener(EightExamBuyVip.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with App, which the qianyue branch later asks to finish its activities.
        App.addActivity(this);
        setContentView(R.layout.act_eight_exam_buy_vip);
        loadMemberList();
    }

    private void loadMemberList() {
        // The caller must put a Vip under extra vip, as EightExamVip and EightExamVipContent both
        // do; its course id selects the member options.
        vip = (Vip) getIntent().getSerializableExtra("vip");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", App.getUser(context).getUid());
        params.put("courseid", vip.getCourseid());
        // Request code 0 routes the reply to case 0 of onRequestSuccess.
        sendRequest("http://api3.courses.example:8080/member/getcoursememberlist", params, 0);
    }

    @Override
    protected void onRequestSuccess(JSONObject json, int requestCode) {

        switch (requestCode) {
            //获取VIP
            case 0:
                // Each element adds one entry to each of the three lists at the same index; a
                // missing field becomes an empty string through optString.
                JSONArray jsonArray = json.optJSONArray("list");
                ArrayList<String> idArray = new ArrayList<String>(),
                        priceArray = new ArrayList<String>(),
                        expirationdate = new ArrayList<String>();
                if (jsonArray != null && jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        idArray.add(object.optString("id"));
                        priceArray.add(object.optString("price"));
                        expirationdate.add(object.optString("expirationdate"));
                    }
                }
                // Stored even when empty, in which case the list shows no rows and nothing is
                // preselected.
                vip.setId(idArray);
                vip.setPrice(priceArray);
                vip.setExpirationdate(expirationdate);
                // Drawing is deferred to the handler as message 1.
                handler.sendEmptyMessage(1);
                break;
        }

    }

    @Override
    public void onClick(View view) {
        NBSEventTraceEngine.onClickEventEnter(view, this);
        switch (view.getId()) {
            // Only the confirm button is registered with this listener.
            case R.id.act_eight_exam_buy_vip_confirm:
                submitBuyRequest();
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    private void submitBuyRequest() {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("sessionid", App.getUser(context).getSessionid());
            jObject.put("uid", App.getUser(context).getUid());
            // The channel comes from the application's meta-data key BANGKAO_CHANNEL, falling back
            // to 399 when that key is absent; a lookup failure throws into the catch below and no
            // order is sent.
            jObject.put("market", getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("BANGKAO_CHANNEL", "399"));
            JSONArray jArray = new JSONArray();
            JSONObject childrenObject = new JSONObject();
            // With nothing checked the user is asked to pick a term and no request is made.
            if (listView.getCheckedItemPosition() < 0) {
                ToastUtil.makeText(context, "请选择购买课程时间", Toast.LENGTH_SHORT).show();
            } else {
                // The body carries a one-element list holding the member id of the checked row,
                // e.g. row 1 sends the second id.
                childrenObject.put("memberid", vip.getId().get(listView.getCheckedItemPosition()));
                jArray.put(childrenObject);
                jObject.put("list", jArray);
                ToastUtil.makeText(context, "正在生成订单", Toast.LENGTH_SHORT).show();
                HttpUtil.postJson("http://api2.orders.example/Api/buymember.ashx", jObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        int errcode = jsonObject.optInt("errcode");
                        String errmsg = jsonObject.optString("errmsg");
                        // optInt gives 0 when errcode is missing, so such a reply counts as
                        // success.
                        if (errcode == 0) {
                            checkOrder(jsonObject.optString("orderguid"), jsonObject.optString("orderid"), jsonObject.optString("orderprice"));
                        } else {
                            showMessage(errmsg);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network failures are only printed; the user sees no message.
                        volleyError.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the order values first so that message 2 can forward them, then shows loading, which
     * both callbacks hide again.
     */
    private void checkOrder(String orderguid, String orderid, String totalprice) {
        orderGuid = orderguid;
        orderId = orderid;
        orderPrice = totalprice;
        showLoading(false);
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("sessionid", App.getUser(context).getSessionid());
            jObject.put("uid", App.getUser(context).getUid());
            jObject.put("orderguid", orderguid);
            jObject.put("orderid", orderid);
            jObject.put("totalprice", totalprice);
            // The same order price is sent as both total and amount due.
            jObject.put("amountdue", totalprice);
            HttpUtil.postJson("http://api2.orders.example/Api/checkorder_v2.1.ashx", jObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    int errcode = jsonObject.optInt("errcode");
                    String errmsg = jsonObject.optString("errmsg");
                    if (errcode == 0) {
                        // The whole response goes to the handler, which reads its step field.
                        handler.obtainMessage(2, jsonObject).sendToTarget();
                    } else {
                        showMessage(errmsg);
                    }
                    hideLoading();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    hideLoading();
                    showMessage("网络出错啦");
                    volleyError.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
