/*
 * Lists courses in one of two modes chosen by the isBuy extra: buying lists courses under the
 * app's current course, otherwise it lists the user's own VIP courses under the current exam
 * category. Both replies refill the single vipList that backs the adapter and then send message 2
 * to refresh it. Tapping a row either opens the purchase screen or opens the course detail for a
 * result. A detail result of 99 is passed on to this screen's caller before it closes.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Vip;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.BrushHomeFragment;
import cn.talnono.main.TitleBackFragment;
import cn.talnono.view.ChoiceListView;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我刷的题—个人中心—开通vip
 *
 */
public class EightExamVip extends BaseActivity {
    private ListView listView;
    private CourseListAdapter adapter;
    /**
     * Shared with the adapter; replies clear and refill this same list rather than replacing it,
     * so notifyDataSetChanged is enough to redraw.
     */
    private ArrayList<Vip> vipList;
    private boolean isBuy;//是否是购买，如果不是购买就视为我的课程

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_eight_exam_vip);
        init();
    }

    private void init() {
        isBuy = getIntent().getBooleanExtra("isBuy", false);
        // The list and adapter are set up before any request so the reply handlers always have a
        // list to fill.
        initListView();
        if (isBuy) {
            loadCourseListById();
        } else {
            loadMyVipList();
        }
    }

    private void loadMyVipList() {
        // Without a current exam, or with an empty exam id, no request goes out and the empty view
        // stays shown.
        if (null != BrushHomeFragment.exam && !BrushHomeFragment.exam.getId().isEmpty()) {
            HashMap<String, String> params = new HashMap<String, String>();
            //获取我的课程要返回sessionid
            params.put("sessionid", App.getUser(context).getSessionid());
            params.put("uid", App.getUser(context).getUid());
            params.put("categoryid", BrushHomeFragment.exam.getId());
            // Request code 1 selects the Gson parsing branch of onRequestSuccess.
            sendRequest("https://api3.courses.example:8080/member/getmycoursemember", params, 1);
        }
    }

    private void loadCourseListById() {

        HashMap<String, String> params = new HashMap<String, String>();
        // With no current course the user gets an alert and the screen closes on its button; no
        // request is sent.
        if (App.getInstance().currentCourse == null) {
            showAlert("当前课程为空，请去主页选择课程", new ChoiceListView.DialogClickListener() {

                @Override
                public void onClick(int which, View view) {
                    finish();
                }
            });
        } else {
            params.put("courseid", "" + App.getInstance().currentCourse.getCourseId());
            // Request code 0 selects the branch that reads only id and title.
            sendRequest("http://api.catalog.example/App/getcourselistbycourseid.ashx", params, 0);
        }
    }

    private void initListView() {
        ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitle(isBuy ? "购买课程" : "我的课程");
        listView = (ListView) findViewById(R.id.act_eight_exam_vip_listview);
        vipList = new ArrayList<Vip>();
        adapter = new CourseListAdapter(context, R.layout.item_select_unit, vipList);
        listView.setAdapter(adapter);
        // 设置只listview的数据为空的时候显示指定的view
        listView.setEmptyView(findViewById(R.id.act_eight_exam_vip_listview_none));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                Vip vip = ((Vip) parent.getItemAtPosition(position));
                // Buy mode opens the purchase screen directly; otherwise the detail screen is
                // opened with request code 99 so its result reaches onActivityResult.
                if (isBuy) {
                    startActivity(new Intent(context, EightExamBuyVip.class).putExtra("vip", vip));
                } else {
                    startActivityForResult(new Intent(context, EightExamVipContent.class).putExtra("vip", vip), 99);
                }
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    @Override
    protected void onRequestSuccess(JSONObject json, int requestCode) {
        JSONArray jsonArray;
        switch (requestCode) {
            case 0:
                // Only course id and name are filled here, which is what the purchase screen needs
                // to fetch member options.
                jsonArray = json.optJSONArray("courselist");
                vipList.clear();
                if (jsonArray != null && jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        Vip vip = new Vip();
                        vip.setCourseid(object.optString("id"));
                        vip.setCoursename(object.optString("title"));
                        vipList.add(vip);
                    }

                }
                // Sent even for an empty reply, so the cleared list redraws and the empty view
                // appears.
                handler.sendEmptyMessage(2);
                break;
            case 1:
                jsonArray = json.optJSONArray("list");
                vipList.clear();
                if (jsonArray != null && jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Gson gson = new Gson();
                        // 经NBS探针转换后再解析
                        JSONObject object = jsonArray.optJSONObject(i);
                        // Each element is turned into a string through the tracing wrapper and
                        // mapped by Gson onto Vip by field name, so this reply can fill more
                        // fields than case 0.
                        String jsonString = !(object instanceof JSONObject) ? object.toString()
                                : NBSJSONObjectInstrumentation.toString(object);
                        Vip vip = !(gson instanceof Gson) ? gson.fromJson(jsonString, Vip.class)
                                : NBSGsonInstrumentation.fromJson(gson, jsonString, Vip.class);
                        vipList.add(vip);
                    }

                }
                // The parsed list is also kept on the user object, replacing it even when empty.
                App.getUser(context).setVipCourse(vipList);
                handler.sendEmptyMessage(2);
                break;
        }

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2:
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 99:
                // Only result 99, which the detail screen sets after a successful study request,
                // is relayed; the returned intent with its course id goes unchanged to this
                // screen's caller, then the screen closes.
                if (resultCode != 99) break;
                setResult(resultCode, data);
                App.finishActivity(this);

                break;
            default:
                break;
        }
    }

}
