/*
 * Shows the child sections of one knowledge unit, passed in as JSON, and sends the user either to
 * a section's examination points or to a unit test. readIntent decodes the extras and must run
 * before initViews, which builds the list adapter from the decoded parent's child list. Tapping a
 * row fetches that section's points and opens KnowledgeExaminationPointAct. The test button first
 * asks the server for an unfinished paper; loadPaper's response then arrives in handleResponse,
 * which opens QuestionAct. Both screens are started with REQUEST_CODE, so onActivityResult adds
 * newly mastered counts to the matching row and hands the result on to this screen's caller.
 */
package cn.talnono.question;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.ExaminationPoint;
import cn.talnono.domain.Knowledge;
import cn.talnono.domain.TestPaper;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleHomeFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import util.HttpUtil;
import net.FormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgePointUnitSectionAct extends BaseActivity {

    /**
     * Passed on unchanged to the point-list screen, and to QuestionAct under the key
     * "fromLearnType".
     */
    private String learnType;

    private ListView listView;
    private TextView noDataView;
    private TextView leftCountView;
    private TextView rightCountView;
    private TextView testButton;
    private ProgressDialog progressDialog;

    private KnowledgeAdapter adapter;

    /**
     * Raw JSON of the parent unit, decoded once into parentKnowledge, whose child list backs the
     * adapter.
     */
    private String knowledgeListJson;
    private Knowledge selectedKnowledge;

    /**
     * Header strings copied straight from the intent. String concatenation turns a missing extra
     * into the text "null" inside the count labels.
     */
    private String title, chapterCount, pointCount;
    private Knowledge parentKnowledge;

    /**
     * Buffer for the most recently tapped section. It is cleared and refilled on each successful
     * point-list response, then serialized into the next intent.
     */
    private List<ExaminationPoint> examinationPoints = new ArrayList<ExaminationPoint>();


    private Course course;
    private String unitId;
    private String courseId;

    private TestPaper testPaper;

    /**
     * Both startActivityForResult calls use this code, so results from the point list and from the
     * question screen are handled by the same branch.
     */
    private final int REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        readIntent(getIntent());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void readIntent(Intent intent) {
        if (intent != null) {

            learnType = intent.getStringExtra("learnType");
            knowledgeListJson = intent.getStringExtra("Knowledgelist");
            title = intent.getStringExtra("title");
            pointCount = intent.getStringExtra("kpcount");
            chapterCount = intent.getStringExtra("chlidcount");
            Gson mGson = new Gson();
            parentKnowledge = NBSGsonInstrumentation.fromJson(mGson, knowledgeListJson, Knowledge.class);
            unitId = intent.getStringExtra("unitid");
            // The course comes from the app-wide current course rather than from the intent. When
            // no course is set, courseId stays null for every later request.
            course = App.getInstance().currentCourse;
            if (course != null) {
                courseId = String.valueOf(course.getCourseId());
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 答题结果的更新
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE:
                    // The returned count is added to the row's stored mastered total, which is
                    // kept as a string. For example, a stored "3" plus a count of 2 becomes "5".
                    // parseInt needs the stored value to be a decimal string.
                    int count = data.getIntExtra("count", 0);
                    String nodeId = data.getStringExtra("nodeid");
                    int len = listView.getAdapter().getCount();
                    // Linear scan of the adapter rows by node id. It stops at the first match, so
                    // only one row is updated.
                    for (int j = 0; j < len; j++) {

                        Knowledge k = (Knowledge) listView.getAdapter().getItem(j);
                        if (k.getNodeId().equals(nodeId)) {
                            k.setMasterkpcount(count + Integer.parseInt(k.getMasterkpcount()) + "");
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                            break;
                        }
                    }
                    // Forwards the same result code and data to the previous screen. An extra
                    // "pos" in the data also closes this screen.
                    setResult(resultCode, data);
                    if (data.hasExtra("pos")) {
                        finish();
                    }
                    break;
            }
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_select_knowledgepoint_unit);

        // The title extra can be empty or the literal text "null"; in either case the title
        // fragment keeps its own text.
        if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {
            ((TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText(title);
        }
        leftCountView = (TextView) findViewById(R.id.point_left_txt);
        leftCountView.setText("共" + chapterCount + "节");
        rightCountView = (TextView) findViewById(R.id.point_right_txt);
        rightCountView.setText(pointCount + "个考点");
        listView = (ListView) findViewById(R.id.list_unit);
        testButton = (TextView) findViewById(R.id.text_unit_test);


        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                KnowledgePointUnitSectionAct.this.checkLastPaper();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // The adapter wraps the parent's child list itself, so the Knowledge objects changed in
        // onActivityResult are the ones the rows draw from.
        adapter = new KnowledgeAdapter(context, R.layout.item_select_unit, parentKnowledge.getChildlist());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // The tapped section is kept in a field, and its id and name become the request's
                // node id and the child screen's "point" extra.
                selectedKnowledge = (Knowledge) parent.getItemAtPosition(position);
                loadKnowledgePoints(selectedKnowledge.getNodeId(),
                        selectedKnowledge.getNodeName());
                NBSEventTraceEngine.onItemClickExit();
            }

        });

        noDataView = (TextView) findViewById(R.id.select_unit_no_data);

    }


    /**
     * 查询当前章节的最后没做完的试题
     */
    private void checkLastPaper() {
        // Same identity and scope parameters as loadPaper, without the video source. Type "2"
        // matches the learnType that handleResponse sets for QuestionAct.
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", App.getUser(context).getUid());
        params.put("courseid", courseId);
        params.put("unitid", unitId);
        params.put("type", "2");
        String url = "https://api.edu-app.example/App/getlastpaper.ashx";
        HttpUtil.request(url, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseLastPaper(response);
                    }

                    private void parseLastPaper(String response) {
                        try {
                            JSONObject json = NBSJSONObjectInstrumentation.init(response);
                            // An errcode of 0 means success, and a paperid of "0" means there is
                            // no unfinished paper. Both branches go on to loadPaper. A nonzero id
                            // does so only when FormatUtil.isFastClick returns false, which keeps
                            // rapid repeat taps from loading twice.
                            if (0 == json.optInt("errcode")) {
                                String paperid = json.optString("paperid");
                                if (paperid.equals("0")) {
                                    //没有未做完的试题
                                    loadPaper();
                                } else {
                                    if (!FormatUtil.isFastClick()) {
                                        loadPaper();
                                    }
                                }
                            } else {
                                showToast(json.optString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToastRes(R.string.unknown_json);
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network failure shows the same "no questions in this section"
                        // message that handleResponse shows for an empty paper.
                        showToast("当前章节暂无试题");
                        error.printStackTrace();
                    }
                });

    }

    private void loadPaper() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", App.getUser(context).getUid());
        params.put("courseid", courseId);
        params.put("unitid", unitId);
        params.put("type", "2");
        params.put("videosource", "aly");
        String url = "https://localapi.edu-app.example/App/loadpaper/loadinit_v3.2.ashx";
        // Sent through the base class with code 1. The parsed JSON comes back in handleResponse
        // under that code.
        sendRequest(url, params, 1);
    }

    private void loadKnowledgePoints(final String nodeid, final String point) {
        // The loading dialog opened here is dismissed on every path below: success, server error,
        // parse failure and network error.
        showLoading("页面加载中.....");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", App.getUser(context).getUid());
        params.put("courseid", courseId);
        params.put("nodeid", nodeid);
        String url = "https://localapi.edu-app.example/app/showknowpoint/getknowpointlist.ashx";
        HttpUtil.request(url, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseKnowledgePoints(response);
                    }

                    private void parseKnowledgePoints(String response) {
                        try {
                            JSONObject obj = NBSJSONObjectInstrumentation.init(response);
                            final int errCode = obj.optInt("errcode");
                            String errMsg = obj.optString("errmsg");
                            if (0 == errCode) {
                                // 获取考点成功
                                examinationPoints.clear();
                                // getJSONArray throws if "list" is missing. The catch below then
                                // reports it as no data.
                                JSONArray pointArray = (obj.getJSONArray("list"));
                                for (int i = 0; i < pointArray.length(); i++) {
                                    JSONObject k = pointArray.optJSONObject(i);
                                    String pointJson = (k instanceof JSONObject) ? NBSJSONObjectInstrumentation.toString(k) : k.toString();
                                    if (pointArray.optJSONObject(i).optString("NodeId") != null) {
                                        Gson mGson = new Gson();
                                        // Each array element is turned back into JSON text and
                                        // decoded into an ExaminationPoint. The list is built in
                                        // full before the next screen starts.
                                        examinationPoints.add(NBSGsonInstrumentation.fromJson(mGson, pointJson, ExaminationPoint.class));
                                    }
                                }

                                Intent intent = new Intent(context, KnowledgeExaminationPointAct.class);
                                Gson mGson = new Gson();
                                // The point list is serialized again to travel as a string extra.
                                // "nodeid" is the same key that onActivityResult reads from
                                // returned data to find the row.
                                intent.putExtra("ExaminationPoinlist", NBSGsonInstrumentation.toJson(mGson, examinationPoints).toString());
                                intent.putExtra("title", title);
                                intent.putExtra("point", point);
                                intent.putExtra("nodeid", nodeid);
                                intent.putExtra("learnType", learnType);
                                startActivityForResult(intent, REQUEST_CODE);
                                dismissLoading();
                            } else {
                                dismissLoading();
                                showToast(errMsg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissLoading();
                            showToastRes(R.string.no_data);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToastRes(R.string.network_error);
                        dismissLoading();
                    }
                });
    }

    @Override
    protected void handleResponse(JSONObject response, int code) {
        switch (code) {
            case 1:
                try {
                    // The parsed paper is stored app-wide and mirrored in a field. The newPaper
                    // flag is set only when the paper has at least one question.
                    App.getInstance().testPaper = TestPaper.parse(response);
                    testPaper = App.getInstance().testPaper;
                    if (testPaper.getQuestionList().size() > 0) {
                        App.getInstance().newPaper = true;
                        final Intent intent = new Intent(context, QuestionAct.class);
                        intent.putExtra("fromLearnType", learnType);
                        // The question screen always gets learnType "2"; this screen's own learn
                        // type travels separately as "fromLearnType".
                        intent.putExtra("learnType", "2");
                        startActivityForResult(intent, REQUEST_CODE);
                    } else {
                        showToast("当前章节暂无试题");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToastRes(R.string.unknown_json);
                }
                break;
        }
    }

    /**
     * List adapter for the section rows. Each row shows the section name, its examination-point
     * count and a mastered/total figure.
     */
    public class KnowledgeAdapter extends ArrayAdapter<Knowledge> {
        int layoutResId;

        public KnowledgeAdapter(Context context, int layoutResource, List<Knowledge> objects) {
            super(context, layoutResource, objects);
            this.layoutResId = layoutResource;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // View-holder recycling: a new row is inflated and its three text views are cached in
            // the tag, while a recycled row reuses the cached views.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(KnowledgePointUnitSectionAct.this.context, R.layout.item_knowledgepoint, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.knowledge_lbl_title);
                viewHolder.testCountView = (TextView) convertView.findViewById(R.id.lbl_test);
                viewHolder.masteryView = (TextView) convertView.findViewById(R.id.lbl_hlod);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Knowledge knowledge = getItem(position);
            viewHolder.titleView.setText(knowledge.getNodeName().trim());
            viewHolder.testCountView.setText("考点" + knowledge.getKpcount() + "个");
            // Shown as mastered over total. For example, a mastered count of 5 and a point count
            // of 12 show as "掌握：5/12".
            viewHolder.masteryView.setText("掌握：" + knowledge.getMasterkpcount() + "/" + knowledge.getKpcount());
            return convertView;
        }

        class ViewHolder {

            TextView titleView, testCountView, masteryView;
        }

    }
}
